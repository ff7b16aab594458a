/*
 * Runs a drag-and-drop puzzle in which seven pieces are dragged around the screen until each rests
 * near its own target position. Each release checks all pieces. Once every piece is within 20 of
 * its target, the pieces are moved onto their targets exactly, and a handler message one second
 * later slides the door and the pieces left by the door's width. The door's translation reports
 * back through onActionStop, which sets mIsDoorOpen. Only after both flags are set does a tap on
 * the next arrow call victory(). Drag limits come from onSizeChanged, so they must be set before
 * dragging for clamping to work.
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level83 extends LevelViewExtend implements Action.OnActionListener {
    /**
     * Z index given to the piece being dragged; it is above every z index this level assigns (0 to
     * 16).
     */
    private static final int MAX_Z_INDEX = 20;

    private Rect mDoorRect;

    private DrawableBeanExtend mDoor;
    private DrawableBeanExtend mArrowNext;

    private DrawableBeanExtend mMotionTangram;

    private ArrayList<DrawableBeanExtend> mTangrams;

    /**
     * The dragged piece's z index before it was raised, restored on release; only one piece is
     * dragged at a time.
     */
    private int mDragTangramZIndex;

    /**
     * Pointer position at the last DOWN or MOVE, so each MOVE shifts the piece by the delta since
     * then rather than jumping it to the finger.
     */
    private float mLastMotionX;
    private float mLastMotionY;

    /**
     * Set once every piece is in place; from then on, touches only serve the next arrow.
     */
    private boolean mIsLevelFinish;

    /**
     * Set only when the door's slide action stops, so the arrow stays inactive while the door is
     * still moving.
     */
    private boolean mIsDoorOpen;

    /**
     * Right and bottom drag limits in pixels, filled in by onSizeChanged; until then both are 0
     * and every drag clamps to 0.
     */
    private int mBoundsRight;
    private int mBoundsBottom;

    public Level83(Main context) {
        super(context);

        // Add background
        generateAndAddDrawableBean(context, 0, 0, R.drawable.level083_bg, 0,
                null);

        mArrowNext = generateAndAddDrawableBean(context, 283, 342,
                R.drawable.level001_button_next_hd, 1, null);

        mDoor = generateAndAddDrawableBean(context, 127, 215,
                R.drawable.level083_door, 9, null);
        // The door's starting rectangle clips the door and is later reused as the clip for every
        // piece when they slide with it.
        mDoorRect = new Rect(mDoor.getX(), mDoor.getY(),
                mDoor.getX() + mDoor.getWidth(), mDoor.getY()
                        + mDoor.getHeight());
        mDoor.setClipRect(mDoorRect);

        mTangrams = new ArrayList<DrawableBeanExtend>();

        // Each piece's data must hold its target coordinates as Integers in entries 0 and 1, since
        // validateLevelFinish and the snap step cast them that way.
        generateAndAddDrawableBean(context, 0, 570, R.drawable.level083_2, 10,
                mTangrams, 132, 449);
        generateAndAddDrawableBean(context, 2, 105, R.drawable.level083_5, 11,
                mTangrams, 132, 224);
        generateAndAddDrawableBean(context, 513, 103, R.drawable.level083_6, 12,
                mTangrams, 382, 337);
        generateAndAddDrawableBean(context, 261, 106, R.drawable.level083_4, 14,
                mTangrams, 256, 224);
        generateAndAddDrawableBean(context, 520, 569, R.drawable.level083_3, 13,
                mTangrams, 389, 224);
        generateAndAddDrawableBean(context, 0, 337, R.drawable.level083_7, 15,
                mTangrams, 257, 337);
        generateAndAddDrawableBean(context, 514, 345, R.drawable.level083_1,
                16, mTangrams, 132, 337);
    }

    @Override
    void start() {
        super.start();

        // Show Knife toolbar
        context.showPropertys("level045_knife_toolbar_hd");
        context.showPropertys("level059_toolbar_torch");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the host is locked, touches go straight to the superclass and no piece logic runs.
        if (context.isLock) {
            return super.onTouchEvent(event);
        }

        float x = event.getX(), y = event.getY();
        int action = event.getAction();

        // After completion, only an ACTION_DOWN on the arrow counts, and it does nothing until the
        // door has finished opening.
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

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Picks the piece under the finger, or null; mMotionTangram stays null on a miss, so
            // MOVE events do nothing.
            DrawableBeanExtend tangram = findTangramByCoordinate(x, y);
            mMotionTangram = tangram;

            mLastMotionX = x;
            mLastMotionY = y;

            if (tangram != null) {
                mDragTangramZIndex = tangram.getZIndex();
                tangram.setZIndex(MAX_Z_INDEX);
            }

            // Returning false on a miss means this view receives no further events from the
            // gesture; returning true keeps MOVE and UP coming for the drag.
            return tangram == null ? false : true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            if (mMotionTangram != null) {
                // Puts the dragged piece back at its saved z index before the completion check.
                mMotionTangram.setZIndex(mDragTangramZIndex);
            }

            mMotionTangram = null;

            // Validate level is finish yet
            mIsLevelFinish = validateLevelFinish();
            if (mIsLevelFinish) {
                ArrayList<DrawableBeanExtend> tangrams = mTangrams;
                final int TANGRAM_SIZE = tangrams.size();
                DrawableBeanExtend drawableBeanExtend;
                Object[] data;
                // Snaps each piece from its current spot to its exact converted target, because
                // validation allowed up to 20 off.
                for (int i = TANGRAM_SIZE - 1; i >= 0; i--) {
                    drawableBeanExtend = tangrams.get(i);
                    data = (Object[]) drawableBeanExtend.getData();

                    drawableBeanExtend.runAction(new TranslateAction(
                            drawableBeanExtend.getX(), drawableBeanExtend
                                    .getY(), convertCoordinate((Integer) data[0]),
                            convertCoordinate((Integer) data[1]), 500));
                }
                // Delayed 1000 ms, longer than the 500 given to the snap translations, so the door
                // slide starts from the snapped positions.
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }

            break;
        case MotionEvent.ACTION_MOVE:
            final DrawableBeanExtend drawableBeanExtend = mMotionTangram;
            if (drawableBeanExtend != null) {
                // Adds the finger's delta and clamps x to the range 0 to mBoundsRight minus width;
                // with mBoundsRight 720 and width 100, a raw x of 650 becomes 620 and -5 becomes
                // 0. Y works the same way against mBoundsBottom.
                drawableBeanExtend.setX(Math.max(
                        0,
                        Math.min((int) (drawableBeanExtend.getX() + (x - mLastMotionX)),
                                mBoundsRight - drawableBeanExtend.getWidth())));
                drawableBeanExtend.setY(Math.max(
                        0,
                        Math.min((int) (drawableBeanExtend.getY() + (y - mLastMotionY)),
                                mBoundsBottom - drawableBeanExtend.getHeight())));

                mLastMotionX = x;
                mLastMotionY = y;
            }

            break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Returns false as soon as any piece is more than 20 from its converted target; a distance of
     * exactly 20 still counts as placed. An empty list would return true.
     */
    protected boolean validateLevelFinish() {
        ArrayList<DrawableBeanExtend> tangrams = mTangrams;
        final int TANGRAM_SIZE = tangrams.size();
        DrawableBeanExtend drawableBeanExtend;
        Object[] data;
        for (int i = TANGRAM_SIZE - 1; i >= 0; i--) {
            drawableBeanExtend = tangrams.get(i);
            data = (Object[]) drawableBeanExtend.getData();

            if (Utils.getP2PDistance(drawableBeanExtend.getX(), drawableBeanExtend
                    .getY(),
                    convertCoordinate((Integer) data[0]),
                    convertCoordinate((Integer) data[1])) > 20) {
                return false;
            }
        }

        return true;
    }

    /**
     * Scans from the last piece added to the first and returns the first whose bounds hold the
     * point, so pieces added later win where pieces overlap.
     */
    public DrawableBeanExtend findTangramByCoordinate(float x, float y) {
        ArrayList<DrawableBeanExtend> tangrams = mTangrams;
        final int TANGRAM_SIZE = tangrams.size();
        DrawableBeanExtend drawableBeanExtend;
        for (int i = TANGRAM_SIZE - 1; i >= 0; i--) {
            drawableBeanExtend = tangrams.get(i);
            if (Utils.isContainPoint(drawableBeanExtend, x, y)) {
                return drawableBeanExtend;
            }
        }
        return null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        View toolbar = context.findViewById(R.id.v_toolbar);
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Bottom limit is screen height minus toolbar height minus 50dp; for example, 1280 minus
        // 100 minus 100 (50dp at density 2) gives 1080.
        mBoundsBottom = (int) (metrics.heightPixels
                - toolbar.getMeasuredHeight() - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50, metrics));
        mBoundsRight = metrics.widthPixels;
    }

    /**
     * Runs once per completion. It slides the door and every piece left by the door's width over
     * 1000 and clips the pieces to the door's original rectangle so they disappear with it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Move door
            Rect doorRect = mDoorRect;
            final int DOOR_WIDTH = mDoor.getWidth();
            ArrayList<DrawableBeanExtend> tangrams = mTangrams;
            final int TANGRAM_SIZE = tangrams.size();
            DrawableBeanExtend drawableBeanExtend;

            // Only the door's translation is given this level as its listener, so onActionStop
            // fires for the door and not for the pieces.
            mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor.getY(),
                    mDoor.getX() - DOOR_WIDTH, mDoor.getY(), 1000,
                    Level83.this));

            // Move tangram which need move
            for (int i = TANGRAM_SIZE - 1; i >= 0; i--) {
                drawableBeanExtend = tangrams.get(i);
                drawableBeanExtend.setClipRect(doorRect);
                drawableBeanExtend.runAction(new TranslateAction(
                        drawableBeanExtend.getX(), drawableBeanExtend.getY(),
                        drawableBeanExtend.getX() - DOOR_WIDTH,
                        drawableBeanExtend.getY(), 1000));
            }
        }
    };

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
    }

    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
        // Reached when the door's slide ends; this lets the next arrow trigger victory.
        mIsDoorOpen = true;
    }
}
