/*
 * A two-ball timing puzzle: pressing a button and releasing it launches that side's ball to a
 * height set by how long the press lasted, and the side's lamp turns green only on a full-height
 * jump. Touch handling records the press start and passes the release duration to calculate, which
 * picks a target height and starts that side's jump runnable. The jump runnable chains to a fall
 * runnable that returns the ball to the base line. Once both lamps are green, the door runnable
 * slides the doors apart and then sets isVictory, so tapping the arrow finishes the level. Every
 * animation step runs on the one Handler and shares the items map.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level12 extends LevelView {
	private static final String screenBackground = "screenBackground";
	private static final String rightBall = "rightBall";
	private static final String leftBall = "leftBall";
	private static final String rightLight = "rightLight";
	private static final String leftLight = "leftLight";
	private static final String rightLampStand = "rightLampStand";
	private static final String leftLampStand = "leftLampStand";
	private static final String rightButton = "rightButton";
	private static final String leftButton = "leftButton";
	private static final String arrow_next = "arrow_next";

	/**
	 * Set by the door runnable only after the doors have fully opened; until then arrow taps are
	 * ignored.
	 */
	private boolean isVictory = false;
	private boolean timeStart = false;

	/**
	 * Static, so these are shared by all instances and recomputed by each constructor from the
	 * ball and lamp-stand positions.
	 */
	private static float LEFT_JUMP_MAX_HEIGHT;
	private static float RIGHT_JUMP_MAX_HEIGHT;
	private static float JUMP_BASE_LINE;
	private static float Left_Velocity;// 左跳跃速度
	private static float Right_Velocity;// 右跳跃速度
	/**
	 * Press length in milliseconds over which the target height drops from the maximum; the
	 * velocities are the height lost per millisecond.
	 */
	private static final float TIME_TOLERANCE = 1000;
	private long startTime;
	private float leftJumpHeight;
	private float rightJumpHeight;
	private boolean isLeftJumping;
	private boolean isRightJumping;
	/**
	 * Which side the pending release belongs to; pressing the other button before releasing
	 * overwrites it and the start time.
	 */
	private boolean isLeft;// true: left ball; false: right ball
	private boolean leftOK;
	private boolean rightOK;

	public Level12(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level012_bg_hd, 0));

		DrawableBean doorLeft = new DrawableBean(context, 130, 94 + 124,
				R.drawable.level012_door_left_hd, 1);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 320, 94 + 124,
				R.drawable.level012_door_right_hd, 1);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX()
				+ doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY()
				+ doorRight.getImage().getHeight();
		// Taken from the right door image; the door runnable keeps sliding until it has moved
		// farther than this.
		doorWidth = doorRight.getImage().getWidth();

		items.put(leftButton, new DrawableBean(context, 26, 709 - 118,
				R.drawable.level012_button_hd, 4));
		items.put(rightButton, new DrawableBean(context, 512, 709 - 118,
				R.drawable.level012_button_hd, 4));
		items.put(leftLampStand, new DrawableBean(context, 22, 258 - 100,
				R.drawable.level012_lampstand_left_hd, 6));
		items.put(rightLampStand, new DrawableBean(context, 503, 264 - 100,
				R.drawable.level012_lampstand_right_hd, 6));

		items.put(leftLight, new DrawableBean(context, 35, 236 - 100,
				R.drawable.level012_lamplight_white_hd, 5));
		items.put(rightLight, new DrawableBean(context, 517, 236 - 100,
				R.drawable.level012_lamplight_white_hd, 5));

		items.put(leftBall, new DrawableBean(context, 66, 591 - 100,
				R.drawable.level012_smallball_hd, 4));
		items.put(rightBall, new DrawableBean(context, 548, 591 - 100,
				R.drawable.level012_smallball_hd, 4));

		items = Utils.mapSort(items);

		// The left ball's starting Y is the base line for both balls, and each maximum is the gap
		// up to that side's lamp stand, less 10.
		JUMP_BASE_LINE = items.get(leftBall).getY();
		LEFT_JUMP_MAX_HEIGHT = JUMP_BASE_LINE
				- items.get(leftLampStand).getY() - 10;
		RIGHT_JUMP_MAX_HEIGHT = JUMP_BASE_LINE
				- items.get(rightLampStand).getY() - 10;
		// Example: with a maximum of 300, velocity is 0.3 per ms, and a 200 ms press gives 300 -
		// 60 - 10 = 230.
		Left_Velocity = LEFT_JUMP_MAX_HEIGHT / TIME_TOLERANCE;
		Right_Velocity = RIGHT_JUMP_MAX_HEIGHT / TIME_TOLERANCE;

		isRightJumping = false;
		isLeftJumping = false;
		rightOK = false;
		leftOK = false;
	}

	@Override
	public synchronized void openTheDoor() {
		// Starts the door-sliding loop and shows the next arrow, which responds only after the
		// loop sets isVictory.
		setOpen(true);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		items.put(arrow_next, new DrawableBean(context, 283, 309,
				R.drawable.level001_button_next_hd, 2));
		items = Utils.mapSort(items);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While context.isLock is set, every touch goes straight to the superclass.
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (isVictory
						&& Utils.isContainPoint(items.get(arrow_next),
								event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				} else if (!isLeftJumping
						&& Utils.isContainPoint(items.get(leftButton),
								event.getX(), event.getY())) {
					// The jumping flag blocks a new press on this side until its fall runnable has
					// landed the ball.
					isLeftJumping = true;
					isLeft = true;
					timeStart = true;
					startTime = System.currentTimeMillis();
					return true;
				} else if (!isRightJumping
						&& Utils.isContainPoint(items.get(rightButton),
								event.getX(), event.getY())) {
					isRightJumping = true;
					isLeft = false;
					timeStart = true;
					startTime = System.currentTimeMillis();
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				return true;
			case MotionEvent.ACTION_UP:
				// timeStart limits measurement to one release per button press; other releases
				// just return true.
				if (timeStart) {
					timeStart = false;
					calculate(System.currentTimeMillis() - startTime);
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Only a press of 50 ms or less yields the maximum height; any longer press gives at least 10
	 * less, so the lamp check in the jump runnable fails. A press of TIME_TOLERANCE or more gives
	 * a negative target, so the ball does not rise at all.
	 */
	private void calculate(long duringTime) {
		if (isLeft) {
			if (duringTime <= 50) {
				leftJumpHeight = LEFT_JUMP_MAX_HEIGHT;
			} else {
				leftJumpHeight = LEFT_JUMP_MAX_HEIGHT - Left_Velocity
						* duringTime - 10;
			}
			handler.postDelayed(leftJumpRunnable, Global.THREADSLEEPTIME);
		} else {
			if (duringTime <= 50) {
				rightJumpHeight = RIGHT_JUMP_MAX_HEIGHT;
			} else {
				rightJumpHeight = RIGHT_JUMP_MAX_HEIGHT - Right_Velocity
						* duringTime - 10;
			}
			handler.postDelayed(rightJumpRunnable, Global.THREADSLEEPTIME);
		}
	}

	private boolean check() {
		return leftOK && rightOK;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void start() {
	}

	private int doorWidth;
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Each tick moves the doors apart by DOORMOVESTEP and reposts itself until moveWidth exceeds
	 * doorWidth; if items is null the loop stops without reposting.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(
							items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(
							items.get("door_right").getX() + Global.DOORMOVESTEP);
					Level12.this.postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
			}
		}
	};

	/**
	 * Per-tick steps scaled by Global.zoomRate; the fall step is larger, so the ball comes down in
	 * fewer ticks than it went up.
	 */
	final float ballJumpStep = 6.3f * Global.zoomRate;
	final float ballFallStep = 6.9f * Global.zoomRate;
	float leftBallDistance;
	float rightBallDistance;

	private Runnable leftJumpRunnable = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				// The distance is counted before the compare, so the ball moves only while the
				// count stays below the target; with a step of 6.3 and a target of 20, it moves at
				// 6.3, 12.6 and 18.9, then stops at 25.2.
				leftBallDistance += ballJumpStep;
				if (leftBallDistance < leftJumpHeight) {
					items.get(leftBall).setY(
							items.get(leftBall).getY() - ballJumpStep);
					Level12.this.postInvalidate();
					handler.post(this);
				} else {

					// Only a full-height jump lights the lamp; leftOK stays true once set, so each
					// side needs to succeed just once.
					if (leftJumpHeight >= LEFT_JUMP_MAX_HEIGHT) {
						leftOK = true;
						items.get(leftLight).setImage(
								R.drawable.level012_lamplight_green_hd);
						items = Utils.mapSort(items);
						Level12.this.postInvalidate();
						// Starts the same door loop and arrow as openTheDoor when the left side is
						// the second to succeed.
						if (check()) {
							handler.postDelayed(runnable,
									Global.THREADSLEEPTIME);
							items.put(arrow_next, new DrawableBean(context,
									283, 309, R.drawable.level001_button_next_hd, 2));
							items = Utils.mapSort(items);
						}
					}
					// leftJumpHeight is reused to hold the ball's Y; calculate overwrites it
					// before the next jump.
					leftJumpHeight = items.get(leftBall).getY();
					handler.post(leftFallRunnable);
				}
			}

		}
	};
	private Runnable leftFallRunnable = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				leftBallDistance -= ballFallStep;
				// Once the distance goes negative, the ball is snapped to JUMP_BASE_LINE to absorb
				// the gap between jump and fall steps, and the side is freed for another press.
				if (leftBallDistance >= 0) {
					items.get(leftBall).setY(
							items.get(leftBall).getY() + ballFallStep);
					Level12.this.postInvalidate();
					handler.post(this);
				} else {
					leftBallDistance = 0;
					items.get(leftBall).setY(JUMP_BASE_LINE);
					isLeftJumping = false;
					Level12.this.postInvalidate();
				}
			}
		}
	};
	private Runnable rightJumpRunnable = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				rightBallDistance += ballJumpStep;
				if (rightBallDistance < rightJumpHeight) {
					items.get(rightBall).setY(
							items.get(rightBall).getY() - ballJumpStep);
					Level12.this.postInvalidate();
					handler.post(this);
				} else {
					// Same rule as the left side; succeeding here second triggers openTheDoor.
					if (rightJumpHeight >= RIGHT_JUMP_MAX_HEIGHT) {
						rightOK = true;
						items.get(rightLight).setImage(
								R.drawable.level012_lamplight_green_hd);
						items = Utils.mapSort(items);
						Level12.this.postInvalidate();
						if (check()) {
							openTheDoor();
						}
					}
					rightJumpHeight = items.get(rightBall).getY();
					handler.post(rightFallRunnable);
				}

			}
		}
	};
	private Runnable rightFallRunnable = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				rightBallDistance -= ballFallStep;
				if (rightBallDistance >= 0) {
					items.get(rightBall).setY(
							items.get(rightBall).getY() + ballFallStep);
					handler.post(this);
				} else {
					rightBallDistance = 0;
					items.get(rightBall).setY(JUMP_BASE_LINE);
					isRightJumping = false;
				}
				// Unlike the left fall, this redraws on every tick, including the landing one.
				Level12.this.postInvalidate();
			}
		}
	};
}
