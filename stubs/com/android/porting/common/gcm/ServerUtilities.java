package com.android.porting.common.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

/**
 * Stand-in for the app's push server. The server can't be had, so the registration it would keep
 * is kept on this machine, in the preferences file "push_server" (key "regId").
 */
public final class ServerUtilities {
    private ServerUtilities() {
    }

    private static SharedPreferences server(Context context) {
        return context.getSharedPreferences("push_server", Context.MODE_PRIVATE);
    }

    /** Keeps the device's registration and marks the device registered on the server. */
    public static boolean register(Context context, String registrationId) {
        server(context).edit().putString("regId", registrationId).commit();
        GCMRegistrar.setRegisteredOnServer(context, true);
        return true;
    }

    /** Drops the device's registration and marks the device no longer registered. */
    public static void unregister(Context context, String registrationId) {
        server(context).edit().remove("regId").commit();
        GCMRegistrar.setRegisteredOnServer(context, false);
    }
}
