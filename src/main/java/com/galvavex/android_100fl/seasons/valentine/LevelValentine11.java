/*
 * A reaction-tap level: tapping the floor button lights a random door lamp, and each tap on the
 * lit lamp lights another unused one, until all six have been tapped in turn. A background thread
 * started by start() resets the lamps and the round when more than a second passes after a lamp
 * lights. The touch handler and that reset take the same lock, so they cannot interleave. After
 * the sixth tap, openTheDoor plays an eight-frame light animation on the Handler and nudges the
 * hearts and lamps inward. The last frame sets isVictory, and the thread then raises the door,
 * hearts and lamps out of the frame before the next arrow can end the level.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.FrameAnimation;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelValentine11 extends LevelView {

    private static final String arrow_next = "arrow_next";
    private static final String str_door = "door";
    private static final String PATH = "valentine/level_s011/";

    private final String str_heart_left = "heart_left";
    private final String str_heart_right = "heart_right";
    private final String str_btnFloor = "btnFloor";
    private final String sound = "sf07c_level_25";

    private boolean isVictory = false;// 是否通关
    private boolean isOpen = false;
    /**
     * Time the current lamp lit, or -1 when none is lit; the background thread compares it with
     * the clock.
     */
    private long lightTime = -1;
    /**
     * Index into btns of the lamp to tap, or -1 after a reset.
     */
    private int currentBtn = -1;
    /**
     * Keeps the background thread looping; it is cleared by destroy or when the door has fully
     * risen, and the next arrow only works once it is false.
     */
    private boolean isRunning;
    private boolean isLight = false;//是否开始点亮灯泡
    private boolean isLightFinish = false;//是否点亮结束

    private List<DrawableBean> btns;
    private DrawableBean lightBtn;// 点亮的灯
    private DrawableBean normalBtn;// 正常的灯
    /**
     * Indices of lamps already lit this round; getRandom never returns one twice, and a size of 6
     * marks the last lamp.
     */
    private List<Integer> clickBtn = new ArrayList<Integer>();
    private DrawableBean heart_left;
    private DrawableBean heart_right;
    private Rect doorRect;

    public LevelValentine11(Main context) {
        super(context);

        items.put(arrow_next,
                new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 10));
        items.put("bg", new DrawableBean(context, 0, 0, PATH + "level_s011_bg.jpg", 00));
        items.put(str_door, new DrawableBean(context, 161, 231, PATH + "level_s011_door.png", 20));
        heart_left = new DrawableBean(context, 161, 270, PATH + "level_s011_heart_l.png", 21);
        items.put(str_heart_left, heart_left);
        heart_right = new DrawableBean(context, 290, 330, PATH + "level_s011_heart_r.png", 21);
        items.put(str_heart_right, heart_right);
        items.put(str_btnFloor, new DrawableBean(context, 486, 601, PATH + "level_s011_btn_floor.png", 20));
        items.put("front", new DrawableBean(context, 123, 193, PATH + "level_s011_door_front.png", 25));

        // normalBtn and lightBtn serve only as image sources and are not in items.
        normalBtn = new DrawableBean(context, 219, 310, PATH + "level_s011_btn_door.png", 40);
        lightBtn = new DrawableBean(context, 0, 0, PATH + "level_s011_btn_door_1.png", 40);

        // The six lamps share the normal image; their order in btns gives the indices used by
        // getRandom, currentBtn and the inward nudge in playAnim.
        btns = new ArrayList<DrawableBean>();
        DrawableBean db1 = new DrawableBean(context, 219f, 310, 40);
        db1.setImage(normalBtn.getImage());
        btns.add(db1);
        items.put("btn1", db1);
        DrawableBean db2 = new DrawableBean(context, 198f, 358, 40);
        db2.setImage(db1.getImage());
        btns.add(db2);
        items.put("btn2", db2);
        DrawableBean db3 = new DrawableBean(context, 223f, 418, 40);
        db3.setImage(db1.getImage());
        btns.add(db3);
        items.put("btn3", db3);
        DrawableBean db4 = new DrawableBean(context, 306f, 445, 40);
        db4.setImage(db1.getImage());
        btns.add(db4);
        items.put("btn4", db4);
        DrawableBean db5 = new DrawableBean(context, 357f, 404, 40);
        db5.setImage(db1.getImage());
        btns.add(db5);
        items.put("btn5", db5);
        DrawableBean db6 = new DrawableBean(context, 370f, 352, 40);
        db6.setImage(db1.getImage());
        btns.add(db6);
        items.put("btn6", db6);

        items = Utils.mapSort(items);

        // Computed from the door's starting position: left is 3 px in from the door's x, right at
        // x plus width, top 3 px above, bottom at the door's lower edge.
        doorRect = new Rect();
        doorRect.left = (int) items.get(str_door).getX() + 3;
        doorRect.top = (int) items.get(str_door).getY() - 3;
        doorRect.right = doorRect.left + items.get(str_door).getImage().getWidth() - 3;
        doorRect.bottom = (int) (items.get(str_door).getY() + items.get(str_door).getImage().getHeight());

        context.loadSound(sound);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items == null) {
            return;
        }

        String key;
        DrawableBean val;
        for (Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
                .iterator(); iter.hasNext(); ) {
            Map.Entry<String, DrawableBean> entry = iter.next();
            val = entry.getValue();
            if (val == null || val.getImage() == null) {
                continue;
            }

            key = (String) entry.getKey();
            // Hearts are positioned by their matrix, which the inward nudge and the rising door
            // translate, so they are drawn with it rather than with x and y.
            if (key.equals(str_heart_right) || key.equals(str_heart_left)) {
                canvas.save();
                canvas.clipRect(doorRect);
                canvas.drawBitmap(val.getImage(), val.getMatrix(), paint);
                canvas.restore();
            } else if ("btnFloor".equals(key) || "bg".equals(key)
                    || "front".equals(key)) {
                canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
            } else {
                canvas.save();
                canvas.clipRect(doorRect);
                canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                canvas.restore();
            }
        }
        // The light animation frame is painted last, on top, until its final frame sets isVictory.
        if (animBean != null && !isVictory) {
            canvas.drawBitmap(animBean.getImage(), animBean.getX(), animBean.getY(), paint);
        }
    }

    /**
     * Lights a new lamp without unlighting earlier ones, so lit lamps build up during a round, and
     * restarts the one-second window.
     */
    private void onLight() {
        currentBtn = getRandom();
        DrawableBean db = btns.get(currentBtn);
        db.setImage(lightBtn.getImage());
        lightTime = System.currentTimeMillis();
    }

    /**
     * 复位灯
     */
    private synchronized void resetBtn() {
        // Synchronized on the level, the same lock the touch handler takes, so a timeout cannot
        // clear the round between reading currentBtn and lighting the next lamp.
        currentBtn = -1;
        lightTime = -1;
        isLight = false;
        clickBtn.clear();
        for (DrawableBean db : btns) {
            db.setImage(normalBtn.getImage());
        }
    }

    private int getRandom() {
        // Picks 0 to 5, retries by recursion while the pick is already in clickBtn, then records
        // it; it is only reached while fewer than six indices are used.
        int n = (int) (Math.random() * 6);
        if (clickBtn.contains(n)) {
            n = getRandom();
        } else {
            clickBtn.add(n);
        }
        return n;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items == null) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // After the finish, only the next arrow responds, only once (isOpen), and only
                // after the door thread has stopped.
                if (isVictory || isLightFinish) {
                    if (!isOpen && !isRunning) {
                        if (Utils.isContainPoint(items.get(arrow_next),
                                event.getX(), event.getY())) {
                            isOpen = true;
                            context.playSound("victory");
                            super.victory();
                        }
                    }
                }else synchronized (this) {
                    // The floor button starts a round only when no lamp is lit.
                    if(!isLight){
                        boolean isLight1 = Utils.isContainPoint(items.get(str_btnFloor), event
                                .getX(), event.getY());
                        if(isLight1){
                            isLight = true;
                            onLight();
                        }
                    }else{
                        // currentBtn is valid here because isLight is set only together with
                        // onLight and cleared only together with currentBtn in resetBtn, both
                        // under this lock.
                        DrawableBean db = btns.get(currentBtn);
                        boolean isLight1 = Utils.isContainPoint(db, event
                                .getX(), event.getY());
                        if(isLight1){
                            context.playSound(sound);
                            // Six used indices mean this tap was on the sixth lamp: after the
                            // floor tap and five correct taps clickBtn holds six, and the next
                            // correct tap opens the door.
                            if(clickBtn.size() == 6){
                                isLightFinish = true;
                                openTheDoor();
                                return false;
                            }
                            onLight();
                        }
                    }
                }
            break;
        }
        return false;
    }

    @Override
    public void start() {
        // The thread runs until destroy, until the door has fully risen, or until it sees
        // context.isLock set, which also ends its loop.
        isRunning = true;
        new Thread(runnable).start();
    }

    @Override
    public void destroy() {
        isRunning = false;
        context.removeSound(sound);
    }

    Runnable runnable = new Runnable() {
        // How far the door has risen so far.
        int moveWidth;

        @Override
        public void run() {
            while (isRunning && items != null && !context.isLock) {
                if (!isVictory) {
                    synchronized (LevelValentine11.this) {
                        // With lightTime -1 this is always true, so the idle state is reset on
                        // every pass; once a lamp lights, the round resets unless the next lamp
                        // lights within 1000 ms.
                        if (System.currentTimeMillis() - lightTime > 1000) {
                            resetBtn();
                        }
                    }
                } else {
                    // After the animation, each pass raises the hearts (through their matrix), the
                    // door and the lamps by DOORMOVESTEP.
                    heart_left.getMatrix().postTranslate(0, -Global.DOORMOVESTEP);
                    heart_right.getMatrix().postTranslate(0, -Global.DOORMOVESTEP);
                    moveWidth += Global.DOORMOVESTEP;
                    if (items != null) {
                        items.get(str_door).setY(items.get(str_door).getY() - Global.DOORMOVESTEP);
                        for (DrawableBean db : btns) {
                            db.setY(db.getY() - Global.DOORMOVESTEP);
                        }
                    }
                    // Stops once the rise exceeds doorRect's height; clearing isRunning both ends
                    // the loop and enables the next arrow.
                    if (moveWidth > doorRect.bottom - doorRect.top) {
                        isRunning = false;
                    }
                }
                postInvalidate();
                try {
                    Thread.sleep(Global.THREADSLEEPTIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    Handler handler = new Handler();
    Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            // Index 7 is the last of the eight frames; reaching it sets isVictory, which hands
            // control to the background thread and stops the frame from being drawn.
            animBean = anim.play();
            if (anim.getIndex() == 7) {
                postInvalidate();
                isVictory = true;
            } else {
                // Frames stop advancing if input gets locked.
                if (!context.isLock) {
                    handler.postDelayed(this, 200);
                }
            }
            postInvalidate();
        }
    };

    private FrameAnimation anim;
    private DrawableBean animBean;

    /**
     * Builds eight frames, light/01.png to light/08.png, at one position and plays them at 200 ms
     * per frame.
     */
    private void playAnim() {
        DrawableBean[] sps = new DrawableBean[8];
        for (int i = 0; i < 8; i++) {
            sps[i] = new DrawableBean(context, 258, 305, PATH + "light/0" + (i + 1) + ".png", 40);
        }
        anim = new FrameAnimation(sps);
        handler.postDelayed(frameRunnable, 200);

        // 门上的爱心和灯向中间靠拢
        handler.postDelayed(new Runnable() {
            // Steps taken so far; the nudge runs while this is below 4 * Global.zoomRate, giving
            // four 1-pixel steps at zoom 1 and six at zoom 1.5.
            private int movieRange = 0;

            @Override
            public void run() {
                if (!context.isLock && movieRange < 4 * Global.zoomRate) {
                    // 移动爱心
                    heart_left.getMatrix().postTranslate(1, 0);
                    heart_right.getMatrix().postTranslate(-1, 0);

                    //移动灯
                    for (int i = 0; i < btns.size(); i++) {
                        // Lamps 0 to 2 shift right and 3 to 5 shift left, toward the middle, as
                        // the hearts do.
                        if (i <= 2) {
                            btns.get(i).setX(btns.get(i).getX() + 1);
                        } else {
                            btns.get(i).setX(btns.get(i).getX() - 1);
                        }
                    }
                    movieRange += 1;
                    handler.postDelayed(this, 100);
                }
                postInvalidate();
            }

        }, 100);
    }

    @Override
    public void openTheDoor() {
        // Called after the sixth correct tap; the door itself rises only when the animation's last
        // frame sets isVictory.
        setOpen(true);
        playAnim();
    }
}
