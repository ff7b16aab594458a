/*
 * Runs a level where holding the fingerprint button lights five lamps in turn, and releasing
 * before all five resets them. A press starts pressedRunnable, which reposts itself every 100 ms
 * while isPressed holds and lights one lamp on every tenth run. At five lamps it adds the next
 * arrow and starts runnable1, which slides the door up until it clears its frame and then sets
 * isVictory. onDraw paints the items in map order but masks the door to its starting rectangle.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level14 extends LevelView{
	private static final String screenBackground = "screenBackground";
	private static final String door = "door";
	private static final String fingerprint = "fingerprint";
	private static final String light0 = "light0";
	private static final String light1 = "light1";
	private static final String light2 = "light2";
	private static final String light3 = "light3";
	private static final String light4 = "light4";
	private static final String arrow_next = "arrow_next";
	private boolean isVictory = false;
	private boolean isPressed = false;
	
	/**
	 * Number of lamps lit so far, which is also the index of the next lamp; 5 means the sequence
	 * is complete.
	 */
	private int count = 0;
	public Level14(Main context) {
		super(context);

		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level014_bg_hd, 0));
		DrawableBean doorImage = new DrawableBean(context, 113f, 205f, R.drawable.level014_door_hd, 2);
		items.put(door, doorImage);
		doorRect = new Rect();
		doorRect.left = (int) doorImage.getX();
		doorRect.top = (int) doorImage.getY();
		doorRect.right = (int) doorImage.getX() + doorImage.getImage().getWidth();
		doorRect.bottom = (int) doorImage.getY() + doorImage.getImage().getHeight();
		
		items.put(fingerprint, new DrawableBean(context, 534f, 274f, R.drawable.level014_button_hd, 5));
		
		items.put(light0, new DrawableBean(context, 175f, 150f, R.drawable.level014_light_light_grey_hd, 4));
		items.put(light1, new DrawableBean(context, 240f, 150f, R.drawable.level014_light_light_grey_hd, 4));
		items.put(light2, new DrawableBean(context, 305f, 150f, R.drawable.level014_light_light_grey_hd, 4));
		items.put(light3, new DrawableBean(context, 370f, 150f, R.drawable.level014_light_light_grey_hd, 4));
		items.put(light4, new DrawableBean(context, 435f, 150f, R.drawable.level014_light_light_grey_hd, 4));
		
		items = Utils.mapSort(items);
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock)
			return super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
				context.playSound("victory");
				super.victory();
				return true;
			}
			if(!isVictory && count<5 && Utils.isContainPoint(items.get(fingerprint), event.getX(), event.getY())){
				isPressed = true;
				// Removing any pending post first keeps a single chain of pressedRunnable running
				// when the button is pressed again.
				handler.removeCallbacks(pressedRunnable);
				handler.postDelayed(pressedRunnable, 100);
			}
			return true;
		case MotionEvent.ACTION_UP:
			isPressed = false;
			// Releasing before all five lights are green resets them
			if(count!=5){
				for(int i=0; i<count; i++){
					items.get("light"+i).setImage(R.drawable.level014_light_light_grey_hd);
				}
				count=0;
				invalidate();
				return true;
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	Handler handler = new Handler();
	Runnable pressedRunnable = new Runnable() {
	 // This counter belongs to the runnable and is never reset. From the start, runs take it
	 // through 2 to 10, so the first lamp lights on the ninth run, about 900 ms after the press.
	 // After a reset, the next lamp waits only for the next multiple of 10.
	 int runCount = 1;
	 @Override
	 public void run() {
	  // When isPressed is false, the runnable neither lights a lamp nor reposts, so releasing the
	  // button ends the chain.
	  if(items != null&&isPressed){
	   runCount++;
	   if(runCount%10 == 0)
	    items.get("light"+(count++)).setImage(R.drawable.level014_light_green_hd);

	   postInvalidate();
	   if(count==5){
	    handler.postDelayed(runnable1, Global.THREADSLEEPTIME);

	    items.put(arrow_next, new DrawableBean(context, 283f, 345f, R.drawable.level001_button_next_hd, 1));
	    items = Utils.mapSort(items);
	    postInvalidate();
	   }else{
	    handler.postDelayed(this, 100);
	   }
	  }
	 }
	};
	
	Runnable runnable1 = new Runnable() {
		@Override
		public void run() {
			if(items != null){
				float y = items.get(door).getY();
				// The door keeps rising while its bottom edge is at or below the top of its frame,
				// so it stops only once it is fully above the frame.
				if(items.get(door).getImage().getHeight() 
						+ y >= doorRect.top){
					items.get(door).setY(
							items.get(door).getY() - Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};
	
	@Override
	void start() {
		// Shows the same hammer property string that Level13 adds when its hammer is picked up.
		context.showPropertys("level013_toolbar_hammer_hd");		
	}
	@Override
	void destroy() {
		
	}
	private Rect doorRect;
	private Paint paint;
	@Override
	protected void onDraw(Canvas canvas) {
		if(items != null){
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if(val != null){
					// Clip the door to its frame so it disappears as it slides up
					if(entry.getKey().equalsIgnoreCase(door) && doorRect != null){

						paint.setFilterBitmap(false);
						// The layer bounds keep drawing inside the frame. The rect drawn with
						// paint marks the area from the frame top down to the door's current
						// bottom, and SRC_IN then keeps door pixels only where that mark was
						// painted.
						int sc = canvas.saveLayer(doorRect.left+2,
												doorRect.top+2,
												doorRect.right,
												doorRect.bottom, null, Canvas.ALL_SAVE_FLAG);
						canvas.drawRect(doorRect.left, doorRect.top, 
										doorRect.right, val.getY()+val.getImage().getHeight(), paint);
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						// Without this reset, the next frame would draw the mask rect with SRC_IN
						// onto an empty layer, leaving nothing, and the door would not appear.
						paint.setXfermode(null);
						canvas.restoreToCount(sc);
						continue;
					}
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
				}
			}
		}
	}
}
