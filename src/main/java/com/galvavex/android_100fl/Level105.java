/*
 * Runs a level in which a 3x3 grid of symbols over a door must be set to a fixed pattern,
 * alongside a shelf puzzle that is unlocked by tilting the device. Each tap on a block cycles its
 * state from 0 to 3, shown as hidden, o, x or ox. When every block matches
 * LEVEL_FINISH_INDEX_ARRAY, one shared action slides the door and the blocks away, and its stop
 * callback enables the exit arrow. An accelerometer listener waits for a face-down tilt, then
 * drops the books and lets the two shelves be dragged sideways within their bounds.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level105 extends LevelViewExtend implements Action.OnActionListener, SensorEventListener {

    /**
     * Target state for each block in grid order, left to right and top to bottom. Unset entries
     * stay 0, so those blocks must be hidden. Example: index 3, the middle-left block, needs state
     * 2, the x image.
     */
    private static final int[] LEVEL_FINISH_INDEX_ARRAY = new int[9];

    static {
        LEVEL_FINISH_INDEX_ARRAY[1] = 3;
        LEVEL_FINISH_INDEX_ARRAY[3] = 2;
        LEVEL_FINISH_INDEX_ARRAY[5] = 1;
        LEVEL_FINISH_INDEX_ARRAY[6] = 1;
        LEVEL_FINISH_INDEX_ARRAY[7] = 3;
        LEVEL_FINISH_INDEX_ARRAY[8] = 2;
    }

    private SensorManager mSensorManager;

    /**
     * Set once the pattern matches; from then on only the exit arrow is handled.
     */
    private boolean mIsLevelFinish;
    private boolean mIsBookDropdown;
    /**
     * Set when the door action stops; the arrow does nothing until then.
     */
    private boolean mIsDoorOpen;
    /**
     * X of the previous touch event, so a drag moves a shelf by the change between events.
     */
    private float mLastMotionX;

    private DrawableBeanExtend mArrowNext;
    private DrawableBeanExtend mDoor;
    private Action mDoorOpenAction;
    private DrawableBeanExtend mShelfO;
    private DrawableBeanExtend mBookO;
    private DrawableBeanExtend mShelfX;
    private DrawableBeanExtend mBookX;
    private DrawableBeanExtend mBooks;
    private ArrayList<DrawableBeanExtend> mBlocks;

    /**
     * Images for states 1, 2 and 3, indexed by state minus one.
     */
    private Bitmap[] mImages = new Bitmap[3];
    /**
     * Shelf grabbed on the last ACTION_DOWN, cleared on release or cancel.
     */
    private DrawableBeanExtend mPressedDrawable;

    public Level105(Main context) {
        super(context);

        final Main mainContext = context;

        context.loadSound("level105_books_fall");
        context.loadSound("level105_button_change");

        generateAndAddDrawableBean(
                mainContext, 0, 0, R.drawable.level105_bg, 0, null);
        mArrowNext = generateAndAddDrawableBean(
                mainContext, 180, 342, R.drawable.more_coming_soon_hd, 1, null);
        mDoor = generateAndAddDrawableBean(
                mainContext, 127, 217, R.drawable.level105_door, 2, null);
        // The door's starting bounds, used as the door's own clip and also passed to each block.
        final Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(),
                mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
        mDoor.setClipRect(doorRect);
        mDoorOpenAction = new TranslateAction(
                0, 1, 0, 1,
                -mDoor.getWidth(), 1, 0, 1,
                1000, this);
        mShelfO = generateAndAddDrawableBean(mainContext, 457, 290, R.drawable.level105_shelf_o,
                15, null, 312, 457);
        mBookO = generateAndAddDrawableBean(
                mainContext, 412, 290, R.drawable.level105_books_o, 16, null);
        mShelfX = generateAndAddDrawableBean(mainContext, -330, 290, R.drawable.level105_shelf_x,
                15, null, -330, -185);
        mBookX = generateAndAddDrawableBean(
                mainContext, -330, 290, R.drawable.level105_books_x, 16, null);
        mBooks = generateAndAddDrawableBean(
                mainContext, 0, 574, R.drawable.level105_books, 19, null);
        // Hidden until the accelerometer triggers.
        mBooks.setVisiable(false);

        final Bitmap oImage = DrawableBeanExtend.prepareImage(
                mainContext, R.drawable.level105_o, 0);
        mImages[0] = oImage;
        mImages[1] = DrawableBeanExtend.prepareImage(mainContext, R.drawable.level105_x, 0);
        mImages[2] = DrawableBeanExtend.prepareImage(mainContext, R.drawable.level105_ox, 0);

        final ArrayList<DrawableBeanExtend> blocks = mBlocks = new ArrayList<DrawableBeanExtend>();
        // Blocks are added in grid order, so each list index lines up with
        // LEVEL_FINISH_INDEX_ARRAY; each one starts at alpha 0, invisible but still tappable.
        generateAndAddDrawableBean(
                mainContext, 130, 224, oImage, doorRect, 9, blocks, 0).setAlpha(0);
        generateAndAddDrawableBean(
                mainContext, 257, 224, oImage, doorRect, 9, blocks, 0).setAlpha(0);
        generateAndAddDrawableBean(
                mainContext, 384, 224, oImage, doorRect, 9, blocks, 0).setAlpha(0);
        generateAndAddDrawableBean(
                mainContext, 130, 338, oImage, doorRect, 9, blocks, 0).setAlpha(0);
        generateAndAddDrawableBean(
                mainContext, 257, 338, oImage, doorRect, 9, blocks, 0).setAlpha(0);
        generateAndAddDrawableBean(
                mainContext, 384, 338, oImage, doorRect, 9, blocks, 0).setAlpha(0);
        generateAndAddDrawableBean(
                mainContext, 130, 452, oImage, doorRect, 9, blocks, 0).setAlpha(0);
        generateAndAddDrawableBean(
                mainContext, 257, 452, oImage, doorRect, 9, blocks, 0).setAlpha(0);
        generateAndAddDrawableBean(
                mainContext, 384, 452, oImage, doorRect, 9, blocks, 0).setAlpha(0);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensorManager.registerListener(
                this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final Main mainContext = context;
        // Locked input is passed to the base class without any handling here.
        if (mainContext.isLock) {
            return super.onTouchEvent(event);
        }

        final float eventX = event.getX();
        final float eventY = event.getY();
        final int eventAction = event.getAction();

        // After the pattern matches, only a press on the arrow counts, and it finishes the
        // activity only once the door has fully opened.
        if (mIsLevelFinish) {
            if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    && Utils.isContainPoint(mArrowNext, eventX, eventY)) {
                if (mIsDoorOpen) {
                    // Finish this level.
                    mainContext.finish();
                }
            }

            return super.onTouchEvent(event);
        }

        switch (eventAction) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = eventX;

            // Shelves can only be grabbed after the books have dropped, and a grab takes priority
            // over any block under the finger.
            if (Utils.isContainPoint(mShelfO, eventX, eventY) && mIsBookDropdown) {
                mPressedDrawable = mShelfO;
                return true;
            } else if (Utils.isContainPoint(mShelfX, eventX, eventY) && mIsBookDropdown) {
                mPressedDrawable = mShelfX;
                return true;
            }

            final DrawableBeanExtend drawable =
                    findDrawableBeanByCoordinate(eventX, eventY, mBlocks);
            if (drawable != null) {
                final Object[] data = (Object[]) drawable.getData();
                // Cycles the state 0→1→2→3→0. State 0 hides the block through alpha, and the other
                // states pick their image from mImages.
                data[0] = ((((Integer) data[0]).intValue() + 1) % 4);
                mainContext.playSound("level105_button_change");
                if (((Integer) data[0]).intValue() == 0) {
                    drawable.setAlpha(0);
                } else {
                    drawable.setAlpha(255);
                    drawable.setImage(mImages[((Integer) data[0]).intValue() - 1]);
                }

                if (validateLevelFinish()) {
                    // Level finish.
                    mIsLevelFinish = true;
                    mDoor.runAction(mDoorOpenAction);

                    // The same action instance runs on the door and on every block, so they slide
                    // together.
                    final ArrayList<DrawableBeanExtend> blocks = this.mBlocks;
                    final int blockCount = blocks.size();
                    for (int index = 0; index < blockCount; index++) {
                        final DrawableBeanExtend bean = blocks.get(index);
                        bean.runAction(mDoorOpenAction);
                    }
                }
            }

            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
            mPressedDrawable = null;
            break;
        case MotionEvent.ACTION_MOVE:
            final DrawableBeanExtend bean = mPressedDrawable;
            if (mIsBookDropdown && bean != null) {
                final Object[] data = (Object[]) bean.getData();
                // The bounds come from the shelf's data pair through convertCoordinate. The new x
                // is the old x plus the finger's move since the last event, clamped between them.
                // Example: with bounds 312 and 457, a shelf at 440 dragged 30 px right stops at
                // 457.
                final int from = convertCoordinate(((Integer) data[0]).intValue());
                final int to = convertCoordinate(((Integer) data[1]).intValue());
                bean.setX(Math.max(from, Math.min((int) (bean.getX() + eventX - mLastMotionX), to)));
                mLastMotionX = eventX;
            } else {
                // Moves without a grabbed shelf, or before the books drop, are consumed without
                // effect.
                return true;
            }
            break;
        }

        return true;
    }

    /**
     * Returns true only if every block's state equals its target. Blocks are read by list index
     * into the nine-entry target array.
     */
    private boolean validateLevelFinish() {
        boolean fResult = true;

        final ArrayList<DrawableBeanExtend> blocks = this.mBlocks;
        final int blockCount = blocks.size();
        final int[] levelFinishIndexArray = LEVEL_FINISH_INDEX_ARRAY;

        for (int index = 0; index < blockCount; index++) {
            final DrawableBeanExtend bean = blocks.get(index);
            final Object[] data = (Object[]) bean.getData();
            fResult &= (((Integer) data[0]).intValue() == levelFinishIndexArray[index]);
        }

        return fResult;
    }

    @Override
    public void onActionStart(DrawableBeanExtend bean, Action action) {
    }

    @Override
    public void onActionStop(DrawableBeanExtend bean, Action action) {
        // Door open finish.
        mIsDoorOpen = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[2] is the z-axis acceleration, about +9.8 m/s² when the device lies face up.
        // Below -2 means it has been turned past vertical toward face down. It fires only once,
        // because the listener unregisters itself here.
        if (event.values[2] < -2) {
            final Main mainContext = context;
            mainContext.playSound("level105_books_fall");

            mIsBookDropdown = true;
            mSensorManager.unregisterListener(this);

            mBooks.setVisiable(true);
            mBookO.setVisiable(false);
            mBookX.setVisiable(false);
        }
    }

    @Override
    void start() {
        super.start();

        final Main mainContext = context;
        // Shows these three toolbar items while the level runs.
        mainContext.showPropertys("level045_knife_toolbar_hd");
        mainContext.showPropertys("level059_toolbar_torch");
        mainContext.showPropertys("level91_toolbar_brush");
    }

    @Override
    void destroy() {
        super.destroy();

        // Also unregistered here in case the tilt never happened.
        mSensorManager.unregisterListener(this);
    }

}
