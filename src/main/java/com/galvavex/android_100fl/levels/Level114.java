/*
 * Runs a four-digit combination lock: tapping a digit advances it from 0 to 9 and then back to 0.
 * Releasing after a tap checks whether the digits read 3, 0, 5, 1. On a match the opendoor
 * runnable moves the door and the digit sprites up step by step while input is locked, then sets
 * isVictory so the next arrow works. onDraw clips the door and digits to the door's starting
 * bounds so they vanish as they rise, and stops drawing them after victory. numbers, numberSprite
 * and coordinate share one index per digit.
 */
package com.galvavex.android_100fl.levels;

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
import java.util.Set;

/**
 * 
 * 第114关
 * 电子锁  3051
 *
 */
public class Level114 extends LevelView {
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	//资源文件夹名称
	private String assertDec = "annex/level14/";
	/**
	 * True only after the slide ends; it hides the door and digits in onDraw and enables the next
	 * arrow.
	 */
	private boolean isVictory = false;
	private Handler handler = new Handler();
	private static final String screenBackground = "screenBackground";
	private static final String next = "next";
	private static final String str_door = "door";
	private static final String str_door_front = "door_front";
	private static final String str_number = "number";
	private ArrayList<DrawableBean> numberImages = new ArrayList<DrawableBean>();
	private ArrayList<DrawableBean> numberSprite = new ArrayList<DrawableBean>();
	private DrawableBean currentSprite = null;
	/**
	 * Current digit values, index-aligned with numberSprite.
	 */
	private int[] numbers = {0, 0, 0, 0};
	private float[][] coordinate = {
			{164.0f,365.0f},
			{257.0f,365.0f},
			{349.0f,365.0f},
			{441.0f,365.0f}};
	private static final String soundName = "levela010_exchange";
	private Rect doorRect;
	
	/**
	 * Moves the door and digits up one step per tick and reposts itself while the door's bottom
	 * edge is at or below doorRect.top. On the tick after it rises above, input is unlocked and
	 * isVictory is set.
	 */
	Runnable opendoor = new Runnable() {
		
		@Override
		public void run() {
			if (items != null) {
				float y = items.get(str_door).getY();
				if (y + items.get(str_door).getImage().getHeight() >= doorRect.top) {
					//移动门和数字
					context.isLock = true;
					items.get(str_door).setMoveDistance(0, -Global.DOORMOVESTEP);
					for(int i=0;i<4;i++){
						numberSprite.get(i).setMoveDistance(0, -Global.DOORMOVESTEP);
					}
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{
					//Victory
					isVictory = true;
					context.isLock = false;
				}
				postInvalidate();
			}
		}
	};
	
	

	public Level114(Main context) {
		super(context);
		//background
		items.put(screenBackground, new DrawableBean(context, 0.0f, 0.0f, assertDec + "level114_bg" + JPG_SUFFIX, 1));
		//下一关
		items.put(next, new DrawableBean(context, 283.0f, 345.0f, R.drawable.level001_button_next_hd, 10));
		//door
		items.put(str_door, new DrawableBean(context, 124.0f, 214.0f, assertDec + "level114_door" + PNG_SUFFIX, 20));
		//Door_front
		items.put(str_door_front, new DrawableBean(context, 118.0f, 209.0f, assertDec + "level114_door_front" + PNG_SUFFIX, 25));
		//Nuumbers
		initNumbers();
		// Digits go in under the keys number0 to number3, which onDraw matches by the number
		// substring to clip them.
		int s = numberSprite.size();
		for(int i=0;i<s;i++){
			items.put(str_number+i, numberSprite.get(i));
		}
		// The door's starting bounds, used as the clip for the door and digits while they rise.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = doorRect.left + items.get(str_door).getImage().getWidth();
		doorRect.bottom = doorRect.top + items.get(str_door).getImage().getHeight();

		items = Utils.mapSort(items);
	}
	
	public void initNumbers(){
		// Preloads one image per digit 0 to 9, indexed by digit, so a tap only swaps images.
		for(int i=0;i<10;i++){
			DrawableBean db = new DrawableBean(context, assertDec + "level114_number_"+i+PNG_SUFFIX, 0, i);
			numberImages.add(db);
		}
		
		for(int i=0;i<4;i++){
			// Each sprite starts with the image for its value in numbers, all 0.
			DrawableBean db = new DrawableBean(context, coordinate[i][0], coordinate[i][1], assertDec + "level114_number_"+numbers[i]+PNG_SUFFIX, i+50);
			numberSprite.add(db);
		}
	}

	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");//刀
		super.addProperty("level059_toolbar_torch");//手电筒
		super.addProperty("level91_toolbar_brush");//毛刷
		context.loadSound(soundName);
	}
	
