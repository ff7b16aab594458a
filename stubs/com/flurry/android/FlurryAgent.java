package com.flurry.android;

import android.content.Context;

/** Stand-in for Flurry analytics: sends nothing. */
public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onEndSession(Context context) {
    }
}
