/*
 * Runs a door puzzle with nine plates on a 3×3 grid, each given a target rotation as its tag. A
 * tap on a plate plays a sound, rotates it, and calls checkIsSuccess. When every plate's rotation
 * equals its tag, input is locked and runnableColse slides the door and all plates to the left,
 * one step per tick, clipped to the door's starting bounds. When the slide ends, input is
 * unlocked, and a tap on the next arrow calls victory. The door and plates are drawn through their
 * matrices; the background, door front and pumpkin are drawn at plain coordinates.
 */
package com.galvavex.android_100fl.seasons;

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
import java.util.Set;

public class LevelSeasons4 extends LevelView {

	private static final String door = "door";
	private static final String doorFront = "doorFront";
	public static final String str_arrow_next = "arrow_next";
	private static final String punk = "punk";
	private static final String screenBackground = "screenBackground";

	private String soundName = "woodsound";
	private boolean isSuccessFlag = false;

	int[] selected = new int[4];
	int[] correct = { 1, 3, 4, 6 };

	/**
	 * Indices 0–2 of both arrays give the columns and rows of the plate grid; index 3 places the
	 * pumpkin.
	 */
	private float[] spriteX = { 153, 273, 393, 427 };
	private float[] spriteY = { 242, 353, 464, 530 };

	Handler handler = new Handler();
	/**
	 * moveWidth is the total distance slid so far. Adding the float step to an int truncates each
	 * sum to whole pixels.
	 */
	int moveWidth = 0;
	float moveStep = Global.DOORMOVESTEP;

