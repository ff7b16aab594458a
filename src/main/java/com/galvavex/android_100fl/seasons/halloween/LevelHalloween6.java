/*
 * Runs a door-code puzzle where the player first taps the leaves or the hint to get a hint toolbar
 * item, then uses it on the wall panel to unlock four rotated arrow buttons. In logic, each button
 * press is checked against the next entry of correct: a match lights the next lamp from the bottom
 * up, and a miss turns every lamp off and restarts the sequence. When checkIsSuccess finds all
 * seven lamps lit, openTheDoor locks input and a Handler-driven Runnable slides the door and
 * buttons left, while onDraw clips them to the door frame. After that, only the next-level arrow
 * responds to taps.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 万圣节游戏第6关,开铁门的密码
 * 正确位置全部亮
 */
public class LevelHalloween6 extends LevelView{
    private static final String screenBackground = "screenBackground";
    public static final String str_arrow_next = "arrow_next";
    private static final String door = "door";

    Paint paint;
    private String soundName = "button";
    private boolean isSuccessFlag = false;
    /**
     * Holds the button tag pressed at each sequence position; only slots up to currentIndex are
     * meaningful, and each is compared with the same slot of correct.
     */
    int[] selected = new int[7];
    /**
     * Expected button tags, one per lamp; a press counts only when it equals the entry at
     * currentIndex.
     */
    int[] correct = {1,3,3,4,4,1,4};
    private String PNG_SUFFIX = ".png";
    private String JPG_SUFFIX = ".jpg";
    private Bitmap bmpAllWall;
    private Bitmap bmpLightWall;
    private String assertDec = "level_s006/";
    private ArrayList<DrawableBean> dbList;
    /**
     * Stays false until the hint item is used on the wall (tag 102); until then logic ignores the
     * arrow buttons.
     */
    private boolean isCanTouchBtn = false;
    /**
     * Position in the code sequence while guessing; reset to 0 on any wrong press.
     */
    private int currentIndex = 0;
    /**
     * Door bounds at its starting position; after success onDraw clips the sliding door and
     * buttons to this area, so they disappear as they leave the frame.
     */
    private Rect doorRect;
    private int doorWidth ;

    public LevelHalloween6(Main context){
        super(context);
        bmpAllWall = Utils.getBitmapFromAssert(context,assertDec + "level_s006_hint_wall_1"+PNG_SUFFIX);
        bmpLightWall = Utils.getBitmapFromAssert(context,assertDec +"level_s006_hint_light"+PNG_SUFFIX);

        dbList = new ArrayList<DrawableBean>();

        //游戏背景
        DrawableBean drawableBean = new DrawableBean(context, 0, 0,assertDec + "level_s006_bg" +JPG_SUFFIX, 0);
        items.put(screenBackground, drawableBean);

        //下一关箭头
        DrawableBean dbArrow = new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1);
        items.put(str_arrow_next,dbArrow);

        //门
        DrawableBean dbDoor = new DrawableBean(context, 124, 212, assertDec +"level_s006_door" + PNG_SUFFIX, 10);
        // Tag 5 puts the door in onDraw's success branch (tags 1 to 5), so it is clipped along
        // with the arrow buttons; it is also stored under the key "5".
        dbDoor.setTag(5);
        items.put(door,dbDoor);

        // Slide distance is the door image width plus 10 pixels, so the door travels fully past
        // its own width before the animation stops.
        doorWidth = dbDoor.getImage().getWidth() + 10;
        items.put(String.valueOf(5),dbDoor);

        doorRect = new Rect();
        doorRect.left   = (int)dbDoor.getX();
        doorRect.top    = (int)dbDoor.getY();
        doorRect.right  = (int)dbDoor.getX() + dbDoor.getImage().getWidth();
        doorRect.bottom = (int)dbDoor.getY() + dbDoor.getImage().getHeight();

        //箭头
        Bitmap bmp = Utils.getBitmapFromAssert(context,assertDec+"level_s006_btn"+PNG_SUFFIX);
        // The same button bitmap is reused four times with rotations 0, 90, 180 and 270; tags 1 to
        // 4 are the values logic records and compares with correct.
        addSpriteToArray(new DrawableBean(context ,325f,224,30), 1,bmp,0,true);
        addSpriteToArray(new DrawableBean(context ,325f,398,30), 2,bmp,90,true);
        addSpriteToArray(new DrawableBean(context ,135f,398,30), 3,bmp,180,true);
        addSpriteToArray(new DrawableBean(context ,135f,224,30), 4,bmp,270,true);

        //枯叶
        addSpriteToArray(new DrawableBean(context ,482,573,assertDec + "level_s006_leaves"+PNG_SUFFIX,25), 100);

