/*
 * Runs a puzzle level in which the player picks up a hammer, breaks a glass cover, and then must
 * flip all nine tiles of a 3x3 grid behind a door within five taps before pressing the button the
 * glass uncovered. Each tap flips a tile together with its orthogonal neighbours. The constructor
 * registers every sprite in the shared items map, and onTouchEvent drives all state changes, with
 * checkIsSuccess recording whether the grid is solved. onDraw paints the map and clips the door
 * and tiles to the door's starting rectangle. A solved press and release of the button calls
 * openTheDoor, which locks input and slides the door and tiles left, after which the next arrow
 * triggers victory.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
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
import java.util.Map.Entry;
import java.util.Set;

public class LevelChristmas5 extends LevelView {

	public final String str_arrow_next = "arrow_next";

	private final String screenBackground = "screenBackground";
	private final String door = "door"; // 门的本身
	private String soundGlass = "e_glass_break";
	private String soundClick = "remove_20111117";
	private boolean isSuccessFlag = false;
	private boolean isClickRight = false;

	private String toolbarName1 = "level013_toolbar_hammer_hd";
	private final String hanmmer = "hanmmer";

	private final String font = "font";
	private String pathSuf = "level_s020/";

	DrawableBean dbFocus;
	/**
	 * Unflipped tiles use shape 1 and carry tags 0 to 8, which are also their grid indexes and the
	 * keys into mapClickSnow; they start visible.
	 */
	DrawableBean[] dbSprite = new DrawableBean[9];
	/**
	 * Flipped versions of the same tiles use shape 2 and carry tags 100 to 108; they start hidden,
	 * and tile i counts as flipped while dbClickSprite[i] is visible.
	 */
	DrawableBean[] dbClickSprite = new DrawableBean[9];
	/**
	 * Index i is row * 3 + column, so index 4 sits at (274, 350), the centre of the grid.
	 */
	private float[] spriteX = new float[] { 155f, 274f, 393f, 155f, 274f, 393f,
			155f, 274f, 393f };

	private float[] spriteY = new float[] { 243f, 243f, 243f, 350f, 350f, 350f,
			457f, 457f, 457f };

	// tile index -> tiles toggled when that tile is tapped
	Map<Integer, Integer[]> mapClickSnow = new HashMap<Integer, Integer[]>();
	private String toolbarName2 = "level_s003_chess";

	float limitBottom = Utils.convertiOSUnit2CurrentDeviceUnit(650,
			Global.zoomRate);
	Handler handler = new Handler();

	/**
	 * Taps left before the grid resets; drawn as text at the font item's position.
	 */
	int beginNumber = 5;
	/**
	 * Because moveWidth is an int, the += in the runnable drops any fraction of moveStep, so a
	 * step of 7.98 raises the counter by 7 while the sprites move by 7.98.
	 */
	int moveWidth = 0;
	float moveStep = 6 * Global.zoomRate;
	/**
	 * Each run shifts the door and all 18 tile sprites left by one step and reposts itself 20 ms
	 * later.
	 */
	Runnable runnableColse = new Runnable() {
		@Override
		public void run() {
			if (items == null)
				return;

			moveWidth += moveStep;
			// For example, with a door 200 wide and a step of 6, runs continue until moveWidth
			// reaches 204, which takes 33 moves before the else branch ends the slide.
			if (moveWidth <= doorWidth) {
				items.get(door).setX(items.get(door).getX() - moveStep);
				for (DrawableBean db : dbClickSprite) {
					db.setX(db.getX() - moveStep);
				}
				for (DrawableBean db : dbSprite) {
					db.setX(db.getX() - moveStep);
				}

				invalidate();
				handler.postDelayed(this, 20);
			} else {
				isSuccessFlag = true;
				// Releases the input lock set in openTheDoor, so touches are handled again.
				context.isLock = false;
			}
		}
	};
	Paint paint;
	DrawableBean dbDoor;
	private Rect doorRect;
	private int doorWidth;

	public LevelChristmas5(Main context) {
		super(context);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(35 * Global.zoomRate);
		paint.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/ALGER.TTF"));
		paint.setTextAlign(Align.CENTER);

		items.put(screenBackground, new DrawableBean(context, 0f, 0f, pathSuf
				+ "level_s005_bg.jpg", 0));

		items.put(str_arrow_next, new DrawableBean(context, 283f, 345f,
				R.drawable.level001_button_next_hd,
				1));

		dbDoor = new DrawableBean(context, 125f, 218f, pathSuf
				+ "level_s005_door.png", 10);
		doorWidth = dbDoor.getImage().getWidth();
		items.put(door, dbDoor);
		// Records the door's starting bounds, which onDraw uses as a clip so that the sliding door
		// and tiles vanish as they pass its left edge.
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

		items.put("front", new DrawableBean(getContext(), 70f, 190f, pathSuf
				+ "level_s005_door_front.png",
				15));
		items.put(hanmmer, new DrawableBean(getContext(), 594f, 600f,
				R.drawable.level_s005_hammer, 30));
		items.put("tree", new DrawableBean(getContext(), 0f, 365f, pathSuf
				+ "level_s005_tree.png", 30));
		items.put("glass", new DrawableBean(getContext(), 557f, 330f, pathSuf
				+ "level_s005_glass_0.png",
				30));
		items.put("btn", new DrawableBean(getContext(), 562f, 336f, pathSuf
				+ "level_s005_btn_0.png", 25));

		DrawableBean dbBtnUp = new DrawableBean(getContext(), 562f, 336f,
				pathSuf + "level_s005_btn_1.png",
				26);
		dbBtnUp.setVisiable(false);
		items.put("btnUp", dbBtnUp);

		// Both shape beans are built only to borrow their bitmaps, so all nine tiles of each set
		// share one Bitmap.
		DrawableBean dbShape = new DrawableBean(getContext(), 0f, 0f, pathSuf
				+ "level_s005_shape_1.png", 0);
		Bitmap bitmap = dbShape.getImage();
		dbShape = new DrawableBean(getContext(), 0f, 0f, pathSuf
				+ "level_s005_shape_2.png", 0);
		Bitmap bitmap2 = dbShape.getImage();

		for (int i = 0; i < 9; i++) {
			dbSprite[i] = generateSprite(spriteX[i], spriteY[i], "default"
					+ String.valueOf(i), bitmap, 50,
					i, true);
		}

		for (int i = 0; i < 9; i++) {
			dbClickSprite[i] = generateSprite(spriteX[i], spriteY[i], "click"
					+ String.valueOf(i), bitmap2, 50,
					i + 100, false);
		}
		// Each entry lists the tapped tile and its up, down, left and right neighbours; tapping
		// tile 4, for example, flips 1, 3, 4, 5 and 7.
		mapClickSnow.put(0, new Integer[] { 0, 1, 3 });
		mapClickSnow.put(1, new Integer[] { 0, 1, 2 });
		mapClickSnow.put(2, new Integer[] { 1, 2, 5 });
		mapClickSnow.put(3, new Integer[] { 0, 3, 4, 6 });
		mapClickSnow.put(4, new Integer[] { 1, 3, 4, 5, 7 });
		mapClickSnow.put(5, new Integer[] { 2, 4, 5, 8 });
		mapClickSnow.put(6, new Integer[] { 3, 6, 7 });
		mapClickSnow.put(7, new Integer[] { 4, 6, 7, 8 });
		mapClickSnow.put(8, new Integer[] { 5, 7, 8 });

		DrawableBean db = new DrawableBean(context, 574f, 600f, pathSuf
				+ "level_s005_glass_floor.png", 30);
		db.setVisiable(false);
		items.put("brokenglass", db);
		items.put(font, new DrawableBean(getContext(), 316f, 170f,
				50));

		// Runs after every put, including those made inside generateSprite, so the sorted map
		// holds all sprites.
		items = Utils.mapSort(items);
	}

	/**
	 * Loads both sounds and gives the player the toolbarName2 property; destroy undoes the same
	 * three steps.
	 */
	public void start() {
		context.loadSound(soundGlass);
		context.loadSound(soundClick);
		super.addProperty(toolbarName2);
	}

	public void destroy() {
		removeProperty(toolbarName2);
		paint = null;
		context.removeSound(soundGlass);
		context.removeSound(soundClick);
	}

	protected void onDraw(Canvas canvas) {
		if (items == null)
			return;

		Set<Entry<String, DrawableBean>> set = items.entrySet();
		Iterator<Entry<String, DrawableBean>> iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			if (val == null || val.getImage() == null) {
				continue;
			}

			String key = entry.getKey();
			if (val.visiable) {
				// The door, the flipped tiles (tag 100 and above) and the unflipped tiles are
				// drawn under the door clip.
				if (key.equalsIgnoreCase(door)
						|| items.get(key).getTag() >= 100
						|| key.contains("default")) {
					canvas.save();
					canvas.clipRect(doorRect.left, doorRect.top,
							doorRect.right, doorRect.bottom);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							null);
					canvas.restore();
				} else {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							null);
				}
				// Drawn once for each visible item, always at the same position, with the current
				// tap count.
				canvas.drawText(String.valueOf(beginNumber), items.get(font)
						.getX(), items.get(font).getY(), paint);
			}

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored while the door animation holds the lock.
		if (context.isLock)
			return true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// Once the door has opened, only the next arrow responds.
			if (isSuccessFlag) {

				if (Utils.isContainPoint(items.get(str_arrow_next),
						event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}
			} else if (Utils.isContainPoint(items.get(hanmmer), event.getX(),
					event.getY())) {
				items.get(hanmmer).setVisiable(false);
				super.addProperty(toolbarName1);
				invalidate();
			} else if (items.get("glass") != null
					&& Utils.isContainPoint(items.get("glass"), event.getX(),
							event.getY())) {
				// The glass breaks only while the selected property is the hammer picked up above.
				String pro = getProperty();
				if (pro != null && pro.equals(toolbarName1)) {

					context.playSound(soundGlass);
					items.get("glass").recycle();
					items.remove("glass");
					items.put("glass1", new DrawableBean(getContext(), 557f,
							330f, pathSuf + "level_s005_glass_1.png",
							30));
					items.get("brokenglass").setVisiable(true);
					invalidate();
				}
			} else if (items.get("glass") == null
					&& Utils.isContainPoint(items.get("btn"), event.getX(),
							event.getY())) {
				items.get("btn").setVisiable(false);
				items.get("btnUp").setVisiable(true);
				// The button is reachable only after the glass entry has been removed, and
				// pressing it shows the pressed image and checks the grid.
				checkIsSuccess();
				if (isClickRight) {

					// Tag 1 arms the door, so that releasing over the button opens it.
					dbDoor.setTag(1);

				} else {
					for (DrawableBean bean : dbClickSprite) {
						bean.setVisiable(false);
					}

					for (DrawableBean bean : dbSprite) {
						bean.setVisiable(true);
					}
					// A wrong press clears every flip and restores five taps.
					beginNumber = 5;
					invalidate();
				}
			} else {
				// This local variable shadows the dbFocus field.
				DrawableBean dbFocus = isClickSnow(event);
				if (dbFocus != null) {

					context.playSound(soundClick);

					beginNumber--;
					// Starting from 5, taps one to five toggle tiles and bring the count down to
					// 0; a sixth tap reaches -1 and resets the grid without toggling.
					if (beginNumber == -1) {
						beginNumber = 5;
						for (int i = 0; i < 9; i++) {
							dbSprite[i].setVisiable(true);
							dbClickSprite[i].setVisiable(false);
						}

						invalidate();
						break;
					}

					int tag = dbFocus.getTag();
					Integer[] xx = mapClickSnow.get(tag);
					for (int i : xx) {
						dbSprite[i].setVisiable(!dbSprite[i].isVisiable());
						dbClickSprite[i].setVisiable(!dbClickSprite[i]
								.isVisiable());
					}

					invalidate();

					checkIsSuccess();
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			// Any release restores the unpressed button image.
			items.get("btn").setVisiable(true);
			items.get("btnUp").setVisiable(false);
			invalidate();

			// All three conditions must hold: the press found a solved grid, the grid is still
			// solved, and the finger lifted inside the button.
			if (dbDoor.getTag() == 1
					&& isClickRight
					&& Utils.isContainPoint(items.get("btn"), event.getX(),
							event.getY())) {
				openTheDoor();
			}
			break;
		case MotionEvent.ACTION_MOVE:

			break;
		}
		return true;
	}

	public void checkIsSuccess() {

		// The grid is solved only when all nine flipped sprites are visible.
		boolean isSuccess = true;
		for (DrawableBean db : dbClickSprite) {
			if (!db.isVisiable()) {
				isSuccess = false;
			}
		}

		if (isSuccess) {
			isClickRight = true;
		} else {
			isClickRight = false;
		}
	}

	/**
	 * Builds a bean without an image, gives it the shared bitmap and tag, registers it in items
	 * under mapKey, and returns it so the caller can keep it in its array.
	 */
	public DrawableBean generateSprite(float x, float y, String mapKey,
			Bitmap bmp, int index, int tag, boolean visable) {
		DrawableBean dbThree = new DrawableBean(context, x, y, index);
		dbThree.setVisiable(visable);
		dbThree.setTag(tag);
		dbThree.setImage(bmp);
		items.put(mapKey, dbThree);
		return dbThree;
	}

	/**
	 * Tests only the unflipped tiles and returns the first one in index order whose bounds contain
	 * the touch, or null if none does; the flipped tiles share the same positions, so the hit
	 * areas match.
	 */
	public DrawableBean isClickSnow(MotionEvent event) {
		for (DrawableBean bean : dbSprite) {
			if (Utils.isContainPoint(bean, event.getX(), event.getY())) {
				return bean;
			}
		}

		return null;
	}

	/**
	 * Locks input and starts the slide; the runnable unlocks input and sets isSuccessFlag once the
	 * door has moved one width.
	 */
	public void openTheDoor() {
		setOpen(true);
		isClickRight = true;
		context.isLock = true;
		handler.post(runnableColse);
	}
}
