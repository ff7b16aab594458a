/*
 * A football mini-game level. Tilting the device moves the ball up or down within the door frame's
 * height, while a 20 ms loop walks the goalkeeper up and down across the goal. A rightward swipe
 * that starts on the ball launches a shot, which the loop moves each tick. A miss, a stall or a
 * keeper hit resets the ball after a second; a goal stops the loop and slides the door open.
 * start() must run before anything moves, and once the door animation ends, tapping the next arrow
 * wins.
 */
package com.galvavex.android_100fl.levels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.Observable;

@SuppressLint("ViewConstructor")
public class Level123 extends LevelViewExtend implements Action.OnActionListener {
	/**
	 * Pixels the goalkeeper moves on each 20 ms tick of the loop.
	 */
	private static final int SPEED_GOAL_KEEPER = 5;
	/**
	 * Direction markers stored in the goalkeeper's data slot; the loop swaps them at the goal's
	 * edges.
	 */
	private static final String MOVE_DOWN = "down";
	private static final String MOVE_UP = "up";
	private static final String ASSERT_PATH = "annex/level23/";
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	private DrawableBeanExtend mArrowNext;
	private Rect doorRect;
	/**
	 * Set only by onActionStop, once the door slide finishes; the next arrow is ignored until
	 * then.
	 */
	private boolean mIsDoorOpen = false;
	private DrawableBeanExtend mDoor;
	private DrawableBeanExtend mGoalkeeper;
	private DrawableBeanExtend mFootBall;
	private TranslateAction mDoorMoveAction;
	private boolean mIsRuning = false;
	private boolean mIsShooting = false;
	private boolean mReadyToShooting = false;
	/**
	 * Set by a goal or by openTheDoor; after that, touches only check the next arrow.
	 */
	private boolean mIsLevelFinish;
	/**
	 * Captured on a press over the ball and used on release to work out the swipe speed.
	 */
	private long downTime;// time touch screen
	private float down_x;
	private float down_y;
	/**
	 * Swipe speed in pixels per millisecond times 12, capped at 30 horizontally and 15 vertically;
	 * a 200 px swipe in 100 ms gives 2 * 12 = 24.
	 */
	private float mSpeedX;
	private float mSpeedY;
	/**
	 * Ticks since the shot began; every full 10 ticks take one unit off the horizontal speed.
	 */
	private int mShotTicks;