        //初始提示
        addSpriteToArray(new DrawableBean(context ,499,603,assertDec + "level_s006_hint"+PNG_SUFFIX,20), 101);

        //底色
        addSpriteToArray(new DrawableBean(context ,65,338,assertDec + "level_s006_hint_wall_0"+PNG_SUFFIX,20),102);

        //特效
        float dis = 24;

        // Seven hidden lamps spaced 24 pixels apart: tags run from 206 at the top (y 330) to 200
        // at the bottom (y 330 + 6*24 = 474), and logic lights tag 200 + currentIndex, so lamps
        // fill from the bottom up.
        addSpriteToArray(new DrawableBean(context,57f,330,40), 206,bmpLightWall,0,false);
        addSpriteToArray(new DrawableBean(context,57,330+dis,40), 205,bmpLightWall,90,false);
        addSpriteToArray(new DrawableBean(context,57,330+2*dis,40), 204,bmpLightWall,0,false);
        addSpriteToArray(new DrawableBean(context,57,330+3*dis,40), 203,bmpLightWall,0,false);
        addSpriteToArray(new DrawableBean(context,57,330+4*dis,40), 202,bmpLightWall,270,false);
        addSpriteToArray(new DrawableBean(context,57,330+5*dis,40), 201,bmpLightWall,270,false);
        addSpriteToArray(new DrawableBean(context,74,330+6*dis,40), 200,bmpLightWall,90,false);


