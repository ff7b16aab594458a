package com.common.android.ads.listener;

import com.common.android.ads.AdsErrorCode;

/** Stand-in for the common SDK's interstitial listener (method names as the SDK spells them). */
public interface InterstitialAdsListener {
    void onInterstitialLoaded();

    void onInterstitialFailed(AdsErrorCode adsErrorCode);

    void onInterstitiaExpanded();

    void onInterstitiaCollapsed();

    void onInterstitialClicked();
}
