package com.common.android.ads;

import android.content.Context;

import com.common.android.ads.listener.AdsListener;

/**
 * Stand-in for the common SDK's interstitial: it never has an ad, so showing one reports
 * onAdsFailed(AdTypeInterstitialAds, NO_FILL) to the registered listener, synchronously, and
 * shows nothing.
 */
public class InterstitialAds {
    private static InterstitialAds instance;
    private AdsListener listener;

    private InterstitialAds() {
    }

    public static synchronized InterstitialAds getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialAds();
        }
        return instance;
    }

    public void setAdsListener(AdsListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (listener != null) {
            listener.onAdsFailed(AdType.AdTypeInterstitialAds, AdsErrorCode.NO_FILL);
        }
    }
}
