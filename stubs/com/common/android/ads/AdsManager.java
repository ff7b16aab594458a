package com.common.android.ads;

import android.content.Context;

/**
 * Stand-in for the common SDK's ad manager. It shows nothing and loads nothing: an interstitial or
 * rewarded request answers at once (synchronously) with onAdsFailed(type, NO_FILL) to the listener
 * registered on InterstitialAds or RewardedAds; a banner request has no listener to tell and does
 * nothing, as does removeAd. See RewardedAds for the test hook that reports a reward.
 */
public class AdsManager {
    private static AdsManager instance;

    private AdsManager() {
    }

    public static synchronized AdsManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public void setup(int appId, boolean debugMode) {
    }

    public void showAd(int adType) {
        AdType type = AdType.fromValue(adType);
        if (type == AdType.AdTypeInterstitialAds) {
            InterstitialAds.getInstance(null).show();
        } else if (type == AdType.AdTypeRewardedAds) {
            RewardedAds.getInstance(null).show();
        }
    }

    public void removeAd(int adType) {
    }
}
