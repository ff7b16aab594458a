/*
 * Runs a grid puzzle: the player drags across a 4-by-5 grid of gray squares, and each set of four
 * squares touched in one gesture is sorted and compared, as index gaps, against five shape
 * patterns, and each pattern colors its squares once. onTouchEvent drives the flow and shares the
 * moveAction, moveindex, shape and order state with the helper methods. Lifting the finger turns
 * uncolored picks gray again, and releasing on the button resets the whole grid. When all five
 * patterns are found, openTheDoor starts the runnable, which slides the squares left inside the
 * clipped door area until the next button can be pressed.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level118 extends LevelView {
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "annex/level18/";

	private static final String next = "next";
	private static final String buttom = "buttom";
	private static final String str_doll = "dool";
	private static final String str_door_front = "door_front";
	/**
	 * Turns true only after the slide animation ends, and enables the next button.
	 */
	private boolean isVictory = false;
	private DrawableBean button;
	/**
	 * Indices of the squares picked in the current gesture, -1 when unused; sorted after the
	 * fourth pick so gaps are measured in ascending order.
	 */
	private int[] moveAction = { -1, -1, -1, -1 };
	/**
	 * One flag per shape pattern, true until that pattern has been found; the puzzle is solved
	 * when all five are false.
	 */
	private boolean[] shape = { true, true, true, true, true };
	private int moveindex = 0;
	private boolean ismove = false;
	private boolean isjudge = true;
	/**
	 * Stays true while the grid accepts input, and is cleared once all shapes are found.
	 */
	private boolean isvictory = true;
	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				// Steps 9 pixels every 30 ms while moveWidth is at most the door width; for a
				// 380-pixel-wide door that is 43 steps (moveWidth 0 through 378) before isVictory
				// is set.
				if (moveWidth <= doorRect.width()) {
					for (int i = 0; i < 20; i++) {
						items.get(str_doll + i).setX(items.get(str_doll + i).getX() - 9);
					}
					handler.postDelayed(this, 30);
					moveWidth += 9;
				} else {
					isVictory = true;
				}
				// Cleared on each tick, so touch input is unlocked from the first animation step
				// onward.
				context.isLock = false;
			}
			postInvalidate();
		}
	};
	private Rect doorRect;

	public Level118(Main context) {
		super(context);
		items.put(assertDec, new DrawableBean(context, 0, 0, assertDec + "level118_bg" + JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 10));
		button = new DrawableBean(context, 260, 680, assertDec + "level118_button.png", 11);
		items.put(buttom, button);
		int tempx = 130;
		int tempy = 219;
		int index = 0;
		// Builds keys dool0 to dool19 row by row, so a square's tag is row*5+column; for example
		// row 2, column 3 gives tag 13 at (358, 395).
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 5; j++) {
				DrawableBean db = new DrawableBean(context, tempx, tempy, assertDec
						+ "level118_square_gray.png", 15);
				db.setTag(index);
				items.put(str_doll + index, db);
				index++;
				tempx += 76;
			}
			tempx = 130;
			tempy += 88;
		}
		items.put(str_door_front, new DrawableBean(context, 120, 210, assertDec
				+ "level118_door_front" + PNG_SUFFIX, 30));
		// The door image bounds serve as the clip rectangle in onDraw and as the slide distance in
		// the runnable.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door_front).getX();
		doorRect.top = (int) items.get(str_door_front).getY();
		doorRect.right = doorRect.left + items.get(str_door_front).getImage().getWidth();
		doorRect.bottom = doorRect.top + items.get(str_door_front).getImage().getHeight();
		items = Utils.mapSort(items);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						if (key.equalsIgnoreCase(next)) {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						} else if (key.equalsIgnoreCase("dool0") || key.equalsIgnoreCase("dool1")
								|| key.equalsIgnoreCase("dool2") || key.equalsIgnoreCase("dool3")
								|| key.equalsIgnoreCase("dool4") || key.equalsIgnoreCase("dool5")
								|| key.equalsIgnoreCase("dool6") || key.equalsIgnoreCase("dool7")
								|| key.equalsIgnoreCase("dool8") || key.equalsIgnoreCase("dool9")
								|| key.equalsIgnoreCase("dool10") || key.equalsIgnoreCase("dool11")
								|| key.equalsIgnoreCase("dool12") || key.equalsIgnoreCase("dool13")
								|| key.equalsIgnoreCase("dool14") || key.equalsIgnoreCase("dool15")
								|| key.equalsIgnoreCase("dool16") || key.equalsIgnoreCase("dool17")
								|| key.equalsIgnoreCase("dool18") || key.equalsIgnoreCase("dool19")) {
							// squares are only visible inside the door area while it slides open
							canvas.save();
							canvas.clipRect(doorRect);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
							canvas.restore();
						} else {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The next button only responds after the slide animation has set isVictory.
				if (isVictory) {
					if (Utils.isContainPoint(items.get(next), event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
				// Shows the pressed button image while the puzzle is unsolved; the release branch
				// swaps it back.
				if (isvictory&&Utils.isContainPoint(items.get(buttom), event.getX(), event.getY())) {
					items.get(buttom).setImageAssets(assertDec + "level118_button_1.png");
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isvictory) {
					if (Utils.isContainPoint(items.get(buttom), event.getX(), event.getY())) {
						items.get(buttom).setImageAssets(assertDec + "level118_button.png");
						// Resets all squares and shape flags and refills moveAction with -1, so
						// the restoryButton call below has nothing to revert and the count below
						// finds no solved shapes, which keeps a reset from opening the door.
						restoryPage();
						invalidate();
					} else {
						items.get(buttom).setImageAssets(assertDec + "level118_button.png");
						invalidate();
					}
					isjudge = true;
					// Squares picked but not turned into a shape go gray again, and the pick
					// counter restarts for the next gesture.
					if (ismove) {
						ismove = false;
						moveindex = 0;
						restoryButton();
						invalidate();
					}
					int vicotrynumber = 0;
					for (int i = 0; i < shape.length; i++) {
						if (shape[i] == false) {
							vicotrynumber++;
						}
					}
					if (vicotrynumber == 5) {
						openTheDoor();
						isvictory = false;
						context.isLock = true;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (isvictory) {
					for (int i = 0; i < 20; i++) {
						if (Utils.isContainPoint(items.get(str_doll + i), event.getX(), event.getY())
								&& moveindex < 4) {
							// Only gray squares (order 15) can be picked, so passing over a white
							// or colored square again does not record it twice.
							if (items.get(str_doll + i).getOrder() == 15) {
								items.get(str_doll + i).setImageAssets(
										assertDec + "level118_square_white.png");
								items.get(str_doll + i).setOrder(16);
								moveAction[moveindex] = items.get(str_doll + i).getTag();
								moveindex++;
								ismove = true;
								invalidate();
							}
						}
					}
					// isjudge makes the check run once per gesture, since further move events keep
					// moveindex at 4 until the finger lifts.
					if (moveindex == 4 && isjudge) {
						isjudge = false;
						// Sorting makes the result independent of drag order: picks 6, 1, 0, 5
						// become 0, 1, 5, 6.
						bubbleSort(moveAction);
						String str = judgearr(moveAction);
						// Four in a row gives gaps 1,1,1 (for example 0,1,2,3) and four in a
						// column gives 5,5,5 (0,5,10,15).
						if (str.equals("111") || str.equals("555")) {
							if (shape[0]) {
								shape[0] = false;
								changeColor("level118_square_red.png");
							}
						} else if (str.length() > 0 && Math.abs(moveAction[0] - moveAction[1]) == 1
								&& Math.abs(moveAction[0] - moveAction[2]) == 5
								&& Math.abs(moveAction[2] - moveAction[3]) == 1
								&& Math.abs(moveAction[1] - moveAction[3]) == 5) {
							// A 2-by-2 block such as 0,1,5,6 gives gaps 1,4,1 and passes these
							// four distance checks; the non-empty string rules out a pair that
							// wraps across rows.
							if (shape[1]) {
								shape[1] = false;
								changeColor("level118_square_purple.png");
							}
						} else if (str.equals("131") || str.equals("515")) {
							// Reached for gaps 1,3,1 (for example 1,2,5,6) or 5,1,5 (0,5,6,11).
							if (shape[2]) {
								shape[2] = false;
								changeColor("level118_square_green.png");
							}
						} else if (str.equals("145") || str.equals("511") || str.equals("541")
								|| str.equals("115")) {
							// Reached for, among others, 0,1,5,10 with gaps 1,4,5.
							if (shape[3]) {
								shape[3] = false;
								changeColor("level118_square_orange.png");
							}
						} else if (str.equals("155") || str.equals("113") || str.equals("551")
								|| str.equals("311")) {
							// Reached for, among others, 0,1,6,11 with gaps 1,5,5.
							if (shape[4]) {
								shape[4] = false;
								changeColor("level118_square_yellow.png");
							}
						}
						invalidate();
					}
				}
				break;
			default:
				break;
			}
		}
		// Always consumes the event, including while the touch lock is set.
		return true;
	}

	/**
	 * Concatenates the three gaps. A gap of 10 or more yields a longer string that matches no
	 * shape code. A gap of 1 that crosses a row yields an empty string.
	 */
	private String judgearr(int[] arr) {
		for (int i = 0; i < arr.length - 1; i++) {
			// Tags whose integer division by 5 differs lie in different rows, so a gap of 1 such
			// as 4 and 5 is not a pair of grid neighbors.
			if (arr[i + 1] - arr[i] == 1 && arr[i] / 5 != arr[i + 1] / 5) {
				return "";
			}
		}
		String str = "";
		str += Math.abs(arr[0] - arr[1]);
		str += Math.abs(arr[1] - arr[2]);
		str += Math.abs(arr[2] - arr[3]);
		return str;
	}

	private void changeColor(String str) {
		for (int i = 0; i < moveAction.length; i++) {
			// Order 17 marks a square as part of a found shape, so onTouchEvent can no longer pick
			// it and restoryButton won't revert it.
			if (items.get(str_doll + moveAction[i]).getOrder() != 17) {
				items.get(str_doll + moveAction[i]).setImageAssets(assertDec + str);
				items.get(str_doll + moveAction[i]).setOrder(17);
			}
		}
	}

	private void restoryButton() {
		for (int i = 0; i < moveAction.length; i++) {
			// Skips unused slots, which are -1 after restoryPage or before the first gesture; only
			// white picks (order 16) are turned gray again.
			if (moveAction[i] != -1) {
				if (items.get(str_doll + moveAction[i]).getOrder() == 16) {
					items.get(str_doll + moveAction[i]).setImageAssets(
							assertDec + "level118_square_gray.png");
					items.get(str_doll + moveAction[i]).setOrder(15);
				}
			}
		}
	}

	private void restoryPage() {
		for (int i = 0; i < 20; i++) {
			items.get(str_doll + i).setImageAssets(assertDec + "level118_square_gray.png");
			items.get(str_doll + i).setOrder(15);
		}
		moveAction = new int[] { -1, -1, -1, -1 };
		shape = new boolean[] { true, true, true, true, true };
	}

	/**
	 * Sorts in place by swapping each later smaller value forward, and returns the same array.
	 */
	public static int[] bubbleSort(int[] args) {
		for (int i = 0; i < args.length - 1; i++) {
			for (int j = i + 1; j < args.length; j++) {
				if (args[i] > args[j]) {
					int temp = args[i];
					args[i] = args[j];
					args[j] = temp;
				}
			}
		}
		return args;
	}

	@Override
	public void start() {
		// Adds three toolbar items, the same ones destroy removes.
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		// The runnable reschedules itself every 30 ms until the slide finishes.
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
	}
}
