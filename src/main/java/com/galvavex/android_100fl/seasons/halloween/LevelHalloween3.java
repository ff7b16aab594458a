/*
 * Runs a pumpkin-and-bag puzzle. A button swings a bag down and back on a rope, and the knife
 * taken from the scene lets a horizontal swipe cut the rope. The bag must then fall while the
 * accelerometer-steered pumpkin sits near its right-hand limit. Timed steps are Runnables reposted
 * on one Handler that share ropeCut, fall, alpha and isSuccessFlag, while UpdateThread moves the
 * pumpkin every 20 ms from sensor readings until update is cleared. The button's tag acts as the
 * lock: it is 1 from a press until the bag swings back or a missed drop is reset. A catch opens
 * the door panels and enables the next arrow; a miss fades the bag and restarts the round.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class LevelHalloween3 extends LevelView {
	private static final String screenBackground="screenBackground";
	public static final String str_arrow_next="arrow_next";
	private static final String dbButton="btn";
	private static final String dbPunk="punk";
	private static final String dbKnief="knief";
	private static final String dbBag="bag";
	private static final String dbRope="rope";
	private static final String dbDoorLeft="doorLeft";
	private static final String dbDoorRight="doorRight";
	
	private String soundCut="e_strike";
	private String soundKnock="knock";
	private boolean isSuccessFlag=false;
	private Bitmap btn0;
	private Bitmap btn1;
	private UpdateThread updateThread;
	private SensorManager mSensorManager;
	/**
	 * Layout positions indexed by the constructor and UpdateThread; spriteX[5] is the pumpkin's
	 * right-hand travel limit.
	 */
	private float[] spriteX={30,41,125,320,535,486,565};
	private float[] spriteY={29,220,374,504,590,-268};
	int nowHeigth;
	int nowWidth;
	float startX;
	float startY;
	/**
	 * Minimum horizontal drag for a rope cut, set in start() to twice the system touch slop.
	 */
	private int slop=0;
	
	Handler handler = new Handler();
	private boolean ropeCut=false;
	int moveWidth = 0;
	float moveStep=8;
	/**
	 * Opens the door after a catch: each tick adds 2 to moveWidth and moves the panels 2 px apart
	 * until moveWidth passes doorWidth. A 200 px door image gives doorWidth 100, so 50 ticks move
	 * each panel 100 px. When done it clears context.isLock and ends UpdateThread, which freezes
	 * the pumpkin.
	 */
	Runnable runnableColse=new Runnable(){
		@Override
		public void run() {
			if(items!=null){
			moveWidth+=2;
			if(moveWidth<=doorWidth){
				isSuccessFlag=true;
				items.get(dbDoorLeft).setMoveDistance(-2, 0);
				items.get(dbDoorRight).setMoveDistance(2, 0);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}else{
				context.isLock=false;
				update=false;
			}
			}
		}
		
	};
	/**
	 * Lowest point of the swing and the resting height the bag returns to, converted from iOS
	 * units.
	 */
	float bagYLimit=Utils.convertiOSUnit2CurrentDeviceUnit(300,Global.zoomRate);
	float bagOriY=Utils.convertiOSUnit2CurrentDeviceUnit(29,Global.zoomRate);
	private Rect ropeRect;
	boolean fall=true;
	int moveDis=0;
	/**
	 * While fall is true, this moves bag and rope down by moveStep per tick until the bag passes
	 * bagYLimit. It then moves them up until the bag is above bagOriY and clears the button tag so
	 * another press is accepted. It stops reposting once ropeCut is set, leaving the bag where it
	 * is for runnableBagFall.
	 */
	Runnable runnableBagMove=new Runnable(){
		@Override
		public void run() {
			
			if(items!=null&&!ropeCut){
				float bagY=items.get(dbBag).getY();
				float ropeY=items.get(dbRope).getY();
				if(bagY<=bagYLimit&&fall){
					items.get(dbBag).setY(moveStep+bagY);
					items.get(dbRope).setY(moveStep+ropeY);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{
					fall=false;
					if(bagY>=bagOriY){
						items.get(dbBag).setY(bagY-moveStep);
						items.get(dbRope).setY(ropeY-moveStep);
						handler.postDelayed(this, Global.THREADSLEEPTIME);
					}else{
						items.get(dbButton).setTag(0);
						fall=true;						
					}
				}
			}
		}
		
	};
	/**
	 * bagYLimitGround is where a fall ends; the other two are the catch thresholds read by
	 * judgeBagInPumk.
	 */
	float bagYLimitGround=Utils.convertiOSUnit2CurrentDeviceUnit(520,Global.zoomRate);
	float pumkXCorrent=Utils.convertiOSUnit2CurrentDeviceUnit(470,Global.zoomRate);
	float bagYCorrent=Utils.convertiOSUnit2CurrentDeviceUnit(490,Global.zoomRate);
	
	/**
	 * Drops the bag by moveStep per tick and tests for a catch on each step until it reaches the
	 * ground; isSuccessFlag makes openTheDoor run only once. At the ground a miss starts the fade
	 * and a catch hides the bag; the knock sound plays in both cases.
	 */
	Runnable runnableBagFall=new Runnable(){
		@Override
		public void run() {
			float bagY=items.get(dbBag).getY();
			float pumkX=items.get(dbPunk).getX();
			if(bagY<=bagYLimitGround){
				items.get(dbBag).setY(moveStep+bagY);
				if(!isSuccessFlag&&judgeBagInPumk(pumkX, bagY)){
					isSuccessFlag=true;
					openTheDoor();
				}
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}else{
				if(!isSuccessFlag){
					handler.post(runnableAlpha);
				}else{				
					items.get(dbBag).setVisiable(false);
				}
				context.playSound(soundKnock);
			}
		}
		
	};
	
	/**
	 * Lowers the bag's alpha by 10 every 50 ms, from 255 down to 5 in 25 steps. It then puts the
	 * bag back at its original height and resets ropeCut, fall and the button tag so the round can
	 * be replayed.
	 */
	Runnable runnableAlpha=new Runnable(){
		@Override
		public void run() {
			if(items!=null){
				if(alpha>11){
					alpha=alpha-10;
					handler.postDelayed(this, 50);
				}else{
					items.get(dbBag).setY(items.get(dbBag).getOriginalY());
					items.get(dbButton).setTag(0);
					ropeCut=false;
					fall=true;
					alpha=255;
				}
			}
		}
		
	};
	
	/**
	 * Restores the unpressed button image 100 ms after a press.
	 */
	Runnable runnableChangeBtn=new Runnable(){
		@Override
		public void run() {
			items.get(dbButton).setImage(btn0);
		}
		
	};
	private int alpha=255;
	boolean update=true;
	Paint paint=new Paint();
	Paint paintAlpha=new Paint();
	private Rect doorRect;
	private int doorWidth;
	public LevelHalloween3(Main context) {
		super(context);
		
		paintAlpha.setAntiAlias(true);
		
		btn0=Utils.getBitmapFromResource(context, R.drawable.level_s003_btn_0);
		btn1=Utils.getBitmapFromResource(context, R.drawable.level_s003_btn_1);
		items.put(screenBackground, new DrawableBean(context, 0,0, R.drawable.level_s003_bg,0));
		items.put(str_arrow_next, new DrawableBean(context,283,345,R.drawable.level001_button_next_hd,1));
		DrawableBean dbDoor=new DrawableBean(context, 125,218,R.drawable.level_s004_door,10);
		// dbDoor is only measured, not added to items: its frame becomes the clip for the sliding
		// panels, and half its width is the opening distance.
		doorWidth=(int) (dbDoor.getImage().getWidth()/2);
		
		doorRect=new Rect();
		doorRect.left=(int) dbDoor.getX();
		doorRect.top=(int) dbDoor.getY();
		doorRect.right=(int) (dbDoor.getX()+dbDoor.getImage().getWidth());
		doorRect.bottom=(int) (dbDoor.getY()+dbDoor.getImage().getHeight());
		items.put(dbDoorLeft, new DrawableBean(context, spriteX[2],spriteY[1],R.drawable.level_s003_door_l,10));
		items.put(dbDoorRight, new DrawableBean(context, spriteX[3],spriteY[1],R.drawable.level_s003_door_r,10));
		// The button bean is built without a resource; its image is set to btn0 here and swapped
		// to btn1 while pressed.
		items.put(dbButton, new DrawableBean(context, spriteX[0],spriteY[2],15));
		items.get(dbButton).setImage(btn0);
		items.put(dbPunk, new DrawableBean(context, spriteX[0],spriteY[3],R.drawable.level_s003_pumpkin,20));
		items.put(dbKnief, new DrawableBean(context, 0,spriteY[4],R.drawable.level_s003_knife,15));
		items.put(dbRope, new DrawableBean(context, spriteX[6],spriteY[5],R.drawable.level_s003_rope,15));
		items.put(dbBag, new DrawableBean(context, spriteX[4],spriteY[0],R.drawable.level_s003_bag,20));
		
		// items is replaced by the sorted map, and onDraw draws in that map's iteration order.
		items=Utils.mapSort(items);
		// ropeRect spans the bag's width from its starting top to the bottom of the swing. It
		// clips the rope drawing and is also the area where a swipe cuts the rope.
		ropeRect=new Rect();
		
		ropeRect.left=(int) items.get(dbBag).getX();
		ropeRect.right=ropeRect.left+items.get(dbBag).getImage().getWidth();
		ropeRect.top=(int) items.get(dbBag).getY();
		ropeRect.bottom=(int) bagYLimit;		
		
		// The thread runs before any sensor reading arrives, so x stays 0 and the pumpkin stays
		// still until the first event.
		updateThread=new UpdateThread();
		updateThread.start();
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(updateThread,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void start() {
		// The player starts with the hammer property.
		super.addProperty("level013_toolbar_hammer_hd");
		context.loadSound(soundCut);
		context.loadSound(soundKnock);
		ViewConfiguration vf = ViewConfiguration.get(context);
		slop = vf.getScaledTouchSlop() * 2;
	}

	@Override
	public void destroy() {
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level059_toolbar_torch");
		context.removeSound(soundCut);
		context.removeSound(soundKnock);
		// Removes every Runnable still queued on handler; clearing update lets UpdateThread's loop
		// end after its current sleep.
		handler.removeCallbacksAndMessages(null);
		paint=null;
		// Cancel the update thread
		update=false;
		mSensorManager.unregisterListener(updateThread);
	}
	
	
	class UpdateThread extends Thread implements SensorEventListener {
		float x = 0;
		/**
		 * Right-hand limit for the pumpkin's x, taken from spriteX[5] after conversion.
		 */
		int position=(int) Utils.convertiOSUnit2CurrentDeviceUnit(spriteX[5],Global.zoomRate);

		public void run() {
			while (update) {
				if(items!=null){
					// The latest tilt value is added every 20 ms and the result clamped to
					// 0..position, so a stronger tilt moves the pumpkin faster.
					items.get(dbPunk).setX((int) Math.max(0,	Math.min(items.get(dbPunk).getX() +x, position)));					
				}
				postInvalidate();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Picks the accelerometer axis by the screen orientation flag and negates it to get
			// the pumpkin's horizontal change per tick.
			if (Global.SCREENRATATION != 0) {
				x = -event.values[1];

			} else {
				x = -event.values[0];
			}

		}

	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String,DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,DrawableBean> entry=iter.next();
				DrawableBean val=entry.getValue();
				if(val!=null&&val.getImage()!=null){
				String key=entry.getKey();
				if (val.visiable) {
					// After a catch, the sliding panels are clipped to the door frame, so the
					// parts moved past its edges are not drawn.
					if(isSuccessFlag&&(key.equalsIgnoreCase(dbDoorLeft)||key.equalsIgnoreCase(dbDoorRight))){
		
						canvas.save();
						canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getMatrix(), paint);
						canvas.restore();
					}else if(key.equalsIgnoreCase(dbRope)){
						
						// The rope is clipped to ropeRect, so only the part between the bag's
						// starting top and the swing bottom shows.
						canvas.save();
						canvas.clipRect(ropeRect.left, ropeRect.top, ropeRect.right, ropeRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						canvas.restore();
					}else if(key.equalsIgnoreCase(dbBag)){
						// The bag has its own paint so the fade alpha changes only the bag.
						paintAlpha.setAlpha(alpha);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paintAlpha);
					}else{
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
				}
				}
				}
			}
		}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		float currentY = event.getY();
		if(!context.isLock){
	    switch(event.getAction()) {
	        case MotionEvent.ACTION_MOVE:
	            int dX = (int)Math.abs(currentX - startX);
	            // A cut needs a horizontal drag of at least slop from the touch-down point, the
	            // button pressed (tag 1), the knife as current property and the rope not yet cut.
	            if (dX >= slop && items.get(dbButton).getTag()==1
	            		&&super.getProperty()=="level045_knife_toolbar_hd"&&!ropeCut) {      	
	            	if (ropeRect.contains((int)event.getX(), (int)event.getY())) {    
	            		context.playSound(soundCut);
	            		ropeCut=true;
	            		// The rope returns to its starting height while the bag falls from
	            		// wherever the swing left it.
	            		items.get(dbRope).setY(items.get(dbRope).getOriginalY());
	            		handler.postDelayed(runnableBagFall, 20);		            		
	            	}
	            } 
	           
	            break;
	        case MotionEvent.ACTION_DOWN:
	        	startX = currentX;
	            startY = currentY;
	            
	            // Touch-down checks run in the order arrow, knife, button, and each match breaks,
	            // so one tap triggers at most one of them.
	            if(isSuccessFlag&&Utils.isContainPoint(items.get(str_arrow_next), event.getX(),event.getY())){// next click
					context.playSound("victory");
					super.victory();
					break;
				}
	            if (Utils.isContainPoint(items.get(dbKnief), event.getX(),event.getY())) {      	
	            	
	            	items.remove(dbKnief);		            	
	            	super.addProperty("level045_knife_toolbar_hd");			            	
	            	break;
	            }
	            // Tag 0 means idle; setting it to 1 blocks further presses until the swing returns
	            // or a missed fall is reset.
	            if(Utils.isContainPoint(items.get(dbButton), event.getX(),event.getY())&&items.get(dbButton).getTag()==0){
					items.get(dbButton).setTag(1);
					items.get(dbButton).setImage(btn1);
					handler.postDelayed(runnableChangeBtn, 100);
					handler.postDelayed(runnableBagMove, 100);
					break;
				}
	            
	    }
		}
	    return true; 
	}
	
	/**
	 * A catch needs the pumpkin's x past 470 and the bag below 490, both in iOS units before
	 * conversion; with the pumpkin capped at 486, it must sit in the last 16 units of its travel.
	 */
	public boolean judgeBagInPumk(float pumkX,float bagY){
		return pumkX>pumkXCorrent&&bagY>bagYCorrent;
	}


	@Override
	public void openTheDoor() {
		setOpen(true);
		handler.post(runnableColse);
	}
	
	
	
}
