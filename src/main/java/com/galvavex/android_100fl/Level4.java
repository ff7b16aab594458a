/*
 * Runs a level whose two-part door opens when two fingers swipe sideways across it. onTouchEvent
 * records both pointers' X on the first two-finger move. It then starts runnable once both fingers
 * have moved at least scorllWidth horizontally while inside the door area. runnable slides the
 * halves apart each tick and sets isVictory when done; after that, lifting a finger on the
 * next-arrow finishes the level.
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

public class Level4 extends LevelView {

	public static final String bg = "bg";
	public static final String arrow_next = "arrow_next";
	
	private boolean isMove=false;
	private boolean isVictory = false;
	
	int x1 = -1;
	int x2 = -1;
	/**
	 * Minimum horizontal travel per finger, scaled by zoom: 20 pixels at zoomRate 1.
	 */
	float scorllWidth = 20*Global.zoomRate;
	
	private Rect door;
	
	@Override
	void destroy() {

	}

	@Override
	void start() {
	}
	
	/**
	 * Ensures the door animation is scheduled only once.
	 */
	boolean isReady = false;
	int moveWidth = 0;
	private int doorWidth;
	
	Handler handler = new Handler();
	/**
	 * Moves each half one step outward per tick until the shift exceeds doorWidth (right door
	 * width plus 20), then sets isVictory.
	 */
	Runnable runnable = new Runnable() {
		public void run() {

			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};
	
	public Level4(Main context) {	
		super(context);
		
		items.put(arrow_next, new DrawableBean(context,283,345,R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context,0,0,R.drawable.level004_bg_hd, 0));
		
		DrawableBean db = new DrawableBean(context,129,218,R.drawable.level004_door_left_hd, 10);
		items.put("door_left", db);
		doorRect_left = new Rect();
		doorRect_left.left = (int) db.getX();
		doorRect_left.top = (int) db.getY();
		doorRect_left.right = (int) db.getX() + db.getImage().getWidth();
		doorRect_left.bottom = (int) db.getY() + db.getImage().getHeight();
		
		db = new DrawableBean(context,320,218,R.drawable.level004_door_right_hd, 10);
		items.put("door_right", db);
		doorRect_right = new Rect();
		doorRect_right.left = (int) db.getX();
		doorRect_right.top = (int) db.getY();
		doorRect_right.right = (int) db.getX() + db.getImage().getWidth();
		doorRect_right.bottom = (int) db.getY() + db.getImage().getHeight();
		doorWidth = db.getImage().getWidth()+20;
		
		items = Utils.mapSort(items);
		
		// Combined area of both halves, used to check where the fingers are.
		door = new Rect();
		door.left = doorRect_left.left ;
		door.top = doorRect_left.top ;
		// Spans from the left door's top-left corner to the right door's right edge.
		door.right = doorRect_right.right;
		door.bottom = doorRect_left.bottom;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock){
			// ACTION_DOWN is ignored; only moves and the final release matter.
			if(event.getAction()!=MotionEvent.ACTION_DOWN){
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if(!isVictory&&event.getPointerCount()>1){
						// The check pairs each pointer's starting X with its current Y and ignores
						// direction: moving either way by scorllWidth counts.
						if(x1 != -1 && x2 != -1){
							if(door.contains(x1, (int)event.getY(0)) && door.contains(x2, (int)event.getY(1)) && !isReady)
							{
								if(Math.abs(event.getX(0)-x1) >= scorllWidth && Math.abs(event.getX(1)-x2)>= scorllWidth)
								{
									handler.postDelayed(runnable, Global.THREADSLEEPTIME);
									isReady = true;
								}
							}
						}else{
							// The first two-finger move records starting X for pointers 0 and 1;
							// -1 marks them unset.
							x1 = (int)event.getX(0) ;
							x2 = (int)event.getX(1);
							
						}
					}
					
				}else{
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Clearing the start points makes the next two-finger gesture measure from
						// fresh positions.
						x1 = -1;
						x2 = -1;
						if(Utils.isContainPoint(items.get(arrow_next), event.getX(),
								event.getY())&&isVictory){
							context.playSound("victory");
							super.victory();
						}
					}
				}
			}
		}
		return true;
	}
}
