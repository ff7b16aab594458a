/*
 * Runs a tangram puzzle level in which seven pieces must be dragged onto target spots inside a
 * door. A touch down picks the piece under the finger and lifts its z-index. Moves drag it inside
 * the bounds set in onSizeChanged. The release restores the z-index and checks every piece against
 * its target. Once all pieces are close enough, openTheDoor snaps them into place, then the
 * handler slides the door and pieces left, and the door animation's stop callback unlocks the next
 * arrow, whose tap calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level83 extends LevelViewExtend implements Action.OnActionListener {

	/**
	 * Z-index given to the dragged piece; it is higher than every z-index assigned in the
	 * constructor, the highest of which is 16.
	 */
	private static final int MAX_Z_INDEX = 20;

	boolean isSkip = true;

	private DrawableBeanExtend mDoor;

	/**
	 * Set false by openTheDoor and true by onActionStop when the door's slide ends, so the next
	 * arrow works only after the door has moved.
	 */
	private boolean mIsDoorOpen;

	/**
	 * The door's starting bounds, used as the clip rectangle for the door and, during the final
	 * slide, for every piece.
	 */
	private Rect mDoorRect;

	/**
	 * Pieces in creation order; each one's data is an Object[] holding its target x and y as
	 * Integers, which are passed through convertCoordinate before use.
	 */
	private ArrayList<DrawableBeanExtend> mTangrams;

	private boolean mIsLevelFinish;

	/**
	 * Last touch position, so each move shifts the piece by the change since the previous event
	 * instead of jumping it under the finger.
	 */
	private float mLastMotionX;

	private float mLastMotionY;

	private DrawableBeanExtend mMotionTangram;

	/**
	 * Z-index the dragged piece had before it was lifted, restored on release.
	 */
	private int mDragTangramZIndex;

	/**
	 * Lowest and rightmost edges a dragged piece may reach, in pixels; they are set only in
	 * onSizeChanged and stay 0 until the view is sized.
	 */
	private int mBoundsBottom;

	private int mBoundsRight;

	private DrawableBeanExtend mArrowNext;

	/**
	 * Runs one second after openTheDoor, once the 500 ms snap animations are done, and slides the
	 * door and every piece left by the door's width over 1000 ms. Only the door's action gets this
	 * level as listener, so the door's slide is the one that reports its end to onActionStop.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final Rect doorRect = mDoorRect;
			int parallaxWidth = mDoor.getWidth();
			ArrayList<DrawableBeanExtend> tangrams = mTangrams;
			int size = tangrams.size();

			// Translate door
			mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor.getY(), mDoor.getX() - parallaxWidth, mDoor.getY(), 1000,
					Level83.this));

			// Translate tangrams
			for (int i = size - 1; i >= 0; i--) {
				DrawableBeanExtend tangramDrawableBean = tangrams.get(i);
				// Each piece gets the same clip rectangle as the door, so both are clipped to the
				// door's starting area while they slide together.
				tangramDrawableBean.setClipRect(doorRect);
				tangramDrawableBean.runAction(new TranslateAction(tangramDrawableBean.getX(), tangramDrawableBean.getY(),
						tangramDrawableBean.getX() - parallaxWidth, tangramDrawableBean.getY(), 1000));
			}
		}
	};

	public Level83(Main context) {
		super(context);

		// Generate and add background
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level083_bg, 0, null);

		// Generate and add next arrow
		mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1, null);

		// Generate & add door
		mDoor = generateAndAddDrawableBean(context, 127, 215, R.drawable.level083_door, 9, null);
		// Built before anything moves, so it keeps the door's starting position after the door
		// slides away.
		mDoorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(mDoorRect);

		mTangrams = new ArrayList<DrawableBeanExtend>();

		// Generate & add tangrams, each with its target coordinate as data
		generateAndAddDrawableBean(context, 0, 570, R.drawable.level083_2, 10, mTangrams, 132, 449);
		generateAndAddDrawableBean(context, 2, 105, R.drawable.level083_5, 11, mTangrams, 132, 224);
		generateAndAddDrawableBean(context, 513, 103, R.drawable.level083_6, 12, mTangrams, 382, 337);
		generateAndAddDrawableBean(context, 261, 106, R.drawable.level083_4, 14, mTangrams, 256, 224);
		generateAndAddDrawableBean(context, 520, 569, R.drawable.level083_3, 13, mTangrams, 389, 224);
		generateAndAddDrawableBean(context, 0, 337, R.drawable.level083_7, 15, mTangrams, 257, 337);
		generateAndAddDrawableBean(context, 514, 345, R.drawable.level083_1, 16, mTangrams, 132, 337);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Init bounds
		View toolbar = context.findViewById(R.id.v_toolbar);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// The bottom bound is the screen height minus the toolbar's measured height minus 50 dp in
		// pixels; for example 1280 minus a 100 px toolbar minus 100 px (50 dp at density 2) gives
		// 1080.
		mBoundsBottom = (int) (displayMetrics.heightPixels - toolbar.getMeasuredHeight() - TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics));
		mBoundsRight = displayMetrics.widthPixels;
	}

	@Override
	public void start() {
		super.start();

		// Add properties to LevelView
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");

	}

	@Override
	public void destroy() {
		// Undoes start by removing the same two properties it added.
		super.destroy();

		// Remove properties to LevelView
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		// While context.isLock is set, events go straight to the superclass and no piece moves.
		if (context.isLock) {
			ret = super.onTouchEvent(event);
			return ret;
		}

		final float x = event.getX();
		final float y = event.getY();
		final int action = event.getAction();

		// After the puzzle is solved, dragging stops; only a down on the next arrow counts, and
		// only once mIsDoorOpen shows that the door slide has ended.
		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen) {
				victory();
				context.playSound("victory");
			}

			ret = super.onTouchEvent(event);
			return ret;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Find tangram by collision
			DrawableBeanExtend motionTangram = findTangramByCoordinate(x, y);
			mMotionTangram = motionTangram;
			mLastMotionX = x;
			mLastMotionY = y;

			// Raise tangram z-index (prevent miss interaction)
			if (motionTangram != null) {
				mDragTangramZIndex = motionTangram.getZIndex();
				motionTangram.setZIndex(MAX_Z_INDEX);
			}

			// Returning true only when a piece was hit keeps the rest of this gesture coming to
			// the view; after a miss no move or up for that gesture is delivered.
			if (motionTangram != null) {
				return true;
			}
			return false;

		case MotionEvent.ACTION_MOVE:
			// Translate the tangram follow touch
			if (mMotionTangram != null) {
				DrawableBeanExtend drawableBean = mMotionTangram;
				float dy = y - mLastMotionY;
				float dx = x - mLastMotionX;
				int newX = (int) (drawableBean.getX() + dx);
				// Keeps the piece fully on screen: with mBoundsRight 720 and a 200 px wide piece,
				// a move to x 600 becomes 520 and a move to -15 becomes 0; y is clamped the same
				// way against mBoundsBottom.
				newX = Math.min(newX, mBoundsRight - drawableBean.getWidth());
				newX = Math.max(0, newX);
				int newY = (int) (drawableBean.getY() + dy);
				newY = Math.min(newY, mBoundsBottom - drawableBean.getHeight());
				newY = Math.max(0, newY);

				drawableBean.setX(newX);
				drawableBean.setY(newY);

				mLastMotionX = x;
				mLastMotionY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			// Reset z-index
			if (mMotionTangram != null) {
				mMotionTangram.setZIndex(mDragTangramZIndex);
			}
			mMotionTangram = null;

			// Verify for open door
			mIsLevelFinish = validateLevelFinish();
			if (mIsLevelFinish) {
				isSkip = false;
				openTheDoor();
			}
			break;
		}

		ret = super.onTouchEvent(event);
		return ret;
	}

	/**
	 * Validate all tangrams are in their target place
	 * 
	 * @return true if every tangram is close enough to its target coordinate
	 */
	protected boolean validateLevelFinish() {

		ArrayList<DrawableBeanExtend> tangrams = mTangrams;
		int size = tangrams.size();

		for (int i = size - 1; i >= 0; i--) {
			DrawableBeanExtend drawableBean = tangrams.get(i);

			// Verify collision tangram
			Object[] tangramRightCoordinates = (Object[]) drawableBean.getData();
			float roundCurrentX = drawableBean.getX();
			int roundRightX = ((Integer) tangramRightCoordinates[0]).intValue();
			float roundCurrentY = drawableBean.getY();
			int roundRightY = ((Integer) tangramRightCoordinates[1]).intValue();

			// Convert coordinate to real
			roundRightX = convertCoordinate(roundRightX);
			// Targets are converted the same way openTheDoor converts them, so the check and the
			// final snap aim at the same spot.
			roundRightY = convertCoordinate(roundRightY);

			// Verify collision coordinate
			float distance = Utils.getP2PDistance(roundCurrentX, roundCurrentY, roundRightX, roundRightY);
			float tolerance = 20f;

			// Each piece must lie within 20 of its converted target; the first that does not ends
			// the check with false.
			if (distance > tolerance) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Find the tangram shape in tangrams array list by coordinate (touch event)
	 * 
	 * @param x
	 * @param y
	 * @return tangram shape or null
	 */
	public DrawableBeanExtend findTangramByCoordinate(float x, float y) {
		ArrayList<DrawableBeanExtend> tangrams = mTangrams;
		int size = tangrams.size();
		// Searches from the end of the list, so where pieces overlap the one added last is picked;
		// z-index plays no part in the choice.
		for (int i = size - 1; i >= 0; i--) {
			DrawableBeanExtend drawableBean = tangrams.get(i);
			if (Utils.isContainPoint(drawableBean, x, y)) {
				return drawableBean;
			}
		}
		return null;
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {

	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// Only the door's slide is started with this level as listener, so this marks the end of
		// the door animation.
		mIsDoorOpen = true;
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		mIsLevelFinish = true;
		// Cleared here so the next arrow stays inactive until the door's slide, started later by
		// the handler, has ended.
		mIsDoorOpen = false;

		ArrayList<DrawableBeanExtend> tangrams = mTangrams;
		int size = tangrams.size();

		// Each piece is moved to its exact converted target over 500 ms, with no listener
		// attached.
		for (int i = size - 1; i >= 0; i--) {
			DrawableBeanExtend tangramDrawableBean = tangrams.get(i);
			Object[] xy = (Object[]) tangramDrawableBean.getData();

			// Translate the tangram to right place

			tangramDrawableBean.runAction(new TranslateAction(tangramDrawableBean.getX(), tangramDrawableBean.getY(),
					convertCoordinate(((Integer) xy[0]).intValue()), convertCoordinate(((Integer) xy[1]).intValue()), 500));
		}
		// The 1000 ms delay lets the 500 ms snaps finish before the handler slides everything.
		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

}
