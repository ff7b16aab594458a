/*
 * Runs a lamp-and-pumpkin sequence puzzle. The player first taps the fallen bulb to take it as a
 * toolbar property, then taps the lamp socket area while getProperty() returns that property,
 * which mounts the bulb as item1. Every press on items 1 to 6 shows a pressed look that ACTION_UP
 * undoes, and clickLogic checks the pressed tag against clickOrder. Completing the nine-step
 * sequence locks input and calls openTheDoor, whose runnable slides both door halves apart inside
 * a clip rectangle until isVictory lets the next arrow finish the level.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Halloween Level 11
 */
public class LevelHalloween11 extends LevelView {

    public final static String TAG = "LevelSeasons11";
    private final static String str_property = "level_s011_toolbar_light", str_bg = "bg", str_light = "light", str_leftDoor = "leftDoor", str_rightDoor = "rightDoor", str_glow = "glow";
    private static final String str_item1 = "item1";
    private static final String str_item2 = "item2";
    private static final String str_item3 = "item3";
    private static final String str_item4 = "item4";
    private static final String str_item5 = "item5";
    private static final String str_item6 = "item6";
    private static final String str_arrow_next = "arrow_next";
    //正确点击顺序
    private static final int[] clickOrder = {3, 5, 2, 4, 1, 4, 2, 5, 3};
    private boolean isVictory = false;
    private boolean setupPro = false;
    /**
     * Set once the sequence is solved, which stops clickLogic from indexing past the end of
     * clickOrder; it is separate from context.isLock.
     */
    private boolean isLock = false;     //是否锁定
    private Paint paint;
    /**
     * Socket tap area where the bulb is mounted, scaled by zoomRate.
     */
    private Rect rect_light = new Rect((int) (59 * Global.zoomRate), (int) (100 * Global.zoomRate), (int) (101 * Global.zoomRate), (int) (165 * Global.zoomRate));
    private LinkedList<DrawableBean> clickItems;
    /**
     * Tag of the last pressed item, read on ACTION_UP to undo its pressed look; it is never
     * cleared.
     */
    private int clickItem;
    private Rect doorRect;

    /**
     * Preloaded images: each _1 is a pumpkin's normal look and each _2 its pressed look; d_light
     * serves the floor bulb, item3 and the mounted bulb, and d_light_glow marks presses of tags 1
     * and 3.
     */
    private DrawableBean d_light, d_light_glow, item2_1, item2_2, item4_1, item4_2, item5_1, item5_2, item6_1, item6_2;

