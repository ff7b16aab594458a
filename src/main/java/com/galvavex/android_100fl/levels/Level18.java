/*
 * Runs a timed-switch level: tapping one of five lights turns it on and schedules an Extinguish
 * task on handler, tagged with the light's key, that turns it off after that light's timeout.
 * Every finger release checks whether all five are lit at the same moment. If so, openTheDoor
 * removes the lights, adds the next arrow and posts the door animation, which sets isVictory once
 * the halves have slid apart. A tap on the arrow after that plays the victory sound and ends the
 * level.
 */
package com.galvavex.android_100fl.levels;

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

/**
 * 第十八关<br>
 * 关键点击全部5个开关
 *  
 *
 */
public class Level18 extends LevelView {
		private static final String screenBackground = "screenBackground", arrow_next = "arrow_next",
				light0 = "light0", light1 = "light1", light2 = "light2", light3 = "light3", light4 = "light4";
		/**
		 * Each Level18 has its own array; the constructor sets it. A light counts as
		 * lit while its flag is true.
		 */
		private boolean[] indicator=null;
		//各灯点亮后保持的时间（秒）
		private static final float[] timeout= new float[]{2.0f, 1.2f, 0.8f, 0.4f, 1.6f};
		
		//门是否打开了
		private  boolean isVictory = false;
		int moveWidth = 0; // 记录移动的宽度
		private int doorWidth=0;//门的宽度
		Handler handler = new Handler();
		
		/**
		 * Re-posts itself every THREADSLEEPTIME ms and redraws while moveWidth is at most
		 * doorWidth; the first run after that sets isVictory without redrawing or re-posting.
		 */
		Runnable runnable = new Runnable() {
				public void run() {
				if(items != null){
				    if(moveWidth <= doorWidth){
				        items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
				        items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
				        postInvalidate();
				        handler.postDelayed(this, Global.THREADSLEEPTIME);
				        moveWidth += Global.DOORMOVESTEP;
				    }
				    else{
				        isVictory = true;
				    }
				}
			}
		};
		
		/**
		 * Posted with the light's key as token, so a newer tap on the same light can cancel it.
		 * The null check matters after openTheDoor has removed the lights: timers still pending
		 * then find no bean and leave indicator alone.
		 */
		private class Extinguish implements Runnable {
			int index;

			Extinguish(int index) {
				this.index = index;
			}

			public void run() {
				if(items != null){
				    DrawableBean ib = items.get("light" + index);
				    if(ib != null){
				        ib.setImage(R.drawable.level018_button_hd);
				        indicator[index]= false;
				        postInvalidate();
				    }
				}
			}
		}

		public Level18(Main context) {
			super(context);
			// 初始化背景
			items.put(screenBackground, new DrawableBean(context, 0, 0,R.drawable.level018_bg_hd, 0));

			DrawableBean doorLeft = new DrawableBean(context, 128, 218,R.drawable.level018_door_left_hd, 2);
			items.put("door_left", doorLeft);
			doorRect_left = new Rect();
			doorRect_left.left = (int) doorLeft.getX();
			doorRect_left.top = (int) doorLeft.getY();
			doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
			doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
			// 添加门（右门）
			DrawableBean doorRight = new DrawableBean(context, 322, 218,R.drawable.level018_door_right_hd, 2);
			items.put("door_right", doorRight);
			doorRect_right = new Rect();
			doorRect_right.left = (int) doorRight.getX();
			doorRect_right.top = (int) doorRight.getY();
			doorRect_right.right = (int) doorRight.getX() + doorRight.getImage().getWidth();
			doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();
			// The doors travel just past the right half's width, with no extra margin, before
			// isVictory is set.
			doorWidth = doorRight.getImage().getWidth();
			// 添加灯泡
			items.put(light0, new DrawableBean(context, 250, 219,R.drawable.level018_button_hd, 3));
			items.put(light1, new DrawableBean(context, 227, 312,R.drawable.level018_button_hd, 3));
			items.put(light2, new DrawableBean(context, 248, 386,R.drawable.level018_button_hd, 3));
			items.put(light3, new DrawableBean(context, 338, 245,R.drawable.level018_button_hd, 3));
			items.put(light4, new DrawableBean(context, 401, 355,R.drawable.level018_button_hd, 3));
			// 排序
			items = Utils.mapSort(items);
			indicator=new boolean[]{false,false,false,false,false};
		}

		/**
		 * Clearing indicator makes check() false afterwards, so later releases do not open the
		 * door again. Utils.mapSort runs again because the arrow is added after the constructor's
		 * call.
		 */
		public void openTheDoor() {
			this.setOpen(true);
			for(int i=0;i<5;i++){
			    indicator[i] = false;
			    items.remove("light" + i);	
			}
			//刷新门和箭头
			handler.postDelayed(runnable, Global.THREADSLEEPTIME);
			items.put(arrow_next,
							new DrawableBean(context, 283, 345,
									R.drawable.level001_button_next_hd, 1));
			items = Utils.mapSort(items);
		}

