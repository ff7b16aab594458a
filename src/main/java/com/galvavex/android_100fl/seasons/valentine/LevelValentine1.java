/*
 * Runs a connect-the-dots level: nine dot sprites sit inside a door, and dragging from one dot to
 * the next toggles a line between dots that are close enough. On finger-up the links are checked
 * against a closed loop through dots 1 to 8. When the loop matches, a Handler-driven animation
 * slides the door and the dots left, out of a fixed clip rectangle, while input is locked. After
 * that only the background, door front and next button are drawn, and tapping next plays a sound
 * and reports victory to LevelView. The inner Sprite class keeps each dot's links and picks the
 * line image drawn for each one.
 */
package com.galvavex.android_100fl.seasons.valentine;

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

public class LevelValentine1 extends LevelView {

	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "valentine/level_s001/";

	private Rect doorRect;
	private static final String screenBackground = "screenBackground";
	private static final String next = "next";
	private static final String str_door = "door";
	private static final String str_door_front = "door_front";
	private static final String str_dot = "dot";
	private final int dir_vertical = 1;
	private final int dir_horizontal = 2;
	private final int dir_left = 3;
	private final int dir_right = 4;
	private final int deviation = 30;
	/**
	 * Largest centre distance at which two dots may be linked; with zoomRate 1 it is 165 * 0.75 =
	 * 123.75.
	 */
	private final float range = 165.0f * Global.zoomRate * 0.75f;
	/**
	 * Set only when the door animation finishes; the isVictory() method is separate and checks the
	 * puzzle links.
	 */
	private boolean isVictory = false;
	private List<Sprite> sprites = new ArrayList<Sprite>();
	/**
	 * Row i becomes dot num i with draw order 80 + i. Dots 1 to 8 form the loop checked by
	 * isCorrectConn, and dot 0 is never checked.
	 */
	private float[][] coordinate = new float[][] { { 315, 224 }, { 315, 383 },
			{ 393, 303 }, { 470, 383 }, { 393, 463 }, { 315, 543 },
			{ 235, 463 }, { 154, 383 }, { 235, 303 } };
	/**
	 * Templates whose images are reused by every line built in getConnDrawable, and released in
	 * recycleLine.
	 */
	private DrawableBean lineVer;
	private DrawableBean lineHor;
	private DrawableBean lineLeft;
	private DrawableBean lineRight;
	private Sprite currentSprite;
	private Handler handler = new Handler();
	/**
	 * One animation step, reposted every THREADSLEEPTIME until the door has left doorRect; input
	 * stays locked for the whole slide.
	 */
	Runnable opendoor = new Runnable() {

		@Override
		public void run() {
			context.isLock=true;
			if (items != null) {
				float x = items.get(str_door).getX();
				// The door keeps moving while its right edge still reaches doorRect.left, meaning
				// part of it is still inside the clip area.
				if (x + items.get(str_door).getImage().getWidth() >= doorRect.left) {
					items.get(str_door).setMoveDistance(-Global.DOORMOVESTEP, 0);

					// sprite
					int count = sprites.size();
					// Dots move with the door, and lines are placed from dot positions, so the
					// drawn links slide too.
					for (int i = 0; i < count; i++) {
						sprites.get(i).setX(
								sprites.get(i).getX() - Global.DOORMOVESTEP);
					}

					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					// The door is fully out, so the level switches to its victory drawing and
					// input is unlocked.
					isVictory = true;
					context.isLock=false;
				}

				postInvalidate();
			}
		}
	};

	public LevelValentine1(Main context) {
		super(context);

		// screen background
		items.put(screenBackground, new DrawableBean(context, 0.0f, 0.0f,
				assertDec + "level_s001_bg" + JPG_SUFFIX, 1));

		items.put(next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 10));

		items.put(str_door, new DrawableBean(context, 127, 220, assertDec
				+ "level_s001_door" + PNG_SUFFIX, 20));

		items.put(str_door_front, new DrawableBean(context, 110, 210,
				assertDec + "level_s001_door_front" + PNG_SUFFIX, 35));

		// Captured from the door's starting bounds and never updated, so it stays the fixed clip
		// window while the door slides away.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = doorRect.left
				+ items.get(str_door).getImage().getWidth();
		doorRect.bottom = (int) (items.get(str_door).getY() + items
				.get(str_door).getImage().getHeight());

		initDot();
		int count = sprites.size();
		// Keys dot0 to dot8 let onDraw recognise dots by the "dot" substring.
		for (int i = 0; i < count; i++) {
			items.put(str_dot + i, sprites.get(i));
		}

		lineVer = new DrawableBean(context, 0f, 0f, assertDec
				+ "level_s001_line_2" + PNG_SUFFIX, 0, 0);
		lineHor = new DrawableBean(context, 0f, 0f, assertDec
				+ "level_s001_line_2" + PNG_SUFFIX, 90, 0);
		lineLeft = new DrawableBean(context, 0f, 0f, assertDec
				+ "level_s001_line_1" + PNG_SUFFIX, 90, 0);
		lineRight = new DrawableBean(context, 0f, 0f, assertDec
				+ "level_s001_line_1" + PNG_SUFFIX, 0, 0);

