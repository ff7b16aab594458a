/*
 * Runs a puzzle level where the player tilts the device to roll a ball, picks it up, places it on
 * the launcher, then sprays water to float it up and slide the doors apart. The constructor builds
 * the drawable map, the touch rectangles and the accelerometer listener. start() launches the ball
 * thread, which moves the loose ball by tilt and later lifts the placed ball. A touch starts the
 * rain thread, whose rising waterRect floats the loose ball and lets the placed ball climb.
 * Volatile flags are shared by the touch handler, both worker threads and the door handler, and
 * destroy() clears isRunning so both loops stop.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.FrameAnimation;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level65 extends LevelView {
    public static final String str_bg = "bg";// 背景图
    public static final String str_button = "button";// 圆按钮
    public static final String str_bar = "bar";// 发射器
    public static final String str_ball = "ball";// 球
    public static final String str_ball_bar = "ball_bar";// 球 在bar上面的
    public static final String str_spray = "spray";// 喷水
    public static final String str_arrow_next = "arrow_next";// 通过按钮
    public static final String str_sound_spray = "e_spray";
    public static final String str_pre_ball = "level065_ball";

    private Paint paint;
    private Paint waterPaint;// 水的画笔

    private float sensor_x;

    /**
     * These flags are read and written from the UI touch handler and from the two worker threads,
     * so volatile makes each write visible across threads.
     */
    private volatile boolean isVictory = false;
    private volatile boolean rainning = false;
    private volatile boolean isRunning = true;
    /**
     * Set once the water surface reaches the top of the screen; it ends the rain loop and hides
     * the spray frame, while the water overlay stays drawn.
     */
    private volatile boolean getToTop = false;
    /**
     * True once the ball is placed in setupRect; from then on runnable_ball stops tilting the
     * loose ball and lifts str_ball_bar instead.
     */
    private volatile boolean setBall = false;
    /**
     * Set by openTheDoor so the lifting branch in runnable_ball is skipped afterwards and the door
     * opens only once.
     */
    private volatile boolean matchBall = false;

    /**
     * Distance each door slides before victory: the right door image width plus 10.
     */
    private int doorWidth;
    private DrawableBean[] animImages;
    private FrameAnimation anim_spray;

    private SensorManager mSensorManager = null;
    private Sensor mSensor = null;

    private Rect sprayerRect;
    private Rect waterRect;
    private Rect setupRect;

    /**
     * Id of the looping spray sound; reset to 0 once the water reaches the top.
     */
    private int palySoundId;

    /**
     * Loads the spray sound, builds every item and rect, and registers the accelerometer at game
     * rate; the listener stays registered until destroy().
     */
    public Level65(Main mainInstance) {
        super(mainInstance);
        context.loadSound(str_sound_spray);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        this.waterPaint = new Paint();
        // Translucent blue (alpha 100 of 255) so the scene stays visible under the water overlay.
        this.waterPaint.setARGB(100, 2, 119, 192);
        this.items.put(str_arrow_next, new DrawableBean(context, 283, 345,
                R.drawable.level001_button_next_hd, 9));// 通过按钮
        this.items.put(str_bg, new DrawableBean(context, 0, 0,
                R.drawable.level065_bg, 0));// 背景图
        this.items.put(str_bar, new DrawableBean(context, 537, 123,
                R.drawable.level065_bar_bg, 40));// 发射器
        this.items.put(str_button, new DrawableBean(context, 558, 136,
                R.drawable.level065_button_0, 30));// 圆按钮
        this.items.put(str_ball, new DrawableBean(context, 189, 602,
                R.drawable.level065_ball, 30));// 球
        DrawableBean bean1 = new DrawableBean(context, 126, 218,
                R.drawable.level065_door_l, 10);// 门左边
        this.items.put("door_left", bean1); // 门左边
        // onDraw clips both doors to the span from this rect's left edge to the right door's right
        // edge, so doors sliding outward vanish outside the frame.
        this.doorRect_left = new Rect();
        this.doorRect_left.left = (int) bean1.getX();
        this.doorRect_left.top = (int) bean1.getY();
        this.doorRect_left.right = (int) bean1.getX()
                + bean1.getImage().getWidth();
        this.doorRect_left.bottom = (int) bean1.getY()
                + bean1.getImage().getHeight();
        DrawableBean bean2 = new DrawableBean(context, 319, 218,
                R.drawable.level065_door_r, 10);// 门右边
        this.items.put("door_right", bean2); // 门右边
        this.doorRect_right = new Rect();
        this.doorRect_right.left = (int) bean2.getX();
        this.doorRect_right.top = (int) bean2.getY();
        this.doorRect_right.right = (int) bean2.getX()
                + bean2.getImage().getWidth();
        this.doorRect_right.bottom = (int) bean2.getY()
                + bean2.getImage().getHeight();
        this.doorWidth = bean2.getImage().getWidth() + 10;
        // Frames cycled by anim_spray; each rain tick copies the current frame's image into the
        // str_spray item.
        animImages = new DrawableBean[] {
                new DrawableBean(context, 0, 0, R.drawable.spray_1, 50),
                new DrawableBean(context, 0, 0, R.drawable.spray_3, 50),
                new DrawableBean(context, 0, 0, R.drawable.spray_4, 50),
                new DrawableBean(context, 0, 0, R.drawable.spray_7, 50) };
        this.items.put(str_spray, new DrawableBean(context, 0, 0, R.drawable.spray_1, 50));// 喷水
        anim_spray = new FrameAnimation(animImages);
        // onDraw paints in the map's iteration order, so the map goes through Utils.mapSort after
        // entries are added.
        this.items = Utils.mapSort(this.items);

        this.sprayerRect = new Rect();
        // Touch areas are given in base coordinates and scaled by Global.zoomRate; a tap here with
        // the torch property selected starts the rain.
        this.sprayerRect.left = (int) (200 * Global.zoomRate);
        this.sprayerRect.top = (int) (22 * Global.zoomRate);
        this.sprayerRect.right = (int) (278 * Global.zoomRate);
        this.sprayerRect.bottom = (int) (77 * Global.zoomRate);
        // Water starts as a zero-height rect on the bottom edge (top equals bottom equals
        // screenHeight); the rain thread raises top by 8 pixels per tick.
        this.waterRect = new Rect();
        this.waterRect.left = 0;
        this.waterRect.top = context.screenHeight;
        this.waterRect.right = context.screenWidth;
        this.waterRect.bottom = context.screenHeight;
        this.setupRect = new Rect();
        // Spot where the picked-up ball, selected as str_pre_ball, must be dropped to place it on
        // the launcher.
        this.setupRect.left = (int) (417 * Global.zoomRate);
        this.setupRect.top = (int) (400 * Global.zoomRate);
        this.setupRect.right = (int) (460 * Global.zoomRate);
        this.setupRect.bottom = (int) (450 * Global.zoomRate);

        this.mSensorManager = (SensorManager) context
                .getSystemService(android.content.Context.SENSOR_SERVICE);
        this.mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.mSensorManager.registerListener(listener, mSensor,
                SensorManager.SENSOR_DELAY_GAME);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the level is locked, touches are consumed without changing any state.
        if (this.context.isLock) {
            this.invalidate();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isVictory) {
                String thisPro = getProperty();
                // The rainning check lets the rain start only once, so a second tap cannot start a
                // second thread or a second looping sound.
                if (!this.rainning && "level059_toolbar_torch".equals(thisPro)
                        && sprayerRect.contains((int) event.getX(), (int) event.getY())) {
                    this.rainning = true;
                    palySoundId = context.playSoundLoop(str_sound_spray);
                    new Thread(runnable_rain).start();
                } else if (!this.setBall && str_pre_ball.equals(thisPro)
                        && setupRect.contains((int) event.getX(), (int) event.getY())) {
                    // 放bar上
                    this.items.put(str_ball_bar, new DrawableBean(context, 540, 523, R.drawable.level065_ball, 35));
                    this.items = Utils.mapSort(this.items);
                    // From here runnable_ball leaves the loose ball alone and starts lifting
                    // str_ball_bar.
                    this.setBall = true;
                }
            }
            // Checked after the placement branch: touching the loose ball removes it from the
            // scene and adds it as the property str_pre_ball.
            if (!isVictory
                    && Utils.isContainPoint(items.get(str_ball), event.getX(),
                    event.getY())) {
                this.items.remove(str_ball);
                addProperty(str_pre_ball);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The next-level arrow only responds after the door animation has set isVictory.
            if (isVictory) {
                if (Utils.isContainPoint(items.get(str_arrow_next),
                        event.getX(), event.getY())) {
                    context.playSound("victory");
                    super.victory();
                }
            }
        }
        this.invalidate();
        return true;
    }

    @Override
    public void openTheDoor() {
        // Called from runnable_ball's worker thread; the door movement is posted to handler, which
        // runs it on the looper of the thread that created the view.
        this.setOpen(true);
        this.matchBall = true;
        this.items.get(str_button)
                .setImage(R.drawable.level065_button_1);
        handler.postDelayed(runnable, Global.THREADSLEEPTIME);
    }

    /**
     * Distance each door has moved so far; grows by Global.DOORMOVESTEP per tick.
     */
    int moveWidth = 0;

    Handler handler = new Handler();

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 门向两边打开
            if (items != null) {
                // Steps continue while moveWidth <= doorWidth, so the last step can overshoot:
                // with doorWidth 110 and step 10 the doors move 12 times (at 0 through 110) and
                // isVictory is set on the following tick.
                if (moveWidth <= doorWidth) {
                    items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
                    items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                    moveWidth += Global.DOORMOVESTEP;
                } else {
                    isVictory = true;
                }
                postInvalidate();
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // 从map中取出绘图信息，进行界面绘制
        if (this.items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (val != null && val.getImage() != null) {
                    String key = entry.getKey();
                    // The spray frame shows only while rain is falling, between the torch tap and
                    // the water reaching the top.
                    if (key.equals(str_spray)) {
                        if (this.rainning && !this.getToTop) {
                            canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), this.paint);
                        }
                    } else if (!key.equalsIgnoreCase("door_left")
                            && !key.equalsIgnoreCase("door_right")) {
                        canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), this.paint);
                    } else {
                        canvas.save();
                        canvas.clipRect(doorRect_left.left, doorRect_left.top, doorRect_right.right, doorRect_right.bottom);
                        canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), this.paint);
                        canvas.restore();
                    }
                }
            }
        }
        // Drawn after every item, so it tints the whole scene below the surface; it stays on
        // screen after the rain stops because rainning is never cleared.
        if (this.rainning) {
            canvas.drawRect(this.waterRect, this.waterPaint);
        }
    }

    @Override
    public void start() {
        // The torch property is what enables the spray tap; the ball thread starts here rather
        // than in the constructor.
        this.addProperty("level045_knife_toolbar_hd");
        this.addProperty("level059_toolbar_torch");
        new Thread(this.runnable_ball).start();
    }

    @Override
    public void destroy() {
        this.removeProperty("level045_knife_toolbar_hd");
        this.removeProperty("level059_toolbar_torch");
        this.mSensorManager.unregisterListener(listener);
        this.context.stopSound(this.palySoundId);
        this.context.removeSound(str_sound_spray);
        // Both worker loops test this flag and exit at their next check.
        isRunning = false;
        for (DrawableBean d : this.animImages) {
            d.recycle();
        }
        this.animImages = null;
        this.removeProperty(str_pre_ball);
    }

    Runnable runnable_rain = new Runnable() {

        @Override
        public void run() {
            // 开始下雨
            while (Level65.this.isRunning) {
                // Stops once the surface has reached the top; destroy() can also end the loop
                // through isRunning.
                if (Level65.this.getToTop) {
                    break;
                }
                if (Level65.this.items != null) {
                    // Each 60 ms tick raises the surface 8 px; on a 720 px tall screen that is 90
                    // ticks, about 5.4 s, to reach 0.
                    Level65.this.waterRect.top -= 8;
                    // 球跟着水跑得时候
                    DrawableBean bean = items.get(str_ball);
                    // A loose ball whose centre is below the surface is moved so its centre sits
                    // on the surface, making it float up with the water.
                    if (bean != null
                            && Level65.this.waterRect.top <= (bean.getY() + bean
                            .getImage().getHeight() / 2)) {
                        bean.setY(Level65.this.waterRect.top - bean.getImage().getHeight() / 2);
                    }
                    Level65.this.items.get(str_spray).setImage(anim_spray.play().getImage());
                    // Reaching the top stops the looping sound and clears its id, so destroy()
                    // later passes 0 to stopSound.
                    if (Level65.this.waterRect.top <= 0) {
                        getToTop = true;
                        context.stopSound(palySoundId);
                        palySoundId = 0;
                    }
                    Level65.this.postInvalidate();
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }

    };

    Runnable runnable_ball = new Runnable() {

        @Override
        public void run() {
            // Ticks every 60 ms until destroy() clears isRunning or items is null.
            while (Level65.this.isRunning) {
                if (Level65.this.items != null) {
                    if (!setBall) {
                        DrawableBean bean = items.get(str_ball);
                        if (bean != null) {
                            // The ball moves by minus sensor_x each tick: a values[0] reading of
                            // 1.5 gives sensor_x 3 and moves the ball 3 px left.
                            float newX = bean.getX() - sensor_x;
                            // Clamped so at most half the ball's width can leave either screen
                            // edge.
                            if (newX >= context.screenWidth
                                    - bean.getImage().getWidth() / 2) {
                                newX = context.screenWidth
                                        - bean.getImage().getWidth() / 2;
                            }
                            if (newX <= -bean.getImage().getWidth() / 2) {
                                newX = -bean.getImage().getWidth() / 2;
                            }
                            bean.setX(newX);
                        }
                    } else {
                        if (!matchBall) {
                            DrawableBean bean = items.get(str_ball_bar);
                            if (bean != null) {
                                // The placed ball climbs 8 px per tick only while the water
                                // surface is at or above its centre and it is still below 108 base
                                // units; it stops within one step of that height.
                                if (bean != null
                                        && Level65.this.waterRect.top <= (bean.getY() + bean.getImage().getHeight() / 2)
                                        && bean.getY() > Global.zoomRate * 108) {
                                    bean.setY(bean.getY() - 8);
                                } else {
                                    // If the water is too low, the ball just waits; at launcher
                                    // height openTheDoor runs and sets matchBall, so this branch
                                    // is skipped from the next tick.
                                    if (bean.getY() <= Global.zoomRate * 108) {
                                        openTheDoor();
                                    }
                                }
                            }
                        }
                    }


                    Level65.this.postInvalidate();
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }
    };


    SensorEventListener listener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Doubles the accelerometer's x reading and stores it as the ball's per-tick
            // horizontal step.
            sensor_x = event.values[0] * 2;
        }

        @Override
        public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {

        }

    };
}
