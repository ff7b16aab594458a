/*
 * Runs a puzzle level in which the player taps four colored blocks in a fixed ten-step order to
 * open a two-part door, then taps the next arrow to win. The constructor builds the scene, clips
 * each door half and prepares two slide actions that report to this class. onTouchEvent tracks
 * progress through LEVEL_FINISH_INDEX_ARRAY with userIndex, and finishing the sequence calls
 * openTheDoor, which starts both actions and hides the blocks. onActionStop sets mIsDoorOpen, and
 * only after that does a tap on the arrow call victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level137 extends LevelViewExtend implements Action.OnActionListener{
	private DrawableBeanExtend mArrowNext;
	private String assertDec = "annex/level37/";
	int userIndex = 0;
	DrawableBeanExtend doorLeft;
	DrawableBeanExtend doorRight;
	private ArrayList<DrawableBeanExtend> mBlocks; 
	/**
	 * Expected data[0] value for each successive tap. Its length, 10, is the number of correct
	 * taps needed; for example, the block whose data[0] is 3 must be tapped first and second.
	 */
	private static final int[] LEVEL_FINISH_INDEX_ARRAY = new int[]{3,3,1,1,1,1,2,2,2,0};
	
	/**
	 * Set by openTheDoor. From then on, touches only look for the next arrow.
	 */
	private boolean mIsLevelFinish;
	/**
	 * Becomes true when a door action stops, so the arrow stays inactive while the doors slide.
	 */
	private boolean mIsDoorOpen;

	private Action mDoorOpenActionLeft;
	private Action mDoorOpenActionRight;
	
	
	public Level137(final Main context) {
		super(context);
		
		context.loadSound("level105_books_fall");
		context.loadSound("level105_button_change");
		
		//添加背景
		generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec +"level137_bg.jpg"), 0, null);
		//添加门
		mArrowNext = generateAndAddDrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1, null);
		DrawableBeanExtend doorFrame = generateAndAddDrawableBean(context, 110, 204, generateBmpFromAssert(assertDec +"level137_door_frame.png"), 5, null);
		doorFrame.setVisiable(false);
		doorLeft = generateAndAddDrawableBean(context, 127, 222, generateBmpFromAssert(assertDec +"level137_door_left.png"), 5, null);
		doorRight = generateAndAddDrawableBean(context, 320, 222, generateBmpFromAssert(assertDec +"level137_door_right.png"), 5, null);
		// The left half is clipped to the hidden frame's width and height, measured from the left
		// half's own position, while the right half is clipped to its own bounds.
		Rect doorRect = new Rect(doorLeft.getX(),doorLeft.getY(),doorLeft.getX() + doorFrame.getWidth(), doorLeft.getY() + doorFrame.getHeight());
		doorLeft.setClipRect(doorRect);
		Rect doorRightRect = new Rect(doorRight.getX(),doorRight.getY(),doorRight.getX() + doorRight.getWidth(), doorRight.getY() + doorRight.getHeight());
		doorRight.setClipRect(doorRightRect);
		// The two actions differ only in the sign of the door width they carry and share the value
		// 1000. Both report to this listener.
		mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1, -doorLeft.getWidth(), 1, 0, 1, 1000,this);
		mDoorOpenActionRight = new TranslateAction(0, 1, 0, 1, doorRight.getWidth(), 1, 0, 1, 1000,this);
		
		mBlocks = new ArrayList<DrawableBeanExtend>();
		
		//添加色块
		generateAndAddDrawableBean(context, 200, 320, generateBmpFromAssert(assertDec +"level137_yellow.png"), null, 9, mBlocks,1);
		generateAndAddDrawableBean(context, 200, 440, generateBmpFromAssert(assertDec +"level137_red.png"), null, 9, mBlocks,0);
		generateAndAddDrawableBean(context, 380, 320, generateBmpFromAssert(assertDec +"level137_blue.png"), null, 9, mBlocks,3);
		generateAndAddDrawableBean(context, 380, 440, generateBmpFromAssert(assertDec +"level137_green.png"), null, 9, mBlocks,2);
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		mIsLevelFinish = true;
		doorLeft.runAction(mDoorOpenActionLeft);
		doorRight.runAction(mDoorOpenActionRight);
		for(DrawableBeanExtend block : mBlocks){
			block.setVisiable(false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the context is locked, touches go straight to the base view and leave the puzzle
		// untouched.
		if(context.isLock){
			return super.onTouchEvent(event);
		}
		
		final float tX = event.getX();
		final float tY= event.getY();
		int action = event.getAction();
		boolean isHandle = true;
		if(mIsLevelFinish){
			// A tap on the arrow before a door action has stopped does nothing here, and the event
			// still passes to the base view.
			if(event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, tX, tY)){
				if(mIsDoorOpen){
					victory();
					context.playSound("victory");
				}
			}
			return super.onTouchEvent(event);
		} else {
			DrawableBeanExtend item = null;
			switch(action){
				case MotionEvent.ACTION_DOWN:
					 item = findDrawableBeanByCoordinate(tX,tY,mBlocks);
					 if(item != null){
						 Object[] datep = (Object[]) item.getData();
						 context.playSound("num");
						 
						 // A match advances userIndex. After the tenth match userIndex equals the
						 // array length and openTheDoor runs; that sets mIsLevelFinish, so this
						 // branch is never reached again. Taps 3,3,3,3 give userIndex 1 and 2,
						 // then the wrong third tap sets it to 1, and the fourth tap brings it
						 // back to 2.
						 if((Integer)datep[0] == LEVEL_FINISH_INDEX_ARRAY[userIndex]){
							 userIndex++;
							 if(userIndex == LEVEL_FINISH_INDEX_ARRAY.length){
								 openTheDoor();
							 }
						 } else {
							 // A wrong tap restarts the sequence. A wrong tap on a block that matches
							 // the first step counts as that step, leaving userIndex at 1 instead of 0.
							 if((Integer)datep[0] == LEVEL_FINISH_INDEX_ARRAY[0]){
								 userIndex = 1;
							 }else{
								 userIndex = 0;
							 }
						 }
					 }
					break;
				default:
					break;
			}
		}
		// Touches that miss every block are still consumed while the puzzle is unsolved.
		return isHandle;
	}

	private boolean validateLevelFinish() {
		ArrayList<DrawableBeanExtend> blocks = mBlocks;
		boolean isSuccess = true;
		//验证是否为正确答案
		int size = blocks.size();
		final int[] ans = LEVEL_FINISH_INDEX_ARRAY;
		for(int i = 0; i < size; i++){
			DrawableBeanExtend block = blocks.get(i);
			Object[] datap = (Object[]) block.getData();
			if((Integer)datap[0] != 10 && (Integer)datap[0] != ans[i]){
				isSuccess = false;
				break;
			}
		}
		return isSuccess;
	}

	@Override
	public void destroy() {
		super.destroy();
		// Releases the num sound that start loads, after the base destroy has run.
		context.removeSound("num");
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
	}

	@Override
	public void start() {
		super.start();
		context.loadSound("num");
	}

	@Override
	public void onActionStart(DrawableBeanExtend bean, Action action) {
		
	}

	@Override
	public void onActionStop(DrawableBeanExtend bean, Action action) {
		// Both door actions call this, so the first one to stop enables the arrow.
		mIsDoorOpen = true;
	}
}
