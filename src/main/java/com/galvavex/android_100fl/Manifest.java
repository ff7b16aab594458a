/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.galvavex.android_100fl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galvavex.android_100fl.permission.C2D_MESSAGE";
    }
}
