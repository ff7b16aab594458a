/*
 * Runs a ring-of-lights timing puzzle. Pressing the green button steps one light around a ring of
 * twelve every 80 ms. Releasing while the light at index 7 is lit solves the level. All timing
 * goes through mHandler: TOGGLE_HINT flashes the hint, LIGHT_TICKER advances or clears the ring,
 * and BLINK_LIGHT flashes the winning light and then sends OPEN_DOOR. openTheDoor slides the door
 * left by its own width with a TranslateAction, after which a tap on the arrow ends the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

public class Level77 extends LevelViewExtend implements Action.OnActionListener
{
    
    /**
     * Message codes for mHandler; each case reads its on/off flag from msg.obj, and a missing obj
     * means false.
     */
    private static final int    LIGHT_TICKER     = 2;
    private static final int    BLINK_LIGHT      = LIGHT_TICKER + 1;
    private static final int    OPEN_DOOR        = BLINK_LIGHT + 1;
    
    /**
     * BLINK_LIGHT reschedules while arg1 is at most this value, so it handles arg1 0 through 5:
     * six toggles 250 ms apart.
     */
    private static final int    MAX_LIGHT_BLINK_TIMES = 4;
    
    private static final int    TOGGLE_HINT      = 1;
    
    /**
     * Ticks since the last press; the lit light is index (count - 1) % 12, so count % 12 == 8 on
     * release means index 7 was showing.
     */
    private int                 mCurrentLightIndex;
    /**
     * Set by a release on the winning light, or by openTheDoor; afterwards touches only look for
     * the arrow.
     */
    private boolean             mIsLevelFinish;
    private boolean             mIsDoorOpen;
    
    private DrawableBeanExtend[]                    mLights;
    private DrawableBeanExtend                      mArrowNext;
    private DrawableBeanExtend                      mDoor;
    private DrawableBeanExtend                      mHintButton;
    private DrawableBeanExtend                      mActionButton;
    private DrawableBeanExtend                      mOverlay;
    private DrawableBeanExtend                      mHint;
    
    private Handler             mHandler         = new Handler() {
                                                     public void handleMessage(
                                                             Message msg)
                                                     {
                                                         // sendEmptyMessage carries no obj, so those messages
                                                         // act as the off case.
                                                         Boolean toggle = msg.obj == null ? false
                                                                 : (Boolean) msg.obj;
                                                         switch (msg.what)
                                                         {
                                                             // A TRUE message shows the overlay and hint, and the
                                                             // empty follow-up 500 ms later hides them.
                                                             case TOGGLE_HINT :
                                                                 mOverlay.setVisiable(toggle);
                                                                 mHint.setVisiable(toggle);
                                                                 if (toggle)
                                                                 {
                                                                     sendEmptyMessageDelayed(TOGGLE_HINT,
                                                                             500);
                                                                 }
                                                                 break;
                                                             // Each TRUE tick clears all lights, lights the next
                                                             // one and reschedules in 80 ms; the empty message
                                                             // sent on release only clears them.
                                                             case LIGHT_TICKER :
                                                                 if (toggle)
                                                                 {
                                                                     resetLigths();
                                                                     mLights[mCurrentLightIndex++
                                                                             % mLights.length].setVisiable(toggle);
                                                                     sendMessageDelayed(obtainMessage(LIGHT_TICKER,
                                                                             Boolean.TRUE),
                                                                             80);
                                                                 }
                                                                 else
                                                                 {
                                                                     resetLigths();
                                                                 }
                                                                 break;
                                                             // The first message is empty (arg1 0, toggle false),
                                                             // so light 7 shows first; each step flips it and
                                                             // passes the flipped flag on, ending at arg1 5 with
                                                             // the light hidden, then the arrow is shown and
                                                             // OPEN_DOOR sent.
                                                             case BLINK_LIGHT :
                                                                 int blinkTimes = msg.arg1;
                                                                 mLights[7].setVisiable(!toggle);
                                                                 if (blinkTimes <= MAX_LIGHT_BLINK_TIMES)
                                                                 {
                                                                     blinkTimes++;
                                                                     sendMessageDelayed(obtainMessage(BLINK_LIGHT,
                                                                             blinkTimes,
                                                                             0,
                                                                             !toggle),
                                                                             250);
                                                                 }
                                                                 else
                                                                 {
                                                                     // The door's x is passed as both args, but the
                                                                     // OPEN_DOOR case does not read them.
                                                                     int currentX = (int) mDoor.getX();
                                                                     mArrowNext.setVisiable(true);
                                                                     sendMessage(obtainMessage(OPEN_DOOR,
                                                                             currentX,
                                                                             currentX));
                                                                 }
                                                                 break;
                                                             case OPEN_DOOR :
                                                                 openTheDoor();
                                                                 break;
                                                         }
                                                     }
                                                 };
                                                 
    public Level77(Main context)
    {
        super(context);
        generateAndAddDrawableBean(context,
                0,
                0,
                R.drawable.level077_bg_hd,
                0,
                null);
                
        //箭头和门
        mArrowNext = generateAndAddDrawableBean(context,
                283,
                342,
                R.drawable.level001_button_next_hd,
                1,
                null);
                
        mDoor = generateAndAddDrawableBean(context,
                126,
                219,
                R.drawable.level077_door,
                2,
                null);
        // The clip rectangle is taken from the door's bounds before it moves, so it stays at the
        // doorway while the door slides.
        Rect origin = new Rect((int) mDoor.getX(),
                (int) mDoor.getY(),
                (int) (mDoor.getX() + mDoor.getWidth()),
                (int) (mDoor.getY() + mDoor.getHeight()));
        mDoor.setClipRect(origin);

        //一圈12个灯
        mLights = new DrawableBeanExtend[] {
                generateAndAddDrawableBean(context, 250, 175, R.drawable.level077_light_1, 10, null),
                generateAndAddDrawableBean(context, 325, 195, R.drawable.level077_light_2, 11, null),
                generateAndAddDrawableBean(context, 380, 250, R.drawable.level077_light_3, 12, null),
                generateAndAddDrawableBean(context, 401, 325, R.drawable.level077_light_4, 13, null),
                generateAndAddDrawableBean(context, 381, 400, R.drawable.level077_light_5, 14, null),
                generateAndAddDrawableBean(context, 326, 455, R.drawable.level077_light_6, 15, null),
                generateAndAddDrawableBean(context, 250, 475, R.drawable.level077_light_7, 16, null),
                generateAndAddDrawableBean(context, 175, 455, R.drawable.level077_light_8, 17, null),
                generateAndAddDrawableBean(context, 120, 400, R.drawable.level077_light_9, 18, null),
                generateAndAddDrawableBean(context, 100, 325, R.drawable.level077_light_10, 19, null),
                generateAndAddDrawableBean(context, 121, 250, R.drawable.level077_light_11, 20, null),
                generateAndAddDrawableBean(context, 175, 195, R.drawable.level077_light_12, 21, null)
                };
                
        // All lights start hidden; only ticker and blink messages show them.
        for (int i = 1; i <= mLights.length; i++)
        {
            mLights[i - 1].setVisiable(false);
        }
        
        //提示按钮
        mHintButton = generateAndAddDrawableBean(context,
                281,
                592,
                R.drawable.level077_lightbutton1,
                31,
                null);
        
        mActionButton = generateAndAddDrawableBean(context,
                555,
                354,
                R.drawable.level077_green,
                32,
                null);
                
        mOverlay = generateAndAddDrawableBean(context,
                0,
                0,
                R.drawable.level077_mask,
                40,
                null);
        mOverlay.setVisiable(false);
        
        mHint = generateAndAddDrawableBean(context,
                267,
                342,
                R.drawable.level077_7,
                30,
                null);
        mHint.setVisiable(false);
    }
    
    /**
     * Presses on the hint or green button start messages; any up, outside or cancel stops the
     * ticker and tests the winning index, so the result depends only on how many 80 ms ticks ran.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //锁定时交给父类处理
        if (context.isLock)
        {
            return super.onTouchEvent(event);
        }
        
        final float x = event.getX();
        final float y = event.getY();
        boolean result = false;
        if (mIsLevelFinish)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if (Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen)
                {
                    victory();
                    context.playSound("victory");
                }
            }
            result = super.onTouchEvent(event);
        }
        else
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN :
                    if (Utils.isContainPoint(mHintButton, x, y))
                    {
                        mHandler.sendMessage(mHandler.obtainMessage(TOGGLE_HINT,
                                Boolean.TRUE));
                    }
                    else if (Utils.isContainPoint(mActionButton, x, y))
                    {
                        mCurrentLightIndex = 0;
                        // Pending ticks are dropped first so a second press cannot run two tickers
                        // at once.
                        mHandler.removeMessages(LIGHT_TICKER);
                        mHandler.sendMessage(mHandler.obtainMessage(LIGHT_TICKER,
                                Boolean.TRUE));
                    }
                    // Down events are consumed here and never reach super.
                    return true;
                case MotionEvent.ACTION_UP :
                case MotionEvent.ACTION_OUTSIDE :
                case MotionEvent.ACTION_CANCEL :
                    // Removing the pending tick before sending the empty one makes the clear the
                    // last ticker message, and it is queued ahead of BLINK_LIGHT, so the reset
                    // runs before light 7 is shown.
                    mHandler.removeMessages(LIGHT_TICKER);
                    mHandler.sendEmptyMessage(LIGHT_TICKER);
                    // E.g. 8 ticks light indices 0..7 and leave the count at 8, a win; 20 ticks
                    // also give 20 % 12 == 8.
                    mIsLevelFinish = (mCurrentLightIndex % mLights.length == 8);
                    
                    if (mIsLevelFinish)
                    {
                        mHandler.removeMessages(BLINK_LIGHT);
                        mHandler.sendEmptyMessage(BLINK_LIGHT);
                    }
                    break;
            }
            result = super.onTouchEvent(event);
        }
        return result;
    };
    
    /**
     * Marks the level open and finished, then moves the door from its current x to x minus its
     * width, with duration argument 1000 and this as listener.
     */
    @Override
    public void openTheDoor()
    {
        setOpen(true);
        mIsLevelFinish = true;
        mIsDoorOpen = true;
        mDoor.runAction(new TranslateAction(mDoor.getX(),
                mDoor.getY(),
                mDoor.getX() - mDoor.getWidth(),
                mDoor.getY(),
                1000,
                this));
    }
    
    @Override
    public void destroy()
    {
        // Pending handler messages are removed so no hint, ticker or blink callback runs after the
        // level is torn down.
        super.destroy();
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level059_toolbar_torch");
        mHandler.removeMessages(BLINK_LIGHT);
        mHandler.removeMessages(LIGHT_TICKER);
        mHandler.removeMessages(TOGGLE_HINT);
    }
    
    @Override
    public void start()
    {
        super.start();
        addProperty("level045_knife_toolbar_hd");
        addProperty("level059_toolbar_torch");
    }
    
    protected void resetLigths()
    {
        int length = mLights.length;
        for (int i = 0; i < length; i++)
        {
            mLights[i].setVisiable(false);
        }
    }

    @Override
    public void onActionStart(DrawableBeanExtend target, Action action)
    {
    }

    /**
     * Called when the door slide ends; openTheDoor has already set mIsDoorOpen, so this only sets
     * it again.
     */
    @Override
    public void onActionStop(DrawableBeanExtend target, Action action)
    {
        mIsDoorOpen = true;
    }
}
