package com.common.android.ads.listener;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;

/** Stand-in for the common SDK's ad listener. */
public interface AdsListener {
    void onAdsLoaded(AdType adType);

    void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode);

    void onAdsExpanded(AdType adType);

    void onAdsCollapsed(AdType adType);

    void onAdsClicked(AdType adType);
}
