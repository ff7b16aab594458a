/*
 * Runs a tile puzzle where twenty wall tiles in a 5×4 grid each toggle between two images when
 * tapped. The level is solved when exactly the tiles at the positions in tagRects are on and all
 * others are off. onTouchEvent sends presses to doClick, which toggles the first tile hit and then
 * checks the whole grid. On a match, runnable slides the door and the nine middle tiles that sit
 * on it to the left. onDraw clips them to the door's starting rectangle so they vanish as they
 * leave it. When the slide ends, isVictory is set and a release on the arrow finishes the level.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

//34、Operation panel
public class Level34 extends LevelView {

	private boolean isVictory = false;
	/**
	 * True from the moment the grid is solved; it blocks further tile taps and makes onDraw clip
	 * the door tiles.
	 */
	private boolean isMoving = false;
	private static final String arrow_next = "arrow_next";
	private static final String bg = "bg";
	private static final String door = "door";

	public Level34(Main _context) {
		super(_context);

		paint.setAntiAlias(true);
		this.items.put(arrow_next, new DrawableBean(_context, 283, 345, R.drawable.level001_button_next_hd, 9));
		this.items.put(bg, new DrawableBean(_context, 0, 0, R.drawable.level034_bg_hd, 0));

		//门
		DrawableBean vb = new DrawableBean(_context, 124, 217, R.drawable.level034_door_hd, 10);
		this.items.put(door, vb);

		this.items = Utils.mapSort(items);

		// Both lists must exist before initWall fills them.
		wallRects = new ArrayList<WallRect>();
		wallDoorRects = new LinkedList<WallRect>();
		initWall();

		//doorRect
		this.doorRect = new Rect();
		// One pixel left of the door image; the slide stops only once the door's right edge passes
		// this value.
		this.doorRect.left = (int) vb.getX()-1;
		this.doorRect.top = (int) vb.getY();
		this.doorRect.right = (int) vb.getX() + vb.getImage().getWidth();
		this.doorRect.bottom = (int) vb.getY() + vb.getImage().getHeight();
	}

	/**
	 * All twenty tiles in row-major order, five per row and four rows; tagRects refers to indices
	 * in this list.
	 */
	private List<WallRect> wallRects;
	/**
	 * The three middle tiles of rows two to four, which move with the door; the same objects also
	 * appear in wallRects.
	 */
	private List<WallRect> wallDoorRects;
	private Rect doorRect;
	private void initWall()
	{
		// The last argument is the name stem used for both images, e.g. "level034_1" gives
		// "level034_1_0_hd" when off and "level034_1_1_hd" when on. Image numbers do not follow
		// list position.
		WallRect wallRect = new WallRect(new DrawableBean(context, 5, 104, R.drawable.level034_1_0_hd, 20), false, "level034_1");
		wallRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 132, 104, R.drawable.level034_2_0_hd, 20), false, "level034_2");
		wallRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 255, 104, R.drawable.level034_3_0_hd, 20), false, "level034_3");
		wallRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 383, 104, R.drawable.level034_4_0_hd, 20), false, "level034_4");
		wallRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 515, 104, R.drawable.level034_5_0_hd, 20), false, "level034_5");
		wallRects.add(wallRect);

		wallRect = new WallRect(new DrawableBean(context, 5, 220, R.drawable.level034_6_0_hd, 20), false, "level034_6");
		wallRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 131, 220, R.drawable.level034_12_0_hd, 20), false, "level034_12");
		wallRects.add(wallRect);
		wallDoorRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 255, 220, R.drawable.level034_13_0_hd, 20), false, "level034_13");
		wallRects.add(wallRect);
		wallDoorRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 384, 220, R.drawable.level034_14_0_hd, 20), false, "level034_14");
		wallRects.add(wallRect);
		wallDoorRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 513, 220, R.drawable.level034_7_0_hd, 20), false, "level034_7");
		wallRects.add(wallRect);

		wallRect = new WallRect(new DrawableBean(context, 5, 337, R.drawable.level034_8_0_hd, 20), false, "level034_8");
		wallRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 131, 337, R.drawable.level034_15_0_hd, 20), false, "level034_15");
		wallRects.add(wallRect);
		wallDoorRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 255, 337, R.drawable.level034_16_0_hd, 20), false, "level034_16");
		wallRects.add(wallRect);
		wallDoorRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 384, 337, R.drawable.level034_17_0_hd, 20), false, "level034_17");
		wallRects.add(wallRect);
		wallDoorRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 513, 337, R.drawable.level034_9_0_hd, 20), false, "level034_9");
		wallRects.add(wallRect);

		wallRect = new WallRect(new DrawableBean(context, 5, 459, R.drawable.level034_10_0_hd, 20), false, "level034_10");
		wallRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 131, 459, R.drawable.level034_18_0_hd, 20), false, "level034_18");
		wallRects.add(wallRect);
		wallDoorRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 255, 459, R.drawable.level034_19_0_hd, 20), false, "level034_19");
		wallRects.add(wallRect);
		wallDoorRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 384, 459, R.drawable.level034_20_0_hd, 20), false, "level034_20");
		wallRects.add(wallRect);
		wallDoorRects.add(wallRect);
		wallRect = new WallRect(new DrawableBean(context, 513, 459, R.drawable.level034_11_0_hd, 20), false, "level034_11");
		wallRects.add(wallRect);
	}
	/**
	 * These are positions in wallRects, not numbers in image names: index 7 is the tile
	 * "level034_13" and index 19 is "level034_11".
	 */
	private List<Integer> tagRects = Arrays.asList(new Integer[]{3,7,8,11,12,16,17,18,19});
	int selectindex;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Taps are ignored once the door starts moving or the level is solved.
				if (!isVictory&&!isMoving)
				{
					doClick(event);
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isVictory&&Utils.isContainPoint(this.items.get(arrow_next),
						event.getX(), event.getY())) {
					context.playSound("victory");
					victory();
				}
			}

			invalidate();
		}

		return true;
	}

	/**
	 * Toggles at most one tile, the first in list order that contains the point, then checks all
	 * twenty positions. The result is true only if every tile in tagRects is on and every other
	 * tile is off. A tap outside all tiles still runs the check but cannot change its outcome.
	 */
	private void doClick(MotionEvent event)
	{
		for (WallRect wallRect : wallRects) {
			if (Utils.isContainPoint(wallRect.imageBean, event.getX(), event.getY())) {
				wallRect.onClick();
				break;
			}
		}

		// This local flag shadows the field; the field is set only when the slide ends.
		boolean isVictory = false;
		// The bound of 20 matches the twenty tiles added by initWall.
		for (int i = 0; i < 20; i++) {
			if ((tagRects.contains(i) && wallRects.get(i).isSelected)||(!tagRects.contains(i)&&!wallRects.get(i).isSelected)) {
				isVictory = true;
			}else{
				isVictory = false;
				break;
			}
		}

		// isMoving blocks further taps during the 100 ms before the first slide tick.
		if (isVictory) {
			handler.postDelayed(runnable, 100L);
			isMoving = true;
		}
	}

	// 动画
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Each tick moves the door and the nine door tiles left by DOORMOVESTEP together, so they stay
	 * aligned. It reschedules itself while the door's right edge is at or right of doorRect.left.
	 * Because doorRect starts one pixel left of the door, the door travels more than its full
	 * width before isVictory is set.
	 */
	Runnable runnable = new Runnable() {

		public void run() {
			isMoving = true;
			if (items != null) {
				float x = items.get(door).getX();
				if (x+items.get(door).getImage().getWidth()>=doorRect.left) {
					items.get(door).setX(
							items.get(door).getX() - Global.DOORMOVESTEP);
					for (WallRect wall : wallDoorRects) {
						wall.imageBean.setX(wall.imageBean.getX() - Global.DOORMOVESTEP);
					}
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};
	private Paint paint = new Paint();

	@Override
	protected void onDraw(Canvas canvas) {
		// Map entries are drawn first and the tiles after, so the tiles always appear over the
		// background and the door.
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					// Clipping to the door's starting rectangle hides the part of the sliding door
					// that has left the opening.
					if (entry.getKey().equalsIgnoreCase(door)&&doorRect!=null) {
						// 剪切指定的区域
						canvas.save();
						canvas.clipRect(doorRect);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						canvas.restore();
					}else {
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
								paint);
					}

				}
			}
		}
		for (int i = 0; i < wallRects.size(); i++) {
			// Door tiles are clipped only while moving; before that they draw in full.
			if (isMoving&&wallDoorRects.contains(wallRects.get(i))) {
				canvas.save();
				canvas.clipRect(doorRect);
				canvas.drawBitmap(wallRects.get(i).imageBean.getImage(), wallRects.get(i).imageBean.getX(), wallRects.get(i).imageBean.getY(), paint);
				canvas.restore();
			}else{
				canvas.drawBitmap(wallRects.get(i).imageBean.getImage(), wallRects.get(i).imageBean.getX(), wallRects.get(i).imageBean.getY(), paint);
			}
		}
	}

	@Override
	void start() {
		context.showPropertys("level013_toolbar_hammer_hd");
	}

	@Override
	void destroy() {

	}

	private class WallRect
	{
		DrawableBean imageBean;
		boolean isSelected;
		String imageName;
		public WallRect(DrawableBean imageBean, boolean isSelected, String imageName) {
			super();
			this.imageBean = imageBean;
			this.isSelected = isSelected;
			this.imageName = imageName;
		}

		/**
		 * Flips the state and swaps to the matching image by name; for example, stem "level034_12"
		 * becomes "level034_12_1_hd" when turned on.
		 */
		public void onClick()
		{
			isSelected = !isSelected;
			if (isSelected) {
				imageBean.setImage(imageName+"_1_hd");
			}else {
				imageBean.setImage(imageName+"_0_hd");
			}
		}
	}
}
