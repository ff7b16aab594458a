/*
 * Runs a puzzle level with four buttons; each tap moves a button to the next of five images, and
 * when all four positions match LEVEL_FINISH_ANS_ARRAY the two door halves slide open. Each button
 * keeps its current image index in data[0]. onTouchEvent advances that index, swaps the image from
 * mImages and rechecks all four buttons. openTheDoor starts the door actions, whose stop callback
 * sets mIsDoorOpen; after that, a tap on the arrow destroys the game view and finishes the context
 * instead of calling victory. start loads the tap sound, and destroy releases it and recycles the
 * bitmaps.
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

public class Level139 extends LevelViewExtend implements Action.OnActionListener{
	private DrawableBeanExtend mArrowNext;
	private String assertDec = "annex/level39/";
	int userIndex = 0;
	DrawableBeanExtend doorLeft;
	DrawableBeanExtend doorRight;
	
	private Action mDoorOpenActionLeft;
	private Action mDoorOpenActionRight;
	
	/**
	 * Holds level139_button.png at index 0, followed by the 90, 180, 270 and 360 variants. A
	 * button's data[0] indexes into this array.
	 */
	private Bitmap[] mImages = new Bitmap[5];
	private ArrayList<DrawableBeanExtend> mBlocks; 
	
	private boolean mIsLevelFinish;
	private boolean mIsDoorOpen;
	
	public Level139(final Main context) {
		super(context);
		
		context.loadSound("level105_books_fall");
		context.loadSound("level105_button_change");
		
		//添加背景
		generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec +"level139_bg.jpg"), 0, null);
		//添加门
		mArrowNext = generateAndAddDrawableBean(context, 140, 345, R.drawable.more_coming_soon_hd, 1, null); 
		DrawableBeanExtend doorFrame = generateAndAddDrawableBean(context, 110, 204, generateBmpFromAssert(assertDec +"level139_door_frame.png"), 5, null);
		doorFrame.setVisiable(false);
		doorLeft = generateAndAddDrawableBean(context, 127, 222, generateBmpFromAssert(assertDec +"level139_door_left.png"), 5, null);
		doorRight = generateAndAddDrawableBean(context, 320, 222, generateBmpFromAssert(assertDec +"level139_door_right.png"), 5, null);
		Rect doorRect = new Rect(doorLeft.getX(),doorLeft.getY(),doorLeft.getX() + doorFrame.getWidth(), doorLeft.getY() + doorFrame.getHeight());
		doorLeft.setClipRect(doorRect);
		Rect doorRightRect = new Rect(doorRight.getX(),doorRight.getY(),doorRight.getX() + doorRight.getWidth(), doorRight.getY() + doorRight.getHeight());
		doorRight.setClipRect(doorRightRect);
		
		mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1, -doorLeft.getWidth(), 1, 0, 1, 1000,this);
		mDoorOpenActionRight = new TranslateAction(0, 1, 0, 1, doorRight.getWidth(), 1, 0, 1, 1000,this);
		//初始化图片
		mImages[0] = generateBmpFromAssert(assertDec +"level139_button.png");
		// i runs from 0 to 3, so (i + 1) * 90 gives the file suffixes 90, 180, 270 and 360 for
		// slots 1 to 4.
		for(int i = 0 ; i < mImages.length - 1; i++){
			 mImages[i + 1] = generateBmpFromAssert(assertDec +"level139_button" + (i + 1) * 90  + ".png");
		}
		
		mBlocks = new ArrayList<DrawableBeanExtend>();
		int startX = 125;
		int hight = 128;
		//添加色块
		generateAndAddDrawableBean(context, startX, hight, mImages[0], null, 9, mBlocks,0);
		generateAndAddDrawableBean(context, startX + 100, hight, mImages[0], null, 9, mBlocks,0);
		generateAndAddDrawableBean(context, startX + 200, hight, mImages[0], null, 9, mBlocks,0);
		generateAndAddDrawableBean(context, startX + 300, hight, mImages[0], null, 9, mBlocks,0);
		
		// These two images go into no list, so the block lookup in onTouchEvent never finds them.
		generateAndAddDrawableBean(context, 0, 450, generateBmpFromAssert(assertDec +"level139_larry_left.png"), null, 9, null,3);
		generateAndAddDrawableBean(context, 445, 450, generateBmpFromAssert(assertDec +"level139_larry_right.png"), null, 9, null,3);
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		mIsLevelFinish = true;
		doorLeft.runAction(mDoorOpenActionLeft);
		doorRight.runAction(mDoorOpenActionRight);
	}

	/**
	 * Required data[0] for the i-th entry of mBlocks. For example, the first button must show
	 * mImages[4], the 360 image.
	 */
	private static final int[] LEVEL_FINISH_ANS_ARRAY = new int[]{4,1,2,3};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock){
			return super.onTouchEvent(event);
		}
		
		final float tX = event.getX();
		final float tY= event.getY();
		int action = event.getAction();
		boolean isHandle = true;
		if(mIsLevelFinish){
			if(event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, tX, tY)){
				if(mIsDoorOpen){
					// Here the arrow destroys the game view and finishes the context rather than
					// calling victory.
					context.destoryGameView();
					context.finish();
				}
			}
			return super.onTouchEvent(event);
		} else {
			DrawableBeanExtend item = null;
			switch(action){
				case MotionEvent.ACTION_DOWN:
					 item = findDrawableBeanByCoordinate(tX,tY,mBlocks);
					 Object[] data;
					 if(item != null){
						 data = (Object[]) item.getData();
						 int index = (Integer)data[0];
						 // The index wraps after the last image: 4 + 1 = 5 equals mImages.length,
						 // so it becomes 0.
						 index = index + 1;
						 if(index == mImages.length){
							 index = 0;
						 }
						 // Writing the index back into the data array is what the check below
						 // reads.
						 data[0] = index;
						 context.playSound("level42_remove");
						 item.setImage(mImages[(Integer) data[0]]);
						 
						 //验证是否为正确答案
						 boolean isSuccess = true;
						 // Every tap rechecks all four buttons, so any order of taps works as long
						 // as the final indices match. The loop stops at the first mismatch.
						 for(int i = 0; i < mBlocks.size(); i++){
							 item = mBlocks.get(i);
							 data = (Object[]) item.getData();
							 int indexx = (Integer)data[0];
							 if(indexx != LEVEL_FINISH_ANS_ARRAY[i]){
								 isSuccess = false;
								 break;
							 }
						 }
						 if(isSuccess){
							 openTheDoor();
						 }
					 }
					break;
				default:
					break;
			}
		}
		return isHandle;
	}

	@Override
	public void destroy() {
		super.destroy();
		context.removeSound("level42_remove");
		for(int i = 0; i < mImages.length; i++){
			// A recycled bitmap can no longer be drawn, so this must run only once the level is no
			// longer shown.
			mImages[i].recycle();
		}
		mImages = null;
	}

	@Override
	public void start() {
		super.start();
		context.loadSound("level42_remove");
	}

	@Override
	public void onActionStart(DrawableBeanExtend bean, Action action) {
		
	}

	@Override
	public void onActionStop(DrawableBeanExtend bean, Action action) {
		// Whichever door action stops first enables the arrow.
		mIsDoorOpen = true;
	}
}
