package com.common.android.gcm;

/** Stand-in for the common SDK's push helper; push is not available, so it does nothing. */
public class GCMInstance {
    /** Spelled as the SDK spells it. */
    public void onDestory() {
    }
}
