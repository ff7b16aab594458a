/*
 * Runs a level where a door split into two halves opens only after each half's button has been
 * held for the right length of time: the left one for just over 8.5 to just under 9.5 seconds, the
 * right one for 2.5 to 3.5 seconds. onTouchEvent times each press from ACTION_DOWN to ACTION_UP
 * and cancels it if the finger drifts. checkIsSuccess lights a half and calls openTheDoor once
 * both are lit. openTheDoor posts runnableOpen, which slides the halves apart step by step and
 * then sets isSuccessFlag. onDraw clips each moving half to its starting rectangle, and
 * isSuccessFlag enables the next button.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level93 extends LevelView
{
    /**
     * Keys into the inherited items map. The same strings are used to look beans up in touch
     * handling and to choose which beans onDraw clips.
     */
    private String str_arrow_next = "arrow_next";
    private String screenBackground = "screenBackground";
    private String strDbLeftBtn = "strDbLeftBtn";
    private String strDbRightBtn = "strDbRightBtn";
    private String strDbNine = "strDbNine";
    private String strDbThree = "strDbThree";

    private Bitmap bmpNineGray;
    private Bitmap bmpNineLight;
    private Bitmap bmpThreeGray;
    private Bitmap bmpThreeLight;
    private Bitmap bmpBtnNomal;
    private Bitmap bmpBtnPress;

    /**
     * dbX holds the x positions of the left half, left button, right half and right button; dbY
     * holds the door row (218) and the button row (621).
     */
    private float [] dbX = new float[]{126,151,320,351};
    private float [] dbY = new float[]{218,621};

    private Paint paint;
    /**
     * Filled in by the constructor as twice the platform's scaled touch slop. Moving farther than
     * this on either axis cancels a held button.
     */
    private int slop = 0;
    private Rect doorLeftRect;
    private Rect doorRightRect;
    private int doorWidth;

    /**
     * startTime is set on ACTION_DOWN and subtracted from the ACTION_UP time to get the hold
     * duration in milliseconds. isClickLeft and isClickRight record which button is held, and
     * isOpenDoor turns on clipping in onDraw.
     */
    long startTime = 0;
    boolean isClickLeft = false;
    boolean isClickRight = false;
    boolean isOpenDoor = false;
    private boolean isSuccessFlag =false;
    
    /**
     * Running total of how far each half has moved, compared against doorWidth to decide when to
     * stop.
     */
    float moveWidth = 0;
	/**
	 * Each run moves the left half left and the right half right by Global.DOORMOVESTEP, redraws,
	 * and posts itself again after Global.THREADSLEEPTIME. When moveWidth passes doorWidth it
	 * stops posting and sets isSuccessFlag.
	 */
	Runnable runnableOpen = new Runnable() {   
        public void run() {   
        	if(items!=null){
        		// The test uses <=, so there is one step past an exact multiple. With a step of 10
        		// and a doorWidth of 100, it moves eleven times, 110 pixels in all.
        		if(moveWidth<=doorWidth){
        			DrawableBean dbLeft = items.get(strDbNine);
        			dbLeft.setX(dbLeft.getX()-Global.DOORMOVESTEP);
        			DrawableBean dbRight = items.get(strDbThree);
        			dbRight.setX(dbRight.getX()+Global.DOORMOVESTEP);
        			postInvalidate();
		            handler.postDelayed(this, Global.THREADSLEEPTIME); 
		            // This is added after the next run is posted, but the Handler runs that post
		            // later on the same thread, so the new value is already in place when the
		            // check repeats.
		            moveWidth+=Global.DOORMOVESTEP;
        		}else{//success   
        			// Nothing reposts after this point, so the animation ends here. From now on
        			// ACTION_DOWN ignores the two buttons and watches only the next button.
        			isSuccessFlag = true;
        		}
        	}
        }   
    };  
    
    /**
     * Created when the view is constructed. It posts runnableOpen onto the thread of that
     * construction, so the bitmap moves and the flag updates happen in sequence with touch
     * handling.
     */
    private Handler handler = new Handler(); 
    public Level93(Main context)
    {
        super(context);
        
        initPaint();

        initBitmap();
        initDrawable();
        
        // The map is replaced with the result of Utils.mapSort after all beans have been put in,
        // since onDraw paints in the order in which it iterates the entries.
        items = Utils.mapSort(items);  
  ViewConfiguration vf = ViewConfiguration.get(context);
// The slop is doubled so that small finger wobble while holding for several seconds does not
// cancel the press.
slop = vf.getScaledTouchSlop() * 2;
    }
    
    /**
     * Adds the same three property names that destroy removes.
     */
    @Override
    public void start() {
    	super.addProperty("level045_knife_toolbar_hd");
    	super.addProperty("level059_toolbar_torch");
    	super.addProperty("level91_toolbar_brush");
    }
    
	/**
	 * Sets isOpenDoor before the first move so that onDraw already clips the halves when the first
	 * step is drawn.
	 */
	@Override
    public void openTheDoor()
    {   
        setOpen(true);
        isOpenDoor = true;
        handler.post(runnableOpen);  
    }
    
	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
	}

	public void initBitmap()
    { 
        bmpNineGray = Utils.getBitmapFromResource(context, R.drawable.level93_door_l_0);
        bmpNineLight = Utils.getBitmapFromResource(context, R.drawable.level93_door_l_1);
        bmpThreeGray = Utils.getBitmapFromResource(context, R.drawable.level93_door_r_0);
        bmpThreeLight = Utils.getBitmapFromResource(context, R.drawable.level93_door_r_1);
        bmpBtnNomal = Utils.getBitmapFromResource(context, R.drawable.level93_button_0);
        bmpBtnPress = Utils.getBitmapFromResource(context, R.drawable.level93_button_1);
    }

    public void initDrawable()
    { //初始化DrawableBean  
        items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level93_bg, 0));
        items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));
    	  
        DrawableBean  doorBean = new DrawableBean(context, 126, 218, R.drawable.level080_door, 10);//有首尾标识的门图片
        
        
        DrawableBean dbNine = new DrawableBean(context, dbX[0], dbY[0], 10);//门左
        dbNine.setImage(bmpNineGray); 
        
        DrawableBean dbThree = new DrawableBean(context, dbX[2], dbY[0], 10);//门右
        dbThree.setImage(bmpThreeGray);
        
         // Each half travels half the width of the whole door image, which decides when
         // runnableOpen stops.
         doorWidth = doorBean.getImage().getWidth()/2;
        
        // Both rectangles hold each half's starting bounds and are never updated. As a half slides
        // outward, the part leaving its rectangle is clipped away.
        doorRightRect = new Rect();
        doorRightRect.left = (int) dbThree.getX();
        doorRightRect.top = (int) dbThree.getY();
        doorRightRect.right = (int) dbThree.getX()+dbThree.getImage().getWidth();
        doorRightRect.bottom = (int) dbThree.getY()+ dbThree.getImage().getHeight();
        
        doorLeftRect = new Rect();
        doorLeftRect.left = (int) dbNine.getX();
        doorLeftRect.top = (int) dbNine.getY();
        doorLeftRect.right = (int)dbNine.getX()+dbNine.getImage().getWidth();
        doorLeftRect.bottom = (int) dbNine.getY()+dbNine.getImage().getHeight();
        //初始化左右的按钮
        DrawableBean dbLeftBtn = new DrawableBean(context,dbX[1], dbY[1], 10);
        // Both buttons start with the normal image and switch to bmpBtnPress while held.
        dbLeftBtn.setImage(bmpBtnNomal);
        DrawableBean dbRightBtn = new DrawableBean(context,dbX[3], dbY[1], 10);
        dbRightBtn.setImage(bmpBtnNomal);
        items.put(strDbNine, dbNine);//门
        items.put(strDbThree, dbThree); 
        items.put(strDbLeftBtn, dbLeftBtn);//button
        items.put(strDbRightBtn, dbRightBtn);
    }  
    /**
     * Where the current press started, used to measure drift on ACTION_MOVE.
     */
    float startX,startY;
    public boolean onTouchEvent(MotionEvent event)
    {
        float currentX = event.getX();
        float currentY = event.getY();
        // While context.isLock is set, every touch is swallowed. The method returns true in every
        // case, so this view consumes all events.
        if (! context.isLock)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                	startX = currentX;
                	startY = currentY;
                	startTime = System.currentTimeMillis();
                	// A press on a button lights its half at once. The half goes back to gray
                	// later if the press drifts or is held for the wrong time.
                	if(!isSuccessFlag&&Utils.isContainPoint(items.get(strDbLeftBtn), currentX, currentY)){
                		isClickLeft = true;
                		changeBitMap(strDbLeftBtn,bmpBtnPress);
                		changeBitMap(strDbNine,bmpNineLight);
                	}else if(!isSuccessFlag&&Utils.isContainPoint(items.get(strDbRightBtn), currentX, currentY)){//btn_right
                		isClickRight = true;
                		changeBitMap(strDbRightBtn,bmpBtnPress);
                		changeBitMap(strDbThree,bmpThreeLight);
                	}else if(isSuccessFlag&&Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY()))
		            {
                		context.playSound("victory");
                		 super.victory();
			         }
                	// This redraw runs on every ACTION_DOWN, including taps that hit nothing.
                	invalidate();
                	break;
                case MotionEvent.ACTION_MOVE :
                	// Drift is measured from the press start on each axis separately, so exceeding
                	// slop on either axis is enough to cancel.
                	int duraX = (int) Math.abs((currentX-startX));
                	int duraY = (int) Math.abs((currentY-startY));
               	 
                	 // A cancelled press clears its click flag, so the following ACTION_UP does
                	 // not time it.
                	 if(isClickLeft&&(duraX>slop||duraY>slop)){
                		 changeBitMap(strDbNine,bmpNineGray);
                		 changeBitMap(strDbLeftBtn, bmpBtnNomal);
                		 isClickLeft = false;
                		 invalidate();
                	 }else if(isClickRight&&(duraX>slop||duraY>slop)){
                		 changeBitMap(strDbThree,bmpThreeGray);
                		 changeBitMap(strDbRightBtn, bmpBtnNomal);
                		 isClickRight = false;
                		 invalidate();
                	 }
                	 break;
                case MotionEvent.ACTION_UP:
                    // Only a press that is still active is judged. Its button returns to normal
                    // whether or not the timing was right.
                    long endTime = System.currentTimeMillis();
                	if(isClickLeft){//leftBtn
                		isClickLeft = false;
                		changeBitMap(strDbLeftBtn,bmpBtnNomal);
                		// flag 0 means the left half and 1 the right half.
                		checkIsSuccess(startTime,endTime,0);
                		invalidate();
                	}else if(isClickRight&&(!isSuccessFlag)){//rightBtn
                		isClickRight = false;
                		changeBitMap(strDbRightBtn,bmpBtnNomal);
                		checkIsSuccess(startTime, endTime,1); 
                		invalidate();
                	}
                    break;
            }
        }
        return true;
    }
    //flag 0=左，1=右
    public void checkIsSuccess(long start,long end,int flag){
    	// The window bounds are exclusive: 9000 ms lights the left half, while exactly 8500 or
    	// 9500 does not. The flag set by a success is never cleared, so either half can be done
    	// first.
    	long duration = end-start;
    	System.out.println("duration = "+duration);
    	if(flag==0){
    		// openTheDoor is called only when the other half is already lit.
    		if(duration>8500&&duration<9500){//点亮左边
    			isLeftLight = true;
    			if(isRightLight){
    				openTheDoor();
    			}
    		}else{
    			// A wrong time makes the half gray again, undoing the highlight shown on
    			// ACTION_DOWN.
    			changeBitMap(strDbNine,bmpNineGray);
    			invalidate();
    		}
    	}
    	if(flag==1){
    		if(duration>2500&&duration<3500){//点亮右边
    			isRightLight = true;
    			if(isLeftLight){
    				openTheDoor();
    			}
    		}else{
    			changeBitMap(strDbThree,bmpThreeGray);
    			invalidate();
    		}
    	}
    
    }
    /**
     * The name must be a key already present in items, or the lookup result is dereferenced as
     * null.
     */
    public void changeBitMap(String name,Bitmap bmp){
    	 items.get(name).setImage(bmp);
    }
    
    /**
     * Become true after a correctly timed hold of the matching button and are never reset.
     */
    private boolean isLeftLight = false;
    private boolean isRightLight = false;
    /**
     * Paints every visible bean that has an image in map iteration order. Once the door is
     * opening, each half is drawn inside a save/restore pair, so its clip does not affect the
     * beans drawn after it.
     */
    @Override
    protected void onDraw(Canvas canvas){
		if(items!=null){
        	Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();   
        	while (iter.hasNext()) {   
        		Map.Entry<String, DrawableBean> entry = iter.next();   
        		DrawableBean val = entry.getValue();   
        		if(val != null && val.getImage() != null){
        			String key = entry.getKey();   
        			if(val.visiable)
        			{
        				// Matching is case-insensitive against the stored keys. The clip uses the
        				// half's starting rectangle while its x keeps changing.
        				if(isOpenDoor&&key.equalsIgnoreCase(strDbThree))
        				{   
        					canvas.save();
	                      	canvas.clipRect(doorRightRect.left,doorRightRect.top,doorRightRect.right,doorRightRect.bottom);
	        				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint); 
	        				canvas.restore();
        				}else if(isOpenDoor&&key.equalsIgnoreCase(strDbNine))
        				{
        					canvas.save();  
	        				canvas.clipRect(doorLeftRect.left, doorLeftRect.top, doorLeftRect.right, doorLeftRect.bottom);
	        				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint); 
	        				canvas.restore();  
        				}else{	 
        					// Before the door opens, the halves are also drawn here without a
        					// clip.
        					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint); 
        				}
        			}
        		}   
	        	}   
        }
    }
    
    /**
     * One anti-aliased Paint is shared by every drawBitmap call in onDraw.
     */
    public void initPaint()
    { //初始化画笔
        paint = new Paint();
        paint.setAntiAlias(true); //抗锯齿
    }
}
