/*
 * Moves a drawable between two points. X goes through TweenAction as the first value, and Y is
 * stored here as the second. Each coordinate has its own absolute or relative mode, and every
 * frame sets the position to the pair.
 */
package com.galvavex.android_100fl.action;

import android.util.Log;

import com.galvavex.android_100fl.DrawableBeanExtend;

public class TranslateAction extends TweenAction {

	private int mStartXType;
	private int mStartY;
	private int mEndY;
	private int mStartYType;
	private int mEndXType;
	private int mEndYType;
	
	/**
	 * The shorter constructors set every mode to ABSOLUTE and the listener to null.
	 */
	public TranslateAction(int startX, int startY, int endX, int endY,
			int duration) {
		this(startX, ABSOLUTE, startY, ABSOLUTE, endX, ABSOLUTE, endY, ABSOLUTE, duration, null);
	}

	public TranslateAction(int startX, int startXType, int startY,
			int startYType, int endX, int endXType, int endY, int endYType,
			int duration, OnActionListener onActionListener) {
		super(startX, endX, duration);
		this.mStartY = startY;
		this.mEndY = endY;
		this.mStartXType = startXType;
		this.mStartYType = startYType;
		this.mEndXType = endXType;
		this.mEndYType = endYType;
		setOnActionListener(onActionListener);

	}
	
	public TranslateAction(int startX, int startXType, int startY,
			int startYType, int endX, int endXType, int endY, int endYType,
			int duration) {
		this(startX, startXType, startY, startYType, endX, endXType, endY, endYType, duration, null);

	}
	
	public TranslateAction(int startX, int startY, int endX, int endY,
			int duration, OnActionListener onActionListener) {
		this(startX, ABSOLUTE, startY, ABSOLUTE, endX, ABSOLUTE, endY, ABSOLUTE, duration, onActionListener);
	}


	@Override
	public int getEndSecondValue(DrawableBeanExtend drawableBean) {
		// A relative Y adds the drawable's Y at the time of the request, so an end of 20 with Y at
		// 100 gives 120.
		return mEndYType == RELATIVE_TO_SELF ? mEndY + drawableBean.getY()
				: mEndY;
	}

	@Override
	public int getStartSecondValue(DrawableBeanExtend drawableBean) {
		return mStartYType == RELATIVE_TO_SELF ? mStartY + drawableBean.getY()
				: mStartY;
	}

	@Override
	public int getStartFirstValue(DrawableBeanExtend drawableBean) {
		// X starts from the tween value, so a relative start of 10 with X at 50 gives 60.
		int value = super.getStartFirstValue(drawableBean);
		if (mStartXType == RELATIVE_TO_SELF)
			value += drawableBean.getX();
		return value;
	}
	
	@Override
	public int getEndFirstValue(DrawableBeanExtend drawableBean) {
		int value = super.getEndFirstValue(drawableBean);
		if (mEndXType == RELATIVE_TO_SELF)
			value += drawableBean.getX();
		return value;
	}

	@Override
	public void onAnimationFrame(int firstValue, int secondValue,
			DrawableBeanExtend drawableBean) {
		// Logs each frame's X at error level under a fixed tag.
		Log.e("Tank",firstValue +" " );
		drawableBean.setPosition(firstValue, secondValue);
	}


}
