/*
 * Runs a three-stage color puzzle on a 7x7 grid of hidden buttons, where each tap cycles one
 * button through a per-stage set of colors and then back to hidden. After every tap the whole grid
 * is compared with the current stage's target pattern. On a match, the lit buttons blink, input
 * stays locked for 2000 ms and the stage index advances. The blink's stop callback clears the grid
 * for the next stage, and after the third stage the door slides away so the next arrow can finish
 * the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.BlinkAction;
import com.galvavex.android_100fl.action.RepeaAction;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level135 extends LevelViewExtend implements Action.OnActionListener {
	private Bitmap[] mImages = new Bitmap[4];
	private String assertDec = "annex/level35/";
	/**
	 * For each stage, the tag value that wraps back to -1 (hidden), which sets how many colors
	 * that stage cycles through: 2, 2 and 3.
	 */
	private int [] colorArray = new int[]{2,2,3};
	/**
	 * These three arrays map a tag to an index in mImages for stages 0, 1 and 2; with the file
	 * order green, orange, red, white, stage 0 gives tag 0 green and tag 1 red.
	 */
	private int[] colorArray1 = new int[]{0,2};
	private int[] colorArray2 = new int[]{2,3};
	private int[] colorArray3 = new int[]{1,2,3};
	private String [] file_name = new String[]{"level135_button_green.png" , "level135_button_orange.png" , "level135_button_red.png" , "level135_button_white.png"};
	
	DrawableBeanExtend doorLeft;
	int row = 7;
	int column =7;
	private boolean mIsLevelFinish;
	private boolean mIsDoorOpen;
	private Action mDoorOpenActionLeft;
	private DrawableBeanExtend mArrowNext;
	public int success_index = 0;
	
	/**
	 * Target tags in row-major order, one per grid cell (index = row*7 + column), where -1 means
	 * the button must stay hidden.
	 */
	private int[] LEVEL_FINISH_INDEX_ARRAY1 = new int []
			{
		-1,0,0,-1,0,0,-1,
		-1,0,0,0,0,0,-1,
		1,1,1,0,1,1,1,
		1,1,1,0,1,1,1,
		1,1,1,0,1,1,1,
		1,1,1,0,1,1,1,
		1,1,1,0,1,1,1
			};
	private int[] LEVEL_FINISH_INDEX_ARRAY2 = new int []
			{
		-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,0,1,0,-1,
		-1,-1,-1,1,-1,1,-1,
		-1,-1,-1,0,-1,0,-1,
		-1,-1,-1,1,-1,-1,-1,
		-1,-1,-1,0,-1,-1,-1,
		-1,-1,-1,1,-1,-1,-1
			};
	private int[] LEVEL_FINISH_INDEX_ARRAY3 = new int []
			{
		-1,-1,2,2,2,-1,-1,
		-1,2,-1,2,-1,2,-1,
		0,0,0,0,2,2,-1,
		-1,2,-1,2,-1,2,-1,
		-1,-1,2,-1,2,-1,-1,
		-1,-1,1,1,1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1
			};
	public Level135(Main context) {
		super(context);
		// add background
		generateAndAddDrawableBean(context, 0, 0,
				generateBmpFromAssert(assertDec + "level135_bg.jpg"),0,null);
		
		// add arrow next
		mArrowNext = generateAndAddDrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1, null);

		// add door left
		doorLeft = generateAndAddDrawableBean(context, 122, 222,
				generateBmpFromAssert(assertDec + "level135_door.png"), 5,null);
		
		Rect doorRect = new Rect(doorLeft.getX(), doorLeft.getY(), doorLeft.getX() + doorLeft.getWidth(), doorLeft.getY() + doorLeft.getHeight());
		// The clip rectangle is taken from the door's starting bounds, before any action moves it.
		doorLeft.setClipRect(doorRect);
		
		// Passes this level as listener, so onActionStop also runs when the door animation ends.
		mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1, 0, 1, -doorLeft.getHeight(), 1, 1000, this);
		
		/*
		 *  button images: green, orange, red, white
		 * */
		for(int i = 0 ; i < file_name.length ; i++){
			mImages[i] = generateBmpFromAssert(assertDec+file_name[i]);
		}
		// Grid cells are added row by row, so each list index lines up with the LEVEL_FINISH_INDEX
		// arrays; this field is assigned here although it is declared further down.
		mBlocks = new ArrayList<DrawableBeanExtend>();
		int jianju = 49;
		for(int i = 0 ; i < row ; i++){
			for(int j = 0 ; j < column ;j ++){
				// Cells sit 49 px apart horizontally and 47 px vertically, so row 2, column 3
				// lands at (151+147, 237+94) = (298, 331).
				DrawableBeanExtend button_property = generateAndAddDrawableBean(context, 151+jianju*j, 237+i*47, mImages[2],null,9, mBlocks,-1);
				button_property.setAlpha(0);
			}
		}
	}

	@Override
	public void openTheDoor() {
    	setOpen(true);
		mIsLevelFinish = true;
		mIsDoorOpen = true;
		doorLeft.runAction(mDoorOpenActionLeft);
	}
	Handler mhandler = new Handler();
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a stage's blink and delay are running, isLock routes every touch to the base
		// class, so no cell can change.
		if(context.isLock){
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		// Once the door is opening, only the next arrow reacts, and victory needs mIsDoorOpen as
		// well.
		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (Utils.isContainPoint(mArrowNext, x, y)) {

					if (mIsDoorOpen) {
						// victory
						victory();
						context.playSound("victory");
					}
				}
			}
			return super.onTouchEvent(event);
		}
