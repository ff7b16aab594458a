/*
 * Runs one puzzle level with four shape tiles that ride on a sliding door, plus four ants that
 * each walk a fixed route when tapped. onTouchEvent starts ants on press and cycles tiles on
 * release, and the right tile combination calls openTheDoor. That posts a handler runnable that
 * moves the door and tiles left each tick until the door has left its slot, then sets isVictory so
 * a tap on the next arrow ends the level. onDraw paints the items map, then the tiles, then the
 * ants, masking the door and tiles so nothing shows left of the slot. Ant legs and door ticks are
 * all posted on one Handler, sharing isRun, isMatch and isVictory with the touch code.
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

/**
 * level 041
 * 
 */
public class Level41 extends LevelView {

    private final static String arrow_next = "arrow_next";

    private final static String bg = "bg";

    private final static String door = "door";

    private final static String soundName = "level_32";

    private final static String sound_remove = "remove_20111117";

    /**
     * Set only by the door runnable once the door has fully left its slot. After that, ant taps
     * are ignored and a tap on the next arrow completes the level.
     */
    private boolean isVictory = false;

    /**
     * Set by openTheDoor. It stops further tile taps and switches onDraw to masked tile drawing.
     */
    private boolean isMatch = false;

    /**
     * Created with no looper argument, so every ant tick and door tick posted here runs on the
     * looper of the thread that built the view.
     */
    private Handler handler;

    private Paint paint;

    private DrawableBean antImage_1;

    private DrawableBean antImage_2;

    /**
     * The six shape bitmaps. A Pattern's showIndex indexes into this array, so it must stay in
     * 0..5.
     */
    private DrawableBean[] pats = new DrawableBean[6];

    /**
     * The slot the door slides out of. onDraw masks the door and tiles to it, and the door
     * runnable stops once the door's right edge is left of doorRect.left.
     */
    private Rect doorRect;

    private Pattern[] patterns;

    private Ant[] ants;

    /**
     * Delay between ant ticks in milliseconds. With Runnable_ant's 1000 ms duration this gives 20
     * ticks per leg.
     */
    private final static int threadSleep_ant = 50;

    int moveWidth = 0;
    int selectindex;

    public Level41(Main context) {
        super(context);
        handler = new Handler();
        paint = new Paint();
        paint.setAntiAlias(true);

        items.put(arrow_next,
                new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));

