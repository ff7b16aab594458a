/*
 * Runs a pumpkin-smashing puzzle: nine numbered pumpkins are shuffled across a 3×3 grid, each with
 * a hidden crack bean stored under "hole" plus its number. With the hammer selected, a tap on a
 * pumpkin goes through isCanBroke, which accepts it only when it is next in the required 9-to-1
 * order. A wrong pick hides every crack and restarts the sequence. When all cracks are visible,
 * input is locked and runnableColse fades the pumpkins and cracks, then recycles them and unlocks
 * input, so the next arrow can be tapped for victory.
 */
package com.galvavex.android_100fl.seasons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LevelSeasons5 extends LevelView {

	private static final String screenBackground = "screenBackground";
	public static final String str_arrow_next = "arrow_next";
	private boolean isSuccessFlag = false;
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "level_s005/";

	/**
	 * Arrays.asList shares this array, so shuffling the list reorders arr itself.
	 */
	Integer[] arr = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

	int[] selected = new int[9];
	/**
	 * The required hit order: index n of selected must equal index n here, so pumpkin 9 comes
	 * first and pumpkin 1 last.
	 */
	Integer[] correctSel = new Integer[] { 9, 8, 7, 6, 5, 4, 3, 2, 1 };

	private float[] spriteX = { 65, 241, 417, 65, 241, 417, 65, 241, 417 };
	private float[] spriteY = { 283, 283, 283, 395, 395, 395, 507, 507, 507 };
	/**
	 * Each crack sits 37 pixels below its pumpkin's top edge.
	 */
	private float[] holeY = { 320, 320, 320, 432, 432, 432, 544, 544, 544 };

	private int alpha = 255;

	/**
	 * Counts the correct hits in the current attempt and is the next slot of selected to fill.
	 */
	private int currentIndex = 0;

	private String soundName = "knock";

	Handler handler = new Handler();
	/**
	 * Lowers alpha by 10 per tick: starting at 255, it reaches 5 after 25 ticks. The next tick
	 * sees 5 ≤ 11, recycles all pumpkin and crack beans, empties both lists so taps find nothing,
	 * and unlocks input.
	 */
	Runnable runnableColse = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				if (alpha <= 11) {

					for (DrawableBean db : dbList) {
						db.recycle();
					}

					for (DrawableBean db : dbHoleList) {
						db.recycle();
					}

					dbList.clear();
					dbHoleList.clear();

					context.isLock = false;
					return;
				}
				alpha -= 10;

				invalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}
		}
	};
	private Paint paint = new Paint();
	private Paint paintAlpha = new Paint();

	private Bitmap bmpHole;
	private ArrayList<DrawableBean> dbList;
	private ArrayList<DrawableBean> dbHoleList;

	public LevelSeasons5(Main context) {
		super(context);
		paintAlpha.setAlpha(alpha);
		bmpHole = Utils.getBitmapFromAssert(context, assertDec
				+ "level_s005_crack" + PNG_SUFFIX);
		dbList = new ArrayList<DrawableBean>();
		dbHoleList = new ArrayList<DrawableBean>();

		items.put(screenBackground, new DrawableBean(context, 0, 0,
				assertDec + "level_s005_bg" + JPG_SUFFIX, 0));

		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));

		// 随机化序号；
		List<Integer> list = Arrays.asList(arr);
		Collections.shuffle(list);

		// 每个南瓜添加一个开裂状态；
		for (int i = 0; i < list.size(); i++) {
			int tag = list.get(i);
			String imagePath = assertDec + "level_s005_pumpkin_" + tag
					+ PNG_SUFFIX;
			// Grid position i gets the pumpkin numbered tag, so positions and numbers differ on
			// each construction.
			addSpriteToArray(i, tag, imagePath, 30);
		}

		items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level013_toolbar_hammer_hd");
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {

		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level013_toolbar_hammer_hd");
		context.removeSound(soundName);

		paint = null;
		paintAlpha = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (items != null) {
			Set<?> set = items.entrySet();

			Iterator<?> iter = set.iterator();

			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter
						.next();

				DrawableBean val = (DrawableBean) entry.getValue();
				if (val == null || val.getImage() == null) {
					continue;
				}
				String key = (String) entry.getKey();

				if (val.visiable) {

					if (key.equalsIgnoreCase(screenBackground)
							|| key.equalsIgnoreCase(str_arrow_next)) {

						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					} else {
						// After success, every item except the background and arrow is drawn with
						// the fading paint.
						if (isSuccessFlag) {
							paintAlpha.setAlpha(alpha);
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paintAlpha);
						} else {
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
						}
					}

				}
			}

		}

	}

	/**
	 * 当空间单机的时候触发此事件；
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (isSuccessFlag
						&& Utils.isContainPoint(items.get(str_arrow_next),
								event.getX(), event.getY())) {

					context.playSound("victory");
					super.victory();
					break;
				}

				DrawableBean db = findFocusByCoordinate(event.getX(),
						event.getY());
				// Taps only count when the selected toolbar property is the hammer.
				String pro = super.getProperty();
				if (db != null && pro != null
						&& pro.equalsIgnoreCase("level013_toolbar_hammer_hd")) {
					context.playSound(soundName);

					boolean isSuccess = isCanBroke(db.getTag());
					if (!isSuccess) {
						// Rejected taps, whether repeats or wrong picks, return here without
						// calling super.onTouchEvent.
						return true;
					}
					currentIndex += 1;
					// The tag links the pumpkin to the crack bean stored under "hole" plus the
					// same number.
					String key = "hole" + db.getTag();
					items.get(key).setVisiable(true);
					invalidate();
					checkIsSuccess();
				}
				break;

			default:
				break;
			}
		}

		return super.onTouchEvent(event);

	}

	public void checkIsSuccess() {
		// Success needs all nine cracks visible, which only happens after nine correct hits in a
		// row.
		for (DrawableBean db : dbHoleList) {
			if (db.isVisiable() == false) {
				return;
			}
		}
		context.isLock = true;
		isSuccessFlag = true;

		handler.postDelayed(runnableColse, 100);
	}

	/**
	 * 
	 * @param index
	 *            grid position of the pumpkin
	 * @param tag
	 *            pumpkin number, also used to find its crack bean
	 * @param imagePath
	 *            asset path of the pumpkin image
	 * @param order
	 *            base drawing order
	 */
	public void addSpriteToArray(int index, int tag, String imagePath, int order) {
		float x = spriteX[index];
		float y = spriteY[index];

		// The draw order falls from 30 to 22 across the grid, so each crack at 35 is above every
		// pumpkin.
		DrawableBean db = new DrawableBean(context, x, y, imagePath, order
				- index);
		db.setTag(tag);

		this.dbList.add(db);
		items.put(String.valueOf(db.getTag()), db);

		// add Hole bean;
		DrawableBean dbHole = new DrawableBean(context, x, holeY[index],
				order + 5);
		dbHole.setImage(bmpHole);
		// Cracks start hidden and are shown one per correct hit in onTouchEvent.
		dbHole.setVisiable(false);
		dbHoleList.add(dbHole);

		items.put("hole" + tag, dbHole);
	}

	/**
	 * 查找是那个经灵球被点击；
	 */
	public DrawableBean findFocusByCoordinate(float x, float y) {
		int dbCount = dbList.size();
		DrawableBean db = null;
		for (int index = 0; index < dbCount; index++) {
			db = dbList.get(index);
			boolean focusDb = Utils.isContainPoint(db, x, y);
			if (focusDb) {
				return db;
			}
		}
		return null;
	}

	/**
	 * Returns false for a pumpkin already hit in this attempt and for a wrong pick, and true for a
	 * correct next hit. For example, hits 9 then 7 store 7 in slot 1, where 8 is required, so the
	 * attempt resets.
	 */
	public boolean isCanBroke(int tag) {
		boolean isBeforeClick = false;
		for (int i = 0; i < selected.length; i++) {
			// Slots hold 0 when unused, and pumpkin numbers run from 1 to 9, so empty slots never
			// match.
			if (selected[i] == tag) {
				isBeforeClick = true;
				break;
			}
		}

		if (!isBeforeClick) {

			selected[currentIndex] = tag;

			boolean isSuccess = (selected[currentIndex] == correctSel[currentIndex]) ? true
					: false;
			if (!isSuccess) {
				// A wrong pick clears the progress, the cracks and every recorded hit, so the
				// player must start again from pumpkin 9.
				currentIndex = 0;

				for (DrawableBean db : dbHoleList) {
					db.setVisiable(false);
				}

				for (int i = 0; i < selected.length; i++) {
					selected[i] = 0;
				}

				invalidate();
				return isSuccess;
			}

			// currentIndex is not advanced here; the caller increments it after a true result.
			return true;
		}

		return false;
	}

}
