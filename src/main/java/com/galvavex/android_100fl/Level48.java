/*
 * Runs a door puzzle in two stages. First, each tap with the knife tool selected cuts one of eight
 * leaves. Once the last leaf is gone, the three buttons add coloured lights to their own column,
 * and each column wraps back to empty after eight. When a finger lifts while the columns hold
 * exactly five, five and four lights, the next arrow appears and openDoorRunnable starts sliding
 * the door, buttons and lights to the left on a timer. When the slide ends, isVictory is set and a
 * tap on the arrow finishes the level.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * 48关
 */
public class Level48 extends LevelView {

	/**
	 * Vertical gap between stacked lights: a new light goes at lights_y - HEIGHT_STEP * count, so
	 * the first sits at y 474, the fourth (count 3) at 414 and the eighth (count 7) at 334.
	 */
	private static final float HEIGHT_STEP = 20;

	private static final float lights_y = 474;
	// x
	private static final float[] lights_x = new float[] { 207, 307, 407 };

	private static final String buttonSound = "num";
	private static final String knifeSound = "e_strike";

	/**
	 * Kept out of items so that drawButtonsAndLights can paint them only inside the door's clip
	 * rectangle, letting them vanish as the door slides away.
	 */
	private DrawableBean whiteButton, yellowButton, magentaButton;
	private static final String cover = "cover";
	private static final String arrow_next = "arrow_next";

	private static final String screenBackground = "screenBackground"; // 背景

	/**
	 * One list per colour; the list size is the number of lights shown in that column, and each
	 * element carries its own slid x position.
	 */
	private ArrayList<DrawableBean> whites, yellows, magentas;
	private static final int WHITE = 0, YELLOW = 1, MAGENTA = 2;
	/**
	 * Exact counts check() requires; any other count, including more, does not open the door.
	 */
	private static final int WHITE_PAR = 5, YELLOW_PAR = 5, MAGENTA_PAR = 4;
	private boolean isVictory;
	private Paint paint;
	/**
	 * A column holds at most eight lights; pressing its button at eight clears it, so counts cycle
	 * 0,1,...,8,0.
	 */
	private static final int MAX_LIGHTS = 8;

	/**
	 * Stays false until every leaf is cut; until then, taps go to leaf cutting instead of the
	 * buttons.
	 */
	private boolean canTouchButton;

	private Handler handler = new Handler();
	/**
	 * Pixels the door has slid so far, advanced by Global.DOORMOVESTEP per tick.
	 */
	int moveWidth = 0;
	private int doorWidth;

	private static final int MAX_LEAVES = 8;
	// x
	private static final float[] leaves_x = new float[] { 263, 162, 92, 367, 399, 8, 376, 176 };
	// y
	private static final float[] leaves_y = new float[] { 204, 314, 175, 133, 274, 324, 372, 357 };
	// id
	private static final int leaves_ids[] = new int[] { R.drawable.level048_leaves_1_hd,
			R.drawable.level048_leaves_2_hd, R.drawable.level048_leaves_3_hd,
			R.drawable.level048_leaves_4_hd, R.drawable.level048_leaves_5_hd,
			R.drawable.level048_leaves_6_hd, R.drawable.level048_leaves_7_hd,
			R.drawable.level048_leaves_8_hd, };

	private DrawableBean[] leaves;
	/**
	 * Leaves still uncut; it reaches zero only after all eight slots in leaves are nulled.
	 */
	private int currentLeavesNum;

