/*
 * Tilt puzzle: accelerometer readings move one ball sideways and another up and down inside limits
 * taken from the door, and keeping both inside a target box lights three lamps, one per two
 * seconds, before the door slides open. The constructor builds the item map, derives the limits
 * and registers the sensor listener. start runs a 30 ms ball thread that reads sensor_x and
 * sensor_y, moves the balls, checks the box and finally calls openTheDoor. openTheDoor removes the
 * balls, which ends that thread, and posts runnable1 to slide the door until isVictory is set.
 * onDraw and the ball removal share the paint lock.
 */
package com.galvavex.android_100fl.levels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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

/*
 * 11、悬空大门
 */
public class Level11 extends LevelView {
	public Level11(Main context) {
		super(context);
		
		/* 本关所有元素*/
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level011_bg_hd, 0));
		items.put(ball1, new DrawableBean(context, 123, 366, R.drawable.level011_ball_hd, 20));
		items.put(ball2, new DrawableBean(context, 294, 215, R.drawable.level011_ball_hd, 20));
		
		// light_on and light_off are never put in items; they only supply the two bitmaps the
		// lamps switch between.
		light_on = new DrawableBean(context, 218, 128, R.drawable.level011_light_on_hd, 20);
		light_off = new DrawableBean(context, 218, 128, R.drawable.level011_light_off_hd, 20);
		
		DrawableBean light1 = new DrawableBean(context, 218f, 128, 20);
		light1.setImage(light_off.getImage());
		
		DrawableBean light2 = new DrawableBean(context, 278f, 128, 20);
		light2.setImage(light_off.getImage());
		
		DrawableBean light3 = new DrawableBean(context, 338f, 128, 20);
		light3.setImage(light_off.getImage());
		
		items.put("light1", light1);
		items.put("light2", light2);
		items.put("light3", light3);
		
		DrawableBean doorImage = new DrawableBean(context, 107, 199, R.drawable.level011_door_hd, 10);
		items.put(door, doorImage);
		
		// doorRect is the door's visible window; its left edge sits 18 zoomed pixels inside the
		// image, and runnable1 stops once the door's right edge passes it.
		doorRect = new Rect();
		doorRect.left 		= (int) (doorImage.getX() + 18 * Global.zoomRate);
		doorRect.top 		= (int) doorImage.getY();
		doorRect.right 		= (int) doorImage.getX() + doorImage.getImage().getWidth();
		doorRect.bottom 	= (int) doorImage.getY() + doorImage.getImage().getHeight();
		
		// The left bound is a fixed scaled value and the others are inset from doorRect, so
		// ball1.x stays in [limit_left, limit_right] and ball2.y in [limit_top, limit_bottom].
		limit_left 		= 92.25f * Global.zoomRate;
		limit_right 	= doorRect.right - 50f * Global.zoomRate;
		limit_bottom 	= doorRect.bottom - 50f * Global.zoomRate;
		limit_top 		= doorRect.top + 17f * Global.zoomRate;
		
		/* 本关所有元素 结束				*/

		this.items = Utils.mapSort(this.items);
		
		/* 开启传感器时间监听	     */
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(lsn, mSensor, SensorManager.SENSOR_DELAY_GAME);
		/* 开启监听时间       结束	 */
		
		paint = new Paint();
		paint.setAntiAlias(true);
		
		// Both balls must sit fully inside this box; with zoomRate 1 it spans x 208..274 and y
		// 264..322.
		tagRect = new Rect((int)(208 * Global.zoomRate), (int)(264 * Global.zoomRate), (int)(274 * Global.zoomRate), (int)(322 * Global.zoomRate));
	}
	
	public static final String bg 					= "bg";
	public static final String arrow_next 			= "arrow_next";
	public static final String ball1 				= "ball1";
	public static final String ball2 				= "ball2";
	
	public static final String door 				= "door";
	
	private SensorManager mSensorManager 			= null;
	private Sensor mSensor 							= null;
	private boolean isVictory 						= false;
	/**
	 * Read by the ball thread's loop and cleared by destroy.
	 */
	private volatile boolean isRunning 						= true;
	
	private Paint paint;
	
	float limit_left,limit_right,limit_bottom,limit_top;
	
	private DrawableBean light_on,light_off;
	private Rect doorRect=null;
	boolean isMoving=false;
	
	int pushDownTag=0;
	float sensor_x;               //当传感器发现x轴数据变化
	float sensor_y;              //当传感器发现y轴数据变化
	 Rect tagRect;
	boolean recoedTag=false;
	boolean lightOK=false;
	SensorEventListener lsn = new SensorEventListener() {
		public void onSensorChanged(SensorEvent sensorEvent) {
			// Readings stop once the lamps are complete or the level is won, leaving sensor_x and
			// sensor_y at their last values.
			if (items == null || context.isLock || isVictory || lightOK)
				return;
			// With nonzero SCREENRATATION the two axes are swapped; each reading is scaled by 1.2
			// and zoomRateRes, so a raw 5 with zoomRateRes 1 becomes 6.
			if(Global.SCREENRATATION!=0){
				sensor_x=sensorEvent.values[1]*1.2f*Global.zoomRateRes;
				sensor_y=sensorEvent.values[0]*1.2f*Global.zoomRateRes;
			}else {
				sensor_x=sensorEvent.values[0]*1.2f*Global.zoomRateRes;
				sensor_y=sensorEvent.values[1]*1.2f*Global.zoomRateRes;
			}
			
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};
	
	/*
	 * 门移动完毕后设置胜利
	 */
	Handler handler = new Handler();
	/*
	 * 移动门
	 */
	Runnable runnable1 = new Runnable() {
		// Moves the door left by DOORMOVESTEP and reposts itself every THREADSLEEPTIME until its
		// right edge is left of doorRect.left; only then is isVictory set, which enables the next
		// arrow.
		public void run() {
			if (items != null) {
				isMoving=true;
				float x1 = items.get(door).getX();
				float x2 = items.get(door).getImage().getWidth() + x1;
				if (x2 >= doorRect.left) {
					items.get(door).setX(items.get(door).getX() - Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
					isMoving=false;
				}
				postInvalidate();
			}
		}
	};


	/**
	 * 开门
	 */
	@Override
	public void openTheDoor() {
		setOpen(true);
		if (items == null)
			return;
		// Setting lightOK here also freezes sensor updates.
		items.get("light3").setImage(light_on.getImage());
		lightOK=true;
		handler.postDelayed(runnable1, 100);
		// Removing under the paint lock keeps onDraw from iterating items during removal; with
		// both balls gone the ball thread's next pass finds null and exits.
		synchronized (paint) {
			items.remove(ball1);
			items.remove(ball2);
		}
	}
	/* 触摸事件  */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (context.isLock)
			return true;
		// Down and move are consumed; only a release on the next arrow after isVictory does
		// anything.
		if (e.getAction() == MotionEvent.ACTION_DOWN
				|| e.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		if (e.getAction() == MotionEvent.ACTION_UP) {
			if (Utils.isContainPoint(items.get(arrow_next), e.getX(), e.getY())) {
				if (isVictory) {
					context.playSound("victory");
					super.victory(); // 转向下一关代码块
				}
			}
		}
		return true;
	}

	/**
	 * 
	 * 采用线程更新球的位置
	 */
	Runnable runnable_ball = new Runnable() {
		public void dosleep() {
			try{
				Thread.sleep(30);
			}catch(InterruptedException ie){
				
			}
		}
		public void run() {

			while (isRunning) {
				if(items==null){
					break;
				}
				// If reading the map throws, the pass is skipped after a 30 ms sleep instead of
				// ending the thread.
				DrawableBean _ball1 = null, _ball2 = null;
				try {
					_ball1 = items.get(ball1);
					_ball2 = items.get(ball2);
				} catch (Exception r) {
					//Exception 捕获异常
					dosleep();
					continue;
				}

				if (_ball1 == null || _ball2 == null) // 关卡已通过
					break;

				float _x = 0, _y = 0;

				// In both branches the guards and clamps keep each ball within its limits, and a
				// ball resting on a limit can still move back.
				if(Global.SCREENRATATION!=0){
					if (sensor_x > 0) {
						if (_ball1.getX() >= limit_left) {
							_x = _ball1.getX() - sensor_x;
							if(_x < limit_left){
								_x = limit_left;
							}
							_ball1.setX(_x);
						}
					} else if (sensor_x < 0) {
						if (_ball1.getX() <= limit_right) {
							_x = _ball1.getX() + Math.abs(sensor_x);
							if(_x > limit_right){
								_x = limit_right;
							}
							_ball1.setX(_x);
						}
					}
					if (sensor_y > 0) {
						
						if (_ball2.getY() >= limit_top) {
							_y=_ball2.getY() - sensor_y;
							if(_y < limit_top){
								_y = limit_top;
							}
							_ball2.setY(_y);
						}
					} else {
						if (_ball2.getY() <= limit_bottom) {
							_y=_ball2.getY() + Math.abs(sensor_y);
							if(_y > limit_bottom){
								_y = limit_bottom;
							}
							_ball2.setY(_y);
						}
					}
					
				}else {
					// Unrotated, the step gets a further 1.2: a sensor_x of 6 moves ball1 7.2
					// pixels left per pass, and positive sensor_y moves ball2 down.
					if (sensor_x > 0) {
						if (_ball1.getX() >= limit_left) {
							_x = _ball1.getX() - sensor_x*1.2f;
							if(_x < limit_left){
								_x = limit_left;
							}
							_ball1.setX(_x);
						}
					} else if (sensor_x < 0) {
						if (_ball1.getX() <= limit_right) {
							_x = _ball1.getX() + Math.abs(sensor_x)*1.2f;
							if(_x > limit_right){
								_x = limit_right;
							}
							_ball1.setX(_x);
						}
					}
					if (sensor_y > 0) {
						if (_ball2.getY() <= limit_bottom) {
							_y=_ball2.getY() + sensor_y*1.2f;
							if(_y > limit_bottom){
								_y = limit_bottom;
							}
							_ball2.setY(_y);
						}
					} else {
						if (_ball2.getY() >= limit_top) {
							_y=_ball2.getY() + sensor_y*1.2f;
							if(_y < limit_top){
								_y = limit_top;
							}
							_ball2.setY(_y);
						}
					}
				}

				// Time in the box counts in 2000 ms steps: light1 at 2 s, light2 at 4 s, the door
				// at 6 s; startTime resets after each step.
				boolean isoverla=isOverlap();
				if(isoverla){
					recoedTag=true;
					long tm=System.currentTimeMillis();
					if(startTime==0){
						startTime=tm;
					}
					if(tm - startTime>=2000){
						recoedTag=false;
						step++;
						startTime=tm;
						if(step==1){
							items.get("light1").setImage(light_on.getImage());
						}else if(step==2){
							items.get("light2").setImage(light_on.getImage());
						}else if(step==3){
							openTheDoor();
						}
					}
				}else if(!isoverla){
					recoedTag=false;
					step=0;
					startTime=0;
					items.get("light1").setImage(light_off.getImage());
					items.get("light2").setImage(light_off.getImage());
					items.get("light3").setImage(light_off.getImage());
				}
				
				postInvalidate();
				dosleep();
			}
		}
	};
	
	
	
	/**
	 * 判断球是否碰触
	 */
	private boolean isOverlap(){
		//球1
		DrawableBean _ball1 = items.get(ball1);
		// Each rectangle is widened 5 pixels per side, so with zoomRate 1 ball1 fits only if x-5
		// >= 208 and x+width+5 <= 274.
		Rect rect1=new Rect();
		rect1.left=(int)_ball1.getX()-5;
		rect1.top=(int)_ball1.getY();
		rect1.right=(int)_ball1.getX()+_ball1.getImage().getWidth()+5;
		rect1.bottom=(int)_ball1.getY()+_ball1.getImage().getHeight();
		//球2
		DrawableBean _ball2 = items.get(ball2);
		Rect rect2=new Rect();
		rect2.left=(int)_ball2.getX()-5;
		rect2.top=(int)_ball2.getY();
		rect2.right=(int)_ball2.getX()+_ball2.getImage().getWidth()+5;
		rect2.bottom=(int)_ball2.getY()+_ball2.getImage().getHeight();
		
		
		
		return tagRect.contains(rect1)&&tagRect.contains(rect2);
	}
	
	long startTime;
	int step=0;
	/* 开启线程      */

	public void start() {
		// Each call starts a new thread; after destroy it exits at once, as isRunning stays false.
		new Thread(runnable_ball).start();
	}
	
	/* 销毁     		*/
	public void destroy() {
		this.mSensorManager.unregisterListener(lsn); // 注销监听时间
		isRunning = false;
	}
	
	/* 游戏图像绘制    */
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		if (items == null)
			return;
		int sc;

		synchronized (paint) {

			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (entry.getKey().equalsIgnoreCase(door) && doorRect != null) {
					
					paint.setFilterBitmap(false);
					// An opaque rectangle from doorRect.left to the door's current right edge is
					// painted into a layer, then SRC_IN keeps door pixels only there, hiding the
					// part slid past doorRect.left.
					sc = canvas.saveLayer(doorRect.left, doorRect.top,
							doorRect.right, doorRect.bottom, null,
							Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
									| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
									| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
									| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

					canvas.drawRect(doorRect.left, doorRect.top,
							val.getX() + val.getImage().getWidth(),
							doorRect.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					// The xfermode is cleared so later bitmaps draw normally.
					paint.setXfermode(null);
					canvas.restoreToCount(sc);

				} else {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				}
				
			}

		}
	}
}
