/*
 * Runs a level where tapping the banana in a pile of fruit adds it to the toolbar, and releasing a
 * touch on the gorilla while getProperty reports the banana opens the doors. The constructor lays
 * out the scene in the inherited items map and builds a fruits list sorted by order for hit
 * testing. onTouchEvent takes the banana on press, drags other fruit sideways on move, and on
 * release either calls openTheDoor or, once isVictory is set, ends the level through the next
 * arrow. openTheDoor starts a handler-driven runnable that slides the doors apart and fades the
 * gorilla, while onDraw masks each door to its starting rectangle.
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Level8 extends LevelView {

	/**
	 * Keys into items; bananaPro is instead the property name given to addProperty, getProperty
	 * and removeProperty.
	 */
	public static final String bg = "bg";
	public static final String gorilla = "gorilla";
	public static final String banana = "fruit_banana";
	public static final String bananaPro = "level008_toolbar_banana_hd";
	public static final String arrow_next = "arrow_next";

	private boolean isMove = false;
	private boolean isVictory = false;
	private boolean getBanana = false;
	/**
	 * Key of the fruit picked on the last press, or null when the press hit no fruit or took the
	 * banana.
	 */
	String dragTag = null;
	/**
	 * Total distance each door has slid so far; the runnable stops once it passes doorWidth.
	 */
	int moveWidth = 0;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the view, so every
	 * animation step runs on that thread.
	 */
	Handler handler = new Handler();
	// Slides the doors apart step by step while fading out the gorilla.
	Runnable runnable = new Runnable() {

		public void run() {
			if (items != null) {
				// The test is <=, so the doors take one step beyond doorWidth: with a step of 10
				// and width 100 they move 11 times, 110 in all.
				if (moveWidth <= doorWidth) {
					items.get("door_left")
							.setX(items.get("door_left").getX() - (Global.DOORMOVESTEP));
					items.get("door_right").setX(
							items.get("door_right").getX() + (Global.DOORMOVESTEP));
					// Paint alpha starts at 255, so 12 per tick reaches 3 after 21 ticks and is
					// clamped to 0 on the 22nd.
					int temp = paint_gorilla.getAlpha() - 12;
					if (temp < 0) {
						temp = 0;
					}
					paint_gorilla.setAlpha(temp);
					postInvalidate();
					// Reposting itself keeps the animation going; the else branch ends it by not
					// reposting.
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					// Forces full transparency in case the doors finish before the fade does, then
					// unlocks the arrow tap in onTouchEvent.
					paint_gorilla.setAlpha(0x00);
					postInvalidate();
					isVictory = true;
				}
			}
		}
	};

	@Override
	public void openTheDoor() {
		setOpen(true);
		// The next arrow only exists after opening, so the isVictory check in ACTION_UP guards a
		// tap on it.
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		// onDraw paints in the map's iteration order, so the map is re-sorted with the new entry,
		// as the constructor does.
		items = Utils.mapSort(items);
		invalidate();
		// Spends the banana so a second release on the gorilla does not reopen the doors.
		removeProperty(bananaPro);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}

	private String getFruit(float x, float y) {
		String temp = null;
		// fruits is sorted by order, highest first, so where fruits overlap the first hit is
		// returned.
		for (int i = 0; i < fruits.size(); i++) {
			Map.Entry<String, DrawableBean> entry = fruits.get(i);
			if (entry.getKey().indexOf("fruit") >= 0
					&& Utils.isContainPoint(entry.getValue(), x, y)) {
				temp = entry.getKey();
				break;
			}
		}

		return temp;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// While locked, every event is still consumed but ignored.
		if (!context.isLock)
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				dragTag = getFruit(event.getX(), event.getY());
				// getBanana keeps the banana from being added twice: its entry stays in fruits
				// after it leaves items, so it can still be hit.
				if (!getBanana && dragTag != null
						&& dragTag.endsWith(banana)) {
					super.addProperty(bananaPro);
					items.remove(banana);
					dragTag = null;
					getBanana = true;
					invalidate();
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				isMove = true;
				if (dragTag != null) {
					// The banana's key can still come back from getFruit after its removal from
					// items, so this lookup may return null.
					DrawableBean item = items.get(dragTag);
					if (item != null)
						item.setX(event.getX() - item.getImage().getWidth()
								/ 2);
					invalidate();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				dragTag = null;
				if (Utils.isContainPoint(items.get(gorilla), event.getX(),
						event.getY()) && !isVictory) {
					// The doors open only if the current toolbar property is the banana and the
					// level is not already won.
					String _pro = getProperty();
					if (_pro != null && _pro.endsWith(bananaPro)) {
						openTheDoor();
					}
				}
				if (Utils
						.isContainPoint(items.get(arrow_next), event.getX(),
								event.getY()) && isVictory) {
					context.playSound("victory");
					super.victory();
				}
			}
		// Returning true on every event keeps the move and up events of each gesture coming to
		// this view.
		return true;
	}

	@Override
	public void start() {

	}

	@Override
	public void destroy() {

	}

	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter
						.next();
				DrawableBean val = (DrawableBean) entry.getValue();
				String key = entry.getKey();
				if (key.equalsIgnoreCase("door_left") && doorRect_left != null) {
					// Both door branches use the same mask: a rect spanning the part of the
					// starting frame the door still covers, then the bitmap drawn SRC_IN so it
					// shows only over that rect, inside a layer bounded by the frame.
					paint.setFilterBitmap(false);
					int saveCount = canvas.saveLayer(doorRect_left.left,
							doorRect_left.top, doorRect_left.right,
							doorRect_left.bottom, null,
							Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
									| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
									| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
									| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					// The mask runs from the frame's left edge to the door's current right edge,
					// shrinking as the door slides left.
					canvas.drawRect(doorRect_left.left, doorRect_left.top, val
							.getX()
							+ val.getImage().getWidth(), doorRect_left.bottom,
							paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
					// Clearing the xfermode before restoring keeps later plain draws of other
					// items from being masked.
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount);

				}else if(key.equalsIgnoreCase("door_right") && doorRect_right != null){
					paint.setFilterBitmap(false);
					int saveCount = canvas.saveLayer(doorRect_right.left,
							doorRect_right.top, doorRect_right.right,
							doorRect_right.bottom, null,
							Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
									| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
									| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
									| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					// For the right door the mask starts at its current left edge, shrinking as it
					// slides right.
					canvas.drawRect(val
							.getX(), doorRect_right.top, doorRect_right.right, doorRect_right.bottom,
							paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount);
				} else if (key.equalsIgnoreCase(gorilla)) {
					// Drawn with its own paint so the alpha changes made by the runnable fade only
					// the gorilla.
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint_gorilla);
				} else {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
				}

			}
		}
	}

	/**
	 * Built once in the constructor from items' entries, sorted by order, highest first, and used
	 * only for hit testing.
	 */
	private List<Map.Entry<String, DrawableBean>> fruits;
	/**
	 * Taken from the right door image; the animation ends once moveWidth exceeds it.
	 */
	private int doorWidth;
	private Paint paint_gorilla = new Paint();
	private Paint paint;

	@SuppressWarnings("unused")
	public Level8(Main context) {
		super(context);
		paint_gorilla.setAntiAlias(true);
		paint = new Paint();
		paint.setAntiAlias(true);
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level008_bg_hd,
				0));
		items.put(gorilla, new DrawableBean(context, 40, 448,
				R.drawable.level008_gorilla_hd, 20));

		items.put("fruit_01", new DrawableBean(context, 533, 667,
				R.drawable.level008_fruit_01_hd, 20));
		items.put("fruit_02", new DrawableBean(context, 455, 670,
				R.drawable.level008_fruit_02_hd, 210));
		items.put("fruit_03", new DrawableBean(context, 550, 650,
				R.drawable.level008_fruit_03_hd, 40));
		items.put("fruit_04", new DrawableBean(context, 500, 633,
				R.drawable.level008_fruit_04_hd, 50));
		items.put("fruit_05", new DrawableBean(context, 540, 568,
				R.drawable.level008_fruit_05_hd, 60));
		items.put("fruit_06", new DrawableBean(context, 538, 640,
				R.drawable.level008_fruit_06_hd, 70));
		items.put("fruit_07", new DrawableBean(context, 563, 569,
				R.drawable.level008_fruit_07_hd, 80));
		items.put("fruit_08", new DrawableBean(context, 535, 580,
				R.drawable.level008_fruit_08_hd, 90));
		items.put("fruit_09", new DrawableBean(context, 500, 573,
				R.drawable.level008_fruit_09_hd, 100));
		items.put("fruit_10", new DrawableBean(context, 485, 569,
				R.drawable.level008_fruit_10_hd, 110));
		items.put("fruit_11", new DrawableBean(context, 545, 588,
				R.drawable.level008_fruit_11_hd, 120));
		items.put("fruit_12", new DrawableBean(context, 512, 640,
				R.drawable.level008_fruit_12_hd, 130));
		items.put("fruit_13", new DrawableBean(context, 520, 673,
				R.drawable.level008_fruit_13_hd, 140));
		items.put("fruit_14", new DrawableBean(context, 424, 638,
				R.drawable.level008_fruit_14_hd, 150));
		items.put("fruit_15", new DrawableBean(context, 477, 588,
				R.drawable.level008_fruit_15_hd, 160));
		items.put("fruit_16", new DrawableBean(context, 552, 598,
				R.drawable.level008_fruit_16_hd, 170));
		items.put("fruit_17", new DrawableBean(context, 418, 608,
				R.drawable.level008_fruit_17_hd, 180));
		items.put("fruit_18", new DrawableBean(context, 485, 588,
				R.drawable.level008_fruit_18_hd, 190));
		items.put("fruit_19", new DrawableBean(context, 453, 628,
				R.drawable.level008_fruit_19_hd, 200));

		items.put("fruit_banana", new DrawableBean(context, 482, 618,
				R.drawable.level008_banana_hd, 30));

		DrawableBean doorLeft = new DrawableBean(context, 124, 218,
				R.drawable.level008_door_left_hd, 10);
		items.put("door_left", doorLeft);

		// The door rectangles record the doors' starting bounds before any movement, and onDraw
		// uses them as fixed clip windows while the doors slide.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 317, 218,
				R.drawable.level008_door_right_hd, 10);
		items.put("door_right", doorRight);

		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX()
				+ doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY()
				+ doorRight.getImage().getHeight();

		doorWidth = doorRight.getImage().getWidth();

		// Sorted after all entries are in, so the initial draw order and the fruits snapshot both
		// see the full set.
		items = Utils.mapSort(items);

		this.fruits = new ArrayList<Map.Entry<String, DrawableBean>>(
				items.entrySet());
		
		Collections.sort( fruits, new Comparator<Map.Entry<String, DrawableBean>>()
        {
            public int compare( Map.Entry<String, DrawableBean> o1, Map.Entry<String, DrawableBean> o2 )
            {
            	// Subtracting o1 from o2 sorts descending: fruit_02 with 210 comes before fruit_19
            	// with 200, so fruit_02 wins a tap where both overlap.
            	return o2.getValue().getOrder()-o1.getValue().getOrder();
            }
        } );
	}

}
