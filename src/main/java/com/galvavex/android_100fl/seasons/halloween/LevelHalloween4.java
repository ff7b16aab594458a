/*
 * Runs a puzzle level with a 3x3 grid of plates that share one bitmap, each tagged with a target
 * rotation; tapping a plate calls setRotate(45) on it and then re-checks all plates. When every
 * plate's rotation matches its tag, openTheDoor locks input and schedules a Runnable. Each tick,
 * that Runnable slides the door and all plates left by one step while onDraw clips them to the
 * door's original bounds. Once the slide exceeds the door width, input unlocks, and a tap on the
 * next arrow plays the victory sound and calls victory().
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LevelHalloween4 extends LevelView {

	/** bg */
	private static final String screenBackground = "screenBackground";
	public static final String str_arrow_next = "arrow_next";
	private static final String doorFront = "doorFront";
	private static final String door = "door";
	private static final String punk = "punk";
	private String soundName = "woodsound";
	private boolean isSuccessFlag = false;
	int[] selected = new int[4];
	int[] correct = new int[] { 1, 3, 4, 6 };
	/**
	 * Indexes 0 to 2 give the three grid columns and rows for the plates; index 3 is used only for
	 * the pumpkin's position.
	 */
	private float[] spriteX = { 153, 273, 393, 427 };
	private float[] spriteY = { 242, 353, 464, 530 };
    
	Handler handler = new Handler();
	/**
	 * Distance the door has slid so far; it is compared against doorWidth to decide when the slide
	 * ends.
	 */
	int moveWidth = 0;
	float moveStep = Global.DOORMOVESTEP;

	/**
	 * Reposts itself every Global.THREADSLEEPTIME ms while moveWidth stays within doorWidth, so
	 * the door and plates keep sliding; the first tick that overshoots only unlocks input.
	 */
	Runnable runnableColse = new Runnable() {
		public void run() {
			if (items != null) {
				// Compound assignment of a float into an int truncates each sum, so any fractional
				// part of moveStep is lost on every tick.
				moveWidth += moveStep;

				if ( moveWidth <= doorWidth) {
					// Set on every tick; from here on onDraw clips the door, plates and arrow to
					// doorRect, so whatever slides past its left edge disappears.
					isSuccessFlag = true;
					
					items.get(door).setMoveDistance(-moveStep, 0);
					
					for (DrawableBean db : dbList) {
						db.setMoveDistance(-moveStep, 0);
					}
					
					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);

				} else {
					// Releasing the lock only after the slide lets the arrow tap reach
					// onTouchEvent.
					context.isLock = false;

				}
			}
		}
	};
	/**
	 * Counter that keys the plates "1" to "9" in items, in the order addSpriteToArray is called.
	 */
	int x = 1;
	Paint paint = new Paint();
	private ArrayList<DrawableBean> dbList = new ArrayList<DrawableBean>();
	private int doorWidth;
	/**
	 * Door bounds captured before anything moves, so the clip stays at the door frame while the
	 * door and plates slide out of it.
	 */
	private Rect doorRect;

	public LevelHalloween4(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0,	R.drawable.level_s004_bg, 0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));

		DrawableBean dbDoor = new DrawableBean(context, 125, 218,R.drawable.level_s004_door, 10);
		// The door bitmap's width is the total slide distance; for example, a 200-pixel door with
		// a step of 10 moves for 20 ticks and unlocks on the 21st.
		doorWidth = dbDoor.getImage().getWidth();
		items.put(door, dbDoor);
		
		items.put(doorFront, new DrawableBean(context, 10, 151,R.drawable.level_s004_door_front, 15));

		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

		// The same bitmap is given to every plate; the angle argument becomes the plate's tag, so
		// the top-middle plate must reach 45 and the centre plate 0.
		Bitmap bmp = Utils.getBitmapFromResource(context,R.drawable.level_s004_plate);

		addSpriteToArray(new DrawableBean(context, spriteX[0],
				spriteY[0], 20), 0, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[1],
				spriteY[0], 20), 45, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[2],
				spriteY[0], 20), 90, bmp);

		addSpriteToArray(new DrawableBean(context, spriteX[0],
				spriteY[1], 20), 315, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[1],
				spriteY[1], 20), 0, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[2],
				spriteY[1], 20), 135, bmp);

		addSpriteToArray(new DrawableBean(context, spriteX[0],
				spriteY[2], 20), 270, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[1],
				spriteY[2], 20), 225, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[2],
				spriteY[2], 20), 180, bmp);

		
		items.put(punk, new DrawableBean(context,spriteX[3],spriteY[3],R.drawable.level_s004_pumpkin, 30));

		// Runs after all entries are put, so the plates and pumpkin are included; onDraw draws in
		// the returned map's iteration order.
		items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level013_toolbar_hammer_hd");
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level013_toolbar_hammer_hd");
		paint = null;
		context.removeSound(soundName);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items == null) {
			return;
		}
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		DrawableBean val;
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter
					.next();
			val = entry.getValue();
			if (val == null || val.getImage() == null) {
				continue;
			}
			String key = entry.getKey();
			if (val.visiable) {
				// Background, frame and pumpkin are drawn at plain coordinates; every other entry
				// is drawn through its matrix so rotation and sliding apply.
				if (key.equalsIgnoreCase(doorFront) || key.equalsIgnoreCase(punk) || key.equalsIgnoreCase(screenBackground)) {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				} else {
					if (isSuccessFlag) {
						canvas.save();
						canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getMatrix(),	paint);
						canvas.restore();
					} else {
						canvas.drawBitmap(val.getImage(), val.getMatrix(),	paint);
					}
				}
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				
				// The arrow only responds after success; break skips the plate handling for that
				// tap.
				if (isSuccessFlag && Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					break;
				}
				
				if (!isSuccessFlag) {
					DrawableBean db = this.findFocusByCoordinate(event.getX(), event.getY());
					if (db != null) {
						context.playSound(soundName);
						// Only plates found by findFocusByCoordinate are rotated, so taps on the
						// door or pumpkin do nothing.
						db.setRotate(45);
						invalidate();
						checkIsSuccess();
					}
				}
				break;
			}
			}
		}
		return super.onTouchEvent(event);
	}

	// The door opens once every plate's rotation equals its tag
	public void checkIsSuccess() {
		for (DrawableBean db : dbList) {
			if (db.getRotate() != db.getTag()) {
				return;
			}
		}
		openTheDoor();
	}

	public void addSpriteToArray(DrawableBean db, int tag, Bitmap bmp) {
		db.setTag(tag);
		db.setImage(bmp);
		dbList.add(db);
		items.put(String.valueOf(x++), db);
	}

	/**
	 * Returns the first plate, in insertion order, whose bounds contain the point, or null when
	 * none does.
	 */
	public DrawableBean findFocusByCoordinate(float x, float y) {
		DrawableBean bean = null;
		int dbCount = dbList.size();
		boolean focusDb = false;
		for (int index = 0; index < dbCount; index++) {
			bean = dbList.get(index);
			focusDb = Utils.isContainPoint(bean, x, y);
			if (focusDb) {
				return bean;
			}
		}
		return null;

	}

	@Override
	public void openTheDoor() {
		this.setOpen(true);
		// The lock stops all touch handling until the Runnable finishes; the first tick comes
		// after 100 ms.
		context.isLock = true;
		handler.postDelayed(runnableColse, 100);
	}
}
