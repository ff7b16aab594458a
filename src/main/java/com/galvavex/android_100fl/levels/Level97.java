/*
 * Runs a level in which a balloon drifts sideways with the accelerometer, and four tappable
 * counters must read 3, 5, 7, 7 to open the door. The knife property pops the balloon, which stops
 * sensor updates and drops a note that can be picked up into the toolbar. With that note property
 * chosen, tapping the paper on the wall shows its full image. Each tap on a counter steps its
 * digit and rechecks the code, and onDraw paints the digits. The door slides off on a match, and
 * the next arrow only counts after that slide's onActionStop sets mIsDoorOpen.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level97 extends LevelViewExtend implements Action.OnActionListener,
        SensorEventListener {

    /**
     * The target code: counter i must hold the value at index i, and the list has as many counters
     * as this array has entries.
     */
    private static final int[] LEVEL_FINISH_INDEX_ARRAY = {3, 5, 7, 7};

    private DrawableBeanExtend mDoor;

    private DrawableBeanExtend mArrowNext;

    private DrawableBeanExtend mBalloon;

    private DrawableBeanExtend mPaper;

    private DrawableBeanExtend mPaperInBalloon;

    private Bitmap mPaperFull;

    private ArrayList<DrawableBeanExtend> mDigitals;

    /**
     * Once set, touches only check the next arrow.
     */
    private boolean mIsLevelFinish;

    private TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Offset from a counter's centre to the text baseline. The constructor sets it to the full
     * height of "1", and onSizeChanged replaces it with half the height at the scaled text size.
     */
    private int mFontHeight;

    private SensorManager mSensorManager;

    /**
     * Largest balloon x, which keeps it fully on screen. It is 0 until onSizeChanged runs, which
     * pins the balloon at x 0 until then.
     */
    private int mBalloonBoundRight;

    /**
     * Y the dropped note falls to, set in onSizeChanged.
     */
    private int mBoundsBottom;

    /**
     * Set only when the door's slide ends, so the next arrow can't end the level while the door is
     * still moving.
     */
    private boolean mIsDoorOpen;

    public Level97(Main context) {
        super(context);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/IMPACT.ttf"));
        Rect bounds = new Rect();
        // Measures only the first character, "1", as a glyph height for vertical centring.
        mTextPaint.getTextBounds("12", 0, 1, bounds);
        mFontHeight = bounds.bottom - bounds.top;

        context.loadSound("level_45_balloon");
        context.loadSound("level097_digital");

        // 背景
        generateAndAddDrawableBean(context, 0, 0, R.drawable.level097_bg, 0,
                null);
        // 下一步箭头
        mArrowNext = generateAndAddDrawableBean(context, 283, 342,
                R.drawable.level001_button_next_hd, 1, null);
        // 门
        mDoor = generateAndAddDrawableBean(context, 127, 217,
                R.drawable.level097_door, 2, null);
        Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
        mDoor.setClipRect(doorRect);
        // 气球
        mBalloon = generateAndAddDrawableBean(context, 37, 106,
                R.drawable.level097_balloon, 20, null);

        // 数字
        mDigitals = new ArrayList<DrawableBeanExtend>();
        generateAndAddDrawableBean(context, 119, 540, R.drawable.level097_scoreboard_1, 15, mDigitals, 0);
        generateAndAddDrawableBean(context, 228, 540, R.drawable.level097_scoreboard_2, 15, mDigitals, 0);
        generateAndAddDrawableBean(context, 334, 540, R.drawable.level097_scoreboard_2, 15, mDigitals, 0);
        generateAndAddDrawableBean(context, 437, 540, R.drawable.level097_scoreboard_0, 15, mDigitals, 0);

        // 纸条
        mPaper = generateAndAddDrawableBean(context, 266, 144,
                R.drawable.level097_paper_0, 11, null);
        mPaperFull = DrawableBeanExtend.prepareImage(context, R.drawable.level097_paper_1, 0);
        mPaperInBalloon = generateAndAddDrawableBean(context, 0, 0,
                R.drawable.level097_toolbar_paper, 19, null);
        mPaperInBalloon.setVisiable(false);

        mSensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Stays registered until the balloon pops or destroy runs; both call unregisterListener.
        mSensorManager.registerListener(this, sensor,
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void openTheDoor() {
        setOpen(true);

        mIsLevelFinish = true;
        // This level is passed as listener, so onActionStop runs when the door's slide finishes.
        mDoor.runAction(new TranslateAction(0, 1, 0, 1, -mDoor.getWidth(), 1, 0, 1, 1000, this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (context.isLock) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        if (mIsLevelFinish) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && Utils.isContainPoint(mArrowNext, x, y)) {
                if (mIsDoorOpen) {
                    victory();
                    context.playSound("victory");
                }
            }
            return super.onTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                String property = getProperty();
                if (Utils.isContainPoint(mBalloon, x, y)
                        && "level045_knife_toolbar_hd".equals(property)) {

                    // 气球破掉

                    context.playSound("level_45_balloon");

                    // Stops tilt movement, since the balloon is now hidden.
                    mSensorManager.unregisterListener(this);

                    // 隐藏气球
                    DrawableBeanExtend balloon = mBalloon;
                    DrawableBeanExtend paper = mPaperInBalloon;
                    balloon.setVisiable(false);

                    // Centres the note on the balloon's last position before it falls.
                    int paperX = balloon.getCenterX() - paper.getWidth() / 2;
                    int paperY = balloon.getCenterY() - paper.getHeight() / 2;
                    paper.setPosition(paperX, paperY);
                    paper.setVisiable(true);
                    // 让纸条落到底部边界
                    paper.runAction(new TranslateAction(paperX, paperY, paperX, mBoundsBottom - paper.getHeight(), 1000, null));

                    return true;
                }

                // This check comes after the pop check, so the tap that pops the balloon can't
                // also pick up the note on the same touch.
                if (Utils.isContainPoint(mPaperInBalloon, x, y)) { // 拾得字条
                    mPaperInBalloon.setVisiable(false);
                    addProperty("level097_toolbar_paper");
                    return true;
                }

                if (Utils.isContainPoint(mPaper, x, y)
                        && "level097_toolbar_paper".equals(property)) {
                    // 查看纸条
                    mPaper.setImage(mPaperFull);
                    return true;
                }

                // 点击的是否是数字
                DrawableBeanExtend digital = findDrawableBeanByCoordinate(x, y,
                        mDigitals);
                // A miss still returns true so the view keeps getting the rest of the gesture.
                if (digital == null) {
                    return true;
                }

                Object[] data = (Object[]) digital.getData();
                // Counters wrap round: 9 becomes (9 + 1) % 10 = 0. The new value is written into
                // the bean's data array that onDraw reads.
                data[0] = ((Integer) data[0] + 1) % 10;
                digital.unlock();

                context.playSound("level097_digital");

                // Rechecked after every step, so the door opens on the tap that completes 3, 5, 7,
                // 7.
                if (validateLevelFinish()) {
                    openTheDoor();
                }

                break;

            default:
                break;
        }


        // Returns true for every handled gesture, so later move and up events keep coming here.
        return true;
    }

    private boolean validateLevelFinish() {
        ArrayList<DrawableBeanExtend> digitals = mDigitals;
        int digitalCount = digitals.size();
        // Stops at the first counter that doesn't match.
        int[] finishIndexArray = LEVEL_FINISH_INDEX_ARRAY;

        for (int i = 0; i < digitalCount; i++) {
            DrawableBeanExtend digital = digitals.get(i);
            Object[] data = (Object[]) digital.getData();
            if ((Integer) data[0] != finishIndexArray[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TextPaint textPaint = mTextPaint;
        ArrayList<DrawableBeanExtend> digitals = mDigitals;
        int fontHeight = mFontHeight;
        // Draws each digit centred over its counter, with the baseline half a digit height below
        // the counter's centre.
        for (int i = digitals.size(); i > 0; i--) {
            DrawableBeanExtend digital = digitals.get(i - 1);
            Object[] data = (Object[]) digital.getData();
            int digitalIndex = (Integer) data[0];
            String digitalText = String.valueOf(digitalIndex);
            canvas.drawText(digitalText, digital.getCenterX(), digital.getCenterY() + fontHeight, textPaint);
        }
    }

    @Override
    public void start() {
        super.start();
        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level059_toolbar_torch");
        super.addProperty("level91_toolbar_brush");
    }

    @Override
    public void destroy() {
        super.destroy();
        super.removeProperty("level045_knife_toolbar_hd");
        super.removeProperty("level059_toolbar_torch");
        super.removeProperty("level91_toolbar_brush");
        super.removeProperty("level097_toolbar_paper");

        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
    }

    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
        mIsDoorOpen = true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float xa;
        // Global.SCREENRATATION picks the sensor axis: a nonzero value uses values[1], otherwise
        // values[0], and the reading is negated.
        if (Global.SCREENRATATION != 0) {
            xa = -event.values[1];
        } else {
            xa = -event.values[0];
        }

        DrawableBeanExtend balloon = mBalloon;
        // The reading is added straight on as pixels per event: values[0] of -2 moves the balloon
        // 2 px right. The result is clamped to [0, mBalloonBoundRight].
        balloon.setX((int) Math.max(0, Math.min(balloon.getX() + xa, mBalloonBoundRight)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 计算纸条下落的底部边界
        View toolbar = context.findViewById(R.id.v_toolbar);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Space above the toolbar: display height less the toolbar's measured height less 50 dp.
        // Example: 1280 - 200 - 100 (50 dp at density 2) = 980.
        int topSpace = (int) (dm.heightPixels - toolbar.getMeasuredHeight() - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                50, dm));
        // The note lands this far above that space, with 30 design units scaled by
        // convertCoordinate.
        mBoundsBottom = topSpace - convertCoordinate(30.0F);

        mBalloonBoundRight = dm.widthPixels - mBalloon.getWidth();

        // 设定文字
        mTextPaint.setTextSize(28 * mCurrentScale);
        Rect bounds = new Rect();
        mTextPaint.getTextBounds("12", 0, 1, bounds);
        // Halving the glyph height drops the baseline by half a glyph, which centres the digit
        // vertically on the counter.
        mFontHeight = (bounds.bottom - bounds.top) / 2;
    }
}
