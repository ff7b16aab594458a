/*
 * Wins the level when the device is tilted. After ignoring the first twenty accelerometer
 * readings, the listener waits for a z value between -5 and -2. When that happens it swaps the
 * ladder for the fallen-ladder image, adds the next arrow and sets isVictory. A finger lifted over
 * that arrow then ends the level. start() registers the listener and destroy() unregisters it, so
 * destroy() needs start() to have run first, because that is where mSensorManager is assigned.
 */
package com.galvavex.android_100fl;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

public class Level5 extends LevelView {

	public static final String bg = "bg";
	public static final String ladder = "ladder";
	public static final String arrow_next = "arrow_next";
	public static final String heavy_object_dropping_level_5 = "heavy_object_dropping_level_5";

	private boolean isVictory = false;
	float z;

	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	boolean isReady = false;

	SensorEventListener lsn = new SensorEventListener() {

		// Counts ignored readings; it stops growing once it reaches 20 and the other conditions
		// hold.
		int index = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {

			if (index >= 20 && !context.isLock && !isVictory && items != null) {
				z = event.values[2];
				// The accelerometer reports about +9.8 on z when the device lies flat face up, so
				// -2 to -5 means the screen has tilted past vertical toward facing down, but is
				// not flat face down. Readings below -5 do not trigger.
				if (z < -2.0f && z >= -5.0f) {
					context.playSound(heavy_object_dropping_level_5);

					// 显示下一关
					items.put(
							arrow_next,
							new DrawableBean(context, 283, 345,
									R.drawable.level001_button_next_hd, 10));

					// 梯子变为梯子断定的图片
					items.put("ladder_fall",
							new DrawableBean(context, 223, 559,
									R.drawable.level005_ladder_fall_hd, 10));
					// The ladder is removed so that only the fallen-ladder image shows.
					items.remove(ladder);
					items = Utils.mapSort(items);
					postInvalidate();
					isVictory = true;
				}
			} else {
				index++;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public Level5(Main context) {
		super(context);
		context.loadSound(heavy_object_dropping_level_5);
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level005_bg_hd, 0));
		items.put(ladder,
				new DrawableBean(context, 218, 101, R.drawable.level005_ladder_hd, 10));

		items = Utils.mapSort(items);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!context.isLock) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isVictory) {
					event.getPointerCount();
				}
				break;
			case MotionEvent.ACTION_UP:

				// Victory is taken on finger lift here, not on press as in other levels.
				if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}
				break;
			}
		}
		return true;

	}

	@Override
	void start() {
		mSensorManager = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(lsn, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	void destroy() {
		mSensorManager.unregisterListener(lsn);
		context.removeSound(heavy_object_dropping_level_5);

	}
}
