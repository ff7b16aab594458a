/*
 * Declares the callback run when an interstitial ad is dismissed.
 */
package com.galvavex.android_100fl;

interface MopubInterstitalAdsDelegate {
    public void interstitalAdsIsEnd();
}
