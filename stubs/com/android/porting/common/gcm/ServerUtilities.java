package com.android.porting.common.gcm;

import android.content.Context;

/**
 * Stand-in for the SDK's push-server calls. There is no push server to reach, so a device is
 * never registered on one and nothing is sent.
 */
public final class ServerUtilities {
    private ServerUtilities() {
    }

    /** Returns false: the registration cannot reach a server. */
    public static boolean register(Context context, String registrationId) {
        return false;
    }

    public static void unregister(Context context, String registrationId) {
    }
}
