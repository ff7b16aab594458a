/*
 * Runs a four-button door puzzle: each button on a two-panel door cycles through four images when
 * tapped. Lifting the finger while every button shows its target image opens the door. The
 * constructor picks random starting images. openTheDoor removes the buttons, adds the next arrow
 * and starts runnable, which slides the panels apart one step per tick. When the slide ends,
 * runnable sets isVictory, and only then does a tap on the arrow call victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Random;

public class Level9 extends LevelView{

	static final private String button0   =   "button0";
	static final private String button1   =   "button1"; 
	static final private String button2   =   "button2"; 
	static final private String button3   =   "button3"; 
	static final private String arrow_next   =   "arrow_next"; 
	static final private String screenBackground   =   "screenBackground"; 
	
	/**
	 * Becomes true only after the panels finish sliding, and gates the next-arrow tap.
	 */
	private boolean isVictory = false;
	
	/**
	 * Images a button cycles through; each of the four status fields is an index into this array,
	 * from 0 to 3.
	 */
	private int[] buttonStatus = {R.drawable.level009_button_black_hd,R.drawable.level009_button_blackcircle_hd,
								  R.drawable.level009_button_white_hd,R.drawable.level009_button_whitecircle_hd};
	private int b0_status;
	private int b1_status;
	private int b2_status;
	private int b3_status;
	
	
	private int doorWidth;
	
	
	/**
	 * Target index into buttonStatus for buttons 0 to 3 in order; check compares the status fields
	 * against it.
	 */
	private int[] par = {0,2,1,3};//通关状态
		
	public Level9(Main context) {
		super(context);
		
		// 背景
		items.put(screenBackground,  new DrawableBean(context, 0, 0, R.drawable.level009_bg_hd, 0));
		
		// 门（左）
		DrawableBean  doorLeft = new DrawableBean(context, 128, 218, R.drawable.level009_door_left_hd,  2);
		items.put("door_left", doorLeft);
		
		doorRect_left = new Rect();
		doorRect_left.left =  (int)doorLeft.getX();
		doorRect_left.top = (int)doorLeft.getY();
		doorRect_left.right = (int)doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int)doorLeft.getY() + doorLeft.getImage().getHeight();
		
		//门（右）
		DrawableBean  doorRight = new DrawableBean(context, 322, 218, R.drawable.level009_door_right_hd,  2);
		items.put("door_right", doorRight);
		
		//= 设定区域=
		doorRect_right = new Rect();
		doorRect_right.left =  (int)doorRight.getX();
		doorRect_right.top = (int)doorRight.getY();
		doorRect_right.right = (int)doorRight.getX() +  doorRight.getImage().getWidth();
		doorRect_right.bottom = (int)doorRight.getY() + doorRight.getImage().getHeight(); 
		
		// Slide distance for runnable: the right panel's width plus 10 pixels.
		doorWidth = 10 + doorRight.getImage().getWidth();
		//门上的四个按钮
		Random random = new Random();
		// nextFloat gives [0,1), so the product lies in [0,100) and the remainder in [0,4), which
		// casts to an index 0 to 3; e.g. 0.4237 gives 42.37, remainder 2.37, index 2.
		b0_status = (int)(random.nextFloat() * 100 % buttonStatus.length);
		b1_status = (int)(random.nextFloat() * 100 % buttonStatus.length);
		b2_status = (int)(random.nextFloat() * 100 % buttonStatus.length);
		b3_status = (int)(random.nextFloat() * 100 % buttonStatus.length);
		
		//如果此次产生的状态和控制怒的状态一样则更改随机产生的按钮状态
		if(b3_status == par[3]){
			
			b3_status = 0;
		}
		items.put(button0, new DrawableBean(context, 166, 257, buttonStatus[b0_status], 3));
		items.put(button1, new DrawableBean(context, 361, 257, buttonStatus[b1_status], 3));
		items.put(button2, new DrawableBean(context, 166, 429, buttonStatus[b2_status], 3));
		items.put(button3, new DrawableBean(context, 361, 429, buttonStatus[b3_status], 3));
		
		items = Utils.mapSort(items);
	}

	@Override
	public void openTheDoor(){
		setOpen(true);
		items.remove("button0");
		items.remove("button1");
		items.remove("button2");
		items.remove("button3");
	
		// The first slide step runs one tick later, and runnable then reschedules itself.
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 2)); 
		
		items = Utils.mapSort(items); 
	}
	
	
	
	
	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			if (items != null) {
				 
				// moveWidth grows after each move, so with doorWidth 100 and a step of 10 the
				// panels move eleven times, at moveWidth 0 through 100, before the next tick sets
				// isVictory.
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP); 
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				}else{
					postInvalidate();
					isVictory = true;
				}
			}
		}
	};


	
	@Override
	public void start() {
		
	}
	
	@Override
	public void destroy() {
		
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!super.context.isLock) { // 防止动画的时候点击
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// isVictory short-circuits before items.get(arrow_next) is used, since the arrow
				// only exists after openTheDoor.
				if (isVictory && Utils.isContainPoint(items.get(arrow_next),
						event.getX(), event.getY())) {
					super.context.playSound("victory");
					super.victory();
					return true;
				}
				 // A hit advances the button's index by one, wrapping from 3 back to 0, then swaps
				 // its image; these are separate ifs, so overlapping bounds would advance every
				 // button hit.
				 if (Utils.isContainPoint(items.get(button0), event.getX(), event.getY())) {
					 if (b0_status == buttonStatus.length-1) {
						 b0_status = 0;
					 }else{
						 b0_status++;
					 }
					 items.get(button0).setImage(buttonStatus[b0_status]);
					 invalidate();
				 }
				 if (Utils.isContainPoint(items.get(button1), event.getX(), event.getY())) {
					 if (b1_status == buttonStatus.length-1) {
						 b1_status = 0;
					 }else{
						 b1_status++;
					 }
					 items.get(button1).setImage(buttonStatus[b1_status]);
					 invalidate();
				 }
				 if (Utils.isContainPoint(items.get(button2), event.getX(), event.getY())) {
					 if (b2_status == buttonStatus.length-1) {
						 b2_status = 0;
					 }else{
						 b2_status++;
					 }
					 items.get(button2).setImage(buttonStatus[b2_status]);
					 invalidate();
				 }if (Utils.isContainPoint(items.get(button3), event.getX(), event.getY())) {
					 if (b3_status == buttonStatus.length-1) {
						 b3_status = 0;
					 }else{
						 b3_status++;
					 }
					 items.get(button3).setImage(buttonStatus[b3_status]);
					 invalidate();
				 }
				
				// Consuming ACTION_DOWN makes the view receive the ACTION_UP that runs the
				// solution check.
				return true;
			case MotionEvent.ACTION_UP:
				 // isOpen keeps openTheDoor from running again once the puzzle is solved.
				 if(!isOpen() && check()){
					 openTheDoor();
					 return true;
				 }
				
				break;
			case MotionEvent.ACTION_MOVE:
				 
				return true;
				
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * True only when all four status fields equal their par entries.
	 */
	private boolean check(){
		if (b0_status==par[0]&&b1_status==par[1]&&b2_status==par[2]&&b3_status==par[3]) {
			return true;
		}else{
			return false;
		}
		
	}
}
