/*
 * Runs a puzzle level. A 4x4 grid of tiles sits on a door, each tile shows one of six images, and
 * tapping a tile inside the door cycles it to the next image. The constructor loads the six
 * bitmaps into map, puts random starting values into both the tiles' tags and userSeclect, and
 * registers every sprite in the inherited items map that onDraw paints. start must run before any
 * tap, because it sets the compare target that checkIsSuccess reads. When all sixteen values match
 * compare, openTheDoor starts a repeating handler task that slides the door and tiles left while
 * onDraw clips the door to its starting frame, and a tap on the next arrow then calls victory.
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

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Level79 extends LevelView {

	/**
	 * Target values for the 16 tiles, in the same index order as userSeclect; filled in start.
	 */
	private int[] compare;

	Paint paint;

	private String removeSound = "remove_20111117";

	private String screenBackground = "screenBackground";

	private String door = "level079_door";

	private String front = "level079_front";

	public String str_arrow_next = "arrow_next";

	private String one = "one";
	private String two = "two";
	private String three = "three";
	private String four = "four";
	private String five = "five";
	private String six = "six";
	private String seven = "seven";
	private String eig = "eig";
	private String nine = "nine";
	private String ten = "ten";
	private String elve = "elve";
	private String twef = "twef";
	private String threth = "threth";
	private String fourth = "fourth";
	private String fivth = "fivth";
	private String sixth = "sixth";

	private boolean isSuccessFlag = false;

	/**
	 * Tile images keyed by value 1 to 6; a tile's tag is the key of the bitmap it shows.
	 */
	private Map<Integer, Bitmap> map = new HashMap<Integer, Bitmap>();

	/**
	 * Pixels the door has slid so far; it grows by moveStep each animation frame, and the slide
	 * stops once it passes doorWidth.
	 */
	int moveWidth = 0;
	float moveStep = Global.DOORMOVESTEP;
	Handler handler = new Handler();

	private Matrix matrix;
	private int doorWidth;
	/**
	 * Door bounds at its starting position. Nothing moves them with the door, so they serve both
	 * as the tap area and as the clip window that hides the door as it slides out.
	 */
	private Rect doorRect;

	public Level79(Main context) {
		super(context);

		context.loadSound(removeSound);

		// Created before the first initImage call, which uses it for scaling.
		matrix = new Matrix();

		map.put(1, this.initImage(R.drawable.level079_1));
		map.put(2, this.initImage(R.drawable.level079_2));
		map.put(3, this.initImage(R.drawable.level079_3));
		map.put(4, this.initImage(R.drawable.level079_4));
		map.put(5, this.initImage(R.drawable.level079_5));
		map.put(6, this.initImage(R.drawable.level079_6));

		items.put(this.screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level079_bg, 0));

		// 1 + Math.random() * 6 lies in [1, 7), so the cast yields an integer from 1 to 6, which
		// is always a key of map.
		int randomNumOne = (int) (1 + Math.random() * 6);
		int randomNumTwo = (int) (1 + Math.random() * 6);
		int randomNumThree = (int) (1 + Math.random() * 6);
		int randomNumFour = (int) (1 + Math.random() * 6);
		int randomNumFive = (int) (1 + Math.random() * 6);
		int randomNumSix = (int) (1 + Math.random() * 6);
		int randomNumSev = (int) (1 + Math.random() * 6);
		int randomNumEig = (int) (1 + Math.random() * 6);
		int randomNumNine = (int) (1 + Math.random() * 6);
		int randomNumTen = (int) (1 + Math.random() * 6);
		int randomNumeve = (int) (1 + Math.random() * 6);
		int randomNumtwe = (int) (1 + Math.random() * 6);
		int randomNumThrth = (int) (1 + Math.random() * 6);
		int randomNumFouth = (int) (1 + Math.random() * 6);
		int randomNumFivth = (int) (1 + Math.random() * 6);
		int randomNumSixth = (int) (1 + Math.random() * 6);

		// Holds each tile's current value by grid index, row by row from the top left;
		// dealPosition updates it and checkIsSuccess compares it with compare.
		userSeclect = new int[16];

		userSeclect[0] = randomNumOne;
		userSeclect[1] = randomNumTwo;
		userSeclect[2] = randomNumThree;
		userSeclect[3] = randomNumFour;
		userSeclect[4] = randomNumFive;
		userSeclect[5] = randomNumSix;
		userSeclect[6] = randomNumSev;
		userSeclect[7] = randomNumEig;
		userSeclect[8] = randomNumNine;
		userSeclect[9] = randomNumTen;
		userSeclect[10] = randomNumeve;
		userSeclect[11] = randomNumtwe;
		userSeclect[12] = randomNumThrth;
		userSeclect[13] = randomNumFouth;
		userSeclect[14] = randomNumFivth;
		userSeclect[15] = randomNumSixth;

		items.put(this.str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));

		DrawableBean dbDoor = new DrawableBean(context, 128, 218,
				R.drawable.level079_door, 10);
		items.put(door, dbDoor);
		// doorWidth is how far the door must slide before the animation stops.
		doorWidth = dbDoor.getImage().getWidth();
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

		// Tiles sit on an 80-pixel grid, with columns at x 163, 243, 323, 403 and rows at y 236,
		// 316, 396, 476; their key order matches userSeclect indices 0 to 15.
		DrawableBean dbOne = new DrawableBean(context, 163f, 236, 20);
		dbOne.setImage(map.get(randomNumOne));
		dbOne.setTag(randomNumOne);
		items.put(one, dbOne);

		DrawableBean dbTwo = new DrawableBean(context, 243f, 236, 20);
		dbTwo.setImage(map.get(randomNumTwo));
		dbTwo.setTag(randomNumTwo);
		items.put(two, dbTwo);

		DrawableBean dbThree = new DrawableBean(context, 323f, 236, 20);
		dbThree.setImage(map.get(randomNumThree));
		dbThree.setTag(randomNumThree);
		items.put(three, dbThree);

		DrawableBean dbFour = new DrawableBean(context, 403f, 236, 20);
		dbFour.setImage(map.get(randomNumFour));
		dbFour.setTag(randomNumFour);
		items.put(four, dbFour);

		DrawableBean dbFive = new DrawableBean(context, 163f, 316, 20);
		dbFive.setImage(map.get(randomNumFive));
		dbFive.setTag(randomNumFive);
		items.put(five, dbFive);

		DrawableBean dbSix = new DrawableBean(context, 243f, 316, 20);
		dbSix.setImage(map.get(randomNumSix));
		dbSix.setTag(randomNumSix);
		items.put(six, dbSix);

		DrawableBean dbSev = new DrawableBean(context, 323f, 316, 20);
		dbSev.setImage(map.get(randomNumSev));
		dbSev.setTag(randomNumSev);
		items.put(seven, dbSev);

		DrawableBean dbEig = new DrawableBean(context, 403f, 316, 20);
		dbEig.setImage(map.get(randomNumEig));
		dbEig.setTag(randomNumEig);
		items.put(eig, dbEig);

		DrawableBean dbNine = new DrawableBean(context, 163f, 396, 20);
		dbNine.setImage(map.get(randomNumNine));
		dbNine.setTag(randomNumNine);
		items.put(nine, dbNine);

		DrawableBean dbTen = new DrawableBean(context, 243f, 396, 20);
		dbTen.setImage(map.get(randomNumTen));
		dbTen.setTag(randomNumTen);
		items.put(ten, dbTen);

		DrawableBean dbElev = new DrawableBean(context, 323f, 396, 20);
		dbElev.setImage(map.get(randomNumeve));
		dbElev.setTag(randomNumeve);
		items.put(elve, dbElev);

		DrawableBean dbTwef = new DrawableBean(context, 403f, 396, 20);
		dbTwef.setImage(map.get(randomNumtwe));
		dbTwef.setTag(randomNumtwe);
		items.put(twef, dbTwef);

		DrawableBean dbThrth = new DrawableBean(context, 163f, 476, 20);
		dbThrth.setImage(map.get(randomNumThrth));
		dbThrth.setTag(randomNumThrth);
		items.put(threth, dbThrth);

		DrawableBean dbFourth = new DrawableBean(context, 243f, 476, 20);
		dbFourth.setImage(map.get(randomNumFouth));
		dbFourth.setTag(randomNumFouth);
		items.put(fourth, dbFourth);

		DrawableBean dbFivth = new DrawableBean(context, 323f, 476, 20);
		dbFivth.setImage(map.get(randomNumFivth));
		dbFivth.setTag(randomNumFivth);
		items.put(fivth, dbFivth);

		DrawableBean dbSixth = new DrawableBean(context, 403f, 476, 20);
		dbSixth.setImage(map.get(randomNumSixth));
		dbSixth.setTag(randomNumSixth);
		items.put(sixth, dbSixth);

		// Reassigns items to the result of Utils.mapSort; onDraw paints in that map's iteration
		// order.
		items = Utils.mapSort(items);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// While the context is locked, taps skip the level logic and go straight to the base
		// class.
		if (!context.isLock) {
			switch (event.getAction()) {
			// There is no break here, so a down event falls through and runs the same checks as an
			// up event.
			case MotionEvent.ACTION_DOWN:

			case MotionEvent.ACTION_UP:

				// Taps outside the door's starting bounds are consumed here and never reach the
				// base class handler.
				if (!doorRect.contains((int) event.getX(), (int) event.getY())) {
					return true;
				}

				// Only the first tile in this chain that contains the point is cycled; the index
				// passed is that tile's slot in userSeclect and compare.
				if (Utils.isContainPoint(items.get(one), event.getX(),
						event.getY())) {
					DrawableBean dbOne = items.get(one);
					this.dealPosition(dbOne, 0);
				} else if (Utils.isContainPoint(items.get(two), event.getX(),
						event.getY())) {
					DrawableBean dbTwo = items.get(two);
					this.dealPosition(dbTwo, 1);
				} else if (Utils.isContainPoint(items.get(three), event.getX(),
						event.getY())) {

					DrawableBean dbThree = items.get(three);
					this.dealPosition(dbThree, 2);

				} else if (Utils.isContainPoint(items.get(four), event.getX(),
						event.getY())) {
					DrawableBean dbFour = items.get(four);
					this.dealPosition(dbFour, 3);
				} else if (Utils.isContainPoint(items.get(five), event.getX(),
						event.getY())) {
					DrawableBean dbFive = items.get(five);
					this.dealPosition(dbFive, 4);
				} else if (Utils.isContainPoint(items.get(six), event.getX(),
						event.getY())) {
					DrawableBean dbSix = items.get(six);
					this.dealPosition(dbSix, 5);
				} else if (Utils.isContainPoint(items.get(seven), event.getX(),
						event.getY())) {
					DrawableBean dbSeven = items.get(seven);
					this.dealPosition(dbSeven, 6);
				} else if (Utils.isContainPoint(items.get(eig), event.getX(),
						event.getY())) {
					DrawableBean dbEig = items.get(eig);
					this.dealPosition(dbEig, 7);
				} else if (Utils.isContainPoint(items.get(nine), event.getX(),
						event.getY())) {
					DrawableBean dbNine = items.get(nine);
					this.dealPosition(dbNine, 8);
				} else if (Utils.isContainPoint(items.get(ten), event.getX(),
						event.getY())) {
					DrawableBean dbTen = items.get(ten);
					this.dealPosition(dbTen, 9);
				} else if (Utils.isContainPoint(items.get(elve), event.getX(),
						event.getY())) {
					DrawableBean dbElve = items.get(elve);
					this.dealPosition(dbElve, 10);
				} else if (Utils.isContainPoint(items.get(twef), event.getX(),
						event.getY())) {
					DrawableBean dbTwef = items.get(twef);
					this.dealPosition(dbTwef, 11);
				} else if (Utils.isContainPoint(items.get(threth), event.getX(),
						event.getY())) {
					DrawableBean dbThrth = items.get(threth);
					this.dealPosition(dbThrth, 12);
				} else if (Utils.isContainPoint(items.get(fourth), event.getX(),
						event.getY())) {
					DrawableBean dbFourth = items.get(fourth);
					this.dealPosition(dbFourth, 13);
				} else if (Utils.isContainPoint(items.get(fivth), event.getX(),
						event.getY())) {
					DrawableBean dbFivth = items.get(fivth);
					this.dealPosition(dbFivth, 14);
				} else if (Utils.isContainPoint(items.get(sixth), event.getX(),
						event.getY())) {
					DrawableBean dbSixth = items.get(sixth);
					this.dealPosition(dbSixth, 15);
				}

				// The arrow only responds after the code has been solved.
				if (isSuccessFlag) {
					if (Utils.isContainPoint(items.get(this.str_arrow_next),
							event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}

				break;

			}
		}

		// Events that pass the door test, and all events while locked, are also handed to
		// LevelView.
		return super.onTouchEvent(event);
	}

	// slides the door and all tiles to the left until the door is gone
	Runnable runnableColse = new Runnable() {
		public void run() {
			// Does nothing once items is null.
			if (items != null) {
				// The sum is cast to int. With moveStep 10 and doorWidth 200, runs 1 through 20
				// reach 10 to 200 and each shifts every sprite 10 pixels, 200 in all; run 21
				// reaches 210 and stops without reposting.
				moveWidth = (int) (moveWidth + moveStep);
				if (moveWidth <= doorWidth) {
					items.get(door).setX(
							items.get(door).getX() - moveStep);
					items.get(one).setX(items.get(one).getX() - moveStep);
					items.get(two).setX(items.get(two).getX() - moveStep);
					items.get(three)
							.setX(items.get(three).getX() - moveStep);
					items.get(four).setX(items.get(four).getX() - moveStep);
					items.get(five).setX(items.get(five).getX() - moveStep);
					items.get(six).setX(items.get(six).getX() - moveStep);
					items.get(seven)
							.setX(items.get(seven).getX() - moveStep);
					items.get(eig).setX(items.get(eig).getX() - moveStep);
					items.get(nine)
							.setX(items.get(nine).getX() - moveStep);
					items.get(ten).setX(items.get(ten).getX() - moveStep);
					items.get(elve).setX(items.get(elve).getX()
							- moveStep);
					items.get(twef).setX(items.get(twef).getX()
							- moveStep);
					items.get(threth).setX(items.get(threth).getX()
							- moveStep);
					items.get(fourth).setX(items.get(fourth).getX()
							- moveStep);
					items.get(fivth).setX(items.get(fivth).getX()
							- moveStep);
					items.get(sixth).setX(items.get(sixth).getX()
							- moveStep);
					// Requests a redraw, then reposts this task after Global.THREADSLEEPTIME,
					// which sets the pace of the slide.
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
			}
		}
	};

	@Override
	public void openTheDoor() {
		// Marks the level open in LevelView, sets the flag that enables the arrow and the door
		// clipping, then starts the slide on the handler.
		this.setOpen(true);
		this.isSuccessFlag = true;
		handler.post(runnableColse);
	}

	@Override
	public void start() {
		// Adds two toolbar properties, which destroy removes again by the same names.
		super.addProperty("level045_knife_toolbar_hd");

		super.addProperty("level059_toolbar_torch");

		paint = new Paint();
		// tile values that open the door
		compare = new int[] { 4, 5, 3, 5, 1, 3, 5, 1, 1, 4, 6, 1, 1, 3, 2, 6 };
	}

	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		context.removeSound(removeSound);
		// Releases the scaling matrix and the tile bitmaps; after this, initImage and dealPosition
		// must not be called.
		matrix = null;
		map.clear();
		map = null;
	}

	/**
	 * Decodes a drawable. When the global zoom is not 1, it returns a copy scaled by
	 * Global.zoomRateRes with filtering and recycles the unscaled original, so only one bitmap
	 * stays alive.
	 */
	private Bitmap initImage(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				resId);

		if (Global.zoomRate != 1f) {
			matrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
			Bitmap tmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			bitmap = tmp;
		}

		return bitmap;
	}

	/**
	 * Advances a tile by one value, wrapping 6 back to 1 (3 becomes 4, 6 becomes 1). It stores the
	 * new value in both the tile's tag and userSeclect[index], swaps in the matching bitmap, then
	 * rechecks the code.
	 */
	public void dealPosition(DrawableBean db, int index) {
		int currentPosition = db.getTag();

		if (currentPosition < 6) {
			currentPosition = currentPosition + 1;
		} else {
			currentPosition = 1;
		}

		db.setTag(currentPosition);

		userSeclect[index] = currentPosition;

		db.setImage(map.get(db.getTag()));
		postInvalidate();

		this.checkIsSuccess();

	}

	private int[] userSeclect;

	/**
	 * Plays the tap sound on every call, then compares all sixteen slots and stops at the first
	 * mismatch; only a full match opens the door.
	 */
	public void checkIsSuccess() {

		boolean isSuccess = true;

		context.playSound(removeSound);

		for (int i = 0; i < compare.length; i++) {
			if (compare[i] != userSeclect[i]) {
				isSuccess = false;
				break;
			}
		}

		if (isSuccess) {
			this.openTheDoor();
		}
	}

	public void defaultUserSelect() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Skips drawing entirely if items is null.
		if (items != null) {
			for (Iterator<Map.Entry<String, DrawableBean>> iter = items
					.entrySet().iterator(); iter.hasNext();) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null) {
					if (val.getImage() != null) {
						String key = entry.getKey();
						// After success the door is drawn inside a clip of its starting bounds, so
						// the part that has slid left of doorRect.left is hidden; tiles are drawn
						// unclipped.
						if (isSuccessFlag && key.equalsIgnoreCase(door)) {
							int tag = canvas.save(1);
							canvas.clipRect(doorRect.left, doorRect.top,
									doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(),
									val.getX(), val.getY(), paint);
							// Restores the canvas to the state saved above, dropping the clip
							// before the next sprite is drawn.
							canvas.restoreToCount(tag);
						} else {
							canvas.drawBitmap(val.getImage(),
									val.getX(), val.getY(), paint);
						}
					}
				}
			}
		}
	}

}
