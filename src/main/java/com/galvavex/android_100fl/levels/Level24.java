/*
 * Runs a level where the door is pushed up with a two-finger upward swipe that starts inside the
 * door area. A pointer-down records both fingers' Y positions, and each move shifts the door by
 * the first finger's change while both fingers keep moving up. When the fingers lift, runnable
 * lowers the door back unless it has passed the -90*zoomRate threshold. Passing that threshold
 * sets isUp, which lets a tap on the arrow win. onDraw clips the door to its starting rectangle so
 * that it disappears upward.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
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

public class Level24 extends LevelView {
	private static final String screenBackground2 = "screenBackground2";
	private static final String screenBackground = "screenBackground";
	/**
	 * Starting position of the door, passed to its DrawableBean.
	 */
	private static final float top_boundary = 220;
	private static final float left_boundary = 125;
	/**
	 * Last Y position seen for fingers 0 and 1; these are updated after every accepted move, so
	 * each move applies only the new change.
	 */
	private float startPosition0 = -1, startPosition1 = -1;
	/**
	 * isRun means the drop-back animation is in progress. isUp means the door is high enough for
	 * the arrow to win the level.
	 */
	private boolean isRun = false, isVictory = false, isUp = false;
	private static final String arrow_next = "arrow_next";
	/**
	 * prepareMove means a two-finger drag is active. isTwoPointer marks that the release should
	 * start the drop-back.
	 */
	private boolean prepareMove = false, isTwoPointer = false;
	private static final String door = "door";
	// 用于绘制图像
	private Paint paint;
	// 门默认的矩形区域
	private Rect doorRect;
	Handler handler = new Handler();

	/**
	 * Lowers the door by Global.DOORMOVESTEP per tick while its Y is at or above 165*zoomRate.
	 * When it passes that point, it snaps exactly to 165*zoomRate and stops.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				isRun = true;
				isTwoPointer = false;
				if (items.get(door).getY() <= 165.0 * Global.zoomRate) {
					items.get(door).setY(
							items.get(door).getY() + Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					items.get(door).setY(165 * Global.zoomRate);
					isRun = false;
				}

				postInvalidate();
			}
		}
	};

	/**
	 * 
	 * @param old
	 *            y坐标
	 * @param now
	 *            y坐标
	 */
	private boolean isMoveUp(float old, float now) {
		// Screen Y grows downward, so a smaller new value means the finger moved up.
		return (now - old) < 0;
	}

	public Level24(Main context) {
		super(context);

		DrawableBean bgBitmap = new DrawableBean(context, 0f, 0f,
				R.drawable.level024_bg_hd, 3);
		items.put(screenBackground2, bgBitmap);

		DrawableBean door = new DrawableBean(context, left_boundary,
				top_boundary, R.drawable.level024_door_hd, 20);
		items.put(Level24.door, door);

		// 获取图片绘制的矩形区域，也就是Rect
		doorRect = new Rect();
		doorRect.left = (int) door.getX();
		doorRect.top = (int) door.getY();
		doorRect.right = (int) door.getX() + door.getImage().getWidth();
		doorRect.bottom = (int) door.getY() + door.getImage().getHeight();

		DrawableBean down = new DrawableBean(context, 283f, 345f,
				R.drawable.level001_button_next_hd, 10);
		items.put(arrow_next, down);

		// The map is rebuilt through Utils.mapSort, and onDraw paints in the resulting iteration
		// order.
		items = Utils.mapSort(items);

		paint = new Paint();
		paint.setAntiAlias(true);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock && !isVictory) {
			/** 按下 或 当前手指数==1 */
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				// A single-finger press only matters once the door is up and the press lands on
				// the arrow.
				if (isUp) {
					if (Utils.isContainPoint(items.get(arrow_next),
							event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
				/** 多点触摸 */
			} else if (event.getAction() == 261
			// 当前手指数>=2
					|| event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
				// The value 261 is the raw action for a second pointer (index 1) going down. Both
				// of the first two pointers must lie inside doorRect, and no drop-back may be
				// running.
				if (!isRun && !prepareMove && event.getPointerCount() >= 2
						&& doorRect.contains((int) event.getX(0), (int) event.getY(0))
						&& doorRect.contains((int) event.getX(1), (int) event.getY(1))) {
					startPosition0 = event.getY(0);
					startPosition1 = event.getY(1);
					prepareMove = true;
					isTwoPointer = true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Both fingers must be above their last positions. For example, if finger 0 goes
				// from 400 to 380, the door's Y decreases by 20.
				if (prepareMove && event.getPointerCount() >= 2
						/** 向上划 */
						&& isMoveUp(startPosition0, event.getY(0))
						&& isMoveUp(startPosition1, event.getY(1))) {
					float height1 = (startPosition0 - event.getY(0));
					float height = items.get(door).getY() - height1;
						items.get(door).setY(height);
						// isUp is recomputed on every move, so dragging back below the threshold
						// clears it again.
						if (height <= -90 * Global.zoomRate) {
							isUp = true;
						} else {
							isUp = false;
						}

						startPosition0 = event.getY(0);
						startPosition1 = event.getY(1);
					invalidate();
				}
				
			} else if(event.getAction() == MotionEvent.ACTION_POINTER_UP
					|| event.getAction() == 262
					|| event.getAction() == MotionEvent.ACTION_UP){
					// The value 262 is the raw action for pointer index 1 going up. Any release
					// ends the drag, and the door drops back only if it did not reach the
					// threshold.
					prepareMove = false;
					if (isTwoPointer && !isUp && !isRun) {
						handler.post(runnable);
					}
				}
		}
		// Redraws after every event, including ones ignored while locked or won.
		invalidate();
		return true;
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		// Raises the door by one step per tick until its Y drops below -90*zoomRate. isUp is set
		// at the first tick, so the arrow works while the door is still moving.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (items != null) {
					isUp = true;
					float y = items.get(door).getY();
					items.get(door).setY(y);
					if (items.get(door).getY() >= -90 * Global.zoomRate) {
						items.get(door).setY(
								items.get(door).getY() - Global.DOORMOVESTEP);
						handler.postDelayed(this, Global.THREADSLEEPTIME);
					} else {
						isRun = false;
					}

					postInvalidate();
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				// Entries without a bean or a bitmap are skipped instead of being drawn.
				if (val == null || val.getImage() == null)
					continue;
				if (entry.getKey().equals(door)) {
					canvas.save();
					// 只在门的矩形区域内绘制
					canvas.clipRect(doorRect);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
					canvas.restore();
				} else {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
				}
			}
		}
	}

	@Override
	public void destroy() {
		// Takes off the same two toolbar items that start adds.
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");
	}

	@Override
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");
	}

}
