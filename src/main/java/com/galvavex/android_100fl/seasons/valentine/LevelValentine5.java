/*
 * Runs a light-pattern puzzle on a 5x5 grid in which each tap toggles one light and each finger
 * lift checks whether exactly the ten tagged lights are lit. A match clears isSkip and calls
 * openTheDoor. Its runnable slides the door and four of the lights left every 40 ms with input
 * locked, then sets isVictory so the next button responds and the door is no longer drawn. Drawing
 * clips the door and those four lights to the fixed door rectangle.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelValentine5 extends LevelView{
	private static final String BG = "bg";
	private static final String DOOR_FONT = "door_font";
	private static final String DOOR = "door";
	private static final String NEXT = "next";
	private static final String sound_remove = "remove_20111117";
	private String assertPath = "valentine/level_s005/";
	private List<DrawableBean> drawableSprite = new ArrayList<DrawableBean>();
	private List<PointF> spritePoint = new ArrayList<PointF>();
	/**
	 * Current row y used by loadPoint; it is advanced after each row, so loadPoint must run only
	 * once.
	 */
	private float white = 133;
	private boolean isVictory = false;
	
	public LevelValentine5(Main context) {
		super(context);
		items.put(BG, new DrawableBean(context, 0, 0, assertPath + "level_s005_bg.jpg", 3));
		items.put(NEXT, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 6));
		door = new DrawableBean(context, 128, 217, assertPath + "level_s005_door.png", 10);
		items.put(DOOR, door);
		doorRect = new Rect();
		doorRect.left =  (int) door.getX();
		doorRect.top = (int)door.getY();
		doorRect.right =  (int) door.getX() + door.getImage().getWidth();
		doorRect.bottom = (int) door.getY() + door.getImage().getHeight();
		items.put(DOOR_FONT, new DrawableBean(context, 121, 212, assertPath + "level_s005_door_front.png", 15));
		loadPoint();
		for(int i = 0; i < 25; i++){
			// Light i sits at grid row i/5, column i%5 with draw order 20+i; for example, light 7
			// is row 1, column 2, at (253, 220).
			drawableSprite.add(new DrawableBean(context, spritePoint.get(i).x, spritePoint.get(i).y, assertPath + "level_s005_light.png", 20 + i));
		}
		for(int i = 0; i < drawableSprite.size(); i++){
			drawableSprite.get(i).setVisiable(false);
			// Tag 1000 marks the ten lights that form the target pattern; every light starts
			// hidden.
			if(i == 1 ||i == 3||i == 5 ||i == 7 ||i == 9 ||i == 10 ||i == 14||i == 16 ||i == 18 ||i == 22){
				drawableSprite.get(i).setTag(1000);
			}
			items.put("str" + i, drawableSprite.get(i));
		}
		context.loadSound(sound_remove);
		items = Utils.mapSort(items);
	}
	private void loadPoint() {
		for(int i = 0; i < 5; i++){
			spritePoint.add(new PointF(-2, white));
			spritePoint.add(new PointF(124, white));
			spritePoint.add(new PointF(253, white));
			spritePoint.add(new PointF(379, white));
			spritePoint.add(new PointF(508, white));
			white += 87;
		}
	}
	@Override
	public void start(){
		
	}
	@Override
	public void destroy(){
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock)return true;
		if(items == null) return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The next button works only after the door animation has set isVictory.
			if (isVictory) {
				if (Utils.isContainPoint(items.get(NEXT), event.getX(),
						event.getY())) {
					context.playSound("victory");
					super.victory();
				}
			}
			if(!isVictory){
				// Only the first light under the touch is toggled, then the loop breaks.
				for(int i = 0; i < drawableSprite.size(); i++){
					if(Utils.isContainPoint(drawableSprite.get(i), event.getX(), event.getY())){
						if(drawableSprite.get(i).isVisiable()){
							drawableSprite.get(i).setVisiable(false);
						}
						else 
							drawableSprite.get(i).setVisiable(true);
						invalidate();
						context.playSound(sound_remove);
						break;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			int number = 0;
			for(int i = 0; i < drawableSprite.size(); i++){
				// Lights 23 and 24 are untagged and come after the last tagged light (22), so they
				// are checked up front. Any other untagged lit light breaks the loop before all
				// ten tagged lights are counted. The door therefore opens only when all ten tagged
				// lights are lit and every other light is off.
				if((drawableSprite.get(i).getTag() == 1000 || !drawableSprite.get(i).isVisiable()) && !drawableSprite.get(23).isVisiable() && !drawableSprite.get(24).isVisiable()){
					if(drawableSprite.get(i).getTag() == 1000 && drawableSprite.get(i).isVisiable()){
						number++;
						if(number == 10){
							// Clearing isSkip keeps the lit pattern visible while the door opens.
							isSkip = false;
							openTheDoor();
						}
					}
				}
				else break;
			}
			break;
		}
		return true;
	}	
	@Override
	public void draw(Canvas canvas) {//画
		// Enables anti-aliasing and bitmap filtering for everything drawn below.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,  
                Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));  
		if(items == null) return;
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			if (val == null || val.getImage() == null)
				continue;
			String key = entry.getKey();
			if (val.visiable) {
				if (key.equalsIgnoreCase(NEXT)) {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
					continue;
				}
				if(key.equalsIgnoreCase(DOOR)){
					if(!isVictory){
						canvas.save();
						canvas.clipRect(doorRect);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						canvas.restore();
					}
				}else{
					// These four lights are the ones myRunnable moves with the door, so they are
					// clipped to the same opening.
					if(key.equalsIgnoreCase("str7") || key.equalsIgnoreCase("str16") || key.equalsIgnoreCase("str18") || key.equalsIgnoreCase("str22")){
						canvas.save();
						canvas.clipRect(doorRect);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						canvas.restore();
					} else canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
				}
			}
		}
	}	
	private DrawableBean door;
	private Rect doorRect;
	private Handler myHandler = new Handler();
	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			context.isLock = true;
			if (items == null)
				return;
			float x = items.get(DOOR).getX();
			// Repeats until the door's right edge is left of its starting left edge, meaning the
			// door is fully out of the clip rectangle.
			if ((x + items.get(DOOR).getImage().getWidth()) >= doorRect.left) {
				items.get(DOOR).setMoveDistance(-Global.DOORMOVESTEP, 0);
				items.get("str7").setMoveDistance(-Global.DOORMOVESTEP, 0);
				items.get("str16").setMoveDistance(-Global.DOORMOVESTEP, 0);
				items.get("str18").setMoveDistance(-Global.DOORMOVESTEP, 0);
				items.get("str22").setMoveDistance(-Global.DOORMOVESTEP, 0);
				myHandler.postDelayed(this, 40);
			} else {
				context.isLock = false;
				isVictory = true;
			}
			postInvalidate();
		}
	};
	/**
	 * While this is true, openTheDoor hides all lights before starting the slide.
	 */
	boolean isSkip = true;
	@Override
	public void openTheDoor() {
		setOpen(true);
		if(isSkip){
			for (DrawableBean bean : drawableSprite){
				bean.setVisiable(false);
			}
		}
		myHandler.post(myRunnable);
	}			
}
