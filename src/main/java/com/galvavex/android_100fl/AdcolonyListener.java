/*
 * Declares one callback for signalling that a rewarded ad has ended.
 */
package com.galvavex.android_100fl;

interface AdcolonyListener {
    public void rewardAdIsEnd();
}
