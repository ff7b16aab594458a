/*
 * A reaction level: a shown icon changes at random, and the player must press the matching one of
 * three buttons five times in a row, with one lamp lit per hit. Icon indexes 0-1 match yellow, 2-3
 * match red and 4-5 match white. runnableRandom, started by start, polls every 100 ms; when the
 * current icon's time runs out, it clears the lamps and shows a new icon, and a wrong press also
 * clears them. The fifth hit calls openTheDoor, which stops the poll and posts runnable to slide
 * both door halves apart. After that, tapping the next arrow calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level33 extends LevelView {

	private static final String soundRight = "level_33_right";
	private static final String soundError = "level_33_error";

	private static final String bg = "bg";
	private static final String button_white = "button_white";
	private static final String button_yellow = "button_yellow";
	private static final String button_red = "button_red";
	private static final String tagStr = "tag";
	private static final String arrow_next = "arrow_next";
	private static final String door_left = "door_left";
	private static final String door_right = "door_right";

	private boolean isVictory = false;

	float angle = 0;
	/**
	 * Number of consecutive correct presses, 0 to 5, equal to the number of lit lamps.
	 */
	int step = 0;

	/**
	 * Index in colors of the icon on screen. It starts at 0 to match the banana image placed in
	 * the constructor.
	 */
	int showIndex = 0;
	/**
	 * Cleared by openTheDoor and destroy. runnableRandom stops reposting itself once this is
	 * false.
	 */
	boolean isRun = true;

	/**
	 * Icon images indexed by showIndex. checkTouch groups them in pairs: 0-1, 2-3 and 4-5.
	 */
	private static Integer[] colors = new Integer[] { R.drawable.level033_banana_hd, R.drawable.level033_pear_hd,
			R.drawable.level033_cherry_hd, R.drawable.level033_fire_hd, R.drawable.level033_cloud_hd, R.drawable.level033_snow_hd };

	/**
	 * Time the current icon appeared. It starts at 0, so the first poll counts as expired and
	 * picks a fresh icon at once.
	 */
	long startTime;
	
	Runnable runnableRandom = new Runnable() {

		@Override
		public void run() {
			if (isRun) {

				long now = System.currentTimeMillis();

				// The time limit shrinks by 200 ms per lit lamp: 1600 ms at step 0 and 800 ms at
				// step 4. On timeout, progress is lost and a new icon is shown.
				if ((now - startTime) >= (1600 - step * 200)) {
					startTime = now;
					resetLight();
					next();
				}
				
				handler.postDelayed(this, 100);
				postInvalidate();// 更新View
			}
		}
	};

	int moveWidth = 0;

	Handler handler = new Handler();

	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			if (items != null) {

				// Each tick adds DOORMOVESTEP to both halves' offsets, until moveWidth exceeds
				// doorWidth.
				if (moveWidth <= doorWidth) {

					items.get(door_left).setX(items.get(door_left).getX() - Global.DOORMOVESTEP);
					items.get(door_right).setX(items.get(door_right).getX() + Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;

				} else {
					isVictory = true;
				}

				postInvalidate();// 更新View
			}
		}
	};

	// 处理alpha混合
	private Paint paint = new Paint();
	Matrix matrix = new Matrix();

	private Rect doorRect_left;

	private Rect doorRect_right;

	private int doorWidth;

	// constructor
	public Level33(Main context) {
		super(context);

		paint.setAntiAlias(true);

		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));

		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level033_bg_hd, 0));

		items.put("light1", new DrawableBean(context, 158, 147, R.drawable.level033_light_0_hd, 10));
		items.put("light2", new DrawableBean(context, 218, 147, R.drawable.level033_light_0_hd, 10));
		items.put("light3", new DrawableBean(context, 278, 147, R.drawable.level033_light_0_hd, 10));
		items.put("light4", new DrawableBean(context, 338, 147, R.drawable.level033_light_0_hd, 10));
		items.put("light5", new DrawableBean(context, 398, 147, R.drawable.level033_light_0_hd, 10));

		items.put(button_red, new DrawableBean(context, 439, 604, R.drawable.level033_button_red_0_hd, 30));
		items.put(button_yellow, new DrawableBean(context, 257, 604, R.drawable.level033_button_yellow_0_hd, 30));
		items.put(button_white, new DrawableBean(context, 73, 604, R.drawable.level033_button_white_0_hd, 30));

		items.put(tagStr, new DrawableBean(context, 210, 290, R.drawable.level033_banana_hd, 30));

		DrawableBean doorLeft = new DrawableBean(context, 128, 218, R.drawable.level033_door_left_hd, 10);
		items.put(door_left, doorLeft);

		// door_left
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 322, 218, R.drawable.level033_door_right_hd, 10);
		items.put(door_right, doorRight);

		// door_right
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();

		items = Utils.mapSort(items);

		// Slide distance is twice the width of one door half.
		doorWidth = (int) (doorLeft.getImage().getWidth() * 2);

		context.loadSound(soundRight);
		context.loadSound(soundError);
	}

	/**
	 * ACTION_DOWN swaps in the pressed image. ACTION_UP restores it and maps the button to tag 1
	 * (red), 2 (yellow) or 3 (white). Buttons are tested in that order, and only the first hit
	 * counts.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (Utils.isContainPoint(items.get(button_red), event.getX(), event.getY())) {
					items.get(button_red).setImage(R.drawable.level033_button_red_1_hd);
				} else if (Utils.isContainPoint(items.get(button_yellow), event.getX(), event.getY())) {
					items.get(button_yellow).setImage(R.drawable.level033_button_yellow_1_hd);
				} else if (Utils.isContainPoint(items.get(button_white), event.getX(), event.getY())) {
					items.get(button_white).setImage(R.drawable.level033_button_white_1_hd);
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				int tag = -1;
				if (Utils.isContainPoint(items.get(button_red), event.getX(), event.getY())) {
					items.get(button_red).setImage(R.drawable.level033_button_red_0_hd);
					tag = 1;
				} else if (Utils.isContainPoint(items.get(button_yellow), event.getX(), event.getY())) {
					items.get(button_yellow).setImage(R.drawable.level033_button_yellow_0_hd);
					tag = 2;
				} else if (Utils.isContainPoint(items.get(button_white), event.getX(), event.getY())) {
					items.get(button_white).setImage(R.drawable.level033_button_white_0_hd);
					tag = 3;
				}

				// Once step reaches 5, further presses are ignored.
				if (tag != -1) {
					if (step < 5) {
						checkTouch(tag);
					}
				}

				if (isVictory) {
					if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
			}
			invalidate();
		}
		return true;
	}

	/**
	 * Stops the icon poll, removes the icon item and starts the door slide immediately.
	 */
	@Override
	public void openTheDoor() {

		setOpen(true);// 门打开了
		isRun = false;
		items.remove(tagStr);
		handler.post(runnable);
	}

	/**
	 * On a matching press, step is raised first and lamp "light"+step is lit, so the third hit
	 * lights light3; then next shows a new icon and restarts the timer. On a miss, it plays the
	 * error sound and resets all progress.
	 */
	private void checkTouch(int tag) {
		if (step < 5) {

			if ((showIndex == 0 || showIndex == 1) && tag == 2) {
				context.playSound(soundRight);
				step++;
				items.get("light" + step).setImage(R.drawable.level033_light_1_hd);
				next();
			} else if ((showIndex == 4 || showIndex == 5) && tag == 3) {
				context.playSound(soundRight);
				step++;
				items.get("light" + step).setImage(R.drawable.level033_light_1_hd);
				next();
			} else if ((showIndex == 2 || showIndex == 3) && tag == 1) {
				context.playSound(soundRight);
				step++;
				items.get("light" + step).setImage(R.drawable.level033_light_1_hd);
				next();
			} else {
				context.playSound(soundError);
				resetLight();
			}
		}
		
		// Runs right after the fifth hit.
		if (step >= 5) {
			openTheDoor();
		}
	}

	/**
	 * Only lamps 1..step are lit, so only those are turned off.
	 */
	private void resetLight() {
		for (int i = 0; i < step; i++) {
			items.get("light" + (i + 1)).setImage(R.drawable.level033_light_0_hd);
		}
		step = 0;
	}

	/**
	 * Redraws until the index differs from the current one, so the same icon never appears twice
	 * in a row; each draw repeats the current icon with probability 1/6. It also restarts the
	 * timer.
	 */
	private void next() {
		int nextIndex;
		do {
			nextIndex = (int) (Math.random() * 6);
		} while (showIndex == nextIndex);

		showIndex = nextIndex;
		items.get(tagStr).setImage(colors[showIndex]);

		startTime = System.currentTimeMillis();
	}

	/**
	 * The first poll runs 500 ms after the level starts.
	 */
	@Override
	public void start() {
		handler.postDelayed(runnableRandom, 500);
		addProperty("level013_toolbar_hammer_hd");
	}

	/**
	 * Clearing isRun ends the icon poll at its next run.
	 */
	@Override
	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");

		isRun = false;
		context.removeSound(soundRight);
		context.removeSound(soundError);
	}
}
