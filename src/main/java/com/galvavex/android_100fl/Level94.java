/*
 * Runs a puzzle with six rotating lights, three on hooks at the top and three on trays at the
 * bottom, in front of a two-part door. Each tap on a light's dock moves that light, and its letter
 * if it has one, to the next of its three stored angles. After each press the angle indices are
 * compared with a fixed target pattern. On a match the door halves slide apart, and once an
 * animation stops, tapping the next arrow calls victory.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;
import java.util.List;

public class Level94 extends LevelViewExtend implements Action.OnActionListener {
	/**
	 * Set by onActionStop when a door animation ends; the next arrow does nothing until then.
	 */
	private boolean mIsDoorOpen;

	/**
	 * Once set, light taps are ignored and only the next arrow responds.
	 */
	private boolean mIsLevelFinish;

	private Paint mPaint = new Paint();

	private Bitmap mHookImage, mLightImage, mEImage, mTrayImage;

	/**
	 * Docks in creation order; each dock's data[0] holds its light, and validateLevelFinish pairs
	 * element i with LEVEL_FINISH_DEGREE_INDEX_ARRAY[i].
	 */
	private ArrayList<DrawableBeanExtend> mLightDocks;

	private DrawableBeanExtend mArrowNext;

	private DrawableBeanExtend mDoorLeft;

	private DrawableBeanExtend mDoorRight;

	public Level94(Main context) {
		super(context);

		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(2);

		mLightDocks = new ArrayList<DrawableBeanExtend>();

		generateAndAddDrawableBean(context, 0, 0, R.drawable.level094_bg, 0,
				null);

		mArrowNext = generateAndAddDrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1, null);

		mDoorLeft = generateAndAddDrawableBean(context, 127, 217,
				R.drawable.level094_door_left, 2, null);

		mDoorRight = generateAndAddDrawableBean(context, 320, 217,
				R.drawable.level094_door_right, 2, null);

		// One rectangle spans both halves, from the left half's x to its width plus the right
		// half's width, so each half is hidden as it slides out of the opening.
		Rect doorRect = new Rect(mDoorLeft.getX(), mDoorLeft.getY(), mDoorLeft
				.getX()
				+ mDoorLeft.getWidth() + mDoorRight.getWidth(), mDoorLeft.getY()
				+ mDoorLeft.getHeight());
		mDoorLeft.setClipRect(doorRect);
		mDoorRight.setClipRect(doorRect);

		mLightImage = DrawableBeanExtend.prepareImage(context,
				R.drawable.level094_light, 0);
		mEImage = DrawableBeanExtend.prepareImage(context,
				R.drawable.level094_light_e, 0);

		mHookImage = DrawableBeanExtend.prepareImage(context,
				R.drawable.level094_stand_1, 0);
		mTrayImage = DrawableBeanExtend.prepareImage(context,
				R.drawable.level094_stand_2, 0);

		// each dock holds its light; a light holds its current degree index,
		// its three possible degrees and optionally the letter rotating with it
		generateAndAddDrawableBean(context, 20, 9, mHookImage, 15, mLightDocks,
				generateAndAddDrawableBean(context, 20, 55, mLightImage, null,
						-45f, -1, 80, 10, null, 2, 0f, -27.5f, -45f,
						generateAndAddDrawableBean(context, 55, 70, mEImage,
								null, 315f, -1, -1, 14, null)));

		generateAndAddDrawableBean(context, 270, 9, mHookImage, 15,
				mLightDocks, generateAndAddDrawableBean(context, 270, 55,
						mLightImage, null, 0f, -1, 80, 10, null,
						1, 27.5f, 0f, -27.5f, generateAndAddDrawableBean(
								context, 305, 70,
								R.drawable.level094_light_y, 0f, -1, -1, 14, null)));

		generateAndAddDrawableBean(context, 520, 9, mHookImage, 15,
				mLightDocks, generateAndAddDrawableBean(context, 520, 55,
						mLightImage, null, 45f, -1, 80, 10, null, 0, 45f,
						27.5f, 0f, generateAndAddDrawableBean(context, 555, 70,
								mEImage, null, 45f, -1, -1, 14, null)));

		generateAndAddDrawableBean(context, 20, 549, mTrayImage, 15,
				mLightDocks, generateAndAddDrawableBean(context, 20, 549,
						mLightImage, null, 225f, -1, 580, 10, null, 2, 180f,
						207.5f, 225f));

		generateAndAddDrawableBean(context, 270, 549, mTrayImage, 15,
				mLightDocks, generateAndAddDrawableBean(context, 270, 549,
						mLightImage, null, 180f, -1, 580, 10, null, 1, 152.5f,
						180f, 207.5f));

		generateAndAddDrawableBean(context, 520, 549, mTrayImage, 15,
				mLightDocks, generateAndAddDrawableBean(context, 520, 549,
						mLightImage, null, 135f, -1, 580, 10, null, 0, 135f,
						152.5f, 180f));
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
			DrawableBeanExtend light = findDrawableBeanByCoordinate(x, y,
					mLightDocks);
			if (light != null) {
				// A light's data is [current index, angle 0, angle 1, angle 2, optional letter].
				// The index wraps modulo 3: the top-left light starts at index 2 (-45), one tap
				// gives 3 % 3 = 0 and rotates it to 0, the next tap to -27.5, then back to -45.
				DrawableBeanExtend hitLight = (DrawableBeanExtend) ((Object[]) light
						.getData())[0];
				Object[] oldData = (Object[]) hitLight.getData();
				int degreeIdIndex = (Integer) oldData[0] + 1;
				oldData[0] = degreeIdIndex % 3;

				float degree = (Float) oldData[1 + degreeIdIndex % 3];
				hitLight.setRotateDegree(degree);
				// Only the three top lights carry the fifth element, which is turned to the same
				// angle so it stays aligned with its light.
				if (oldData.length >= 5) {
					DrawableBeanExtend hitLightE = (DrawableBeanExtend) oldData[4];
					hitLightE.setRotateDegree(degree);
				}
			}

			// Checked on every press, even one that hit no light.
			if (validateLevelFinish()) {
				mIsLevelFinish = true;
				// The halves get opposite offsets of their own widths, so they part in opposite
				// directions, and both report to this listener.
				mDoorLeft.runAction(new TranslateAction(0, 1, 0, 1,
						-mDoorLeft.getWidth(), 1, 0, 1, 1000, this));
				mDoorRight.runAction(new TranslateAction(0, 1, 0, 1,
						mDoorRight.getWidth(), 1, 0, 1, 1000, this));
			}
			break;
		}
		return true;
	}

	@Override
	void start() {
		super.start();
		context.showPropertys("level045_knife_toolbar_hd");
		context.showPropertys("level059_toolbar_torch");
		context.showPropertys("level91_toolbar_brush");
	}

	/**
	 * Target index per light in dock order; for example, the top-left light must be at index 1
	 * (-27.5) and the bottom-right at index 2 (180).
	 */
	private final static int[] LEVEL_FINISH_DEGREE_INDEX_ARRAY = { 1, 0, 2, 1,
			0, 2 };

	private boolean validateLevelFinish() {
		List<DrawableBeanExtend> lights = mLightDocks;
		int size = lights.size();

		boolean isLevelFinish = true;
		for (int i = 0; i < size; i++) {
			DrawableBeanExtend item = lights.get(i);
			DrawableBeanExtend light = (DrawableBeanExtend) ((Object[]) item
					.getData())[0];
			Object[] data = (Object[]) light.getData();
			int degreeIdIndex = (Integer) data[0];
			// Uses &= so every light is visited, and any single mismatch leaves the result false.
			isLevelFinish &= degreeIdIndex == LEVEL_FINISH_DEGREE_INDEX_ARRAY[i];
		}
		return isLevelFinish;
	}

	public void onActionStart(DrawableBeanExtend obj, Action action) {
	}

	/**
	 * Whichever half finishes first is enough to enable the next arrow.
	 */
	public void onActionStop(DrawableBeanExtend obj, Action action) {
		mIsDoorOpen = true;
	}
}
