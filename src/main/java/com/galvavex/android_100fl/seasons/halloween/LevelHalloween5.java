/*
 * Runs a puzzle level with nine pumpkin images shuffled over a 3x3 grid, each with a hidden crack
 * overlay keyed "hole" plus its tag. While the hammer is the current property, tapping a pumpkin
 * asks isCanBroke whether its tag is the next one in correctSel, which runs from 9 down to 1. A
 * correct tap shows that pumpkin's crack and advances currentIndex. A wrong tap hides every crack
 * and clears the progress. When all cracks are visible, openTheDoor locks input and starts a fade
 * that lowers alpha each tick. At the end of the fade, the pumpkin and crack beans are recycled
 * and input unlocks, so the next arrow can trigger victory.
 */
package com.galvavex.android_100fl.seasons.halloween;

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

public class LevelHalloween5 extends LevelView {

	/** bg */
	private static final String screenBackground = "screenBackground";
	public static final String str_arrow_next = "arrow_next";
	private boolean isSuccessFlag = false;

	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "level_s005/";


	/**
	 * Arrays.asList returns a fixed-size view backed by this array, so the shuffle in the
	 * constructor reorders arr itself.
	 */
	Integer[] arr = new Integer[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	/**
	 * Tags in the order they were broken; 0 marks an empty slot, and since tags run 1 to 9 it
	 * never matches a pumpkin.
	 */
	int[] selected = new int[9];
	Integer[] correctSel = new Integer[] { 9, 8, 7, 6, 5, 4, 3, 2, 1 };

	private float[] spriteX = { 65, 241, 417, 65, 241, 417, 65, 241, 417 };
	private float[] spriteY = { 283, 283, 283, 395, 395, 395, 507, 507, 507};
	/**
	 * Each crack overlay sits 37 pixels below the top of its pumpkin.
	 */
	private float[] holeY = { 320, 320, 320, 432, 432, 432, 544, 544, 544};
	private int alpha = 255;
	/**
	 * Number of pumpkins broken in the correct order so far, which is also the next free slot in
	 * selected.
	 */
	private int currentIndex = 0;


	Handler handler = new Handler();

	Runnable runnableColse = new Runnable() {
		public void run() {
			if (items != null) {
				// Starting at 255, alpha falls by 10 per tick through 245, 235 and so on down to
				// 15 and then 5; at 5 the test fails, so the fade takes 25 ticks before cleanup.
				if (alpha > 11) {
					alpha = alpha - 10;

					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);

				} else {
					// Cleanup runs once, after the fade, and empties both lists, so later taps
					// find no pumpkin.
					for (DrawableBean db : dbList) {
						db.recycle();
					}

					for (DrawableBean db : dbHoleList) {
						db.recycle();
					}
					dbList.clear();
					dbHoleList.clear();
					context.isLock = false;

				}
			}
		}
	};
	private Paint paint = new Paint();
	private Paint paintAlpha = new Paint();
	private ArrayList<DrawableBean> dbList;
	private ArrayList<DrawableBean> dbHoleList;
	private String soundName = "knock";
	private Bitmap bmpHole;

