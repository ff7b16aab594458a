/*
 * Runs a light-timing puzzle: holding the action button makes a single light run around a ring of
 * twelve, and releasing it while the eighth light (mLights[7]) is lit wins. Every timed step goes
 * through mHandler messages: TOGGLE_HINT flashes the hint, LIGHT_TICKER drives the running light,
 * and BLINK_LIGHT flashes the winning light and then posts OPEN_DOOR. OPEN_DOOR starts a
 * TranslateAction on the door. Its onActionStop callback sets mIsDoorOpen, which gates the
 * next-arrow tap.
 */
package com.galvavex.android_100fl;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

public class Level77 extends LevelViewExtend implements Action.OnActionListener{
	private static final int TOGGLE_HINT = 1;
	private static final int LIGHT_TICKER = 2;
	private static final int BLINK_LIGHT = 3;
	private static final int OPEN_DOOR = 4;
	private static final int MAX_LIGHT_BLINK_TIMES = 4;
	private DrawableBeanExtend mArrowNext;
	private DrawableBeanExtend mDoor;
	private DrawableBeanExtend[] mLights;
	private DrawableBeanExtend mHintButton;
	private DrawableBeanExtend mActionButton;
	private DrawableBeanExtend mHint;
	private DrawableBeanExtend mOverlay;
	private boolean mIsDoorOpen;
	private boolean mIsLevelFinish;
	private int mCurrentLightIndex;
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A message without obj reads as false, so empty messages mean hide or stop.
			Boolean param = msg.obj == null ? false : (Boolean)msg.obj;
			switch(msg.what){
				case TOGGLE_HINT :
					mOverlay.setVisiable(param);
					mHint.setVisiable(param);
					if(param){
						// The true message shows the hint and queues an empty one 500 ms later,
						// which hides it again.
						sendEmptyMessageDelayed(TOGGLE_HINT, 500);
					};
					break;
				case LIGHT_TICKER :
					if(param){
						resetLigths();
						// One light shows at a time, advancing every 80 ms; the modulo wraps the
						// counter around the twelve lights.
						mLights[mCurrentLightIndex++ % mLights.length].setVisiable(param);
						sendMessageDelayed(obtainMessage(LIGHT_TICKER, true), 80);
					}else{
						resetLigths();
					}
					break;
				case BLINK_LIGHT :
					int times  = msg.arg1;
					// Starting from an empty message (false, arg1 0), six messages with arg1 0..5
					// arrive 250 ms apart and set the light visible, hidden, visible, hidden,
					// visible, hidden; at arg1 5 the arrow appears and the door opens.
					mLights[7].setVisiable(!param);
					if(times <= MAX_LIGHT_BLINK_TIMES){
						sendMessageDelayed(obtainMessage(BLINK_LIGHT, ++times, 0, !param), 250);
					}else{
						int currentX = mDoor.getX();
						mArrowNext.setVisiable(true);
						sendMessage(obtainMessage(OPEN_DOOR, currentX, currentX));
					}
					break;
				case OPEN_DOOR :
					mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor.getY(),
							mDoor.getX() - mDoor.getWidth(), mDoor.getY(), 1000, Level77.this));
					break;
			}
		}
		
	};
	public Level77(Main context) {
		super(context);
		
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level077_bg_hd, 0, null);
		mArrowNext = generateAndAddDrawableBean(context,283, 342, R.drawable.level001_button_next_hd, 1, null);
		
		mDoor = generateAndAddDrawableBean(context, 126, 219, R.drawable.level077_door, 2, null);
		
		// The clip rectangle is the door's starting bounds, fixed before it is translated.
		Rect doorRect = new Rect(mDoor.getX(),mDoor.getY(),mDoor.getX() + mDoor.getWidth(),mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(doorRect);
		
		mLights = new DrawableBeanExtend[]{
				
				generateAndAddDrawableBean(context,250,175,R.drawable.level077_light_1,10,null),
				generateAndAddDrawableBean(context,325,195,R.drawable.level077_light_2,11,null),
				generateAndAddDrawableBean(context,380,250,R.drawable.level077_light_3,12,null),
				generateAndAddDrawableBean(context,401,325,R.drawable.level077_light_4,13,null),
				generateAndAddDrawableBean(context,381,400,R.drawable.level077_light_3,14,null),
				generateAndAddDrawableBean(context,326,455,R.drawable.level077_light_6,15,null),
				generateAndAddDrawableBean(context,250,475,R.drawable.level077_light_7,16,null),
				generateAndAddDrawableBean(context,175,455,R.drawable.level077_light_8,17,null),
				generateAndAddDrawableBean(context,120,400,R.drawable.level077_light_9,18,null),
				generateAndAddDrawableBean(context,100,325,R.drawable.level077_light_10,19,null),
				generateAndAddDrawableBean(context,121,250,R.drawable.level077_light_11,20,null),
				generateAndAddDrawableBean(context,175,195,R.drawable.level077_light_12,21,null),
				};
		
		// All lights start hidden.
		for(int i = 1;i <= mLights.length; i++){
			mLights[i - 1].setVisiable(false);
		}
		
		mHintButton = generateAndAddDrawableBean(context, 281, 632, R.drawable.level077_lightbutton1, 31, null);
		mActionButton = generateAndAddDrawableBean(context, 555, 354, R.drawable.level077_green, 32, null);
		
		mOverlay = generateAndAddDrawableBean(context, 0, 0, R.drawable.level077_mask, 40, null);
		mOverlay.setVisiable(false);
		mHint = generateAndAddDrawableBean(context, 267, 342, R.drawable.level077_7, 30, null);
		mHint.setVisiable(false);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock){
			return super.onTouchEvent(event);
		}
		boolean ret = true;
		float x = event.getX();
		float y = event.getY();
		// Once finished, only an arrow tap counts, and it wins only after the door's translation
		// has stopped.
		if(mIsLevelFinish){
			if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, x, y)) {
				if(mIsDoorOpen){
					victory();
					context.playSound("victory");
				}
			}
			return super.onTouchEvent(event);
		}
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				if(Utils.isContainPoint(mHintButton, x, y)){
					mHandler.sendMessage(mHandler.obtainMessage(TOGGLE_HINT, true));
				}else if(Utils.isContainPoint(mActionButton, x, y)){
					// Restarts from light 0; removing pending ticks keeps only one ticker chain
					// running.
					mCurrentLightIndex = 0;
					mHandler.removeMessages(LIGHT_TICKER);
					mHandler.sendMessage(mHandler.obtainMessage(LIGHT_TICKER, true));
				}
				return ret;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
				mHandler.removeMessages(LIGHT_TICKER);
				// The empty message (false) hides every light.
				mHandler.sendEmptyMessage(LIGHT_TICKER);
				// mCurrentLightIndex counts the lights shown, so 8 (or 20, 32, ...) means the last
				// lit light was mLights[7], the same light BLINK_LIGHT flashes.
				mIsLevelFinish = mCurrentLightIndex % mLights.length == 8;
				if(mIsLevelFinish){
					mHandler.removeMessages(BLINK_LIGHT);
					mHandler.sendEmptyMessage(BLINK_LIGHT);
				}
				break;
		}
		ret = super.onTouchEvent(event);
		return ret;
	}
	
	@Override
	void destroy() {
		super.destroy();
		// Pending messages are dropped so the handler stops changing beans after the level is torn
		// down.
		mHandler.removeMessages(BLINK_LIGHT);
		mHandler.removeMessages(LIGHT_TICKER);
		mHandler.removeMessages(TOGGLE_HINT);
	}
	
	@Override
	void start() {
		super.start();
		context.showPropertys("level045_knife_toolbar_hd");
		context.showPropertys("level059_toolbar_torch");
	}
	
	protected void resetLigths() {
		for(int i = 0,count = mLights.length; i < count; i++){
			mLights[i].setVisiable(false);
		}
	}
	
	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
		
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// Enables the next-arrow tap checked in onTouchEvent.
		mIsDoorOpen = true;
	}
}
