/*
 * A puzzle level where a ball hangs on a chain above six fan blades that spin around a hub.
 * Tapping the ball drops it, and dragging it upward then releasing throws it with the finger's
 * fling velocity. Touch events feed a VelocityTracker, and moveBall turns that velocity into a
 * TranslateAction tagged MOVE_ACTION. onActionStop uses action tags to chain scoring, a fade and a
 * reset. Each button lit by a scoring throw speeds the fans; the third fades them and opens the
 * door one second later, after which the next arrow wins.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.AlphaAction;
import com.galvavex.android_100fl.action.RepeaAction;
import com.galvavex.android_100fl.action.RotateAction;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level119 extends LevelViewExtend implements Action.OnActionListener {
	
	private String assertDec = "annex/level19/";
	private final String ARROW_CLICK_SOUND = "levela119_heat";
	private final String CUT_SOUND = "levela119_cut";
	private final String DROP_SOUND =  "levela119_drop";
	private final String DISPEAR_SOUND = "levela119_ball_disappear";
	private boolean mIsDoorOpen =false;
	private DrawableBeanExtend mArrowNext;
	
	/**
	 * Tags set on actions so onActionStop can tell a throw, the post-throw fade and the initial
	 * drop apart.
	 */
	int MOVE_ACTION = 1,ALPHA_ACTION = 2,DROP0_ACTION = 3;
	private DrawableBeanExtend mDoor,mBall;
	private Action mDoorOpenAction,mFanOutAction;
	private ArrayList<DrawableBeanExtend> mFanList,mButtonList;
	Rect doorRect;
	public int[] currentOrder = {1,2,3,4,5,6}; 
	public int[] correctOrder = {2,1,6,5,3,4};
	/**
	 * 已经亮了的提示灯的数量
	 * */
	private int hintLightNumber = 0;
	/**
	 * Guards against counting the same button twice, since hintLightNumber must reach exactly 3.
	 */
	private ArrayList<DrawableBeanExtend> mLitButtonList = new ArrayList<DrawableBeanExtend>();
	/**
	 * 每个风扇每次转一圈的毫秒值
	 * */
	private int fanRotateTimeByOne = 15*1000;
	Bitmap bmp_buttn_gray;
	private DrawableBeanExtend dbCenter;

	public Level119(Main context) {
		super(context);
		context.loadSound(ARROW_CLICK_SOUND);
		generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec+"level119_bg.jpg"), 0,null);
		
		mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1,null);
		
		generateAndAddDrawableBean(context, 127, 218, generateBmpFromAssert(assertDec+"level119_door_front.png"), 2,null);
		DrawableBeanExtend door = mDoor = generateAndAddDrawableBean(context, 127, 218, generateBmpFromAssert(assertDec+"level119_door.png"), 2,null);
		// Slides up by the door's own height over 1250 ms; openTheDoor reuses this one instance
		// for the door and the lower buttons.
		mDoorOpenAction = new TranslateAction(0, 1, 0, 1, 0, 1, -door.getHeight(), 1, 1250, this);
		mFanOutAction = new TranslateAction(0, 1, 0, 1, 0, 1, -door.getHeight() * 2, 1, 1000, this);
		// The door is drawn only inside its starting area, 13 px below its top, so it vanishes out
		// of this clip as it slides up.
		doorRect = new Rect(door.getX(),door.getY()+13,door.getX()+door.getWidth(),door.getY()+door.getHeight());
		door.setClipRect(doorRect);
		
		mButtonList = new ArrayList<DrawableBeanExtend>();
		Bitmap bmp_buttn1 = generateBmpFromAssert(assertDec+"level119_button_1.png");
		bmp_buttn_gray = generateBmpFromAssert(assertDec+"level119_button.png");
		generateAndAddDrawableBean(context, 250, 95, bmp_buttn1, null, 20,mButtonList);
		generateAndAddDrawableBean(context, 97, 217,bmp_buttn1, null, 20,mButtonList);
		generateAndAddDrawableBean(context, 397, 217,bmp_buttn1, null, 20,mButtonList);
		
		generateAndAddDrawableBean(context, 308, 0, generateBmpFromAssert(assertDec+"level119_chain.png"), null, 20,null);
		
		mBall = generateAndAddDrawableBean(context, 279, 69, generateBmpFromAssert(assertDec+"level119_ui_ball.png"), null, 50,null);

		mFanList = new ArrayList<DrawableBeanExtend>();
		Bitmap bmpFan = generateBmpFromAssert(assertDec+"level119_fan.png");
		// The hub is added first to mFanList, and its center is the pivot for every blade and
		// rotation.
		dbCenter = generateAndAddDrawableBean(context, 256, 300, generateBmpFromAssert(assertDec+"level119_fan_1.png"), null, 40,mFanList);
		// Six blades start at the same bitmap position and are turned 0, 60, ..., 300 degrees
		// about the hub center.
		for (int i = 0; i < 6; i++) {
			DrawableBeanExtend db = generateAndAddDrawableBean(context, 250, 130, bmpFan, null, 30,mFanList);
			db.setRotateDegree(60*i, dbCenter.getCenterX(), dbCenter.getCenterY());
		}
		
		for (DrawableBeanExtend dbFan : mFanList) {
			dbFan.runAction(getFanRotateAction(dbFan, fanRotateTimeByOne));
		}
		// Upper bound passed to computeCurrentVelocity when a throw is measured.
		mMaximumVelocity = ViewConfiguration.getMaximumFlingVelocity();
	}
	VelocityTracker mVelocityTracker;
	private int mMaximumVelocity;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock)
			return super.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		// Once finished, only a down on the next arrow counts, and only after the door's slide has
		// ended and set mIsDoorOpen.
		if(mIsLevelFinish){
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				if(Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen){
					victory();
					context.playSound("victory");
				}
			}
			return super.onTouchEvent(event);
		}
		
		// Every event is added so a velocity is ready whether the throw fires on release or while
		// moving.
		obtainVelocityTracker(event);
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// The first tap cuts the ball and drops it to y 600 over 1 s; later taps on it start a
			// drag.
			if(Utils.isContainPoint(mBall, x, y) && !getBall){
				getBall = true;
				context.playSound(CUT_SOUND);

				Action actionDrop = new TranslateAction(mBall.getX(),mBall.getY(), mBall.getX(),convertCoordinate(600), 1000);
				actionDrop.setOnActionListener(this);
				actionDrop.tag = DROP0_ACTION;
				mBall.runAction(actionDrop);
				
				return true;
			}else if(Utils.isContainPoint(mBall, x, y) && getBall){
				isTouchBall = true;
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The ball follows the finger by the delta since the last event, and moveJudge may
			// launch it mid-drag.
			if(isTouchBall && !isMoveOver){	//当小球被拿起
				mBall.setPosition((int)(mBall.getX()+(x-lastX)), (int)(mBall.getY()+(y-lastY)));
				lastX = x;
				lastY = y;
				moveJudge(y);
			}
			break;
		case MotionEvent.ACTION_UP:
			if(isTouchBall && !isMoveOver){
				moveBall();
			}
			// The tracker is recycled here, and the next event obtains a fresh one.
			releaseVelocityTracker();
			break;
		}
		
		return true;
	}
	
	float lastX,lastY;
	boolean getBall = false,isTouchBall = false,isMoveOver = false;
	/**
	 * Launches as soon as the finger rises above y 580, so a drag cannot carry the ball past that
	 * line by hand.
	 */
	public void moveJudge(float y){
		if(y < convertCoordinate(580) && !isMoveOver){
			moveBall();
		}
	}
	
	public void moveBall(){
		isMoveOver = true;
		isTouchBall = false;
		
		VelocityTracker velocityTracker = mVelocityTracker;
        // Pixels per second, then divided by 8 as the throw distance: a vertical -2400 becomes
        // -300 before conversion.
        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        int initialVelocityY = convertCoordinate(velocityTracker.getYVelocity()/8f);
        int initialVelocityX = convertCoordinate(velocityTracker.getXVelocity()/8f);
        
        // Upward throws are capped at 500; a zero or downward velocity snaps the ball back to rest
        // and allows another grab.
        if (initialVelocityY < -convertCoordinate(500)) {
        	initialVelocityY = -convertCoordinate(500);
        }
        
        if (initialVelocityY >= 0) {
			mBall.setPosition(convertCoordinate(279), convertCoordinate(600));
			isMoveOver = false;
		}else{
			mBall.runAction(getMoveAction(initialVelocityX, initialVelocityY));
		}
	}
			
	private void obtainVelocityTracker(MotionEvent event) {
	    if (mVelocityTracker == null) {
	        mVelocityTracker = VelocityTracker.obtain();
	    }
	    mVelocityTracker.addMovement(event);
	}
	
   void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

	/**
	 * Scores a throw: the ball must land within 242 of the hub center but farther than 65, hit a
	 * blade window, pass a rotation check and lie within 40 of an unlit button.
	 */
	public boolean validateLevelFinish() {
		float ballToFan = Utils.getP2PDistance(mBall.getCenterX(), mBall.getCenterY(), dbCenter.getCenterX(), dbCenter.getCenterY());
		if(ballToFan <=convertCoordinate(242)){
			System.out.println("在风扇范围内");
			if(ballToFan <=  convertCoordinate(65) ){
				context.playSound(ARROW_CLICK_SOUND);
				return false;
			}else{
				// atan gives -90..90, mapped to 0..180: positive 30 becomes 120, negative 30
				// becomes 60, and a ball level with the hub gives 90.
				float tan = (float)(mBall.getCenterY()-dbCenter.getCenterY())/(mBall.getCenterX()-dbCenter.getCenterX());
				double ballDegree = Math.toDegrees(Math.atan(tan));
				if(ballDegree>=0){
					ballDegree = 90+Math.abs(ballDegree);
				}else{
					ballDegree = 90-Math.abs(ballDegree);
				}
				int zeroDegreeToUpRadius = 18;
				int gap = 25;
				
				// Index 0 is the hub, which spins with the blades from 0, so its angle is blade
				// 0's angle.
				int fanDegree = (int) mFanList.get(0).getRotateDegree();
				boolean isMeetTheFan = false;
				for (int i = 0; i < 6; i++) {
					// Blade i covers a 25 degree window starting 18 degrees past its angle; with
					// fanDegree 100 and i 0 the window is 118 to 143, so 130 hits.
					if((ballDegree>(fanDegree+zeroDegreeToUpRadius+i*60)%360 && ballDegree<(fanDegree+zeroDegreeToUpRadius+i*60)%360+gap) || (ballDegree+360>(fanDegree+zeroDegreeToUpRadius+i*60)%360 && ballDegree+360<(fanDegree+zeroDegreeToUpRadius+i*60)%360+gap)){
						context.playSound(DISPEAR_SOUND);
						isMeetTheFan = true;
						break;
					}
				}
				
				if(!isMeetTheFan){
					context.playSound(ARROW_CLICK_SOUND);
					return false;
				}else{
					/**判断碰到风扇位置是否对上了提示的正确位置*/
					
					boolean isCorrectRotate = false;
					for (int i = 0; i < 6; i++) {
						// The fans must also stand in a 10 to 40 degree phase of some 60 degree
						// step: 75 passes (70 to 100), 50 fails.
						if(fanDegree%360>10+i*60 && fanDegree%360<40+i*60){
							isCorrectRotate = true;
							break;
						}
					}
					
					if(!isCorrectRotate)
						return false;
					for (DrawableBeanExtend db : mButtonList) {
						int buttonToBall = (int) Math.sqrt(Math.pow(db.getCenterX() - mBall.getCenterX(), 2) + Math.pow(db.getCenterY() - mBall.getCenterY(), 2));
						if(buttonToBall <= convertCoordinate(40) && !mLitButtonList.contains(db)){
							mLitButtonList.add(db);
							db.setImage(bmp_buttn_gray);
							//做现象，让按钮按钮被点亮
							
							hintLightNumber ++ ;
							fanRotateTimeByOne -= 3*1000;
							// The third lit button hides the ball and fades every blade and the
							// hub with one shared AlphaAction, then opens the door 1000 ms later.
							if(hintLightNumber ==3){
								/**消除小球*/
								mBall.setVisiable(false);
								/**风扇消失*/
								Action alphaAction = new AlphaAction(255, 0, 1000);
								for (DrawableBeanExtend dbAction : mFanList) {
									dbAction.stopAction(null);
									dbAction.runAction(alphaAction);
								}
								dbCenter.runAction(alphaAction);
								/*让小球消失，让风扇停转渐隐，打开风扇局部*/
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										openTheDoor();
									}
								}, 1*1000);
							}else{
								// Restarts each rotation from its current angle so the shorter
								// period takes effect without a jump.
								for (DrawableBeanExtend dbFan : mFanList) {
									dbFan.stopAction(null);
									dbFan.runAction(getFanRotateAction(dbFan, (int) fanRotateTimeByOne));
								}
							}
							
							return true;
						}
					}
					
					// A blade was hit in phase, but no unlit button lay close enough.
					return false;
				}
			}
		}else{
			System.out.println("在风扇范围外");
			context.playSound(ARROW_CLICK_SOUND);
			return false;
		}
	}
	

	private boolean mIsLevelFinish = false;
	@Override
	public void openTheDoor(){
		setOpen(true);
		mIsLevelFinish = true;
		mDoor.runAction(mDoorOpenAction);
		if(mFanList!=null)
		for (DrawableBeanExtend df : mFanList) {
			df.setVisiable(false);
		}
		if(dbCenter!=null){
			dbCenter.setVisiable(false);
		}
		ArrayList<DrawableBeanExtend> lis = mButtonList;
		// Button 0, above the door, stays put; the others are clipped to the door area and slide
		// up with it.
		for (int i=0, size = lis.size(); i < size ; i++) {
			if(i!=0){
				lis.get(i).setClipRect(doorRect);
				lis.get(i).runAction(mDoorOpenAction);
			}
		}
	}

	@Override
	public void start() {
		super.start();
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level91_toolbar_brush");
		context.loadSound(ARROW_CLICK_SOUND);
		context.loadSound(CUT_SOUND);
		context.loadSound(DROP_SOUND);
		context.loadSound(DISPEAR_SOUND);
	}
	
	@Override
	public void destroy() {
		// Pending posts are dropped first, so a delayed openTheDoor or shrink step cannot run
		// after teardown.
		mHandler.removeCallbacksAndMessages(null);
		super.destroy();
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
		context.removeSound(ARROW_CLICK_SOUND);
		context.removeSound(CUT_SOUND);
		context.removeSound(DROP_SOUND);
		context.removeSound(DISPEAR_SOUND);
	}
	
	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
	
	}
	
	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		
		// After a throw lands it is scored, then the ball fades to alpha 1 over 500 ms; the end of
		// that fade resets it.
		if(action.tag == MOVE_ACTION){
			validateLevelFinish();
			Action alpha = new AlphaAction(255,1,500);
			alpha.setOnActionListener(this);
			alpha.tag = ALPHA_ACTION;
			mBall.runAction(alpha);
		}else if(action.tag == ALPHA_ACTION){
			resumeBall();
			isMoveOver = false;
		}else if(action.tag == DROP0_ACTION){
			context.playSound(DROP_SOUND);
		}
		else{
			mIsDoorOpen = true;
		}
		// A throw keeps isMoveOver set until its fade ends, so the ball cannot be grabbed
		// mid-flight.
		if(action.tag != MOVE_ACTION)
			isMoveOver = false;
	}

	/**
	 * Returns the ball to rest at full scale and restores its alpha 50 ms later.
	 */
	public void resumeBall(){
		mBall.setPosition(convertCoordinate(279f), convertCoordinate(600));
		mBall.setScale(Global.zoomRate);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBall.setAlpha(255);
			}
		}, 50);
	}
	
	Handler mHandler = new Handler();
	/**
	 * Moves the ball by the throw velocity over 500 ms while scaleRunnable shrinks it at the same
	 * time.
	 */
	public Action getMoveAction(int vX,int vY){
		Action action  = new TranslateAction(mBall.getX(),mBall.getY(), mBall.getX()+vX,mBall.getY()+vY, 500);
		action.setOnActionListener(this);
		action.tag = MOVE_ACTION;
		mHandler.post(scaleRunnable);
		return action;
	}
	
	public Action getFanRotateAction(DrawableBeanExtend db,int oneTime){
		// One full turn about the hub, from the blade's current angle, lasting oneTime ms.
		Action rotateAction = new RotateAction((int)db.getRotateDegree(), (int)db.getRotateDegree()+360,dbCenter.getCenterX(), dbCenter.getCenterY(), oneTime);
		return new RepeaAction(rotateAction, 10000);
	}

	/**
	 * Runs at time 0, 50, ..., 400: nine shrinks by 0.9 leave about 0.39 of the scale, then time
	 * resets for the next throw.
	 */
	Runnable scaleRunnable = new Runnable() {
		int time = 0;

		@Override
		public void run() {
			if (time <= 445) {
				mBall.setScale(mBall.getmScaleX()*0.9f);
				mHandler.postDelayed(this, 50);
				time += 50;
			}else{
				time = 0;
			}
		}
	};

}
