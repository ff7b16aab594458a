/*
 * Runs a tilt puzzle: the accelerometer listener keeps the latest tilt reading in sensor_y, and
 * runnable_checkSensor polls it on the handler. While the tilt stays at or above its threshold,
 * one more of the five lights turns on every two seconds. When the fifth light comes on,
 * openTheDoor starts runnable1, which slides the door upward, clipped to its frame in onDraw. Once
 * the door has left the frame, isVictory lets a tap on arrow_next finish the level. start begins
 * the polling; destroy unregisters the listener and stops the polling from being rescheduled.
 */
package com.galvavex.android_100fl.levels;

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

public class Level21 extends LevelView {
	public static final String arrow_next = "arrow_next";
	public static final String bg = "bg";
	public static final String light1 = "light1";
	public static final String light2 = "light2";
	public static final String light3 = "light3";
	public static final String light4 = "light4";
	public static final String light5 = "light5";
	public static final String door = "door";
	public static final String eye = "eye";

	private boolean isVictory = false;
	private boolean isRunning = true;
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	boolean isMoving = false;
	float sensor_y;
	int step = 0;
	long startTime;
	int pushDownTag = 0;
	boolean record = false;
	boolean lightOK = false;
	SensorEventListener lsn = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent e) {
			// With a nonzero Global.SCREENRATATION the negated X axis is read instead of Y, so
			// sensor_y follows the axis that matches the current screen rotation.
			if (Global.SCREENRATATION != 0)
				sensor_y = -e.values[SensorManager.DATA_X];
			else
				sensor_y = e.values[SensorManager.DATA_Y];
		}

		@Override
		public void onAccuracyChanged(Sensor s, int accuracy) {
		}
	};
	Handler handler = new Handler();
	/**
	 * Moves the door up by Global.DOORMOVESTEP on each tick until its bottom edge is more than 10
	 * px above doorRect.top, then sets isVictory and stops reposting. For example, with a door 200
	 * px tall and a frame top at 216, it keeps moving while y + 200 >= 206, that is while y >= 6.
	 */
	Runnable runnable1 = new Runnable() {
		public void run() {
			if (items != null) {
				isMoving = true;
				float _top = items.get(Level21.door).getY();
				if (_top + items.get(Level21.door).getImage().getHeight() >= doorRect.top
						- 10) {
					items.get(Level21.door).setY(
							items.get(Level21.door).getY() - Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};

	// While the device stays tilted, one more light comes on every two seconds
	Runnable runnable_checkSensor = new Runnable() {
		// Accelerometer values are in m/s^2, so 8.2 needs most of gravity (about 9.8) along this
		// axis, which means a steep tilt.
		private float sensorRange = 8.2f;

		public void run() {
			if (!context.isLock && items != null) {
				if (!lightOK && sensor_y >= sensorRange) {
					items.get(eye).setImage(eyeOpen.getImage());
					items.get(eye).setX(149 * Global.zoomRate);
					items.get(eye).setY(200 * Global.zoomRate);
					long now = System.currentTimeMillis();
					// The first tick over the threshold only starts the timer. Each later 2000 ms
					// adds one light, named "light" + step for steps 1 to 5, so all five are on
					// after about ten seconds of unbroken tilt.
					if (record) {
						if (now - startTime >= 2000) {
							step++;
							startTime = now;
							items.get("light" + step).setImage(
									lightOn.getImage());
						}
					} else {
						step = 0;
						startTime = now;
						record = true;
					}

				} else if (!lightOK && sensor_y < sensorRange) {
					items.get(eye).setImage(eyeClose.getImage());
					items.get(eye).setX(149 * Global.zoomRate);
					items.get(eye).setY(271 * Global.zoomRate);
					items.get(light1).setImage(lightOff.getImage());
					items.get(light2).setImage(lightOff.getImage());
					items.get(light3).setImage(lightOff.getImage());
					items.get(light4).setImage(lightOff.getImage());
					items.get(light5).setImage(lightOff.getImage());
					step = 0;
					record = false;
				}
				// Reaching step 5 opens the door and does not repost this runnable, which ends the
				// polling. After destroy clears isRunning, the runnable also stops rescheduling
				// itself.
				if (step >= 5) {
					openTheDoor();
				} else {
					if(isRunning)handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
				postInvalidate();
			}
		}
	};
	/**
	 * These beans are never put in items. They only supply bitmaps that are copied into the
	 * visible light and eye beans.
	 */
	private DrawableBean lightOn;
	private DrawableBean lightOff;
	private DrawableBean eyeOpen;
	private DrawableBean eyeClose;
	/**
	 * Holds the door's initial bounds. onDraw uses it as the frame that clips the sliding door.
	 */
	private Rect doorRect;

	private Paint paint;

	public Level21(Main context) {
		super(context);
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));

		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level021_bg_hd, 0));

		lightOn = new DrawableBean(context, R.drawable.level021_light_on_hd,
				0);
		lightOff = new DrawableBean(context, R.drawable.level021_light_off_hd,
				0);

		DrawableBean temp = new DrawableBean(context, 148f, 128,
				10);
		temp.setImage(lightOff.getImage());
		items.put(light1, temp);

		temp = new DrawableBean(context, 212f, 128, 10);
		temp.setImage(lightOff.getImage());
		items.put(light2, temp);

		temp = new DrawableBean(context, 276f, 128, 10);
		temp.setImage(lightOff.getImage());
		items.put(light3, temp);

		temp = new DrawableBean(context, 340f, 128, 10);
		temp.setImage(lightOff.getImage());
		items.put(light4, temp);

		temp = new DrawableBean(context, 404f, 128, 10);
		temp.setImage(lightOff.getImage());
		items.put(light5, temp);

		eyeOpen = new DrawableBean(context, 0, 0,
				R.drawable.level021_eye_open_hd, 20);
		eyeClose = new DrawableBean(context, 0, 0,
				R.drawable.level021_eye_closed_hd, 20);

		temp = new DrawableBean(context, 198f, 361, 20);
		temp.setImage(eyeClose.getImage());
		items.put(eye, temp);

		DrawableBean doorImage = new DrawableBean(context, 124, 216,
				R.drawable.level021_door_hd, 10);
		items.put(door, doorImage);

		doorRect = new Rect();
		doorRect.left = (int) doorImage.getX();
		doorRect.top = (int) doorImage.getY();
		doorRect.right = (int) doorImage.getX() + doorImage.getImage().getWidth();
		doorRect.bottom = (int) doorImage.getY()
				+ doorImage.getImage().getHeight();

		// items is replaced with the result of Utils.mapSort after every entry is added. onDraw
		// draws in this map's iteration order.
		items = Utils.mapSort(items);

		// Begin to listen to the accelerometer
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The listener stays registered from construction until destroy unregisters it.
		mSensorManager.registerListener(lsn, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		paint = new Paint();
	}

	/**
	 * lightOK is set here so the sensor polling no longer changes the lights or the eye, and the
	 * eye is removed from the scene while the door starts rising.
	 */
	@Override
	public void openTheDoor() {
		setOpen(true);
		lightOK = true;
		handler.post(runnable1);
		items.remove(Level21.eye);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lift on arrow_next counts, and only after runnable1 has set isVictory.
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (Utils.isContainPoint(items.get(arrow_next), event.getX(),
						event.getY())
						&& isVictory) {
					context.playSound("victory");
					super.victory();
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				// The door is drawn in an offscreen layer bounded by doorRect. A mask rectangle
				// runs from the frame top to the door's current bottom, then SRC_IN keeps the
				// door's pixels only where the mask was painted, so any part of the door that has
				// slid above the frame is hidden.
				if (entry.getKey().equalsIgnoreCase(door) && doorRect != null) {
					paint.setFilterBitmap(false);
					int saveCount = canvas.saveLayer(doorRect.left,
							doorRect.top, doorRect.right, doorRect.bottom, null,
							Canvas.MATRIX_SAVE_FLAG | Canvas.ALL_SAVE_FLAG);
					canvas.drawRect(doorRect.left, doorRect.top, doorRect.right,
							val.getY() + val.getImage().getHeight(), paint);
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount);
				} else {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							null);
				}

			}
		}
	}

	@Override
	public void start() {
		// Adds the three toolbar items and starts the sensor polling loop.
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");
		addProperty("level016_toolbar_board_hd");
		handler.post(runnable_checkSensor);
	}

	@Override
	public void destroy() {
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");
		super.removeProperty("level016_toolbar_board_hd");
		
		// Unregistering the listener and clearing isRunning stop both sources of updates for this
		// level.
		mSensorManager.unregisterListener(lsn);
		isRunning = false;
	}
}
