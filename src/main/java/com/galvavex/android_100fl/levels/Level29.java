/*
 * Runs a tilt puzzle in which the accelerometer listener watches for the device lying flat and
 * then posts the countDown runnable. That runnable steps a number sprite down through imageIDs
 * once per second. Tilting away resets the number, and the runnable stops on its next tick;
 * reaching the first image sets isVictory and calls openTheDoor, which swaps the bomb, door and
 * number for a mask and a next arrow that calls victory when touched. destroy cancels the pending
 * tick and unregisters the listener that the constructor registered.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level29 extends LevelView 
{

	private static final String screenBackground = "screenBackground";
	private static final String door = "door";
	private static final String door_mask = "door_mask";
	private static final String arrow_next = "arrow_next";
	private static final String number = "number";
	private static final String tnt ="tnt";
	private static final DrawableBean[] imageIDs = new DrawableBean[5];
	/**
	 * Index into imageIDs of the number now shown; it starts at the last slot, number_5, and
	 * counts down to 0.
	 */
	private int current = imageIDs.length - 1;
	private static final String bombSound ="bomb_level_29";
	
	private boolean isHorizontal = false;
	/**
	 * Set while a tick is pending, so repeated flat readings start only one chain; the runnable
	 * clears it when it finds the device no longer flat.
	 */
	private boolean isCountDown = false; 
	private boolean isVictory = false;
	private boolean isRunning = true;
	
	private SensorManager mSensorManager;
	private Handler handler = new Handler();
	
	public Level29(Main context) 
	{
		
		super(context);
		isRunning = true;
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level029_bg_hd, 0));
		items.put(door, new DrawableBean(context, 128, 218, R.drawable.level029_door_hd, 1));
		items.put(tnt,new DrawableBean(context,161,436,R.drawable.level029_bomb_hd,3));
		imageIDs[4] = new DrawableBean(context, 301, 538, R.drawable.level029_number_5, 4);
		imageIDs[3] = new DrawableBean(context, 301, 538, R.drawable.level029_number_4, 4);
		imageIDs[2] = new DrawableBean(context, 301, 538, R.drawable.level029_number_3, 4);
		imageIDs[1] = new DrawableBean(context, 301, 538, R.drawable.level029_number_2, 4);
		imageIDs[0] = new DrawableBean(context, 301, 538, R.drawable.level029_number_1, 4);
		// One bean at imageIDs' position whose image is swapped, rather than replacing map
		// entries.
		DrawableBean num = new DrawableBean(context,301f,538, 4);
		num.setImage(imageIDs[4].getImage());
		items.put("number",num);
		items = Utils.mapSort(items);
		context.loadSound(bombSound);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(listener , mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}
	
	private SensorEventListener listener = new SensorEventListener() 
	{
		
		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			if(!isVictory && items != null)
			{
				if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) 
				{
					return;
				}
				
				// Which axis counts as Y depends on Global.SCREENRATATION: values[0] when it is
				// nonzero, values[1] otherwise; Z is always values[2].
				float DATA_Y = 0;
				float DATA_Z = 0; 
				if(Global.SCREENRATATION!=0)
				{
					DATA_Y = event.values[0];
					DATA_Z = event.values[2]; 
				}
				else
				{
					DATA_Y = event.values[1];
					DATA_Z = event.values[2];
				}
					
				// device lying flat: start the countdown
				if(Math.abs(DATA_Y)<=0.9 && Math.abs(DATA_Z)>=8)
				{
					isHorizontal = true;
					if(!isCountDown)
					{
						isCountDown = true;
						// The first tick comes one second later, on the uptime clock that
						// Handler.postAtTime uses.
						handler.postAtTime(countDown, (long)(SystemClock.uptimeMillis()+1000.0F));
					}
						
				}
				else
				{
					isHorizontal = false;
					// Any non-flat reading restores the starting image, so the countdown must run
					// without interruption; a chain still pending continues from here if the
					// device is flat again before its next tick.
					current = imageIDs.length-1;
					if(items.get(number)!=null)
					{
						items.get(number).setImage(imageIDs[current].getImage());
					}
						
					
					invalidate();
				}
			}
			
		
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
			
		}
	};
	
	Runnable countDown = new Runnable() 
	{
		
		@Override
		public void run() 
		{
			if(!context.isFinishing() && items != null && isHorizontal)
			{
				// Trace from current 4: ticks at 1, 2, 3 and 4 seconds show indexes 3, 2, 1 and 0,
				// and the tick at 5 seconds finds 0 and opens the door without posting again.
				if( current==0)
				{
					isVictory = true;
					openTheDoor();
				}
				else if(!isOpen())
				{
					items.get(number).setImage(imageIDs[--current].getImage());
					handler.postAtTime(this,  (long)(SystemClock.uptimeMillis()+1000.0F));
				}
				
				postInvalidate();
			}
			else
			isCountDown = false;
		}
	};
	
	
	@Override
	public void openTheDoor()
	{
		setOpen(true);
		context.playSound(bombSound);
		if(super.items!=null)
		{
			super.items.remove(number);
			super.items.remove(tnt);
			super.items.remove(door);
			super.items.put(door_mask, new DrawableBean(context, 0, 0, R.drawable.level029_mask_hd, 1));
			super.items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 2));
			super.items = Utils.mapSort(super.items);
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only ACTION_DOWN on the arrow is handled here; other touches fall through to the
		// superclass.
		if(!context.isLock)
		{
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
															if(Utils.isContainPoint(items.get(arrow_next), event.getX(),event.getY() ))
															{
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
	public void destroy()
	{
		isRunning = false;
		handler.removeCallbacks(countDown);
		context.removeSound(bombSound);
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");
		mSensorManager.unregisterListener(listener);
	}
	
	@Override
	public void start() 
	{
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");
	}
	
}