        //排序!排序!排序!
        items = Utils.mapSort(items);
    }

    @Override
    public void start() {
        // Registers two toolbar items for this level; destroy removes the same two names.
        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level013_toolbar_hammer_hd");
        paint = new Paint();
        context.loadSound(soundName);
    }

    @Override
    public void destroy() {
        super.removeProperty("level045_knife_toolbar_hd");
        super.removeProperty("level013_toolbar_hammer_hd");
        paint = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(items != null){
            Set<Map.Entry<String, DrawableBean>> entries = items.entrySet();
            Iterator<Map.Entry<String, DrawableBean>> iter =  entries.iterator() ;
            Map.Entry<String, DrawableBean> entry = null;
            DrawableBean val = null;
            String key = "";
            while (iter.hasNext()) {
                entry = iter.next() ;
                val = entry.getValue();

                if(val == null || val.getImage() == null) continue;
                key = entry.getKey();
                if(!val.visiable){
                    continue;
                }
                if(key.equalsIgnoreCase(screenBackground)){                     //如果是背景,则直接绘制
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    continue;
                }
                if(isSuccessFlag){//如果成功，只绘制开门效果
                    // Tags 1 to 5 are the four arrow buttons and the door; clipping them to
                    // doorRect hides whatever has slid out of the frame.
                    if(val.getTag() > 0 && val.getTag() < 6){
                       canvas.save();
                       canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
                       canvas.drawBitmap(val.getImage(), val.getMatrix(), paint);
                       canvas.restore();
                       continue;
                    }
                }
                canvas.drawBitmap(val.getImage(), val.getMatrix(), paint);
            }
        }



    }

    @Override
    public boolean onTouchEvent (MotionEvent event){
        // While the door animation holds context.isLock, touches go straight to the base class.
        if(context.isLock) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Once the door is open, only a tap on the next arrow matters; logic is no longer
                // reached, so currentIndex cannot move past the last slot.
                if(isSuccessFlag){
                    if(Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())){
                        context.playSound("victory");
                        super.victory();
                    }
                    break;
                }
                //将焦点获取
                DrawableBean db = findFocusByCoordinate(event.getX(), event.getY());
                // Taps outside every interactive sprite are consumed without calling logic.
                if(db == null)return true;
                //处理逻辑
                logic(db);
                break;
            case MotionEvent.ACTION_UP:

                break;
            case MotionEvent.ACTION_MOVE:

                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 判定是否过关：所有提示灯都亮起时开门
     */
    public void checkIsSuccess(){
        //将交互的DrawableBean全部列出来，判定是否成功
        for(DrawableBean db : dbList){
            // Only lamp tags 200 to 206 are checked; any lamp still hidden ends the check, so the
            // door opens only when all seven are lit.
            if((db.getTag() >=  200 && db.getTag() <= 206) && !db.visiable){
                 return;
            }
        }
        openTheDoor();
    }


    /**
     * 添加可交互点
     * @param db 需要添加的可交互点
     * @param tag  标记
     */
    public void addSpriteToArray(DrawableBean db, int tag,Bitmap bmp, float rotate, boolean visiable){
        // Setup for sprites built without an image: assigns the bitmap, rotation and visibility,
        // then registers the sprite in dbList for hit testing and in items under its tag as a
        // string key, which is how logic later finds lamps such as "203".
        db.setTag(tag);
        db.setImage(bmp);
        db.setRotate(rotate);
        db.setVisiable(visiable);
        dbList.add(db);
        items.put(String.valueOf(db.getTag()),db);
    }

    /**
     * 添加可交互点
     * @param db 需要添加的可交互点
     * @param tag  标记
     */
    public void addSpriteToArray(DrawableBean db, int tag){
        // Variant for sprites whose image came from their asset path; only the tag and the two
        // registrations are applied.
        db.setTag(tag);
        dbList.add(db);
        items.put(String.valueOf(db.getTag()),db);
    }


    /**
     * 按照坐标查找焦点事件
     * @param x 坐标-x
     * @param y 坐标-y
     * @return
     */
    public DrawableBean findFocusByCoordinate(float x, float y){
        DrawableBean db = null;
        int dbCount = dbList.size();
        // Scans dbList in insertion order and returns the first sprite that contains the point, so
        // the buttons win over the leaves, hint, wall and lamps where they overlap.
        for(int index = 0; index < dbCount; index++){
            db = dbList.get(index);
            boolean focusDb = Utils.isContainPoint(db, x, y);
            if(focusDb){
                return db;
            }
        }
        return null;
    }


    /**
     * 处理点击逻辑
     * @param db
     */
    public void logic(DrawableBean db) {
        // Arrow buttons count only after the wall was unlocked. Example with correct =
        // {1,3,3,4,4,1,4}: pressing 1 then 3 lights tags 200 and 201 and leaves currentIndex at 2,
        // while pressing 2 next would hide all lamps and reset currentIndex to 0.
        if(isCanTouchBtn && (db.getTag() > 0 && db.getTag() < 5)){
            context.playSound(soundName);
            switch (db.getTag()){
                case 1:
                    selected[currentIndex] = db.getTag();
                    break;
                case 2:
                    selected[currentIndex] = db.getTag();
                    break;
                case 3:
                    selected[currentIndex] = db.getTag();
                    break;
                case 4:
                    selected[currentIndex] = db.getTag();
                    break;
                default:
            }
            if(selected[currentIndex] == correct[currentIndex]){
                String key = String.valueOf(200 + currentIndex);
                DrawableBean temp = items.get(key);
                temp.setVisiable(true);
                invalidate();
                // Checked before the increment; after the seventh correct press this opens the
                // door, and the success state then keeps logic from being reached again.
                checkIsSuccess();
                currentIndex++;
            }else{
                // A wrong press hides every lamp from 200 through 206, so the whole sequence must
                // be entered again.
                for(int i= 200; i < 207; i++){
                    items.get(String.valueOf(i)).setVisiable(false);
                }
                invalidate();
                currentIndex = 0;
            }
        }else if(!isCanTouchBtn){
            // Tapping the leaves or the hint consumes the hint once: it is hidden, removed from
            // both items and dbList, and the hint item is added to the toolbar; the containsKey
            // check keeps later taps from repeating this.
            if((db.getTag() == 101 || db.getTag() == 100) && items.containsKey(String.valueOf(101))){
                items.get(String.valueOf(101)).setVisiable(false);
                dbList.remove(items.remove(String.valueOf(101)));
                super.addProperty("level_s006_toolbar_hint");
                invalidate();
            }else if(db.getTag() == 102){
                String pro = super.getProperty();
                // Using the hint item on the wall swaps in the full wall image and enables the
                // arrow buttons.
                if(pro != null && pro.equalsIgnoreCase("level_s006_toolbar_hint")){
                    db.setImage(bmpAllWall);
                    isCanTouchBtn = true;
                    invalidate();
                }
            }
        }

    }

    @Override
    public void openTheDoor() {
        setOpen(true);

        // Input is locked until the slide finishes; isSuccessFlag switches onDraw and onTouchEvent
        // to their success behaviour.
        context.isLock = true;
        isSuccessFlag = true;
        handler.postDelayed(runnableColse, 100);
    }

    //=========================开门设置===========================
    Handler handler = new Handler();
    int moveWidth = 0;
    float moveStep = Global.DOORMOVESTEP;
    Runnable runnableColse = new Runnable(){
        @Override
        public void run() {
            if(items != null){
                //开门
                moveWidth +=moveStep;
                if(moveWidth <= doorWidth){
                    items.get(door).setMoveDistance(-moveStep, 0);

                    // Arrow buttons (tags 1 to 4) slide together with the door.
                    for(DrawableBean db : dbList){
                        if(db.getTag() >= 1 && db.getTag() <= 4){
                            db.setMoveDistance(-moveStep, 0);
                        }
                    }

                    invalidate();
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                }else{
                    // Animation done; unlocking lets onTouchEvent reach the next-arrow check.
                    context.isLock = false;
                }
            }

        }
    };
}
