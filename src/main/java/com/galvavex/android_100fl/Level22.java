/*
 * Runs a swipe-and-tap puzzle level. Swipes that start and move over the door are classified as
 * north, south, east or west, and each one posts a runnable that slides the animated door copy out
 * of doorRect in that direction. The step counter advances only for the order north, east, west,
 * south; any other swipe resets it. The south swipe that completes the sequence removes the static
 * door, and the slide then sets isVictory instead of resetting. onDraw masks the sliding copy to
 * doorRect according to screenorientation. Separately, tapping the lion with the hammer tool
 * cycles its images.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level22 extends LevelView {

	private boolean isVictory = false;
	/** 关卡资源id **/
	public static final String bg = "bg";
	public static final String door = "door";// ，名字为door，注意名字要保持唯一！！！！
	public static final String lion = "lion";
	public static final String doorAnim = "doorAnim";// 动画门
	public static final String arrow_next = "arrow_next";
	/**
	 * Number of the next lion image to show, from 1 to 5; no further hits register after the
	 * fifth.
	 */
	private int attack = 1;
	private boolean isMoving = false;
	/**
	 * Direction of the most recent swipe (1 north, 2 south, 3 west, 4 east), which onDraw uses to
	 * choose the mask; 0 means no swipe yet.
	 */
	private int screenorientation = 0;

	/** 门的区域 **/
	private Rect doorRect;
	/**
	 * The sequence is north, east, west, south, giving steps 1, 2, 3 and 4.
	 */
	int step;// 记录滑动步骤，第四步后胜利
	float startX, startY;// 触屏点模拟门把手坐标
	private static final String attackSound = 
			"concrete_cracking_level_13_27";
	/**
	 * Allows only one swipe per touch gesture: set on the first qualifying move and cleared on
	 * ACTION_UP.
	 */
	boolean lock;

	public Level22(Main context) {
		super(context);
		// The paint field is initialized at its declaration below; field initializers run before
		// the constructor body, so it is non-null here.
		paint.setAntiAlias(true);
		/** 设置背景 **/
		items.put(
				arrow_next,
				new DrawableBean(context, 283, 345,
						R.drawable.level001_button_next_hd,
						9));
		items.put(bg, new DrawableBean(context, 0, 0,
				R.drawable.level022_bg_hd, 0));
		// doorAnim uses the same image and start position as door. The static door is removed on a
		// win, and the doorAnim copy is the one that slides.
		items.put(Level22.doorAnim, new DrawableBean(
				context, 127, 218, R.drawable.level022_door_hd,
				15));
		items.put(Level22.lion, new DrawableBean(
				// 狮子
				context, 460, 412, R.drawable.level022_lion_0_hd,
				20));
		items.put("lionLeft", new DrawableBean(
				context, 0, 408, R.drawable.level022_lion_left_hd,
				20));
		DrawableBean doorImage = new DrawableBean(
				// 门
				context, 127, 218, R.drawable.level022_door_hd, 10);
		items.put(door, doorImage);
		
		doorRect = new Rect();
		doorRect.left = (int) doorImage.getX();
		doorRect.top = (int) doorImage.getY();
		doorRect.right = (int) doorImage.getX()
				+ doorImage.getImage().getWidth();
		doorRect.bottom = (int) doorImage.getY()
				+ doorImage.getImage().getHeight();

		items = Utils.mapSort(items);
		// Loaded here and released in destroy.
		context.loadSound(attackSound);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 记录初始坐标
				startX = event.getX(); 
				startY = event.getY();

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Moves are ignored once this gesture has already produced a swipe, or while a
				// slide animation is still running.
				if (lock || isMoving)
					return true;
				// 条件过滤
				if (!Utils.isContainPoint(items.get(Level22.door),
						event.getX(), event.getY()))
					return true;
				float ori_x = startX - event.getX();
				float ori_y = startY - event.getY();
				// A move counts once either axis exceeds 10 px, and the larger axis picks the
				// direction. For example, a start at (100,300) and a move to (140,305) give
				// ori_x=-40 and ori_y=-5, so the swipe is east, and step becomes 2 only if it was
				// 1.
				if (Math.abs(ori_x) >= 10 || Math.abs(ori_y) >= 10) {
					lock = true;
					if (Math.abs(ori_x) > Math.abs(ori_y)) {
						if (ori_x > 0) {
							handler.post(runnableW);
							screenorientation = 3;
							if (step == 2)
								step = 3;
							else
								step = 0;
						} else {
							handler.post(runnableE);
							screenorientation = 4;
							if (step == 1)
								step = 2;
							else
								step = 0;
						}
					} else {
						if (ori_y > 0) {
							handler.post(runnableN);
							screenorientation = 1;
							// North always sets step to 1, so it starts or restarts the sequence
							// regardless of earlier swipes.
							step = 1;
						} else {
							handler.post(runnableS);
							screenorientation = 2;
							if (step == 3) {
								step = 4;// 胜利
								// This is the only place step reaches 4. Removing the static door
								// leaves only the sliding copy, which the south slide then leaves
								// off-area.
								items.remove(Level22.door);
							} else
								step = 0;
						}
					}
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				lock = false;
				String _pro = getProperty();
				/** 条件判断 **/
				DrawableBean doorImage = items.get(lion);	
				// doorImage here holds the lion. Each tap on it with the hammer selected plays the
				// crack sound and swaps in level022_lion_<attack>_hd. The fifth tap also moves the
				// lion to x 330 (scaled).
				if (Utils.isContainPoint(doorImage, event.getX(),
						event.getY())) {
					if(_pro != null && _pro.equals("level013_toolbar_hammer_hd")){
						if(attack < 6){
							context.playSound(attackSound);
							doorImage.setImage("level022_lion_"+attack+"_hd");
							if(attack == 5)
								doorImage.setX(330 * Global.zoomRate);
							attack++;
							invalidate();
						}
					}
				}
				if(Utils.isContainPoint(items.get(arrow_next), event.getX(),
						event.getY()) && isVictory) {
					// 胜利
					context.playSound("victory");
					super.victory();
				}
			}
		}
		return true;
	}

	Handler handler = new Handler();
	/**
	 * Lifts the copy 15 px per tick until its bottom passes above doorRect.top, then snaps it to
	 * the fixed reset position and clears isMoving so new swipes are accepted.
	 */
	Runnable runnableN = new Runnable() {
		@Override
		public void run() {
			if (items == null)
				return;
			isMoving = true;
			float y = items.get(Level22.doorAnim).getY();
			if (y + items.get(Level22.doorAnim).getImage().getHeight() >= doorRect.top) {
				items.get(Level22.doorAnim).setY(
						items.get(Level22.doorAnim).getY()
								- 15);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {// 返回原位置
				items.get(Level22.doorAnim).setX(95.25f * Global.zoomRate);
				items.get(Level22.doorAnim).setY(163.5f * Global.zoomRate);
				isMoving = false;
			}
			postInvalidate();
		}
	};

	Runnable runnableS = new Runnable() {
		@Override
		public void run() {
			if (items == null)
				return;
			isMoving = true;
			// Lowers the copy until its top passes below doorRect.bottom. With step at 4 the copy
			// stays out of view and isVictory is set; otherwise it snaps back.
			if (items.get(Level22.doorAnim).getY() <= doorRect.bottom) {
				items.get(Level22.doorAnim).setY(
						items.get(Level22.doorAnim).getY() + 15);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				if (step < 4) {// 返回原位置
					items.get(Level22.doorAnim).setX(95.25f * Global.zoomRate);
					items.get(Level22.doorAnim).setY(163.5f * Global.zoomRate);
				} else {// 胜利
					isVictory = true;
				}
				isMoving = false;
			}
			postInvalidate();
		}
	};

	Runnable runnableW = new Runnable() {
		@Override
		public void run() {
			if (items == null)
				return;
			isMoving = true;

			float x = items.get(Level22.doorAnim).getX();
			// Shifts the copy left until its right edge passes doorRect.left, then always snaps it
			// back.
			if (x + items.get(Level22.doorAnim).getImage().getWidth() >= doorRect.left) {
				items.get(Level22.doorAnim).setX(
						items.get(Level22.doorAnim).getX() - 15);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {// 回到原位置
				items.get(Level22.doorAnim).setX(95.25f * Global.zoomRate);
				items.get(Level22.doorAnim).setY(163.5f * Global.zoomRate);
				isMoving = false;
			}
			postInvalidate();
		}
	};

	Runnable runnableE = new Runnable() {
		@Override
		public void run() {
			if (items == null)
				return;
			isMoving = true;
			// Shifts the copy right until its left edge passes doorRect.right; it snaps back
			// unless step has reached 4.
			if (items.get(Level22.doorAnim).getX() <= doorRect.right) {
				items.get(Level22.doorAnim).setX(
						items.get(Level22.doorAnim).getX() + 15);
				handler.postDelayed(this, Global.THREADSLEEPTIME);

			} else {
				if (step < 4) {// 回到原位置
					items.get(Level22.doorAnim).setX(95.25f * Global.zoomRate);
					items.get(Level22.doorAnim).setY(163.5f * Global.zoomRate);
				} else {// 胜利
					isVictory = true;
				}
				isMoving = false;
			}
			postInvalidate();
		}
	};

	private Paint paint = new Paint();
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (items == null)
			return;
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			// The filled rect covers only the part of doorRect that the sliding copy still
			// overlaps, and SRC_IN keeps the bitmap's pixels only there. With screenorientation
			// still 0, no rect is filled, so the transparent layer makes the copy invisible.
			if (entry.getKey().equalsIgnoreCase(Level22.doorAnim)) {
				paint.setFilterBitmap(false);
				int saveCount = canvas.saveLayer(doorRect.left, doorRect.top,
						doorRect.right, doorRect.bottom, null,
						Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
								| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
								| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
								| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				if (screenorientation == 1)// 北，底端裁剪
					canvas.drawRect(doorRect.left, doorRect.top, doorRect.right,
							val.getY() + val.getImage().getHeight(), paint);
				else if (screenorientation == 2)// 南，，头部裁剪
					canvas.drawRect(doorRect.left, val.getY(), doorRect.right,
							doorRect.bottom, paint);
				else if (screenorientation == 3)// 西，，右部裁剪
					canvas.drawRect(doorRect.left, doorRect.top, val.getX()
							+ val.getImage().getWidth(), doorRect.bottom, paint);
				else if (screenorientation == 4)// 东，，左部裁剪
					canvas.drawRect(val.getX(), doorRect.top, doorRect.right,
							doorRect.bottom, paint);
				paint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				paint.setXfermode(null);
				canvas.restoreToCount(saveCount);
				continue;
			}
			// Other items share the anti-aliased paint.
			canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
		}

	}

	@Override
	void start() {
		// Puts the three tool items into the toolbar; the hammer is the one this level reacts to.
		context.showPropertys("level013_toolbar_hammer_hd");
		context.showPropertys("level016_toolbar_screwdriver_hd");
		context.showPropertys("level016_toolbar_board_hd");
	}

	@Override
	void destroy() {
		// Releases the sound loaded in the constructor.
		context.removeSound(attackSound);
	}

}
