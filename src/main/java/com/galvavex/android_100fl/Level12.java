/*
 * Runs a level where each of two balls is launched by a button press, and the ball must rise high
 * enough to light the lamp above it. A press records its start time and side. On release,
 * calculate turns the hold time into a target height and starts that side's jump runnable. The
 * jump runnable steps the ball up, may mark the side done, then hands off to the fall runnable,
 * which returns the ball to the baseline. When both sides are done, the door runnable slides the
 * two doors apart, and only after that are taps on the next arrow accepted.
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

public class Level12 extends LevelView{
	
	private static final String screenBackground = "screenBackground";
	private static final String leftBall = "leftBall";
	private static final String rightBall = "rightBall";
	private static final String leftLight = "leftLight";
	private static final String rightLight = "rightLight";
	private static final String leftLampStand = "leftLampStand";
	private static final String rightLampStand = "rightLampStand";
	private static final String leftButton = "leftButton";
	private static final String rightButton = "rightButton";
	private static final String arrow_next = "arrow_next";
	
	private float leftJumpHeight;
	private float rightJumpHeight;
	/**
	 * Set in the constructor as the ball's baseline Y minus the lamp stand's Y minus 10, so a ball
	 * at 491 and a stand at 158 give 323.
	 */
	private static float LEFT_JUMP_MAX_HEIGHT;
	private static float RIGHT_JUMP_MAX_HEIGHT;
	/**
	 * Height lost per millisecond of hold, chosen so that a hold of TIME_TOLERANCE (1000 ms) would
	 * remove the whole maximum.
	 */
	private static float Left_Velocity;
	private static float Right_Velocity;
	private long startTime;
	/**
	 * Both buttons share isLeft, timeStart and startTime, so the latest accepted press decides
	 * whose jump the next release launches.
	 */
	private boolean isLeft;
	private static float JUMP_BASE_LINE;
	private static final float TIME_TOLERANCE = 1000f;
	
	private boolean isVictory = false;
	private boolean timeStart = false;
		
	private boolean leftOK;
	private boolean rightOK;
	
	/**
	 * True from the press until the ball lands back on the baseline; while it is set, that side's
	 * button press is ignored.
	 */
	private boolean isLeftJumping;
	private boolean isRightJumping;
	
	private int doorWidth;
	
	public Level12(Main context) {
		super(context);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level012_bg_hd, 0));
		
		DrawableBean doorLeft = new DrawableBean(context, 130, 218, R.drawable.level012_door_left_hd, 1);
		items.put("door_left", doorLeft);
		
		// Screen bounds of the left door image at its starting position, taken from its position
		// and bitmap size.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		
		DrawableBean doorRight = new DrawableBean(context, 320, 218, R.drawable.level012_door_right_hd, 1);
		items.put("door_right", doorRight);

		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();

		// The door runnable stops once the doors have moved further than this width.
		doorWidth = doorRight.getImage().getWidth();
		
		items.put(leftButton, new DrawableBean(context, 26, 671, R.drawable.level012_button_hd, 4));
		items.put(rightButton, new DrawableBean(context, 512, 671, R.drawable.level012_button_hd, 4));
		
		items.put(leftLampStand, new DrawableBean(context, 22, 158, R.drawable.level012_lampstand_left_hd, 6));
		items.put(rightLampStand, new DrawableBean(context, 503, 164, R.drawable.level012_lampstand_right_hd, 6));
		
		items.put(leftLight, new DrawableBean(context, 35, 136, R.drawable.level012_lamplight_white_hd, 5));
		items.put(rightLight, new DrawableBean(context, 517, 136, R.drawable.level012_lamplight_white_hd, 5));
		
		items.put(leftBall, new DrawableBean(context, 66, 491, R.drawable.level012_smallball_hd, 4));
		items.put(rightBall, new DrawableBean(context, 548, 491, R.drawable.level012_smallball_hd, 4));
		
		items = Utils.mapSort(items);
		
		JUMP_BASE_LINE = items.get(leftBall).getY();
		LEFT_JUMP_MAX_HEIGHT = JUMP_BASE_LINE - items.get(leftLampStand).getY()-10;
		RIGHT_JUMP_MAX_HEIGHT = JUMP_BASE_LINE - items.get(rightLampStand).getY()-10;
		
		Left_Velocity = LEFT_JUMP_MAX_HEIGHT/TIME_TOLERANCE;
		Right_Velocity = RIGHT_JUMP_MAX_HEIGHT/TIME_TOLERANCE;
		
		isRightJumping = false;
		isLeftJumping = false;
		rightOK = false;
		leftOK = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock)
			return super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// isVictory is tested first, so the arrow, which is absent until both lamps are lit,
			// is never looked up before then; it becomes true only when the doors finish opening.
			if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
				context.playSound("victory");
				super.victory();
				return true;
			}
			if(!isLeftJumping&&Utils.isContainPoint(items.get(leftButton), event.getX(), event.getY())){
				isLeftJumping = true;
				isLeft = true;
				timeStart = true;
				startTime = System.currentTimeMillis();
				return true;
			}
			if(!isRightJumping&&Utils.isContainPoint(items.get(rightButton), event.getX(), event.getY())){
				isRightJumping = true;
				isLeft = false;
				timeStart = true;
				startTime = System.currentTimeMillis();
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Only a release that follows an accepted press launches a jump, and clearing
			// timeStart stops a later release from launching again.
			if(timeStart){
				timeStart = false;
				calculate(System.currentTimeMillis() - startTime);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	// The longer the button is held, the lower the ball jumps
	private void calculate(long duringTime){
		// With the 323 maximum, a tap of 50 ms or less gives 323 and lights the lamp, while a 500
		// ms hold gives 323 - 161.5 - 10 = 151.5. Every hold over 50 ms ends below the maximum,
		// and a height of zero or less ends the jump on its first step.
		if(isLeft){
			if(duringTime<=50){
				leftJumpHeight = LEFT_JUMP_MAX_HEIGHT;
			}else{
				leftJumpHeight = LEFT_JUMP_MAX_HEIGHT - Left_Velocity * duringTime - 10;
			}
			handler.postDelayed(leftJumpRunnable, Global.THREADSLEEPTIME);
		}else{
			if(duringTime<=50){
				rightJumpHeight = RIGHT_JUMP_MAX_HEIGHT;
			}else{
				rightJumpHeight = RIGHT_JUMP_MAX_HEIGHT - Right_Velocity * duringTime - 10;
			}
			handler.postDelayed(rightJumpRunnable, Global.THREADSLEEPTIME);
		}
	}
	
	private boolean check(){
		if(leftOK&&rightOK)
			return true;
		return false;
	}
	
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Each tick moves the left door left and the right door right by DOORMOVESTEP, then reposts.
	 * Once moveWidth exceeds doorWidth, it stops and sets isVictory.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			if(items != null){
				if(moveWidth <= doorWidth){
					items.get("door_left").setX(
							items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(
							items.get("door_right").getX() + Global.DOORMOVESTEP);
	
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				}else{
					isVictory = true;
				}
			}
		}
	};
	
	/**
	 * Per-tick rise and fall distances are scaled by the zoom rate, and the larger fall step
	 * brings the ball down in fewer ticks.
	 */
	final float ballJumpStep = 6.3f * Global.zoomRate;
	final float ballFallStep = 6.9f * Global.zoomRate;
	/**
	 * leftBallDistance is raised before the test, so the ball moves only while the new total is
	 * still below the target. With target 323 and step 6.3, it moves 51 times (321.3 in all) and
	 * stops when the total reaches 327.6.
	 */
	private Runnable leftJumpRunnable = new Runnable() {
		
		@Override
		public void run() {			
			if(items != null){
				leftBallDistance += ballJumpStep;
				if(leftBallDistance < leftJumpHeight ){
					items.get(leftBall).setY((float) (items.get(leftBall).getY()-ballJumpStep));
					postInvalidate();
					handler.post(this);
				}else{
					// Only a target equal to the full maximum, which means a tap of 50 ms or less,
					// lights the lamp.
					if(leftJumpHeight >= LEFT_JUMP_MAX_HEIGHT){
						leftOK = true;
						items.get(leftLight).setImage(R.drawable.level012_lamplight_green_hd);
						items=Utils.mapSort(items);
						postInvalidate();
						
						// When this side completes the pair, the doors start opening and the next
						// arrow is added.
						if(check()){
							handler.postDelayed(runnable, Global.THREADSLEEPTIME);
							items.put(arrow_next, new DrawableBean(context, 283f, 309f, R.drawable.level001_button_next_hd, 2));
							items = Utils.mapSort(items);
						}
					}
					leftJumpHeight = items.get(leftBall).getY();
					handler.post(leftFallRunnable);
				}
			}
		}
	};
	float leftBallDistance;
	/**
	 * Subtracts ballFallStep from the risen distance until it goes negative. From 327.6 with step
	 * 6.9, that is 47 moves (324.3), so the snap to JUMP_BASE_LINE absorbs the gap. Clearing
	 * isLeftJumping lets the button work again.
	 */
	private Runnable leftFallRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(items != null){
				leftBallDistance -= ballFallStep;
				if(leftBallDistance >= 0){
					items.get(leftBall).setY((float) (items.get(leftBall).getY()+ballFallStep));
					postInvalidate();

					handler.post(this);
				}else{
					leftBallDistance = 0;
					items.get(leftBall).setY(JUMP_BASE_LINE);
					isLeftJumping = false;
					postInvalidate();
				}
			}
		}
	};
	
	float rightBallDistance;
	/**
	 * Mirrors the left jump, using the right-side distance, target and lamp.
	 */
	private Runnable rightJumpRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(items != null){
				rightBallDistance += ballJumpStep;
				if(rightBallDistance<rightJumpHeight){
					items.get(rightBall).setY((float) (items.get(rightBall).getY()-ballJumpStep));
					postInvalidate();
					handler.post(this);
				}else{
					if(rightJumpHeight >= RIGHT_JUMP_MAX_HEIGHT){
						rightOK = true;
						items.get(rightLight).setImage(R.drawable.level012_lamplight_green_hd);
						items=Utils.mapSort(items);
						postInvalidate();
						
						if(check()){
							handler.postDelayed(runnable, Global.THREADSLEEPTIME);
							items.put(arrow_next, new DrawableBean(context, 283f, 309f, R.drawable.level001_button_next_hd, 2));
							items = Utils.mapSort(items);
						}
					}
					rightJumpHeight = items.get(rightBall).getY();
					handler.post(rightFallRunnable);
				}
			}
		}
	};
	
	/**
	 * Mirrors the left fall, but redraws after every tick, including the landing one.
	 */
	private Runnable rightFallRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(items != null){
				rightBallDistance -= ballFallStep;
				if(rightBallDistance >= 0){
					items.get(rightBall).setY(items.get(rightBall).getY() + ballFallStep);
					handler.post(this);
				}else{
					rightBallDistance = 0;
					items.get(rightBall).setY(JUMP_BASE_LINE);
					isRightJumping = false;
				}
				postInvalidate();
			}
		}
	};

	@Override
	void start() {
		
	}

	@Override
	void destroy() {
		
	}
	
}
