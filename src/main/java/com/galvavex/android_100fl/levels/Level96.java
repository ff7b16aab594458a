/*
 * Runs a tangram puzzle level in which the player drags five pieces and taps them to turn them,
 * and the door opens once each piece is in place. A touch picks the topmost piece whose rotated
 * outline holds the point. Dragging moves it inside the play area, and a tap without a drag turns
 * it a further 90 degrees. When every piece is near its target and at an accepted angle, the
 * pieces glide into place and input is locked. After a delay, runnableOpen slides the door and the
 * pieces off to the left and sets the success flag, so later taps only check the next arrow.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level96 extends LevelViewExtend implements
        Action.OnActionListener {

    /**
     * Slides left by its own width when the level opens; its listener callback onActionStop fires
     * when the slide ends.
     */
    private DrawableBeanExtend mDoor;

    private DrawableBeanExtend mArrowNext;

    /**
     * The puzzle pieces. checkRotate's index refers to position in this list, and hit tests walk
     * it from the end, so later entries win when pieces overlap.
     */
    private ArrayList<DrawableBeanExtend> mTangrams;

    /* record the coordinate when user moves the tangram */
    private float mLastMotionX;

    /**
     * These hold the touch position at the last applied move, so each move adds only the change
     * since then.
     */
    private float mLastMotionY;

    /**
     * Z index given to the piece being dragged so it draws above the others; the old value is kept
     * in mDragTangramZIndex and restored on release.
     */
    float moveWidth = 0;

    /* This is move flag */
    private boolean isMove = false;

    private int slop = 0;

    private int screenWidth;

    private int screenHeight;

    private int currentZIndex = 25;

    /**
     * Once true, touches no longer move pieces and only a tap on the next arrow is handled.
     */
    private boolean isSuccessFlag = false;

    private int mDragTangramZIndex;

    private float mLastMoveX;

    /**
     * These hold the position of the last ACTION_DOWN. They are never updated during a drag, so
     * the slop check measures distance from where the finger first landed.
     */
    private float mLastMoveY;

    private Handler handler;

    private DrawableBeanExtend currentDb;

    Rect rect;

    /**
     * Door bounds at their start position, used as the clip for the door and, once it opens, for
     * the pieces, so anything sliding past its left edge is hidden.
     */
    private Rect mDoorRect;

    Runnable runnableOpen = new Runnable() {
        @Override
        public void run() {
            // Items could be null once the level is torn down before the delayed post runs, so the
            // slide is skipped then.
            if (items != null) {
                // 门的宽度
                int doorWidth = mDoor.getWidth();
                ArrayList<DrawableBeanExtend> tangrams = mTangrams;
                int tangramCount = tangrams.size();
                // Only the door's action passes this level as listener, so onActionStop runs once,
                // when the door finishes, and not once per piece.
                mDoor
                        .runAction(new TranslateAction(mDoor.getX(), mDoor
                                .getY(), mDoor.getX() - doorWidth, mDoor
                                .getY(), 1000, Level96.this));
                for (int index = tangramCount - 1; index >= 0; index--) {
                    DrawableBeanExtend tangramDrawableBean = tangrams
                            .get(index);
                    // Clipping each piece to the door area makes it vanish with the door instead
                    // of sliding across the background.
                    tangramDrawableBean.setClipRect(mDoorRect);
                    tangramDrawableBean.runAction(new TranslateAction(
                            tangramDrawableBean.getX(), tangramDrawableBean
                                    .getY(), tangramDrawableBean.getX()
                                    - doorWidth, tangramDrawableBean.getY(),
                            1000));
                }
                // Unlocks input locked by the finishing touch or openTheDoor, and sets the flag
                // that switches onTouchEvent to next-arrow mode.
                context.isLock = false;
                isSuccessFlag = true;
            }
        }
    };

    public Level96(Main context) {
        super(context);
        // Needs context from super, and must run before any drag because the move clamping reads
        // screenWidth and screenHeight.
        getScreen();
        handler = new Handler();
        initDrawable();
        ViewConfiguration vf = ViewConfiguration.get(context);
        // Touch slop in pixels; smaller finger movement still counts as a tap, which turns the
        // piece.
        slop = vf.getScaledTouchSlop();
        // Reorders the item list through Utils.mapSort after every bean has been added by
        // initDrawable.
        items = Utils.mapSort(items);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (context.isLock) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        if (isSuccessFlag) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (Utils.isContainPoint(mArrowNext, x, y)) {
                    victory();
                    context.playSound("victory");
                }
            }
        } else {
            // When no piece is held, move and release are harmless because every branch checks
            // currentDb for null.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    currentDb = findTangramByCoordinate(x, y);
                    isMove = false;
                    if (currentDb != null) {
                        mDragTangramZIndex = currentDb.getZIndex();
                        currentDb.setZIndex(currentZIndex);
                        mLastMotionX = x;
                        mLastMotionY = y;
                        mLastMoveX = x;
                        mLastMoveY = y;
                    }
                    // Returning false when no piece was hit means Android stops sending this
                    // gesture's later events here.
                    return (currentDb != null);
                case MotionEvent.ACTION_MOVE:
                    int duraX = (int) Math.abs(x - mLastMoveX);
                    int duraY = (int) Math.abs(y - mLastMoveY);
                    if (currentDb != null) {
                        // Example: with slop 16 and a down at x 100, a move to x 110 does nothing.
                        // A move to x 120 drags the piece, and from then on every move applies
                        // because mLastMoveX still holds 100.
                        if (duraX > slop || duraY > slop) {
                            // The new position is clamped to [0, screenWidth - width]; with
                            // screenWidth 800 and a 100 px piece, a target x of 750 becomes 700.
                            currentDb.setX(Math.max(0, Math.min(
                                    (int) (currentDb.getX() + (x - mLastMotionX)),
                                    screenWidth - currentDb.getWidth())));
                            currentDb.setY(Math.max(0, Math.min(
                                    (int) (currentDb.getY() + (y - mLastMotionY)),
                                    screenHeight - currentDb.getHeight())));
                            mLastMotionX = x;
                            mLastMotionY = y;
                            isMove = true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    if (currentDb != null) {
                        currentDb.setZIndex(mDragTangramZIndex);
                    }
                    if (currentDb != null) {
                        // Rotation is truncated to an int, so angles stay multiples of 90 as long
                        // as they began at 0.
                        Integer rotate = (int) currentDb.getRotateDegree();
                        if (!isMove) {
                            // Tap rotation example: 270 becomes (270 + 90) % 360 = 0.
                            rotate = (rotate + 90) % 360;
                            currentDb.setRotateDegree(rotate);
                        }
                    }
                    // Checked on every release, including a drag that ended with a piece in a
                    // wrong place.
                    if (validateLevelFinish()) {
                        animCompose();
                        // Locks input while the pieces glide for 500 ms, and posts runnableOpen
                        // with the same 500 ms delay so the door starts as the glide ends.
                        context.isLock = true;
                        handler.postDelayed(runnableOpen, 500);
                    }


                    break;
                default:
                    break;
            }
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void openTheDoor() {
        setOpen(true);
        context.isLock = true;
        for (DrawableBeanExtend tangram : mTangrams) {
            tangram.setImage(null);
        }
        mTangrams.clear();
        handler.postDelayed(runnableOpen, 500);
    }

    /**
     * Tests a touch against a rotated piece by turning the touch point by the piece's angle about
     * its centre and testing it against the unrotated bounds.
     */
    private boolean isTouchedInClockPointer(float x, float y, float centerX,
                                            float centerY, float currentPointerDegree,
                                            DrawableBeanExtend db) {
        double radian = currentPointerDegree * Math.PI / 180;
        float dx = x - centerX;
        // The y difference is flipped so the rotation maths uses an upward y axis. Example at 90
        // degrees: a point 10 px right of centre gives dx 10, dy 0, then dx1 0, dy1 10, so newY is
        // centerY - 10, 10 px above the centre.
        float dy = centerY - y;
        double dx1 = dx * Math.cos(radian) - dy * Math.sin(radian);
        double dy1 = dx * Math.sin(radian) + dy * Math.cos(radian);
        float newX = (float) (centerX + dx1);
        float newY = (float) (centerY - dy1);
        boolean flag = Utils.isContainPoint(db, newX, newY);
        return flag;
    }

    /**
     * Walks from the end of the list so the piece added last wins where pieces overlap, and
     * returns null when none holds the point.
     */
    public DrawableBeanExtend findTangramByCoordinate(float x, float y) {
        ArrayList<DrawableBeanExtend> tangrams = mTangrams;
        int tangramCount = tangrams.size();
        for (int index = tangramCount - 1; index >= 0; index--) {
            DrawableBeanExtend db = tangrams.get(index);
            if (isTouchedInClockPointer(x, y, db.getCenterX(), db.getCenterY(),
                    db.getRotateDegree(), db))
                return db;
        }
        return null;
    }

    public void getScreen() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // Only 80% of the display height is used as the drag area, so pieces can't be dragged into
        // the bottom fifth.
        screenHeight = (int) (dm.heightPixels * 0.8);
    }

    /**
     * Each piece's data is read as an Object[] whose first two Integers are its target x and y in
     * design units, scaled by convertCoordinate. The check stops at the first piece that is too
     * far or wrongly turned.
     */
    private boolean validateLevelFinish() {
        ArrayList<DrawableBeanExtend> tangrams = mTangrams;
        int tangramCount = tangrams.size();
        for (int index = tangramCount - 1; index >= 0; index--) {
            DrawableBeanExtend tangram = tangrams.get(index);
            Object[] data = (Object[]) tangram.getData();
            // The allowed distance scales with the screen: with Global.zoomRate 1.5 a piece may be
            // up to 15 px from its target.
            if (Utils.getP2PDistance(tangram.getX(), tangram.getY(),
                    convertCoordinate(((Integer) data[0]).intValue()),
                    convertCoordinate(((Integer) data[1]).intValue())) > Global.zoomRate * 10)
                return false;
            boolean isRightRotated = checkRotate(index);
            if (!isRightRotated)
                return false;
        }
        return true;
    }

    /**
     * The accepted angles depend on the list index: 0 accepts only 180, 1 accepts 90 or 270, 2
     * accepts 0 or 180, 3 accepts only 270, 4 accepts any angle, and any other index fails.
     */
    public boolean checkRotate(int index) {
        float rotate = mTangrams.get(index).getRotateDegree();
        switch (index) {
            case 0:
                if (rotate == 180) {
                    return true;
                } else {
                    return false;
                }
            case 1:
                if (rotate == 90 || rotate == 270) {
                    return true;
                } else {
                    return false;
                }
            case 2:
                if (rotate == 0 || rotate == 180) {
                    return true;
                } else {
                    return false;
                }
            case 3:
                if (rotate == 270) {
                    return true;
                } else {
                    return false;
                }
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves each piece from where it lies to its exact target over 500 ms, removing the small
     * offset validateLevelFinish allowed.
     */
    private void animCompose() {
        ArrayList<DrawableBeanExtend> tangrams = mTangrams;
        int tangramCount = tangrams.size();
        for (int index = tangramCount - 1; index >= 0; index--) {
            DrawableBeanExtend tangramDrawableBean = tangrams.get(index);
            Object[] data = (Object[]) tangramDrawableBean.getData();
            tangramDrawableBean.runAction(new TranslateAction(tangramDrawableBean
                    .getX(), tangramDrawableBean.getY(), convertCoordinate(((Integer) data[0])
                    .intValue()), convertCoordinate(((Integer) data[1]).intValue()), 500));
        }
    }

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
    }

    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
        super.removeProperty("level045_knife_toolbar_hd");
        super.removeProperty("level059_toolbar_torch");
        super.removeProperty("level91_toolbar_brush");
    }

    @Override
    public void start() {
        // These three properties are removed again both by destroy and when the door finishes
        // sliding.
        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level059_toolbar_torch");
        super.addProperty("level91_toolbar_brush");
    }

    @Override
    public void destroy() {
        super.removeProperty("level045_knife_toolbar_hd");
        super.removeProperty("level059_toolbar_torch");
        super.removeProperty("level91_toolbar_brush");
    }

    public void initDrawable() {
        generateAndAddDrawableBean(context, 0, 0, R.drawable.level096_bg, 0,
                null);

        mArrowNext = generateAndAddDrawableBean(context, 283, 342,
                R.drawable.level001_button_next_hd, 1, null);

        mDoor = generateAndAddDrawableBean(context, 127, 215,
                R.drawable.level096_door, 9, null);
        // Built after the door bean exists, because its bounds come from the door's size and
        // position.
        mDoorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
        mDoor.setClipRect(mDoorRect);

        mTangrams = new ArrayList<DrawableBeanExtend>();
        // Each piece after the list takes its target coordinates in design units, later read back
        // through getData as data[0] and data[1].
        generateAndAddDrawableBean(context, 0, 177, R.drawable.level096_3,
                0, -1, -1, 20, mTangrams, 166, 366 - 4);
        generateAndAddDrawableBean(context, 0, 375, R.drawable.level096_4,
                0, -1, -1, 20, mTangrams, 254 + 4, 397 - 4);
        generateAndAddDrawableBean(context, 194, 127, R.drawable.level096_1, 0, -1, -1, 20, mTangrams, 225, 231);
        generateAndAddDrawableBean(context, 517, 170, R.drawable.level096_2, 0, -1, -1, 20, mTangrams, 257, 262);
        generateAndAddDrawableBean(context, 518, 436, R.drawable.level096_5, 0, -1, -1, 20, mTangrams, 355, 360);
    }


}
