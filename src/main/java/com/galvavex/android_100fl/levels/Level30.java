/*
 * Runs a clock puzzle in which the door bitmap is also the clock face, and the hands start six
 * hours behind the system time. Dragging the minute hand goes through calcDegree, which turns the
 * finger position into a minute angle and lets the nested MyTime carry the hour forward or back as
 * the hand crosses twelve. Pressing the switch runs check against the current system time. On a
 * match, openTheDoor sets isLevelUp, which makes onDraw show the next arrow and the clipped door,
 * and starts a repeating Handler task that slides the door left. Once that task sets isVictory,
 * tapping the arrow plays the sound and calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.MyDegreeAdapter;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Calendar;

public class Level30 extends LevelView {
	private Bitmap bg;
    private static final String TAG = "Level30";
	private DrawableBean hourHand;
	private DrawableBean minuteHand;
	private DrawableBean switchs ;
	private static final String arrow_next = "arrow_next";
	private DrawableBean door ;
	/**
	 * Minutes either side of the system minute that check still accepts.
	 */
	private static final int TIME_TOLERANCE = 3;
	
	private int doorWidth;
	private boolean isVictory = false;
	private Handler handler = new Handler();
	private boolean isSwitchDown = false;
	private boolean isMinuteHandTouched = false;
	/**
	 * Set once the door starts opening; it stops onDraw drawing the clock and hands, and it stops
	 * the switch from running check again.
	 */
	private boolean isLevelUp = false;
	
	private Bitmap mClockBitmap;
	private int clockX = 0, clockY = 0;
	private int clockCenterX = 0, clockCenterY = 0;
	private Bitmap mHourBitmap, mMinuteBitmap;
	/**
	 * Distance in pixels from the bottom edge of each hand bitmap up to its pivot, used by
	 * calcPointPosition.
	 */
	private int mHourOffsetY = 0, mMinuteOffsetY = 0;
	private int mHourPosX = 0, mHourPosY = 0;
	private int mMinutePosX = 0, mMinutePosY = 0;
	private RectF srcMinuteRect,  minuteRect;
	private Matrix miunteMatrix;
	private int pinX, pinY;
	private boolean bInitComplete = false;
	private MyTime mCurTime;

	public Level30(Main context) {
		super(context);
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd,1));
		
		Bitmap _bg = BitmapFactory
		.decodeResource(context.getResources(), R.drawable.level030_bg_hd);
		Matrix matrix_bg=new Matrix();
		matrix_bg.setScale(Global.zoomRateRes, Global.zoomRateRes);
		bg=Bitmap.createBitmap(_bg, 0, 0, _bg.getWidth(), _bg.getHeight(), matrix_bg, true);
		hourHand = new DrawableBean(context, R.drawable.level030_hourhand_hd,0);
		minuteHand = new DrawableBean(context, R.drawable.level030_minutehand_hd,0);
		switchs = new DrawableBean(context,578, 296 ,R.drawable.level030_switch_up_hd,0);
		door = new DrawableBean(context,128, 218 ,R.drawable.level030_door_hd, 2);
		items.put("door_left",door);
		doorRect_left = new Rect();
		doorRect_left .left = (int) door.getX(); 
		doorRect_left .top = (int) door.getY(); 
		doorRect_left .right = (int) door.getX() + door.getImage().getWidth(); 
		doorRect_left.bottom = (int) door.getY() + door.getImage().getHeight();
		doorWidth = door.getImage().getWidth();
		
		// The clock face is the door bitmap itself, so it is drawn at the door's position and its
		// centre is the door's centre.
		clockX = (int) door.getX();
		clockY = (int) door.getY();
		// Unrotated bounds of the minute hand; onTouchEvent maps minuteRect through the draw
		// matrix for hit testing and then resets it from this.
		srcMinuteRect = new RectF(0, 0, minuteHand.getImage().getWidth(), minuteHand.getImage().getHeight());
		minuteRect = new RectF();
		minuteRect.set(srcMinuteRect);
		mCurTime = new MyTime();
		// init needs the bitmaps loaded; setPointOffset then recomputes the hand positions with
		// offsets of 10 and 20 scaled by Global.zoomRate.
		init(door.getImage(), hourHand.getImage(), minuteHand.getImage());
		setPointOffset((int)(10 * Global.zoomRate),(int)(20 * Global.zoomRate));
	}
	
	public void init(Bitmap clock, Bitmap hour, Bitmap minute) {
		mClockBitmap = clock;
		mHourBitmap = hour;
		mMinuteBitmap = minute;
		calcPointPosition();
		calcCenter();
		bInitComplete = true;
		mCurTime.initBySystem();
	}
	
	/**
	 * Overrides the computed centre with an offset from the clock's top-left corner; a later
	 * calcCenter call would replace it.
	 */
	public void setCenter(int cx, int cy) {
		clockCenterX = clockX + cx;
		clockCenterY = clockY +cy;
	}
	
	@Override
	public void openTheDoor(){
		// Clearing isSwitchDown stops ACTION_UP from flipping the switch image back, so the switch
		// stays pressed after the door opens.
		setOpen(true);
		isSwitchDown = false;
		isLevelUp = true;
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}
	
	public void setPointOffset(int hourOffset, int minuteOffset) {
		mHourOffsetY = hourOffset;
		mMinuteOffsetY = minuteOffset;
		calcPointPosition();
	}
	int moveWidth = 0;
	/**
	 * Moves the door left by Global.DOORMOVESTEP and reposts itself every Global.THREADSLEEPTIME
	 * ms until moveWidth exceeds the door width, e.g. width 100 with step 10 gives 11 moves, and
	 * isVictory is set on the run after.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
			}
			postInvalidate();
		}
	};
	public void calcCenter() {
		if (mClockBitmap != null) {
			clockCenterX = clockX + mClockBitmap.getWidth() / 2;
			clockCenterY = clockY + mClockBitmap.getHeight() / 2;
		}
	}
	
	/**
	 * Places each hand relative to the clock centre before rotation: centred horizontally and
	 * raised so the pivot sits offset pixels above its bottom edge, e.g. a 20x200 minute hand with
	 * offset 20 gives (-10, -180).
	 */
	public void calcPointPosition() {
		if (mHourBitmap != null) {
			int w = mHourBitmap.getWidth();
			int h = mHourBitmap.getHeight();
			mHourPosX = -w / 2;
			mHourPosY = -h + mHourOffsetY;
		}
		
		if (mMinuteBitmap != null) {
			int w = mMinuteBitmap.getWidth();
			int h = mMinuteBitmap.getHeight();
			mMinutePosX = -w / 2;
			mMinutePosY = -h + mMinuteOffsetY;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(items != null){
			super.onDraw(canvas);
			canvas.drawBitmap(bg, 0,0,null);
			if(bInitComplete){
				// The hands are drawn only before the door opens; afterwards the arrow is drawn
				// first, so the sliding door covers it until it moves aside.
				if(!isLevelUp)	{
					drawClock(canvas);
					drawMinute(canvas);
					drawHour(canvas);
				} else {
					canvas.drawBitmap(items.get(arrow_next).getImage(), items.get(arrow_next).getX(), items.get(arrow_next).getY(), null);
					drawDoor(canvas);
				}
				canvas.drawBitmap(switchs.getImage(), switchs.getX(), switchs.getY(), null);
			}
		}
	}
	
	public void drawClock(Canvas canvas) {
		if (mClockBitmap != null) {
			canvas.drawBitmap(mClockBitmap, clockX, clockY, null);
		}
	}
	
	private void drawHour(Canvas canvas) {
		if (mHourBitmap != null) {
			canvas.save();
			canvas.translate(clockCenterX, clockCenterY);
			canvas.rotate(mCurTime.mHourDegree);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawBitmap(mHourBitmap, mHourPosX, mHourPosY, paint);
			canvas.restore();
		}
	}
	
	public void drawMinute(Canvas canvas) {
		if (mMinuteBitmap != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			if(miunteMatrix == null) {
				miunteMatrix = new Matrix();
			} else {
				miunteMatrix.reset();
			}
			// Moves the hand so its pivot lands on the clock centre, then rotates about that
			// centre; onTouchEvent reuses this matrix, so hit tests follow the last frame drawn.
			miunteMatrix.postTranslate((clockCenterX + mMinutePosX), (clockCenterY + mMinutePosY));
			miunteMatrix.postRotate(mCurTime.mMinuteDegree, clockCenterX, clockCenterY);
			canvas.drawBitmap(mMinuteBitmap, miunteMatrix, paint);
		}
	}
	
	public void calcDegree(int x, int y, boolean flag) {
		int rx = x - clockCenterX;
		// Screen y grows downward, so it is negated to give an upward y for the angle helper.
		int ry = -(y - clockCenterY);
		
		Point point = new Point(rx, ry);
		mCurTime.mMinuteDegree = MyDegreeAdapter.GetRadianByPos(point);
		mCurTime.calcTime(flag);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (Utils.isContainPoint(switchs, event.getX(),
						event.getY())) {
					switchs
					.setImage(R.drawable.level030_switch_down_hd);
					if(!isLevelUp && check()){
						openTheDoor();
						postInvalidate();
						return true;
					}
					isSwitchDown = true;
					postInvalidate();
				}
				// The matrix stays null until the first drawMinute, and until then the event falls
				// through. mapRect writes into minuteRect in place, so it is reset afterwards;
				// without the reset, each touch would transform the box that was already
				// transformed. Returning true claims the gesture so that MOVE and UP arrive here.
				if (miunteMatrix != null) {
					miunteMatrix.mapRect(minuteRect);
					if (minuteRect.contains(event.getX(), event.getY())) {
						isMinuteHandTouched = true;
						calcDegree((int)event.getX(), (int)event.getY(), false);
						postInvalidate();
					}
					minuteRect.set(srcMinuteRect);
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(isMinuteHandTouched) {
					calcDegree((int)event.getX(), (int)event.getY(), false);
					postInvalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if(isMinuteHandTouched) {
					isMinuteHandTouched = false;
					// Passing true makes calcTime snap the hand to a whole minute on release.
					calcDegree((int)event.getX(), (int)event.getY(), true);
				}
				if (isSwitchDown) {
					isSwitchDown = false;
					switchs
					.setImage(R.drawable.level030_switch_up_hd);
				}
				if (isVictory) {
					if (Utils.isContainPoint(items
							.get(arrow_next), event.getX(), event
							.getY()) ) {
						context.playSound("victory");
						super.victory();
					}
				}
				postInvalidate();
				break;
			}
		}
		return super.onTouchEvent(event);
	}
	private int currentHour;
	private int currentMinute;
	/**
	 * Compares the clock's 24-hour mHour with the system hour and treats hours twelve apart as
	 * equal: mHour 15 matches 3, 3 matches 15, 12 matches 0, and 0 matches 12 through the +12
	 * branch.
	 */
	private boolean check(){
		long time = System.currentTimeMillis();
		final Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(time);
		currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		currentMinute = mCalendar.get(Calendar.MINUTE);
		// The clock face only shows 12 hours, so both halves of the day count as a match.
		boolean hourMatches;
		if ( mCurTime.mHour == currentHour){
			hourMatches = true;
		}else{
			if ( mCurTime.mHour > 12){ 
				if ( (mCurTime.mHour - 12) == currentHour ){
					hourMatches = true;
				}else{
					hourMatches = false;
				}
			}else{
				if ((mCurTime.mHour + 12) == 24){
					if ( currentHour == 0){
						hourMatches = true;
					}else{
						hourMatches = false;
					}
				}else{
					if ((mCurTime.mHour + 12) == currentHour){
						hourMatches = true;
					}else{
						hourMatches = false;
					}
				}
			}
		}
		boolean minuteMatches,result;
		if ( hourMatches ){
			// The window does not wrap around the hour, so at system minute 1 only minutes 0 to 4
			// are accepted.
			if ( mCurTime.mMinute >= (currentMinute - TIME_TOLERANCE ) && mCurTime.mMinute <= (currentMinute+TIME_TOLERANCE) ){
				minuteMatches = true;
			}else{
				minuteMatches = false;
			}
			
			if ( hourMatches && minuteMatches){
				result = true;
			 }else{
				result = false;
			 }
		}else{
			result = false;
		}
		return result;
	}
	
	/**
	 * Holds the clock's 24-hour time and both hand angles in degrees; mPreDegree keeps the
	 * previous minute angle so calcTime can tell which way the hand moved and whether it crossed
	 * twelve.
	 */
	private class MyTime{
		private Calendar mCalendar;
		
		int mHour = 0;
		int mMinute = 0;
		int mHourDegree = 0;
		int mMinuteDegree = 0;
		int mPreDegree = 0;
		
		public void initBySystem() {
			final long time = System.currentTimeMillis();
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(time);
			mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
			mMinute = mCalendar.get(Calendar.MINUTE);
			// The clock starts six hours behind the system time.
			if(mHour < 6) {
				// E.g. a system hour of 3 becomes 21, and 14 becomes 8.
				mHour = mHour + 24 - 6;
			} else {
				mHour = mHour -6;
			}
			calcDegreeByTime();
		}
		
		public void calcDegreeByTime() {
			mMinuteDegree = mMinute * 6;
			mPreDegree = mMinuteDegree;
			// The hour hand moves 30 degrees per hour plus one degree per 12 minute-degrees, e.g.
			// 15:30 gives 3*30 + 180/12 = 105.
			mHourDegree = (mHour % 12) * 30 + (mMinuteDegree / 12); 
		}
		
		public void calcTime(boolean bFlag) {
			// One correction each way brings any angle within one turn of the range back into 0 to
			// 359.
			if (mMinuteDegree >= 360) {
				mMinuteDegree -= 360;
			}
			if (mMinuteDegree < 0) {
				mMinuteDegree += 360;
			}
			// Truncates to whole minutes, e.g. 93 degrees gives 15.5, stored as 15; snapping on
			// release then sets the angle to 90.
			mMinute = (int) (((double) mMinuteDegree) / 360.0 * 60.0);
			// A clockwise move to a smaller angle means the hand passed twelve, so the hour goes
			// up, and a counter-clockwise move to a larger angle takes it down; e.g. 350 to 10
			// counts as clockwise and advances the hour.
			if(deasil()) {
				if (mMinuteDegree < mPreDegree) {
					mHour += 1;
					mHour = mHour % 24;
				}
			} else {
				if (mMinuteDegree > mPreDegree) {
					mHour -= 1;
					if (mHour < 0) {
						mHour += 24;
					}
				}
			}
			mHourDegree = (mHour % 12) * 30 + (mMinuteDegree / 12); 
			mPreDegree = mMinuteDegree;
			if(bFlag) {
				calcDegreeByTime();
			}
		}
		
		/**
		 * Takes the shorter way round as the direction: an increase under 180 degrees or a
		 * decrease over 180 degrees counts as clockwise.
		 */
		public boolean deasil() {
			boolean flag = true;
			if(mMinuteDegree >= mPreDegree) {
				if(mMinuteDegree - mPreDegree >= 180) {
					flag = false;
				}
			} else {
				if(mPreDegree - mMinuteDegree <= 180) {
					flag = false;
				}
			}
			return flag;
		}
	}
	
	private void drawDoor(Canvas c) {
		
		Paint paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint2.setFilterBitmap(false);
		
		// Shows the door only inside its starting rectangle. An opaque rect from the frame's left
		// edge to the door's current right edge is painted into a layer bounded by doorRect_left.
		// SRC_IN then keeps door pixels only where that rect is, so the part slid past the frame
		// disappears.
		int sc1 = c.saveLayer(doorRect_left.left,
				doorRect_left.top, doorRect_left.right,
				doorRect_left.bottom, null,
				Canvas.ALL_SAVE_FLAG);
		

		c.drawRect(doorRect_left.left,
				doorRect_left.top,
				door.getX()
						+ door.getImage()
								.getWidth(),
				doorRect_left.bottom,
				paint2);

		paint2.setXfermode(new PorterDuffXfermode(
				PorterDuff.Mode.SRC_IN));
		c.drawBitmap(door.getImage(),
				door.getX(), door.getY(),
				paint2);
		paint2.setXfermode(null);
		c.restoreToCount(sc1);	
	}
	
	@Override
	public void destroy() {
		// Removes the same two properties that start adds.
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");
	}

	@Override
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");
	}
	
	
}