		// Sorted after every put, because onDraw draws entries in the map's iteration order.
		items = Utils.mapSort(items);
	}

	@Override
	public void start() {

	}

	@Override
	public void destroy() {
		// Removing the pending step first stops the animation before the line images are recycled.
		handler.removeCallbacks(opendoor);
		recycleLine();
	}

	public void initDot() {
		for (int i = 0, count = coordinate.length; i < count; i++) {
			Sprite sprite = new Sprite(context, coordinate[i][0],
					coordinate[i][1], assertDec + "level_s001_dot" + PNG_SUFFIX, 80 + i, i);
			sprites.add(sprite);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!context.isLock) {

			switch (event.getAction()) {
			// A press outside every dot leaves currentSprite null, so the following moves link
			// nothing until the next press.
			case MotionEvent.ACTION_DOWN:
				currentSprite = isContain(sprites, event.getX(), event.getY(),
						deviation);

				if (isVictory) {
					if (Utils.isContainPoint(items.get(next), event.getX(),
							event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (currentSprite != null) {
					Sprite sprite = isContain(sprites, event.getX(),
							event.getY(), deviation);
					if (sprite != null) {
						// Orders are unique per dot (80 + i), so a change means the finger reached
						// another dot. The link toggles only when the dots are within range, but
						// currentSprite always advances, so sliding onto a distant dot moves the
						// start point without drawing a line.
						if (currentSprite.getOrder() != sprite.getOrder()) {

							if (currentSprite.isCanConn(sprite)) {
								currentSprite.addConnSprite(sprite);
							}
							currentSprite = sprite;
							invalidate();
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Calls the puzzle check, not the field; a match starts the door animation.
				if (isVictory()) {
					// 开门
					openTheDoor();

				}
				break;

			default:
				break;
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			boolean isDrawLine = false;
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			DrawableBean val;
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						// These three entries are drawn unclipped in every state.
						if (key.equalsIgnoreCase(next)
								|| key.equalsIgnoreCase(str_door_front)
								|| key.equalsIgnoreCase(screenBackground)) {
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), null);
						} else if (!isVictory) {

							// Before victory, all other entries (door and dots) are clipped to
							// doorRect, so they vanish as they slide out of it.
							canvas.save();
							// set the door rect
							canvas.clipRect(doorRect);
							// The isDrawLine flag makes all links draw once per frame, just before
							// the first dot entry reached, so the lines sit beneath that dot.
							if (key.contains(str_dot) && !isDrawLine) {
								isDrawLine = true;
								// line
								int count = sprites.size();
								for (int i = 0; i < count; i++) {
									sprites.get(i).draw(canvas);
								}
							}
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), null);
							canvas.restore();
						}
					}
				}
			}
		}

	}

	/**
	 * Returns the first dot, in list order, that Utils.isContainPoint reports as containing the
	 * point with the given tolerance, or null if none does.
	 */
	public Sprite isContain(List<Sprite> sprites, float x, float y,
			int deviation) {
		Sprite sprite = null;
		for (int i = 0, count = sprites.size(); i < count; i++) {
			if (Utils.isContainPoint(sprites.get(i), x, y, deviation)) {
				sprite = sprites.get(i);
				break;
			}
		}
		return sprite;
	}

	public boolean isVictory() {
		boolean boo = true;
		// Starting at 1 skips dot 0, which is not part of the loop, and keeps num - 1 in
		// isCorrectConn from falling below 0.
		for (int i = 1, count = sprites.size(); i < count; i++) {
			if (!sprites.get(i).isCorrectConn()) {
				boo = false;
				break;
			}
		}
		return boo;
	}

	class Sprite extends DrawableBean {
		/**
		 * Links this dot started; a link lives in the list of only one of its two dots.
		 */
		private ArrayList<Sprite> connSprite = new ArrayList<Sprite>();
		/**
		 * Numbers of every dot linked to this one, whichever side started the link; kept free of
		 * duplicates by addNum.
		 */
		private ArrayList<Integer> connNum = new ArrayList<Integer>();
		private Integer num;// sprite num,0~8

		public Sprite(Context context, float x, float y, String filePath,
				int order, int num) {
			super(context, x, y, filePath, order);
			this.num = num;
		}

		public Integer getNum() {
			return num;
		}

		public void setNum(Integer num) {
			this.num = num;
		}

		/**
		 * Toggles the link between the two dots. An existing link in either dot's list is removed
		 * along with both connNum entries; otherwise it is stored here and both dots record each
		 * other's number.
		 */
		public void addConnSprite(Sprite sprite) {
			if (connSprite.contains(sprite)) {
				connSprite.remove(sprite);
				sprite.removeNum(getNum());
				removeNum(sprite.getNum());
				
			} else {
				if (sprite.isContainConnSprite(this)) {
					sprite.removeConnSprite(this);
					sprite.removeNum(getNum());
					removeNum(sprite.getNum());
				}else{
					connSprite.add(sprite);
					addNum(sprite.getNum());
					sprite.addNum(getNum());
				}
				
			}

		}

		public void removeConnSprite(Sprite sprite) {
			connSprite.remove(sprite);
		}

		public void addNum(Integer num) {
			if (!connNum.contains(num)) {
				connNum.add(num);
			}
		}

		public void removeNum(Integer num) {
			if (connNum.contains(num)) {
				connNum.remove(num);
			}
		}

		public boolean isContainConnSprite(Sprite sprite) {
			return connSprite.contains(sprite);
		}

		public void draw(Canvas canvas) {
			for (int i = 0, count = connSprite.size(); i < count; i++) {
				Sprite sprite = connSprite.get(i);
				DrawableBean line = getConnDrawable(getDir(sprite), sprite);
				canvas.drawBitmap(line.getImage(), line.getX(), line.getY(),
						null);
			}

		}

		/**
		 * Same x gives dir_horizontal and same y gives dir_vertical. For diagonals, x and y rising
		 * together give dir_left, otherwise dir_right: (315,383) to (393,303) is dir_right, and
		 * (393,303) to (470,383) is dir_left.
		 */
		public int getDir(Sprite sprite) {
			int dir = getX() == sprite.getX() ? dir_horizontal
					: (getY() == sprite.getY() ? dir_vertical
							: ((getX() < sprite.getX() && getY() < sprite
									.getY())
									|| (getX() > sprite.getX() && getY() > sprite
											.getY()) ? dir_left : dir_right));

			return dir;
		}

		/**
		 * Builds a new DrawableBean on each call, sharing a template image and placed at the
		 * smaller x and smaller y of the two dots (the shared coordinate for straight links). An
		 * unknown direction returns null.
		 */
		public DrawableBean getConnDrawable(int direction, Sprite sprite) {
			DrawableBean line = null;
			switch (direction) {
			case dir_vertical: {
				float left_x = getX() < sprite.getX() ? getX() : sprite.getX();
				line = new DrawableBean(LevelValentine1.this.context, 0, 0, sprite.getOrder());
				line.setImage(lineHor.getImage());
				line.setX(left_x);
				line.setY(getY());

			}
				break;

			case dir_horizontal: {

				float min_y = getY() < sprite.getY() ? getY() : sprite.getY();
				line = new DrawableBean(LevelValentine1.this.context, 0f, 0f, sprite.getOrder());
				line.setImage(lineVer.getImage());
				line.setX(getX());
				line.setY(min_y);
			}

				break;
			case dir_left: {
				float left_x = getX() < sprite.getX() ? getX() : sprite.getX();
				float top_y = getY() < sprite.getY() ? getY() : sprite.getY();
				line = new DrawableBean(LevelValentine1.this.context, 0, 0, sprite.getOrder());
				line.setImage(lineLeft.getImage());
				line.setX(left_x);
				line.setY(top_y);

			}

				break;

			case dir_right: {

				float right_x = getX() < sprite.getX() ? getX() : sprite.getX();
				float min_y = getY() < sprite.getY() ? getY() : sprite.getY();
				line = new DrawableBean(LevelValentine1.this.context, 0f, 0f, sprite.getOrder());

				line.setImage(lineRight.getImage());
				line.setX(right_x);
				line.setY(min_y);
			}

				break;

			default:
				break;
			}

			return line;
		}

		/**
		 * Straight-line distance between the dots' positions. For example, positions 111.7 apart
		 * pass the 123.75 limit at zoomRate 1, while positions 160 apart fail.
		 */
		public boolean isCanConn(Sprite sprite) {
			float distance = (float) Math.sqrt(Math.pow(
					(getX() - sprite.getX()), 2)
					+ Math.pow((getY() - sprite.getY()), 2));
			return distance <= range ? true : false;
		}

		/**
		 * A dot passes only with exactly two links, and these must be to its ring neighbours: dot
		 * 4 needs 3 and 5, dot 1 passes with 2 and 8, and dot 8 needs 1 and 7.
		 */
		public boolean isCorrectConn() {
			boolean boo = false;
			if (connNum.size() != 2) {
				boo = false;
			} else {
				if (num == 1
						&& connNum.contains(sprites.get(2).getNum())
						&& connNum.contains(sprites.get(8).getNum())) {
					boo = true;
				} else if (num == 8) {
					if (connNum.contains(sprites.get(1).getNum())
							&& connNum.contains(sprites.get(7).getNum())) {
						boo = true;
					}
				}

				else {

					if (connNum.contains(sprites.get(num + 1).getNum())
							&& connNum.contains(sprites.get(num - 1).getNum())) {

						boo = true;
					}
				}
			}

			return boo;
		}

	}

	/**
	 * Frees the shared line images; lines built afterwards would have no image to draw.
	 */
	public void recycleLine() {
		lineHor.recycle();
		lineVer.recycle();
		lineLeft.recycle();
		lineRight.recycle();
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	}
}