        items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level041_bg_hd, 0));

        DrawableBean doorLeft =
                new DrawableBean(context, 124, 217, R.drawable.level041_door_hd, 10);
        items.put(door, doorLeft);
        
        // Re-sorted after all three puts. onDraw walks this map in its order, so the order decides
        // which item paints over which.
        items = Utils.mapSort(items);

        doorRect = new Rect();
        // The slot starts 3 pixels left of the door's x; the right and bottom edges come from the
        // door bitmap's size.
        doorRect.left = (int) doorLeft.getX() - 3;
        doorRect.top = (int) doorLeft.getY();
        doorRect.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
        doorRect.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

        // Each tile gets a starting showIndex here, and its bitmap is set to pats[showIndex]
        // further down. The two must agree, because showNext advances from showIndex.
        patterns = new Pattern[4];

        patterns[0] = new Pattern();
        patterns[0].showIndex = 5;
        patterns[0].image = new DrawableBean(context, 158f, 238, 10);

        patterns[1] = new Pattern();
        patterns[1].showIndex = 3;
        patterns[1].image = new DrawableBean(context, 338f, 238, 10);

        patterns[2] = new Pattern();
        patterns[2].showIndex = 0;
        patterns[2].image = new DrawableBean(context, 338f, 404, 10);

        patterns[3] = new Pattern();
        patterns[3].showIndex = 4;
        patterns[3].image = new DrawableBean(context, 158f, 404, 10);

        // ants
        ants = new Ant[4];
        ants[0] =
                new Ant(0, new DrawableBean(context, 30, 100, R.drawable.level041_ant_1_hd, 90, 0));
        ants[1] =
                new Ant(1, new DrawableBean(context, 464, 115, R.drawable.level041_ant_1_hd, 0));
        ants[2] =
                new Ant(2, new DrawableBean(context, 525, 407, R.drawable.level041_ant_1_hd, 120, 0));
        ants[3] =
                new Ant(3, new DrawableBean(context, 37, 500, R.drawable.level041_ant_1_hd, 0));

        antImage_1 = new DrawableBean(context, 0, 0, R.drawable.level041_ant_1_hd, 0);
        antImage_2 = new DrawableBean(context, 0, 0, R.drawable.level041_ant_2_hd, 0);

        // patterns
        pats[0] = new DrawableBean(context, 0, 0, R.drawable.level041_shape_1_hd, 10);
        pats[1] = new DrawableBean(context, 0, 0, R.drawable.level041_shape_2_hd, 10);
        pats[2] = new DrawableBean(context, 0, 0, R.drawable.level041_shape_3_hd, 10);
        pats[3] = new DrawableBean(context, 0, 0, R.drawable.level041_shape_4_hd, 10);
        pats[4] = new DrawableBean(context, 0, 0, R.drawable.level041_shape_5_hd, 10);
        pats[5] = new DrawableBean(context, 0, 0, R.drawable.level041_shape_6_hd, 10);

        // Keeps each tile's bitmap in step with its starting showIndex of 5, 3, 0 and 4.
        patterns[0].image.setImage(pats[5].getImage());
        patterns[1].image.setImage(pats[3].getImage());
        patterns[2].image.setImage(pats[0].getImage());
        patterns[3].image.setImage(pats[4].getImage());

        // Both sounds loaded here are unloaded again in destroy.
        context.loadSound(soundName);
        context.loadSound(sound_remove);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While context.isLock is set, touches are swallowed with no effect and no redraw.
        if (!context.isLock) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!isVictory) {
                    // Starts only the first ant under the finger that is not already walking. A
                    // running ant under the point is skipped, so an idle ant overlapping it can
                    // still be hit.
                    for (Ant ant : ants) {
                        if (Utils.isContainPoint(ant.image, event.getX(), event.getY()) && !ant.isRun) {
                            ant.doNext();
                            break;
                        }
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release cycles a tile only before the combination is matched. Once isMatch is
                // set, the door animation owns the tiles.
                if (!isVictory && !isMatch) {
                    doClick(event);
                }
                // isVictory becomes true only when the door runnable finishes, so taps on the
                // arrow count only after that.
                if (isVictory) {
                    if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
                        context.playSound("victory");
                        super.victory();
                    }
                }
            }
            invalidate();
        }
        // Returns true for every event so the view keeps receiving the rest of each gesture after
        // ACTION_DOWN.
        return true;
    }

    /**
     * Cycles at most one tile, the first one hit, then tests the combination. The test runs on
     * every release even when no tile was hit. Example: tile 0 starts at 5, one tap wraps it to 0
     * and a second tap gives 1, which is its target.
     */
    private void doClick(MotionEvent event) {
        for (int i = 0; i < patterns.length; i++) {
            if (Utils.isContainPoint(patterns[i].image, event.getX(), event.getY())) {
                context.playSound(sound_remove);
                patterns[i].showNext();
                break;
            }
        }
        // The winning shapes are pats[1], pats[2], pats[1] and pats[0] for tiles 0 to 3. From the
        // start values 5, 3, 0 and 4, that takes 2, 5, 1 and 2 taps.
        if (patterns[0].showIndex == 1 && patterns[1].showIndex == 2 && patterns[2].showIndex == 1
                && patterns[3].showIndex == 0) {
            openTheDoor();
        }
    }

    /**
     * Marks the level open in the parent and sets isMatch, so doClick is no longer reached. The
     * first door tick runs 100 ms later.
     */
    @Override
    public void openTheDoor() {
        super.setOpen(true);
        isMatch = true;
        handler.postDelayed(runnable, 100);
    }

    /**
     * One tappable tile. showIndex names which entry of pats the tile's image currently shows.
     */
    private class Pattern {
        DrawableBean image;

        /** 当前图形index */
        int showIndex;

        /** 显示下一个图形 */
        public void showNext() {
            // Wraps 5 back to 0, so showIndex always stays a valid index into pats.
            if (showIndex >= 5) {
                showIndex = 0;
            } else {
                showIndex++;
            }
            image.setImage(pats[showIndex].getImage());
        }
    }

    /**
     * Moves one ant in a straight line to an absolute target in equal steps, swapping walk frames
     * each step. It extends Thread but is only handed to handler.post and postDelayed, so run
     * executes on the handler's looper.
     */
    private class Runnable_ant extends Thread {

        /** 动画执行总时间 */
        private int duration = 1000;

        /** 运行步长 */
        private float step_x, step_y;

        /** 运行总量 */
        private float rang_x, rang_y;

        /** 运行总次数 */
        private int runTimes;

        /** 当前运行到第几次 */
        private int runIndex = 0;

        private Ant bean;

        /**
         * The range is measured from the ant's position when the leg is created. Example with
         * zoomRate 1: ant 0 at x 30 heading to 90 gives rang_x 60, runTimes 1000/50 = 20 and
         * step_x 3 per tick. doNext will not start a new leg while isRun is set, so each leg
         * starts where the previous one ended.
         */
        public Runnable_ant(Ant bean, float x, float y) {
            this.bean = bean;
            rang_x = x - bean.image.getX();
            rang_y = y - bean.image.getY();
            runTimes = duration / threadSleep_ant;
            step_x = rang_x / runTimes;
            step_y = rang_y / runTimes;
        }

        public void run() {
            bean.image.setX(bean.image.getX() + step_x);
            bean.image.setY(bean.image.getY() + step_y);

            // Alternates frame1 and frame2 so the ant appears to walk.
            bean.changImage();

            // Requests a redraw at the new position.
            postInvalidate();
            // Reposts while runIndex is below runTimes - 1; with runTimes 20 that gives calls for
            // runIndex 0 to 19. isRun is cleared only on the last call, which lets this ant be
            // tapped again.
            if (runIndex < runTimes - 1) {
                handler.postDelayed(this, threadSleep_ant);
            } else {
                bean.isRun = false;
            }
            runIndex++;
        }
    }

    /**
     * Door animation. Each tick moves the door and all four tiles left by Global.DOORMOVESTEP, so
     * the tiles stay on the door, then reposts after Global.THREADSLEEPTIME. The door starts 3
     * pixels right of doorRect.left, so it travels a little more than its own width plus 3 pixels
     * before its right edge passes that edge and the loop stops.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            // With items null, nothing is moved and nothing is reposted, which ends the animation.
            if (items != null) {
                float x = items.get(door).getX();
                if (x + items.get(door).getImage().getWidth() >= doorRect.left) {
                    items.get(door).setX(items.get(door).getX() - Global.DOORMOVESTEP);
                    for (int i = 0; i < patterns.length; i++) {
                        patterns[i].image.setX(patterns[i].image.getX() - Global.DOORMOVESTEP);
                    }

                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                } else {
                    isVictory = true;
                }
                // Redraws after every tick, including the final one that sets isVictory.
                postInvalidate();
            }
        };
    };

    @Override
    protected void onDraw(Canvas canvas) {
        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            int saveLayer;
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (val != null && val.getImage() != null) {
                    // The door is drawn into a layer bounded by doorRect. An opaque rectangle is
                    // drawn from doorRect.left to the door's right edge, then the door bitmap with
                    // SRC_IN keeps only the pixels over that rectangle. As the door moves left,
                    // the part past doorRect.left is cut away.
                    if (entry.getKey().equalsIgnoreCase(door) && doorRect != null) {
                        // Bitmap filtering is switched off on the shared paint and stays off for
                        // every later draw.
                        paint.setFilterBitmap(false);
                        saveLayer =
                                canvas.saveLayer(doorRect.left, doorRect.top, doorRect.right,
                                        doorRect.bottom, null, Canvas.ALL_SAVE_FLAG);
                        canvas.drawRect(doorRect.left, doorRect.top, val.getX()
                                + val.getImage().getWidth(), doorRect.bottom, paint);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                        // The Xfermode is cleared before restoring, so later draws with the shared
                        // paint composite normally.
                        paint.setXfermode(null);
                        canvas.restoreToCount(saveLayer);
                        // Skips the plain bitmap draw below.
                        continue;
                    }
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                }
            }
            // Tiles are drawn after the items so they sit over the door. Once matched, each tile
            // gets the same mask in a layer bounded by the tile itself, with the rectangle
            // starting at doorRect.left, so a tile vanishes as it crosses that edge just like the
            // door.
            for (Pattern pattern : patterns) {
                if (isMatch) {
                    saveLayer =
                            canvas.saveLayer(pattern.image.getX(), pattern.image.getY(),
                                    pattern.image.getX() + pattern.image.getImage().getWidth(),
                                    pattern.image.getY() + pattern.image.getImage().getHeight(),
                                    null, Canvas.ALL_SAVE_FLAG);
                    canvas.drawRect(doorRect.left, pattern.image.getY(),
                            pattern.image.getX() + pattern.image.getImage().getWidth(),
                            pattern.image.getY() + pattern.image.getImage().getHeight(), paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(pattern.image.getImage(), pattern.image.getX(),
                            pattern.image.getY(), paint);
                    paint.setXfermode(null);
                    canvas.restoreToCount(saveLayer);
                } else {
                    canvas.drawBitmap(pattern.image.getImage(), pattern.image.getX(),
                            pattern.image.getY(), paint);
                }
            }

            // Ants are drawn last, on top of everything else.
            for (Ant ant : ants) {
                canvas.drawBitmap(ant.image.getImage(), ant.image.getX(), ant.image.getY(), paint);
            }

        }
    }

    /**
     * Adds two properties; destroy removes the same two names.
     */
    @Override
    public void start() {
        addProperty("level013_toolbar_hammer_hd");
        addProperty("level037_obstacle3_hd");
    }

    /**
     * Removes the properties added in start and unloads the sounds loaded in the constructor.
     */
    @Override
    public void destroy() {
        removeProperty("level013_toolbar_hammer_hd");
        removeProperty("level037_obstacle3_hd");
        context.removeSound(soundName);
        context.removeSound(sound_remove);
    }

    /**
     * Per-ant route state. tag picks the route and step picks the next leg.
     */
    private class Ant {
        /** 0~3 */
        public int tag;

        /** 当前逻辑运行step0~3 */
        public int step;

        public DrawableBean image;

        /** 是否正在运行，true：不能继续点击 */
        public boolean isRun;

        /**
         * Both frames are null until the first doNext. Each leg rebuilds them from antImage_1 and
         * antImage_2 turned to the leg's heading.
         */
        public Bitmap frame1;

        public Bitmap frame2;

        /**
         * Reused for every leg and reset before each rotation, so the angles do not add up.
         */
        private Matrix matrix;

        public Ant(int tag, DrawableBean image) {
            this.image = image;
            this.tag = tag;
            step = 0;
            isRun = false;
            matrix = new Matrix();

        }

        /**
         * Any image other than frame2, including the ant's starting bitmap, switches to frame2.
         * doNext shows frame1 before posting a leg, so the first tick shows frame2.
         */
        public void changImage() {
            if (image.getImage() == frame2) {
                image.setImage(frame1);
            } else {
                image.setImage(frame2);
            }
        }

        /**
         * Every branch follows the same pattern: mark the ant running, rotate both frames to the
         * heading, show frame1, post a Runnable_ant toward a target scaled by Global.zoomRate, and
         * advance step. Tag 0 has 3 legs, tag 1 has 2, tag 2 has 3 and tag 3 has 4. Each route's
         * last leg sets step back to 0, so the route repeats. Calls while isRun is set, or with a
         * tag outside 0..3, do nothing.
         */
        public void doNext() {
            if (!isRun && tag == 0) {
                if (step == 0) {
                    isRun = true;
                    matrix.reset();
                    // createBitmap with a rotation returns a bitmap sized to the rotated bounds.
                    // At angles such as 135 it is larger than the source, while the ant's top-left
                    // x and y stay the same.
                    matrix.postRotate(135);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    // The target is an absolute position, not an offset; Runnable_ant subtracts
                    // the ant's current position itself.
                    handler.post(new Runnable_ant(this, 90 * Global.zoomRate, 120 * Global.zoomRate));
                    step = 1;
                } else if (step == 1) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(270);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 15 * Global.zoomRate, 135 * Global.zoomRate));
                    step = 2;
                } else if (step == 2) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(29);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 22.5f * Global.zoomRate, 75 * Global.zoomRate));
                    // The last leg of this route, so step returns to 0 and the next tap starts the
                    // route over.
                    step = 0;
                }
            } else if (!isRun && tag == 1) {
                if (step == 0) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(110);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 412.5f * Global.zoomRate, 142.5f * Global.zoomRate));
                    step = 1;
                } else if (step == 1) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(300);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 348 * Global.zoomRate, 86.25f * Global.zoomRate));
                    // The second and final leg for tag 1, so step returns to 0.
                    step = 0;
                }
            } else if (!isRun && tag == 2) {
                if (step == 0) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(135);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 416.25f * Global.zoomRate, 382.5f * Global.zoomRate));
                    step = 1;
                } else if (step == 1) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(270);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 375 * Global.zoomRate, 382.5f * Global.zoomRate));
                    step = 2;
                } else if (step == 2) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(29);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 393.75f * Global.zoomRate, 305.25f * Global.zoomRate));
                    step = 0;
                }
            } else if (!isRun && tag == 3) {
                if (step == 0) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(90);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 86.25f * Global.zoomRate, 382.5f * Global.zoomRate));
                    step = 1;
                } else if (step == 1) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(225);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 22.5f * Global.zoomRate, 438.75f * Global.zoomRate));
                    step = 2;
                } else if (step == 2) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(90);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 86.25f * Global.zoomRate, 438.75f * Global.zoomRate));
                    step = 3;
                } else if (step == 3) {
                    isRun = true;
                    matrix.reset();
                    matrix.postRotate(310);
                    frame1 =
                            Bitmap.createBitmap(antImage_1.getImage(), 0, 0, antImage_1.getImage()
                                    .getWidth(), antImage_1.getImage().getHeight(), matrix, true);
                    frame2 =
                            Bitmap.createBitmap(antImage_2.getImage(), 0, 0, antImage_2.getImage()
                                    .getWidth(), antImage_2.getImage().getHeight(), matrix, true);

                    image.setImage(frame1);
                    handler.post(new Runnable_ant(this, 27.75f * Global.zoomRate, 375 * Global.zoomRate));
                    // The fourth and final leg for tag 3, so step returns to 0.
                    step = 0;
                }
            }

        }
    }
}
