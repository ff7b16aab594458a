/*
 * Runs a lock puzzle level in which tapping one of three handles spins it through one full turn,
 * and the door slides open once all three handles point near 270 degrees at the same moment. A tap
 * on a handle's touch rectangle posts that handle's rotate runnable on the shared Handler, and
 * runnableCheck, started by start(), watches the three angles and sets the matching lights. When
 * all three match, isMoving freezes the spins and the door-slide runnable carries the door, the
 * tagged beans and the handle pivots left. Once the slide ends, a release on the next arrow
 * finishes the level.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Level38 extends LevelView {

	private Paint paint;

	private static final String soundName = "level_38";

	private static final String bg = "bg";

	private static final String arrow_next = "arrow_next";

	private static final String door = "door";

	private static final String handle1 = "handle1";

	private static final String handle2 = "handle2";

	private static final String handle3 = "handle3";

	private static Matrix matrix1;
	private static Matrix matrix2;
	private static Matrix matrix3;

	/**
	 * Each handle's resting angle; a spin always ends by resetting to this value, so a handle only
	 * lines up while it is still turning.
	 */
	private float angle1 = 0;
	private float angle2 = 180;
	private float angle3 = 90;

	private boolean isVictory = false;

	private boolean isMoving = false;

	/**
	 * Set while each handle's spin is running so that a second tap cannot post a duplicate
	 * runnable that would double its speed; isRuning keeps runnableCheck polling.
	 */
	private boolean isRuning1 = false;
	private boolean isRuning2 = false;
	private boolean isRuning3 = false;
	private boolean isRuning = true;

	/**
	 * At 6 degrees per 25 ms step, a full turn takes 60 steps, about 1.5 s.
	 */
	private float rotateAngle = 6;

	private List<DrawableBean> tag;
	private List<DrawableBean> handles;

	private DrawableBean light_off;
	private DrawableBean light_on;

	private Rect touchRect1;
	private Rect touchRect2;
	private Rect touchRect3;
	private Rect doorRect;

	private class Coord {
		float x;
		float y;

		public Coord(float x, float y) {
			super();
			this.x = x;
			this.y = y;
		}
	}

	/**
	 * Top-left point of each handle bitmap at rest; rotateCoord holds each handle's pivot. The
	 * door slide shifts both so the handles travel with the door.
	 */
	private Coord handleCoord[] = {
			new Coord(172.5f * Global.zoomRate, 247.5f * Global.zoomRate),
			new Coord(300.0f * Global.zoomRate, 348.0f * Global.zoomRate),
			new Coord(320.25f * Global.zoomRate, 228.75f * Global.zoomRate) };

	private Coord rotateCoord[] = {
			new Coord(186.75f * Global.zoomRate, 261.75f * Global.zoomRate),
			new Coord(311.25f * Global.zoomRate, 360.0f * Global.zoomRate),
			new Coord(327.0f * Global.zoomRate, 238.5f * Global.zoomRate) };

	int moveWidth = 0;

	Handler handler = new Handler();

	/**
	 * Slides the door left by DOORMOVESTEP every THREADSLEEPTIME until its right edge passes
	 * doorRect.left, the door's starting left edge, so it moves its full width before isVictory is
	 * set.
	 */
	Runnable runnable = new Runnable() {

		public void run() {

			isMoving = true;

			if (items != null) {

				float doorX = items.get("door").getX();

				if (doorX + items.get("door").getImage().getWidth() >= doorRect.left) {
					items.get("door").setX(
							items.get("door").getX() - Global.DOORMOVESTEP);

					// tag holds the range and handle beans, but the handles are drawn from
					// handleCoord and rotateCoord, so those arrays are shifted as well.
					for (DrawableBean bean : tag) {
						bean.setX(bean.getX() - Global.DOORMOVESTEP);
					}

					for (int i = 0; i < 3; i++) {
						handleCoord[i].x -= Global.DOORMOVESTEP;
						rotateCoord[i].x -= Global.DOORMOVESTEP;
					}
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
				}

				postInvalidate();
			}
		}
	};

	// Polls the handle angles; all three near 270 degrees opens the door
	Runnable runnableCheck = new Runnable() {

		public void run() {
			if (items != null) {
				// Angles are never wrapped, so each handle is in range for only three steps of one
				// spin (264, 270, 276). Handle 2 gets there after 84 to 96 degrees of turning and
				// handle 3 after 174 to 186, so the taps must be timed for all three windows to
				// overlap.
				if (angle1 >= 264 && angle1 <= 276 && angle2 >= 264
						&& angle2 <= 276 && angle3 >= 264 && angle3 <= 276) {
					isMoving = true;
					// Clearing isRuning ends this polling loop, so the slide is posted only once.
					isRuning = false;

					items.get("light1").setImage(light_on.getImage());
					items.get("light2").setImage(light_on.getImage());
					items.get("light3").setImage(light_on.getImage());

					handler.postDelayed(runnable, 50);
				} else {
					items.get("light1").setImage((angle1 >= 264 && angle1 <= 276 ? light_on : light_off).getImage());
					items.get("light2").setImage((angle2 >= 264 && angle2 <= 276 ? light_on : light_off).getImage());
					items.get("light3").setImage((angle3 >= 264 && angle3 <= 276 ? light_on : light_off).getImage());
				}

				postInvalidate();
				if (isRuning) {
					handler.postDelayed(this, 20);
				}
			}
		}
	};

	Runnable runnableRotate1 = new Runnable() {
		// Counts down the degrees left in the current spin. When it reaches 0 the angle has gained
		// 360, and the next run resets it to the start value.
		float remainAngle = 360;

		public void run() {

			// Once the door starts moving, the spin stops and does not repost, which leaves the
			// handle at its current angle.
			if (items != null && !isMoving) {
				if (remainAngle > 0) {

					remainAngle -= rotateAngle;

					angle1 += rotateAngle;
					handler.postDelayed(this, 25);
				} else {
					angle1 = 0;
					remainAngle = 360;
					isRuning1 = false;

				}
				postInvalidate();
			}

		}
	};

	Runnable runnableRotate2 = new Runnable() {
		float remainAngle = 360;

		public void run() {

			if (!isMoving) {
				if (remainAngle > 0) {
					remainAngle -= rotateAngle;
					angle2 += rotateAngle;
					handler.postDelayed(this, 25);
				} else {
					angle2 = 180;
					remainAngle = 360;
					isRuning2 = false;
				}
				postInvalidate();
			}
		}
	};

	Runnable runnableRotate3 = new Runnable() {
		float remainAngle = 360;

		public void run() {

			if (!isMoving) {
				if (remainAngle > 0) {
					remainAngle -= rotateAngle;
					angle3 += rotateAngle;
					handler.postDelayed(this, 25);
				} else {
					angle3 = 90;
					remainAngle = 360;
					isRuning3 = false;
				}
				postInvalidate();
			}
		}
	};

	public Level38(Main context) {
		super(context);
		context.loadSound(soundName);

		paint = new Paint();
		paint.setAntiAlias(true);

		tag = new LinkedList<DrawableBean>();
		handles = new LinkedList<DrawableBean>();

		// onDraw paints these beans in the map's iteration order, which the mapSort call below
		// replaces.
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 11));
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level038_bg_hd,
				35));
		items.put("door2", new DrawableBean(context, 124.0f, 218.0f,
				R.drawable.level001_bg1_hd, 10));

		items.put("light1", new DrawableBean(context, 235, 162,
				R.drawable.level038_light_0_hd, 40));
		items.put("light2", new DrawableBean(context, 293, 162,
				R.drawable.level038_light_0_hd, 40));
		items.put("light3", new DrawableBean(context, 351, 162,
				R.drawable.level038_light_0_hd, 40));

		DrawableBean temp = new DrawableBean(context, 220, 237,
				R.drawable.level038_range1_hd, 20);
		items.put("range1", temp);
		tag.add(temp);

		temp = new DrawableBean(context, 401, 399,
				R.drawable.level038_range2_hd, 20);
		items.put("range2", temp);
		tag.add(temp);

		temp = new DrawableBean(context, 423, 260,
				R.drawable.level038_range3_hd, 20);
		items.put("range3", temp);
		tag.add(temp);

		temp = new DrawableBean(context, 232, 334, R.drawable.level038_hand1_hd,
				30);
		items.put(handle1, temp);
		tag.add(temp);

		temp = new DrawableBean(context, 341, 463, R.drawable.level038_hand2_hd,
				30);
		items.put(handle2, temp);
		tag.add(temp);

		temp = new DrawableBean(context, 427, 309, R.drawable.level038_hand3_hd,
				30);
		items.put(handle3, temp);
		tag.add(temp);

		// These two beans are only sources of the lit and unlit light images and are never added
		// to items.
		light_off = new DrawableBean(context, 0, 0,
				R.drawable.level038_light_0_hd, 10);
		light_on = new DrawableBean(context, 0, 0,
				R.drawable.level038_light_1_hd, 10);

		DrawableBean item = new DrawableBean(context, 124.0f, 218.0f,
				R.drawable.level038_door_hd, 11);
		items.put(door, item);

		items = Utils.mapSort(items);

		matrix1 = new Matrix();
		matrix2 = new Matrix();
		matrix3 = new Matrix();

		// The touch areas are scaled by zoomRate, like handleCoord and rotateCoord.
		touchRect1 = new Rect((int) (132.0 * Global.zoomRate),
				(int) (211.5 * Global.zoomRate),
				(int) (259.5 * Global.zoomRate),
				(int) (316.5 * Global.zoomRate));

		touchRect2 = new Rect((int) (266.25 * Global.zoomRate),
				(int) (315.75 * Global.zoomRate),
				(int) (365.25 * Global.zoomRate),
				(int) (399.75 * Global.zoomRate));

		touchRect3 = new Rect((int) (291.75 * Global.zoomRate),
				(int) (205.5 * Global.zoomRate),
				(int) (366.75 * Global.zoomRate),
				(int) (280.5 * Global.zoomRate));

		// Snapshot of the door's starting bounds; only left is read, as the stopping line for the
		// slide.
		doorRect = new Rect();
		doorRect.left = (int) item.getX();
		doorRect.top = (int) item.getY();
		doorRect.right = (int) item.getX() + item.getImage().getWidth();
		doorRect.bottom = (int) item.getY() + item.getImage().getHeight();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Input is ignored while context.isLock is set. true is always returned, so the view also
		// receives the later events of each gesture.
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Handles can be started only before the door begins to move.
				if (!isVictory && !isMoving) {
					onClick(event);
				}

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				// The level completes on release, not press, and only when the release lands on
				// the next arrow after the slide has ended.
				if (isVictory) {
					DrawableBean item = items.get(arrow_next);
					if (Utils.isContainPoint(item, event.getX(), event.getY())) {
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
	 * The else-if chain starts at most one handle per tap, taking the first matching rectangle in
	 * the order 1, 2, 3, and skipping any handle that is already spinning.
	 */
	public void onClick(MotionEvent event) {
		if (!isRuning1 && touchRect1.contains((int) event.getX(), (int) event.getY())) {
			context.playSound(soundName);
			isRuning1 = true;
			handler.post(runnableRotate1);
		} else if (!isRuning2 && touchRect2.contains((int) event.getX(), (int) event.getY())) {
			context.playSound(soundName);
			isRuning2 = true;
			handler.post(runnableRotate2);
		} else if (!isRuning3 && touchRect3.contains((int) event.getX(), (int) event.getY())) {
			context.playSound(soundName);
			isRuning3 = true;
			handler.post(runnableRotate3);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Flag value 3 combines ANTI_ALIAS_FLAG and FILTER_BITMAP_FLAG, so every bitmap is
		// smoothed when drawn rotated.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));

		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();

				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (key.equalsIgnoreCase(handle1)) {
						// While the door moves, the canvas is moved to the shifted pivot and
						// rotated there, with the bitmap drawn at a fixed offset so the pivot sits
						// inside it.
						if (isMoving) {
							canvas.save();
							canvas.translate(rotateCoord[0].x,
									rotateCoord[0].y);
							canvas.rotate(angle1);

							Paint paint = new Paint();
							paint.setAntiAlias(true);
							canvas.drawBitmap(val.getImage(),
									-14 * Global.zoomRate, -13
											* Global.zoomRate, paint);
							canvas.restore();
						} else {
							// At rest the matrix first places the bitmap's top-left at
							// handleCoord, then turns it by the angle about rotateCoord. The order
							// matters, because postRotate applies after the translation.
							matrix1.reset();

							matrix1.postTranslate(handleCoord[0].x,
									handleCoord[0].y);
							matrix1.postRotate(angle1, rotateCoord[0].x,
									rotateCoord[0].y);
							canvas.drawBitmap(val.getImage(), matrix1, paint);
						}

					} else if (key.equalsIgnoreCase(handle2)) {
						if (isMoving) {
							canvas.save();
							canvas.translate(rotateCoord[1].x,
									rotateCoord[1].y);
							canvas.rotate(angle2);

							Paint paint = new Paint();
							paint.setAntiAlias(true);
							canvas.drawBitmap(val.getImage(),
									-12 * Global.zoomRate, -10
											* Global.zoomRate, paint);
							canvas.restore();
						} else {
							matrix2.reset();

							matrix2.postTranslate(handleCoord[1].x,
									handleCoord[1].y);
							matrix2.postRotate(angle2, rotateCoord[1].x,
									rotateCoord[1].y);
							canvas.drawBitmap(val.getImage(), matrix2, paint);
						}
					} else if (key.equalsIgnoreCase(handle3)) {
						if (isMoving) {
							canvas.save();
							canvas.translate(rotateCoord[2].x,
									rotateCoord[2].y);
							canvas.rotate(angle3);

							Paint paint = new Paint();
							paint.setAntiAlias(true);
							canvas.drawBitmap(val.getImage(), -10
									* Global.zoomRate, -8 * Global.zoomRate,
									paint);
							canvas.restore();
						} else {
							matrix3.reset();

							matrix3.postTranslate(handleCoord[2].x,
									handleCoord[2].y);
							matrix3.postRotate(angle3, rotateCoord[2].x,
									rotateCoord[2].y);
							canvas.drawBitmap(val.getImage(), matrix3, paint);
						}
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					}
				}
			}
		}
	}

	@Override
	void start() {
		// Shows two toolbar properties, then starts the angle polling that drives the lights and
		// opens the door.
		context.showPropertys("level013_toolbar_hammer_hd");
		context.showPropertys("level037_obstacle3_hd");

		handler.post(runnableCheck);
	}

	@Override
	void destroy() {
		context.removeSound(soundName);
		// Stops runnableCheck from reposting itself.
		isRuning = false;
	}
}
