/*
 * A puzzle door level with three handles that each spin one full turn when tapped, while a light
 * per handle shows whether that handle's angle lies between 264 and 276 degrees. start() begins a
 * 20 ms polling loop (runnableCheck) that updates the lights. When all three angles sit in that
 * window at once, it calls openTheDoor, which stops the polling and posts a runnable that slides
 * the door, the range and handle beans and the handle pivots left, one step per tick. Once the
 * door has left its opening, isVictory is set and a tap released on arrow_next calls victory().
 * Handlers, draw code and touch code share the angle, flag and coordinate fields.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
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
import java.util.List;
import java.util.Map;

public class Level38 extends LevelView {

    private static final String bg = "bg";
    private static final String door = "door";
    private static final String arrow_next = "arrow_next";

    private static final String handle1 = "handle1";
    private static final String handle2 = "handle2";
    private static final String handle3 = "handle3";

    private static Matrix matrix1;
    private static Matrix matrix2;
    private static Matrix matrix3;

    private static final String soundName = "level_38";
    private List<DrawableBean> tag;
    private List<DrawableBean> handles;
    /**
     * Start angles; a full spin keeps angle1 in 0..360, angle2 in 180..540 and angle3 in 90..450.
     * Each start is a multiple of rotateAngle, so every angle reaches exactly 264, 270 and 276
     * during a turn.
     */
    private float angle1 = 0;
    private float angle2 = 180;
    private float angle3 = 90;
    private boolean isVictory = false;
    private boolean isMoving = false;
    private boolean isRuning1 = false;
    private boolean isRuning2 = false;
    private boolean isRuning3 = false;
    /**
     * Keeps runnableCheck rescheduling itself; openTheDoor and destroy clear it to end the polling
     * loop.
     */
    private boolean isRuning = true;
    /**
     * Degrees added per 25 ms rotation tick, so a 360 degree turn takes 60 ticks, about 1.5 s,
     * plus one tick to reset.
     */
    private float rotateAngle = 6;
    private Paint paint;

    private DrawableBean light_off;
    private DrawableBean light_on;

    /**
     * Screen position where each unrotated handle bitmap's top-left is placed, scaled by
     * Global.zoomRate; shifted left with the door while it slides.
     */
    private Coord[] handleCoord = new Coord[]{new Coord(172.5f * Global.zoomRate,
            247.5f * Global.zoomRate), new Coord(300f * Global.zoomRate, 348f * Global.zoomRate),
            new Coord(320.25f * Global.zoomRate, 228.75f * Global.zoomRate)};
    /**
     * Pivot point of each handle's rotation, scaled the same way and shifted together with
     * handleCoord during the slide.
     */
    private Coord[] rotateCoord = new Coord[]{new Coord(186.75f * Global.zoomRate,
            261.75f * Global.zoomRate), new Coord(311.25f * Global.zoomRate,
            360f * Global.zoomRate), new Coord(327f * Global.zoomRate, 238.5f * Global.zoomRate)};

    private Rect touchRect1;
    private Rect touchRect2;
    private Rect touchRect3;

    private class Coord {
        float x;
        float y;

        public Coord(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /** 开门步长 */
    int moveWidth = 0;

    Handler handler = new Handler();

    /**
     * Door slide loop, started only by openTheDoor; each tick moves the door, every bean in tag
     * and all six handle coordinates left by Global.DOORMOVESTEP, then reposts itself after
     * Global.THREADSLEEPTIME.
     */
    Runnable runnable = new Runnable() {
        public void run() {

            isMoving = true;

            if (items != null) {

                float left = items.get(door).getX();

                float door_width = items.get(door).getImage().getWidth();

                // Continues while the door's right edge is still at or right of doorRect.left, the
                // door's original left edge, so sliding stops only once the whole door has passed
                // out of its opening.
                if (!((left + door_width) < doorRect.left)) {

                    items.get(door).setX(
                            items.get(door).getX() - Global.DOORMOVESTEP);

                    for (DrawableBean bean : tag) {

                        bean.setX(bean.getX() - Global.DOORMOVESTEP);
                    }

                    // Handles are drawn from these coordinates, not from their beans' X, so they
                    // must move here as well to stay on the door.
                    for (int i = 0; i < 3; i++) {

                        handleCoord[i].x = handleCoord[i].x
                                - Global.DOORMOVESTEP;

                        rotateCoord[i].x = rotateCoord[i].x
                                - Global.DOORMOVESTEP;
                    }

                    handler.postDelayed(this, Global.THREADSLEEPTIME);

                } else {

                    // The loop is not reposted here, so it ends; from now on touches only look for
                    // a release on arrow_next.
                    isVictory = true;

                }

                Level38.this.postInvalidate();

            }

        }
    };

    /**
     * Called on ACTION_DOWN only. The three touch rectangles do not overlap, so a tap starts at
     * most one handle; a handle already spinning ignores taps, which keeps two copies of its
     * rotation runnable from running and doubling its speed.
     */
    public void onClick(MotionEvent event) {
        if (!isRuning1
                && touchRect1.contains((int) event.getX(), (int) event.getY())) {
            context.playSound(soundName);
            isRuning1 = true;
            handler.post(runnableRotate1);
        } else if (!isRuning2
                && touchRect2.contains((int) event.getX(), (int) event.getY())) {
            context.playSound(soundName);
            isRuning2 = true;
            handler.post(runnableRotate2);
        } else if (!isRuning3
                && touchRect3.contains((int) event.getX(), (int) event.getY())) {
            context.playSound(soundName);
            isRuning3 = true;
            handler.post(runnableRotate3);
        }
    }

    Runnable runnableCheck = new Runnable() {

        @Override
        public void run() {

            if (items != null) {

                // All three windows are inclusive. With 6 degree steps, each handle stays in its
                // window for three ticks, about 75 ms, so the taps must be timed to line up.
                if (angle1 >= 264 && angle1 <= 276 && angle2 >= 264
                        && angle2 <= 276 && angle3 >= 264 && angle3 <= 276) {

                    openTheDoor();
                } else {
                    // light_on and light_off are not in items; they only supply the bitmaps
                    // swapped into the light beans.
                    items.get("light1").setImage((angle1 >= 264 && angle1 <= 276
                            ? light_on : light_off).getImage());
                    items.get("light2").setImage((angle2 >= 264 && angle2 <= 276
                            ? light_on : light_off).getImage());
                    items.get("light3").setImage((angle3 >= 264 && angle3 <= 276
                            ? light_on : light_off).getImage());
                }
                Level38.this.postInvalidate();
                // After openTheDoor clears isRuning, this pass does not repost, so the lights stay
                // as openTheDoor set them.
                if (isRuning) {
                    handler.postDelayed(this, 20);
                }
            }
        }
    };

    /**
     * remainAngle counts down from 360 by rotateAngle. After 60 ticks it reaches 0, angle1 is 360,
     * and the next tick restores the start angle and clears isRuning1 so the handle can be tapped
     * again.
     */
    Runnable runnableRotate1 = new Runnable() {
        float remainAngle = 360;

        public void run() {

            // Once the door starts moving, the runnable returns without reposting, so a handle
            // caught mid-turn freezes at its current angle and remainAngle.
            if (items != null && !isMoving) {

                if (remainAngle > 0) {
                    remainAngle -= rotateAngle;
                    angle1 += rotateAngle;
                    handler.postDelayed(this, 25);
                } else {
                    // Snapping back to the start angle keeps the angle range the same on every
                    // turn; 360 and 0 draw the same.
                    angle1 = 0;
                    remainAngle = 360;
                    isRuning1 = false;
                }

                Level38.this.postInvalidate();

            }

        }
    };

    Runnable runnableRotate2 = new Runnable() {
        float remainAngle = 360;

        public void run() {

            if (!isMoving) {

                if (remainAngle > 0) {
                    remainAngle -= rotateAngle;
                    angle2 += rotateAngle;
                    handler.postDelayed(this, 25);
                } else {
                    // Reset to handle 2's start angle of 180, matching its field initialiser.
                    angle2 = 180;
                    remainAngle = 360;
                    isRuning2 = false;
                }
                Level38.this.postInvalidate();
            }

        }
    };

    Runnable runnableRotate3 = new Runnable() {
        float remainAngle = 360;

        public void run() {

            if (!isMoving) {

                if (remainAngle > 0) {
                    remainAngle -= rotateAngle;
                    angle3 += rotateAngle;
                    handler.postDelayed(this, 25);
                } else {
                    // Reset to handle 3's start angle of 90.
                    angle3 = 90;
                    remainAngle = 360;
                    isRuning3 = false;
                }
                Level38.this.postInvalidate();
            }

        }
    };

    private Rect doorRect;

    public Level38(Main context) {
        super(context);

        context.loadSound(soundName);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);

        tag = new LinkedList<DrawableBean>();
        handles = new LinkedList<DrawableBean>();

        // The last DrawableBean argument differs by kind of item (0 background, 10 to 11 doors and
        // arrow, 20 ranges, 30 handles, 40 lights); draw order is whatever Utils.mapSort gives the
        // map.
        items.put(arrow_next, new DrawableBean(context, 283, 345,
                R.drawable.level001_button_next_hd, 11));
        items.put(bg, new DrawableBean(context, 0, 0,
                R.drawable.level038_bg_hd, 0));

        items.put("door2", new DrawableBean(context, 124, 218,
                R.drawable.level001_bg1_hd, 10));

        items.put("light1", new DrawableBean(context, 235, 162,
                R.drawable.level038_light_0_hd, 40));
        items.put("light2", new DrawableBean(context, 293, 162,
                R.drawable.level038_light_0_hd, 40));
        items.put("light3", new DrawableBean(context, 351, 162,
                R.drawable.level038_light_0_hd, 40));

        DrawableBean range1 = new DrawableBean(context, 220, 237,
                R.drawable.level038_range1_hd, 20);
        items.put("range1", range1);
        // tag collects the ranges and handles so the slide runnable can move them with the door.
        tag.add(range1);

        DrawableBean range2 = new DrawableBean(context, 401, 399,
                R.drawable.level038_range2_hd, 20);
        items.put("range2", range2);
        tag.add(range2);

        DrawableBean range3 = new DrawableBean(context, 423, 260,
                R.drawable.level038_range3_hd, 20);
        items.put("range3", range3);
        tag.add(range3);

        DrawableBean handle1 = new DrawableBean(context, 232, 334,
                R.drawable.level038_hand1_hd, 30);
        items.put(Level38.handle1, handle1);
        tag.add(handle1);

        DrawableBean handle2 = new DrawableBean(context, 341, 463,
                R.drawable.level038_hand2_hd, 30);
        items.put(Level38.handle2, handle2);
        tag.add(handle2);

        DrawableBean handle3 = new DrawableBean(context, 427, 309,
                R.drawable.level038_hand3_hd, 30);
        items.put(Level38.handle3, handle3);
        tag.add(handle3);

        light_off = new DrawableBean(context, 0, 0,
                R.drawable.level038_light_0_hd, 10);
        light_on = new DrawableBean(context, 0, 0,
                R.drawable.level038_light_1_hd, 10);

        DrawableBean doorLeft = new DrawableBean(context, 124, 218,
                R.drawable.level038_door_hd, 11);
        // The sliding door is the bean under the key door; door2 at the same position stays in
        // place.
        items.put(door, doorLeft);

        // Re-sorts items into the order onDraw iterates, after every bean has been added.
        items = Utils.mapSort(items);

        matrix1 = new Matrix();
        matrix2 = new Matrix();
        matrix3 = new Matrix();

        // Tap areas around each handle, in the same zoomed coordinate space as handleCoord.
        touchRect1 = new Rect((int) (132.0 * Global.zoomRate),
                (int) (211.5 * Global.zoomRate), (int) (259.5 * Global.zoomRate),
                (int) (316.5 * Global.zoomRate));

        touchRect2 = new Rect((int) (266.25 * Global.zoomRate),
                (int) (315.75 * Global.zoomRate), (int) (365.25 * Global.zoomRate),
                (int) (399.75 * Global.zoomRate));

        touchRect3 = new Rect((int) (291.75 * Global.zoomRate),
                (int) (205.5 * Global.zoomRate), (int) (366.75 * Global.zoomRate),
                (int) (280.5 * Global.zoomRate));

        // Captured from the closed door before anything moves; it serves both as the clip for
        // door-mounted drawings and as the edge that ends the slide.
        doorRect = new Rect();

        doorRect.left = (int) doorLeft.getX();
        doorRect.top = (int) doorLeft.getY();
        doorRect.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
        doorRect.bottom = (int) doorLeft.getY()
                + doorLeft.getImage().getHeight();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While context.isLock is set, all touches are ignored but still consumed.
        if (!context.isLock) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Handles cannot be started after the puzzle is solved or while the door slides.
                if (!isVictory && !isMoving) {

                    onClick(event);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Victory fires on release, only over arrow_next and only after the slide has
                // finished.
                if (isVictory) {
                    if (Utils.isContainPoint(items.get("arrow_next"),
                            event.getX(), event.getY())) {
                        context.playSound("victory");
                        super.victory();
                    }
                }
            }
            invalidate();
        }
        // Always consumes the event so the view keeps receiving MOVE and UP for the gesture.
        return true;

    }

    /**
     * Called from runnableCheck once all three angles match. It sets isMoving first, which freezes
     * any spinning handle and switches onDraw to its clipped drawing, and then lights all three
     * lamps.
     */
    @Override
    public void openTheDoor() {
        setOpen(true);
        if (items != null) {

            isMoving = true;

            isRuning = false;

            items.get("light1").setImage(light_on.getImage());
            items.get("light2").setImage(light_on.getImage());
            items.get("light3").setImage(light_on.getImage());

            // The slide starts 50 ms later rather than immediately.
            handler.postDelayed(runnable, 50L);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Clears no flags and turns on anti-aliasing and bitmap filtering for every paint used on
        // this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // Beans are drawn in the map's iteration order; handles get rotation, while the background
        // and lights are drawn unclipped.
        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (val != null && val.getImage() != null) {

                    String key = entry.getKey();

                    if (key.equalsIgnoreCase(handle1)) {
                        // While sliding, the handle is clipped to doorRect so the part moving past
                        // the opening's left edge disappears. The canvas is rotated about the
                        // pivot and the bitmap drawn at a fixed offset from it.
                        if (isMoving) {

                            canvas.save();
                            canvas.clipRect(doorRect);
                            canvas.translate(rotateCoord[0].x, rotateCoord[0].y);
                            canvas.rotate(angle1);

                            Paint paint = new Paint();
                            paint.setAntiAlias(true);

                            canvas.drawBitmap(val.getImage(), -14
                                    * Global.zoomRate, -13 * Global.zoomRate,
                                    paint);
                            canvas.restore();

                        } else {

                            // The matrix places the bitmap at handleCoord and then rotates the
                            // result about rotateCoord. The order matters, because rotating first
                            // would spin the bitmap around the wrong point.
                            matrix1.reset();
                            matrix1.postTranslate(handleCoord[0].x,
                                    handleCoord[0].y);
                            matrix1.postRotate(angle1, rotateCoord[0].x,
                                    rotateCoord[0].y);
                            canvas.drawBitmap(val.getImage(), matrix1,
                                    this.paint);

                        }
                    } else if (key.equalsIgnoreCase(handle2)) {

                        if (isMoving) {

                            canvas.save();
                            canvas.clipRect(doorRect);
                            canvas.translate(rotateCoord[1].x, rotateCoord[1].y);
                            canvas.rotate(angle2);

                            Paint paint = new Paint();
                            paint.setAntiAlias(true);

                            canvas.drawBitmap(val.getImage(), -12
                                    * Global.zoomRate, -10 * Global.zoomRate,
                                    paint);
                            canvas.restore();

                        } else {
                            matrix2.reset();
                            matrix2.postTranslate(handleCoord[1].x,
                                    handleCoord[1].y);
                            matrix2.postRotate(angle2, rotateCoord[1].x,
                                    rotateCoord[1].y);
                            canvas.drawBitmap(val.getImage(), matrix2,
                                    this.paint);
                        }

                    } else if (key.equalsIgnoreCase(handle3)) {
                        if (isMoving) {

                            canvas.save();
                            canvas.clipRect(doorRect);
                            canvas.translate(rotateCoord[2].x, rotateCoord[2].y);
                            canvas.rotate(angle3);

                            Paint paint = new Paint();
                            paint.setAntiAlias(true);

                            canvas.drawBitmap(val.getImage(), -10
                                    * Global.zoomRate, -8 * Global.zoomRate,
                                    paint);
                            canvas.restore();

                        } else {

                            matrix3.reset();
                            matrix3.postTranslate(handleCoord[2].x,
                                    handleCoord[2].y);
                            matrix3.postRotate(angle3, rotateCoord[2].x,
                                    rotateCoord[2].y);
                            canvas.drawBitmap(val.getImage(), matrix3,
                                    this.paint);
                        }
                    } else if (key.equals(bg) || key.equals("light1")
                            || key.equals("light2") || key.equals("light3")) {
                        canvas.drawBitmap(val.getImage(), val.getX(),
                                val.getY(), this.paint);
                    } else {

                        // Everything else (door, door2, ranges, arrow_next) is clipped to the door
                        // opening, so the sliding door vanishes as it leaves and nothing draws
                        // outside the doorway.
                        canvas.save();
                        canvas.clipRect(doorRect);
                        canvas.drawBitmap(val.getImage(), val.getX(),
                                val.getY(), this.paint);
                        canvas.restore();
                    }

                }
            }
        }
    }

    @Override
    public void start() {
        // Registers two properties and starts the light polling loop; nothing is checked before
        // start runs.
        this.addProperty("level013_toolbar_hammer_hd");
        this.addProperty("level037_obstacle3_hd");
        handler.post(runnableCheck);
    }

    @Override
    public void destroy() {
        this.removeProperty("level013_toolbar_hammer_hd");
        this.removeProperty("level037_obstacle3_hd");
        context.removeSound(soundName);
        // Clearing isRuning stops runnableCheck from reposting itself after its next run.
        isRuning = false;
    }

}
