package com.common.android;

import android.app.Activity;

/**
 * Stand-in for the common SDK's launch activity: a plain Activity that asks its subclass for the
 * platform code, debug mode and event switch. It starts no ads, analytics or rate-us prompt.
 */
public abstract class LaunchActivity extends Activity {

    public abstract int getPlatformCode();

    public abstract boolean getDebugMode();

    public abstract boolean enableEvent();

    /** The SDK's rate-us hook; does nothing unless a subclass overrides it. */
    protected void init_RateUs() {
    }

    /** The SDK would load its native libraries here; there are none. */
    protected void setupNativeEnvironment() {
    }
}
