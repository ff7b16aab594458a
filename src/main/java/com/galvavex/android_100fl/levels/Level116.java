/*
 * Runs a tilt-balancing puzzle level in which a switch starts a shelf turning and the player tilts
 * the device to keep a ball on it until a progress bar fills and the door opens. A touch on the
 * switch starts the shelf and a hidden ball rotating and registers this class for accelerometer
 * readings. Each reading moves the hidden ball sideways, maps its position back through the
 * shelf's current rotation onto a visible copy, and either grows the progress clip, ends the round
 * when the copy strays too far or the device is jolted, or opens the door. Action callbacks and
 * resumeStatus reset the round so the switch can be pressed again, and once the level is finished
 * a tap on the next arrow calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.AlphaAction;
import com.galvavex.android_100fl.action.RotateAction;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

/**
 * Receives both action callbacks (door slide, game-over fade, shelf spin) and accelerometer
 * readings, so one instance is the listener for each.
 */
public class Level116 extends LevelViewExtend implements Action.OnActionListener, SensorEventListener {
    private String assertDec = "annex/level16/";
    private boolean mIsDoorOpen = false;
    /**
     * validateLevelFinish compares these element by element; with the values set here the two
     * differ at index 0, so it returns false.
     */
    public int[] currentOrder = new int[] { 1, 2, 3, 4, 5, 6 };
    public int[] correctOrder = new int[] { 2, 1, 6, 5, 3, 4 };
    private DrawableBeanExtend mArrowNext;
    private DrawableBeanExtend mDoor;
    private Action mDoorOpenAction;
    private ArrayList<DrawableBeanExtend> mDoorPart;
    private DrawableBeanExtend mDbProcess;
    /**
     * Set by the switch press and cleared only by resumeStatus's delayed runnable, so a second
     * press during a round or its reset is ignored.
     */
    boolean isOpenSwich = false;

    float step = convertCoordinate(2);

    private static final String ARROW_CLICK_SOUND = "remove_20111117";
    private boolean mIsLevelFinish;

    private DrawableBeanExtend mDbSwich;
    private DrawableBeanExtend mDbShelf;
    private DrawableBeanExtend mDbBall;
    private DrawableBeanExtend mDbBallCopy;
    private SensorManager mSensorManager;
    private Sensor aSensor;
    /**
     * Time of the last reading that was processed; readings arriving 20 ms or less after it are
     * dropped.
     */
    long lastUpdate;
    float[] accelerometerValues = new float[3];
    float[] magneticFieldValues = new float[3];
    /**
     * Output of isTouchedInClockPointer: the hidden ball's centre rotated back by the shelf's
     * angle, used to centre the visible copy.
     */
    int myCopyBallX, myCopyBallY;
    /**
     * Zero means no previous reading in this round, so the first reading after a reset only
     * records a distance and adds no spin.
     */
    float lastDistanceFromCenter;
    Point pointFall;
    /**
     * Clip of the progress image; its width grows from zero as the player keeps the ball on the
     * shelf.
     */
    Rect rectProcess;
    public Bitmap bmpSwich1;
    public Bitmap bmpSwich2;

    /**
     * Tag put on the game-over fade so onActionStop can tell it apart and call resumeStatus.
     */
    int GAMEOVER_ACTION = 5;
    Handler mHandler = new Handler();

    /**
     * True except while a round is running; the off-shelf check and the progress check both
     * require it to be false.
     */
    public boolean gameOver = true;
    /**
     * Extra margin beyond the shelf's half width before the copy counts as off the shelf.
     */
    public int delay = convertCoordinate(30);

    // 以下参数用来限制小球运动范围和运动速度快慢
    public int left = 2;
    public int right = 8;
    int delayStep = convertCoordinate(4);

