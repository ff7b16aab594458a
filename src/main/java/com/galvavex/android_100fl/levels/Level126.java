/*
 * A four-button code puzzle: the buttons must be tapped in the order held in
 * LEVEL_FINISH_INDEX_ARRAY (0, 3, 2, 1), and onTouchEvent tracks progress in userIndex. After the
 * fourth correct tap, openTheDoor starts two TranslateActions that slide the door halves apart.
 * The level listens to those actions, so onActionStop sets mIsDoorOpen, and only after that does a
 * tap on the next arrow call victory. The "num" sound used by the buttons is loaded in start and
 * removed in destroy.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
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

public class Level126 extends LevelViewExtend implements Action.OnActionListener {

	private DrawableBeanExtend mArrowNext;
	DrawableBeanExtend doorLeft;
	DrawableBeanExtend doorRight;
	private Action mDoorOpenActionLeft, mDoorOpenActionRight;
	private boolean mIsDoorOpen;

	private ArrayList<DrawableBeanExtend> mBlocks;
	private boolean mIsLevelFinish;
	
	//通关索引
	private static final int[] LEVEL_FINISH_INDEX_ARRAY = new int[] { 0,3,2,1 };
	
	private String assertDec = "annex/level26/";

	public Level126(Main context) {
		super(context);

		context.loadSound("level105_books_fall");
		context.loadSound("level105_button_change");

		/*** 背景 */
		generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec+"level126_bg.jpg"),
				0, null, new Object[] {});
		

		//next
		mArrowNext=generateAndAddDrawableBean(context, 283, 345, R.drawable.level001_button_next_hd,
				1, null, new Object[]{});
		
		//door frame
		DrawableBeanExtend doorFrame=generateAndAddDrawableBean(context, 122, 204, generateBmpFromAssert(assertDec+"level126_door_frame.png"),
				5, null, new Object[]{});
	
		doorLeft= generateAndAddDrawableBean(context, 127, 222, generateBmpFromAssert(assertDec+"level126_door_left.png"),
				5, null, new Object[]{});
		doorRight=generateAndAddDrawableBean(context, 320, 222, generateBmpFromAssert(assertDec+"level126_door_right.png"),
				5, null, new Object[]{});
		// The left half is clipped to a box the size of the whole frame, anchored at the left
		// half's starting corner, so it disappears bit by bit as it slides left out of that box.
		Rect doorRect=new Rect(doorLeft.getX(), doorLeft.getY(), doorLeft.getX()+doorFrame.getWidth(), doorLeft.getY()+doorFrame.getHeight());
		doorLeft.setClipRect(doorRect);
		// The right half clips to its own starting bounds, so it fades out of view as it slides
		// right.
		Rect doorRightRect=new Rect(doorRight.getX(), doorRight.getY(), doorRight.getX()+doorRight.getWidth(), doorRight.getY()+doorRight.getHeight());
		doorRight.setClipRect(doorRightRect);
		
		// Both actions run for 1000 and report back to this level. The left one is given the
		// negative of its door's width and the right one the positive width, so the halves move in
		// opposite directions.
		mDoorOpenActionLeft=new TranslateAction(0, 1, 0, 1, -doorLeft.getWidth(), 1, 0, 1, 1000, this);
		mDoorOpenActionRight=new TranslateAction(0, 1, 0, 1, doorRight.getWidth(), 1, 0, 1, 1000, this);
		
		//block
		Bitmap buttonBmp=generateBmpFromAssert(assertDec+"level126_button.png");
		mBlocks=new ArrayList<DrawableBeanExtend>();
		// Each button's data array holds its index in slot 0. By position, 0 is upper left, 1 is
		// lower left, 2 is upper right and 3 is lower right, and onTouchEvent compares this index
		// with the required sequence.
		generateAndAddDrawableBean(context, 11, 264, buttonBmp, null,
				9, mBlocks, new Object[]{Integer.valueOf(0)});
		generateAndAddDrawableBean(context, 11, 440, buttonBmp, null,
				9, mBlocks, new Object[]{Integer.valueOf(1)});
		generateAndAddDrawableBean(context, 550, 264, buttonBmp, null,
				9, mBlocks, new Object[]{Integer.valueOf(2)});
		generateAndAddDrawableBean(context, 550, 440, buttonBmp, null,
				9, mBlocks, new Object[]{Integer.valueOf(3)});
	}
	
	/**
	 * This is the number of leading entries of LEVEL_FINISH_INDEX_ARRAY matched so far, from 0 to
	 * 4.
	 */
	int userIndex=0;
	 
	@Override
	public void openTheDoor() {
		setOpen(true); 

	  // Once this flag is set, onTouchEvent stops reading buttons and only checks the next arrow.
	  // That also keeps userIndex, now 4, from being used as an array index.
	  mIsLevelFinish=true;
	  
		//left action
		doorLeft.runAction(mDoorOpenActionLeft);
		//rightAction
		doorRight.runAction(mDoorOpenActionRight);
		
		ArrayList<DrawableBeanExtend> blocks=mBlocks;
		int n=blocks.size();
		for (int i = 0; i < n; i++) {
			DrawableBeanExtend block=blocks.get(i);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// While the context is locked, events go straight to the base class and no puzzle logic
		// runs.
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		
		float eventX = event.getX();
		float eventY = event.getY();
		int action = event.getAction();
		
		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (Utils.isContainPoint(mArrowNext, eventX, eventY)) {
					// The arrow only works once a door action has finished and set mIsDoorOpen;
					// taps made while the doors are still sliding are ignored.
					if (mIsDoorOpen) {
						victory();
						context.playSound("victory");
					}
				}
			}
			return super.onTouchEvent(event);
		}


		switch (action) {
		case MotionEvent.ACTION_DOWN:
			DrawableBeanExtend block=findDrawableBeanByCoordinate(eventX, eventY, mBlocks);
			if (block != null) {
				Object[] objs=(Object[]) block.getData();
				context.playSound("num");
				// Example with the sequence 0,3,2,1: tapping 0 and then 3 gives userIndex 2. A
				// wrong tap of 1 resets it to 0. A wrong tap of 0 sets it to 1 instead, because 0
				// also starts a new attempt.
				if (((Integer) objs[0])==LEVEL_FINISH_INDEX_ARRAY[userIndex]) {
					userIndex++;
					if (userIndex==4) {
						openTheDoor();
					}
				}else if (((Integer) objs[0])==0) {
					userIndex=1;
				}else {
					userIndex=0;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			
			break;
		case MotionEvent.ACTION_MOVE:
			
			break;
		}
		
		return true;
	}

	/**
	 * 验证是否通关
	 */
	private boolean validateLevelFinish(){
		// This walks mBlocks in list order and compares each button's stored index with the entry
		// at the same position in LEVEL_FINISH_INDEX_ARRAY. An index of 10 counts as a match, and
		// the first mismatch ends the walk with false.
		boolean curLevelFinish=true;
		ArrayList<DrawableBeanExtend> blocks=mBlocks;
		
		int n=blocks.size();
		int[] infoArray=LEVEL_FINISH_INDEX_ARRAY;
		for (int i = 0; i < n; i++) {
			DrawableBeanExtend block=blocks.get(i);
			Object[] objs=(Object[]) block.getData();
			int index=((Integer) objs[0]).intValue();
			if (index!=10&&index!=infoArray[i]) {
				curLevelFinish=false;
				break;
			}
		}
		
		return curLevelFinish;
	}

	@Override
	public void destroy() {
		super.destroy();

		// This releases the "num" sound loaded in start.
		context.removeSound("num");
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");

	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {

	}


	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// Both door actions report here, so the first one to finish marks the door as open.
		mIsDoorOpen=true;
		
	}

	@Override
	public void start() {
		super.start();
		
		context.loadSound("num");
	}		
}
