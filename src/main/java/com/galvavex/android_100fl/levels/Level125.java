/*
 * Runs a 3-by-3 tile puzzle drawn over a door. Each tap cycles a tile through three images, and
 * the tiles must match a fixed pattern. Each tile's state is held in data[0] of its bean; tiles
 * whose state is 10 never change and are not checked. After each tap, validateLevelFinish compares
 * the states with LEVEL_FINISH_INDEX_ARRAY. On a match, openTheDoor runs one translate action on
 * the door and on every tile. When that action stops, onActionStop sets the flag that allows the
 * next arrow to trigger victory.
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

public class Level125 extends LevelViewExtend implements
		Action.OnActionListener {

    /**
     * These are the target states by position in mBlocks. A tile whose data[0] is 10 is skipped,
     * so its entry here is never compared.
     */
    private final static int[] LEVEL_FINISH_INDEX_ARRAY = {0, 2, 1, 1, 0, 2, 2, 1, 0};
    /**
     * The index into this array is a tile's state: 0 shows level125_1, 1 shows level125_2 and 2
     * shows level125_3.
     */
    private Bitmap[] mImages = new Bitmap[3];
	private boolean mIsDoorOpen;
    private boolean mIsLevelFinish;
	private DrawableBeanExtend mDoor;
	private ArrayList<DrawableBeanExtend> mBlocks;
	private Action mDoorOpenAction;
	private DrawableBeanExtend mArrowNext;
	private String assertDec = "annex/level25/";

	public Level125(Main context) {
		super(context);

        context.loadSound("level105_books_fall");
        context.loadSound("level105_button_change");

		generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec
				+ "level125_bg.jpg"), 0, null);

		mArrowNext = generateAndAddDrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1, null);
        
        /** door */
		mDoor = generateAndAddDrawableBean(context, 127, 225,
				generateBmpFromAssert(assertDec + "level125_door.png"), 5, null);
		// The clip rectangle extends 50 pixels below the door and is shared with every tile, so
		// the tiles are hidden like the door as it slides away.
		Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight() + 50);
		mDoor.setClipRect(doorRect);

		/** action */
		mDoorOpenAction = new TranslateAction(0,
				1, 0, 1,
				-mDoor.getWidth(), 1, 0, 1, 1000, this);
		
		/** item図片 */
		Bitmap open = generateBmpFromAssert(assertDec + "level125_1.png");
        Bitmap lose = generateBmpFromAssert(assertDec + "level125_2.png");
        Bitmap close = generateBmpFromAssert(assertDec + "level125_3.png");
        
        mImages[0] = open;
        mImages[1] = lose;
        mImages[2] = close;
		
		/** item */
		mBlocks = new ArrayList<DrawableBeanExtend>();
		generateAndAddDrawableBean(context, 130, 224, open, doorRect, 9, mBlocks, 10);	
		generateAndAddDrawableBean(context, 257, 224, open, doorRect, 9, mBlocks, 0);	
		generateAndAddDrawableBean(context, 384, 224, open, doorRect, 9, mBlocks, 0);	
		
		generateAndAddDrawableBean(context, 130, 338, open, doorRect, 9, mBlocks, 0);	
		generateAndAddDrawableBean(context, 257, 338, open, doorRect, 9, mBlocks, 0);	
		generateAndAddDrawableBean(context, 384, 338, close, doorRect, 9, mBlocks, 10);	
		
		generateAndAddDrawableBean(context, 130, 452, open, doorRect, 9, mBlocks, 0);	
		generateAndAddDrawableBean(context, 257, 452, lose, doorRect, 9, mBlocks, 10);	
		generateAndAddDrawableBean(context, 384, 452, open, doorRect, 9, mBlocks, 0);	
	}
	
	@Override
	public void openTheDoor() {
		setOpen(true);
        mIsLevelFinish = true;
		// The same action object is run on the door and on every tile so that they move together.
		mDoor.runAction(mDoorOpenAction);
		
		int blockCount = mBlocks.size();
		for (int index = 0; index < blockCount; index++) {
			DrawableBeanExtend block = mBlocks.get(index);
			block.runAction(mDoorOpenAction);
		}
	}

    @Override
    public void onActionStart(DrawableBeanExtend drawableBeanExtend, Action action) {

    }

    @Override
    public void onActionStop(DrawableBeanExtend drawableBeanExtend, Action action) {
        // This gates the next arrow, so victory can fire only after the slide has finished.
        mIsDoorOpen = true;
    }

    @Override
    public void start() {
        super.start();
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return super.onTouchEvent(event);
		} else {
			float currentX = event.getX();
			float currentY = event.getY();
			DrawableBeanExtend drawableBean;
			int action = event.getAction();

            if (mIsLevelFinish) {
                /** 判断下一关 */
                if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, currentX, currentY) && mIsDoorOpen) {
                    /** 过关回调 */
                    victory();

                    /** 声音 */
                    context.playSound("victory");

                }
                return super.onTouchEvent(event);
            } else {
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						drawableBean = findDrawableBeanByCoordinate(currentX, currentY, mBlocks);
						if (drawableBean != null) {
							Object[] data = (Object[]) drawableBean.getData();
							// Tiles in state 10 swallow the tap. The others move to the next of
							// the three states, for example 2 goes to (2 + 1) % 3 = 0, which shows
							// mImages[0].
							if ((Integer) data[0] != 10) {
								data[0] = ((Integer) data[0] + 1) % 3;
								context.playSound("level105_button_change");
								drawableBean.setImage(mImages[(Integer) data[0]]);
								boolean finish = validateLevelFinish();
								if (finish) {
									openTheDoor();
								}
							} else {
								return true;
							}
						}

						break;

					default:
						break;
				}
				return true;
			}

		}
	}

	/**
	 * Walks mBlocks in order and fails at the first tile that is not in state 10 and differs from
	 * the target at the same position. It returns true when every tile that can change matches.
	 */
	private boolean validateLevelFinish() {
		boolean isLevelFinish;
		isLevelFinish = true;
		
		int blockCount = mBlocks.size();
        int [] levelFinishIndexArray = LEVEL_FINISH_INDEX_ARRAY;
		for (int index = 0; index < blockCount; index++) {
			DrawableBeanExtend block = mBlocks.get(index);
			Object[] data = (Object[]) block.getData();
			System.out.println("(Integer) data[0]="+(Integer) data[0]);
			if ((Integer) data[0] != 10) {
				if ((Integer) data[0] != levelFinishIndexArray[index]) {
					isLevelFinish = false;
					break;
				}
			}
		}
		
		return isLevelFinish;
	}

	@Override
	public void destroy() {
		super.destroy();
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
	}

}
