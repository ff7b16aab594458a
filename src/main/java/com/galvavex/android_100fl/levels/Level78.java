/*
 * A tile-colouring puzzle: twelve tiles each cycle through seven filter colours when tapped, and
 * when every tile's colour index matches a fixed target pattern the door slides left. A tap runs
 * switchTileColor and then isFinish, which calls openTheDoor once the pattern matches. openTheDoor
 * starts a TranslateAction with this level as listener, and onActionStop then sets mIsDoorOpen, so
 * that a tap on the next-arrow wins the level. While context.isLock is set, tiles ignore touches,
 * and every branch still passes the event to the superclass.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Color;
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
import java.util.Arrays;

public class Level78 extends LevelViewExtend implements Action.OnActionListener
{
	/**
	 * Index 0 is transparent, which matches both the initial filter and the zero-filled index
	 * array, and indices wrap back to 0 after 6.
	 */
	private static final int[] TILE_COLORS = new int[] { Color.TRANSPARENT, Color.rgb(255, 255, 255), Color.rgb(246, 3, 2), Color.rgb(0, 214, 0), Color.rgb(11, 1, 211), Color.rgb(138, 87, 5), Color.BLACK };
	/**
	 * Target colour index per tile, in mTiles order. Tile 5 can never be tapped, so its target
	 * must stay 0, its starting value.
	 */
	private static final int[] FINISH_COLOR_INDEX_ARRAY = new int[] { 0, 4, 0, 0, 5, 0, 2, 1, 0, 6, 0, 0 };
	private ArrayList<DrawableBeanExtend> mTiles;
	private int[] mTileColorIndexArray;
	private DrawableBeanExtend mArrowNext;
	private DrawableBeanExtend mDoor;
	private boolean mIsDoorOpen;
	private boolean mIsLevelFinish;

	public Level78(Main context)
	{
		super(context);

		// Background
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level078_bg, 0, null);

		// Arrow Next
		mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1, null);

		// Tiles
		mTiles = new ArrayList<DrawableBeanExtend>();
		generateAndAddDrawableBean(context, 156, 567, R.drawable.level078_1, 10, mTiles);
		generateAndAddDrawableBean(context, 234, 565, R.drawable.level078_2, 11, mTiles);
		generateAndAddDrawableBean(context, 320, 565, R.drawable.level078_3, 12, mTiles);
		generateAndAddDrawableBean(context, 399, 566, R.drawable.level078_4, 13, mTiles);
		generateAndAddDrawableBean(context, 105, 579, R.drawable.level078_5, 14, mTiles);
		generateAndAddDrawableBean(context, 214, 576, R.drawable.level078_6, 15, mTiles);
		generateAndAddDrawableBean(context, 310, 578, R.drawable.level078_7, 16, mTiles);
		generateAndAddDrawableBean(context, 413, 582, R.drawable.level078_8, 17, mTiles);
		generateAndAddDrawableBean(context, 43, 604, R.drawable.level078_9, 18, mTiles);
		generateAndAddDrawableBean(context, 175, 603, R.drawable.level078_10, 19, mTiles);
		generateAndAddDrawableBean(context, 314, 607, R.drawable.level078_11, 20, mTiles);
		generateAndAddDrawableBean(context, 436, 609, R.drawable.level078_12, 21, mTiles);

		for (int i = 0, size = mTiles.size(); i < size; i++)
		{
			DrawableBeanExtend tile = (DrawableBeanExtend) mTiles.get(i);
			tile.setFilterColor(Color.TRANSPARENT);
		}
		// Zero-filled, so every tile starts at index 0, the transparent colour set just above.
		mTileColorIndexArray = new int[mTiles.size()];

		// Door
		DrawableBeanExtend door = generateAndAddDrawableBean(context, 130, 220, R.drawable.level078_door, 9, null);
		mDoor = door;
		// The clip rectangle equals the door's starting bounds, fixed before any movement.
		Rect clip = new Rect(door.getX(), door.getY(), door.getX() + door.getWidth(), door.getY() + door.getHeight());
		door.setClipRect(clip);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean returned;
		if (context.isLock)
		{
			returned = super.onTouchEvent(event);
		}
		else
		{
			float x = event.getX();
			float y = event.getY();
			int action = event.getAction();

			if (mIsLevelFinish)
			{
				// Victory needs mIsDoorOpen, which is set only when the slide action stops, so
				// taps on the arrow during the animation do nothing.
				if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen)
				{
					victory();
					context.playSound("victory");
				}

				returned = super.onTouchEvent(event);
			}
			else
			{
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:

						// Only ACTION_DOWN changes a tile, so each tap advances a tile by exactly
						// one colour.
						int tileIndex = findTileIndexByCoordinate(x, y);
						if (tileIndex > -1)
						{
							DrawableBeanExtend tile = (DrawableBeanExtend) mTiles.get(tileIndex);
							switchTileColor(tile, tileIndex);
							isFinish();
						}
						break;
				}

				returned = super.onTouchEvent(event);
			}
		}
		return returned;
	}

	@Override
	public void openTheDoor()
	{
		setOpen(true);
		// Reset until the slide stops. mIsLevelFinish set to true routes later touches to the
		// arrow branch, so the tiles freeze.
		mIsDoorOpen = false;
		mIsLevelFinish = true;
		// Slides the door left by its own width, with a duration of 1000, reporting back to this
		// level's listener methods.
		mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor.getY(), mDoor.getX() - mDoor.getWidth(), mDoor.getY(), 1000, this));
	}

	protected void isFinish()
	{
		// Element-by-element comparison, and both arrays hold twelve entries.
		mIsLevelFinish = Arrays.equals(FINISH_COLOR_INDEX_ARRAY, mTileColorIndexArray);
		if (mIsLevelFinish)
			openTheDoor();
	}

	protected void switchTileColor(DrawableBeanExtend tile, int tileIndex)
	{
		// Pre-increments, then wraps: index 6 becomes 7 % 7 = 0, back to transparent. A tile whose
		// target is 4 needs four taps from the start.
		mTileColorIndexArray[tileIndex] = ++mTileColorIndexArray[tileIndex] % TILE_COLORS.length;
		tile.setFilterColor(TILE_COLORS[mTileColorIndexArray[tileIndex]]);
	}

	public DrawableBeanExtend findTileByCoordinate(float x, float y)
	{
		DrawableBeanExtend returned = null;
		int tileIndex = findTileIndexByCoordinate(x, y);
		if (tileIndex > -1)
		{
			returned = mTiles.get(tileIndex);
		}
		return returned;
	}

	public int findTileIndexByCoordinate(float x, float y)
	{
		int i = -1;
		ArrayList<DrawableBeanExtend> tiles = mTiles;
		for (int j = 0, size = tiles.size(); j < size; j++)
		{
			DrawableBeanExtend tile = tiles.get(j);
			// The first tile in list order that contains the point wins. Index 5 is skipped, so a
			// tap over it falls through to later tiles or returns -1.
			if (Utils.isContainPoint(tile, x, y) && j != 5)
			{
				i = j;
				break;
			}
		}
		return i;
	}

	@Override
	public void start()
	{
		super.start();
		// These two toolbar items are removed by the same names in destroy.
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
	}

	@Override
	public void destroy()
	{
		super.destroy();
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action)
	{
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action)
	{
		// The only action that uses this level as listener is the door slide, so stopping means
		// the door is open.
		mIsDoorOpen = true;
	}
}
