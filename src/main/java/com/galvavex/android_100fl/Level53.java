/*
 * Runs a puzzle screen where an animated electric effect plays until the plug is pulled, and the
 * player lowers a hook onto a box, raises it, pulls the plug, takes the clamp and uses it on the
 * door. Touch handling moves through the puzzle by boolean flags: isHook, boxUp, isRunning and
 * isVictory each unlock the next tap in onTouchEvent. Two runnables share one Handler:
 * runnable_anim cycles the electric frames and runnable_hook raises the hook, and the box once it
 * is hooked. Both stop rescheduling once isRunning is false. start begins the looped sound and the
 * frame animation, and destroy stops them.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

/**
 * 号码：level_53
 * */
public class Level53 extends LevelView {

	/**
	 * Y range for the hook. Dragging clamps between these two values. The bottom value is the
	 * larger one, nearer the box, and reaching it catches the box. runnable_hook raises the hook
	 * until y is no longer above the top value.
	 */
	private static final float hootLimit_bottom = (float) (-63 * Global.zoomRate);
	private static final float hootLimit_top = (float) (-300 * Global.zoomRate);

	private Paint paint;

	private boolean isVictory = false;
	private int soundId;
	private static final String str_sound_electric = "level_35_electric";
	private boolean isRunning = true;// 是否动画
	private boolean isHook = false;// 钩子是否触底
	private boolean isDrag = false;// 是否拖动
	/**
	 * Set while runnable_hook is raising the hook. It blocks new drags and stops a second hook run
	 * from being queued, and it is cleared only when the hook reaches the top.
	 */
	private boolean isMoving = false;// 是否正在动画
	private boolean boxUp = false;// 箱子是否提起来

	private static final String screenBackground = "screenBackground";
	private static final String str_clamp = "clamp";
	private static final String arrow_next = "arrow_next";
	private static final String str_plug = "plug";
	private static final String str_hook = "hook";
	private static final String str_box = "box";
	private static final String str_door = "door";
	private static final String str_clamp_pre = "level053_toolbar_clamp_hd";

	private DrawableBean[] electrics;
	/**
	 * The frame currently drawn. It starts as the first entry of electrics and is replaced by
	 * anim.play() every 500 ms.
	 */
	private DrawableBean electric;
	private FrameAnimation anim;

	private Rect doorRect;
	private float pre_y;// 记录上一个y的位置，防止超过极限值

