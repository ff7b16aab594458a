/*
 * Runs a level where shaking the device wakes a sleeping snake and a drawn gesture opens the door.
 * After start, one Handler runnable loops three z sprites every 500 ms and another starts a
 * looping snore sound. An accelerometer listener detects a shake, stops the sound and the sprite
 * loop, swaps the snake and door images and fades the snake through runnable_alpha. Once the snake
 * is awake, a move crossing rect1 and rect2 and reaching rect3 calls openTheDoor, whose runnable
 * slides the door left, clipped to its starting rectangle in onDraw. After that, releasing on the
 * next button wins the level.
 */
package com.galvavex.android_100fl.levels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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

public class Level10 extends LevelView {
	public static final String arrow_next = "arrow_next";
	public static final String bg = "bg";
	public static final String door = "door";
	public static final String snake = "snake";
	public final static String soundStr = "snoring";
	private boolean isVictory = false;

	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	boolean isMoving = false;
	boolean isSleepAnim = true;
	boolean snakeawake = false;
	int anim_sleep_step = 0;
	int payingSoundId = 0;

	SensorEventListener sensorListener = new SensorEventListener() {
		static final int SHAKE_THRESHOLD = 1000;
		float x, y;
		long lastUpdate;
		long lastShakeTime = 0;
		float last_x = 0, last_y = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {

			long curTime = System.currentTimeMillis();
			// Once the snake is awake, further readings are ignored. The lock flag or a null map
			// also stop processing.
			if (items == null || snakeawake || context.isLock)
				return;

			// Readings are sampled at most every 100 ms. Because lastUpdate starts at 0, the first
			// event always passes.
			if ((curTime - lastUpdate) > 100) {
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;
				// When Global.SCREENRATATION is non-zero, the first two axes are swapped before
				// use.
				if (Global.SCREENRATATION !=0) {
					x = event.values[1];
					y = event.values[0];
				} else {
					x = event.values[0];
					y = event.values[1];
				}
				float acceChangeRate = 0;
				// No rate is computed until a non-zero x is stored, so the first sample only seeds
				// last_x and last_y. Example: x+y changing by 13 over 120 ms gives 13/120*10000 ≈
				// 1083, which exceeds SHAKE_THRESHOLD, while a change of 12 gives exactly 1000 and
				// does not.
				if (last_x != 0) {
					acceChangeRate = Math.abs((x + y) - last_x - last_y)
							/ diffTime * 10000;
				}
				if ((acceChangeRate) > SHAKE_THRESHOLD
						&& (curTime - lastShakeTime) > 2000) {
					lastShakeTime = curTime;
					// Stopping the loop and clearing the id, then setting isSleepAnim false, ends
					// runnableAnim's reposting. It also keeps runnableSound from starting the loop
					// if that runnable has not run yet.
					context.stopSound(payingSoundId);
					payingSoundId = 0;
					snakeawake = true;
					isSleepAnim = false;
					items.get(snake).setImage(R.drawable.level010_snake_awake_hd);
					items.get(door).setImage(R.drawable.level010_door_hd);
					items.remove("z1");
					items.remove("z2");
					items.remove("z3");
					handler.postDelayed(runnable_alpha, Global.THREADSLEEPTIME);
				}
				last_x = x;
				last_y = y;
				invalidate();
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
	Handler handler = new Handler();

	/**
	 * The accelerometer listener is registered here, before start, so destroy is what unregisters
	 * it.
	 */
	public Level10(Main context) {
		super(context);
		paint_alpha.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0,
				R.drawable.level010_bg_hd, 0));
		items.put(snake, new DrawableBean(context, 182, 557,
				R.drawable.level010_snake_asleep_hd, 10));
		items.put("from", new DrawableBean(context, 87, 178,
				R.drawable.level010_bg_front_hd, 10));
		DrawableBean doorImage = new DrawableBean(context, 127, 218,
				R.drawable.level010_door_0_hd, 10);
		items.put(door, doorImage);
		doorRect = new Rect();
		doorRect.left = (int) doorImage.getX();
		doorRect.top = (int) doorImage.getY();
		doorRect.right = (int) doorImage.getX()
				+ doorImage.getImage().getWidth();
		doorRect.bottom = (int) doorImage.getY()
				+ doorImage.getImage().getHeight();
		items = Utils.mapSort(items);

		// init sensor manager
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(sensorListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		
		paint = new Paint();
		// The three gesture rectangles are given in base coordinates and scaled by Global.zoomRate
		// to match touch positions.
		rect1 = new Rect((int) (120 * Global.zoomRate), (int) (208 * Global.zoomRate), (int) (165 * Global.zoomRate), (int) (273 * Global.zoomRate));
		rect2 = new Rect((int) (209 * Global.zoomRate), (int) (267 * Global.zoomRate), (int) (255 * Global.zoomRate), (int) (313 * Global.zoomRate));
		rect3 = new Rect((int) (283 * Global.zoomRate), (int) (300 * Global.zoomRate), (int) (330 * Global.zoomRate), (int) (355 * Global.zoomRate));
		context.loadSound(soundStr);
	}

	@Override
	public void openTheDoor() {
		super.setOpen(true);
		tag3 = true;
		// openTag keeps onTouchEvent from calling openTheDoor again on later move events.
		openTag = true;
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}

	Runnable runnableAnim = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				// anim_sleep_step cycles 0 to 3. Each of the first three ticks adds one more z
				// sprite and the fourth removes all three, so a full cycle spans four 500 ms
				// ticks.
				if (anim_sleep_step == 0) {
					anim_sleep_step = 1;
					items.put("z1", new DrawableBean(context, 310, 552,
							R.drawable.level010_z_1_hd, 30));
				} else if (anim_sleep_step == 1) {
					anim_sleep_step = 2;
					items.put("z2", new DrawableBean(context, 340, 512,
							R.drawable.level010_z_2_hd, 30));
				} else if (anim_sleep_step == 2) {
					anim_sleep_step = 3;
					items.put("z3", new DrawableBean(context, 380, 472,
							R.drawable.level010_z_3_hd, 30));
				} else if (anim_sleep_step == 3) {
					anim_sleep_step = 0;
					items.remove("z1");
					items.remove("z2");
					items.remove("z3");
				}
				items = Utils.mapSort(items);
				postInvalidate();
				// Once isSleepAnim is false, the runnable stops reposting and clears the sprites
				// it added this tick.
				if (isSleepAnim) {
					handler.postDelayed(this, 500);
				} else {
					items.remove("z1");
					items.remove("z2");
					items.remove("z3");
				}
			}
		}
	};
	Runnable runnableSound = new Runnable() {

		@Override
		public void run() {
			// Nothing plays if the snake was woken, or the map cleared, within the first 500 ms.
			if (isSleepAnim && items != null) {
				payingSoundId = context.playSoundLoop(soundStr);
			}
		}
	};
	/**
	 * 门移动使用
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (items != null) {

				isMoving = true;
				float x = items.get(door).getX();
				// The door keeps moving left until its right edge passes doorRect.left. Because
				// onDraw clips it to doorRect, it vanishes as it slides.
				if (x + items.get(door).getImage().getWidth() >= doorRect.left) {
					items.get(door).setX(
							items.get(door).getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
				}
			}
		}
	};
	Runnable runnable_alpha = new Runnable() {

		@Override
		public void run() {
			// Runs twenty ticks 100 ms apart with alpha min(255, 300 - 15*runCount). It stays 255
			// for runCount 0 to 3, then drops by 15 per tick to 15 at runCount 19, where the snake
			// stays.
			if (runCount < 20 && items != null) {
				paint_alpha.setAlpha(Math.min(255, 300 - runCount * 15));
				postInvalidate();
				handler.postDelayed(this, 100);
				runCount++;
			}

		}
	};
	int runCount ;
	private Paint paint_alpha = new Paint();
	private Rect doorRect;

	boolean tag1 = false;
	boolean tag2 = false;
	boolean tag3 = false;
	Rect rect1;
	Rect rect2;
	Rect rect3;
	boolean openTag = false;
	private Paint paint;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock){
			return true;
		}
		if (event.getAction() != MotionEvent.ACTION_DOWN) {

			// tag1 and tag2 stay set across moves until ACTION_UP, so one drag must cross both
			// rectangles in either order and then reach rect3. Lifting the finger resets them.
			if (snakeawake && !openTag && event.getAction() == MotionEvent.ACTION_MOVE) {
				if (rect1.contains((int) event.getX(), (int) event.getY())) {
					tag1 = true;
				}
				if (rect2.contains((int) event.getX(), (int) event.getY())) {
					tag2 = true;
				}

				if (tag1 && tag2)
					if (rect3.contains((int) event.getX(), (int) event.getY())) {
						openTheDoor();
					}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				tag1 = false;
				tag2 = false;
				tag3 = false;
				// The next button sits in the map from the start but only counts on release after
				// the door runnable has set isVictory.
				if (Utils.isContainPoint(items.get(Level10.arrow_next),
						event.getX(), event.getY()) && isVictory) {
					context.playSound("victory");
					super.victory();
				}
			}
		}
		// Always consuming the event keeps move and up events for the gesture arriving after the
		// initial down.
		return true;
	}

	@SuppressLint({ "DrawAllocation" })
	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter
						.next();
				DrawableBean bean = (DrawableBean) entry.getValue();
				String key = entry.getKey();

				// The door is drawn into a layer bounded by doorRect. A rectangle filled from
				// doorRect.left to the door's current right edge is then masked by the bitmap
				// drawn with SRC_IN, so only the part still inside doorRect shows.
				if (key.equalsIgnoreCase(door) && doorRect != null) {
					paint.setFilterBitmap(false);
					int saveCount = canvas.saveLayer(doorRect.left, doorRect.top, doorRect.right,
							doorRect.bottom, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawRect(doorRect.left, doorRect.top, bean.getX()
							+ bean.getImage().getWidth(), doorRect.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(bean.getImage(), bean.getX(),
							bean.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount);
				} else if (key.equalsIgnoreCase(snake)) {
					canvas.drawBitmap(bean.getImage(), bean.getX(),
							bean.getY(), paint_alpha);
				} else
					canvas.drawBitmap(bean.getImage(), bean.getX(),
							bean.getY(), null);
			}
		}
	}

	@Override
	public void start() {
		// Both runnables wait 500 ms, and the sound starts only if the snake is still asleep by
		// then.
		handler.postDelayed(runnableAnim, 500);
		handler.postDelayed(runnableSound, 500);
	}

	@Override
	public void destroy() {
		mSensorManager.unregisterListener(sensorListener);
		// Setting isSleepAnim false makes runnableAnim stop at its next tick.
		isSleepAnim = false;
		context.stopSound(payingSoundId);
		context.removeSound(soundStr);
	}
}