		public boolean onTouchEvent(MotionEvent event) {
			if(!context.isLock){
    			// Each case returns, so nothing falls through; other actions, and every event
    			// while locked, go to the superclass.
    			switch (event.getAction()) {
    				case MotionEvent.ACTION_DOWN:
    					//判断是否已经过关
    					if (isVictory && Utils.isContainPoint(items.get(arrow_next),
    									event.getX(), event.getY())) {
    						// Reached only when isVictory is true; because && short-circuits, the
    						// arrow is looked up only after openTheDoor has added it.
    						context.playSound("victory");
    						super.victory();
    						
    						// 全部清空
    						for (int i = 0; i < indicator.length; i++) {
    								indicator[i] = false;
    						}
    						return true;
    					} else if (Utils.isContainPoint(items.get(light0),
    									event.getX(), event.getY())) {
    						items.get(light0).setImage(
    									R.drawable.level018_button_light_hd);
    						indicator[0] = true;
    						// Light 0 stays lit 2.0 s, so this fires at uptime + 2000 ms. Each tap
    						// cancels the earlier pending timer of this light before posting its own.
    						handler.removeCallbacksAndMessages(light0);
    						handler.postAtTime(new Extinguish(0), light0, (long) (SystemClock.uptimeMillis() + timeout[0] * 1000));
    						invalidate();
    						return true;
    					} else if (Utils.isContainPoint(items.get(light1),
    										event.getX(), event.getY())) {
    						items.get(light1).setImage(
        								R.drawable.level018_button_light_hd);
    						indicator[1] = true;
    						// Light 1 goes off at uptime + 1200 ms; the light1 token makes sure
    						// only this light's earlier timer is dropped.
    						handler.removeCallbacksAndMessages(light1);
    						handler.postAtTime(new Extinguish(1), light1, (long) (SystemClock.uptimeMillis() + timeout[1] * 1000));
    						invalidate();
    						return true;
    						
    					} else if (Utils.isContainPoint(items.get(light2),
    										event.getX(), event.getY())) {
    						items.get(light2).setImage(
        								R.drawable.level018_button_light_hd);
    						indicator[2] = true;
    						handler.removeCallbacksAndMessages(light2);
    						handler.postAtTime(new Extinguish(2), light2, (long) (SystemClock.uptimeMillis() + timeout[2] * 1000));
    						invalidate();
    						return true;
    						
    					} else if (Utils.isContainPoint(items.get(light3),
    										event.getX(), event.getY())) {
    						items.get(light3).setImage(
        								R.drawable.level018_button_light_hd);
    						indicator[3] = true;
    						// Light 3 has the shortest window, 400 ms, so it must be tapped within
    						// 0.4 s before the release that opens the door.
    						handler.removeCallbacksAndMessages(light3);
    						handler.postAtTime(new Extinguish(3), light3, (long) (SystemClock.uptimeMillis() + timeout[3] * 1000));
    						invalidate();
    						return true;
    						
    					} else if (Utils.isContainPoint(items.get(light4),
    										event.getX(), event.getY())) {
    						items.get(light4).setImage(
        								R.drawable.level018_button_light_hd);
    						indicator[4] = true;
    						handler.removeCallbacksAndMessages(light4);
    						handler.postAtTime(new Extinguish(4), light4, (long) (SystemClock.uptimeMillis() + timeout[4] * 1000));
    						invalidate();
    						return true;
    						
    					}else {
    						// Taps that miss every light are consumed and change nothing.
    						return true;
    					}
    				case MotionEvent.ACTION_MOVE:
    						return true;
    				case MotionEvent.ACTION_UP:
    							// Tested on every release, wherever the finger lifts; the door
    							// opens only if all five lights are lit at that moment.
    							if (check()) {
    								//开门
    								openTheDoor();
    								invalidate();
    							}
    							return true;
    			}
			}
			return super.onTouchEvent(event);
		}

		/**
		 * True only when all five flags are set; a single unlit light makes it false.
		 */
		private boolean check() {
			for (boolean boo : indicator) {
			    if (!boo) {
			        return false;
			    }
			}
			return true;
		}

		public void destroy() {
			//这里remove了开始关卡的可用道具项	
			super.removeProperty("level013_toolbar_hammer_hd");
			super.removeProperty("level016_toolbar_screwdriver_hd");
			super.removeProperty("level016_toolbar_board_hd");
		}
		public void start() {
			//增加道具项
			addProperty("level013_toolbar_hammer_hd");
			addProperty("level016_toolbar_screwdriver_hd");
			addProperty("level016_toolbar_board_hd");
		}
}
