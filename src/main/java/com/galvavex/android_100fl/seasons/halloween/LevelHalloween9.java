/*
 * Runs a two-lock door puzzle: the L and R buttons count taps, and swiping a door half vertically
 * checks that half's count and rolls in its locked or unlocked picture. Each swipe starts a
 * DoorThread, which reads and resets the tap counter, may set l_success or r_success, and animates
 * the half by scrolling a double-height bitmap past doorY. Once both locks are open, a button tap
 * posts runnableLeft or runnableRight to slide that half away, and isVictory is set when both have
 * finished. isDoorMoving is shared by the touch handler and the thread, so taps are not counted
 * and no new swipe starts during an animation.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.lang.ref.SoftReference;

public class LevelHalloween9 extends LevelView{
	private final String buttonSound = "openlock";
	
	public final String arrow_next = "arrow_next";
	public final String bg = "bg";
	private final String front = "front";
	private final String btn_l = "bl";
	private final String btn_r = "br";
	
	private boolean isDoorMoving = false;
	private int btn_l_times = 0;// 打开L锁的次数
	private int btn_r_times = 0;// 打开R锁的次数
	private boolean l_success = false;// 打开l锁是否成功
	private boolean r_success = false;// 打开r锁是否成功
	private PointF downPointF = null;
	/**
	 * Minimum vertical drag for a swipe, scaled by zoomRate; e.g. with zoomRate 1 the finger must
	 * move more than 75 pixels.
	 */
	private float touchLength = 75 * Global.zoomRate;
	
	private boolean isVictory = false;
	
	private Bitmap lock_l_Bitmap;// 锁着的L
	private Bitmap lock_r_Bitmap;// 锁着的R
	private Bitmap unlock_l_Bitmap;// 没锁着的L
	private Bitmap unlock_r_Bitmap;// 没锁着的R
	
	private int width;// 门图片的宽
	private int height;// 门图片的高
	/**
	 * Resting Y of both halves; the thread offsets the half from it and always returns it there.
	 */
	private float doorY;
	
	public LevelHalloween9(Main context){
		super(context);
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.levels009_bg, 0));
		items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd ,1));
		items.put(front, new DrawableBean(context, 123.5f, 215, R.drawable.levels009_door_front, 3));
		
		DrawableBean doorLeftDrawableBean = new DrawableBean(context, 256/2, 438/2, R.drawable.levels009_door_lock_l, 2);
		items.put("door_left", doorLeftDrawableBean);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeftDrawableBean.getX();
		doorRect_left.top = (int) doorLeftDrawableBean.getY();
		doorRect_left.right = (int) doorLeftDrawableBean.getX() + doorLeftDrawableBean.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeftDrawableBean.getY() + doorLeftDrawableBean.getImage().getHeight();
		
		DrawableBean doorRightDrawableBean = new DrawableBean(context, 642/2, 438/2, R.drawable.levels009_door_lock_r, 2);
		items.put("door_right", doorRightDrawableBean);
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRightDrawableBean.getX();
		doorRect_right.top = (int) doorRightDrawableBean.getY();
		doorRect_right.right = (int) doorRightDrawableBean.getX() + doorRightDrawableBean.getImage().getWidth();
		doorRect_right.bottom = (int) doorRightDrawableBean.getY() + doorRightDrawableBean.getImage().getHeight();
		
		items.put(btn_l, new DrawableBean(context, 40, 715/2, R.drawable.levels009_btn_l, 2));
		items.put(btn_r, new DrawableBean(context, 1056/2, 715/2, R.drawable.levels009_btn_r, 2));
		
		items = Utils.mapSort(items);
		
		lock_l_Bitmap = doorLeftDrawableBean.getImage();
		lock_r_Bitmap = doorRightDrawableBean.getImage();
		// Unlocked pictures are loaded once here and swapped in by DoorThread.
		unlock_l_Bitmap = new DrawableBean(context, R.drawable.levels009_door_unlock_l, 0).getImage();
		unlock_r_Bitmap = new DrawableBean(context, R.drawable.levels009_door_unlock_r, 0).getImage();
		
		// The left locked image's size is used for both halves: it sizes the thread's strip bitmap
		// and bounds the slide distance.
		width = lock_l_Bitmap.getWidth();
		height = lock_l_Bitmap.getHeight();
		doorY = doorLeftDrawableBean.getY();
		
		context.loadSound(buttonSound);
	}

	@Override
	public void start() {
		
	}

	@Override
	public void destroy() {
		if(lock_l_Bitmap != null && !lock_l_Bitmap.isRecycled()){
			lock_l_Bitmap.recycle();
		}
		if(lock_r_Bitmap != null && !lock_r_Bitmap.isRecycled()){
			lock_r_Bitmap.recycle();
		}
		if(unlock_l_Bitmap != null && !unlock_l_Bitmap.isRecycled()){
			unlock_l_Bitmap.recycle();
		}
		if(unlock_r_Bitmap != null && !unlock_r_Bitmap.isRecycled()){
			unlock_r_Bitmap.recycle();
		}
		context.removeSound(buttonSound);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(!isVictory){
					if (!isDoorMoving){
						if (Utils.isContainPoint(items.get(btn_l), event.getX(), event.getY())) {//L按钮
							context.playSound(buttonSound);
							// With both locks open, a button slides its half away instead of
							// counting; otherwise each tap adds one to the counter that the next
							// swipe on that half reads.
							if (r_success && l_success) {
								handler.postDelayed(runnableLeft, Global.THREADSLEEPTIME);
							} else {
								btn_l_times += 1;
							}
						}
						if (Utils.isContainPoint(items.get(btn_r), event.getX(), event.getY())) {//R按钮
							context.playSound(buttonSound);
							if (r_success && l_success) {
								handler.postDelayed(runnableRight, Global.THREADSLEEPTIME);
							} else {
								btn_r_times += 1;
							}
						}
						// Recorded on every down outside an animation, so the following moves
						// measure drag distance from here.
						downPointF = new PointF(event.getX(), event.getY());
					}
				}
				if (isVictory) {
					if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
						context.playSound("victory");
						super.victory();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// direction picks the half under the finger and orien the sign of the drag. Both
				// must be set, meaning the finger is over a half and has moved past touchLength,
				// before a thread starts. E.g. a 100-pixel downward drag on the left half with
				// touchLength 75 gives DIRECTION_LEFT and ORIEN_POSITIVE.
				if (!isDoorMoving && downPointF != null) {
					int direction = -1;//代表滑动哪条门
					int orien = -1;// 代表滑动的方向

					if (Utils.isContainPoint(items.get("door_left"), event.getX(), event.getY())) {
						direction = DoorThread.DIRECTION_LEFT;
						float y = event.getY() - downPointF.y;
						if (y > touchLength) {
							orien = ORIEN_POSITIVE;
						} else if (y < -touchLength) {
							orien = ORIEN_NEGATIVE;
						}
					} else if (Utils.isContainPoint(items.get("door_right"), event
							.getX(), event.getY())) {
						direction = DoorThread.DIRECTION_RIGHT;
						float y = event.getY() - downPointF.y;
						if (y > touchLength) {
							orien = ORIEN_POSITIVE;
						} else if (y < -touchLength) {
							orien = ORIEN_NEGATIVE;
						}
					}
					if (direction >= 0 && orien >= 0) {
						// Set before the thread starts, so later move events in the same drag
						// cannot spawn a second thread.
						isDoorMoving = true;
						new DoorThread(direction, orien).start();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Cleared so that moves after the finger lifts cannot trigger a swipe.
				downPointF = null;
				break;
			}
		}
		// Consuming every event keeps the following MOVE and UP events coming to this view after a
		// DOWN.
		return true;
	}
	
	Handler handler = new Handler();
	int moveWidthLeft = 0;
	int moveWidthRight = 0;
	boolean leftVictory = false;
	boolean rightVictory = false;

	/**
	 * Moves the left half left by one step per tick until its offset passes the image width;
	 * whichever of the two runnables finishes second sets isVictory.
	 */
	Runnable runnableLeft = new Runnable() {

		public void run() {
			if (items != null) {
				moveWidthLeft += Global.DOORMOVESTEP;
				if (moveWidthLeft <= width) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					leftVictory = true;
					if (rightVictory) {
						// 胜利
						isVictory = true;
					}
				}
				postInvalidate();
			}
		}
	};

	Runnable runnableRight = new Runnable() {

		public void run() {
			if (items != null) {
				if (moveWidthRight <= width) {
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidthRight += Global.DOORMOVESTEP;
				} else {

					rightVictory = true;
					if (leftVictory) {
						// 胜利
						isVictory = true;
					}
				}
				postInvalidate();
			}
		}
	};
	
	@Override
	public void openTheDoor(){
		// Starts both slides at once without consulting the lock flags.
		super.setOpen(true);
		handler.postDelayed(runnableLeft, Global.THREADSLEEPTIME);
		handler.postDelayed(runnableRight, Global.THREADSLEEPTIME);
	}
	
	public static final int ORIEN_NEGATIVE = 0;//代表负数方向
	public static final int ORIEN_POSITIVE = 1;//代表正数方向
	/**
	 * Animates one swipe on its own thread; it calls postInvalidate because invalidate may only be
	 * called on the UI thread.
	 */
	public class DoorThread extends Thread{
		private final int interval = 20;
		public static final int DIRECTION_LEFT = 0;//代表L门
		public static final int DIRECTION_RIGHT = 1;//代表R门
		private int orien;// Direction方向
		private float move = 0;
		private float moveStep = 5.25f * Global.zoomRate;
		private int direcition;// 代表滑动哪条门
		
		public DoorThread(int direcition,int orien){
			this.direcition = direcition;
			this.orien = orien;
		}

		@Override
		public void run() {
			move = moveStep;
			isDoorMoving = true;
			Bitmap currentBitmap = null;
			Bitmap nextBitmap = null;
			DrawableBean drawableBean;
			if(direcition == DIRECTION_LEFT){
				// Exactly three L taps since the last left swipe unlock the left half; any other
				// count leaves the lock as it was, and the counter goes back to zero either way.
				// Once set, l_success stays true.
				if (btn_l_times == 3) {//按了3次L按钮
					l_success = true;
				}
				btn_l_times = 0;
				if (l_success) {
					nextBitmap = unlock_l_Bitmap;
				} else {
					nextBitmap = lock_l_Bitmap;
				}
				drawableBean = items.get("door_left");
			} else {
				// The right half needs exactly two R taps, under the same reset rule.
				if (btn_r_times == 2) {
					r_success = true;
				} 
				btn_r_times = 0;
				if (r_success) {
					nextBitmap = unlock_r_Bitmap;
				} else {
					nextBitmap = lock_r_Bitmap;
				}
				drawableBean = items.get("door_right");
			}

			currentBitmap = drawableBean.getImage();
			// A strip twice the door height holds the current and next pictures stacked, so moving
			// the bean's Y scrolls one picture out and the other in.
			Bitmap bitmap = Bitmap.createBitmap(width, height * 2,
					Bitmap.Config.ARGB_8888);
			SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
			Canvas canvas = new Canvas(softBitmap.get());
			// Downward drag: next picture on top, current below, and Y moves down toward doorY.
			// E.g. with height 200 and step 5, Y starts at doorY - 195.
			if (orien == ORIEN_POSITIVE) {
				canvas.drawBitmap(currentBitmap, 0, height, null);
				canvas.drawBitmap(nextBitmap, 0, 0, null);
				drawableBean.setImage(bitmap);
				while (move < height) {
					drawableBean.setY(doorY + move - height);
					move += moveStep;
					LevelHalloween9.this.postInvalidate();
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Upward drag: current picture on top, next below, and Y moves up from doorY until
				// the next picture fills the door.
				canvas.drawBitmap(currentBitmap, 0, 0, null);
				canvas.drawBitmap(nextBitmap, 0, height, null);
				drawableBean.setImage(softBitmap.get());
				while (move < height) {
					drawableBean.setY(doorY - move);
					move += moveStep;
					LevelHalloween9.this.postInvalidate();
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// Resetting Y and swapping in nextBitmap leaves the half at rest showing its new
			// picture, and the bean no longer refers to the strip.
			drawableBean.setY(doorY);
			drawableBean.setImage(nextBitmap);
			LevelHalloween9.this.postInvalidate();
			// Clearing the flag lets taps count and swipes start again.
			isDoorMoving = false;
			System.gc();
		}
		
	}
}
