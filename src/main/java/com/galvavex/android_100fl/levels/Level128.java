/*
 * A train-tilt level. Tapping the goods removes them and adds the "level128_goods" property; with
 * that property, tapping the train puts a copy (module2) on it and builds a second
 * TranslateAction. start runs a traffic-light cycle on a Handler and registers an accelerometer
 * listener. Tilting the device while goods are loaded and the light is not red moves the train and
 * the goods together. If the light turns red mid-move, both are stopped and put back at their
 * starting x. When a move ends with the light not red, openTheDoor slides the doors apart and sets
 * isSuccess, which freezes the lights and the sensor handling. After that, a tap on next calls
 * victory.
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
import android.view.Surface;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

public class Level128 extends LevelViewExtend implements Action.OnActionListener {

	private TranslateAction moveAction;
	private boolean isSuccess;// 成功
	private boolean isMoving;// 移动中
	private LightStatus status;
	private boolean addModule;// 是否已经添加了module
	private enum LightStatus {
		Green, Yellow, Red
	}
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	private DrawableBeanExtend next, module, module2;//module2 模拟移动
	private DrawableBeanExtend door_left, door_right;
	private DrawableBeanExtend train;
	private DrawableBeanExtend green, yellow, red;
	Handler handler = new Handler(); 
	private TranslateAction moveAction2;//移动action

	public Level128(Main context) {
		super(context);

		generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert("annex/level28/level128_bg.jpg"),
				0, null, new Object[]{});

		next=generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd,
				9, null, new Object[]{});
		module=generateAndAddDrawableBean(context, 409, 566, R.drawable.level128_goods,
				20, null, new Object[]{});
		
		door_left=generateAndAddDrawableBean(context, 125, 216, generateBmpFromAssert("annex/level28/level128_door_left.png"),
				20, null, new Object[]{});
		door_right=generateAndAddDrawableBean(context, 319, 216, generateBmpFromAssert("annex/level28/level128_door_right.png"),
				20, null, new Object[]{});
		
		//门的裁剪区域
		Rect doorRect=new Rect(door_left.getX(), door_left.getY(), door_right.getX()+door_right.getWidth(), door_left.getY()+door_left.getHeight());
		// Both halves share one clip rectangle, running from the left half's left edge to the
		// right half's right edge, so each half disappears as it slides outside the doorway.
		door_right.setClipRect(doorRect);
		door_left.setClipRect(doorRect);
		
		train=generateAndAddDrawableBean(context, 0, 601, generateBmpFromAssert("annex/level28/level128_train.png"),
				20, null, new Object[]{});
		green=generateAndAddDrawableBean(context, 231, 135, generateBmpFromAssert("annex/level28/level128_green_light.png"),
				20, null, new Object[]{});
		yellow=generateAndAddDrawableBean(context, 295, 135, generateBmpFromAssert("annex/level28/level128_disable_light.png"),
				20, null, new Object[]{});
		red=generateAndAddDrawableBean(context, 358, 135, generateBmpFromAssert("annex/level28/level128_disable_light.png"),
				20, null, new Object[]{});
		
		sortDrawableBeans();
		
		// This moves the train from its current spot to x convertCoordinate(500) over 950. The
		// level is the listener, so onActionStart and onActionStop track isMoving and success.
		moveAction=new TranslateAction(train.getX(), train.getY(), convertCoordinate(500.0f), train.getY(), 950, this);
		status=LightStatus.Green;
		isMoving=false;
		isSuccess=false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning true here keeps the gesture so ACTION_UP is delivered. This happens while
			// the goods are still on screen, before any goods are loaded, or after success. In the
			// remaining case the method falls through and returns false.
			if (module != null || !addModule || isSuccess) {
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (Utils.isContainPoint(module, event.getX(), event.getY())) {
				removeDrawableBean(module);
				module=null;
				addProperty("level128_goods");
				invalidate();
			}else if (!addModule&&("level128_goods".equals(getProperty()))&&Utils.isContainPoint(train, event.getX(), event.getY())) {
				module2=generateAndAddDrawableBean(context, 10, 601, R.drawable.level128_goods,
						20, null, new Object[]{});
				addModule=true;
				moveAction2=new TranslateAction(module2.getX(), module2.getY(), convertCoordinate(505.0f), module2.getY(), 950, this);
			}else if (!isOpen&&isSuccess&& Utils.isContainPoint(next, event.getX(), event.getY())) {
				isOpen=true;
				context.playSound("victory");
				
				super.victory();
			}
			break;

		case MotionEvent.ACTION_MOVE:

			break;
		}

		return false;
	}

	private boolean isOpen=false;

	public void restart() {

	}

	@Override
	public void openTheDoor() {
		isSuccess=true;
		// The halves slide outward, left to x -150 and right to x 590, over 500, and the shared
		// clip hides them.
		door_left.runAction(new TranslateAction(door_left.getX(), door_left.getY(), convertCoordinate(-150.0f), door_left.getY(), 500));
		door_right.runAction(new TranslateAction(door_right.getX(), door_right.getY(), convertCoordinate(590.0f), door_right.getY(), 500));
		
	}

	@Override
	public void start() {
		isOpen=false;
		// Cycle timing: the first run comes after 500 and switches to yellow. Yellow stays 500
		// before red, red stays 3000 before green, and green stays 500 before yellow again.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				// Returning without reposting ends the cycle for good once the level is solved.
				if (isSuccess) {//成功了就不切换了
					return;
				}

				switch (status) {
				case Green:// green,切换成yellow
					handler.postDelayed(this, 500);
					green.setImage(generateBmpFromAssert("annex/level28/level128_disable_light.png"));
					yellow.setImage(generateBmpFromAssert("annex/level28/level128_yellow.png"));
					red.setImage(generateBmpFromAssert("annex/level28/level128_disable_light.png"));

					status = LightStatus.Yellow;
					break;
				case Yellow:// yellow,切换成Red
					green.setImage(generateBmpFromAssert("annex/level28/level128_disable_light.png"));
					yellow.setImage(generateBmpFromAssert("annex/level28/level128_disable_light.png"));
					red.setImage(generateBmpFromAssert("annex/level28/level128_red_light.png"));
					handler.postDelayed(this, 3000);

					status = LightStatus.Red;
					
					// 如果进入了red，并且火车已经开始运动，那么就需要将火车停下
					if (isMoving) {
						train.stopAction(moveAction);
						//需要手动设置一下位置
						train.setX(0);
						//停止动作
						module2.stopAction(moveAction2);
						//需要手动设置一下位置
						module2.setX(10);
					}
					
					break;
				case Red:// Red,切换成green
					green.setImage(generateBmpFromAssert("annex/level28/level128_green_light.png"));
					yellow.setImage(generateBmpFromAssert("annex/level28/level128_disable_light.png"));
					red.setImage(generateBmpFromAssert("annex/level28/level128_disable_light.png"));
					handler.postDelayed(this, 500);

					status = LightStatus.Green;
					break;

				}

			}
		},500);
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mSensorManager.registerListener(sensorListener, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (isSuccess) {//成功了，不再移动
				return;
			}
			
			// The sideways reading comes from values[1] when the screen is rotated and from
			// values[0] at ROTATION_0.
			if (Global.SCREENRATATION != Surface.ROTATION_0) {
				sensor_x = event.values[1];
			} else {
				sensor_x = event.values[0];
			}
			
			// A move starts only when the goods are loaded, nothing is moving, and the reading is
			// at or below -6.0 m/s² (a firm tilt). The isMoving check keeps the sensor stream from
			// restarting actions already running.
			if (addModule&&!isMoving&&sensor_x<=-6.0) {
				switch (status) {
				case Green:
				case Yellow:
					train.runAction(moveAction);
					module2.runAction(moveAction2);
					break;
				case Red:
					break;
				}
			}
			

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	};

	private float sensor_x;

	@Override
	public void destroy() {
		// Unregistering the sensor and clearing every queued Runnable stops the light cycle and
		// tilt handling after the level is torn down.
		mSensorManager.unregisterListener(sensorListener);
		handler.removeCallbacksAndMessages(null);

	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
		// Both the train and the goods actions report here, and either one marks the pair as
		// moving.
		isMoving = true;// 开始移动
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		isMoving = false;// 结束移动

		// Reaching the end on green or yellow solves the level. On red, the move is only recorded
		// as over.
		switch (status) {
			case Green:
			case Yellow:
				openTheDoor();// 可以打开门了
				isSuccess=true;
				break;
		case Red:
			break;
		}
	}

}
