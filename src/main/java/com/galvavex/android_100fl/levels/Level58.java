/*
 * Runs a piano-key level: each of five buttons plays a note and shows its key pressed until the
 * finger lifts. Each press is appended to a static list that keeps only the last 13 presses. When
 * that list matches the victory tune, the door opens: an arrow appears and a Handler slides the
 * door left step by step. isVictory is set only after the slide ends, so the keys still play
 * during it and the arrow answers only afterwards.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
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

public class Level58 extends LevelView {

	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String key = "key";
	private final String button = "button";
	private final int[] keyResouces = new int[]{
		   R.drawable.level058_key1_0 ,
		   R.drawable.level058_key2_0 ,
		   R.drawable.level058_key3_0 ,
		   R.drawable.level058_key4_0 ,
		   R.drawable.level058_key5_0 
		};
	private final int[] keyDownResouces = new int[]{
	   R.drawable.level058_key1_1 ,
	   R.drawable.level058_key2_1 ,
	   R.drawable.level058_key3_1 ,
	   R.drawable.level058_key4_1 ,
	   R.drawable.level058_key5_1 
	};
	private final String[] soundResouces = new String[]{
		   "e_piano_1" ,
		   "e_piano_2" ,
		   "e_piano_3" ,
		   "e_piano_a1" ,
		   "e_piano_a2"
		};
	/**
	 * Target tune as button indices; a tap on button i is recorded as i.
	 */
	private final int[] victory = new int[]{
		   2,1,0,1,2,2,2,0,1,1,2,1,0
		};
	/**
	 * 纪录下所有的按钮点击情况线性表
	 */
    private static ArrayList<Integer> buttonRecordList = new ArrayList<Integer>();
	/**
	 * 判断胜利状态门是否打开
	 */
	private boolean isVictory = false;
	/**
	 * 点击的键对应的key Bean名称
	 */
	private String selectedKey = null;
	/**
	 * 用来保存按下前的 image
	 */
	private Bitmap preBitmap = null;
	
	public Level58(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0f, 0f, R.drawable.level058_bg, 0));
		DrawableBean doorLeft = new DrawableBean(context, 127f, 218f, R.drawable.level058_door_0, 2);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int)doorLeft.getX();
		doorRect_left.top = (int)doorLeft.getY();
		doorRect_left.right = (int)doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int)doorLeft.getY()+doorLeft.getImage().getHeight();
		// Key background under an empty-string key.
		items.put("", new DrawableBean(context, 119f, 500f, R.drawable.level058_key_bg, 3));
		items.put(button+0, new DrawableBean(context, 140f, 625f, R.drawable.level058_button_w, 0));
		items.put(button+1, new DrawableBean(context, 270f, 625f, R.drawable.level058_button_w, 0));
		items.put(button+2, new DrawableBean(context, 400f, 625f, R.drawable.level058_button_w, 0));
		items.put(button+3, new DrawableBean(context, 230f, 530f, R.drawable.level058_button_b, 0));
		items.put(button+4, new DrawableBean(context, 350f, 530f, R.drawable.level058_button_b, 0));
		// Key images key0 to key4 sit on top of the buttons; a press swaps the key image, not the
		// button's.
		for(int i=0;i<keyResouces.length;i++){
			if(i<3){
				items.put(key+i, new DrawableBean(context, 119f, 501f, keyResouces[i], 4));
			}else{
				items.put(key+i, new DrawableBean(context, 119f, 500f, keyResouces[i], 4));
			}
		}
		items = Utils.mapSort(items);
		for(int i=0;i<soundResouces.length;i++){
			context.loadSound(soundResouces[i]);
		}
	}
	@Override
	public void start() {
		addProperty("level045_knife_toolbar_hd");
	}
	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		for(int i=0;i<soundResouces.length;i++){
			context.removeSound(soundResouces[i]);
		}
	}
	//开门动画用到的变量
int moveWidth;
	Handler handler=new Handler();
	/**
	 * Each run moves the door left by DOORMOVESTEP and posts itself again; moveWidth counts how
	 * far it has gone, starting at 0.
	 */
	Runnable runnable=new Runnable() {

		@Override
		public void run() {

			if(items==null)
				return;

			// The loop stops once the distance moved passes the door's width, and only then is
			// isVictory set.
			if(moveWidth<=doorRect_left.width()){
				items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth+=Global.DOORMOVESTEP;
			}else{
				isVictory=true;
			}
		}
	};
	@Override
	public void openTheDoor() {
		this.setOpen(true);
		items.put(arrow_next, new DrawableBean(context, 283f, 342f, R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);


		// The list is static and shared by all instances, so clearing it here keeps a later play
		// of this level from starting with old presses.
		buttonRecordList.clear();

	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock){
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN: {
				// The loop stops at the first button hit, so one touch records at most one press.
				for(int i=0;i<keyResouces.length&&!isVictory;i++){
					DrawableBean drawableBean = items.get(button+i);
					if(Utils.isContainPoint(drawableBean, event.getX(), event.getY())){
						context.playSound(soundResouces[i]);
						selectedKey = key+i;
						DrawableBean bgDrawableBean = items.get(selectedKey);
						//save original image
						preBitmap = bgDrawableBean.getImage();
						// A fresh bitmap of the pressed image is loaded for each press; ACTION_UP
						// recycles it.
						DrawableBean myDrawableBean = new DrawableBean(context, keyDownResouces[i], 0);
						bgDrawableBean.setImage(myDrawableBean.getImage());
						invalidate();

						//keep a record
						buttonRecordList.add(i);

						// The press is checked right after it is recorded, so the winning note
						// opens the door on the touch itself.
						checkVictory();

						break;
					}
				}
				if(isVictory&&Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
					context.playSound("victory");
					super.victory();
				}
				// Returning true here lets this view receive the ACTION_UP that restores the key.
				return true;
			}
			case MotionEvent.ACTION_UP:{
				if(preBitmap!=null||selectedKey!=null){
					DrawableBean drawableBean = items.get(selectedKey);
					// The pressed bitmap is recycled and the saved normal image is put back.
					drawableBean.getImage().recycle();
					drawableBean.setImage(preBitmap);
					preBitmap = null;
					selectedKey = null;
					items = Utils.mapSort(items);
					invalidate();
				}
				
			}
		}
		return super.onTouchEvent(event);
	}
	private void checkVictory(){
		boolean isSuccess = true;
		//验证集合不能大于原集合大小
		if(Level58.buttonRecordList.size()>victory.length){
			// Presses arrive one at a time, so dropping the oldest keeps a sliding window of 13; a
			// wrong note never needs a reset, it just moves out of the window.
			Level58.buttonRecordList.remove(0);
		}
		// A shorter list that matches so far still leaves isSuccess true; the size check below is
		// what needs all 13.
		for(int i=0;i<Level58.buttonRecordList.size();i++){
			if(Level58.buttonRecordList.get(i)!=victory[i]){
				isSuccess = false;
				break;
			}
		}
		// Example: after 14 presses the first is dropped, and the door opens only if the remaining
		// 13 equal the tune in order.
		if(isSuccess&&Level58.buttonRecordList.size()==victory.length){
			openTheDoor();
		}
	}
}
