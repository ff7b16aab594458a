/*
 * Runs a button-sequence puzzle with three buttons that must be pressed in four timed groups: all
 * three, then the middle one, then the outer two, then all three again. The first finger down
 * schedules a check 250 ms later. Until that check, every pointer that lands on a button ORs that
 * button's bit into mCurrentPeriodPressedButtons. The handler turns the collected mask into a
 * PreCondition and compares it with the step expected next. A match advances mProgress, while a
 * mismatch restarts it. It also plays a sound for the mask, and after the fourth match it finishes
 * the level and slides the door, whose onActionStop unlocks the next arrow.
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level84 extends LevelViewExtend implements Action.OnActionListener {
    /**
     * Message code for the delayed check that closes one press window.
     */
    private static final int VALIDATE_PRESS = 1;

    /**
     * Steps matched so far; its size is the index of the step expected next in
     * COMPLETE_CONDITIONS.
     */
    private ArrayList<PreCondition> mProgress;
    /**
     * The required order of press groups, rebuilt by each constructor.
     */
    private static ArrayList<PreCondition> COMPLETE_CONDITIONS;

    /**
     * Bits of the buttons touched during the current 250 ms window; reset to 0 after each check.
     */
    private int mCurrentPeriodPressedButtons;

    private DrawableBeanExtend mArrowNext;
    private DrawableBeanExtend mButton1;
    private DrawableBeanExtend mButton2;
    private DrawableBeanExtend mButton3;
    private DrawableBeanExtend mDoor;

    private boolean mIsLevelFinish;

    private boolean mIsDoorOpen;

    public Level84(Main context) {
        super(context);

        context.loadSound("blue_buttons");
        context.loadSound("all_buttons");
        context.loadSound("blue_button");
        context.loadSound("red_button");

        // Add background
        generateAndAddDrawableBean(context, 0, 0, R.drawable.level084_bg, 0,
                null);

        mArrowNext = generateAndAddDrawableBean(context, 283, 342,
                R.drawable.level001_button_next_hd, 4, null);

        mButton1 = generateAndAddDrawableBean(context, 10, 590,
                R.drawable.level084_button_b_0, 10, null);
        mButton2 = generateAndAddDrawableBean(context, 230, 590,
                R.drawable.level084_button_r_0, 10, null);
        mButton3 = generateAndAddDrawableBean(context, 450, 590,
                R.drawable.level084_button_b_0, 10, null);

        mDoor = generateAndAddDrawableBean(context, 124, 219,
                R.drawable.level084_door, 5, null);
        Rect rect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX()
                + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
        mDoor.setClipRect(rect);

        COMPLETE_CONDITIONS = new ArrayList<PreCondition>();
        mProgress = new ArrayList<PreCondition>();

        // Four steps: all buttons, button 2 alone, buttons 1 and 3 together, then all buttons
        // again.
        COMPLETE_CONDITIONS.add(new PreCondition(PreCondition.BUTTON_1
                | PreCondition.BUTTON_2 | PreCondition.BUTTON_3));
        COMPLETE_CONDITIONS.add(new PreCondition(PreCondition.BUTTON_2));
        COMPLETE_CONDITIONS.add(new PreCondition(PreCondition.BUTTON_1
                | PreCondition.BUTTON_3));
        COMPLETE_CONDITIONS.add(new PreCondition(PreCondition.BUTTON_1
                | PreCondition.BUTTON_2 | PreCondition.BUTTON_3));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (context.isLock) {
            return super.onTouchEvent(event);
        }

        float x = event.getX(), y = event.getY();
        int action = event.getAction();
        int pointerCount = event.getPointerCount();

        if (mIsLevelFinish) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && Utils.isContainPoint(mArrowNext, x, y)) {
                // Go to next level
                if (mIsDoorOpen) {
                    victory();
                    // Play victory sound
                    context.playSound("victory");
                }
            }
            return super.onTouchEvent(event);
        }

        // ACTION_MASK strips the pointer index, so a second finger's down is seen as
        // ACTION_POINTER_DOWN.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // No break here: the first down also falls through to the pointer scan below so its
            // own button is recorded. A pointer that lands within the 250 ms window joins the same
            // group.
            mHandler.sendEmptyMessageDelayed(VALIDATE_PRESS, 250);
        case MotionEvent.ACTION_POINTER_DOWN:
            float pointerX, pointerY;
            // Checks every current pointer, not only the new one; fingers already held are counted
            // again, which is harmless because bits are ORed.
            for (int i = 0; i < pointerCount; i++) {
                pointerX = event.getX(i);
                pointerY = event.getY(i);

                if (Utils.isContainPoint(mButton1, pointerX, pointerY)) {
                    mCurrentPeriodPressedButtons |= PreCondition.BUTTON_1;
                }

                if (Utils.isContainPoint(mButton2, pointerX, pointerY)) {
                    mCurrentPeriodPressedButtons |= PreCondition.BUTTON_2;
                }

                if (Utils.isContainPoint(mButton3, pointerX, pointerY)) {
                    mCurrentPeriodPressedButtons |= PreCondition.BUTTON_3;
                }
            }
            break;
        default:
            // All other actions are consumed so that later pointer downs from the same gesture
            // keep arriving.
            return true;
        }

        return true;
    }

    @Override
    void start() {
        super.start();

        // Show Knife toolbar
        context.showPropertys("level045_knife_toolbar_hd");
        context.showPropertys("level059_toolbar_torch");
    }

    @Override
    void destroy() {
        super.destroy();
    }

    /**
     * Wraps one press group's button mask. The constants are single bits, so a group is any OR of
     * them; for example, BUTTON_1 | BUTTON_3 is 5.
     */
    class PreCondition {
        private int pressedButton;

        public static final int BUTTON_1 = 1 << 0;
        public static final int BUTTON_2 = 1 << 1;
        public static final int BUTTON_3 = 1 << 2;
        public static final int BUTTON_NONE = 0;

        public PreCondition(int pressedButton) {
            super();
            this.pressedButton = pressedButton;
        }

        public int getPressedButton() {
            return pressedButton;
        }

        public void setPressedButton(int pressedButton) {
            this.pressedButton = pressedButton;
        }

        @Override
        public boolean equals(Object o) {
            boolean b;
            if (!(o instanceof PreCondition)) {
                b = super.equals(o);
            } else {
                // Two conditions are equal when their masks match exactly, so pressing an extra
                // button fails the step; non-PreCondition objects fall back to identity.
                b = pressedButton == ((PreCondition) o).getPressedButton();
            }
            return b;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // An empty mask means the window closed with no button hit, so it neither advances nor
            // resets progress.
            int currentPeriodPressedButtons = mCurrentPeriodPressedButtons;
            if (currentPeriodPressedButtons != 0) {
                PreCondition pc = new PreCondition(currentPeriodPressedButtons);
                ArrayList<PreCondition> progress = mProgress;
                // Compares against the step at the current progress index; after steps 1 and 2, a
                // mask of 5 matches step 3 and progress grows to 3.
                if (pc.equals(COMPLETE_CONDITIONS.get(progress.size()))) {
                    progress.add(pc);
                } else {
                    // On a mismatch, progress restarts. If the wrong group equals the first step,
                    // it counts as a fresh step 1; for example, all three buttons pressed when the
                    // middle one alone was expected gives progress size 1.
                    progress.clear();
                    if (pc.equals(COMPLETE_CONDITIONS.get(0))) {
                        progress.add(pc);
                    }
                }

                // The sound depends only on the mask pressed, whether or not it advanced the
                // sequence; masks not listed here play nothing.
                if (currentPeriodPressedButtons == (PreCondition.BUTTON_1 | PreCondition.BUTTON_2 | PreCondition.BUTTON_3)) {
                    context.playSound("all_buttons");
                } else if (currentPeriodPressedButtons == PreCondition.BUTTON_2) {
                    context.playSound("red_button");
                } else if (currentPeriodPressedButtons == (PreCondition.BUTTON_1 | PreCondition.BUTTON_3)) {
                    context.playSound("blue_buttons");
                } else if (currentPeriodPressedButtons == PreCondition.BUTTON_1
                        || currentPeriodPressedButtons == PreCondition.BUTTON_3) {
                    context.playSound("blue_button");
                }

                // Four matches in a row complete the level; the door slides left by its own width
                // and reports its end to onActionStop.
                if (progress.size() == COMPLETE_CONDITIONS.size()) {
                    // Complete
                    mIsLevelFinish = true;

                    // Move door
                    mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor
                            .getY(), mDoor.getX() - mDoor.getWidth(), mDoor
                            .getY(), 1000, Level84.this));
                }

                // Clears the mask so the next first-finger down starts a new window.
                mCurrentPeriodPressedButtons = 0;
            }
        }
    };

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
    }

    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
        // Reached when the door's slide ends; only then does a tap on the next arrow call
        // victory().
        mIsDoorOpen = true;
    }
}
