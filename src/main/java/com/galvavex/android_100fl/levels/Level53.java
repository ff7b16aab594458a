/*
 * Runs a puzzle screen where the player drags a hook down onto a box, lets it lift the box, pulls
 * the plug to cut an animated current, takes the clamp into the toolbar and uses it on the fence
 * to open it. Touch handling sets flags (isDrag, isMoving, isHook, boxUp, isRunning, isVictory)
 * that decide which step a tap can trigger. Two runnables on one Handler move the hook and cycle
 * the current frames, asking for redraws. start() begins the current loop and its sound; destroy()
 * stops the sound and lets both runnables lapse.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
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

public class Level53 extends LevelView {

	private static final String screenBackground = "screenBackground";

	private static final String str_clamp = "clamp";

	private static final String str_plug = "plug";

	private static final String str_hook = "hook";

	private static final String str_box = "box";

	private static final String str_door = "door";

	private static final String str_sound_electric = "level_35_electric";
	
	private static final String str_clamp_pre = "level053_toolbar_clamp_hd";
	
	private static final String arrow_next = "arrow_next";
	
	/**
	 * While dragged, the hook's y stays between these two values; the bottom one is the larger,
	 * and reaching it hooks the box.
	 */
	private static final float hootLimit_bottom = -63 * Global.zoomRate;
	
	private static final float hootLimit_top = -300 * Global.zoomRate;
	
	/**
	 * 电的图片╳3
	 */
	private DrawableBean[] electrics;

	private DrawableBean electric;

	private FrameAnimation anim;

	private boolean isVictory = false;

	private Rect doorRect;

	/**
	 * Keeps both runnables reposting and the current drawn; once it is cleared by pulling the
	 * plug, opening the door or destroy(), neither runnable reschedules itself.
	 */
	private boolean isRunning = true;
	
	/**
	 * Set when the hook reaches its bottom limit; from then on the box rises with the hook and
	 * further drags are refused.
	 */
	private boolean isHook = false;
	
	private boolean isDrag = false;
	
	/**
	 * True while runnable_hook is lifting the hook; it blocks new drags and stops ACTION_UP from
	 * posting a second ascent.
	 */
	private boolean isMoving = false;
	
	/**
	 * Set only when the hook reaches the top while carrying the box; it unlocks pulling the plug.
	 */
	private boolean boxUp = false;
	
	private int soundId;
	
	private Paint paint;
	
	/**
	 * Finger y of the previous event, so each ACTION_MOVE shifts the hook by the delta instead of
	 * jumping to the finger.
	 */
	private float pre_y;

	Handler handler = new Handler();
	/**
	 * 电流动画的线程
	 */
	Runnable runnable_anim = new Runnable() {

		@Override
		public void run() {

			// Advances to the next of the three current frames every 500 ms; onDraw paints
			// whatever frame electric holds.
			electric = anim.play();

			postInvalidate();

			if (isRunning) {
				handler.postDelayed(this, 500);
			}
		}
	};
	/**
	 * 钩子上升的线程
	 */
	Runnable runnable_hook = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				float y = items.get(str_hook).getY();
				// Raises the hook one step per tick until it is no longer below the top limit; a
				// hooked box climbs by the same step so both stay together. From the bottom limit
				// that is 237 * zoomRate of travel.
				if (y > hootLimit_top) {
					items.get(str_hook).setY(y - Global.DOORMOVESTEP);
					if(isHook){
						items.get(str_box).setY(items.get(str_box).getY() - Global.DOORMOVESTEP);
					}
					if (isRunning) {
						handler.postDelayed(this, Global.THREADSLEEPTIME);
					}
				} else {
					// Ascent finished: dragging is allowed again, and the box counts as lifted
					// only if it was hooked.
					isMoving = false;
					if(isHook){
						boxUp = true;
					}
				}
			}
			postInvalidate();
		}
	};

	public Level53(Main context) {
		super(context);

		context.loadSound(str_sound_electric);

		paint = new Paint();
		paint.setAntiAlias(true);
		
		// 加载背景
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

		// 电流动画的图片╳3
		electrics = new DrawableBean[3];

		electric = new DrawableBean(context, 0, 0,
				R.drawable.level053_electric_1_hd, 31);
		electrics[0] = electric;

		electrics[1] = (new DrawableBean(context, 0, 0,
				R.drawable.level053_electric_2_hd, 32));
		electrics[2] = (new DrawableBean(context, 0, 0,
				R.drawable.level053_electric_3_hd, 33));

		// 根据深度进行排序
		items = Utils.mapSort(items);

		// 创建动画
		anim = new FrameAnimation(electrics);

		// 初始化大门的有效碰撞部分
		doorRect = new Rect();
		doorRect.left = (int) door.getX();
		doorRect.top = (int) door.getY();
		doorRect.right = (int) door.getX() + door.getImage().getWidth();
		doorRect.bottom = (int) door.getY() + door.getImage().getHeight();
	}

	/**
	 * 打开大门
	 */
	@Override
	public void openTheDoor() {
		// Stops the current, swaps in the open fence image, adds its bottom part and the next
		// arrow, then sets isVictory so taps only check the arrow.
		setOpen(true);

		// 停止线程
		isRunning = false;

		// 替换大门
		items.get(str_door).setImage(R.drawable.level053_fence_1_hd);

		// 添加大门底部图片
		items.put("fence_bottom", new DrawableBean(context, 125, 568,
				R.drawable.level053_fence_bottom_hd, 20));

		// 添加下一页按钮
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		isVictory = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// 绘制普通的图片对像
		if (items != null) {
			// Items are painted in the map's iteration order, so later entries cover earlier ones.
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

		// 绘制动画
		if (isRunning) {
			// The current frame is painted last, above every item, and only while the current
			// runs.
			canvas.drawBitmap(electric.getImage(), electric.getX(),
					electric.getY(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While context.isLock is set, touches change nothing, but a redraw is still requested.
		if (!context.isLock) {
			switch (event.getAction()) {
			// The checks run in puzzle order, and each that succeeds breaks out of the switch, so
			// one tap triggers at most one step.
			case MotionEvent.ACTION_DOWN:
				if (isVictory) {
					// 判断是否点到了下一页
					if (Utils.isContainPoint(items.get(arrow_next),
							event.getX(), event.getY())) {
						removeProperty(str_clamp_pre);
						context.playSound("victory");
						super.victory();
					}
				}
				
				if(!isVictory && !isDrag && !isMoving){//没有胜利，没有开始拖拽，而且钩子没在运动
					if (Utils.isContainPoint(items.get(str_hook),
							event.getX(), event.getY())) {
						isDrag = true;
						pre_y = event.getY();
						break;
					}
				}
				if(!isVictory && boxUp){//没有胜利，盒子已经运动到顶部
					if (Utils.isContainPoint(items.get(str_plug),
							event.getX(), event.getY())) {
						items.remove(str_plug);
						isRunning = false;
						context.stopSound(soundId);
						soundId = 0;
						break;
					}
				}
				// Means not won and current off, so the clamp can only be taken after the plug is
				// pulled.
				if(!(isVictory || isRunning)){//没有胜利，电流没有运行
					if(Utils.isContainPoint(items.get(str_clamp), event.getX(), event.getY())){
						items.remove(str_clamp);
						addProperty(str_clamp_pre);
						break;
					}
				}
				if(!isVictory){//没有胜利
					if(Utils.isContainPoint(items.get(str_door), event.getX(), event.getY())){//点击的大门
						String pre = getProperty();
						// The fence opens only when the selected toolbar item is the clamp taken
						// above.
						if(pre != null && str_clamp_pre.equals(pre)){
							openTheDoor();
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Any finger lift, not only the end of a drag, starts the ascent unless one is
				// running; if the hook is already at or above the top limit, the first tick just
				// clears isMoving.
				if(!isMoving){
					isMoving = true;
					handler.postDelayed(runnable_hook, Global.THREADSLEEPTIME);
				}
				pre_y = 0;
				isDrag = false;
				break;

			case MotionEvent.ACTION_MOVE:
				if (!isHook && isDrag && !isMoving) {
					// Moves the hook by the finger's vertical delta, clamped to the two limits;
					// with pre_y 100 and the finger at 130 it moves 30 down.
					float position_y = items.get(str_hook).getY() + event.getY() - pre_y;
					if(position_y > hootLimit_bottom){
						position_y = hootLimit_bottom;
					}
					if(position_y < hootLimit_top){
						position_y = hootLimit_top;
					}
					pre_y = event.getY();
					items.get(str_hook).setY(position_y);
					// Because of the clamp above, any drag that overshoots the bottom counts as
					// reaching it, switching to the hooked image.
					if(position_y >= hootLimit_bottom){
						items.get(str_hook).setImage(R.drawable.level053_hook_2);
						isHook = true;
					}
				}
				break;
			default:
			}
		}
		invalidate();
		return true;
	}

	@Override
	public void start() {
		// 加入道具
		addProperty("level045_knife_toolbar_hd");
		// The loop's id is kept so pulling the plug or destroy() can stop that sound.
		soundId = context.playSoundLoop(str_sound_electric);
		handler.post(runnable_anim);
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		context.stopSound(soundId);
		context.removeSound(str_sound_electric);
		// Clearing isRunning lets both runnables end at their next tick rather than removing them
		// from the handler.
		isRunning = false;
	}

}
