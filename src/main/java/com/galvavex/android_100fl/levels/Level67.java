/*
 * Runs a pot-growing puzzle: the player drags a pot along the floor, catches a falling seed in it,
 * waters it under the tap and then carries it into the sunshine, after which the door slides open
 * and a next arrow appears. potStatus records progress from 0 to 3, and each step advances it only
 * from the previous value while swapping the pot image. Touches start two background animations,
 * the seed flight in dandelionRunnable and WaterAnimationThread, which write into the shared items
 * map and post redraws. The watering check runs under a lock on the view so that the touch handler
 * and the water thread cannot both advance the pot.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.lang.ref.SoftReference;

public class Level67 extends LevelView
{
	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String sunshine = "sunshine";
	private final String watertap = "watertap";
	private final String dandelion = "dandelion";
	private final String pot = "pot";
	private final String water = "water";
	private final String seed = "seed";
	private final int[] animationResouces = {R.drawable.level067_water_01_hd,
														R.drawable.level067_water_02_hd,
														R.drawable.level067_water_03_hd,
														R.drawable.level067_water_04_hd};
	private final String sound_water = "e_water";
	
	/**
	 * Horizontal clamp for the dragged pot, in the same zoomRate-scaled units as the target x
	 * positions below.
	 */
	private float minPotX = 8.25f * Global.zoomRate;
	private float maxPotX = 423.75f * Global.zoomRate;
	private float dandelionX = 150f * Global.zoomRate;
	private float sunshineX = 135f * Global.zoomRate;
	private float waterX = 8.25f * Global.zoomRate;
	/** 判断的区域范围  **/
	private float dandelionArea = 26.25f * Global.zoomRate;
	private float sunshineArea = 37.5f * Global.zoomRate;
	private float waterArea = 26.25f * Global.zoomRate;
	
	private boolean isVictory = false;
	/** 花泥的状态  **/
	private int potStatus = 0;
	
	/**
	 * Non-null only between a touch-down on the pot and the next release; ACTION_MOVE drags the
	 * pot only while it is set.
	 */
	private PointF potDownPointF = null;
	/** 点下花种子的时候线程是否正在运行  **/
	private boolean isDandelionRunnning = false;
	/** 水龙头的水是否正在流动  **/
	private boolean isWaterOn = false;
	
	public Level67(Main context)
	{
		super(context);
		
		items.put("screenBackground", new DrawableBean(context, 0, 0, R.drawable.level067_bg, 0));
		
		/** 门 **/
		DrawableBean doorLeft = new DrawableBean(context, 127, 218, R.drawable.level067_door, 2);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		
		items.put(sunshine, new DrawableBean(context, 42, 137, R.drawable.level067_sunshine, 3));
		
		items.put(watertap, new DrawableBean(context, 0, 312, R.drawable.level067_watertap, 3));
		
		items.put(dandelion, new DrawableBean(context, 515, 147, R.drawable.dandelion, 3));
		
		items.put(pot, new DrawableBean(context, 565, 478, R.drawable.level067_pot_0, 3));
		
		// Empty placeholders at layer 5, so the water and seed keys exist before their animations
		// put images in them.
		DrawableBean waterDrawableBean = new DrawableBean(context, 0f, 0f, 5);
		items.put(water, waterDrawableBean);
		
		DrawableBean seedDrawableBean = new DrawableBean(context, 0f, 0f, 5);
		items.put(seed, seedDrawableBean);
		
		items = Utils.mapSort(items);
		
		context.loadSound(sound_water);
	}

	@Override
	public void start()
	{
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
	}

	@Override
	public void destroy()
	{
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		
		context.removeSound(sound_water);
	}

	@Override
	public void openTheDoor()
	{
		// Reached from ACTION_UP once the watered pot is released within sunshineArea of
		// sunshineX; potStatus goes from 2 to 3 and the door slide is scheduled.
		setOpen(true);
		
		if(items != null)
		{
			DrawableBean potDrawableBean = items.get(pot);
			
			if (potDrawableBean != null)
			{
				DrawableBean myDrawableBean = new DrawableBean(context, R.drawable.level067_pot_3, 0);
				potDrawableBean.setImage(myDrawableBean.getImage());
			}
			
			potStatus ++ ;
			
			invalidate();
			items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
			items = Utils.mapSort(items);
			
			handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		}
	}
	
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Moves the door left by DOORMOVESTEP each THREADSLEEPTIME, rescheduling itself until
	 * moveWidth exceeds the door width; only then is isVictory set, so the next arrow responds
	 * only after the door has fully moved.
	 */
	Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(items != null)
			{
				if (moveWidth <= doorRect_left.width())
				{
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				}
				else
				{
					isVictory = true;
				}
			}
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(context.isLock == false)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN :
						// One touch can hit several items, so each check runs on its own; the
						// flags keep a second tap from starting another water or seed animation
						// while one is running.
						if (Utils.isContainPoint(items.get(watertap), event.getX(), event.getY()) && isWaterOn == false)
						{
							isWaterOn = true;
							new WaterAnimationThread().start();
						}
						if (Utils.isContainPoint(items.get(pot), event.getX(), event.getY()))
						{
							potDownPointF = new PointF(event.getX(), event.getY());
						}
						if (Utils.isContainPoint(items.get(dandelion), event.getX(), event.getY()) && isDandelionRunnning == false)
						{
							isDandelionRunnning = true;
							new Thread(dandelionRunnable).start();
						}
						if (isVictory)
						{
							if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()) == true)
							{
								context.playSound("victory");
								super.victory();
							}
						}
					break;
				case MotionEvent.ACTION_MOVE :
						if (potDownPointF != null)
						{
							DrawableBean potDrawableBean = items.get(pot);
							
							// The expression reduces to event.getX(), so the pot's x follows the
							// finger's x, clamped to [minPotX, maxPotX]; its y never changes.
							float x = potDrawableBean.getX() + event.getX() - potDrawableBean.getX();
							
							if (x < minPotX) x = minPotX;
							if (x > maxPotX) x = maxPotX;
							
							potDrawableBean.setX(x);
							
							// Same lock as the end of WaterAnimationThread and onDraw, so the pot
							// can be dragged into the running stream and still goes from 1 to 2
							// only once.
							synchronized (Level67.this)
							{
							if (isWaterOn && potStatus ==  1)
							{
								float potX = potDrawableBean.getX();
								if (Math.abs(potX - waterX) <= waterArea)
								{
									potDrawableBean.getImage().recycle();
									DrawableBean myDrawableBean = new DrawableBean(context, R.drawable.level067_pot_2, 0);
									potDrawableBean.setImage(myDrawableBean.getImage());
									potStatus ++ ;
								}
							}
							}
							invalidate();
						}
					break;
				
				case MotionEvent.ACTION_UP :
						// The sunshine check runs only on release, and only when this gesture
						// started on the pot.
						if (potStatus == 2 && potDownPointF != null)
						{
							DrawableBean potDrawableBean = items.get(pot);
							float potX = potDrawableBean.getX();
							if (Math.abs(potX - sunshineX) <= sunshineArea)
							{
								potDrawableBean.getImage().recycle();
								openTheDoor();
							}
						}
						potDownPointF = null;
					break;
			}
		}
		return true;
    }
	
	Runnable dandelionRunnable =  new Runnable()
	{
		// dandelionStatus picks one of three straight lines y = k·x + b and advances after each
		// flight, so successive taps cycle through them.
		private final int maxStatus = 3;// 0, 1, 2;
		private final float maxX = 480 * Global.zoomRate;
		private final float maxY = 375 * Global.zoomRate;
		private final float yStep = 3 * Global.zoomRate;
		private final int animationInterval = 30;
		
		private int dandelionStatus = 0;
		
		private float[] k = {-0.5f, -1.1f, 2f};
		private float[] b = {306 * Global.zoomRate, 542.25f * Global.zoomRate, -665.25f * Global.zoomRate};
		
		@Override
		public void run()
		{
			isDandelionRunnning = true;
			
			DrawableBean drawableBean = new DrawableBean(context, R.drawable.level067_seed, 5);
			items.put(seed, drawableBean);
			
			float x = 386.25f * Global.zoomRate;
			float y = 110.25f * Global.zoomRate;
			
			// The bounds are tested before each step, so the last point drawn is the first one
			// outside them.
			while (y < maxY && x > 0 && x < maxX)
			{
				y = y + yStep;
				x = (y - b[dandelionStatus]) / k[dandelionStatus];
				
				drawableBean.setX(x);
				drawableBean.setY(y);
				
				postInvalidate();
				
				try
				{
					Thread.sleep(animationInterval);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			if (items != null)
			{
				drawableBean.getImage().recycle();
				items.get(seed).setImage((Bitmap) null);
				
				if (dandelionStatus == 1 && potStatus == 0)
				{
					DrawableBean potDrawableBean = items.get(pot);
					float potX = potDrawableBean.getX();
					
					if (Math.abs(potX - dandelionX) <= dandelionArea)
					{
						Bitmap pre = potDrawableBean.getImage();
						DrawableBean myDrawableBean = new DrawableBean(context, R.drawable.level067_pot_1, 0);
						potDrawableBean.setImage(myDrawableBean.getImage());
						pre.recycle();
						potStatus ++;
					}
					
				}
				
				postInvalidate();
				
				// The status advances and the running flag clears only when items is non-null.
				dandelionStatus =  (dandelionStatus + 1) % maxStatus;
				isDandelionRunnning = false;
			}
		}
	};
	
	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		// onDraw is synchronized on the view, so drawing never overlaps the locked pot-image
		// swaps.
		synchronized (water)
		{
			super.onDraw(canvas);
		}
	}
	
	/**
	 * Plays the water sound and shows the four water frames five times over, 20 frames 150 ms
	 * apart (about three seconds), each time putting a new bean under the water key.
	 */
	class WaterAnimationThread extends Thread
	{
		private int animationInterval = 150;
		
		@Override
		public void run()
		{
			isWaterOn = true;
			
			context.playSound(sound_water);
			
			for (int i = 0; i < 5; i++)
			{
				for (int j = 0; j < animationResouces.length; j++)
				{
					int resoucesId = animationResouces[j];
					
					DrawableBean drawableBean = new DrawableBean(context, 38, 352, resoucesId, 5);
					
					// Stops early if the map has been cleared while the animation ran.
					if (items == null) return;
					
					DrawableBean animationDrawableBean = items.get(water);
					SoftReference<Bitmap> softBitmap = null;
					if (animationDrawableBean != null && animationDrawableBean.getImage() != null)
					{
						softBitmap = new SoftReference<Bitmap>(animationDrawableBean.getImage());
					}
					
					items.put(water, drawableBean);
					postInvalidate();
					
					try
					{
						Thread.sleep(animationInterval);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			
			// After the last frame the pot is checked once more, so a pot already under the tap
			// when the water stops is still watered.
			items.get(water).getImage().recycle();
			items.get(water).setImage((Bitmap) null);
			items = Utils.mapSort(items);
			
			synchronized (Level67.this)
			{
			if (potStatus == 1)
			{
				DrawableBean potDrawableBean = items.get(pot);
				float potX = potDrawableBean.getX();
				if (Math.abs(potX - waterX) <= waterArea)
				{
				
					potDrawableBean.getImage().recycle();
					DrawableBean myDrawableBean = new DrawableBean(context, R.drawable.level067_pot_2, 0);
					potDrawableBean.setImage(myDrawableBean.getImage());
					potStatus ++ ;
				}
			}
			}
			postInvalidate();
			
			// Cleared last, so the tap cannot be restarted until this run has finished.
			isWaterOn = false;
		}
	}
	
}
