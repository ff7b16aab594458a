/*
 * Runs a level in which the player picks up a screwdriver, removes four screws, takes the board
 * away and then tilts the device to open a pair of doors. Touches are handled on ACTION_UP: with
 * the screwdriver as the current property, a tap on a screw starts its spin runnable, which
 * rotates it and then removes it. Each tagScrew field goes from 0 (in place) to 1 (spinning) to 2
 * (removed). Once all four reach 2, the board can be removed, and removeBoard lets the
 * accelerometer listener start the door runnable. That runnable slides the doors apart until they
 * have moved their full width, then sets isVictory, which enables the next arrow. The sensor
 * listener is registered in the constructor and unregistered in destroy().
 */
package com.galvavex.android_100fl;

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

import java.util.Iterator;
import java.util.Map;

public class Level16 extends LevelView
{
	public static final String screw1 = "screw1";
	public static final String screw2 = "screw2";
	public static final String screw3 = "screw3";
	public static final String screw4 = "screw4";
	public static final String board = "board";
	public static final String bg = "bg";
	public static final String arrow_next = "arrow_next";
	public static final String screwdriver = "screwdriver";
	private static final String attackSound = "concrete_cracking_level_13_27";
	/**
	 * Per-screw state: 0 in place, 1 spinning, 2 removed; the board check needs all four at 2.
	 */
	private int tagScrew1 = 0, tagScrew2 = 0, tagScrew3 = 0, tagScrew4 = 0;
	private Paint paint;
	private int doorWidth;
	/**
	 * Rotation angles in degrees, used only while a screw is spinning; each falls by 20 per tick.
	 */
	private float ratate1 = 360, ratate2 = 360, ratate3 = 360, ratate4 = 360;
	boolean tagScrewdriver = false;
	private boolean isVictory = false;
	/**
	 * Set when the board is taken, and the only thing that lets the sensor listener open the
	 * doors.
	 */
	private boolean removeBoard = false;

