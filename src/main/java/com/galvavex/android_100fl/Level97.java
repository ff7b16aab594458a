/*
 * Runs a room whose door opens when four digit panels read 3, 5, 7, 7. Each tap on a panel steps
 * its digit, and onDraw paints the digits on top. The accelerometer slides a balloon sideways
 * until it is popped with the knife property. Popping it drops a paper, which can be picked up as
 * a property and applied to the wall paper to show its full image. Once the digits match, the door
 * slides away, onActionStop sets mIsDoorOpen, and a tap on the next arrow calls victory.
 */
package com.galvavex.android_100fl;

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

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

/** 关卡97 
 */

public class Level97 extends LevelViewExtend implements 
Action.OnActionListener,SensorEventListener
{ 
	/**
	 * Target digit per panel, in the order the panels are added to mDigitals.
	 */
	private static final int[] LEVEL_FINISH_INDEX_ARRAY=new int[]{3,5,7,7};
	private TextPaint mTextPaint=new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private int mFontHeight;
	private SensorManager mSensorManager;
	 
	
	private DrawableBeanExtend mArrowNext;
	private DrawableBeanExtend mDoor;
	private DrawableBeanExtend mBalloon;
	private ArrayList<DrawableBeanExtend> mDigitals;
	private DrawableBeanExtend mPaper;
	private DrawableBeanExtend mPaperInBalloon;
	private Bitmap mPaperFull;

	private int mBalloonBoundRight;
	private int mBoundsBottom;

	private boolean mIsLevelFinish;
	private boolean mIsDoorOpen;

 

	public Level97(Main context  ) {
		super(context ); 
		
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/IMPACT.ttf"));		 
		Rect tempRect = new Rect();
		// Height of the "1" glyph is used as the downward baseline offset when digits are drawn
		// centred on a panel. It is measured once, here.
		mTextPaint.getTextBounds("12", 0, 1, tempRect);
		mFontHeight=tempRect.bottom-tempRect.top;
		 
		context.loadSound("level_45_balloon");
		context.loadSound("level097_digital");
		 
		
		generateAndAddDrawableBean(context ,  0, 0	, R.drawable.level097_bg  , 0, null);		 
		
		mArrowNext=generateAndAddDrawableBean(context ,   283, 342	, R.drawable.level001_button_next_hd  , 1, null);
		
		mDoor =	generateAndAddDrawableBean(context ,  127, 217	, R.drawable.level097_door  , 2, null);
		Rect door = new Rect(mDoor.getX(),mDoor.getY(),mDoor.getX()+mDoor.getWidth() , mDoor.getY()+mDoor.getHeight());		 
		mDoor.setClipRect(door);
		
		mBalloon = generateAndAddDrawableBean(context ,  37, 106	, R.drawable.level097_balloon  , 20, null);
		
		mDigitals=new ArrayList<DrawableBeanExtend>();
		// The trailing 0 is each panel's starting digit, later read and written as data[0].
		generateAndAddDrawableBean(context ,  119  , 540	, R.drawable.level097_scoreboard_1   , 15,mDigitals,0);
		generateAndAddDrawableBean(context ,  228  , 540	, R.drawable.level097_scoreboard_2   , 15,mDigitals,0);
		generateAndAddDrawableBean(context ,  334  , 540	, R.drawable.level097_scoreboard_2   , 15,mDigitals,0);
		generateAndAddDrawableBean(context ,  437  , 540	, R.drawable.level097_scoreboard_0   , 15,mDigitals,0);
		
		mPaper = generateAndAddDrawableBean(context ,  266  , 144	, R.drawable.level097_paper_0   , 11, null);
		mPaperFull = DrawableBeanExtend.prepareImage(context, R.drawable.level097_paper_1, 0);
		 
		mPaperInBalloon =generateAndAddDrawableBean(context ,  0  , 0	, R.drawable.level097_toolbar_paper   , 19, null);
		mPaperInBalloon.setVisiable(false);
		
		mSensorManager =(SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// Tilt tracking starts here; it is unregistered when the balloon is popped or in destroy.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	
	}
 
	
	 
	
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag=false;
		if(!context.isLock)
		{
				float x=event.getX();
				float y=event.getY();
				int action = event.getAction();
				 if(mIsLevelFinish)
				 {
					 if(event.getAction()==MotionEvent.ACTION_DOWN)
					 {
						 if(Utils.isContainPoint(mArrowNext  , x , y)&&mIsDoorOpen)
						 {
							 this.victory();
							 context.playSound("victory");
						 }
					 }
					 flag = super.onTouchEvent(event);
				 }
				 else
				 { 

					 switch(action){
						 case MotionEvent.ACTION_DOWN:{
							 String property = this.getProperty();
							 // Popping needs the knife selected in the toolbar. The balloon is
							 // hidden, and the paper is centred on the balloon and dropped to the
							 // lower bound over 1000 ms.
							 if(Utils.isContainPoint(mBalloon, x, y)&&"level045_knife_toolbar_hd".equals(property))
							 {	
								 context.playSound("level_45_balloon");
								 mSensorManager.unregisterListener(this);

								 DrawableBeanExtend balloonBean = mBalloon;
								 DrawableBeanExtend paperInBalloonBean = mPaperInBalloon;

								 balloonBean.setVisiable(false);
								 int centerX = balloonBean.getCenterX();
								 int centerY = balloonBean.getCenterY();
								 int startX = centerX-paperInBalloonBean.getWidth()/2;
								 int startY = centerY-paperInBalloonBean.getHeight()/2;
								 paperInBalloonBean.setPosition(startX,startY);
								 paperInBalloonBean.setVisiable(true);
									 
								 // mBoundsBottom is set in onSizeChanged, so it is zero if a tap
								 // arrives before the first layout.
								 int endY=mBoundsBottom-paperInBalloonBean.getHeight();
								 
								 TranslateAction paperInBalloonTransAction = new TranslateAction(startX,startY,startX,endY,1000,null);
								 paperInBalloonBean.runAction(paperInBalloonTransAction);
								 return true;
							 }else if(Utils.isContainPoint(mPaperInBalloon , x ,y)){								 
								 mPaperInBalloon.setVisiable(false);								
								 this.addProperty("level097_toolbar_paper");
								 return true;
							 }else if(Utils.isContainPoint(mPaper , x ,y)&&"level097_toolbar_paper".equals(property)){
								 mPaper.setImage(mPaperFull);
								 return true;
							 }									
							 // Any other touch-down steps a digit panel; a miss is still consumed.
							 DrawableBeanExtend drawableBean = this.findDrawableBeanByCoordinate(x,y,mDigitals);
							 if(drawableBean==null){ 
								 return true;
							 }
							 Object[] data = (Object[])drawableBean.getData();
							 int i = (Integer)data[0];
							 // Digits cycle 0 to 9 and wrap, so 9 becomes 0.
							 i = (i+1)%10;
							 data[0]=i;
							 drawableBean.unlock();
							 context.playSound("level097_digital");
							 
							 if(this.validateLevelFinish()){
								 mIsLevelFinish=true;
								 // This class is the door animation's listener, so the next arrow
								 // only responds once the slide has ended.
								 mDoor.runAction(new TranslateAction(0,1,0,1,-mDoor.getWidth(),1,0,1,1000,this));
							 }
							 break;
						 }
					 }
					 // While unfinished, every event is consumed without reaching the base class.
					 flag = true;
				 }

		}
		else
		{
			flag=super.onTouchEvent(event);;
		}

		return flag;
	}
	
	private boolean validateLevelFinish(){ 
		boolean result = true;
		ArrayList<DrawableBeanExtend> dbs = mDigitals;
		int size = dbs.size();
		DrawableBeanExtend db;
		Object[] obj;
		int[] levelFinishIndexArray = LEVEL_FINISH_INDEX_ARRAY;
		for(int i=0;i<size;++i){
			db = dbs.get(i);
			obj = (Object[])db.getData();
			if((Integer)obj[0]!=levelFinishIndexArray[i])
			{
				result = false;
				break;
			} 
		}
		return result;   
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		TextPaint paint = mTextPaint;
		ArrayList<DrawableBeanExtend> dbs = mDigitals;
		DrawableBeanExtend db;
		Object[] data;
		int i;
		int fontHeight=mFontHeight; 
		// Draws each panel's digit centred horizontally (Align.CENTER), with its baseline one
		// glyph height below the panel centre.
		for(int size = dbs.size();size>0;--size){
			db = dbs.get(size-1);
			data = (Object[])db.getData();
			i =(Integer)data[0];
			canvas.drawText(String.valueOf(i), db.getCenterX(),db.getCenterY()+fontHeight,paint);
		}
		
	}
	
	@Override
	void start() {
		super.start();
		context.showPropertys("level045_knife_toolbar_hd");
		context.showPropertys("level059_toolbar_torch");
		context.showPropertys("level91_toolbar_brush");
	}
	
	@Override
	void destroy() {
		super.destroy();
		this.removeProperty("level097_toolbar_paper");
		mSensorManager.unregisterListener(this);
		
	}
	
/***** 相关实现方法 ***********************/
	public void onActionStart(DrawableBeanExtend arg0,Action arg1) {}

	/*** 显示动画结束 *************/
	public void onActionStop(DrawableBeanExtend db,Action action) {
		mIsDoorOpen = true;
		 
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x;
		
	 
		if(Global.SCREENRATATION!=0)
		{
			x = -event.values[1];
		}
		else
		{
			x = -event.values[0];
		}
		
		DrawableBeanExtend bean = mBalloon;
		int currentX =(int) Math.max(0,Math.min(bean.getX()+x, mBalloonBoundRight));
		bean.setX(currentX);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		
		
		View toolbar = context.findViewById(R.id.v_toolbar);
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Lower bound is the display height minus the toolbar's measured height, 50 dp and a
		// converted 30 units; it depends on the toolbar being measured by now.
		mBoundsBottom = (int)(dm.heightPixels-toolbar.getMeasuredHeight()-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm))-convertCoordinate(30.0F);
		mBalloonBoundRight=dm.widthPixels-mBalloon.getWidth();
		// Digit text size scales with the level's current scale: 28 at scale 1.
		mTextPaint.setTextSize(28*mCurrentScale);
	}





}
