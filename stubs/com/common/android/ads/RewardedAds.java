package com.common.android.ads;

import android.content.Context;

import com.common.android.ads.listener.AdsListenerWithRewarded;

/**
 * Stand-in for the common SDK's rewarded video. No video is ever available: showing one reports
 * onAdsFailed(AdTypeRewardedAds, NO_FILL) to the registered listener, synchronously, and nothing
 * rewards by itself.
 *
 * Test hook: {@link #reportRewardForTest(String, int, boolean)} calls onRewarded(name, amount,
 * flag) on the listener currently registered with setAdsListener, as the SDK does when a video
 * was watched to the end. Only tests call it.
 */
public class RewardedAds {
    private static RewardedAds instance;
    private AdsListenerWithRewarded listener;

    private RewardedAds() {
    }

    public static synchronized RewardedAds getInstance(Context context) {
        if (instance == null) {
            instance = new RewardedAds();
        }
        return instance;
    }

    public void setAdsListener(AdsListenerWithRewarded listener) {
        this.listener = listener;
    }

    void show() {
        if (listener != null) {
            listener.onAdsFailed(AdType.AdTypeRewardedAds, AdsErrorCode.NO_FILL);
        }
    }

    /** For tests only. Returns false (and does nothing) when no listener is registered. */
    public static boolean reportRewardForTest(String rewardName, int rewardAmount, boolean flag) {
        AdsListenerWithRewarded l = instance == null ? null : instance.listener;
        if (l == null) {
            return false;
        }
        l.onRewarded(rewardName, rewardAmount, flag);
        return true;
    }
}
