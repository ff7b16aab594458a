/*
 * Runs a level where a ball is carried upward on rising water until it reaches a height that
 * switches the button sprite and slides a pair of doors open. The constructor builds the sprites
 * and registers an accelerometer listener. start() launches runnable_ball on its own thread, which
 * uses that listener's x reading to steer the loose ball and later lifts the placed ball. Touches
 * pick up the ball, start runnable_rain by tapping the sprayer with level059_toolbar_torch
 * selected, or drop the ball into setupRect. When the placed ball reaches its height, runnable
 * slides the doors on the Handler and sets isVictory, and destroy() ends both loops through
 * isRunning.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level65 extends LevelView {

    /**
     * These flags are shared between the UI thread, the two worker loops and the door runnable,
     * hence volatile. isVictory enables the next arrow, rainning and getToTop bracket the rise of
     * the water, setBall switches runnable_ball from steering the loose ball to lifting the placed
     * one, and matchBall stops that lift once it has triggered the doors.
     */
    private volatile boolean isVictory   = false;
    private volatile boolean rainning    = false;
    /**
     * Cleared only by destroy(); both while-loops test it every tick, so clearing it is what ends
     * their threads.
     */
    private volatile boolean isRunning   = true;
    private volatile boolean getToTop    = false;
    private volatile boolean setBall     = false;
    private volatile boolean matchBall   = false;

    /**
     * sprayerRect and setupRect are touch targets scaled by Global.zoomRate; waterRect is the
     * water body, whose top edge rises from the bottom of the screen.
     */
    private Rect        sprayerRect;
    private Rect        waterRect;
    private Rect        setupRect;
    private Paint       paint, waterPaint;
    /**
     * The right door's width plus 10, which bounds how far runnable slides each door.
     */
    private int         doorWidth;

    private DrawableBean[] animImages;
    private FrameAnimation anim_spray;
    
    /**
     * Stream id returned by playSoundLoop for the spray, reset to 0 once the sound is stopped at
     * the top.
     */
    private int           palySoundId;


    public final static String str_bg              = "bg";

    public final static String str_arrow_next      = "arrow_next";

    public final static String str_button          = "button";
    public final static String str_ball            = "ball";
    public final static String str_ball_bar        = "ball_bar";

    public final static String str_bar             = "bar";

    public final static String str_pre_ball        = "level065_ball";

    public final static String str_spray        = "spray";

    public static final String str_sound_spray     = "e_spray";

    
    /**
     * Distance moved so far; runnable steps while this is at most doorWidth, so with doorWidth 110
     * and a step of 10 each door moves 12 times, 120 pixels in all.
     */
    int moveWidth = 0;
    /**
     * Bound to the looper of the thread that constructs the view, so runnable runs there rather
     * than on the worker thread that posts it.
     */
    Handler handler = new Handler();
    /**
     * Each call slides the left door left and the right door right by one step, reposts itself and
     * requests a redraw, ending with isVictory once the travel exceeds doorWidth.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            if (items != null) {
                if (moveWidth <= doorWidth) {
                    items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
                    items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);

                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                    moveWidth += Global.DOORMOVESTEP;
                }
                else{
                    isVictory = true;
                }
                
                postInvalidate();
            }

        }
    };

    /**
     * Runs on its own thread from the first valid sprayer tap. Every 60 ms the water top rises 8
     * pixels, the loose ball rides the surface and the spray advances one frame, until the top
     * reaches 0.
     */
    Runnable runnable_rain = new Runnable() {
        public void run() {
            while (isRunning && !getToTop && items != null) {

                waterRect.top -= 8;

                DrawableBean ball = items.get(str_ball);
                // Once the surface reaches the ball's vertical middle, the ball is pinned so its
                // middle sits on the surface; a 60-pixel ball with the surface at 400 gets Y 370.
                if (ball != null  && waterRect.top <= ball.getY()+ball.getImage().getHeight()/2) {
                    ball.setY(waterRect.top - ball.getImage().getHeight()/2);
                }
                
                items.get(str_spray).setImage(anim_spray.play().getImage());

                // At the top the loop ends through getToTop, and the looping sound stops. The
                // water stays drawn because rainning remains true.
                if (waterRect.top <= 0) {
                    getToTop = true;
                    context.stopSound(palySoundId);
                    palySoundId = 0;
                }

                // Called from a worker thread, so it uses postInvalidate rather than invalidate.
                postInvalidate();

                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Started by start(); each 60 ms tick either steers the loose ball by tilt or, after setBall,
     * lifts the placed ball.
     */
    Runnable runnable_ball = new Runnable() {
        public void run() {
            while (isRunning && items != null) {

                if (!setBall) {
                    // Null once the ball has been picked up, which skips steering.
                    DrawableBean ball = items.get(str_ball);
                    if (ball != null) {
                        // Subtracts the scaled reading, so an accelerometer x of 3 moves the ball
                        // 6 pixels left per tick; the clamps below keep at most half the ball's
                        // width past either screen edge.
                        float left = ball.getX() - sensor_x;
                        if (left >= context.screenWidth - ball.getImage().getWidth()/2) {
                            left = context.screenWidth - ball.getImage().getWidth()/2;
                        }

                        if (left <= - ball.getImage().getWidth()/2) {
                            left = - ball.getImage().getWidth()/2;
                        }

                        ball.setX(left);
                    }

                } 
                else if(!matchBall){
                    DrawableBean ball = items.get(str_ball_bar);
                    if (ball != null) {
                        // The placed ball rises 8 pixels per tick, the same rate as the water,
                        // only while the surface is at or above its middle and its Y is still
                        // greater than 108 times zoomRate.
                        if (ball != null  && waterRect.top <= ball.getY()+ball.getImage().getHeight()/2
                                && ball.getY() > 108 * Global.zoomRate) {
                            ball.setY(ball.getY() - 8);
                        }
                        else if(ball.getY() <= 108 * Global.zoomRate) {
                            matchBall = true;
                            items.get(str_button).setImage( R.drawable.level065_button_1);
                            handler.postDelayed(runnable, Global.THREADSLEEPTIME);
                        }
                    }
                }

              

                postInvalidate();

                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private SensorManager mSensorManager = null;
    private Sensor        mSensor        = null;
    /**
     * Stores twice the accelerometer's x-axis value for runnable_ball to read on its next tick.
     */
    SensorEventListener listener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            sensor_x = event.values[0] * 2;
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    private float              sensor_x;


    /**
     * Registers the tilt listener already here, so sensor_x is updating before start() launches
     * the ball loop.
     */
    public Level65(Main context) {
        super(context);

        context.loadSound(str_sound_spray);
        
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        waterPaint = new Paint();
        // An alpha of 100 out of 255 makes the water translucent over the sprites.
        waterPaint.setARGB(100, 2, 119, 192);

        // ---bg--------------------------------------------------
        items.put(str_arrow_next, new DrawableBean(context, 283, 345,  R.drawable.level001_button_next_hd, 9));
        items.put(str_bg, new DrawableBean(context, 0, 0, R.drawable.level065_bg, 0));
        items.put(str_bar, new DrawableBean(context, 537, 123, R.drawable.level065_bar_bg, 40));
        items.put(str_button, new DrawableBean(context, 558, 136, R.drawable.level065_button_0, 30));
        items.put(str_ball, new DrawableBean(context, 189, 632, R.drawable.level065_ball, 30));

        // 左门
        DrawableBean door_left = new DrawableBean(context, 126, 218, R.drawable.level065_door_l, 10);
        items.put("door_left", door_left);

        // The two door rectangles keep the doors' starting bounds. onDraw clips both doors to the
        // span from the left door's top-left to the right door's bottom-right, so they vanish as
        // they slide out.
        doorRect_left = new Rect();
        doorRect_left.left = (int) (door_left.getX());
        doorRect_left.top = (int) (door_left.getY());
        doorRect_left.right = (int) (door_left.getX()) + door_left.getImage().getWidth();
        doorRect_left.bottom = (int) (door_left.getY()) + door_left.getImage().getHeight();

          // 右门
        DrawableBean door_right = new DrawableBean(context, 319, 218, R.drawable.level065_door_r, 10);
        items.put("door_right", door_right);

        doorRect_right = new Rect();
        doorRect_right.left = (int) (door_right.getX());
        doorRect_right.top = (int) (door_right.getY());
        doorRect_right.right = (int) (door_right.getX()) + door_right.getImage().getWidth();
        doorRect_right.bottom = (int) (door_right.getY()) + door_right.getImage().getHeight();
        doorWidth = door_right.getImage().getWidth()+10;

        //spray
        animImages = new DrawableBean[4];
        animImages[0] = new DrawableBean(context, 0, 0, R.drawable.spray_1, 50);
        animImages[1] = new DrawableBean(context, 0, 0, R.drawable.spray_3, 50);
        animImages[2] = new DrawableBean(context, 0, 0, R.drawable.spray_4, 50);
        animImages[3] = new DrawableBean(context, 0, 0, R.drawable.spray_7, 50);
        // A single spray entry whose image is replaced by the next anim_spray frame on each rain
        // tick; the four frames are recycled in destroy().
        items.put(str_spray, new DrawableBean(context, 0, 0, R.drawable.spray_1, 50));
        anim_spray = new FrameAnimation(animImages);
        
        // Rebuilt after all entries are added; onDraw paints entries in the map's iteration order,
        // so later ones cover earlier ones.
        items = Utils.mapSort(items);

        // ---init-------------------------------------------------

        sprayerRect = new Rect();
        sprayerRect.left = (int) (200 * Global.zoomRate);
        sprayerRect.top = (int) (22 * Global.zoomRate);
        sprayerRect.right = (int) (278 * Global.zoomRate);
        sprayerRect.bottom = (int) (77 * Global.zoomRate);

        waterRect = new Rect();
        waterRect.left = 0;
        // Starts with zero height at the bottom edge; runnable_rain only moves top upward.
        waterRect.top = (int) (context.screenHeight);
        waterRect.right = (int) (context.screenWidth);
        waterRect.bottom = (int) (context.screenHeight);

        setupRect = new Rect();
        setupRect.left = (int) (417 * Global.zoomRate);
        setupRect.top = (int) (400 * Global.zoomRate);
        setupRect.right = (int) (460 * Global.zoomRate);
        setupRect.bottom = (int) (450 * Global.zoomRate);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(listener, mSensor, SensorManager.SENSOR_DELAY_GAME);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While context.isLock is set, touches are ignored, though the view still redraws.
        if (!context.isLock) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                if (!isVictory) {
                    // The sprayer starts only once, needing level059_toolbar_torch selected and
                    // the tap inside sprayerRect. The else-if means one tap cannot also place the
                    // ball.
                    String pro = getProperty();
                    if (!rainning && "level059_toolbar_torch".equals(pro)
                            && sprayerRect.contains((int) event.getX(), (int) event.getY())) {
                        rainning = true;
                        //play rain sound.
                        palySoundId = context.playSoundLoop(str_sound_spray);
                        new Thread(runnable_rain).start();
                    }
                    else if (!setBall && str_pre_ball.equals(pro)
                            && setupRect.contains((int) event.getX(), (int) event.getY())) {

                        // Adds a second ball sprite under str_ball_bar and sets setBall, which
                        // moves runnable_ball to its lifting branch.
                        items.put(str_ball_bar,
                                new DrawableBean(context, 540, 523, R.drawable.level065_ball, 35));
                        items = Utils.mapSort(items);

                        setBall = true;
                    }
                }

                // Tapping the loose ball removes it from the scene and adds level065_ball, the
                // property that setupRect requires.
                if (!isVictory && Utils.isContainPoint((items.get(str_ball)), event.getX(), event.getY())) {
                    items.remove(str_ball);
                    addProperty(str_pre_ball);
                }


            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {}
            else if (event.getAction() == MotionEvent.ACTION_UP) {

                // The arrow responds only on release and only after isVictory, that is once the
                // doors have fully opened.
                if (isVictory
                        && Utils.isContainPoint((items.get(str_arrow_next)), event.getX(), event.getY())) {

                    context.playSound("victory");
                    super.victory();
                }
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (val == null || val.getImage() == null) {
                    continue;
                }
                String key = entry.getKey();

                // The spray is drawn only while the water is still rising, though it stays in the
                // map throughout.
                if(key.equals(str_spray)){
                    if(rainning && !getToTop){
                        canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    }
                    
                    continue;
                }

                if (key.equalsIgnoreCase("door_left")
                        || key.equalsIgnoreCase("door_right")) {
                    canvas.save();
                    canvas.clipRect(doorRect_left.left,
                            doorRect_left.top,
                            doorRect_right.right,
                            doorRect_right.bottom);

                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    canvas.restore();
                    continue;
                }

                canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);

            }
        }

        // Drawn after every sprite, so the water covers the doors and arrow too.
        if (rainning) {
            canvas.drawRect(waterRect, waterPaint);
        }

    }

    @Override
    void start() {
        context.showPropertys("level045_knife_toolbar_hd");
        context.showPropertys("level059_toolbar_torch");
        
        // The ball loop gets its own thread because it sleeps between ticks.
        new Thread(runnable_ball).start();
    }

    @Override
    void destroy() {

        // Stops sensor updates, the spray sound and both loops, and removes a still-held
        // level065_ball from the inventory.
        mSensorManager.unregisterListener(listener);
        
        context.stopSound(palySoundId);
        context.removeSound(str_sound_spray);
        isRunning = false;

        for (DrawableBean d : animImages) {
            d.recycle();
        }
        animImages = null;
        
        removeProperty(str_pre_ball);
    }

}
