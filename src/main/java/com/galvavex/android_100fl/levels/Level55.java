/*
 * Runs a tilt puzzle level in which the accelerometer slides two pattern layers in opposite
 * directions until both line up with a fixed target, which opens the door. The sensor callback
 * only stores scaled tilt values in sensor_x and sensor_y. A background thread started by start()
 * reads them every 30 ms, moves and clamps pattern1 and pattern3, and calls openTheDoor once both
 * sit inside the match window. openTheDoor snaps the patterns into place, adds the next arrow and
 * posts runnableRight, which slides the door layers left and then sets isVictory. Only after that
 * does an ACTION_UP on the arrow finish the level.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import com.galvavex.android_100fl.TextBean;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level55 extends LevelView {

	public static final String bg = "bg";
	public static final String arrow_next = "arrow_next";
	
	/**
	 * Each moving pattern is clamped to a square of half-width moveLimit around the target
	 * (pattern_x, pattern_y), so it can drift at most 500 units from alignment on either axis.
	 */
	private static float moveLimit = 500;
	private static float pattern_x = 96* Global.zoomRate;
	private static float pattern_y = 165.75f* Global.zoomRate;
	private static final float pattern_limit_left = pattern_x - moveLimit;  
	private static final float pattern_limit_top = pattern_y - moveLimit;  
	private static final float pattern_limit_right = pattern_x + moveLimit;  
	private static final float pattern_limit_bottom = pattern_y + moveLimit;  

	/**
	 * Written by the sensor callback and read by the pattern thread, which copies them once per
	 * tick.
	 */
	private float sensor_x; 
	private float sensor_y; 
	
	private boolean isVictory = false;
	/**
	 * Volatile so the pattern thread sees the false written by openTheDoor or destroy and leaves
	 * its loop.
	 */
	private volatile boolean isRunning = true;
	private DrawableBean pattern1;
	private DrawableBean pattern2;
	private DrawableBean pattern3;

	private DrawableBean door;
	/**
	 * The door image's bounds; every item except the background is clipped to this rectangle in
	 * onDraw, so patterns outside the door stay hidden.
	 */
	private Rect doorRect;
	private int doorWidth;
	
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	private Paint paint = new Paint();
	
	public Level55(Main context) {
		super(context);
		
		paint.setAntiAlias(true);
		
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level055_bg_hd, 0));
		items.put("door_bg", new DrawableBean(context, 128, 221, R.drawable.level055_door_hd, 9));
		
		// pattern1 and pattern3 start offset by moveLimit in opposite diagonal directions, so the
		// player must tilt to bring both back toward the centre.
		pattern1 = new DrawableBean(context, 128-moveLimit, 221-moveLimit, R.drawable.level055_pattern_1_hd, 20);
		pattern2 = new DrawableBean(context, 128, 221, R.drawable.level055_pattern_2_hd, 10);
		pattern3 = new DrawableBean(context, 128+moveLimit, 221+moveLimit, R.drawable.level055_pattern_3_hd, 20);
		
		items.put("pattern2", pattern2);
		items.put("pattern1", pattern1);
		items.put("pattern3", pattern3);
		// items is replaced by the result of Utils.mapSort, and onDraw draws entries in that map's
		// iteration order.
		items = Utils.mapSort(items);
		
		door = new DrawableBean(context, 128, 221, R.drawable.level055_door_1_hd, 20);
		doorRect = new Rect();
		doorRect.left = (int)door.getX();
		doorRect.top = (int)door.getY();
		doorRect.right = (int)door.getX() + door.getImage().getWidth();
		doorRect.bottom = (int)door.getY() + door.getImage().getHeight();
		// The slide in runnableRight stops only after the moved distance exceeds this width, so
		// the layers move 10 units beyond the door's own width.
		doorWidth = door.getImage().getWidth() + 10;
		
		//获取重力Sensor实例
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE); 
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); 
        //注册listener，第三个参数是采样频率
        mSensorManager.registerListener(sensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				// The arrow is added in openTheDoor, but taps are ignored until runnableRight has
				// finished sliding and set isVictory.
				if(isVictory){
					DrawableBean arrow = items.get(arrow_next);
					if(Utils.isContainPoint(arrow, event.getX(), event.getY())){
						context.playSound("victory");
						super.victory();
					}
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			// openTheDoor swaps items on the pattern thread under the same pattern2 lock, so
			// drawing never iterates a map while it is being replaced.
			synchronized (pattern2) {
				Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, DrawableBean> entry 
						= iter.next();
					DrawableBean val = entry.getValue();
					if (val == null || val.getImage() == null) {
						continue;
					}
					// Non-background items are drawn inside a save/clip/restore block so the clip
					// to doorRect does not leak into later draws.
					if(!entry.getKey().equalsIgnoreCase(bg)){
						canvas.save(Canvas.MATRIX_SAVE_FLAG);
						canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
						if(val instanceof TextBean){
							canvas.drawText(((TextBean)val).getText(), val.getX(), val.getY(), paint);
						}else{
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						}
						canvas.restore();
					}else{
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
				}
			}
		}
	}

	@Override
	public void openTheDoor() {
		// Called from the pattern thread; clearing isRunning ends the movement loop after its
		// current pass, and the patterns are snapped exactly onto the target so the slide starts
		// from an aligned image.
		setOpen(true);
		isRunning=false;
		pattern1.setX(pattern_x);
		pattern1.setY(pattern_y);
		pattern3.setX(pattern_x);
		pattern3.setY(pattern_y);
		synchronized (pattern2) {
			items.put("arrow_next", new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 8));
			items = Utils.mapSort(items);
		}
		// Handler was created with the view, so runnableRight runs on that handler's looper rather
		// than on the pattern thread.
		handler.postDelayed(runnableRight, 200);
	}
	
    SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// When the screen is rotated, the device axes are swapped and one is negated so tilt
			// still maps to on-screen directions; in both cases the reading is scaled by 1.6, so a
			// raw 1.25 becomes 2.0.
			if(Global.SCREENRATATION != 0){
				sensor_x = event.values[1]*1.6f;
				sensor_y = -event.values[0]*1.6f;
			}else{
				sensor_x = event.values[0]*1.6f;
				sensor_y = event.values[1]*1.6f;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
    	
    };
	
    Runnable runnable_pattern = new Runnable() {
		float _sensor_x = 0f;
		float _sensor_y = 0f;
		float coord_x = 0;
		float coord_y = 0;
		float matchRange = 2;
		@Override
		public void run() {
			while(isRunning){
				// Both patterns use one snapshot of the tilt so that they move by matching amounts
				// in a tick even if the callback writes in between.
				_sensor_x = sensor_x;
				_sensor_y = sensor_y;
				//pattern1
				coord_x = pattern1.getX() - _sensor_x;
				coord_y = pattern1.getY() + _sensor_y;
				// Clamping keeps each coordinate within [pattern_x - moveLimit, pattern_x +
				// moveLimit], and the same for y.
				coord_x = coord_x <= pattern_limit_left ? pattern_limit_left : coord_x;
				coord_x = coord_x >= pattern_limit_right ? pattern_limit_right : coord_x;
				coord_y = coord_y <= pattern_limit_top ? pattern_limit_top : coord_y;
				coord_y = coord_y >= pattern_limit_bottom ? pattern_limit_bottom : coord_y;
				pattern1.setX(coord_x);
				pattern1.setY(coord_y);
				
				//pattern3
				coord_x = pattern3.getX() + _sensor_x;
				coord_y = pattern3.getY() - _sensor_y;
				coord_x = coord_x <= pattern_limit_left ? pattern_limit_left : coord_x;
				coord_x = coord_x >= pattern_limit_right ? pattern_limit_right : coord_x;
				coord_y = coord_y <= pattern_limit_top ? pattern_limit_top : coord_y;
				coord_y = coord_y >= pattern_limit_bottom ? pattern_limit_bottom : coord_y;
				pattern3.setX(coord_x);
				pattern3.setY(coord_y);
				// Strict comparisons with matchRange 2 require each coordinate of both patterns to
				// lie in the open interval (target - 2, target + 2); if x is exactly pattern_x +
				// 2, it does not match.
				if( pattern1.getX() > pattern_x - matchRange
						&& pattern1.getX() < pattern_x + matchRange
						&& pattern1.getY() > pattern_y - matchRange
						&& pattern1.getY() < pattern_y + matchRange
						
						
						&& pattern3.getX() > pattern_x - matchRange
						&& pattern3.getX() < pattern_x + matchRange
						&& pattern3.getY() > pattern_y - matchRange
						&& pattern3.getY() < pattern_y + matchRange ){
					openTheDoor();
				}
				
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// postInvalidate is used because this loop runs off the UI thread.
				postInvalidate();
			}
		}
	};
	
	@Override
	public void start(){
		// Each call starts a new movement thread that runs until isRunning becomes false.
		new Thread(runnable_pattern).start();
		addProperty("level045_knife_toolbar_hd");
	}
	@Override
	public void destroy(){
		removeProperty("level045_knife_toolbar_hd");
		//注意，应用程序退出时一定要取消监听器
		mSensorManager.unregisterListener(sensorListener);
		isRunning=false;
	}
	int moveWidthLeft = 0;
	int moveWidthRight = 0;
	boolean leftVictory = false;
	boolean rightVictory = false;
	Handler handler = new Handler();
	Runnable runnableLeft = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				if(moveWidthLeft <= doorWidth ){
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidthLeft += Global.DOORMOVESTEP;
				}else{
					leftVictory = true;
					if(rightVictory)
						isVictory = true;
				}
				postInvalidate();
			}
		}
	};
	
	Runnable runnableRight = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				// The loop re-posts itself while moveWidthRight <= doorWidth; with a door 100 wide
				// (doorWidth 110) and a step of 10, it moves at 0, 10, …, 110, which is 12 steps
				// and 120 units, then sets isVictory on the next run.
				if(moveWidthRight <= doorWidth){
					pattern1.setX(pattern1.getX() - Global.DOORMOVESTEP);
					pattern2.setX(pattern2.getX() - Global.DOORMOVESTEP);
					pattern3.setX(pattern3.getX() - Global.DOORMOVESTEP);
					items.get("door_bg").setX(items.get("door_bg").getX() - Global.DOORMOVESTEP);
						handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidthRight += Global.DOORMOVESTEP;
				}else{
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};
}
