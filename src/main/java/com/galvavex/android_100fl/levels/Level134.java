/*
 * Runs a dice level: each press on the button spins the die and its backing. When the spin ends, a
 * number from 1 to 10 is rolled and shown on the die face, and the snowman piece with that number
 * is revealed. mapSnowMan records which numbers have come up; once all ten have, openTheDoor
 * slides the door up together with the snowman, die and backing. onActionStop serves both phases:
 * during play it handles a finished spin, and after the finish it marks the door open so the next
 * arrow can end the level.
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
import com.galvavex.android_100fl.action.RotateAction;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Level134 extends LevelViewExtend implements Action.OnActionListener {
	private static final int[] LEVEL_FINISH_INDEX_ARRAY = {3,3,3,3,3,3,3,5,1,2,3,4,4,4,4,4,3,3,3,3,5,5,1,2,5};

	private static final String soundName = "level_32";
	private DrawableBeanExtend mArrowNext;
	
	private boolean mIsLevelFinish;
	private String[] path_array = new String[]{
			"level134_snowman_hat.png",
			"level134_snowman_head.png",
			"level134_snowman_body1.png",
			"level134_snowman_body2.png",
			"level134_snowman_face.png",
			"level134_snowman_nose.png",	
			"level134_snowman_lefthand.png",
			"level134_snowman_righthand.png",
			"level134_snowman_button.png",
			"level134_snowman_tie.png"	
	};
	
	/**
	 * Snowman piece positions in a 0.75-scaled layout; the constructor shifts x left by 6 and
	 * divides both by 0.75, e.g. the hat at (164, 196) is placed at (210, 261).
	 */
	private int[] path_snow_array_X = new int[]{
				164,
				196,
				199,
				199,
				210,
				239,	
				170,
				268,
				236,
				218
		};
	private int[] path_snow_array_Y = new int[]{
				196,
				235,
				279,
				321,
				242,
				244,	
				302,
				240,
				305,
				285
		};
	
	private Bitmap[] mImages = new Bitmap[path_array.length];
	private String assertDec = "annex/level34/";
	
	private String dice_path = assertDec + "level134_dice";
	/**
	 * Z index per snowman piece, so the tie (30) and button (25) draw over the body parts (15).
	 */
	private int[] path_snow_array_index = new int[]{
			10,
			15,
			15,
			15,
			20,
			20,
			12,
			12,
			25,
			30};
	
	/**
	 * Keys are the numbers rolled so far; the values are not read.
	 */
	Map<Integer,Integer> mapSnowMan;
	private ArrayList<DrawableBeanExtend> mBlocks,mSnowManList;
	private DrawableBeanExtend dbNumber,dbNumberBg;;
	/**
	 * True while a spin is running, so presses during it are ignored.
	 */
	boolean isAnimation = false;
	
	DrawableBeanExtend doorLeft;
	private Action mDoorOpenActionLeft;
	
	/**
	 * Returns 1 to 10, building a new Random seeded from the clock on each call.
	 */
	public int getRandomnValue() {
		Random r = new Random(System.currentTimeMillis());
		int i = r.nextInt(10);
		return i + 1;
	}
	
	Rect doorRect;
	
	public Level134(Main context) {
		super(context);
		int origin_x = 0;
		int origin_y = 0;

		generateAndAddDrawableBean(context, origin_x, origin_y, generateBmpFromAssert(assertDec + "level134_bg.jpg"), 0, null);

		mArrowNext = generateAndAddDrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1, null);

		//door
		doorLeft = generateAndAddDrawableBean(context, 118, 222, generateBmpFromAssert(assertDec + "level134_door.png"),5, null);
	
		doorRect = new Rect(doorLeft.getX(), doorLeft.getY(), doorLeft.getX() + doorLeft.getWidth(), 
				doorLeft.getY() + doorLeft.getHeight());
		doorLeft.setClipRect(doorRect);
		
		// Moves up by the door's height over 1000 ms within its clip rect; this one instance is
		// also run on every bean that rides with the door.
		mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1,0, 1, -doorLeft.getHeight(), 1, 1000, this);
		
		for (int i = 0; i < mImages.length; i++) {
			mImages[i] = generateBmpFromAssert(assertDec + path_array[i]);
		}
		mBlocks = new ArrayList<DrawableBeanExtend>();

		// The button is the only entry in mBlocks, so it is the only piece a press can hit.
		generateAndAddDrawableBean(context, 50, 330, generateBmpFromAssert(assertDec + "level134_button.png"), null,9, mBlocks,1);
		
		// The first face is random too: dice_path plus the number names the image, e.g.
		// level134_dice7.png.
		dbNumber = generateAndAddDrawableBean(context, 409, 254, generateBmpFromAssert(dice_path+getRandomnValue()+".png"), null,10,null,1);
		dbNumberBg= generateAndAddDrawableBean(context, 402, 250, generateBmpFromAssert(assertDec+"level134_dice.png"), null,9,null,1);
		mSnowManList = new ArrayList<DrawableBeanExtend>();
		for (int i = 0; i < path_snow_array_X.length; i++) {
			// Pieces start hidden, and list position n-1 matches roll n, as onActionStop relies
			// on.
			DrawableBeanExtend dbDrawbal = generateAndAddDrawableBean(context, (int)((path_snow_array_X[i]-6)/0.75f), (int)(path_snow_array_Y[i]/0.75f), generateBmpFromAssert(assertDec + path_array[i]),null,path_snow_array_index[i],mSnowManList,0);
			dbDrawbal.setVisiable(false);
		}
		mapSnowMan = new HashMap<Integer, Integer>();
	}
	
	@Override
	public void openTheDoor() {
		super.setOpen(true);
		mIsLevelFinish = true;

		doorLeft.runAction(mDoorOpenActionLeft);
		
		// Snowman pieces, die and backing get the door's clip rect and action so they slide up
		// with it.
		for (int i = 0; i < mSnowManList.size(); i++) {
			DrawableBeanExtend  mArrowDoor = mSnowManList.get(i);
			mArrowDoor.setClipRect(doorRect);
			mArrowDoor.runAction(mDoorOpenActionLeft);
		}
		
		dbNumber.runAction(mDoorOpenActionLeft);
		dbNumber.setClipRect(doorRect);
		dbNumberBg.runAction(mDoorOpenActionLeft);
		dbNumberBg.setClipRect(doorRect);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if(context.isLock){
			return super.onTouchEvent(event)	;
		}
		float x = event.getX();
		float y = event.getY();
		DrawableBeanExtend db = null;
		int action = event.getAction();
		if (mIsLevelFinish){
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& Utils.isContainPoint(mArrowNext, x, y)){
				if (mIsDoorOpen){
					victory();
					context.playSound("victory");
				}
			}
				
			return super.onTouchEvent(event);
		}
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			db = findDrawableBeanByCoordinate(x,y,mBlocks);
			// Only the die's rotation gets this listener, so a spin reports its end once; the
			// backing turns about the die's centre to stay aligned.
			if(db != null && !isAnimation){
				isAnimation = true;
				RotateAction ra = new RotateAction(0, 360, dbNumber.getCenterX(), dbNumber.getCenterY(), 250);
				ra.setOnActionListener(this);
				dbNumber.runAction(ra);
				RotateAction ra1 = new RotateAction(0, 360, dbNumber.getCenterX(), dbNumber.getCenterY(), 250);
				dbNumberBg.runAction(ra1);
				context.playSound("level_32");
			}
			break;
		}
		return true;
	}

	@Override
	public void destroy() {
		super.destroy();
		context.removeSound("level42_remove");
		// Recycles the bitmaps held in mImages and releases the sounds.
		for (int i = 0; i < mImages.length; i++) {
			mImages[i].recycle();
		}
		mImages = null;
		context.removeSound(soundName);
	}

	private boolean mIsDoorOpen;

	@Override
	public void onActionStart(DrawableBeanExtend db, Action action) {	
	}


	@Override
	public void onActionStop(DrawableBeanExtend db, Action action) {
		// After the finish, the stop that arrives is the door's, and it enables the next arrow.
		if (mIsLevelFinish) {
			mIsDoorOpen = true;
			return;
		}
		
		// A repeated number changes the face but reveals nothing new, so the level can take many
		// more than ten rolls.
		int n = getRandomnValue();
		dbNumber.setImage(generateBmpFromAssert(dice_path+n+".png"));
		isAnimation = false;
		if(!mapSnowMan.containsKey(n)){
			mapSnowMan.put(n, 0);
			mSnowManList.get(n-1).setVisiable(true);
		}
		if(checkIsSuccess()){
			openTheDoor();
		}
		
	}
	
	 /**
	  * Succeeds only when every number from 1 to 10 has been rolled.
	  */
	 public boolean checkIsSuccess(){
		 boolean isFinished = true;
		 for (int i = 1; i <=10; i++) {
			 if(!mapSnowMan.containsKey(i)){
				System.out.println("第"+i+"个没有拼好");
				isFinished = false;
				break;
			 }	
			
		}
		 
		return isFinished;
		 
	 }

	/**
	 * The roll sound is loaded when the level starts and released in destroy.
	 */
	public void start(){
		super.start();
		/**
		 * load sound
		 */
		context.loadSound(soundName);

	}

}
