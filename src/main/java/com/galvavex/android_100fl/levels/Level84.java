/*
 * Runs a button-sequence level where three buttons must be pressed in four set combinations to
 * open a door. A first touch arms a 250 ms timer, and every finger landing on a button during that
 * window ORs the button's bit into mCurrentPeriodPressedButtons. When the timer message arrives,
 * the handler compares those bits with the next expected PreCondition, advances mProgress on a
 * match, plays a sound, lights one status light and, after the fourth match, opens the door. The
 * door slide's stop callback then unlocks the next arrow, which calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level84 extends LevelViewExtend implements Action.OnActionListener {

	/**
	 * Wraps one set of pressed-button bits; equals compares only those bits, so two conditions
	 * match when the same buttons were pressed together.
	 */
	class PreCondition {
		/**
		 * Each button is its own bit, so every mix has a distinct value: BUTTON_1 | BUTTON_3 is
		 * 0x05 and all three together is 0x07.
		 */
		public static final int BUTTON_NONE = 0x00;
		public static final int BUTTON_1 = 0x01;
		public static final int BUTTON_2 = 0x02;
		public static final int BUTTON_3 = 0x04;

		private int pressedButton;

		public PreCondition(int button) {
			pressedButton = button;
		}

		public int getPressedButton() {
			return pressedButton;
		}

		public void setPressedButton(int pressedButton) {
			this.pressedButton = pressedButton;
		}

		@Override
		public boolean equals(Object o) {
			boolean ret = false;

			if (o instanceof PreCondition) {
				PreCondition condition = (PreCondition) o;
				ret = this.pressedButton == condition.getPressedButton();
			} else {
				// Any other object goes to Object.equals, which compares identity, so it never
				// matches a PreCondition.
				ret = super.equals(o);
			}

			return ret;
		}

	}

	private static final int VALIDATE_PRESS = 1;
	/**
	 * Expected combinations in order; the list is static but rebuilt by every constructor call.
	 */
	private static ArrayList<PreCondition> COMPLETE_CONDITIONS = null;

	/**
	 * Bits gathered during the current 250 ms window; the handler clears them after each window in
	 * which at least one button was hit.
	 */
	private int mCurrentPeriodPressedButtons;
	private boolean mIsLevelFinish;
	private boolean mIsDoorOpen;

	private DrawableBeanExtend mArrowNext;
	private DrawableBeanExtend mButton1;
	private DrawableBeanExtend mButton2;
	private DrawableBeanExtend mButton3;
	private DrawableBeanExtend mDoor;
	private ArrayList<DrawableBeanExtend> mLights;

	/**
	 * Status-light images; index 0 is the one every light starts with, and each light's data picks
	 * the image it shows once lit.
	 */
	private Bitmap[] mLightBitmap = new Bitmap[4];

	/**
	 * Matched steps so far; its size is both the index of the next expected condition and the
	 * number of lit lights.
	 */
	private ArrayList<PreCondition> mProgress;

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			int pressedButton = mCurrentPeriodPressedButtons;

			// Verify the buttons pressed during the last period
			if (pressedButton != PreCondition.BUTTON_NONE) {
				// Add to progress list
				PreCondition thisPreCondition = new PreCondition(pressedButton);
				// A match appends this step, while a mismatch leaves progress unchanged, so a
				// wrong combination neither advances nor resets the sequence; with two steps done,
				// the window must hold BUTTON_1 | BUTTON_3 (0x05).
				if (thisPreCondition.equals(COMPLETE_CONDITIONS.get(mProgress.size()))) {
					mProgress.add(thisPreCondition);
				}

				// Play sound
				if (pressedButton == (PreCondition.BUTTON_1 | PreCondition.BUTTON_2 | PreCondition.BUTTON_3)) {
					context.playSound("all_buttons");
				} else if (pressedButton == PreCondition.BUTTON_2) {
					context.playSound("red_button");
				} else if (pressedButton == (PreCondition.BUTTON_1 | PreCondition.BUTTON_3)) {
					context.playSound("blue_buttons");
				} else if (pressedButton == PreCondition.BUTTON_1 || pressedButton == PreCondition.BUTTON_3) {
					context.playSound("blue_button");
				}

				// Runs even after a mismatch, when it repaints the light of the last matched step,
				// or does nothing if no step has matched.
				showProgress();

				if (mProgress.size() == COMPLETE_CONDITIONS.size()) {
					openTheDoor();
				}

				// Reset button state
				mCurrentPeriodPressedButtons = PreCondition.BUTTON_NONE;
			}

		}
	};

	public Level84(Main context) {
		super(context);

		// Preload sound
		context.loadSound("blue_buttons");
		// Loads the four sounds the handler plays for button combinations.
		context.loadSound("all_buttons");
		context.loadSound("blue_button");
		context.loadSound("red_button");

		// Generate and add background
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level084_bg, 0, null);

		// Generate and add next arrow
		mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 4, null);

		// Generate and add buttons
		mButton1 = generateAndAddDrawableBean(context, 10, 590, R.drawable.level084_button_b_0, 10, null);
		mButton2 = generateAndAddDrawableBean(context, 230, 590, R.drawable.level084_button_r_0, 10, null);
		mButton3 = generateAndAddDrawableBean(context, 450, 590, R.drawable.level084_button_b_0, 10, null);

		// Generate and add door
		mDoor = generateAndAddDrawableBean(context, 124, 219, R.drawable.level084_door, 5, null);
		// Clip rectangle fixed to the door's starting bounds before the door moves.
		Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX() + mDoor.getWidth(), mDoor.getY()
				+ mDoor.getHeight());
		mDoor.setClipRect(doorRect);

		// Generate pre-conditions
		COMPLETE_CONDITIONS = new ArrayList<Level84.PreCondition>();
		mProgress = new ArrayList<Level84.PreCondition>();
		// Required order: all three buttons, BUTTON_2 alone, BUTTON_1 with BUTTON_3, then all
		// three again.
		COMPLETE_CONDITIONS.add(new PreCondition(PreCondition.BUTTON_1 | PreCondition.BUTTON_2 | PreCondition.BUTTON_3));
		COMPLETE_CONDITIONS.add(new PreCondition(PreCondition.BUTTON_2));
		COMPLETE_CONDITIONS.add(new PreCondition(PreCondition.BUTTON_1 | PreCondition.BUTTON_3));
		COMPLETE_CONDITIONS.add(new PreCondition(PreCondition.BUTTON_1 | PreCondition.BUTTON_2 | PreCondition.BUTTON_3));

		// Generate and add door status lights, each with the index of its lit image as data
		mLights = new ArrayList<DrawableBeanExtend>();
		Bitmap light0 = DrawableBeanExtend.prepareImage(context, R.drawable.level084_light_0, 0);
		mLightBitmap[0] = light0;
		mLightBitmap[1] = DrawableBeanExtend.prepareImage(context, R.drawable.level084_light_1, 0);
		mLightBitmap[2] = DrawableBeanExtend.prepareImage(context, R.drawable.level084_light_2, 0);
		mLightBitmap[3] = DrawableBeanExtend.prepareImage(context, R.drawable.level084_light_3, 0);

		// Lights are added in step order, and the last argument becomes the light's data: after
		// the second match showProgress takes mLights.get(1), reads 2 and shows mLightBitmap[2].
		generateAndAddDrawableBean(context, 166, 40, light0, 10, mLights, 3);
		generateAndAddDrawableBean(context, 249, 40, light0, 10, mLights, 2);
		generateAndAddDrawableBean(context, 333, 40, light0, 10, mLights, 1);
		generateAndAddDrawableBean(context, 416, 40, light0, 10, mLights, 3);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Starts true so every event, including the default branch, is consumed, which keeps later
		// ACTION_POINTER_DOWN events of the gesture coming to this view.
		boolean ret = true;

		if (context.isLock) {

			ret = super.onTouchEvent(event);
			return ret;
		}

		final float x = event.getX();
		final float y = event.getY();
		final int action = event.getAction();
		// Length in milliseconds of the window in which presses count as one combination.
		final int preiod = 250;

		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen) {
				victory();
				context.playSound("victory");
			}
			ret = super.onTouchEvent(event);
			return ret;
		}

		final int count = event.getPointerCount();

		// ACTION_MASK strips the pointer index bits, so a second finger's down matches
		// ACTION_POINTER_DOWN.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			// Set alarm to verify pressed buttons
			mHandler.sendEmptyMessageDelayed(VALIDATE_PRESS, preiod);

		// ACTION_DOWN falls through here without a break, so the first finger is also checked
		// against the buttons.
		case MotionEvent.ACTION_POINTER_DOWN:
			// Every pointer still down is tested, so a finger held on a button counts again; OR
			// makes such repeats harmless.
			for (int i = 0; i < count; i++) {
				final float px = event.getX(i);
				final float py = event.getY(i);
				if (Utils.isContainPoint(mButton1, px, py)) {
					mCurrentPeriodPressedButtons |= PreCondition.BUTTON_1;
				}
				if (Utils.isContainPoint(mButton2, px, py)) {
					mCurrentPeriodPressedButtons |= PreCondition.BUTTON_2;
				}
				if (Utils.isContainPoint(mButton3, px, py)) {
					mCurrentPeriodPressedButtons |= PreCondition.BUTTON_3;
				}
			}
			break;
		default:
			return ret;

		}

		return ret;

	}

	@Override
	public void start() {
		super.start();

		// Add properties to LevelView
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");

	}

	@Override
	public void destroy() {
		// Removes the same two properties that start added.
		super.destroy();

		// Remove properties to LevelView
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");

	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {

	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// Only the door's slide uses this level as listener, so this runs when that slide ends.
		mIsDoorOpen = true;
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		mIsLevelFinish = true;

		// Slides the door left by its own width over 1000 ms, reporting its end to onActionStop.
		mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor.getY(), mDoor.getX() - mDoor.getWidth(), mDoor.getY(),
				1000, this));
	}

	private void showProgress() {
		int size = mProgress.size();
		// Nothing is lit before the first match.
		if (size != 0) {
			DrawableBeanExtend drawableBean = mLights.get(size - 1);
			// The light's data is an Object[] whose first entry is the index into mLightBitmap.
			Integer index = (Integer) ((Object[]) drawableBean.getData())[0];
			drawableBean.setImage(mLightBitmap[index]);
		}
	}

}
