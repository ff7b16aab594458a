/*
 * Runs a three-stage door puzzle. While getProperty returns non-null, touching a screw spins it
 * out; once both screws are gone the doorplate can be dragged round a pivot, and releasing it
 * between 175 and 185 degrees opens the door. Each animation is a Runnable that reposts itself on
 * the shared Handler and calls postInvalidate, while flags set by onTouchEvent and by the
 * runnables decide which stage a touch reaches. openTheDoor swaps the door and light images and
 * slides the door out of its frame, after which a tap on the next arrow calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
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

public class Level31 extends LevelView {
	private static final String doorplate = "doorplate";
	private static final String door = "door";
	private static final String bg = "bg";
	private static final String light = "light";
	private static final String skrew_left = "skrew_left";
	private static final String skrew_right = "skrew_right";
	private static final String arrow_next = "arrow_next";
	private Rect doorRect;
	private int doorWidth;
	private boolean doorplateOK = false;
	private boolean isVictory = false;
	float angle = 0;
	int step = 0;
	/**
	 * Set when a screw animation finishes after both screws have been touched; it unlocks dragging
	 * the doorplate.
	 */
	boolean rotateOK = false;
	boolean rotate_left = false;
	boolean rotate_right = false;
	/**
	 * True only while the current gesture began on the doorplate, so ACTION_MOVE turns the plate
	 * only for drags that started on it.
	 */
	boolean doorplatePrepare = false;
	private float doorplateAngle;
	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get("door_left").setX(
							items.get("door_left").getX()
									- Global.DOORMOVESTEP);
					items.get("door_right")
							.setX(
									items
											.get("door_right")
											.getX()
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
	/**
	 * Current spin angles of the two screws in degrees, counting down from one full turn.
	 */
	float ratate_left = 360;
	float ratate_right = 360;
	/**
	 * Spins the screw 25 degrees per frame for 21 frames, taking it from 360 to -165, then removes
	 * it on the next run.
	 */
	Runnable runnable_left = new Runnable() {
		int runTimes_left = 0;
		public void run() {
			if (runTimes_left <= 20) {
				ratate_left -= 25;
				runTimes_left++;
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				items.remove(skrew_left);
				if(rotate_left && rotate_right) {
					rotateOK = true;
				}
			}
			postInvalidate();
		}
	};

	/**
	 * Does the same as runnable_left for the right screw, with its own counter and angle.
	 */
	Runnable runnable_right = new Runnable() {
		int runTimes_right = 0;
		public void run() {
			if (runTimes_right <= 20) {
				ratate_right -= 25;
				runTimes_right++;
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				items.remove(skrew_right);
				if(rotate_left && rotate_right) {
					rotateOK = true;
				}
			}
			postInvalidate();
		}
	};
	
	/**
	 * Slides the door left until its right edge is left of doorRect.left, so it is fully outside
	 * its frame, then sets isVictory.
	 */
	Runnable runnable_doorplate = new Runnable() {
		public void run() {
			if (items != null) {
				float x = items.get("door").getX();
				if(x + items.get("door").getImage().getWidth() >= doorRect.left) {
					items.get("door").setX(items.get("door").getX() - Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
				} 
				postInvalidate();
			}
		}
	};

	public Level31(Main context) {
		super(context);
		// Field initializers run before this body, so paint already exists here even though it is
		// declared further down.
		paint.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd,9));
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level031_bg_hd,0));
		items.put(doorplate, new DrawableBean(context, 221, 295, R.drawable.level031_doorplate_hd, 20));
		items.put(skrew_left, new DrawableBean(context, 261, 325, R.drawable.level031_skrew_hd, 30));
		items.put(skrew_right, new DrawableBean(context, 352, 325, R.drawable.level031_skrew_hd,30));
		items.put("updownbg", new DrawableBean(context, 123, 217, R.drawable.level001_bg1_hd,8));
		items.put(light, new DrawableBean(context, 297, 148, R.drawable.level031_light_0_hd,10));

		DrawableBean doorLeft = new DrawableBean(context, 126,
				216, R.drawable.level031_door_hd,10);
		items.put(door, doorLeft);
		// items is replaced by the result of Utils.mapSort, and onDraw paints in that map's
		// iteration order.
		items = Utils.mapSort(items);
		// doorRect keeps the door's starting bounds; onDraw uses it to clip the sliding door, and
		// runnable_doorplate uses it as the stopping line.
		doorRect = new Rect();
		doorRect.left = (int) doorLeft.getX();
		doorRect.top = (int) doorLeft.getY();
		doorRect.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();
		doorWidth = doorLeft.getImage().getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!isVictory) {
					String pro = getProperty();
					// Screws respond only before both have spun out; each screw starts at most
					// once, and one touch starts at most one of them.
					if (!doorplateOK && !rotateOK && pro != null) {
						if (!rotate_left && Utils.isContainPoint(items.get(skrew_left), event.getX(), event.getY())) {
							handler.post(runnable_left);
							rotate_left = true;
						} else if(!rotate_right && Utils.isContainPoint(items.get(skrew_right), event.getX(), event.getY())){
							handler.post(runnable_right);
							rotate_right = true;
						}
					} else if(!doorplateOK && rotateOK) {
						if(Utils.isContainPoint(items.get(doorplate), event.getX(), event.getY())) {
							doorplatePrepare = true;
						} else {
							doorplatePrepare = false;
						}
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if(!doorplateOK && rotateOK && doorplatePrepare) {
					// The angle is measured from a fixed point at (240, 237) scaled by
					// Global.zoomRate, close to the plate's drawing pivot at (244, 239) scaled.
					doorplateAngle = Utils.getDegree(240 * Global.zoomRate,  237 * Global.zoomRate, event.getX(), event.getY());
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// doorplateAngle stays 0 until a drag has moved it, so a plain tap never opens the
				// door.
				if(!doorplateOK && (doorplateAngle >= 175 && doorplateAngle <= 185)) {
					openTheDoor();
				}
				if(isVictory){
					if (Utils.isContainPoint(items
							.get(arrow_next), event.getX(), event
							.getY()) ) {
						context.playSound("victory");
						super.victory();
					}
				}
			}
			invalidate();
		}
		// Always claims the event, so the view keeps receiving the rest of each gesture even while
		// context.isLock is set.
		return true;

	}
	
	@Override
	public void openTheDoor() {

		setOpen(true);
		// The screws may already be gone if their animations finished.
		if(items.get(skrew_right) != null)
		items.remove(skrew_right);
		if(items.get(skrew_left) != null)
		items.remove(skrew_left);
		doorplateOK = true;
		items.remove(doorplate);
		items.get(door).setImage(R.drawable.level031_door_2_hd);
		items.get(light).setImage(R.drawable.level031_light_1_hd);
		handler.post(runnable_doorplate);
	}

	private Paint paint = new Paint();
	Matrix matrix = new Matrix();

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter
						.next();
				DrawableBean val = entry.getValue();
				String key = entry.getKey();
				if(key.equalsIgnoreCase(skrew_left) && rotate_left) {
					// setTranslate resets the shared matrix each time, so one item's transform
					// never carries into the next; the screw turns about its bitmap centre.
					matrix.setTranslate(val.getX(), val.getY());
					matrix.preRotate(ratate_left,
							val.getImage().getWidth() / 2f,
							val.getImage().getHeight() / 2f);
					canvas.drawBitmap(val.getImage(), matrix, paint);
				} else if(key.equalsIgnoreCase(skrew_right) && rotate_right) {
					matrix.setTranslate(val.getX(), val.getY());
					matrix.preRotate(ratate_right,
							val.getImage().getWidth() / 2f,
							val.getImage().getHeight() / 2f);
					canvas.drawBitmap(val.getImage(), matrix, paint);
				} else if(!doorplateOK && key.equalsIgnoreCase(doorplate)) {
					// The plate is drawn at a fixed scaled position rather than at its bean's x
					// and y, and is turned by doorplateAngle about a point inside the bitmap.
					matrix.setTranslate(166 * Global.zoomRate,  221 * Global.zoomRate);
					matrix.preRotate(doorplateAngle, 78 * Global.zoomRate, 18 * Global.zoomRate);
					canvas.drawBitmap(val.getImage(), matrix, paint);
				} else if(doorplateOK && key.equalsIgnoreCase(door) && doorRect != null) {
					// After opening, the door is clipped to its starting bounds so it vanishes as
					// it slides out of the frame.
					canvas.save();
					canvas.clipRect(doorRect);
					canvas.drawBitmap(val.getImage(), val.getX(), val
							.getY(), paint);
					canvas.restore();
				} else {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				}
			}
		}

	}
	@Override
	public void start() {
		// Adds the same two properties that destroy removes.
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");

	}
	@Override
	public void destroy() {
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");
	}

}
