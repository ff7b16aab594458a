package com.common.android.analyticscenter.utils;

/** Stand-in for the common SDK's store/platform switch; nothing reads it. */
public final class AppPlateform {
    private AppPlateform() {
    }

    public static void setPlateform(int plateform) {
    }
}
