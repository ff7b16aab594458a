/*
 * Draws a rotating dial selector and turns touches into choosing one of several destinations. A
 * drag rotates the dial by the change in finger angle around its centre. On release, a Scroller
 * animates the angle to the nearest 60-degree slot. getPanel maps the angle to a slot index, and
 * that index drives the lit indicator, the caption image and what a tap inside clickRect opens.
 * Two slots are gated by canRead against a time stored in shared preferences; when the time has
 * run out, a dialog offers a reward ad whose end callback stores a new time and opens the level
 * screen.
 */
package com.galvavex.android_100fl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.Toast;

public class PanelView extends View implements STRewardListener{

	/** 控制转盘的 */
	private DrawableBean arc;
	private DrawableBean mask;
	private DrawableBean panel;
	private DrawableBean light_off;
	private DrawableBean light_on;

	private Matrix matrix;

	private Matrix matrix_left;
	private Matrix matrix_right;

	/**
	 * Allowed dial angle range in degrees, 360 wide, so six 60-degree slots fit in it; ACTION_MOVE
	 * wraps the angle by 360 whenever it leaves this range.
	 */
	private float degree_min = -330f;
	private float degree_max = 30f;

	/** 圆点坐标 */
	private static int positionX = (int) (-237 * Global.zoomRate);
	/**
	 * positionX and positionY are static and computed once from Global.zoomRate when the class
	 * loads, so zoomRate must already hold its final value by then; onDraw uses positionX as the
	 * dial's horizontal offset.
	 */
	private static int positionY = (int) (275 * Global.zoomRate);

	/** 点击事件区域 */
	private Rect clickRect;

	/**
	 * Rotation centre as a fraction of the scaled dial image size, used both for drawing and for
	 * the finger angle in onTouchEvent.
	 */
	private float pivoteX = 0.5f;//旋转中心X
	private float pivoteY = 0.5f;//旋转中心Y

	/**
	 * Current dial angle in degrees, starting at -180, which getPanel maps to slot 3; drags and
	 * the Scroller in computeScroll write it, and getPanel and onDraw read it.
	 */
	private float degree;	//角度

	private SelectActivity context;

	private Scroller scroller;

	private Paint paint;

	/**
	 * Set on ACTION_DOWN only when the press lands inside the dial image, so only such presses
	 * rotate it or snap it on release.
	 */
	private boolean isDrag = false;
	private boolean isRunning = false;
	private boolean isShow = false;

	/**
	 * Set once the finger moves past the touch slop, or by setLock from the activity while
	 * loading; on ACTION_UP it chooses snapping over a tap and is then cleared.
	 */
	private boolean isLock;//是否锁屏

	/**
	 * Finger angle at the previous touch event, so each move adds only the change since then;
	 * reset to 0 on release.
	 */
	private float preDegree = 0;/** 上一次手指移动的角度 */
	
	private DrawableBean text;
	
	private AlertDialog alertDialog;
	
	/**
	 * Which gated slot a pending unlock belongs to; onTouchEvent sets it before canRead, and
	 * rewardAdsShowed reads it again after the ad ends to pick the preference key and destination.
	 */
	enum ReadOption{
		readDefault,
		readEasonalTower,
		readKannex
	};
	public ReadOption readOption= ReadOption.readDefault;
	private SharedPreferences perference;
    
    /**
     * True when the screen width/height ratio is above Global.LIMIT_RES_RATE; computeScroll then
     * draws the caption 200 pixels higher.
     */
    private boolean isTab;
	
	public PanelView(SelectActivity context) {
		super(context);
		
		//get device width and height
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);        

		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		degree = -180f;
		isLock = false;
		scroller = new Scroller(context);
		mask = new DrawableBean(context, -400 , 413, R.drawable.ui07_button_mask, 0);
		matrix_left = new Matrix();
		// Each mask copy has a fixed matrix built once here: rotate about the origin by -60 or 60
		// degrees, then move to the lower left or lower right of the screen; later code does not
		// rebuild them.
		matrix_left.postRotate(-60);
		matrix_left.postTranslate(mask.getX(), context.screenHeight - mask.getImage().getHeight() + 410*Global.zoomRate);		
		matrix_right = new Matrix();
		matrix_right.postRotate(60);
		matrix_right.postTranslate(540*Global.zoomRate, context.screenHeight - mask.getImage().getHeight() -10*Global.zoomRate);

