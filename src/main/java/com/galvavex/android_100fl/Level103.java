/*
 * Runs a puzzle screen with six tappable digit cells; each tap on a cell other than the fixed
 * fifth one advances its digit by one, modulo 10. After every tap, validateLevelFinish checks the
 * six digits against 5, 0, 2, 0, 2, 5 in creation order. On a match, the light image turns green
 * and a TranslateAction slides the door left by its own width. onActionStop, called when that
 * action ends, marks the door open, and only then does a press on the next arrow report victory.
 * onDraw paints each digit over its cell after the base drawing.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level103 extends LevelViewExtend implements Action.OnActionListener {

	/**
	 * Name of the tap sound, loaded in the constructor and played on each digit change.
	 */
	private static final String DIGITAL_CLICK = "remove_20111117";

	/**
	 * Set when the digits first match; from then on, touches only look for the next arrow.
	 */
	private boolean mIsLevelFinish;

	private boolean mIsDoorOpen;

	private Bitmap mUWinGreen;

	private DrawableBeanExtend mArrowNext;

	private DrawableBeanExtend mUWin;

	private DrawableBeanExtend mDoor;

	private Rect mRect;

	private ArrayList<DrawableBeanExtend> mDigitals;

	private TextPaint mPaint;

	private float mFontHeight;

	private Typeface mTypeface;

	/**
	 * The fifth cell, which taps leave unchanged; validateLevelFinish requires it to read 2.
	 */
	private DrawableBeanExtend mUnmutableDigital;

	public Level103(Main context) {
		super(context);

		context.loadSound(DIGITAL_CLICK);

		generateAndAddDrawableBean(context, 0, 0, R.drawable.level103_bg, 0,
				null);

		mArrowNext = generateAndAddDrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1, null);

		mDoor = generateAndAddDrawableBean(context, 127, 217,
				R.drawable.level103_door, 2, null);
		// The door is clipped to its starting bounds, so it disappears as it slides left out of
		// them.
		Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX()
				+ mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(doorRect);

		mUWin = generateAndAddDrawableBean(context, 261, 134,
				R.drawable.level103_light_0, 10, null);
		mUWinGreen = DrawableBeanExtend.prepareImage(context, R.drawable.level103_light_1, 0);

		mRect = new Rect();

		mTypeface = Typeface
				.createFromAsset(context.getAssets(), "fonts/DS-DIGIB.ttf");
		mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(30 * mCurrentScale);
		mPaint.setTypeface(mTypeface);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Measures only the first character of "12" (range 0 to 1); its height is used to centre
		// the digits vertically in onDraw.
		mPaint.getTextBounds("12", 0, 1, mRect);
		mFontHeight = mRect.height();

		mDigitals = new ArrayList<DrawableBeanExtend>();
		// Cells are added to mDigitals in this order: three on the left, then three on the right;
		// validateLevelFinish and onDraw rely on that order.
		generateAndAddDrawableBean(context, 28, 220, new Rect(28, 220, 89, 281),
				5, mDigitals, 0);
		generateAndAddDrawableBean(context, 28, 327, new Rect(28, 327, 89, 388),
				5, mDigitals, 0);
		generateAndAddDrawableBean(context, 28, 439, new Rect(28, 439, 89, 500),
				5, mDigitals, 0);
		generateAndAddDrawableBean(context, 551, 220,
				new Rect(551, 220, 612, 281), 5, mDigitals, 0);
		mUnmutableDigital = generateAndAddDrawableBean(context, 551, 327,
				new Rect(551, 327, 612, 388), 5, mDigitals, 2);
		generateAndAddDrawableBean(context, 551, 439,
				new Rect(551, 439, 612, 500), 5, mDigitals, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();

		int action = event.getAction();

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

		switch (action) {

		case MotionEvent.ACTION_DOWN: {
			DrawableBeanExtend drawableBean = findDrawableBeanByCoordinate(x,
					y, mDigitals);
			if (drawableBean != null) {
				if (mUnmutableDigital == drawableBean) {
					break;
				}

				Object[] data = (Object[]) drawableBean.getData();

				// Digits wrap: 9 becomes 10 and then 0.
				data[0] = ((Integer) data[0]) + 1;
				data[0] = ((Integer) data[0]) % 10;

				drawableBean.unlock();

				context.playSound(DIGITAL_CLICK);

				if (validateLevelFinish()) {
					mIsLevelFinish = true;

					mUWin.setImage(mUWinGreen);

					mDoor.runAction(new TranslateAction(0, 1, 0, 1,
							-mDoor.getWidth(), 1, 0, 1, 1000, this));
				}
			}
			break;
		}

		default:
			break;
		}
		return true;
	}

	private boolean validateLevelFinish() {
		ArrayList<DrawableBeanExtend> digitals = mDigitals;
		int digitalCount = digitals.size();
		boolean isLevelFinish = true;
		DrawableBeanExtend digital;
		int value;
		for (int index = 0; index < digitalCount; index++) {
			digital = digitals.get(index);
			value = (Integer) ((Object[]) digital.getData())[0];

			// Each index must hold its own value; for example, index 2 must read 2, so 5, 0, 2, 0,
			// 2, 5 is the only passing set.
			isLevelFinish &= (index == 0 && value == 5)
					|| (index == 1 && value == 0)
					|| (index == 2 && value == 2)
					|| (index == 3 && value == 0)
					|| (index == 4 && value == 2)
					|| (index == 5 && value == 5);
		}

		return isLevelFinish;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ArrayList<DrawableBeanExtend> digitals = mDigitals;
		int digitalCount = digitals.size();
		DrawableBeanExtend digital;
		Object[] data;
		Rect rect = mRect;
		TextPaint paint = mPaint;
		float fontHeight = mFontHeight;
		for (int index = 0; index < digitalCount; index++) {
			// With six cells, indexes 0 to 2 (the left ones) are drawn green and 3 to 5 red.
			if (index < digitalCount / 2) {
				paint.setColor(Color.GREEN);
			} else {
				paint.setColor(Color.RED);
			}
			digital = digitals.get(index);
			data = (Object[]) digital.getData();
			digital.getResponseRect(rect);
			// The paint centres the text horizontally; adding half the font height to the rect's
			// centre centres the glyphs vertically. A rect centred at y 250 with a font height of
			// 20 gives a baseline of 260.
			canvas.drawText(String.valueOf(data[0]), rect.centerX(), rect
					.centerY()
					+ fontHeight / 2, paint);
		}
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
	}

	/**
	 * Called when the door's slide ends; it enables the next arrow.
	 */
	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		mIsDoorOpen = true;
	}

	/**
	 * Shows three toolbar properties after the base start.
	 */
	@Override
	void start() {
		super.start();
		context.showPropertys("level045_knife_toolbar_hd");
		context.showPropertys("level059_toolbar_torch");
		context.showPropertys("level91_toolbar_brush");
	}
}
