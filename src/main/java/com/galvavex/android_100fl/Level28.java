/*
 * Runs a level where the door must be tapped in bursts of 2, 3, 1 and 2 taps. The first tap of a
 * burst shows the lit door image and schedules restorColor one second later; further taps while
 * the door is lit only raise count. restorColor compares count with par[parIndex] through check(),
 * then advances, restarts or fails the sequence. After the fourth match it starts runnable to
 * slide the door left and adds the next arrow, and runnable sets isVictory once the slide ends.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level28 extends LevelView {

	private static final String arrow_next = "arrow_next";
	private static final String screenBackground = "screenBackground";
	private boolean isVictory = false;
	private boolean isLight = false; // 是否已经亮灯
	private int count = 0; // 点击次数
	private static final int[] par = new int[] { 2, 3, 1, 2 }; // 预设次数序列
	/**
	 * Index of the next burst in par to match; reaching par.length means the whole sequence was
	 * tapped.
	 */
	private int parIndex = 0;
	private Handler handler = new Handler();
	/**
	 * Runs one second after a burst starts: it ends the burst, judges count and resets it to zero
	 * for the next burst.
	 */
	Runnable restorColor = new Runnable() {

		@Override
		public void run() {
			isLight = false; // 灭灯
			// 根据点击次数判断是否通过了此关
			if (check() && items != null) {
				// Example: bursts of 2, 3, 1 and 2 taps raise parIndex to 4, which is the success
				// case.
				if (++parIndex == par.length) { // 成功
					handler.postDelayed(runnable, Global.THREADSLEEPTIME);
					items.put(arrow_next, new DrawableBean(context, 283, 345,
							R.drawable.level001_button_next_hd, 1));
					items.get(door_left).setImage(R.drawable.level028_door_0_hd);
					items = Utils.mapSort(items);
					postInvalidate();
					return;
				}
			} else {
				parIndex = 0;
				// After a failed burst the same count is checked against par[0]. For example,
				// bursts of 2 then 2 fail par[1]=3, reset parIndex, and then match par[0], leaving
				// parIndex at 1.
				if (check()) {
					parIndex++;
				}
			}
			count = 0;

			if (items != null) {
				items.get(door_left).setImage(R.drawable.level028_door_0_hd);
			}
			postInvalidate();
		}
	};

	private Paint paint;
	private int doorWidth;
	int moveWidth = 0;
	/**
	 * Each run moves the door left by DOORMOVESTEP until moveWidth passes the door's width, then
	 * sets isVictory so the arrow can be used.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null && moveWidth <= doorWidth) {
				items.get(door_left).setX(
						items.get(door_left).getX() - Global.DOORMOVESTEP);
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

		items.put(
				screenBackground,
				new DrawableBean(context, 0, 0,
						R.drawable.level028_bg_hd, 0));

		paint = new Paint();
		paint.setAntiAlias(true);
		
		DrawableBean doorLeft = new DrawableBean(context,126,218,R.drawable.level028_door_0_hd,2);
		items.put(door_left, doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int)doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int)doorLeft.getY()+doorLeft.getImage().getHeight();
		
		doorWidth = doorLeft.getImage().getWidth();

		items = Utils.mapSort(items);

	}

	/* 门图片 */
	private static final String door_left = "door_left";
	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (items != null) {

			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (key.equalsIgnoreCase(door_left) && doorRect_left != null) {
						paint.setFilterBitmap(false);
						// The door is drawn into a layer bounded by its original rect, which hides
						// any part that slides out to the left.
						int sc = canvas.saveLayer(doorRect_left.left + 1,
								doorRect_left.top - 1, doorRect_left.right,
								doorRect_left.bottom, null, Canvas.MATRIX_SAVE_FLAG
										| Canvas.CLIP_SAVE_FLAG
										| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
										| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
										| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						// The mask covers from the rect's left edge to the door's current right
						// edge.
						canvas.drawRect(
								doorRect_left.left,
								doorRect_left.top,
								val.getX() + val.getImage().getWidth(),
								doorRect_left.bottom, paint);
						// SRC_IN keeps bitmap pixels only where the mask rect was drawn.
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						paint.setXfermode(null);
						canvas.restoreToCount(sc);
					} else if (key.equalsIgnoreCase("door_right")
							&& doorRect_right != null) {
						paint.setFilterBitmap(false);
						int sc = canvas.saveLayer(doorRect_right.left,
								doorRect_right.top - 2, doorRect_right.right,
								doorRect_right.bottom, null, Canvas.MATRIX_SAVE_FLAG
										| Canvas.CLIP_SAVE_FLAG
										| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
										| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
										| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						canvas.drawRect(val.getX(), doorRect_right.top,
								doorRect_right.right, doorRect_right.bottom,
								paint);
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						paint.setXfermode(null);
						canvas.restoreToCount(sc);
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
								paint);
					}
				}
			}
		}

	}

	@Override
	void start() {
		context.showPropertys("level013_toolbar_hammer_hd");
		context.showPropertys("level016_toolbar_screwdriver_hd");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The arrow is checked only after the slide has finished.
				if (isVictory) {
					if (Utils.isContainPoint(items.get(arrow_next),
							event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
						return true;
					}
				}
				if (Utils.isContainPoint(items.get(door_left), event.getX(), event.getY())) {
					if (!isLight) {
						// Only the first tap of a burst schedules restorColor; the one-second wait
						// is given as an uptime one second ahead.
						isLight = true;
						// 改变其中一张门的图片
						items.get(door_left).setImage(R.drawable.level028_door_1_hd);
						invalidate();
						// 记录点击次数
						count++;
						// 等待1秒钟后自动恢复
						handler.postAtTime(restorColor, (long) (SystemClock.uptimeMillis()+1*1000f));
					} else {
						// 记录点击次数
						count++;
					}
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 判断是否符合预设次数
	 */
	private boolean check() {
		boolean bool = false;
		// Returns false and rewinds parIndex when it is past the last entry; otherwise it is true
		// only when count equals the expected tap count exactly.
		if (parIndex > par.length - 1) {
			parIndex = 0;
		} else {
			if (count == par[parIndex]) {
				bool = true;
			}
		}
		return bool;
	}

	@Override
	void destroy() {

	}

}