	public Level16(Main context)
	{
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		// The arrow is added from the start but is tappable only after isVictory.
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level016_bg_hd,
				0));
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
		items.put(screwdriver, new DrawableBean(context, 0, 637,
				R.drawable.level016_screwdriver_hd, 30));

		DrawableBean dbean = new DrawableBean(context, 127, 218,
				R.drawable.level016_door_left_hd, 10);
		items.put("door_left", dbean);
		doorRect_left = new Rect();
		doorRect_left.left = (int) dbean.getX();
		doorRect_left.top = (int) dbean.getY();
		doorRect_left.right = (int) dbean.getX() + dbean.getImage().getWidth();
		doorRect_left.bottom = (int) dbean.getY() + dbean.getImage().getHeight();

		dbean = new DrawableBean(context, 320, 218,
				R.drawable.level016_door_right_hd, 10);
		items.put("door_right", dbean);
		doorRect_right = new Rect();
		doorRect_right.left = (int) dbean.getX();
		doorRect_right.top = (int) dbean.getY();
		doorRect_right.right = (int) dbean.getX() + dbean.getImage().getWidth();
		doorRect_right.bottom = (int) dbean.getY() + dbean.getImage().getHeight();
		// The right door's width plus 5 sets how far both doors travel, so the slide stops a few
		// pixels past a full door width.
		doorWidth = dbean.getImage().getWidth() + 5;
		items = Utils.mapSort(items);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The listener stays registered for the level's lifetime and must be released by
		// destroy().
		mSensorManager.registerListener(lsn, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		context.loadSound(attackSound);
		matrix = new Matrix();
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed and ignored while the context is locked.
		if (context.isLock)
		{
			return true;
		}
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			if (Utils.isContainPoint(items.get("screwdriver"),
					event.getX(), event.getY())
					&& !isVictory && !tagScrewdriver)
			{
				addProperty("level016_toolbar_screwdriver_hd");
				items.remove("screwdriver");
				invalidate();
			}
			// The screwdriver must be the selected property; picking it up alone is not enough to
			// remove screws.
			String property = super.getProperty();
			if (!isVictory && property != null
					&& property.equalsIgnoreCase("level016_toolbar_screwdriver_hd"))
			{
				// The else-if chain starts at most one screw per tap, and a screw that is already
				// spinning or removed ignores further taps.
				if (tagScrew1 == 0
						&& Utils.isContainPoint(items.get("screw1"),
								event.getX(), event.getY()))
				{
					tagScrew1 = 1;
					handler.postDelayed(runnable1, Global.THREADSLEEPTIME);
				} else if (tagScrew2 == 0
						&& Utils.isContainPoint(items.get("screw2"),
								event.getX(), event.getY()))
				{
					tagScrew2 = 1;
					handler.postDelayed(runnable2, Global.THREADSLEEPTIME);
				} else if (tagScrew3 == 0
						&& Utils.isContainPoint(items.get("screw3"),
								event.getX(), event.getY()))
				{
					tagScrew3 = 1;
					handler.postDelayed(runnable3, Global.THREADSLEEPTIME);
				} else if (tagScrew4 == 0
						&& Utils.isContainPoint(items.get("screw4"),
								event.getX(), event.getY()))
				{
					tagScrew4 = 1;
					handler.postDelayed(runnable4, Global.THREADSLEEPTIME);
				}
			}
			if (!isVictory
					&& Utils.isContainPoint(items.get("board"),
							event.getX(), event.getY()))
			{
				// The board comes off only after every screw has finished its spin and been
				// removed.
				if (tagScrew1 == 2 && tagScrew2 == 2 && tagScrew3 == 2
						&& tagScrew4 == 2)
				{
					addProperty("level016_toolbar_board_hd");
					removeBoard = true;
					items.remove("board");
					invalidate();
				}
			}
			if (Utils.isContainPoint(items.get(arrow_next),
					event.getX(), event.getY()) && isVictory)
			{
				context.playSound("victory");
				victory();
			}
			break;
		}
		return true;
	}

	SensorEventListener lsn = new SensorEventListener()
	{
		float x;
		float y;

		public void onSensorChanged(SensorEvent event)
		{
			if (!context.isLock)
			{
				// Tilt is read only after the board is gone and before victory; isDown is part of
				// the condition but never changes here.
				if (removeBoard && !isVictory && !isDown)
				{
					// axes swap when the screen is rotated
					if (Global.SCREENRATATION != 0)
					{
						y = -event.values[0];
						x = event.values[1];
					} else
					{
						y = event.values[1];
						x = event.values[0];
					}
					// Triggers when more than 9 m/s² of gravity lies along the negative y axis and
					// less than 9 along x, i.e. the device is held close to upside down along y.
					// isOpen makes sure the door runnable starts only once.
					if (!isOpen && y < -9 && x > -9 && x < 9)
					{
						handler.postDelayed(runnable, Global.THREADSLEEPTIME);
						isOpen = true;
					}
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	boolean isDown = false;

	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (items != null)
			{
				// Each tick moves both doors outward by one step until moveWidth exceeds
				// doorWidth, then sets isVictory and stops reposting.
				if (moveWidth <= doorWidth)
				{
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else
				{
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};

	int runTimes1 = 0;
	Runnable runnable1 = new Runnable()
	{
		@Override
		public void run()
		{
			if (items != null)
			{
				// A screw spins for 50 ticks of 20 degrees, so its angle goes from 360 to -640
				// before it is marked removed and deleted from items.
				if (runTimes1 < 50 && tagScrew1 == 1)
				{
					ratate1 -= 20;
					runTimes1++;
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else
				{
					tagScrew1 = 2;
					items.remove(screw1);
				}
				postInvalidate();
			}
		}
	};

	int runTimes2 = 0;
	Runnable runnable2 = new Runnable()
	{
		@Override
		public void run()
		{
			if (items != null)
			{
				if (runTimes2 < 50 && tagScrew2 == 1)
				{
					ratate2 -= 20;
					runTimes2++;
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else
				{
					tagScrew2 = 2;
					items.remove(screw2);
				}
				postInvalidate();
			}
		}
	};

	int runTimes3 = 0;
	Runnable runnable3 = new Runnable()
	{
		@Override
		public void run()
		{
			if (items != null)
			{
				if (runTimes3 < 50 && tagScrew3 == 1)
				{
					ratate3 -= 20;
					runTimes3++;
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else
				{
					tagScrew3 = 2;
					items.remove(screw3);
				}
				postInvalidate();
			}
		}
	};

	int runTimes4 = 0;
	Runnable runnable4 = new Runnable()
	{
		@Override
		public void run()
		{
			if (items != null)
			{
				if (runTimes4 < 50 && tagScrew4 == 1)
				{
					ratate4 -= 20;
					runTimes4++;
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else
				{
					tagScrew4 = 2;
					items.remove(screw4);
				}
				postInvalidate();
			}
		}
	};

	private boolean isOpen = false;
	Matrix matrix;
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;

	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas)
	{
		if (items != null)
		{
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter.next();
				DrawableBean val = entry.getValue();
				String key = entry.getKey();
				// The door is drawn in a layer bounded by its original rectangle, with a mask from
				// the frame's left edge to the door's current right edge, so the left door
				// disappears as it slides out of its frame.
				if (key.equalsIgnoreCase("door_left") && doorRect_left != null)
				{
					paint.setFilterBitmap(false);
					int saveCount_left = canvas.saveLayer(doorRect_left.left, doorRect_left.top,
							doorRect_left.right, doorRect_left.bottom, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawRect(doorRect_left.left, doorRect_left.top, val.getX()
							+ val.getImage().getWidth(), doorRect_left.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount_left);
					continue;
				} else if (key.equalsIgnoreCase("door_right") && doorRect_right != null)
				{
					paint.setFilterBitmap(false);
					int saveCount_right = canvas.saveLayer(doorRect_right.left, doorRect_right.top,
							doorRect_right.right, doorRect_right.bottom, null, Canvas.ALL_SAVE_FLAG);
					// The mask runs from the right door's current x to its frame's right edge, so
					// the right door is clipped as it moves right.
					canvas.drawRect(val.getX(), doorRect_right.top, doorRect_right.right,
							doorRect_right.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount_right);
					continue;
				} else if (key.equalsIgnoreCase(Level16.screw1) && tagScrew1 == 1)
				{
					// Translating to the screw's position and then pre-rotating about the bitmap's
					// center spins the screw in place rather than around the canvas origin.
					matrix.setTranslate(val.getX(), val.getY());
					matrix.preRotate(ratate1, val.getImage().getWidth() / 2f, val.getImage().getHeight() / 2f);
					canvas.drawBitmap(val.getImage(), matrix, paint);
					continue;
				} else if (key.equalsIgnoreCase(Level16.screw2) && tagScrew2 == 1)
				{
					matrix.setTranslate(val.getX(), val.getY());
					matrix.preRotate(ratate2, val.getImage().getWidth() / 2f, val.getImage().getHeight() / 2f);
					canvas.drawBitmap(val.getImage(), matrix, paint);
					continue;
				} else if (key.equalsIgnoreCase(Level16.screw3) && tagScrew3 == 1)
				{
					matrix.setTranslate(val.getX(), val.getY());
					matrix.preRotate(ratate3, val.getImage().getWidth() / 2f, val.getImage().getHeight() / 2f);
					canvas.drawBitmap(val.getImage(), matrix, paint);
					continue;
				} else if (key.equalsIgnoreCase(Level16.screw4) && tagScrew4 == 1)
				{
					matrix.setTranslate(val.getX(), val.getY());
					matrix.preRotate(ratate4, val.getImage().getWidth() / 2f, val.getImage().getHeight() / 2f);
					canvas.drawBitmap(val.getImage(), matrix, paint);
					continue;
				}
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
			}
		}
	}

	void start()
	{
		context.showPropertys("level013_toolbar_hammer_hd");
	}

	void destroy()
	{
		context.removeSound(attackSound);
		// Stops accelerometer updates that the constructor registered, so the listener no longer
		// receives events after the level is destroyed.
		mSensorManager.unregisterListener(lsn);
	}
}
