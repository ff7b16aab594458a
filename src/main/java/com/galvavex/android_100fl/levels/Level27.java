/*
 * Runs a level in which the player uses the hammer property on the crack, collects the rocker,
 * fits it to the doors and winds it five full turns to slide the doors apart. onTouchEvent moves
 * through a chain of flags (isBroken, getPro, stepup, ready2Rotate, rotateOK), and each flag gates
 * the next stage, so the stages only happen in that order. The crack responds only after the
 * fridge has been dragged clear of brokenRect. The angle field is shared: the winding logic writes
 * it and onDraw uses it to rotate rocker2. The fifth turn calls openTheDoor, whose runnable
 * animates the doors and then sets isVictory so the next arrow can end the level.
 */
package com.galvavex.android_100fl.levels;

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

import java.util.Iterator;
import java.util.Map;

public class Level27 extends LevelView {
	/**
	 * x is the touch-down X of a fridge drag; it is not updated during moves, so the drag offset
	 * keeps growing from this point.
	 */
	float startX, startY, x;
	public static final String sound = "concrete_cracking_level_13_27";
	public static final String fridge = "fridge";
	public static final String crack = "crack";
	public static final String rocker = "rocker";
	public static final String bg = "bg";
	public static final String rocker_pro = "level027_toolbar_rocker_hd";
	public static final String arrow_next = "arrow_next";
	public static final String rocker2 = "rocker2";
	public static final String light = "light";
	private boolean isDrag = false, isVictory = false;
	/**
	 * Last rocker angle in degrees, measured by Utils.getDegree around the pivot used in
	 * onTouchEvent.
	 */
	float angle = 0.0f;
	/**
	 * Completed turns, 0 to 5; it also picks which light to switch on, so lights light1 to light5
	 * must exist.
	 */
	int step = 0;
	/**
	 * rect1 to rect4 record which quarter-turns of the current lap have been passed in order;
	 * rotateOK blocks further winding after the fifth turn.
	 */
	boolean isBroken = false, getPro = false, stepup = false,
			ready2Rotate = false, rect1 = false, rect2 = false, rect3 = false,
			rect4 = false, rotateOK = false;
	/**
	 * Distance each door has slid so far; the runnable stops once this passes doorWidth.
	 */
	int moveWidth = 0;

