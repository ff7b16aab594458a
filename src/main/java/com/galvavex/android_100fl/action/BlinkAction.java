package com.galvavex.android_100fl.action;

import com.galvavex.android_100fl.DrawableBeanExtend;

public class BlinkAction extends AlphaAction {

	/**
	 * Tweens from 0 to 255. For example, 127 rounds to 0 and 128 rounds to 255.
	 */
	public BlinkAction(int duration) {
		super(0, 255, duration);
	}

	@Override
	public void onAnimationFrame(int firstValue, int secondValue,
			DrawableBeanExtend drawableBean) {
		// Snap the alpha to either fully transparent or fully opaque
		drawableBean.setAlpha(Math.round(firstValue * 1.0f / 255.0f) * 255);
	}

}
