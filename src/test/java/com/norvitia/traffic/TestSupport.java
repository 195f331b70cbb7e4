package com.norvitia.traffic;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.server.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What tests and the start example share: the backend stand-in, the host's position, the paused
 * main looper, the host's part of following started Activities and Services, and the small steps
 * the test classes take alike (fields, texts, list rows, toasts, dialogs).
 */
public final class TestSupport {

	/** Inside the area Main.isLocationValid accepts, where the stand-in's seed data lies. */
	public static final double LATITUDE = 32.04, LONGITUDE = 118.79;

	private TestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The backend stand-in, one for all tests, on the address of res/raw/serverurl. */
	public static BackendServer server() {
		try {
			setHostContentHandler();
			return BackendServer.startShared();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The host's part: on Android URLConnection.getContent() gives the body's stream for pictures
	 * too (AsyncImageLoader reads it so), where the JDK would give an image producer.
	 */
	private static void setHostContentHandler() {
		try {
			URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
				@Override
				public ContentHandler createContentHandler(String mimetype) {
					return new ContentHandler() {
						@Override
						public Object getContent(URLConnection connection) throws IOException {
							return connection.getInputStream();
						}
					};
				}
			});
		} catch (Error alreadySet) {
			// set already (once per JVM)
		}
	}

	/**
	 * Gives the host a fix, as the platform's LocationManager would: the last known position of
	 * both providers, and one update from the network provider (the app asks for network first).
	 */
	public static void giveLocation(double latitude, double longitude) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location location = new Location(provider);
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, location);
			if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				shadowOf(lm).simulateLocation(location);
			}
		}
		idle();
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on by the given milliseconds. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds (replies come from worker threads), at most 15 s. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			idle();
			while (!condition.call()) {
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				Thread.sleep(20);
				idle();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The next Activity the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Does the host's part of following a started Activity: builds and runs it from its Intent. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Logs a user in through the app's own login screen (the seeded one: "13912345678" /
	 * "123456"): fills the fields, clicks the login button and waits until the reply has been
	 * taken and the screen closed. Returns the closed screen.
	 */
	public static LoginActivity login(String username, String password) {
		server();
		final LoginActivity screen = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
		((EditText) screen.findViewById(R.id.username_et)).setText(username);
		((EditText) screen.findViewById(R.id.password_et)).setText(password);
		screen.findViewById(R.id.login_btn).performClick();
		waitFor("the login of " + username, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		return screen;
	}

	/** Does the host's part of following a started Activity: builds and runs the one the Intent names. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Intent intent) throws ClassNotFoundException {
		assertNotNull("the app started no Activity", intent);
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return launch(type, intent);
	}

	/**
	 * Does the host's part of the Services the app started: creates each one not running yet (its
	 * own getInstance() gives null). Returns those created, for the caller to destroy.
	 */
	@SuppressWarnings("unchecked")
	public static List<ServiceController<? extends Service>> followServices() throws Exception {
		List<ServiceController<? extends Service>> created = new ArrayList<ServiceController<? extends Service>>();
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (type.getMethod("getInstance").invoke(null) == null) {
				created.add(Robolectric.buildService(type, intent).create());
			}
		}
		return created;
	}

	/** Waits until the app has started an Activity of this type (passing over others) and gives its Intent. */
	public static Intent waitForStarted(final Class<?> type) {
		final Intent[] found = new Intent[1];
		waitFor(type.getSimpleName() + " started", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent intent;
				while (found[0] == null && (intent = nextStarted()) != null) {
					if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
						found[0] = intent;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	public static void waitForToast(final String text) {
		waitFor("the toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	public static void waitForRows(final ListView list, final int count) {
		waitFor(count + " rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	public static Callable<Boolean> finished(final Activity activity) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/** Taps 确定 on the dialog shown last (its click reaches the app through the main looper). */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A list row as the list's adapter makes it, with the adapter's listeners on its views; null when there is none yet. */
	public static View row(ListView list, int position) {
		if (list.getAdapter() == null || list.getAdapter().getCount() <= position) {
			return null;
		}
		return list.getAdapter().getView(position, null, list);
	}

	/** The data of a list row, as the list's adapter holds it. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> item(ListView list, int position) {
		return (Map<String, Object>) list.getAdapter().getItem(position);
	}

	public static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
