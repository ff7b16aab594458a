/*
 * Fades a drawable by passing each interpolated first value, running from the start alpha to the
 * end alpha, to setAlpha.
 */
package com.galvavex.android_100fl.action;

import com.galvavex.android_100fl.DrawableBeanExtend;

public class AlphaAction extends TweenAction {

	public AlphaAction(int startAlpha, int endAlpha, int duration) {
		super(startAlpha, endAlpha, duration);
	}

	@Override
	public void onAnimationFrame(final int firstValue, final int secondValue,
			final DrawableBeanExtend drawableBean) {
		drawableBean.setAlpha(firstValue);
	}


}
