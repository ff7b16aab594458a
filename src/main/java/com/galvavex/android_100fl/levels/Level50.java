/*
 * Runs a tapping level: each ACTION_DOWN on the left door lengthens a progress bar, a delayed
 * decline chain shrinks it again, and a full bar opens the door. onTouchEvent raises offset and
 * widens processbarRect. declineRunnable lowers both every Interval ms. drawProcessBar shows only
 * the part of the bar bitmap inside processbarRect. openTheDoor stops the decline, adds the next
 * arrow and starts openDoorRunnable, which slides the door left step by step and sets isVictory
 * when done; only then does a tap on the arrow end the level. onDraw masks the door so it
 * disappears as it slides out of its original rectangle.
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

/**
 * 连续点击门使进度条增长，进度条满后开门
 */
public class Level50 extends LevelView {

	/**
	 * Keys into the inherited items map; arrow_next is looked up in onTouchEvent to hit-test the
	 * next button.
	 */
	private static final String screenBackground = "screenBackground";
	private static final String arrow_next = "arrow_next";
	private static final String commingSoon = "commingSoon";

	/**
	 * Number of bar increments from empty to full: Ascend is Right_Edge divided by this, so with
	 * no decline about 70 taps fill the bar.
	 */
	private static final float TOUCH_FREQUENCY = 70f;// 触屏频率上升的分母
	/**
	 * Delay in ms between decline steps, after the first step, which runs 1000 ms after the tap
	 * that starts the chain.
	 */
	private static final int Interval = 200;// 毫秒
	/**
	 * Created with the no-argument constructor, so it binds to the looper of the thread that
	 * builds the level, and both runnables run on that thread.
	 */
	private Handler handler = new Handler();

	/** 滑动前进的大小 **/
	private static float Ascend;
	/** 最长 **/
	private static int Right_Edge;
	/** 滑退的大小 **/
	private static float Decline;
	/** 控制是否需要每隔一段时间后，滑块后退 **/
	private boolean isDeclineRunning;
	/** 滑块开始滑动到被开门前的偏移量 **/
	private int offset;
	/** 进度的滑块 **/
	private DrawableBean mProcessBar;
	/** 进度条手牌遮挡显示用 **/
	private Rect processbarRect;
	/** 是否通关 **/
	private boolean isVictory;
	/** 是否开门 **/
	private boolean isOpenDoor;
	/** 左门宽带 **/
	private int doorWidth;
	int count = 0;

	/** 画笔 **/
	private Paint paint;