    public LevelHalloween11(Main context) {
        super(context);
        setupPro = false;
        paint = new Paint();
        paint.setAntiAlias(true);
        clickItems = new LinkedList<>();
        items.put(str_arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
        items.put(str_bg, new DrawableBean(context, 0, 0, "level_s011/level_s011_bg.jpg", 0));
        DrawableBean door_l = new DrawableBean(context, 127, 218, "level_s011/level_s011_door_l.png", 10);
        items.put(str_leftDoor, door_l);


        DrawableBean door_r = new DrawableBean(context, 320, 218, "level_s011/level_s011_door_r.png", 10);
        items.put(str_rightDoor, door_r);

        d_light = new DrawableBean(context, 0, 0, "level_s011/level_s011_light.png", 30);
        d_light_glow = new DrawableBean(context, 0, 0, "level_s011/level_s011_light_glow.png", 30);
        item2_1 = new DrawableBean(context, 0, 0, "level_s011/level_s011_pumpkin3_0.png", 20);
        item2_2 = new DrawableBean(context, 0, 0, "level_s011/level_s011_pumpkin3_1.png", 20);

        item4_1 = new DrawableBean(context, 0, 0, "level_s011/level_s011_pumpkin4_0.png", 20);
        item4_2 = new DrawableBean(context, 0, 0, "level_s011/level_s011_pumpkin4_1.png", 20);

        item5_1 = new DrawableBean(context, 0, 0, "level_s011/level_s011_pumpkin2_0.png", 20);
        item5_2 = new DrawableBean(context, 0, 0, "level_s011/level_s011_pumpkin2_1.png", 20);

        item6_1 = new DrawableBean(context, 0, 0, "level_s011/level_s011_pumpkin1_0.png", 20);
        item6_2 = new DrawableBean(context, 0, 0, "level_s011/level_s011_pumpkin1_1.png", 20);

        // The tag set here is the value clickLogic compares with clickOrder.
        DrawableBean item2 = new DrawableBean(context, 270f, 138, 20);
        item2.setImage(item2_1.getImage());
        item2.setTag(2);
        items.put(str_item2, item2);

        DrawableBean item3 = new DrawableBean(context, 515f, 100, 20);
        item3.setImage(d_light.getImage());
        item3.setTag(3);
        items.put(str_item3, item3);

        DrawableBean item4 = new DrawableBean(context, 162f, 582, 20);
        item4.setTag(4);
        item4.setImage(item4_1.getImage());
        items.put(str_item4, item4);

        DrawableBean item5 = new DrawableBean(context, 402f, 595, 20);
        item5.setImage(item5_1.getImage());
        item5.setTag(5);
        items.put(str_item5, item5);

        DrawableBean item6 = new DrawableBean(context, 565f, 563, 20);
        item6.setTag(6);
        item6.setImage(item6_1.getImage());
        items.put(str_item6, item6);

        // The floor bulb is rotated -90 degrees, which onDraw applies through the item's matrix.
        DrawableBean light = new DrawableBean(context, 1f, 550, 10);
        light.setImage(d_light.getImage());
        light.setRotate(-90);
        items.put(str_light, light);

        items = Utils.mapSort(items);

        doorRect = new Rect();
        doorRect.left = (int) (items.get(str_leftDoor).getX());
        doorRect.top = (int) (items.get(str_leftDoor).getY());
        // doorRect spans both halves: it starts at the left door's x and is twice the left image's
        // width wide, and onDraw clips both doors to it.
        doorRect.right = doorRect.left + items.get(str_leftDoor).getImage().getWidth() * 2;
        doorRect.bottom = (int) (items.get(str_leftDoor).getY()) + items.get(str_leftDoor).getImage().getHeight();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!context.isLock) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!isLock) {
                        // Taking the bulb removes it from items, so later taps cannot hit it
                        // again.
                        if (!setupPro && Utils.isContainPoint(items.get(str_light), event.getX(), event.getY())) {  //获取灯头
                            super.addProperty(str_property);
                            items.remove(str_light);
                        }

                        if (!setupPro && str_property.equals(getProperty()) && rect_light.contains((int) event.getX(), (int) event.getY())) {    //装上灯头
                            DrawableBean light = new DrawableBean(context, 59f, 100, 10);
                            light.setImage(d_light.getImage());
                            light.setTag(1);
                            clickItems.addFirst(light);
                            items.put(str_item1, light);
                            setupPro = true;
                            removeProperty(str_property);
                        }

                        // clickLogic runs on the same touch, so if the newly mounted bulb covers
                        // the point, the mounting tap already counts as a press of tag 1.
                        clickLogic(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Undoes the pressed look of the item last pressed: removes the glow for tags
                    // 1 and 3 or restores the normal image for the others.
                    if (clickItem == 1 || clickItem == 3) {
                        items.remove(str_glow);
                    } else if (clickItem == 2) {
                        items.get(str_item2).setImage(item2_1.getImage());
                    } else if (clickItem == 4) {
                        items.get(str_item4).setImage(item4_1.getImage());
                    } else if (clickItem == 5) {
                        items.get(str_item5).setImage(item5_1.getImage());
                    } else if (clickItem == 6) {
                        items.get(str_item6).setImage(item6_1.getImage());
                    }


                    // The arrow only works once the door runnable has set isVictory.
                    if (isVictory && Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
                        context.playSound("victory");
                        super.victory();
                    }
                    break;
            }
        }
        invalidate();
        return true;
    }

    /**
     * Index in clickOrder of the next expected tag.
     */
    private int clickTimes = 0;

    //判断点击顺序，如灯泡出现，依次检测是否正确，相应的有光效程序等等
    private void clickLogic(float x, float y) {

        // Checks keys item1 to item6; item1 is null until the bulb is mounted and is skipped.
        for (int i = 1; i <= 6; i++) {
            DrawableBean db = items.get("item" + i);
            if (db != null) {
                if (Utils.isContainPoint(db, x, y)) {
                    clickItem = db.getTag();
                    if (db.getTag() == 1) { //灯泡
                        DrawableBean infrontEffect_1 = new DrawableBean(context, 0f, 61, 21);
                        infrontEffect_1.setImage(d_light_glow.getImage());
                        items.put(str_glow, infrontEffect_1);
                    } else if (db.getTag() == 2) {
                        db.setImage(item2_2.getImage());
                    } else if (db.getTag() == 3) {
                        DrawableBean infrontEffect_3 = new DrawableBean(context, 456f, 61, 21);
                        infrontEffect_3.setImage(d_light_glow.getImage());
                        items.put(str_glow, infrontEffect_3);
                    } else if (db.getTag() == 4) {
                        db.setImage(item4_2.getImage());
                    } else if (db.getTag() == 5) {
                        db.setImage(item5_2.getImage());
                    } else if (db.getTag() == 6) {
                        db.setImage(item6_2.getImage());
                    }
                    // A correct tag advances clickTimes and returns, so only one item counts per
                    // tap; on the ninth correct press the puzzle locks and opens the door.
                    if (db.getTag() == clickOrder[clickTimes]) {
                        if (clickTimes == clickOrder.length - 1) {
                            isLock = true;
                            openTheDoor();
                        }
                        clickTimes++;
                        return;
                    } else if (db.getTag() == 3) {
                        clickTimes = 1;
                    } else {
                        clickTimes = 0;
                    }
                }
            }
        }
    }

    @Override
    public void start() {
        // Puts two extra items in the toolbar for this level; destroy removes them again.
        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level013_toolbar_hammer_hd");
    }

    @Override
    public void destroy() {
        // Removes this level's toolbar items, including the bulb if it is still held, and recycles
        // the pumpkin images.
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level013_toolbar_hammer_hd");
        removeProperty(str_property);
        item2_1.recycle();
        item2_2.recycle();
        item4_1.recycle();
        item4_2.recycle();
        item5_1.recycle();
        item5_2.recycle();
        item6_1.recycle();
        item6_2.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (val == null || val.getImage() == null) continue;
                String key = entry.getKey();

                // Doors are clipped to doorRect, so the parts that have slid outside the frame are
                // hidden.
                if (key.equals(str_leftDoor) || key.equals(str_rightDoor)) {
                    canvas.save();
                    canvas.clipRect(doorRect);
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    canvas.restore();
                } else {
                    // Other items are drawn through their matrix, which carries transforms such as
                    // the floor bulb's rotation.
                    canvas.drawBitmap(val.getImage(), val.getMatrix(), paint);
                }

            }
        }
    }

    Handler handler = new Handler();
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (items != null) {

                // Moves the doors apart by DOORMOVESTEP per tick while the left door's right edge
                // is at or right of doorRect.left; with the left door at x 127 and width w, it
                // stops once x + w < 127, that is, after moving more than w, and then sets
                // isVictory.
                float dl_x = items.get(str_leftDoor).getX();

                if (dl_x + items.get(str_leftDoor).getImage().getWidth() >= doorRect.left) {
                    items.get(str_leftDoor).setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get(str_rightDoor).setMoveDistance(Global.DOORMOVESTEP, 0);
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                } else {
                    isVictory = true;
                }
                postInvalidate();
            }
        }
    };

    @Override
    public void openTheDoor() {
        setOpen(true);

        // The door animation starts 200 ms after the puzzle is solved.
        handler.postDelayed(runnable, 200);
    }
}
