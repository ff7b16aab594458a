/*
 * Runs a tilt level: an accelerometer listener stores a scaled tilt in sensor_x, and a worker
 * thread moves two hearts around circles from it, in opposite directions. Each tick sets x from
 * the tilt, derives y from the circle equation and times how long the hearts overlap. After
 * victory the same loop slides the door and hearts left, then stops. Once victory is reached, the
 * next arrow ends the level; destroy unregisters the sensor and stops the thread.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.content.Context;
import android.graphics.Canvas;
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

public class LevelValentine3 extends LevelView {
	private static final String str_door = "door";
	private static final String arrow_next = "arrow_next";
	private static final String PATH = "valentine/level_s003/";
	private final String str_heart_top = "heart_top";
	private final String str_heart_bottom = "heart_bottom";
	private SensorManager mSensorManager = null;
	private float radius = 220f * Global.zoomRate;
	private Sensor mSensor = null;
	/** sensor x value */
	private float sensor_x;
	/** 心形运动轨迹的圆心 */
	private float x_top = 352.5f * Global.zoomRate, y_top = 105 * Global.zoomRate,
			x_bottom = 37.5f * Global.zoomRate, y_bottom = 435 * Global.zoomRate;
	private DrawableBean heart_top, heart_bottom;
	/**
	 * Volatile because start and destroy write it on the UI thread while the worker reads it.
	 */
	private volatile boolean isRunning;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		// tagTop and tagBottom hold which half circle each heart is on; moveWidth sums the door's
		// slide after victory.
		private int TAG_TOP = 0, TAG_BOTTOM = 1, tagTop, tagBottom, moveWidth;
		boolean isTime;
		long startTime;

		// Moves x by twice sensor_x for the top heart and by sensor_x reversed for the bottom;
		// passing center plus or minus radius clamps x and flips the tag, which also reverses
		// direction, so steady tilt carries a heart round a full circle.
		private void getPositionX(int object) {
			if (object == TAG_TOP) {
				if (tagTop == 0) {
					heart_top
							.setX(heart_top.getX() + sensor_x * 2);
					if (sensor_x > 0) {
						if (heart_top.getX() > x_top + radius) {
							heart_top.setX(x_top + radius);
							tagTop = 1;
						}

					} else {
						if (heart_top.getX() < x_top - radius) {
							heart_top.setX(x_top - radius);
							tagTop = 1;
						}
					}
				} else {
					heart_top
							.setX(heart_top.getX() - sensor_x * 2);
					if (sensor_x > 0) {
						if (heart_top.getX() < x_top - radius) {
							heart_top.setX(x_top - radius);
							tagTop = 0;
						}

					} else {
						if (heart_top.getX() > x_top + radius) {
							heart_top.setX(x_top + radius);
							tagTop = 0;
						}
					}
				}
			} else {
				if (tagBottom == 0) {

					heart_bottom.setX(heart_bottom.getX() - sensor_x);
					if (sensor_x > 0) {
						if (heart_bottom.getX() < x_bottom - radius) {
							heart_bottom.setX(x_bottom - radius);
							tagBottom = 1;
						}

					} else {
						if (heart_bottom.getX() > x_bottom + radius) {
							heart_bottom.setX(x_bottom + radius);
							tagBottom = 1;
						}
					}
				} else {
					heart_bottom.setX(heart_bottom.getX() + sensor_x);
					if (sensor_x > 0) {
						if (heart_bottom.getX() > x_bottom + radius) {
							heart_bottom.setX(x_bottom + radius);
							tagBottom = 0;
						}

					} else {
						if (heart_bottom.getX() < x_bottom - radius) {
							heart_bottom.setX(x_bottom - radius);
							tagBottom = 0;
						}
					}
				}
			}
		}
		
		
		public void run() {
			isTime = false;
			while (isRunning) {
				if (items == null) {
					return;
				}
				if (!isVictory) {
					getPositionX(TAG_TOP);
					getPositionX(TAG_BOTTOM);
					// Tag 0 puts the top heart above its center and the bottom heart below; beyond
					// radius, e.g. 230 from center with radius 220, the square root is NaN and y
					// is kept.
					float p_top = getPosition(heart_top.getX(), x_top, tagTop);
					if (!Float.isNaN(p_top)) {
						if (tagTop == 0) {
							heart_top.setY(y_top - p_top);
						} else {
							heart_top.setY(y_top + p_top);
						}
					}
					// Each bean's matrix follows its x and y after every move.
					heart_top.getMatrix().setTranslate(heart_top.getX(),
							heart_top.getY());

					float p_bottom = getPosition(heart_bottom.getX(), x_bottom,
							tagBottom);
					if (!Float.isNaN(p_bottom)) {
						if (tagBottom == 0) {
							heart_bottom.setY(y_bottom + p_bottom);
						} else {
							heart_bottom.setY(y_bottom - p_bottom);
						}
					}
					heart_bottom.getMatrix().setTranslate(heart_bottom.getX(),
							heart_bottom.getY());

					// 两颗心重叠满 5 秒即胜利
					if (Utils.isOverlapWithMatrix(heart_top, heart_bottom)) {
						if (!isTime) {
							startTime = System.currentTimeMillis();
							isTime = true;
						}
						// Integer division counts whole seconds, so 4999 ms gives 4; any tick
						// without overlap resets the timer. Clearing isSkip keeps openTheDoor from
						// removing the hearts.
						if ((System.currentTimeMillis() - startTime) / 1000 >= 5) {
							isSkip = false;
							isVictory = true;
						}
					} else {
						isTime = false;
						startTime = 0;
					}
				} else {

					// Ends the loop once moveWidth exceeds doorRect's width.
					setOpen(true);
					moveWidth += Global.DOORMOVESTEP;
					heart_top.setX(heart_top.getX() - Global.DOORMOVESTEP);
					heart_bottom.setX(heart_bottom.getX()
							- Global.DOORMOVESTEP);
					if (items != null) {
						items.get("door").setX(
								items.get("door").getX() - Global.DOORMOVESTEP);
					}
					if (moveWidth > doorRect.right - doorRect.left) {
						isRunning = false;
					}
				}
				// postInvalidate because this loop runs off the UI thread.
				postInvalidate();
				try {
					Thread.sleep(Global.THREADSLEEPTIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Half-chord height: x 132 from center with radius 220 gives sqrt(48400 − 17424) = 176.
	 */
	private float getPosition(float x, float centerX, int tag) {
		double temp = Math.pow(radius, 2);
		float f = 0f;
		f = (float) Math.sqrt(temp - Math.pow(x - centerX, 2));
		return f;
	}

	SensorEventListener lsn = new SensorEventListener() {

		public void onSensorChanged(SensorEvent e) {

			// A nonzero Global.SCREENRATATION selects the second axis reading, otherwise the
			// first; either is scaled by 1.6.
			if (Global.SCREENRATATION != 0) {
				sensor_x = e.values[1] * 1.6f;
			} else {
				sensor_x = e.values[0] * 1.6f;
			}

		}

		public void onAccuracyChanged(Sensor s, int accuracy) {
		}
	};

	public LevelValentine3(Main context) {
		super(context);

		items.put(arrow_next, new DrawableBean(context, 283f, 342f,
				R.drawable.level001_button_next_hd, 10));
		items.put("bg", new DrawableBean(context, 0f, 0f, PATH
				+ "level_s003_bg.jpg", 0));
		

		items.put("door", new DrawableBean(context, 121f, 218f, PATH
				+ "level_s003_door.png", 20));
		heart_top = new DrawableBean(context, 600f, 360f, PATH
				+ "level_s003_heart.png", 30);

		items.put(str_heart_top, heart_top);
		heart_bottom = new DrawableBean(context, 100f, 570f, 30);
		// Both hearts share one bitmap loaded by heart_top.
		heart_bottom.setImage(heart_top.getImage());
		items.put(str_heart_bottom, heart_bottom);

		items = Utils.mapSort(items);
		// Inset 6 on the left and top edge raised 6, spanning the door width minus 6; onDraw clips
		// door and hearts to it, so hearts show only in the doorway.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX() + 6;
		doorRect.top = (int) items.get(str_door).getY() - 6;
		doorRect.right = doorRect.left + items.get(str_door).getImage().getWidth() - 6;
		doorRect.bottom = (int) (items.get(str_door).getY()
				+ items.get(str_door).getImage().getHeight());

		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(lsn, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items == null) {
			return;
		}

		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			if (val == null || val.getImage() == null) {
				continue;
			}
			String key = entry.getKey();
			if (key.equals(str_heart_top) || key.equals(str_heart_bottom)) {
				canvas.save();
				canvas.clipRect(doorRect);
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				canvas.restore();
			} else if (key.equals(str_door)) {
				canvas.save();
				canvas.clipRect(doorRect);
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				canvas.restore();
			} else {
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
			}
		}
	}

	private boolean isVictory = false, isOpen = false;
	private boolean isSkip = true;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A down on arrow_next acts only after victory; isOpen then stops it firing twice.
		if (isOpen) {
			return super.onTouchEvent(event);
		}
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		if (items == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (isVictory) {
				if (Utils.isContainPoint(items.get(arrow_next), event.getX(),
						event.getY())) {
					isOpen = true;
					context.playSound("victory");
					super.victory();
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void start() {
		// Must be set before the thread starts, or the loop exits at its first check.
		isRunning = true;
		new Thread(runnable).start();
	}

	@Override
	public void destroy() {
		mSensorManager.unregisterListener(lsn);
		isRunning = false;
	}

	private Rect doorRect;

	@Override
	public synchronized void openTheDoor() {
		setOpen(true);
		if (isSkip) {
			try {
				items.remove(str_heart_bottom);
				items.remove(str_heart_top);
			} catch (Exception e) {

			}
		}
		isVictory = true;
	}
}
