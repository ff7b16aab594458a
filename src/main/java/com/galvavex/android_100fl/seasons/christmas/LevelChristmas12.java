/*
 * A four-digit combination lock drawn on a door. Each tap on a digit advances it, and the image is
 * swapped from a preloaded set. After a release with the digits reading 3-2-1-5, openTheDoor runs
 * a Handler loop that slides the door and digits left until the door clears its frame. At that
 * point isVictory hides the door and isSuccessFlag lets a tap on next finish the level.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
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

public class LevelChristmas12 extends LevelView {

	private final static String BACKGROUND = "background";// 背景
	private final static String NEXT = "next";
	private final static String DOORS = "doors";
	private final static String DOORSFRONT = "doorsfront";
	private final static String NUMBER1 = "number1";
	private final static String NUMBER2 = "number2";
	private final static String NUMBER3 = "number3";
	private final static String NUMBER4 = "number4";
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assetsPath = "level_s027/";
	private boolean isVictory = false;
	/**
	 * Image source for digits 1–9 by index; index 0 stays null because a digit's tag never returns
	 * to 0 once tapped.
	 */
	private DrawableBean[] numberDrawable = new DrawableBean[10];
	private DrawableBean drawableDoor;
	private boolean isSuccessFlag = false;
	private Handler myHandler = new Handler();
	private Paint paint = new Paint();
	/**
	 * Door image bounds; door and digits are clipped to it so they disappear as they slide left.
	 */
	private Rect doorRect;
	// 图片数字
	private DrawableBean drawablenumber1;
	private DrawableBean drawablenumber2;
	private DrawableBean drawablenumber3;
	private DrawableBean drawablenumber4;

	public LevelChristmas12(Main context) {
		super(context);
		items.put(BACKGROUND, new DrawableBean(context, 0, 0, assetsPath + "level_s012_bg" + JPG_SUFFIX, 5));
		items.put(NEXT, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 6));

		drawableDoor = new DrawableBean(context, 127, 217, assetsPath + "level_s012_door" + PNG_SUFFIX, 10);
		doorRect = new Rect();
		doorRect.left = (int) drawableDoor.getX();
		doorRect.top = (int) drawableDoor.getY();
		doorRect.right = (int) drawableDoor.getX() + drawableDoor.getImage().getWidth();
		doorRect.bottom = (int) drawableDoor.getY() + drawableDoor.getImage().getHeight();
		items.put(DOORS, drawableDoor);
		items.put(DOORSFRONT, new DrawableBean(context, 123, 210, assetsPath + "level_s012_door_front" + PNG_SUFFIX, 15));

		// 数字

		drawablenumber1 = new DrawableBean(context, 140, 365, assetsPath + "level_s012_num_0" + PNG_SUFFIX, 20);
		// The tag holds the digit shown; 0 means untouched and matches the num_0 image loaded
		// here.
		drawablenumber1.setTag(0);
		items.put(NUMBER1, drawablenumber1);

		drawablenumber2 = new DrawableBean(context, 236, 365, assetsPath + "level_s012_num_0" + PNG_SUFFIX, 20);
		drawablenumber2.setTag(0);
		items.put(NUMBER2, drawablenumber2);

		drawablenumber3 = new DrawableBean(context, 336, 365, assetsPath + "level_s012_num_0" + PNG_SUFFIX, 20);
		drawablenumber3.setTag(0);
		items.put(NUMBER3, drawablenumber3);

		drawablenumber4 = new DrawableBean(context, 432, 365, assetsPath + "level_s012_num_0" + PNG_SUFFIX, 20);
		drawablenumber4.setTag(0);
		items.put(NUMBER4, drawablenumber4);

		initNumberBitmap(context);

		items = Utils.mapSort(items);
	}

	private void initNumberBitmap(Main context) {
		for (int i = 1; i <= 9; i++) {
			// Only getImage is read from these beans, so their position and order are not used for
			// drawing.
			numberDrawable[i] = new DrawableBean(context, 230, 260, assetsPath + "level_s012_num_" + i + PNG_SUFFIX, 30);
		}

	}

	/**
	 * The next button is tested before the lock check, so it responds while context.isLock is set.
	 * The combination is checked on every release rather than on each tap.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isSuccessFlag) {
				if (Utils.isContainPoint(items.get(NEXT), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					isSuccessFlag = false;
				}
			}

			if (!context.isLock) {
				if (Utils.isContainPoint(items.get(NUMBER1), event.getX(), event.getY())) {
					changeNumber(1);
				} else if (Utils.isContainPoint(items.get(NUMBER2), event.getX(), event.getY())) {
					changeNumber(2);
				} else if (Utils.isContainPoint(items.get(NUMBER3), event.getX(), event.getY())) {
					changeNumber(3);
				} else if (Utils.isContainPoint(items.get(NUMBER4), event.getX(), event.getY())) {
					changeNumber(4);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!context.isLock) {
				if (items.get(NUMBER1).getTag() != 0 && items.get(NUMBER2).getTag() != 0 && items.get(NUMBER3).getTag() != 0 && items.get(NUMBER4).getTag() != 0) {
					// The nonzero test above is already implied by this exact match.
					if (items.get(NUMBER1).getTag() == 3 && items.get(NUMBER2).getTag() == 2 && items.get(NUMBER3).getTag() == 1 && items.get(NUMBER4).getTag() == 5) {
						openTheDoor();
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Builds the item key as "number" + num, so num must be 1–4 to match the NUMBER constants. Tag
	 * 9 becomes 10 and wraps to 1, and tag 0 becomes 1, so the cycle is 1..9.
	 */
	private void changeNumber(int num) {
		items.get("number" + num).setTag(items.get("number" + num).getTag() + 1);
		if (items.get("number" + num).getTag() > 9) {
			items.get("number" + num).setTag(1);
		}
		items.get("number" + num).setImage(numberDrawable[items.get("number" + num).getTag()].getImage());
		playbutton();
		invalidate();
	}

	/**
	 * Draws items in map order with anti-aliasing and bitmap filtering. The door is clipped to
	 * doorRect and hidden after victory. The digits are always clipped to doorRect, so they vanish
	 * as they slide past its left edge.
	 */
	protected void onDraw(Canvas canvas) {
		PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); // 抗锯齿
		canvas.setDrawFilter(pfd);
		if (items != null) {
			String key = null;
			DrawableBean val = null;
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				val = entry.getValue();
				if (val != null && val.getImage() != null) {
					key = entry.getKey();
					if (val.visiable) {
						if (key.equalsIgnoreCase(NEXT)) {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						} else if (key.equalsIgnoreCase(DOORS)) {
							if (!isVictory) {
								canvas.save();
								canvas.clipRect(doorRect);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
								canvas.restore();
							}
						} else if (key.equalsIgnoreCase(NUMBER1) || key.equalsIgnoreCase(NUMBER2) || key.equalsIgnoreCase(NUMBER3) || key.equalsIgnoreCase(NUMBER4)) {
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

	public void start() {
		super.addProperty("level013_toolbar_hammer_hd");
	}

	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");
	}

	private void playbutton() {
		context.playSound("button");
	}

	@Override
	public void openTheDoor() {
		// Posts the first step at once; later steps are spaced 40 ms apart.
		super.setOpen(true);
		myHandler.post(myRunnable);
	}

	Runnable myRunnable = new Runnable() {

		// Locks input and moves the door and all four digits by -Global.DOORMOVESTEP per step,
		// while the door's right edge is still at or right of doorRect.left. After that it sets
		// both victory flags instead of reposting.
		public void run() {
			context.isLock = true;
			if (items != null) {
				float x = items.get(DOORS).getX();
				if ((x + items.get(DOORS).getImage().getWidth()) >= doorRect.left) {
					items.get(DOORS).setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get(NUMBER1).setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get(NUMBER2).setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get(NUMBER3).setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get(NUMBER4).setMoveDistance(-Global.DOORMOVESTEP, 0);
					myHandler.postDelayed(this, 40);
				} else {
					isVictory = true;
					isSuccessFlag = true;
				}
				postInvalidate();
			}
		}
	};
}
