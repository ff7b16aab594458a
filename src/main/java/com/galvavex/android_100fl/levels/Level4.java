/*
 * Opens a two-panel door when two fingers that start on the door area each slide at least
 * scorllWidth horizontally. openTheDoor then starts runnable, which moves the panels apart tick by
 * tick and finally sets isVictory. After that, lifting a finger over the next arrow finishes the
 * level. x1 and x2 keep the two pointers' starting X between move events and are cleared on
 * ACTION_UP.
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

public class Level4 extends LevelView {
	public static final String bg = "bg";
	public static final String arrow_next = "arrow_next";
	private boolean isMove = false;
	private boolean isVictory = false;

	int x1 = -1;
	int x2 = -1;

	/**
	 * Minimum horizontal travel for each finger, scaled by the screen zoom; for example, a
	 * zoomRate of 1.5 gives 30.
	 */
	float scorllWidth = 20.0f * Global.zoomRate;
	/**
	 * Set when opening starts, so the gesture cannot call openTheDoor again.
	 */
	boolean isReady = false;

	public Level4(Main context) {
		super(context);
		DrawableBean ibNext = new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9);
		items.put(arrow_next, ibNext);

		DrawableBean bg01 = new DrawableBean(context, 0, 0, R.drawable.level004_bg_hd, 0);
		items.put(bg, bg01);

		DrawableBean doorLeft = new DrawableBean(context, 129, 218, R.drawable.level004_door_left_hd, 10);
		items.put("door_left", doorLeft);

		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 320, 218, R.drawable.level004_door_right_hd,
				10);
		items.put("door_right", doorRight);

		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();

		// The panels travel the right panel's width plus 20 before the level counts as won.
		doorWidth = doorRight.getImage().getWidth() + 20;
		items = Utils.mapSort(items);
		// Gesture area from the left panel's top-left corner to the right panel's right edge,
		// using the left panel's bottom.
		door = new Rect();

		door.left = doorRect_left.left;
		door.top = doorRect_left.top;
		door.right = doorRect_right.right;
		door.bottom = doorRect_left.bottom;
	}

	private int doorWidth;

	@Override
	public void start() {
	}

	Handler handler = new Handler();

	@Override
	public void openTheDoor() {
		super.setOpen(true);
		isReady = true;
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);

	}

	private Rect door;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {

					if (!isVictory) {

						// Two fingers swiping apart over the door open it
						if (event.getPointerCount() > 1) {

							// The first two-finger move only records the starting X of pointers 0
							// and 1.
							if (x1 == -1 || x2 == -1) {
								x1 = (int) event.getX(0);
								x2 = (int) event.getX(1);
							} else {
								// The starting X is tested with each pointer's current Y. Travel
								// is an absolute distance, so moving either left or right counts.
								if (door.contains(x1, (int) event.getY(0)) && door.contains(x2, (int) event.getY(1))
										&& !isReady) {
									if (Math.abs(event.getX(0) - x1) >= scorllWidth
											&& Math.abs(event.getX(1) - x2) >= scorllWidth) {

										openTheDoor();

									}
								}
							}
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// With several fingers down, an earlier lift reports ACTION_POINTER_UP, so the
					// start positions reset only when the last finger lifts.
					x1 = -1;
					x2 = -1;

					// The arrow works only after runnable has finished and set isVictory.
					if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
						if (isVictory) {
							context.playSound("victory");
							super.victory();
						}
					}
				}

			}
		}

		return true;
	}

	@Override
	public void destroy() {
	}

	int moveWidth = 0;
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				// Both panels move outward by DOORMOVESTEP per tick while the total travel is at
				// most doorWidth.
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {

					isVictory = true;
				}
				postInvalidate();
			}
		}
	};

}
