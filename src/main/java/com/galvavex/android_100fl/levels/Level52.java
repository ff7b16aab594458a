/*
 * Runs a combination lock: four buttons under four digit texts each advance one digit, and a
 * display reading 1 2 2 5 opens a two-leaf door. doClick changes the digit under the tapped button
 * and checks the code after every tap. openTheDoor sets isMatch, which stops input and makes
 * onDraw clip items to the door frame, and starts runnable. runnable slides the left door with
 * buttons and digits 1 and 2 to the left and the right door with the others to the right, then
 * sets isVictory; after that, a tap on the next arrow completes the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.TextBean;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 四个按钮各自调整一位数字，凑成 1225 后开门
 */
public class Level52 extends LevelView {

	private static final String screenBackground = "screenBackground";
	/**
	 * Key used both to load the button click sound and to play it.
	 */
	private static final String sound_button = "num";
	private static final String arrow_next = "arrow_next";
	/** 画笔 **/
	private Paint paint = new Paint();
	/** 是否通关 **/
	private boolean isVictory = false;
	/**
	 * Set when the code matches; it stops input and turns on frame clipping in onDraw.
	 */
	private boolean isMatch = false;
	/** 按钮图片 **/
	private DrawableBean button;
	/** 四个数字的状态 **/
	private List<TextBean> nums;
	/** 四个按钮 **/
	private List<DrawableBean> buttons;
	/** 右门宽度 **/
	private int doorWidth;

