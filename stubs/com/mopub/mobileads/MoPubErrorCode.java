package com.mopub.mobileads;

/** Stand-in for MoPub's error codes; the stand-in only ever has no ad to give. */
public enum MoPubErrorCode {
    NO_FILL
}
