/*
 * Runs a drum-rhythm puzzle: a background thread plays a fixed nine-beat dance, and touches on the
 * drum are checked against the current beat. For each beat the thread swaps the still alien for a
 * moving one and records when the beat starts. Each tap inside a beat's window lights the next of
 * nine lamps. A miss, a second tap in the same beat, or falling too far behind the beat count
 * darkens the lamps and drops the run. The dance thread and the touch handler share count, begin,
 * correctTimeStart and listSelect. Nine lit lamps stop the thread, lock input and start a Handler
 * loop that slides the door and alien left, after which the next arrow wins the level.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Level104 extends LevelView {

    private String screenBackground = "screenBackground";

    private String strDbDoor = "dbDoor";
    private String strDbStill = "dbStill";
    private String strDbMove = "dbMove";
    private String strDbDrum = "dbDrum";

    private String strDb1 = "strDb1";
    private String strDb2 = "strDb2";
    private String strDb3 = "strDb3";
    private String strDb4 = "strDb4";
    private String strDb5 = "strDb5";
    private String strDb6 = "strDb6";
    private String strDb7 = "strDb7";
    private String strDb8 = "strDb8";
    private String strDb9 = "strDb9";

    private String soundName1 = "e_jazz_drum";
    private String soundName2 = "e_jazz_drum2";

    private Paint paint;
    /**
     * Horizontal positions of the nine lamps in lamp order, strDb1 to strDb9; the array needs at
     * least nine entries because initDrawable reads indexes 0 to 8.
     */
    private float[] drumX = {160, 205, 255, 280, 305, 358, 383, 425, 450};
    private Bitmap init;
    private Bitmap light;
    private boolean isStopDance = false;
    /**
     * Pauses in milliseconds: index 0 is the short gap after a beat, index 1 the long gap, and
     * index 2 how long oneStep holds the moving pose.
     */
    private int[] sleepTime = {170, 500, 220};

    long curTime = 0;
    /**
     * Start time of the current beat, written by the dance thread in oneStep and read by the touch
     * handler to judge taps.
     */
    long correctTimeStart = 0;
    long correctTimeEnd = 0;

    /**
     * Set by the dance thread at the top of each cycle and cleared on a miss or by
     * checkUserSelect; taps are only judged while it is true.
     */
    protected boolean begin = false;
    /**
     * One window per accepted tap, so its size is the number of lit lamps; it is compared with
     * count to check that the player keeps up.
     */
    private List<long[]> listSelect = new ArrayList<long[]>();
    /**
     * Length of the accepted tap window after a beat starts. A short gap puts the next beat 220 +
     * 170 = 390 ms later, so a 380 ms window closes just before that beat begins.
     */
    private long durationTime = 380;

    private Handler handler;

    private Rect doorRect;
    /**
     * Distance the door slides before stopping: its image width plus 10 pixels.
     */
    private int doorWidth;

    private String str_arrow_next = "arrow_next";

    private boolean isOpenDoor = false;

    /**
     * Index of the beat the dance thread is on, from 0 to 8. A tap is accepted only when the
     * number of lit lamps equals it or is one less.
     */
    private int count = 0;

    public Level104(Main context) {
        super(context);

        initData();

        initPaint();

        initDrawable();

        // Reordered after every bean has been added; onDraw paints in this map's iteration order,
        // so the re-sort decides which sprite covers which.
        items = Utils.mapSort(items);
    }

    @Override
    void start() {
        context.loadSound(soundName1);
        context.loadSound(soundName2);

        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level059_toolbar_torch");
        super.addProperty("level91_toolbar_brush");

        // Starts the dance loop, which runs until isStopDance is set by the ninth lit lamp or by
        // destroy.
        ThreadFire tf = new ThreadFire();
        tf.start();
    }

    @Override
    void destroy() {
        // Ends the dance loop after its current pass; the thread is not interrupted, so it may
        // still be sleeping.
        isStopDance = true;

        listSelect.clear();

        context.removeSound(soundName1);
        context.removeSound(soundName2);

        super.removeProperty("level045_knife_toolbar_hd");
        super.removeProperty("level059_toolbar_torch");
        super.removeProperty("level91_toolbar_brush");

        // The two lamp bitmaps are shared by all nine lamp beans, so recycling them here leaves
        // every lamp without a usable image.
        if (init != null) {
            init.recycle();
        }

        if (light != null) {
            light.recycle();
        }
    }

    public void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void initDrawable() {
        items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level104_bg, 0));
        items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));
        /* door */
        DrawableBean dbDoor = new DrawableBean(context, 126, 218, R.drawable.level104_door, 10);
        items.put(strDbDoor, dbDoor);
        doorWidth = dbDoor.getImage().getWidth() + 10;
        // Fixed at the door's starting place; once the door opens, onDraw clips the sliding door
        // and alien to this frame so they vanish as they leave it.
        doorRect = new Rect();
        doorRect.left = (int) dbDoor.getX();
        doorRect.top = (int) dbDoor.getY();
        doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
        doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

        DrawableBean dbStill = new DrawableBean(context, 225, 245, R.drawable.level104_alien_0, 20);
        items.put(strDbStill, dbStill);

        DrawableBean dbMove = new DrawableBean(context, 225, 245, R.drawable.level104_alien_1, 20);
        // Hidden until oneStep swaps it in for the still pose.
        dbMove.setVisiable(false);
        items.put(strDbMove, dbMove);

        items.put(strDbDrum, new DrawableBean(context, 225, 580, R.drawable.level104_drum, 20));

        /* light */
        init = Utils.getBitmapFromResource(context, R.drawable.level104_light_0);
        light = Utils.getBitmapFromResource(context, R.drawable.level104_light_1);
        items.put(strDb1, new DrawableBean(context, drumX[0], 165, 20));
        items.get(strDb1).setImage(init);

        items.put(strDb2, new DrawableBean(context, drumX[1], 165, 20));
        items.get(strDb2).setImage(init);

        items.put(strDb3, new DrawableBean(context, drumX[2], 165, 20));
        items.get(strDb3).setImage(init);

        items.put(strDb4, new DrawableBean(context, drumX[3], 165, 20));
        items.get(strDb4).setImage(init);

        items.put(strDb5, new DrawableBean(context, drumX[4], 165, 20));
        items.get(strDb5).setImage(init);

        items.put(strDb6, new DrawableBean(context, drumX[5], 165, 20));
        items.get(strDb6).setImage(init);

        items.put(strDb7, new DrawableBean(context, drumX[6], 165, 20));
        items.get(strDb7).setImage(init);

        items.put(strDb8, new DrawableBean(context, drumX[7], 165, 20));
        items.get(strDb8).setImage(init);

        items.put(strDb9, new DrawableBean(context, drumX[8], 165, 20));
        items.get(strDb9).setImage(init);
    }

    public void initData() {
        handler = new Handler();
        listSelect = new ArrayList<long[]>();
    }

    /**
     * Runs on the dance thread, so redraws are requested with postInvalidate. It shows the moving
     * pose, records the beat start for the touch handler, holds the pose for sleepTime[2] (220 ms)
     * and then returns to the still pose.
     */
    public void oneStep(Thread thread) throws InterruptedException {

        if (items != null) {
            items.get(strDbStill).setVisiable(false);
            items.get(strDbMove).setVisiable(true);
            postInvalidate();

            correctTimeStart = System.currentTimeMillis();

            Thread.sleep(sleepTime[2]);

            // Checked again after the sleep because the map may have changed meanwhile; the try
            // guards the lookups.
            if (items != null) {
                try {
                    items.get(strDbStill).setVisiable(true);
                    items.get(strDbMove).setVisiable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                postInvalidate();
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            while (iter.hasNext()) {

                Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter
                        .next();

                DrawableBean val = entry.getValue();

                if (val == null || val.getImage() == null) {
                    continue;
                }

                String key = entry.getKey();

                if (val.visiable) {
                    // Once the door is opening, the door and the still alien are drawn through the
                    // door-frame clip, so the parts that have slid past its left edge are not
                    // shown.
                    if (isOpenDoor
                            && (key.equalsIgnoreCase(strDbDoor) || key
                            .equalsIgnoreCase(strDbStill))) {
                        canvas.save();
                        canvas.clipRect(doorRect.left, doorRect.top, doorRect.right,
                                doorRect.bottom);
                        canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                        canvas.restore();
                    } else {
                        canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float currentX = event.getX();
        float currentY = event.getY();
        int action = event.getAction();

        // While locked, for example during the door slide, every touch is swallowed.
        if (context.isLock) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                if (isOpenDoor && Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
                    context.playSound("victory");
                    super.victory();
                    break;
                } else if (!isOpenDoor
                        && Utils.isContainPoint(items.get(strDbDrum), currentX, currentY)) {
                    playMySound();

                    // When begin is false a tap only plays the drum sound; judging resumes at the
                    // next cycle.
                    if (begin) {
                        curTime = System.currentTimeMillis();
                        // Example: a beat starting at t=10000 accepts taps strictly between 10000
                        // and 10380; a tap at 10380 or later counts as a miss.
                        if (curTime > correctTimeStart && curTime < correctTimeStart + durationTime) {
                            // correct
                            long[] newS = {correctTimeStart, correctTimeStart + durationTime};

                            // A second tap in the same beat produces the same window as the last
                            // entry, which resets the run.
                            if (listSelect.size() != 0) {
                                long[] compare = listSelect.get(listSelect.size() - 1);
                                if (compare[0] == newS[0] && compare[1] == newS[1]) {
                                    opratorNotCorrect();
                                    break;
                                }
                            }

                            // Example: at count 3, a run holding 3 or 2 entries grows by one,
                            // while a run holding 1 entry is reset.
                            if (listSelect.size() == count
                                    || listSelect.size() == count - 1) {

                                listSelect.add(newS);
                                // Relights lamps 1 to n from the start; the keys strDb1 to strDb9
                                // follow lamp order.
                                for (int i = 1; i <= listSelect.size(); i++) {
                                    String index = "strDb" + i;
                                    items.get(index).setImage(light);
                                }
                                invalidate();

                                // Ninth lamp: stop the dance, lock input and start the door slide
                                // 100 ms later; runnableOpen lifts the lock when the slide ends.
                                if (listSelect.size() == 9) {
                                    isStopDance = true;
                                    listSelect.clear();
                                    isOpenDoor = true;
                                    context.isLock = true;
                                    handler.postDelayed(runnableOpen, 100);
                                }
                            } else {
                                opratorNotCorrect();
                                invalidate();
                            }
                            break;
                        } else {
                            // Tap outside the current beat's window.
                            opratorNotCorrect();
                        }
                    }
                }

                break;
        }

        return true;
    }

    /**
     * Total distance the door has slid so far, compared against doorWidth.
     */
    float moveWidth = 0;

    /**
     * Moves the door and the still alien left by Global.DOORMOVESTEP and reposts itself every
     * Global.THREADSLEEPTIME. The test is <=, so the slide can pass doorWidth by up to one step;
     * the pass after that only releases the lock.
     */
    Runnable runnableOpen = new Runnable() {

        @Override
        public void run() {
            if (items != null) {
                if (moveWidth <= doorWidth) {
                    items.get(strDbDoor).setX(items.get(strDbDoor).getX() - Global.DOORMOVESTEP);
                    items.get(strDbStill).setX(items.get(strDbStill).getX() - Global.DOORMOVESTEP);
                    invalidate();
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                    moveWidth += Global.DOORMOVESTEP;
                } else {
                    context.isLock = false;
                }
            }
        }
    };

    /**
     * Only lamps 1 to size are lit, so only those are reset. The list must be cleared after this
     * loop and not before, or no lamp would be reset.
     */
    public void opratorNotCorrect() {
        for (int i = 1; i <= listSelect.size(); i++) {
            String index = "strDb" + i;
            items.get(index).setImage(init);
        }

        invalidate();

        listSelect.clear();
        begin = false;
    }

    private int counter = 0;

    /**
     * Alternates between the two drum samples using the parity of a tap counter.
     */
    public void playMySound() {
        if (counter % 2 == 0) {
            context.playSound(soundName1);
        } else {
            context.playSound(soundName2);
        }
        counter++;
    }

    /**
     * Runs after some long gaps. If no lamp is lit by then, judging stops until the next cycle.
     * The first check follows beat 0, so a run can only begin with a tap on the first beat of a
     * cycle.
     */
    public void checkUserSelect() {
        if (listSelect != null && listSelect.size() == 0) {
            begin = false;
        }
    }

    /**
     * One cycle is a 500 ms lead-in, then nine 220 ms poses. The gaps after them are long, long,
     * short, short, long, short, long, short (500 or 170 ms), and the cycle ends with a 1000 ms
     * rest.
     */
    class ThreadFire extends Thread {

        public void run() {

            while (!isStopDance) {
                try {
                    sleep(500);

                    begin = true;
                    count = 0;
                    oneStep(this);
                    sleep(sleepTime[1]);
                    checkUserSelect();

                    count = 1;
                    oneStep(this);
                    sleep(sleepTime[1]);
                    checkUserSelect();

                    count = 2;
                    oneStep(this);
                    sleep(sleepTime[0]);

                    count = 3;
                    oneStep(this);
                    sleep(sleepTime[0]);

                    count = 4;
                    oneStep(this);
                    sleep(sleepTime[1]);
                    checkUserSelect();

                    count = 5;
                    oneStep(this);
                    sleep(sleepTime[0]);

                    count = 6;
                    oneStep(this);
                    sleep(sleepTime[1]);
                    checkUserSelect();

                    count = 7;
                    oneStep(this);
                    sleep(sleepTime[0]);

                    count = 8;
                    oneStep(this);

                    sleep(1000);
                    count = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
