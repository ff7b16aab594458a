/*
 * A counter level: the up and down buttons change mCurCount, which is kept between 0 and 21 and
 * drawn near the top of the screen. Reaching 21 calls openTheDoor, which posts the opendoor
 * Runnable on a Handler. That Runnable locks input and moves the two door halves outward by
 * Global.DOORMOVESTEP each tick until both are clear of doorRect, then sets isVictory and unlocks
 * input. onDraw clips the door halves to doorRect and stops drawing them once isVictory is set.
 * After that, a tap on the next button plays the victory sound and calls victory.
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
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level127 extends LevelView {

	private static final String screenBackground = "screenBackground";
	private static final String next = "next";
	private static final String str_door_front = "door_front";
	private static final String str_door_left = "door_left";
	private static final String str_door_right = "door_right";
	private static final String str_up = "up";
	private static final String str_down = "down";
	private static final String str_objs = "objs";
	private static final String str_vase = "vase";
	private static final String soundName = "level097_digital";
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "annex/level27/level127_";
	private boolean isVictory = false;// 成功
	/**
	 * The count is clamped to 0..21, and hitting 21 opens the door.
	 */
	private int mCurCount = 0;// 0--21
	private Handler handler = new Handler();

	Runnable opendoor = new Runnable() {
		@Override
		public void run() {
			// Locking the context makes onTouchEvent ignore the buttons while the doors are
			// moving.
			context.isLock=true;
			if (items==null) {
				return;
			}
			// 判断门是否已经打开，两边的门是否已经分别移动完成
			float left = items.get(str_door_left).getX();
			
			// The doors keep moving while the left half's right edge is still at or right of
			// doorRect.left, or while the right half's left edge is still at or left of
			// doorRect.right. Both halves must be clear of the frame before the loop stops.
			if ((left + items.get(str_door_left).getImage().getWidth() >= doorRect.left)
					|| items.get(str_door_right).getX() <= doorRect.right) {
				items.get(str_door_left)
						.setMoveDistance(-Global.DOORMOVESTEP, 0);
				items.get(str_door_right).setMoveDistance(Global.DOORMOVESTEP, 0);
				// The Runnable reposts itself every Global.THREADSLEEPTIME, giving one step per
				// tick until the condition above fails.
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}else {
				isVictory = true;//可以进入下一关啦
				context.isLock=false;
			}
			// The view is redrawn after every tick, including the last one, so the halves vanish
			// once isVictory is set.
			postInvalidate();// 刷新

		}

	};
	private Paint paint = new Paint();
	private DrawableBean upBtn;
	private DrawableBean downBtn;
	private Rect doorRect;// 门的边界

	public Level127(Main context) {
		super(context);
		
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		// The text size is scaled by zoomRate so the digits keep the same size relative to the
		// scaled artwork.
		paint.setTextSize(40*Global.zoomRate);
		
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/04b_09.TTF"));
		
		// 背景
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec + "bg"
				+ JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 10));
		items.put(str_door_left, new DrawableBean(context, 123, 217, assertDec
				+ "door_left" + PNG_SUFFIX, 20));
		items.put(str_door_right, new DrawableBean(context, 315, 217, assertDec
				+ "door_right" + PNG_SUFFIX, 20));
		items.put(str_door_front, new DrawableBean(context, 116, 206, assertDec
				+ "door_frame" + PNG_SUFFIX, 40));
		// The up and down beans are also kept in fields because onTouchEvent hit-tests them
		// directly.
		upBtn = new DrawableBean(context, 195, 135, assertDec + "up"
				+ PNG_SUFFIX, 40);
		items.put(str_up, upBtn);
		downBtn = new DrawableBean(context, 405, 135, assertDec + "down"
				+ PNG_SUFFIX, 45);
		items.put(str_down, downBtn);
		items.put(str_objs, new DrawableBean(context, 35, 272, assertDec
				+ "objects" + PNG_SUFFIX, 50));
		items.put(str_vase, new DrawableBean(context, 447, 221, assertDec
				+ "vase" + PNG_SUFFIX, 50));
		// doorRect is built from the frame's position and image size. It serves both as the clip
		// area for the door halves and as the boundary that stops the opening loop.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door_front).getX();
		doorRect.top = (int) items.get(str_door_front).getY();
		doorRect.right = doorRect.left
				+ items.get(str_door_front).getImage().getWidth();
		doorRect.bottom = (int) (items.get(str_door_front).getY() + items.get(
				str_door_front).getImage().getHeight());
		
		//重新排序
		items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		context.loadSound(soundName);

	}

	@Override
	public void destroy() {
		// Removing the pending callback stops opendoor from reposting itself and touching the view
		// after the level is torn down.
		handler.removeCallbacks(opendoor);
		context.removeSound(soundName);
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When input is locked, the event is consumed without any effect.
		if (!context.isLock) {
			
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 滑块上下移动
			if (Utils.isContainPoint(upBtn, event.getX(), event.getY()) && !isVictory) {
				mCurCount++;
				if (mCurCount > 21) {
					mCurCount = 21;
				}
				
				context.playSound(soundName);
				
				// openTheDoor is called from the up button only, so counting down never opens the
				// door.
				if (mCurCount==21) {
					openTheDoor();
				}
				
				invalidate();
			}
			// The down button mirrors the up button but stops at 0.
			if (Utils.isContainPoint(downBtn, event.getX(), event.getY())
					&& !isVictory) {
				mCurCount--;
				if (mCurCount < 0) {
					mCurCount = 0;
				}
				
				context.playSound(soundName);
				
				invalidate();
			}
			
			// 成功，并且点中了下一关
			if (isVictory
					&& Utils.isContainPoint(items.get(next), event.getX(),
							event.getY())) {
				
				context.playSound("victory");
				super.victory();
			}
			break;

		default:
			break;
		}
	}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null) {
					if (val.getImage() == null) {
						continue;
					}

					String key = entry.getKey();
					if (val.visiable) {
						// The door halves are drawn only inside doorRect, so they disappear as
						// they slide past the frame edges, and they are skipped entirely once
						// isVictory is true.
						if (key.equalsIgnoreCase(str_door_left) || key.equalsIgnoreCase(str_door_right)) {
							if (!isVictory) {
								canvas.save();
								canvas.clipRect(doorRect);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
										null);
								canvas.restore();
							}
						}else {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
									null);
						}
					}

				}
			}
			
			// With centered text alignment, the count is centered horizontally on x 241.5 at
			// baseline y 131.25, both scaled by zoomRate.
			canvas.drawText(String.valueOf(mCurCount), 241.5f*Global.zoomRate, 131.25f*Global.zoomRate, paint);
		}

	

	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		// The first step is delayed by one tick instead of running at once.
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	
	}

}
