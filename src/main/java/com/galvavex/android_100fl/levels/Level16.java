/*
 * Builds a puzzle scene where the player picks up a screwdriver, unscrews four screws, lifts off a
 * board, and then tilts the device to make two door halves slide apart. onTouchEvent advances the
 * tool and screw states. Each screw's Handler runnable animates its turn and then drops the screw
 * from items, and the accelerometer listener starts the door runnable once the board is gone.
 * State is shared through the items map and the tag, removeBoard, isOpen and isVictory flags,
 * which onDraw reads to choose how each entry is painted. destroy unregisters the sensor listener
 * that the constructor registers.
 */
package com.galvavex.android_100fl.levels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

/**
 * 关卡:16  获得道具:螺丝刀、木板
 * 
 */
public class Level16 extends LevelView {

	public Level16(Main context) {
		super(context);
		paint.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0,
				R.drawable.level016_bg_hd, 0));

		items.put(board, new DrawableBean(context, 141, 232,
				R.drawable.level016_board_hd, 20));

		items.put(screw1, new DrawableBean(context, 155, 245,
				R.drawable.level016_screw_hd, 30));
		items.put(screw2, new DrawableBean(context, 447, 245,
				R.drawable.level016_screw_hd, 30));
		items.put(screw3, new DrawableBean(context, 155, 506,
				R.drawable.level016_screw_hd, 30));
		items.put(screw4, new DrawableBean(context, 447, 506,
				R.drawable.level016_screw_hd, 30));
		items.put(screwdriver, new DrawableBean(context, 0, 607,
				R.drawable.level016_screwdriver_hd, 30));

		DrawableBean pp_left = new DrawableBean(context, 127, 218,
				R.drawable.level016_door_left_hd, 10);
		items.put("door_left", pp_left);

		// Records the left door's resting bounds from its position and bitmap size. onDraw clips
		// the sliding door to this rectangle, so the door vanishes as it slides out instead of
		// painting over the rest of the scene.
		doorRect_left = new Rect();
		doorRect_left.left = (int) pp_left.getX();
		doorRect_left.top = (int) pp_left.getY();
		doorRect_left.right = (int) pp_left.getX()
				+ pp_left.getImage().getWidth();
		doorRect_left.bottom = (int) pp_left.getY()
				+ pp_left.getImage().getHeight();

		DrawableBean pp_right = new DrawableBean(context, 320, 218,
				R.drawable.level016_door_right_hd, 10);
		items.put("door_right", pp_right);

		doorRect_right = new Rect();
		doorRect_right.left = (int) pp_right.getX();
		doorRect_right.top = (int) pp_right.getY();
		doorRect_right.right = (int) pp_right.getX()
				+ pp_right.getImage().getWidth();
		doorRect_right.bottom = (int) pp_right.getY()
				+ pp_right.getImage().getHeight();
		// Sets how far the doors slide: the door runnable keeps stepping until moveWidth exceeds
		// this value, so each half travels just past its own width. For example, a 190 px image
		// gives a limit of 195, and the doors stop on the first step that takes moveWidth above
		// 195.
		doorWidth = pp_right.getImage().getWidth() + 5;

		// onDraw paints in this map's iteration order, so the map returned by Utils.mapSort
		// decides which item is drawn over which.
		items = Utils.mapSort(items);
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The listener stays registered until destroy unregisters it.
		mSensorManager.registerListener(sensorListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);

		context.loadSound(attackSound);

		matrix = new Matrix();

	}

	/**
	 * Per-screw state: 0 means untouched, 1 means turning (its runnable is scheduled and onDraw
	 * rotates it), and 2 means removed. The board can only be lifted when all four screws reach 2.
	 */
	private int tagScrew1 = 0;
	private int tagScrew2 = 0;
	private int tagScrew3 = 0;
	private int tagScrew4 = 0;

	/**
	 * Current rotation of each screw in degrees. Its runnable subtracts 20 per tick, so 50 ticks
	 * take it from 360 to -640, which is 1000 degrees of turning.
	 */
	private float ratate1 = 360f;
	private float ratate2 = 360f;
	private float ratate3 = 360f;
	private float ratate4 = 360f;

	boolean tagScrewdriver = false;

	private boolean isVictory = false;

	/**
	 * Set once the board is taken; the sensor listener ignores tilt until then.
	 */
	private boolean removeBoard = false;

	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	/**
	 * Keeps later sensor events from starting the door animation a second time.
	 */
	private boolean isOpen = false;

	boolean isDown = false;

	@Override
	public void openTheDoor() {
		// Clears the board and screws from items in case any are still present, then schedules the
		// door runnable one tick later.
		setOpen(true);
		items.remove(board);
		items.remove(screw1);
		items.remove(screw2);
		items.remove(screw3);
		items.remove(screw4);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		isOpen = true;
	}

	SensorEventListener sensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (context.isLock)
				return;
			// Tilt only counts after the board is removed and before the doors have finished
			// opening.
			if (removeBoard && !isVictory && !isDown) {
				// When Global.SCREENRATATION is nonzero, the two device axes are swapped and one
				// is negated, so x and y stay in the level's own frame.
				if (Global.SCREENRATATION != 0) {
					y = -event.values[0];
					x = event.values[1];

				} else {
					y = event.values[1];
					x = event.values[0];
				}
				// Accelerometer readings include gravity (about 9.8 m/s²). A y value below -9
				// means gravity points almost fully along negative y, as when the device is held
				// upside down.
				if (!isOpen && y < -9 && x > -9 && x < 9) {
					openTheDoor();
				}
			}

		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			if (items == null) {
				return;
			}
			// Each tick moves both halves apart by Global.DOORMOVESTEP and reschedules itself.
			// Once moveWidth passes doorWidth, the runnable stops rescheduling and marks the level
			// won.
			if (moveWidth <= doorWidth) {
				items.get("door_left").setX(
						items.get("door_left").getX() - Global.DOORMOVESTEP);
				items.get("door_right").setX(
						items.get("door_right").getX() + Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
			} else {
				isVictory = true;
			}

			postInvalidate();
		}
	};
	float degrees;
	float x;
	float y;

	/**
	 * Counts the ticks run so far for screw 1's turn; the runnable caps it at 50.
	 */
	int runTimes1 = 0;
	Runnable runnable1 = new Runnable() {
		public void run() {
			if (items == null) {
				return;
			}
			// The screw turns 20 degrees per tick while it is still in state 1. After 50 ticks it
			// is set to 2 and taken out of items, which also stops onDraw from drawing it.
			if (runTimes1 < 50 && tagScrew1 == 1) {
				ratate1 -= 20;
				runTimes1++;
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				tagScrew1 = 2;
				items.remove(screw1);
			}
			postInvalidate();
		}
	};
	int runTimes2 = 0;
	/**
	 * Runs the same animation as runnable1 for screw 2; runnables 3 and 4 repeat it for their own
	 * screws.
	 */
	Runnable runnable2 = new Runnable() {
		public void run() {
			if (items == null) {
				return;
			}
			if (runTimes2 < 50 && tagScrew2 == 1) {
				ratate2 -= 20;
				runTimes2++;
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				tagScrew2 = 2;
				items.remove(screw2);
			}
			postInvalidate();
		}
	};
	int runTimes3 = 0;
	Runnable runnable3 = new Runnable() {
		public void run() {
			if (items == null) {
				return;
			}
			if (runTimes3 < 50 && tagScrew3 == 1) {
				ratate3 -= 20;
				runTimes3++;
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				tagScrew3 = 2;
				items.remove(screw3);
			}
			postInvalidate();
		}
	};
	int runTimes4 = 0;
	Runnable runnable4 = new Runnable() {
		public void run() {
			if (items == null) {
				return;
			}
			if (runTimes4 < 50 && tagScrew4 == 1) {
				ratate4 -= 20;
				runTimes4++;
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				tagScrew4 = 2;
				items.remove(screw4);
			}
			postInvalidate();
		}
	};

	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock)
			return true;

		// Only ACTION_UP acts. Down and move are still consumed by returning true, so the rest of
		// the gesture keeps arriving at this view.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP: {

			// 点击螺丝刀----》拿取道具
			if (Utils.isContainPoint(items.get(screwdriver), event.getX(),
					event.getY()) && !isVictory && !tagScrewdriver) {
				// Moves the screwdriver into the toolbar and removes it from items, so the scene
				// no longer draws it.
				super.addProperty("level016_toolbar_screwdriver_hd");
				items.remove(screwdriver);
				invalidate();
			}

			// Holds the currently selected toolbar item; screws only respond while the screwdriver
			// is selected.
			String _pro = super.getProperty();

			// 拧螺丝
			if (!isVictory && _pro != null) {
				if (_pro.equalsIgnoreCase("level016_toolbar_screwdriver_hd")) {
					// The else-if chain starts at most one screw per tap. The tag check keeps a
					// turning or removed screw from being restarted.
					if (tagScrew1 == 0 && Utils.isContainPoint(items.get(screw1), event.getX(), event.getY())) {
						tagScrew1 = 1;
						handler.postDelayed(runnable1, Global.THREADSLEEPTIME);
					} else if (tagScrew2 == 0 && Utils.isContainPoint(items.get(screw2), event.getX(), event.getY())) {
						tagScrew2 = 1;
						handler.postDelayed(runnable2, Global.THREADSLEEPTIME);
					} else if (tagScrew3 == 0 && Utils.isContainPoint(items.get(screw3), event.getX(), event.getY())) {
						tagScrew3 = 1;
						handler.postDelayed(runnable3, Global.THREADSLEEPTIME);
					} else if (tagScrew4 == 0 && Utils.isContainPoint(items.get(screw4), event.getX(), event.getY())) {
						tagScrew4 = 1;
						handler.postDelayed(runnable4, Global.THREADSLEEPTIME);
					}
				} 
			}

			

			// 取下木板
			if (!isVictory && Utils.isContainPoint(items.get(board), event.getX(), event.getY()) 
					&& tagScrew1 == 2 && tagScrew2 == 2 && tagScrew3 == 2 && tagScrew4 == 2) {
				// The board can only be taken after all four screws are out. Setting removeBoard
				// here enables the tilt check in the sensor listener.
				super.addProperty("level016_toolbar_board_hd");
				removeBoard = true;
				items.remove(board);
				invalidate();
			}

			// 通关点击箭头
			if (Utils.isContainPoint(items.get(this.arrow_next), event.getX(),
					event.getY())) {
				// The arrow is always drawn, but it only ends the level after the door runnable
				// has set isVictory.
				if (isVictory) {
					context.playSound("victory");
					super.victory();
				}
			}

			break;
		}
		}

		return true;
	}

	/**
	 * Adds the toolbar item named level013_toolbar_hammer_hd when the level starts; destroy
	 * removes the same name.
	 */
	public void start() {
		// 加载道具
		super.addProperty("level013_toolbar_hammer_hd");

	}

	// 销毁释放资源
	public void destroy() {

		removeProperty("level013_toolbar_hammer_hd");
		context.removeSound(attackSound);

		// Unregistering stops tilt events from reaching this level after it is torn down.
		mSensorManager.unregisterListener(sensorListener);
	}

	Matrix matrix;

	@SuppressLint("DrawAllocation") 
	protected void onDraw(Canvas canvas) {

		if (items == null) {
			return;
		}
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			String key = entry.getKey();
			if (key.equalsIgnoreCase("door_left") && doorRect_left != null) {
				paint.setFilterBitmap(false);
				// Draws the door into an offscreen layer bounded by its resting rectangle. A mask
				// is painted from the frame's left edge to the door's current right edge, then
				// SRC_IN keeps only the bitmap pixels over that mask, so the part slid past the
				// frame is cut off.
				int sc = canvas.saveLayer(doorRect_left.left,
						doorRect_left.top, doorRect_left.right,
						doorRect_left.bottom, null, Canvas.MATRIX_SAVE_FLAG
								| Canvas.CLIP_SAVE_FLAG
								| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
								| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
								| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				canvas.drawRect(doorRect_left.left, doorRect_left.top,
						val.getX() + val.getImage().getWidth(),
						doorRect_left.bottom, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);

				// Resetting the xfermode before restoring keeps SRC_IN from affecting later draws
				// that share this paint.
				paint.setXfermode(null);
				canvas.restoreToCount(sc);

			} else if (key.equalsIgnoreCase("door_right")
					&& doorRect_right != null) {

				paint.setFilterBitmap(false);
				int sc = canvas.saveLayer(doorRect_right.left,
						doorRect_right.top, doorRect_right.right,
						doorRect_right.bottom, null, Canvas.MATRIX_SAVE_FLAG
								| Canvas.CLIP_SAVE_FLAG
								| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
								| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
								| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				// Mirrors the left door: here the mask runs from the door's current left edge to
				// the frame's right edge.
				canvas.drawRect(val.getX(), doorRect_right.top,
						doorRect_right.right, doorRect_right.bottom, paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);

				paint.setXfermode(null);
				canvas.restoreToCount(sc);
			} else if (key.equalsIgnoreCase(screw1) && tagScrew1 == 1) {
				// Translates to the screw's position, then pre-rotates about the bitmap's centre
				// so the screw spins in place. Screws that are not turning fall through to the
				// plain draw below.
				matrix.setTranslate(val.getX(), val.getY());
				matrix.preRotate(ratate1, val.getImage().getWidth() / 2.0f,
						val.getImage().getHeight() / 2.0f);
				canvas.drawBitmap(val.getImage(), matrix, paint);

			}else if (key.equalsIgnoreCase(screw2) && tagScrew2 == 1) {
				matrix.setTranslate(val.getX(), val.getY());
				matrix.preRotate(ratate2, val.getImage().getWidth() / 2.0f,
						val.getImage().getHeight() / 2.0f);
				canvas.drawBitmap(val.getImage(), matrix, paint);

			}else if (key.equalsIgnoreCase(screw3) && tagScrew3 == 1) {
				matrix.setTranslate(val.getX(), val.getY());
				matrix.preRotate(ratate3, val.getImage().getWidth() / 2.0f,
						val.getImage().getHeight() / 2.0f);
				canvas.drawBitmap(val.getImage(), matrix, paint);

			}else if (key.equalsIgnoreCase(screw4) && tagScrew4 == 1) {
				matrix.setTranslate(val.getX(), val.getY());
				matrix.preRotate(ratate4, val.getImage().getWidth() / 2.0f,
						val.getImage().getHeight() / 2.0f);
				canvas.drawBitmap(val.getImage(), matrix, paint);

			} else {

				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);

			}
		}

	}

	private Paint paint = new Paint();
	private int doorWidth;

	// 物品tag

	public static final String bg = "bg";// 背景
	public static final String arrow_next = "arrow_next";// 箭头
	public static final String board = "board";// 木板
	public static final String screw1 = "screw1";// 螺丝1
	public static final String screw2 = "screw2";// 螺丝2
	public static final String screw3 = "screw3";// 螺丝3
	public static final String screw4 = "screw4";// 螺丝4
	public static final String screwdriver = "screwdriver";// 螺丝刀

	// 声音
	private static final String attackSound = "concrete_cracking_level_13_27";

}
