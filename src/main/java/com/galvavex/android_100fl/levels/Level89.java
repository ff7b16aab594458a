/*
 * Runs a tap-sequence puzzle: nine hidden tiles sit in a three-by-three grid over a door. Tapping
 * a tile flashes it briefly and feeds its tag into checkIsSuccess. start must run before any tap,
 * because it creates both the expected sequence and the input buffer. When five taps match the
 * expected tags in order, openTheDoor removes the tiles, locks input through context.isLock and
 * starts runnableColse. That runnable slides the door left one step per tick while onDraw clips it
 * to its original frame. When the slide ends, input unlocks and a tap on the next arrow calls
 * victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

import java.util.Iterator;
import java.util.Map;

public class Level89 extends LevelView {

	static final private String door =   "door";
	
	static final private String screenBackground =   "screenBackground";
	static final public String str_arrow_next = "arrow_next";

	
	/**
	 * Sound loaded in start, played on every tile tap and released in destroy.
	 */
	private String soundName = "remove_20111117"; 
	/**
	 * Number of taps recorded in userSeclect; entries 0 to currentPosition-1 always equal the same
	 * entries of compare.
	 */
	private int currentPosition = 0;
	private int[] compare;
	private int[] userSeclect;
	
	
	/**
	 * Set once the sequence is solved; it moves touch handling from the tiles to the next arrow
	 * and makes onDraw clip the door.
	 */
	private boolean isSuccessFlag = false;
	
	private DrawableBean currentUserClickDb;
	
	/**
	 * Keys of the tiles in items, reused by openTheDoor to take them out again.
	 */
	private String strDbOne = "strDbOne";
	private String strDbTwo = "strDbTwo";
	private String strDbThree = "strDbThree";
	private String strDbFour = "strDbFour";
	private String strDbFive = "strDbFive";
	private String strDbSix = "strDbSix";
	private String strDbSeven = "strDbSeven";
	private String strDbEight = "strDbEight";
	private String strDbNine = "strDbNine";
	
	
	
	private DrawableBean dbOne;
	private DrawableBean dbTwo;
	private DrawableBean dbThree;
	private DrawableBean dbFour;
	private DrawableBean dbFive;
	private DrawableBean dbSix;
	private DrawableBean dbSeven;
	private DrawableBean dbEight;
	private DrawableBean dbNine;
	
	
	
	
	Paint paint;
		
	Handler handler = new Handler(); 
	public Level89(Main context) {
		super(context);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level089_bg, 0)); // 背景
		
		items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1) );
		

		matrix = new Matrix();
		
        // 门
		DrawableBean dbDoor = new DrawableBean(context, 125, 218 , R.drawable.level089_door , 10); 
		// Slide distance; runnableColse stops once the door has moved this far.
		doorWidth =   dbDoor.getImage().getWidth() ;
		items.put(door, dbDoor);
		// The door's starting bounds; after success onDraw clips the sliding door to this
		// rectangle, so it disappears into its frame instead of painting over what lies to its
		// left.
		doorRect = new Rect();
		doorRect.left =  (int)dbDoor.getX();
		doorRect.top = (int)dbDoor.getY();
		doorRect.right = (int)dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int)dbDoor.getY() + dbDoor.getImage().getHeight(); 
		
		// Tiles sit in rows at y 218, 335 and 449 and columns near x 125, 254 and 381; their tags
		// read 6 7 2, 1 5 9, 8 3 4 row by row, so the expected order 7, 6, 9, 5, 4 is top-middle,
		// top-left, middle-right, centre, bottom-right.
		dbSix = new DrawableBean(context, 125, 218, R.drawable.level089_1_1, 20);
		dbSix.setVisiable(false);
		dbSix.setTag(6);
		
		
		dbSeven = new DrawableBean(context, 254, 218, R.drawable.level089_2_1, 20);
		dbSeven.setVisiable(false);
		dbSeven.setTag(7);
		
		
		dbTwo = new DrawableBean(context, 381, 218, R.drawable.level089_3_1, 20);
		dbTwo.setVisiable(false);
		dbTwo.setTag(2);
		
		
		dbOne = new DrawableBean(context, 125, 335, R.drawable.level089_4_1, 20);
		dbOne.setVisiable(false);
		dbOne.setTag(1);
		
		
		dbFive = new DrawableBean(context, 253, 335, R.drawable.level089_5_1, 20);
		dbFive.setVisiable(false);
		dbFive.setTag(5);
	
		
		dbNine = new DrawableBean(context, 381, 335, R.drawable.level089_6_1, 20);
		dbNine.setVisiable(false);
		dbNine.setTag(9);
		
		dbEight = new DrawableBean(context, 125, 449, R.drawable.level089_7_1, 20);
		dbEight.setVisiable(false);
		dbEight.setTag(8);
				
		
		dbThree = new DrawableBean(context, 254, 449, R.drawable.level089_8_1, 20);
		dbThree.setVisiable(false);
		dbThree.setTag(3);
		
		
		dbFour = new DrawableBean(context, 381, 449, R.drawable.level089_9_1, 20);
		dbFour.setVisiable(false);
		dbFour.setTag(4);
		
		
		items.put(strDbOne, dbOne);
		items.put(strDbTwo, dbTwo);
		items.put(strDbThree, dbThree);
		
		items.put(strDbFour, dbFour);
		items.put(strDbFive, dbFive);
		items.put(strDbSix, dbSix);
		
		items.put(strDbSeven, dbSeven);
		items.put(strDbEight, dbEight);
		
		items.put(strDbNine, dbNine);
		
		items = Utils.mapSort(items);
	}
	

	private  Matrix matrix ;
	private int doorWidth;
	private Rect doorRect;  
	
	@Override
	public void openTheDoor() {
		setOpen(true);
		isSuccessFlag = true;
		// Taking the tiles out of items stops onDraw from drawing them.
		items.remove(strDbOne);
		items.remove(strDbTwo);
		items.remove(strDbThree);
		
		items.remove(strDbFour);
		items.remove(strDbFive);
		items.remove(strDbSix);
		
		items.remove(strDbSeven);
		items.remove(strDbEight);
		items.remove(strDbNine);
		
		// Input stays locked until runnableColse finishes the slide.
		super.context.isLock = true;
		
		handler.postDelayed(runnableColse, 100); 
		
	}

	
	int moveWidth = 0;
	float moveStep = Global.DOORMOVESTEP;
	Runnable runnableColse = new Runnable() {
		
		@Override
		public void run() {
			if (items != null) {
				// The compound assignment truncates back to int; with a 100-pixel door and a step
				// of 10 the door moves ten times, and the eleventh tick, at 110, ends the loop and
				// unlocks input.
				moveWidth += moveStep;
				if (moveWidth <= doorWidth) { 
					items.get(door).setX(items.get(door).getX()-moveStep); 
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{
					context.isLock = false;
				}
			}
		}
	};
	
	/**
	 * 一些资源的加载操作
	 */
	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		
		paint = new Paint();
		super.context.loadSound(soundName);
		
		// Expected tap order checked by checkIsSuccess; userSeclect has the same length and
		// buffers the taps entered so far.
		compare = new  int[]{ 7,6,9,5,4 };
		
		userSeclect = new  int[5] ;
	}
	
	/**
	 * 一些资源的释放操作
	 */
	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		
		paint = null;
		super.context.removeSound(soundName); 
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet() .iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				// Entries with no bean or no image are skipped; hidden tiles stay in items but are
				// not drawn.
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						// save and restore keep the door's clip from affecting the beans drawn
						// after it.
						if (isSuccessFlag && key.equalsIgnoreCase(door)) {
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							canvas.restore();
						}else{
							
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);
							
						} 
					}
					
				}
			}
		}
	}
	
	
	 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored while the door slide holds context.isLock.
		if (!super.context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// After success only the next arrow reacts, and the break passes the event on to
				// the base class instead of consuming it.
				if (isSuccessFlag && Utils.isContainPoint(items.get(str_arrow_next),
						event.getX(), event.getY())) {
					super.context.playSound("victory");
					super.victory();
					break;
				}
				else if(!isSuccessFlag && Utils.isContainPoint(dbOne, event.getX(), event.getY())){
					itemClickOperate(dbOne);
					return true;
				}
				else if(!isSuccessFlag && Utils.isContainPoint(dbTwo, event.getX(), event.getY())){
					itemClickOperate(dbTwo);
					return true;
				}
				else if(!isSuccessFlag && Utils.isContainPoint(dbThree, event.getX(), event.getY())){
					itemClickOperate(dbThree);
					return true;
				}else if(!isSuccessFlag && Utils.isContainPoint(dbFour, event.getX(), event.getY())){
					itemClickOperate(dbFour);
					return true;
					
				}else if(!isSuccessFlag && Utils.isContainPoint(dbFive, event.getX(), event.getY())){
					itemClickOperate(dbFive);
					return true;
				}
				else if(!isSuccessFlag && Utils.isContainPoint(dbSix, event.getX(), event.getY())){
					itemClickOperate(dbSix);
					return true;
				}else if(!isSuccessFlag && Utils.isContainPoint(dbSeven, event.getX(), event.getY())){
					itemClickOperate(dbSeven);
					return true;
					
				}else if(!isSuccessFlag && Utils.isContainPoint(dbEight, event.getX(), event.getY())){
					itemClickOperate(dbEight);
					return true;
				}else if(!isSuccessFlag && Utils.isContainPoint(dbNine, event.getX(), event.getY())){
					itemClickOperate(dbNine);
					return true;
				}
				
				break;
				
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}
	
	
	public void checkIsSuccess(DrawableBean db){
		
		// After five correct taps have opened the door, currentPosition stays at 5, so later calls
		// record nothing.
		if (currentPosition<5) {
			userSeclect[currentPosition] = db.getTag();
			currentPosition++;
			System.out.println("aaaaaaaaaaaaaaa");
			for (int i = 0; i < currentPosition; i++) {
				System.out.print(userSeclect[i]); 
			}
			System.out.println("aaaaaaaaaaaaaaa");
			
			boolean isSuccess = true;
			// Every earlier entry already matched on previous calls, so a mismatch can only be the
			// tap just added.
			for (int i = 0; i < currentPosition; i++) {
				System.out.println("compare"+compare[i]);
				System.out.println("userSeclect"+userSeclect[i]);
				if (compare[i] == userSeclect[i]) {
					
					//isSuccess = true and continue
				}else{
					System.out.println("清空");
					//set isSuccess = false and clear
					int tem = userSeclect[i];
					isSuccess = false;
					for (int j = 0; j < currentPosition; j++) {
						userSeclect[j] = 0; 
					}
					if (tem == compare[0]) {
						userSeclect[0] = tem;
						currentPosition = 1;
					}else{
						currentPosition = 0;
					} 
					break;
				} 
			}
			
			// The door opens only when all five slots hold matching tags.
			if (isSuccess && currentPosition == 5) {
				openTheDoor();
			}
		} 
	}

	/**
	 * Copies the bean's on-screen bounds into the given rectangle, truncating its float position
	 * to int.
	 */
	public void setRect(Rect buntonRect,DrawableBean db){
		buntonRect.left =  (int) db.getX();
		buntonRect.top =  (int) db.getY();
		buntonRect.right =   (int)db.getX() + db.getImage().getWidth();
		buntonRect.bottom =  (int)db.getY() + db.getImage().getHeight();
	}
	

	/**
	 * Shows the tapped tile, plays the tap sound and records the tag. It then schedules
	 * a hide of this same tile 100 ms later.
	 */
	public void itemClickOperate(DrawableBean db){
		currentUserClickDb = db;
		db.setVisiable(true);
		invalidate();
		super.context.playSound(soundName);
		// When this tap completes the sequence, openTheDoor removes the tiles from items before
		// the redraw requested above runs, so the final tile does not flash.
		checkIsSuccess(db);
		// Each hide captures its own bean, so quick taps on different tiles each get hidden
		// separately.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (items != null) {
					db.setVisiable(false);
					invalidate();
				}
			}
		}, 100); 
	}
	
	/**
	 * Decodes a drawable and, when the global zoom rate is not 1, scales it by zoomRateRes through
	 * the shared matrix, recycling the unscaled bitmap so only the scaled copy is kept.
	 */
	private Bitmap initImage(int resource) {
		Bitmap bitmap00 = BitmapFactory.decodeResource(
				context.getResources(), resource);
		if (Global.zoomRate != 1) { // 此图片需要放大（确保size相同）
			matrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
			Bitmap bitmap_changed = Bitmap.createBitmap(bitmap00, 0, 0,
					bitmap00.getWidth(), bitmap00.getHeight(), matrix, true);
			bitmap00.recycle();
			bitmap00 = bitmap_changed;
		}
		return bitmap00;
	}
	
}
