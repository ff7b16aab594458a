/*
 * Runs a puzzle with a three-by-three grid of buttons drawn on a single door. Each tap on a button
 * plays a sound and cycles its state through 0, 1 and 2, swapping its image to match. After each
 * press the states are compared with a target pattern. On a match the door and all nine buttons
 * slide left together, and once the door animation stops, tapping the next arrow calls victory.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level95 extends LevelViewExtend implements Action.OnActionListener {
	private boolean mIsDoorOpen;

	private boolean mIsLevelFinish;

	/**
	 * Indexed by button state, so state n always shows mButtonsImage[n].
	 */
	private Bitmap[] mButtonsImage = new Bitmap[3];

	private ArrayList<DrawableBeanExtend> mButtons;

	/**
	 * Built with no listener and shared by all nine buttons; it uses the same offset as the door's
	 * own move, so the buttons travel with the door.
	 */
	private Action mButtonMoveAction;

	private DrawableBeanExtend mArrowNext;

	private DrawableBeanExtend mDoor;

	public Level95(Main context) {
		super(context);
		context.loadSound("level_42_light");

		generateAndAddDrawableBean(context, 0, 0, R.drawable.level095_bg, 0,
				null);

		mArrowNext = generateAndAddDrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1, null);

		mDoor = generateAndAddDrawableBean(context, 127, 217,
				R.drawable.level095_door, 2, null);

		Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX()
				+ mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
		// The buttons get this same clip rectangle, so they disappear with the door as it slides
		// out.
		mDoor.setClipRect(doorRect);

		mButtonMoveAction = new TranslateAction(0, 1, 0, 1, -mDoor.getWidth(),
				1, 0, 1, 1000, null);

		mButtonsImage[0] = DrawableBeanExtend.prepareImage(context,
				R.drawable.level095_button_0, 0);
		mButtonsImage[1] = DrawableBeanExtend.prepareImage(context,
				R.drawable.level095_button_1, 0);
		mButtonsImage[2] = DrawableBeanExtend.prepareImage(context,
				R.drawable.level095_button_2, 0);
		mButtons = new ArrayList<DrawableBeanExtend>();

		// each button keeps its own state index
		generateAndAddDrawableBean(context, 148, 251, mButtonsImage[2],
				doorRect, 10, mButtons, new Object[] { 2 });
		generateAndAddDrawableBean(context, 282, 251, mButtonsImage[2],
				doorRect, 10, mButtons, new Object[] { 2 });
		generateAndAddDrawableBean(context, 416, 251, mButtonsImage[2],
				doorRect, 10, mButtons, new Object[] { 2 });
		generateAndAddDrawableBean(context, 148, 367, mButtonsImage[2],
				doorRect, 10, mButtons, new Object[] { 2 });
		generateAndAddDrawableBean(context, 282, 367, mButtonsImage[2],
				doorRect, 10, mButtons, new Object[] { 2 });
		generateAndAddDrawableBean(context, 416, 367, mButtonsImage[2],
				doorRect, 10, mButtons, new Object[] { 2 });
		generateAndAddDrawableBean(context, 148, 480, mButtonsImage[2],
				doorRect, 10, mButtons, new Object[] { 2 });
		generateAndAddDrawableBean(context, 282, 480, mButtonsImage[2],
				doorRect, 10, mButtons, new Object[] { 2 });
		generateAndAddDrawableBean(context, 416, 480, mButtonsImage[2],
				doorRect, 10, mButtons, new Object[] { 2 });
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();

		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (Utils.isContainPoint(mArrowNext, x, y)) {
					if (mIsDoorOpen) {
						victory();
						context.playSound("victory");
					}
				}
			}
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			DrawableBeanExtend button = findDrawableBeanByCoordinate(x, y,
					mButtons);
			if (button != null) {
				context.playSound("level_42_light");
				Object[] data = (Object[]) button.getData();
				// Cycles 2 → 0 → 1 → 2: a fresh button becomes 0 on its first tap and 1 on its
				// second.
				data[0] = ((Integer) data[0] + 1) % 3;
				button.setImage(mButtonsImage[(Integer) data[0]]);
			}

			if (validateLevelFinish()) {
				mIsLevelFinish = true;
				mDoor.runAction(new TranslateAction(0, 1, 0, 1,
						-mDoor.getWidth(), 1, 0, 1, 1000, this));
				ArrayList<DrawableBeanExtend> buttons = mButtons;
				int size = buttons.size();
				Action moveAction = mButtonMoveAction;
				for (int i = 0; i < size; i++) {
					buttons.get(i).runAction(moveAction);
				}
			}
			break;
		}
		return true;
	};

	@Override
	void start() {
		super.start();
		context.showPropertys("level045_knife_toolbar_hd");
		context.showPropertys("level059_toolbar_torch");
		context.showPropertys("level91_toolbar_brush");
	}

	/**
	 * A 1 means the button must be in state 1, and a 0 means it may be in state 0 or 2 but not 1.
	 * Only the left and right buttons of the middle row must stay out of state 1.
	 */
	private final static int[] LEVEL_FINISH_INDEX_ARRAY = { 1, 1, 1, 0, 1, 0, 1,
			1, 1 };

	private boolean validateLevelFinish() {
		ArrayList<DrawableBeanExtend> buttons = mButtons;
		int size = buttons.size();

		for (int i = 0; i < size; i++) {
			DrawableBeanExtend button = buttons.get(i);
			Object[] hitKnifeData = (Object[]) button.getData();
			// Returns at the first mismatch: with every button still at 2, index 0 needs 1 and the
			// check fails at once.
			if (LEVEL_FINISH_INDEX_ARRAY[i] == 1
					&& (Integer) hitKnifeData[0] != LEVEL_FINISH_INDEX_ARRAY[i]) {
				return false;
			} else if (LEVEL_FINISH_INDEX_ARRAY[i] != 1
					&& (Integer) hitKnifeData[0] == 1) {
				return false;
			}
		}

		return true;
	}

	public void onActionStart(DrawableBeanExtend obj, Action action) {
	}

	/**
	 * Only the door's action has this listener, so this marks the end of the door's slide.
	 */
	public void onActionStop(DrawableBeanExtend obj, Action action) {
		mIsDoorOpen = true;
	}
}
