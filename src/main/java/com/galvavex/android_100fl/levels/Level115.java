/*
 * A puzzle level with four dolls and three curtain columns. The player taps a doll to lift it,
 * then taps a column to drop it there. When dolls 0 and 2 sit in column 2 and dolls 1 and 3 sit in
 * column 1, two runnables start: one slides the door halves apart, and the other fades the dolls
 * through the shared paint alpha. While they run, both set context.isLock so touches are ignored.
 * Once the door halves clear the frame, tapping the next button calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Canvas;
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
import java.util.Map;

public class Level115 extends LevelView {

	private static final String next = "next";
	private static final String screenBackground = "screenBackground";
	private static final String str_curtain = "curtain";
	private static final String str_door_front = "door_front";
	private static final String str_door_right = "door_right";
	private static final String str_door_left = "door_left";
	private static final String str_doll = "dool";
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "annex/level15/";
	private boolean isVictory = false;
	private Rect doorRect;
	private String dollName = "level115_doll_";
	/**
	 * Dolls and curtains use three quarters of the global zoom; select_height is how many pixels a
	 * selected doll is raised.
	 */
	private float zoom = Global.zoomRate * 0.75F;
	private float select_height = zoom * 60F;
	private Handler handler = new Handler();
	private ArrayList<Sprite> sprites = new ArrayList<Sprite>();
	private Sprite currentSprite = null;
	private ArrayList<Rect> moveRects = new ArrayList<Rect>();
	/**
	 * Each row is a curtain position. Its index becomes the column number that Sprite.area holds,
	 * because moveRects is filled in this same order.
	 */
	private float[][] rect_coordinate = { 
	          { 17, 623 },   //curtain 0
			  { 244, 623 },  //curtain 1
			  { 474, 623 }};//curtain 2
	
	/**
	 * When doll i is dropped, it lands at the column's left edge plus offsetXs[i].
	 */
	private float[] offsetXs = { 25 * zoom, 11 * zoom, 3 * zoom,-13 * zoom };
	private float[][] doll_coordinate = { { 40, 474 },    //doll 0
										  { 28, 441 },    //doll 1
										  { 20, 420 },    //doll 2
										  { 2, 373 } };   //doll 3

	public Level115(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec + "level115_bg" + JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283f, 345f, R.drawable.level001_button_next_hd, 10));
		items.put(str_door_left, new DrawableBean(context, 127f, 219f, assertDec + "level115_door_left" + PNG_SUFFIX, 20));
		items.put(str_door_right, new DrawableBean(context, 320f, 219f, assertDec + "level115_door_right" + PNG_SUFFIX, 25));
		items.put(str_door_front, new DrawableBean(context, 113f, 203f, assertDec + "level115_door_front" + PNG_SUFFIX, 30));
		initDolls();
		// The doll keys are str_doll plus an index, and the value of str_doll stands as written.
		// onDraw matches these keys with contains() so the dolls are drawn with the fading paint.
		int s = sprites.size();
		for (int i = 0; i < s; i++) {
			items.put(str_doll + i, sprites.get(i));
		}
		initMoveRects();
		// The door halves are clipped to the front door's bounds, so they vanish as they slide
		// outward. opendoor also tests this rectangle to see when both halves are fully outside
		// it.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door_front).getX();
		doorRect.top = (int) items.get(str_door_front).getY();
		doorRect.right = doorRect.left + items.get(str_door_front).getImage().getWidth();
		doorRect.bottom = doorRect.top + items.get(str_door_front).getImage().getHeight();
		// The sort runs after every put, including the dolls and curtains added by the helpers.
		items = Utils.mapSort(items);
	}

	/**
	 * Each hit rectangle spans its curtain's width and the full height from 0 to 960 * zoom.
	 * Because the rectangles are added in order, moveRects.indexOf gives column 0, 1 or 2.
	 */
	public void initMoveRects() {
		for (int i = 0; i < 3; i++) {
			items.put(str_curtain + i,new DrawableBean(context, rect_coordinate[i][0], rect_coordinate[i][1], 
					          assertDec + "level115_curtain" + PNG_SUFFIX, 30 + i));
			Rect rect = new Rect();
			rect.left = (int) items.get(str_curtain + i).getX();
			rect.top = 0;
			rect.right = rect.left+ items.get(str_curtain + i).getImage().getWidth();
			rect.bottom = (int) (960 * zoom);
			moveRects.add(rect);
		}
	}

	public void initDolls() {
		for (int i = 0; i < 4; i++) {
			// Each doll gets draw order 50 + i and id i. It starts with area 0, so all four begin
			// in column 0.
			Sprite sprite = new Sprite(context, doll_coordinate[i][0], doll_coordinate[i][1], 
						assertDec + dollName + i + PNG_SUFFIX, 50 + i, i);
			sprite.offsetX = offsetXs[i];
			sprites.add(sprite);
		}
	}

	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
	}

	@Override
	public void openTheDoor() {
		// This plays the same two animations as a win.
		setOpen(true);
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
		handler.postDelayed(runnable_transparent, Global.THREADSLEEPTIME);
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val == null || val.getImage() == null) {
					continue;
				}
				String key = entry.getKey();
				if (val.visiable) {
					if (key.equalsIgnoreCase(next)) {
						canvas.drawBitmap(val.getImage(), val.getX(),val.getY(), null);
					} else if (key.equalsIgnoreCase(str_door_left) || key.equalsIgnoreCase(str_door_right)) {
						// After isVictory is set, the door halves are no longer drawn at all.
						if (!isVictory) {
							canvas.save();
							canvas.clipRect(doorRect);
							canvas.drawBitmap(val.getImage(), val.getX(),val.getY(), null);
							canvas.restore();
						}
					} else if (key.contains(str_doll)) {
						canvas.drawBitmap(val.getImage(), val.getX(),val.getY(), paint);
					} else{
						canvas.drawBitmap(val.getImage(), val.getX(),val.getY(), null);
					}
				}
			}
		}
	}
	

	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return true;
		}
		// The first tap with nothing selected picks a doll. A later tap inside a column tries to
		// move it there. A tap in the doll's own column lowers it and clears the selection. A tap
		// outside every column keeps the doll lifted.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float currentX = event.getX();
			float currentY = event.getY();
			if(currentSprite  == null){
				currentSprite = isContain(sprites, currentX, currentY);
				if(currentSprite !=null){
					currentSprite.selected();
				}
			}else{
				Rect rect = isInRects(moveRects,currentX,currentY);
				if(rect != null){
					if(currentSprite.changeArea(rect)){
						currentSprite.unSelected(rect);
						// This check runs even when unSelected refused the drop. In that case no
						// area changed.
						if(isVictory()){
							handler.postDelayed(opendoor,Global.THREADSLEEPTIME);
							handler.postDelayed(runnable_transparent,Global.THREADSLEEPTIME);
						}
					}else{
						currentSprite.restore();
						currentSprite = null;
					}
				}	
			}
			break;
		case MotionEvent.ACTION_UP:
			// isVictory only becomes true when opendoor finishes, so the button cannot be used
			// during the slide.
			if (isVictory && Utils.isContainPoint(items.get(next), event.getX(), event.getY())) {
				context.playSound("victory");
				victory();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		}
		return true;
	}
	
	public boolean isVictory(){
		// Column 0 must be empty: dolls 0 and 2 belong in column 2, and dolls 1 and 3 in column 1.
		if((sprites.get(0).area == 2) && (sprites.get(2).area == 2) 
			&&(sprites.get(1).area == 1) && (sprites.get(3).area == 1)){
			return true;
		}
		return false;
	}
	
	public Sprite isContain(ArrayList<Sprite> sprites,float x,float y){
		// The scan runs from the end of the list, so where dolls overlap, the one with the highest
		// id is picked.
		for(int i=sprites.size()-1;i>=0;i--){
			if(Utils.isContainPoint(sprites.get(i), x, y)){
				return sprites.get(i);
			}
		}
		return null;
	}
	
	public Rect isInRects(ArrayList<Rect> rects,float x,float y ){
		for(int i = rects.size()-1;i>=0; i--){
			if(rects.get(i).contains((int)x,(int)y))
				return rects.get(i);
		}
		return null;
	}

	class Sprite extends DrawableBean {

		public int area = 0;
		public int id;
		public float offsetX;

		public Sprite(Context context, float x, float y, String filePath,
				int order,int id) {
			super(context, x, y, filePath, order);
			this.id =id;	
		}
	
		public void selected() {			
			setY(getY()-select_height);
			postInvalidate();
		}
		
		/**
		 * If the drop is refused, the doll stays raised and currentSprite stays set, so the next
		 * tap can try another column.
		 */
		public void unSelected(Rect rect) {
			int index = moveRects.indexOf(rect);
			if(!isCanPlace(index)){
				return;
			}
			setY(getOriginalY());
			setX(rect.left+offsetX);
			area =index;
			postInvalidate();
			currentSprite = null;
		}
		
		public void restore(){
			setY(getOriginalY());
			postInvalidate();
		}
		
		public boolean changeArea(Rect rect){
			if(area != moveRects.indexOf(rect)){
				return true;
			}
			return false;
		}
		
		// a doll may not be placed in an area that already holds a doll with a higher id
		public boolean isCanPlace(int index){					
			// For example, doll 1 cannot go to a column that holds doll 3, since 1 < 3. Doll 3 can
			// go onto a column that holds doll 0. A doll's own entry is skipped.
			for(int i=0;i<4;i++){
				if(sprites.get(i).id != this.id){
					if(sprites.get(i).area == index){
						if(this.id<sprites.get(i).id){
							return false;
						}
					}	
				}
			}
			return true;
		}	
	}

	
	/**
	 * Each tick moves the left half by -DOORMOVESTEP and the right half by +DOORMOVESTEP, then
	 * posts itself again. The loop stops once the left half's right edge is left of doorRect and
	 * the right half starts right of it.
	 */
	Runnable opendoor = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				float rightX = items.get(str_door_left).getX();
				if (rightX + items.get(str_door_left).getImage().getWidth() < doorRect.left
						&& items.get(str_door_right).getX() > doorRect.right) {
					context.isLock = false;
					isVictory = true; // success
				} else {
					context.isLock = true;
					items.get(str_door_left).setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get(str_door_right).setMoveDistance(Global.DOORMOVESTEP, 0);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
				postInvalidate();
			}
		}
	};

	// 透明处置
	Runnable runnable_transparent = new Runnable() {

		@Override
		public void run() {
			// Input stays locked until the alpha reaches zero.
			if (items != null) {
				context.isLock = true;
				int old = paint.getAlpha();
				// Each tick lowers the alpha by 8. Starting from 255, it is reposted 31 times down
				// to 7; the next step gives -1, which is clamped to 0 and ends the fade.
				old -= 8;
				if (old > 0) {
					paint.setAlpha(old);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					paint.setAlpha(0);
					context.isLock = false;
				}
				postInvalidate();
			}
		}
	};

}
