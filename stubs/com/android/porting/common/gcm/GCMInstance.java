package com.android.porting.common.gcm;

/**
 * Push settings read by GCMIntentService (the SDK kept them on its own GCMInstance, which the
 * ported service uses unqualified). Push is a stand-in: there is no sender id, logging is off, and
 * a notification opens the launcher activity.
 */
public final class GCMInstance {
    public static String sendId = null;
    public static boolean debug = false;
    public static Class<?> targetClass = com.galvavex.android_100fl.Loading.class;

    private GCMInstance() {
    }
}
