/*
 * Runs a sliding-block puzzle level: four rows of seven block images sit over the door, and a
 * horizontal drag on a block slides it and its neighbours one block width toward that row's gap.
 * Touch events feed moveBlocks, which updates the per-row gap position and starts shared translate
 * actions, while the action callbacks block further drags until a slide stops. After each slide a
 * delayed handler message compares the four gaps with a target pattern. When they match, the door,
 * shelf and blocks run one opening action, and its stop reports victory and saves completion.
 */
package com.galvavex.android_100fl.levels;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level100 extends LevelViewExtend implements Action.OnActionListener {

	/**
	 * Blocks per row, that is columns, not rows; a block's list index is row * 7 + column.
	 */
	private static final int ROW_COUNT = 7;

	private DrawableBeanExtend mDoor;

	private DrawableBeanExtend mShelf;

	private float mLastMotionX;

	/**
	 * Index in mBlocks of the block touched at ACTION_DOWN; -1 means no block is being dragged.
	 */
	private int mDownBlockIndex;

	private Action mMoveLeftAction;

	private Action mMoveRightAction;

	private ArrayList<DrawableBeanExtend> mBlocks;

	private boolean mIsLevelFinish;

	// Per row, the position of the gap between blocks (column index +/- 0.5)
	private float[] mRowEmptyBlockIndex = { 6.5f, 6.5f, 6.5f, 6.5f };

	private int mTouchSlop;

	/**
	 * False while a slide action runs, so moveBlocks ignores drags until onActionStop sets it
	 * back.
	 */
	private boolean mIsMoveFinish = true;

	private Action mDoorOpenAction;

	public Level100(Main context) {
		super(context);

		context.loadSound("level100_slide");

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		generateAndAddDrawableBean(context, 0, 0, R.drawable.level100_bg, 0,
				null);

		DrawableBeanExtend door = generateAndAddDrawableBean(context, 127,
				217, R.drawable.level100_door, 2, null);
		mDoor = door;
		// The door's own bounds become the clip area, and the shelf and every block get the same
		// rectangle.
		Rect doorRect = new Rect(door.getX(), door.getY(), door.getX()
				+ door.getWidth(), door.getY() + door.getHeight());
		door.setClipRect(doorRect);

		mShelf = generateAndAddDrawableBean(context, 127, 217,
				R.drawable.level100_shelf, doorRect, 50, null);

		Bitmap bmpBlock1 = DrawableBeanExtend.prepareImage(context,
				R.drawable.level100_block_1, 0);
		Bitmap bmpBlock2 = DrawableBeanExtend.prepareImage(context,
				R.drawable.level100_block_2, 0);
		Bitmap bmpBlock3 = DrawableBeanExtend.prepareImage(context,
				R.drawable.level100_block_3, 0);
		Bitmap bmpBlock4 = DrawableBeanExtend.prepareImage(context,
				R.drawable.level100_block_4, 0);

		mBlocks = new ArrayList<DrawableBeanExtend>();
		// Only the first block is kept, because its width sets the slide distance; columns are 48
		// px apart from x 131, one row per image.
		DrawableBeanExtend block = generateAndAddDrawableBean(context, 131,
				223, bmpBlock1, doorRect, 15, mBlocks);
		generateAndAddDrawableBean(context, 179, 223, bmpBlock1, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 227, 223, bmpBlock1, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 275, 223, bmpBlock1, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 323, 223, bmpBlock1, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 371, 223, bmpBlock1, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 419, 223, bmpBlock1, doorRect, 15,
				mBlocks);

		generateAndAddDrawableBean(context, 131, 308, bmpBlock2, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 179, 308, bmpBlock2, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 227, 308, bmpBlock2, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 275, 308, bmpBlock2, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 323, 308, bmpBlock2, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 371, 308, bmpBlock2, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 419, 308, bmpBlock2, doorRect, 15,
				mBlocks);

		generateAndAddDrawableBean(context, 131, 394, bmpBlock3, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 179, 394, bmpBlock3, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 227, 394, bmpBlock3, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 275, 394, bmpBlock3, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 323, 394, bmpBlock3, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 371, 394, bmpBlock3, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 419, 394, bmpBlock3, doorRect, 15,
				mBlocks);

		generateAndAddDrawableBean(context, 131, 478, bmpBlock4, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 179, 478, bmpBlock4, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 227, 478, bmpBlock4, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 275, 478, bmpBlock4, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 323, 478, bmpBlock4, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 371, 478, bmpBlock4, doorRect, 15,
				mBlocks);
		generateAndAddDrawableBean(context, 419, 478, bmpBlock4, doorRect, 15,
				mBlocks);

		// Each slide action shifts by one block width, negative for left, and is shared by every
		// block that moves.
		mMoveLeftAction = new TranslateAction(0, 1, 0, 1, -block.getWidth(),
				1, 0, 1, 100, this);
		mMoveRightAction = new TranslateAction(0, 1, 0, 1, block.getWidth(),
				1, 0, 1, 100, this);
		// The door action shifts left by the full door width and is reused for door, shelf and all
		// blocks so they move as one.
		mDoorOpenAction = new TranslateAction(0, 1, 0, 1, -door.getWidth(),
				1, 0, 1, 1000, this);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (context.isLock) {
			return super.onTouchEvent(event);
		}

		final float x = event.getX();
		final float y = event.getY();
		int action = event.getAction();
		if (mIsLevelFinish) {
			return super.onTouchEvent(event);
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mDownBlockIndex = findDrawableBeanIndexByCoordinate(x, y, mBlocks);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
			mDownBlockIndex = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaX = x - mLastMotionX;
			// mLastMotionX is set only on DOWN, so every MOVE past the slop calls moveBlocks
			// again; repeats are refused while a slide runs and, once it stops, because the block
			// is already past the gap in that direction.
			if (-1 != mDownBlockIndex && Math.abs(deltaX) > mTouchSlop) {
				moveBlocks(mDownBlockIndex, deltaX < 0);
				// The win check runs 200 ms later, after the 100 passed as the slide actions'
				// duration.
				mHandler.sendEmptyMessageDelayed(1, 200);
			}
			break;
		}

		return true;
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The mIsLevelFinish test makes the door action start once even when several queued
			// messages arrive.
			if (validateLevelFinish() && !mIsLevelFinish) {
				mIsLevelFinish = true;
				Action action = mDoorOpenAction;

				mDoor.runAction(action);
				ArrayList<DrawableBeanExtend> blocks = mBlocks;
				for (int i = 0, N = blocks.size(); i < N; i++) {
					blocks.get(i).runAction(action);
				}
				mShelf.runAction(action);
			}
		}
	};

	private boolean mIsDoorOpen;

	@Override
	public void openTheDoor() {
		// Skips the puzzle and starts the same opening action as the handler, marking the level
		// finished so touches stop moving blocks.
		this.setOpen(true);
		mIsLevelFinish = true;
		Action action = this.mDoorOpenAction;
		mDoor.runAction(action);
		ArrayList<DrawableBeanExtend> blocks = mBlocks;
		for (int i = 0, N = blocks.size(); i < N; i++) {
			blocks.get(i).runAction(action);
		}
		mShelf.runAction(action);
	}

	private boolean validateLevelFinish() {
		// A gap value splits its row: blocks whose column is above it are shifted right one width,
		// those below stay put. The target has row 0 fully shifted, row 1 from column 2, row 2
		// from column 4 and row 3 from column 5.
		return mRowEmptyBlockIndex[0] == -0.5 && mRowEmptyBlockIndex[1] == 1.5
				&& mRowEmptyBlockIndex[2] == 3.5 && mRowEmptyBlockIndex[3] == 4.5;
	}

	public void moveBlocks(int index, boolean left) {
		if (!mIsMoveFinish) {
			return;
		}

		// Row and column come from the list index, which never changes, so they name a block's
		// home slot, not where it is drawn now.
		int row = (int) Math.floor(index * 1.0f / ROW_COUNT);
		int currentColumn = index % ROW_COUNT;
		float emptyBlockColumn = mRowEmptyBlockIndex[row];
		// A block can only slide toward the gap: with gap 6.5, column 3 dragged left is refused,
		// since 3 < 6.5.
		if ((left && currentColumn < emptyBlockColumn)
				|| (!left && currentColumn > emptyBlockColumn)) {
			return;
		}

		context.playSound("level100_slide");

		ArrayList<DrawableBeanExtend> blocks = mBlocks;
		Action leftAction = mMoveLeftAction;
		Action rightAction = mMoveRightAction;
		// The gap moves to the far side of the touched block, e.g. column 4 dragged right gives
		// 3.5.
		mRowEmptyBlockIndex[row] = left ? currentColumn + 0.5f
				: currentColumn - 0.5f;

		// Walks from the touched block toward the old gap, moving each block. With gap 6.5 and
		// column 4 dragged right, columns 4, 5 and 6 move; with gap 1.5 and column 4 dragged left,
		// columns 4, 3 and 2 move.
		for (;;) {
			DrawableBeanExtend b = blocks.get(row * ROW_COUNT + currentColumn);
			b.runAction(left ? leftAction : rightAction);
			currentColumn += left ? -1 : 1;
			if (left) {
				if (currentColumn <= emptyBlockColumn) {
					break;
				}
			} else {
				if (currentColumn >= emptyBlockColumn) {
					break;
				}
			}
		}

	}

	@Override
	public void start() {
		super.start();

		// These three keys are added on start and removed again in destroy.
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

	@Override
	public void onActionStart(DrawableBeanExtend who, Action what) {
		// Only slide actions lock dragging; the door action leaves mIsMoveFinish unchanged.
		if (what != mDoorOpenAction) {
			mIsMoveFinish = false;
		}
	}

	@Override
	public void onActionStop(DrawableBeanExtend who, Action what) {
		if (what != mDoorOpenAction) {
			mIsMoveFinish = true;
		} else {
			// The door action runs on the door, the shelf and all 28 blocks, so this callback can
			// fire for each of them; mIsDoorOpen makes victory and the save happen once.
			if (!mIsDoorOpen) {
				victory();

				SharedPreferences sp = context.getSharedPreferences(
						Global.PERFERENCE_NAME, 0);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(Global.PER_KEY_COMPLETEMAIN, true);
				// commit writes the completion flag before returning.
				editor.commit();
				mIsDoorOpen = true;
			}
		}
	}
}
