/*
 * Runs a puzzle level where nine tappable tiles (plus, nine and multiply) sit on a door, and a tap
 * on the equals sign checks the current selection. Touches toggle tiles in and out of
 * mPressedButtons. The equals tap calls validateLevelFinish, which needs mIsUpsideDown from
 * onSensorChanged, exactly three picks, two nines and one multiply. On success the door and tiles
 * slide left out of the door's clip rectangle, onActionStop marks the door open, and only then
 * does a tap on the next arrow win. The accelerometer listener registered in the constructor is
 * released in destroy.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level81 extends LevelViewExtend implements SensorEventListener,
		Action.OnActionListener {

	/**
	 * Type codes stored as each tile's data[0] and compared in validateLevelFinish; plus tiles are
	 * never counted there.
	 */
	private static final int TYPE_NINE = 3;
	private static final int TYPE_MULTIPLIY = 2;
	private static final int TYPE_PLUS = 1;
	
	private DrawableBeanExtend mEqual;
	private Bitmap mNineButton;
	private Bitmap mPlusButton;
	private Bitmap mMultiplyButton;
	/**
	 * Registered in the constructor and unregistered in destroy; the two calls must stay paired or
	 * sensor callbacks outlive the level.
	 */
	private SensorManager mSensorManager;
	
	/**
	 * Written by every sensor callback but read only when equals is tapped, so the orientation at
	 * that moment is what counts.
	 */
	private boolean mIsUpsideDown;
	private ArrayList<DrawableBeanExtend> mButtons;	
	/**
	 * Current selection; touches toggle membership, and resetButtons empties it after any failed
	 * check.
	 */
	private ArrayList<DrawableBeanExtend> mPressedButtons;
	private DrawableBeanExtend mDoor;
	/**
	 * Becomes true only when a tile slide ends, and gates the next arrow.
	 */
	private boolean mIsDoorOpen;
	/**
	 * Once true, touches only look at the next arrow and tiles can no longer be toggled.
	 */
	private boolean mIsLevelFinish;
	private DrawableBeanExtend mArrowNext;

	public Level81(Main context) {
		super(context);
		
		context.loadSound("num");		
		
		mNineButton = DrawableBeanExtend.prepareImage(context,
				R.drawable.level081_9, 0);
		mPlusButton = DrawableBeanExtend.prepareImage(context,
				R.drawable.level081_plus, 0);
		mMultiplyButton = DrawableBeanExtend.prepareImage(context,
				R.drawable.level081_multiply, 0); // multiply

		// background
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level081_bg, 0, null, new Object[0]);
		
		// screen nav
		mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd,
				1, null, new Object[0]);

		
		// equals
		mEqual	= generateAndAddDrawableBean(context, 15, 363, R.drawable.level081_equal, 2, null, new Object[0]);
		// door
		mDoor = generateAndAddDrawableBean(context, 126, 219, R.drawable.level081_door, 1, null, new Object[0]);
				
		// Built from the door's starting bounds and shared by the door and every tile, so as they
		// translate left they are cut off at the door edge and vanish.
		Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX() + mDoor.getWidth(),
				mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(doorRect);
				
		// generate buttons

		mButtons = new ArrayList<DrawableBeanExtend>();
		mPressedButtons = new ArrayList<DrawableBeanExtend>();
		
		generateAndAddDrawableBean(context, 150, 232, mPlusButton, 10, mButtons, new Object[]{TYPE_PLUS});
		generateAndAddDrawableBean(context, 268, 345, mPlusButton, 10, mButtons, new Object[]{TYPE_PLUS});
		generateAndAddDrawableBean(context, 385, 345, mPlusButton, 10, mButtons, new Object[]{TYPE_PLUS});
		
		generateAndAddDrawableBean(context, 385, 232, mNineButton, 10, mButtons, new Object[]{TYPE_NINE});
		generateAndAddDrawableBean(context, 150, 345, mNineButton, 10, mButtons, new Object[]{TYPE_NINE});
		generateAndAddDrawableBean(context, 268, 458, mNineButton, 10, mButtons, new Object[]{TYPE_NINE});
		generateAndAddDrawableBean(context, 385, 458, mNineButton, 10, mButtons, new Object[]{TYPE_NINE});
		
		generateAndAddDrawableBean(context, 268, 232, mMultiplyButton, 10, mButtons, new Object[]{TYPE_MULTIPLIY});
		generateAndAddDrawableBean(context, 150, 458, mMultiplyButton, 10, mButtons, new Object[]{TYPE_MULTIPLIY});		

		
		int buttonsCount = mButtons.size();
		for(int index = 0 ; index < buttonsCount;index++)
		{
			DrawableBeanExtend button = mButtons.get(index);
			button.setClipRect(doorRect);
		}
		
		// accelerometer
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		mSensorManager.registerListener(this, mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	void start()
	{
		super.start();
		context.showPropertys("level045_knife_toolbar_hd");
		context.showPropertys("level059_toolbar_torch");
	}
	
	@Override
	void destroy() {
		
		super.destroy();
		
		// Sensor callbacks are stopped before the bitmaps are recycled, and the fields are nulled
		// so the recycled bitmaps are not reused.
		mSensorManager.unregisterListener(this);
		context.removeSound("num");
		
		mNineButton.recycle();
		mPlusButton.recycle();
		mMultiplyButton.recycle();

		mNineButton = null;
		mPlusButton = null;
		mMultiplyButton = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (context.isLock)
			return super.onTouchEvent(event);

		float x = event.getX();
		float y = event.getY();
		
		if(mIsLevelFinish)
		{
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// The arrow stays dead until the slide has finished, even though mIsLevelFinish
				// was already set when the answer was accepted.
				if(Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen)
				{
					victory();
					context.playSound("victory");
				}
			}
			}
			return super.onTouchEvent(event);
		}
		
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// Tiles are tested before the equals sign, so a point inside both selects the tile.
			DrawableBeanExtend pressedButton = findButtonByCoordinate(x, y);
			if(pressedButton != null)
			{
				context.playSound("num");
				// A second tap on a selected tile deselects it: colour 0 clears the tint, while
				// argb(80,0,0,0) darkens a selected tile.
				if(mPressedButtons.contains(pressedButton))
				{
					// deselected
					mPressedButtons.remove(pressedButton);
					pressedButton.setFilterColor(0, PorterDuff.Mode.SRC_ATOP);
				}
				else
				{
					// selected
					pressedButton.setFilterColor(Color.argb(80, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
					mPressedButtons.add(pressedButton);
				}
				
				invalidate();
			}
			else if (Utils.isContainPoint(mEqual, x, y)) {
				context.playSound("num");
				validateLevelFinish();
			}
			// Every down is consumed while the puzzle is unsolved, including taps that hit
			// nothing.
			return true;
		}
		}
		return super.onTouchEvent(event);
	}

	protected void validateLevelFinish() {
		
		ArrayList<DrawableBeanExtend> pressedButtons = mPressedButtons;		
		// Wrong orientation or any count other than three clears every selection; four tiles that
		// include two nines and a multiply still fail.
		if (!mIsUpsideDown || pressedButtons.size() != 3) {
			resetButtons();
			return;
		}
		
		int nineButtonCount = 0;
		int multiplyButtonCount = 0;
		
		for (int index = 0 ; index < 3 ; index++)
		{
			DrawableBeanExtend button = pressedButtons.get(index);
			Object[] data = (Object[])button.getData();
			if(((Integer)data[0]) == TYPE_NINE)
			{
				nineButtonCount++;
			}
			else if(((Integer)data[0]) == TYPE_MULTIPLIY)
			{
				multiplyButtonCount++;
			}
		}
		
		// For example, nine, nine and multiply gives counts 2 and 1 and passes, while nine,
		// multiply and plus gives 1 and 1 and resets.
		if (nineButtonCount != 2 || multiplyButtonCount != 1) {
			// wrong combination
			resetButtons();
			return;
		}

		// Set before the slide starts so that further taps skip the tiles.
		mIsLevelFinish = true;
		
		int doorWidth = mDoor.getWidth();
		
		// The door moves left by its own width over 1000 ms with no listener; only the tile
		// actions pass this, so onActionStop runs once per tile and sets the same flag each time.
		mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor.getY(),
				mDoor.getX() - doorWidth, mDoor.getY(), 1000
		));
		
		
		ArrayList<DrawableBeanExtend> buttons = mButtons;
		int buttonCount = buttons.size();
		for(int index = 0 ; index < buttonCount ; index++)
		{
			DrawableBeanExtend button = buttons.get(index);
			
			button.runAction(new TranslateAction(button.getX(), button.getY(),
					button.getX() - doorWidth, button.getY(), 1000, this
			));
		}
		
	}

	/**
	 * Removes the tint from every tile, selected or not, along with emptying the selection.
	 */
	protected void resetButtons() {

		mPressedButtons.clear();

		ArrayList<DrawableBeanExtend> buttons = mButtons;
		int buttonCount = buttons.size();
		for(int index = 0 ; index < buttonCount;index++)
		{
			DrawableBeanExtend button = buttons.get(index);
			button.setFilterColor(0, PorterDuff.Mode.SRC_ATOP);
		}
		
	}

	/**
	 * Returns the first tile in mButtons order whose bounds hold the point, or null.
	 */
	public DrawableBeanExtend findButtonByCoordinate(float x, float y) {

		ArrayList<DrawableBeanExtend> buttons = mButtons;
		int buttonCount = buttons.size();
		for(int index = 0 ; index < buttonCount ; index++)
		{
			DrawableBeanExtend button = buttons.get(index);
			
			if(Utils.isContainPoint(button, x, y))
			{
				return button;
			}
		}
		
		return null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// The axis depends on rotation: when Global.SCREENRATATION is nonzero the result is true
		// for values[0] above 7, otherwise for values[1] below -7, e.g. -9.8.
		if (Global.SCREENRATATION != 0) {
			mIsUpsideDown = -event.values[0] < -7;
		} else {
			mIsUpsideDown = event.values[1] < -7;
		}
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
	}

	/**
	 * Fires as each tile's TranslateAction ends.
	 */
	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		mIsDoorOpen = true;
	}
}