	Runnable openDoorRunnable = new Runnable() {

		@Override
		public void run() {

			// The slide continues while moveWidth <= doorWidth, so the last move can carry the
			// door up to one step past doorWidth; the next tick takes the else branch, sets
			// isVictory and does not repost, which ends the loop.
			if (items != null && moveWidth <= doorWidth) {

				for (DrawableBean ib : whites) {
					ib.setX(ib.getX() - Global.DOORMOVESTEP);
				}
				for (DrawableBean ib : yellows) {
					ib.setX(ib.getX() - Global.DOORMOVESTEP);
				}
				for (DrawableBean ib : magentas) {
					ib.setX(ib.getX() - Global.DOORMOVESTEP);
				}
				whiteButton.setX(whiteButton.getX() - Global.DOORMOVESTEP);
				yellowButton.setX(yellowButton.getX() - Global.DOORMOVESTEP);
				magentaButton.setX(magentaButton.getX() - Global.DOORMOVESTEP);
				
				items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);

				moveWidth += Global.DOORMOVESTEP;
			} else {
				isVictory = true;
			}
			postInvalidate();
		}
	};

	public Level48(Main context) {
		super(context);

		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level048_bg_hd, 0));

		DrawableBean doorLeft = new DrawableBean(context, 125, 215,
				R.drawable.level048_door_hd, 2);
		items.put("door_left", doorLeft);
		// Captured once from the door's starting position and never updated, so the clip used for
		// buttons and lights stays fixed while the door moves out of it.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + (int) doorLeft.getImage().getHeight();

		// Ten pixels beyond the door image width, so the door and its buttons leave the clip area
		// completely before the slide stops.
		doorWidth = doorLeft.getImage().getWidth() + 10;

		items.put(cover, new DrawableBean(context, 0, 0, R.drawable.level048_front_hd, 5));

		whiteButton = new DrawableBean(context, 205, 495, R.drawable.level048_button_1_hd, 3);
		yellowButton = new DrawableBean(context, 305, 495, R.drawable.level048_button_2_hd, 3);
		magentaButton = new DrawableBean(context, 405, 495, R.drawable.level048_button_3_hd, 3);

		leaves = new DrawableBean[MAX_LEAVES];
		for (int i = 0; i < MAX_LEAVES; i++) {
			leaves[i] = new DrawableBean(context, leaves_x[i], leaves_y[i], leaves_ids[i], 6);
		}

		whites = new ArrayList<DrawableBean>();
		yellows = new ArrayList<DrawableBean>();
		magentas = new ArrayList<DrawableBean>();

		// Rebuilt through Utils.mapSort after insertion, as is also done when the arrow is added.
		items = Utils.mapSort(items);

		isVictory = false;

		paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setAntiAlias(true);

		currentLeavesNum = MAX_LEAVES;
		canTouchButton = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!context.isLock) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}

				if (canTouchButton) {
					if (!isVictory && Utils.isContainPoint(whiteButton, event.getX(), event.getY())) {
						context.playSound(buttonSound);

						int size = whites.size();
						// A full column resets instead of growing, so a ninth press shows zero
						// lights, not nine.
						if (size == MAX_LIGHTS) {
							whites.clear();
						} else {
							DrawableBean w = new DrawableBean(context, lights_x[0], lights_y - HEIGHT_STEP
									* size, R.drawable.level048_light_1_hd, 3);
							whites.add(w);
						}
					}

					if (!isVictory && Utils.isContainPoint(yellowButton, event.getX(), event.getY())) {
						context.playSound(buttonSound);

						int size = yellows.size();
						if (size == MAX_LIGHTS) {
							yellows.clear();
						} else {
							DrawableBean y = new DrawableBean(context, lights_x[1], lights_y - HEIGHT_STEP
									* size, R.drawable.level048_light_2_hd, 3);
							yellows.add(y);
						}
					}

					if (!isVictory && Utils.isContainPoint(magentaButton, event.getX(), event.getY())) {
						context.playSound(buttonSound);
						int size = magentas.size();
						if (size == MAX_LIGHTS) {
							magentas.clear();
						} else {
							DrawableBean m = new DrawableBean(context, lights_x[2], lights_y - HEIGHT_STEP
									* size, R.drawable.level048_light_3_hd, 3);
							magentas.add(m);
						}
					}

				} else {

					// Leaves can only be cut while the knife tool is the selected property; other
					// taps do nothing at this stage.
					String property = getProperty();
					if (property != null && property.equals("level045_knife_toolbar_hd")) {

						// 砍树叶
						for (int i = 0; i < MAX_LEAVES; i++) {
							if (leaves[i] != null && Utils.isContainPoint(leaves[i], event.getX(), event.getY())) {
								context.playSound(knifeSound);
								currentLeavesNum--;
								leaves[i] = null;
								// Only one leaf is cut per tap, even where leaves overlap the
								// touch point.
								break;
							}
						}

					}
					// Checked on the same tap that cuts the last leaf, so the buttons respond from
					// the very next tap.
					if (currentLeavesNum == 0) {
						canTouchButton = true;
					}

				}
				break;
			case MotionEvent.ACTION_UP:
				// The null test on arrow_next makes this run once: later finger-lifts that still
				// match the counts neither add a second arrow nor start another slide.
				if (check() && items.get(arrow_next) == null) {
					items.put(
							arrow_next,
							new DrawableBean(context, 283, 345,
									R.drawable.level001_button_next_hd, 1));
					items = Utils.mapSort(items);

					handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
				}
				break;
			}
		}

		// reDraw
		invalidate();

		return true;
	}

	@Override
	void start() {
		context.showPropertys("level037_obstacle3_hd");
		context.showPropertys("level045_knife_toolbar_hd");
		context.loadSound(buttonSound);
		context.loadSound(knifeSound);
	}

	@Override
	void destroy() {
		context.removeSound(buttonSound);
		context.removeSound(knifeSound);
	}

	/**
	 * Evaluated on every ACTION_UP, so the door opens as soon as a press brings all three counts
	 * to target.
	 */
	private boolean check() {
		return whites.size() == WHITE_PAR && yellows.size() == YELLOW_PAR
				&& magentas.size() == MAGENTA_PAR;
	}

	private void drawButtonsAndLights(Canvas canvas) {

		// Everything drawn until restoreToCount is clipped to the door's starting rectangle, so
		// buttons and lights that slide left of it stop showing.
		int sc1 = canvas.saveLayer(doorRect_left.left, doorRect_left.top, doorRect_left.right,
				doorRect_left.bottom, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

		canvas.drawBitmap(whiteButton.getImage(), whiteButton.getX(), whiteButton.getY(), paint);
		canvas.drawBitmap(yellowButton.getImage(), yellowButton.getX(), yellowButton.getY(), paint);
		canvas.drawBitmap(magentaButton.getImage(), magentaButton.getX(), magentaButton.getY(), paint);

		for (DrawableBean ib : whites) {
			canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
		}
		for (DrawableBean ib : yellows) {
			canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
		}
		for (DrawableBean ib : magentas) {
			canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
		}

		paint.setXfermode(null);
		canvas.restoreToCount(sc1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawButtonsAndLights(canvas);

		// Leaves are drawn after the buttons and lights, so uncut leaves cover them.
		for (DrawableBean ib : leaves) {
			if (ib != null) {
				canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), null);
			}
		}
	}
}