	/**
	 * Builds the door and bar beans and derives the tap tuning from the bar bitmap width. Example:
	 * a 281-pixel-wide bar gives Right_Edge 280, Ascend 4.0 and Decline about 1.33.
	 */
	public Level50(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level050_bg_hd, 0));
		DrawableBean leftDoor = new DrawableBean(context, 128, 216,
				R.drawable.level050_door_hd, 2);
		items.put("door_left", leftDoor);

		doorRect_left = new Rect();
		doorRect_left.left = (int) leftDoor.getX();
		doorRect_left.top = (int) leftDoor.getY();
		doorRect_left.right = (int) leftDoor.getX()
				+ leftDoor.getImage().getWidth();
		doorRect_left.bottom = (int) leftDoor.getY()
				+ leftDoor.getImage().getHeight();
		// Slide distance for openDoorRunnable: 10 pixels more than the door width, so the door
		// fully clears its frame.
		doorWidth = leftDoor.getImage().getWidth() + 10;

		mProcessBar = new DrawableBean(context, 148, 175.3f,
				R.drawable.level050_bar_hd, 3);
		processbarRect = new Rect();
		processbarRect.left = (int) mProcessBar.getX();
		processbarRect.top = (int) mProcessBar.getY();
		// The bar starts one pixel wide, matching offset = 1; the touch and decline paths keep
		// right at left + offset.
		processbarRect.right = processbarRect.left + 1;
		processbarRect.bottom = (int) mProcessBar.getY()
				+ mProcessBar.getImage().getHeight();
		offset = 1;
		// Offsets at or above this count as full. This and the other static tuning values are
		// rewritten by every constructor call.
		Right_Edge = mProcessBar.getImage().getWidth() - 1;
		Ascend = Right_Edge / TOUCH_FREQUENCY;
		Decline = Ascend / 3;

		// mapSort is re-applied after each insertion, because onDraw draws items in the map's
		// iteration order.
		items = Utils.mapSort(items);
		isVictory = false;
		paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setAntiAlias(true);
		isDeclineRunning = false;
		isOpenDoor = false;
	}

	/**
	 * 开门
	 */
	@Override
	public void openTheDoor() {
		// Clearing isDeclineRunning makes any already-posted declineRunnable return without
		// acting, so the bar stays full while the door opens. isOpenDoor keeps later taps from
		// calling this again.
		setOpen(true);
		isDeclineRunning = false;
		isOpenDoor = true;
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd,
				1));
		items = Utils.mapSort(items);
		// isVictory, which the arrow tap needs, is set only when openDoorRunnable finishes sliding
		// the door.
		handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
	}

	/**
	 * Only ACTION_DOWN is handled, and nothing is handled while context.isLock is set; every call
	 * invalidates and consumes the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isVictory
						&& Utils.isContainPoint(items.get(arrow_next),
								event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}
				if (!isVictory) {
					if (Utils.isContainPoint(items.get("door_left"),
							event.getX(), event.getY())) {

						// offset is an int, so the compound assignment truncates. Starting from 1
						// with Ascend 4.0, taps give 5, 9, 13 and so on; the 69th tap reaches 277,
						// and the 70th reaches 281, which is at least Right_Edge 280.
						offset += Ascend;

						// The tap that fills the bar opens the door and breaks before
						// processbarRect is widened or any decline is scheduled.
						if (!isOpenDoor && offset >= Right_Edge) {
							openTheDoor();
							break;
						} else
							processbarRect.right = processbarRect.left + offset;

						// Only one decline chain runs at a time; taps during an active chain just
						// add to offset.
						if (isOpenDoor || isDeclineRunning)
							break;

						// The first decline step waits one second after the tap that started the
						// chain; later steps follow every Interval ms.
						handler.postAtTime(declineRunnable, SystemClock
								.uptimeMillis() + 1000);
						isDeclineRunning = true;
					}
				}
				break;
			}
		}
		invalidate();
		return true;
	}

	/**
	 * 每隔 Interval 毫秒将进度条后退
	 */
	Runnable declineRunnable = new Runnable() {
		// Each step subtracts Decline and truncates, then either clamps at 1 and ends the chain or
		// reposts itself. Example: offset 5 with Decline 1.33 gives (int) 3.67 = 3.
		public void run() {
			if (isDeclineRunning) {
				int of = (int) (offset - Decline);
				offset = of;
				if (offset <= 1) {
					offset = 1;
					isDeclineRunning = false;
				} else {
					handler.postAtTime(declineRunnable, SystemClock
							.uptimeMillis() + Interval);
				}
				processbarRect.right = processbarRect.left + offset;
				postInvalidate();
			}
		}
	};

	/**
	 * Total distance the door has slid so far; compared with doorWidth to end the animation.
	 */
	int moveWidth = 0;
	/**
	 * Moves the door left by DOORMOVESTEP every THREADSLEEPTIME ms and reposts itself until
	 * moveWidth exceeds doorWidth; the run after that sets isVictory and stops reposting.
	 */
	Runnable openDoorRunnable = new Runnable() {
		public void run() {
			if (items != null && moveWidth <= doorWidth) {
				items.get("door_left").setX(
						items.get("door_left").getX() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
			} else
				isVictory = true;
			postInvalidate();
		}
	};

	/**
	 * 画进度条
	 */
	private void drawProcessBar(Canvas canvas) {
		// The layer is bounded by processbarRect and clips to it, so only the leftmost offset
		// pixels of the bar bitmap show; widening the rectangle reveals more of the bar.
		int sc = canvas.saveLayer(processbarRect.left, processbarRect.top,
				processbarRect.right, processbarRect.bottom, null,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		canvas.drawBitmap(mProcessBar.getImage(), mProcessBar.getX(),
				mProcessBar.getY(), paint);
		paint.setXfermode(null);
		canvas.restoreToCount(sc);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draws every item in map order, masking the doors, and draws the progress bar last so it
		// lies above all items.
		if (null != items) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val == null)
					continue;
				if (val.getImage() != null) {
					String key = entry.getKey();
					if (key.equalsIgnoreCase("door_left")
							&& doorRect_left != null) {
						paint.setFilterBitmap(false);
						// Door masking: the layer is clipped to the door's original rectangle. A
						// filled rectangle covers the span from the frame's left edge to the
						// door's current right edge, and SRC_IN keeps door pixels only where that
						// rectangle was drawn, so the door vanishes as it slides left past the
						// frame.
						int sc = canvas.saveLayer(doorRect_left.left + 1,
								doorRect_left.top + 2, doorRect_left.right,
								doorRect_left.bottom, null,
								Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
										| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
										| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
										| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						canvas.drawRect(doorRect_left.left, doorRect_left.top,
								val.getX() + val.getImage().getWidth(),
								doorRect_left.bottom, paint);
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						// Reset so the shared paint draws later items without the transfer mode.
						paint.setXfermode(null);
						canvas.restoreToCount(sc);
						continue;
					} else if (key.equalsIgnoreCase("door_right")
							&& doorRect_right != null) {
						paint.setFilterBitmap(false);
						int sc = canvas.saveLayer(doorRect_right.left,
								doorRect_right.top + 1,
								doorRect_right.right - 1,
								doorRect_right.bottom, null,
								Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
										| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
										| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
										| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						canvas.drawRect(val.getX(), doorRect_right.top,
								doorRect_right.right, doorRect_right.bottom,
								paint);
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						paint.setXfermode(null);
						canvas.restoreToCount(sc);
						continue;
					}
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
				}
			}
		}
		drawProcessBar(canvas);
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
}
