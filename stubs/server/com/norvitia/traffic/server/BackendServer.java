package com.norvitia.traffic.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, which cannot be had: a small HTTP server on this machine's
 * loopback address that answers the calls the app makes.
 *
 * <p>Address: read from the app's own setting, src/main/res/raw/serverurl (lines
 * SERVER_SOFT_URL=..., SERVER_IMAGE_URL=..., SERVER_VIDEO_URL=..., SERVER_MESSAGE_URL=...),
 * relative to the working directory, which is the project root for tests and the start example.
 * The host must be a loopback address; every port the four addresses name is listened on.
 *
 * <p>Routing: a call is routed by the last segment of its path ("login.jspx", "uploadImg",
 * "InsertVehicleVerifyServlet", "index.php") to the Route registered under that name. The area
 * modules (AccountApi, HomeApi, BusApi, CarApi, ReportApi, VideoApi, each an Api) register their
 * routes in the constructor. A path with no route that is a picture path (see
 * Store.isPicturePath) is answered with the stored picture or a placeholder; anything else gets
 * 404.
 *
 * <p>Requests: Call holds the query parameters, and the body's fields merged into the same map:
 * a JSON object body (read with Jackson 1, so numbers stay Integer/Double, arrays ArrayList),
 * a form body, or a multipart body (text fields into the map, files as Parts).
 *
 * <p>Replies: see Reply (the {"code","msg","obj","objlist"} envelope, other JSON, bytes).
 *
 * <p>Threads: calls are answered one at a time, each while holding the Store's lock, so routes
 * need no locking of their own. Tests share one running server through startShared().
 */
public class BackendServer {

	/** The app's setting that names the server addresses (relative to the project root). */
	public static final String SETTING_FILE = "src/main/res/raw/serverurl";

	/** Folder of the seed data files, <area>.json (relative to the project root). */
	public static final String DATA_DIR = "stubs/server/data";

	/** One call's answer. */
	public interface Route {
		Reply answer(Call call) throws Exception;
	}

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static BackendServer shared;

	private final Map<String, String> setting;
	private final Store store;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	public BackendServer() throws IOException {
		this(new File(SETTING_FILE), new File(DATA_DIR));
	}

	public BackendServer(File settingFile, File dataDir) throws IOException {
		setting = readSetting(settingFile);
		store = new Store(dataDir);
		Api[] apis = { new AccountApi(), new HomeApi(), new BusApi(), new CarApi(),
				new ReportApi(), new VideoApi() };
		for (Api api : apis) {
			api.register(this);
		}
	}

	/**
	 * The server all tests of this JVM share: started on the first call, then kept running.
	 */
	public static synchronized BackendServer startShared() throws IOException {
		if (shared == null) {
			BackendServer server = new BackendServer();
			server.start();
			shared = server;
		}
		return shared;
	}

	/** Registers the route for calls whose path ends with this name. */
	public void route(String name, Route route) {
		routes.put(name, route);
	}

	public Store getStore() {
		return store;
	}

	/** Base address of the .jspx calls (SERVER_SOFT_URL), no trailing "/". */
	public String getSoftUrl() {
		return setting.get("SERVER_SOFT_URL");
	}

