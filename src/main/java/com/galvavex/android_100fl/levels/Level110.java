/*
 * Swap puzzle on a door: six number tiles tagged 1 to 6 are exchanged by tapping one and then
 * another, while three more tiles stay fixed. currentOrder records which tag sits in each slot,
 * and after each touch down in play validateLevelFinish compares it with two accepted orders. A
 * match calls openTheDoor, which runs one shared TranslateAction on the door and all nine tiles;
 * onActionStop then sets mIsDoorOpen, and only after that does tapping the next arrow win.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

/*
 * 110level
 */
public class Level110 extends LevelViewExtend implements Action.OnActionListener {

	private static final String ARROW_CLICK_SOUND = "levela006_exchange";
	private String assertDec = "annex/level10/";

	private DrawableBeanExtend mArrowNext;
	private DrawableBeanExtend mDoor;

	private Action mDoorOpenAction;

	private ArrayList<DrawableBeanExtend> mDoorPart;

	private boolean mIsLevelFinish;
	private boolean mIsDoorOpen = false;

	private DrawableBeanExtend myDrawbean1;
	private DrawableBeanExtend myDrawbean2;
	private DrawableBeanExtend myDrawbean3;

	public Level110(Main context) {
		super(context);
		context.loadSound(ARROW_CLICK_SOUND);

		// 背景
		generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec + "level110_bg.jpg"), 0, null);
		mArrowNext = generateAndAddDrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1, null);

		mDoor = generateAndAddDrawableBean(context, 110, 204, generateBmpFromAssert(assertDec + "level110_door.png"),
				2, null);
		// This single instance is run on the door and every tile, with this level as its listener.
		mDoorOpenAction = new TranslateAction(0, 1, 0, 1, 0,
				1, -mDoor.getHeight(), 1, 1250, this);

		// 设置门剪切区域
		Rect doorRect = new Rect(mDoor.getX(), mDoor.getY() + 13, mDoor.getX() + mDoor.getWidth(),
				mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(doorRect);

		// Selection frame, hidden until a tile is picked, then placed 30 by 13 converted units
		// above and left of it.
		selectDrawbean = generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec
				+ "level110_number.png"), null, 20, null);
		selectDrawbean.setVisiable(false);

		// 门板数字
		mDoorPart = new ArrayList<DrawableBeanExtend>();

		// Tiles held in myDrawbean fields get no tag and are not in mDoorPart, so they cannot be
		// picked but still move with the door.
		myDrawbean1 = generateAndAddDrawableBean(context, 158, 239, generateBmpFromAssert(assertDec
				+ "level110_number_8.png"), doorRect, 10, null);
		// The trailing number is the tile's tag, read back in onTouchEvent as element 0 of its
		// data.
		generateAndAddDrawableBean(context, 287, 236, generateBmpFromAssert(assertDec + "level110_number_6.png"),
				doorRect, 10, mDoorPart, 1);
		generateAndAddDrawableBean(context, 416, 236, generateBmpFromAssert(assertDec + "level110_number_2.png"),
				doorRect, 10, mDoorPart, 2);
		generateAndAddDrawableBean(context, 158, 353, generateBmpFromAssert(assertDec + "level110_number_3.png"),
				doorRect, 10, mDoorPart, 3);
		myDrawbean2 = generateAndAddDrawableBean(context, 287, 353, generateBmpFromAssert(assertDec
				+ "level110_number_7.png"), doorRect, 10, null);
		generateAndAddDrawableBean(context, 416, 353, generateBmpFromAssert(assertDec + "level110_number_0.png"),
				doorRect, 10, mDoorPart, 4);
		generateAndAddDrawableBean(context, 158, 467, generateBmpFromAssert(assertDec + "level110_number_9.png"),
				doorRect, 10, mDoorPart, 5);
		generateAndAddDrawableBean(context, 287, 467, generateBmpFromAssert(assertDec + "level110_number_4.png"),
				doorRect, 10, mDoorPart, 6);
		myDrawbean3 = generateAndAddDrawableBean(context, 416, 467, generateBmpFromAssert(assertDec
				+ "level110_number_5.png"), doorRect, 10, null);
	}

	private DrawableBeanExtend lastDrawbean;
	private DrawableBeanExtend selectDrawbean;
	/**
	 * -1 means nothing is selected; lastDrawbean is set and cleared with it.
	 */
	private int lastTag = -1;
	/**
	 * Slot i holds the tile tagged currentOrder[i]; swaps keep it a permutation of 1..6.
	 */
	public int[] currentOrder = { 1, 2, 3, 4, 5, 6 };
	public int[] correctOrder1 = { 2, 1, 6, 5, 3, 4 };
	public int[] correctOrder2 = { 2, 5, 6, 1, 3, 4 };

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return super.onTouchEvent(event);
		}

		DrawableBeanExtend drawableBeanExtend;
		float clickX = event.getX();
		float clickY = event.getY();
		int action = event.getAction();

		// Once solved, only a touch down on the next arrow counts, and only after the door action
		// has stopped.
		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& Utils.isContainPoint(mArrowNext, clickX, clickY)) {
				if (mIsDoorOpen) {
					victory();
					context.playSound("victory");
				}
			}

			return super.onTouchEvent(event);
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			drawableBeanExtend = findDrawableBeanByCoordinate(clickX, clickY, mDoorPart);
			if (drawableBeanExtend != null && drawableBeanExtend.getData() != null) {
				int newTag = Integer.valueOf(((Object[]) drawableBeanExtend.getData())[0].toString());
				if (lastTag == -1) {
					lastTag = newTag;
					lastDrawbean = drawableBeanExtend;
					selectDrawbean.setX(lastDrawbean.getX() - convertCoordinate(30));
					selectDrawbean.setY(lastDrawbean.getY() - convertCoordinate(13));
					selectDrawbean.setVisiable(true);
				} else if (lastTag == newTag) {
					selectDrawbean.setVisiable(false);
					lastTag = -1;
					lastDrawbean = null;
				} else {
					selectDrawbean.setVisiable(false);
					int newIndex = -1;
					int lastIndex = -1;
					// Both tags occur once in currentOrder, so both slot indices are found.
					for (int i = 0; i < 6; i++) {
						if (currentOrder[i] == lastTag)
							lastIndex = i;
						if (currentOrder[i] == newTag)
							newIndex = i;
					}

					context.playSound(ARROW_CLICK_SOUND);
					// The tiles trade positions and their tags trade slots: picking tag 1 then tag
					// 2 from the start gives {2, 1, 3, 4, 5, 6}.
					int tempX = drawableBeanExtend.getX();
					int tempY = drawableBeanExtend.getY();
					drawableBeanExtend.setX(lastDrawbean.getX());
					drawableBeanExtend.setY(lastDrawbean.getY());

					lastDrawbean.setX(tempX);
					lastDrawbean.setY(tempY);

					int tempMyTag = currentOrder[lastIndex];
					currentOrder[lastIndex] = currentOrder[newIndex];
					currentOrder[newIndex] = tempMyTag;
					lastTag = -1;
					lastDrawbean = null;
				}
			}
			// Checked even when no tile was hit; only a swap can change the result.
			if (validateLevelFinish()) {
				openTheDoor();
			}
			break;
		}

		return true;
	}

	/**
	 * True when currentOrder equals correctOrder1 or, failing that, correctOrder2, element by
	 * element.
	 */
	public boolean validateLevelFinish() {
		boolean isSuccess = true;

		for (int j = 0; j < 6; j++) {
			if (currentOrder[j] != correctOrder1[j]) {
				isSuccess = false;
			}
		}
		if(!isSuccess){
			isSuccess=true;
			for (int j = 0; j < 6; j++){
				if (currentOrder[j] != correctOrder2[j]) {
					isSuccess = false;
				}
			}
		}

		
		return isSuccess;
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		mIsLevelFinish = true;
		mDoor.runAction(mDoorOpenAction);
		for (DrawableBeanExtend drawableBeanExtend : mDoorPart) {
			drawableBeanExtend.runAction(mDoorOpenAction);
		}

		myDrawbean1.runAction(mDoorOpenAction);
		myDrawbean2.runAction(mDoorOpenAction);
		myDrawbean3.runAction(mDoorOpenAction);

	}

	@Override
	public void start() {
		super.start();
		// destroy removes these three keys by the same names.
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level91_toolbar_brush");
	}

	@Override
	public void destroy() {
		super.destroy();
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBeanExtend, Action action) {

	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBeanExtend, Action action) {
		mIsDoorOpen = true;
	}
}
