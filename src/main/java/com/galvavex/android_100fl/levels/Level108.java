/*
 * Runs a sliding-piece door puzzle: eight pieces in two rows of four are swapped by tapping one
 * piece and then another in the same row, and currentOrder tracks which tag sits in each slot.
 * When currentOrder equals correctOrder after a tap, openTheDoor starts translate actions on the
 * door and its pieces, and the first action to stop starts the opening action on all eight pieces.
 * Once the fast action on the four extra panels stops, a tap on the next arrow calls victory.
 * Touch input is ignored while context.isLock is set.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level108 extends LevelViewExtend implements Action.OnActionListener {

    /**
     * Loaded in the constructor and played on each successful swap.
     */
    private static final String ARROW_CLICK_SOUND = "levela006_exchange";
    private String assertDec = "annex/level8/";

    private ArrayList<DrawableBeanExtend> mDoorPart;
    private ArrayList<DrawableBeanExtend> mDoorSuc;
    private DrawableBeanExtend mDoor;
    private Action mDoorOpenActionSlow;
    private Action mDoorOpenActionFast;
    private Action mDoorOpenAction;
    private DrawableBeanExtend mArrowNext;
    /**
     * Set by openTheDoor; from then on touches only look for the next arrow.
     */
    private boolean mIsLevelFinish;
    /**
     * Set when mDoorOpenActionFast stops; the arrow stays inactive until then.
     */
    private boolean mIsDoorOpen = false;

    private DrawableBeanExtend lastDrawbean;
    /**
     * -1 means no piece is selected; otherwise it and lastDrawbean hold the first piece of a
     * pending swap.
     */
    private int lastTag = -1;

    /**
     * 当前序列
     */
    public int[] currentOrder = new int[]{1, 2, 3, 4, 10, 11, 12, 13};
    /**
     * 正确序列
     */
    public int[] correctOrder = new int[]{3, 4, 1, 2, 11, 10, 13, 12};

    public Level108(Main context) {
        super(context);
        context.loadSound(ARROW_CLICK_SOUND);
        generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec + "level108_bg.jpg"), 0, null);
        mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1, null);
        DrawableBeanExtend door = generateAndAddDrawableBean(context, 127, 217, generateBmpFromAssert(assertDec + "level108_door.png"), 2, null);
        mDoor = door;
        // The three actions differ only in a value taken from the door height (a third of it plus
        // 20, twice it, the full height) and the number after it (800, 2200, 1250); each instance
        // is shared by every bean it is run on.
        mDoorOpenActionSlow = new TranslateAction(0, 1, 0,
                1, 0
                , 1, -(door.getHeight() / 3) - 20, 1, 800, this);

        mDoorOpenActionFast = new TranslateAction(0, 1, 0,
                1, 0
                , 1, -(door.getHeight() * 2), 1, 2200, this);

        mDoorOpenAction = new TranslateAction(0, 1, 0,
                1, 0
                , 1, -(door.getHeight()), 1, 1250, this);

        //初始化裁剪区
        Rect doorRect = new Rect(door.getX(), door.getY(), door.getX() + door.getWidth(), door.getY() + door.getHeight());
        // Every extra panel and piece below is given this same rect, the door's bounds.
        door.setClipRect(doorRect);

        mDoorSuc = new ArrayList<DrawableBeanExtend>();

        // Four copies of one image in a row at y 570, collected in mDoorSuc; openTheDoor runs the
        // fast action on these.
        int tag = 15;
        Bitmap sucDoor = generateBmpFromAssert(assertDec + "level108_door_0.png");
        generateAndAddDrawableBean(context, 130
                , 570, sucDoor, doorRect, tag, mDoorSuc);
        generateAndAddDrawableBean(context, 226
                , 570, sucDoor, doorRect, tag, mDoorSuc);
        generateAndAddDrawableBean(context, 321
                , 570, sucDoor, doorRect, tag, mDoorSuc);
        generateAndAddDrawableBean(context, 418
                , 570, sucDoor, doorRect, tag, mDoorSuc);

        // The last argument for each piece (1 to 4 on the top row, 10 to 13 below) is the same set
        // of values as currentOrder, and onTouchEvent reads it back as the piece's tag. Pieces are
        // added left to right, so list indices 0 to 3 are the top row and 4 to 7 the bottom row.
        mDoorPart = new ArrayList<DrawableBeanExtend>();
        generateAndAddDrawableBean(context, 130, 217, generateBmpFromAssert(assertDec + "level108_door_3.png"), doorRect, 10,
                mDoorPart, 1);
        generateAndAddDrawableBean(context, 226, 217, generateBmpFromAssert(assertDec + "level108_door_4.png"), doorRect, 10,
                mDoorPart, 2);
        generateAndAddDrawableBean(context, 322, 217, generateBmpFromAssert(assertDec + "level108_door_1.png"), doorRect, 10
                , mDoorPart, 3);
        generateAndAddDrawableBean(context, 419, 217, generateBmpFromAssert(assertDec + "level108_door_2.png"), doorRect, 10
                , mDoorPart, 4);
        generateAndAddDrawableBean(context, 130, 450, generateBmpFromAssert(assertDec + "level108_door_6.png"), doorRect, 10
                , mDoorPart, 10);
        generateAndAddDrawableBean(context, 226, 450, generateBmpFromAssert(assertDec + "level108_door_5.png"), doorRect, 10
                , mDoorPart, 11);
        generateAndAddDrawableBean(context, 322, 425, generateBmpFromAssert(assertDec + "level108_door_8.png"), doorRect, 10
                , mDoorPart, 12);
        generateAndAddDrawableBean(context, 418, 410, generateBmpFromAssert(assertDec + "level108_door_7.png"), doorRect, 10
                , mDoorPart, 13);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While context.isLock is set the event goes straight to the superclass.
        if (context.isLock) {
            return super.onTouchEvent(event);
        }

        final float x = event.getX();
        final float y = event.getY();

        final int action = event.getAction();
        DrawableBeanExtend drawableBean;

        // After the puzzle is solved only an ACTION_DOWN on the arrow counts, and only once
        // mIsDoorOpen has been set.
        if (mIsLevelFinish) {

            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && Utils.isContainPoint(mArrowNext, x, y)
                    && mIsDoorOpen
                    ) {
                victory();
                context.playSound("victory");
            }

            return super.onTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                drawableBean = findDrawableBeanByCoordinate(x, y, mDoorPart);

                if (drawableBean != null && drawableBean.getData() != null) {

                    // The tag is the first element of the bean's Object[] data.
                    int newTag = Integer.valueOf(((Object[]) drawableBean.getData())[0].toString());

                    //第一次按下。
                    if (lastTag == -1) {
                        lastTag = newTag;
                        lastDrawbean = drawableBean;
                        return true;
                    }

                    // Tapping the selected piece again keeps the selection.
                    if (lastTag == newTag) {
                        return true;
                    }

                    // Finds the slots of both tags in currentOrder; swaps only exchange values, so
                    // each tag stays present exactly once.
                    int newIndex = -1;
                    int lastIndex = -1;
                    for (int i = 0; i < 8; i++) {
                        if (currentOrder[i] == lastTag) {
                            lastIndex = i;
                        }
                        if (currentOrder[i] == newTag) {
                            newIndex = i;
                        }
                    }


                    //交换的误差。
                    int difference = newTag - lastTag;
                    // Tags in one row differ by at most 3 and tags across rows by at least 6 (10 -
                    // 4), so only same-row pairs swap; for a pair such as 1 then 10 the second
                    // piece just becomes the new selection.
                    if (Math.abs(difference) > 4) {
                        lastTag = newTag;
                        lastDrawbean = drawableBean;
                        return true;
                    }

                    context.playSound(ARROW_CLICK_SOUND);

                    //交换位置。
                    int tempX = drawableBean.getX();
                    drawableBean.setX(lastDrawbean.getX());
                    lastDrawbean.setX(tempX);

                    int tempMyTag = currentOrder[lastIndex];
                    currentOrder[lastIndex] = currentOrder[newIndex];
                    currentOrder[newIndex] = tempMyTag;

                    lastTag = -1;
                    lastDrawbean = null;
                }

                // Reached after a swap or a tap that hits no piece; the early returns above skip
                // the check.
                if (validateLevelFinish()) {
                    openTheDoor();
                }
                break;
        }
        return true;
    }

    /**
     * Compares all eight slots without stopping early; true only when every slot matches
     * correctOrder.
     */
    public boolean validateLevelFinish() {

        boolean isSuccess = true;
        for (int j = 0; j < 8; j++) {
            if (currentOrder[j] != correctOrder[j]) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * 用户控制门小块的顺序，在这里开门。
     */
    @Override
    public void openTheDoor() {
        super.setOpen(true);
        mIsLevelFinish = true;

        // The door, the bottom pieces and the extra panels start moving now; the top pieces start
        // only when the first action stops.
        mDoor.runAction(mDoorOpenAction);

        ArrayList<DrawableBeanExtend> doorPart = mDoorPart;
        int size = doorPart.size();

        for (int i = 4; i < size; i++) {
            doorPart.get(i).runAction(mDoorOpenActionSlow);
        }

        for (int i = 0; i < 4; i++) {
            mDoorSuc.get(i).runAction(mDoorOpenActionFast);
        }
    }

    @Override
    public void start() {
        super.start();

        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level059_toolbar_torch");
        super.addProperty("level91_toolbar_brush");
    }

    @Override
    public void destroy() {
        super.destroy();
        super.removeProperty("level045_knife_toolbar_hd");
        super.removeProperty("level059_toolbar_torch");
        super.removeProperty("level91_toolbar_brush");
    }

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
    }

    /**
     * Makes onActionStop start the follow-up actions only once, on whichever action stops first.
     */
    boolean isFirstAnimation = false;

    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
        if (!isFirstAnimation) {
            isFirstAnimation = true;
            // Runs mDoorOpenAction on all eight pieces, including the bottom ones already moved by
            // the slow action.
            for (int i = 0; i < 8; i++) {
                mDoorPart.get(i).runAction(mDoorOpenAction);
            }
        }

        // Only the fast action on the extra panels marks the door open and so enables the arrow.
        if (mDoorOpenActionFast == action) {
            mIsDoorOpen = true;
        }
    }

}
