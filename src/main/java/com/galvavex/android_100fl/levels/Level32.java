/*
 * A seven-tile puzzle level. Tiles numbered 1 to 7 are dealt in random order to seven fixed slots,
 * and the player taps two slots to swap their tiles. When the three lines through the centre slot
 * (slots 0-3-6, 1-4-6 and 2-5-6) each add up to 12, openTheDoor starts a Handler loop that slides
 * the door and all tiles left. While they slide, onDraw clips them to the door's starting area so
 * they vanish. After the slide ends, tapping the next arrow calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import java.util.List;
import java.util.Map;

public class Level32 extends LevelView {

	private static final String soundName = "level_32";

	private static final String bg = "bg";
	private static final String door = "door";
	private static final String arrow_next = "arrow_next";

	private boolean isVictory = false;// 是否胜利 
	private boolean isMoving = false;

	/**
	 * Tile edge length: 53 base units scaled by Global.zoomRate, the same scaling used for the
	 * slot positions below.
	 */
	private int mahjongSize = (int)(53 * Global.zoomRate);
	
	/**
	 * Slot rectangles, indexed like mahjongs. Index 6 is the centre slot, and 0/3, 1/4 and 2/5 are
	 * opposite pairs around it. These rects serve as both tap targets and draw positions, and the
	 * door animation shifts them left in place.
	 */
	private Rect[] coords = { // 卡片坐标
			new Rect((int)(165 * Global.zoomRate), (int)(187.5 * Global.zoomRate), (int)(165 * Global.zoomRate) + mahjongSize, (int)(187.5 * Global.zoomRate) + mahjongSize),
			new Rect((int)(262.5 * Global.zoomRate), (int)(187.5 * Global.zoomRate), (int)(262.5 * Global.zoomRate) + mahjongSize, (int)(187.5 * Global.zoomRate) + mahjongSize),
			new Rect((int)(309 * Global.zoomRate), (int)(270 * Global.zoomRate), (int)(307.5 * Global.zoomRate) + mahjongSize,
					(int)(270 * Global.zoomRate) + mahjongSize),
			new Rect((int)(262.5 * Global.zoomRate), (int)(351 * Global.zoomRate), (int)(269.25 * Global.zoomRate) + mahjongSize,
					(int)(351 * Global.zoomRate) + mahjongSize),
			new Rect((int)(165.75 * Global.zoomRate), (int)(350.25 * Global.zoomRate), (int)(165 * Global.zoomRate) + mahjongSize,
					(int)(351 * Global.zoomRate) + mahjongSize),
			new Rect((int)(117 * Global.zoomRate), (int)(270 * Global.zoomRate), (int)(111.75 * Global.zoomRate) + mahjongSize,
					(int)(270 * Global.zoomRate) + mahjongSize),
			new Rect((int)(214.5 * Global.zoomRate), (int)(270 * Global.zoomRate), (int)(214.5 * Global.zoomRate) + mahjongSize,
					(int)(270 * Global.zoomRate) + mahjongSize) };

	/**
	 * mahjongs[i] is the tile currently sitting in slot i. Swaps reorder this array, while coords
	 * stay fixed.
	 */
	private Mahjong[] mahjongs = new Mahjong[7];

	int moveWidth = 0;

	Handler handler = new Handler();

	/**
	 * Door animation tick, first posted by openTheDoor. Each run moves the door and every slot
	 * left by DOORMOVESTEP and reposts itself, until the door's right edge has passed
	 * doorRect.left; then it sets isVictory.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			// Set on the first tick, so onTouchEvent stops handling tile taps and onDraw switches
			// the tiles to clipped drawing.
			isMoving = true;

			if (items != null) {

				float x = (items.get(door)).getX();
				if ((x + items.get(door).getImage().getWidth()) >= doorRect.left) {
					items.get(door).setX(items.get(door).getX() - Global.DOORMOVESTEP);
					for (int i = 0; i < coords.length; i++) {
						coords[i].left -= Global.DOORMOVESTEP;
						coords[i].right -= Global.DOORMOVESTEP;
					}
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
				}
				postInvalidate();// 更新View
			}
		}
	};

	// 处理alpha混合
	private Paint paint = new Paint();

	/**
	 * Registers the background, table, door and next-arrow images and deals the tiles. It then
	 * fixes doorRect from the door's starting position, which the slide loop and the clipping in
	 * onDraw both measure against.
	 */
	public Level32(Main context) {
		super(context);

		paint.setAntiAlias(true);

		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));

		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level032_bg_hd, 0));

		items.put("table", new DrawableBean(context, 0, 214, R.drawable.level032_front_hd, 10));

		DrawableBean doorLeft = new DrawableBean(context, 124, 217, R.drawable.level032_door_hd, 10);
		items.put(door, doorLeft);

		fillMahjongs();

		// onDraw paints items in this map's iteration order, so the sort, done after all puts,
		// decides which image lies on top.
		items = Utils.mapSort(items);

		// door_left
		doorRect = new Rect();
		// The left edge sits 3 pixels left of the door. The slide keeps going until the door's
		// right edge is left of this line, that is, until the door is wholly outside the clip
		// window.
		doorRect.left = (int) doorLeft.getX() - 3;
		doorRect.top = (int) doorLeft.getY();
		doorRect.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		context.loadSound(soundName);
	}

	/**
	 * Deals the values 0..6 through getRandom, stores value+1 as the tile number and loads the
	 * matching image. onDraw places tiles by coords, not by the bean's own position.
	 */
	private void fillMahjongs() {
		List<Integer> filled = new ArrayList<Integer>();
		Integer randomNum;
		for (int i = 0; i < 7; i++) {

			randomNum = getRandom(filled);

			// If slot 3 draws value 3 (tile number 4), that value is removed from filled and one
			// fresh draw is made.
			if (i == 3) {
				if (randomNum == 3) {
					filled.remove(randomNum); // reset
					randomNum = getRandom(filled);
				}
			}

			mahjongs[i] = new Mahjong();
			mahjongs[i].num = randomNum + 1;
			mahjongs[i].imageBean = new DrawableBean(context, coords[i].left, coords[i].top, getResId(randomNum), 20);
			filled.add(randomNum);
		}
	}

	/**
	 * Marks the level open and starts the slide after 200 ms.
	 */
	@Override
	public void openTheDoor() {

		setOpen(true);// 门打开了
		handler.postDelayed(runnable, 200);
	}

	/**
	 * Draws 0..6 uniformly and retries recursively until the value is not in filled, then records
	 * it. With k values already taken, each try succeeds with probability (7-k)/7, for example 1/7
	 * for the last tile.
	 */
	private Integer getRandom(List<Integer> filled) {

		double a = Math.random() * 7;
		Integer returnValue = new Double(a).intValue();
		if (filled.contains(returnValue)) {
			returnValue = getRandom(filled);
		} else {
			filled.add(returnValue);
		}
		return returnValue;
	}

	/**
	 * Maps values 0..6 to the images for tiles one to seven. Any other value yields 0.
	 */
	private int getResId(int index) {
		return (index == 0 ? R.drawable.level032_one_hd
				: index == 1 ? R.drawable.level032_two_hd : index == 2 ? R.drawable.level032_three_hd
						: index == 3 ? R.drawable.level032_four_hd : index == 4 ? R.drawable.level032_five_hd
								: index == 5 ? R.drawable.level032_six_hd : index == 6 ? R.drawable.level032_seven_hd : 0);
	}

	/**
	 * Only ACTION_UP does anything, and nothing at all happens while context.isLock is set.
	 * Returning true for every event keeps the whole gesture coming to this view.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isVictory) {
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				// Tile taps count only before the door starts moving.
				if (!isVictory && !isMoving) {
					
					doClick(event);
				}
				// Once the slide has finished, a tap on the next arrow completes the level.
				if (isVictory) {
					if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
			}
			invalidate();
		}
		return true;
	}

	/**
	 * The first tap on a slot remembers its tile. A tap on a different slot swaps the two tiles
	 * and clears the selection. Tapping the selected tile again leaves it selected. Only the first
	 * slot containing the point is handled.
	 */
	private void doClick(MotionEvent event) {

		Mahjong temp;
		
		int i = 0;
		for (; i < mahjongs.length; i++) {
			if (coords[i].contains((int) (event.getX()), (int) (event.getY()))) {
				if (selected == null) {
					selected = mahjongs[i];
					selectindex = i;
				} else if (selected != mahjongs[i]) {

					context.playSound("level_32");
					
					// change
					temp = mahjongs[i];
					mahjongs[i] = selected;
					mahjongs[selectindex] = temp;

					selected = null;
					selectindex = -1;

					invalidate();

					// The centre slot 6 is shared by all three lines. The tiles 1..7 sum to 28,
					// and three lines of 12 give 36 = 28 + 2 × centre, so the centre must hold 4
					// and the opposite pairs must be 1+7, 2+6 and 3+5.
					if ((mahjongs[0].num + mahjongs[3].num + mahjongs[6].num) == 12 && (mahjongs[1].num + mahjongs[4].num + mahjongs[6].num) == 12
							&& (mahjongs[2].num + mahjongs[5].num + mahjongs[6].num) == 12) {

						openTheDoor();
					}
				}
				break;
			}
		}
	}

	/**
	 * selected is null when no tile is picked. selectindex is read only while selected is set.
	 */
	private Mahjong selected;
	int selectindex;

	private class Mahjong {
		int num;
		DrawableBean imageBean;
	}

	private Rect doorRect;

	/**
	 * Items are drawn in map order. The door is drawn through an offscreen layer bounded by
	 * doorRect: a rect from doorRect.left to the door's current right edge is filled, then the
	 * bitmap is drawn with SRC_IN, so only pixels over that rect show. Any part slid left of
	 * doorRect.left disappears.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			Map.Entry<String, DrawableBean> entry;
			DrawableBean val;

			while (iter.hasNext()) {

				entry = iter.next();
				val = entry.getValue();

				if (val != null) {
					if (val.getImage() != null) {

						if (entry.getKey().equalsIgnoreCase(door)) {
							if (doorRect != null) {
								paint.setFilterBitmap(false);
								int sc = canvas.saveLayer(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

								canvas.drawRect(doorRect.left, doorRect.top, val.getX() + val.getImage().getWidth(), doorRect.bottom, paint);

								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);

								paint.setXfermode(null);
								canvas.restoreToCount(sc);
								continue;
							}
						}

						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
				}
			}

		}

		// Tiles are drawn after the items, so they sit on top. While moving, each tile gets the
		// same masking in a layer inset by 1 pixel, with the mask starting at doorRect.left, so
		// tile parts that pass the door's starting left edge are hidden.
		for (int i = 0; i < coords.length; i++) {

			if (isMoving) {
				paint.setFilterBitmap(false);
				int sc = canvas.saveLayer(coords[i].left + 1, coords[i].top + 1, coords[i].right - 1, coords[i].bottom - 1, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);

				canvas.drawRect(doorRect.left, coords[i].top, coords[i].left + mahjongs[i].imageBean.getImage().getWidth(), coords[i].bottom, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(mahjongs[i].imageBean.getImage(), coords[i].left, coords[i].top, paint);

				paint.setXfermode(null);
				canvas.restoreToCount(sc);
			} else {
				canvas.drawBitmap(mahjongs[i].imageBean.getImage(), coords[i].left, coords[i].top, paint);
			}
		}
	}

	/**
	 * Adds the hammer toolbar property. destroy removes it again and unloads this level's sound.
	 */
	@Override
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
	}

	@Override
	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");
		context.removeSound(soundName);
	}
}
