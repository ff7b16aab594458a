/*
 * Opens the door when the device is tilted: start registers an accelerometer listener, and a
 * reading inside the accepted z range calls openTheDoor. That call swaps the ladder for its fallen
 * image, plays the drop sound, adds the next arrow and sets isVictory, and lifting a finger on the
 * arrow then ends the level. destroy unregisters the listener and unloads the sound that the
 * constructor loaded, so start must have run before destroy.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level5 extends LevelView {

	public static final String	bg	             = "bg";
	public static final String	ladder	         = "ladder";
	public static final String	arrow_next	     = "arrow_next";
	public static final String  heavy_object_dropping_level_5 = "heavy_object_dropping_level_5";
	float zAcceleration;
	public Level5(Main context) {
		super(context);

		context.loadSound(heavy_object_dropping_level_5);

		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level005_bg_hd,
				0));
		items.put(ladder, new DrawableBean(context, 218f, 101f,
				R.drawable.level005_ladder_hd, 10));
		items = Utils.mapSort(items);

	}

	private boolean	isVictory	= false;

	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isVictory) {
					
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (!isVictory && event.getPointerCount() > 1) {

				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Victory here is taken on finger lift, not on touch-down.
				if (isVictory
						&& Utils.isContainPoint(items.get(arrow_next),
								event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}
			}
		}

		return true;
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		context.playSound(heavy_object_dropping_level_5);
		items.put(arrow_next, new DrawableBean(context, 283f, 345f,
				R.drawable.level001_button_next_hd, 10));

		items.put("ladder_fall", new DrawableBean(context, 223f, 559f,
				R.drawable.level005_ladder_fall_hd, 10));
		// The standing ladder is removed so that only the fallen one is drawn.
		items.remove(Level5.ladder);
		items = Utils.mapSort(items);
		postInvalidate();
		// isVictory also keeps the sensor listener from calling openTheDoor again.
		isVictory = true;
	}

	private SensorManager	mSensorManager	= null;
	private Sensor			mSensor			= null;

	@Override
	public void start() {
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mSensorManager.registerListener(sensorListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void destroy() {
		mSensorManager.unregisterListener(sensorListener);
		context.removeSound(heavy_object_dropping_level_5);
	}
	
	boolean isReady = false;
	SensorEventListener sensorListener = new SensorEventListener()
	{
		// Grows on every reading that is not tested, which includes the first 20.
		int index = 0;
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	
		@Override
		public void onSensorChanged(SensorEvent event) {
		
			// The first 20 readings are skipped
			if(index >= 20 && !context.isLock && !isVictory&& items!=null) {
				zAcceleration = event.values[SensorManager.DATA_Z];
				// Opens only for z in [-5, -2): -3 opens, while -1 and -6 do not. On Android's
				// axes z is about +9.8 with the screen face up, so this range means the screen
				// faces partly downward.
				if(zAcceleration < -2 && zAcceleration >= -5) {
					openTheDoor();
					postInvalidate();
				}
				
			}else {
				index++;
			}
		}
	};
}
