package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for Google's GCM registrar. Nothing can register with a push server here, so the app
 * is never registered on one.
 */
public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static boolean isRegisteredOnServer(Context context) {
        return false;
    }
}
