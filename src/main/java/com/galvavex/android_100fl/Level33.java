/*
 * Runs a reaction puzzle where a picture index is shown and the player must release the matching
 * coloured button five times in a row to light five lamps: yellow matches indices 0–1, red 2–3 and
 * white 4–5. onTouchEvent swaps button images on press and release and passes the released button
 * to checkTouch. checkTouch either advances step and calls next to pick a new picture, or clears
 * the streak. runnableRandom polls every 100 ms and, if the player is too slow, resets the lamps
 * and changes the picture; the allowed time shrinks as step grows. After the fifth hit the tag is
 * removed and runnable slides the doors apart, after which tapping the arrow finishes the level.
 */
package com.galvavex.android_100fl;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

// 33、Press in correct order
public class Level33 extends LevelView {

	/**
	 * Set only by the door animation once it has finished, so the next arrow ignores taps until
	 * the doors are open.
	 */
	private boolean isVictory = false;
	float angle = 0;
	private static final String arrow_next = "arrow_next";
	private static final String bg = "bg";

	private static final String button_red = "button_red";
	private static final String button_yellow = "button_yellow";
	private static final String button_white = "button_white";
	private static final String tagStr = "tag";
	private static final String soundRight = "level_33_right";
	private static final String soundError = "level_33_error";
//香蕉(黄色)，梨（绿色），樱桃（红色），火（红色），云（白色），雪（白色）
	private static Integer[] colors = { R.drawable.level033_banana_hd,
		R.drawable.level033_pear_hd, R.drawable.level033_cherry_hd,
		R.drawable.level033_fire_hd, R.drawable.level033_cloud_hd,
		R.drawable.level033_snow_hd };

	public Level33(Main _context) {
		super(_context);

		paint.setAntiAlias(true);
		this.items.put(arrow_next, new DrawableBean(_context, 283, 345, R.drawable.level001_button_next_hd, 9));
		this.items.put(bg, new DrawableBean(_context, 0, 0, R.drawable.level033_bg_hd, 0));

		// The lamps are looked up later as "light"+n with n from 1 to 5, so these keys must keep
		// that form.
		this.items.put("light1", new DrawableBean(_context, 158, 147, R.drawable.level033_light_0_hd, 10));
		this.items.put("light2", new DrawableBean(_context, 218, 147, R.drawable.level033_light_0_hd, 10));
		this.items.put("light3", new DrawableBean(_context, 278, 147, R.drawable.level033_light_0_hd, 10));
		this.items.put("light4", new DrawableBean(_context, 338, 147, R.drawable.level033_light_0_hd, 10));
		this.items.put("light5", new DrawableBean(_context, 398, 147, R.drawable.level033_light_0_hd, 10));

		this.items.put(button_red, new DrawableBean(_context, 439, 604, R.drawable.level033_button_red_0_hd, 30));
		this.items.put(button_yellow, new DrawableBean(_context, 257, 604, R.drawable.level033_button_yellow_0_hd, 30));
		this.items.put(button_white, new DrawableBean(_context, 73, 604, R.drawable.level033_button_white_0_hd, 30));
		// Starts on the first picture, matching the initial showIndex of 0.
		this.items.put(tagStr, new DrawableBean(_context, 210, 290, R.drawable.level033_banana_hd, 30));

		//门
		DrawableBean vb = new DrawableBean(_context, 128, 218, R.drawable.level033_door_left_hd, 10);
		this.items.put("door_left", vb);
		this.doorRect_left = new Rect();
		// The door bounds come from each image's size at its starting position; the doors move
		// later, but these rectangles are not updated.
		this.doorRect_left.left = (int) vb.getX();
		this.doorRect_left.top = (int) vb.getY();
		this.doorRect_left.right = (int) vb.getX() + vb.getImage().getWidth();
		this.doorRect_left.bottom = (int) vb.getY() + vb.getImage().getHeight();
		//门
		vb = new DrawableBean(_context, 322, 218, R.drawable.level033_door_right_hd, 10);
		this.items.put("door_right", vb);
		this.doorRect_right = new Rect();
		this.doorRect_right.left = (int) vb.getX();
		this.doorRect_right.top = (int) vb.getY();
		this.doorRect_right.right = (int) vb.getX() + vb.getImage().getWidth();
		this.doorRect_right.bottom = (int) vb.getY() + vb.getImage().getHeight();

		// Every item is added before this reassignment, and all later lookups go through the
		// returned map.
		this.items = Utils.mapSort(items);

		// The animation stops once moveWidth passes this value, so each door travels a little more
		// than twice its own width.
		this.doorWidth = items.get("door_left").getImage().getWidth() * 2;
		_context.loadSound(soundRight);
		_context.loadSound(soundError);
	}

