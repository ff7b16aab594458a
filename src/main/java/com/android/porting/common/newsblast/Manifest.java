package com.android.porting.common.newsblast;

public final class Manifest {

    public static final class permission {
        /**
         * Permission name string; its prefix is com.galvavex.android_100fl, not this package.
         */
        public static final String C2D_MESSAGE = "com.galvavex.android_100fl.permission.C2D_MESSAGE";
    }
}
