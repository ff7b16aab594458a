/*
 * Runs a three-candle puzzle: tapping a candle with the torch tool selected lights it, tapping
 * with no tool selected puts it out, and each such move is appended to a record that
 * checkIsSuccess compares against the fixed sequence set in start. A mismatch clears the record.
 * Eight matching moves lock input and post runnableColse, which slides the door left tick by tick
 * while onDraw clips it to its starting bounds, then unlocks input. Each lit candle runs its own
 * Handler loop that copies frames from the shared fire animation every 100 ms until its flame is
 * hidden. start must run before any touch, since it creates compare, userSeclect and paint.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level85 extends LevelView {

	public Level85(Main context) {
		super(context);
		
		Bitmap bitmapTemOne = initImage(R.drawable.fire_01);
		// Fire frames are first resized by initImage for the screen zoom, then shrunk to 30%, with
		// the int cast truncating, so a frame 200 wide becomes 60.
		Bitmap bitmapFireOne  = Bitmap.createScaledBitmap(bitmapTemOne, (int)(bitmapTemOne.getWidth() * 0.3), (int)(bitmapTemOne.getHeight() * 0.3), false);
		Bitmap bitmapTemTwo = initImage(R.drawable.fire_02);
		Bitmap bitmapFireTwo = Bitmap.createScaledBitmap(bitmapTemTwo, (int)(bitmapTemTwo.getWidth() * 0.3), (int)(bitmapTemTwo.getHeight() * 0.3), false);
		Bitmap bitmapTemThr = initImage(R.drawable.fire_03);
		Bitmap bitmapFireThr = Bitmap.createScaledBitmap(bitmapTemThr, (int)(bitmapTemThr.getWidth() * 0.3), (int)(bitmapTemThr.getHeight() * 0.3), false);

		Bitmap bitmapTemFour = initImage(R.drawable.fire_04);
		Bitmap bitmapFireFour = Bitmap.createScaledBitmap(bitmapTemFour, (int)(bitmapTemFour.getWidth() * 0.3), (int)(bitmapTemFour.getHeight() * 0.3), false);
		
		Bitmap bitmapTemFive = initImage(R.drawable.fire_05);
		Bitmap bitmapFireFive = Bitmap.createScaledBitmap(bitmapTemFive, (int)(bitmapTemFive.getWidth() * 0.3), (int)(bitmapTemFive.getHeight() * 0.3), false);
		
		Bitmap bitmapTemSix = initImage(R.drawable.fire_06);
		Bitmap bitmapFireSix = Bitmap.createScaledBitmap(bitmapTemSix, (int)(bitmapTemSix.getWidth() * 0.3), (int)(bitmapTemSix.getHeight() * 0.3), false);
		
		// All six frames share one position and layer; they only feed anim_one, whose current
		// frame is copied into whichever candle flame is burning.
		animImages[0] = new DrawableBean(context, 21, 493, 20);
		animImages[0].setImage(bitmapFireOne);
		animImages[1] = new DrawableBean(context, 21, 493, 20);
		animImages[1].setImage(bitmapFireTwo);
		animImages[2] = new DrawableBean(context, 21, 493, 20);
		animImages[2].setImage(bitmapFireThr);
		animImages[3] = new DrawableBean(context, 21, 493, 20);
		animImages[3].setImage(bitmapFireFour);
		animImages[4] = new DrawableBean(context, 21, 493, 20);
		animImages[4].setImage(bitmapFireFive);
		animImages[5] = new DrawableBean(context, 21, 493, 20);
		animImages[5].setImage(bitmapFireSix);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level085_bg, 0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345,  R.drawable.level001_button_next_hd, 1));
		
		DrawableBean dbDoor = new DrawableBean(context, 128, 218, R.drawable.level085_door, 10);
		items.put(door, dbDoor);
		// doorRect keeps the door's starting bounds and is never updated as the door slides, so
		// onDraw can clip the moving door to its original frame and let it vanish.
		doorWidth = dbDoor.getImage().getWidth();
		doorRect = new Rect();
		doorRect.left = (int)dbDoor.getX();
		doorRect.top = (int)dbDoor.getY();
		doorRect.right = (int)dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int)dbDoor.getY() + dbDoor.getImage().getHeight();
		
		
		// One decoded bitmap is shared by all three candle beans.
		Bitmap bitmap = initImage(R.drawable.level085_candle);
		dbCandleOne = new DrawableBean(context, 46, 493, 15);
		dbCandleOne.setImage(bitmap);
		dbCandleTwo = new DrawableBean(context, 286, 493, 15);
		dbCandleTwo.setImage(bitmap);
		dbCandleThr = new DrawableBean(context, 532, 493, 15);
		dbCandleThr.setImage(bitmap);
		items.put(strCandleOne, dbCandleOne);
		items.put(strCandleTwo, dbCandleTwo);
		items.put(strCandleThr, dbCandleThr);
		
		// Flame overlays start hidden; their visibility and tag track whether each candle is lit,
		// and each animation loop stops once its overlay's visibility is cleared.
		dbCandleOneFire = new DrawableBean(context, 65, 435, 16);
		dbCandleOneFire.setVisiable(false);
		dbCandleTwoFire = new DrawableBean(context, 305, 435, 16);
		dbCandleTwoFire.setVisiable(false);
		dbCandleThrFire = new DrawableBean(context, 551, 435, 16);
		dbCandleThrFire.setVisiable(false);
		items.put(strDbCandleOneFire, dbCandleOneFire);
		items.put(StrDbCandleTwoFire, dbCandleTwoFire);
		items.put(StrDbCandleThrFire, dbCandleThrFire);
		
		// items is replaced by the map Utils.mapSort returns, and onDraw draws in that map's
		// iteration order.
		items = Utils.mapSort(items);
		anim_one = new FrameAnimation(animImages);
		
	}
	
	@Override
	void start() {
		context.loadSound(eFireWood);
		
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		
		paint = new Paint();
		
		// Positive n means light candle n and negative n means put it out, so the solution is
		// light 2, light 1, light 3, out 3, out 1, light 1, out 1, out 2.
		compare = new int[]{2,1,3,
				-3,-1,
				1,
				-1,
				-2};
		
		// Holds the player's moves in order; its length of 8 is the number of matches
		// checkIsSuccess needs.
		userSeclect = new int[8];
		
	}

	@Override
	void destroy() {
		// Pending flame ticks are cancelled before the frames they draw from are recycled and
		// released.
		handler.removeCallbacks(runnable_anim1);
		handler.removeCallbacks(runnable_anim2);
		handler.removeCallbacks(runnable_anim3);
		for (DrawableBean i : animImages) {
			i.recycle();
		}
		
		animImages = null;
		context.removeSound(eFireWood);
		anim_one.destroy();
	}

	private Bitmap initImage(int resId){
		Bitmap temp = BitmapFactory.decodeResource(context.getResources(), resId);
		Bitmap bitmap = null;
		// When zoom is not 1, the decoded bitmap is scaled by zoomRateRes with filtering and the
		// unscaled copy is recycled; otherwise the decoded bitmap is returned as is.
		if (Global.zoomRate != 1) {
			matrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
			bitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
			temp.recycle();
		}else {
			bitmap = temp;		}
		return bitmap;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				// Tool state is read on each press: the torch lights, no selected tool
				// extinguishes, and any other tool leaves candles unchanged apart from a redraw.
				boolean isGetFire = false;
				
				String pro = getProperty();
				if (pro != null && "level059_toolbar_torch".equals(pro)) {
					isGetFire = true;
				}
				
				if (pro == null) {
					isNoDaoju = true;
				}else {
					isNoDaoju = false;
				}
				
				// Candle taps are ignored once the puzzle is solved; after that only the next
				// arrow responds.
				if (!isSuccessFlag && Utils.isContainPoint(items.get(strCandleOne), event.getX(), event.getY())) {
					
					if (isGetFire) {
						
						// Tapping an already lit candle with the torch returns early, so it
						// neither records a move nor starts a second animation loop.
						if (dbCandleOneFire.getTag() == fire) {//表示蜡烛已经被燃烧
							
							return true;
						}
						
						// The move is recorded before checkIsSuccess, which may wipe the record
						// and reset currentPosition to zero; the flame state set here stays either
						// way, so a failed attempt leaves the candles as they are.
						userSeclect[currentPosition] = 1;
						currentPosition ++;
						
						dbCandleOneFire.setVisiable(true);
						dbCandleOneFire.setTag(fire);
						context.playSound(eFireWood);
						// The first flame frame appears after 100 ms; the loop then keeps itself
						// going while the overlay is visible.
						handler.postDelayed(runnable_anim1, 100);
						checkIsSuccess();
						
					}else if (isNoDaoju) {
						
						// Putting out a candle whose tag is already none is likewise ignored
						// without recording a move.
						if (dbCandleOneFire.getTag() == none) {//表示蜡烛已经被灭
							return true;
						}
						
						userSeclect[currentPosition] = -1;
						currentPosition ++;
						dbCandleOneFire.setVisiable(false);
						dbCandleOneFire.setTag(none);
						
						checkIsSuccess();
						
					}
					
					postInvalidate();
					
				}else if (!isSuccessFlag && Utils.isContainPoint(items.get(strCandleTwo), event.getX(), event.getY())) {
					
					if (isGetFire) {
						
						if (dbCandleTwoFire.getTag() == fire) {//表示蜡烛已经被燃烧
							
							return true;
						}
						
						userSeclect[currentPosition] = 2;
						currentPosition ++;
						
						dbCandleTwoFire.setVisiable(true);
						dbCandleTwoFire.setTag(fire);
						context.playSound(eFireWood);
						handler.postDelayed(runnable_anim2, 100);
						checkIsSuccess();
						
					}else if(isNoDaoju){
						
						if (dbCandleTwoFire.getTag() == none) {//表示蜡烛已经被灭
							return true;
						}
						
						userSeclect[currentPosition] = -2;
						currentPosition ++;
						dbCandleTwoFire.setVisiable(false);
						dbCandleTwoFire.setTag(none);
						checkIsSuccess();
						
					}
					
					postInvalidate();
					
				}else if (!isSuccessFlag && Utils.isContainPoint(items.get(strCandleThr), event.getX(), event.getY())) {
					
					if (isGetFire) {
						
						if (dbCandleThrFire.getTag() == fire) {//表示蜡烛已经被燃烧
							
							return true;
						}
						
						userSeclect[currentPosition] = 3;
						currentPosition ++;
						
						dbCandleThrFire.setVisiable(true);
						dbCandleThrFire.setTag(fire);
						context.playSound(eFireWood);
						handler.postDelayed(runnable_anim3, 100);
						checkIsSuccess();
						
					}else if(isNoDaoju){
						
						if (dbCandleThrFire.getTag() == none) {//表示蜡烛已经被灭
							return true;
						}
						
						userSeclect[currentPosition] = -3;
						currentPosition ++;
						dbCandleThrFire.setVisiable(false);
						dbCandleThrFire.setTag(none);
						checkIsSuccess();
						
					}
					
					postInvalidate();
					
					
				}else if (isSuccessFlag && Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}
					
				break;

			default:
				break;
			}
			
		}
		
		
		
		// Every touch, handled here or not, is still passed to the base view.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null) {
					String key = entry.getKey();
					
					 if (val.getImage() != null) {
						if (val.visiable) {
							// After success the door is drawn clipped to doorRect, so the part
							// slid past its left edge is hidden; continue skips the plain draw
							// below.
							if (isSuccessFlag && key.equalsIgnoreCase(door)) {
								canvas.save();
								canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
								canvas.restore();
								
								continue;
							}
							
							if (val.visiable){
							    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							}
						}
					}
					
			   }
			}
		}
	}
	
	/**
	 * Checks only the moves made so far against the start of compare. Example: after light 2 then
	 * light 3, slot 1 holds 3 but compare[1] is 1, so all eight slots and currentPosition reset.
	 * Success needs every slot to match with currentPosition at 8; writes never pass index 7,
	 * because the eighth match sets isSuccessFlag, which stops candle taps, and any mismatch
	 * resets the position to zero.
	 */
	public void checkIsSuccess(){
	
		boolean isSuccess = true;
		for (int i = 0; i < currentPosition; i++) {
			
			if (compare[i] != userSeclect[i]) {
				
				for (int j = 0; j < userSeclect.length; j++) {
					userSeclect[j] = 0;
				}
				
				currentPosition = 0;
				
				isSuccess = false;
				break;
			}
		}
		
		if (isSuccess) {
			if (currentPosition == userSeclect.length) {
				isSuccessFlag = true;
				// Input stays locked until runnableColse has moved the door all the way.
				context.isLock = true;
		        handler.post(runnableColse);
			}
		}
	}
	
	
	//蜡烛的状态
	private static final int none = 0;
	private final static int fire = 1;
	//被烧的蜡烛
	private DrawableBean dbCandleOneFire;
	private DrawableBean dbCandleTwoFire;
	private DrawableBean dbCandleThrFire;
	
	//蜡烛
	private DrawableBean dbCandleOne;
	private DrawableBean dbCandleTwo;
	private DrawableBean dbCandleThr;
	
	//用户每次点击时选中的信息
	private int userSeclect[];
	private int compare[];
	/**
	 * Index of the next free slot in userSeclect, which is also the count of moves matched so far.
	 */
	private int currentPosition = 0;
	
	//验证是否验证成功
	private boolean isSuccessFlag = false;
	
	//燃烧的蜡烛
	private FrameAnimation anim_one;
	private DrawableBean animImages[] = new DrawableBean[6];
	
	Paint paint;
	public String str_arrow_next = "arrow_next";//下一页
	
	private String screenBackground = "screenBackground";
	private String door = "level085_door";
	private String strCandleOne = "candleOne";
	private String strCandleTwo = "candleTwo";
	private String strCandleThr = "candleThr";
	
	private String strDbCandleOneFire = "dbCandleOneFire";
	private String StrDbCandleTwoFire = "dbCandleTwoFire";
	private String StrDbCandleThrFire = "dbCandleThrFire";
	
	private String eFireWood = "e_fire_wood";
	
	 Handler handler = new Handler();
	private Matrix matrix = new Matrix();
	
	/**
	 * Flame loop for candle three: each tick copies the current frame from anim_one into the
	 * overlay, redraws and reposts itself after 100 ms, ending on the first tick after the overlay
	 * is hidden. The other two runnables do the same for their candles.
	 */
	Runnable runnable_anim3 = new Runnable() {
		
		@Override
		public void run() {
			if (items != null) {
				if (dbCandleThrFire.isVisiable()) {
					
					dbCandleThrFire.setImage(anim_one.play().getImage());
					postInvalidate();
					handler.postDelayed(this, 100);
				}
			}
			
		}
	};
	
    Runnable runnable_anim2 = new Runnable() {
		
		@Override
		public void run() {
			if (items != null) {
				if (dbCandleTwoFire.isVisiable()) {
					
					dbCandleTwoFire.setImage(anim_one.play().getImage());
					postInvalidate();
					handler.postDelayed(this, 100);
				}
			}
			
		}
	};
	
    Runnable runnable_anim1 = new Runnable() {
		
		@Override
		public void run() {
			if (items != null) {
				if (dbCandleOneFire.isVisiable()) {
					
					dbCandleOneFire.setImage(anim_one.play().getImage());
					postInvalidate();
					handler.postDelayed(this, 100);
				}
			}
			
		}
	};
	
	public boolean isNoDaoju = false;
	
	private Rect doorRect;
	private int doorWidth;
	
	/**
	 * Counts how far the door has moved; the slide stops once this exceeds doorWidth.
	 */
	int moveWidth = 0;
	float moveStep = Global.DOORMOVESTEP;
	/**
	 * Each tick moves the door left by moveStep and reposts after Global.THREADSLEEPTIME. With a
	 * step of 10 and a door 300 wide, thirty ticks move it, and the next tick raises moveWidth to
	 * 310 and only unlocks input.
	 */
	Runnable runnableColse = new Runnable() {
		
		@Override
		public void run() {
			if (items != null) {
				moveWidth += moveStep;
				if (moveWidth <= doorWidth) {
					items.get(door).setX(items.get(door).getX() - moveStep);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else {
					context.isLock = false;
				}
			}
		}
	};
}
