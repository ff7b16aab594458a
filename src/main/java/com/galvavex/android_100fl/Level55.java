/*
 * Runs a tilt puzzle in which the accelerometer steers two door patterns onto a fixed target
 * point. Sensor readings are scaled and stored by the listener. A worker thread polls them every
 * 30 ms, moves and clamps the two patterns, and checks for a match. A match snaps both patterns
 * into place and adds the next arrow. It then hands off to a handler loop that slides the patterns
 * and door background out of the door rectangle. Drawing clips everything but the background to
 * that rectangle, and a tap on the arrow after the slide ends the level.
 */
package com.galvavex.android_100fl;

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

import java.util.Iterator;
import java.util.Map;

public class Level55 extends LevelView{
	public static final String arrow_next = "arrow_next";
	public static final String bg = "bg";
	/**
	 * Half-size of the clamp box around the target; pattern1 and pattern3 also start this far
	 * away, diagonally on opposite sides.
	 */
	private static float moveLimit = (float)500;
	
	private DrawableBean door,pattern1,pattern2,pattern3; //门,三个花纹
	private Rect doorRect; //门的范围矩形
	private int doorWidth; //门的宽
	private boolean isVictory = false; //是否完成
	/**
	 * These static values read Global.zoomRate once, when the class is initialized, and the limits
	 * below are fixed from them, so a later zoomRate change does not move them.
	 */
	private static float pattern_x = 96*Global.zoomRate; //正确的位置x
	private static float pattern_y = 165.75f*Global.zoomRate; //正确的位置y
	private static final float pattern_limit_left = pattern_x -moveLimit;
	private static final float pattern_limit_top = pattern_y -moveLimit;
	private static final float pattern_limit_right = pattern_x + moveLimit;
	private static final float pattern_limit_bottom = pattern_y + moveLimit; 
	private Paint paint = new Paint();
	private float sensor_x;//传感器x轴
	private float sensor_y;//传感器y轴
	/**
	 * Volatile because destroy() clears it on one thread while the pattern loop reads it on the
	 * worker thread.
	 */
	private volatile boolean isRunning = true;
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	int moveWidthLeft = 0;	//门左边移动的距离计数
	int moveWidthRight = 0;	//门右边移动的距离计数
	boolean leftVictory = false;
	boolean rightVictory = false;
	Handler handler = new Handler();
	/** 调用移动方法 */
	Runnable runnableLeft = new Runnable(){
		public void run() {
			if(items == null)return;
			//移动距离超过门宽后停止移动
			if(moveWidthLeft <=doorWidth)
			{
				items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidthLeft +=Global.DOORMOVESTEP;//计数
			}//停止移动
			else
			{
				leftVictory = true;
				if(leftVictory && rightVictory)
				{
					isVictory= true;
				}
			}
			postInvalidate();
		}
	};
	/**
	 * Each tick shifts the three patterns and the door background left by one step and re-posts
	 * itself while the count is at most doorWidth; with a 200 px door image, doorWidth is 210 and
	 * the slide stops on the first tick after the count passes 210.
	 */
	Runnable runnableRight = new Runnable(){
		public void run() {
			if(items == null)return;
			//移动距离超过门宽后停止移动
			if(moveWidthRight <=doorWidth)
			{
				pattern1.setX(pattern1.getX() -Global.DOORMOVESTEP);
				pattern2.setX(pattern2.getX() -Global.DOORMOVESTEP);
				pattern3.setX(pattern3.getX() -Global.DOORMOVESTEP);
				items.get("door_bg").setX(items.get("door_bg").getX() -Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidthRight +=Global.DOORMOVESTEP;//计数
			}//停止移动
			else
			{
				// Victory is set only after the slide has finished, so arrow taps during the slide
				// are ignored.
				isVictory= true;
			}
			postInvalidate();
		}
	};
	SensorEventListener lsn = new SensorEventListener() {
		//复写onSensorChanged方法
		public void onSensorChanged(SensorEvent event) {
			// Readings are scaled by 1.6 and, when the screen is rotated, the axes are swapped and
			// one is negated, so on-screen tilt directions stay the same.
			if(Global.SCREENRATATION ==0)
			{
				sensor_x = event.values[0] * 1.6f;// 传感器x值
				sensor_y = event.values[1] * 1.6f;// 传感器y值
			}
			else
			{
				sensor_x = event.values[1] * 1.6f;// 传感器x值
				sensor_y = -event.values[0] * 1.6f;// 传感器y值
			}
		}
		public void onAccuracyChanged(Sensor s, int accuracy) {
		}
	};
	/**
	 * Worker loop that runs until a match or destroy(); it copies the sensor values first, so both
	 * patterns in one pass use the same reading.
	 */
	Runnable runnable_pattern = new Runnable() {
		float _sensor_x;
		float _sensor_y;
		float coord_x ;//图的位置x
		float coord_y ;//图的位置y
		float matchRange = 2.0f;//正确范围
		public void run() {
			while(isRunning)
			{
				_sensor_x = sensor_x;
				_sensor_y = sensor_y;
				// pattern1 moves against sensor x and with sensor y, while pattern3 below does the
				// mirror, so one tilt moves the two patterns in opposite directions.
				coord_x = pattern1.getX() -_sensor_x;
				coord_y = pattern1.getY() +_sensor_y;
				// Each coordinate is clamped to target ±500; for example, a computed x of
				// target+620 becomes target+500.
				coord_x = coord_x <= pattern_limit_left?pattern_limit_left:coord_x;
				coord_x = coord_x >= pattern_limit_right?pattern_limit_right:coord_x;
				coord_y = coord_y <= pattern_limit_top?pattern_limit_top:coord_y;
				coord_y = coord_y >= pattern_limit_bottom?pattern_limit_bottom:coord_y;
				pattern1.setX(coord_x);
				pattern1.setY(coord_y);
				
				coord_x = pattern3.getX() +_sensor_x;
				coord_y = pattern3.getY() -_sensor_y;
				coord_x = coord_x <= pattern_limit_left?pattern_limit_left:coord_x;
				coord_x = coord_x >= pattern_limit_right?pattern_limit_right:coord_x;
				coord_y = coord_y <= pattern_limit_top?pattern_limit_top:coord_y;
				coord_y = coord_y >= pattern_limit_bottom?pattern_limit_bottom:coord_y;
				pattern3.setX(coord_x);
				pattern3.setY(coord_y);
				//判断图案是否显示在正确的位置上
				if(pattern1.getX() > pattern_x-matchRange && pattern1.getX() < pattern_x + matchRange 
						&& pattern1.getY() > pattern_y-matchRange && pattern1.getY() < pattern_y + matchRange
						&& pattern3.getX() > pattern_x-matchRange && pattern3.getX() < pattern_x + matchRange 
						&& pattern3.getY() > pattern_y-matchRange && pattern3.getY() < pattern_y + matchRange)
				{
					pattern1.setX(pattern_x);
					pattern1.setY(pattern_y);
					pattern3.setX(pattern_x);
					pattern3.setY(pattern_y);
					// pattern2 serves as the lock shared with onDraw, so the map is not changed or
					// replaced while it is being drawn.
					synchronized (pattern2) {
						items.put("arrow_next",new DrawableBean(context,283,345,R.drawable.level001_button_next_hd,8));
						items= Utils.mapSort(items);
					}
					// Ends this loop; the slide runs on the handler's thread, the thread that
					// built this view.
					isRunning = false;
					//开始移动
					handler.postDelayed(runnableRight,200);
				}
				try {
					// Sleeping 30 ms gives about 33 position updates per second.
					Thread.sleep(30);
				} catch (InterruptedException e) {
				
					e.printStackTrace();
				}
				postInvalidate();
			}
			
		}
	};
	public Level55(Main context) {
		super(context);
		paint.setAntiAlias(true);
		items.put(bg, new DrawableBean(context,0,0,R.drawable.level055_bg_hd,0));
		
		items.put("door_bg",new DrawableBean(context,128,221,R.drawable.level055_door_hd,9));
		
		pattern1 = new DrawableBean(context,128 -moveLimit,221 -moveLimit,R.drawable.level055_pattern_1_hd,20);
		pattern2 = new DrawableBean(context,128,221,R.drawable.level055_pattern_2_hd,10);
		pattern3 = new DrawableBean(context,128 + moveLimit,221 +moveLimit,R.drawable.level055_pattern_3_hd,20);
		items.put("pattern2", pattern2);
		items.put("pattern1", pattern1);
		items.put("pattern3", pattern3);

		items= Utils.mapSort(items);
		
		door = new DrawableBean(context,128,221,R.drawable.level055_door_1_hd,20);
		
		doorRect = new Rect();
		doorRect.left = (int)door.getX();
		doorRect.top = (int)door.getY();
		doorRect.right = (int)door.getX() +door.getImage().getWidth();
		doorRect.bottom = (int)door.getY() +door.getImage().getHeight();
		
		// The slide distance is the door image width plus a 10 px margin.
		doorWidth = door.getImage().getWidth() + 10;
		//得到加速度传感器
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		//注册listener，第三个参数是检测的频率
		mSensorManager.registerListener(lsn,mSensor, SensorManager.SENSOR_DELAY_GAME);
	}
	@Override
	void start() {
		new Thread(runnable_pattern).start();
		context.showPropertys("level045_knife_toolbar_hd");
	}

	@Override
	void destroy() {
		//取消监听器
		mSensorManager.unregisterListener(lsn);
		isRunning = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed, even while locked; only ACTION_UP does anything.
		if(context.isLock)  return true;
		
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN: break;
		case MotionEvent.ACTION_MOVE: break;
		case MotionEvent.ACTION_UP:
			if(isVictory)
			{
				if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
				{
					context.playSound("victory");
					super.victory();
				}
			}
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		/**
		 * 背景直接绘制，其余图片裁剪到门的范围内绘制
		 */
		if(items == null)
			return;
		// Same lock as the pattern loop, which may add the arrow and re-sort the map on its own
		// thread.
		synchronized (pattern2) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val == null) continue;
				if (val.getImage() == null) continue;
				if(entry.getKey().equalsIgnoreCase(bg))
				{
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);
				}
				else
				{
					//别漏了这一句。不然就剪不掉图片以外的范围
					canvas.save(Canvas.MATRIX_SAVE_FLAG);
					// Every item but the background is clipped to the door rectangle; restore()
					// drops the clip again before the next item.
					canvas.clipRect(doorRect.left, doorRect.top,doorRect.right,doorRect.bottom); //画纹剪出图的范围
					if(val instanceof TextBean)
					{
						canvas.drawText(((TextBean) val).getText(), val.getX(),val.getY(), paint);
					}else
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);//画各种东西
					canvas.restore();
				}
			}
		}
	}

}
