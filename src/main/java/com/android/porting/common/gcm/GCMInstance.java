package com.android.porting.common.gcm;

/**
 * The app's push settings, read by GCMIntentService: the sender id, whether to log, and the screen
 * a notification opens (the launcher activity).
 */
public class GCMInstance {
    public static String sendId = null;
    public static boolean debug = false;
    public static Class<?> targetClass = com.galvavex.android_100fl.Loading.class;

    /** Spelled as its caller spells it. An instance holds nothing to release. */
    public void onDestory() {
    }
}
