/*
 * Runs one drag-and-rotate puzzle level: nine pieces loaded from the asset folder must each be
 * dragged, turned in 45-degree steps and, for two of them, mirrored until each sits in a slot
 * described by the target tables below. Each piece carries an Object[] of {piece index, mirror
 * state, slot index or -2}, and success_Tag holds 0 for an empty slot and -1 for a filled one;
 * onTouchEvent updates both on every release. A check posted 150 ms after each release calls
 * openTheDoor once no slot is 0, which slides the door and the pieces up under a clip rectangle
 * and stops puzzle input. When that action stops, onActionStop sets the flag that lets a tap on
 * the next arrow call victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

/**
 * Registers itself as the listener of the door action it builds, so the level learns in
 * onActionStop when the slide has ended.
 */
public class Level138 extends LevelViewExtend implements Action.OnActionListener {

    /**
     * Asset folder prefix for every bitmap this level loads; piece files follow it as
     * level138_<n>.png with n from 1 to 9, and the mirrored images add _h.
     */
    private String assertDec = "annex/level38/";
    private DrawableBeanExtend mArrowNext;
    private Action mDoorOpenActionLeft;
    /**
     * Set once openTheDoor runs; after that onTouchEvent ignores the puzzle and only watches the
     * next arrow.
     */
    private boolean mIsLevelFinish;
    /**
     * Set by onActionStop; the next arrow does nothing until it is true, so victory waits for the
     * slide to finish.
     */
    private boolean mIsDoorOpen;
    DrawableBeanExtend doorLeft;
    /**
     * Door bounds at its start position, reused as the clip for the pieces so they disappear at
     * the same edge as the door.
     */
    Rect doorRect;

