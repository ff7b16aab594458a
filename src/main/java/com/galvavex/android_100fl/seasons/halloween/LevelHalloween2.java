/*
 * Runs a chain of puzzle steps from one touch handler: take the hammer, break the glass with it,
 * take the exposed pipe, fit it to the tap, turn the tap so water rises and lifts an apple, then
 * tap the apple to open the door. Each ACTION_DOWN walks through every puzzle check in turn. The
 * flags isGlassBreak, waterOk and isFinish gate these checks, so each step unlocks the next. The
 * water rise runs on a worker thread. The door slide is a Runnable reposted on the Handler until
 * it sets isVictory, after which only the next arrow responds.
 */
package com.galvavex.android_100fl.seasons.halloween;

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

public class LevelHalloween2 extends LevelView {

	private final String screenBackground="screenBackground";
	private final String arrow_next="arrow_next";
	
	private final String PRO_HAMMER="level013_toolbar_hammer_hd";
	private final String PRO_PIPE="levels002_pipe";
	
	private final String str_sound_break="e_glass_break";
	private final String str_sound_water="e_water";
	
	private final String pipe="pipe";
	private final String pipe_extend="pipe_extend";
	private final String glass="glass";
	private final String tub="tub";
	private final String tub_shade="shade";
	private final String hammer="hammer";
	private final String tap="tap";
	private final String water="water";
	private final String apple="apple";	
	/**
	 * Set only by the door-slide Runnable once the door has moved its full width; it switches
	 * touch handling from the puzzle checks to the next arrow.
	 */
	private boolean isVictory=false;
	private boolean isGlassBreak=false;
	/**
	 * Set by WaterThread only after the rise has finished, so the apple cannot be collected
	 * mid-animation and the tap cannot start the water again.
	 */
	private boolean isFinish=false;
	
