/*
 * Receives GCM callbacks and turns each incoming message into a system notification. The
 * constructor passes GCMInstance.sendId to the base service. Registration ids are forwarded to
 * ServerUtilities. Unregistering reaches the server only when GCMRegistrar reports the device as
 * registered there. Message notifications open GCMInstance.targetClass and use a channel named
 * after the package.
 */
package com.android.porting.common.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    /**
     * TAG shadows a field inherited from the base service, hence the suppressed hiding warning.
     */
    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        super(GCMInstance.sendId);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        if (GCMInstance.debug) {
            Log.i(TAG, "Device registered: regId = " + registrationId);
        }
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        if (GCMInstance.debug) {
            Log.i(TAG, "Device unregistered");
        }
        // Skips the server call when the device never completed server registration.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        generateNotification(context, intent);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        if (GCMInstance.debug) {
            Log.i(TAG, "Received deleted messages notification");
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        if (GCMInstance.debug) {
            Log.i(TAG, "Received error: " + errorId);
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        if (GCMInstance.debug) {
            Log.i(TAG, "Received recoverable error: " + errorId);
        }
        // Defers to the base class, whose return value decides whether the error is retried.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context context, Intent inte) {
        // The package name doubles as the notification channel id passed to the Builder below.
        String pkName = context.getPackageName();
        // If the package lookup fails, icon stays 0 and the notification is built with that value.
        int icon = 0;
		try {
			icon = context.getPackageManager().getPackageInfo(pkName, 0).applicationInfo.icon;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 采用标题+ 内容的方式来使用
		long when = System.currentTimeMillis();
		// Both extras may be absent, in which case title and text are null.
		String message = inte.getStringExtra("message");
		String title = inte.getStringExtra("title");
		NotificationManager notificationManager = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, GCMInstance.targetClass);
		// set intent so it does not start a new activity
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 makes every notification share one PendingIntent for this target.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_IMMUTABLE);
		// Runs on every message with the same id and the app label as its user-visible name, so a
		// single channel is shared by all messages.
		notificationManager.createNotificationChannel(new NotificationChannel(pkName,
				context.getApplicationInfo().loadLabel(context.getPackageManager()),
				NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, pkName).setSmallIcon(icon)
				.setTicker(title).setWhen(when).setContentTitle(title).setContentText(message)
				.setContentIntent(pIntent).build();
		// The defaults are OR-ed onto the built notification to add sound and lights alongside
		// whatever the Builder set.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Notification id 0 is fixed, so each new message replaces the one still shown instead of
		// stacking.
		notificationManager.notify(0, notification);
    }

}
