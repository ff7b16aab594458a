package com.common.android.ads;

/** Stand-in for the common SDK's ad kinds; AdsManager takes them by getValue(). */
public enum AdType {
    AdTypeBannerAds(1),
    AdTypeInterstitialAds(2),
    AdTypeRewardedAds(4);

    private final int value;

    AdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with this value, or null. */
    static AdType fromValue(int value) {
        for (AdType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }
}
