/*
 * Re-runs a wrapped action a set number of extra times and passes values, duration, interpolator
 * and frames through to it. Each stop decrements a countdown, stops the wrapped action and runs
 * this action again on the drawable. When the countdown is already zero it is refilled instead, so
 * the instance can be run again from the top. For an action that is not a queue, a count of 2
 * gives three runs: the stops at 2 and 1 run it again, and the stop at 0 ends it.
 */
package com.galvavex.android_100fl.action;

import android.view.animation.Interpolator;

import com.galvavex.android_100fl.DrawableBeanExtend;

public class RepeaAction extends Action {

	private Action mRepeatAction;
	private int mRepeatProgress;
	/**
	 * Refill value for mRepeatProgress, which counts the stops left before the run ends.
	 */
	private int mRepeatCount;


	
	public RepeaAction(Action repeatAction, int repeatCount) {
		this.mRepeatAction = repeatAction;
		this.mRepeatProgress = repeatCount;
		this.mRepeatCount = repeatCount;
		// For a queue, the refill value scales with its size. For example, 2 repeats of 3 actions
		// gives 2*3-1 = 5. The first countdown starts at the same scaled value.
		if(mRepeatAction != null && mRepeatAction instanceof ActionQueue)
			mRepeatProgress = mRepeatCount = repeatCount * ((ActionQueue)repeatAction).getActionCount() - 1;
	}

	@Override
	public int getStartFirstValue(DrawableBeanExtend drawableBean) {
		return mRepeatAction.getStartFirstValue(drawableBean);
	}

	@Override
	public int getEndFirstValue(DrawableBeanExtend drawableBean) {
		return mRepeatAction.getEndFirstValue(drawableBean);
	}

	@Override
	public int getStartSecondValue(DrawableBeanExtend drawableBean) {
		return mRepeatAction.getStartSecondValue(drawableBean);
	}

	@Override
	public int getEndSecondValue(DrawableBeanExtend drawableBean) {
		return mRepeatAction.getEndSecondValue(drawableBean);
	}

	@Override
	public int getDurataion() {
		return mRepeatAction.getDurataion();
	}

	@Override
	public Interpolator getInterpolator() {
		return mRepeatAction.getInterpolator();
	}

	@Override
	public boolean onActionStart(DrawableBeanExtend drawableBean) {
		super.onActionStart(drawableBean);
		if(mRepeatAction != null)
		mRepeatAction.onActionStart(drawableBean);
		return mRepeatAction == null;
	}

	@Override
	public void onAnimationFrame(int firstValue, int secondValue,
			DrawableBeanExtend drawableBean) {
		mRepeatAction.onAnimationFrame(firstValue, secondValue, drawableBean);
	}
	
	public Action getRepeatAction() {
		return mRepeatAction;
	}
	
	/**
	 * Swaps the wrapped action without recomputing the counts, so any queue-based scaling done in
	 * the constructor is kept.
	 */
	public void setWrapAction(TweenAction wrapAction) {
		this.mRepeatAction = wrapAction;
	}
	
	@Override
	public void onActionStop(DrawableBeanExtend drawableBean) {
		super.onActionStop(drawableBean);
		if(mRepeatProgress == 0 || mRepeatAction == null)
			mRepeatProgress = mRepeatCount;
		else {
			mRepeatProgress--;
			mRepeatAction.onActionStop(drawableBean);
			drawableBean.runAction(this);
		}
	}
	
	/**
	 * Returns how many reruns have happened since the last refill, counted in whole queue passes
	 * when a queue is wrapped.
	 */
	public int getCurrentRepeatCount() {
		ActionQueue actionQueue = null;
		if(mRepeatAction != null && mRepeatAction instanceof ActionQueue)
			actionQueue = (ActionQueue) mRepeatAction;
		// The difference is divided by the queue size. For example, a count of 5, a progress of 2
		// and 3 actions give 3 / 3 = 1.
		return actionQueue != null ? (mRepeatCount - mRepeatProgress)  / actionQueue.getActionCount() : mRepeatCount -  mRepeatProgress;
	}
}
