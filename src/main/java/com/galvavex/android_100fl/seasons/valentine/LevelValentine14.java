/*
 * Runs a tap-order puzzle: the king, joker, heart ace, diamond six and queen cards must be tapped
 * in that order, with step i advancing on each correct tap and any wrong card resetting it to 1.
 * The fifth correct tap sets all five card flags, and the same touch then calls openTheDoor. That
 * posts runnable, which slides the left door until isSucceed is set, and only then does a tap on
 * the next arrow trigger victory. Separately, runnableDH loops from construction until destroy,
 * sweeping a band of yellow hint tiles across twelve blue ones.
 */
package com.galvavex.android_100fl.seasons.valentine;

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
import java.util.List;

public class LevelValentine14 extends LevelView {
	
	public static final String backGround = "backGround";
	public static final String backGround_light = "backGround_light";
	public static final String diamonds_Six = "diamonds_Six";
	public static final String heart_A = "heart_A";
	public static final String joker = "joker";
	public static final String king = "king";
	public static final String queen = "queen";
	public static final String door = "door";
	public static final String door_front = "door_front";
	public static final String arrow_next = "arrow_next";
	
	public static final String sound = "level_s014_btn";
	
	public int moveWidth;
	public DrawableBean y;
	/**
	 * Current step in the sequence: 1 expects the king, 2 the joker, 3 the heart ace, 4 the
	 * diamond six and 5 the queen.
	 */
	public int i = 1;
	
	public String path = "valentine/level_s014/";
	public String postfix_png = ".png";
	public String postfix_jpg = ".jpg";
	private boolean isSucceed = false;
	public boolean isK = false;
	public boolean isSix = false;
	public boolean isA = false;
	public boolean isJ = false;
	public boolean isQ = false;
	public Handler handler = new Handler();
	/**
	 * Index of the hint tile runnableDH turns yellow next; it cycles from 0 to 15, and 12 to 15
	 * only restore trailing tiles.
	 */
	public int j = 0;
	public List<DrawableBean> blue_b = new ArrayList<DrawableBean>();
	
	public LevelValentine14(Main context) {
		super(context);
		items.put(backGround, new DrawableBean(context,0,0,path+"level_s014_bg"+postfix_jpg,0));
		items.put(backGround_light, new DrawableBean(context,121,1,path+"level_s014_light"+postfix_png,10));
		items.put(diamonds_Six, new DrawableBean(context,537,198,path+"level_s014_diamond"+postfix_png,10));
		items.put(heart_A, new DrawableBean(context,332,110,path+"level_s014_heart"+postfix_png,10));
		items.put(joker, new DrawableBean(context,8,115,path+"level_s014_joker"+postfix_png,10));
		items.put(king, new DrawableBean(context,549,414,path+"level_s014_king"+postfix_png,10));
		items.put(queen, new DrawableBean(context,11,336,path+"level_s014_queen"+postfix_png,10));
		items.put(door_front, new DrawableBean(context,118,202,path+"level_s014_door_front"+postfix_png,3));

		blue = new DrawableBean(context, 145f, 206f, 10);
		blue.initImage(path + "level_s014_hint0" + postfix_png);
		// Twelve tiles share one image, spaced 30 pixels apart from x 145 and stored as blue0 to
		// blue11; blue_b keeps them so runnableDH can put each blue bean back after replacing it.
		for (int i = 0; i < 12; i++) {
			b = new DrawableBean(context, 145f + i * 30, 206f , 10);
	 		b.setImage(blue.getImage());
			this.items.put("blue" + i, b);
			blue_b.add(b);
		}
		yellow = new DrawableBean(context, 145f, 206f, 10);
		yellow.initImage(path + "level_s014_hint1" + postfix_png);
		// The hint loop starts here and not in start(), which is empty, so destroy must remove it.
		handler.post(runnableDH);
		DrawableBean door = new DrawableBean(context, 125f, 220f, path
				+ "level_s014_door" + postfix_png, 2);
		items.put("door_left", door);
		// Bounds of the closed left door, taken from its position and image size before it moves.
		doorRect_left = new Rect();
		doorRect_left.left = (int) door.getX();
		doorRect_left.top = (int) door.getY();
		doorRect_left.right = (int) door.getX() + door.getImage().getWidth();
		doorRect_left.bottom = (int) door.getY() + door.getImage().getHeight();
		doorWidth = door.getImage().getWidth();
		items = Utils.mapSort(items);
		
		context.loadSound(sound);
	}
	