	public synchronized void start() throws IOException {
		if (!servers.isEmpty()) {
			return;
		}
		// Every address must be on this machine's loopback; the ports may differ.
		Set<String> hostPorts = new LinkedHashSet<String>();
		String[] keys = { "SERVER_SOFT_URL", "SERVER_IMAGE_URL", "SERVER_VIDEO_URL", "SERVER_MESSAGE_URL" };
		for (String key : keys) {
			String value = setting.get(key);
			if (value == null) {
				throw new IOException(SETTING_FILE + " has no " + key);
			}
			URI uri = URI.create(value);
			int port = uri.getPort() < 0 ? 80 : uri.getPort();
			if (!InetAddress.getByName(uri.getHost()).isLoopbackAddress()) {
				throw new IOException(key + " is not a loopback address: " + value);
			}
			hostPorts.add(uri.getHost() + ":" + port);
		}
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		};
		try {
			for (String hostPort : hostPorts) {
				int colon = hostPort.lastIndexOf(':');
				InetSocketAddress address = new InetSocketAddress(
						InetAddress.getByName(hostPort.substring(0, colon)),
						Integer.parseInt(hostPort.substring(colon + 1)));
				HttpServer http = HttpServer.create(address, 0);
				http.createContext("/", handler);
				http.start();
				servers.add(http);
				log("listening on " + hostPort);
			}
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	public synchronized void stop() {
		for (HttpServer http : servers) {
			http.stop(0);
		}
		servers.clear();
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Call call = Call.read(exchange);
			synchronized (store) {
				Route route = routes.get(call.name);
				if (route != null) {
					reply = route.answer(call);
				} else if (Store.isPicturePath(call.path)) {
					reply = Reply.picture(call.path, store.picture(call.path));
				} else {
					log("no route for " + call.method + " " + call.path);
					reply = Reply.status(404, "no route for " + call.path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.status(500, String.valueOf(e));
		}
		reply.send(exchange);
	}

	static void log(String text) {
		System.out.println("[backend] " + text);
	}

	private static Map<String, String> readSetting(File file) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					values.put(line.substring(0, eq), line.substring(eq + 1));
				}
			}
		} finally {
			reader.close();
		}
		return values;
	}

	/** A file sent in a multipart body. */
	public static class Part {
		public final String name;
		public final String fileName;
		public final String contentType;
		public final byte[] data;

		Part(String name, String fileName, String contentType, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	/** One request: where it went and what it carried. */
	public static class Call {
		public final String method;
		/** Decoded path, e.g. "/norvitia_app/login.jspx". */
		public final String path;
		/** Last segment of the path, the routing name. */
		public final String name;
		/** Query, form, JSON and multipart text fields, merged (the body wins). */
		public final Map<String, Object> params = new LinkedHashMap<String, Object>();
		/** Multipart files by field name. */
		public final Map<String, Part> files = new LinkedHashMap<String, Part>();
		public final byte[] body;

		private Call(String method, String path, byte[] body) {
			this.method = method;
			this.path = path;
			this.name = path.substring(path.lastIndexOf('/') + 1);
			this.body = body;
		}

		/** The parameter as text, or null when absent. */
		public String get(String key) {
			Object value = params.get(key);
			return value == null ? null : value.toString();
		}

		public String get(String key, String def) {
			String value = get(key);
			return value == null || value.length() == 0 ? def : value;
		}

		public int getInt(String key, int def) {
			try {
				return Integer.parseInt(get(key, "").trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public double getDouble(String key, double def) {
			try {
				return Double.parseDouble(get(key, "").trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		static Call read(HttpExchange exchange) throws IOException {
			URI uri = exchange.getRequestURI();
			Call call = new Call(exchange.getRequestMethod(), uri.getPath(), readAll(exchange.getRequestBody()));
			parseForm(uri.getRawQuery(), call.params);
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type;
			String text = new String(call.body, "UTF-8").trim();
			if (type.toLowerCase().startsWith("multipart/")) {
				parseMultipart(call, type);
			} else if (text.startsWith("{")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> json = MAPPER.readValue(text, Map.class);
				call.params.putAll(json);
			} else if (text.length() > 0) {
				parseForm(text, call.params);
			}
			return call;
		}

		private static void parseForm(String text, Map<String, Object> into) throws UnsupportedEncodingException {
			if (text == null || text.length() == 0) {
				return;
			}
			for (String pair : text.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}

		private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
		private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

		/** Splits the body at "--boundary" lines; each part is headers, a blank line, content. */
		private static void parseMultipart(Call call, String type) throws IOException {
			int at = type.indexOf("boundary=");
			if (at < 0) {
				return;
			}
			String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
			byte[] first = ("--" + boundary).getBytes("ISO-8859-1");
			byte[] next = ("\r\n--" + boundary).getBytes("ISO-8859-1");
			byte[] blank = "\r\n\r\n".getBytes("ISO-8859-1");
			byte[] body = call.body;
			int pos = indexOf(body, first, 0);
			while (pos >= 0) {
				int start = pos + (pos == 0 || body[pos] == '-' ? first.length : next.length);
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				start += 2;
				int end = indexOf(body, next, start);
				if (end < 0) {
					break;
				}
				int headEnd = indexOf(body, blank, start);
				if (headEnd >= 0 && headEnd < end) {
					String head = new String(body, start, headEnd - start, "UTF-8");
					byte[] data = new byte[end - headEnd - 4];
					System.arraycopy(body, headEnd + 4, data, 0, data.length);
					addPart(call, head, data);
				}
				pos = end;
			}
		}

		private static void addPart(Call call, String head, byte[] data) throws UnsupportedEncodingException {
			String name = null;
			String fileName = null;
			String contentType = null;
			for (String line : head.split("\r\n")) {
				String lower = line.toLowerCase();
				if (lower.startsWith("content-disposition:")) {
					Matcher m = NAME.matcher(line);
					name = m.find() ? m.group(1) : null;
					m = FILE_NAME.matcher(line);
					fileName = m.find() ? m.group(1) : null;
				} else if (lower.startsWith("content-type:")) {
					contentType = line.substring(13).trim();
				}
			}
			if (name == null) {
				return;
			}
			if (fileName != null) {
				call.files.put(name, new Part(name, fileName, contentType, data));
			} else {
				call.params.put(name, new String(data, "UTF-8"));
			}
		}

		private static int indexOf(byte[] data, byte[] what, int from) {
			outer:
			for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
				for (int j = 0; j < what.length; j++) {
					if (data[i + j] != what[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		private static byte[] readAll(InputStream in) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
	}
}
