package com.galvavex.android_100fl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Test helper: starts screens the way the app does, from the intents it fires. */
public final class App {
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	public static AudioService audio;

	private App() {
	}

	/**
	 * Starts the manifest's launcher activity from the launcher intent, in a fresh process: the static
	 * state that outlives a test in this JVM is put back as a new process has it (saved data stays).
	 */
	public static Activity launch() {
		Global.MAX_UNLOCK_LEVEL = Global.MAX_UNLOCK_LEVEL_HALLOWEEN = 1;
		Global.MAX_UNLOCK_LEVEL_CHRISTMAS = Global.MAX_UNLOCK_LEVEL_VALENTINE = 1;
		Global.MAX_UNLOCK_LEVEL_ANNEX = 101;
		Global.SKIP = 0;
		Global.soundOff = false;
		Main.finishLevelCount = 0;
		try {
			for (Class<?> single : new Class<?>[] { LoadingControl.class, MessageManager.class })
				for (java.lang.reflect.Field f : single.getDeclaredFields())
					if (f.getType() == single) {
						f.setAccessible(true);
						f.set(null, null);
					}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.galvavex.android_100fl");
		return start(intent);
	}

	/**
	 * Robolectric binds no service by itself: hand the screens' bindService the AudioService, created
	 * once per test's application, as the system would.
	 */
	private static void host() {
		Application app = RuntimeEnvironment.getApplication();
		if (audio == null || audio.getApplication() != app) {
			audio = Robolectric.buildService(AudioService.class).create().get();
			shadowOf(app).setComponentNameAndServiceForBindService(
					new ComponentName(app, AudioService.class), audio.onBind(null));
		}
	}

	/** Starts the activity that the intent resolves to, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) {
		host();
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0);
		try {
			Class<? extends Activity> type = Class.forName(info.activityInfo.name)
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent)
					.setup();
			T activity = (T) controller.get();
			controllers.put(activity, controller);
			idle(0);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The controller that drives the activity's lifecycle, as the system would. */
	public static ActivityController<? extends Activity> lifecycle(Activity activity) {
		return controllers.get(activity);
	}

	/** The app's saved progress and settings. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Global.PERFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	/** The intent the activity fired last, or null. */
	public static Intent fired(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** Starts the activity that the given one fired. */
	public static <T extends Activity> T next(Activity from) {
		Intent intent = fired(from);
		if (intent == null)
			throw new AssertionError("no activity started by " + from);
		return start(intent);
	}

	/** Opens the options menu as the system does and selects the item; returns its title. */
	public static String select(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle(0);
		return item.getTitle().toString();
	}

	public static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
		idle(0);
	}

	/** Runs the clock, drawing the view each 20 ms as the screen would (level actions move on draw). */
	public static void frames(View v, int ms) {
		Canvas c = new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
		for (int t = 0; t < ms; t += 20) {
			idle(20);
			v.draw(c);
		}
	}

	/** Runs the main looper's tasks, advancing the clock by the given milliseconds. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The level Main shows: the last page of its game view. */
	public static LevelView level(Main m) {
		ViewGroup g = m.findViewById(R.id.v_gameView);
		return (LevelView) ((ViewGroup) g.getChildAt(g.getChildCount() - 1)).getChildAt(0);
	}

	/** Sends one touch event to the view, then runs what it posted. */
	public static void touch(View v, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle(0);
	}

	/** The hour count PanelView.canRead compares with the stored unlock time. */
	public static int hourStamp() {
		Time t = new Time();
		t.setToNow();
		int m = t.month, y = t.year;
		int days = m == 2 ? ((y % 100 == 0 && y % 400 == 0) || (y % 100 != 0 && y % 4 == 0) ? 28 : 29)
				: (m == 1 || m == 3 || m == 5 || m == 7 || m == 8 || m == 10 || m == 12) ? 31 : 30;
		return m * days * 24 + t.monthDay * 24 + t.hour;
	}
}
