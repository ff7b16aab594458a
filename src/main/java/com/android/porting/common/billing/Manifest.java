/*
 * Holds one permission name as a nested string constant.
 */
package com.android.porting.common.billing;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.example.android_100fl.permission.C2D_MESSAGE";
    }
}
