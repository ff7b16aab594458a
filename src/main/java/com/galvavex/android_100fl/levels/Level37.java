/*
 * Level screen whose door opens once all three lamps are lit, each lamp tied to one switch.
 * Tapping the iron ball lights the left button; a floor button counts as pressed while the barrel
 * overlaps it; tilting the device rolls a second ball against a right button. Every switch change
 * goes through updateLight, which keeps lightCount as the index of the next lamp and calls
 * openTheDoor once every lightsStatus entry is true. A background loop started in start() hands
 * moveRollBall to the main-thread Handler every 60 ms. destroy() clears isRunning to end that loop
 * and unregisters the accelerometer listener.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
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

public class Level37 extends LevelView {

	/** 盖子拖动距离的容忍度 */
	private static final float MOVE_TOLERANCE = 2.0f * Global.zoomRate;
	
	/** 盖子能抓动的最下方 */
	private static final float BOTTOM_LINE = 135.0f * Global.zoomRate;
	
	private static final String sound = "level_37_e_brick";
	
	/**
	 * dx is the finger's horizontal offset inside the barrel, kept so the barrel does not jump
	 * under the finger; startY is where a cover drag began.
	 */
	private float dx, startY;
	
	private DrawableBean leftButtonImageBean, rightButtonImageBean, floorButtonImageBean, 
		rollBallImageBean, barrelImageBean, coverImageBean;
	
	/**
	 * Each holds the resource currently shown for its button and is compared before switching, so
	 * each press or release changes the lamp count exactly once.
	 */
	private int rightButtonDrawableID, floorButtonDrawableID;
	
	/** 木桶压住地面按钮的区域 */
	private Rect barrelRect;
	
	/** 可以移动木桶，盖子 */
	private boolean moveCover, moveBarrel, coverEnable;
	
	/** 统计亮灯个数 */
	private int lightCount;
	
	private static final String[] lights = new String[] {"light0", "light1", "light2"};
	
	private static final String screenBackground = "screenBackground",
		arrow_next = "arrow_next",
		button1 = "button1", 
		button2 = "button2", 
		buttonOnFloor = "buttonOnFloor", 
		obstacleBarrel = "obstacleBarrel", 
		obstacleBall = "obstacleBall", 
		obstacleRollBall = "obstacleRollBall",
		obstacleCover="obstacleCover";
	
	private Handler handler = new Handler();
	
	/** 胜利 */
	private boolean isVictory = false;
	
	/** 亮灯的ImageBean和开关 */
	private boolean[] lightsStatus = new boolean[lights.length];
	/**
	 * Indexed in step with lightsStatus, so lightCount picks both the flag and the picture to
	 * change.
	 */
	private DrawableBean[] lightsImageBean = new DrawableBean[lights.length];
	
	/** 关卡销毁时，要跳出while 线程 */
	private volatile boolean isRunning = true;
	
	/** Y轴重力感应分量,负值上坐标 */
	float sensor_y;
	
	/** 传感器实例 */
	private SensorManager mSensorManager;
	
	/**
	 * Stores only the tilt reading; the rolling-ball loop reads it later, and the value stops
	 * updating once the level is won.
	 */
	private SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!isVictory && items != null) {
				// In landscape the device's X axis points along the screen's vertical, and its
				// sign is flipped so that a positive value still moves the ball down.
				if (Global.SCREENRATATION != 0) {
					// 横屏
					sensor_y = -event.values[0];
				} else {
					// 竖屏
					sensor_y = event.values[1];
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	public Level37(Main context) {
		super(context);

		items.put(screenBackground, new DrawableBean(context, 0f, 0f,
				R.drawable.level037_bg_hd, 0));

		// 打开的门
		DrawableBean doorLeft = new DrawableBean(context, 125.00f, 216.00f,
				R.drawable.level037_door_hd, 2);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();
		doorWidth = doorLeft.getImage().getWidth();
		
		// 亮灯的图片
		lightsImageBean[0] = new DrawableBean(context, 247.00f, 273.00f,
				R.drawable.level037_light_0_hd, 3);
		items.put(lights[0], lightsImageBean[0]);
		lightsImageBean[1] = new DrawableBean(context, 306.00f, 353.00f,
				R.drawable.level037_light_0_hd, 3);
		items.put(lights[1], lightsImageBean[1]);
		lightsImageBean[2] = new DrawableBean(context, 402.00f, 362.00f,
				R.drawable.level037_light_0_hd, 3);
		items.put(lights[2], lightsImageBean[2]);
		
		// 左边小按钮
		leftButtonImageBean = new DrawableBean(context, 6.00f, 135.00f,
				R.drawable.level037_button_small_1_hd, 3);
		items.put(button1, leftButtonImageBean);
		
		// 右边小按钮
		rightButtonDrawableID = R.drawable.level037_button_small_1_hd;
		rightButtonImageBean = new DrawableBean(context, 566.00f, 310.00f,
				rightButtonDrawableID, 3);
		items.put(button2, rightButtonImageBean);
		
		// 障碍物： 球
		items.put(obstacleBall, new DrawableBean(context, 6.00f, 118.00f,
				R.drawable.level037_obstacle3_hd, 4));
		
		// 地面按钮 
		floorButtonDrawableID = R.drawable.level037_button_floor_1_hd;
		floorButtonImageBean = new DrawableBean(context, 57.00f, 592.00f,
				floorButtonDrawableID, 4);
		items.put(buttonOnFloor, floorButtonImageBean);
		
		// 障碍物： 滚动的球
		rollBallImageBean = new DrawableBean(context, 565.00f, 288.00f,
				R.drawable.level037_obstacle3_hd, 5);
		items.put(obstacleRollBall, rollBallImageBean);
		
		// 障碍物： 木桶
		barrelImageBean = new DrawableBean(context, 25.00f, 465.00f,
				R.drawable.level037_obstacle1_hd, 5);
		// The target area spans the floor button's width minus 35 on each side and the barrel's
		// height downward from the button's top, so the barrel must sit well over the button to
		// count as pressing it.
		barrelRect = new Rect((int)floorButtonImageBean.getX() + 35, (int)floorButtonImageBean.getY(), 
				(int)(floorButtonImageBean.getX() + floorButtonImageBean.getImage().getWidth() - 35.0f), 
				(int)(floorButtonImageBean.getY() + barrelImageBean.getImage().getHeight()));
		items.put(obstacleBarrel, barrelImageBean);
		
		// 障碍物： 盖子
		coverImageBean = new DrawableBean(context, 0.00f, 95.00f,
						R.drawable.level037_obstacle2_hd, 5);
		items.put(obstacleCover, coverImageBean);
		
		// 对需要显示的ImageView进行图层排序操作   
		items = Utils.mapSort(items); 
		
		moveBarrel = false;
		moveCover = false;
		coverEnable = true;
		lightCount = 0;
		for (int i = 0; i < lightsStatus.length; i++) {
			lightsStatus[i] = false;
		}
		
		context.loadSound(sound);
		
		// 获取实例
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// 绑定服务
		mSensorManager.registerListener(listener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The arrow check comes first and returns at once, so a winning tap never starts a
				// barrel or cover drag.
				if (isVictory && Utils.isContainPoint(items.get(arrow_next),
						event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}
				if (!isVictory && Utils.isContainPoint(barrelImageBean,
						event.getX(), event.getY())) {
					moveBarrel = true;
					// Remembers where inside the barrel the finger landed; ACTION_MOVE then sets x
					// to finger minus dx, so the barrel moves only horizontally.
					dx = event.getX() - barrelImageBean.getX();
				} else if (coverEnable && Utils.isContainPoint(coverImageBean,
						event.getX(), event.getY())){
					moveCover = true;
					startY = event.getY();
				} else if (Utils.isContainPoint(items.get(obstacleBall),
						event.getX(), event.getY())){
					
					// 点击铁球，出现滚动的铁球，小按钮点亮
					super.addProperty("level037_obstacle3_hd");
					items.remove(obstacleBall);
					leftButtonImageBean.setImage(R.drawable.level037_button_small_0_hd);
					lightsImageBean[lightCount].setImage(R.drawable.level037_light_1_hd);
					updateLight(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (moveBarrel) {
					items.get(obstacleBarrel).setX(event.getX() - dx);
				}
				// The cover reacts only to a downward drag of at least MOVE_TOLERANCE; clearing
				// moveCover and coverEnable makes the drop happen once.
				if (moveCover && event.getY() - startY >= MOVE_TOLERANCE) {
					moveCover = false;
					context.playSound(sound);
					coverEnable = false;
					handler.postDelayed(dragDownRunnable, Global.THREADSLEEPTIME);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (moveBarrel) {
					moveBarrel = false;
				}
				break;
			}
			
			// 检测木桶与地面按钮的重叠，更新地面按钮
			if (checkFloorButton()) {
				if (floorButtonDrawableID != R.drawable.level037_button_floor_1_hd) {
					floorButtonDrawableID = R.drawable.level037_button_floor_1_hd;
					floorButtonImageBean.setImage(floorButtonDrawableID);
					
					// 减少亮灯总数,更新亮灯情况
					updateLight(false);
					// Order matters when switching off: updateLight first steps lightCount back,
					// then that lamp's picture is darkened.
					lightsImageBean[lightCount].setImage(R.drawable.level037_light_0_hd);
				}
			} else {
				if (floorButtonDrawableID != R.drawable.level037_button_floor_0_hd) {
					floorButtonDrawableID = R.drawable.level037_button_floor_0_hd;
					floorButtonImageBean.setImage(floorButtonDrawableID);
					// 增加亮灯总数,更新亮灯情况
					lightsImageBean[lightCount].setImage(R.drawable.level037_light_1_hd);
					updateLight(true);
				}
			}
			
			invalidate();
		}
		return true;
	}

	/** 门运动的状态 */
	int moveWidth = 0;

	/** 门的宽度 */
	private int doorWidth;

	/** 向屏幕内移动 */
	Runnable openDoorRunnable = new Runnable() {
		// Moves the door one step per tick until the distance moved exceeds the door's width, then
		// marks victory. Example: width 200 and step 10 takes 21 moves, because 200 itself still
		// passes the <= test.
		public void run() {
			if (items != null && moveWidth <= doorWidth) {
				items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
			} else {
				isVictory = true;// 打开成功
			}
			
			postInvalidate();
		}
	};
	
	/** 盖子向下移动 */
	Runnable dragDownRunnable = new Runnable() {
		public void run() {
			// The cover moves 4 units per tick until its y passes BOTTOM_LINE; the last move can
			// overshoot the line by up to 4.
			if (items != null && coverImageBean.getY() <= BOTTOM_LINE) {
				coverImageBean.setY(coverImageBean.getY() + 4.0F);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				
			} 
			
			postInvalidate();
		}
	};
	
	/** 开门 */
	@Override
	public void openTheDoor() {
		this.setOpen(true);
		// The door starts one Global.THREADSLEEPTIME later, and then the arrow is added and the
		// lamp items removed before re-sorting the draw order.
		handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
		
		items.put(arrow_next, new DrawableBean(context, 283.00f, 345.00f,
				R.drawable.level001_button_next_hd, 1));
		 // 移除亮灯
		for (int i = 0; i < lights.length; i++) {
			items.remove(lights[i]);
		}
		// 对需要显示的ImageView进行图层排序操作   
		items = Utils.mapSort(items);
	}
		
	/** 滚动的球 */
	Runnable runnable_ball = new Runnable() {
    	@Override
    	public void run() {
    		// Runs on its own thread; moveRollBall is posted to the Handler so item changes happen
    		// on the main thread, and the loop ends once destroy clears the volatile isRunning.
    		while(isRunning && items != null) {
				
    			//重新绘制Activity
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    					// Checked again because destroy may run between posting and execution.
    					if (isRunning && items != null) {
    						moveRollBall(sensor_y);
    					}
    				}
    			});
    			postInvalidate();
    			postInvalidate();
				try {
					//线程休眠60毫秒
					Thread.sleep(60);
				} catch (InterruptedException e) {
					
				}
			}
    	}
    };
    
	/**
	 * 转动铁球
	 * @param speed 移动速度
	 */
	private void moveRollBall(float speed) {
		// 每次转动的距离
		float y = rollBallImageBean.getY() + speed;
		// The ball's y is clamped to 168–218 scaled units. Example with zoomRate 1: at 216 with a
		// tilt of 5 it would reach 221 but is set to 218.
		if (y < (168.0f*Global.zoomRate)) {
			y = 168.0f*Global.zoomRate;
		} else if (y > 218.0f * Global.zoomRate) {
			y = 218.0f * Global.zoomRate;
		}
		rollBallImageBean.setY(y);
		
		// 检测与右边的小按钮碰撞，点亮右边按钮
		if (checkRightBall()) {
			if (rightButtonDrawableID != R.drawable.level037_button_small_1_hd) {
				rightButtonDrawableID = R.drawable.level037_button_small_1_hd;
				rightButtonImageBean.setImage(rightButtonDrawableID);
				
				// 减少亮灯总数,更新亮灯情况
				updateLight(false);
				lightsImageBean[lightCount].setImage(R.drawable.level037_light_0_hd);
			}
		} else {
			if (rightButtonDrawableID != R.drawable.level037_button_small_0_hd) {
				rightButtonDrawableID = R.drawable.level037_button_small_0_hd;
				rightButtonImageBean.setImage(rightButtonDrawableID);
				// 增加亮灯总数,更新亮灯情况
				 lightsImageBean[lightCount].setImage(R.drawable.level037_light_1_hd);
				updateLight(true);
			}
		}
		
	}
	
	/** 更新灯状态
	 * @param add 加灯还是灭灯
	 */
	private void updateLight(boolean add) {
		// Lighting marks the current index and then advances it, capped at the last index.
		// Example: from 0, three adds set flags 0, 1, 2 and leave lightCount at 2, and the third
		// add sees all flags true and opens the door.
		if (add) {
			// 亮灯
			lightsStatus[lightCount] = true;
			if (lightCount < lightsImageBean.length - 1) {
				lightCount++;
			} else {
				lightCount = lightsImageBean.length - 1;
			}
			// 检测安全门状态
			for (boolean on : lightsStatus) {
				if (!on) {
					postInvalidate();
					return;
				}
			}
			// Reached only when the loop found no false flag.
			openTheDoor();
			postInvalidate();
			
		} else {
			
			// 灭灯
			if (lightCount > 0) {
				lightCount--;
			} else {
				lightCount = 0;
			}
			lightsStatus[lightCount] = false;
			postInvalidate();
		}
	}
	
	/** 检测地板按钮是否压着 */
	private boolean checkFloorButton() {
		// Tests the barrel against the inset area built in the constructor, not against the floor
		// button's full image.
		return Utils.isOverlap(barrelImageBean, barrelRect);
	}
	
	/** 检测右边按钮是否压着 */
	private boolean checkRightBall() {
		return Utils.isOverlap(rollBallImageBean, rightButtonImageBean);
	}

	@Override
	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");
		mSensorManager.unregisterListener(listener);
		context.removeSound(sound);
		// Stops the rolling-ball thread on its next loop check; any runnable already queued also
		// checks this flag before moving the ball.
		isRunning = false;
	}

	@Override
	public void start() {
		// Starts the ball loop; each call creates another thread, so start should run once per
		// level instance.
		new Thread(runnable_ball).start();
		addProperty("level013_toolbar_hammer_hd");
	}
}