	/**
	 * Runs the same slide that a correct code starts in onTouchEvent, and also calls setOpen.
	 */
	public void openTheDoor(){
		setOpen(true);
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	}
	
	
	public void destroy() {
		// Recycles the ten preloaded digit images.
		for(int i=0;i<10;i++){
			numberImages.get(i).recycle();
		}
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
		context.removeSound(soundName);
	}

	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Set<Map.Entry<String, DrawableBean>> set = items.entrySet();
			Iterator<Map.Entry<String, DrawableBean>> iter = set.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						if (key.equalsIgnoreCase(next)){//绘制下一关提示
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}else if (key.equalsIgnoreCase(str_door)||key.contains(str_number)) {
							if(!isVictory){
								canvas.save();
								canvas.clipRect(doorRect);
								canvas.drawBitmap(val.getImage(),val.getX(), val.getY(), null);
								canvas.restore();
							}
						}else{
							canvas.drawBitmap(val.getImage(),val.getX(), val.getY(), null);
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return true;
		}
		float currentX = 0;
		float currentY = 0;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				currentX = event.getX();
				currentY = event.getY();
				currentSprite = isContain(numberSprite, currentX, currentY);
				if (currentSprite != null) {
					
					// changeNumber updates the value first, then the matching preloaded image is
					// copied onto the sprite.
					currentSprite.setImage(numberImages.get(changeNumber(currentSprite)).getImage());
					context.playSound(soundName);
					
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (currentSprite != null) {
					// Only a release that follows a digit tap checks the code, so the check runs
					// after each change.
					if(isVictory()){//Victory
						handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
					}
					currentSprite = null;
				}
					
				// The next arrow works only once the slide has finished.
				if (isVictory && Utils.isContainPoint(items.get(next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}
				break;
			default:
				break;
		}

		return true;
	}
	
	/**
	 * 判断是否在某张图片内部  用于碰撞检测
	 * 
	 * @param sprites sprite数组
	 * @param x x坐标
	 * @param y y坐标
	 * @return 所在的sprite
	 */
	public DrawableBean isContain(ArrayList<DrawableBean> sprites, float x, float y) {
		int s = sprites.size();
		for (int i = 0; i < s; i++) {
			// Returns the first sprite hit in list order, or null.
			if (Utils.isContainPoint(sprites.get(i), x, y)) {
				return sprites.get(i);
			}
		}
		return null;
	}
	
	public int changeNumber(DrawableBean db){
		int index = numberSprite.indexOf(db);
		// Wraps 9 to 0: (9 + 1) % 10 = 0. db must be in numberSprite, since indexOf's -1 cannot
		// index numbers.
		numbers[index] = (++numbers[index])%10;
		return numbers[index];
	}
	
	/**
	 * 判断是否胜利
	 * @return
	 */
	public boolean isVictory(){
		// The code is 3051, read left to right over the sprites' positions.
		return numbers[0]==3 && numbers[1]==0 && numbers[2]==5 && numbers[3]==1 ;
	}

}