	/**
	 * Count of correct presses in the current streak, from 0 to 5; it also names the last lit
	 * lamp.
	 */
	int step = 0;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			// A press only swaps in the pressed image; the answer is judged on release.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 按钮
				if (Utils.isContainPoint(this.items.get(button_red),
						event.getX(), event.getY())) {
					this.items.get(button_red).setImage(
							R.drawable.level033_button_red_1_hd);
				} else if (Utils.isContainPoint(this.items.get(button_yellow),
						event.getX(), event.getY())) {
					this.items.get(button_yellow).setImage(
							R.drawable.level033_button_yellow_1_hd);
				} else if (Utils.isContainPoint(this.items.get(button_white),
						event.getX(), event.getY())) {
					this.items.get(button_white).setImage(
							R.drawable.level033_button_white_1_hd);
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A release outside all three buttons leaves _value at -1, so no answer is judged.
				int _value = -1;// 1red 2yellow 3white
				// 按钮
				if (Utils.isContainPoint(this.items.get(button_red),
						event.getX(), event.getY())) {
					this.items.get(button_red).setImage(
							R.drawable.level033_button_red_0_hd);
					_value = 1;
				} else if (Utils.isContainPoint(this.items.get(button_yellow),
						event.getX(), event.getY())) {
					this.items.get(button_yellow).setImage(
						R.drawable.level033_button_yellow_0_hd);
					_value = 2;
				} else if (Utils.isContainPoint(this.items.get(button_white),
						event.getX(), event.getY())) {
					this.items.get(button_white).setImage(
							R.drawable.level033_button_white_0_hd);
					_value = 3;
				}
				// Once five hits are reached, further button releases are ignored.
				if (_value != -1&&step<5) {
					checkTouch(_value);
				}

				if (isVictory&&Utils.isContainPoint(this.items.get(arrow_next),
						event.getX(), event.getY())) {
					context.playSound("victory");
					victory();
				}
			}

			invalidate();
		}

		return true;
	}
	int showIndex = 0;
	boolean isRun = true;
	/**
	 * Judges a button against the picture now shown. For example, with showIndex 3 a red release
	 * (1) is right: it lights lamp number step and shows a new picture. A yellow or white release
	 * is wrong and clears all lamps, but keeps the same picture and does not restart the timeout
	 * clock.
	 */
	private void checkTouch(int index) {

		if (step<5)
		{
			if (((showIndex == 0||showIndex == 1)&&index == 2)
					||((showIndex == 4||showIndex == 5)&&index == 3)
					||((showIndex == 2||showIndex == 3)&&index == 1)){
				context.playSound(soundRight);
				step++;
				// step is incremented first, so the lamp keys run from light1 to light5.
				items.get("light"+step).setImage(R.drawable.level033_light_1_hd);

				// next also restarts the timeout clock, giving a full window for the new picture.
				next();
			}else{
				context.playSound(soundError);
				resetLight();
			}

		}
		// Checked after judging, so the fifth correct hit stops the timeout loop at once, hides
		// the picture and starts the door animation.
		if (step>=5)
		{
			isRun = false;
			this.items.remove(tagStr);
			handler.post(runnable);
		}
	}
	//重置灯
	private void resetLight()
	{
		// Only lamps 1 to step are lit, so only those are switched back.
		for (int i = 0; i < step; i++) {
			items.get("light"+(i+1)).setImage(R.drawable.level033_light_0_hd);
		}
		step = 0;
	}
	long startTime;
	/**
	 * Timeout loop started by start(), which reschedules itself every 100 ms while isRun holds.
	 * The limit is 1600 - step*200 ms: 1600 ms with no lamps lit, down to 800 ms with four.
	 * Running out clears the streak and shows a new picture. startTime is 0 until next first runs,
	 * so the first tick normally swaps the picture at once.
	 */
	Runnable runnableRandom = new Runnable() {

		@Override
		public void run() {
			if (isRun)
			{
				long l = System.currentTimeMillis();
				if (l-startTime>=1600-step*200)
				{
					startTime = l;
					resetLight();
					next();
				}
				handler.postDelayed(this, 100L);
				postInvalidate();
			}
		}
	};

	/**
	 * Picks a random index from 0 to 5 that differs from the current one, so the same picture
	 * never shows twice in a row, then restarts the timeout clock.
	 */
	private void next()
	{
		int index = 0;
		do {
			index = (int)(Math.random()*6);
		} while (showIndex == index);
		showIndex = index;

		items.get(tagStr).setImage(colors[showIndex]);
		startTime = System.currentTimeMillis();
	}

	// 动画
	int moveWidth = 0;
	private int doorWidth ;
	Handler handler = new Handler();
	/**
	 * Each tick moves the left door left and the right door right by DOORMOVESTEP and repeats
	 * after THREADSLEEPTIME until moveWidth exceeds doorWidth; the final tick sets isVictory
	 * instead of rescheduling.
	 */
	Runnable runnable = new Runnable() {

		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(
							items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(
							items.get("door_right").getX() + Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};
	private Paint paint = new Paint();
	Matrix matrix = new Matrix();

	@Override
	void start() {
		// Delayed start of the timeout loop; without it the picture never changes on timeout.
		handler.postDelayed(runnableRandom, 500L);
		context.showPropertys("level013_toolbar_hammer_hd");
	}

	@Override
	void destroy() {
		// Stops runnableRandom from rescheduling itself on its next tick.
		isRun = false;
		context.removeSound(soundRight);
		context.removeSound(soundError);
	}
}
