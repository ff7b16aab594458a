/*
 * Runs a battery puzzle level: six batteries (1 V, 1 V, 5 V, 5 V, 20 V, 20 V) sit in six jar
 * slots, and each slot multiplies the voltage of its battery by 1, 1, 2, 2, 3 or 3. Touch events
 * unload a battery to its tray spot, drag it, and on release mount it in an empty jar or send it
 * back. After each release, checkEnergy sums the slots and swaps the progress bar image. When
 * every slot is filled and the sum is exactly 100, it calls openTheDoor, which starts the openDoor
 * runnable that slides the door upward until isVictory lets the next-level arrow be tapped.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import java.util.Map;

public class Level26 extends LevelView {

    /**
     * Rotation matrix of -90 degrees, built on first use by rotate and reused for every battery
     * image.
     */
    private Matrix matrix;
    /**
     * Battery picked by the current ACTION_DOWN; ACTION_UP clears it again, so ACTION_MOVE does
     * nothing without a fresh touch.
     */
    private DrawableBean focus;
    /**
     * Set by openDoor only once the door has slid fully above its frame; until then the next arrow
     * ignores touches.
     */
    private boolean isVictory = false;
    /**
     * Set when the slots total exactly 100 with all six filled; from then on battery touches are
     * ignored.
     */
    private boolean isMatch = false;
    /**
     * Index into battery_ib, battery, voltage and the other per-battery arrays for the focused
     * battery, or -1 when none is focused.
     */
    private int currentIndex = -1;
    /**
     * True only when the touched battery overlapped no jar at ACTION_DOWN, that is, it was already
     * in its tray spot.
     */
    private boolean canDrag = false;

    private Paint paint;
    /**
     * Door bounds taken once from the door's starting position; it is the fixed frame that the
     * sliding door is clipped to and measured against.
     */
    private Rect doorRect;

    private static final String _processbar = "processbar";
    private static final String processbar_bg = "processbar_bg";
    private static final String batteryJar1_up = "batteryJar1_up";
    private static final String batteryJar1_down = "batteryJar1_down";
    private static final String batteryJar2_up = "batteryJar2_up";
    private static final String batteryJar2_down = "batteryJar2_down";
    private static final String batteryJar3_up = "batteryJar3_up";
    private static final String batteryJar3_down = "batteryJar3_down";
    private static final String battery1v_1 = "battery1v_1";
    private static final String battery1v_2 = "battery1v_2";
    private static final String battery5v_1 = "battery5v_1";
    private static final String battery5v_2 = "battery5v_2";
    private static final String battery20v_1 = "battery20v_1";
    private static final String battery20v_2 = "battery20v_2";
    private static final String screenBackground = "screenBackground";
    private static final String arrow_next = "arrow_next";
    private static final String door = "door";
    /**
     * Progress bar images: processbar is the one in items whose bitmap checkEnergy replaces with
     * the green, red, scaled yellow or background image.
     */
    private static DrawableBean processbar_green_ib;
    private static DrawableBean processbar_red_ib;
    private static DrawableBean processbar_yellow_ib;
    private static DrawableBean processbar;
    private static DrawableBean processbar_b;

    /**
     * Item keys of the batteries, in the same order as battery_ib and voltage, so
     * battery[slot.batteryID] finds the map key of a mounted battery.
     */
    private static final String[] battery = {battery1v_1, battery1v_2, battery5v_1,
            battery5v_2, battery20v_1, battery20v_2};
    private static final int X = 0;
    private static final int Y = 1;

    /**
     * Top-left positions where a battery sits once mounted in each jar, scaled by Global.zoomRate.
     */
    private static final float[] batteryJar1_up_positon = {426 * Global.zoomRate, 200.25f
            * Global.zoomRate};
    private static final float[] batteryJar1_down_positon = {426 * Global.zoomRate,
            318.75f * Global.zoomRate};
    private static final float[] batteryJar2_up_positon = {18.75f * Global.zoomRate,
            200.25f * Global.zoomRate};
    private static final float[] batteryJar2_down_positon = {18.75f * Global.zoomRate,
            318.75f * Global.zoomRate};

    private static final float[] batteryJar3_up_positon = {207.75f * Global.zoomRate,
            230.25f * Global.zoomRate};
    private static final float[] batteryJar3_down_positon = {207.75f * Global.zoomRate,
            326.25f * Global.zoomRate};

    private static final float[] battery1v_2_place = {390 * Global.zoomRate,
            457.5f * Global.zoomRate};
    private static final float[] battery5v_1_place = {207.75f * Global.zoomRate,
            427.5f * Global.zoomRate};
    private static final float[] battery5v_2_place = {207.75f * Global.zoomRate,
            457.5f * Global.zoomRate};
    private static final float[] battery20v_1_place = {60f * Global.zoomRate,
            427.5f * Global.zoomRate};
    private static final float[] battery20v_2_place = {30f * Global.zoomRate,
            457.5f * Global.zoomRate};
    /**
     * Tray spot for each battery, in battery_ib order; a battery returns here when it is unloaded
     * or dropped outside an empty jar.
     */
    private static final float[][] battery_place = {
            {360 * Global.zoomRate, 427.5f * Global.zoomRate}, battery1v_2_place,
            battery5v_1_place, battery5v_2_place, battery20v_1_place, battery20v_2_place};

    /**
     * Jar slots in the order 1-up, 1-down, 2-up, 2-down, 3-up, 3-down; onTouchEvent, checkMount,
     * checkEnergy and testCanDrag all walk them in this order.
     */
    private static BatterySlot[] slots = new BatterySlot[6];
    private static DrawableBean[] battery_ib = new DrawableBean[6];
    /**
     * Volts of each battery, by battery_ib index.
     */
    private static final int[] voltage = {1, 1, 5, 5, 20, 20};

    /**
     * Rotated copy of each battery image, applied by checkMount when the battery goes into a
     * vertical jar.
     */
    private static Bitmap[] battery_vertical = new Bitmap[6];

    // 对应battery.同索引.
    private static boolean[] batteryRotateStatue = {true, true, false, false, true, true};// 是否为竖直状态.

    private Handler handler = new Handler();
    /**
     * Raises the door by Global.DOORMOVESTEP every Global.THREADSLEEPTIME and reposts itself until
     * the door's bottom edge has passed above doorRect.top.
     */
    Runnable openDoor = new Runnable() {

        @Override
        public void run() {
            if (items != null) {
                // Compares the door's current bottom edge with the frame's fixed top; once it is
                // strictly above, the door is fully hidden by the clipping in onDraw.
                if (items.get(door).getY() + items.get(door).getImage().getHeight() >= doorRect.top) {
                    items.get(door).setY(items.get(door).getY() - Global.DOORMOVESTEP);
                    postInvalidate();
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                } else {
                    isVictory = true;
                }
            }
        }
    };

    /*
     * battery_image[0] = 1 v battery_image[1] = 1 v battery_image[2] = 5 v
     * battery_image[3] = 5 v battery_image[4] = 20 v battery_image[5] = 20 v
     */

    public Level26(Main context) {
        super(context);
        items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level026_bg_hd, 0));
        DrawableBean doorImage = new DrawableBean(context, 126, 220, R.drawable.level026_door_hd, 2);
        items.put(door, doorImage);
        // Captured before the door is ever moved, so the rectangle keeps the closed door's bounds
        // for the whole level.
        doorRect = new Rect();
        doorRect.left = (int) doorImage.getX();
        doorRect.top = (int) doorImage.getY();
        doorRect.right = (int) doorImage.getX() + doorImage.getImage().getWidth();
        doorRect.bottom = (int) doorImage.getY() + doorImage.getImage().getHeight();
        processbar_b = new DrawableBean(context, 127f, 150f, R.drawable.level026_bar_bg_hd, 3);
        items.put(processbar_bg, processbar_b);
        // Jar 1 slots multiply by 1, jar 2 by 2 and jar 3 by 3; jars 1 and 2 show batteries
        // rotated, jar 3 keeps them horizontal.
        slots[0] = new BatterySlot(1, new DrawableBean(context, 555, 257, R.drawable.level026_batteryjar_1_hd,
                3), batteryJar1_up_positon, true);
        items.put(batteryJar1_up, slots[0].ib);
        slots[1] = new BatterySlot(1, new DrawableBean(context, 555, 415, R.drawable.level026_batteryjar_1_hd,
                3), batteryJar1_down_positon, true);
        items.put(batteryJar1_down, slots[1].ib);
        slots[2] = new BatterySlot(2, new DrawableBean(context, 12, 257, R.drawable.level026_batteryjar_2_hd,
                3), batteryJar2_up_positon, true);
        items.put(batteryJar2_up, slots[2].ib);
        slots[3] = new BatterySlot(2, new DrawableBean(context, 12, 415, R.drawable.level026_batteryjar_2_hd,
                3), batteryJar2_down_positon, true);
        items.put(batteryJar2_down, slots[3].ib);
        slots[4] = new BatterySlot(3, new DrawableBean(context, 265, 299, R.drawable.level026_batteryjar_3_hd,
                3), batteryJar3_up_positon, false);
        items.put(batteryJar3_up, slots[4].ib);
        slots[5] = new BatterySlot(3, new DrawableBean(context, 265, 425, R.drawable.level026_batteryjar_3_hd,
                3), batteryJar3_down_positon, false);
        items.put(batteryJar3_down, slots[5].ib);
        // Starting layout: 1 V batteries in jar 1, 20 V in jar 2, 5 V in jar 3, each rotated where
        // its jar is vertical and registered with mountBattery so checkEnergy counts it.
        battery_ib[0] = new DrawableBean(context, R.drawable.level026_battery_1v_hd, 4);// 1v
        battery_vertical[0] = rotate(battery_ib[0].getImage());
        battery_ib[0].setImage(battery_vertical[0]);

        batteryRotateStatue[0] = true;
        battery_ib[0].setX(batteryJar1_up_positon[X]);
        battery_ib[0].setY(batteryJar1_up_positon[Y]);
        items.put(battery1v_1, battery_ib[0]);
        slots[0].mountBattery(0);

        battery_ib[1] = new DrawableBean(context, R.drawable.level026_battery_1v_hd, 4);// 1v
        battery_vertical[1] = rotate(battery_ib[1].getImage());
        battery_ib[1].setImage(battery_vertical[1]);
        batteryRotateStatue[1] = true;
        battery_ib[1].setX(batteryJar1_down_positon[X]);
        battery_ib[1].setY(batteryJar1_down_positon[Y]);
        items.put(battery1v_2, battery_ib[1]);
        slots[1].mountBattery(1);

        battery_ib[2] = new DrawableBean(context, R.drawable.level026_battery_5v_hd, 4);// 5v
        battery_ib[2].setX(batteryJar3_up_positon[X]);
        battery_ib[2].setY(batteryJar3_up_positon[Y]);
        // The 5 V batteries start in the horizontal jar 3, so the rotated copy is only stored for
        // a later mount in a vertical jar.
        battery_vertical[2] = rotate(battery_ib[2].getImage());
        items.put(battery5v_1, battery_ib[2]);
        slots[4].mountBattery(2);

        battery_ib[3] = new DrawableBean(context, R.drawable.level026_battery_5v_hd, 4);// 5v
        battery_ib[3].setX(batteryJar3_down_positon[X]);
        battery_ib[3].setY(batteryJar3_down_positon[Y]);
        battery_vertical[3] = rotate(battery_ib[3].getImage());
        items.put(battery5v_2, battery_ib[3]);
        slots[5].mountBattery(3);

        battery_ib[4] = new DrawableBean(context, R.drawable.level026_battery_20v_hd, 4);// 20v
        battery_vertical[4] = rotate(battery_ib[4].getImage());
        battery_ib[4].setImage(battery_vertical[4]);

        batteryRotateStatue[4] = true;
        battery_ib[4].setX(batteryJar2_up_positon[X]);
        battery_ib[4].setY(batteryJar2_up_positon[Y]);
        items.put(battery20v_1, battery_ib[4]);
        slots[2].mountBattery(4);

        battery_ib[5] = new DrawableBean(context, R.drawable.level026_battery_20v_hd, 4);// 20v
        battery_vertical[5] = rotate(battery_ib[5].getImage());
        battery_ib[5].setImage(battery_vertical[5]);
        batteryRotateStatue[5] = true;
        battery_ib[5].setX(batteryJar2_down_positon[X]);
        battery_ib[5].setY(batteryJar2_down_positon[Y]);
        items.put(battery20v_2, battery_ib[5]);
        slots[3].mountBattery(5);

        // These beans and processbar_b must exist before checkEnergy runs below, because
        // checkEnergy and scale read their images.
        processbar_green_ib = new DrawableBean(context, 127, 150, R.drawable.level026_bar_green_hd,
                4);
        processbar_red_ib = new DrawableBean(context, 127, 150, R.drawable.level026_bar_red_hd, 4);
        processbar_yellow_ib = new DrawableBean(context, 127, 150, R.drawable.level026_bar_yellow_hd,
                4);

        processbar = new DrawableBean(context, 127, 150, R.drawable.level026_bar_red_hd, 4);

        // The starting layout gives 1*1 + 1*1 + 20*2 + 20*2 + 5*3 + 5*3 = 112, which is over 100,
        // so the bar starts red and the door stays shut.
        processbar.setImage(checkEnergy());
        items.put(_processbar, processbar);
        // onDraw paints in the map's iteration order, so the map is re-sorted after the entries
        // are added.
        items = Utils.mapSort(items);// 排序;

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the host activity holds the lock, every touch is passed to the base view
        // untouched.
        if (context.isLock) {// 如果被锁定,则不响应事件.
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The arrow only exists after openTheDoor, and isVictory only turns true after the
                // door has finished sliding.
                if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
                    context.playSound("victory");
                    super.victory();
                    return true;
                } else if (!isVictory && !isMatch && Utils.isContainPoint(battery_ib[0], event.getX(), event.getY())) {
                    currentIndex = 0;
                    focus = battery_ib[0];
                    // Checks this battery against every jar: if it overlaps one, that jar is
                    // emptied and the battery is only unloaded, and canDrag stays false until a
                    // later touch on it in its tray.
                    if (testCanDrag(focus)) {
                        canDrag = true;
                    }
                    // Tray spots are horizontal, so a rotated battery gets its original resource
                    // image back before it is moved there.
                    if (batteryRotateStatue[currentIndex]) {// 为竖直状态时变为水平.

                        focus.setImage(R.drawable.level026_battery_1v_hd);
                        batteryRotateStatue[currentIndex] = false;
                    }
                    // Every touched battery is put in its tray spot, whether it is being unloaded
                    // or is already there and about to be dragged.
                    focus.setX(battery_place[currentIndex][X]);
                    focus.setY(battery_place[currentIndex][Y]);
                    invalidate();// 重画.
                    return true;
                } else if (!isVictory && !isMatch && Utils.isContainPoint(battery_ib[1], event.getX(), event.getY())) {
                    currentIndex = 1;
                    focus = battery_ib[1];
                    if (testCanDrag(focus)) {
                        canDrag = true;
                    }
                    if (batteryRotateStatue[currentIndex]) {// 为竖直状态时变为水平.

                        focus.setImage(R.drawable.level026_battery_1v_hd);
                        batteryRotateStatue[currentIndex] = false;
                    }
                    focus.setX(battery1v_2_place[X]);
                    focus.setY(battery1v_2_place[Y]);
                    invalidate();// 重画.
                    return true;
                } else if (!isVictory && !isMatch && Utils.isContainPoint(battery_ib[2], event.getX(), event.getY())) {
                    currentIndex = 2;
                    focus = battery_ib[2];
                    if (testCanDrag(focus)) {
                        canDrag = true;
                    }
                    if (batteryRotateStatue[currentIndex]) {// 为竖直状态时变为水平.

                        focus.setImage(R.drawable.level026_battery_5v_hd);
                        batteryRotateStatue[currentIndex] = false;
                    }
                    focus.setX(battery5v_1_place[X]);
                    focus.setY(battery5v_1_place[Y]);
                    invalidate();// 重画.
                    return true;

                } else if (!isVictory && !isMatch && Utils.isContainPoint(battery_ib[3], event.getX(), event.getY())) {
                    currentIndex = 3;
                    focus = battery_ib[3];
                    if (testCanDrag(focus)) {
                        canDrag = true;
                    }
                    if (batteryRotateStatue[currentIndex]) {// 为竖直状态时变为水平.

                        focus.setImage(R.drawable.level026_battery_5v_hd);
                        batteryRotateStatue[currentIndex] = false;
                    }
                    focus.setX(battery5v_2_place[X]);
                    focus.setY(battery5v_2_place[Y]);
                    invalidate();// 重画.
                    return true;
                } else if (!isVictory && !isMatch && Utils.isContainPoint(battery_ib[4], event.getX(), event.getY())) {
                    currentIndex = 4;
                    focus = battery_ib[4];
                    if (testCanDrag(focus)) {
                        canDrag = true;
                    }
                    if (batteryRotateStatue[currentIndex]) {// 为竖直状态时变为水平.

                        focus.setImage(R.drawable.level026_battery_20v_hd);
                        batteryRotateStatue[currentIndex] = false;
                    }
                    focus.setX(battery20v_1_place[X]);
                    focus.setY(battery20v_1_place[Y]);
                    invalidate();// 重画.
                    return true;
                } else if (!isVictory && !isMatch && Utils.isContainPoint(battery_ib[5], event.getX(), event.getY())) {
                    currentIndex = 5;
                    focus = battery_ib[5];
                    if (testCanDrag(focus)) {
                        canDrag = true;
                    }
                    if (batteryRotateStatue[currentIndex]) {// 为竖直状态时变为水平.

                        focus.setImage(R.drawable.level026_battery_20v_hd);
                        batteryRotateStatue[currentIndex] = false;
                    }
                    focus.setX(battery20v_2_place[X]);
                    focus.setY(battery20v_2_place[Y]);
                    invalidate();// 重画.
                    return true;
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // The battery's top-left corner follows the finger, and ACTION_UP later tests the
                // same finger point against the jars.
                if (canDrag && focus != null) {
                    focus.setX(event.getX());
                    focus.setY(event.getY());
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (focus == null) {
                    break;
                }
                // An unloading tap (canDrag false) leaves the battery in the tray; a drag that
                // lands outside every empty jar snaps back to the tray spot.
                if (canDrag && !checkMount(event.getX(), event.getY())) {
                    focus.setX(battery_place[currentIndex][X]);
                    focus.setY(battery_place[currentIndex][Y]);
                }
                // Recomputed after every release because either a mount or an unload changes the
                // slot total; this can also trigger openTheDoor.
                processbar.setImage(checkEnergy());
                invalidate();
                // Clears the drag state so the next gesture must start with a fresh ACTION_DOWN on
                // a battery.
                focus = null;
                currentIndex = -1;
                canDrag = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void openTheDoor() {
        setOpen(true);
        // The first door step runs after one delay; openDoor then reposts itself until the door is
        // out of its frame.
        handler.postDelayed(openDoor, Global.THREADSLEEPTIME);
        items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));// 关卡跳转按钮.
        // Removes jar 3 and the batteries mounted in it; battery[-1] would throw for an empty
        // slot, and the catch stops the rest of the removals from running.
        try {
            items.remove(batteryJar3_up);
            items.remove(batteryJar3_down);
            items.remove(battery[slots[4].batteryID]);
            items.remove(battery[slots[5].batteryID]);
        } catch (Exception e) {// 槽内无电池时不删除.

        }
        // Re-sorted so the newly added arrow takes its place in the draw order.
        items = Utils.mapSort(items);// 排序;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                // The door is drawn through an offscreen layer bounded by doorRect so that any
                // part of it that has slid above the frame is not drawn.
                if (entry.getKey().equalsIgnoreCase(door) && doorRect != null) {
                    // 只在门框范围内绘制门.
                    paint.setFilterBitmap(false);
                    int saveCount = canvas.saveLayer(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom,
                            null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                                    | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                    // Paints a mask from the frame's top down to the door's current bottom edge;
                    // it shrinks as the door rises.
                    canvas.drawRect(doorRect.left, doorRect.top, doorRect.right, val.getY() + val.getImage().getHeight(),
                            paint);
                    // With SRC_IN the door bitmap keeps only the pixels that fall on the mask,
                    // which clips it to both the layer bounds and the mask.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    paint.setXfermode(null);
                    canvas.restoreToCount(saveCount);
                } else {
                    // Every item other than the door is drawn directly at its position, with no
                    // paint.
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
                }
            }
        }
    }

    @Override
    public void destroy() {
        // Drops the two toolbar properties that start added for this level.
        super.removeProperty("level013_toolbar_hammer_hd");
        super.removeProperty("level016_toolbar_screwdriver_hd");
    }

    @Override
    public void start() {
        // Adds the hammer and screwdriver toolbar properties while the level is active; destroy
        // removes the same two keys.
        addProperty("level013_toolbar_hammer_hd");
        addProperty("level016_toolbar_screwdriver_hd");
    }

    private Bitmap scale(int p) {// 缩放进度条.
        // A total of 0 shows the empty bar background instead of a zero-width bitmap.
        if (p == 0) {
            return processbar_b.getImage();
        }
        Bitmap src = processbar_yellow_ib.getImage();
        if (src == null) {
            return null;
        }
        // Stretches the yellow bar horizontally by total/100, for example 96 gives 0.96 of its
        // width; checkEnergy only calls this for totals below 100.
        float scale = p / 100f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, 1);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    private Bitmap rotate(Bitmap bitmap) {// 旋转电池.
        if (bitmap == null) {
            return null;
        }
        // The rotation is built once and shared; each call still returns a new bitmap, with width
        // and height swapped by the quarter turn.
        if (matrix == null) {
            matrix = new Matrix();
            matrix.postRotate(-90);// 逆时针旋转!
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private boolean checkMount(float x, float y) {
        // The first jar that is empty and contains the release point takes the battery; a jar that
        // already holds one is skipped.
        for (BatterySlot slot : slots) {
            if (!slot.canMount(x, y)) {
                continue;
            }
            slot.mountBattery(currentIndex);
            // Vertical jars get the rotated image, and batteryRotateStatue records it so the next
            // touch turns it back before it goes to the tray.
            if (slot.isVertical) {
                focus.setImage(battery_vertical[currentIndex]);
                batteryRotateStatue[currentIndex] = true;
            }
            focus.setX(slot.position[X]);
            focus.setY(slot.position[Y]);
            return true;
        }
        return false;
    }

    /**
     * Sums voltage times multiplier over the filled slots and chooses the bar image; it also opens
     * the door on an exact match, so calling it has side effects.
     */
    private Bitmap checkEnergy() {
        boolean levelup = true;
        int total = 0;
        for (BatterySlot slot : slots) {
            if (slot.batteryID == -1) {
                levelup = false;
            } else {
                // For example, 20 V in a jar 3 slot adds 20*3 = 60 to the total.
                total += voltage[slot.batteryID] * slot.multiple;
            }

        }
        Bitmap rtVal = null;
        // Below 100 the bar is a yellow strip scaled to the total, so a total of 96 fills 96
        // percent of it.
        if (total < 100) {
            rtVal = scale(total);
        } else if (total > 100) {
            rtVal = processbar_red_ib.getImage();
        } else {
            // A total of exactly 100 with an empty slot turns the bar green but does not open the
            // door; all six slots must be filled.
            if (levelup) {
                isMatch = true;
                openTheDoor();
            }
            rtVal = processbar_green_ib.getImage();
        }

        return rtVal;
    }

    private boolean testCanDrag(DrawableBean bean) {
        // Returns false at the first jar that overlaps the bean and empties that jar, so only one
        // slot is cleared per touch.
        for (BatterySlot slot : slots) {
            if (slot.canDrag(bean)) {
                continue;
            } else {
                slot.removeBattery();
                return false;
            }
        }
        return true;
    }

    /**
     * One jar: it holds at most one battery by index, multiplies that battery's voltage, and gives
     * the point where the battery is drawn.
     */
    private class BatterySlot {
        /**
         * Factor that checkEnergy applies to the mounted battery's voltage.
         */
        final int multiple;
        /**
         * Jar image, which also serves as the hit area for dropping (canMount) and for the overlap
         * test (canDrag).
         */
        final DrawableBean ib;
        final float[] position;
        /**
         * Index of the mounted battery into battery_ib, or -1 when the jar is empty.
         */
        int batteryID = -1;
        /**
         * True for jars 1 and 2, whose batteries are shown in the rotated image.
         */
        boolean isVertical;

        BatterySlot(int multiple, DrawableBean ib, float[] position, boolean isVertical) {
            this.multiple = multiple;
            this.ib = ib;
            this.position = position;
            this.isVertical = isVertical;
        }

        void mountBattery(int batteryID) {
            this.batteryID = batteryID;
        }

        void removeBattery() {
            this.batteryID = -1;
        }

        boolean canDrag(DrawableBean bean) {
            // Overlap between the jar image and a battery means the battery sits in this jar, so
            // it cannot be dragged straight away.
            if (Utils.isOverlap(ib, bean)) {
                return false;
            } else {
                return true;
            }
        }

        boolean canMount(float x, float y) {
            // A filled jar never accepts a second battery, so a drop there falls through to the
            // next jar or back to the tray.
            if (batteryID != -1) {
                return false;
            }
            return Utils.isContainPoint(ib, x, y);
        }
    }

}
