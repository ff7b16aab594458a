/*
 * A tile-colouring puzzle level in which each tap on a tile steps its colour through TILE_COLORS,
 * and mTileColorIndexArray records each tile's current step. After every tap, isFinish compares
 * that array with FINISH_COLOR_INDEX_ARRAY. On a match it locks the tiles and slides the door
 * left, with this class as the action listener. When the slide stops, onActionStop marks the door
 * open, and only then does tapping the next arrow trigger victory.
 */
package com.galvavex.android_100fl;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;
import java.util.Arrays;

public class Level78 extends LevelViewExtend implements Action.OnActionListener {
	/**
	 * Index 0 is the filter every tile starts with, and the seven entries make the colour cycle
	 * 0..6 wrap back to 0.
	 */
	private static final int [] TILE_COLORS = 
		new int[] { 
						0, 
						Color.rgb(255, 255, 255),
						Color.rgb(246, 3, 2),
						Color.rgb(0, 214, 0),
						Color.rgb(11, 1, 211),
						Color.rgb(138, 87, 5),
						Color.rgb(0, 0, 0)
					 };
	// color index into TILE_COLORS each tile must show to solve the level
	private static final int [] FINISH_COLOR_INDEX_ARRAY = 
		new int[] { 0,4,0,0,5,0,2,1,0,6,0,0 };
	
	/**
	 * Once true, taps go only to the arrow branch, so the tile colours can no longer change.
	 */
	private boolean mIsLevelFinish;
	/**
	 * Set only when the door's slide ends, which stops the arrow from working while the door is
	 * still moving.
	 */
	private boolean mIsDoorOpen;
	/**
	 * Tile 5 can never be tapped, so its entry stays 0, which is the value the finish array
	 * expects for it.
	 */
	private int[] mTileColorIndexArray;
	private ArrayList<DrawableBeanExtend> mTiles;
	private DrawableBeanExtend mArrowNext;
	private DrawableBeanExtend mDoor;

	public Level78(Main context) {
		super(context);
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level078_bg, 0, null, new Object[0]);
		
		
		mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1, null, new Object[0]);
		
		mTiles = new ArrayList<DrawableBeanExtend>();

		
		generateAndAddDrawableBean(context, 156, 572, R.drawable.level078_1, 10 , mTiles, new Object[0]);//1
		generateAndAddDrawableBean(context, 234, 570, R.drawable.level078_2, 11 , mTiles, new Object[0]);//2
		generateAndAddDrawableBean(context, 320, 570, R.drawable.level078_3, 12 , mTiles, new Object[0]);//3
		generateAndAddDrawableBean(context, 399, 571, R.drawable.level078_4, 13 , mTiles, new Object[0]);//4
		generateAndAddDrawableBean(context, 105, 597, R.drawable.level078_5, 14 , mTiles, new Object[0]);//5
		generateAndAddDrawableBean(context, 214, 594, R.drawable.level078_6, 15 , mTiles, new Object[0]);//6
		generateAndAddDrawableBean(context, 310, 596, R.drawable.level078_7, 16 , mTiles, new Object[0]);//7
		generateAndAddDrawableBean(context, 413, 600, R.drawable.level078_8, 17 , mTiles, new Object[0]);//8
		generateAndAddDrawableBean(context, 43, 649, R.drawable.level078_9, 18 , mTiles, new Object[0]);//9
		generateAndAddDrawableBean(context, 175, 648, R.drawable.level078_10, 19 , mTiles, new Object[0]);//10
		generateAndAddDrawableBean(context, 314, 652, R.drawable.level078_11, 20 , mTiles, new Object[0]);//11
		generateAndAddDrawableBean(context, 436, 654, R.drawable.level078_12, 21 , mTiles, new Object[0]);//12
		
		// Give every tile filter 0 so it matches colour index 0 in the zero-filled index array.
		for (int i = 0, l = mTiles.size(); i < l; i++) {
			DrawableBeanExtend tile = mTiles.get(i);
			tile.setFilterColor(0);
		}
		
		mTileColorIndexArray = new int[mTiles.size()];
		
		mDoor = generateAndAddDrawableBean(context, 130, 220, R.drawable.level078_door, 9, null, new Object[0]);
		// The clip rectangle is taken from the door's bounds before it moves, so it stays at the
		// starting area while the door translates.
		Rect rect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(rect);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the context is locked, level logic is skipped and only the base handler runs.
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		if (mIsLevelFinish) {			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:	
				if (Utils.isContainPoint(mArrowNext, x, y)) {
					if (mIsDoorOpen) {
						victory();
						context.playSound("victory");
					}
					
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int index = findTileIndexByCoordinate(x, y);
				if (index > -1) {
					DrawableBeanExtend tile = mTiles.get(index);
					switchTileColor(tile, index);
					// The solution is checked after every tap, so the tap that completes the
					// pattern starts the door at once.
					isFinish();
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	void start() {
		super.start();
		context.showPropertys("level045_knife_toolbar_hd");
		context.showPropertys("level059_toolbar_torch");
	}
	
	protected void isFinish() {
		// The assignment overwrites the finish flag on every check, but after it becomes true
		// tiles are no longer tapped, so it stays set.
		if (mIsLevelFinish = Arrays.equals(FINISH_COLOR_INDEX_ARRAY, mTileColorIndexArray)) {
			// Moves the door left by its own width over 1000 ms and reports back through
			// onActionStart and onActionStop.
			mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor.getY(), mDoor.getX() - mDoor.getWidth(), mDoor.getY(), 1000, this));
		}
	}

	protected void switchTileColor(DrawableBeanExtend tile, int index) {
		// Example: at index 6, the increment gives 7, and 7 % 7 = 0, so the tile returns to the
		// uncoloured filter.
		mTileColorIndexArray[index] = ++mTileColorIndexArray[index] % TILE_COLORS.length;
		tile.setFilterColor(TILE_COLORS[mTileColorIndexArray[index]]);
	}
	

	
	public DrawableBeanExtend findTileByCoordinate(float x, float y) {
		int idx = findTileIndexByCoordinate(x, y);
		if (idx > -1) {
			return mTiles.get(idx);
		}
		
		// Null means no tappable tile is under the point.
		return null;
	}
	
	public int findTileIndexByCoordinate(float x, float y) {
		ArrayList<DrawableBeanExtend> tiles= mTiles;
		
		// Tiles are tested in list order, so where tiles overlap, the lowest index wins; the
		// method returns -1 when none contains the point.
		for (int i = 0, l = tiles.size(); i < l; i++) {
			DrawableBeanExtend d = tiles.get(i);
			// the tile at index 5 cannot be touched
			if (Utils.isContainPoint(d, x, y) && i != 5) {
				return i;
			}
		}
		
		return -1;
		
	}

	@Override
	public void onActionStart(DrawableBeanExtend target, Action action) {
	}

	@Override
	public void onActionStop(DrawableBeanExtend target, Action action) {
		// Runs when the door's TranslateAction finishes, which unlocks the next arrow.
		mIsDoorOpen = true;
	}

	

}
