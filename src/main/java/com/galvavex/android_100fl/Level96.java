/*
 * Runs a five-piece puzzle in which pieces are dragged (kept inside the screen width and the top
 * 80% of its height) and tapped to turn 90 degrees. After each release, validateLevelFinish
 * compares every piece's position and angle with targets stored in its data. On a match, input is
 * locked and animCompose slides the pieces onto their exact targets. After 500 ms, runnableOpen
 * slides the door and the pieces left, clipped to the door's area, and sets isSuccessFlag, so a
 * later tap on the next arrow calls victory.
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

/** 关卡96 
 */

public class Level96 extends LevelViewExtend implements 
Action.OnActionListener
{
	private boolean isMove=false;	
	private float mLastMotionX;
	private float mLastMotionY;
	private float mLastMoveX;
	private float mLastMoveY;
	/**
	 * Touch slop in pixels from ViewConfiguration; movement within this distance of the touch-down
	 * point counts as a tap, which rotates the piece instead of dragging it.
	 */
	private int slop=0;
    
	private ArrayList<DrawableBeanExtend>  mTangrams ;
	private DrawableBeanExtend currentDb;
	/**
	 * The piece being dragged is raised to this z index for the gesture; its own index is saved in
	 * mDragTangramZIndex and restored on release.
	 */
	private int currentZIndex=25;				 //当前对象的index
	private int mDragTangramZIndex; 
	
	private int screenWidth;
	private int screenHeight;
	
	 private DrawableBeanExtend mDoor;
	 private DrawableBeanExtend mArrowNext;
	 private Rect mDoorRect;

	private boolean isSuccessFlag=false;
 

	public Level96(Main context  ) {
		super(context ); 
		getScreen();
		mHandler=new Handler();
		  initDrawable();
 
		  ViewConfiguration vf=ViewConfiguration.get(context);
		  slop=vf.getScaledTouchSlop();
		  
			this.items = Utils.mapSort(this.items);
 
		  
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag=false;
		if(!context.isLock)
		{
				float x=event.getX();
				float y=event.getY();
				int action = event.getAction();
				 if(isSuccessFlag)
				 {
					 if(action==MotionEvent.ACTION_DOWN)
					 {
						 if(Utils.isContainPoint(mArrowNext  , x , y))
						 {
							 this.victory();
							 context.playSound("victory");
						 }
					 }
					 flag = super.onTouchEvent(event);
				 }
				 else
				 { 
					 switch(action)
					 {
				
					 case MotionEvent.ACTION_DOWN:
						 // Picks the piece under the finger, testing the touch against each
						 // piece's rotated bounds.
						 currentDb=findTangramByCoordinate( x,y );
						 isMove=false;
						 if(currentDb!=null)
						 {
						 	mDragTangramZIndex = currentDb.getZIndex();
							 currentDb.setZIndex(currentZIndex);
							 mLastMotionX=x;
							 mLastMotionY=y; 
							 mLastMoveX=x;
							 mLastMoveY=y;
						 }
						 // Returning true on ACTION_DOWN is what makes Android deliver the
						 // following MOVE and UP events to this view; when no piece is hit, the
						 // whole gesture is dropped. The super call is skipped here.
						 flag=currentDb==null?false:true;
						 return flag;
					 case MotionEvent.ACTION_MOVE: 
						 // mLastMoveX/Y are set only on ACTION_DOWN, so the slop test measures
						 // from the touch-down point. For example, with slop 8, a finger that
						 // stays 5 px away never drags, and the release rotates the piece.
						 int duraX=(int)Math.abs(x-mLastMoveX);
						 int duraY=(int)Math.abs(y-mLastMoveY);
						 if(currentDb!=null&&(duraX>slop||duraY>slop))
						 {  
							 // Clamp bounds. For example, with screenWidth 1080 and a piece 200 px
							 // wide, x stays within 0..880.
							 int maxXPos = screenWidth - currentDb.getWidth();
							 int maxYPos = screenHeight - currentDb.getHeight();
							 
							 float offsetX = x-mLastMotionX;
							// The cast drops the fractional part of each step, so the offset is
							// taken from the last event position rather than accumulated.
							int newX = (int) (offsetX + currentDb.getX());
							 currentDb.setX(Math.max(0, Math.min(newX, maxXPos)));
 
							float offsetY = y-mLastMotionY;
							int newY = (int) (currentDb.getY() + offsetY );
							 currentDb.setY(Math.max(0, Math.min(newY, maxYPos)));
 
							 mLastMotionX=x;
							 mLastMotionY=y;
							 
							 isMove=true;
						 }
						 break;
					 case MotionEvent.ACTION_UP:
					 case MotionEvent.ACTION_CANCEL:
					case	MotionEvent.ACTION_OUTSIDE :
						 
						 if(currentDb!=null)
						 {
						 	currentDb.setZIndex(mDragTangramZIndex);
						 }	
						 	
						 if(currentDb!=null)
						 {
							 // A release without a drag turns the piece by 90 degrees, wrapping
							 // 270 to 0.
							 Integer rotateDegree=(int)currentDb.getRotateDegree(); 
							 if(!isMove)
							 {
								 rotateDegree+=90;
								 rotateDegree%=360;
									currentDb.setRotateDegree(rotateDegree);
							 }
						 }
						 // Checked on every release, after a drag as well as after a rotation.
						 if(validateLevelFinish())
						 {
							 context.isLock=true;
							 animCompose( );
							
							 // The 500 ms delay matches the duration of the compose animation
							 // started just above.
							 mHandler.postDelayed(runnableOpen, 500); 
							 
						 }
						 break;  
					 }
					 flag = super.onTouchEvent(event);;
					 
				 }

		}
		else
		{
			flag=super.onTouchEvent(event);;
		}

		return flag;
	}
	

	/**
	 * Maps the touch point into the piece's unrotated frame and then does a plain bounds test. The
	 * y axis is flipped so the rotation follows math orientation. For example, at 90 degrees a
	 * touch 10 px right of the centre (px=10, py=0) gives ppx2=0 and ppy2=10, so the test uses the
	 * point 10 px above the centre.
	 */
	private boolean isTouchedInClockPointer(float x,float y,float centerOfPointerX,float centerOfPointerY,float currentPointerDegree,DrawableBeanExtend drawableBeanExtend)
	{ 
		double pi=Math.PI;
		double rotateRadian=currentPointerDegree*pi/180;   //角度转弧度
		//平移到坐标原点
		float px=x-centerOfPointerX;
		float py=centerOfPointerY-y;
		double ppx2=px*Math.cos(rotateRadian)-py*Math.sin(rotateRadian);
		double ppy2=px*Math.sin(rotateRadian)+py*Math.cos(rotateRadian); //逆向向量 
		
		//平移到初始位置
		float newx=(float)( centerOfPointerX+ppx2);
		float newy=(float)( centerOfPointerY-ppy2);
		 
		return Utils.isContainPoint( drawableBeanExtend,newx ,newy );
	}
	
	
	
	
	public DrawableBeanExtend findTangramByCoordinate(float x, float y  )
	{
		ArrayList<DrawableBeanExtend>  dbs =  mTangrams  ;
		int size = dbs.size();
		DrawableBeanExtend result = null; 
		DrawableBeanExtend db ;
		// Scans from the last piece added to the first, so later pieces win overlaps regardless of
		// their current z index.
		for (int i = size - 1; i >= 0; --i)
		{
			db=dbs.get(i);
			if(isTouchedInClockPointer(  x,  y,  db.getCenterX()  ,db.getCenterY(),  db.getRotateDegree(),db)){
				result=db;
				break;
			}
		}		
		return result;  
	}
	
	private Handler  mHandler;
 
	public void getScreen()
	{
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth=dm.widthPixels;
		// Drag height is limited to 80% of the display; for example, 1920 px gives 1536.
		screenHeight=(int)(dm.heightPixels * 0.8);
	}
	
	/**
	 * Returns true only if every piece lies within 10 px of its converted target (data[0],
	 * data[1]) and passes checkRotate for its list index; an empty list returns true.
	 */
	private boolean validateLevelFinish()
	{ 
		boolean result = true;
		ArrayList<DrawableBeanExtend>  dbs =  mTangrams  ;
		int size = dbs.size();
		Object[] obj ;
		DrawableBeanExtend db; 
		
		for (int i = size - 1; i >= 0; --i)
		{
			db=dbs.get(i);
			obj=(Object[])db.getData(); 
			 
			if(Utils.getP2PDistance(db.getX(),db.getY(), convertCoordinate((Integer)obj[0]),convertCoordinate((Integer)obj[1]))>10.0f)
			{
				result=false;
				break;
			}
			else if(!checkRotate( i  ))
			{
				result=false;
				break;
			}
		 
		}		
		
		return result;  
	}
	/**
	 * Accepted angles by list position: piece 0 needs 180, piece 1 needs 90 or 270, piece 2 needs
	 * 0 or 180, piece 3 needs 270, and piece 4 accepts any angle. Any other index fails.
	 */
	public boolean checkRotate(int index)
	{
		 boolean flag=false;
		
		 float rotateAngle =mTangrams.get(index).getRotateDegree();
		 switch(index)
		{
			case 0: 
				if(rotateAngle==180)
				{
					flag=true;  
				} 
				break;
			case 1:				
				if(rotateAngle==90||rotateAngle==270)
				{
					flag=true;  
				} 
				break;
			case 2:
				if(rotateAngle==0||rotateAngle==180)
				{
					flag=true; 
				} 
				
				break;
			case 3:
				if(rotateAngle==270)
				{
					flag=true;  
				} 
				break;			
			case 4: 
				 
					flag=true;  
				 
				break;
		 }
		return flag; 
	}
	
	/**
	 * Animates each piece over 500 ms from where it was dropped to its exact converted target,
	 * removing the up-to-10 px leftover offset.
	 */
	private  void animCompose( )
	{
		ArrayList<DrawableBeanExtend>  dbs =  mTangrams  ;
		int size = dbs.size();
		Object[] obj ;
		DrawableBeanExtend db; 
		for (int i = size - 1; i >= 0; --i)
		{
			db=dbs.get(i);
			obj=(Object[])db.getData(); 
			db.runAction(new TranslateAction(db.getX(), db.getY() , convertCoordinate((Integer)obj[0]) , convertCoordinate( (Integer)obj[1]) , 500));
										 
		}
	}
	
/***** 相关实现方法 ***********************/
  
	public void onActionStart(DrawableBeanExtend arg0,Action arg1) {
		 
	}
 
	
	/*** 显示动画结束 *************/
	public void onActionStop(DrawableBeanExtend db,Action action) {
		// Only the door's slide registers this class as listener, so this runs once the door has
		// finished opening.
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
	}

	@Override
	void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
	}
	@Override
	void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush"); 
	}
	/**
	 * Slides the door left by its own width over 1000 ms and moves each piece by the same
	 * distance. The pieces are clipped to the door's original rectangle, so they disappear
	 * together with the door. Input is unlocked and isSuccessFlag enables the next arrow.
	 */
	Runnable    runnableOpen    = new Runnable()
	{     
		public void run()
		{   
			if(items  == null)
			{
				return;
			} 
			int doorWidth=mDoor.getWidth();
			
    		ArrayList<DrawableBeanExtend> al = mTangrams;
    		int size = al.size();
    		DrawableBeanExtend ddb=null;
 
        	mDoor.runAction(new TranslateAction(mDoor.getX(),mDoor.getY(),mDoor.getX()-doorWidth,mDoor.getY(),1000,Level96.this));
        	
    		for(int i = size - 1; i >= 0; --i)
    		{
    			ddb = al.get(i); 
    			ddb.setClipRect(mDoorRect);
    			ddb.runAction(new TranslateAction(ddb.getX(),ddb.getY(),ddb.getX()-doorWidth,ddb.getY(),1000));
    		}
 
    		context.isLock = false;
    		
    		isSuccessFlag = true;
		}
    };
  
	public void initDrawable() {
		generateAndAddDrawableBean(context ,  0, 0	, R.drawable.level096_bg  , 0, null);		 
		 
		mArrowNext=generateAndAddDrawableBean(context ,   283, 342	, R.drawable.level001_button_next_hd  , 1, null);
		
		mDoor =	generateAndAddDrawableBean(context ,  127, 215	, R.drawable.level096_door  , 9, null);	
		// Door rectangle taken at the door's starting position; it stays fixed while the door
		// slides away, so it acts as the opening.
		mDoorRect = new Rect(mDoor.getX(),mDoor.getY(),mDoor.getX()+mDoor.getWidth() , mDoor.getY()+mDoor.getHeight());
		mDoor.setClipRect(mDoorRect);
		mTangrams=new ArrayList<DrawableBeanExtend>();
		// Order of addition fixes each piece's index for checkRotate; the last two numbers are the
		// target coordinates that validateLevelFinish and animCompose read back from data.
		generateAndAddDrawableBean(context ,  0, 177	, R.drawable.level096_3  , 0.0F, -1.0F, -1.0F, 20,mTangrams,166,362);				 
		generateAndAddDrawableBean(context ,  0, 375	, R.drawable.level096_4  , 0.0F, -1.0F, -1.0F, 20,mTangrams,258,393);	
		generateAndAddDrawableBean(context , 194, 127	, R.drawable.level096_1  , 0.0F, -1.0F, -1.0F, 20,mTangrams,225,231);	
		generateAndAddDrawableBean(context , 517, 170	, R.drawable.level096_2  , 0.0F, -1.0F, -1.0F, 20,mTangrams,257,262);	
		generateAndAddDrawableBean(context , 518, 436	, R.drawable.level096_5  , 0.0F, -1.0F, -1.0F, 20,mTangrams,355,360);	
		
	}

}
