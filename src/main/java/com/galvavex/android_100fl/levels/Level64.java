/*
 * Runs a level where the player drags an eyeball around inside a circular eyehole to fill a
 * progress bar and open a sliding door. A background thread started in the constructor copies the
 * latest touch point onto the eyeball. It clamps the eyeball inside the hole and counts laps
 * through the four quadrants. Each lap adds Ascend to the bar, and a handler-posted runnable
 * drains it while it is partly filled. When the bar reaches Right_Edge, openTheDoor stops the
 * thread, shows the next arrow and slides the door and eyeball left, and a tap on the arrow then
 * wins. Touch input writes x and y on the UI thread and the calculation thread reads them;
 * progressBarRect is locked around bar updates and the paint object is locked around changes to
 * items.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level64 extends LevelView {
	private static final String arrow_next = "arrow_next";
	private static final String screenBackground = "screenBackground"; 
	
	private float x, y;
	
	//right edge
	private static float Right_Edge ; 
	private static float Ascend = 3.75f * Global.zoomRate; 
	private static float Decline ;
	
	//the  definitions of eyehole
	private static final float EYE_RADIUS=48.75f * Global.zoomRate;
	
	private static float EYE_CENTER_X ;
	private static float EYE_CENTER_Y ;
	
	/**
	 * Number of completed laps needed to fill an empty bar, since Ascend is set to Right_Edge
	 * divided by this value.
	 */
	private  final static float TOUCH_FREQUENCY=20.0f;
	
	/**
	 * Milliseconds between two decline steps of the bar.
	 */
	private final static int Interval = 200;
	
	private static final float EYEBALL_RADIUS=8.25f * Global.zoomRate;
	
	/**
	 * Largest distance the eyeball center may be from the eye center, which keeps the whole
	 * eyeball inside the eyehole.
	 */
	private static final float RADIUS_OFFSET=EYE_RADIUS-EYEBALL_RADIUS;
	
	private static float EYEBALL_CENTER_X;
	private static float EYEBALL_CENTER_Y;
	
	private static float eyeballHalfWidth;
	private static float eyeballHalfHeight;
	
	private DrawableBean eyeball;
	
	private boolean canMoveEyeball;
	private boolean isOpenDoor;
	private boolean isVictory;
	/**
	 * Volatile because the calculation thread polls it, while openTheDoor and destroy clear it
	 * from the UI thread.
	 */
	private volatile boolean isCalculate;
	
	private Handler handler=new Handler();
	
	/**
	 * Angle of the current touch point around the eye center
	 */ 
	float angle=0.0f ;
	
	/**
	 * Four-quadrant partition 
	 */
	boolean rect1=false;
	boolean rect2=false;
	boolean rect3=false;
	boolean rect4=false;
	
	/**
	 * indicate whether decline thread is running
	 */
	private boolean isDeclineRunning;
	
	/**
	 * current filled width of the progress bar
	 */
	private int offset;
	
	private boolean drawOnDoorButtons;
	
	private Paint paint;
	
	/**
	 * indicate the width from left to right when door is toggling
	 */
	int moveWidth=0;
	
	private int doorWidth;
	
	private Rect progressBarRect;
	
	private DrawableBean mProcessBar;
	
	/**
	 * Moves the door and eyeball left by one step per tick until moveWidth passes doorWidth, and
	 * then sets isVictory so the next arrow becomes tappable.
	 */
	Runnable openDoorRunnable=new Runnable() {
		
		@Override
		public void run() {
			if(items!=null && moveWidth<=doorWidth)
			{
				//door1 world coordinates left top x horizontal coordinates
				float x1=items.get("door_left").getX()-Global.DOORMOVESTEP;
				items.get("door_left").setX(x1);
				
				eyeball.setX(eyeball.getX()-Global.DOORMOVESTEP);

				handler.postDelayed(this,Global.THREADSLEEPTIME);
				moveWidth+=Global.DOORMOVESTEP;
			}
			else
				isVictory=true;
			postInvalidate();
		}
	};
	
	/**
	 * Runs on its own thread until isCalculate is cleared. Each pass applies the last touch point,
	 * checks lap progress, repaints and sleeps.
	 */
	Runnable calRunnable=new Runnable() {
		@Override
		public void run() {
			while(true)
			{
				if(!isCalculate)
					break;
			
				// x and y are treated as the eyeball's top-left corner. Outside the circle, the
				// returned point is used as the eyeball center, so half the image size is
				// subtracted.
				if(judgeCircleRestriction(x, y))
				{
					eyeball.setX(x);
					eyeball.setY(y);
				}
				else
				{
					float array[] = Utils.cal_IntersectionOfLineAndCircle(EYE_CENTER_X, EYE_CENTER_Y, RADIUS_OFFSET, x, y, EYE_CENTER_X, EYE_CENTER_Y);
					eyeball.setX(array[0]-eyeballHalfWidth);
					eyeball.setY(array[1]-eyeballHalfHeight);
				}
				// The angle is measured from the eye center to the raw touch point.
				isCircle(x,y);
				
				// Repaints only the door's width, from the top of the bar down to the bottom of
				// the door.
				postInvalidate(doorRect_left.left,progressBarRect.top,doorRect_left.right,doorRect_left.bottom);
				try {
					Thread.sleep(Global.THREADSLEEPTIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	};
	
	/**
	 * Shrinks the bar by Decline every Interval ms and stops rescheduling once the fill drops to
	 * 1.
	 */
	Runnable declineRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(isDeclineRunning)
			{
				// Locks against isCircle, which grows the same rect on the calculation thread.
				synchronized (progressBarRect) {
				// offset is an int, so the compound subtraction truncates. For example, 16 minus
				// 3.33 gives 12, a loss of 4 pixels.
				offset-=Decline;
   	     		if(offset<=1)
   	        	 {
   	        		 offset=1;
   	        		 isDeclineRunning = false;
   	        	 }
   	        	 else
   	        		handler.postAtTime(this, SystemClock.uptimeMillis()+Interval);
   	     		progressBarRect.right = progressBarRect.left+offset;
				}
   	     		postInvalidate(progressBarRect.left,progressBarRect.top,progressBarRect.right,progressBarRect.bottom);
			}
		}
	};
	
	public Level64(Main context) {
		super(context);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level064_bg,0));

		DrawableBean doorLeft=new DrawableBean(context, 114, 206, R.drawable.level064_door,2);
		items.put("door_left", doorLeft);
		doorRect_left=new Rect();
		doorRect_left.left=(int) doorLeft.getX();
		doorRect_left.top=(int) doorLeft.getY();
		doorRect_left.right=(int) doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect_left.bottom=(int) doorLeft.getY()+doorLeft.getImage().getHeight();
		
		/**
		 * define the width from left to right
		 */
		doorWidth = doorLeft.getImage().getWidth()+10;
		
		
		//初始偏移量
		mProcessBar = new DrawableBean(context, 156, 154,R.drawable.level064_bar,3);
		offset=1;
		progressBarRect=new Rect();
		progressBarRect.left=(int) mProcessBar.getX();
		progressBarRect.top=(int) mProcessBar.getY();
		progressBarRect.right=progressBarRect.left+offset;
		progressBarRect.bottom=(int) mProcessBar.getY()+mProcessBar.getImage().getHeight();
		
		// Example: with a 301-pixel bar, Right_Edge is 300, Ascend is 15 and Decline is about
		// 3.33. Without decline, 20 laps fill the bar.
		Right_Edge = mProcessBar.getImage().getWidth()-offset; 
		Ascend=Right_Edge/(TOUCH_FREQUENCY);
		Decline=Ascend/4.5f;
		
		eyeball=new DrawableBean(context, 302, 360, R.drawable.level064_eyeball,3);
		eyeballHalfWidth=eyeball.getImage().getWidth()*0.5f;
		eyeballHalfHeight=eyeball.getImage().getHeight()*0.5f;
		
		
		x=eyeball.getX();
		y=eyeball.getY();
		
		items=Utils.mapSort(items);
		//标签一系列的初始化
		isVictory=false;
		isOpenDoor=false;
		// The eye center stays fixed at the eyeball's starting center, and all clamping and angles
		// use it.
		EYE_CENTER_X=EYEBALL_CENTER_X=eyeball.getX()+eyeballHalfWidth;
		EYE_CENTER_Y=EYEBALL_CENTER_Y=eyeball.getY()+eyeballHalfHeight;

		canMoveEyeball=true;
		isCalculate=true;
		isDeclineRunning=false;
		drawOnDoorButtons=true;
		paint=new Paint();
		paint.setFilterBitmap(false);
		paint.setAntiAlias(true);
		
		// The thread must start only after the eyeball, rects and eye center are set up.
		new Thread(calRunnable).start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock)
		{
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The arrow is checked only after the door has finished sliding.
				if(isVictory&&Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
				{
					context.playSound("victory");
					super.victory();
				}
				break;
			case MotionEvent.ACTION_UP: 
				// Lifting the finger clears the quadrant flags, so each lap must be done in one
				// drag.
				rect4 = false;
		    	rect3 = false;
		    	rect2 = false;
		    	rect1 = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if(canMoveEyeball)
				{
					// Only records the point; the calculation thread moves the eyeball on its next
					// pass.
					x=event.getX();
					y=event.getY();
				}
				break;
			default:
				break;
			}
		}
		
		return true;
	}
	@Override
	public void openTheDoor() {
		setOpen(true);
		isDeclineRunning=false;
		isOpenDoor=true;
		canMoveEyeball=false;
		isCalculate=false;
		// Uses the same lock that onDraw holds while iterating, so the map is never swapped in the
		// middle of a draw.
		synchronized (paint) {
			items.remove("eyeball");
			items.put(arrow_next,new DrawableBean(context,283,345,R.drawable.level001_button_next_hd,1));
			items=Utils.mapSort(items);
		}
		handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
	}
	
	/**
	 * Example: for a top-left of x, the center is x plus half the width. The point passes if that
	 * center is within RADIUS_OFFSET of the eye center.
	 */
	private boolean judgeCircleRestriction(float x,float y) 
	{
		EYEBALL_CENTER_X=eyeballHalfWidth+x;
		EYEBALL_CENTER_Y=eyeballHalfHeight+y;
		
		float distance=Utils.getP2PDistance(EYE_CENTER_X, EYE_CENTER_Y, EYEBALL_CENTER_X, EYEBALL_CENTER_Y);
		return distance<=RADIUS_OFFSET;
	}
	
    /**
     * Quadrant flags must be set in the order 1, 2, 3, 4. Once the fourth is set, the same call
     * completes the lap, because its angle is above 0.
     */
    private void isCircle(float x,float y){ 
    	float tempangle = Utils.getDegree(EYE_CENTER_X,EYE_CENTER_Y, x, y); 
    	angle=tempangle;
    	if(angle>0&&angle<90){ 
    		rect1 = true; 
    	} 
    	if(rect1&&angle>90&&angle<180){ 
    		rect2 = true; 
    	} 
    	if(rect1&&rect2&&angle>180&&angle<270){ 
    		rect3 = true; 
    	} 
    	if(rect1&&rect2&&rect3&&angle>270&&angle<360){ 
    		rect4 = true; 
    	} 
    	if(rect1&&rect2&&rect3&&rect4&&angle>0) 
    	{ 
    	  rect1 = false; 
	      rect2 = false; 
	      rect3 = false; 
	      rect4 = false; 
	      synchronized (progressBarRect) {
	      offset+=Ascend;
	      progressBarRect.right = progressBarRect.left+offset;
	      }
	      // The first lap, or any lap after draining stops, starts the decline, whose first step
	      // comes one second later.
	      if(!isOpenDoor&&offset>=Right_Edge)
	    	  openTheDoor();
	      else if(!isOpenDoor&&!isDeclineRunning)
	      {
	    	  handler.postAtTime(declineRunnable, SystemClock.uptimeMillis()+1000);
	    	  isDeclineRunning=true;
	      }
    	} 
    } 
	    
	private void drawProcessBar(Canvas canvas) {
		// The layer is clipped to progressBarRect, so only its leftmost offset pixels of the bar
		// bitmap show.
		int sc = canvas.saveLayer(progressBarRect.left, progressBarRect.top, progressBarRect.right, progressBarRect.bottom, null, Canvas.ALL_SAVE_FLAG);
		canvas.drawBitmap(mProcessBar.getImage(),mProcessBar.getX(), mProcessBar.getY(), paint);
		paint.setXfermode(null);
		canvas.restoreToCount(sc);	
	}
	
	private void drawOnDoorSTH(Canvas canvas){
		Bitmap original=eyeball.getImage();
		if(original!=null)
		{
			paint.setFilterBitmap(false);
			// The first eyeball draw is clipped to the door area, so it slides out with the door.
			// While the door is closed, it is drawn again unclipped.
			int sc1 = canvas.saveLayer(doorRect_left.left+1,doorRect_left.top, doorRect_left.right, doorRect_left.bottom, null, Canvas.ALL_SAVE_FLAG);
			canvas.drawBitmap(original,eyeball.getX(), eyeball.getY(), paint);
			paint.setXfermode(null);
			canvas.restoreToCount(sc1);
			if(!isOpenDoor)
				canvas.drawBitmap(original,eyeball.getX(), eyeball.getY(), paint);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(items!=null)
		{
			synchronized (paint) {
				Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, DrawableBean> entry = iter.next();
					DrawableBean val = entry.getValue();
					if(val!=null&&val.getImage()!=null)
					{
						String key=entry.getKey();
						if(key.equalsIgnoreCase("door_left")&&doorRect_left!=null) 
						{
							paint.setFilterBitmap(false);
							int sc1 = canvas.saveLayer(doorRect_left.left+1, doorRect_left.top+2, doorRect_left.right, doorRect_left.bottom, null, Canvas.ALL_SAVE_FLAG);
							// The rect reaches only to the door's current right edge. SRC_IN then
							// keeps door pixels only there, inside the door's original area, so
							// the moving door disappears past its left edge.
							canvas.drawRect(doorRect_left.left,doorRect_left.top, val.getX()+val.getImage().getWidth(), doorRect_left.bottom, paint);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
							canvas.drawBitmap(val.getImage(),val.getX(), val.getY(), paint);
							paint.setXfermode(null);
							canvas.restoreToCount(sc1);
						}
						else if(key.equalsIgnoreCase("door_right")&&doorRect_right!=null) 
						{
							paint.setFilterBitmap(false);
							int sc2 = canvas.saveLayer(doorRect_right.left, doorRect_right.top+1, doorRect_right.right-1, doorRect_right.bottom, null, Canvas.ALL_SAVE_FLAG);
							canvas.drawRect(val.getX(), doorRect_right.top,  doorRect_right.right, doorRect_right.bottom, paint);
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							paint.setXfermode(null);
							canvas.restoreToCount(sc2);
						}
						else
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
				}
			}
		}
		drawProcessBar(canvas);
		drawOnDoorSTH(canvas);
	}

	@Override
	public void start() {
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		isCalculate=false;
	}
}