	/**
	 * Each tick moves the door and every plate left by moveStep, redraws, and reschedules itself
	 * until the total passes doorWidth.
	 */
	Runnable runnableColse = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				// slide the door and its plates to the left until fully open
				moveWidth += moveStep;
				if (moveWidth <= doorWidth) {

					// Set on the first tick, so onDraw starts clipping and the next arrow can be
					// tapped while the door is still moving.
					isSuccessFlag = true;
					items.get(door).setMoveDistance(-moveStep, 0);
					for (DrawableBean db : dbList) {
						db.setMoveDistance(-moveStep, 0);
					}
					invalidate();

					handler.postDelayed(this, Global.THREADSLEEPTIME);

				} else {

					// The slide is finished, so the input lock set in checkIsSuccess is released.
					context.isLock = false;
				}
			}
		}
	};
	/**
	 * Fixed at the door's starting bounds and never moved, so whatever slides out of this
	 * rectangle is clipped away.
	 */
	private Rect doorRect;
	private int doorWidth;
	/**
	 * Key counter: the plates get keys "1" to "9" in the order addSpriteToArray is called.
	 */
	int x = 1;
	Paint paint = new Paint();

	public LevelSeasons4(Main context) {
		super(context);

		items
				.put(screenBackground, new DrawableBean(context, 0, 0,
						R.drawable.level_s004_bg, 0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));

		DrawableBean dbDoor = new DrawableBean(context, 125, 218,
				R.drawable.level_s004_door, 10);
		// The image width is also the total slide distance for runnableColse.
		doorWidth = dbDoor.getImage().getWidth();
		items.put(door, dbDoor);
		items.put(doorFront, new DrawableBean(context, 10, 151,
				R.drawable.level_s004_door_front, 15));

		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();

		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

		// each points;
		Bitmap bmp = Utils.getBitmapFromResource(context,
				R.drawable.level_s004_plate);
		// The second argument is the rotation the plate must reach. Rows run top to bottom and
		// columns left to right, and every value is a multiple of 45 from 0 to 315.
		addSpriteToArray(new DrawableBean(context, spriteX[0], spriteY[0], 20),
				0, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[1], spriteY[0], 20),
				45, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[2], spriteY[0], 20),
				90, bmp);

		addSpriteToArray(new DrawableBean(context, spriteX[0], spriteY[1], 20),
				315, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[1], spriteY[1], 20),
				0, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[2], spriteY[1], 20),
				135, bmp);

		addSpriteToArray(new DrawableBean(context, spriteX[0], spriteY[2], 20),
				270, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[1], spriteY[2], 20),
				225, bmp);
		addSpriteToArray(new DrawableBean(context, spriteX[2], spriteY[2], 20),
				180, bmp);

		items.put(punk, new DrawableBean(context, spriteX[3], spriteY[3],
				R.drawable.level_s004_pumpkin, 30));

		// Re-sorted only after every bean is added; onDraw draws in the map's resulting iteration
		// order.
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

		if (items != null) {
			Set<?> set = items.entrySet();

			Iterator<?> iter = set.iterator();

			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter
						.next();

				DrawableBean val = (DrawableBean) entry.getValue();
				if (val == null || val.getImage() == null) {
					continue;
				}
				String key = (String) entry.getKey();

				if (val.visiable) {

					// These three are drawn at plain coordinates. Everything else, including the
					// arrow, is drawn through its matrix and is clipped once the puzzle is solved.
					if (key.equalsIgnoreCase(doorFront)
							|| key.equalsIgnoreCase(punk)
							|| key.equalsIgnoreCase(screenBackground)) {

						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					} else {
						if (isSuccessFlag) {
							canvas.save();
							// keep the sliding door and plates inside the door frame
							canvas.clipRect(doorRect.left, doorRect.top,
									doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getMatrix(),
									paint);

							canvas.restore();
						} else {
							canvas.drawBitmap(val.getImage(), val.getMatrix(),
									paint);
						}
					}

				}
			}

		}

	}

	/**
	 * 当空间单机的时候触发此事件；
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// The arrow only answers after the puzzle is solved; before that, taps only go to
				// plates.
				if (isSuccessFlag
						&& Utils.isContainPoint(items.get(str_arrow_next),
								event.getX(), event.getY())) {

					context.playSound("victory");
					super.victory();
					break;
				}
				if (!isSuccessFlag) {
					DrawableBean db = findFocusByCoordinate(event.getX(),
							event.getY());
					if (db != null) {
						context.playSound(soundName);

						// Each tap passes 45 to setRotate, and success depends on what getRotate
						// then reports against the tag.
						db.setRotate(45);
						invalidate();
						checkIsSuccess();
					}
				}
				break;
			default:
				break;
			}
		}

		return super.onTouchEvent(event);

	}

	public void checkIsSuccess() {
		// Any single plate whose rotation differs from its tag ends the check, so success needs
		// all nine to match.
		for (DrawableBean db : dbList) {
			if (db.getRotate() != db.getTag()) {
				return;
			}
		}
		context.isLock = true;
		// Input stays locked from here until runnableColse finishes, which blocks further
		// rotations during the slide.
		handler.postDelayed(runnableColse, 100);
	}

	/**
	 * 
	 * @param db
	 *            drawablebean node
	 * @param tag
	 *            rotation the plate must have for the puzzle to be solved
	 * @param bmp
	 *            plate image
	 */
	public void addSpriteToArray(DrawableBean db, int tag, Bitmap bmp) {

		db.setTag(tag);
		db.setImage(bmp);
		this.dbList.add(db);
		// The same bean is in dbList for hit tests and the success check, and in items for
		// drawing.
		items.put(String.valueOf(x++), db);
	}

	/**
	 * Field initializers run before the constructor body, so this list exists when the constructor
	 * calls addSpriteToArray.
	 */
	private ArrayList<DrawableBean> dbList = new ArrayList<DrawableBean>();

	/**
	 * 查找是那个经灵球被点击；
	 */
	public DrawableBean findFocusByCoordinate(float x, float y) {
		int dbCount = dbList.size();
		DrawableBean db = null;
		// Returns the first plate in insertion order whose bounds hold the point, or null.
		for (int index = 0; index < dbCount; index++) {
			db = dbList.get(index);
			boolean focusDb = Utils.isContainPoint(db, x, y);
			if (focusDb) {
				return db;
			}
		}
		return null;
	}

}
