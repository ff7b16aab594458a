/*
 * Runs a light-and-fire puzzle level. Tapping the rock or the stick moves it into the inventory.
 * The rock breaks the iced window to let in a beam, and tapping the mirror steps the mirror and
 * beam frames together. A background thread started by start() polls every 200 ms and lights the
 * firewood once the beam has stayed on frame index 2 for 2 seconds, then hands the fire animation
 * to the handler. The stick dipped in the fire becomes a torch, the torch melts the switch ice,
 * and the switch slides the doors open so the next arrow can end the level. The paint object is
 * also the lock shared by touch handling, drawing and the thread's removal of the firewood.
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
import com.galvavex.android_100fl.FrameAnimation;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level59 extends LevelView {
	/** 背景 */
	private static final String str_bg = "screenBackground";
	/** 石块 */
	private static final String str_rock = "level059_rock";
	/** 窗户 */
	private static final String str_window = "window";
	/** 镜子 */
	private static final String str_mirror = "mirror";
	/** 光源 */
	private static final String str_light = "light";
	/** 开关 */
	private static final String str_switch = "switch";
	/** 柴火 */
	private static final String str_firewood = "firewood";
	/** 开关冰块 */
	private static final String str_switch_ice = "switch_ice";
	/** 下一关 */
	private static final String str_arrow_next = "arrow_next";

	/** 树枝 */
	private static final String str_stick = "stick";

	/**
	 * Set by the door runnable once the doors have slid their full distance; until then puzzle
	 * taps are handled and taps on the next arrow do nothing.
	 */
	private boolean isVictory = false;

	/**
	 * Volatile because the fire-watch thread reads it; destroy() clears it to end that thread's
	 * loop and to stop the fire animation from rescheduling.
	 */
	private volatile boolean isRunning = true;

	/** 柴火点燃 */
	private boolean fireUp = false;

	/** 是否获得火把 */
	private boolean getTorch = false;

	/** 是否去掉开关上的冰块 */
	private boolean removeIce = false;

	/** 门是否已开 */
	private boolean isOpen = false;

	/** 窗户是否已打破 */
	private boolean breakWindow = false;

	/** 上次记录的时间 */
	private long preTime = 0;

	/** 火焰 */
	private DrawableBean fire;

	/** 道具石块 */
	private static final String str_rock_pro = "level059_rock";

	/** 道具树枝 */
	private static final String str_stick_pro = "level059_toolbar_stick";

	/** 柴火燃烧音 */
	private static final String str_sound_fire_wood = "e_fire_wood";

	/** 窗户破碎音 */
	private static final String str_sound_break = "e_glass_break";

	public Level59(Main context) {
		super(context);
		paint.setAntiAlias(true);

		context.loadSound(str_sound_break);
		context.loadSound(str_sound_fire_wood);
		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		items.put(str_bg, new DrawableBean(context, 0, 0,
				R.drawable.level059_bg, 0));
		items.put(str_rock_pro, new DrawableBean(context, 47, 597,
				R.drawable.level059_rock, 20));
		items.put(str_window, new DrawableBean(context, 22, 118,
				R.drawable.level059_window_ice, 20));
		// The displayed mirror is its own bean whose image is swapped to the current frame of
		// mirrors, so the item under str_mirror keeps its position while its picture changes.
		mirror = new DrawableBean(context, 83f, 393, 20);
		mirrors[0] = new DrawableBean(context, 83, 393,
				R.drawable.level059_mirror_1, 20);
		mirrors[1] = new DrawableBean(context, 83, 393,
				R.drawable.level059_mirror_2, 20);
		mirrors[2] = new DrawableBean(context, 83, 393,
				R.drawable.level059_mirror_3, 20);
		mirror.setImage(mirrors[0].getImage());
		items.put(str_mirror, mirror);
		items.put(str_switch_ice, new DrawableBean(context, 535, 268,
				R.drawable.level059_switch_ice, 20));
		items.put(str_switch, new DrawableBean(context, 563, 276,
				R.drawable.level059_switch_up, 19));
		items.put(str_firewood, new DrawableBean(context, 216, 581,
				R.drawable.level059_firewood, 20));
		items.put(str_stick, new DrawableBean(context, 489, 605,
				R.drawable.level059_stick, 20));
		items.put("switchbg", new DrawableBean(context, 546, 306,
				R.drawable.level059_switch_bg, 15));

		DrawableBean doorLeft = new DrawableBean(context, 127, 218,
				R.drawable.level059_door_l, 10);
		items.put("door_left", doorLeft);
		// Bounds of the closed left door, taken before any movement; onDraw uses them as the fixed
		// window the sliding door is clipped to.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 320, 218,
				R.drawable.level059_door_r, 10);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX()+ doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();
		
		// Ten pixels more than the right door's width, so the doors travel past their full width
		// and end wholly outside their clip rectangles.
		doorWidth = doorRight.getImage().getWidth()+10;

		items = Utils.mapSort(items);

		fireBeans[0] = new DrawableBean(context, 216, 509,
				R.drawable.level059_fire01, 30);
		fireBeans[1] = new DrawableBean(context, 216, 509,
				R.drawable.level059_fire02, 30);
		fireBeans[2] = new DrawableBean(context, 216, 509,
				R.drawable.level059_fire03, 30);
		fireBeans[3] = new DrawableBean(context, 216, 509,
				R.drawable.level059_fire04, 30);
		fireBeans[4] = new DrawableBean(context, 216, 509,
				R.drawable.level059_fire05, 30);
		anim_fire = new FrameAnimation(fireBeans);
		anim_mirror = new FrameAnimation(mirrors);

		// The three beam frames sit at different offsets, one for each mirror frame; index 2 is
		// the frame the fire-watch thread waits for.
		lights = new DrawableBean[3];
		lights[0] = new DrawableBean(context, 127, 455,
				R.drawable.level059_light_1, 20);
		lights[1] = new DrawableBean(context, 137, 410,
				R.drawable.level059_light_2, 20);
		lights[2] = new DrawableBean(context, 140, 430,
				R.drawable.level059_light_3, 20);
		anim_light = new FrameAnimation(lights);
	}

	/** 定时器 */
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Door-slide tick: each run moves the doors apart by one step and reschedules itself, and
	 * moveWidth counts the travel. If the step were 10 and doorWidth 110, the runs at moveWidth 0
	 * through 110 would move the doors 12 times, 120 px in all, and the 13th run would only set
	 * isVictory.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items == null) {
				return;
			}

			if(moveWidth<=doorWidth) {
				items.get("door_left").setX(
						items.get("door_left").getX()
								- Global.DOORMOVESTEP);
				items.get("door_right").setX(
						items.get("door_right").getX()
								+ Global.DOORMOVESTEP);
				Level59.this.postInvalidate();
				handler.postDelayed(this,Global.THREADSLEEPTIME);

				moveWidth += Global.DOORMOVESTEP;
			} else {
				isVictory = true;
			}
		}
	};
	/** 火焰动画 */
	Runnable runnable_fire = new Runnable() {
		// Advances one fire frame per run and reschedules every 100 ms while isRunning; the
		// current frame is kept in fire for onDraw and for the stick tap test.
		@Override
		public void run() {
			fire = anim_fire.play();
			if (isRunning) {
				handler.postDelayed(this, 100);
			}
			Level59.this.postInvalidate();
		}
	};

	/** 火焰动画 */
	private FrameAnimation anim_fire;

	private DrawableBean[] mirrors = new DrawableBean[3];

	/** 镜子动画 */
	private FrameAnimation anim_mirror;

	private Paint paint = new Paint();

	private DrawableBean mirror;

	private DrawableBean[] lights;

	private FrameAnimation anim_light;

	private int doorWidth;

	/** 监控柴火是否点燃 */
	Runnable runnable_fireup = new Runnable() {
		@Override
		public void run() {
			// Polls every 200 ms until the fire is lit or destroy() clears isRunning. A preTime of
			// 0 means no countdown, and mirror taps reset it, so the beam must stay on frame 2 for
			// 2 s without a break. The fire lights on the first poll at or after 2000 ms, so after
			// roughly 2000 to 2200 ms.
			while (isRunning && !fireUp) {
				if (preTime != 0
						&& (System.currentTimeMillis() - preTime) >= 2000) {
					context.playSound(str_sound_fire_wood);
					fireUp = true;
					synchronized (paint) {
						// 与绘制同步移除柴火
						items.remove(str_firewood);
					}
					// The post runs the fire animation on the handler's thread; this loop ends on
					// its next condition check because fireUp is now true.
					handler.post(runnable_fire);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Level59.this.postInvalidate();
			}
		}
	};
	private DrawableBean[] fireBeans = new DrawableBean[5];

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			// Touch handling holds the paint lock so it cannot change items while onDraw iterates
			// them or while the fire thread removes the firewood.
			synchronized (paint) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isVictory
						&& Utils.isContainPoint(items.get(str_arrow_next),
								event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				} else if (!isVictory) {
					// Only the first matching branch acts on each tap, in this order: loose rock,
					// loose stick, the unfrozen switch, then use of the selected inventory item.
					if (Utils.isContainPoint(items.get(str_rock_pro),
							event.getX(), event.getY())) {
						items.remove(str_rock_pro);
						addProperty(str_rock_pro);
					} else if (Utils.isContainPoint(items.get(str_stick),
							event.getX(), event.getY())) {
						items.remove(str_stick);
						addProperty(str_stick_pro);
					} else if (removeIce && !isOpen
							&& Utils.isContainPoint(items.get(str_switch),
									event.getX(), event.getY())) {
						openTheDoor();
					} else {
						// pro is the selected inventory item; null means nothing is selected, so
						// no item use is tried.
						String pro = getProperty();
						if (pro != null) {
							// The stick touched to the live fire frame becomes the torch; fire is
							// only tested once fireUp is set.
							if (fireUp && pro.equals(str_stick_pro)
									&& Utils.isContainPoint(fire, event.getX(),
											event.getY())) {
								removeProperty(str_stick_pro);
								addProperty("level059_toolbar_torch");
								getTorch = true;
							} else if (getTorch
									&& pro.equals("level059_toolbar_torch")
									&& Utils.isContainPoint(
											items.get(str_switch_ice),
											event.getX(), event.getY())) {
								items.remove(str_switch_ice);
								removeIce = true;
							} else if (!breakWindow
									&& pro.equals(str_rock_pro)
									&& Utils.isContainPoint(
											items.get(str_window), event.getX(),
											event.getY())) {
								// Breaking the window swaps the window image and adds the incoming
								// beam. It also shows the reflected beam frame that matches the
								// mirror's current index, and if that is already frame 2 the
								// countdown starts at once.
								context.playSound(str_sound_break);
								items.get(str_window).setImage(
										R.drawable.level059_window);
								items.put("light1", new DrawableBean(context,
										38, 134, R.drawable.level059_light_0,
										20));
								items.put(str_light,
										anim_light.play(anim_mirror.getIndex()));
								if (anim_light != null
										&& anim_light.getIndex() == 2) {
									preTime = System.currentTimeMillis();
								}
								breakWindow = true;
							}
						}
					}
				}
				// 判断是否点击镜子
				if (Utils.isContainPoint(items.get(str_mirror), event.getX(),
						event.getY())) {
					// Mirror taps are checked on every press, outside the victory test and even
					// after a branch above has acted. Each tap advances the mirror one frame and,
					// once the window is broken, advances the beam with it. Landing on beam frame
					// 2 starts the 2 s countdown; any other frame cancels it by zeroing preTime.
					DrawableBean mir = anim_mirror.play();
					items.get(str_mirror).setImage(mir.getImage());
					if (breakWindow) {
						items.put(str_light, anim_light.play());
						if (anim_light != null && anim_light.getIndex() == 2) {
							preTime = System.currentTimeMillis();
						} else
							preTime = 0;
					}
				}
				break;

			default:
				break;
			}
			}
		}
		// Redraws and consumes the event even when context.isLock blocks handling.
		invalidate();
		return true;
	}

	/**
	 * Reached only when the ice is gone and isOpen is still false, so the door runnable is posted
	 * a single time.
	 */
	@Override
	public void openTheDoor() {
		setOpen(true);
		items.get(str_switch).setImage(R.drawable.level059_switch_down);
		isOpen = true;

		handler.post(runnable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			// Iteration holds the same lock that the touch handler and the fire thread take when
			// they change items.
			synchronized (paint) {
				for (Iterator<Map.Entry<String, DrawableBean>> iter = items
						.entrySet().iterator(); iter.hasNext();) {
					Map.Entry<String, DrawableBean> entry = iter.next();
					DrawableBean val = entry.getValue();
					if(val!=null) {
						String key = entry.getKey();

						// Doors are drawn through an offscreen layer bounded by the closed-door
						// rectangle, so the part that has slid past that rectangle is cut away and
						// the door appears to slide into the wall.
						if (key.equalsIgnoreCase("door_left") && doorRect_left!=null) {
							//取消虚化
							paint.setFilterBitmap(false);
							//新建图层
							int layerID = canvas.saveLayer(doorRect_left.left + 1, doorRect_left.top,
								doorRect_left.right, doorRect_left.bottom, null,Canvas.ALL_SAVE_FLAG);
							// The mask runs from the rectangle's left edge to the door's current
							// right edge, and SRC_IN then keeps only the door pixels over the
							// mask. For example, with the door starting at x 127 with width w and
							// moved 30 px left, the mask spans 127 to 97+w.
							canvas.drawRect(doorRect_left.left,doorRect_left.top,val.getX()+val.getImage().getWidth(),doorRect_left.bottom, paint);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							// Resets the mode so the next mask rectangle drawn with this shared
							// paint is not composited with SRC_IN.
							paint.setXfermode(null);
							//还原画布
							canvas.restoreToCount(layerID);
						} else if (key.equalsIgnoreCase("door_right") && doorRect_right!=null) {
							//取消虚化
							paint.setFilterBitmap(false);
							//新建图层
							int layerID = canvas.saveLayer(doorRect_right.left,doorRect_right.top + 1,
								doorRect_right.right - 1, doorRect_right.bottom, null,Canvas.ALL_SAVE_FLAG);
							// Mirror of the left door: the mask runs from the door's current left
							// edge to the rectangle's right edge.
							canvas.drawRect(val.getX(),doorRect_right.top,doorRect_right.right,doorRect_right.bottom, paint);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							paint.setXfermode(null);
							//还原画布
							canvas.restoreToCount(layerID);
						} else {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}
					}
				}
			}
			// Drawn last, so the fire sits on top of every item, and only once it is lit.
			if (fireUp && fire != null) {
				canvas.drawBitmap(fire.getImage(), fire.getX(), fire.getY(),
						null);
			}
		}
	}

	/**
	 * Each call starts a new fire-watch thread; the toolbar property added here is removed again
	 * in destroy().
	 */
	@Override
	public void start() {
		addProperty("level045_knife_toolbar_hd");
		new Thread(runnable_fireup).start();
	}

	/**
	 * Clearing isRunning ends the fire-watch loop and stops runnable_fire from rescheduling; the
	 * animation frame beans are then recycled and their arrays dropped.
	 */
	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		isRunning = false;
		for(DrawableBean i:fireBeans){
			i.recycle();
		}
		fireBeans = null;
		for(DrawableBean i:mirrors){
			i.recycle();
		}
		mirrors = null;
		for(DrawableBean i:lights){
			i.recycle();
		}
		lights = null;
	}
}
