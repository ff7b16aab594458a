/*
 * Runs a digit puzzle with six boxes, three on each side, each showing a number that a tap
 * advances by one, wrapping from 9 to 0. After each tap, validateLevelFinish compares all six
 * values with the sequence 5, 0, 2 on the left and 0, 2, 5 on the right. A full match calls
 * openTheDoor, which turns the light green and starts a door slide; when the slide ends,
 * onActionStop enables the next-arrow. Each box stores its value in element 0 of its data array,
 * and onDraw renders that value as text over the box.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level103 extends LevelViewExtend implements Action.OnActionListener
{
    /**
     * Sound key loaded in the constructor and played on every digit tap.
     */
    private static final String DIGITAL_CLICK = "remove_20111117";
    
    private Bitmap mUWinGreen;
    
    private Rect mRect; // 存储数字文本的边框
    
    private Typeface mTypeface; 
    
    private TextPaint mPaint;
    
    private float mFontHeight;
    
    private boolean mIsLevelFinish; // 是否游戏完成
    private boolean mIsDoorOpen; // 门是否已经打开
    
    private DrawableBeanExtend mArrowNext; // 移动到下一关箭头
    
    private DrawableBeanExtend mDoor; // 门
    private DrawableBeanExtend mUWin; // 条形灯
    
    private DrawableBeanExtend mUnmutableDigital;
    
    /**
     * 数字图片图片
     */
    private ArrayList<DrawableBeanExtend> mDigitals;
    
    public Level103(Main context)
    {
        super(context);
        
        context.loadSound(DIGITAL_CLICK);
        
        generateAndAddDrawableBean(context, 0, 0, R.drawable.level103_bg, 0, null);
        
        mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1, null);
        
        mDoor = generateAndAddDrawableBean(context, 127, 217, R.drawable.level103_door, 2, null);
        // 设置开门范围
        Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
        mDoor.setClipRect(doorRect);
        
        mUWin = generateAndAddDrawableBean(context, 261, 134, R.drawable.level103_light_0, 10, null);
        mUWinGreen = DrawableBeanExtend.prepareImage(context, R.drawable.level103_light_1, 0);
        
        mRect = new Rect();
        
        mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/DS-DIGIB.ttf");
        
        // 准备用来显示文字的Paint
        mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextSize(30 * mCurrentScale);
        mPaint.setTypeface(mTypeface);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // 通过该方法获取调整后的Rect
        mPaint.getTextBounds("12", 0, 1, mRect);
        
        mFontHeight = mRect.height();
        
        mDigitals = new ArrayList<DrawableBeanExtend>();
        
        // Creation order sets each box's index in validateLevelFinish and onDraw: the left column,
        // top to bottom, is 0-2, and the right column is 3-5.
        generateAndAddDrawableBean(context, 28, 220, new Rect(28, 220, 89, 281), 5, mDigitals, 0);
        generateAndAddDrawableBean(context, 28, 327, new Rect(28, 327, 89, 388), 5, mDigitals, 0);
        generateAndAddDrawableBean(context, 28, 439, new Rect(28, 439, 89, 500), 5, mDigitals, 0);
        
        generateAndAddDrawableBean(context, 551, 220, new Rect(551, 220, 612, 281), 5, mDigitals, 0);
        // The middle right box, index 4, is kept in a field so taps can skip it; its target value
        // is 2.
        mUnmutableDigital = generateAndAddDrawableBean(context, 551, 327, new Rect(551, 327, 612, 388), 5, mDigitals, 2);
        generateAndAddDrawableBean(context, 551, 439, new Rect(551, 439, 612, 500), 5, mDigitals, 0);
    }
    
    @Override
    public void openTheDoor()
    {
        setOpen(true);
        
        mIsLevelFinish = true;
        
        mUWin.setImage(mUWinGreen);
        
        // Slides the door left by its own width. This level is the action's listener, so
        // onActionStop fires when the move ends.
        mDoor.runAction(new TranslateAction(0, 1, 0, 1, -mDoor.getWidth(), 1, 0, 1, 1000, this));
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (context.isLock)
        {
            return super.onTouchEvent(event);
        }
        
        final float eventX = event.getX();
        final float eventY = event.getY();
        final int action = event.getAction();
        
        // Once the puzzle is solved, the digits no longer react; the next-arrow answers only to a
        // touch-down after the slide has finished.
        if (mIsLevelFinish)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, eventX, eventY) && mIsDoorOpen)
            {
                victory();
                context.playSound("victory");
            }
            return super.onTouchEvent(event);
        }
        
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                DrawableBeanExtend responseDrawableBeanExtend = findDrawableBeanByCoordinate(eventX, eventY, mDigitals);
                if (responseDrawableBeanExtend != null && mUnmutableDigital != responseDrawableBeanExtend)
                {
                    final Object[] data = (Object[])(responseDrawableBeanExtend.getData());
                    
                    // Advances the value and wraps past 9: 9 becomes (9 + 1) % 10 = 0.
                    data[0] = ((Integer)data[0] + 1) % 10;
                    
                    responseDrawableBeanExtend.unlock();
                    
                    context.playSound(DIGITAL_CLICK);
                    
                    if (validateLevelFinish())
                    {
                        openTheDoor();
                    }
                }
                break;
            }
        }
        
        return true;
    }
    
    /**
     * 验证游戏是否完成。
     */
    private boolean validateLevelFinish()
    {
        boolean validate = true;
        
        final ArrayList<DrawableBeanExtend> digitals = mDigitals;
        final int digitalCount = digitals.size();
        
        for (int index = 0; index < digitalCount; index++)
        {
            final DrawableBeanExtend digital = digitals.get(index);
            final int value = (Integer)(((Object[])digital.getData())[0]);
            // A single mismatch leaves validate false for good, and the loop checks every box
            // rather than stopping early.
            validate &= //
            (index == 0 && value == 5) || (index == 1 && value == 0) || (index == 2 && value == 2) || (index == 3 && value == 0)
                    || (index == 4 && value == 2) || (index == 5 && value == 5);
        }
        
        return validate;
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        final ArrayList<DrawableBeanExtend> digitals = mDigitals;
        final int digitalCount = digitals.size();
        
        final Rect rect = mRect;
        final TextPaint paint = mPaint;
        final float fontHeight = mFontHeight;
        
        for (int index = 0; index < digitalCount; index++)
        {
            // digitalCount / 2 is 3, so the left boxes 0-2 draw in green and the right boxes 3-5
            // in red.
            if(index < (digitalCount / 2))
            {
                paint.setColor(Color.GREEN);
            }
            else
            {
                paint.setColor(Color.RED);
            }
            
            final DrawableBeanExtend digital = digitals.get(index);
            final Object[] data = (Object[])digital.getData();
            
            digital.getResponseRect(rect);
            
            // The paint's alignment centres the text horizontally, and its baseline sits half a
            // glyph height below the box centre. For a response rect from (28, 220) to (89, 281),
            // the centre is (58, 250).
            canvas.drawText(String.valueOf(data[0]), rect.centerX(), rect.centerY() + fontHeight / 2, paint);
        }
    }

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action action)
    {

    }
    
    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action action)
    {
        // Marks the slide as finished, which unlocks the next-arrow in onTouchEvent.
        mIsDoorOpen = true;
    }
    
    @Override
    public void start()
    {
        // Registers three toolbar properties while the level runs; destroy removes the same three.
        super.start();
        // 添加工具
        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level059_toolbar_torch");
        super.addProperty("level91_toolbar_brush");
    }

    @Override
    public void destroy()
    {
        super.destroy();
        // 删除工具
        super.removeProperty("level045_knife_toolbar_hd");
        super.removeProperty("level059_toolbar_torch");
        super.removeProperty("level91_toolbar_brush");
    }
}
