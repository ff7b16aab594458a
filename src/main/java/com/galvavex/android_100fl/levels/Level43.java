/*
 * Runs a tilt-maze level on a custom view. Dragging the two trees sets the left tree's x position.
 * Once that position leaves the band between limitCoords[1] and limitCoords[0], tapping the
 * entrance while holding the obstacle property places a ball. A background loop started by start()
 * then moves the ball through five path stages, using the accelerometer axes that the sensor
 * listener stores in x and y. Reaching the exit calls openTheDoor, whose handler loop slides the
 * door left until isVictory is set. After that, releasing a touch on the next arrow ends the
 * level, and destroy() stops the sensor listener and the loop.
 */
package com.galvavex.android_100fl.levels;

import android.annotation.SuppressLint;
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

/**
 * 第四十三关
 */

public class Level43 extends LevelView {


	private static final String arrow_next = "arrow_next";//下一关按钮
	private static final String bg = "bg";//背景
	private static final String treeLeft_str = "treeLeft";
	private static final String treeRight_str = "treeRight";
	private static final String entrance = "entrance";
	private static final String door = "door";
	private static final String ball_str = "ball";
	private static final String btn_str = "button";
	
	/**
	 * 小球
	 */
	private DrawableBean ballBean;
	
	/**
	 * Set only by the door runnable; it blocks further ball placement and enables the next-arrow
	 * tap.
	 */
	private boolean isVictory = false;
	/**
	 * Volatile because destroy() clears it on another thread while the ball loop reads it.
	 */
	private volatile boolean isRunning = true;
	
	
	/**
	 * 传感器
	 */
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	/**
	 * Latest tilt readings, written by the sensor callback and read by the ball loop;
	 * scrollHorizontal subtracts x from the ball's X, while scrollVertical adds y to its Y.
	 */
	float x;
	float y;
	/**
	 * openTheDoor sets this to 9, which matches no branch in the ball loop, so the ball stops
	 * moving.
	 */
	private int step=0;//0、2、4:竖直方向移动,1、3:水平方向移动
	private boolean clickLeft = false;//左边被点击
	private boolean clickRight = false;//右边被点击
	float position_x;//记录位置
	/**
	 * Set once the ball is placed; until then sensor events are ignored, and afterwards a second
	 * ball cannot be placed.
	 */
	private boolean stepupBall = false;//是否步入小球
	
	/**
	 * 0,1:左边树位置的判定界限
	 * 
	 * 2:第0步竖直方向的上界
	 * 3:第0步、第2步竖直方向的下界
	 * 4:第2步、第4步竖直方向的上界
	 * 
	 * 5:第1步水平方向的右界,第3步水平方向的左界
	 * 6:第1步水平方向的左界
	 * 7:第3步水平方向的右界
	 * 8:第4步竖直方向的下界(出口)
	 */
	private float[] limitCoords = new float[] { 20*Global.zoomRate, -150*Global.zoomRate, 287*Global.zoomRate, 381*Global.zoomRate, 120*Global.zoomRate,293*Global.zoomRate,
			 34*Global.zoomRate,414*Global.zoomRate, 375*Global.zoomRate };
	
	/**
	 * 提供给画笔用来重写门的 洁射模型
	 */
	private Paint paint;
	/**
	 * Door bounds taken from its starting position; used both as the drawing clip and as the point
	 * the sliding door must pass.
	 */
	private Rect doorRect;

