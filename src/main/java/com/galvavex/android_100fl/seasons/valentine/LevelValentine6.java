/*
 * Runs a door puzzle where the player turns the phone screen-down to drop an arrow, taps to take
 * it, taps again to nock it, and taps the bow area to shoot it through two hearts that bob behind
 * the door. The touch handler and the accelerometer listener only change flags and sprite
 * positions. A background thread started by start() moves the hearts and the flying arrow every
 * tick, records hits in the hearts' tags and, once both hearts are hit, slides the door left and
 * then stops. onDraw clips the door and hearts to the door rectangle and draws the flying arrow,
 * which is kept outside the item map, on top.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class LevelValentine6 extends LevelView {
	private final static String arrow_next="arrow_next";
	private final static String str_door="door";
	private final static String PATH="valentine/level_s006/";
	private final String str_arrow="arrow";
	private final String str_arrowSetup="arrowSetup";
	private final String pre_arrow="level_s006_arrow3";
	private final String str_heartLeft="heartLeft";
	private final String str_heartRight="heartRight";
	
	/**
	 * Keeps the animation thread looping; it is cleared by destroy() or once the door has slid its
	 * full width, which also hides the flying arrow and enables the next button.
	 */
	private boolean isRunning;
		
	private DrawableBean arrow_setup;
	/**
	 * The flying arrow is never put in the item map; each shot resets its position and the thread
	 * advances it.
	 */
	private DrawableBean arrow_shoot;
	
	private DrawableBean heart_left;
	private DrawableBean heart_right;
	
	/**
	 * The door and both hearts are clipped to this region, and its top and bottom also bound the
	 * hearts' travel.
	 */
	private Rect doorRect;	
	/**
	 * Tap target for shooting, a square from 360 to 450 on each axis scaled by Global.zoomRate.
	 */
	private Rect setupArrowRect;
	
	private boolean isShoot;
	
	/**
	 * Stays set after a shot, so a tap cannot nock a second arrow; only a miss nocks again.
	 */
	private boolean isSetup;
	//the property about sensor
	private SensorManager mSensorManager = null;    
	private Sensor mSensor = null;
	
	Rect r_arrow;
	Rect r_left;
	float x;
	float y;;
	
	public LevelValentine6(final Main context) {
		super(context);
	
		items.put(arrow_next,new DrawableBean(context,283.f,342.f,R.drawable.level001_button_next_hd,10));
		items.put("bg", new DrawableBean(context,0.f,0.f,PATH+"level_s006_bg.jpg",0));
		items.put(str_door, new DrawableBean(context,121.f,218.f,PATH+"level_s006_door.png",20));
		items.put("front", new DrawableBean(context,111.f,204.f,PATH+"level_s006_door_front.png",30));
		
		arrow_setup=new DrawableBean(context,453.f,478.f,PATH+"level_s006_arrow2.png",30);
		arrow_shoot=new DrawableBean(context,453.f,478.f,PATH+"level_s006_arrow4.png",30);		
		
		heart_left=new DrawableBean(context,180.f,220.f,PATH+"level_s006_heart.png",30);
		heart_left.setTag(0);
		items.put(str_heartLeft, heart_left);
		heart_right=new DrawableBean(context,359.f,220.f,30);
		heart_right.setImage(heart_left.getImage());
		heart_right.setTag(0);
		items.put(str_heartRight, heart_right);
		items.put(str_arrow,new DrawableBean(context,250.f,156.f,PATH+"level_s006_arrow1.png",30));
		
		items=Utils.mapSort(items);
		
		// Starts 3 pixels right of the door image, ends at its right edge, and begins 3 pixels
		// above its top.
		doorRect=new Rect();
		doorRect.left=(int)items.get(str_door).getX()+3;
		doorRect.top=(int)items.get(str_door).getY()-3;
		doorRect.right=doorRect.left+items.get(str_door).getImage().getWidth()-3;
		doorRect.bottom=(int)(items.get(str_door).getY()+items.get(str_door).getImage().getHeight());
		
		setupArrowRect=new Rect((int)(360.0*Global.zoomRate),(int)(360.0*Global.zoomRate),
				(int)(450.0*Global.zoomRate),(int)(450.0*Global.zoomRate));
		context.loadSound("arrow");
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (null != val) {
					if (val != null && val.getImage() != null) {
						String key = entry.getKey();
						// The door and hearts are drawn under the clip, so the hearts only show
						// through the doorway and the door disappears past the left edge as it
						// slides.
						if(key.equals(str_door)||str_heartLeft.equals(key)||str_heartRight.equals(key)){
							canvas.save();
							canvas.clipRect(doorRect);	
							canvas.drawBitmap(val.getImage(),val.getX(), val.getY(),paint);
							canvas.restore();
						}else{
							canvas.drawBitmap(val.getImage(),val.getX(), val.getY(),paint);
						}
						
					}
				}
			}
			// The arrow is drawn after the map so it stays above every item.
			if(isShoot&&isRunning){ //draw arrow shot
				canvas.drawBitmap(arrow_shoot.getImage(),arrow_shoot.getX(), arrow_shoot.getY(),paint);
			}
		}		
	}
	
	/**
	 * Called by a tap while the arrow is held, and by the thread after a miss.
	 */
	private synchronized void setupArrow(){
		items.put(str_arrowSetup, arrow_setup);
		isSetup=true;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// While the context is locked the level ignores input, but the event still reaches the
		// superclass.
		if(!context.isLock){
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				// Nothing can be picked up until the phone flip has dropped the arrow, and nothing
				// after a win.
				if(!isVictory&&isDrop){
					// Picking up the arrow moves it into the held property; the break keeps this
					// same tap from also nocking it.
					if(Utils.isContainPoint(items.get(str_arrow), event.getX(), event.getY())){
						synchronized (paint){
							items.remove(str_arrow);
						}
						addProperty(pre_arrow);
						break;
					}
					// A shot needs a nocked arrow, none already in flight, and a tap inside
					// setupArrowRect; the flying arrow starts at (339.75, 358.5) scaled by zoom.
					if(isSetup&&!isShoot&&setupArrowRect.contains((int)event.getX(), (int)event.getY())){
						context.playSound("arrow");
						synchronized (paint){
							items.remove(str_arrowSetup);
						}						
						arrow_shoot.setX((int)(339.75*Global.zoomRate));
						arrow_shoot.setY((int)(358.5*Global.zoomRate));
						isShoot=true;
					}
					
					// Any later tap while holding the arrow nocks it; isSetup stops this from
					// firing again.
					if(pre_arrow.equals(getProperty())&&!isSetup){
						setupArrow();
					}
				}
				break;
			case MotionEvent.ACTION_UP :
				break;
		}
		//only a press or a release can hit the next button
		if((event.getAction()==MotionEvent.ACTION_DOWN||event.getAction()==MotionEvent.ACTION_UP)
				&&!isRunning&&!isOpen&&Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
			isOpen=true;
			context.playSound("victory");
			super.victory();
		}
		postInvalidate();
		}
		return super.onTouchEvent(event);
	}
	
	
	
	private boolean isVictory;
	private boolean isDrop;
	private boolean isOpen;
	
	Handler handler=new Handler();	
		Runnable runnable=new Runnable(){
			int moveWidth;
			boolean isCross=false;
			@Override
			public void run() {
				while(isRunning&&items!=null){					
					// At a zoom of 1 the arrow starts at x 339 and loses 6.5 each tick before int
					// truncation, so it passes x -250 after about ninety ticks.
					if(isShoot){
						arrow_shoot.setX((int)(arrow_shoot.getX()-6.5*Global.zoomRate));
						arrow_shoot.setY((int)(arrow_shoot.getY()-4.5*Global.zoomRate));
					}
					if(!isVictory){
						// The two hearts move at different speeds, so their up-and-down cycles
						// drift apart.
						runHeart(heart_left,(int)(4.5*Global.zoomRate));
						runHeart(heart_right,(int)(2.5*Global.zoomRate));
						// isCross latches: once both hearts are marked hit it stays true for the
						// rest of the run.
						if(checkCross()){
							isCross=true;
						}
						if(isShoot){
							// When the arrow leaves the screen, two hits win; otherwise a new
							// arrow is nocked and each hit heart drops its +2, so it resumes its
							// old direction.
							if(arrow_shoot.getX()<-250){
								if(isCross){
									isVictory=true;
								}else{
									isShoot=false;
									setupArrow();
									if(heart_left.getTag()>=2){
										heart_left.setTag(heart_left.getTag()-2);
									}
									if(heart_right.getTag()>=2){
										heart_right.setTag(heart_right.getTag()-2);
									}
								}
							}
						}
					}else{
						// The door and hearts step left each tick until the total distance exceeds
						// the door rectangle's width, then the loop ends.
						setOpen(true);
						moveWidth+=Global.DOORMOVESTEP;
						if (items != null) {
							items.get(str_door).setX(items.get(str_door).getX()
									- Global.DOORMOVESTEP);
						}
						heart_left.setX(heart_left.getX()-Global.DOORMOVESTEP);
						heart_right.setX(heart_right.getX()-Global.DOORMOVESTEP);
						if(moveWidth>doorRect.right-doorRect.left){
							isRunning=false;
						}
					}
					postInvalidate();
					try {
						Thread.sleep(Global.THREADSLEEPTIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
	};
			
	/**
	 * Tag 0 moves a heart down until it passes doorRect.bottom minus its height, and tag 1 moves
	 * it up until it passes doorRect.top. Tags of 2 or more match neither branch, so a hit heart
	 * freezes.
	 */
	private void runHeart(DrawableBean heart,int speed){
		if(heart.getTag()==0){
			if(heart.getY()>doorRect.bottom-heart.getImage().getHeight()){
				heart.setTag(1);
			}else{
				heart.setY(heart.getY()+speed);
			}
		}else if(heart.getTag()==1){
			if(heart.getY()<doorRect.top){
				heart.setTag(0);
			}else{
				heart.setY(heart.getY()-speed);
			}
		}
	}
	
	//check cross and tag: >=2 crossed
	private boolean checkCross(){
		// A 15-pixel square at the arrow's corner is tested against a 35-pixel square set 20
		// pixels into each heart, all scaled by zoom; at a zoom of 1 a heart at x 180 can be hit
		// from x 200 to 235.
		r_arrow=new Rect();
		r_arrow.left=(int)arrow_shoot.getX();
		r_arrow.top=(int)arrow_shoot.getY();
		r_arrow.right=(int)(r_arrow.left+15.f*Global.zoomRate);
		r_arrow.bottom=(int)(r_arrow.top+15.f*Global.zoomRate);
		paint.setColor(Color.WHITE);
		
		r_left=new Rect();	
		r_left.left=(int)(heart_left.getX()+20.f*Global.zoomRate);
		r_left.top=(int)(heart_left.getY()+20.f*Global.zoomRate);
		r_left.right=(int)(r_left.left+35.f*Global.zoomRate);
		r_left.bottom=(int)(r_left.top+35.f*Global.zoomRate);
		Rect r_right=new Rect();	
		r_right.left=(int)(heart_right.getX()+20.f*Global.zoomRate);
		r_right.top=(int)(heart_right.getY()+20.f*Global.zoomRate);
		r_right.right=(int)(r_right.left+35.f*Global.zoomRate);
		r_right.bottom=(int)(r_right.top+35.f*Global.zoomRate);
		// Adding 2 marks a hit and keeps tag%2 as the heart's direction; the guard stops a heart
		// from being counted twice.
		if(heart_left.getTag()<2){
			if(Rect.intersects(r_left, r_arrow)){
				heart_left.setTag(heart_left.getTag()+2);
			}
		}
		if(heart_right.getTag()<2){
			if(Rect.intersects(r_right, r_arrow)){
				heart_right.setTag(heart_right.getTag()+2);
			};
		}
		return heart_right.getTag()>=2&&heart_left.getTag()>=2;
	}
	
	SensorEventListener lsn=new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }
		@Override
		public void onSensorChanged(SensorEvent event) {
			// The accelerometer's z axis is negative when the screen faces down, so at -1 or below
			// the arrow falls 350 scaled pixels once and the listener unregisters itself.
			float z=event.values[2];
			if(!isDrop&&z<=-1){
				if(items!=null){
					items.get(str_arrow).setY(items.get(str_arrow).getY()+350.0f*Global.zoomRate);
					isDrop=true;
					postInvalidate();
					mSensorManager.unregisterListener(this);
				}
			}
		}
	};
	
	@Override
	public void start() {
		// isRunning must be set before the thread starts, or its loop exits at once.
		isRunning=true;
		new Thread(runnable).start();	
		//init the phone's shake sensor
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(lsn, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	
	@Override
	public void destroy() {
		// The manager is null if start() never ran.
		if(mSensorManager!=null){
        mSensorManager.unregisterListener(lsn);
		}
        // Releases the held arrow and its sound, and stops the thread at its next loop check.
        removeProperty(pre_arrow);
        context.removeSound("arrow");
        isRunning=false;
	}
	

	@Override
	public void openTheDoor() {
		// Forces the win path: the running thread sees isVictory and slides the door open.
		setOpen(true);
		isVictory=true;
	}

}
