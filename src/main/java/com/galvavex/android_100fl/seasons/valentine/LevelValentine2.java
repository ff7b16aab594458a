/*
 * Runs a level in which each tap on the calendar advances the month and each month picks one of
 * four tree images. Tree image 2 starts a Handler loop that drops a leaf; once landed, the leaf
 * can be tapped into the inventory as toolLeaf. Using it on the leaf hole while tree image 3 shows
 * starts a second Handler loop that slides the door out of its clip rectangle. When that loop
 * ends, isVictory lets the next button finish the level.
 */
package com.galvavex.android_100fl.seasons.valentine;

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

import java.util.Iterator;
import java.util.Map;

/**
 * 
 * @ClassName: LevelValentine2
 * @Description: 情人节第二关 爱情树
 * 
 */
public class LevelValentine2 extends LevelView {
	private static final String next = "next";
	private static final String str_door = "door";
	private static final String str_door_front = "door_front";
	private static final String str_calendar = "calendar";
	private static final String str_calendar_date = "calendar_date";
	private static final String str_screenBackground = "screenBackground";
	private static final String soundName = "level097_digital";
	private static final String str_leaf_hole = "leaf_hole";
	private static final String str_tree = "tree";
	private static final String str_leaf = "leaf";

	/**
	 * Asset name of the leaf image, also used as the property key added on pickup and checked at
	 * the leaf hole.
	 */
	private String toolLeaf = "level_s002_leaf";
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "valentine/level_s002/";
	/**
	 * isFall turns true only on landing and enables pickup; isVictory turns true when the door has
	 * slid out and gates the next button.
	 */
	private boolean isFall = false;
	private boolean isVictory = false;
	/** 叶子落地坐标 */
	private float leafY = 590 * Global.zoomRate * 0.75f, leafX = 119
			* Global.zoomRate * 0.75f,
			/** 叶子移动速度 */
			speedY = 6 * Global.zoomRate, speedX = 7 * Global.zoomRate;

	/** 速度方向 */
	private int sign = 1;
	/** 日历的第几个，初始是February */
	private int index_cal = 1;
	/** 树的第几个 */
	private int index_tree = 0;
	/**
	 * index_cal wraps through all twelve entries, 0 being January, so this array must keep twelve
	 * elements.
	 */
	private String[] cal_dates = {
			"level_s002_month_1",// janurary
			"level_s002_month_2",// febrary
			"level_s002_month_3",// march
			"level_s002_month_4", // April
			"level_s002_month_5", // May
			"level_s002_month_6", // June
			"level_s002_month_7", // July
			"level_s002_month_8", // August
			"level_s002_month_9", // September
			"level_s002_month_10", // Octobor
			"level_s002_month_11", // november
			"level_s002_month_12" };// december
	private String[] trees = { "level_s002_tree_1", // 1
			"level_s002_tree_2",// 2
			"level_s002_tree_3",// 3
			"level_s002_tree_4" };// 4
	private DrawableBean leaf, cal, cal_date, leaf_hole, tree;

	/**
	 * Runs both animation loops; destroy removes both callbacks from it.
	 */
	private Handler handler = new Handler();

	public LevelValentine2(Main context) {
		super(context);
		items.put(str_screenBackground, new DrawableBean(context, 0f, 0f,
				assertDec + "level_s002_bg" + JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283f, 345f,
				R.drawable.level001_button_next_hd, 10));

		items.put(str_door, new DrawableBean(context, 115f, 212f, assertDec
				+ "level_s002_door" + PNG_SUFFIX, 20));

		items.put(str_door_front, new DrawableBean(context, 99f, 197f,
				assertDec + "level_s002_door_front" + PNG_SUFFIX, 35));

		cal = new DrawableBean(context, 542f, 292f, assertDec
				+ "level_s002_calendar" + PNG_SUFFIX, 40);
		items.put(str_calendar, cal);

		cal_date = new DrawableBean(context, 565f, 310f, assertDec
				+ cal_dates[index_cal] + PNG_SUFFIX, 45);
		items.put(str_calendar_date, cal_date);
		leaf_hole = new DrawableBean(context, 102f, 150f, assertDec
				+ "level_s002_leaf_0" + PNG_SUFFIX, 50);
		items.put(str_leaf_hole, leaf_hole);

		tree = new DrawableBean(context, 0f, 0f, assertDec + trees[index_tree]
				+ PNG_SUFFIX, 80);
		items.put(str_tree, tree);

		// Fixed at the door's starting bounds: onDraw clips the door to it and opendoor compares
		// the moving door against its left side.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = (int) doorRect.left
				+ items.get(str_door).getImage().getWidth();
		doorRect.bottom = (int) (items.get(str_door).getY()
				+ items.get(str_door).getImage().getHeight());

		items = Utils.mapSort(items);
	}

	@Override
	public void start() {

		context.loadSound(soundName);

	}

	@Override
	public void destroy() {
		// Drops the leaf property and any pending fall or door step so none runs after the level
		// ends.
		super.removeProperty(toolLeaf);
		context.removeSound(soundName);
		handler.removeCallbacks(fallLeafThread);
		handler.removeCallbacks(opendoor);

	}