	public LevelHalloween2(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context,0,0,R.drawable.levels002_bg,0));
		DrawableBean door_left = new DrawableBean(context,120,218,R.drawable.levels002_door,2);
		
		items.put("door_left", door_left);

		// Left door bounds taken from its bitmap size; the slide Runnable uses their width as the
		// distance the door travels.
		doorRect_left = new Rect();
		doorRect_left.left = (int) door_left.getX();
		doorRect_left.top = (int) door_left.getY();
		doorRect_left.right = (int) door_left.getX()
				+ door_left.getImage().getWidth();
		doorRect_left.bottom = (int) door_left.getY()
				+ door_left.getImage().getHeight();
		items.put(pipe,new DrawableBean(context,17,299,R.drawable.levels002_pipe,3));
		items.put(glass,new DrawableBean(context,17,303,R.drawable.levels002_glass_0,4));
		items.put(tub,new DrawableBean(context,80,512,R.drawable.levels002_tub,7));
		items.put(tub_shade,new DrawableBean(context,82,512,R.drawable.levels002_tub_shade,4));
		items.put(hammer,new DrawableBean(context,45,610,R.drawable.levels002_hammer,4));
		items.put(tap,new DrawableBean(context,543,319,R.drawable.levels002_tap,4));
		
		items = Utils.mapSort(items);	
		context.loadSound(str_sound_break);
		context.loadSound(str_sound_water);
	}

	@Override
	public void start() {

	}

	@Override
	public void destroy() {
		context.removeSound(str_sound_break);	
		context.removeSound(str_sound_water);	
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock){
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			if(!isVictory){
				// The null check skips this once the hammer entry has been removed on pickup.
				if(items.get(hammer)!=null&&Utils.isContainPoint(items.get(hammer), event.getX(),event.getY())){
					addProperty(PRO_HAMMER);
					items.remove(hammer);
					invalidate();
				}
				
				// This runs before the pipe-attach check below, so the tap that fits the pipe
				// cannot also start the water in the same touch; waterOk keeps a second
				// WaterThread from starting.
				if(!waterOk&&!isFinish&&items.get(pipe_extend)!=null&&Utils.isContainPoint(items.get(tap), event.getX(),event.getY())){
					waterOk=true;
					new WaterThread().start();
				}
				
				
				//Pipe
				if(items.get(pipe)==null&&Utils.isContainPoint(items.get(tap), event.getX(),event.getY())){
					
					// Fitting needs the pipe already taken from the wall and the pipe as the
					// current property; the property is consumed and replaced by the attached-pipe
					// drawable at the tap.
					String pro=getProperty();
					if(pro!=null&&!pro.equals("")&&(pro.equals(PRO_PIPE))){
						removeProperty(PRO_PIPE);
						items.put(pipe_extend, new DrawableBean(context,446,353,R.drawable.levels002_pipe_attached,8));
						items = Utils.mapSort(items);
						invalidate();
					}
				}
				
				// The pipe can only be taken once the glass in front of it is broken.
				if(isGlassBreak&&items.get(pipe)!=null&&Utils.isContainPoint(items.get(pipe), event.getX(),event.getY())){
					addProperty(PRO_PIPE);
					items.remove(pipe);
					invalidate();
				}				
				
				if(items.get(hammer)==null&&Utils.isContainPoint(items.get(glass), event.getX(), event.getY())){
					String pro=getProperty();
					if(pro!=null&&!pro.equals("")&&(pro.equals(PRO_HAMMER))){
						isGlassBreak=true;
						context.playSound(str_sound_break);
						// The broken image is loaded into a throwaway bean and its bitmap moved
						// into the existing glass bean; the old bitmap is recycled only after the
						// swap, so the glass bean is not left holding it.
						DrawableBean glass_img=items.get(glass);
						DrawableBean glass_break=new DrawableBean(context,R.drawable.levels002_glass_1,0);
						Bitmap blackBg=glass_img.getImage();
						glass_img.setImage(glass_break.getImage());
						blackBg.recycle();
						invalidate();
					}
				}
				// Only possible after WaterThread has lifted the apple and set isFinish.
				if(isFinish&&items.get(apple)!=null&&Utils.isContainPoint(items.get(apple), event.getX(), event.getY())){
					items.remove(apple);
					postInvalidate();
					openTheDoor();
				}
			}
			if(isVictory&&Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
				context.playSound("victory");
				super.victory();
			}			
			break;
		}
		}
		return true;
	}
	Handler handler = new Handler();
	int moveWidth = 0;

	/**
	 * Each tick shifts the left door by DOORMOVESTEP and reposts itself after THREADSLEEPTIME;
	 * once moveWidth exceeds the door width it stops and sets isVictory. For example, a 100 px
	 * door with a step of 10 moves eleven times, at moveWidth 0 through 100, before the else
	 * branch runs.
	 */
	Runnable runnable=new Runnable(){
		@Override
		public void run() {
			if(items!=null){
				if(moveWidth<= doorRect_left.width()){
					items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth+=Global.DOORMOVESTEP;
				}else{
					isVictory=true;
				}
			}
		}
		
	};
	
	@Override
	public void openTheDoor(){
		setOpen(true);
		items.put(arrow_next, new DrawableBean(context,283,342,R.drawable.level001_button_next_hd,1));
		items = Utils.mapSort(items);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}
		
	
	
	/**
	 * Insertion and re-sorting of the water and apple beans are posted to the handler's thread,
	 * while this worker only changes their y positions afterwards.
	 */
	class WaterThread extends Thread{
		public void run(){
			context.playSound(str_sound_water);
			final DrawableBean _p=new DrawableBean(context,115,603,R.drawable.levels002_water,5);
			final DrawableBean _a=new DrawableBean(context,289,619,R.drawable.levels002_apple,6);
			handler.post(new Runnable(){
				@Override
				public void run() {
					items.put(water, _p);
					items.put(apple, _a);
					items = Utils.mapSort(items);
					invalidate();
				}
			});
			
			// Start heights are the layout y values scaled by zoomRateRes*0.75; both beans rise by
			// the same offset _cur.
			float _water=603*Global.zoomRateRes*0.75f;
			float _apple=619*Global.zoomRateRes*0.75f;
			
			// The rise is 69 units in steps of 0.75 units on the same scale, so about 92 steps of
			// 30 ms, roughly 2.8 s; the last step is clamped to land exactly on _total.
			float _step=Global.zoomRateRes*0.75f*0.75f;
			float _cur=0;
			float _total=69*Global.zoomRateRes*0.75f;
			while(_cur<_total){
				_cur+=_step;
				if(_cur>_total)_cur=_total;
				_p.setY(_water-_cur);
				_a.setY(_apple-_cur);
				postInvalidate();
				
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isFinish=true;
		}
	}

	/**
	 * Set by the first tap on the tap after the pipe is fitted and never cleared, so the water
	 * runs only once.
	 */
	private boolean waterOk=false;
}
