/*
 * Runs a five-light timing puzzle. Pressing a light turns it on and schedules an Extinguish on the
 * handler that darkens it after that light's timeout; the light's key serves as the token, so a
 * repeat press restarts its timer. On each finger release, check() tests whether all five
 * indicator flags are set at once. If they are, the lights are removed, the door runnable slides
 * the doors apart and sets isVictory when done, and the next arrow is shown. A press on the arrow
 * after that plays the victory sound and calls victory().
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;

public class Level18 extends LevelView{

	private static final String screenBackground = "screenBackground";
	private static final String light0 = "light0";
	private static final String light1 = "light1";
	private static final String light2 = "light2";
	private static final String light3 = "light3";
	private static final String light4 = "light4";
	private static final String arrow_next = "arrow_next";
	
	/**
	 * Lit state for each light, indexed like the light keys; static, but reallocated in each
	 * constructor.
	 */
	private static boolean []indicator;

	/**
	 * Seconds each light stays lit, by index: light 3 goes out after 400 ms and light 0 after 2000
	 * ms.
	 */
	private static final float [] timeout = new float[]{2.0f, 1.2f, 0.8f, 0.4f, 1.6f};
	
	private boolean isVictory = false;
	
	public Level18(Main context) {
		super(context);
		//添加背景
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level018_bg_hd, 0));
		DrawableBean doorLeft = new DrawableBean(context, 128, 218, R.drawable.level018_door_left_hd, 2);
		items.put("door_left", doorLeft);
		//初始化门矩形
		doorRect_left = new Rect();
		doorRect_left.left = (int)doorLeft.getX();
		doorRect_left.top = (int)doorLeft.getY();
		doorRect_left.right  = (int)doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int)doorLeft.getY() + doorLeft.getImage().getHeight();
		
		DrawableBean doorRight = new DrawableBean(context, 322, 218, R.drawable.level018_door_right_hd, 2);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int)doorRight.getX();
		doorRect_right.top =(int) doorRight.getY();
		doorRect_right.right  = (int)doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int)doorRight.getY() + doorRight.getImage().getHeight();
        
		// The doors stop once moveWidth exceeds one door's width.
		doorWidth = doorRight.getImage().getWidth();
		
		//添加灯（按钮）
		items.put(light0, new DrawableBean(context, 250, 219, R.drawable.level018_button_hd, 3));
		items.put(light1, new DrawableBean(context, 227, 312, R.drawable.level018_button_hd, 3));
		items.put(light2, new DrawableBean(context, 248, 386, R.drawable.level018_button_hd, 3));
		items.put(light3, new DrawableBean(context, 338, 245, R.drawable.level018_button_hd, 3));
		items.put(light4, new DrawableBean(context, 401, 355, R.drawable.level018_button_hd, 3));
	
		// 数据排序
		items = Utils.mapSort(items);
		// All five flags start false.
		indicator = new boolean[5];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While locked, touches go to the base view.
		if (context.isLock)
			return super.onTouchEvent(event);
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Because isVictory is tested first, the arrow is not looked up until the doors have
			// finished opening.
			if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
				context.playSound("victory");
				super.victory();
				
				//重置数组
				for(int i = 0 ; i < indicator.length - 1; i++){
					indicator[i] = false;
				}
				return true;
			}
			// Only the first light in this chain whose bounds hold the point is handled.
			if(Utils.isContainPoint(items.get(light0), event.getX(), event.getY())){
				//手指按下亮灯
				items.get(light0).setImage(R.drawable.level018_button_light_hd);
				indicator[0] = true;
				// The deadline is in absolute uptime; for example, light 0 goes out 2000 ms after
				// the press. Pressing again cancels the earlier timer of this light first.
				handler.removeCallbacksAndMessages(light0);
				handler.postAtTime(new Extinguish(0), light0, (long)(SystemClock.uptimeMillis() + timeout[0] * 1000));
				invalidate();
			}else if(Utils.isContainPoint(items.get(light1), event.getX(), event.getY())){
				//手指按下亮灯
				items.get(light1).setImage(R.drawable.level018_button_light_hd);
				indicator[1] = true;
				handler.removeCallbacksAndMessages(light1);
				handler.postAtTime(new Extinguish(1), light1, (long)(SystemClock.uptimeMillis() + timeout[1] * 1000));
				invalidate();
			}else if(Utils.isContainPoint(items.get(light2), event.getX(), event.getY())){
				//手指按下亮灯
				items.get(light2).setImage(R.drawable.level018_button_light_hd);
				indicator[2] = true;
				handler.removeCallbacksAndMessages(light2);
				handler.postAtTime(new Extinguish(2), light2, (long)(SystemClock.uptimeMillis() + timeout[2] * 1000));
				invalidate();
			}else if(Utils.isContainPoint(items.get(light3), event.getX(), event.getY())){
				//手指按下亮灯
				items.get(light3).setImage(R.drawable.level018_button_light_hd);
				indicator[3] = true;
				handler.removeCallbacksAndMessages(light3);
				handler.postAtTime(new Extinguish(3), light3, (long)(SystemClock.uptimeMillis() + timeout[3] * 1000));
				invalidate();
			}else if(Utils.isContainPoint(items.get(light4), event.getX(), event.getY())){
				//手指按下亮灯
				items.get(light4).setImage(R.drawable.level018_button_light_hd);
				indicator[4] = true;
				handler.removeCallbacksAndMessages(light4);
				handler.postAtTime(new Extinguish(4), light4, (long)(SystemClock.uptimeMillis() + timeout[4] * 1000));
				invalidate();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// Tested on release, so the last light must be pressed while the others are still lit.
			if(check()){
				//若全部激活则开启部件
				//去除灯
				for(int i =0; i < 5; i++){
					// Once the lights are removed, pending Extinguish runs find nothing, so the
					// indicator flags are cleared here.
					indicator[i] = false;
					// Keys light0 to light4 are rebuilt from the loop index.
					items.remove("light" + i);
				}
				//开门
				handler.postDelayed(runnable, Global.THREADSLEEPTIME);
				
				//显示箭头
				items.put(arrow_next, new DrawableBean(
						context, 283, 345, R.drawable.level001_button_next_hd, 1));
				//排序
				items = Utils.mapSort(items);
				invalidate();				
			}
			break;
		default:
			return super.onTouchEvent(event);
		}
		return true;
	}
	
	/**
	 * 检测灯是否全部亮起
	 * @return
	 */
	private boolean check(){
		// Returns false at the first dark light, and true only when all five are lit.
		for(boolean boo : indicator){
			if(!boo) return false;
		}
		return true;
	}
	
	/**
	 * 取消灯的亮度
	 */
	private class Extinguish implements Runnable{
		/**
		 * Index into indicator and suffix of the light key, fixed for each scheduled run.
		 */
		int index;
		Extinguish(int index){
			this.index = index;
		}
		public void run() {
			// If a win has already removed the light, the run does nothing and leaves indicator
			// untouched.
			if(items != null){
				DrawableBean ib = items.get("light" + index);
				if(ib != null){
					ib.setImage(R.drawable.level018_button_hd);
					indicator[index] = false;
					postInvalidate();
				}
			}
			
		}
	};
	
	int moveWidth = 0;
	private int doorWidth;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null) {
				// For instance, with a step of 5 and a door 150 px wide, the doors move 31 times
				// (moveWidth 0 to 150), and the next run sets isVictory.
				if(moveWidth <= doorWidth){
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				}else{
					//胜利标志
					isVictory = true;
				}
			}
		}
	};
	
	/**
	 * Only shows three toolbar items; the level is driven by touches and handler posts.
	 */
	void start() {
		context.showPropertys("level013_toolbar_hammer_hd");
		context.showPropertys("level016_toolbar_screwdriver_hd");
		context.showPropertys("level016_toolbar_board_hd");
	}

	void destroy() {

	}
}
