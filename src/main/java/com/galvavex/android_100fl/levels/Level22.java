/*
 * Runs a swipe puzzle on the door together with a hammer interaction on a lion. Each swipe that
 * starts over the door posts one of four runnables, which slides doorAnim out of doorRect in that
 * direction while onDraw masks it to the frame. The swipe sequence up, right, left, down advances
 * step from 1 to 3, and a final down calls openTheDoor. That sets step to 4, so the last slide
 * leaves the door out and sets isVictory. Any other swipe resets step. Tapping the lion with the
 * hammer selected swaps its image up to five times. Once isVictory is set, a tap on arrow_next
 * ends the level.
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

import java.util.Iterator;
import java.util.Map;

public class Level22 extends LevelView {
	public static final String arrow_next = "arrow_next";
	public static final String bg = "bg";
	public static final String door = "door";
	public static final String doorAnim = "doorAnim";
	public static final String lion = "lion";
	private static final String attackSound = "concrete_cracking_level_13_27";

	private boolean isVictory = false;
	/**
	 * Index of the next lion image to show. It counts from 1 to 5, and hits stop once it passes 5.
	 */
	private int attack = 1;
	private boolean isMoving = false;
	/**
	 * Records the last swipe direction (1 up, 2 down, 3 left, 4 right) and chooses the mask shape
	 * in onDraw. While it is 0, no mask is painted, so doorAnim does not appear.
	 */
	private int screenorientation = 0;
	int step;
	Handler handler = new Handler();
	/**
	 * Slides doorAnim up 15 px per tick until its bottom is above doorRect.top, then puts it back
	 * at its fixed rest position. isMoving blocks new swipes while it runs.
	 */
	Runnable runnableN = new Runnable() {
		public void run() {
			if (items != null) {
				isMoving = true;
				float _top = items.get(Level22.doorAnim).getY();
				if (_top + items.get(Level22.doorAnim).getImage().getHeight() >= doorRect.top) {
					items.get(Level22.doorAnim).setY(
							items.get(Level22.doorAnim).getY() - 15);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					items.get(Level22.doorAnim).setX(95.25f*Global.zoomRate);
					items.get(Level22.doorAnim).setY(163.5f*Global.zoomRate);
					isMoving = false;
				}
				postInvalidate();
			}
		}
	};
	/**
	 * Slides doorAnim down until its top passes doorRect.bottom. If openTheDoor has already set
	 * step to 4, the door stays out and isVictory is set; otherwise it snaps back to rest.
	 */
	Runnable runnableS = new Runnable() {
		public void run() {
			if (items != null) {
				isMoving = true;
				if (items.get(Level22.doorAnim).getY() <= doorRect.bottom) {
					items.get(Level22.doorAnim).setY(
							items.get(Level22.doorAnim).getY() + 15);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					if (step < 4) {
						items.get(Level22.doorAnim).setX(95.25f*Global.zoomRate);
						items.get(Level22.doorAnim).setY(163.5f*Global.zoomRate);
					} else {
						isVictory = true;
					}
					isMoving = false;
				}
				postInvalidate();
			}
		}
	};
	/**
	 * Works like the upward slide, but moves left until the door's right edge is past
	 * doorRect.left.
	 */
	Runnable runnableW = new Runnable() {
		public void run() {
			if (items != null) {
				isMoving = true;
				float _left = items.get(Level22.doorAnim).getX();
				if (_left + items.get(Level22.doorAnim).getImage().getWidth() >= doorRect.left) {
					items.get(Level22.doorAnim).setX(
							items.get(Level22.doorAnim).getX() - 15);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					items.get(Level22.doorAnim).setX(95.25f*Global.zoomRate);
					items.get(Level22.doorAnim).setY(163.5f*Global.zoomRate);
					isMoving = false;
				}
				postInvalidate();
			}
		}
	};
	/**
	 * Works like the downward slide, but moves right. Only after step reaches 4 does the door stay
	 * out and set isVictory.
	 */
	Runnable runnableE = new Runnable() {
		public void run() {
			if (items != null) {
				isMoving = true;
				if (items.get(Level22.doorAnim).getX() <= doorRect.right) {
					items.get(Level22.doorAnim).setX(
							items.get(Level22.doorAnim).getX() + 15);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					if (step < 4) {
						items.get(Level22.doorAnim).setX(95.25f*Global.zoomRate);
						items.get(Level22.doorAnim).setY(163.5f*Global.zoomRate);
					} else {
						isVictory = true;
					}
					isMoving = false;
				}
				postInvalidate();
			}
		}
	};
	float startX;
	float startY;
	/**
	 * Stays true unless the final down swipe clears it. That keeps doorAnim in the scene so it can
	 * slide out; any other call to openTheDoor removes it at once.
	 */
	boolean isSkip = true;
	private Rect doorRect;
	/**
	 * Set by the first swipe recognised in a touch and cleared on ACTION_UP, so each touch
	 * triggers at most one slide.
	 */
	boolean lock;
	

	private Paint paint = new Paint();

	public Level22(Main context) {
		super(context);
		paint.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0,
				R.drawable.level022_bg_hd, 0));

		items.put(doorAnim, new DrawableBean(context, 127, 218,
				R.drawable.level022_door_hd, 15));
		items.put(lion, new DrawableBean(context, 460, 412,
				R.drawable.level022_lion_0_hd, 20));
		items.put("lionLeft", new DrawableBean(context, 0, 408,
				R.drawable.level022_lion_left_hd, 20));
		DrawableBean doorImage = new DrawableBean(context, 127, 218,
				R.drawable.level022_door_hd, 10);
		items.put(door, doorImage);

		doorRect = new Rect();
		doorRect.left = (int) doorImage.getX();
		doorRect.top = (int) doorImage.getY();
		doorRect.right = (int) doorImage.getX()
				+ doorImage.getImage().getWidth();
		doorRect.bottom = (int) doorImage.getY()
				+ doorImage.getImage().getHeight();
		items = Utils.mapSort(items);

		// Loads the hammer-hit sound, which destroy unloads.
		context.loadSound(attackSound);
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		isVictory = true;
		// Setting step to 4 makes a running down or right slide leave the door out instead of
		// snapping it back.
		step = 4;
		items.remove(door);
		if (isSkip && items.get(doorAnim)!=null) {
			items.remove(doorAnim);
		}
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock)
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				startX = event.getX();
				startY = event.getY();

			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (!lock && !isMoving
						&& Utils.isContainPoint(items.get(door), event.getX(), event.getY())) {
					float ori_x = startX - event.getX();
					float ori_y = startY - event.getY();
					// A swipe needs at least 10 px of travel on either axis, and the larger axis
					// decides the direction. A positive ori_x means the finger moved left, so 30
					// px left and 5 px down counts as a left swipe.
					if (Math.abs(ori_x) >= 10 || Math.abs(ori_y) >= 10) {
						lock = true;
						if (Math.abs(ori_x) > Math.abs(ori_y)) {
							if (ori_x > 0) {
								handler.post(runnableW);
								screenorientation = 3;
								// A left swipe advances only from step 2, after up and right;
								// otherwise the sequence restarts.
								if (step == 2) {

									step = 3;
								} else {

									step = 0;
								}
							} else {
								handler.post(runnableE);
								screenorientation = 4;
								if (step == 1) {

									step = 2;
								} else {

									step = 0;
								}
							}
						} else {
							
							if (ori_y > 0) {
								handler.post(runnableN);
								screenorientation = 1;
								// An up swipe always starts the sequence at step 1, even partway
								// through it.
								step = 1;
							} else {
								handler.post(runnableS);
								screenorientation = 2;
								// A down swipe after up, right, left opens the door; any other
								// down swipe resets the sequence.
								if (step == 3) {
									isSkip = false;
									openTheDoor();
								} else {
									step = 0;
								}
							}
						}
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				lock = false;
				String _pro = getProperty();
				// Despite its name, this bean is the lion that the hammer strikes.
				DrawableBean doorImage = items.get(Level22.lion);
				if (Utils.isContainPoint(doorImage, event.getX(), event.getY())
						&& _pro != null && _pro.equals("level013_toolbar_hammer_hd")
						&& attack < 6) {
					context.playSound(attackSound);
					doorImage.setImage("level022_lion_" + attack + "_hd");
					// The fifth image is placed at a different x.
					if (attack == 5) {
						doorImage.setX(330*Global.zoomRate);
					}
					attack++;
					invalidate();

				}
				// This runs on any finger lift, so a tap on the arrow works only once isVictory is
				// set.
				if(isVictory && Utils.isContainPoint(items.get(Level22.arrow_next),
						event.getX(), event.getY())){
					context.playSound("victory");
					super.victory();
				}
			}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (entry.getKey().equalsIgnoreCase(Level22.doorAnim)) {
					paint.setFilterBitmap(false);
					int saveCount = canvas.saveLayer(doorRect.left,
							doorRect.top, doorRect.right, doorRect.bottom,
							null, Canvas.MATRIX_SAVE_FLAG
									| Canvas.ALL_SAVE_FLAG);
					// Each mask covers the part of the frame the door still occupies along its
					// slide direction. For an up slide, that is from the frame top down to the
					// door's current bottom; SRC_IN then removes whatever has left the frame.
					if (screenorientation == 1) {
						canvas.drawRect(
								doorRect.left,
								doorRect.top,
								doorRect.right,
								val.getY()
										+ val.getImage().getHeight(), paint);
					} else if (screenorientation == 2) {
						canvas.drawRect(doorRect.left, val.getY(), doorRect.right,
								doorRect.bottom, paint);
					} else if (screenorientation == 3) {
						canvas.drawRect(doorRect.left,
								doorRect.top,
								val.getX()
										+ val.getImage().getWidth(),
								doorRect.bottom, paint);
					} else if (screenorientation == 4) {
						canvas.drawRect(val.getX(), doorRect.top, doorRect.right,
								doorRect.bottom, paint);
					}
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount);
				} else {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
				}

			}
		}
	}

	/**
	 * Unlike Level21, start only adds the toolbar items and has no polling loop to begin.
	 */
	@Override
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");
		addProperty("level016_toolbar_board_hd");
	}

	@Override
	public void destroy() {
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");
		super.removeProperty("level016_toolbar_board_hd");
		// The literal names the same sound as attackSound, which the constructor loaded.
		context.removeSound("concrete_cracking_level_13_27");
	}
}