    public Level116(final Main context) {
        super(context);
        context.loadSound(ARROW_CLICK_SOUND);

        generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec + "level116_bg.jpg"), 0, null, new Object[0]);

        mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1, null, new Object[0]);

        // 隐藏层
        generateAndAddDrawableBean(context, 110, 204, generateBmpFromAssert(assertDec + "level116_door_front.png"), 10, null, new Object[0]);
        // 门
        mDoor = generateAndAddDrawableBean(context, 126, 214, generateBmpFromAssert(assertDec + "level116_door.png"), 2, null, new Object[0]);
        // Uses this class as its listener, so its end sets mIsDoorOpen through onActionStop, which
        // the arrow tap then requires.
        mDoorOpenAction = new TranslateAction(0, 1, 0, 1, 0, 1, -mDoor.getHeight(), 1, 1250, this);
        // Clips the door to its starting area minus the top 13 pixels, so as the door moves up it
        // is drawn only inside that frame.
        Rect doorRect = new Rect(mDoor.getX(), mDoor.getY() + 13, mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
        mDoor.setClipRect(doorRect);

        mDoorPart = new ArrayList<DrawableBeanExtend>();

        generateAndAddDrawableBean(context, 164, 151, generateBmpFromAssert(assertDec + "level116_process.png"), 50, null, new Object[0]);
        mDbProcess = generateAndAddDrawableBean(context, 164, 151, generateBmpFromAssert(assertDec + "level116_process_1.png"), 50, null,
                new Object[0]);
        // The clip starts from the progress image's response rect with right set equal to left,
        // giving zero width so nothing of the filled bar shows yet.
        rectProcess = new Rect();
        mDbProcess.getResponseRect(rectProcess);
        rectProcess.right = rectProcess.left;
        mDbProcess.setClipRect(rectProcess);

        bmpSwich1 = generateBmpFromAssert(assertDec + "level116_switch.png");
        bmpSwich2 = generateBmpFromAssert(assertDec + "level116_switch_1.png");

        mDbSwich = generateAndAddDrawableBean(context, 526, 281, bmpSwich1, 50, null, new Object[0]);

        mDbShelf = generateAndAddDrawableBean(context, 172, 387, generateBmpFromAssert(assertDec + "level116_shelf.png"), 60, null, new Object[0]);

        mDbBall = generateAndAddDrawableBean(context, 283, 322, generateBmpFromAssert(assertDec + "level116_ball.png"), 50, null, new Object[0]);

        // The hidden ball is drawn almost fully transparent; what the player sees is mDbBallCopy,
        // positioned from this ball on every reading.
        mDbBall.setAlpha(1);

        mDbBallCopy = generateAndAddDrawableBean(context, 283, 322, generateBmpFromAssert(assertDec + "level116_ball.png"), 50, null, new Object[0]);

        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Only looked up here; the listener is first registered when the switch is pressed.
        aSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the context is locked, touches go straight to the parent and nothing in this level
        // reacts.
        if (context.isLock) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();

        int action = event.getAction();
        // After the door has been triggered, only an ACTION_DOWN on the next arrow matters, and
        // only once the door slide has finished.
        if (mIsLevelFinish) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen) {
                victory();
                context.playSound("victory");
            }
            return super.onTouchEvent(event);
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Starts a round: swaps the switch image, spins shelf and hidden ball about the shelf
            // centre through 360 degrees over 20000 ms, and begins sensor input.
            if (!isOpenSwich && Utils.isContainPoint(mDbSwich, x, y)) {
                isOpenSwich = true;
                mDbSwich.setImage(bmpSwich2);
                // Only the shelf spin reports to this listener, so its end reaches onActionStop
                // and drops the sensor listener; the ball spin has no listener.
                Action shelfAction = new RotateAction(0, 360, mDbShelf.getCenterX(), mDbShelf.getCenterY(), 20000);
                shelfAction.setOnActionListener(this);
                mDbShelf.runAction(shelfAction);
                mDbBall.runAction(new RotateAction(0, 360, mDbShelf.getCenterX(), mDbShelf.getCenterY(), 20000));
                // The listener is registered from the switch, and again on resume while the round
                // runs. isOpenSwich blocks a second press until resumeStatus clears it.
                mSensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
                // Opens the gate for the off-shelf and progress checks in onSensorChanged.
                gameOver = false;

            }
            break;
        default:
            break;
        }
        // Consumes every unlocked touch, including moves and ups, even though only a down on the
        // switch starts anything.
        return true;
    }

    /**
     * Returns true only when all six positions of currentOrder equal those of correctOrder; the
     * loop assumes both arrays have at least six entries.
     */
    public boolean validateLevelFinish() {
        boolean isSuccess = true;
        for (int j = 0; j < 6; j++) {
            if (currentOrder[j] != correctOrder[j]) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    @Override
    public void openTheDoor() {
        this.setOpen(true);
        mIsLevelFinish = true;

        // Stops readings first so no later reading can run the off-shelf or progress checks on the
        // hidden pieces.
        mSensorManager.unregisterListener(this);

        mDbBallCopy.setVisiable(false);
        mDbBall.runAction(null);
        mDbBall.setVisiable(false);
        mDbShelf.runAction(null);
        mDbShelf.setVisiable(false);
        gameOver = true;
        // When this slide ends, onActionStop sets mIsDoorOpen, which enables the arrow tap.
        mDoor.runAction(mDoorOpenAction);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops readings while paused; onResume registers the listener again for a round that is
        // still running.
        mSensorManager.unregisterListener(this);

    }

    @Override
    public void onResume() {
        // Registers again only for a round still in play; after a game over or before the switch
        // press, no readings are requested.
        if (isOpenSwich && !gameOver) {
            mSensorManager.registerListener(this, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void start() {
        super.start();
        // These three toolbar properties are removed again in destroy, so the two lists must stay
        // in step.
        addProperty("level045_knife_toolbar_hd");
        addProperty("level059_toolbar_torch");
        addProperty("level91_toolbar_brush");

    }

    @Override
    public void destroy() {
        super.destroy();
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level059_toolbar_torch");
        removeProperty("level91_toolbar_brush");
        // Drops the listener in case the level is destroyed mid-round.
        mSensorManager.unregisterListener(this);

    }

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action action) {

    }

    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
        // Any finished action with this listener lands here, so the listener is dropped whether
        // the door slide, the shelf spin or the fade ended.
        if (action == mDoorOpenAction) {
            mIsDoorOpen = true;
        }
        mSensorManager.unregisterListener(this);
        if (action.tag == GAMEOVER_ACTION) {
            resumeStatus();
        }

    }

    /**
     * Puts shelf, hidden ball and copy back at rotation zero and at the start position (283, 322)
     * in converted coordinates, and empties the progress bar.
     */
    public void resumeStatus() {
        mDbShelf.setRotateDegree(0);
        mDbBall.setRotateDegree(0);
        mDbBall.setPosition(convertCoordinate(283), convertCoordinate(322));
        mDbBallCopy.setRotateDegree(0);
        mDbBallCopy.setPosition(convertCoordinate(283), convertCoordinate(322));
        // Waits 100 ms before showing the copy again and re-enabling the switch; gameOver stays
        // true until the next press sets it false.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mDbBallCopy.setAlpha(255);
                isOpenSwich = false;

            }
        }, 100);
        // Same zero-width reset as in the constructor, so progress restarts each round.
        rectProcess.right = rectProcess.left;
        lastDistanceFromCenter = 0;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3) {
            long currentTime = System.currentTimeMillis();
            // Throttles to roughly one processed reading per 20 ms.
            if (currentTime - lastUpdate > 20) {
                // Read before the ball moves so every step of this reading uses the same shelf
                // angle.
                float currentRotate = mDbBall.getRotateDegree();
                lastUpdate = currentTime;
                // x轴加速度，y轴加速度，z轴加速度
                float accelX = event.values[0];
                float accelY = event.values[1];
                float accelZ = event.values[2];
                // Tilt with x at or below zero and y at or above zero moves the hidden ball right
                // by the raw amount, unclamped; x above zero with y exactly zero, and x equal to
                // zero with y below zero, match no branch.
                if (accelX <= 0 && accelY >= 0) {
                    mDbBall.setPosition((int) (mDbBall.getX() - accelX * Global.zoomRate), mDbBall.getY());

                } else if (accelX > 0 && accelY > 0) {
                    // Clamps into [left, right], so with zoomRate 1 a reading of 1 moves 2 pixels
                    // left and a reading of 10 moves 8.
                    if (accelX < left) {
                        accelX = left;
                    } else if (accelX > right) {
                        accelX = right;
                    }
                    mDbBall.setPosition((int) (mDbBall.getX() - accelX * Global.zoomRate), mDbBall.getY());

                } else if (accelX > 0 && accelY < 0) {
                    if (accelX < left) {
                        accelX = left;
                    } else if (accelX > right) {
                        accelX = right;
                    }
                    mDbBall.setPosition((int) (mDbBall.getX() - accelX * Global.zoomRate), mDbBall.getY());

                } else if (accelX < 0 && accelY < 0) {

                    // Clamps into [-right, -left]; adding it moves the ball left by 2 to 8 units
                    // scaled by zoomRate.
                    if (accelX < -right) {
                        accelX = -right;
                    } else if (accelX > -left) {
                        accelX = -left;
                    }
                    mDbBall.setPosition((int) (mDbBall.getX() + accelX * Global.zoomRate), mDbBall.getY());
                }

                // A constant rightward drift: with zoomRate 1 and accelX 3, accelY 4 the ball
                // moves 3 left then 5 right, a net 2 pixels after the int casts.
                mDbBall.setPosition((int) (mDbBall.getX() + 5.5 * Global.zoomRate), mDbBall.getY());
                // Undoes the shelf's current rotation about its centre so the copy sits where the
                // ball would be on the turning shelf.
                isTouchedInClockPointer(mDbBall.getCenterX(), mDbBall.getCenterY(), mDbShelf.getCenterX(), mDbShelf.getCenterY(), -currentRotate);

                // Centres the copy on the rotated point rather than placing its top-left corner
                // there.
                mDbBallCopy.setPosition(myCopyBallX - mDbBallCopy.getWidth() / 2, myCopyBallY - mDbBallCopy.getHeight() / 2);

                float distanceFromCenter = Utils.getP2PDistance(mDbBallCopy.getCenterX(), mDbBallCopy.getCenterY(), mDbShelf.getCenterX(),
                        mDbShelf.getCenterY());
                // Turns radial movement into spin: a change of 1.5 pixels in distance gives 15
                // degrees.
                if (lastDistanceFromCenter != 0) {
                    float distanceDiffrence = 10 * (distanceFromCenter - lastDistanceFromCenter);
                    float acturalAddRotate = 0;
                    // Spin direction depends on the quarter turn the shelf is in and on which side
                    // of the shelf centre the copy sits; above 180 degrees or at exactly 0 no spin
                    // is added.
                    if (currentRotate > 0 && currentRotate <= 90) {
                        if (mDbBallCopy.getCenterX() >= mDbShelf.getCenterX()) {
                            acturalAddRotate = distanceDiffrence;// 顺时针
                        } else {
                            acturalAddRotate = -distanceDiffrence;
                        }

                    } else if (currentRotate > 90 && currentRotate <= 180) {
                        if (mDbBallCopy.getCenterX() >= mDbShelf.getCenterX()) {
                            acturalAddRotate = -distanceDiffrence;// 逆时针
                        } else {
                            acturalAddRotate = distanceDiffrence;
                        }

                    }
                    // Rotates the copy about its own centre, so only its picture spins and its
                    // position stays put.
                    mDbBallCopy.setRotateDegree(mDbBallCopy.getRotateDegree() + acturalAddRotate, mDbBallCopy.getCenterX(), mDbBallCopy.getCenterY());

                }
                lastDistanceFromCenter = distanceFromCenter;

                // The shelf's top-left corner rotated by the shelf's angle plus 90 degrees about
                // the shelf centre gives the point the copy drops to.
                pointFall = getPointFromRotate(mDbShelf.getX(), mDbShelf.getY(), mDbShelf.getCenterX(), mDbShelf.getCenterY(), -mDbShelf.getRotateDegree() - 90);

                // A z reading above 12 in either direction ends the round by dropping the copy
                // instead of the off-shelf fade.
                if (Math.abs(accelZ) > 12) {

                    mSensorManager.unregisterListener(this);

                    mDbBallCopy.setRotateDegree(0);
                    // Moves the copy from where it is to pointFall over 500 ms.
                    Action aa = new TranslateAction(mDbBallCopy.getX(), 0, mDbBallCopy.getY(), 0, pointFall.x, 0, pointFall.y, 0, 500);
                    mDbBallCopy.runAction(aa);
                    // Fades the copy by 10 every 20 ms: from 255 it reaches 5 after 25 steps,
                    // about half a second, and then calls resumeStatus.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            mDbBallCopy.setAlpha(mDbBallCopy.getAlpha() - 10);
                            if (mDbBallCopy.getAlpha() < 10) {
                                resumeStatus();
                            } else {
                                mHandler.postDelayed(this, 20);

                            }

                        }
                    });
                    mDbShelf.runAction(null);
                    gameOver = true;

                } else {

                    // The copy counts as off the shelf when its centre is farther from the shelf
                    // centre than half the shelf width plus delay; it then fades over 1000 ms and
                    // the tag routes the end to resumeStatus.
                    if (gameOver == false && Utils.getP2PDistance(mDbBallCopy.getCenterX(), mDbBallCopy.getCenterY(), mDbShelf.getCenterX(),
                            mDbShelf.getCenterY()) > (mDbShelf.getWidth() / 2 + delay)) {
                        mSensorManager.unregisterListener(this);
                        Action alphaAction = new AlphaAction(255, 0, 1000);
                        alphaAction.setOnActionListener(this);
                        alphaAction.tag = GAMEOVER_ACTION;
                        mDbBallCopy.runAction(alphaAction);
                        mDbShelf.runAction(null);
                        gameOver = true;

                    } else {
                        // Each accepted reading adds 3 pixels times zoomRate, so a 150-pixel bar
                        // at zoomRate 1 fills after 50 readings, at least about a second.
                        rectProcess.right += 3 * Global.zoomRate;
                        // Opens the door once the clip reaches the image's right edge; gameOver
                        // guards against doing this after the round ended.
                        if (gameOver == false && rectProcess.right >= mDbProcess.getX() + mDbProcess.getWidth()) {
                            openTheDoor();
                        }

                    }

                }

            }

        }

    }

    // 将点绕中心旋转指定角度，结果存入 myCopyBallX / myCopyBallY
    private void isTouchedInClockPointer(float x, float y, float centerX, float centerY, float currentPointerDegree) {

        // Flips y so the angle follows the usual math convention with y pointing up, then flips
        // back when storing the result.
        double radian = currentPointerDegree * Math.PI / 180;
        float relativeX = x - centerX;
        float relativeY = centerY - y;
        double convertX = (relativeX * Math.cos(radian) - relativeY * Math.sin(radian));
        double convertY = (relativeX * Math.sin(radian) + relativeY * Math.cos(radian));
        myCopyBallX = (int) (centerX + convertX);
        myCopyBallY = (int) (centerY - convertY);

    }

    /**
     * Rotates (x, y) by the given degrees about the centre with the same y-flipped formula as
     * isTouchedInClockPointer, returning the result instead of storing it in fields.
     */
    private Point getPointFromRotate(float x, float y, float centerX, float centerY, float currentPointerDegree) {
        double radian = currentPointerDegree * Math.PI / 180;
        float relativeX = x - centerX;
        float relativeY = centerY - y;
        double convertX = (relativeX * Math.cos(radian) - relativeY * Math.sin(radian));
        double convertY = (relativeX * Math.sin(radian) + relativeY * Math.cos(radian));
        return new Point((int) (centerX + convertX), (int) (centerY - convertY));

    }

}
