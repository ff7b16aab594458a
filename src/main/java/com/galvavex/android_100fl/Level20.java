/*
 * Runs a door puzzle scene: the player picks up a screw, sets it into a marked spot on the wall,
 * turns it with the screwdriver property, and the doors then slide open. Touch down drives the
 * steps in order: dragging the obstacle, picking up the screw, placing it as screw2, then starting
 * runnable1. runnable1 spins screw2 through 50 ticks and then posts runnable, which moves the
 * doors and screw2 until they have travelled doorWidth and sets isVictory. onDraw draws screw2
 * rotated by a matrix while it spins, then clips it and the doors to the doorway.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;


public class Level20 extends LevelView
{

	public static final String arrow_next = "arrow_next";
	public static final String bg = "bg";
	public static final String screw_pro = "level020_toolbar_screw_hd";
	public static final String screw = "screw";
	public static final String screw2 = "screw2";
	public static final String obstacle = "obstacle";
	private Rect screwRect ;
	float y;
	private boolean isVictory = false;
	private boolean isPickup = false;
	private boolean isStepup = false;
	private boolean rotateOK = false ;
	private boolean rotateBegin = false ;
	/**
	 * Rotation angle in degrees for screw2 while it spins; it starts at 90 and runnable1 raises it
	 * by 20 per tick.
	 */
	private float ratate1 = 90 ;
	boolean isReady = false;
	boolean isDrag = false ;
	int runTimes1 = 0 ;
	int moveWidth = 0;
	Handler handler = new Handler();
	private Paint paint = new Paint();
	private int doorWidth;

	Runnable runnable1 = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs 50 ticks of 20 degrees, 1000 degrees in total (ending at 1090), then marks the
			// rotation done and hands over to the door runnable.
			if(runTimes1 < 50)
			{
				ratate1 = ratate1 + 20 ;
				 runTimes1 ++ ;
				 handler.postDelayed(this, Global.THREADSLEEPTIME);
			}
			else
			{
				rotateOK = true;
				handler.postDelayed(runnable, Global.THREADSLEEPTIME) ;
			}
			Level20.this.postInvalidate() ;
		}	
	};
	
	Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (items != null)
			{
				if (moveWidth <= doorWidth)
				{
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					// The placed screw moves with the right door so that it slides out of view
					// with it.
					items.get(Level20.screw2).setX(items.get(Level20.screw2).getX() + Global.DOORMOVESTEP);
					Level20.this.postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth = (int) (moveWidth + Global.DOORMOVESTEP);
				}
				else
				{
					// This branch does not call postInvalidate, so the victory state appears on
					// the next redraw from another source.
					isVictory = true;
				}
				
			}
		}
	};
	
	Matrix matrix = new Matrix();
	public Level20(Main context)
	{
		super(context);
		paint.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level020_bg_hd, 0));
		items.put(obstacle, new DrawableBean(context, 430, 471,R.drawable.level020_obstacle_hd, 30));
		items.put(screw, new DrawableBean(context, 118, 606, R.drawable.level020_screw_ground_hd, 10));

		DrawableBean doorLeft = new DrawableBean(context, 112, 205, R.drawable.level020_door_left_hd, 10);
		items.put("door_left", doorLeft);

		doorRect_left = new Rect();
		// The left clip edge sits 10 scaled pixels inside the left door image, and onDraw clips
		// everything that moves to this edge.
		doorRect_left.left =(int) (doorLeft.getX() + 10 * Global.zoomRate);
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 305, 205, R.drawable.level020_door_right_hd, 10);
		items.put("door_right", doorRight);

		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();

		doorWidth = doorRight.getImage().getWidth() + 10;

		items = Utils.mapSort(items);
		
		// Fixed, zoom-scaled target area on the wall where the held screw must be tapped to place
		// it.
		screwRect = new Rect() ;
		screwRect.top = (int)(393* Global.zoomRate);
		screwRect.bottom = (int)(422* Global.zoomRate) ;
		screwRect.left = (int)(354* Global.zoomRate);
		screwRect.right = (int)(381* Global.zoomRate) ;
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!context.isLock)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if (!isVictory)
				{
					String _pro = super.getProperty();
					DrawableBean obstable = items.get(Level20.obstacle) ;
					
					// The tests run in priority order: a touch on the obstacle always starts a
					// drag, even when a screw step is also possible.
					if (Utils.isContainPoint(obstable, event.getX(), event.getY()))
					{
						isDrag = true;
					}
					else if (!isPickup && Utils.isContainPoint(items.get(Level20.screw), event.getX(), event.getY()))
					{
						isPickup = true;
						items.remove(Level20.screw);
						super.addProperty(screw_pro);
						invalidate();
					}
					else if (_pro != null && _pro.equalsIgnoreCase(Level20.screw_pro))
					{
						// The screw is placed only once; afterwards taps in the target area do
						// nothing.
						if (!isStepup && screwRect.contains((int)event.getX(), (int)event.getY()))
						{
							isStepup = true;
							items.put(Level20.screw2, new DrawableBean(context, 472, 514, R.drawable.level020_screw_hd, 20));
							// Re-sorted because screw2 is added after construction, so it takes
							// its place in the draw order.
							items = Utils.mapSort(items);
							invalidate();
							removeProperty(screw_pro);
						}
					}
					else if (isStepup && _pro != null && _pro.equalsIgnoreCase("level016_toolbar_screwdriver_hd") && !rotateBegin )
					{
						if (Utils.isContainPoint(items.get(Level20.screw2), event.getX(), event.getY()))
						{
							handler.postDelayed(runnable1, Global.THREADSLEEPTIME);
							rotateBegin = true;
						}
					}

				}
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if(isDrag)
				{
					items.get(obstacle).setX(event.getX() - items.get(obstacle).getImage().getWidth() / 2);
					
					invalidate();
				}

			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				isDrag = false; 

				if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()) && isVictory)
				{
					context.playSound("victory");
					super.victory();
				}
			}

		}

		return true;
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		if (items != null)
		{
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				String key = entry.getKey();

				if (key.equalsIgnoreCase("door_left") || key.equalsIgnoreCase("door_right") || (key.equalsIgnoreCase(Level20.screw2) && rotateOK))
				{
					canvas.save();
					// The clip spans from the left door's inset edge to the right door's right
					// edge, so the doors and screw2 disappear as they slide past the doorway.
					canvas.clipRect(doorRect_left.left, doorRect_left.top , doorRect_right.right,doorRect_right.bottom);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					canvas.restore();
				}
				else if(!rotateOK && key.equalsIgnoreCase(screw2))
				{
					// preRotate turns the bitmap about its own centre before the translation
					// places it, so the screw spins in place at its x,y.
					matrix.setTranslate(val.getX(), val.getY()) ;
					matrix.preRotate(ratate1, val.getImage().getWidth() / 2.0f, val.getImage().getHeight() / 2.0f);
					
					canvas.drawBitmap(val.getImage(), matrix, paint);
				}
				else
				{
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				}
			}

		}
	}

	@Override
	void start()
	{
		// Asks the activity to show three toolbar properties when the scene starts, including the
		// screwdriver that the turning step checks for.
		context.showPropertys("level013_toolbar_hammer_hd") ;
		context.showPropertys("level016_toolbar_screwdriver_hd") ;
		context.showPropertys("level016_toolbar_board_hd") ;
	}

	@Override
	void destroy()
	{
	
	}
	
}
