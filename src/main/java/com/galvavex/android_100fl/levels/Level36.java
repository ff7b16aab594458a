/*
 * Level screen where tapping the fish, dog, apple, plane and moon pictures in that order slides
 * the door open, after which tapping the next arrow completes the level. doClick advances a step
 * counter on each correct tap, and reaching step 5 calls openTheDoor. That posts a runnable that
 * shifts the door left by Global.DOORMOVESTEP every Global.THREADSLEEPTIME until it has left its
 * frame, then sets isVictory. onDraw redraws the door through a layer clipped to its starting
 * rectangle, so the sliding image disappears at the frame edge. No touch is handled while
 * context.isLock is set.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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

public class Level36 extends LevelView {

	/** 标记胜利 */
	private boolean isVictory = false;

	private static final String apple = "apple";
	private static final String arrow_next = "arrow_next";
	private static final String bg = "bg";
	private static final String dog = "dog";
	private static final String door = "door";
	private static final String fish = "fish";
	private static final String moon = "moon";
	private static final String plane = "plane";
	private static final String soundName = "num";

	/** 提示循环步骤 */
	private int step = 0;

	public Level36(Main context) {
		super(context);
		paint.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283.00f, 345.00f,
				R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0.0f, 0.0f,
				R.drawable.level036_bg_hd, 0));
		items.put(fish, new DrawableBean(context, 281.00f, 154.00f,
				R.drawable.level036_fish_hd, 10));
		items.put(dog, new DrawableBean(context, 534.00f, 229.00f,
				R.drawable.level036_dog_hd, 10));
		items.put(apple, new DrawableBean(context, 39.00f, 435.00f,
				R.drawable.level036_apple_hd, 10));
		items.put(plane, new DrawableBean(context, 542.00f, 428.00f,
				R.drawable.level036_plane_hd, 10));
		items.put(moon, new DrawableBean(context, 33.00f, 214.00f,
				R.drawable.level036_moon_hd, 10));
		items.put("tree", new DrawableBean(context, 491.00f, 0.00f,
				R.drawable.level036_bg_front_hd, 20));
		DrawableBean doorLeft = new DrawableBean(context, 120.00f, 217.00f,
				R.drawable.level036_door_hd, 10);
		items.put(door, doorLeft);
		// Re-sort after every put, because onDraw paints entries in map iteration order.
		items = Utils.mapSort(items);
		// The door's starting bounds are captured once, before it moves; the runnable uses
		// doorRect.left as its stop line and onDraw uses the whole rectangle as its clip.
		doorRect = new Rect();
		doorRect.left = (int) doorLeft.getX();
		doorRect.top = (int) doorLeft.getY();
		doorRect.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();
		context.loadSound(soundName);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Taps are ignored while the door slides, so the sequence cannot be re-entered
				// once step 5 has started the animation.
				if (!isVictory && !isMoving) {
					doClick(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				// The arrow only responds after the door has fully opened, and it fires on release
				// rather than on press.
				if (isVictory) {
					if (Utils.isContainPoint(items.get(arrow_next),
							event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
				break;
			}
			this.invalidate();
		}
		return true;
	}

	/********** 开门动画 *********/
	private boolean isMoving = false;

	int selectindex;
	int moveWidth = 0;

	Handler handler = new Handler();

	/** 向屏幕内移动 */
	Runnable runnable = new Runnable() {
		// Runs on the Handler's thread and reschedules itself; each pass moves the door one step
		// until its right edge passes the frame's left edge.
		public void run() {
			isMoving = true;
			if (items != null) {
				float x = items.get(door).getX();
				// Example: with left at 120 and a door 200 wide, movement continues until x drops
				// below -80, leaving the door entirely left of the frame.
				if (x + items.get(door).getImage().getWidth() >= doorRect.left) {
					// 如果从一个页面滑到另一个页面的时候,应该唯一不用改变的坐标只有y
					items.get(door)
							.setX(items.get(door).getX()
									- Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;// 打开成功
				}
				postInvalidate();
			}
		}
	};

	/** 开门 */
	@Override
	public void openTheDoor() {
		this.setOpen(true);
		// Set before the first post so doClick rejects taps even before the runnable's first pass.
		isMoving = true;
		handler.post(runnable);
	}

	/** 点击 */
	private void doClick(MotionEvent event) {
		// Fish always restarts the sequence at 1; each later picture advances only from the step
		// just before it and otherwise sets -1. A -1 can only be cleared by tapping the fish.
		// Example: fish, dog, fish gives 1, 2, 1; fish then apple gives 1, -1.
		if (Utils.isContainPoint(items.get(fish), event.getX(), event.getY())) {
			context.playSound(soundName);
			step = 1;
		} else if (Utils.isContainPoint(items.get(dog), event.getX(),
				event.getY())) {
			context.playSound(soundName);
			if (step == 1) {
				step = 2;
			} else {
				step = -1;
			}
		} else if (Utils.isContainPoint(items.get(apple), event.getX(),
				event.getY())) {
			context.playSound(soundName);
			if (step == 2) {
				step = 3;
			} else {
				step = -1;
			}
		} else if (Utils.isContainPoint(items.get(plane), event.getX(),
				event.getY())) {
			context.playSound(soundName);
			if (step == 3) {
				step = 4;
			} else {
				step = -1;
			}
		} else if (Utils.isContainPoint(items.get(moon), event.getX(),
				event.getY())) {
			context.playSound(soundName);
			if (step == 4) {
				step = 5;
			} else {
				step = -1;
			}
		}
		// Step 5 is reachable only through a moon tap made while at step 4.
		if (step == 5) {
			openTheDoor();
		}
	}

	private Paint paint = new Paint();
	/** 门的位置 */
	private Rect doorRect;

	@Override
	protected void onDraw(Canvas canvas) {
		DrawableBean val = null;
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				val = entry.getValue();
				if (val != null && val.getImage() != null) {
					// The door is the only item drawn through a clipped layer; every other item is
					// drawn directly at its position.
					if (entry.getKey().equalsIgnoreCase(door)
							&& doorRect != null) {
						paint.setFilterBitmap(false);
						int saveCount = canvas.saveLayer(doorRect.left,
								doorRect.top, doorRect.right, doorRect.bottom,
								null, Canvas.ALL_SAVE_FLAG);
						// Paints an opaque mask from the frame's left edge to the door's current
						// right edge. Once that edge moves left of doorRect.left, the rectangle
						// becomes empty and nothing of the door shows.
						canvas.drawRect(doorRect.left, doorRect.top, val.getX()
								+ val.getImage().getWidth(), doorRect.bottom,
								paint);
						// SRC_IN keeps door pixels only where the mask was drawn, so any part of
						// the bitmap outside the frame is discarded.
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						// The xfermode is cleared before the layer is restored, because the shared
						// paint is reused for the plain drawBitmap calls that follow.
						paint.setXfermode(null);
						canvas.restoreToCount(saveCount);
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					}
				}
			}
		}
	}

	@Override
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
	}

	@Override
	public void destroy() {
		// Releases the sound loaded in the constructor and the property added in start().
		removeProperty("level013_toolbar_hammer_hd");
		context.removeSound(soundName);
	}
}
