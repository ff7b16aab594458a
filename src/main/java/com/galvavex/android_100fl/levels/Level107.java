/*
 * Runs a door puzzle: the player picks up a key, taps the lock to fade away the cover and lock,
 * then taps the nine cells of a 3x3 grid, each cycling through seven images, until the cell states
 * equal the target in compare. A match starts a handler loop that slides the door and cells
 * upward, and onDraw clips them to the door frame, after which the next arrow ends the level.
 * Touch handling, the fade and the slide all use context.isLock to ignore input while something is
 * in progress. A separate thread steps a six-frame fire animation until isStopFire is set.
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
import com.galvavex.android_100fl.FrameAnimation;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Level107 extends LevelView {

	/**
	 * Folder prefixed to the asset paths loaded below.
	 */
	private String assertDec = "annex/level7/";
	private String openlock = "openlock";
	private String knock = "tap";
	private String screenBackground = "screenBackground";
	private String door = "level079_door";
	private String front = "level107_front";
	public String str_arrow_next = "arrow_next";
	public String daojuKey = "key";
	public String mylock = "levela003_key";
	public String mylockStick = "levela003_changecolor";
	/**
	 * Set only by AlphaRunnable once the cover is gone; until then touches go to the key and lock,
	 * afterwards to the grid cells.
	 */
	public boolean isunLock = false;


	/**
	 * Becomes true when the grid matches or openTheDoor runs; it enables the next arrow and
	 * switches onDraw to clipped drawing of the door and cells.
	 */
	private boolean isSuccessFlag = false;
	/**
	 * Images for the cell states: key 0 is the transparent image and keys 1 to 6 the coloured
	 * forms, looked up by a cell's tag in dealPosition.
	 */
	private Map<Integer,Bitmap> map = new HashMap<Integer, Bitmap>();
	public int[] dbX = { 130, 259, 386, 130, 259, 386, 130, 259, 386 };
	public int[] dbY = { 223, 223, 223, 340, 340, 340, 454, 454, 454  };
	public String[] dbString = { "mydoor1","mydoor2","mydoor3","mydoor4", "mydoor5","mydoor6","mydoor7", "mydoor8", "mydoor9" };
	/**
	 * Distance slid so far by runnableColse, compared with doorWidth to decide when to stop.
	 */
	int moveWidth = 0;
	float moveStep = Global.DOORMOVESTEP;
	Handler handler = new Handler();
	DrawableBean dbFire;
	
	public Level107(Main context) {
		super(context);
		map.put(0, initImage(R.drawable.transparent));
		map.put(1, new DrawableBean(context, assertDec+"level107_form_blue.png", 0, 20).getImage());
		map.put(2, new DrawableBean(context, assertDec+"level107_form_green.png", 0, 20).getImage());
		map.put(3, new DrawableBean(context, assertDec+"level107_form_green_1.png", 0, 20).getImage());
		map.put(4, new DrawableBean(context, assertDec+"level107_form_purple.png", 0, 20).getImage());
		map.put(5, new DrawableBean(context, assertDec+"level107_form_red.png", 0, 20).getImage());
		map.put(6, new DrawableBean(context, assertDec+"level107_form_yellow.png", 0, 20).getImage());
		
		items.put(screenBackground, new DrawableBean(context, 0f, 0f, assertDec + "level107_bg_1.jpg", 0));
		// Current state of each of the nine cells, written by dealPosition and compared with
		// compare.
		userSeclect = new int[9];
		items.put(str_arrow_next, new DrawableBean(context, 283f,345f, R.drawable.level001_button_next_hd, 1));
		DrawableBean dbDoor = new DrawableBean(context, 128f,218f, assertDec + "level107_form.png", 10);
		items.put(door, dbDoor);
		doorWidth = dbDoor.getImage().getWidth();
		// doorRect keeps the door's starting bounds; onDraw clips the sliding door and cells to
		// it, so they vanish as they leave the frame.
		doorRect = new Rect();
        doorRect.left = (int) dbDoor.getX();
        doorRect.top = (int) dbDoor.getY();
        doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
        doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();
		// Cells split a 392 by 352 area into thirds; cell i sits at column i%3 and row i/3, so
		// cell 4 lands at about (260.7, 340.3).
		float width = 392f / 3;
		float height = 352f / 3;
		for (int i = 0; i < 9; i++) {
				DrawableBean dbOne = new DrawableBean(context, (i%3)*width+ 130f,(i/3)*height + 223,R.drawable.transparent, 20);
				dbOne.setTag(0);
				items.put(dbString[i], dbOne);
				// Cells 3 to 6 are moved down by one pixel scaled by zoomRate.
				if (i >= 3 && i <= 6) {
					dbOne.setY(dbOne.getY() + 1f * Global.zoomRate);
				}
		}
		items.put(front, new DrawableBean(context, 120f, 221f, assertDec+"level107_door.png", 30));
		items.put(daojuKey, new DrawableBean(context, 540f, 600f,
				assertDec + "level107_key.png",35));
		items.put(mylock, new DrawableBean(context, 298f, 350f,
				assertDec + "level107_lock.png",35));
		items.put(mylockStick, new DrawableBean(context, 278f, 350f,
				assertDec + "level107_door_lock.png",35));
		// fire() puts dbFire into items here, so it is part of the map handed to Utils.mapSort on
		// the next line.
		fire();
		items = Utils.mapSort(items);
	}

	/**
	 * Builds a six-frame FrameAnimation at a fixed spot and starts ThreadFire, which copies the
	 * current frame's image into dbFire.
	 */
	public void fire(){
		dbFire = new DrawableBean(context, 12f, -30f, 21);
		items.put("dbFire", dbFire);
		animImages = new DrawableBean[6];
		animImages[0] = new DrawableBean(context, 21f, 226f, R.drawable.fire_01, 20);
		animImages[1] = new DrawableBean(context, 21f, 226f, R.drawable.fire_02, 20);
		animImages[2] = new DrawableBean(context, 21f, 226f, R.drawable.fire_03, 20);
		animImages[3] = new DrawableBean(context, 21f, 226f, R.drawable.fire_04, 20);
		animImages[4] = new DrawableBean(context, 21f, 226f, R.drawable.fire_05, 20);
		animImages[5] = new DrawableBean(context, 21f, 226f, R.drawable.fire_06, 20);
		
		anim_one = new FrameAnimation(animImages);
		
		ThreadFire tf = new ThreadFire();
		tf.start();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored while context.isLock is set; down and up events run the same branch.
		if(!context.isLock){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
				// The arrow only responds after isSuccessFlag is set; it stops ThreadFire and
				// destroys the animation before calling victory.
				if(isSuccessFlag && Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())){
					context.playSound("victory");
					isStopFire = true;
					anim_one.destroy();
					super.victory();
				}
				if (isunLock) {
					for (int i = 0; i < 9; i++) {
						if (Utils.isContainPoint(items.get(dbString[i]), event.getX(), event.getY())) {
							context.playSound(knock);
							// This lock is released by checkIsSuccess on a mismatch, or by
							// runnableColse once the door has slid away.
							context.isLock = true;
							DrawableBean db = items.get(dbString[i]);
							dealPosition(db, i);
							break;
						}
					}
				} else {
					if (Utils.isContainPoint(items.get(daojuKey),event.getX(), event.getY())) {
						// Picking up the key hides it and adds level107_key as a property; the
						// lock only responds when getProperty() returns that name, ignoring case.
						items.get(daojuKey).setVisiable(false);
						this.addProperty("level107_key");
						postInvalidate();
					}
					if (getProperty() != null && getProperty().equalsIgnoreCase("level107_key")) {
						if (Utils.isContainPoint(items.get(mylock),event.getX(), event.getY())) {
							context.playSound(openlock);
							context.isLock = true;
							// AlphaRunnable keeps isLock set until the fade is complete.
							handler.post(AlphaRunnable);
						}
					}
				}
				break;
			default:
				break;
			}
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Each tick adds moveStep to moveWidth and moves the door and all nine cells up by moveStep,
	 * reposting itself every Global.THREADSLEEPTIME until moveWidth passes doorWidth, then
	 * releases the touch lock; nothing happens when items is null.
	 */
	Runnable runnableColse = new Runnable() {
		@Override
		public void run() {
			if(items!=null){
				// The compound assignment casts the float sum back to int, so any fraction of
				// moveStep is dropped on each tick.
				moveWidth+=moveStep;
				if (moveWidth <= doorWidth) {
					items.get(door).setY(items.get(door).getY() - moveStep);
					for (int i = 0; i < 9; i++) {
						DrawableBean db = items.get(dbString[i]);
						db.setY(db.getY() - moveStep);
						
					}
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					context.isLock = false;
				}
			}
		}
	};

	/**
	 * Lowers the alpha of the cover, lock and lock stick by 5 per tick while the cover's alpha is
	 * at least 5; starting from 255, for example, 51 ticks bring it to 0, and the next tick
	 * removes all three, sets isunLock and releases the touch lock.
	 */
	Runnable AlphaRunnable = new Runnable() {
		@Override
		public void run() {
			if (items.get(front).getAlpha() >= 5) {
				items.get(front).setAlpha(items.get(front).getAlpha() - 5);
				items.get(mylock).setAlpha(items.get(mylock).getAlpha() - 5);
				items.get(mylockStick).setAlpha(
						items.get(mylockStick).getAlpha() - 5);
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				items.remove(front);
				items.remove(mylock);
				items.remove(mylockStick);
				isunLock = true;
				postInvalidate();
				context.isLock = false;
			}
		}
	};
	
	/**
	 * Opens the door directly: marks success, hides the cover, lock and stick if AlphaRunnable has
	 * not already removed them, and starts the same slide as a solved grid, holding the touch lock
	 * until it ends.
	 */
	@Override
	public void openTheDoor() {
		super.setOpen(true);
		context.isLock = true;
		isSuccessFlag = true;
		if (items.get(front) != null) {
			items.get(front).setVisiable(false);
		}
		if (items.get(mylock) != null) {
			items.get(mylock).setVisiable(false);
		}
		if (items.get(mylockStick) != null) {
			items.get(mylockStick).setVisiable(false);
		}
		super.invalidate();
		handler.post(runnableColse);
	}

	/**
	 * compare is assigned only here, so checkIsSuccess relies on start having run before any cell
	 * is tapped.
	 */
	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		context.loadSound(openlock);
		context.loadSound(knock);
		paint = new Paint();
		compare = new int[] { 5, 1, 0, 0, 2, 3, 1, 4, 0 };
	}

	/**
	 * Setting isStopFire ends ThreadFire's loop after its current sleep, and removing all handler
	 * callbacks stops a fade or slide in progress.
	 */
	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		context.removeSound(openlock);
		context.removeSound(knock);
		isStopFire = true;
		handler.removeCallbacksAndMessages(null);
		
		matrix = null;
		map.clear();
		map = null;
		
	}
	
	private Matrix matrix = new Matrix();
	/**
	 * Decodes a resource and, when zoomRate is not 1, returns a copy scaled by zoomRateRes and
	 * recycles the original. The field matrix is initialised before the constructor body runs, so
	 * calling this from the constructor works.
	 */
	private Bitmap initImage(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if(Global.zoomRate != 1.0f){
			matrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
			Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			return resizeBmp;
		} else {
			return bitmap;
		}
	}
	/**
	 * Advances a cell's tag through 0 to 6 and wraps 6 to 0, so seven taps bring a cell back to
	 * transparent; the new tag picks the image from map and is stored in userSeclect before the
	 * solution check.
	 */
	public void dealPosition(DrawableBean db, int index) {
		int currentPosition = db.getTag();
		if(currentPosition < 6){
			currentPosition++;
		} else {
			currentPosition = 0;
		}
		db.setTag(currentPosition);
		this.userSeclect[index] = currentPosition;
		db.setImage(map.get(currentPosition));
		postInvalidate();
		checkIsSuccess();
	}
	
	/**
	 * Stops at the first cell that differs from compare and releases the touch lock; when all nine
	 * match it keeps the lock, sets isSuccessFlag and starts runnableColse.
	 */
	public void checkIsSuccess(){
		boolean isSuccess = true;
		for (int i = 0 ; i < compare.length ; i++) {
			if(compare[i] != userSeclect[i]){
				context.isLock = false;
				return;
			}
		}
		if(isSuccess){
			context.isLock = true;
			isSuccessFlag = true;
			handler.post(runnableColse);
		} else {
			context.isLock = false;
		}
	}

	/**
	 * Runs off the UI thread, advancing anim_one every 200 ms and requesting a redraw with
	 * postInvalidate; isStopFire is volatile, so a change made on the UI thread is seen by this
	 * loop.
	 */
	class ThreadFire extends Thread {
		@Override
		public void run() {
			while (!isStopFire) {
				dbFire.setImage(anim_one.play().getImage());
				postInvalidate();

				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
	private DrawableBean[] animImages;
	/**
	 * 动画对象
	 */
	private FrameAnimation anim_one;
	volatile boolean isStopFire = false;
	private int[] compare;
	private int[] userSeclect;
	private int doorWidth;
	private Rect doorRect;
	
	public void defaultUserSelect(){
	}
	/**
	 * Draws items in the map's iteration order, skipping entries that are null, have no image or
	 * are hidden.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(items==null){
			return;
		}
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
		Map.Entry<String, DrawableBean> entry = null;
		DrawableBean val = null;
		while (iter.hasNext()) {
				entry = iter.next();
				val = entry.getValue();
				if ((val != null) && (val.getImage() != null) && val.visiable) {
					String key = entry.getKey();
					// 门和格子在开门后只在门的区域内绘制
					if(isSuccessFlag && (key.equalsIgnoreCase(door) || key.contains("mydoor"))){
						// save and restore keep the clip from reaching later items; this path does
						// not set alpha, so it draws with whatever alpha the previous item left on
						// paint.
						canvas.save();
						canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						canvas.restore();
					} else {
						paint.setAlpha(val.getAlpha());
						// Drawing a recycled bitmap throws, so such images are skipped.
						if (!val.getImage().isRecycled()) {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						}
					}
				}

		}
	}
}
