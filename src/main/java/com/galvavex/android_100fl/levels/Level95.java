/*
 * Runs a puzzle level with a 3×3 grid of buttons drawn on a sliding door, each cycling through
 * three images on tap. A tap finds the button under the finger, plays a sound, advances that
 * button's image index and swaps its bitmap. After every press, the grid is checked against a
 * pattern; on a match the door slides left, taking the buttons with it. A tap on the next arrow
 * then wins once the door's movement has stopped.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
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

public class Level95 extends LevelViewExtend implements Action.OnActionListener{

	/**
	 * Target for each grid cell, in row-major order: 1 means the cell must show image 1, and 0
	 * means it must show anything but 1.
	 */
	private static final int[] LEVEL_FINISH_INDEX_ARRAY = { 
		1, 1, 1, 0, 1, 0, 1, 1, 1 
	};

	private DrawableBeanExtend mArrowNext;
	
	private Bitmap[] mButtonsImage;
	
	private ArrayList<DrawableBeanExtend> mButtons;
	
	private DrawableBeanExtend mDoor;
	
	/**
	 * One action instance, with no listener, is shared by all nine buttons, so only the door's own
	 * action sets mIsDoorOpen.
	 */
	private Action mButtonMoveAction;
	
	private boolean mIsLevelFinish;
	
	private boolean mIsDoorOpen;
	
	public Level95(Main context) {
		super(context);
		// Loaded here so the button sound is ready when a tap plays it.
		context.loadSound("level_42_light");
		this.mButtonsImage = new Bitmap[3];
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level095_bg, 0,
				null, new Object[] {});

		mArrowNext = generateAndAddDrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1, null, new Object[] {});
		
		this.mDoor = generateAndAddDrawableBean(context, 127, 217, R.drawable.level095_door, 2,
				null, new Object[] {});
		
		// The rect matches the door's own bounds and is also passed to every button, so the door
		// and its buttons share one clipping area.
		Rect doorClipRect = new Rect(this.mDoor.getX(), this.mDoor.getY(), this.mDoor.getX() + this.mDoor.getWidth(), this.mDoor.getY() + this.mDoor.getHeight()); 
		this.mDoor.setClipRect(doorClipRect);
		// Moves left by the door's width, the same distance as the door's action, so the buttons
		// stay in place on the door as it slides.
		this.mButtonMoveAction = new TranslateAction(0, 1, 0, 1, -this.mDoor.getWidth(), 1, 0, 1, 1000, null);
		
		this.mButtonsImage[0] = DrawableBeanExtend.prepareImage(context, R.drawable.level095_button_0, 0);
		this.mButtonsImage[1] = DrawableBeanExtend.prepareImage(context, R.drawable.level095_button_1, 0);
		this.mButtonsImage[2] = DrawableBeanExtend.prepareImage(context, R.drawable.level095_button_2, 0);
		
		ArrayList<DrawableBeanExtend> buttons = this.mButtons = new ArrayList<DrawableBeanExtend>();
		
		// button data: current image index
		generateAndAddDrawableBean(context, 148, 251, this.mButtonsImage[2], doorClipRect, 10,
				buttons,
				new Object[] {2});
		generateAndAddDrawableBean(context, 282, 251, this.mButtonsImage[2], doorClipRect, 10,
				buttons,
				new Object[] {2});
		generateAndAddDrawableBean(context, 416, 251, this.mButtonsImage[2], doorClipRect, 10,
				buttons,
				new Object[] {2});
		
		generateAndAddDrawableBean(context, 148, 367, this.mButtonsImage[2], doorClipRect, 10,
				buttons,
				new Object[] {2});
		generateAndAddDrawableBean(context, 282, 367, this.mButtonsImage[2], doorClipRect, 10,
				buttons,
				new Object[] {2});
		generateAndAddDrawableBean(context, 416, 367, this.mButtonsImage[2], doorClipRect, 10,
				buttons,
				new Object[] {2});
		
		generateAndAddDrawableBean(context, 148, 480, this.mButtonsImage[2], doorClipRect, 10,
				buttons,
				new Object[] {2});
		generateAndAddDrawableBean(context, 282, 480, this.mButtonsImage[2], doorClipRect, 10,
				buttons,
				new Object[] {2});
		generateAndAddDrawableBean(context, 416, 480, this.mButtonsImage[2], doorClipRect, 10,
				buttons,
				new Object[] {2});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(this.context.isLock) {
			return super.onTouchEvent(event);
		}
		
		float x = event.getX();
		float y = event.getY();
		int eventAction = event.getAction();
		
		if(mIsLevelFinish) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(Utils.isContainPoint(this.mArrowNext, x, y) && this.mIsDoorOpen) {
					this.victory();
					this.context.playSound("victory");
				}
			}
			
			return super.onTouchEvent(event);
		}
		
		switch (eventAction) {
			case MotionEvent.ACTION_DOWN:
				DrawableBeanExtend tempDB = findDrawableBeanByCoordinate(x, y, this.mButtons);
				if (tempDB != null) {
					this.context.playSound("level_42_light");
					Object[] objects = (Object[]) tempDB.getData();
					
					int buttonIndex = (Integer) objects[0];
					// The cycle is 2→0→1→2; the new index selects both the stored value and the
					// bitmap.
					buttonIndex = ++buttonIndex % 3;
					
					objects[0] = buttonIndex;
					
					// The image is swapped so that what is shown stays in step with the stored
					// index.
					tempDB.setImage(mButtonsImage[buttonIndex]);
					
				}
				
				// This check runs on every press, including ones that hit no button.
				if(validateLevelFinish()) {
					this.openTheDoor();
				}
				
				break;

			default:
				break;
		}
		return true;
	}
	
	@Override
	public void openTheDoor() {
		this.setOpen(true);
		// Setting this first blocks further button presses while the door moves.
		this.mIsLevelFinish = true;
		Action moveDoor = new TranslateAction(0, 1, 0, 1, -this.mDoor.getWidth(), 1, 0, 1, 1000, this);
		this.mDoor.runAction(moveDoor);
		ArrayList<DrawableBeanExtend> buttons = this.mButtons;
		int size = buttons.size();
		Action buttonMoveAction = this.mButtonMoveAction;
		for(int i = 0; i < size; ++i) {
			// Each button gets the same door-width shift.
			buttons.get(i).runAction(buttonMoveAction);
		}
	}


	@Override
	public void onActionStart(DrawableBeanExtend drawableBeanExtend,
			Action action) {
		
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBeanExtend,
			Action action) {
		// Only the door's action has this level as listener, so this fires when the door stops.
		this.mIsDoorOpen = true;
	}
	
	@Override
	public void start() {
		super.start();
		this.addProperty("level045_knife_toolbar_hd");
		this.addProperty("level059_toolbar_torch");
		this.addProperty("level91_toolbar_brush");
	}
	
	@Override
	public void destroy() {
		super.destroy();
		this.removeProperty("level045_knife_toolbar_hd");
		this.removeProperty("level059_toolbar_torch");
		this.removeProperty("level91_toolbar_brush");
	}
	
	private boolean validateLevelFinish() {

		boolean result = true;

		ArrayList<DrawableBeanExtend> buttons = this.mButtons;
		int size = buttons.size();

		int[] finishData = LEVEL_FINISH_INDEX_ARRAY;
		// The loop uses the list's size but reads the table by position, so the table's length
		// must be at least the number of buttons.
		for (int i = 0; i < size; ++i) {
			DrawableBeanExtend button = buttons.get(i);
			Object[] objects = (Object[]) button.getData();
			// a button marked 1 must show index 1; any other button must not
			result &= ((finishData[i] == 1 && (Integer) objects[0] == finishData[i]) || ((finishData[i] != 1) && ((Integer) objects[0] != 1)));
			
		}

		return result;
	}
}