	Handler handler = new Handler();
	/**
	 * Each run moves both doors DOORMOVESTEP apart and reposts itself after THREADSLEEPTIME. For
	 * example, with doorWidth 110 and a step of 10, doors move on moveWidth 0, 10, …, 110 (12
	 * runs), and the 13th run sets isVictory.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(
							items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(
							items.get("door_right").getX()
									+ Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
				postInvalidate();
			}

		}
	};
	private Rect doorRect, brokenRect;
	private Paint paint = new Paint();
	private int doorWidth;
	Matrix matrix = new Matrix();

	public Level27(Main context) {
		super(context);
		paint.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		items.put(bg,
				new DrawableBean(context, 0, 0, R.drawable.level027_bg_hd, 0));
		items.put(crack, new DrawableBean(context, 520, 287,
				R.drawable.level027_crack_0_hd, 10));
		items.put(fridge, new DrawableBean(context, 474, 227,
				R.drawable.level027_fridge_hd, 40));
		items.put("light1",
				new DrawableBean(context, 165, 157,
						R.drawable.level027_light_0_hd, 20));
		items.put(
				"light2",
				new DrawableBean(context, 225, 157,
						R.drawable.level027_light_0_hd, 20));
		items.put(
				"light3",
				new DrawableBean(context, 285, 157,
						R.drawable.level027_light_0_hd, 20));
		items.put(
				"light4",
				new DrawableBean(context, 345, 157,
						R.drawable.level027_light_0_hd, 20));
		items.put(
				"light5",
				new DrawableBean(context, 405, 157,
						R.drawable.level027_light_0_hd, 20));

		// The door rectangles come from each image's position and size; onDraw later clips the
		// sliding doors to the span they cover.
		DrawableBean leftDoor = new DrawableBean(context, 129, 218,
				R.drawable.level027_door_left_hd, 10);
		items.put("door_left", leftDoor);
		this.doorRect_left = new Rect();
		doorRect_left.left = (int) leftDoor.getX();
		doorRect_left.top = (int) leftDoor.getY();
		doorRect_left.right = (int) leftDoor.getX()
				+ leftDoor.getImage().getWidth();
		doorRect_left.bottom = (int) leftDoor.getY()
				+ leftDoor.getImage().getHeight();
		DrawableBean rightDoor = new DrawableBean(context, 306, 218,
				R.drawable.level027_door_right_hd, 10);
		items.put("door_right", rightDoor);
		this.doorRect_right = new Rect();
		doorRect_right.left = (int) rightDoor.getX();
		doorRect_right.top = (int) rightDoor.getY();
		doorRect_right.right = (int) rightDoor.getX()
				+ rightDoor.getImage().getWidth();
		doorRect_right.bottom = (int) rightDoor.getY()
				+ rightDoor.getImage().getHeight();
		// The extra 10 makes the doors travel slightly more than one full door width before the
		// animation ends.
		doorWidth = rightDoor.getImage().getWidth() + 10;
		// doorRect, the area where the rocker can be fitted, starts at the left door's left edge
		// and is twice the left door's width wide.
		this.doorRect = new Rect(doorRect_left.left, doorRect_left.top,
				doorRect_left.right + leftDoor.getImage().getWidth(),
				doorRect_left.bottom);
		// onDraw paints in map order, so the map is re-sorted here and after every later put.
		this.items = Utils.mapSort(items);
		context.loadSound(sound);
		// brokenRect is scaled by zoomRate like the other screen coordinates; the fridge must not
		// overlap it for the crack to respond.
		brokenRect = new Rect((int) (390 * Global.zoomRate),
				(int) (266 * Global.zoomRate), (int) (430 * Global.zoomRate),
				(int) (300 * Global.zoomRate));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isVictory) {
					// drag the fridge
					if (Utils.isContainPoint(items.get(fridge), event.getX(),
							event.getY())) {
						x = event.getX();
						isDrag = true;
					}
					// collect rocker
					if (!isBroken && !Utils.isOverlap(items.get(fridge), brokenRect)) {
						if (Utils.isContainPoint(items.get(crack),
								event.getX(), event.getY())) {
							// check if have hammer in properties
							String _pro = getProperty();
							// The null check covers the case where no property is selected.
							if (_pro != null
									&& _pro.equalsIgnoreCase("level013_toolbar_hammer_hd")) {
								context.playSound(sound);
								items.get(crack).setImage(
										R.drawable.level027_crack_1_hd);
								items.put(
										rocker,
										new DrawableBean(context, 547, 365,
												R.drawable.level027_toolbar_rocker_hd,
												30));
								this.items = Utils.mapSort(items);
								isBroken = true;
								invalidate();
							}
						}
					} else if (isBroken && !getPro) {
						if (Utils
								.isContainPoint(items.get(rocker), event.getX(),
										event.getY())) {
							// getPro then stays true, so the rocker cannot be collected twice.
							addProperty(Level27.rocker_pro);
							items.remove(rocker);
							invalidate();
							getPro = true;
						}
					}
					// pre rocker
					if (getPro) {
						String _pro = getProperty();
						// Each qualifying tap inside doorRect puts rocker2 again, replacing the
						// earlier one, until rotateOK is set.
						if (!rotateOK && _pro != null
								&& _pro.equalsIgnoreCase(rocker_pro)) {
							if (doorRect.contains((int) event.getX(),
									(int) event.getY())) {
								items.put(
										rocker2,
										new DrawableBean(context, 314, 378,
												R.drawable.level027_rocker_hd,
												30));
								this.items = Utils.mapSort(items);
								stepup = true;
								invalidate();
							}
						}
					}
					// use rocker2
					if (stepup) {
						// Winding is armed only by a touch-down on rocker2, so the gesture has to
						// start on the rocker itself.
						if (Utils.isContainPoint(items.get(rocker2),
								event.getX(), event.getY())) {
							ready2Rotate = true;
						}
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (isDrag) {

					// The fridge moves by a tenth of the offset from the touch-down point on every
					// move event. For example, with x at 600 and the finger at 500, each event
					// moves it 10 pixels left.
					float tagX = items.get(fridge).getX()
							- (int) ((x - event.getX()) * 0.1);
					// Only a left limit is enforced, at 355 scaled by zoomRate.
					if (tagX < 355 * Global.zoomRate) {
						tagX = 355 * Global.zoomRate;
					}
					items.get(fridge).setX(tagX);

				}
				if (!rotateOK && ready2Rotate) {
					if (step < 6) {
						float tempangle = Utils.getDegree(236 * Global.zoomRate,
								284 * Global.zoomRate, event.getX(),
								event.getY());
						// Turning backwards wipes all progress. Angles at or below 10 are excluded
						// so that passing from near 360 to near 0 at the end of a lap does not
						// count as going backwards.
						if (tempangle < angle && tempangle > 10) {
							step = 0;
							items.get("light1").setImage(
									R.drawable.level027_light_0_hd);
							items.get("light2").setImage(
									R.drawable.level027_light_0_hd);
							items.get("light3").setImage(
									R.drawable.level027_light_0_hd);
							items.get("light4").setImage(
									R.drawable.level027_light_0_hd);
							items.get("light5").setImage(
									R.drawable.level027_light_0_hd);
							rect1 = false;
							rect2 = false;
							rect3 = false;
							rect4 = false;
						}
						angle = tempangle;
						// A lap must pass the quarters in order: for example 45 sets rect1, 135
						// sets rect2, 225 sets rect3, 315 sets rect4, and then 5 completes the
						// turn.
						if (angle > 0 && angle < 90) {
							rect1 = true;
						}
						if (rect1 && angle > 90 && angle < 180) {
							rect2 = true;
						}
						if (rect1 && rect2 && angle > 180 && angle < 270) {
							rect3 = true;
						}
						if (rect1 && rect2 && rect3 && angle > 270
								&& angle < 360) {
							rect4 = true;
						}
						if (rect1 && rect2 && rect3 && rect4 && angle > 0
								&& angle < 10) {
							rect1 = false;
							rect2 = false;
							rect3 = false;
							rect4 = false;
							step++;
							items.get("light" + step).setImage(
									R.drawable.level027_light_1_hd);
						}
						// rotateOK stops this block from running again, so openTheDoor is called
						// only once.
						if (step == 5) {
							openTheDoor();
							rotateOK = true;
						}
					}
				}
				invalidate();

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				isDrag = false;
				// Lifting the finger before five turns loses every completed turn and turns all
				// lights off.
				if (step < 5) {
					step = 0;
					rect1 = false;
					rect2 = false;
					rect3 = false;
					rect4 = false;
					items.get("light1").setImage(R.drawable.level027_light_0_hd);
					items.get("light2").setImage(R.drawable.level027_light_0_hd);
					items.get("light3").setImage(R.drawable.level027_light_0_hd);
					items.get("light4").setImage(R.drawable.level027_light_0_hd);
					items.get("light5").setImage(R.drawable.level027_light_0_hd);
				}

				if (Utils.isContainPoint(items.get(arrow_next), event.getX(),
						event.getY())) {
					// The arrow only ends the level after the door animation has set isVictory.
					if (isVictory) {
						context.playSound("victory");
						super.victory();
					}
				}
			}
			invalidate();
		}
		return true;
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		items.remove(rocker2);
		handler.post(runnable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				String key = entry.getKey();
				// Doors are clipped to the span from the left door's left edge to the right door's
				// right edge, so while they slide they vanish instead of drawing over the frame.
				if (!key.equalsIgnoreCase("door_left")
						&& !key.equalsIgnoreCase("door_right")) {
					if (key != null && key.equalsIgnoreCase(rocker2)) {
						// The bitmap is placed at the scaled pivot, and preRotate turns it by
						// angle about a point 5 by 9 scaled pixels inside the image, so it spins
						// around that point.
						matrix.setTranslate(236 * Global.zoomRate,
								280 * Global.zoomRate);
						matrix.preRotate(angle, 5 * Global.zoomRate,
								9 * Global.zoomRate);
						canvas.drawBitmap(val.getImage(), matrix, paint);

					} else {
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					}
				} else {
					// draw door
					canvas.save();
					canvas.clipRect(doorRect_left.left, doorRect_left.top,
							doorRect_right.right, doorRect_right.bottom);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
					canvas.restore();
				}

			}
		}
	}

	@Override
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");
	}

	@Override
	public void destroy() {
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");
		super.removeProperty(rocker_pro);
	}
}
