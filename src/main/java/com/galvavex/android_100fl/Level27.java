/*
 * Runs a level where the player drags the fridge item clear of brokenRect, hits the crack with the
 * hammer property, collects the crank that appears, mounts it on the doors and turns it five full
 * circles to open them. onTouchEvent moves through these stages with boolean flags (isBroken,
 * getPro, stepup, ready2Rotate, rotateOK), each of which gates the next stage. It also updates the
 * shared items map and the angle field that onDraw paints. After the fifth turn, runnable slides
 * the doors apart on the handler and sets isVictory, and tapping the next arrow then calls
 * victory.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level27 extends LevelView {
	public static final String bg = "bg";
	public static final String arrow_next = "arrow_next";
	public static final String crack = "crack";
	public static final String fridge = "fridge";
	public static final String light = "light";

	public static final String sound = "concrete_cracking_level_13_27";

	public static final String rocker2 = "rocker2";
	float startX, startY;
	/**
	 * X of the ACTION_DOWN on the fridge; it is not updated while dragging, so each move event
	 * shifts the fridge by a tenth of the total offset from this point.
	 */
	float x;
	private boolean isDrag = false;
	private boolean isVictory = false;

	public static final String rocker = "rocker";
	public static final String rocker_pro = "level027_toolbar_rocker_hd";
	/**
	 * Last degree from Utils.getDegree around the crank pivot; onDraw also rotates the crank
	 * bitmap by it.
	 */
	float angle = 0;
	/**
	 * Count of completed turns; after each increment it names the light to switch on ("light" +
	 * step).
	 */
	int step = 0;
	boolean isBroken = false;
	boolean getPro = false;
	boolean stepup = false;
	boolean ready2Rotate = false;
	/**
	 * Quadrant flags that must be set in order 1 to 4 within one turn before a turn is counted.
	 */
	boolean rect1 = false;
	boolean rect2 = false;
	boolean rect3 = false;
	boolean rect4 = false;
	boolean rotateOK = false;
	/**
	 * Distance each door has travelled so far, compared against doorWidth to end the animation.
	 */
	int moveWidth = 0;
	private int doorWidth;
	Handler handler = new Handler();
	/**
	 * Each run moves the left door left and the right door right by DOORMOVESTEP and reposts
	 * itself. With a step of 10 and a doorWidth of 110, there are 12 moves (moveWidth 0 to 110),
	 * and the 13th run sets isVictory instead of reposting.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(
							items.get("door_left").getX()
									- Global.DOORMOVESTEP);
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

	private Paint paint = new Paint();
	Matrix matrix = new Matrix();
	private Rect brokenRect;
	private Rect doorRect;

	public Level27(Main context) {
		super(context);

		paint.setAntiAlias(true);
		/**
		 * next
		 */
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));

		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level027_bg_hd,
				0));

		items.put(crack, new DrawableBean(context, 520, 287,
				R.drawable.level027_crack_0_hd, 10));

		items.put(fridge, new DrawableBean(context, 474, 227,
				R.drawable.level027_fridge_hd, 40));

		items.put("light1", new DrawableBean(context, 165, 157,
				R.drawable.level027_light_0_hd, 20));
		items.put("light2", new DrawableBean(context, 225, 157,
				R.drawable.level027_light_0_hd, 20));
		items.put("light3", new DrawableBean(context, 285, 157,
				R.drawable.level027_light_0_hd, 20));
		items.put("light4", new DrawableBean(context, 345, 157,
				R.drawable.level027_light_0_hd, 20));
		items.put("light5", new DrawableBean(context, 405, 157,
				R.drawable.level027_light_0_hd, 20));

		DrawableBean doorLeft = new DrawableBean(
				context, 129, 218, R.drawable.level027_door_left_hd, 10);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();
		DrawableBean doorRight = new DrawableBean(
				context, 306, 218, R.drawable.level027_door_right_hd, 10);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX()
				+ doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY()
				+ doorRight.getImage().getHeight();

		// Travel distance is the right door's width plus 10 pixels.
		doorWidth = doorRight.getImage().getWidth() + 10;
		// Tap target for mounting the crank: from the left door's left edge across two left-door
		// widths, with the left door's height.
		doorRect = new Rect(doorRect_left.left, doorRect_left.top,
					doorRect_left.right
							+ doorLeft.getImage().getWidth(), doorRect_left.bottom);
		// items is replaced by the result of Utils.mapSort after each insertion; onDraw paints
		// entries in this map's iteration order.
		items = Utils.mapSort(items);

		context.loadSound(sound);

		// Rectangle in screen pixels scaled by zoomRate; the crack accepts the hammer only while
		// the fridge does not overlap it.
		brokenRect = new Rect((int) (390 * Global.zoomRate),
				(int) (266 * Global.zoomRate),
				(int) (430 * Global.zoomRate), (int) (300 * Global.zoomRate));
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isVictory) {
					if (Utils.isContainPoint(items.get(fridge), event.getX(),
							event.getY())) {
						x = event.getX();
						isDrag = true;
					}
					// This else branch is also taken while the fridge overlaps brokenRect, but the
					// crank can be picked up only after the crack is broken.
					if (!isBroken
							&& !Utils.isOverlap(items.get(fridge), brokenRect)) {
						if (Utils.isContainPoint(items.get(crack),
								event.getX(), event.getY())) {
							// The hammer is accepted only if getProperty returns its name,
							// compared case-insensitively.
							String _pro = getProperty();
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
								items = Utils.mapSort(items);
								isBroken = true;
								invalidate();
							}
						}
					} else {
						// 获得道具Rocker
						if (isBroken && !getPro) {
							if (Utils.isContainPoint(items.get(rocker),
									event.getX(), event.getY())) {
								addProperty(rocker_pro);
								items.remove(rocker);
								invalidate();
								getPro = true;
							}
						}
					}
					
					if (getPro) {
						//卸载螺母
						String _pro = getProperty();
						// Mounting is possible until the turns are complete; a repeated tap puts
						// rocker2 again under the same key.
						if (!rotateOK && _pro != null && _pro.equalsIgnoreCase(rocker_pro)
								&& doorRect.contains((int) event.getX(), (int) event.getY())) {
							items.put(rocker2, new DrawableBean(context, 314, 378,
									R.drawable.level027_rocker_hd, 30));
							items = Utils.mapSort(items);
							stepup = true;
							invalidate();
						}
					}

					// Touching the mounted crank arms rotation for the following ACTION_MOVE
					// events.
					if (stepup) {
						if (Utils.isContainPoint(items.get(rocker2),
								event.getX(), event.getY())) {
							ready2Rotate = true;
						}
					}
				}
			}else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (isDrag) {
					// Example: a down at x=600 followed by a move at x=500 gives an offset of 100,
					// so the fridge moves 10 pixels left on that event and again on each later
					// event at the same spot. It cannot go left of 355 scaled pixels.
					float tagX = items.get(fridge).getX() - (int)((x-event.getX())*0.1);
					if (tagX < 355*Global.zoomRate) {
						tagX = 355*Global.zoomRate;
					}
					items.get(fridge).setX((tagX));
				}

				// Rotation is tracked only while the crank is armed and the doors have not started
				// opening.
				if (!rotateOK && ready2Rotate && step < 6) {

					// 计算当前角度
					float tempangle = Utils.getDegree(236 * Global.zoomRate, 284
							* Global.zoomRate, event.getX(), event.getY());
					// 判断是否顺时针转动
					// 判断当前角度是否小于上次的角度，且当前角度需大于10
					if (tempangle < angle && tempangle > 10
							) {
						// A drop in angle resets all progress; the only drop tolerated is a wrap
						// to 10 degrees or less.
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

					// 事先记录好各个转动角度
					angle = tempangle;

				
				// Example turn: angles 45, 135, 225 and 315 set rect1 to rect4, then an angle of 5
				// clears the flags, raises step and lights that lamp.
				if(angle > 0 && angle < 90 ) {
						rect1 = true;
					}
				if(rect1 && angle > 90 && angle < 180 ){
						rect2 = true;
					}
				if(rect1 && rect2 && angle > 180 && angle < 270 ) {
						rect3 = true;
					}
				if(rect1 && rect2 && rect3 && angle > 270 && angle < 360) {
						rect4 = true;
					} 
				
				if(rect1 && rect2 && rect3 && rect4 && angle > 0 && angle < 10){
					rect1 = false;
					rect2 = false;
					rect3 = false;
					rect4 = false;
					step++;
					items.get("light" + step).setImage(
							R.drawable.level027_light_1_hd);
				}


				// Five turns remove the crank, start the door animation and set rotateOK, which
				// ends mounting and rotation handling.
				if (step == 5) {
					items.remove(rocker2);
					handler.post(runnable);
					rotateOK = true;
				}
			}
				invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			isDrag = false;
			// Lifting the finger before five turns discards every counted turn and switches all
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

			// The next arrow responds only once the door animation has set isVictory.
			if (Utils.isContainPoint(items.get(arrow_next), event.getX(),
					event.getY()) && isVictory) {
				context.playSound("victory");
				super.victory();
			}
		}
		invalidate();
	}
	return true;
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

				// Both doors are clipped to the span from the left door's rect to the right door's
				// rect, so they vanish as they slide outward.
				if (key.equalsIgnoreCase("door_left")
						|| key.equalsIgnoreCase("door_right")) {
					canvas.save();
					canvas.clipRect(doorRect_left.left, doorRect_left.top,
							doorRect_right.right, doorRect_right.bottom);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
					canvas.restore();
				} else {
					if (key != null && key.equalsIgnoreCase(rocker2)) {
						// The crank is drawn at a fixed scaled position and rotated by angle about
						// a point 5 by 9 scaled pixels inside its bitmap.
						matrix.setTranslate(236 * Global.zoomRate, 280 * Global.zoomRate);
						matrix.preRotate(angle, 5*Global.zoomRate, 9*Global.zoomRate);
						// 画滚轮
						canvas.drawBitmap(val.getImage(), matrix, paint);
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
								paint);
					}
				}
			}
		}
	}

	@Override
	void start() {
		context.showPropertys("level013_toolbar_hammer_hd");
		context.showPropertys("level016_toolbar_screwdriver_hd");
	}

	@Override
	void destroy() {
		// Takes back the crank property collected in this level.
		removeProperty(rocker_pro);
	}

}
