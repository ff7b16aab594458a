/*
 * Runs a keypad puzzle: twelve text buttons laid out in a grid feed a display string, and the
 * enter key compares that string with the victory constant. onTouchEvent edits contentText and
 * shows a pressed image on touch down, then restores the saved image on touch up. On a match,
 * openTheDoor draws every button into the door bitmap, removes the buttons and starts a Handler
 * loop that slides the door left. Once the door has moved past its width, isVictory enables the
 * next-level arrow. isForbiddenInput blocks all touches while a code is being checked or the door
 * is starting to open.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.TextDrawableBean;
import com.galvavex.android_100fl.Utils;

/**
 * 万圣节第七关
 */
public class LevelHalloween7 extends LevelView{
    private final String screenBackground = "screenBackground";
    private final String arrow_next = "arrow_next";
    private final String buttonSound = "num";

    //===========================================================================
    private final String gridItem = "gridItem";
    private final String content = "content";
    private final String victory = "39";
    private final int row = 3;
    private final int column = 4;
    public final String[] buttonText = {"1","2","3","4","5","6","7","8","9","Del","0","Ent"};
    /**
     * Normal button image saved on touch down, so touch up can put it back after the pressed image
     * was loaded.
     */
    private Bitmap tempBitmap;
    /**
     * Set while checking a code; on a match it stays set until the first animation tick clears it.
     */
    private boolean isForbiddenInput = false;
    private boolean isVictory = false;
    private String contentText = "";
    /**
     * Index of the button held down, or -1 when none; touch up uses it to restore that button.
     */
    private int selelct = -1;
    public LevelHalloween7(Main context) {
        super(context);

        //游戏背景
        DrawableBean drawableBean = new DrawableBean(context, 0, 0, R.drawable.levels007_bg, 0);
        items.put(screenBackground, drawableBean);

        /************************************门*********************************************/
        DrawableBean doorLeft = new DrawableBean(context,  120, 218, R.drawable.levels007_door, 2);
        items.put("door_left", doorLeft);

        // Door bounds at the starting position; openTheDoor sizes the combined door bitmap from
        // it, and the animation uses its width as the slide distance.
        doorRect_left = new Rect();
        doorRect_left.left   = (int)doorLeft.getX();
        doorRect_left.top    = (int)doorLeft.getY();
        doorRect_left.right  = (int)doorLeft.getX() + doorLeft.getImage().getWidth();
        doorRect_left.bottom = (int)doorLeft.getY() + doorLeft.getImage().getHeight();
        /*******************************************************************************/

        /*****************数字按钮*****************/
        float x = 132;
        float y = 296;
        float intervalX = 133;
        float intervalY = 68;

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DS-DIGIB.ttf");
        Paint paint = new Paint();
        paint.setTextSize(30f);
        paint.setColor(0xffffffff);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(typeface);

        int index = 0;
        // Builds four rows of three buttons; index = r*row + c - 1 walks buttonText in reading
        // order. For example, r = 1, c = 2 gives index 4, label "5", at x 132 + 133 = 265 and y
        // 296 + 68 = 364.
        for(int r = 0; r < column; r++){
            x = 132;
            for(int c = 1; c <= row; c++){
                index = (r*row + c) - 1;
                items.put(gridItem + index, new TextDrawableBean(context, buttonText[index], paint, 42, 32, x, y, R.drawable.levels007_btn_0, 4));
                x += intervalX;
            }
            y += intervalY;
        }



        /*****************显示内容*****************/
        Paint paint_ = new Paint();
        paint_.setTextSize(30f);
        paint_.setColor(0xffffffff);
        paint_.setTextAlign(Paint.Align.RIGHT);
        paint_.setTypeface(typeface);

        // Display field for the typed code, right-aligned and using the same font.
        items.put(content, new TextDrawableBean(context, contentText, paint_, 271, 30, 140, 225, R.drawable.levels007_blank, 4));

        /*******************按钮声音*******************/
        items = Utils.mapSort(items);

        context.loadSound(buttonSound);
    }

    @Override
    public void start() {
    }

