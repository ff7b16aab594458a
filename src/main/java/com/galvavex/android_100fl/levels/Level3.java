/*
 * Slides two door halves apart in response to sideways tilt. The listener posts runnableLeft at +6
 * or beyond, or runnableRight at -6 or beyond, and openLeft and openRight make each of these
 * happen at most once. Each runnable reposts itself every Global.THREADSLEEPTIME and moves its
 * door by Global.DOORMOVESTEP until its distance passes doorWidth, then sets its side's flag.
 * isVictory is set by whichever side finishes second. Touches act only after that, and openTheDoor
 * starts both slides without the sensor.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Paint;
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

public class Level3 extends LevelView
{

	public final static String arrow_next = "arrow_next";
	public final static String bg = "bg";
	/**
	 * Latest sideways acceleration, read from values[1] when Global.SCREENRATATION is nonzero and
	 * values[0] otherwise.
	 */
	private float x;
	private boolean isVictory = false;
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	/**
	 * Each of these lets its tilt direction post a runnable only once, however many readings pass
	 * the threshold.
	 */
	private boolean openLeft = false;
	private boolean openRight= false;
	int moveWidthLeft=0;
	int moveWidthRight = 0;
	
	
	Handler handler = new Handler();
	Runnable runnableLeft = new Runnable()
	{
		@Override
		public void run() 
		{
			if(items != null )
			{
				// The distance is added before the check, so with a step of 10 and a doorWidth of
				// 100 the left door moves at distances 10 through 100, which is ten steps, and the
				// eleventh call marks the side done.
				moveWidthLeft+=Global.DOORMOVESTEP;
				if( moveWidthLeft<=doorWidth)
				{
					items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
				else
				{
					// Either side may finish first, so each checks the other's flag before setting
					// isVictory.
					leftVictory = true;
					if (rightVictory)
						isVictory = true;
				}
			
			postInvalidate();}
		}
	};

	
	private Paint paint = new Paint();
	private int doorWidth;
	
	
	boolean leftVictory = false;
	boolean rightVictory = false;
	Runnable runnableRight = new Runnable ()
	{
		@Override
		public void run() 
		{
			if(items != null)
			{
				// Here the check comes before the increment, so with the same numbers the right
				// door moves at distances 0 through 100, which is eleven steps and one more than
				// the left.
				if( moveWidthRight<=doorWidth)
				{
					items.get("door_right").setX(items.get("door_right").getX()+Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidthRight += Global.DOORMOVESTEP;
				}
				else
				{
					rightVictory = true;
					if(leftVictory)
						isVictory= true;
				}
					
				postInvalidate();
			}
		}
	};
	
	SensorEventListener lsn = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if(Global.SCREENRATATION!=0)
			{
				x = event.values[1];
			}
			else
			{
				x = event.values[0];
			}
		
			// tilting one way slides the left door, the other way the right door
			if(x >=6 && !openLeft)
			{
				openLeft = true;
				handler.postDelayed(runnableLeft, Global.THREADSLEEPTIME);
			}
			if (x<=-6 && !openRight)
			{
				openRight = true;
				handler.postDelayed(runnableRight, Global.THREADSLEEPTIME);
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	public Level3(Main context) 
	{
		super(context);
		paint.setAntiAlias(true);
		
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level003_bg_hd, 0));
		DrawableBean doorLeft = new DrawableBean(context, 128, 218, R.drawable.level003_door_left_hd, 10);
		items.put("door_left", doorLeft);
		// The rectangles record each door's starting bounds from its position and image size.
		doorRect_left = new Rect();
		doorRect_left.left= (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		DrawableBean doorRight = new DrawableBean(context,322, 218, R.drawable.level003_door_right_hd, 10);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left= (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();
		// Both halves use this one limit, taken from the right half's image width.
		doorWidth = doorRight.getImage().getWidth()+10;
		items = Utils.mapSort(items);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(lsn, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!context.isLock)
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
											break;
				case MotionEvent.ACTION_MOVE:
											break;
				// The arrow is tested only on release and only after both doors have finished.
				case MotionEvent.ACTION_UP:	if(isVictory)
											{
												if(Utils.isContainPoint(items.get(arrow_next), event.getX(),event.getY() ) )
												{
													context.playSound("victory");
													super.victory();
												}
											}
		}
	
		// Returns true for every event, so touches on this level never reach the superclass
		// handler.
		return true;
	}
	
	
	
	@Override
	public void start()
	{
	}

	@Override
	public void destroy() 
	{
		mSensorManager.unregisterListener(lsn);
	}

	@Override
	public void openTheDoor()
	{
		setOpen(true);
		handler.postDelayed(runnableLeft, Global.THREADSLEEPTIME);
		handler.postDelayed(runnableRight, Global.THREADSLEEPTIME);
		}
}
