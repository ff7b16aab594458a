package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for Google's GCM registrar: remembers, in the preferences file "gcm", whether the app
 * server has the device's registration.
 */
public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static boolean isRegisteredOnServer(Context context) {
        return context.getSharedPreferences("gcm", Context.MODE_PRIVATE).getBoolean("onServer", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        context.getSharedPreferences("gcm", Context.MODE_PRIVATE).edit().putBoolean("onServer", flag)
                .commit();
    }
}