	public Level53(Main context) {
		super(context);
		this.context.loadSound(str_sound_electric);

		paint = new Paint();
		paint.setAntiAlias(true);

		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level053_bg_hd, 0));
		items.put(str_clamp, new DrawableBean(context, 142, 527,
				R.drawable.level053_clamp_hd, 10));
		items.put(str_plug, new DrawableBean(context, 561, 515,
				R.drawable.level053_plug_hd, 10));
		items.put(str_hook, new DrawableBean(context, 499, -400,
				R.drawable.level053_hook_hd, 30));
		items.put(str_box, new DrawableBean(context, 497, 453,
				R.drawable.level053_box_hd, 20));

		DrawableBean door = new DrawableBean(context, 127, 221,
				R.drawable.level053_fence_0_hd, 20);
		items.put(str_door, door);

		electrics = new DrawableBean[3];
		electric = new DrawableBean(context, 0, 0, R.drawable.level053_electric_1_hd,
				31);
		electrics[0] = electric;
		electrics[1] = new DrawableBean(context, 0, 0, R.drawable.level053_electric_2_hd,
				32);
		electrics[2] = new DrawableBean(context, 0, 0, R.drawable.level053_electric_3_hd,
				33);

		// Sorted once all entries are in, because onDraw paints in map iteration order and later
		// bitmaps cover earlier ones.
		items = Utils.mapSort(items);

		anim = new FrameAnimation(electrics);

		doorRect = new Rect();
		doorRect.left = (int) door.getX();
		doorRect.top = (int) door.getY();
		doorRect.right = (int) door.getX() + door.getImage().getWidth();
		doorRect.bottom = (int) door.getY() + door.getImage().getHeight();
		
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
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
				}
			}
		}

		// Drawn after every item so the electric frame sits on top of the scene. It is hidden once
		// the plug is removed.
		if (isRunning) {
			canvas.drawBitmap(electric.getImage(), electric.getX(),
					electric.getY(), paint);
		}

	}

	Handler handler = new Handler();
	Runnable runnable_anim = new Runnable() {
		@Override
		public void run() {
			electric = anim.play();
			postInvalidate();
			// The 500 ms loop ends once isRunning goes false, either from the plug tap or from
			// destroy.
			if (isRunning) {
				handler.postDelayed(this, 500);
			}
		}
	};

	Runnable runnable_hook = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				float y = items.get(str_hook).getY();
				// Each tick lifts the hook by DOORMOVESTEP and carries the box by the same step
				// only when it is hooked. For example, with a step of 10 at zoom 1, a hook at -63
				// needs 24 ticks to reach -303, which passes the top limit of -300.
				if (y > hootLimit_top) {
					items.get(str_hook).setY(y - Global.DOORMOVESTEP);
					if (isHook) {
						items.get(str_box).setY(items.get(str_box).getY()
								- Global.DOORMOVESTEP);
					}
					if (isRunning) {
						handler.postDelayed(this, Global.THREADSLEEPTIME);
					}
				} else {
					// At the top, a new drag is allowed again. If the box came along, it is marked
					// raised, which unlocks the plug tap.
					isMoving = false;
					if (isHook) {
						boxUp = true;
					}
				}
			}
			postInvalidate();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 触屏锁定，则什么都不处理
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// Checked apart from the chain below. isVictory is tested first, so the arrow is
				// looked up only after it has been added.
				if (isVictory
						&& Utils.isContainPoint(items.get(arrow_next),
								event.getX(), event.getY())) {
					removeProperty(str_clamp_pre);
					context.playSound("victory");
					super.victory();
				}

				// Only one of these branches runs per tap, in this order: start a hook drag, pull
				// the plug (needs boxUp), take the clamp (needs the electricity off), or use the
				// selected clamp on the door.
				if (!isVictory
						&& !isDrag
						&& !isMoving
						&& Utils.isContainPoint(items.get(str_hook),
								event.getX(), event.getY())) {
					isDrag = true;
					pre_y = event.getY();
				} else if (!isVictory
						&& boxUp
						&& Utils.isContainPoint(items.get(str_plug),
								event.getX(), event.getY())) {
					// Removing the plug turns off the electricity: the frame loop stops
					// rescheduling and the looped sound started in start is stopped.
					items.remove(str_plug);
					isRunning = false;
					context.stopSound(soundId);
					soundId = 0;
				} else if (!isVictory
						&& !isRunning
						&& Utils.isContainPoint(items.get(str_clamp),
								event.getX(), event.getY())) {
					// The clamp leaves the scene and becomes the toolbar property that the door
					// branch checks for.
					items.remove(str_clamp);
					addProperty(str_clamp_pre);
				} else if (!isVictory
						&& Utils.isContainPoint(items.get(str_door),
								event.getX(), event.getY())) {
					String property = getProperty();
					// Only the clamp, selected through getProperty, opens the door. It swaps in
					// the open fence image, adds the bottom piece and the next arrow, and sets
					// isVictory, which disables every other tap.
					if (property != null && str_clamp_pre.equals(property)) {
						items.get(str_door).setImage(R.drawable.level053_fence_1_hd);
						items.put("fence_bottom", new DrawableBean(context,
								125, 568, R.drawable.level053_fence_bottom_hd,
								20));
						items.put(arrow_next, new DrawableBean(context, 283,
								345, R.drawable.level001_button_next_hd,
								9));
						isVictory = true;
					}
				}

				break;
			case MotionEvent.ACTION_UP:
				// Any release while the hook is idle starts raising it, whether or not a drag
				// happened.
				if (!isMoving) {
					isMoving = true;
					handler.postDelayed(runnable_hook, Global.THREADSLEEPTIME);
				}
				pre_y = 0f;
				isDrag = false;
				break;

			case MotionEvent.ACTION_MOVE:

				// Dragging ends for good once isHook is set, so a hook that has caught the box
				// can't be moved by hand again.
				if (!isHook && isDrag && !isMoving) {
					// Moves the hook by the finger's change since the last event, then clamps it.
					// Example at zoom 1: a hook at -100 with pre_y 400 and the finger at 450 gives
					// -50, which is clamped to -63 and catches the box.
					float position_y = items.get(str_hook).getY()
							+ event.getY() - pre_y;
					if (position_y > hootLimit_bottom) {
						position_y = hootLimit_bottom;
					}
					if (position_y < hootLimit_top) {
						position_y = hootLimit_top;
					}
					pre_y = event.getY();
					items.get(str_hook).setY(position_y);

					if (position_y >= hootLimit_bottom) {
						items.get(str_hook).setImage(R.drawable.level053_hook_2);
						isHook = true;
					}
				}
				break;
			}
		}
		invalidate();
		return true;
	}

	@Override
	void start() {
		context.showPropertys("level045_knife_toolbar_hd");
		// The returned id is kept so that both the plug tap and destroy can stop this loop.
		soundId = context.playSoundLoop(str_sound_electric);
		handler.post(runnable_anim);
	}

	@Override
	void destroy() {
		context.stopSound(soundId);
		context.removeSound(str_sound_electric);
		// Also stops both runnables from posting themselves again.
		isRunning = false;
	}

}
