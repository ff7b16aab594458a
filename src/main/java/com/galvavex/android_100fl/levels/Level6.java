/*
 * Runs a lamp-switch puzzle level. Four lamp buttons toggle on and off when tapped, but only while
 * the draggable plant does not overlap them, and the plant follows a finger drag horizontally.
 * When a finger lifts with all four lamps on, openTheDoor removes the three visible buttons, adds
 * the next arrow and starts a handler runnable that slides the doors apart. Once the doors have
 * moved their full width the level counts as won, and tapping the uncovered arrow finishes it.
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

/**
 * <h1>第六关<h1>
 * 
 */

public class Level6 extends LevelView {
	/** 背景  */
	private static final String screenBackground="screenBackground";
	/** 可移动的叶子 */
	private static final String movePlant="movePlant";
	/** 固定的叶子 */
	private static final String fixedPlant="fixedPlant";
	/** 显示下一级 */
	private static final String arrow_next="arrow_next";
	/** 三个按钮及隐藏按钮 */
	private static final String[] buttons =new String[]{"button1","button2","button3","hidebutton"};
	/** 按钮状态:false表示关，true表示开启 */
	private static boolean[] indicator;
	/** 是否完成 */
	private boolean isVictory=false;
	/** 上次落地点 */
	private float preX;
	/** 是否可移动 */
	private boolean canMove = false;

	/**
	 * Distance the doors must travel before victory; equal to the right door's image width.
	 */
	private int doorWidth;

	public Level6(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0,R.drawable.level006_bg_hd, 0));
		items.put(fixedPlant, new DrawableBean(context, 25, 198, R.drawable.level006_plant_left_hd,3));
		items.put(movePlant, new DrawableBean(context, 469, 198, R.drawable.level006_plant_right_hd,10));
		items.put(buttons[0], new DrawableBean(context, 135, 245,R.drawable.level006_button_light_off_hd, 4));
		items.put(buttons[1], new DrawableBean(context, 250, 245,R.drawable.level006_button_light_off_hd, 4));
		items.put(buttons[2], new DrawableBean(context, 402, 245,R.drawable.level006_button_light_off_hd, 4));
		items.put(buttons[3], new DrawableBean(context, 536,316, R.drawable.level006_button_light_off_hd, 4));

		DrawableBean doorLeft = new DrawableBean(context, 127, 218,R.drawable.level006_door_left_hd, 2);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 323, 218,R.drawable.level006_door_right_hd, 2);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX()+ doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();
		
		doorWidth = doorRight.getImage().getWidth();
		items = Utils.mapSort(items);
		
		// indicator is static and shared by every instance, so each new level resets all four
		// flags here.
		indicator=new boolean[]{false,false,false,false};
	}

	/**
	 * The hidden fourth button stays; only the three visible ones are removed. Adding arrow_next
	 * also marks the door as opened, which the ACTION_UP guard checks.
	 */
	@Override
	public void openTheDoor() {
		setOpen(true);
		items.remove(buttons[0]);
		items.remove(buttons[1]);
		items.remove(buttons[2]);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		items.put(arrow_next, new DrawableBean(context, 283, 345,R.drawable.level001_button_next_hd, 1));
		// Reapplies the ordering step the constructor uses, now that the arrow has been added.
		items=Utils.mapSort(items);
	}

	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Each run moves the doors one step apart and reschedules; the first run that finds moveWidth
	 * past doorWidth sets isVictory instead of rescheduling.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX()+ Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
			}
			postInvalidate();
		}
	};


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {

			// A press on the arrow counts only after victory and when the plant does not cover it;
			// it ends the level and returns before any button can toggle.
			case MotionEvent.ACTION_DOWN:
				//通关
				if(isVictory&&Utils.isContainPoint(items.get(arrow_next),event.getX(), event.getY())&&!Utils.isOverlap(items.get(arrow_next), items.get(movePlant))){
					context.playSound("victory");
					super.victory();
					for(int i=0;i<indicator.length-1;i++){
						indicator[i]=false;
					}
					return true;
				}
				//移动
				if(Utils.isContainPoint(items.get(movePlant), event.getX(), event.getY())){
					// Records where the drag began; ACTION_MOVE moves the plant by the change in x
					// from this point.
					preX=event.getX();
					canMove=true;
				}
				// Each button toggles only when it is tapped and the plant does not overlap it, so
				// the plant can shield a button from taps.
				if (Utils.isContainPoint(items.get(buttons[0]),event.getX(), event.getY())&&!Utils.isOverlap(items.get(buttons[0]), items.get(movePlant))) {
					if(indicator[0]){
						items.get(buttons[0]).setImage(R.drawable.level006_button_light_off_hd);
						indicator[0]=false;
					}else{
						items.get(buttons[0]).setImage(R.drawable.level006_button_light_on_hd);
						indicator[0]=true;
					}
					invalidate();
				}
				if (Utils.isContainPoint(items.get(buttons[1]),event.getX(), event.getY())&&!Utils.isOverlap(items.get(buttons[1]), items.get(movePlant))) {
					if (indicator[1]) {
						items.get(buttons[1]).setImage(R.drawable.level006_button_light_off_hd);
						indicator[1] = false;
					} else {
						items.get(buttons[1]).setImage(R.drawable.level006_button_light_on_hd);
						indicator[1] = true;
					}
					invalidate();
				}
				if (Utils.isContainPoint(items.get(buttons[2]),event.getX(), event.getY())&&!Utils.isOverlap(items.get(buttons[2]), items.get(movePlant))) {
					if (indicator[2]) {
						items.get(buttons[2]).setImage(R.drawable.level006_button_light_off_hd);
						indicator[2] = false;
					} else {
						items.get(buttons[2]).setImage(R.drawable.level006_button_light_on_hd);
						indicator[2] = true;
					}
					invalidate();
				}
				if (Utils.isContainPoint(items.get(buttons[3]),event.getX(), event.getY())&&!Utils.isOverlap(items.get(buttons[3]), items.get(movePlant))) {
					if (indicator[3]) {
						items.get(buttons[3]).setImage(R.drawable.level006_button_light_off_hd);
						indicator[3] = false;
					} else {
						items.get(buttons[3]).setImage(R.drawable.level006_button_light_on_hd);
						indicator[3] = true;
					}
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(canMove){
					// Only x changes: a move from 300 to 320 shifts the plant 20 px right and
					// makes 320 the new reference.
					items.get(movePlant).setX(items.get(movePlant).getX()+event.getX()-preX);
					preX=event.getX();
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				canMove=false;
				// arrow_next is absent until openTheDoor adds it, so the door opens only once even
				// if later lifts find every lamp on.
				if(check()&&!items.containsKey(arrow_next)){
					openTheDoor();
				}
				break;
			default:
				// Other actions, and every event while context.isLock is set, go to the parent
				// view.
				return super.onTouchEvent(event);
			}
			return true;
		} else {
			return super.onTouchEvent(event);
		}
	}

	/**
	 * True only when all four flags are on.
	 */
	private boolean check() {
		for(boolean i:indicator){
			if(!i)return false;
		}
		return true;
	}

	@Override
	public void start() {
		
	}

	@Override
	public void destroy() {
		
	}

}
