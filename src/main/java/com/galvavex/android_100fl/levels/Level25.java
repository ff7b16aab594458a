/*
 * A puzzle level where four vertical slide switches must be dragged into a set arrangement, while
 * four buttons only play sounds. Touch down selects a switch, a move drags it with its y clamped
 * between TOP and BOTTOM, and touch up clears the selection and tests the arrangement. On a match,
 * openTheDoor turns the horn green, removes the switches, adds a next arrow and starts a Handler
 * loop that slides the doors apart step by step. Once the doors are open, isVictory lets a tap on
 * the arrow finish the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level25 extends LevelView {

	private final static String screenBackground = "screenBackground";

	private final static int SIZE = 4;

	private final static String arrow_next = "arrow_next";

	private static final String horn = "horn";

	private final static String[] buttons = {
			"button0",
			"button1",
			"button2",
			"button3"
	};

	private final static String[] slideSwitchs = {
			"slideSwitch0",
			"slideSwitch1",
			"slideSwitch2",
			"slideSwitch3"
	};

	private final static String[] buttonSounds = {
			"sf07a_level_25",
			"sf07d_level_25",
			"sf07c_level_25",
			"sf07b_level_25"
	};

	/**
	 * Switch y limits scaled by Global.zoomRate; ACTION_MOVE clamps to exactly these values, so
	 * check() can compare the end positions with ==.
	 */
	private final static float TOP = 182.25f * Global.zoomRate;
	private final static float BOTTOM = 348.75f * Global.zoomRate;

	private boolean isVictory = false;
	/**
	 * Stops openTheDoor from running again on later touch-up events; isVictory is set only by the
	 * door runnable.
	 */
	private boolean isMatch = false;

	/**
	 * Index into slideSwitchs of the switch being dragged, or -1 when none is held.
	 */
	private int currentIndex = -1;

	public Level25(Main context) {
		super(context);

		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level025_bg_hd, 0));

		DrawableBean doorLeft = new DrawableBean(context, 128, 218, R.drawable.level025_door_left_hd, 2);
		items.put("door_left", doorLeft);
		// Door bounds come from each image's position plus its bitmap width and height.
		doorRect_left = new Rect();
		doorRect_left.left	 = (int) doorLeft.getX();
		doorRect_left.top 	 = (int) doorLeft.getY();
		doorRect_left.right  = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 322, 218, R.drawable.level025_door_right_hd, 2);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left	  = (int) doorRight.getX();
		doorRect_right.top 	  = (int) doorRight.getY();
		doorRect_right.right  = (int) doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();

		// Caps how far the runnable slides the doors.
		doorWidth = doorRight.getImage().getWidth();
		items.put(horn, new DrawableBean(context, 282, 153, R.drawable.level025_light_grey_hd, 3));

		items.put(buttons[0], new DrawableBean(context, 140, 625, R.drawable.level025_button_hd, 3));
		items.put(buttons[1], new DrawableBean(context, 208, 565, R.drawable.level025_button_hd, 3));
		items.put(buttons[2], new DrawableBean(context, 342, 585, R.drawable.level025_button_hd, 3));
		items.put(buttons[3], new DrawableBean(context, 408, 605, R.drawable.level025_button_hd, 3));

		items.put(slideSwitchs[0], new DrawableBean(context, 162, 357, R.drawable.level025_slideswitch_hd, 3));
		items.put(slideSwitchs[1], new DrawableBean(context, 230, 357, R.drawable.level025_slideswitch_hd, 3));
		items.put(slideSwitchs[2], new DrawableBean(context, 366, 357, R.drawable.level025_slideswitch_hd, 3));
		items.put(slideSwitchs[3], new DrawableBean(context, 433, 357, R.drawable.level025_slideswitch_hd, 3));

		items = Utils.mapSort(items);

		for (String button : buttonSounds)
			context.loadSound(button);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the context is locked, every touch goes straight to the superclass.
		if (context.isLock) return super.onTouchEvent(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// arrow_next is only added in openTheDoor, and isVictory turns true only after
				// that, so testing isVictory first guards the lookup.
				if(isVictory && Utils.isContainPoint(items.get(Level25.arrow_next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}

				// Buttons are tested before switches, so an overlapping touch plays a sound and
				// never starts a drag.
				for(int i = 0;i < SIZE; i++) {
					if(Utils.isContainPoint(items.get(buttons[i]), event.getX(), event.getY())) {
						context.playSound(buttonSounds[i]);
						return true;
					}
				}

				for(int i = 0;i < SIZE; i++) {
					if(Utils.isContainPoint(items.get(slideSwitchs[i]), event.getX(), event.getY())){
						currentIndex = i;
						return true;
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				// The arrangement is checked on every touch-up, even if no switch was dragged.
				currentIndex = -1;
				if(!isVictory && !isMatch && check()) {
					isMatch = true;
					openTheDoor();
					invalidate();
					return true;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if(currentIndex != -1) {
					float y = event.getY();
					if (y <= TOP) {
						y = TOP;
					} else if (y >= BOTTOM) {
						y = BOTTOM;
					}

					// The switch's y follows the finger directly; with zoomRate 1, a touch at y
					// 100 sets it to 182.25.
					items.get(slideSwitchs[currentIndex]).setY(y);
					invalidate();
					return true;
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		// The runnable re-posts itself until the doors are fully open.
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 2));
		// The switches are dropped from items after the match; check() is not called again because
		// isMatch is now true.
		for (String ss : slideSwitchs)
			items.remove(ss);

		items.get(horn).setImage(R.drawable.level025_light_green_hd);
		items = Utils.mapSort(items);
	}

	// Solved when switch 0 is at the bottom, switch 1 at the top, and
	// switches 2 and 3 are strictly in between with switch 2 above switch 3.
	private boolean check() {
		boolean flag = false;
		if(items != null) {
			float s0 = items.get(slideSwitchs[0]).getY();
			float s1 = items.get(slideSwitchs[1]).getY();
			float s2 = items.get(slideSwitchs[2]).getY();
			float s3 = items.get(slideSwitchs[3]).getY();

			// With zoomRate 1: s0 348.75, s1 182.25, s2 250, s3 300 passes; s3 at 348.75 fails,
			// since both middle switches must be strictly inside the range.
			flag = s0 == BOTTOM && s1 == TOP
				&& s2 > TOP && s2 < BOTTOM && s2 < s3
				&& s3 > TOP && s3 < BOTTOM;
		}
		return flag;
	}

	@Override
	public void destroy() {
		// Removes the two toolbar properties that start() adds.
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");

		for (String button : buttonSounds)
			context.removeSound(button);
	}

	private int doorWidth;
	/**
	 * Total distance each door has moved so far.
	 */
	int moveWidth = 0;
	Handler handler = new Handler();

	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if(items != null) {
				// Moves while moveWidth <= doorWidth; with doorWidth 100 and step 10 that is 11
				// steps, and the next run sets isVictory.
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
				// Requests a redraw on every tick, including the final one that sets isVictory.
				postInvalidate();
			}
		}
	};

	@Override
	public void start() {
		super.addProperty("level013_toolbar_hammer_hd");
		super.addProperty("level016_toolbar_screwdriver_hd");
	}
}