		System.gc();

		panel = new DrawableBean(context, 0, (float) (context.screenHeight - (700*Global.zoomRateRes)), R.drawable.ui07_bg_front, 0, false);
		panel.getMatrix().reset();
		// Scale is applied before translate, so the offset is in screen pixels and is not scaled
		// again.
		panel.getMatrix().postScale(Global.zoomRate, Global.zoomRate);
		panel.getMatrix().postTranslate(0, context.screenHeight- (720*Global.zoomRateRes));

		arc = new DrawableBean(context, -238, 245, R.drawable.plate_2, 0 , false);
		matrix = new Matrix();

		light_off = new DrawableBean(context, 148, 413, R.drawable.ui07_light_0, 0);
		light_on = new DrawableBean(context, 148, 413, R.drawable.ui07_light_1, 0);
		
		
		text = new DrawableBean(context, 50, 158, R.drawable.ui07_text_maintower, 0,false);
		
		text.getMatrix().reset();
	    text.getMatrix().postScale(Global.zoomRate, Global.zoomRate);
		// Centres the caption horizontally: half the screen width minus half the scaled image
		// width minus Global.MARGIN_LEFT, for example 360 - 150 - MARGIN_LEFT for a 720-pixel
		// screen and a 200-pixel image at zoom 1.5.
		text.getMatrix().postTranslate(context.screenWidth/2-text.getImage().getWidth()*Global.zoomRate/2-Global.MARGIN_LEFT, text.getY());
		
		

		// Tap area below the dial, 276*zoomRate wide, spanning from 500*zoomRate to 200*zoomRate
		// above the bottom edge.
		clickRect = new Rect();
		clickRect.left = (int) (114*Global.zoomRate);
		clickRect.top = (int) (context.screenHeight-500*Global.zoomRate);
		clickRect.right =  (int) (390*Global.zoomRate);
		clickRect.bottom = (int) (context.screenHeight-200*Global.zoomRate);


		// Must be true before the thread starts, or the anim loop exits at once.
		isRunning = true;

		new Thread(anim).start();
		LoadingControl.getInstance().showBanner(context);
		
		
		