	SensorEventListener mSensorLitenner = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float valuesChanged;
			if (mIsShooting || mReadyToShooting) {
				// while the football is being shot or aimed, the sensor has no effect.
				return;
			}
			// Which accelerometer axis is read depends on Global.SCREENRATATION: values[0] when it
			// is nonzero, values[1] otherwise.
			if (Global.SCREENRATATION != 0) {
				valuesChanged = event.values[0];
			} else {
				valuesChanged = event.values[1];
			}
			// Readings between -1 and 1 leave the ball still; beyond them it steps 3 px, down
			// while above the frame bottom minus 100, up while below the frame top.
			if (valuesChanged > 1f) {
				if (mFootBall.getY() < (doorRect.bottom - 100)) {
					mFootBall.setPosition(mFootBall.getX(), mFootBall.getY()
							+ 3);
				}
			} else if (valuesChanged < -1f) {
				if ((int) mFootBall.getY() > doorRect.top) {
					mFootBall.setPosition(mFootBall.getX(), mFootBall.getY()
							- 3);
				}
			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * The game loop reposts itself every 20 ms only while mIsRuning is true.
	 */
	Runnable runanble = new Runnable() {
		@Override
		public void run() {
			if (mIsRuning) {
				// run for mGoalkeeper
				if (((String) mGoalkeeper.getData()).equals(MOVE_DOWN)) {
					// The keeper steps 5 px before the edge test, so it can pass goalRect.top or
					// the bottom limit by up to 5 px before it turns.
					if (mGoalkeeper.getY() > (goalRect.bottom - mGoalkeeper
							.getHeight())) {
						mGoalkeeper.setData(MOVE_UP);
					} else {
						mGoalkeeper.setPosition(mGoalkeeper.getX(), mGoalkeeper
								.getY() + SPEED_GOAL_KEEPER);
					}
				} else if (((String) mGoalkeeper.getData()).equals(MOVE_UP)) {
					if (mGoalkeeper.getY() < (goalRect.top)) {
						mGoalkeeper.setData(MOVE_DOWN);
					} else {
						mGoalkeeper.setPosition(mGoalkeeper.getX(), mGoalkeeper
								.getY() - SPEED_GOAL_KEEPER);
					}
				}

				// Each exit that posts mResetBall returns without reposting this loop, so the loop
				// pauses until the reset restarts it a second later.
				if (mIsShooting) {
					if (mFootBall.getY() > (doorRect.bottom - mFootBall
							.getHeight())) {
						mHandler.postDelayed(mResetBall, 1000);
						return;
					} else if (mFootBall.getY() < doorRect.top) {
						mHandler.postDelayed(mResetBall, 1000);
						return;
					} else if (mFootBall.getX() >= goalRect.right + 60) {
						mHandler.postDelayed(mResetBall, 1000);
						return;
					} else {
						if (mFootBall.getX() < goalRect.right + 60) {
							if (isHitGoalKeeper()) {
								mHandler.postDelayed(mResetBall, 1000);
								return;
							} else {
								mShotTicks++;
								// With mSpeedX 24 and mShotTicks 25, the step is 24 - 2 = 22
								// before conversion. Once the converted step reaches 0, the ball
								// has stalled and is reset.
								int speedX = convertCoordinate(mSpeedX
										- (int) (mShotTicks / 10f));
								int speedY = convertCoordinate(mSpeedY);
								if (speedX == 0) {
									mHandler.postDelayed(mResetBall, 1000);
									return;
								}
								mFootBall.setPosition(mFootBall.getX()
										+ speedX, mFootBall.getY() + speedY);
								// A goal clears mIsRuning, so the post below still happens but
								// that run does nothing.
								if (isGoal()) {
									mIsRuning = false;
									setOpen(true);
									mIsLevelFinish = true;
									mDoor.runAction(mDoorMoveAction);
								}
							}
						}
					}
				}
				mHandler.postDelayed(this, 20);
			}
		}
	};
	/**
	 * Puts the ball back at its starting spot, ends the shot and restarts the loop if the level is
	 * still running.
	 */
	private final Runnable mResetBall = new Runnable() {
		@Override
		public void run() {
			mFootBall.setPosition(convertCoordinate(0),
					convertCoordinate(352));
			mIsShooting = false;
			if (mIsRuning) {
				mHandler.postDelayed(runanble, 20);
			}
		}
	};
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	/**
	 * The target area; the whole inset ball must fit inside it, and the keeper patrols its
	 * vertical span.
	 */
	private Rect goalRect = new Rect(convertCoordinate(560),
			convertCoordinate(320), convertCoordinate(620),
			convertCoordinate(475));

	public Level123(Main m) {
		super(m);
		this.generateAndAddDrawableBean(m, 0, 0,
				generateBmpFromAssert(ASSERT_PATH + "level123_bg.jpg"),
				0, null);
		this.mArrowNext = generateAndAddDrawableBean(m, 283, 342,
				R.drawable.level001_button_next_hd,
				1, null);
		DrawableBeanExtend mDoorFrame = generateAndAddDrawableBean(m,
				118, 212, generateBmpFromAssert(ASSERT_PATH
						+ "level123_door_frame.png"),
				2, null);
		mDoor = generateAndAddDrawableBean(m, 124, 222,
				generateBmpFromAssert(ASSERT_PATH + "level123_door.png"),
				2, null);
		// The door frame's bounds limit the ball's tilt range and the miss tests. They also clip
		// the door, so the sliding door vanishes outside the frame.
		doorRect = new Rect(mDoorFrame.getX(), mDoorFrame.getY(),
				mDoorFrame.getX() + mDoorFrame.getWidth(), mDoorFrame.getY()
						+ mDoorFrame.getHeight());

		// Given the door's negated width and this level as listener, so onActionStop runs when the
		// slide ends.
		mDoorMoveAction = new TranslateAction(0,
				1, 0,
				1, -mDoor.getWidth(), 1, 0, 1, 1000,
				this);
		mGoalkeeper = generateAndAddDrawableBean(m, 515, 373,
				generateBmpFromAssert(ASSERT_PATH + "level123_player.png"),
				3, null);
		// The loop casts this data to String and calls equals on it, so it must be set before
		// start().
		mGoalkeeper.setData(MOVE_DOWN);
		mDoor.setClipRect(doorRect);
		mFootBall = generateAndAddDrawableBean(m, 0, 352, generateBmpFromAssert(ASSERT_PATH
				+ "level123_football.png"), 3, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void update(Observable o, Object msg) {
		super.update(o, msg);
	}

	@Override
	public void start() {
		super.start();
		// The flag is set before the first post because the loop does nothing without it; the
		// first tick comes after 500 ms.
		mIsRuning = true;
		mHandler.postDelayed(runanble, 500);
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(mSensorLitenner, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Both callbacks are removed so neither the loop nor a pending reset runs after the view
		// leaves the window.
		mHandler.removeCallbacks(runanble);
		mHandler.removeCallbacks(mResetBall);
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorLitenner);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		if (context.isLock) {
			result = super.onTouchEvent(event);
			return result;
		}
		// Cleared on every event, moves included, and set again only by a press on the ball, which
		// pauses tilt control.
		mReadyToShooting = false;
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		// Reset on every touch outside a shot so the speed decay starts from zero for the next shot.
		if (!mIsShooting) {
			mShotTicks = 0;
		}
		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen) {
					victory();

					context.playSound("victory");
				}
			}
			result = super.onTouchEvent(event);
			return result;
		}
		if (mIsShooting) {
			// if mFootBall is Shooting, touch screen will be not
			// effected.
			result = super.onTouchEvent(event);
			return result;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			if (!Utils.isContainPoint(mFootBall, x, y)) {
				result = super.onTouchEvent(event);
				return result;
			}
			mReadyToShooting = true;
			downTime = System.currentTimeMillis();
			down_x = x;
			down_y = y;
			break;
		}

		case MotionEvent.ACTION_UP: {
			Log.i("ACTION_UP", "+++++++++++++++++++++++++++++++++++++");
			// The release uses the last press stored over the ball; a down_x of 0 counts as no
			// press.
			if (down_x != 0) {
				float time = System.currentTimeMillis() - downTime;
				Log.i("ACTION_UP", "time = " + time);
				Log.i("ACTION_UP", "x - down_x " + (x - down_x));
				Log.i("ACTION_UP", "speedx " + (x - down_x) / time);
				if (x - down_x < 0) {
					// a swipe to the left does not shoot the football.
					return true;
				}
				// Positive y speed moves the ball down, since screen y grows downward.
				mSpeedX = Math.min(((x - down_x) / time) * 12, 30);
				mSpeedY = Math.min(((y - down_y) / time) * 12, 15);
				mIsShooting = true;
				Log.i("ACTION_UP", "SpeedX = " + mSpeedX + "SpeedY = "
						+ mSpeedY);
			}
			break;
		}
		}
		return result;
	}

	/**
	 * Shrinks both boxes before testing: the ball by 32 px per side horizontally and 33
	 * vertically, the keeper by 10 on the left, 20 on the right and 14 top and bottom.
	 */
	private boolean isHitGoalKeeper() {
		Rect ballRect = new Rect(mFootBall.getX() + convertCoordinate(32),
				mFootBall.getY() + convertCoordinate(33),
				mFootBall.getX() + mFootBall.getWidth()
						- convertCoordinate(32),
				mFootBall.getY() + mFootBall.getHeight()
						- convertCoordinate(33));
		Rect goalKeeperRect = new Rect(mGoalkeeper.getX()
				+ convertCoordinate(10),
				mGoalkeeper.getY() + convertCoordinate(14),
				mGoalkeeper.getX() + mGoalkeeper.getWidth()
						- convertCoordinate(20),
				mGoalkeeper.getY() + mGoalkeeper.getHeight()
						- convertCoordinate(14));
		return Rect.intersects(goalKeeperRect, ballRect);
	}

	/**
	 * Counts as a goal only when the ball box, inset by 32 and 25, lies wholly inside goalRect.
	 */
	private boolean isGoal() {
		Rect ballRect = new Rect(mFootBall.getX() + convertCoordinate(32),
				mFootBall.getY() + convertCoordinate(25),
				mFootBall.getX() + mFootBall.getWidth()
						- convertCoordinate(32),
				mFootBall.getY() + mFootBall.getHeight()
						- convertCoordinate(25));
		if (goalRect.contains(ballRect)) {
			return true;
		}
		return false;
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		mIsLevelFinish = true;
		mDoor.runAction(mDoorMoveAction);
	}

	@Override
	public void onActionStart(DrawableBeanExtend mTarget, Action mAction) {
	}

	/**
	 * Marks the door open once its slide ends, enabling the next arrow.
	 */
	@Override
	public void onActionStop(DrawableBeanExtend mTarget, Action mAction) {
		mIsDoorOpen = true;
	}

}
