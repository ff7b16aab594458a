package com.galvavex.android_100fl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Test helper: starts screens the way the app does, from the intents it fires. */
public final class App {
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	public static AudioService audio;

	private App() {
	}

	/** Starts the manifest's launcher activity from the launcher intent. */
	public static Activity launch() {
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

	public static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		v.performClick();
		idle(0);
	}

	/** Runs the main looper's tasks, advancing the clock by the given milliseconds. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
