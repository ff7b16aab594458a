/*
 * Runs a four-button puzzle level: each button cycles through four images on tap, and when all
 * four states match par the buttons vanish and the two door halves slide apart. The constructor
 * places the doors, picks random starting states and sorts items. onTouchEvent advances states on
 * ACTION_DOWN and calls check on ACTION_UP. A match posts runnable, which moves the doors apart
 * until they have travelled past doorWidth and then sets isVictory, so a tap on the added arrow
 * calls victory.
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Random;

public class Level9 extends LevelView {

	private static final String screenBackground = "screenBackground";
	
	private static final String button0 = "button0";
	private static final String button1 = "button1";
	private static final String button2 = "button2";
	private static final String button3 = "button3";

	private static final String arrow_next = "arrow_next";
	
	/**
	 * Set by runnable once the doors have finished opening; gates the arrow tap.
	 */
	private boolean isVictory = false;
	
	/**
	 * Set on the first match so later ACTION_UP events neither repost the door animation nor
	 * re-add the arrow.
	 */
	private boolean isSolved = false;
	
	public Level9(Main context) {
		super(context);
		//添加壁纸
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level009_bg_hd, 0));
		
		// 添加门
		DrawableBean doorLeft = new DrawableBean(context, 128, 218, R.drawable.level009_door_left_hd,2);
		items.put("door_left", doorLeft);
		
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		
		DrawableBean doorRight = new DrawableBean(context, 322, 218, R.drawable.level009_door_right_hd,2);
		items.put("door_right", doorRight);
		
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();
		
		// Distance each half travels: the right door's width plus a 10 margin.
		doorWidth = doorRight.getImage().getWidth() + 10;

		//抽序
		Random random = new Random();
		// nextFloat()*100 lies in [0,100); modulo 4 and truncation give an index 0..3, e.g. 53.7 %
		// 4 = 1.7 gives 1.
		b0_status = (int) (random.nextFloat()*100%buttonStatus.length);
		b1_status = (int) (random.nextFloat()*100%buttonStatus.length);
		b2_status = (int) (random.nextFloat()*100%buttonStatus.length);
		b3_status = (int) (random.nextFloat()*100%buttonStatus.length);
		
		// Moving only button3 off its target is enough to stop check() passing at the start, since
		// all four must match.
		if(b3_status==par[3]){
			b3_status = 0;
		}
		
		
		items.put(button0, new DrawableBean(context, 166, 257, buttonStatus[b0_status], 3));
		items.put(button1, new DrawableBean(context, 361, 257, buttonStatus[b1_status], 3));
		items.put(button2, new DrawableBean(context, 166, 429, buttonStatus[b2_status], 3));
		items.put(button3, new DrawableBean(context, 361, 429, buttonStatus[b3_status], 3));
		
		items = Utils.mapSort(items);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if(isVictory&&Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
					context.playSound("victory");
					super.victory();
					return true;
				}
				
				// Each button is tested on its own; a hit advances its state by one and wraps from
				// 3 to 0.
				if(Utils.isContainPoint(items.get(button0), event.getX(), event.getY())){
					
					if(b0_status==buttonStatus.length-1){
						b0_status = 0;
					}
					else{
						b0_status++;
					}
					items.get(button0).setImage(buttonStatus[b0_status]);
					invalidate();

				}
				if(Utils.isContainPoint(items.get(button1), event.getX(), event.getY())){
					
					if(b1_status==buttonStatus.length-1){
						b1_status = 0;
					}
					else{
						b1_status++;
					}
					items.get(button1).setImage(buttonStatus[b1_status]);
					invalidate();

				}
				if(Utils.isContainPoint(items.get(button2), event.getX(), event.getY())){
					
					if(b2_status==buttonStatus.length-1){
						b2_status = 0;
					}
					else{
						b2_status++;
					}
					items.get(button2).setImage(buttonStatus[b2_status]);
					invalidate();

				}
				if(Utils.isContainPoint(items.get(button3), event.getX(), event.getY())){
					
					if(b3_status==buttonStatus.length-1){
						b3_status = 0;
					}
					else{
						b3_status++;
					}
					items.get(button3).setImage(buttonStatus[b3_status]);
					invalidate();

				}
				// Returning true for every down event keeps the view receiving the rest of the
				// gesture, including the ACTION_UP that runs check().
				return true;
			case MotionEvent.ACTION_UP:
				
				if(!isSolved&&check()){
					isSolved = true;
					
					items.remove("button0");
					items.remove("button1");
					items.remove("button2");
					items.remove("button3");
					
					handler.postDelayed(runnable, Global.THREADSLEEPTIME);
					
					// The arrow only joins items after the solve, and items is re-sorted so it
					// takes its place in the drawing order.
					items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd,2));
					items = Utils.mapSort(items);
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Move events are consumed so the gesture stays with this view.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Images for the four states; each b*_status value indexes this array.
	 */
	private int[] buttonStatus = {R.drawable.level009_button_black_hd,R.drawable.level009_button_blackcircle_hd,R.drawable.level009_button_white_hd,R.drawable.level009_button_whitecircle_hd};
	private int b0_status;
	private int b1_status;
	private int b2_status;
	private int b3_status;
	
	/**
	 * Target state per button, by image: button0 black, button1 white, button2 black circle,
	 * button3 white circle.
	 */
	private int[] par = {0,2,1,3};
	
	private boolean check(){
		
		if(b0_status == par[0]&&
		   b1_status == par[1]&&
		   b2_status == par[2]&&
		   b3_status == par[3])
			return true;
		else
			return false;
	}
	
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Each tick moves the left door left and the right door right by DOORMOVESTEP and reposts
	 * itself while moveWidth <= doorWidth. moveWidth grows after the move, so with doorWidth 110
	 * and step 10, ticks run at 0 through 110: twelve moves, 120 in all.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			if (items != null) {

				if(moveWidth<= doorWidth){
					
					items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX()+Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth+=Global.DOORMOVESTEP;
				}
				else{
					// 成功就不转了
					postInvalidate();
					// The arrow tap is only accepted from here on.
					isVictory = true;
				}
			}
		}
	};
	
	
	private int doorWidth;
	
	@Override
	void start() {
	}

	@Override
	void destroy() {
	}

}