	public void select(int i){
		this.i = i;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A card is checked only while its flag is false, so once the queen completes the
				// sequence, card taps are ignored; any card tap plays the sound, even one that
				// resets the step.
				if(!isK&&Utils.isContainPoint(items.get(king),event.getX(),event.getY())){
					if(i==1){
						select(2);
					}else{
						select(1);
					}
					context.playSound(sound);
				}else if(!isSix&&Utils.isContainPoint(items.get(diamonds_Six),event.getX(),event.getY())){
					if(i==4){
						select(5);
					}else{
						select(1);
					}
					context.playSound(sound);
				}else if(!isA&&Utils.isContainPoint(items.get(heart_A),event.getX(),event.getY())){
					if(i==3){
						select(4);
					}else{
						select(1);
					}
					context.playSound(sound);
				}else if(!isJ&&Utils.isContainPoint(items.get(joker),event.getX(),event.getY())){
					if(i==2){
						select(3);
					}else{
						select(1);
					}
					context.playSound(sound);
				}else if(!isQ&&Utils.isContainPoint(items.get(queen),event.getX(),event.getY())){
					// Tapping the queen at step 5 completes the sequence; tapping it earlier
					// resets the step to 1.
					if(i==5){
						isQ = true;
						isK = true;
						isJ = true;
						isA = true;
						isSix = true;
					}else{
						select(1);
					}
					context.playSound(sound);
				}
				// openTheDoor adds arrow_next, so the null check keeps the door from opening
				// twice.
				if(isK&&isSix&&isA&&isJ&&isQ&&!isSucceed&&items.get(arrow_next)==null){
					openTheDoor();
				}
				// isSucceed turns true only when the door slide ends, so arrow taps during the
				// slide do nothing.
				if(isSucceed)
				if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
					context.playSound("victory");
					super.victory();
				}
				break;
			default:
				break;
			}
		}else{
			// While the context is locked, touches only redraw and go to the base handler.
			invalidate();
			return super.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void start() {
		
	}
	
	@Override
	public void destroy() {
		// Both loops repost themselves, so they keep running until they are removed here.
		handler.removeCallbacks(runnableDH);
		handler.removeCallbacks(runnable);
		context.removeSound(sound);
	}
	
	@Override
	public void openTheDoor() {
		setOpen(true);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		// The arrow appears at once but answers taps only after isSucceed is set.
		items.put(arrow_next, new DrawableBean(context, 283f,342f,
				R.drawable.level001_button_next_hd,1));
		items = Utils.mapSort(items);
	}
	
	Runnable runnable = new Runnable() {
		public void run() {
			moveWidth += Global.DOORMOVESTEP;
			// The door moves left by DOORMOVESTEP per tick until the total passes doorWidth + 10;
			// the last tick moves nothing and sets isSucceed.
			if (moveWidth <= doorWidth + 10) {
				items.get("door_left").setX(
						items.get("door_left").getX() - Global.DOORMOVESTEP);
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else
				isSucceed = true;
		}
	};
	
	public int q = 0;
	public DrawableBean blue;
	public DrawableBean b;
	public DrawableBean yellow;
	public int doorWidth;
	
 
	Runnable runnableDH = new Runnable() {
		public void run() {
			y = new DrawableBean(context, 145f + j * 30, 206f , 10);
			y.setImage(yellow.getImage());
			// With j = 5, tile 5 turns yellow and tile 1 goes back to blue, leaving tiles 2 to 5
			// yellow: a band of four that moves right on each tick. For j from 12 to 15, only
			// tiles 8 to 11 are restored.
			if (j < 4) {
				items.put("blue" + j, y);
			} else if (j > 3 && j < 12) {
				items.put("blue" + j, y);
				if (blue_b != null) {
					items.put("blue" + (j - 4), blue_b.get(j - 4));
				}
			} else if (j > 11) {
				items.put("blue" + (j - 4), blue_b.get(j - 4));
			}
			j++;
			// Wrapping after 15 lets the band leave the row fully before it restarts at tile 0.
			if (j > 15) {
				j = 0;
			}
			postInvalidate();
			handler.postDelayed(runnableDH, 150L);// 砖块同意跌落速度
		}
	};
}
