package com.common.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Stand-in for the common SDK's device id: the MD5 (32 lowercase hex digits) of
 * Settings.Secure.ANDROID_ID, or, where that is unset, of a random UUID made once and kept in the
 * app's preferences. Computed locally; nothing is sent anywhere.
 */
public final class UDID {
    private static final String PREFS = "com.common.android.utils.UDID";
    private static final String KEY = "fallback_id";

    private UDID() {
    }

    public static String getUDID(Context context) {
        String raw = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (raw == null || raw.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            raw = prefs.getString(KEY, null);
            if (raw == null) {
                raw = UUID.randomUUID().toString();
                prefs.edit().putString(KEY, raw).commit();
            }
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(raw.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return raw;
        }
    }
}
