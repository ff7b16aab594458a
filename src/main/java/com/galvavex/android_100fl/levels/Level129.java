/*
 * Runs a tilt-and-tap egg puzzle that opens a sliding double door. Accelerometer readings reveal
 * the right egg when the screen turns face down, and slide the left egg into its basket when the
 * device is held nearly upside down. A first tap on the revealed egg takes it into the toolbar,
 * and a second tap, while it is the current property, puts it in place. The bulb turns yellow when
 * only one egg is done and green when both are, at which point openTheDoor runs both door actions.
 * mIsLevelFinish then limits touches to the next arrow, which wins only after a door action has
 * stopped.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

public class Level129 extends LevelViewExtend implements Action.OnActionListener,
		SensorEventListener {
	/**
	 * Set by openTheDoor; once true, onTouchEvent only reacts to the next arrow.
	 */
	private boolean mIsLevelFinish;
	/**
	 * Becomes true the first time the screen faces downward; it both reveals the right egg and
	 * makes it tappable.
	 */
	private boolean mIsEggRightPostion = false;
	/**
	 * Set when the upside-down tilt starts the left egg's slide, before that slide ends; the
	 * right-egg tap reads it to choose between green and yellow.
	 */
	private boolean mIsLeftEggMove = false;
	/**
	 * Set by onActionStop; both door halves share that listener, so the first half to finish sets
	 * it.
	 */
	private boolean mIsDoorOpen;
	private String assertDec = "annex/level29/";
	private DrawableBeanExtend mArrowNext;
	private SensorManager mSensorManager;
	DrawableBeanExtend doorLeft;
	DrawableBeanExtend doorRight;
	DrawableBeanExtend dbEggLeft;
	DrawableBeanExtend dbEggRight;
	// 灯
	DrawableBeanExtend dbLight;
	/**
	 * 门移动的action
	 */
	private Action mDoorOpenActionLeft;

	private Action mDoorOpenActionRight;

	public Level129(Main context) {
		super(context);
		// 背景
		generateAndAddDrawableBean(context, 0, 0,
				generateBmpFromAssert(assertDec + "level129_bg.jpg"), 0, null);
		// 下一步
		mArrowNext = generateAndAddDrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1, null);
		DrawableBeanExtend door = generateAndAddDrawableBean(
				context,
				104,
				203,
				generateBmpFromAssert(assertDec + "level129_doorframe.png"), 5,
				null);
		
		doorLeft = generateAndAddDrawableBean(context, 120, 216,
				generateBmpFromAssert(assertDec + "level129_door_left.png"), 5,
				null);
		doorRight = generateAndAddDrawableBean(context, 318, 216,
				generateBmpFromAssert(assertDec + "level129_door_right.png"),
				5, null);
		// The door halves are drawn only inside the frame, inset 5 px on the left and 10 px from
		// its right edge, so they vanish as they slide outward; a frame at x 104 with width 400
		// gives 109 to 494.
		Rect doorRect = new Rect(door.getX() + 5, door.getY(), door.getX()
				+ door.getWidth() - 10, door.getY() + door.getHeight());
		doorLeft.setClipRect(doorRect);
		doorRight.setClipRect(doorRect);
		// 进门左边的蛋
		dbEggLeft = generateAndAddDrawableBean(context, 10, 490,
				generateBmpFromAssert(assertDec + "level129_egg1.png"), 9, null);
		// 进门右边的蛋
		dbEggRight = generateAndAddDrawableBean(context, 381, 600,
				generateBmpFromAssert(assertDec + "level129_egg2.png"), 10, null,
				1);
		// Hidden until onSensorChanged sees the screen face down.
		dbEggRight.setVisiable(false);
		// 灯泡
		dbLight = generateAndAddDrawableBean(context, 272, 100,
				generateBmpFromAssert(assertDec + "level129_red.png.png"),
				20, null);
		dbLight.setImage(generateBmpFromAssert(assertDec + "level129_red.png"));
		// 横幅左边的花
		generateAndAddDrawableBean(context, 0, 478,
				generateBmpFromAssert(assertDec + "level129_flower_left.png"),
				10, null);
		// 横幅右边的花
		generateAndAddDrawableBean(
				context,
				516,
				497,
				generateBmpFromAssert(assertDec + "level129_flower_right.png"),
				10, null);

		// Stays registered until onSensorChanged has seen both tilts, or until destroy.
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		mDoorOpenActionLeft = new TranslateAction(
				0,
				1,
				0,
				1,
				-doorLeft.getWidth(),
				1,
				0,
				1,
				5000, this);

		mDoorOpenActionRight = new TranslateAction(
				0,
				1,
				0,
				1,
				doorRight.getWidth(),
				1,
				0,
				1,
				1000, this);
		// These later 1000 ms actions are the ones the fields keep, so they are what openTheDoor
		// runs; the left half gets its negative width and the right half its positive width, so
		// the halves move apart.
		mDoorOpenActionLeft = new TranslateAction(
				0,
				1,
				0,
				1,
				-doorLeft.getWidth(),
				1,
				0,
				1,
				1000, this);

		mDoorOpenActionRight = new TranslateAction(
				0,
				1,
				0,
				1,
				doorRight.getWidth(),
				1,
				0,
				1,
				1000, this);

	}
	// 开门
	public void openTheDoor() {
		// Called from either egg path once both eggs are done; the flag switches touches to
		// arrow-only mode before the slides start.
		setOpen(true);
		mIsLevelFinish = true;
		doorLeft.runAction(mDoorOpenActionLeft);
		doorRight.runAction(mDoorOpenActionRight);

	}

	/**
	 * True once the right egg has been placed from the toolbar; the left egg's slide listener
	 * checks it when that slide ends.
	 */
	boolean isGetRightEgg = false;

	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		if (mIsLevelFinish) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if (Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen) {
					victory();
					
					context.playSound("victory");
				}
				break;
			}
			}
			return super.onTouchEvent(event);
		}
		
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// 点击了右边的蛋
			if (isContainPoint(dbEggRight, x, y) && mIsEggRightPostion) {
				// data[0] tracks the right egg: 1 means it still lies in the scene, and 2 means it
				// was taken and parked, dimmed, at the basket.
				Object[] data = (Object[]) dbEggRight.getData();
				if ((Integer)data[0] == 1) {
					// 加入右边蛋的道具
					addProperty("level101_egg_0");
					// 改变蛋的透明度
					dbEggRight.setAlpha(100);
					// 把蛋放入筐里
					dbEggRight.setPosition(convertCoordinate(535),
							convertCoordinate(209));
					
					data[0] = 2;
					return true;
				}
				else {
					// 表示已经放好了
					if ((Integer)data[0] == 2
							&& getProperty() != null
							&& !getProperty().equalsIgnoreCase("")
							&& getProperty().equalsIgnoreCase(
									"level101_egg_0")) {
						isGetRightEgg = true;
						// 把蛋的透明度恢复
						dbEggRight.setAlpha(255);
						// 如果左边的蛋也放好了
						if (mIsLeftEggMove) {
							// 把灯换成绿色
							dbLight.setImage(generateBmpFromAssert(assertDec
									+ "level129_green.png"));
							openTheDoor();
						}
						// 如果没有
						else {
							// 把灯换成黄色
							dbLight.setImage(generateBmpFromAssert(assertDec
									+ "level129_yellow.png"));
						}
					}
				}

			}

			break;

		}
		}
		return true;
	}

	private boolean validateLevelFinish() {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	/**
	 * Hit-tests against the bean's response rectangle rather than its image; a null bean gives
	 * false, and coordinates are truncated to int.
	 */
	public static boolean isContainPoint(DrawableBeanExtend bean, float x, float y) {
		Rect r = null;
		if (bean == null) {
			return false;
		} else {
			r = new Rect();
			bean.getResponseRect(r);
			return r.contains((int) x, (int) y);
		}
	}
	@Override
	public void start() {
		super.start();
	}
	@Override
	public void destroy() {
		super.destroy();
		// Covers leaving the level before both tilts have fired.
		mSensorManager.unregisterListener(this);
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
	}
	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
		
	}
	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// 门移动完
		mIsDoorOpen = true;
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// 如果右边的蛋还没放置好
		if (!mIsEggRightPostion) {
			// 让右边的蛋显示出来
			if (event.values[2] < -2) {
				mIsEggRightPostion = true;
				dbEggRight.setVisiable(true);
				// 如果左边的蛋已经移动好了
				if (mIsLeftEggMove) {
					// Unregisters only when both tilt conditions have fired.
					mSensorManager.unregisterListener(this);
				}
			}
		}
		// 倾斜时让左边的蛋移动
		if (event.values[1] < -8  && event.values[2] < 4) {
				mIsLeftEggMove = true;
				dbEggLeft
						.runAction(new TranslateAction(
								dbEggLeft.getX(),
								dbEggLeft.getY(),
								convertCoordinate(29),
								convertCoordinate(209), 500,
								new translaionAction()));
				// 如果右边的蛋已经移动好了
				if (mIsEggRightPostion) {
					// 取消监听
					mSensorManager.unregisterListener(this);

				}
		} 
		
		System.out.println("SensorManager.DATA_X="+event.values[0]);
		System.out.println("SensorManager.DATA_Y="+event.values[1]);
		System.out.println("SensorManager.DATA_Z="+event.values[2]);
		
		
	}

	/**
	 * Listens to the left egg's slide; its stop sets the bulb colour.
	 */
	class translaionAction implements Action.OnActionListener {

		@Override
		public void onActionStart(DrawableBeanExtend drawableBean, Action action) {

		}

		@Override
		public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
			// 如果左边的蛋移动到位并且地右边的蛋也放置好
			if (mIsEggRightPostion && isGetRightEgg) {
				dbLight.setImage(generateBmpFromAssert(assertDec
						+ "level129_green.png"));
				openTheDoor();
			} else {
				dbLight.setImage(generateBmpFromAssert(assertDec
						+ "level129_yellow.png"));
			}

		}

	}

}
