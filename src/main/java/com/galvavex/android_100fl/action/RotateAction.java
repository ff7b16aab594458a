/*
 * Rotates a drawable between two angles, each either absolute or added to its current rotation,
 * around a fixed point or around its center.
 */
package com.galvavex.android_100fl.action;

import com.galvavex.android_100fl.DrawableBeanExtend;

public class RotateAction extends TweenAction {

	private int mStartDegreeType;
	private int mEndDegreeType;
	public static final int PIVOT_CENTER_X = -1;
	/**
	 * Both pivots use -1 to mean the drawable's center, so a literal coordinate of -1 cannot be
	 * chosen as a pivot.
	 */
	public static final int PIVOT_CENTER_Y = -1;

	private int mPivotX;
	private int mPivotY;

	public RotateAction(int startDegree, int endDegree, int pivotX, int pivotY,
			int duration) {
		this(startDegree, ABSOLUTE, endDegree, ABSOLUTE, pivotX, pivotY,
				duration);
	}

	public RotateAction(int startDegree, int startDegreeType, int endDegree,
			int endDegreeType, int pivotX, int pivotY, int duration) {
		super(startDegree, endDegree, duration);
		this.mPivotX = pivotX;
		this.mPivotY = pivotY;
		this.mStartDegreeType = startDegreeType;
		this.mEndDegreeType = endDegreeType;
	}

	@Override
	public int getStartFirstValue(DrawableBeanExtend drawableBean) {
		int startDegree = super.getStartFirstValue(drawableBean);
		// Relative angles are read when the value is requested, so with a current rotation of 30 a
		// relative start of 90 gives 120; the result is cast to int.
		return (int) (mStartDegreeType == RELATIVE_TO_SELF ? drawableBean.getRotateDegree()
				+ startDegree
				: startDegree);
	}

	@Override
	public int getEndFirstValue(DrawableBeanExtend drawableBean) {
		int endDegree = super.getEndFirstValue(drawableBean);
		return (int) (mEndDegreeType == RELATIVE_TO_SELF ? drawableBean
				.getRotateDegree() + endDegree : endDegree);
	}

	@Override
	public void onAnimationFrame(int firstValue, int secondValue,
			DrawableBeanExtend drawableBean) {
		drawableBean
				.setRotateDegree(
						firstValue,
						mPivotX == PIVOT_CENTER_X ? (float) drawableBean.getCenterX()
								: mPivotX,
						mPivotY == PIVOT_CENTER_Y ? (float) drawableBean.getCenterY()
								: mPivotY);
	}
}
