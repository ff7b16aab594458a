/*
 * Runs a puzzle level in which the player drags a clock pointer drawn on a door, and tapping the
 * digit images spins them. Each pointer move is snapped to a 30-degree step and checked against
 * LEVEL_FINISH, with matched steps collected in mProgressArray. Once every step matches, the door
 * and pointer slide away and the level counts as finished. The door's slide animation reports back
 * through onActionStop, and only after that does a tap on the next arrow call victory().
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.RotateAction;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level86 extends LevelViewExtend implements Action.OnActionListener {

	private DrawableBeanExtend mDoor;
	private DrawableBeanExtend mClockPointer;
	private ArrayList<DrawableBeanExtend> mDigitals;
	private DrawableBeanExtend mArrowNext;

	private float mClockCenterX;
	private float mClockCenterY;

	/**
	 * Angle in degrees of one dial step, so the pointer can rest on 12 positions.
	 */
	private static final int CLOCK_DEGREE_STEP = 30;
	private float mPressedX;
	private float mPressedY;

	// Pointer positions and turn directions that open the door, in order
	private final Condition[] LEVEL_FINISH = {
		new Condition(330, false), new Condition(150, true),
		new Condition(30, true), new Condition(240, false),
		new Condition(0, true) };
	/**
	 * Accumulated pointer angle; it is not wrapped to 0..359, so compareDegree is used for
	 * position checks.
	 */
	private int mCurrentClockPointerDegree = 0;
	/**
	 * Snapped angle from the previous move, used to work out the signed turn of each move.
	 */
	private float mLastClockDegree;
	private boolean mIsTouchedInPointer;
	private float mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	private boolean mIsMoveBegan;
	/**
	 * Steps of LEVEL_FINISH matched so far; its size is the index of the next step to match.
	 */
	private ArrayList<Condition> mProgressArray = new ArrayList<Level86.Condition>();
	private boolean mIsLevelFinish;
	/**
	 * Set only by onActionStop of the door slide, so victory cannot fire while the door is still
	 * moving.
	 */
	private boolean mIsDoorOpen;

    public Level86(Main context) {
        super(context);
        
        int bgPriority = 0;
        int arrowPriority = 1;
        int doorPriority = 2;
        int pointerPriority = 10;
        int digitalPriority = 20;
        
        generateAndAddDrawableBean(context, 0, 0, R.drawable.level086_bg, bgPriority, null);
       
	    mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, arrowPriority, null);
	    mDoor = generateAndAddDrawableBean(context, 127, 217, R.drawable.level086_door, doorPriority, null);
	    
	    mClockCenterX = mDoor.getCenterX();
	    mClockCenterY = mDoor.getCenterY();
	    
	    // The door's starting rectangle clips both the door and the pointer, so they disappear as
	    // they slide out of it.
	    Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
	    mDoor.setClipRect(doorRect);
	    mClockPointer = generateAndAddDrawableBean(context, 296, 254, R.drawable.level086_pointer, pointerPriority, null);
	    mClockPointer.setClipRect(doorRect);
	    
	    mDigitals = new ArrayList<DrawableBeanExtend>();
	    generateAndAddDrawableBean(context, 38, 114, R.drawable.level086_11, digitalPriority,
	    	mDigitals, new Boolean(false));
	    generateAndAddDrawableBean(context, 38 + 120, 114, R.drawable.level086_5, digitalPriority,
	    	mDigitals, new Boolean(true));
	    generateAndAddDrawableBean(context, 38 + 120 * 2, 114, R.drawable.level086_1, digitalPriority,
	    	mDigitals, new Boolean(true));
	    generateAndAddDrawableBean(context, 38 + 120 * 3, 114, R.drawable.level086_8, digitalPriority,
	    	mDigitals, new Boolean(false));
	    generateAndAddDrawableBean(context, 521, 114, R.drawable.level086_12, digitalPriority,
	    	mDigitals, new Boolean(true));
	    
    }

    @Override
	public void start() {
    	super.start();
    	addProperty("level045_knife_toolbar_hd");
    	addProperty("level059_toolbar_torch");    	
	}
    
    @Override
	public void destroy() {
    	super.destroy();
    	removeProperty("level045_knife_toolbar_hd");
    	removeProperty("level059_toolbar_torch");    	
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the context is locked, touches go straight to the superclass and change no puzzle
		// state.
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& Utils.isContainPoint(mArrowNext, event.getX(), event.getY())) {
				if(mIsDoorOpen) {
					victory();
					context.playSound("victory");
				}
			}
			return super.onTouchEvent(event);
		}
		switch (action) {
		// A tap on an idle digit spins it one full turn; the Boolean stored as its data picks the
		// direction, +360 or -360. Any other press records whether it hit the pointer.
		case MotionEvent.ACTION_DOWN:
			DrawableBeanExtend digital = findDigitalByCoordinate(x, y);
			if (digital != null && !digital.isRunningAction()) {
				boolean isHorizontal = ((Boolean)((Object[])digital.getData())[0]).booleanValue();
				digital.runAction(new RotateAction(0, isHorizontal ? 360 : -360, -1, -1, 600));
				
			} else {
				mIsTouchedInPointer = isTouchedInClockPointer(x, y, mClockCenterX, mClockCenterY, mCurrentClockPointerDegree);	
			}
			mPressedX = x;
			mPressedY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves are ignored until the finger has travelled beyond the touch slop from the
			// press point; ACTION_UP resets this.
			if (!mIsMoveBegan) {
				mIsMoveBegan = Utils.getP2PDistance(mPressedX, mPressedY, x, y) > mTouchSlop;
				return super.onTouchEvent(event);
			}
			float currentDegree;
			if (mIsTouchedInPointer) {
				// Snap the pointer angle to whole clock steps
				currentDegree = Math.round(Utils.getDegree(x, y, mClockCenterX, mClockCenterY) + 270.0F)
					/ CLOCK_DEGREE_STEP * CLOCK_DEGREE_STEP % 360;
			} else {
				currentDegree = mCurrentClockPointerDegree ;
			}
			// Wraps the turn into -180..180, so crossing zero counts as a small step: from 330 to
			// 0 the raw difference is -330, which becomes +30.
			float diff = currentDegree - mLastClockDegree;
			if (diff <= -180) {
				diff += 360;
			} else if (diff >= 180) {
				diff -= 360;
			}
			mCurrentClockPointerDegree += diff;
			ArrayList<Condition> condition2 = mProgressArray;
			Condition[] condition = LEVEL_FINISH;
			// On a new position the step must match both the target angle and the direction (true
			// when the angle grew), otherwise progress is cleared. Turning the wrong way before
			// reaching the target also clears it.
			if (diff != 0) {
				Condition curCondition = new Condition((int)mCurrentClockPointerDegree, diff > 0);
				if (compareDegree(curCondition.degree, condition[condition2.size()].degree) == 0) {
					if (curCondition.equals(condition[condition2.size()])) {
						condition2.add(curCondition);
					} else {
						condition2.clear();
					}
				} else if (curCondition.clockwise != condition[condition2.size()].clockwise) {
					condition2.clear();
				}
			}
			// The finish check runs in the same event that adds the last step, and openTheDoor
			// sets mIsLevelFinish, so condition[condition2.size()] is never read past the end.
			if (condition2.size() >= condition.length) {
				openTheDoor();
			}
			mLastClockDegree = currentDegree;
			mClockPointer.setRotateDegree(mCurrentClockPointerDegree, mClockCenterX, mClockCenterY);
			break;
		case MotionEvent.ACTION_UP:
			mIsTouchedInPointer = false;
			mIsMoveBegan = false;
			break;
		}
		return true;
	}
	
	@Override
	public void openTheDoor() {
		// The door is given this listener so that onActionStop marks it open when the slide ends;
		// the pointer is moved the same way and its image is removed.
		setOpen(true);
		mIsLevelFinish = true;
		mDoor.runAction(new TranslateAction(
				0, 1, 0 , 1, - mDoor.getWidth(), 1, 0, 1, 1000, this));
		mClockPointer.runAction(new TranslateAction(
				0, 1, 0 , 1, - mDoor.getWidth(), 1, 0, 1, 1000));
		mClockPointer.setImage(null);
	}

	/**
	 * Returns the first digit whose bounds contain the point, or null.
	 */
	private DrawableBeanExtend findDigitalByCoordinate(float x, float y) {
		ArrayList<DrawableBeanExtend> digitals = mDigitals;
		int count = digitals.size();
		DrawableBeanExtend ret = null;
		DrawableBeanExtend digital;
		for (int i = 0; i < count; i++) {
			digital = digitals.get(i);
			if (Utils.isContainPoint(digital, x, y)) {
				ret = digital;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Rotates the touch point back by the pointer's angle around the clock centre, with y flipped
	 * to point up. It then tests that point, moved down by half the pointer's height, against the
	 * pointer's unrotated bounds.
	 */
	private boolean isTouchedInClockPointer(float x, float y, float centerX, float centerY,
			float currentPointerDegree) {
		double rad = currentPointerDegree * Math.PI / 180.0;
		x -= centerX;
		y = centerY - y;
		double rotX = x * Math.cos(rad) - y * Math.sin(rad);
		double rotY = x * Math.sin(rad) + y * Math.cos(rad);
		
		return Utils.isContainPoint(mClockPointer, (float)(centerX + rotX), (float)(centerY - rotY + 0.5F * mClockPointer.getHeight()));
	};
	
	// Returns 0 when both degrees denote the same position on the dial
	public static int compareDegree(int src, int desc) {
		// Brings both angles into 0..359 before comparing. For example, -30 becomes 330 and 390
		// becomes 30, so (-30, 330) and (390, 30) both give 0.
		boolean isNegativeSrc = src < 0;
		src %= 360;
		desc %= 360;
		src += isNegativeSrc ? 360 : 0;
		boolean isNegativeDesc = desc < 0;
		desc += isNegativeDesc ? 360 : 0;
		
		return isNegativeSrc == isNegativeDesc ? src - desc : desc - src;
	}
    
    /**
     * One puzzle step: a dial position plus the direction of the turn that reached it.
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
    		boolean ret;
    		if (o instanceof Condition) {
    			Condition condition = (Condition) o;
    			ret = compareDegree(degree, condition.degree) == 0 && clockwise == condition.clockwise;
    		} else {
    			ret = super.equals(o);
    		}
    		return ret;
    	}
    	
    }

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		mIsDoorOpen = true;
	}
	
	
	
}
