/*
 * Runs a level in which the door opens after the player taps it in bursts matching par: two taps,
 * then three, one and two. The first tap of a burst lights the door and schedules restorColor one
 * second later. Further taps during that second only raise count. restorColor compares the burst
 * with par[parIndex] and advances or restarts the sequence. A full match calls openTheDoor, which
 * adds the next arrow and starts the runnable that slides the left door away and finally sets
 * isVictory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level28 extends LevelView {

	private boolean isVictory = false;
	private static final String screenBackground = "screenBackground";
	private static final String arrow_next = "arrow_next";
	private Paint paint;
	private int doorWidth;
	/**
	 * isLight is true while a burst's one-second window is open.
	 */
	private boolean isLight = false;
	private int count = 0;
	private static final int[] par = { 2, 3, 1, 2 };
	private int parIndex = 0;
	private Handler handler = new Handler();
	/**
	 * A matching burst advances parIndex, and the fourth match opens the door and returns early. A
	 * mismatch restarts the sequence, but the failed burst is checked again against par[0]: for
	 * example, bursts of 2, 3, 2 fail at the third step, yet the last burst of 2 counts as a fresh
	 * first step, leaving parIndex at 1.
	 */
	Runnable restorColor = new Runnable() {
		@Override
		public void run() {
			isLight = false;
			if (check() && items != null) {
				parIndex++;
				if (parIndex == par.length) {
					openTheDoor();
					postInvalidate();
					return;
				}
			} else {
				parIndex = 0;
				if(check()){
					parIndex++;
				}
			}
			count = 0;
			if (items != null) {
				items.get("door_left").setImage(R.drawable.level028_door_0_hd);
			}
			
			postInvalidate();
		}
	};
	int moveWidth = 0;
	/**
	 * Slides only the left door left by DOORMOVESTEP per tick until it has moved past its own
	 * width, then sets isVictory.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items != null && moveWidth <= doorWidth) {
				items.get("door_left").setX(
						items.get("door_left").getX()
								- Global.DOORMOVESTEP);
				
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
			} else {
				isVictory = true;
			}
			postInvalidate();

		}
	};

	public Level28(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level028_bg_hd, 0));
		paint = new Paint();
		paint.setAntiAlias(true);
		DrawableBean leftDoor = new DrawableBean(context, 126, 218,
				R.drawable.level028_door_0_hd, 2);
		items.put("door_left", leftDoor);
		doorRect_left = new Rect();
		doorRect_left.left = (int) leftDoor.getX();
		doorRect_left.top = (int) leftDoor.getY();
		doorRect_left.right = (int) leftDoor.getX()
				+ leftDoor.getImage().getWidth();
		doorRect_left.bottom = (int) leftDoor.getY()
				+ leftDoor.getImage().getHeight();
		// The door travels its full image width, so it ends fully outside doorRect_left.
		doorWidth = leftDoor.getImage().getWidth();
		items = Utils.mapSort(items);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					// The door is drawn in a layer bounded by doorRect_left. A rectangle from the
					// frame's left edge to the door's current right edge is painted first, and
					// SRC_IN then keeps the door bitmap only where it overlaps that rectangle,
					// which hides the part that has slid out of the frame.
					if (key.equalsIgnoreCase("door_left")
							&& this.doorRect_left != null) {
						paint.setFilterBitmap(false);
						int sc = canvas.saveLayer(doorRect_left.left + 1,
								doorRect_left.top - 1, doorRect_left.right,
								doorRect_left.bottom, null,
								Canvas.ALL_SAVE_FLAG);
						canvas.drawRect(doorRect_left.left, doorRect_left.top,
								val.getX() + val.getImage().getWidth(),
								doorRect_left.bottom, paint);
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						paint.setXfermode(null);
						canvas.restoreToCount(sc);

					} else if (key.equalsIgnoreCase("door_right")
							&& this.doorRect_right != null) {
						paint.setFilterBitmap(false);
						int sc = canvas.saveLayer(doorRect_right.left,
								doorRect_right.top - 2, doorRect_right.right,
								doorRect_right.bottom, null,
								Canvas.ALL_SAVE_FLAG);
						canvas.drawRect(val.getX(), doorRect_right.top,
								doorRect_right.right, doorRect_right.bottom,
								paint);
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						paint.setXfermode(null);

						canvas.restoreToCount(sc);
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					}
				}
			}
		}
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		// The arrow is added and the map re-sorted so onDraw paints it in order.
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		items.put(
				arrow_next,
				new DrawableBean(context, 283, 345,
						R.drawable.level001_button_next_hd, 1));
		items.get("door_left").setImage(R.drawable.level028_door_0_hd);
		items = Utils.mapSort(items);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock)

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// isVictory is tested first, so items.get(arrow_next) is only checked once
				// openTheDoor has added the arrow.
				if (isVictory
						&& Utils.isContainPoint(items.get(arrow_next),
								event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}
				if (Utils.isContainPoint(items.get("door_left"),
						event.getX(), event.getY())) {
					if (isLight == false) {
						isLight = true;
						items.get("door_left").setImage(
								R.drawable.level028_door_1_hd);
						invalidate();
						count++;
						// The window is fixed at one second after the first tap of the burst.
						handler.postAtTime(restorColor,
								(long) (SystemClock.uptimeMillis() + 1000.0F));
					} else {
						count++;
					}
					return true;
				}
			}
		return super.onTouchEvent(event);
	}

	/**
	 * Returns whether the burst count equals par[parIndex]. An index past the end wraps to zero
	 * and reports no match.
	 */
	private boolean check() {
		boolean r = false;
		if (parIndex > par.length - 1) {
			parIndex = 0;
		} else {
			if (count == par[parIndex]) {
				r = true;
			}
		}
		return r;
	}

	@Override
	public void destroy() {
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");

	}

	@Override
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");

	}
}
