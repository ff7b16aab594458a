/*
 * Runs a level in which holding a finger on a print pad lights five lamps one by one. Lifting
 * early resets them, and lighting all five raises the door. A press sets isPressed and posts
 * pressedRunnable, which reposts itself every 100 ms, turns a lamp green on every tenth run and
 * calls openTheDoor when count reaches 5. openTheDoor adds the next arrow and posts runnable1,
 * which moves the door up step by step and sets isVictory once it clears its starting rectangle.
 * onDraw masks the door so only the part still inside doorRect is drawn, and a tap on the arrow
 * after isVictory wins.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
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

public class Level14 extends LevelView{
	private boolean isVictory = false;	//是否胜利
	private boolean isPressed = false;		//按钮是否按住，默认否
	/**
	 * Number of lamps lit so far, from 0 to 5. It also names the next lamp key, as in "light" +
	 * count.
	 */
	private int count = 0;
	/**
	 * The door's starting bounds, set in the constructor and used both to end the slide and to
	 * mask the drawing.
	 */
	private Rect doorRect;
	private Paint paint;
	private static final String arrow_next = "arrow_next";
	private static final String door = "door";
	private static final String fingerprint = "fingerprint";
	private static final String light0 = "light0";
	private static final String light1 = "light1";
	private static final String light2 = "light2";
	private static final String light3 = "light3";
	private static final String light4 = "light4";
	private static final String screenBackground = "screenBackground";
	
	Handler handler = new Handler();
	Runnable pressedRunnable = new Runnable() {
		// runCount lives in the runnable and is only ever incremented, so a later press continues
		// its cadence. On the first press the first lamp lights on the ninth run (runCount goes
		// from 2 to 10), about 900 ms after the press, and each later lamp ten runs after the one
		// before.
		int runCount = 1;
		@Override
		public void run() {
			// Ends the chain once the finger is lifted or items is gone.
			if(items == null || !isPressed){
				return;
			}
			runCount++;
			if(runCount % 10 == 0){
				items.get("light" + count++).setImage(R.drawable.level014_light_green_hd);
			}
			postInvalidate();
			// At five lamps the chain ends instead of reposting.
			if(count == 5){
				openTheDoor();
				postInvalidate();
			} else {
				handler.postDelayed(this,100);
			}
		}
	};
	Runnable runnable1 = new Runnable(){
		@Override
		public void run() {
			if(items == null){
				return;
			}
			float top = items.get(door).getY();
			// The door keeps moving while its bottom edge is at or below doorRect.top. Once the
			// bottom edge passes above that line, the door has left its frame and the arrow
			// becomes active.
			if(top + items.get(door).getImage().getHeight() >= doorRect.top){
				items.get(door).setY(items.get(door).getY() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				isVictory = true;
			}
			postInvalidate();
		}
	};
	public Level14(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level014_bg_hd, 0));
		DrawableBean doorImage = new DrawableBean(context, 113, 205, R.drawable.level014_door_hd, 2);
		items.put(door, doorImage);
		doorRect = new Rect();
		doorRect.left = (int)doorImage.getX();
		doorRect.top = (int)doorImage.getY();
		doorRect.right = (int)doorImage.getX() + doorImage.getImage().getWidth();
		doorRect.bottom = (int)doorImage.getY() + doorImage.getImage().getHeight();
		items.put(fingerprint, new DrawableBean(context, 534, 274, R.drawable.level014_button_hd, 5));
		items.put(light0, new DrawableBean(context, 175, 150, R.drawable.level014_light_light_grey_hd, 4));
		items.put(light1, new DrawableBean(context, 240, 150, R.drawable.level014_light_light_grey_hd, 4));
		items.put(light2, new DrawableBean(context, 305, 150, R.drawable.level014_light_light_grey_hd, 4));
		items.put(light3, new DrawableBean(context, 370, 150, R.drawable.level014_light_light_grey_hd, 4));
		items.put(light4, new DrawableBean(context, 435, 150, R.drawable.level014_light_light_grey_hd, 4));
		items = Utils.mapSort(items);
		
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		handler.postDelayed(runnable1, Global.THREADSLEEPTIME);
		// The arrow exists only from here on. onTouchEvent looks it up only after isVictory, and
		// by then this entry is present.
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock){
			return super.onTouchEvent(event);
		}
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
					context.playSound("victory");
					super.victory();
				}else if( !isVictory && count != 5 && Utils.isContainPoint(items.get(fingerprint), event.getX(), event.getY())){
					isPressed = true;
					handler.removeCallbacks(pressedRunnable);
					handler.postDelayed(pressedRunnable, 100);
				}
				break;
			case MotionEvent.ACTION_UP:
				isPressed = false;
				// A release before five lamps greys the lit ones and restarts from zero. At five,
				// nothing is reset.
				if(count != 5){
					for(int i = 0; i < count; i++){
						items.get("light" + i).setImage(R.drawable.level014_light_light_grey_hd);
					}
					count = 0;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				// Other actions go to the base view.
				return super.onTouchEvent(event);
		}
		return true;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(items != null){
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while(iter.hasNext()){
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if(val != null){
					if(entry.getKey().equalsIgnoreCase(door) && doorRect != null){
						paint.setFilterBitmap(false);
						// The layer starts 2 pixels inside doorRect's left and top edges. The door
						// is drawn with SRC_IN over a rectangle filled from doorRect.top down to
						// the door's current bottom, so as the door rises only the part still
						// inside its starting area shows.
						final int sc1 = canvas.saveLayer(doorRect.left + 2, doorRect.top + 2, doorRect.right, doorRect.bottom, null, Canvas.MATRIX_SAVE_FLAG
				                | Canvas.CLIP_SAVE_FLAG
				                | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
				                | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
				                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						canvas.drawRect(doorRect.left, doorRect.top, doorRect.right, val.getY() + val.getImage().getHeight(), paint);
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						paint.setXfermode(null);
						canvas.restoreToCount(sc1);
					} else {
						// Other entries are drawn in map order, so entries later in the sorted
						// items map appear on top.
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
					}
				}
			}
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void start() {
		super.addProperty("level013_toolbar_hammer_hd");	//添加锤子道具
	}
}
