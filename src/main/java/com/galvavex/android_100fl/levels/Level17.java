/*
 * Runs a tilt-controlled level: the accelerometer listener turns tilt into a signed speed in
 * sensor_x, and a background loop started by start() moves the ball by that speed every 30 ms,
 * lights whichever wall button the ball touches and advances a step counter. Two right touches,
 * then three left touches, then two more right touches call openTheDoor; any out-of-order touch
 * resets to step 1. openTheDoor adds the next arrow and posts the door animation to the handler.
 * When the doors have slid far enough, isVictory is set, and only then does releasing a touch on
 * the arrow finish the level. destroy() stops both the sensor listener and the ball loop.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

/**
 * 第十七关<br>
 * 倾斜手机控制小球按顺序撞击左右两边的按钮
 * 
 */
public class Level17 extends LevelView {
    //背景，球，右，左按钮，门，箭头
     public static final String bg = "bg", ball = "ball", buttonRight = "buttonRight",
            buttonLeft = "buttonLeft", door = "door", arrow_next = "arrow_next";
     private boolean isVictory = false;
     float sensor_x;
     private SensorManager mSensorManager = null;
     private Sensor mSensor = null;
     boolean isMoving = false;
     volatile boolean isRunning = true;
     /**
      * Progress through the button sequence: 1 counts right touches, 2 counts left touches, 3
      * counts the final right touches, and openTheDoor sets 4. It starts at 0, and the first touch
      * on either button turns it into 1 without counting that touch.
      */
     int step = 0;
     int pushDownTag = 0;
     /**
      * Touches counted in the current step; set back to 0 on every step change or restart.
      */
     int count = 0;
     /**
      * Stays set while the ball rests on a button, so one contact is counted once; it is cleared
      * as soon as the ball leaves that button.
      */
     boolean countTagLeft = false;
     boolean countTagRight = false;
     /**
      * Picks the axis by screen rotation: values[1] when Global.SCREENRATATION is non-zero,
      * values[0] otherwise, scaled by 1.5 and zoomRateRes. While the view is locked or items is
      * null, the old sensor_x is kept, so the ball keeps its last speed.
      */
     SensorEventListener lsn = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if (!context.isLock && (items != null)) {
                if (Global.SCREENRATATION != 0) {
                    sensor_x = event.values[1] * 1.5f * Global.zoomRateRes;
                } else {
                    sensor_x = event.values[0] * 1.5f * Global.zoomRateRes;
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    int moveWidth = 0;
    int doorWidth;
    Handler handler = new Handler();
    /**
     * Re-posts itself every THREADSLEEPTIME ms, sliding each door half outward by DOORMOVESTEP
     * while moveWidth is at most doorWidth; the next run after that sets isVictory and stops.
     * Example: doorWidth 110 with a step of 10 gives 12 moving runs (moveWidth 0 to 110), and the
     * 13th run sets isVictory.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (items != null) {
                if (moveWidth <= doorWidth) {
                    items.get("door_left").setX(
                            items.get("door_left").getX() - Global.DOORMOVESTEP);
                    items.get("door_right").setX(
                            items.get("door_right").getX() + Global.DOORMOVESTEP);
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                    moveWidth += Global.DOORMOVESTEP;
                } else {
                    isVictory = true;
                }
                postInvalidate();
            }
        }
    };
    /**
     * Runs on its own thread from start() and ends when destroy() clears isRunning or items
     * becomes null. The two limits below are computed once, when this runnable is created, from
     * the Global.zoomRate of that moment.
     */
    Runnable runnable_ball = new Runnable() {
        private int screenLeft = (int) (-25 * Global.zoomRate), // 屏幕左边的极限位置
                screenRight = (int) (425 * Global.zoomRate); // 屏幕右边的极限位置

        public void run() {
            while (isRunning && items != null) {
                DrawableBean _stone = items.get(ball);
                if (sensor_x > 0) {// 手机向左倾斜，球向左移动
                    // The limit is checked before moving, so the ball can pass it by up to one
                    // step of sensor_x.
                    if (_stone.getX() >= screenLeft) {
                        _stone.setX(_stone.getX() - sensor_x);
                    }
                } else if (sensor_x < 0) {
                    if (_stone.getX() <= screenRight) {
                        _stone.setX(_stone.getX() + Math.abs(sensor_x));
                    }
                }
                // 如果球移动到最右边则与右按钮碰撞，否则右按钮变为未按下状态
                if (_stone.getX() >= screenRight - 20 * Global.zoomRate) {
                    items.get(buttonRight).setImage(
                            btn_right.getImage());
                    // Counting stops once the doors have finished opening, but the button images
                    // still follow the ball.
                    if (!isVictory) {
                        // Right touches count only in step 1, where two move on to step 2, and in
                        // step 3, where two open the door. A new right touch in any other step,
                        // such as step 2, restarts at step 1 with count 0, and that touch itself
                        // is not counted.
                        if (step == 1 && !countTagRight) {
                            count++;
                            countTagRight = true;// 每次接触只计数一次
                            if (count == 2) {
                                count = 0;
                                step = 2;
                            }
                        } else if (step == 3 && !countTagRight) {
                            count++;
                            countTagRight = true;
                            if (count == 2) {
                                // count is left at 2 here; openTheDoor resets it and sets step 4,
                                // so later right touches take the restart branch.
                                openTheDoor();
                            }
                        } else {
                            if (!countTagRight) {
                                count = 0;
                                step = 1;
                            }

                            // Set even when no restart happened, so a ball held against the button
                            // triggers nothing more until it leaves.
                            countTagRight = true;
                        }
                    }
                } else {
                    items.get(buttonRight).setImage(
                            btn_right_off.getImage());
                    // Leaving the button re-arms counting for the next contact.
                    countTagRight = false;
                }
                // 如果碰到左边则左按钮为按下状态，否则为未按下状态
                if (_stone.getX() <= 5) {
                    // The left threshold is a fixed x of 5 or less, while the right one scales
                    // with zoomRate.
                    items.get(buttonLeft).setImage(
                            btn_left.getImage());
                    if (!isVictory) {
                        // Three separate left contacts in step 2 move on to step 3; a left contact
                        // in any other step restarts at step 1 uncounted. Example from step 1: R,
                        // R, L, L, L, R, R opens the door, while R then L resets after the first
                        // right.
                        if (step == 2 && !countTagLeft) {
                            count++;
                            countTagLeft = true;// 每次接触只计数一次

                            if (count == 3) {
                                count = 0;
                                step = 3;
                            }
                        } else {
                            if (!countTagLeft) {
                                count = 0;
                                step = 1;
                            }
                            countTagLeft = true;
                        }
                    }
                } else {
                    items.get(buttonLeft).setImage(
                            btn_left_off.getImage());
                    countTagLeft = false;
                }
                // Called from the ball thread, hence postInvalidate rather than invalidate.
                postInvalidate();
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private DrawableBean btn_left, btn_right, btn_left_off, btn_right_off;

    /**
     * The buttons in items are two separate beans whose images are swapped with the on and off
     * beans' images; the four on and off beans are never put in items themselves.
     */
    public Level17(Main context) {
        super(context);
        items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level017_bg_hd,
                0));
        items.put(ball, new DrawableBean(context, 220, 588,
                R.drawable.level017_ball_hd, 21));
        btn_left = new DrawableBean(context, -10, 610,
                R.drawable.level017_button_on_left_hd, 20);
        btn_left_off = new DrawableBean(context, -10, 610,
                R.drawable.level017_button_off_left_hd, 20);
        btn_right = new DrawableBean(context, 579, 610,
                R.drawable.level017_button_on_hd, 20);
        btn_right_off = new DrawableBean(context, 579, 610,
                R.drawable.level017_button_off_hd, 20);
        DrawableBean _btn_left = new DrawableBean(context, -10f, 610, 20);
        _btn_left.setImage(btn_left_off.getImage());
        DrawableBean _btn_right = new DrawableBean(context, 579f, 610, 20);
        _btn_right.setImage(btn_right_off.getImage());
        items.put(buttonRight, _btn_right);
        items.put(buttonLeft, _btn_left);
        DrawableBean doorLeft = new DrawableBean(context, 127, 218,
                R.drawable.level017_door_left_hd, 10);
        items.put("door_left", doorLeft);
        doorRect_left = new Rect();
        doorRect_left.left = (int) doorLeft.getX();
        doorRect_left.top = (int) doorLeft.getY();
        doorRect_left.right = (int) doorLeft.getX()
                + doorLeft.getImage().getWidth();
        doorRect_left.bottom = (int) doorLeft.getY()
                + doorLeft.getImage().getHeight();

        DrawableBean doorRight = new DrawableBean(context, 320, 218,
                R.drawable.level017_door_right_hd, 10);
        items.put("door_right", doorRight);
        doorRect_right = new Rect();
        doorRect_right.left = (int) doorRight.getX();
        doorRect_right.top = (int) doorRight.getY();
        doorRect_right.right = (int) doorRight.getX()
                + doorRight.getImage().getWidth();
        doorRect_right.bottom = (int) doorRight.getY()
                + doorRight.getImage().getHeight();
        // The doors travel 10 past the right half's width before isVictory is set.
        doorWidth = doorRight.getImage().getWidth() + 10;
        items = Utils.mapSort(items);
        // 加速度传感器
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Tilt is tracked from construction on; destroy() unregisters the listener.
        mSensorManager.registerListener(lsn, mSensor,
                SensorManager.SENSOR_DELAY_GAME);

        // rectLeft also serves as the lock shared by openTheDoor and onDraw.
        rectRight = new Rect();
        rectRight.left = 444;
        rectRight.top = 489;
        rectRight.right = 484;
        rectRight.bottom = 520;
        rectLeft = new Rect();
        rectLeft.left = 0;
        rectLeft.top = 489;
        rectLeft.right = 40;
        rectLeft.bottom = 520;
    }
    
    private Rect rectRight, rectLeft;

    /**
     * Called from the ball thread. The items.put runs under the rectLeft lock that onDraw also
     * holds, so no frame is drawn while the arrow is being inserted. The door animation is posted
     * to handler, so it runs on the Looper of the thread that created this view.
     */
    public void openTheDoor() {
        this.setOpen(true);
        synchronized (rectLeft) {
            items.put(arrow_next, new DrawableBean(context, 283, 345,
                    R.drawable.level001_button_next_hd, 9));
        }
        count = 0;
        step = 4;
        handler.post(runnable);
    }

    /**
     * Only a release over the arrow matters, and only once isVictory is set; down and move are
     * consumed, and every event returns true.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (!context.isLock) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (Utils.isContainPoint(items.get(arrow_next), event.getX(),
                        event.getY())) {
                    if (isVictory) {
                        context.playSound("victory");
                        super.victory();
                    }
                }
            }
        }
        return true;
    }

    protected void onDraw(Canvas canvas) {
        synchronized (rectLeft) {
            super.onDraw(canvas);
        }
    }

    /**
     * Each call starts a new ball thread.
     */
    public void start() {
        // 增加道具项
        super.addProperty("level013_toolbar_hammer_hd");
        super.addProperty("level016_toolbar_screwdriver_hd");
        super.addProperty("level016_toolbar_board_hd");
        
        new Thread(runnable_ball).start();
    }

    public void destroy() {
        super.removeProperty("level013_toolbar_hammer_hd");
        super.removeProperty("level016_toolbar_screwdriver_hd");
        super.removeProperty("level016_toolbar_board_hd");

        mSensorManager.unregisterListener(lsn);
        // volatile, so the ball thread sees the change and leaves its loop after its current pass.
        isRunning = false;
    }
}
