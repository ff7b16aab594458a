/*
 * Callback that the reward-ad flow calls when an ad ends; PanelView implements it.
 */
package com.galvavex.android_100fl;

interface STRewardListener {
	public void rewardAdIsEnd();
}
