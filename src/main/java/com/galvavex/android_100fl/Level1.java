/*
 * Game level view with a background, a green button and two doors. Tapping the green button posts
 * a Handler runnable that slides the doors apart step by step and adds a "next" arrow; once the
 * doors have moved their full width, isVictory is set. A tap on the arrow after that plays the
 * victory sound and calls the superclass victory.
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

public class Level1 extends LevelView {

	private static final String arrow_next = "arrow_next";
	private static final String arrow_up = "arrow_up";
	private static final String screenBackground = "screenBackground";

	/**
	 * Set only by the runnable once the door animation has run past doorWidth.
	 */
	private boolean isVictory = false;

	/**
	 * Total distance moved so far, in the same units as Global.DOORMOVESTEP.
	 */
	int moveWidth = 0;

	private int doorWidth;

	Handler handler = new Handler();

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Each tick adds one step and, while the total is at most doorWidth, moves the doors
			// and schedules itself again. With a width of 100 and a step of 10, ten ticks move
			// each door 100 and the eleventh sets isVictory.
			if (items != null) {
				moveWidth += Global.DOORMOVESTEP;
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
				}
			}

		}
	};

	public Level1(Main context) {

		super(context);

		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level001_bg_hd, 0));

		// Green button
		items.put(arrow_up, new DrawableBean(context, 557, 325, R.drawable.level001_button_green_hd, 3));

		// Door-Left
		DrawableBean doorLeft = new DrawableBean(context, 127, 218, R.drawable.level001_door_left_hd, 2);
		items.put("door_left", doorLeft);
		// The door rectangles are built from the start positions and image sizes; the animation
		// moves the beans but not these rectangles.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		// Door-Right
		DrawableBean doorRight = new DrawableBean(context, 320, 218, R.drawable.level001_door_right_hd, 2);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();

		// Each door slides by the right door's image width.
		doorWidth = doorRight.getImage().getWidth();

		// items is replaced by the result of Utils.mapSort once all entries are in; the same is
		// done after arrow_next is added.
		items = Utils.mapSort(items);

	}

	@Override
	void start() {

	}

	@Override
	void destroy() {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the context is locked, touches go to the superclass and the level ignores them.
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if (!isVictory) {
				if (Utils.isContainPoint(items.get(arrow_up), event.getX(), event.getY())) {

					// Starting the animation and adding arrow_next happen together, so arrow_next
					// exists before isVictory can become true.
					handler.postDelayed(runnable, Global.THREADSLEEPTIME);

					items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd,
							1));
					items = Utils.mapSort(items);
				}
			}
			// A separate check rather than an else: it only matches after the runnable has
			// finished.
			if (isVictory) {
				if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}
			}
			// ACTION_DOWN is always consumed; all other actions go to the superclass.
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
