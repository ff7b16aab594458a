/*
 * Base contract for an animation step applied to a DrawableBeanExtend: subclasses supply start and
 * end values for up to two channels, a duration and an optional interpolator, and receive each
 * interpolated pair in onAnimationFrame. onActionStart and onActionStop bracket a run and forward
 * to an optional listener, and the wrapper subclasses hook these to chain or repeat runs.
 */
package com.galvavex.android_100fl.action;

import android.view.animation.Interpolator;

import com.galvavex.android_100fl.DrawableBeanExtend;

public abstract class Action {

	/**
	 * Coordinate modes read by RotateAction and TranslateAction: RELATIVE_TO_SELF adds the
	 * drawable's current value to the given one, while ABSOLUTE uses the given value as is.
	 */
	public static final int RELATIVE_TO_SELF = 1;

	public static final int ABSOLUTE = 0;

	public int tag = 0;
	
	private OnActionListener mOnActionListener;
	
	private Interpolator mInterpolator;
	
	protected static final int DURATION = 1000;

	public int getDurataion() {
		return DURATION;
	}

	public abstract int getStartFirstValue(final DrawableBeanExtend drawableBean);

	public abstract int getEndFirstValue(final DrawableBeanExtend drawableBean);

	public int getStartSecondValue(final DrawableBeanExtend drawableBean) {
		return 0;
	}

	public int getEndSecondValue(final DrawableBeanExtend drawableBean) {
		return 0;
	}

	public boolean onActionStart(final DrawableBeanExtend drawableBean) {
		if(mOnActionListener != null)
			mOnActionListener.onActionStart(drawableBean, this);
		return false;
	}

	public void onActionStop(final DrawableBeanExtend drawableBean) {
		if(mOnActionListener != null)
			mOnActionListener.onActionStop(drawableBean, this);
	}

	public abstract void onAnimationFrame(final int firstValue, final int secondValue,
			final DrawableBeanExtend drawableBean);

	public OnActionListener getOnActionListener() {
		return mOnActionListener;
	}

	public void setOnActionListener(OnActionListener onActionListener) {
		this.mOnActionListener = onActionListener;
	}

	public Interpolator getInterpolator() {
		return mInterpolator;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.mInterpolator = interpolator;
	}

	public interface OnActionListener {
		void onActionStart(DrawableBeanExtend drawable, Action action);
		void onActionStop(DrawableBeanExtend drawable, Action action);
	}
}
