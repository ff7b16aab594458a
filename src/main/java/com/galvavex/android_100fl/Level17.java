/*
 * Runs a tilt puzzle level. An accelerometer listener stores a scaled tilt in sensor_x. A
 * background thread started by start() moves the ball by that amount every 30 ms, lights the left
 * or right button while the ball sits at an edge, and advances a step counter on each fresh edge
 * touch. Reaching step 4 shows the next arrow and posts the door runnable, which slides both doors
 * apart and then sets isVictory; after that, a touch released on the arrow calls victory(). The
 * listener is registered in the constructor, and destroy() unregisters it and ends the ball loop.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;

/**
 * 第17关
 */
public class Level17 extends LevelView {
	
	
	public static final String bg = "bg";
	
	public static final String arrow_next = "arrow_next";
	
	public static final String door = "door";
	
	public static final String buttonRight = "buttonRight";
	
	public static final String  buttonLeft = "buttonLeft";
	
	public static final String ball = "ball";
	
	private boolean isVictory = false;
	
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	/**
	 * Tilt applied per ball tick in pixels; the sensor callback writes it and the ball thread
	 * reads it, and a positive value moves the ball left.
	 */
	float sensor_x;
	
	boolean isMoving = false;                                                                                                                                               
	/**
	 * Cleared by destroy() to end the ball thread's loop; volatile so that thread sees the change.
	 */
	volatile boolean isRunning = true;
	
	/**
	 * Progress through the edge sequence: 1 after a touch that starts or breaks the sequence, 2
	 * after two more right touches, 3 after three left touches, and 4 after two more right
	 * touches, when the doors open.
	 */
	int step = 0;
	int pushDownTag = 0;
	
	/**
	 * Touches counted within the current step; set back to 0 whenever the step changes.
	 */
	int count = 0;
	
	/**
	 * Edge latches are set on the tick the ball first reaches an edge and cleared once it leaves,
	 * so resting on an edge counts as one touch.
	 */
	boolean countTagLeft = false;
	boolean countTagRight = false;
	