	private Rect doorRect;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			if (Utils.isContainPoint(cal, event.getX(), event.getY())
					&& !isVictory) {
				// From December (11), the next tap gives 12 % 12 = 0, January; the old bitmap is
				// recycled before the new asset loads.
				index_cal = (++index_cal) % 12;
				cal_date.getImage().recycle();
				cal_date.setImageAssets(assertDec + cal_dates[index_cal]
						+ PNG_SUFFIX);
				// January gives 3 and August gives 1; otherwise (index-1)/3, so Feb–Apr give 0,
				// May–Jul 1, Sep–Oct 2, Nov–Dec 3, e.g. September 8 gives 7/3 = 2.
				int new_index_tree;
				if(index_cal==0){
					new_index_tree = 3;
				}else if(index_cal==7){
					new_index_tree = 1;
				}else{
					new_index_tree = (index_cal-1) / 3;
				} 
				if (new_index_tree != index_tree) {
					// 修改索引
					index_tree = new_index_tree;
					tree.getImage().recycle();
					tree.setImageAssets(assertDec + trees[index_tree]
							+ PNG_SUFFIX);
				}
				// Removing pending callbacks first keeps repeated taps from running two fall
				// chains; leaf is created once, so a restarted chain continues from its current
				// spot.
				if(index_tree==2){
					if (!isFall) {
						// 让叶子落下
						handler.removeCallbacks(fallLeafThread);
						handler.postDelayed(fallLeafThread,
								Global.THREADSLEEPTIME);
					}
				}
				invalidate();
				context.playSound(soundName);
			}

			if (Utils.isContainPoint(leaf, event.getX(), event.getY())
					&& isFall) {
				items.remove(str_leaf);
				super.addProperty(toolLeaf);
				invalidate();
			}

			if (Utils.isContainPoint(leaf_hole, event.getX(), event.getY())) {

				// The leaf fits only while tree image 3 shows and toolLeaf is the held property.
				if (index_tree == 3) {
					String pro = super.getProperty();
					if (pro != null && pro.equalsIgnoreCase(toolLeaf)) {
						leaf_hole.getImage().recycle();
						leaf_hole.setImageAssets(assertDec + "level_s002_leaf_1"
								+ PNG_SUFFIX);
						openTheDoor();
					}
					invalidate();
				}

			}
			
			// Locking context blocks further touches while the victory step runs.
			if (isVictory) {
				if (Utils.isContainPoint(items.get(next), event.getX(),
						event.getY())) {
					context.isLock = true;
					context.playSound("victory");
					super.victory();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items == null) {
			return;
		}
		
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			if (val == null || val.getImage() == null) {
				continue;
			}
			String key = entry.getKey();

			// The door is clipped to doorRect, so the part that slides past it vanishes; after
			// victory it is not drawn.
			if (val.visiable) {
				if (key.equalsIgnoreCase(str_door)) {
					if (!isVictory) {
						// clip
						canvas.save();
						canvas.clipRect(doorRect);
						canvas.drawBitmap(val.getImage(), val.getX(), val
								.getY(), null);
						canvas.restore();
					}
				} else {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							null);
				}
			}
		}

	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	}

	/**
	 * Each tick moves the door left by Global.DOORMOVESTEP and reposts while x plus width is still
	 * at or right of doorRect.left; the first tick past it sets isVictory and releases the lock
	 * taken at each tick's start.
	 */
	Runnable opendoor = new Runnable() {
		public void run() {
			context.isLock = true;
			if (items != null) {
				DrawableBean door = items.get(str_door);
				float tempDoorW = door.getX();
				if (tempDoorW + door.getImage().getWidth() >= doorRect.left) {
					items.get(str_door).setMoveDistance(-Global.DOORMOVESTEP,
							0f);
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
	 * Creates the leaf at (119, 100) on first run, then moves it down by speedY and across by sign
	 * times speedX each tick, reposting until it lands.
	 */
	Runnable fallLeafThread = new Runnable() {

		public void run() {
			if (leaf == null) {
				leaf = new DrawableBean(context, 119f, 100f, assertDec
						+ toolLeaf + PNG_SUFFIX, 70);
				items.put(str_leaf, leaf);
				items = Utils.mapSort(items);
			}

			// 正常运算
			float currentleafY = leaf.getY() + speedY;
			float currentleafX = leaf.getX() + sign * speedX;
			
			// At zoomRate 1 the bounds are 225 and 15; each bounce flips sign and slows the leaf
			// (4/5 at right, 2/2 at left) for later ticks, while this tick's x is still applied.
			if (currentleafX >= 300 * Global.zoomRate * 0.75f) {
				speedY = 4 * Global.zoomRate;
				speedX = 5 * Global.zoomRate;
				sign = -1 * sign;
			}

			if (currentleafX <= 20 * Global.zoomRate * 0.75f) {
				speedY = 2 * Global.zoomRate;
				speedX = 2 * Global.zoomRate;
				sign = -1 * sign;
			}

			// On reaching leafY the leaf snaps to (leafX, leafY) and the loop stops reposting.
			if (currentleafY >= leafY) {
				// 落地了
				leaf.setY(leafY);
				leaf.setX(leafX);
				isFall = true;
			} else {
				// 还没落地
				leaf.setY(currentleafY);
				leaf.setX(currentleafX);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}
			postInvalidate();
		}
	};
}
