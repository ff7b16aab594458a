/*
 * Runs a grid puzzle in which nine tiles over the door each cycle through blank, O, X and OX on
 * tap. The door opens once the tiles' states match LEVEL_FINISH_INDEX_ARRAY. An accelerometer
 * listener waits for the device to be turned over, then drops the books and makes the two shelves
 * draggable within fixed horizontal ranges. Opening runs one TranslateAction on the door and on
 * every tile so they slide together, clipped to the door frame. onActionStop then marks the door
 * open, which lets the next-level arrow respond. Each tile keeps its state, and each shelf its
 * drag range, in the bean's data array.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level105 extends LevelViewExtend implements
		Action.OnActionListener, SensorEventListener {

	/**
	 * Target state for each tile in mBlocks order, row by row from the top left, where 0 is blank,
	 * 1 is O, 2 is X and 3 is OX.
	 */
	private static final int[] LEVEL_FINISH_INDEX_ARRAY = { 0, 3, 0, 2, 0, 1,
			1, 3, 2 };

	/**
	 * Set once the device is turned over; until then the shelves cannot be dragged.
	 */
	private boolean mIsBookDropdown;
	/**
	 * Set only when the opening slide ends; it gates the next-level arrow.
	 */
	private boolean mIsDoorOpen;
	/**
	 * Set as soon as the solution is reached; from then on grid and shelf input is ignored.
	 */
	private boolean mIsLevelFinish;
	private float mLastMotionX;
	/**
	 * Tile images indexed by state minus 1: O, X, OX.
	 */
	private Bitmap[] mImages = new Bitmap[3];
	private DrawableBeanExtend mArrowNext;
	private DrawableBeanExtend mDoor;
	private Action mDoorOpenAction;
	private DrawableBeanExtend mShelfO;
	private DrawableBeanExtend mBookO;
	private DrawableBeanExtend mShelfX;
	private DrawableBeanExtend mBookX;
	private DrawableBeanExtend mBooks;
	/**
	 * Shelf being dragged in the current gesture, or null between gestures.
	 */
	private DrawableBeanExtend mPressedDrawable;
	private ArrayList<DrawableBeanExtend> mBlocks;
	private SensorManager mSensorManager;

	public Level105(Main context) {
		super(context);
		context.loadSound("level105_books_fall");
		context.loadSound("level105_button_change");
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level105_bg, 0,
				null, new Object[] {});
		mArrowNext = generateAndAddDrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1, null, new Object[] {});
		mDoor = generateAndAddDrawableBean(context, 127, 217,
				R.drawable.level105_door, 2, null, new Object[] {});

		// Frame used to clip the door and every tile, so they disappear as they slide out.
		Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX()
				+ mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(doorRect);
		mDoorOpenAction = new TranslateAction(0, 1, 0, 1, -mDoor.getWidth(),
				1, 0, 1, 1000, this);

		// The data holds the shelf's x drag range: 312 to 457 here, and -330 to -185 (-330 + 126 +
		// 19) for the X shelf below.
		mShelfO = generateAndAddDrawableBean(context, 457, 290,
				R.drawable.level105_shelf_o, 15, null, new Object[] {
						Integer.valueOf(312),
						Integer.valueOf(457) });
		mBookO = generateAndAddDrawableBean(context, 412, 290,
				R.drawable.level105_books_o, 16, null, new Object[] {});
		mShelfX = generateAndAddDrawableBean(context, -330, 290,
				R.drawable.level105_shelf_x, 15, null, new Object[] {
						Integer.valueOf(-330), Integer.valueOf(-330 + 126 + 19) });
		mBookX = generateAndAddDrawableBean(context, -330, 290,
				R.drawable.level105_books_x, 16, null, new Object[] {});
		mBooks = generateAndAddDrawableBean(context, 0, 574,
				R.drawable.level105_books, 19, null, new Object[] {});
		mBooks.setVisiable(false);

		Bitmap o = DrawableBeanExtend.prepareImage(context,
				R.drawable.level105_o, 0);
		mImages[0] = o;
		mImages[1] = DrawableBeanExtend.prepareImage(context,
				R.drawable.level105_x, 0);
		mImages[2] = DrawableBeanExtend.prepareImage(context,
				R.drawable.level105_ox, 0);
		mBlocks = new ArrayList<DrawableBeanExtend>();

		// Each tile starts in state 0, fully transparent, and is clipped to the door frame.
		generateAndAddDrawableBean(context, 130, 224, o, doorRect, 9, mBlocks,
				new Object[] { Integer.valueOf(0) }).setAlpha(0);
		generateAndAddDrawableBean(context, 257, 224, o, doorRect, 9, mBlocks,
				new Object[] { Integer.valueOf(0) }).setAlpha(0);
		generateAndAddDrawableBean(context, 384, 224, o, doorRect, 9, mBlocks,
				new Object[] { Integer.valueOf(0) }).setAlpha(0);

		generateAndAddDrawableBean(context, 130, 338, o, doorRect, 9, mBlocks,
				new Object[] { Integer.valueOf(0) }).setAlpha(0);
		generateAndAddDrawableBean(context, 257, 338, o, doorRect, 9, mBlocks,
				new Object[] { Integer.valueOf(0) }).setAlpha(0);
		generateAndAddDrawableBean(context, 384, 338, o, doorRect, 9, mBlocks,
				new Object[] { Integer.valueOf(0) }).setAlpha(0);

		generateAndAddDrawableBean(context, 130, 452, o, doorRect, 9, mBlocks,
				new Object[] { Integer.valueOf(0) }).setAlpha(0);
		generateAndAddDrawableBean(context, 257, 452, o, doorRect, 9, mBlocks,
				new Object[] { Integer.valueOf(0) }).setAlpha(0);
		generateAndAddDrawableBean(context, 384, 452, o, doorRect, 9, mBlocks,
				new Object[] { Integer.valueOf(0) }).setAlpha(0);

		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// Stays registered until the first flip or until destroy.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

	}

	@Override
	public void openTheDoor() {
		super.setOpen(true);
		mIsLevelFinish = true;
		// The same action instance drives the door and all nine tiles, so they move in step.
		mDoor.runAction(mDoorOpenAction);

		ArrayList<DrawableBeanExtend> blocks = mBlocks;
		for (int index = 0, blockCount = blocks.size(); index < blockCount; index++) {
			DrawableBeanExtend block = blocks.get(index);
			block.runAction(mDoorOpenAction);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		boolean result = false;

		if (context.isLock) {
			result = super.onTouchEvent(event);
		} else {

			float x = event.getX();
			float y = event.getY();
			int action = event.getAction();

			if (mIsLevelFinish) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen) {
						super.victory();
						context.playSound("victory");
					}
				}
				result = super.onTouchEvent(event);
			} else {
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					mLastMotionX = x;
					// A shelf can be grabbed only after the books have fallen; before that, a
					// press on a shelf falls through to the tile grid.
					if (Utils.isContainPoint(mShelfO, x, y) && mIsBookDropdown) {
						mPressedDrawable = mShelfO;
						return true;
					} else if (Utils.isContainPoint(mShelfX, x, y)
							&& mIsBookDropdown) {
						mPressedDrawable = mShelfX;
						return true;
					} else {
						DrawableBeanExtend drawableBean = findDrawableBeanByCoordinate(
								x, y, mBlocks);

						if (drawableBean != null) {
							Object[] data = (Object[]) drawableBean.getData();
							// Advances the state modulo 4, and from 3 it wraps to 0, which hides
							// the tile again. For example, state 1 becomes 2, so the tile shows
							// mImages[1], the X.
							data[0] = Integer
									.valueOf((((Integer) data[0]) + 1) % 4);
							context.playSound("level105_button_change");
							if (((Integer) data[0]) == 0) {
								drawableBean.setAlpha(0);
							} else {
								drawableBean.setAlpha(255);
								drawableBean.setImage(mImages[(((Integer) data[0]) - 1)]);
							}

							// Checked after every tap, so reaching the pattern opens the door at
							// once.
							if (validateLevelFinish()) {
								openTheDoor();
							}
						}

					}
					break;
				case MotionEvent.ACTION_MOVE:
					DrawableBeanExtend pressedDrawable = mPressedDrawable;
					if (mIsBookDropdown && pressedDrawable != null) {
						Object[] data = (Object[]) pressedDrawable.getData();
						// The range comes from the shelf's data via convertCoordinate. The new x
						// is the old x plus the finger's movement, clamped to that range, and
						// mLastMotionX advances so each move adds only its own delta.
						int minRange = convertCoordinate(((Integer) data[0]));
						int maxRange = convertCoordinate(((Integer) data[1]));

						pressedDrawable.setX(Math.max(minRange,
								Math.min((int) (pressedDrawable.getX() + x
										- mLastMotionX), maxRange)));
						mLastMotionX = x;
					} else {
						return true;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					mPressedDrawable = null;
					break;
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Compares every tile with its target, and a single mismatch makes the result false.
	 */
	private boolean validateLevelFinish() {
		boolean result = true;
		ArrayList<DrawableBeanExtend> blocks = mBlocks;
		for (int index = 0, blockCount = blocks.size(); index < blockCount; index++) {
			DrawableBeanExtend block = blocks.get(index);
			Object[] data = (Object[]) block.getData();
			result &= ((((Integer) data[0]) == LEVEL_FINISH_INDEX_ARRAY[index]));
		}
		return result;
	}

	@Override
	public void destroy() {
		super.destroy();
		// Unregistering here covers a device that was never turned over.
		mSensorManager.unregisterListener(this);

		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {

	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// Called when the opening slide finishes.
		mIsDoorOpen = true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// negative z-axis acceleration: the device has been turned over
		if (event.values[2] < -2) {
			// Runs once, because the listener is removed right after; the standing books are
			// swapped for the fallen pile.
			context.playSound("level105_books_fall");
			mIsBookDropdown = true;
			mSensorManager.unregisterListener(this);

			mBooks.setVisiable(true);
			mBookO.setVisiable(false);
			mBookX.setVisiable(false);
		}

	}

	@Override
	public void start() {
		super.start();
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
	}
}
