/*
 * Holds fixed start and end values for the first channel plus a per-instance duration, which
 * replaces the base default of 1000. The second channel keeps the base value of 0 unless a
 * subclass overrides it.
 */
package com.galvavex.android_100fl.action;

import com.galvavex.android_100fl.DrawableBeanExtend;

public abstract class TweenAction extends Action{

	private int mEndValue;
	private int mStartValue;
	private int mDurataion;
	
	public TweenAction(int startValue, int endValue, int duration) {
		this.mStartValue = startValue;
		this.mEndValue = endValue;
		this.mDurataion = duration;
	}
	
	@Override
	public int getStartFirstValue(DrawableBeanExtend drawableBean) {
		return mStartValue;
	}

	@Override
	public int getEndFirstValue(DrawableBeanExtend drawableBean) {
		return mEndValue;
	}
	

	@Override
	public int getDurataion() {
		return mDurataion;
	}

}