	public Level52(Main context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		// Paint for the digit texts, scaled by Global.zoomRate; the same paint is also passed when
		// drawing bitmaps.
		paint.setTextSize(30 * Global.zoomRate);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextAlign(Paint.Align.CENTER);

		// Holds the shared button bitmap. This bean is never put into items; only its image is
		// given to the four button beans.
		button = new DrawableBean(context, 0, 0, R.drawable.level052_button_hd,
				0);

		// The next arrow is in items from the start, but taps on it count only once isVictory is
		// set.
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 10));

		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level052_bg_hd, 0));

		/** button 1 **/
		buttons = new LinkedList<DrawableBean>();
		// Each button is kept both in items, for drawing, and in buttons, whose order maps button
		// i to digit i in doClick.
		DrawableBean btn = new DrawableBean(context, 150f, 456, 30);
		btn.setImage(button.getImage());
		items.put("button1", btn);
		buttons.add(btn);

		/** button 2 **/
		btn = new DrawableBean(context, 242f, 456, 30);
		btn.setImage(button.getImage());
		items.put("button2", btn);
		buttons.add(btn);

		/** button 3 **/
		btn = new DrawableBean(context, 326f, 456, 30);
		btn.setImage(button.getImage());
		items.put("button3", btn);
		buttons.add(btn);

		/** button 4 **/
		btn = new DrawableBean(context, 418f, 456, 30);
		btn.setImage(button.getImage());
		items.put("button4", btn);
		buttons.add(btn);

		DrawableBean mDoor_left = new DrawableBean(context, 120 + 7,
				218, R.drawable.level052_door_left_hd, 20);
		items.put("door_left", mDoor_left);
		doorRect_left = new Rect();
		doorRect_left.left = (int) mDoor_left.getX();
		doorRect_left.top = (int) mDoor_left.getY();
		doorRect_left.right = (int) mDoor_left.getX()
				+ mDoor_left.getImage().getWidth();
		doorRect_left.bottom = (int) mDoor_left.getY()
				+ mDoor_left.getImage().getHeight();

		DrawableBean mDoor_right = new DrawableBean(context, 320,
				218, R.drawable.level052_door_right_hd, 20);
		items.put("door_right", mDoor_right);
		doorRect_right = new Rect();
		doorRect_right.left = (int) mDoor_right.getX();
		doorRect_right.top = (int) mDoor_right.getY();
		doorRect_right.right = (int) mDoor_right.getX()
				+ mDoor_right.getImage().getWidth();
		doorRect_right.bottom = (int) mDoor_right.getY()
				+ mDoor_right.getImage().getHeight();

		// Slide distance for runnable; the right door's width is used for both leaves.
		doorWidth = mDoor_right.getImage().getWidth();
		/** text **/
		nums = new LinkedList<TextBean>();
		// Digits start at 0, so reaching 1225 takes 1 + 2 + 2 + 5 = 10 taps with no overshoot.
		TextBean text = new TextBean(context, "0", 190, 360, 30);
		items.put("text1", text);
		nums.add(text);

		text = new TextBean(context, "0", 278, 360, 30);
		items.put("text2", text);
		nums.add(text);

		text = new TextBean(context, "0", 365, 360, 30);
		items.put("text3", text);
		nums.add(text);

		text = new TextBean(context, "0", 455, 360, 30);
		items.put("text4", text);
		nums.add(text);

		items = Utils.mapSort(items);
		// Loads the click sound so doClick can play it.
		context.loadSound(sound_button);
	}

	/**
	 * ACTION_DOWN is consumed. Clicks reach doClick only before the code matches, and the arrow
	 * works only after the door has slid open. Other actions redraw and fall through to the
	 * superclass handler, as does every event while context.isLock is set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!isVictory && !isMatch)
					doClick(event);
				if (isVictory) {
					if (Utils.isContainPoint(
							items.get(arrow_next),
							event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
				return true;
			default:
				invalidate();
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void openTheDoor() {
		// Called by the first matching tap; isMatch then keeps doClick from running again.
		setOpen(true);
		isMatch = true;
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}

	/**
	 * The first button containing the point advances its digit by one, wrapping 9 to 0 rather than
	 * 10. The code is checked after every tap, even one that hits no button.
	 */
	private void doClick(MotionEvent event) {
		for (int i = 0; i < buttons.size(); i++) {
			if (Utils.isContainPoint(buttons.get(i), event.getX(), event.getY())) {
				context.playSound(sound_button);
				int nu = Integer.parseInt(nums.get(i).getText());
				++nu;
				if (nu > 9)
					nu = 0;
				nums.get(i).setText(nu + "");
				break;
			}
		}
		if (Integer.parseInt(nums.get(0).getText()) == 1
				&& Integer.parseInt(nums.get(1).getText()) == 2
				&& Integer.parseInt(nums.get(2).getText()) == 2
				&& Integer.parseInt(nums.get(3).getText()) == 5) {
			openTheDoor();
		}
	}

	/**
	 * Adds the toolbar property when the level starts; destroy removes the same name.
	 */
	@Override
	public void start() {
		addProperty("level045_knife_toolbar_hd");
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Items are drawn in map order, TextBeans as centered text with paint and all others as
		// bitmaps.
		super.onDraw(canvas);
		if (null != items) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val == null)
					continue;
				String key = entry.getKey();
				// After the match, every item except the background is clipped to the span from
				// the left door's left edge to the right door's right edge, so doors, buttons and
				// digits disappear as they slide out of the frame. save and restore limit the clip
				// to one item.
				if (isMatch && !key.equalsIgnoreCase("screenBackground")) {
					canvas.save(1); // 裁剪画图层
					canvas.clipRect(doorRect_left.left, doorRect_left.top,
							doorRect_right.right, doorRect_left.bottom);
					if (val instanceof TextBean) {
						canvas.drawText(((TextBean) val).getText(), val.getX(), val.getY(), paint);
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					} // 从新吧图层加到画布
					canvas.restore();
					continue;
				} else {
					if (val instanceof TextBean) {
						canvas.drawText(((TextBean) val).getText(), val.getX(),
								val.getY(), paint);
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					}
					continue;
				}
			}
		}
	}

	/**
	 * Total distance each leaf has slid; compared with doorWidth to end the animation.
	 */
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Each tick moves the left leaf, buttons 0 and 1 and digits 0 and 1 left by DOORMOVESTEP, and
	 * the right leaf, buttons 2 and 3 and digits 2 and 3 right, so each control rides with its
	 * leaf. It reposts itself every THREADSLEEPTIME ms until moveWidth passes doorWidth, and the
	 * next run then sets isVictory.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(
							items.get("door_left").getX()
									- Global.DOORMOVESTEP);
					items.get("door_right").setX(
							items.get("door_right").getX()
									+ Global.DOORMOVESTEP);

					buttons.get(0).setX(
							buttons.get(0).getX() - Global.DOORMOVESTEP);
					buttons.get(1).setX(
							buttons.get(1).getX() - Global.DOORMOVESTEP);
					buttons.get(2).setX(
							buttons.get(2).getX() + Global.DOORMOVESTEP);
					buttons.get(3).setX(
							buttons.get(3).getX() + Global.DOORMOVESTEP);

					nums.get(0).setX(nums.get(0).getX() - Global.DOORMOVESTEP);
					nums.get(1).setX(nums.get(1).getX() - Global.DOORMOVESTEP);
					nums.get(2).setX(nums.get(2).getX() + Global.DOORMOVESTEP);
					nums.get(3).setX(nums.get(3).getX() + Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
			}
		};
	};
};
