/*
 * Opens the door when the player marks exactly two nine buttons and one multiply button, then
 * touches the equals sign while the accelerometer shows the device held upside down. Any other
 * press of equals clears the marks. Touching a button toggles it in mPressedButtons and darkens or
 * clears its tint. Opening slides the door and all nine buttons left by the door width; the
 * buttons' actions report back through onActionStop, and only after that does the next arrow end
 * the level. The sensor listener is registered in the constructor and removed in destroy.
 */
package com.galvavex.android_100fl.levels;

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

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level81 extends LevelViewExtend implements SensorEventListener, Action.OnActionListener {

	/**
	 * Type codes stored in each button's data and counted by validateLevelFinish.
	 */
	private static final int TYPE_PLUS = 1;
	private static final int TYPE_MULTIPLIY = 2;
	private static final int TYPE_NINE = 3;

	private DrawableBeanExtend mArrowNext;
	private boolean mIsDoorOpen;
	private DrawableBeanExtend mDoor;
	/**
	 * Bitmaps shared by several buttons, recycled once in destroy.
	 */
	private Bitmap mNineButton;
	private Bitmap mPlusButton;
	private Bitmap mMultiplyButton;
	private ArrayList<DrawableBeanExtend> mButtons;
	private ArrayList<DrawableBeanExtend> mPressedButtons;
	private DrawableBeanExtend mEqual;
	private SensorManager mSensorManager;
	private boolean mIsUpsideDown;
	private boolean mIsLevelFinish;

	public Level81(Main context) {
		super(context);
		context.loadSound("num");

		mNineButton = DrawableBeanExtend.prepareImage(context, R.drawable.level081_9, 0);
		mPlusButton = DrawableBeanExtend.prepareImage(context, R.drawable.level081_plus, 0);
		mMultiplyButton = DrawableBeanExtend.prepareImage(context, R.drawable.level081_multiply, 0);

		generateAndAddDrawableBean(context, 0, 0, R.drawable.level081_bg, 0, null);
		mArrowNext = generateAndAddDrawableBean(
				context,
				283, 342,
				R.drawable.level001_button_next_hd, 1, null);
		mEqual =
				generateAndAddDrawableBean(
						context,
						15, 363,
						R.drawable.level081_equal, 2, null);
		mDoor = generateAndAddDrawableBean(
				context,
				126, 219,
				R.drawable.level081_door, 1, null);

		// Door rectangle at its closed position. The door and every button are clipped to it, so
		// as they slide left in openTheDoor, whatever passes its left edge is hidden.
		Rect doorRect = new Rect(
				mDoor.getX(),
				mDoor.getY(),
				mDoor.getX() + mDoor.getWidth(),
				mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(doorRect);

		mButtons = new ArrayList<DrawableBeanExtend>();
		mPressedButtons = new ArrayList<DrawableBeanExtend>();

		//Plus
		generateAndAddDrawableBean(context, 150, 232, mPlusButton, 10, mButtons, TYPE_PLUS);
		generateAndAddDrawableBean(context, 268, 345, mPlusButton, 10, mButtons, TYPE_PLUS);
		generateAndAddDrawableBean(context, 385, 345, mPlusButton, 10, mButtons, TYPE_PLUS);

		//nine
		generateAndAddDrawableBean(context, 385, 232, mNineButton, 10, mButtons, TYPE_NINE);
		generateAndAddDrawableBean(context, 150, 345, mNineButton, 10, mButtons, TYPE_NINE);
		generateAndAddDrawableBean(context, 268, 458, mNineButton, 10, mButtons, TYPE_NINE);
		generateAndAddDrawableBean(context, 385, 458, mNineButton, 10, mButtons, TYPE_NINE);

		//Multiply
		generateAndAddDrawableBean(context, 268, 232, mMultiplyButton, 10, mButtons, TYPE_MULTIPLIY);
		generateAndAddDrawableBean(context, 150, 458, mMultiplyButton, 10, mButtons, TYPE_MULTIPLIY);

		int buttonsCount = mButtons.size();
		for (int index = 0; index < buttonsCount; index++) {
			DrawableBeanExtend button = mButtons.get(index);
			button.setClipRect(doorRect);
		}

		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// Registered here and unregistered in destroy, so mIsUpsideDown is tracked for the level's
		// whole lifetime.
		mSensorManager.registerListener(
				this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void start() {
		super.start();

		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
	}

	@Override
	public void openTheDoor() {
		setOpen(true);

		// Setting mIsLevelFinish sends all later touches to the arrow check only.
		mIsLevelFinish = true;

		int doorWidth = mDoor.getWidth();
		mDoor.runAction(
				new TranslateAction(
						mDoor.getX(),
						mDoor.getY(),
						mDoor.getX() - doorWidth,
						mDoor.getY(),
						1000));

		ArrayList<DrawableBeanExtend> buttons = mButtons;
		int buttonCount = buttons.size();
		for (int index = 0; index < buttonCount; index++) {
			DrawableBeanExtend button = buttons.get(index);
			// Only the button actions get this class as listener, so a button's onActionStop, not
			// the door's own action, marks the door as open. Every button moves over the same 1000
			// duration as the door.
			button.runAction(
					new TranslateAction(
							button.getX(),
							button.getY(),
							button.getX() - doorWidth,
							button.getY(),
							1000,
							this));
		}

	}

	@Override
	public void destroy() {
		super.destroy();

		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");

		mSensorManager.unregisterListener(this);
		context.removeSound("num");

		// dispose of all the native images
		mNineButton.recycle();
		mPlusButton.recycle();
		mMultiplyButton.recycle();

		mNineButton = null;
		mPlusButton = null;
		mMultiplyButton = null;


	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean callSuper = false;
		if (context.isLock) {
			return super.onTouchEvent(event);
		}

		float x = event.getX();
		float y = event.getY();

		//If the door is open, can directly go to next level
		if (mIsLevelFinish) {
			// The arrow responds only to ACTION_DOWN, and only after a slide has finished.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& Utils.isContainPoint(mArrowNext, x, y)
					&& mIsDoorOpen) {
				victory();
				context.playSound("victory");
			}

			return super.onTouchEvent(event);
		}

		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				DrawableBeanExtend pressedButton = findButtonByCoordinate(x, y);
				if (pressedButton != null) {
					context.playSound("num");

					// User clicked a button
					if (mPressedButtons.contains(pressedButton)) {
						mPressedButtons.remove(pressedButton);
						pressedButton.setFilterColor(0, PorterDuff.Mode.SRC_ATOP);
					} else {
						pressedButton.setFilterColor(Color.argb(80, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
						mPressedButtons.add(pressedButton);
					}

					this.invalidate();
				} else if (Utils.isContainPoint(mEqual, x, y)) {
					context.playSound("num");

					//User clicked Equal
					validateLevelFinish();
				}

				// ACTION_DOWN is consumed whether or not it hit anything, without calling the
				// superclass; other actions go to the superclass.
				callSuper = true;
				break;
			}
			default:
				callSuper = super.onTouchEvent(event);
				break;
		}

		return callSuper;
	}

	protected void validateLevelFinish() {

		ArrayList<DrawableBeanExtend> pressedButtons = mPressedButtons;

		// Is three buttons pressed and mobile is upside down?
		if (mIsUpsideDown
				&& pressedButtons.size() == 3) {

			// Count the pressed nine and multiply buttons
			int nineButtonCount = 0;
			int multiplyButtonCount = 0;

			for (int index = 0; index < 3; index++) {
				DrawableBeanExtend button = pressedButtons.get(index);
				// Reads the type code as the first element of the button's data array.
				Object[] data = (Object[])button.getData();

				if ((Integer)data[0] == TYPE_NINE) {
					nineButtonCount++;
				} else if ((Integer)data[0] == TYPE_MULTIPLIY) {
					multiplyButtonCount++;
				}
			}

			// With exactly three marked, two nines and one multiply leave no room for a plus. For
			// example, nine, plus, nine fails because it has no multiply.
			if (nineButtonCount == 2
					&& multiplyButtonCount == 1) {
				openTheDoor();
				return;
			}
		}

		// Any failed check, including the device being right side up, clears every mark so the
		// player starts over.
		resetButtons();
	}

	protected void resetButtons() {
		mPressedButtons.clear();

		ArrayList<DrawableBeanExtend> buttons = mButtons;
		int buttonCount = buttons.size();
		for (int index = 0; index < buttonCount; index++) {
			DrawableBeanExtend button = buttons.get(index);
			button.setFilterColor(0, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Returns the first button, in creation order, whose area holds the point, or null.
	 */
	public DrawableBeanExtend findButtonByCoordinate(float x, float y) {
		ArrayList<DrawableBeanExtend> buttons = mButtons;
		DrawableBeanExtend button = null;
		int buttonCount = buttons.size();
		for (int index = 0; index < buttonCount; index++) {
			button = buttons.get(index);
			if (Utils.isContainPoint(button, x, y)) {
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
		// Chooses the axis by screen rotation. The reading must pass 7 in the tested direction,
		// most of gravity's roughly 9.8, so only a clear tilt counts: rotated, an x value above 7
		// counts; otherwise a y value below -7.
		if (Global.SCREENRATATION != 0) {
			mIsUpsideDown = (-event.values[0] < -7.0f);
		} else {
			mIsUpsideDown = (event.values[1] < -7.0f);
		}
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// Fires once per button as each slide ends, and the first call enables the next arrow.
		mIsDoorOpen = true;
	}
}
