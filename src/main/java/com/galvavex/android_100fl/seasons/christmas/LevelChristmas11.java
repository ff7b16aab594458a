/*
 * A sliding-block puzzle inside a door frame, followed by a door that slides open. Eight Sprite
 * blocks start in swapped cells, and the player drags them one axis at a time. Each move is
 * rejected if a block would overlap another or leave the door rectangle. On release a block snaps
 * to the cell under its centre. The hammer tool can smash block index 1, which then needs no
 * placing. When every remaining block sits in the cell matching its num, openTheDoor starts a
 * Handler loop that slides the door and blocks left, sets isVictory and unlocks input. After that,
 * tapping the next button ends the level.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.content.Context;
import android.graphics.Canvas;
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

public class LevelChristmas11 extends LevelView {
	/**
	 * Keys under which the blocks are stored in items, and also their image file names; names[i]
	 * belongs to the sprite whose num is i.
	 */
	private final static String names[] = { "level_s011_block_1_a", "level_s011_block_1_b", "level_s011_block_2_a", "level_s011_block_2_b", "level_s011_block_3_a", "level_s011_block_3_b", "level_s011_block_4_a",
			"level_s011_block_4_b" };
	private final static String block = "block";
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "level_s026/";

	private final static String screenBackground = "screenBackground";// 背景

	private final static String next = "next";
	private final static String str_door = "door";
	private final static String str_door_front = "door_front";
	private final static String soundName = "e_glass_break";

	private static final int VERTICAL = 1;
	private static final int HORIZONTAL = 2;
	/**
	 * Last axis chosen by getDirection, reused when a drag step has equal x and y deltas.
	 */
	private int direction = VERTICAL;

	private float lastX = 0;
	private float lastY = 0;
	private boolean isVictory = false;

	private boolean isBeat = false;
	/**
	 * Blocks still in play; the hammered block is removed from this list, so isVictory and the
	 * door animation only see the survivors.
	 */
	private List<Sprite> sprites = new ArrayList<Sprite>();
	private Sprite currentSprite = null;
	private DrawableBean block_floor = null;
	/**
	 * Every sprite holds this same list object, so a block may only move while its whole image
	 * lies inside one of these rectangles (here only doorRect).
	 */
	private List<Rect> spriteMoveRect = new ArrayList<Rect>();
	/**
	 * Snap cells built from coordinate; index i is the target cell of the sprite whose num is i.
	 */
	private List<Rect> unitRects = new ArrayList<Rect>();

	private Handler handler = new Handler();
	private Rect doorRect;

	// 8个block的位置坐标
	private float coordinate[][] = { { 125, 219 }, { 125, 306 }, { 319, 219 }, { 319, 306 }, { 125, 395 }, { 125, 482 }, { 319, 395 }, { 319, 482 }, };

	public LevelChristmas11(Main context) {
		super(context);
		// Setup runs in this order: door bounds and sprites first, then items is replaced by the
		// Utils.mapSort result that onDraw walks, and unit cells last.
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec + "level_s011_bg" + JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 10));

		items.put(str_door, new DrawableBean(context, 125, 219, assertDec + "level_s011_door" + PNG_SUFFIX, 20));
		items.put(str_door_front, new DrawableBean(context, 95, 202, assertDec + "level_s011_door_front" + PNG_SUFFIX, 80));

		// Kept out of items until the hammer breaks block 1; it is then added under the block key
		// and drawn without clipping.
		block_floor = new DrawableBean(context, 86, 589, assertDec + "level_s011_block_1_b_floor" + PNG_SUFFIX, 90);

		initBlock();

		for (int i = 0, s = sprites.size(); i < s; i++) {
			items.put(names[i], sprites.get(i));
		}

		// Bounds of the door image; both the clip for door and blocks and the area that blocks may
		// move in.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = doorRect.left + items.get(str_door).getImage().getWidth();
		doorRect.bottom = doorRect.top + items.get(str_door).getImage().getHeight();

		// Added after initBlock has handed this list to the sprites; they still see it because
		// they share the same list reference.
		spriteMoveRect.add(doorRect);

		items = Utils.mapSort(items);

		// Must run after initBlock because it sizes every cell from sprite 0's image.
		initUnitRect();
	}

	public void start() {
		super.addProperty("level013_toolbar_hammer_hd");
		context.loadSound(soundName);
	}

	/**
	 * Snaps a half-dragged block to a cell so it is not left between cells while the game is
	 * paused.
	 */
	public void onPause() {
		if (!isVictory) {
			if (currentSprite != null) {
				currentSprite.revisePosition();
				invalidate();
			}
		}
	}

	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");
		context.removeSound(soundName);
	}

	/**
	 * Sprite k starts at a different coordinate from its target cell k: 0→4, 1→5, 2→6, 3→7, 4→2,
	 * 5→3, 6→0, 7→1. The top and bottom pairs start swapped, e.g. sprite 0 starts at (125,395) but
	 * belongs at (125,219).
	 */
	public void initBlock() {
		Sprite db0 = new Sprite(context, coordinate[4][0], coordinate[4][1], assertDec + names[0] + PNG_SUFFIX, 50, 0);
		db0.setMoveRects(spriteMoveRect);
		sprites.add(db0);

		Sprite db1 = new Sprite(context, coordinate[5][0], coordinate[5][1], assertDec + names[1] + PNG_SUFFIX, 51, 1);
		db1.setMoveRects(spriteMoveRect);
		sprites.add(db1);

		Sprite db2 = new Sprite(context, coordinate[6][0], coordinate[6][1], assertDec + names[2] + PNG_SUFFIX, 52, 2);
		db2.setMoveRects(spriteMoveRect);
		sprites.add(db2);

		Sprite db3 = new Sprite(context, coordinate[7][0], coordinate[7][1], assertDec + names[3] + PNG_SUFFIX, 53, 3);
		db3.setMoveRects(spriteMoveRect);
		sprites.add(db3);

		Sprite db4 = new Sprite(context, coordinate[2][0], coordinate[2][1], assertDec + names[4] + PNG_SUFFIX, 54, 4);
		db4.setMoveRects(spriteMoveRect);
		sprites.add(db4);

		Sprite db5 = new Sprite(context, coordinate[3][0], coordinate[3][1], assertDec + names[5] + PNG_SUFFIX, 55, 5);
		db5.setMoveRects(spriteMoveRect);
		sprites.add(db5);

		Sprite db6 = new Sprite(context, coordinate[0][0], coordinate[0][1], assertDec + names[6] + PNG_SUFFIX, 56, 6);
		db6.setMoveRects(spriteMoveRect);
		sprites.add(db6);

		Sprite db7 = new Sprite(context, coordinate[1][0], coordinate[1][1], assertDec + names[7] + PNG_SUFFIX, 57, 7);
		db7.setMoveRects(spriteMoveRect);
		sprites.add(db7);
	}

	/**
	 * Cell origins are coordinate values scaled by 0.75 × Global.zoomRate and truncated to int;
	 * width and height come unscaled from sprite 0's image. With zoomRate 1, coordinate[0]
	 * (125,219) gives left 93, top 164.
	 */
	public void initUnitRect() {
		Sprite sprite = sprites.get(0);

		float zoom = 0.75f * Global.zoomRate;

		for (int i = 0, s = coordinate.length; i < s; i++) {
			Rect rect = new Rect();
			rect.left = (int) (coordinate[i][0] * zoom);
			rect.top = (int) (coordinate[i][1] * zoom);
			rect.right = rect.left + sprite.getImage().getWidth();
			rect.bottom = rect.top + sprite.getImage().getHeight();
			unitRects.add(rect);
		}

	}

	/**
	 * All input is ignored while context.isLock is set, which covers the door animation. DOWN
	 * picks a block or uses the hammer, MOVE drags, and UP snaps the block and checks for a win,
	 * or presses next after victory.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();

				// Takes the first sprite in list order whose bounds contain the touch; this stays
				// the drag target until the next DOWN.
				currentSprite = isContain(sprites, lastX, lastY);
				String pro = super.getProperty();
				if (currentSprite != null && pro != null) {
					if (pro.equalsIgnoreCase("level013_toolbar_hammer_hd")) {
						if (!isBeat && Utils.isContainPoint(currentSprite, lastX, lastY)) {
							// Only the block at list index 1 can be smashed. Removing it shifts
							// later entries down, and isBeat stops a second hammer hit from
							// removing the block that moves into index 1.
							if (currentSprite == sprites.get(1)) {
								isBeat = true;
								items.remove(names[1]);
								sprites.remove(currentSprite);
								currentSprite = null;
								items.put(block, block_floor);
								context.playSound(soundName);
								invalidate();
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float currentX = event.getX();
				float currentY = event.getY();
				if (currentSprite != null && !isVictory) {
					// The axis is chosen anew on each MOVE event from that step's delta alone.
					direction = currentSprite.getDirection(currentX - lastX, currentY - lastY);
					currentSprite.move(currentX - lastX, currentY - lastY, direction);
					// The last point advances even when move rejected the step, so a blocked step
					// is dropped rather than stored up.
					lastX = currentX;
					lastY = currentY;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (isVictory) {
					if (Utils.isContainPoint(items.get(next), event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				} else {
					// Snapping happens before the win check, so a block released near its cell
					// counts as placed.
					if (currentSprite != null && !isVictory) {
						currentSprite.revisePosition();
						invalidate();

						if (isVictory()) {
							openTheDoor();
						}
					}
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Draws items in the map's iteration order. Background, next, door front and the broken-block
	 * floor are drawn as they are. Everything else (door and blocks) is clipped to doorRect and no
	 * longer drawn once isVictory is set.
	 */
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			String key = null;
			DrawableBean val = null;
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				val = entry.getValue();
				if (val != null && val.getImage() != null) {
					key = entry.getKey();
					if (val.visiable) {
						if (key.equalsIgnoreCase(next) || key.equalsIgnoreCase(screenBackground) || key.equalsIgnoreCase(str_door_front) || key.equalsIgnoreCase(block)) {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						} else {
							if (!isVictory) {
								canvas.save();
								canvas.clipRect(doorRect);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
								canvas.restore();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first sprite containing (x, y), or null if none does or the list is empty.
	 */
	public Sprite isContain(List<Sprite> sprites, float x, float y) {
		for (int i = 0, s = sprites.size(); i < s; i++) {
			if (Utils.isContainPoint(sprites.get(i), x, y)) {
				return sprites.get(i);
			}
		}
		return null;
	}

	/**
	 * Strict comparison: a point exactly on an edge is outside.
	 */
	public boolean isInRect(Rect rect, float x, float y) {
		return x > rect.left && x < rect.right && y > rect.top && y < rect.bottom;
	}

	/**
	 * True only when each remaining sprite lies fully inside unitRects at its own num, edges
	 * included; an empty list counts as a win.
	 */
	public boolean isVictory() {
		for (int i = 0, s = sprites.size(); i < s; i++) {
			if (!sprites.get(i).isIncludeRect(unitRects.get(sprites.get(i).getNum()))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void openTheDoor() {
		super.setOpen(true);
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	}

	/**
	 * Each run shifts the door by -Global.DOORMOVESTEP and the sprites by the same amount, then
	 * reposts itself while input stays locked. Once the door's right edge is left of doorRect.left
	 * it sets isVictory and unlocks input. The clip in onDraw makes both slide out of view.
	 */
	Runnable opendoor = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				float x = items.get(str_door).getX();
				if ((x + items.get(str_door).getImage().getWidth()) >= doorRect.left) {
					context.isLock = true;
					items.get(str_door).setMoveDistance(-Global.DOORMOVESTEP, 0);
					for (int i = 0, s = sprites.size(); i < s; i++) {
						sprites.get(i).setX(sprites.get(i).getX() - Global.DOORMOVESTEP);
					}
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
					context.isLock = false;
				}
				postInvalidate();
			}
		}

	};

	/**
	 * A draggable block that knows its target cell (num) and refuses moves that overlap other
	 * blocks or leave its move rectangles.
	 */
	class Sprite extends DrawableBean {
		private List<Rect> moveRects = null;

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

		// 获取当前的图形的索引号，用来标记它的位置属于哪个目标区域
		private int num;

		public Sprite(Context context, float x, float y, String filePath, int order) {
			super(context, x, y, filePath, order);
		}

		public Sprite(Context context, float x, float y, String filePath, int order, int num) {
			super(context, x, y, filePath, order);
			this.num = num;
		}

		public boolean isCollisionWith(DrawableBean sprite) {
			return Utils.isOverlap(this, sprite);
		}

		/**
		 * Skips entries with the same num, which is how the sprite avoids testing against itself;
		 * returns true on the first overlap.
		 */
		public boolean isCollisionWith(List<Sprite> sprites) {
			boolean flag = false;
			for (int i = 0, s = sprites.size(); i < s; i++) {
				if (this.getNum() != sprites.get(i).getNum()) {
					if (this.isCollisionWith(sprites.get(i))) {
						flag = true;
						break;
					}
				}
			}
			return flag;
		}

		public List<Rect> getMoveRects() {
			return moveRects;
		}

		public void setMoveRects(List<Rect> moveRects) {
			this.moveRects = moveRects;
		}

		public boolean isIncludeSprite(Rect rect, Sprite s) {
			// 包含内部，包括边界
			if (s.getX() >= rect.left && (s.getX() + s.getImage().getWidth()) <= rect.right && s.getY() >= rect.top && (s.getY() + s.getImage().getHeight() <= rect.bottom)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Inclusive test of the whole image against rect; this is the win condition for one block.
		 */
		public boolean isIncludeRect(Rect rect) {
			return getX() >= rect.left && (getX() + getImage().getWidth()) <= rect.right && getY() >= rect.top && (getY() + getImage().getHeight() <= rect.bottom);
		}

		/**
		 * False when moveRects is empty; a block must fit entirely inside a single rectangle, not
		 * across two.
		 */
		public boolean isSpriteInMoveRect() {
			for (int i = 0, s = moveRects.size(); i < s; i++) {
				if (isIncludeSprite(moveRects.get(i), this)) {
					return true;
				}
			}
			return false;
		}

		public boolean isIncludeSprite(Rect rect, float left, float top, float right, float bottom) {
			if (left >= rect.left && right <= rect.right && top >= rect.top && bottom <= rect.bottom) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Jumps to the first unit cell that strictly contains the image centre. If the centre is
		 * in no cell, the block stays where it is.
		 */
		public void revisePosition() {
			Rect rect = null;
			for (int i = 0, s = unitRects.size(); i < s; i++) {
				if (isInRect(unitRects.get(i), getCenterX(), getCenterY())) {
					rect = unitRects.get(i);
					break;
				}
			}
			if (rect != null) {
				setX(rect.left);
				setY(rect.top);
			}
		}

		/**
		 * The width is halved with integer division before being added, e.g. width 75 adds 37.
		 */
		public float getCenterX() {
			if (getImage() != null) {
				return getX() + getImage().getWidth() / 2;
			}
			return getX();
		}

		public float getCenterY() {
			if (getImage() != null) {
				return getY() + getImage().getHeight() / 2;
			}
			return getY();
		}

		/**
		 * Applies only the chosen axis's delta and resets the other coordinate. The step is undone
		 * if it causes an overlap or leaves the move area, so a block stops at its last valid
		 * position instead of sliding along the obstacle.
		 */
		public void move(float moveX, float moveY, int direction) {
			float oldX = this.getX();
			float oldY = this.getY();

			switch (direction) {
			case VERTICAL:
				this.setY(this.getY() + moveY);
				this.setX(oldX);
				if (this.isCollisionWith(sprites) || !this.isSpriteInMoveRect()) {
					this.setY(oldY);
				}
				break;
			case HORIZONTAL:
				this.setX(this.getX() + moveX);
				this.setY(oldY);
				if (this.isCollisionWith(sprites) || !this.isSpriteInMoveRect()) {
					this.setX(oldX);
				}
				break;
			}
		}

		/**
		 * Picks the axis with the larger magnitude, e.g. (5,-3) → HORIZONTAL and (2,-4) →
		 * VERTICAL; on a tie such as (3,3) it returns the previous direction.
		 */
		public int getDirection(float moveX, float moveY) {
			if (Math.abs(moveX) > Math.abs(moveY))
				return HORIZONTAL;
			else if (Math.abs(moveX) < Math.abs(moveY))
				return VERTICAL;
			return direction;
		}

	}
}