    public Level138(Main context) {
        super(context);

        context.loadSound("level105_books_fall");
        context.loadSound("level105_button_change");

        //bg
        generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec + "level138_bg.jpg"), 0, null);

        // next button
        mArrowNext = generateAndAddDrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1, null);


        //door
        //door, opens upward
        doorLeft = generateAndAddDrawableBean(context, 124, 222, generateBmpFromAssert(assertDec + "level138_door.png"), 5, null);
        // Built from the door's initial left, top and size before any action moves it, so the
        // rectangle stays fixed while the door slides.
        doorRect = new Rect(doorLeft.getX(), doorLeft.getY(), doorLeft.getX() + doorLeft.getWidth(), doorLeft.getY() + doorLeft.getHeight());
        doorLeft.setClipRect(doorRect);
        //runs when all blocks are placed correctly
        mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1, 0, 1, -doorLeft.getHeight(), 1, 1000, this);

        // The touch code searches only this list, so the background, door, arrow and switch can
        // never be picked up or dragged.
        mBlocks = new ArrayList<DrawableBeanExtend>();

        //level blocks
        for (int i = 0; i < sprite_start_postion_x.length; i++) {
            // Start coordinates are divided by 0.75, e.g. piece 0 at 112,209 is placed at 149,278
            // after the int cast; each piece gets its own data array, starting unmirrored and in
            // no slot, at z-index 9.
            generateAndAddDrawableBean(context, (int) (sprite_start_postion_x[i] / 0.75f), (int) (sprite_start_postion_y[i] / 0.75f), generateBmpFromAssert(assertDec + "level138_"+(i+1)+".png"), null, 9, mBlocks, new Object[]{i, symmetry_1, positon_wrong_tag});
        }
        // Flip switch; ACTION_DOWN tests touches on it before it looks for a piece.
        dbSwich = generateAndAddDrawableBean(context, 60, 280, generateBmpFromAssert(assertDec + "level138_switch.png"), 5, null);

    }

    @Override
    public void destroy() {
        // Unloads the one sound that start loads, after the base class has done its own teardown.
        super.destroy();
        context.removeSound("level42_remove");
    }

    @Override
    public void start() {
        super.start();
        // Loaded here rather than in the constructor, matching its removal in destroy.
        context.loadSound("level42_remove");
    }

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action action) {

    }

    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
        // Setting a flag is idempotent, so repeated stops from the door and the pieces that share
        // this action leave it true.
        mIsDoorOpen = true;
    }

    @Override
    public void openTheDoor() {
        // setOpen and mIsLevelFinish together end the puzzle; from here onTouchEvent only handles
        // the next arrow.
        setOpen(true);
        mIsLevelFinish = true;
        doorLeft.runAction(mDoorOpenActionLeft);
        DrawableBeanExtend d;
        // Each piece gets the door's clip and the same upward move, so pieces lying on the door
        // slide away with it and are cut off at the door's original edge.
        for (int i=0;i<mBlocks.size();i++){
            d = mBlocks.get(i);
            d.setClipRect(doorRect);
            d.runAction(mDoorOpenActionLeft);
        }

    }


    /**
     * Piece currently selected or being dragged; null when the last touch-down hit no piece. Alpha
     * 150 marks it selected, 255 unselected.
     */
    DrawableBeanExtend cur_select_db;
    /**
     * Touch position of the previous event; each move shifts the piece by the difference from it.
     */
    float lastPositionX;
    float lastPositionY;
    private ArrayList<DrawableBeanExtend> mBlocks;
    /**
     * Touch-down position, compared with the release point to tell a tap (under 10 * zoomRate on
     * both axes) from a drag.
     */
    float startX;
    float startY;

    /**
     * Mirror states stored in data[1]: 0 shows the normal image, 1 the _h image.
     */
    private int symmetry_1 = 0;
    private int symmetry_2 = 1;

    /**
     * Design-space start positions; the constructor divides them by 0.75 before placing the
     * pieces.
     */
    private int[] sprite_start_postion_x = {112, 126, 155, 240, 304, 239, 210, 150, 225};
    private int[] sprite_start_postion_y = {209, 194, 192, 341, 230, 284, 305, 307, 220};
    private DrawableBeanExtend dbSwich;

    //图片正确的旋转角度
    private int[] sprite_correct_rotate = {
            90, 0, 225, 225, 225,
            225, 0, 0, 180};

    //图片放到相应的位置
    private int[] sprite_correct_postion_x = {
            308, 276, 202, 323, 245,
            280, 276, 199, 320};
    /**
     * Slot targets in design units; checkPosition scales them by mCurrentScale * 0.75, and the
     * snap action uses convertCoordinate on them. The rotate and symmetry tables are read only by
     * checkRotate and checkSys.
     */
    private int[] sprite_correct_postion_y = {
            255, 245, 270, 312, 328,
            360, 433, 432, 432};

    //放的正确位置翻转
    private int[] sprite_correct_symmetry = {
            0, 0, 0, 1, 0,
            0, 0, 0, 0};


    /**
     * Sentinel in data[2] for a piece that holds no slot; it is never a valid index into
     * success_Tag.
     */
    private int positon_wrong_tag = -2;

    //_0,_1,... 图标编号
    //sprite_correct_icon_n:[position_x, position_y, rotate, symmetry, correct_postion_tag]
    private int[] sprite_correct_icon_0 = {sprite_correct_postion_x[0], sprite_correct_postion_y[0], 90, symmetry_1, 0};
    private int[] sprite_correct_icon_1 = {sprite_correct_postion_x[1], sprite_correct_postion_y[1], 0, symmetry_1, 1};
    private int[] sprite_correct_icon_2 = {sprite_correct_postion_x[2], sprite_correct_postion_y[2], 225, symmetry_1, 2};
    /**
     * Alternate target for piece 2: mirrored and turned 135 degrees at 363,274, it fills slot 3,
     * the slot piece 3 fills, so pieces 2 and 3 can trade places.
     */
    private int[] sprite_correct_icon_2_1 = {363, 274, 135, symmetry_2, 3};
    private int[] sprite_correct_icon_3 = {sprite_correct_postion_x[3], sprite_correct_postion_y[3], 225, symmetry_2, 3};
    /**
     * Counterpart of the row above: unmirrored piece 3 turned 135 degrees at 166,310 fills slot 2.
     */
    private int[] sprite_correct_icon_3_1 = {166, 310, 135, symmetry_1, 2};
    private int[] sprite_correct_icon_4 = {sprite_correct_postion_x[4], sprite_correct_postion_y[4], 225, symmetry_1, 4};
    /**
     * Piece 4 may also fill slot 5, at slot 5's point shifted to 280 + 32 = 312 and 360 - 30 =
     * 330, turned 315 degrees.
     */
    private int[] sprite_correct_icon_4_1 = {sprite_correct_postion_x[5] + 32, sprite_correct_postion_y[5] - 30, 315, symmetry_1, 5};
    private int[] sprite_correct_icon_5 = {sprite_correct_postion_x[5], sprite_correct_postion_y[5], 225, symmetry_1, 5};
    /**
     * Piece 5 may fill slot 4 at 212,360 turned 135 degrees; together with the row before, pieces
     * 4 and 5 are interchangeable.
     */
    private int[] sprite_correct_icon_5_1 = {212, sprite_correct_postion_y[5], 135, symmetry_1, 4};
    /**
     * Target y is 433 + 5 = 438, so piece 6 snaps 5 units below the listed slot point.
     */
    private int[] sprite_correct_icon_6 = {sprite_correct_postion_x[6], sprite_correct_postion_y[6] + 5, 0, symmetry_1, 6};
    private int[] sprite_correct_icon_7 = {sprite_correct_postion_x[7], sprite_correct_postion_y[7], 0, symmetry_1, 7};
    /**
     * Piece 7 may fill slot 8 at 199 + 120 = 319, 432 turned 270 degrees; the 8_1 row lets piece 8
     * fill slot 7 at 320 - 120 = 200.
     */
    private int[] sprite_correct_icon_7_1 = {sprite_correct_postion_x[7] + 120, sprite_correct_postion_y[7], 270, symmetry_1, 8};
    private int[] sprite_correct_icon_8 = {sprite_correct_postion_x[8], sprite_correct_postion_y[8], 180, symmetry_1, 8};
    private int[] sprite_correct_icon_8_1 = {sprite_correct_postion_x[8] - 120, sprite_correct_postion_y[8], 270, symmetry_1, 7};

    // 成功的标记数组 [i,i,i,i,i,i,i,i,i..]
    private int[] success_Tag = {0, 0, 0, 0, 0,
            0, 0, 0, 0};

    //屏幕宽高，判断整个图片的位置
    int screen_widht = convertCoordinate(620f);
    /**
     * Bounds for a dragged piece's centre; ACTION_MOVE pushes a centre past them back by 20 units.
     */
    int screen_height = convertCoordinate(830f);

    //点击翻转
    boolean isClickSymmetry = false;

    /**
     * Bound to the looper of the thread that builds the level; it posts the delayed success check
     * after each release.
     */
    Handler mhandler = new Handler();

    /**
     * 成功的面积
     * 需要根据图片的大小来选择
     */
    public float area = 40 * Global.zoomRate;

    /**
     * 开关位置
     * symmetry 为图标的翻转状态
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionevent) {
        // While the context is locked every touch goes to the base class and the puzzle state is
        // left untouched.
        if (context.isLock) {
            return super.onTouchEvent(motionevent);
        }
        float x = motionevent.getX();
        float y = motionevent.getY();

        int action = motionevent.getAction();


        // After the level ends, only a down on the next arrow matters, and only once the door
        // slide has stopped; the event still goes to the base class.
        if (mIsLevelFinish) {
            // 过关音乐和完全过关
            if (motionevent.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, x, y)) {
                if (mIsDoorOpen) {
                    victory();
                    context.playSound("victory");
                }
            }
            return super.onTouchEvent(motionevent);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The switch flips the selected piece: unmirrored pieces 2 and 3 switch to their
                // _h image, a mirrored piece goes back to normal, and other pieces stay as they
                // are. Only a selected piece (alpha not 255) is flipped, and isClickSymmetry keeps
                // the following moves and the release from dragging or rotating it.
                if (Utils.isContainPoint(dbSwich, x, y)) {
                    isClickSymmetry = true;
                    if (cur_select_db != null&&cur_select_db.getAlpha()!=255) {
                        Object[] data = (Object[]) cur_select_db.getData();
                        int tag = (int) data[0];
                        int symmetry_tag = (int) data[1];
                        if (symmetry_tag == symmetry_1 && (tag == 3 || tag == 2)) {
                            cur_select_db.setImage(generateBmpFromAssert(assertDec + "level138_" + (tag + 1) + "_h.png"));
                            data[1] = symmetry_2;
                        } else if (symmetry_tag == symmetry_2) {
                            cur_select_db.setImage(generateBmpFromAssert(assertDec + "level138_" + (tag + 1) + ".png"));
                            data[1] = symmetry_1;
                        }
                        // A changed mirror state voids any slot the piece held, so a placed piece
                        // flipped with the switch must be dropped again to count.
                        if ((int) data[1] != symmetry_tag && (int) data[2] != positon_wrong_tag) {
                            success_Tag[(int) data[2]] = 0;
                            data[2] = positon_wrong_tag;
                        }
                    }

                    return true;
                } else {
                    // Finds the piece under the finger; touching another piece or empty space
                    // restores the old selection's full alpha, while touching the same piece keeps
                    // it selected so its release can rotate it.
                    DrawableBeanExtend cur_select_db_temp = findDrawableBeanByCoordinate(x, y, mBlocks);

                    if (cur_select_db_temp == null && cur_select_db != null) {
                        cur_select_db.setAlpha(255);
                    } else if (cur_select_db_temp != null && cur_select_db != null && cur_select_db_temp != cur_select_db) {
                        cur_select_db.setAlpha(255);
                    }
                    cur_select_db = cur_select_db_temp;

                    if (cur_select_db != null) {
                        Object[] data = (Object[]) cur_select_db.getData();
                        int tag = (int) data[0];
                        // Raised to z 100 while held so it draws above the other pieces; the
                        // release sets it back to 10.
                        cur_select_db.setZIndex(100);

                        lastPositionX = motionevent.getX();
                        lastPositionY = motionevent.getY();
                        startX = motionevent.getX();
                        startY = motionevent.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (!isClickSymmetry) {

                    if (cur_select_db != null) {
                        // New top-left is the old one plus the finger's movement since the last
                        // event, e.g. a piece at x 200 with the finger moving from 50 to 58 goes
                        // to 208.
                        int pX = (int) (cur_select_db.getX() + motionevent.getX() - lastPositionX);
                        int pY = (int) (cur_select_db.getY() + motionevent.getY() - lastPositionY);
                        //X,Y 限制
                        cur_select_db.setX(pX);
                        cur_select_db.setY(pY);
                        // Not a hard clamp: a centre past a bound is pushed 20 units back from the
                        // new position, e.g. a centre at 15 ends at 35, and a later move can push
                        // it out again.
                        if (cur_select_db.getCenterX() < 20) {
                            cur_select_db.setX(pX + 20);
                        }
                        if (cur_select_db.getCenterX() > screen_widht) {
                            cur_select_db.setX(pX - 20);
                        }
                        if (cur_select_db.getCenterY() < 20) {
                            cur_select_db.setY(pY + 20);
                        }
                        if (cur_select_db.getCenterY() > screen_height) {
                            cur_select_db.setY(pY - 20);
                        }

                        // Updated only after the move, so the next delta is measured from this
                        // event and not from the touch-down.
                        lastPositionX = motionevent.getX();
                        lastPositionY = motionevent.getY();

                    }


                }

                break;
            case MotionEvent.ACTION_UP:
                //先处理翻转开关的点击
                if (isClickSymmetry) {
                    // Releasing a switch press only clears the flag; no tap, rotation or slot
                    // check runs for it.
                    isClickSymmetry = false;
                    break;
                }

                if (cur_select_db != null) {
                    // Back to z 10, just above the pieces' starting 9.
                    cur_select_db.setZIndex(10);
                    Object[] data = (Object[]) cur_select_db.getData();
                    int tag = (int) data[0];
                    //symmetry 对称
                    int sys = (int) data[1];
                    int postion_tag = (int) data[2];

                    //当移动距离小于某个值，可以点击旋转，否则判定为拖动
                    if (Math.abs(motionevent.getX() - startX) < 10 * Global.zoomRate && Math.abs(motionevent.getY() - startY) < 10 * Global.zoomRate) {

                        //未选中时先选中，已选中则旋转
                        if (cur_select_db.getAlpha() == 255) {
                            // A short tap on an unselected piece only selects it; a short tap on
                            // the selected piece turns it 45 degrees, so reaching 225 from 0 takes
                            // five more taps after selecting.
                            cur_select_db.setAlpha(150);
                        } else {
                            cur_select_db.setRotateDegree(cur_select_db.getRotateDegree() + 45, -1, -1);
                        }

                    }

                    //9个图标是否放到正确的位置
                    //正确位置和旋转，对称 这3个点没问题，计数放到正确位置的图片个数，放9张算成功
                    //图片可以移动到场景任何地方  也可以不用删除图片
                    if (postion_tag != positon_wrong_tag) {
                        // The slot held before this release is emptied first, so the piece is
                        // counted nowhere until a branch below either claims a slot or sets
                        // data[2] to the sentinel.
                        success_Tag[postion_tag] = 0;
                    }
                    // Each piece tests its primary target and, for pieces 2, 3, 4, 5, 7 and 8, one
                    // alternate; a match needs all three: within area of the point, the angle mod
                    // 360 equal to the target, and the same mirror state.
                    switch (tag) {

                        case 0:
                            if (checkPosition(cur_select_db, sprite_correct_icon_0[0], sprite_correct_icon_0[1])
                                    && sprite_correct_icon_0[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_0[3] == sys) {
                                // On a match the piece glides to the exact slot point, the slot is
                                // marked -1, and its index is stored in data[2] so a later move or
                                // flip can clear it.
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_0[0]), convertCoordinate(sprite_correct_icon_0[1]), 100));
                                success_Tag[sprite_correct_icon_0[4]] = -1;
                                data[2] = sprite_correct_icon_0[4];

                            } else {
                                // No target matched: drop any slot the piece still records.
                                if (postion_tag != positon_wrong_tag) {
                                    success_Tag[postion_tag] = 0;
                                    data[2] = positon_wrong_tag;
                                }
                            }
                            break;
                        case 1:
                            if (checkPosition(cur_select_db, sprite_correct_icon_1[0], sprite_correct_icon_1[1])
                                    && sprite_correct_icon_1[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_1[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_1[0]), convertCoordinate(sprite_correct_icon_1[1]), 100));
                                success_Tag[sprite_correct_icon_1[4]] = -1;
                                //存正确的位置相应的tag码
                                data[2] = sprite_correct_icon_1[4];


                            } else {
                                if (postion_tag != positon_wrong_tag) {
                                    success_Tag[postion_tag] = 0;
                                    data[2] = positon_wrong_tag;
                                }
                            }
                            break;
                        case 2:


                            if (checkPosition(cur_select_db, sprite_correct_icon_2[0], sprite_correct_icon_2[1])
                                    && sprite_correct_icon_2[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_2[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_2[0]), convertCoordinate(sprite_correct_icon_2[1]), 100));
                                success_Tag[sprite_correct_icon_2[4]] = -1;
                                data[2] = sprite_correct_icon_2[4];

                            } else if (checkPosition(cur_select_db, sprite_correct_icon_2_1[0], sprite_correct_icon_2_1[1])
                                    && sprite_correct_icon_2_1[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_2_1[3] == sys) {
                                // Alternate target: the piece claims the other slot of its pair,
                                // e.g. mirrored piece 2 turned 135 degrees counts as slot 3.
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_2_1[0]), convertCoordinate(sprite_correct_icon_2_1[1]), 100));
                                success_Tag[sprite_correct_icon_2_1[4]] = -1;
                                data[2] = sprite_correct_icon_2_1[4];

                            } else {
                                if (postion_tag != positon_wrong_tag) {
                                    success_Tag[postion_tag] = 0;
                                    data[2] = positon_wrong_tag;
                                }
                            }


                            break;
                        case 3:


                            if (checkPosition(cur_select_db, sprite_correct_icon_3[0], sprite_correct_icon_3[1])
                                    && sprite_correct_icon_3[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_3[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_3[0]), convertCoordinate(sprite_correct_icon_3[1]), 100));
                                success_Tag[sprite_correct_icon_3[4]] = -1;
                                data[2] = sprite_correct_icon_3[4];

                            } else if (checkPosition(cur_select_db, sprite_correct_icon_3_1[0], sprite_correct_icon_3_1[1])
                                    && sprite_correct_icon_3_1[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_3_1[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_3_1[0]), convertCoordinate(sprite_correct_icon_3_1[1]), 100));
                                success_Tag[sprite_correct_icon_3_1[4]] = -1;
                                data[2] = sprite_correct_icon_3_1[4];

                            } else {
                                if (postion_tag != positon_wrong_tag) {
                                    success_Tag[postion_tag] = 0;
                                    data[2] = positon_wrong_tag;
                                }
                            }
                            break;

                        case 4:


                            if (checkPosition(cur_select_db, sprite_correct_icon_4[0], sprite_correct_icon_4[1])
                                    && sprite_correct_icon_4[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_4[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_4[0]), convertCoordinate(sprite_correct_icon_4[1]), 100));
                                success_Tag[sprite_correct_icon_4[4]] = -1;
                                data[2] = sprite_correct_icon_4[4];

                            } else if (checkPosition(cur_select_db, sprite_correct_icon_4_1[0], sprite_correct_icon_4_1[1])
                                    && sprite_correct_icon_4_1[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_4_1[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_4_1[0]), convertCoordinate(sprite_correct_icon_4_1[1]), 100));
                                success_Tag[sprite_correct_icon_4_1[4]] = -1;
                                data[2] = sprite_correct_icon_4_1[4];

                            } else {
                                if (postion_tag != positon_wrong_tag) {
                                    success_Tag[postion_tag] = 0;
                                    data[2] = positon_wrong_tag;
                                }
                            }
                            break;
                        case 5:


                            if (checkPosition(cur_select_db, sprite_correct_icon_5[0], sprite_correct_icon_5[1])
                                    && sprite_correct_icon_5[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_5[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_5[0]), convertCoordinate(sprite_correct_icon_5[1]), 100));
                                success_Tag[sprite_correct_icon_5[4]] = -1;
                                data[2] = sprite_correct_icon_5[4];

                            } else if (checkPosition(cur_select_db, sprite_correct_icon_5_1[0], sprite_correct_icon_5_1[1])
                                    && sprite_correct_icon_5_1[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_5_1[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_5_1[0]), convertCoordinate(sprite_correct_icon_5_1[1]), 100));

                                success_Tag[sprite_correct_icon_5_1[4]] = -1;
                                data[2] = sprite_correct_icon_5_1[4];

                            } else {
                                if (postion_tag != positon_wrong_tag) {
                                    success_Tag[postion_tag] = 0;
                                    data[2] = positon_wrong_tag;
                                }
                            }
                            break;

                        case 6:


                            if (checkPosition(cur_select_db, sprite_correct_icon_6[0], sprite_correct_icon_6[1])
                                    && sprite_correct_icon_6[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_6[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_6[0]), convertCoordinate(sprite_correct_icon_6[1]), 100));
                                success_Tag[sprite_correct_icon_6[4]] = -1;
                                data[2] = sprite_correct_icon_6[4];

                            } else {
                                if (postion_tag != positon_wrong_tag) {
                                    success_Tag[postion_tag] = 0;
                                    data[2] = positon_wrong_tag;
                                }
                            }
                            break;
                        case 7:


                            if (checkPosition(cur_select_db, sprite_correct_icon_7[0], sprite_correct_icon_7[1])
                                    && sprite_correct_icon_7[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_7[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_7[0]), convertCoordinate(sprite_correct_icon_7[1]), 100));
                                success_Tag[sprite_correct_icon_7[4]] = -1;
                                data[2] = sprite_correct_icon_7[4];

                            } else if (checkPosition(cur_select_db, sprite_correct_icon_7_1[0], sprite_correct_icon_7_1[1])
                                    && sprite_correct_icon_7_1[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_7_1[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_7_1[0]), convertCoordinate(sprite_correct_icon_7_1[1]), 100));
                                success_Tag[sprite_correct_icon_7_1[4]] = -1;
                                data[2] = sprite_correct_icon_7_1[4];

                            } else {
                                if (postion_tag != positon_wrong_tag) {
                                    success_Tag[postion_tag] = 0;
                                    data[2] = positon_wrong_tag;
                                }
                            }
                            break;
                        case 8:


                            if (checkPosition(cur_select_db, sprite_correct_icon_8[0], sprite_correct_icon_8[1])
                                    && sprite_correct_icon_8[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_8[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_8[0]), convertCoordinate(sprite_correct_icon_8[1]), 100));
                                success_Tag[sprite_correct_icon_8[4]] = -1;
                                data[2] = sprite_correct_icon_8[4];

                            } else if (checkPosition(cur_select_db, sprite_correct_icon_8_1[0], sprite_correct_icon_8_1[1])
                                    && sprite_correct_icon_8_1[2] == (cur_select_db.getRotateDegree() % 360)
                                    && sprite_correct_icon_8_1[3] == sys) {
                                cur_select_db.runAction(new TranslateAction(cur_select_db.getX(), cur_select_db.getY(), convertCoordinate(sprite_correct_icon_8_1[0]), convertCoordinate(sprite_correct_icon_8_1[1]), 100));

                                success_Tag[sprite_correct_icon_8_1[4]] = -1;
                                data[2] = sprite_correct_icon_8_1[4];

                            } else {
                                if (postion_tag != positon_wrong_tag) {
                                    success_Tag[postion_tag] = 0;
                                    data[2] = positon_wrong_tag;
                                }
                            }
                            break;
                        default:
                            break;
                    }


                    //用handler 延迟检查是否过关
                    mhandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 150 ms after the release; the door opens once every slot is -1.
                            if (checkIsSuccess()) {
                                openTheDoor();
                            }
                        }
                    }, 150);

                }

                break;
        }

        // Every touch handled above is consumed here rather than passed to the base class.
        return true;
    }

    /**
     * 检查是否成功
     */
    public boolean checkIsSuccess() {
        // True only if no entry is 0, meaning all nine slots are -1; the scan stops at the first
        // empty slot and prints its index.
        boolean succ = true;
        for (int i = 0; i < success_Tag.length; i++) {
            if (success_Tag[i] == 0) {
                succ = false;
                System.out.println("第" + i + "个没有放在正确位置");
                break;
            }

        }
        return succ;
    }

    public boolean checkPosition(DrawableBeanExtend db, float posX, float posY) {
        // Compares the piece's top-left with the target scaled by mCurrentScale * 0.75, within
        // area (40 * zoomRate) on each axis; e.g. at scale 1 and zoom 1, target 308,255 becomes
        // 231,191.25, and x must lie strictly between 191 and 271.
        return Math.abs(db.getX() - mCurrentScale * posX * 0.75f) < area && Math.abs(db.getY() - mCurrentScale * posY * 0.75f) < area;
    }


    public boolean checkRotate(DrawableBeanExtend db) {
        // Reads the tag and angle from cur_select_db, not from db, and compares the angle with
        // sprite_correct_rotate for that tag.
        Object[] data = (Object[]) cur_select_db.getData();
        int tag = (int) data[0];
        int rotate = (int) (cur_select_db.getRotateDegree() % 360);

        return rotate == sprite_correct_rotate[tag];

    }


    public boolean checkSys(DrawableBeanExtend db) {
        Object[] data = (Object[]) cur_select_db.getData();
        int tag = (int) data[0];
        // Compares the selected piece's mirror state with sprite_correct_symmetry, where only
        // piece 3 expects the mirrored state 1.
        int sys = (int) data[1];
        return sys == sprite_correct_symmetry[tag];
    }

}