	public Level43(Main context) {
		super(context);
		mSensorManager = (SensorManager) context.getSystemService(context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Registered at construction, but readings only update x and y after stepupBall becomes
		// true.
		mSensorManager.registerListener(listener, mSensor, SensorManager.SENSOR_DELAY_GAME);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345,R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0,R.drawable.level043_bg_hd, 0));
		DrawableBean tree = new DrawableBean(context, 0, 0,R.drawable.level043_plant_hd, 10);
		DrawableBean tree_Left = new DrawableBean(context, -100f, 266,40);//左边树
		tree_Left.setImage(tree.getImage());
		DrawableBean tree_Right = new DrawableBean(context, 425f, 266,40);//右边树
		tree_Right.setImage(tree.getImage());
		items.put(treeLeft_str, tree_Left);
		items.put(treeRight_str, tree_Right);
		items.put(entrance, new DrawableBean(context, 33, 374,R.drawable.level043_entrance_hd, 20));//障碍路径入口
		items.put("route", new DrawableBean(context, 25, 150,R.drawable.level043_route_bg_hd, 10));//障碍路径
		items.put(btn_str, new DrawableBean(context, 553, 528,R.drawable.level037_button_small_0_hd, 24));
		items.put("front", new DrawableBean(context, 99, 187,R.drawable.level043_front_hd, 35));
		DrawableBean doorLeft = new DrawableBean(context, 119, 209, R.drawable.level043_door_hd, 30);
		items.put(door, doorLeft);
		items = Utils.mapSort(items);
		doorRect = new Rect();
		doorRect.left = (int)doorLeft.getX();
		doorRect.top = (int)doorLeft.getY();
		doorRect.right = (int)doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect.bottom = (int)doorLeft.getY()+doorLeft.getImage().getHeight();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 if (!context.isLock) {
			 if (event.getAction()==MotionEvent.ACTION_DOWN) {
				 // The right tree is tested first, so a touch where both trees overlap drags the
				 // right one.
				 if (Utils.isContainPoint(items.get(treeRight_str), event.getX(), event.getY())) {//在右边树的范围内部
					 position_x = event.getX();
					 clickRight = true;
				 }else if (Utils.isContainPoint(items.get(treeLeft_str), event.getX(), event.getY())) {//在左边树的范围内部
					 position_x = event.getX();
					 clickLeft = true;
				 }
				if (!isVictory && !stepupBall) {
					// leftTreePosition starts at 0, which lies inside the band, so the left tree
					// must be dragged first; at zoomRate 1, dragging it from -100 right by 120
					// gives 20, which meets limitCoords[0].
					if (leftTreePosition>=limitCoords[0] || leftTreePosition <=limitCoords[1]) {//左边的树处于困难难度
						String pre = getProperty();
						if (pre!=null && pre.endsWith("level037_obstacle3_hd") && Utils.isContainPoint(items.get(entrance), event.getX(), event.getY())) {
							ballBean = new DrawableBean(context, 46, 385, R.drawable.level037_obstacle3_hd,25);
							items.put(ball_str, ballBean);
							items = Utils.mapSort(items);
							stepupBall=true;
						}
					}
				}

			}else if (event.getAction()==MotionEvent.ACTION_MOVE) {
				if (clickLeft) {
					float position;
					// Incremental drag: the new X is the old X plus the finger's movement since
					// the last event, and position_x is then reset so each event only applies its
					// own movement.
					leftTreePosition = position = items.get(treeLeft_str).getX()+event.getX()-position_x;
					items.get(treeLeft_str).setX(position);
					position_x = event.getX();
				}else if (clickRight) {
					float position = items.get(treeRight_str).getX()+event.getX()-position_x;
					items.get(treeRight_str).setX(position);
					position_x = event.getX();
				}
			}else if (event.getAction()==MotionEvent.ACTION_UP) {
				// Any release ends tree dragging, whether or not it ends on the arrow.
				clickLeft = false;
				clickRight = false;
				if (!isVictory) {
		        }
				if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()) ) {
					context.playSound("victory");
					super.victory();
				}
			}
				invalidate();
		}
		return true;
	}
	
	/**
	 * 门只在原门框范围内绘制
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (items!=null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			 while(iter.hasNext()){
				 Map.Entry<String, DrawableBean> entry = iter.next();
				 DrawableBean val = entry.getValue();
				 if (val!=null && val.getImage()!=null) {
					 // On a layer covering the frame, a mask runs from the frame's left edge to
					 // the door's current right edge, and SRC_IN keeps only the door pixels inside
					 // it, so the part slid past the frame disappears.
					 if (entry.getKey().equalsIgnoreCase(door) && doorRect!=null) {//门按门框裁剪绘制
						 paint.setFilterBitmap(false);
						 int saveCount = canvas.saveLayer(doorRect.left-2, doorRect.top, doorRect.right, doorRect.bottom, null, Canvas.ALL_SAVE_FLAG);
						 canvas.drawRect(doorRect.left, doorRect.top, val.getX()+val.getImage().getWidth(), doorRect.bottom, paint);
						 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						 canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						 // The same paint draws every other item, so the blend mode must be
						 // cleared here.
						 paint.setXfermode(null);
						 canvas.restoreToCount(saveCount);
						continue;
					}
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				}
			 }
		}
    }

	float leftTreePosition = 0;
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Each run moves the door left by DOORMOVESTEP and reposts after THREADSLEEPTIME while its
	 * right edge is still at or past doorRect.left; once it passes, victory is flagged.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			if (items!=null) {
				float x = items.get(door).getX();
				if (x+items.get("door").getImage().getWidth()>=doorRect.left) {
					items.get(door).setX(items.get(door).getX()-Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else {
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};
	
	/**
	 * 小球线程
	 */
	Runnable runnable_ball = new Runnable() {
		@Override
		public void run() {
			// Polls every 50 ms until destroy() clears isRunning, doing nothing until a ball
			// exists.
			while (isRunning && items!=null) {
				DrawableBean ball = items.get(ball_str);
				if (ball!=null) {
					// Stage 0 is vertical travel between limitCoords[2] and [3]; at the bottom
					// bound, a stronger sideways tilt switches to horizontal stage 1.
					if (step==0) {
						float position_Y = ball.getY();
						if (position_Y>limitCoords[2] && position_Y<limitCoords[3]) {
							scrollVertical(y, limitCoords[2], limitCoords[3]);
						}else if (position_Y>=limitCoords[3]) {
							if (Math.abs(x)>Math.abs(y)) {
								step=1;
							}else {
								scrollVertical(y, limitCoords[2], limitCoords[3]);
							}
						}else if (position_Y<=limitCoords[2] && y>0) {
							scrollVertical(y, limitCoords[2], limitCoords[3]);
						}
					}else if (step==1) {
						float position_X = ball.getX();
						if (position_X>limitCoords[6] && position_X<limitCoords[5]) {
							scrollHorizontal(x, limitCoords[6], limitCoords[5]);
						}else if (Math.abs(x)>Math.abs(y)) {
							scrollHorizontal(x, limitCoords[6], limitCoords[5]);
						}else if (position_X>=limitCoords[5]) {
							step=2;
						}else {
							step=0;
						}
					}else if (step==2) {
						float position_Y = ball.getY();
						if (position_Y>limitCoords[4] && position_Y<limitCoords[3]) {
							scrollVertical(y, limitCoords[4], limitCoords[3]);
						}else if (position_Y==limitCoords[3] && x>0) {
							scrollHorizontal(x, limitCoords[6], limitCoords[5]);
							step=1;
						}else if (position_Y==limitCoords[4] && x<0) {
							scrollHorizontal(x, limitCoords[5], limitCoords[7]);
							step=3;
						}else {
							scrollVertical(y, limitCoords[4], limitCoords[3]);
						}
					}else if (step==3) {
						float position_X = ballBean.getX();
						if (position_X>limitCoords[5] && position_X<limitCoords[7]) {
							scrollHorizontal(x, limitCoords[5], limitCoords[7]);
						}else if (Math.abs(x)>Math.abs(y)) {
							scrollHorizontal(x, limitCoords[5], limitCoords[7]);
						}else if (position_X==limitCoords[5]) {
							scrollVertical(y, limitCoords[4], limitCoords[3]);
							step=2;
						}else {
							step=4;
						}
					}else if (step==4) {
						// Stage 4 descends toward the exit bound limitCoords[8]; hitting it
						// exactly opens the door, which leaves this stage.
						float position_Y = ball.getY();
						if (position_Y>limitCoords[4] && position_Y<limitCoords[8]) {
							scrollVertical(y, limitCoords[4], limitCoords[8]);
						}else if (position_Y==limitCoords[4] && x>0) {
							scrollHorizontal(x, limitCoords[5], limitCoords[7]);
							step=3;
						}else if (position_Y==limitCoords[8]) {
							openTheDoor();
						}else {
							scrollVertical(y, limitCoords[4], limitCoords[8]);
						}
					}
					postInvalidate();
				}
				 try {
					 Thread.sleep(50);
					 } catch (InterruptedException e) {
						e.printStackTrace();
					 }
			}
			
	   }
	   
	   // Clamps Y into the given range; for example Y 380 with y 3 and range 287..381 gives 383,
	   // which is clamped to 381.
	   private void scrollVertical(float y,float limit_top,float limit_bottom){
		float  position =ballBean.getY()+y;
		if (position<limit_top) {
		position = limit_top;
		}else if (position>limit_bottom) {
		position = limit_bottom;
		}
		ballBean.setY(position);
		postInvalidate();
	 }
	   
	   private void scrollHorizontal(float x,float limit_left,float limit_right){
		// Positive x moves the ball left; for example X 100 with x 2 gives 98, which is then
		// clamped to the range.
		float  position =items.get(ball_str).getX()-x;
		if (position<limit_left) {
		position = limit_left;
		}else if (position>limit_right) {
		position = limit_right;
		}
		items.get(ball_str).setX(position);
		postInvalidate();
	 }
	   
	};
	
	/**
	 * 开门函数
	 */
	@Override
	public void openTheDoor() {
		setOpen(true);
		// Stopping the stage machine first means the exit branch cannot call this again, and the
		// door animation then runs through the handler.
		step=9;
		handler.post(runnable);
		
	}
	
	SensorEventListener listener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (stepupBall && items!=null) {
				 // With the screen rotated, the axes are swapped and the first axis negated, so x
				 // and y stay relative to the drawn layout.
				 if (Global.SCREENRATATION!=0) {
					 y = -event.values[0];
					 x = event.values[1];
				}else{
				     y = event.values[1];
					 x = event.values[0];
				}
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};


	@Override
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level037_obstacle3_hd");
		// Adds the two inventory properties needed here and starts the ball loop on a new thread.
		new Thread(runnable_ball).start();
	}
	
	@Override
	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");
		removeProperty("level037_obstacle3_hd");
		// Stops tilt updates and lets the ball loop exit after its current sleep.
		mSensorManager.unregisterListener(listener);
		isRunning = false;
	}

}
