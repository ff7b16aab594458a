/*
 * Runs a level where holding the device flat for five seconds blows the door open. The
 * accelerometer listener is registered in the constructor and unregistered in destroy; it sets
 * isHorizontal and starts the countDown runnable. countDown ticks once per second on the handler,
 * stepping current down through imageIDs to show the digits. A non-flat reading resets the digit
 * to five, and a tick that finds the device tilted stops the chain, so the next flat reading
 * starts it again. At zero the bomb, door and digit are removed, the mask and next arrow are
 * added, and tapping the arrow calls victory.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

public class Level29 extends LevelView {

	private static final String tnt = "tnt";
	private static final String door_mask = "door_mask";
	private static final String door = "door";
	private static final String screenBackground = "screenBackground";
	private static final String arrow_next = "arrow_next";
	private static final String number = "number";
	private static final String bombSound = "bomb_level_29";
    /**
     * Filled by the constructor with the digits 1 to 5 at indexes 0 to 4; only their images are
     * used.
     */
    private static final DrawableBean[] imageIDs = new DrawableBean[5];
	/**
	 * Starts at index 4, which shows the digit five.
	 */
	private int current = imageIDs.length-1;
	private boolean isHorizontal = false;
	private boolean isCountDown = false;
	private boolean isVictory = false;
	private Handler handler = new Handler();
	private SensorEventListener listener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!isVictory && items != null && event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float DATA_Y, DATA_Z;
				// A nonzero rotation setting reads the first accelerometer axis instead of the
				// second as the tilt axis.
				if(Global.SCREENRATATION != 0){
					DATA_Y = event.values[0];
					DATA_Z = event.values[2];
				}else{
					DATA_Y = event.values[1];
					DATA_Z = event.values[2];
				}
				// 判断是否水平
				if(Math.abs(DATA_Y) <= 0.9 && Math.abs(DATA_Z) >= 8.7){
					isHorizontal = true;
					// 启动计时线程
					if (!isCountDown) {
						isCountDown = true;
						handler.postAtTime(countDown, (long) (SystemClock.uptimeMillis()+1*1000f));
					}
				} else {
					isHorizontal = false;
					current = imageIDs.length-1;
					items.get(number).setImage(imageIDs[current].getImage());
					invalidate();
				}
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	private SensorManager mSensorManager;

	public Level29(Main context) {
		super(context);
		
		// 背景
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level029_bg_hd, 0));
				
		items.put(door, new DrawableBean(context, 128, 218,
				R.drawable.level029_door_hd, 1));
		
		items.put(tnt, new DrawableBean(context, 161, 436,
				R.drawable.level029_bomb_hd, 3));
		
		imageIDs[4] = new DrawableBean(context, 301, 538, R.drawable.level029_number_5, 4);
		imageIDs[3] = new DrawableBean(context, 301, 538, R.drawable.level029_number_4, 4);
		imageIDs[2] = new DrawableBean(context, 301, 538, R.drawable.level029_number_3, 4);
		imageIDs[1] = new DrawableBean(context, 301, 538, R.drawable.level029_number_2, 4);
		imageIDs[0] = new DrawableBean(context, 301, 538, R.drawable.level029_number_1, 4);
		// The digit shown on screen is a separate bean that borrows the image of the current entry
		// in imageIDs.
		DrawableBean num = new DrawableBean(context, 301, 538, 4);
		num.setImage(imageIDs[4].getImage());
		items.put(number, num);
		
		items = Utils.mapSort(items);
		
		context.loadSound(bombSound);
		
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Updates arrive at the game rate until destroy unregisters the listener.
		mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), android.hardware.SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (Utils.isContainPoint(items.get(arrow_next),
						event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	void start() {
		context.showPropertys("level013_toolbar_hammer_hd");
		context.showPropertys("level016_toolbar_screwdriver_hd");
	}

	Runnable countDown = new Runnable() {
		
		@Override
		public void run() {
			if (items != null && isHorizontal) {
				// Starting from current 4, four ticks show digits 4 down to 1, and the fifth tick,
				// about five seconds in, explodes.
				if (current == 0) {
					isVictory = true;
					// 播放爆炸音效
					context.playSound(bombSound);
					// 移除不需要的图片
					items.remove(number);
					items.remove(tnt);
					items.remove(door);
					items.put(door_mask, new DrawableBean(context, 0, 0, R.drawable.level029_mask_hd, 1));
					// 添加通关按钮
					items.put(arrow_next, new DrawableBean(context, 283, 345,
							R.drawable.level001_button_next_hd, 2));
					items = Utils.mapSort(items); 
				} else {
					items.get(number).setImage(imageIDs[--current].getImage());
					handler.postAtTime(this, (long) (SystemClock.uptimeMillis() + 1*1000f));
				}
				postInvalidate();
			} else {
				// Clearing the flag lets the next flat reading post a new tick; current has
				// already been reset by the listener.
				isCountDown = false;
			}
		}
	};

	@Override
	void destroy() {
		context.removeSound(bombSound);
		// Stops accelerometer updates so the listener no longer touches items after the level
		// ends.
		mSensorManager.unregisterListener(listener);
	}

}