    @Override
    public void destroy() {
        context.removeSound(buttonSound);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swallows every touch while a code check or the start of the door opening is pending.
        if(isForbiddenInput){
            return true;
        }

        if(context.isLock) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按钮监听
                for(int i = 0; i < (row*column); i++){
                    if(isVictory){
                        break;
                    }
                    TextDrawableBean tdb = (TextDrawableBean)items.get(gridItem + i);
                    if(Utils.isContainPoint(tdb, event.getX(), event.getY())){
                        // Index 9 is Del and removes the last character. Index 11 is Ent, which
                        // checks the code and then clears the text whether or not it matched.
                        // Other keys append their label, up to 18 characters.
                        if(i == 9){//删除
                            if(contentText.length() > 0){
                                contentText = contentText.substring(0, contentText.length()-1);
                            }
                        }else if(i == 11){//回车
                            checkVictory();
                            contentText = "";
                        }else{
                            if(contentText.length() < 18){
                                contentText += buttonText[i];
                            }
                        }
                        refreshContent(contentText);

                        // Saves the normal image, then loads the pressed resource into the button
                        // until touch up.
                        tempBitmap = tdb.getImage();
                        tdb.setResId(R.drawable.levels007_btn_1);
                        tdb.refreshImage();

                        context.playSound(buttonSound);

                        invalidate();
                        selelct = i;
                        return true;
                    }
                }

                //通关监听
                if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
                    context.playSound("victory");
                    super.victory();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // After a correct code the buttons have been removed from items, so tdb can be
                // null here, and then the restore is skipped.
                if(selelct >= 0){
                    TextDrawableBean tdb = (TextDrawableBean)items.get(gridItem + selelct);
                    selelct = -1;
                    if(tdb != null){
                        tdb.setResId(R.drawable.levels007_btn_0);
                        Bitmap tempB = tdb.getImage();
                        // Puts the saved normal image back and recycles the pressed bitmap, which
                        // the button no longer holds.
                        tdb.setImage(tempBitmap);
                        tempB.recycle();
                        invalidate();
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**刷新提示****/
    private void refreshContent(String str){
        TextDrawableBean tdb = (TextDrawableBean)items.get(content);
        tdb.setText(str);
        tdb.refreshImage();
    }

    /**检测正确性**/
    private void checkVictory(){
        isForbiddenInput = true;

        boolean isSuccess = false;
        // The typed text must equal the victory string exactly; any other text, including empty
        // text, reopens input at once.
        if(contentText.equals(victory)){
            isSuccess = true;
        }

        if(isSuccess){
            openTheDoor();
        }else{
            isForbiddenInput = false;
        }
    }

    @Override
    public void openTheDoor() {
        //设置状态(true 表示通关)
        setOpen(true);
        refreshContent("");

        // Draws the door and then each button, at its offset from the door's origin, into one
        // bitmap, so the keypad slides with the door as a single image; the buttons are then
        // removed from items and their images recycled.
        Bitmap door = Bitmap.createBitmap(doorRect_left.width(), doorRect_left.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(door);

        DrawableBean door_leftDrawableBean = items.get("door_left");
        canvas.drawBitmap(door_leftDrawableBean.getImage(), 0, 0, null);

        for(int i = 0; i < buttonText.length; i++){
            String str = gridItem + i;
            DrawableBean temp = items.get(str);
            canvas.drawBitmap(temp.getImage(), temp.getX()- door_leftDrawableBean.getX(), temp.getY()- door_leftDrawableBean.getY(), null);
            items.remove(str);
            temp.getImage().recycle();
        }
        door_leftDrawableBean.setImage(door);

        //下一关箭头
        items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
        //排序!排序!排序!
        items = Utils.mapSort(items);

        // The slide starts after one tick interval.
        handler.postDelayed(runnable, Global.THREADSLEEPTIME);
    }

    Handler handler = new Handler();
    int moveWidth = 0;
    Runnable runnable = new Runnable(){
        @Override
        public void run() {
            if(items != null){
                // Keeps moving while the distance moved so far is at most the door width; because
                // moveWidth grows after the check, the total slide can exceed the width by up to
                // one step before isVictory is set.
                if(moveWidth <= doorRect_left.width()){
                    items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
                    postInvalidate();
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                    moveWidth += Global.DOORMOVESTEP;
                }else{
                    isVictory = true;
                }
                // Cleared on every tick, so input returns after the first step even though
                // isVictory waits for the slide to end.
                isForbiddenInput = false;
            }

        }
    };
}
