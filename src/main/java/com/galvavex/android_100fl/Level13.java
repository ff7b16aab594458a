/*
 * Runs a level where a hammer drops once the accelerometer shows the device turned face down, is
 * picked up by a tap, and is then used to break a brick wall. The sensor listener, registered in
 * the constructor and removed in destroy, swaps hammer_up for hammer_down. A tap on the fallen
 * hammer stores it as a property. After that, each tap inside rectDoor with that property selected
 * advances the wall image by one crack stage, and after the last stage a tap on the next arrow
 * finishes the level.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

public class Level13 extends LevelView{
	public static final String bg = "bg";
	public static final String hammer_up = "hammer_up";
	public static final String hammer_down = "hammer_down";
	public static final String hammer_pro = "level013_toolbar_hammer_hd";
	public static final String door = "door";
	public static final String arrow_next = "arrow_next";
	private static final String attackSound = "concrete_cracking_level_13_27";

	private boolean isVictory = false;

	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	float z;

	public Level13(Main context) {
		super(context);
		
		paint.setAntiAlias(true);
		
		items.put(arrow_next, new DrawableBean(context, 283f, 345f, R.drawable.level001_button_next_hd, 9));
		
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level013_bg_hd, 0));
		items.put(hammer_up, new DrawableBean(context, 69, 138, R.drawable.level013_hammer_up_hd, 10));
		items.put(door, new DrawableBean(context, 0, 0, R.drawable.level013_brickwall_01_hd, 10));
		items = Utils.mapSort(items);
		
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(lsn, mSensor, SensorManager.SENSOR_DELAY_GAME);

		rectDoor = new Rect();
		// The wall's hit area is scaled by the zoom rate.
		rectDoor.left = (int)(95*Global.zoomRate);
		rectDoor.top = (int)(163*Global.zoomRate);
		rectDoor.right = (int)(385*Global.zoomRate);
		rectDoor.bottom = (int)(429*Global.zoomRate);
		context.loadSound(attackSound);
	}
	
	private Paint paint = new Paint();
	private Rect rectDoor;
	boolean isDown = false;
	SensorEventListener lsn = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {		
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Drop the hammer once the device is turned face down
			if(items!=null&&!context.isLock&&!isVictory&&!isDown){
				z = event.values[2];
				// The z axis reads about -9.8 with the screen facing the floor, so -5 or below
				// accepts a device tilted well past vertical; isDown makes this fire only once.
				if(z <= -5){	
					isDown = true;
					items.remove(hammer_up);
					items.put(hammer_down, new DrawableBean(context, 69, 608, R.drawable.level013_hammer_down_hd, 10));
					invalidate();
				}
			}
		}
	};
	
	/**
	 * Number of the next wall image. It starts at 2 because the wall begins on image 01, and hits
	 * stop once it passes 11, so ten hits break the wall.
	 */
	private int attack = 2;
	private boolean getPro = false;
	long preClickTime = System.currentTimeMillis();
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock)
			return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			break;
		case MotionEvent.ACTION_UP:
			if(!isVictory && attack <= 11){
				DrawableBean hammer = items.get(hammer_down);
				if(hammer != null){
					if(Utils.isContainPoint(hammer, event.getX(), event.getY())){
						items.remove(hammer_down);
						super.addProperty(hammer_pro);
						getPro = true;
						invalidate();
					}
				}else if(getPro){
					String _pro = getProperty();
					DrawableBean doorImage = items.get(door);

					long now = System.currentTimeMillis();
					// A hit needs at least 300 ms since the last accepted hit, a point inside the
					// wall rectangle, and the hammer as the selected property.
					if(now - preClickTime >= 300 && rectDoor.contains((int)event.getX(), (int)event.getY())
									&&_pro!=null&&_pro.equals(hammer_pro)){
						this.preClickTime = now;
					
						context.playSound(attackSound);
						if(attack >= 10){
							// Stage numbers are padded to two digits, so 2 gives
							// level013_brickwall_02_hd and 11 gives level013_brickwall_11_hd.
							doorImage.setImage("level013_brickwall_"+attack+"_hd");
						}else{
							doorImage.setImage("level013_brickwall_0"+attack+"_hd");
						}
						if(attack == 11){
							isVictory = true;
						}
						attack++;
						this.invalidate();
					}
				}
			}
			if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())&&isVictory){
				context.playSound("victory");
				super.victory();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	void start() {
		
	}

	@Override
	void destroy() {

		context.removeSound(attackSound);
		// The listener stays registered for the whole level, so it has to be removed here.
		mSensorManager.unregisterListener(lsn);
	}
}