// 实现颜色切换功能
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			/**
			 * 判定是否抓住了方块
			 * */
			DrawableBeanExtend button_property = findDrawableBeanByCoordinate(x, y, mBlocks);
			if (button_property != null) {
				Object[] datas = (Object[]) button_property.getData();
				int tag = (Integer) datas[0];
				// Trace for stage 0 (wrap value 2): -1 becomes 0 (green), 0 becomes 1 (red), and 1
				// becomes 2, which is reset to -1 and hidden.
				tag++;
				System.out.println("success_index="+success_index);
				if(tag == colorArray[success_index]){
					tag = -1;
				}
				datas[0] = tag;
				if(tag == -1){
					button_property.setAlpha(0);
				}else{
					switch (success_index) {
					case 0:
						button_property.setImage(mImages[colorArray1[tag]]);
						break;
					case 1:
						button_property.setImage(mImages[colorArray2[tag]]);
						break;
					case 2:
						button_property.setImage(mImages[colorArray3[tag]]);
						break;

					default:
						break;
					}
					button_property.setAlpha(255);
				}
				
				// Compares every cell with the current stage's pattern and stops at the first
				// mismatch.
				boolean isSuccess = true;
				for(int i = 0 ; i < mBlocks.size() ; i ++){
					DrawableBeanExtend databean = mBlocks.get(i);
					int index = (Integer)(((Object[])databean.getData())[0]);
					if(success_index==0){
						if (index == LEVEL_FINISH_INDEX_ARRAY1[i]) {
							// ok
						} else{
							isSuccess = false;
							break;
						}
					}else if(success_index==1){
						if (index == LEVEL_FINISH_INDEX_ARRAY2[i]) {
							// ok
						} else{
							isSuccess = false;
							break;
						}
					}else if(success_index==2){
						if (index == LEVEL_FINISH_INDEX_ARRAY3[i]) {
							// ok
						} else{
							isSuccess = false;
							break;
						}
					}
				
				}
				if (isSuccess) {
					context.playSound("level135_complete");
					// The stage advances before the blink, so the delayed runnable chosen below
					// already sees the new count.
					success_index++;
					System.out.println("第1次 success_index = "+success_index);
					context.isLock = true;
					for(int i = 0 ; i < mBlocks.size() ; i ++){
						DrawableBeanExtend databean = mBlocks.get(i);
						int index = (Integer)(((Object[])databean.getData())[0]);
						if(index!=-1){
							// Only visible cells blink, twice each, and every repeat action
							// reports back to onActionStop.
							Action blinkAction = new BlinkAction(600);
							RepeaAction repeadAction = new RepeaAction(blinkAction, 2);
							repeadAction.setOnActionListener(this);
							databean.runAction(repeadAction);
						}
					}
					// After the third match the door opens once the delay ends; otherwise the
					// delay just unlocks touch for the next stage.
					if(success_index==3){
						mhandler.postDelayed(dealyOpenThredoor, 2000);
					}else{
						mhandler.postDelayed(dealyOpenTouch, 2000);
					}
				}
			}
			break;
		}
		return true;
	}
	Runnable dealyOpenThredoor = new Runnable() {
		
		@Override
		public void run() {
			context.isLock = false;
			openTheDoor();
		}
	};
	Runnable dealyOpenTouch = new Runnable() {
		
		@Override
		public void run() {
			context.isLock = false;
		}
	};
	@Override
	public void destroy() {
		// Pending runnables are removed first, so none of them can touch the level after it is
		// torn down.
		mhandler.removeCallbacks(dealyOpenThredoor);
		mhandler.removeCallbacks(dealyOpenTouch);
		super.destroy();
		for(int i = 0 ; i< mImages.length;i++){
			mImages[i].recycle();
		}
		mImages = null;
		context.removeSound("level135_complete");
	}
	private ArrayList<DrawableBeanExtend> mBlocks;
	int userIndex=0;

	@Override
	public void onActionStart(DrawableBeanExtend dBean, Action action) {
		
	}

	@Override
	public void onActionStop(DrawableBeanExtend dBean, Action action) {
		// Called once for each blinking cell and for the door, and each call hides every cell and
		// resets its tag to -1, leaving an empty grid for the next stage.
		mIsDoorOpen = true;
		System.out.println("action stop");
		for(int i = 0 ; i < mBlocks.size() ; i ++){
			DrawableBeanExtend databean = mBlocks.get(i);
			Object[] data = (Object[]) databean.getData();
			data[0] = -1;
			if(databean.getAlpha()!=0){
				databean.setAlpha(0);
			}
			if(userIndex==3){
				items.remove(dBean);
			}
		}
	}
	@Override
	public void start() {
		super.start();
		// Loads the stage-complete sound that destroy later removes.
		context.loadSound("level135_complete");
	}
}
