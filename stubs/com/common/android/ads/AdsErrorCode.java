package com.common.android.ads;

/** Stand-in for the common SDK's ad error codes; the stand-in only ever has no ad to give. */
public enum AdsErrorCode {
    NO_FILL
}
