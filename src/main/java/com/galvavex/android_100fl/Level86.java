/*
 * Runs a clock puzzle: dragging the pointer on the door snaps it to 30-degree steps, and
 * onTouchEvent tracks the accumulated angle and turn direction, adding to mProgressArray each time
 * the pointer reaches the next LEVEL_FINISH angle while turning the required way. A step in the
 * wrong direction, or reaching the target angle while turning the wrong way, clears the progress.
 * Once all five conditions are met, the door and pointer slide left inside the door's clip rect,
 * onActionStop marks the door open, and only then does the next arrow trigger victory. Tapping a
 * digit spins it once in the direction stored in its data.
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.RotateAction;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level86 extends LevelViewExtend implements
		Action.OnActionListener {

	/**
	 * Pointer angles snap to multiples of this, giving 12 positions.
	 */
	private static final int CLOCK_DEGREE_STEP = 30;

	/**
	 * 是否开始Move
	 */
	private boolean mIsMoveBegan;
	/**
	 * 按下时的X坐标
	 */
	private float mPressedX;
	/**
	 * 按下时的Y坐标
	 */
	private float mPressedY;
	/**
	 * 触摸点是否落在时钟指针内
	 */
	private boolean mIsTouchedInPointer;
	/**
	 * 上一个move事件的时钟角度
	 */
	private float mLastClockDegree;
	/**
	 * 当前的时钟指针角度
	 */
	private int mCurrentClockPointerDegree = 0;
	/**
	 * 表盘的中心点X坐标
	 */
	private float mClockCenterX;
	/**
	 * 表盘的中心点Y坐标
	 */
	private float mClockCenterY;
	/**
	 * 当前过关所需的时钟条件达成于否
	 */
	private boolean mIsLevelFinish;
	/**
	 * 过关需要的时钟条件
	 */
	private final Condition[] LEVEL_FINISH = new Condition[] {
			new Condition(330, false), new Condition(150, true),
			new Condition(30, true), new Condition(240, false),
			new Condition(0, true) };
	/**
	 * 当前已满足过关需要的时钟条件集合
	 */
	private ArrayList<Condition> mProgressArray = new ArrayList<Condition>();
	private float mTouchSlop = ViewConfiguration.getTouchSlop();
	/**
	 * 下一关按钮图片
	 */
	private DrawableBeanExtend mArrowNext;
	private DrawableBeanExtend mClockPointer;
	private DrawableBeanExtend mDoor;
	private boolean mIsDoorOpen;
	private ArrayList<DrawableBeanExtend> mDigitals;

	public Level86(Main context) {
		super(context);

		generateAndAddDrawableBean(context, 0, 0, R.drawable.level086_bg, 0,
				null);

		mArrowNext = generateAndAddDrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1, null);

		mDoor = generateAndAddDrawableBean(context, 127, 217,
				R.drawable.level086_door, 2, null);
		// The pointer pivots on the door's centre.
		mClockCenterX = mDoor.getCenterX();
		mClockCenterY = mDoor.getCenterY();
		// Door and pointer share the door's starting bounds as their clip rect, so both disappear
		// as they slide left past it.
		Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX()
				+ mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(doorRect);

		mClockPointer = generateAndAddDrawableBean(context, 296, 254,
				R.drawable.level086_pointer, 10, null);
		mClockPointer.setClipRect(doorRect);

		mDigitals = new ArrayList<DrawableBeanExtend>();
		// Each digit's boolean is its spin direction and equals the direction of the LEVEL_FINISH
		// entry in the same position, whose angle is the number in the resource name times 30 (11
		// gives 330, and 12 gives 360, taken as 0).
		generateAndAddDrawableBean(context, 38, 114, R.drawable.level086_11,
				20, mDigitals, false);
		generateAndAddDrawableBean(context, 158, 114, R.drawable.level086_5,
				20, mDigitals, true);
		generateAndAddDrawableBean(context, 278, 114, R.drawable.level086_1,
				20, mDigitals, true);
		generateAndAddDrawableBean(context, 398, 114, R.drawable.level086_8,
				20, mDigitals, false);
		generateAndAddDrawableBean(context, 521, 114, R.drawable.level086_12,
				20, mDigitals, true);
	}

	@Override
	void start() {
		super.start();

		context.showPropertys("level045_knife_toolbar_hd");
		context.showPropertys("level059_toolbar_torch");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return super.onTouchEvent(event);
		}

		final float x = event.getX();
		final float y = event.getY();
		final int action = event.getAction();
		// 已经完成过关条件，等待点击下一关按钮
		if (mIsLevelFinish) {
			// Once solved, only a press on the arrow matters, and it does nothing until the door's
			// slide has ended and set mIsDoorOpen.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (Utils.isContainPoint(mArrowNext, x, y)) {
					if (mIsDoorOpen) {
						victory();
						context.playSound("victory");
					}
				}
			}
		} else {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				DrawableBeanExtend digital = findDigitalByCoordinate(x, y);
				// 触摸的是未在旋转的数字
				if (digital != null && !digital.isRunningAction()) {
					// A press on a digit that is not spinning starts one full turn over 600 ms; a
					// press on a spinning digit, or anywhere else, is tested against the pointer
					// instead.
					boolean clockwise = (Boolean) ((Object[]) digital
							.getData())[0];
					digital.runAction(new RotateAction(0, clockwise ? 360
							: -360, -1, -1, 600));
				} else {// 否则检查是否触摸指针
					mIsTouchedInPointer = isTouchedInClockPointer(x, y,
							mClockCenterX, mClockCenterY,
							mCurrentClockPointerDegree);
				}

				this.mPressedX = x;
				this.mPressedY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves are ignored until the finger travels beyond the touch slop from the press
				// point; the move that crosses it is still passed on without rotating anything.
				if (!mIsMoveBegan) {
					mIsMoveBegan = Utils.getP2PDistance(mPressedX, mPressedY,
							x, y) > mTouchSlop;
					return super.onTouchEvent(event);
				}

				float currentClockPointerDegree = mCurrentClockPointerDegree;
				// Example of the snap: an angle of 100.4 rounds to 100, plus 270 gives 370,
				// integer division by 30 gives 12, times 30 gives 360, and mod 360 gives 0.
				if (mIsTouchedInPointer) {
					// 按30度对齐指针角度
					currentClockPointerDegree = (Math.round(Utils.getDegree(x, y,
							mClockCenterX, mClockCenterY) + 270)
							/ CLOCK_DEGREE_STEP * CLOCK_DEGREE_STEP)
							% 360;
				}

				// 旋转
				float degreeDelta = (currentClockPointerDegree - mLastClockDegree);
				// Taking the short way round makes a step from 330 to 0 count as +30 and one from
				// 0 to 330 as -30, so a positive delta means clockwise.
				if (degreeDelta <= -180) {// 从360度到0度，正迈向第一个象限，即时钟顺时针走
					degreeDelta += 360;
				} else if (degreeDelta >= 180) {// 从0度到360度，倒退到第四象限，即时钟逆时针走
					degreeDelta -= 360;
				}
				// The accumulated angle never wraps and may go below 0 or past 360; compareDegree
				// normalises it when matching.
				mCurrentClockPointerDegree += degreeDelta;
				// 逐一匹配过关条件并添加到进度数组中
				ArrayList<Condition> progressArray = mProgressArray;
				Condition[] levelFinishArray = LEVEL_FINISH;
				// Progress only changes on an actual step. The expected condition is indexed by
				// the progress size, which stays below five here because reaching five sets
				// mIsLevelFinish and this branch is not entered again.
				if (degreeDelta != 0) {
					Condition condition = new Condition(
							mCurrentClockPointerDegree, degreeDelta > 0);
					// 当前需要达到的完成条件
					Condition finishiCondition = levelFinishArray[progressArray
							.size()];
					// 角度未到时方向必须与条件一致
					if (compareDegree(condition.degree, finishiCondition.degree) == 0) {
						// 角度正确
						if (condition.equals(levelFinishArray[progressArray
								.size()])) {
							progressArray.add(condition);
						} else { // 当前角度正确但方向不正确，则直接清空进度，重新来
							progressArray.clear();
						}

					} else if (condition.clockwise != finishiCondition.clockwise) { // 方向不正确
						progressArray.clear();
					}
				}

				// 达成完成条件
				if (progressArray.size() >= levelFinishArray.length) {
					// Only the door's slide passes this class as listener, so onActionStop fires
					// when the door has gone; the pointer slides alongside over the same distance
					// in the same 1000 ms.
					mIsLevelFinish = true;
					// 把门向左移动至门完全看不见
					mDoor.runAction(new TranslateAction(0, 1, 0, 1,
							-mDoor.getWidth(), 1, 0, 1, 1000, this));
					mClockPointer.runAction(new TranslateAction(0, 1, 0, 1,
							-mDoor.getWidth(), 1, 0, 1, 1000));
				}
				this.mLastClockDegree = currentClockPointerDegree;

				mClockPointer.setRotateDegree(mCurrentClockPointerDegree,
						mClockCenterX, mClockCenterY);
				break;
			case MotionEvent.ACTION_UP:
				// Clearing these on release means each drag must pass the slop and hit the pointer
				// afresh.
				this.mIsTouchedInPointer = false;
				this.mIsMoveBegan = false;
				break;
			default:
				break;
			}

			return true;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * 根据触摸点坐标寻找数字
	 * 
	 * @return 如果未找到，则返回null
	 */
	private DrawableBeanExtend findDigitalByCoordinate(float x, float y) {
		ArrayList<DrawableBeanExtend> digitals = mDigitals;
		int digitalCount = digitals.size();
		for (int index = 0; index < digitalCount; index++) {
			DrawableBeanExtend digital = digitals.get(index);
			if (Utils.isContainPoint(digital, x, y)) {
				return digital;
			}
		}
		return null;
	}

	/**
	 * Converts the touch to y-up coordinates around the pivot, rotates it by the pointer's angle
	 * in the opposite sense so it lines up with the unrotated pointer image, maps it back to
	 * screen coordinates, and shifts it by half the pointer's height before testing it against the
	 * pointer's unrotated bounds.
	 */
	private boolean isTouchedInClockPointer(float x, float y, float px,
			float py, float currentPointerDegree) {
		double radian = currentPointerDegree * Math.PI / 180;
		float relativeX = x - px;
		float relativeY = py - y;
		// 把触摸点按指针角度反向旋转，再与未旋转的指针比较
		double convertX = relativeX * Math.cos(radian) - relativeY
				* Math.sin(radian);
		double convertY = relativeX * Math.sin(radian) + relativeY
				* Math.cos(radian);

		return Utils.isContainPoint(mClockPointer, (float) (px + convertX),
				(float) (py - convertY + mClockPointer.getHeight() * 0.5f));
	}

	/**
	 * 比较两个角度，两者符号不同时结果取反
	 */
	public static int compareDegree(int firstDegree, int secondDegree) {
		// Java's % keeps the sign, so a negative input is shifted up by 360 after the remainder.
		// Example: -30 and 330 both become 330, the signs differ, so the result is 330 minus 330,
		// which is zero; 690 and 330 also both become 330. Shown callers only test the result for
		// zero.
		boolean deg1Negative = (firstDegree < 0);
		// 规范化（-360 - 360）
		firstDegree = firstDegree % 360;
		secondDegree = secondDegree % 360;

		firstDegree += deg1Negative ? 360 : 0;
		boolean deg2Negative = secondDegree < 0;
		secondDegree += deg2Negative ? 360 : 0;
		return deg1Negative != deg2Negative ? secondDegree - firstDegree
				: firstDegree - secondDegree;
	}

	/**
	 * One step of the solution: a snapped angle and whether the pointer was turning clockwise.
	 */
	private class Condition {
		public int degree;
		public boolean clockwise;

		public Condition(int degree, boolean clockwise) {
			this.degree = degree;
			this.clockwise = clockwise;
		}

		@Override
		public boolean equals(Object o) {
			// Equal when the normalised angles match and the directions agree; for anything that
			// is not a Condition the result is false.
			if (o instanceof Condition) {
				Condition o2 = (Condition) o;
				return compareDegree(degree, o2.degree) == 0
						&& clockwise == o2.clockwise;
			}
			return super.equals(o);
		}
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {

	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// Called only when the door's slide ends, since the pointer's action has no listener; this
		// is what enables the arrow.
		this.mIsDoorOpen = true;
	}

}