	public LevelHalloween5(Main context) {
		super(context);
		paintAlpha.setAlpha(alpha);
		
		bmpHole = Utils.getBitmapFromAssert(context, assertDec + "level_s005_crack"+PNG_SUFFIX);
		dbList = new ArrayList<DrawableBean>();
		dbHoleList = new ArrayList<DrawableBean>();
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec+"level_s005_bg"+JPG_SUFFIX, 0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));

		List<Integer> list = Arrays.asList(arr);
		Collections.shuffle(list);
		
		int tag;
		String imagePath;
		for(int i=0;i<list.size();i++){
			tag = list.get(i);
			imagePath = assertDec+"level_s005_pumpkin_"+tag+PNG_SUFFIX;
			// Grid cell i receives a random tag, and that tag selects the pumpkin image number.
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
		if (items == null) {
			return;
		}

		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		DrawableBean val;
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter
					.next();
			val = entry.getValue();
			if (val == null || val.getImage() == null) {
				continue;
			}
			String key = entry.getKey();
			if (val.visiable) {
				if (key.equalsIgnoreCase(screenBackground) || key.equalsIgnoreCase(str_arrow_next)) {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
				} else {
					if (isSuccessFlag) {

						paintAlpha.setAlpha(alpha);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paintAlpha);
					} else {

						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					}
				}
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isSuccessFlag&&Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					break;
				}
				DrawableBean db = this.findFocusByCoordinate(event.getX(),
						event.getY());
				String pro = super.getProperty();
				// Pumpkins respond only when the toolbar's current property is the hammer.
				if (db!=null && pro!=null && pro.equalsIgnoreCase("level013_toolbar_hammer_hd")) {
					// The knock plays even for a pumpkin that is rejected as already broken or out
					// of order.
					context.playSound(soundName);
					 boolean isCanBroke  = isCanBroke(db.getTag());
					if(!isCanBroke){
						// Returning true here consumes the event without calling
						// super.onTouchEvent.
						return true;
					}
					
					// The increment happens only after isCanBroke has stored the tag at the old
					// index.
					currentIndex ++;
					String key = "hole"+db.getTag();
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
		for (DrawableBean db : dbHoleList) {
			if (!db.isVisiable()) {
				return;
			}
		}
		openTheDoor();
	}

	public void addSpriteToArray(int index, int tag, String imagePath, int order) {
		float x = spriteX[index];
		float y = spriteY[index];
		// Pumpkin draw orders run from 30 down to 22 by grid index, and every crack uses 35.
		DrawableBean db = new DrawableBean(context, x,	y, imagePath, order-index);
		db.setTag(tag);
		dbList.add(db);
		// Pumpkins are keyed "1" to "9" by tag, and their cracks "hole1" to "hole9", which is how
		// a tap finds its crack.
		items.put(String.valueOf(db.getTag()), db);
		
		DrawableBean dbHole = new DrawableBean(context, x,	holeY[index], order+5);
		dbHole.setImage(bmpHole);
		dbHole.setVisiable(false);
		dbHoleList.add(dbHole);
		items.put("hole"+tag, dbHole);
	}

	public DrawableBean findFocusByCoordinate(float x, float y) {
		DrawableBean bean = null;
		int dbCount = dbList.size();
		boolean focusDb = false;
		for (int index = 0; index < dbCount; index++) {
			bean = dbList.get(index);
			focusDb = Utils.isContainPoint(bean, x, y);
			if (focusDb) {
				return bean;
			}
		}
		return null;
	}
	
	
	// Pumpkins must be broken in the order of correctSel; a wrong one resets all
	public boolean isCanBroke(int tag) {
		boolean beforeClick = false;
		
		int i=0;
		// Scans for the tag among those already broken; a repeat tap changes nothing and returns
		// false.
		for (i = 0; i < selected.length; i++) {
			if (selected[i] == tag) {
				beforeClick = true;
				break;
			}
		}

		if (!beforeClick) {
			selected[currentIndex] = tag;
			// For example, breaking tag 9 first stores 9 in selected[0], which equals
			// correctSel[0], so this returns true; tapping tag 5 next stores it at index 1, which
			// differs from 8, so everything resets.
			if (selected[currentIndex] != correctSel[currentIndex]) {
				currentIndex = 0;
				
				for (DrawableBean db: this.dbHoleList) {
					db.setVisiable(false);
				}

				// 顺序不对，状态重置
				for (i = 0; i < selected.length; i++) {
					selected[i] = 0;
				}
				invalidate();
			} else {
				return true;
			}
		}
		return false;
	}



	@Override
	public void openTheDoor() {
		this.setOpen(true);
		context.isLock = true;
		// Setting the flag here, before the first fade tick, switches onDraw to paintAlpha for the
		// pumpkins and cracks at once.
		isSuccessFlag = true;
		handler.postDelayed(runnableColse, 100);
	}

}