		/**
		 * whether the width/height ratio of the device is more than 0.69
		 * */
		Display display = context.getWindowManager().getDefaultDisplay(); 
		int screenWidth = display.getWidth(); 
		int screenHeight = display.getHeight();
		float currentRate = (float)screenWidth/(float)screenHeight;
	    // min returns the limit only when the current ratio is larger, so the two values differ
	    // exactly when the screen is wider than Global.LIMIT_RES_RATE; a 720x1280 screen gives
	    // 0.5625.
	    float validRate = Math.min(Global.LIMIT_RES_RATE, currentRate);
		isTab = false;
		if(validRate!= currentRate){
		   isTab = true;	
		}
	}
	/** 是否包含该点,判断点是否在区域内 */
	public static boolean isContainPoint(DrawableBean image,float x,float y){
		// Inclusive bounds test against the image position and its size scaled by Global.zoomRate;
		// a null image gives false.
		return ((image!=null)&&((x)>=(image).getX()&&(x)<=(image).getX()+(image).getImage().getWidth()*Global.zoomRate&&(y)>=(image).getY()&&(y)<=(image).getY()+(image).getImage().getHeight()*Global.zoomRate));
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// Finger angle around the dial centre at press time; the same -90 is subtracted on
			// ACTION_MOVE, so it cancels in the difference that rotates the dial.
			preDegree = Utils.getDegree(event.getX(), event.getY(), (arc.getX()+ (arc.getImage().getWidth()*Global.zoomRate*pivoteX)), arc.getY()+ (arc.getImage().getHeight()*Global.zoomRate*pivoteX)) - 90;//点击点预角度

			if(isContainPoint(arc, (int)event.getX(), (int)event.getY())){
				isDrag = true;
			}
			startX = event.getX();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// A release without movement past the slop counts as a tap; after a drag, it snaps the
			// dial instead.
			if(!isLock){
				if(clickRect.contains((int)event.getX(), (int)event.getY()))
				{
					

					context.playSound("button");
					// Slot 0 shares a text, slot 1 only logs and may show a toast, slot 2 opens
					// the level list, and slots 3 and 4 open gated level lists; any other slot
					// does nothing.
					switch(getPanel()){
					case 0:
						// This flag is cleared before leaving the screen, as on every navigation
						// path here; SelectActivity.onResume reads it to choose between showing
						// the loading screen and a plain resume.
						LoadingControl.getInstance().setAppGoToBackground(false);
						Intent intent_send = new Intent(android.content.Intent.ACTION_SEND);
						intent_send.setType("text/plain");
						intent_send.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.str_sharedSubject));
						intent_send.putExtra(android.content.Intent.EXTRA_TEXT, 
								getResources().getString(R.string.str_shared)+getResources().getString(R.string.str_sharedUrl));
						context.startActivity(Intent.createChooser(intent_send, ""));
						context.finish();
						break;
					case 1:
						LoadingControl.getInstance().setAppGoToBackground(false);
						Log.e("iapkey", Global.IAP_BILLING_NAME );
						if(Global.closeAD)
						{
							Toast toast =Toast.makeText(context, "Purchase Successful!",
								     Toast.LENGTH_SHORT);
								   toast.show();
						}
				
						break;
					case 2:
						
						LoadingControl.getInstance().setAppGoToBackground(false);
						context.startActivity(new Intent(context, Levels.class));
					    context.finish();
						break;
					case 3:
                        // Must be set before canRead, because both canRead and a later
                        // rewardAdsShowed choose the preference key from readOption.
                        readOption = ReadOption.readKannex;
                        if (canRead() == true) {
                        	LoadingControl.getInstance().setAppGoToBackground(false);
                            Intent intent = new Intent(context, Levels.class);
                            intent.putExtra(Levels.LEVELTAG, Levels.LEVELTAG_ANNEX);
                            context.startActivity(intent);
                            context.finish();
                        }
                        else{
                        	showPromptMessage();
                        }
						break;
					case 4:
						readOption = ReadOption.readEasonalTower;
                        if (canRead() == true) {
                        	LoadingControl.getInstance().setAppGoToBackground(false);
                            Intent intentSeasons = new Intent(context, Levels.class);
                            intentSeasons.putExtra(Levels.LEVELTAG, Levels.LEVELTAG_SEASONS);
                            context.startActivity(intentSeasons);
                            context.finish();
                        }
                        else{
                        	showPromptMessage();
                        }
						break;
					default:
						break;
					}

				}
			}else{
				int panelIndex = getPanel();
				int skew = getSkewDegree(panelIndex);
				if(isDrag){
					// Moves from the truncated angle by skew over 400 ms, and computeScroll copies
					// the Scroller position back into degree; for example, degree -100 gives slot
					// 2 and a skew of -20, ending at -120.
					scroller.startScroll((int)degree, 0, skew, 0, 400);
				}
			}
			isDrag = false;
			// Cleared on every release, which also drops a lock set through setLock.
			isLock = false;

			postInvalidate();
			preDegree = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// Movement is measured from the press point, so small jitter below the touch slop
			// still counts as a tap.
			if(Math.abs(event.getX() - startX) >= ViewConfiguration.getTouchSlop()
					|| Math.abs(event.getY() - startY) >= ViewConfiguration.getTouchSlop()){
				if(isDrag){
					float _degree = Utils.getDegree(event.getX(), event.getY(), arc.getX()+ (arc.getImage().getWidth()*Global.zoomRate*pivoteX), arc.getY()+ (arc.getImage().getHeight()*Global.zoomRate*pivoteX)) - 90;
					degree += _degree - preDegree;

					// Wraps across the range ends: -335 becomes 25 and 35 becomes -325.
					if(degree < degree_min){
						degree = 360-Math.abs(degree);
					}else if(degree > degree_max){
						degree-=360;
					}
					preDegree = _degree;
				}
				isLock = true;
			}

			break;
		}
		invalidate();
		// Returning true keeps the later events of the gesture coming to this view.
		return true;
	}

	public void onDestroy() {
		// The anim loop stops at its next wake-up, and the bitmaps are recycled, so nothing may
		// draw them afterwards.
		isRunning = false;
		panel.recycle();
		arc.recycle();

		light_off.recycle();
		light_on.recycle();
		mask.recycle();
		text.recycle();
	}

	public void computeScroll() {
		// While the Scroller runs, degree follows it; once it stops, the caption image is swapped
		// for slots 2, 3 and 4, and any other slot keeps the last caption. This runs on every idle
		// computeScroll call.
		if(scroller.computeScrollOffset()){
			degree = scroller.getCurrX();
			postInvalidate();
		}else{
			switch(getPanel()){
				case 2:
					text.setImageNotScale(R.drawable.ui07_text_maintower);
					text.getMatrix().reset();
				    text.getMatrix().postScale(Global.zoomRate, Global.zoomRate);
				    if (isTab) {
				    	text.getMatrix().postTranslate(context.screenWidth/2-text.getImage().getWidth()*Global.zoomRate/2-Global.MARGIN_LEFT, text.getY()-200);
					}else {
						text.getMatrix().postTranslate(context.screenWidth/2-text.getImage().getWidth()*Global.zoomRate/2-Global.MARGIN_LEFT, text.getY());
					}
					
					break;
				case 3:
					text.setImageNotScale(R.drawable.ui07_text_annex);
					text.getMatrix().reset();
				    text.getMatrix().postScale(Global.zoomRate, Global.zoomRate);
				    if (isTab) {
				    	text.getMatrix().postTranslate(context.screenWidth/2-text.getImage().getWidth()*Global.zoomRate/2-Global.MARGIN_LEFT, text.getY()-200);
					}else {
						text.getMatrix().postTranslate(context.screenWidth/2-text.getImage().getWidth()*Global.zoomRate/2-Global.MARGIN_LEFT, text.getY());
					}
				
					break;
				case 4:
					text.setImageNotScale(R.drawable.ui07_text_seasontower);
					text.getMatrix().reset();
				    text.getMatrix().postScale(Global.zoomRate, Global.zoomRate);
				      if (isTab) {
				    	  text.getMatrix().postTranslate(context.screenWidth/2-text.getImage().getWidth()*Global.zoomRate/2-Global.MARGIN_LEFT, text.getY()-200);
					} else {
						text.getMatrix().postTranslate(context.screenWidth/2-text.getImage().getWidth()*Global.zoomRate/2-Global.MARGIN_LEFT, text.getY());
					}
					
					break;
				default:
					break;
			}
		}
		super.computeScroll();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));


		matrix.reset();
		matrix.postScale(Global.zoomRate, Global.zoomRate);
		// Order matters: scale first, then rotate about the scaled image centre, then move so the
		// centre sits near the bottom edge, at half the scaled height plus 40*zoomRate above it.
		matrix.postRotate(degree, (float)(arc.getImage().getWidth()*Global.zoomRate*pivoteX),(float)( arc.getImage().getHeight()*Global.zoomRate*pivoteY));
		matrix.postTranslate(positionX, (float)(context.screenHeight - (arc.getImage().getHeight()*Global.zoomRate)/2 - 40*Global.zoomRate));

		canvas.drawBitmap(arc.getImage(), matrix, null);
		canvas.drawBitmap(mask.getImage(), matrix_left, null);
		canvas.drawBitmap(mask.getImage(), matrix_right, null);
		canvas.drawBitmap(panel.getImage(), panel.getMatrix(),null);

		int panelIndex = getPanel();
		// Six indicator lights, each offset by the unscaled light width; the light matching the
		// current slot uses the lit image.
		for(int i =0; i < 6; i++){
			if(i == panelIndex){
				canvas.drawBitmap(light_on.getImage(), 145f*Global.zoomRate + light_on.getImage().getWidth()*i, context.screenHeight - light_on.getImage().getHeight() - 5*Global.zoomRate, paint);

			}else{
				canvas.drawBitmap(light_off.getImage(), 145f*Global.zoomRate + light_on.getImage().getWidth()*i, context.screenHeight - light_on.getImage().getHeight() - 5*Global.zoomRate, paint);
			}
		}

		// The caption is drawn only for slots 2 and 4.
		if(panelIndex == 2 || panelIndex == 3 || panelIndex == 4){
			if(panelIndex != 3)
				canvas.drawBitmap(text.getImage(), text.getMatrix(), paint);
		}

	}

	private float startX;
	private float startY;

	private Runnable anim = new Runnable() {
		public void run() {
			// Toggles isShow and asks for a redraw every 600 ms on its own thread until onDestroy
			// clears isRunning.
			while(isRunning){
				isShow = !isShow;
				postInvalidate();
				try {
					Thread.sleep(600);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}
	};

	private int getPanel(){
		// Rounds the angle's magnitude to the nearest 60-degree slot: -100 gives (100+30)/60 = 2,
		// and -180 gives 3.
		int index = ((int)Math.abs(degree) + 30) / 60;
		return Math.abs(index);
	}

	/**
	 * Returns the signed offset the snap scroll adds to degree. A positive angle goes back to 0:
	 * 20 gives -20. An angle at or below degree_min goes to -240: -330 gives 90. Any other angle
	 * goes to -panelIndex*60: -100 with slot 2 gives -20.
	 */
	private int getSkewDegree(int panelIndex){
		int centerDegree = panelIndex * 60;
		int skewDegree;
		if(degree > 0){
			skewDegree = -(int)Math.abs(degree);
		}else{
			if(degree <= degree_min){
				skewDegree = (int)Math.abs(degree)-240;
			}else{
				skewDegree = (int)Math.abs(degree)-centerDegree;
			}
		}
		return skewDegree;
	}



	/**
	 * 7days Valid
	 * @return
	 * whether the device can read the category
	 */
	private boolean canRead(){
		// Returns true while the current time value is within 168 of the value stored for the
		// chosen slot; readDefault always gives false, and the stored value defaults to 1.
		boolean isSpace = false;
		/** real-time  */
		Time t=new Time();
		t.setToNow();
		int current_year = t.year;
		int current_mon = t.month;
		int current_day = t.monthDay;
		int current_hour = t.hour;
		int minute = t.minute;
		int day_count = 30;
		if (current_mon == 2) {
		 // decide whether the current year is the leap year
		 if (((current_year % 100 == 0) && (current_year % 400 == 0)) || ((current_year % 100 != 0) && (current_year % 4 == 0))) {
			day_count = 28;
			Log.e("tag", "闰年");
		 }else {
			day_count = 29;
			Log.e("tag", "平年");
		}
		}
		if (current_mon == 1 ||current_mon == 3 ||current_mon == 5 ||current_mon == 7 ||current_mon == 8 ||current_mon == 10 ||current_mon == 12) {
			day_count = 31;
		}
		// Time value in hour-like units built from the month, day and hour; for example, month 5
		// with day_count 31, day 10 and hour 8 gives 3720 + 240 + 8 = 3968.
		int current_time = current_mon*day_count*24 + current_day * 24 + current_hour;
		/** valid time span since the last unlock: seven days */
		int tiem_difference = 24 * 7;
		if (readOption == ReadOption.readEasonalTower) {
			// This assignment is what rewardAdsShowed later writes through, so canRead has to run
			// before the reward dialog can lead there.
			perference = this.context.getSharedPreferences(Global.PERFERENCE_NAME, Context.MODE_PRIVATE);
			int last_time = perference.getInt("kread_easonal_time" , 1);
             if (Math.abs(current_time-last_time) >= tiem_difference) {
            	 isSpace = false;
            	 Log.e("tag", "时间到取消解锁");
			}else {
				isSpace = true;
			}
		}else if (readOption == ReadOption.readKannex) {
            perference = this.context.getSharedPreferences(Global.PERFERENCE_NAME, Context.MODE_PRIVATE);
			int last_time = perference.getInt("kread_kannex_time",1);
			if (Math.abs(current_time-last_time) >= tiem_difference) {
				isSpace = false;
				Log.e("tag", "时间到取消解锁");
			}else {
				isSpace = true;
			}
		}
		return isSpace;
	}
	
	
	public void showPromptMessage(){
	    	 // The positive button, labelled with the later text, only closes the dialog; the
	    	 // negative one shows a reward ad with this view as listener, whose end callback
	    	 // unlocks the slot.
	    	 AlertDialog.Builder builder = new AlertDialog.Builder(context,AlertDialog.THEME_TRADITIONAL);	    	 
	    	 String message = context.getString(R.string.watch_video_msg1);
	    	 String strAccept = context.getString(R.string.watch_video_ok);
	    	 String strLater  = context.getString(R.string.watch_video_later);

	         builder.setMessage(message);
	         builder.setPositiveButton(strLater, new android.content.DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int which) {
	         
	             }
	         });
	         builder.setNegativeButton(strAccept, new android.content.DialogInterface.OnClickListener() {
	             @Override
	             public void onClick(DialogInterface dialog, int which) {
	             	LoadingControl.getInstance().showRewardAd(context,PanelView.this);
	             }
	         });
	   // Kept in a field so onPause can dismiss it.
	   alertDialog = builder.create();
         
      	 alertDialog.show();
	    }
	
	public void onPause()
	{
		// Closes an open prompt when the activity pauses, so it does not stay attached to the
		// paused window.
		if(alertDialog != null){
			alertDialog.dismiss();
			alertDialog = null;
		}
	}
	
	public void onResume()
	{
		
	}
	@Override
	public void rewardAdIsEnd() {
	    rewardAdsShowed();	
	}
	
	/**
	 * Uses the same time formula as canRead, so the stored value can be compared there later; it
	 * writes through the preferences that canRead assigned.
	 */
	private void rewardAdsShowed(){
		Time t=new Time();
		t.setToNow();
		int current_year = t.year;
		int current_mon = t.month;
		int current_day = t.monthDay;
		int current_hour = t.hour;
		int minute = t.minute;
		int day_count = 30;
		if (current_mon == 2) {
		 // decide whether the current year is the leap year
		 if (((current_year % 100 == 0) && (current_year % 400 == 0)) || ((current_year % 100 != 0) && (current_year % 4 == 0))) {
			day_count = 28;
			Log.e("tag", "闰年");
		 }else {
			day_count = 29;
			Log.e("tag", "平年");
		}
		}
		if (current_mon == 1 ||current_mon == 3 ||current_mon == 5 ||current_mon == 7 ||current_mon == 8 ||current_mon == 10 ||current_mon == 12) {
			day_count = 31;
		}
		int current_time = current_mon*day_count*24 +current_day * 24 + current_hour;
		Log.e("tag", "PackChooseLayer rewardAdsShowed");
		if (readOption == ReadOption.readEasonalTower) {
            
        	LoadingControl.getInstance().setAppGoToBackground(false);
            
			// commit writes synchronously, so the value is saved before this activity finishes.
			perference.edit().putInt("kread_easonal_time", current_time ).commit();
			
			Intent intentSeasons = new Intent(context, Levels.class);
			intentSeasons.putExtra(Levels.LEVELTAG, Levels.LEVELTAG_SEASONS);
			context.startActivity(intentSeasons);
			context.finish();
		}else if (readOption == ReadOption.readKannex) {
        	LoadingControl.getInstance().setAppGoToBackground(false);
        
            perference.edit().putInt("kread_kannex_time", current_time ).commit();
			
			Intent intent = new Intent(context, Levels.class);
            intent.putExtra(Levels.LEVELTAG, Levels.LEVELTAG_ANNEX);
            context.startActivity(intent);
            context.finish();
		}
		
	    
	}
	/**
	 * Called by SelectActivity to block taps while the loading screen shows and to release them
	 * when loading ends.
	 */
	public void setLock(boolean b) {
		isLock = b;
	}
}
