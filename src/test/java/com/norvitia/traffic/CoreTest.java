/*
 * Tests the request pipeline end to end against a locally started BackendServer. Each network test
 * fires a request with a Handler bound to the main looper, then awaitReply idles that looper until
 * a Message arrives, and the test checks its what code and payload. setUp points
 * Variable.SERVER_SOFT_URL at the server through MainManager.initServerUrl, and tearDown restores
 * that static after a test rewrites it. Two further tests cover ResponsePaseUtil parsing and
 * CacheOpt storage against the Robolectric application context.
 */
package com.norvitia.traffic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.MainManager;
import com.norvitia.traffic.server.BackendServer;
import com.norvitia.traffic.service.request.ArcGisRequest;
import com.norvitia.traffic.service.request.HeadLinesRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Core: requests through Request/ConnectionTask to the backend stand-in and back to a Handler,
 * reply parsing, and the local cache.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	private BackendServer server;
	private String softUrl;
	/**
	 * Filled by the handler on the main looper and read by awaitReply, which returns only the
	 * first entry.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	private Handler handler;

	@Before
	public void setUp() throws Exception {
		server = BackendServer.startShared();
		// The app's own setting (res/raw/serverurl) names the stand-in's address.
		MainManager.initServerUrl(RuntimeEnvironment.getApplication());
		// Fails setUp early if the app's setting does not name this server, so no test contacts
		// another host.
		assertEquals(server.getSoftUrl(), Variable.SERVER_SOFT_URL);
		softUrl = Variable.SERVER_SOFT_URL;
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A copy is stored because the looper recycles the dispatched Message after
				// handleMessage returns, which clears what and obj.
				replies.add(Message.obtain(msg));
			}
		};
	}

	@After
	public void tearDown() {
		// unreachableServerGives310 overwrites this static, and without the restore later tests
		// would keep the dead port.
		Variable.SERVER_SOFT_URL = softUrl;
	}

	/** Runs the paused main looper until the handler got a message (at most 15 s). */
	private Message awaitReply() throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		// The sleep gives the background connection time to finish, and idle then runs whatever it
		// posted. The loop stops at the first reply or after 15000 ms.
		while (replies.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("no reply within 15 s", replies.isEmpty());
		return replies.get(0);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void jsonPostReachesServerAndReplyReachesHandler() throws Exception {
		new HeadLinesRequest().getHeadLines(handler);

		Message msg = awaitReply();
		// The test expects what 300 for a headline reply.
		assertEquals(300, msg.what);
		Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) msg.obj);
		assertEquals(Integer.valueOf(1), map.get("code"));
		List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("objlist");
		List<Map<String, Object>> seeded = server.getStore().table("home", "headlines");
		assertEquals(seeded.size(), list.size());
		assertEquals(seeded.get(0).get("TITLE"), list.get(0).get("TITLE"));
		// Each URL in the reply is the seeded relative value prefixed with the server's soft URL.
		assertEquals(softUrl + seeded.get(0).get("URL"), list.get(0).get("URL"));
	}

	@Test
	public void byteRequestGivesPictureBytes() throws Exception {
		String path = "/monitorpic/6293.jpg";
		new ArcGisRequest().getPic(handler, Variable.SERVER_IMAGE_URL + path);

		Message msg = awaitReply();
		// The test expects what 303 for picture bytes, with the body delivered unchanged as a byte
		// array.
		assertEquals(303, msg.what);
		byte[] bytes = (byte[]) msg.obj;
		assertArrayEquals(server.getStore().picture(path), bytes);
	}

	@Test
	public void unreachableServerGives310() throws Exception {
		// Port 0 lets the OS pick a free port. Closing the socket leaves that port with no
		// listener, so the connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		Variable.SERVER_SOFT_URL = "http://127.0.0.1:" + closedPort;

		new HeadLinesRequest().getHeadLines(handler);

		assertEquals(310, awaitReply().what);
	}

	@Test
	public void parseResponseTypesAndBadInput() {
		ResponsePaseUtil util = ResponsePaseUtil.getInstance();
		Map<String, Object> map = util.parseResponse(
				"{\"code\":1,\"msg\":\"ok\",\"obj\":{\"VERSION\":3,\"linelength\":2.5},\"objlist\":[{\"ID\":7}]}");
		assertTrue(map.get("code") instanceof Integer);
		// The concrete HashMap and ArrayList types are asserted, not just the Map and List
		// interfaces.
		assertTrue(map.get("obj") instanceof HashMap);
		assertTrue(map.get("objlist") instanceof ArrayList);
		Map<?, ?> obj = (Map<?, ?>) map.get("obj");
		assertEquals(Integer.valueOf(3), obj.get("VERSION"));
		// Whole numbers come back as Integer and fractional ones as Double.
		assertEquals(Double.valueOf(2.5), obj.get("linelength"));
		assertEquals(Integer.valueOf(7), ((Map<?, ?>) ((List<?>) map.get("objlist")).get(0)).get("ID"));

		// Null, empty, non-JSON and truncated input each yield null rather than throwing.
		assertNull(util.parseResponse(null));
		assertNull(util.parseResponse(""));
		assertNull(util.parseResponse("<html>"));
		assertNull(util.parseResponse("{\"code\":"));
	}

	@Test
	public void cacheOptSavesAndReadsBack() {
		Context context = RuntimeEnvironment.getApplication();
		CacheOpt cache = new CacheOpt();
		String key = "coreTestJson";
		// The key must start absent, so a row left over from an earlier run fails here.
		assertNull(cache.getValue(key, context));

		// save reports success with a positive return value.
		assertTrue(cache.save(key, "{\"code\":1}", context) > 0);
		assertEquals("{\"code\":1}", cache.getValue(key, context));
		cache.update(key, "{\"code\":2}", context);
		assertEquals("{\"code\":2}", cache.getValue(key, context));
		cache.delete(key, context);
		// After delete, getValue returns null just as for a key never saved.
		assertNull(cache.getValue(key, context));
	}
}
