/*
 * Brick-wall level where tilting the phone face down drops a hammer, tapping the fallen hammer
 * moves it to the toolbar, and repeated taps on the wall with the hammer selected crack it frame
 * by frame until it opens. The sensor listener and the touch handler share the items map and a set
 * of flags. isDown makes the drop happen once, getPro gates wall hits, attack counts hits, and
 * isVictory stops hits and enables the next arrow. The constructor registers the listener and
 * loads the hit sound, and destroy releases both.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

/**
 * 
 * 砖墙开门
 * 
 */
public class Level13 extends LevelView {
	/**
	 * Keys into the items map; hammer_pro is instead the toolbar property name.
	 */
	public static final String bg = "bg";
	public static final String door = "door";
	public static final String hammer_up = "hammer_up";
	public static final String hammer_down = "hammer_down";
	public static final String hammer_pro = "level013_toolbar_hammer_hd";
	public static final String arrow_next = "arrow_next";
	private static final String attackSound = "concrete_cracking_level_13_27";

	private boolean isVictory = false;

	float z;
	private SensorManager mSensorManager = null;

	private Sensor mSensor = null;

	private boolean getPro = false;

	/**
	 * The next wall frame to show; it starts at 2 because frame 01 is the initial image.
	 */
	private int attack = 2;

	/**
	 * Time of the last counted hit; it starts at construction time.
	 */
	long preClickTime = System.currentTimeMillis();
	boolean isDown = false;
	SensorEventListener lsn = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// isDown makes the drop a one-shot; after victory, tilting does nothing.
			if (items == null || context.isLock || isVictory || isDown) {
				return;
			}
			z = event.values[2];
			// z at or below -5 m/s² means the screen faces mostly downward; hammer_up is swapped
			// for hammer_down at the bottom of the scene.
			if (z <= -5) {
				isDown = true;
				items.remove(hammer_up);
				items
						.put(hammer_down, new DrawableBean(context, 69, 608,
								R.drawable.level013_hammer_down_hd, 10));
				invalidate();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public Level13(Main context) {
		super(context);
		// The paint field's initializer runs before this constructor body, so it is non-null here
		// even though it is declared below.
		paint.setAntiAlias(true);

		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0,
				R.drawable.level013_bg_hd, 0));
		items.put(hammer_up, new DrawableBean(context, 69, 138,
				R.drawable.level013_hammer_up_hd, 10));
		items.put(door, new DrawableBean(context, 0, 0,
				R.drawable.level013_brickwall_01_hd, 10));
		items = Utils.mapSort(items);

		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(lsn, mSensor,
				SensorManager.SENSOR_DELAY_GAME);

		rectDoor = new Rect();
		// Wall hit area, scaled by zoomRate; at 1.5 it becomes left 142, top 244, right 577,
		// bottom 643.
		rectDoor.left = (int) (95 * Global.zoomRate);
		rectDoor.top = (int) (163 * Global.zoomRate);
		rectDoor.right = (int) (385 * Global.zoomRate);
		rectDoor.bottom = (int) (429 * Global.zoomRate);

		context.loadSound(attackSound);
	}

	private Paint paint = new Paint();
	private Rect rectDoor;

	/**
	 * 开门
	 */
	@Override
	public void openTheDoor() {
		setOpen(true);
		// Frame 11 shows the opened wall; isVictory then blocks further hits and the tilt
		// listener.
		items.get(door).setImage("level013_brickwall_11_hd");
		isVictory = true;
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock)
			return true;
		switch (event.getAction()) {

		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:

			// After the opening hit attack is 12, so later taps skip straight to the arrow check.
			if (isVictory || attack > 11) {
				break;
			}
			DrawableBean hammer = items.get(hammer_down);
			// While the fallen hammer is still in items, an up-tap can only pick it up; the break
			// keeps that pickup tap from also counting as a hit.
			if (hammer != null) {
				if (Utils.isContainPoint(hammer, event.getX(), event.getY())) {
					items.remove(hammer_down);
					super.addProperty(hammer_pro);
					getPro = true;
					invalidate();
				}
				break;
			}
			if (!getPro) {
				break;
			}

			String _pro = getProperty();
			DrawableBean doorImage = items.get(door);

			long now = System.currentTimeMillis();
			// Taps less than 300 ms after the last counted hit are ignored.
			if (now - preClickTime < 300) {
				break;
			}
			if (!rectDoor.contains((int) event.getX(), (int) event.getY())) {
				break;
			}
			if (_pro != null && _pro.equals(hammer_pro)) {
				preClickTime = now;
				// 砸到墙的效果
				context.playSound(attackSound);

				// Trace: attack 2 to 9 shows frames "02" to "09", 10 has two digits so it gets no
				// zero prefix, and 11 opens the wall; that makes ten counted hits.
				if (attack == 10) {
					doorImage.setImage("level013_brickwall_" + attack + "_hd");
				} else if (attack == 11) {
					openTheDoor();
				} else {
					doorImage.setImage("level013_brickwall_0" + attack + "_hd");
				}
				attack++;
				invalidate();
			}

			break;
		case MotionEvent.ACTION_DOWN:
			break;
		}

		// The arrow only responds on ACTION_UP after victory.
		if (isVictory && event.getAction() == MotionEvent.ACTION_UP) {
			if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event
					.getY())) {
				context.playSound("victory");
				victory();
			}
		}

		return true;
	}

	@Override
	public void start() {
	}

	@Override
	public void destroy() {
		context.removeSound(attackSound);
		mSensorManager.unregisterListener(lsn);
	}

}
