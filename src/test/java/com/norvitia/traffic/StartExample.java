package com.norvitia.traffic;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.GridView;

import com.norvitia.traffic.activity.IntroductionActivity;
import com.norvitia.traffic.activity.WelcomeActivity;
import com.norvitia.traffic.activity.base.MainActivityGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start example (not part of the default test run): starts the backend stand-in, gives the
 * host a position, launches the launcher Activity and does the host's part of following the
 * Activities and Services the app starts: splash, introduction, the main screen and its four tabs.
 * Each screen reached is saved as a PNG under target/screens/ and listed at the end.
 * Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the screenshots; run on its own
public class StartExample {

	private final List<String> reached = new ArrayList<String>();
	private File screens;

	@Test
	public void start() throws Exception {
		screens = new File(buildDir(), "screens");
		screens.mkdirs();
		TestSupport.server();
		TestSupport.giveLocation(TestSupport.LATITUDE, TestSupport.LONGITUDE);

		// The launcher: WelcomeActivity, which starts the services and after 1 s the next screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.setClass(TestSupport.app(), WelcomeActivity.class);
		WelcomeActivity welcome = TestSupport.launch(WelcomeActivity.class, launcher);
		followServices();
		shoot(welcome, "1-welcome");
		TestSupport.idleFor(1000);

		// First run of this version: the introduction, then its go button on the last page.
		final IntroductionActivity intro = (IntroductionActivity) TestSupport.follow(TestSupport.nextStarted());
		shoot(intro, "2-introduction");
		intro.findViewById(R.id.introdution_go_btn).performClick();

		// goHome starts the main screen and, with nobody logged in, the login screen above it
		// (the host hands out the most recent start first). Back from the login shows the main one.
		Intent top = TestSupport.nextStarted();
		Intent below = TestSupport.nextStarted();
		MainActivityGroup main = (MainActivityGroup) TestSupport.follow(below != null ? below : top);
		followServices();
		if (below != null) {
			Activity login = TestSupport.follow(top);
			shoot(login, "3-login");
			login.finish();
		}
		// The tab's own views are looked up in the embedded Activity (its window is a view root).
		TestSupport.waitFor("the home page's headlines", visible(main.getLocalActivityManager().getActivity("home"), R.id.headline_ll));
		TestSupport.idleFor(500);
		shoot(main, "4-tab-home");

		// The bottom bar: favourites, discover, my.
		String[] names = { "5-tab-favourites", "6-tab-discover", "7-tab-my" };
		GridView tabs = (GridView) main.findViewById(R.id.tabGridView);
		for (int i = 1; i <= 3; i++) {
			tabs.performItemClick(tabs.getChildAt(i), i, i);
			followServices();
			TestSupport.idleFor(1000);
			shoot(main, names[i - 1]);
		}

		System.out.println("Screens reached (PNG files in " + screens + "):");
		for (String name : reached) {
			System.out.println("  " + name);
		}
		assertTrue(reached.size() >= 7);
	}

	/** The host's part of the Services the app started: each is created once. */
	private void followServices() throws Exception {
		for (ServiceController<? extends Service> service : TestSupport.followServices()) {
			System.out.println("service started: " + service.get().getClass().getName());
		}
	}

	private Callable<Boolean> visible(final Activity activity, final int id) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View view = activity.findViewById(id);
				return view != null && view.getVisibility() == View.VISIBLE;
			}
		};
	}

	/** Draws the Activity's window into a PNG, at the host's screen size. */
	private void shoot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(screens, name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		reached.add(name + " (" + activity.getClass().getSimpleName() + ")");
	}

	/** The build directory these test classes were compiled into (target/ by default). */
	private static File buildDir() {
		String path = StartExample.class.getResource("StartExample.class").getPath();
		int at = path.indexOf("/test-classes/");
		return at > 0 ? new File(path.substring(0, at)) : new File("target");
	}
}
