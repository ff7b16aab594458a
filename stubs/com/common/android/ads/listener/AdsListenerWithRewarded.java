package com.common.android.ads.listener;

/** Stand-in for the common SDK's rewarded-video listener. */
public interface AdsListenerWithRewarded extends AdsListener {
    void onRewarded(String rewardName, int rewardAmount, boolean flag);
}
