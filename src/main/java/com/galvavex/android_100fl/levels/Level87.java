/*
 * A puzzle level in which shaking the device wakes a sleeping bear, and tapping the awake bear
 * moves it between two spots. When the bear falls back asleep in the middle spot, tapping a small
 * hotspot opens the door. Accelerometer callbacks, touch events and Handler runnables all share
 * the isSleepAnim, isMiddle and isSuccessFlag flags. The Handler replaces the sleep state on a
 * timer: snoring resumes, the bear sleeps again, and the z animation restarts. Once the door
 * opens, input stays locked while it slides and the sleeping bear fades, and then only the next
 * arrow reacts.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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

public class Level87 extends LevelView {

	public String str_arrow_next = "arrow_next";

	private String screenBackground = "screenBackground";

	private String door = "level087_door";

	private String snoringSound = "snoring";// 小熊睡觉打呼噜的声音
	private String bearClickSound = "bear";// 摇动北北熊 声音

	Paint paint;
	private Paint paint_gorilla;
	private DrawableBean[] animImages;
	private Rect doorRect;
	private int doorWidth;
	Handler handler;

	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;

	/**
	 * Stays 0 until the delayed post in the constructor runs, so pause, resume and stop calls made
	 * before then act on id 0.
	 */
	int payingSoundId = 0;// 打呼噜声音的播放id

	/**
	 * True while the bear sleeps. The shake listener clears it, and runSleepForWhile sets it again
	 * about 4.9 s later.
	 */
	boolean isSleepAnim = true;// 小熊是不是在睡眠动画 默认是的

	private boolean isSuccessFlag = false;// 关卡胜利或者成功的标记

	private String strDbBearSleep = "strDbBearSleep";
	private String strDbBearFron = "strDbBearFron";

	private String strDbSleepZ1 = "strDbSleepZ1";
	private String strDbSleepZ2 = "strDbSleepZ2";
	private String strDbSleepZ3 = "strDbSleepZ3";

	private Rect doorRightRect;
	private DrawableBean dbBearSleep;
	private DrawableBean dbBearFron;

	/**
	 * True when the bear sits at the middle x (bearX[0]). The door hotspot only responds while
	 * this holds.
	 */
	private boolean isMiddle = false;

	/**
	 * Index 0 is the middle position and index 1 the right one, in iOS units converted on use. 446
	 * matches the drawables' starting x, so the bear starts on the right.
	 */
	private int[] bearX = new int[] { 286, 446 };
	private int[] sleepMX = new int[] { 300, 320, 340 };
	private int[] sleepRX = new int[] { 450, 480, 500 };

	public Level87(Main context) {
		super(context);
		initData();
		initPaint();
		initDrawable();
		items = Utils.mapSort(items);
		anim_one = new FrameAnimation(animImages);
		// The snoring loop starts 500 ms after construction. The returned id is only known once
		// this runnable runs.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				payingSoundId = context.playSoundLoop(snoringSound);
			}
		}, 500);
		System.out.println("payingSoundId=" + payingSoundId);
	}

	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		// Starts the z cycle. It keeps re-posting itself every 800 ms while the bear sleeps.
		handler.postDelayed(runnableAnim, 50);
	}

	@Override
	public void openTheDoor() {
		// This order hides the bear and z's and stops the snoring. It then locks touch and shake
		// input until runnableOpenDoor finishes sliding the door.
		setOpen(true);
		isSuccessFlag = true;
		isSleepAnim = false;
		setVisableFalse();
		invalidate();
		context.stopSound(payingSoundId);
		payingSoundId = 0;
		context.isLock = true;
		dbBearFron.setVisiable(false);
		handler.postDelayed(runnableOpenDoor, Global.THREADSLEEPTIME);
	}

	@Override
	public void destroy() {
		// Clears every pending runnable first, so no animation or sound callback fires after the
		// views and bitmaps are released.
		handler.removeCallbacksAndMessages(null);
		if (lsn != null) {
			mSensorManager.unregisterListener(lsn);
		}
		for (DrawableBean db : animImages) {
			db.recycle();
		}
		anim_one.destroy();
		context.stopSound(payingSoundId);
		context.removeSound(snoringSound);
		context.removeSound(bearClickSound);
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						// After success, the door is clipped to its original bounds. As
						// runnableOpenDoor shifts it left, it seems to slide behind its frame
						// instead of over the wall.
						if (isSuccessFlag && key.equalsIgnoreCase(door)) {
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							canvas.restore();
						} else if (isSuccessFlag && key.equalsIgnoreCase(strDbBearSleep)) {
							// The sleeping bear uses paint_gorilla, whose alpha runnableOpenDoor
							// lowers, so it fades out as the door opens.
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint_gorilla);
						} else {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is handled. Everything is swallowed while context.isLock is set during
		// the door slide.
		if (context.isLock || event.getAction() != MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (isSuccessFlag) {// 此时再点下一关按钮
			if (Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
				context.playSound("victory");
				super.victory();

			}
		} else if (isSleepAnim) {
			// Tapping the sleeping bear pauses the snore and plays the bear sound, then resumes
			// the snore after 2 s. Taps less than 600 ms after the last accepted one are ignored.
			if (Utils.isContainPoint(dbBearSleep, event.getX(), event.getY())) {
				long curTime = System.currentTimeMillis();
				if ((curTime - lastTime) >= 600) {

					context.pauseSound(payingSoundId);
					context.playSound(bearClickSound);
					handler.postDelayed(runnable_sound, 2000);
					lastTime = System.currentTimeMillis();
				}
				return true;
			} else {
				// Opening works only if the bear fell asleep in the middle spot. Every
				// sleeping-branch path returns, so the code below runs only while the bear is
				// awake.
				if (isMiddle && doorRightRect.contains((int) event.getX(), (int) event.getY())) {
					openTheDoor();
				}
				return true;
			}
		}
		if (!isSleepAnim && Utils.isContainPoint(dbBearFron, event.getX(), event.getY())) {
			// Each wake allows at most two toggles. Starting on the right, the first tap moves the
			// bear to the middle and the second moves it back. runSleepForWhile resets the count.
			if (clickFrontCount <= 1) {
				clickFrontCount++;
				if (isMiddle) {
					context.playSound(bearClickSound);
					setRightX();
					isMiddle = false;
				} else {
					setMiddleX();
					isMiddle = true;
				}
				invalidate();
			}
		} else {
			// Tapping the hotspot while the awake bear is in the middle pushes it back right and
			// plays a short frame animation. Setting clickFrontCount to 2 blocks further toggles
			// until the bear sleeps again.
			if (isMiddle && doorRightRect.contains((int) event.getX(), (int) event.getY()) && !isSleepAnim && !isSuccessFlag) {
				setRightX();
				context.playSound(bearClickSound);
				handler.postDelayed(runnable_move, Global.THREADSLEEPTIME);
				clickFrontCount = 2;
			}
		}
		return true;
	}

	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint_gorilla = new Paint();
		paint_gorilla.setAntiAlias(true);
	}

	public void initData() {
		handler = new Handler();

		// 加载声音
		context.loadSound(snoringSound);
		context.loadSound(bearClickSound);
		
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The listener is registered as soon as the level is built, so shakes are detected even
		// before start().
		mSensorManager.registerListener(lsn, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void initDrawable() {
		animImages = new DrawableBean[3];
		animImages[0] = new DrawableBean(context, 446, 248, R.drawable.level087_bear_front, 30);
		animImages[1] = new DrawableBean(context, 446, 248, R.drawable.level087_bear_r, 30);
		animImages[2] = new DrawableBean(context, 446, 248, R.drawable.level087_bear_l, 30);
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level087_bg, 0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));

		DrawableBean dbDoor = new DrawableBean(context, 128, 218, R.drawable.level087_door, 10);
		items.put(door, dbDoor);
		// doorWidth is how far the door must slide before runnableOpenDoor stops. doorRect stores
		// the unmoved bounds used for clipping.
		doorWidth = dbDoor.getImage().getWidth();
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();
		// The sleeping and front bears share one position. setMiddleX and setRightX always move
		// them together, so the bear wakes where it slept.
		dbBearSleep = new DrawableBean(context, 446, 248, R.drawable.level087_bear_sleep, 15);
		dbBearSleep.setVisiable(true);
		items.put(strDbBearSleep, dbBearSleep);
		// 初始化正面的小熊
		dbBearFron = new DrawableBean(context, 446, 248, R.drawable.level087_bear_front, 15);
		dbBearFron.setVisiable(false);

		items.put(strDbSleepZ1, new DrawableBean(context, 500, 290, R.drawable.level010_z_1_hd, 30));
		items.get(strDbSleepZ1).setVisiable(false);

		items.put(strDbSleepZ2, new DrawableBean(context, 460, 260, R.drawable.level010_z_2_hd, 30));
		items.get(strDbSleepZ2).setVisiable(false);

		items.put(strDbSleepZ3, new DrawableBean(context, 430, 220, R.drawable.level010_z_3_hd, 30));
		items.get(strDbSleepZ3).setVisiable(false);

		int x = 560;
		int y = 380;
		
		int left =   Utils.convertiOSUnit2CurrentDeviceUnit(x, Global.zoomRate);
		
		// The hotspot is a square whose side is 10% of its converted left edge, measured from
		// (left, top). For example, converted values of 560 and 380 give 560..616 horizontally and
		// 380..436 vertically.
		int right = (int) (left +  left * 0.1);
		int top = 	Utils.convertiOSUnit2CurrentDeviceUnit(y, Global.zoomRate);
		int bottom = (int) (top +  left * 0.1);
		
		doorRightRect = new Rect();
		doorRightRect.left = left;
		doorRightRect.top = top;
		doorRightRect.right = right;
		doorRightRect.bottom = bottom;
		
		// The front bear is added last, after the z's, so it follows them in the items map.
		items.put(strDbBearFron, dbBearFron);
	}

	private FrameAnimation anim_one;

	public void setVisableFalse() {
		items.get(strDbSleepZ1).setVisiable(false);
		items.get(strDbSleepZ2).setVisiable(false);
		items.get(strDbSleepZ3).setVisiable(false);
	}

	public void setMiddleX() {
		dbBearFron.setX(Utils.convertiOSUnit2CurrentDeviceUnit(bearX[0], Global.zoomRate));
		dbBearSleep.setX(Utils.convertiOSUnit2CurrentDeviceUnit(bearX[0], Global.zoomRate));
		// The z's are placed in reverse: Z1, the first shown, gets the largest x. This is the same
		// in both layouts.
		items.get(strDbSleepZ1).setX(Utils.convertiOSUnit2CurrentDeviceUnit(sleepMX[2], Global.zoomRate));
		items.get(strDbSleepZ2).setX(Utils.convertiOSUnit2CurrentDeviceUnit(sleepMX[1], Global.zoomRate));
		items.get(strDbSleepZ3).setX(Utils.convertiOSUnit2CurrentDeviceUnit(sleepMX[0], Global.zoomRate));
	}

	public void setRightX() {
		dbBearFron.setX(Utils.convertiOSUnit2CurrentDeviceUnit(bearX[1], Global.zoomRate));
		dbBearSleep.setX(Utils.convertiOSUnit2CurrentDeviceUnit(bearX[1], Global.zoomRate));
		items.get(strDbSleepZ1).setX(Utils.convertiOSUnit2CurrentDeviceUnit(sleepRX[2], Global.zoomRate));
		items.get(strDbSleepZ2).setX(Utils.convertiOSUnit2CurrentDeviceUnit(sleepRX[1], Global.zoomRate));
		items.get(strDbSleepZ3).setX(Utils.convertiOSUnit2CurrentDeviceUnit(sleepRX[0], Global.zoomRate));
	}

	/** 小熊睡觉时的zzz动画 **/
	int anim_sleep_step = 0;
	/**
	 * A four-step cycle: Z1, Z2 and Z3 appear one at a time, then all three hide. At 800 ms per
	 * step, a full cycle takes 3.2 s. When the bear wakes, the runnable hides the z's and stops
	 * re-posting.
	 */
	Runnable runnableAnim = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				if (anim_sleep_step == 0) {
					anim_sleep_step = 1;
					items.get(strDbSleepZ1).setVisiable(true);
				} else if (anim_sleep_step == 1) {
					anim_sleep_step = 2;
					items.get(strDbSleepZ2).setVisiable(true);
				} else if (anim_sleep_step == 2) {
					anim_sleep_step = 3;
					items.get(strDbSleepZ3).setVisiable(true);
				} else if (anim_sleep_step == 3) {
					anim_sleep_step = 0;
					setVisableFalse();
				}
				postInvalidate();
				if (isSleepAnim) {
					handler.postDelayed(this, 800);
				} else {
					setVisableFalse();
				}
			}
		}
	};

	int countForRunnable = 0;

	// 摇动手机叫醒小熊
	SensorEventListener lsn = new SensorEventListener() {

		 float x;
	        float y;
	        
	        private long lastUpdate;
	        private long lastShakeTime = 0;
	        private static final int SHAKE_THRESHOLD =1000;
	        private float last_x=0;
	        private float last_y=0;
	 @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	        @Override
	        public void onSensorChanged(SensorEvent event) {
	        	long curTime = System.currentTimeMillis();

    			// Samples closer than 100 ms apart are skipped entirely, so last_x and last_y keep
    			// the older reading. The input is also ignored after success or while locked.
    			if (!isSuccessFlag && items != null && !context.isLock && (curTime  - lastUpdate > 100) ) {
    				long diffTime = curTime  - lastUpdate;
    	    		lastUpdate = curTime;
	           // When the screen is rotated, the first two axes swap so x and y match the
	           // on-screen directions.
	           if (Global.SCREENRATATION != 0) {    //  横屏处理
	                x = event.values[1];
	                y = event.values[0];
	            } else {
	                x = event.values[0];
	                y = event.values[1];
	            }
	            float acceChangeRate = 0;    // 加速度变化率
	            if (last_x != 0) {
	                // The change in x+y is divided by the elapsed ms and scaled by 10000. For
	                // example, a jump of 12 over 110 ms gives about 1091, which exceeds
	                // SHAKE_THRESHOLD. The last_x check skips the very first sample.
	                acceChangeRate = Math.abs(x + y - last_x - last_y) / (diffTime) * 10000;  // 这里不能省略掉采样时间
	            }

	           // Shakes within 2 s of the last accepted one are ignored. Each accepted shake
	           // cancels pending sleep callbacks and reschedules them, so the bear stays awake
	           // about 5 s after the latest shake.
	           if (acceChangeRate > SHAKE_THRESHOLD && (curTime  - lastShakeTime > 2000)) {
	                lastShakeTime = curTime;
	               	context.pauseSound(payingSoundId);
	               	isSleepAnim = false;
	    			dbBearFron.setVisiable(true);
	    			dbBearSleep.setVisiable(false);
	    			setVisableFalse();
	    			invalidate();
	    			// Removing these callbacks before re-posting them prevents duplicate timers
	    			// that would double the z cycle or resume the snore early.
	    			handler.removeCallbacks(runSleepForWhile);
	    			handler.removeCallbacks(runnable_sound);
	    			handler.removeCallbacks(runnableAnim);
	               // 5秒后小熊重新睡觉
	    			handler.postDelayed(runSleepForWhile, 4900);
	    			// 指定5秒之后 再次播放声音
	    			handler.postDelayed(runnable_sound, 5000);

	    			handler.postDelayed(runnableAnim, 5000);
	            }
	           last_x = x;
	           last_y = y;
    	   }
	        }
	       
	};

	int clickFrontCount = 0;

	long lastTime = 0;

	Runnable runSleepForWhile = new Runnable() {

		@Override
		public void run() {
			clickFrontCount = 0;
			// This check stops a timer posted before the door opened from putting the bear back to
			// sleep after success.
			if (!isSuccessFlag) {
				isSleepAnim = true;
				dbBearSleep.visiable = true;
				dbBearFron.visiable = false;
				invalidate();
			}
		}
	};

	int moveWidth = 0;
	float moveStep = Global.DOORMOVESTEP;
	// 开门
	Runnable runnableOpenDoor = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				// The int += float compound assignment truncates each step. The loop runs until
				// the total exceeds doorWidth, and then input unlocks.
				moveWidth += moveStep;
				if (moveWidth <= doorWidth) {
					items.get(door).setX(items.get(door).getX() - moveStep);
					// The alpha drops by 12 from Paint's default of 255 and is clamped at 0. It
					// reaches 0 on the 22nd tick, since 255 − 12×21 = 3.
					int alpha = paint_gorilla.getAlpha() - 12;
					if (alpha < 0) {
						alpha = 0;
					}
					paint_gorilla.setAlpha(alpha);
					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					context.isLock = false;
				}
			}
		}
	};

	int count = 0;

	Runnable runnable_move = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				// This shows three frames from anim_one, 100 ms apart, while counts 0, 1 and 2
				// run. The fourth run resets count so the next push starts fresh.
				if (count > 2) {
					handler.removeCallbacks(this);
					count = 0;
				} else {
					dbBearFron.visiable = true;
					dbBearSleep.visiable = false;
					isMiddle = false;
					dbBearFron.setImage(anim_one.play().getImage());
					count++;
					invalidate();
					handler.postDelayed(this, 100);

				}
			}
		}
	};

	Runnable runnable_sound = new Runnable() {
		@Override
		public void run() {
			// The snore resumes only if the bear is still asleep, so a delayed call after waking
			// or after success does nothing.
			if (isSleepAnim) {
				context.resumeSound(payingSoundId);
			}
		}
	};
	
}