	public Level17(Main context) {
		super(context);
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level017_bg_hd, 0));
		
		items.put(ball,new DrawableBean(context,220,628,R.drawable.level017_ball_hd,21));
		
		// On and off images for each button; the ball thread copies one of them into the displayed
		// button beans.
		btn_left = new DrawableBean(context,-10,650,R.drawable.level017_button_on_left_hd,20);
		btn_left_off = new DrawableBean(context,-10,650,R.drawable.level017_button_off_left_hd,20);
		
		btn_right = new DrawableBean(context, 579, 650, R.drawable.level017_button_on_hd, 20);
		btn_right_off = new DrawableBean(context, 579, 650, R.drawable.level017_button_off_hd, 20);
		
		// The beans put into items are separate from the on/off templates and start with the off
		// image.
		DrawableBean _btn_left = new DrawableBean(context, -10, 650, 20);
		_btn_left.setImage(btn_left_off.getImage());
		DrawableBean _btn_right = new DrawableBean(context, 579, 650, 20);
		_btn_right.setImage(btn_right_off.getImage());
		items.put(buttonRight, _btn_right);
		items.put(buttonLeft, _btn_left);
		
		DrawableBean doorLeft = new DrawableBean(context, 127, 218, R.drawable.level017_door_left_hd, 10);
		items.put("door_left", doorLeft);
		//初始化门矩形
		doorRect_left = new Rect();
		doorRect_left.left = (int)doorLeft.getX();
		doorRect_left.top = (int)doorLeft.getY();
		doorRect_left.right  = (int)doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int)doorLeft.getY() + doorLeft.getImage().getHeight();		
		
		DrawableBean doorRight = new DrawableBean(context, 320, 218, R.drawable.level017_door_right_hd, 10);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int)doorRight.getX();
		doorRect_right.top =(int) doorRight.getY();
		doorRect_right.right  = (int)doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int)doorRight.getY() + doorRight.getImage().getHeight();

		// The doors keep sliding until they have moved 10 px more than one door's width.
		doorWidth = doorRight.getImage().getWidth() + 10;
		
		// 排序数据
		items = Utils.mapSort(items);
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Readings arrive from construction on, before start() launches the ball thread, and stop
		// in destroy().
		mSensorManager.registerListener(lsn, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		
		// rectLeft is also the lock that onDraw shares with the ball thread when arrow_next is
		// added to items.
		rectRight = new Rect();
		rectRight.left = 444;
		rectRight.top = 489;
		rectRight.right = 484;
		rectRight.bottom = 520;
		
		rectLeft = new Rect();
		rectLeft.left = 0;
		rectLeft.top = 489;
		rectLeft.right = 40;
		rectLeft.bottom = 520;
		
		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the activity is locked, touches are consumed and ignored.
		if (context.isLock) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:				
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			// Victory fires on release over the arrow only after the door runnable has finished
			// and set isVictory.
			if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
				if(this.isVictory){					
					context.playSound("victory");
					super.victory();					
				}
			}
		}
		return true;
	}
	
	
	SensorEventListener lsn = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			if (context.isLock) {
				return;
			}
			if (items == null) {
				return;
			}
			// With a nonzero rotation setting the second axis is read, otherwise the first; for
			// example a raw 2.0 with zoomRateRes 1 gives 3.0 px per tick.
			if (Global.SCREENRATATION != 0) {
				sensor_x = event.values[1] * 1.5f * Global.zoomRateRes;
				
			} else {
				sensor_x = event.values[0] * 1.5f * Global.zoomRateRes;
			}
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	private Rect rectRight,rectLeft;
	
	protected void onDraw(Canvas canvas) {
		// Holds the same lock as the ball thread, so drawing never walks items while arrow_next is
		// being put.
		synchronized (rectLeft) {
			super.onDraw(canvas);
		}		
	}
	
	void start() {
		context.showPropertys("level013_toolbar_hammer_hd");
		context.showPropertys("level016_toolbar_screwdriver_hd");
		context.showPropertys("level016_toolbar_board_hd");
		//这里再开启小球滑动的线程
		new Thread(runnable_ball).start();
	}
	void destroy() {
		// Stops sensor updates and lets the ball loop exit after its current 30 ms sleep.
		mSensorManager.unregisterListener(lsn);
		isRunning = false;
	}
	int moveWidth = 0;
	int doorWidth;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null) {
				// Each run moves each door by DOORMOVESTEP and reschedules itself; once moveWidth
				// passes doorWidth it stops rescheduling and flags the win.
				if(moveWidth <= doorWidth){
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					
					moveWidth += Global.DOORMOVESTEP;
				}else{
					//胜利标志
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};
	
	Runnable runnable_ball = new Runnable(){
		//屏幕边界
		private int screenLeft = (int) (-25 * Global.zoomRate);
		// Edge limits are scaled by zoomRate; the check happens before moving, so the ball can
		// pass a limit by one step.
		private int screenRight = (int) (425 * Global.zoomRate);
		//重力添加的运动物体
		public void run() {
	
			while(isRunning && items !=null){
				DrawableBean _stone = items.get(ball);
						
				//执行重力运动
				if(sensor_x > 0){ //想左边移动
					if(_stone.getX() >= screenLeft)
						_stone.setX(_stone.getX() - sensor_x);
				}else if(sensor_x < 0){
					if(_stone.getX() <= screenRight)
						_stone.setX(_stone.getX() + Math.abs(sensor_x));
				}
				// The right button counts once the ball is within 20 scaled px of the right limit.
				if(_stone.getX() >= screenRight - 20 * Global.zoomRate){
					items.get("buttonRight").setImage(btn_right.getImage());
					if(!isVictory){
						// At step 1 the second fresh touch moves to step 2, and at step 3 the
						// second touch shows the arrow and opens the doors; any other fresh right
						// touch restarts at step 1. Traced from step 0: one right touch gives step
						// 1, then two more give step 2.
						if(step == 1 && countTagRight == false){
							count++;
							countTagRight = true;
							if(count == 2){
								count = 0;
								step = 2;
							}
						}else if(step == 3 && countTagRight == false){
							count++;
							countTagRight = true;
							if(count == 2){
								// Locked on rectLeft so onDraw is not iterating items during this
								// put.
								synchronized (rectLeft) {
									items.put(Level17.arrow_next, new DrawableBean(
											context, 283, 345, R.drawable.level001_button_next_hd, 9));	
								}
								
								count = 0;
								step = 4;
								handler.post(runnable);
							}
						}else if(countTagRight == false){
							count = 0;
							step = 1;
							countTagRight = true;
						}
					}
				}else{
					items.get("buttonRight").setImage(btn_right_off.getImage());
					countTagRight = false;
				}
				// The left edge uses a fixed 5 px limit rather than a scaled one.
				if(_stone.getX() <= 5){
					
					items.get("buttonLeft").setImage(btn_left.getImage());
					if(!isVictory){
						// Three fresh left touches at step 2 reach step 3; a left touch at any
						// other step restarts at step 1.
						if(step == 2 && countTagLeft == false){
							count++;			
							countTagLeft = true;					
							if(count == 3){
								count = 0;
								step = 3;
							}
						}else if( countTagLeft == false){
							count = 0;
							step = 1;				
							countTagLeft = true;	
						}
					}
				}else{
					items.get("buttonLeft").setImage(btn_left_off.getImage());	
					countTagLeft = false;
				}
				//刷新界面
				postInvalidate();
				try {
					// Paces the loop at about 30 ms per tick, so each tick moves the ball by
					// sensor_x.
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}//end while
		}//end run
	};
	
	private DrawableBean btn_right;
	private DrawableBean btn_left;
	private DrawableBean btn_right_off;
	private DrawableBean btn_left_off;
}
