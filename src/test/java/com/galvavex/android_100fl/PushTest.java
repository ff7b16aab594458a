/*
 * Tests for push messages that deliver GCM intents as the platform would. deliver broadcasts the
 * intent to the app's receiver, takes the service it started, builds that service with
 * Robolectric, and runs its worker looper. The tests then check the posted notification and the
 * registration stored in the "push_server" preferences.
 */
package com.galvavex.android_100fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.porting.common.gcm.GCMIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** Broadcasts the GCM intent to the manifest's receiver and runs the service it starts. */
	private static void deliver(Intent gcm) {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's package name, which the receiver's filter is matched against.
		app.sendBroadcast(gcm.addCategory(app.getPackageName()));
		App.idle(0);
		// Running the receiver must have started GCMIntentService. A null here means the broadcast
		// reached no receiver.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		IntentService service = Robolectric.buildService(GCMIntentService.class, started).create()
				.startCommand(0, 1).get();
		// The IntentService handles its intent on its own looper, read by reflection from
		// mServiceLooper. Idling that looper runs the handling before any assertion.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
	}

	private static Intent message(String title, String text) {
		Intent m = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// A null title yields a bare RECEIVE intent with no title or message extras.
		return title == null ? m : m.putExtra("title", title).putExtra("message", text);
	}

	@Test
	public void aMessagePostsOneNotificationThatOpensTheMenu() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		deliver(message("Floor 101", "The annex is open"));
		// A single notification is posted, with the message's title and text, a small icon and
		// auto-cancel.
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("Floor 101", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The annex is open", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(n.getSmallIcon() != null);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Tapping the notification starts Loading.
		assertEquals(Loading.class.getName(), tap.getComponent().getClassName());

		deliver(message(null, null));
		// A second message with no extras still leaves one notification, now without a title, so
		// it replaces the first.
		assertEquals(1, shadowOf(nm).size());
		assertNull(shadowOf(nm).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void registrationAndUnregistrationReachThePushServer() {
		Context app = RuntimeEnvironment.getApplication();
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		// A registration id is saved as "regId" and the app counts as registered on the server.
		deliver(new Intent(registration).putExtra("registration_id", "reg-1"));
		assertEquals("reg-1", app.getSharedPreferences("push_server", Context.MODE_PRIVATE).getString("regId", null));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// An "unregistered" answer clears "regId" and the server registration.
		deliver(new Intent(registration).putExtra("unregistered", "com.galvavex.android_100fl"));
		assertNull(app.getSharedPreferences("push_server", Context.MODE_PRIVATE).getString("regId", null));
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}
}
