/*
 * Runs a puzzle level with nine tagged tiles laid out like a keypad, with 7-8-9 on the top row and
 * 1-2-3 on the bottom. The tiles start hidden and taps toggle them, and the door slides away once
 * exactly tiles 1, 3, 4 and 6 are showing. A tap goes through findFocusByCoordinate to flip one
 * tile, then checkIsSuccess decides whether to call openTheDoor. openTheDoor sets isSuccessFlag,
 * locks input and posts runnableColse, which shifts the door and every tile left each tick and
 * unlocks input when done. While isSuccessFlag is set, onDraw clips the door and tiles to the
 * door's starting rectangle, and a tap on the arrow ends the level.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.graphics.Canvas;
import android.graphics.Paint;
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

public class LevelHalloween8 extends LevelView{
	
	private static final String door = "door";
	private static final String screenBackground = "screenBackground";
	public static final String str_arrow_next = "arrow_next";
	
	private String soundName = "remove_20111117";
	private boolean isSuccessFlag = false;
	
	/**
	 * Scratch buffer for the tags of visible tiles; it holds at most four, the same length as
	 * correct.
	 */
	int[] selected = new int[4];
	/**
	 * Tags that must all be visible, with no fifth tile showing, for the door to open.
	 */
	int[] correct = {1,3,4,6};
	
	private float[] spriteX = {
			141,
			270,
			400
	};
	
	private float[] spriteY = {
			232,
			346,
			460
	};
	
	Handler handler = new Handler();
	int moveWidth = 0;
	float moveStep = Global.DOORMOVESTEP;
	
	/**
	 * Each run moves the door and every tile left by one step and reposts itself until the summed
	 * offset passes the door's width, then releases the input lock; the compound += truncates the
	 * float step into the int counter.
	 */
	Runnable runnableColse = new Runnable() {

		@Override
		public void run() {
			if(items != null){
				moveWidth += moveStep;
				if(moveWidth <= doorWidth){
					items.get(door).setX(items.get(door).getX() - moveStep);
					for(DrawableBean db:dbList){
						db.setX(db.getX()-moveStep);
					}
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					context.isLock = false;
				}
			}
		}
	};
	
	Paint paint = new Paint();
	
	private ArrayList<DrawableBean> dbList = new ArrayList<DrawableBean>();
	
	private int doorWidth;
	
	/**
	 * Kept at the door's starting bounds, so the clip in onDraw hides whatever slides out of the
	 * frame.
	 */
	private Rect doorRect ;
	
	public LevelHalloween8(Main context){
		super(context);
		
		// background
		items.put(screenBackground, new DrawableBean(context, 0, 0,	R.drawable.seasons008_bg, 0));
		
		// next arrow
		items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd , 1));
		
		DrawableBean dbDoor = new DrawableBean(context, 125, 218,R.drawable.seasons_door, 10);
		// The door image width is how far runnableColse slides everything.
		doorWidth = dbDoor.getImage().getWidth();
		items.put(door, dbDoor);
		
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();
		
		addSpriteToArray(new DrawableBean(context, spriteX[0], spriteY[0], R.drawable.seasons008_7_1, 20), 7, false);
		addSpriteToArray(new DrawableBean(context, spriteX[1], spriteY[0], R.drawable.seasons008_8_1, 20), 8, false);
		addSpriteToArray(new DrawableBean(context, spriteX[2], spriteY[0], R.drawable.seasons008_9_1, 20), 9, false);
		addSpriteToArray(new DrawableBean(context, spriteX[0], spriteY[1], R.drawable.seasons008_4_1, 20), 4, false);
		addSpriteToArray(new DrawableBean(context, spriteX[1], spriteY[1], R.drawable.seasons008_5_1, 20), 5, false);
		addSpriteToArray(new DrawableBean(context, spriteX[2], spriteY[1], R.drawable.seasons008_6_1, 20), 6, false);
		addSpriteToArray(new DrawableBean(context, spriteX[0], spriteY[2], R.drawable.seasons008_1_1, 20), 1, false);
		addSpriteToArray(new DrawableBean(context, spriteX[1], spriteY[2], R.drawable.seasons008_2_1, 20), 2, false);
		addSpriteToArray(new DrawableBean(context, spriteX[2], spriteY[2], R.drawable.seasons008_3_1, 20), 3, false);
		
		// onDraw paints in this map's iteration order, so the result of mapSort replaces the map
		// only after every entry has been added.
		items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level013_toolbar_hammer_hd");
		
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level013_toolbar_hammer_hd");
		paint = null;
		
		context.removeSound(soundName);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						// After success, the door and every visible non-background item are drawn
						// clipped to doorRect; save and restore keep the clip to that one bitmap.
						if(isSuccessFlag && key.equalsIgnoreCase(door)){
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							canvas.restore();
						} else if(isSuccessFlag && !key.endsWith(screenBackground) && val.isVisiable()){
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							canvas.restore();
						} else {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock){
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// Once solved, tiles no longer toggle and only a tap on the arrow does anything.
				if(isSuccessFlag){
					if(Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())){
						super.victory();
					}
				} else {
					// The hit test ignores visibility, so tapping a hidden tile shows it and
					// tapping a shown tile hides it.
					DrawableBean db = findFocusByCoordinate(event.getX(), event.getY());
					if(db != null){
						context.playSound(soundName);
						if(db.isVisiable()){
							db.setVisiable(false);
						} else {
							db.setVisiable(true);
						}
						invalidate();
						checkIsSuccess();
					}
				}
				break;
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	public void checkIsSuccess(){
		
		int count = 0;
		
		for (DrawableBean db : dbList) {
			if (db.visiable) {
				// A fifth visible tile returns early, so extra tiles block success; with fewer
				// than four visible, one correct tag must be missing. Together these open the door
				// only when the visible set is exactly 1, 3, 4 and 6.
				if(count == 4){
					return;
				}
				selected[count] = db.getTag();
				count++;
			}
		}
		
		// checkSelected scans dbList directly, so order of selection does not matter.
		for(int i=0;i<correct.length;i++){
			int correctNum = correct[i];
			boolean isContain = checkSelected(correctNum);
			if(!isContain){
				return ;
			}
		}
		
		openTheDoor();
		
	}
	
	/**
	 * Every tile starts hidden whatever the visiable argument says, and is keyed in items by its
	 * tag as a string, e.g. tag 7 under "7".
	 */
	public void addSpriteToArray(DrawableBean db,int tag,boolean visiable){
		db.setTag(tag);
		db.setVisiable(false);
		dbList.add(db);
		items.put(String.valueOf(db.getTag()), db);
	}
	
	/**
	 * Returns the first tile in insertion order (7, 8, 9, 4, ...) whose bounds contain the point,
	 * or null when none does.
	 */
	public DrawableBean findFocusByCoordinate(float x,float y){
		int dbCount = dbList.size();
		DrawableBean bean = null;
		for (int index = 0; index < dbCount; index++) {
			bean = dbList.get(index);
			boolean focusDb = Utils.isContainPoint(bean, x, y);
			if (focusDb) {
				break;
			} else {
				bean = null;
			}
		}
		return bean;
	}
	
	public boolean checkSelected(int tag){
		boolean isContain = false;
		for (DrawableBean db : dbList) {
			if (db.visiable) {
				if(db.getTag() == tag){
					isContain = true;
					break;
				}
			}
		}
		
		return isContain;
	}
	
	@Override
	public void openTheDoor(){
		// Input stays locked until runnableColse finishes; the first slide step comes after a 100
		// ms delay.
		this.setOpen(true);
		isSuccessFlag = true;
		context.isLock = true;
		handler.postDelayed(runnableColse, 100);
	}
}
