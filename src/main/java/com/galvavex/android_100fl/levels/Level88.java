/*
 * Runs a ball-and-hats puzzle level. The player drags a ball, slides hat C vertically, slides hat
 * E horizontally, taps hat D to flip it, then releases the ball. Releasing posts runnableFall on
 * the shared Handler, which steps the ball down each tick; when the ball lands in a hat's entry
 * band, it reappears at another hat's exit point and hands off to a rising, slanting or arcing
 * Runnable. Those Runnables share currentHeight, moveStep and the isJuct route flags, and
 * context.isLock blocks touches from release until a chain ends. runnableSuccess, which opens the
 * door, is posted from the hat-B branch of runnableFall.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level88 extends LevelView {

	/**
	 * Keys into items for the two door halves; onDraw matches them case-insensitively to clip the
	 * doors once isSuccessFlag is set.
	 */
	public static final String door_left = "door_left";
	public static final String door_right = "door_right";
	/**
	 * Key of the next-arrow button, whose tap is acted on only after isSuccessFlag is set.
	 */
	public String str_arrow_next = "arrow_next";

	private String screenBackground = "screenBackground";
	/**
	 * compareX and compareY bound ball drags, and compareY is also the ground line where falls,
	 * slants and arcs end; screenMargin is 5% of the screen width.
	 */
	private float screenWidth, screenHeight, screenMargin, compareX,
			compareY;
	/**
	 * C's lower drag limit, the converted -350 units; a drag that reaches it snaps C to
	 * -hatCInitY.
	 */
	int compareYfromC;

	private Paint paint;
	/**
	 * Recomputed by isHatCNearWind each time C is released; the success path needs it true, and
	 * while it is false a ball leaving C can be blown sideways near the wind.
	 */
	private boolean cLowWindPosition = false;
	/**
	 * Becomes true only when E is dragged to hatEFinalX and false only at hatEInitX; between the
	 * limits it keeps its last value.
	 */
	private boolean eIsCorPosition = false;

	/**
	 * Set by openTheDoor; enables door clipping in onDraw and the next-arrow tap.
	 */
	private boolean isSuccessFlag = false;

	/**
	 * Set when the ball reappears at C after entering A or D; cleared when a fall or arc ends.
	 */
	private boolean isJuctFromA = false;

	/**
	 * Set when the ball enters D while D's up image is visible; the B branch needs it to start the
	 * success rise.
	 */
	private boolean isJuctFromD = false;



	/**
	 * Phase flags of the two arc Runnables: false while the ball rises, true while it falls back.
	 */
	private boolean isToTop = false;
	private boolean isToTopFromD = false;

	/**
	 * Set by destroy so runnable_wind stops re-posting itself.
	 */
	private boolean isCloseWind = false;

	/**
	 * Points where the ball reappears: the FromC pair after A or D, the FromA pair after B, the
	 * FromD pair after E.
	 */
	private float hatCInitY, ballXFromC,
			ballYFromC, ballXFromD, ballYFromD, ballXFromA, ballYFromA;

	private int hatCHeight, hatCDispalyHeight;

	/**
	 * runnableMathematicsFromD keeps rising while currentHeight is within 1.2 ×
	 * ballYFromDpaowuxian and turns down at ballToTOPFromD.
	 */
	private float ballYFromDpaowuxian, ballToTOPFromD;

	/**
	 * E's drag range, from the converted 513 units at its start to the converted 410 units further
	 * left.
	 */
	private float hatEInitX, hatEFinalX;
	private int hatEWidth;
	/**
	 * Height at which runnableMathematics turns from rising to falling.
	 */
	private float ballToTOP;
	/**
	 * A falling ball with 0 < x < windToX and windFromY < y < windToY is handed to
	 * runnableSlanting.
	 */
	private float windFromY, windToX, windToY;


	private String strDbBall = "strDbBall";
	private String strDbHatUpD = "strDbHatUpD";
	private String strDbHatDownD = "strDbHatDownD";
	private String strDbHatUpB = "strDbHatUpB";
	private String strDbHatUpA = "strDbHatUpA";
	private String strDbHatGrayC = "strDbHatGrayC";
	private String strDbHatGrayE = "strDbHatGrayE";
	private String strDbWind = "strDbWind";

	/**
	 * Per-tick distance in pixels: 8 dp on phones, 24 dp on tablets. The arc Runnables shrink and
	 * grow it and set it back to the dp value when their else branch runs.
	 */
	float moveStep;
	float moveInstance = 20 ;
	/**
	 * Step an arc restarts from when it turns down: 3 dp on phones, 6 dp on tablets.
	 */
	float moveInitStep;
	float moveUpIntance = 3;

	/**
	 * Object dragged by the current gesture; chosen by hit-testing on ACTION_DOWN and cleared on
	 * ACTION_UP.
	 */
	private boolean isSelectBall = false;
	private boolean isSelectC = false;
	private boolean isSelectE = false;

	/**
	 * A ball enters A or B when currentHeight lies strictly between intoYStandardFrom and
	 * intoYStandardTo and its x lies strictly inside that hat's x band; D uses its own y and x
	 * pairs.
	 */
	private float intoXStandardFromB, intoXStandardToB, intoYStandardFrom,
			intoYStandardTo, intoXStandardFromA,
			intoXStandardToA;

	/**
	 * Previous touch position; ACTION_MOVE moves by the difference, so a dragged object keeps its
	 * grab offset.
	 */
	private float mLastMotionX, mLastMotionY;


	private float intoYStandardFromD;

	private float intoYStandardFromE;

	private float intoYStandardToE;

	private float intoYStandardToD;

	private float intoXStandardFromD;

	private float intoXStandardToD;

	/**
	 * Vertical position tracked by the Runnables; the fall, slant and rise loops test it rather
	 * than dbBall.getY(), so each teleport must reset it to the ball's new y.
	 */
	float currentHeight = 0;

	float currentWidth = 0;


	/**
	 * Every animation step is scheduled on this Handler; destroy removes all pending callbacks.
	 */
	Handler handler = new Handler();

	/**
	 * Main fall loop. Each tick adds moveStep to currentHeight and tests, in order, the gap
	 * between B and A, the band right of A, hat A, hat B, hat D, the wind below C and the wind
	 * zone; the first match decides what happens.
	 */
	Runnable runnableFall = new Runnable() {

		@Override
		public void run() {
			currentHeight += moveStep;

			// Once currentHeight passes compareY the ball has landed and the chain ends.
			if (currentHeight <= compareY) {

				// In the x gap between B and A no hat can catch the ball, so it falls on without
				// further tests.
				if (dbBall.getX() > bandBetweenBAndA.left
						&& dbBall.getX() < bandBetweenBAndA.right) {
					dbBall.setY(dbBall.getY() + moveStep);
					invalidate();

					handler.postDelayed(this, Global.THREADSLEEPTIME);

				} else if (bandRightOfA.contains((int) dbBall.getX(),
						(int) dbBall.getY())) {

					dbBall.setY(dbBall.getY() + moveStep);
					invalidate();

					handler.postDelayed(this, Global.THREADSLEEPTIME);

				} else if (isFallA()) {

					// Entering A hides the ball, turns A green and shows the ball again at C's
					// exit above B's band; the loop resumes after 100 ms.
					dbBall.setVisiable(false);
					dbHatUpA.setImage(bitmapUpGreen);
					postInvalidate();

					dbBall.setX(ballXFromC);
					dbBall.setY(ballYFromC);
					dbBall.setVisiable(true);

					// currentHeight must follow the teleport, or the next tick would test the old
					// height.
					currentHeight = ballYFromC;
					dbHatGrayC.setImage(bitmapCGreen);
					postInvalidate();

					// Records that the ball left through C, which arms the wind-below-C branch.
					isJuctFromA = true;
					handler.postDelayed(this, 100);

				} else if (isFallB()) {

					// Entering B moves the ball to A's exit point; what follows depends on C, E
					// and the route flags.
					dbBall.setVisiable(false);
					dbHatUpB.setImage(bitmapUpGreen);

					dbBall.setX(ballXFromA);
					dbBall.setY(ballYFromA);


					if (cLowWindPosition && isJuctFromA && eIsCorPosition) {

						dbHatUpA.setImage(bitmapUpGray);
					} else {
						dbHatUpA.setImage(bitmapUpGreen);
					}

					postInvalidate();
					dbBall.setVisiable(true);
					// All three conditions together start the success rise; E alone sends the ball
					// up into E; otherwise the ball arcs back left from A.
					if (cLowWindPosition && isJuctFromD && eIsCorPosition) {

						dbHatUpA.setImage(bitmapUpGreen);

						handler.postDelayed(runnableSuccess, 100);

					}

					else if (eIsCorPosition) {

						currentHeight = dbBall.getY();
						postInvalidate();
						handler.postDelayed(runnableToE, 100);
					} else {

						currentHeight = dbBall.getY();

						handler.postDelayed(runnableMathematics, 100);
					}

				} else if (dbHatUpD.visiable && isFallD()) {

					// Entering D while its up image shows works like A, moving the ball to C's
					// exit; isJuctFromD records this route for the B branch.
					dbBall.setVisiable(false);
					dbHatUpD.setImage(bitmapUpGreen);
					dbBall.setX(ballXFromC);
					dbBall.setY(ballYFromC);
					currentHeight = ballYFromC;
					isJuctFromA = true;
					postInvalidate();
					dbHatGrayC.setImage(bitmapCGreen);
					dbBall.setVisiable(true);

					isJuctFromD = true;
					handler.postDelayed(this, 100);

				} else if (isJuctFromA && !cLowWindPosition
						&& isNearWindFromC()) {

					// Only a ball that left C while C is high gets blown; the flag is cleared so
					// this branch fires once per pass.
					isJuctFromA = false;
					handler.post(runnableSlanting);

				} else if (isNearWind()) {

					handler.postDelayed(runnableSlanting, 20);

				} else {

					// No band, hat or wind applies, so the ball falls one more step.
					dbBall.setY(dbBall.getY() + moveStep);
					postInvalidate();

					handler.postDelayed(this, Global.THREADSLEEPTIME);

				}

			} else {

				// Landing clamps the ball to the ground line, clears the route flags, unlocks
				// touches and resets the hat colours.
				dbBall.setY(compareY);
				isJuctFromD = false;
				isJuctFromA = false;

				context.isLock = false;

				grayAllHats();
			}

		}

	};


	/**
	 * Wind drift: each tick moves the ball down by moveStep and sets x to x + 0.7 × moveStep
	 * truncated to an int. With moveStep 16 and x 100, x becomes 111, not 111.2, until
	 * currentHeight passes compareY.
	 */
	Runnable runnableSlanting = new Runnable() {

		@Override
		public void run() {

			currentHeight += moveStep;

			if (currentHeight <= compareY) {

				dbBall.setY(dbBall.getY() + moveStep);
				dbBall.setX((int) (dbBall.getX() + moveStep * 0.7));
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);

			} else {

				dbBall.setY(compareY);
				grayAllHats();
				isJuctFromD = false;

				context.isLock = false;

			}

		}

	};


	/**
	 * Shared by both arc Runnables; marks the first tick of the falling phase, which only waits
	 * 100 ms and resets moveStep to moveInitStep.
	 */
	boolean isFirst = true;

	/**
	 * Arc from A back to the left. While rising, moveStep shrinks by 0.1 each tick and the ball
	 * moves up by moveStep and left by moveStep/6. With moveStep 16, the first tick is 15.9 px up
	 * and 2.65 px left. At ballToTOP it switches to falling, with moveStep growing by 0.1 per tick
	 * until the ball reaches compareY.
	 */
	Runnable runnableMathematics = new Runnable() {

		@Override
		public void run() {

			if (isToTop) {

				if (isFirst) {

					handler.postDelayed(this, 100);
					moveStep = moveInitStep;
					isFirst = false;
				} else {

					moveStep += 0.1;
					currentHeight += moveStep;

					if (dbBall.getY() >= compareY) {

						dbBall.setY(compareY);
						isToTop = false;
					} else {
						dbBall.setY(dbBall.getY() + moveStep);
						dbBall.setX(dbBall.getX() - moveStep / 6);
						postInvalidate();

						handler.postDelayed(this, Global.THREADSLEEPTIME);
					}

				}

			} else {

				// The rising branch runs while currentHeight stays below 1.1 × ballYFromA;
				// currentHeight decreases as the ball goes up.
				if (!isToTop && currentHeight < ballYFromA * 1.1) {

					moveStep -= 0.1;
					currentHeight -= moveStep;

					if (currentHeight <= ballToTOP) {
						isToTop = true;
						handler.postDelayed(this, Global.THREADSLEEPTIME);
					}


					dbBall.setY(dbBall.getY() - moveStep);
					dbBall.setX(dbBall.getX() - moveStep / 6);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);

				} else {

					// Arc finished: resets hat colours, isFirst and moveStep, clears the route
					// flags and unlocks touches.
					grayAllHats();
					isFirst = true;

					if (isPhone) {
						moveStep = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 8, context
										.getResources().getDisplayMetrics());
					} else {
						moveStep = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 24, context
										.getResources().getDisplayMetrics());
					}

					isJuctFromD = false;
					isJuctFromA = false;

					context.isLock = false;
				}

			}

		}

	};

	/**
	 * Same arc as runnableMathematics but starting from D's exit, with steps of 0.15, a leftward
	 * drift of moveStep/5 and a turn at ballToTOPFromD.
	 */
	Runnable runnableMathematicsFromD = new Runnable() {

		@Override
		public void run() {

			if (isToTopFromD) {

				if (isFirst) {

					handler.postDelayed(this, 100);
					moveStep = moveInitStep;
					isFirst = false;
				} else {

					moveStep += 0.15;
					currentHeight += moveStep;

					if (dbBall.getY() >= compareY) {

						dbBall.setY(compareY);
						isToTopFromD = false;
					} else {
						dbBall.setY(dbBall.getY() + moveStep);
						dbBall.setX(dbBall.getX() - moveStep / 5);
						postInvalidate();

						handler.postDelayed(this, Global.THREADSLEEPTIME);
					}

				}

			} else {

				if (!isToTopFromD && currentHeight <= ballYFromDpaowuxian * 1.2) {

					moveStep -= 0.15;
					currentHeight -= moveStep;

					if (currentHeight <= ballToTOPFromD) {
						isToTopFromD = true;
						handler.postDelayed(this, Global.THREADSLEEPTIME);
					}


					dbBall.setY(dbBall.getY() - moveStep);
					dbBall.setX(dbBall.getX() - moveStep / 5);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);

				} else {

					grayAllHats();
					isFirst = true;

					if (isPhone) {
						moveStep = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 8, context
										.getResources().getDisplayMetrics());
					} else {
						moveStep = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 24, context
										.getResources().getDisplayMetrics());
					}

					isJuctFromD = false;
					isJuctFromA = false;

					context.isLock = false;
				}

			}

		}

	};

	/**
	 * Raises the ball by moveStep per tick until currentHeight rises above E's bottom edge, then
	 * opens the door.
	 */
	Runnable runnableSuccess = new Runnable() {

		@Override
		public void run() {

			currentHeight -= moveStep;

			if (currentHeight >= intoYStandardFromE) {

				dbBall.setY(dbBall.getY() - moveStep);
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);

			} else {
				
				openTheDoor();
			}

		}

	};

	/**
	 * Raises the ball into E like runnableSuccess, then turns E green and sends the ball out of D.
	 * When D's up image shows, the ball arcs from the converted 72 units; otherwise it falls from
	 * ballYFromD with D's down image green.
	 */
	Runnable runnableToE = new Runnable() {

		@Override
		public void run() {

			currentHeight -= moveStep;

			if (currentHeight >= intoYStandardFromE) {

				dbBall.setY(dbBall.getY() - moveStep);
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);

			} else {

				dbHatGrayE.setImage(bitmapEGreen);
				dbBall.setVisiable(false);
				postInvalidate();

				isJuctFromD = false;

				if (dbHatUpD.visiable) {

					dbBall.setX(ballXFromD);
					dbBall.setY(Utils.convertiOSUnit2CurrentDeviceUnit(72,
							Global.zoomRate));
					dbBall.setVisiable(true);

					currentHeight = dbBall.getY();
					dbHatUpD.setImage(bitmapUpGreen);
					dbHatGrayE.setImage(bitmapEGreen);
					handler.postDelayed(runnableMathematicsFromD, 100);

				} else {

					dbBall.setX(ballXFromD);
					dbBall.setY(ballYFromD);
					dbBall.setVisiable(true);

					currentHeight = dbBall.getY();
					dbHatDownD.setImage(bitmapDownGreen);
					dbHatGrayE.setImage(bitmapEGreen);
					handler.postDelayed(runnableFall, 100);

				}

			}

		}

	};

	/**
	 * Wind animation: shows the next frame every 100 ms until items is null or isCloseWind is set.
	 */
	Runnable runnable_wind = new Runnable() {

		@Override
		public void run() {

			if (items == null || isCloseWind) {
				return;
			}

			dbWind.setImage(anim_one.play().getImage());
			postInvalidate();

			handler.postDelayed(this, 100);

		}

	};

	int moveWidth = 0;

	/**
	 * Door opening: each tick slides the left half left and the right half right by
	 * Global.DOORMOVESTEP until moveWidth exceeds doorWidth, then unlocks touches.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (items == null) {
				return;
			}

			moveWidth += Global.DOORMOVESTEP;

			if (moveWidth <= doorWidth) {

				items.get(door_left).setX(
						items.get(door_left).getX() - Global.DOORMOVESTEP);
				items.get(door_right).setX(
						items.get(door_right).getX() + Global.DOORMOVESTEP);
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				context.isLock = false;

			}

		}
	};

	/**
	 * Order matters. getScreen fills screenWidth for defineDudgeCoor. initData loads the hat
	 * bitmaps that initDrawable assigns. defineDudgeCoor and initRects read hat positions. mapSort
	 * runs after every put.
	 */
	public Level88(Main context) {
		super(context);

		getScreen();
		initData();

		isTabletDevice();

		if (isPhone) {
			moveStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					8, this.getResources().getDisplayMetrics());

			moveInitStep = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, moveUpIntance, this
							.getResources().getDisplayMetrics());

		} else {
			moveStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					24, this.getResources().getDisplayMetrics());

			moveInitStep = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, moveUpIntance * 2, this
							.getResources().getDisplayMetrics());
		}


		initDrawable();

		defineDudgeCoor();

		items = Utils.mapSort(items);

		initRects();

		anim_one = new com.galvavex.android_100fl.FrameAnimation(animImages);

	}

	/**
	 * Registers two toolbar properties, creates the Paint used by onDraw and starts the wind loop;
	 * destroy undoes each step.
	 */
	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");

		paint = new Paint();
		handler.postDelayed(runnable_wind, 100);

	}

	/**
	 * Keeps touches locked during the door animation and sets isSuccessFlag, so the next arrow
	 * responds once runnable unlocks.
	 */
	@Override
	public void openTheDoor() {

		setOpen(true);

		dbHatGrayE.setImage(bitmapEGreen);
		dbBall.setVisiable(false);
		postInvalidate();

		isJuctFromD = false;

		context.isLock = false;

		isSuccessFlag = true;
		context.isLock = true;

		handler.postDelayed(runnable, Global.THREADSLEEPTIME);

	}

	/**
	 * isCloseWind is set before the callbacks are removed, so the wind loop cannot reschedule
	 * itself; the wind frames are then recycled.
	 */
	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");

		paint = null;

		isCloseWind = true;
		handler.removeCallbacksAndMessages(null);

		for (DrawableBean drawableBean : animImages) {
			drawableBean.recycle();
		}

		animImages = null;

		anim_one.destroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		// While a chain or the door animation runs, every touch is consumed and ignored.
		if (context.isLock) {
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// Hit-test priority is ball, then C, then E, then D; only the first match is selected.
			if (Utils.isContainPoint(dbBall, event.getX(), event.getY())) {

				isSelectBall = true;

			} else if (Utils.isContainPoint(dbHatGrayC, event.getX(),
					event.getY())) {

				isSelectC = true;
			}

			else if (Utils.isContainPoint(dbHatGrayE, event.getX(),
					event.getY())) {

				isSelectE = true;
			} else if (Utils.isContainPoint(dbHatDownD, event.getX(),
					event.getY())) {

				// Tapping D flips both of its images; they start opposite, so one shows at a time.
				dbHatUpD.setVisiable(!dbHatUpD.visiable);
				dbHatDownD.setVisiable(!dbHatDownD.visiable ? true : false);
				invalidate();
			}

			if (isSuccessFlag) {

				if (Utils.isContainPoint(items.get(str_arrow_next),
						event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();

				}

			}

			mLastMotionX = x;
			mLastMotionY = y;

			break;
		case MotionEvent.ACTION_MOVE:

			if (isSelectBall) {

				// Ball drag: x follows the finger and is clamped to [screenMargin/3, compareX]. y
				// is clamped by the finger's y, not the ball's. On a 1080 px wide screen the
				// minimum x is 18, and the ball snaps to y 0 when the finger is above 32.4.
				dbBall.setX(dbBall.getX() + (x - mLastMotionX));

				if (dbBall.getX() >= compareX) {

					dbBall.setX(compareX);

				} else if (dbBall.getX() < screenMargin / 3) {

					dbBall.setX(screenMargin / 3);

				}

				if (y >= compareY) {
					dbBall.setY(compareY);

				} else if (y < screenMargin * 0.6) {
					dbBall.setY(0);
				} else {

					dbBall.setY(dbBall.getY() + (y - mLastMotionY));
				}

				invalidate();

			} else if (isSelectC) {

				// C only slides vertically, between y = 0 and -hatCInitY, and only dragRectC is
				// redrawn.
				dbHatGrayC.setY(dbHatGrayC.getY() + (y - mLastMotionY));

				if (dbHatGrayC.getY() >= 0) {

					dbHatGrayC.setY(0);

				} else if (dbHatGrayC.getY() <= compareYfromC) {

					dbHatGrayC.setY(-hatCInitY);
				}

				invalidate(dragRectC);

			} else if (isSelectE) {

				// E follows the finger horizontally; eIsCorPosition changes only when E hits one
				// of its two limits.
				dbHatGrayE.setX(dbHatGrayE.getX() + (x - mLastMotionX));

				if (dbHatGrayE.getX() >= hatEInitX) {

					dbHatGrayE.setX(hatEInitX);
					eIsCorPosition = false;

				} else if (dbHatGrayE.getX() <= hatEFinalX) {

					dbHatGrayE.setX(hatEFinalX);
					eIsCorPosition = true;
				}

				invalidate(dragRectE);

			}

			mLastMotionX = x;
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:

			// Syncs currentHeight to the released ball, starts the fall and locks touches until
			// the chain ends.
			if (isSelectBall) {

				currentHeight = dbBall.getY();
				handler.post(runnableFall);

				context.isLock = true;

				isSelectBall = false;

			} else if (isSelectC) {

				// C's bottom edge after the drag becomes the point where the ball reappears after
				// entering A or D.
				isHatCNearWind();
				ballYFromC = dbHatGrayC.getY() + dbHatGrayC.getImage().getHeight();
				isSelectC = false;

			} else if (isSelectE) {

				isSelectE = false;

			}

			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Draws visible beans that have an image, in the map's sorted order. After success, each
		// door half is clipped to its closed rectangle, inset by 1 px, so it vanishes as it slides
		// out.
		if (items != null) {

			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();

			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {

					String key = entry.getKey();

					if (val.visiable) {

						if (isSuccessFlag && key.equalsIgnoreCase(door_left)
								&& doorRect_left != null) {

							canvas.save();
							canvas.clipRect(doorRect_left.left + 1,
									doorRect_left.top, doorRect_left.right,
									doorRect_left.bottom);

							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
							canvas.restore();
						} else if (isSuccessFlag
								&& key.equalsIgnoreCase(door_right)
								&& doorRect_right != null) {

							canvas.save();
							canvas.clipRect(doorRect_right.left,
									doorRect_right.top + 1,
									doorRect_right.right - 1,
									doorRect_right.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
							canvas.restore();
						} else {
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
						}
					}

				}
			}
		}
	}

	/**
	 * Screen size in pixels; defineDudgeCoor and initRects read it.
	 */
	public void getScreen() {

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

	}

	/**
	 * Both bounds are strict, so a ball exactly on an edge of A's band is not caught.
	 */
	public boolean isFallA() {

		if (currentHeight > intoYStandardFrom
				&& currentHeight < intoYStandardTo
				&& dbBall.getX() > intoXStandardFromA
				&& dbBall.getX() < intoXStandardToA)
			return true;

		return false;

	}

	public boolean isFallB() {

		if (currentHeight > intoYStandardFrom
				&& currentHeight < intoYStandardTo
				&& dbBall.getX() > intoXStandardFromB
				&& dbBall.getX() < intoXStandardToB)
			return true;

		return false;

	}

	public boolean isFallD() {

		if (currentHeight > intoYStandardFromD
				&& currentHeight < intoYStandardToD
				&& dbBall.getX() > intoXStandardFromD
				&& dbBall.getX() < intoXStandardToD)
			return true;

		return false;

	}

	/**
	 * Sets cLowWindPosition when 1.08 × (|C.y| + converted 340) fits within C's height. For a 800
	 * px tall C at zoom 1, y -350 gives 745.2 (true) and y -420 gives 820.8 (false), so C counts
	 * as low as y nears 0.
	 */
	public boolean isHatCNearWind() {

		if (1.08 * (Math.abs(dbHatGrayC.getY()) + Utils
				.convertiOSUnit2CurrentDeviceUnit(340, Global.zoomRate)) <= dbHatGrayC
				.getImage().getHeight()) {

			cLowWindPosition = true;
			return true;
		} else {
			cLowWindPosition = false;

		}

		return false;

	}

	/**
	 * True while the ball's y is strictly between the converted 310 and 400 units.
	 */
	public boolean isNearWindFromC() {

		if (dbBall.getY() > Utils.convertiOSUnit2CurrentDeviceUnit(310,
				Global.zoomRate)
				&& dbBall.getY() < Utils.convertiOSUnit2CurrentDeviceUnit(400,
						Global.zoomRate))
			return true;
		else
			return false;


	}

	public boolean isNearWind() {

		if (dbBall.getX() < windToX && dbBall.getY() > windFromY
				&& dbBall.getY() < windToY && dbBall.getX() > 0)
			return true;
		else
			return false;

	}

	/**
	 * Resets every hat to its gray image after a chain ends.
	 */
	public void grayAllHats() {

		dbHatUpD.setImage(bitmapUpGray);
		dbHatDownD.setImage(bitmapDownGray);
		dbHatUpB.setImage(bitmapUpGray);
		dbHatUpA.setImage(bitmapUpGray);
		dbHatGrayC.setImage(bitmapCGray);
		dbHatGrayE.setImage(bitmapEGray);
		postInvalidate();
	}

	/**
	 * Loaded in initData; the Up pair is shared by hats A, B and D.
	 */
	Bitmap bitmapUpGray, bitmapUpGreen, bitmapDownGray, bitmapDownGreen,
			bitmapCGray, bitmapCGreen, bitmapEGray, bitmapEGreen;

	Rect bandBetweenBAndA, bandRightOfA, dragRectE, dragRectC;
	private DrawableBean[] animImages;
	private com.galvavex.android_100fl.FrameAnimation anim_one;
	/**
	 * Defaults to true until isTabletDevice runs in the constructor.
	 */
	boolean isPhone = true;

	private DrawableBean dbBall, dbHatDownD, dbHatGrayC, dbHatGrayE,
			dbHatUpA, dbHatUpB, dbHatUpD, dbWind;
	DrawableBean doorLeft, doorRight;
	public Rect doorRect, doorRect_left, doorRect_right;
	private int doorWidth;

	/**
	 * Loads the ten wind frames, the background, the next arrow, the door halves, the hat bitmaps
	 * and the wind zone bounds.
	 */
	public void initData() {

		animImages = new DrawableBean[10];
		animImages[0] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_01, 30);
		animImages[1] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_02, 30);
		animImages[2] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_03, 30);
		animImages[3] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_04, 30);
		animImages[4] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_05, 30);
		animImages[5] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_06, 30);
		animImages[6] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_07, 30);
		animImages[7] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_08, 30);
		animImages[8] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_09, 30);
		animImages[9] = new DrawableBean(context, 30, 310,
				R.drawable.level088_wind_10, 30);
		dbWind = new DrawableBean(context, 30f, 310, 21);

		items.put(strDbWind, dbWind);

		Bitmap temLeft = Utils.getBitmapFromResource(context,
				R.drawable.level088_door_l);
		Bitmap temRight = Utils.getBitmapFromResource(context,
				R.drawable.level088_door_r);

		DrawableBean door = new DrawableBean(context, 127, 218,
				R.drawable.level001_door_left_hd, 2);

		// Both door halves are scaled to the size of the level001 door image, so their rectangles
		// match.
		Bitmap bitmapDoorLeft = Bitmap.createScaledBitmap(temLeft, door
				.getImage().getWidth(), door.getImage().getHeight(), false);

		Bitmap bitmapDoorRight = Bitmap.createScaledBitmap(temRight, door
				.getImage().getWidth(), door.getImage().getHeight(), false);

		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level088_bg, 0));

		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));

		doorLeft = new DrawableBean(context, 127f, 218, 10);
		doorLeft.setImage(bitmapDoorLeft);

		doorRight = new DrawableBean(context, 320f, 218, 10);
		doorRight.setImage(bitmapDoorRight);

		// Closed-door rectangles; onDraw clips to them after success.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();

		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX()
				+ doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY()
				+ doorRight.getImage().getHeight();

		// Each half slides by the right half's width before the door animation stops.
		doorWidth = doorRight.getImage().getWidth();

		items.put(door_left, doorLeft);
		items.put(door_right, doorRight);

		bitmapUpGray = Utils.getBitmapFromResource(context,
				R.drawable.level088_hat_front_0);
		bitmapUpGreen = Utils.getBitmapFromResource(context,
				R.drawable.level088_hat_front_1);
		bitmapDownGray = Utils.getBitmapFromResource(context,
				R.drawable.level088_hat_down_0);
		bitmapDownGreen = Utils.getBitmapFromResource(context,
				R.drawable.level088_hat_down_1);
		bitmapCGray = Utils.getBitmapFromResource(context,
				R.drawable.level088_hat_upper_0);
		bitmapCGreen = Utils.getBitmapFromResource(context,
				R.drawable.level088_hat_upper_1);

		bitmapEGreen = Utils.getBitmapFromResource(context,
				R.drawable.level088_hat_right_1);

		bitmapEGray = Utils.getBitmapFromResource(context,
				R.drawable.level088_hat_right_0);

		windToX = Utils.convertiOSUnit2CurrentDeviceUnit(90, Global.zoomRate);
		windFromY = Utils.convertiOSUnit2CurrentDeviceUnit(315, Global.zoomRate);
		windToY = Utils.convertiOSUnit2CurrentDeviceUnit(360, Global.zoomRate);

	}

	/**
	 * A device whose phone type is PHONE_TYPE_NONE is treated as a tablet and gets the larger step
	 * sizes.
	 */
	public void isTabletDevice() {

		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int type = telephony.getPhoneType();
		if (type == TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = false;
		} else {
			isPhone = true;
		}

	}

	/**
	 * bandBetweenBAndA is the x band between B's right edge and A's left edge. bandRightOfA lies
	 * right of A, from C's bottom to 95% of the hat entry line. The E and C rects are the redraw
	 * regions for their drags.
	 */
	public void initRects() {

		bandBetweenBAndA = new Rect();
		bandBetweenBAndA.left = (int) (dbHatUpB.getX() + dbHatUpB.getImage().getWidth());
		bandBetweenBAndA.right = (int) dbHatUpA.getX();
		bandBetweenBAndA.top = 0;
		bandBetweenBAndA.bottom = (int) screenHeight;

		bandRightOfA = new Rect();
		bandRightOfA.left = (int) dbHatUpA.getX();
		bandRightOfA.right = (int) screenWidth;
		bandRightOfA.top = (int) (dbHatGrayC.getY() + dbHatGrayC.getImage()
				.getHeight());
		bandRightOfA.bottom = (int) (intoYStandardFrom * 0.95);

		dragRectE = new Rect();
		dragRectE.left = (int) dbHatUpA.getX();
		dragRectE.top = (int) dbHatGrayE.getY();
		dragRectE.right = (int) screenWidth;
		dragRectE.bottom = (int) (dbHatGrayE.getY() + dbHatGrayE.getImage()
				.getHeight());

		// Redraws C's column, from C's x to twice its width and from the top down to C's height.
		invalidate((int) dbHatGrayC.getX(), 0,
				dbHatGrayC.getImage().getWidth() * 2, dbHatGrayC
						.getImage().getHeight());

		dragRectC = new Rect();
		dragRectC.left = (int) dbHatGrayC.getX();
		dragRectC.top = 0;
		dragRectC.right = (int) (dbHatGrayC.getImage().getWidth() * 1.5);
		dragRectC.bottom = dbHatGrayC.getImage().getHeight();

	}

	/**
	 * Creates hats C, E, A, B and D with their gray images and puts each into items.
	 */
	public void initDrawable() {

		dbHatGrayC = new DrawableBean(context, 70, -350,
				R.drawable.level088_hat_upper_0, 30);

		compareYfromC = Utils.convertiOSUnit2CurrentDeviceUnit(-350,
				Global.zoomRate);
		dbHatGrayC.setVisiable(true);
		items.put(strDbHatGrayC, dbHatGrayC);
		hatCHeight = dbHatGrayC.getImage().getHeight();
		// With zoomRate 2, hatCInitY is 525 px.
		hatCInitY = 262.5f * Global.zoomRate;
		hatCDispalyHeight = (int) (hatCHeight - hatCInitY);


		dbHatGrayE = new DrawableBean(context, 513f, 313, 30);
		dbHatGrayE.setImage(bitmapEGray);
		dbHatGrayE.setVisiable(true);
		items.put(strDbHatGrayE, dbHatGrayE);
		hatEWidth = dbHatGrayE.getImage().getWidth();

		hatEInitX = Utils.convertiOSUnit2CurrentDeviceUnit(513,
				Global.zoomRate);

		hatEFinalX = Utils.convertiOSUnit2CurrentDeviceUnit(410,
				Global.zoomRate);

		dbHatUpA = new DrawableBean(context, 411f, 519, 30);
		dbHatUpA.setVisiable(true);
		dbHatUpA.setImage(bitmapUpGray);
		items.put(strDbHatUpA, dbHatUpA);

		// B is built from the ball drawable, and its image is replaced at once with the gray Up
		// bitmap.
		dbHatUpB = new DrawableBean(context, 91, 519,
				R.drawable.level088_ball, 30);
		dbHatUpB.setVisiable(true);
		dbHatUpB.setImage(bitmapUpGray);
		items.put(strDbHatUpB, dbHatUpB);

		// D's up and down images share one position; only the down image shows at first.
		dbHatUpD = new DrawableBean(context, 478f, 72, 30);
		dbHatUpD.setVisiable(false);
		dbHatUpD.setImage(bitmapUpGray);
		items.put(strDbHatUpD, dbHatUpD);

		dbHatDownD = new DrawableBean(context, 478f, 72, 30);
		dbHatDownD.setVisiable(true);
		dbHatDownD.setImage(bitmapDownGray);
		items.put(strDbHatDownD, dbHatDownD);

	}

	/**
	 * Derives the ground line, the hat entry bands and the exit points from the hat positions
	 * created in initDrawable.
	 */
	public void defineDudgeCoor() {
		screenMargin = (float) (screenWidth * 0.05);

		compareX = Utils.convertiOSUnit2CurrentDeviceUnit(560, Global.zoomRate);
		// With A's top at 1038 px and an image 200 px tall, compareY is 1158.
		compareY = (float) (dbHatUpA.getY() + dbHatUpA.getImage().getHeight() * 0.6);

		dbBall = new DrawableBean(context, 280, 700,
				R.drawable.level088_ball, 50);

		dbBall.setVisiable(true);
		dbBall.setY(compareY);
		items.put(strDbBall, dbBall);

		intoYStandardFrom = Utils.convertiOSUnit2CurrentDeviceUnit(549,
				Global.zoomRate);
		intoYStandardTo = Utils.convertiOSUnit2CurrentDeviceUnit(579,
				Global.zoomRate);

		// Integer division: if A is 150 px wide, intoWidth is 50 and each band runs from hat x +
		// 25 to hat x + 50.
		int intoWidth = dbHatUpA.getImage().getWidth() / 3;

		intoXStandardFromA = dbHatUpA.getX() + intoWidth / 2f;
		intoXStandardToA = dbHatUpA.getX() + intoWidth;

		intoXStandardFromB = dbHatUpB.getX() + intoWidth / 2f;
		intoXStandardToB = dbHatUpB.getX() + intoWidth;

		intoYStandardFromD = Utils.convertiOSUnit2CurrentDeviceUnit(52,
				Global.zoomRate);

		intoYStandardToD = Utils.convertiOSUnit2CurrentDeviceUnit(72,
				Global.zoomRate);

		intoXStandardFromD = dbHatUpD.getX() + intoWidth / 2f;
		intoXStandardToD = dbHatUpD.getX() + intoWidth;

		// The point where the ball reappears after entering A or D is centred on B's band; its y
		// is replaced by C's bottom edge whenever C is released.
		ballXFromC = (intoXStandardFromB + intoXStandardToB) / 2f;
		ballYFromC = Utils
				.convertiOSUnit2CurrentDeviceUnit(160, Global.zoomRate);

		ballXFromA = (intoXStandardFromA + intoXStandardToA) / 2f;
		ballYFromA = Utils
				.convertiOSUnit2CurrentDeviceUnit(545, Global.zoomRate);

		ballXFromD = dbHatUpD.getX() + intoWidth / 2f;
		// Copies the current float value, the converted 160 units, so later C releases do not
		// change where the ball leaves D.
		ballYFromD = ballYFromC;
		ballYFromDpaowuxian = Utils.convertiOSUnit2CurrentDeviceUnit(72,
				Global.zoomRate);

		// E's bottom edge; the rising Runnables stop once the ball passes above it.
		intoYStandardFromE = Utils
				.convertiOSUnit2CurrentDeviceUnit(313, Global.zoomRate)
				+ dbHatGrayE.getImage().getHeight();

		intoYStandardToE = Utils.convertiOSUnit2CurrentDeviceUnit(
				intoYStandardFromE + 30, Global.zoomRate);

		ballToTOP = Utils.convertiOSUnit2CurrentDeviceUnit(280, Global.zoomRate);
		ballToTOPFromD = Utils.convertiOSUnit2CurrentDeviceUnit(40,
				Global.zoomRate);

	}

}
