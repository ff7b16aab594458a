/*
 * Plays a list of actions one after another as if they were one action: every value, duration,
 * interpolator and frame call goes to the child chosen by the last onActionStart. Each stop
 * advances the index and runs the queue again on the same drawable, so the next start picks the
 * next child. Once the index passes the end, the next start wraps it back to 0.
 */
package com.galvavex.android_100fl.action;

import android.view.animation.Interpolator;

import com.galvavex.android_100fl.DrawableBeanExtend;

import java.util.ArrayList;

public class ActionQueue extends Action {

	private Action mCurrentPerformedAction;
	/**
	 * Index of the child to start next; onActionStart keeps it below the size, and onActionStop
	 * advances it.
	 */
	private int mActionProgress;

	private ArrayList<Action> mActions = new ArrayList<Action>();
	
	public ActionQueue(Action...action) {
		for(int index =0; index < action.length;index++)
			mActions.add(action[index]);
	}

	@Override
	public int getStartFirstValue(DrawableBeanExtend drawableBean) {
		return  mCurrentPerformedAction.getStartFirstValue(drawableBean);
	}

	@Override
	public int getEndFirstValue(DrawableBeanExtend drawableBean) {
		return mCurrentPerformedAction.getEndFirstValue(drawableBean);
	}

	@Override
	public int getStartSecondValue(DrawableBeanExtend drawableBean) {
		return mCurrentPerformedAction.getStartSecondValue(drawableBean);
	}

	@Override
	public int getEndSecondValue(DrawableBeanExtend drawableBean) {
		return mCurrentPerformedAction.getEndSecondValue(drawableBean);
	}

	@Override
	public int getDurataion() {
		return mCurrentPerformedAction.getDurataion();
	}

	@Override
	public boolean onActionStart(DrawableBeanExtend drawableBean) {
		super.onActionStart(drawableBean);

		if(mActionProgress >= getActionCount())
			mActionProgress = 0;
		
		// With no actions this get call throws IndexOutOfBoundsException. A null entry, which only
		// the constructor can add, makes this method return true without starting anything.
		mCurrentPerformedAction = mActions.get(mActionProgress);
		
		
		if(mCurrentPerformedAction != null)
			mCurrentPerformedAction.onActionStart(drawableBean);

		return mCurrentPerformedAction == null;
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean) {
		super.onActionStop(drawableBean);

		if(mActionProgress < getActionCount()) {
			mActionProgress++;
			mCurrentPerformedAction.onActionStop(drawableBean);
			drawableBean.runAction(this);
		}

	}

	@Override
	public Interpolator getInterpolator() {
		return mCurrentPerformedAction.getInterpolator();
	}

	@Override
	public void onAnimationFrame(int firstValue, int secondValue,
			DrawableBeanExtend drawableBean) {
		mCurrentPerformedAction.onAnimationFrame(firstValue, secondValue, drawableBean);
	}
	
	public boolean addAction(Action action) {
		return action != null ? mActions.add(action) : false;
	}
	
	public int getActionCount() {
		return mActions.size();
	}
}
