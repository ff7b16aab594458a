package com.common.android.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the common SDK's device id: the device's Settings.Secure.ANDROID_ID, read locally;
 * nothing is sent anywhere.
 */
public final class UDID {
    private UDID() {
    }

    public static String getUDID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
