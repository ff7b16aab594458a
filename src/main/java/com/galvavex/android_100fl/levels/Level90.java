/*
 * Runs a star-lighting puzzle in which three buttons each cycle through four pairs of the seven
 * star indices, and a hidden button lights star 6 only while it is held. A press on a regular
 * button drops all of its pairs from mLightenStarArray and adds the pair for its current click
 * count, and invalidateStars then repaints every star from that list. Pressing the hidden button
 * while the other six stars are lit makes validateLevelFinish succeed, which slides the door and
 * its stars left. The next arrow wins only after the door animation reports its end through
 * onActionStop.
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

public class Level90 extends LevelViewExtend implements Action.OnActionListener {

	private DrawableBeanExtend mArrowNext;
	/**
	 * Set once every star is lit; from then on touches only look for the next arrow.
	 */
	private boolean mIsLevelFinish;
	/**
	 * Becomes true only in onActionStop after the door slide ends, so the arrow cannot win
	 * mid-animation.
	 */
	private boolean mIsDoorOpen;
	private DrawableBeanExtend mDoor;
	private Bitmap mButtonImage;
	/**
	 * Holds the three regular buttons in creation order and then the hidden button, which is also
	 * the search order of findButtonByCoordinate.
	 */
	private ArrayList<DrawableBeanExtend> mButtons;
	private Bitmap mStarImage;
	private Bitmap mStarImageLighten;
	private ArrayList<DrawableBeanExtend> mStars;
	private Bitmap mHiddenButtonImage;
	private Bitmap mHiddenButtonImageLighten;
	private DrawableBeanExtend mHiddenButton;
	/**
	 * Pairs of indices into mStars that are currently lit; entries are the same int[] objects held
	 * in button data, so remove(Object) matches them by reference.
	 */
	private ArrayList<int[]> mLightenStarArray;

	public Level90(Main context) {
		super(context);

		// Init wall
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level090_bg,
				0, null);

		// Init next cursor
		mArrowNext = generateAndAddDrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1, null);

		// Init the door
		mDoor = generateAndAddDrawableBean(context, 124, 217,
				R.drawable.level090_door, 2, null);
		// The door is clipped to its own starting rectangle, so as it slides left by its width it
		// disappears rather than drawing over the wall; the stars get the same clip.
		Rect doorRect = new Rect(mDoor.getX(), mDoor.getY(), mDoor.getX()
				+ mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
		mDoor.setClipRect(doorRect);

		// Init buttons
		mButtonImage = DrawableBeanExtend.prepareImage(context,
				R.drawable.level090_button, 0);
		mButtons = new ArrayList<>();
		// onTouchEvent reads each button's data as {click count, pair1..pair4}: the leading 0 is
		// the starting count and each int[] names two of the seven stars (indices 0-6) lit at that
		// count.
		generateAndAddDrawableBean(context, 80, 614, mButtonImage,
				10, mButtons, 0, new int[] { 1, 2 }, new int[] { 3,
						5 }, new int[] { 0, 2 }, new int[] { 1, 5 });
		generateAndAddDrawableBean(context, 276, 614, mButtonImage,
				10, mButtons, 0, new int[] { 0, 4 }, new int[] { 2,
						5 }, new int[] { 0, 3 }, new int[] { 1, 4 });
		generateAndAddDrawableBean(context, 470, 614, mButtonImage,
				10, mButtons, 0, new int[] { 1, 3 }, new int[] { 2,
						4 }, new int[] { 0, 1 }, new int[] { 3, 4 });

		// Init stars
		mStarImage = DrawableBeanExtend.prepareImage(context,
				R.drawable.level090_light_0, 0);
		mStarImageLighten = DrawableBeanExtend.prepareImage(context,
				R.drawable.level090_light_1, 0);

		mStars = new ArrayList<>();
		generateAndAddDrawableBean(context, 135, 218, mStarImage, doorRect,
				20, mStars);
		generateAndAddDrawableBean(context, 199, 259, mStarImage, doorRect,
				20, mStars);
		generateAndAddDrawableBean(context, 237, 322, mStarImage, doorRect,
				20, mStars);
		generateAndAddDrawableBean(context, 287, 382, mStarImage, doorRect,
				20, mStars);
		generateAndAddDrawableBean(context, 308, 459, mStarImage, doorRect,
				20, mStars);
		generateAndAddDrawableBean(context, 393, 474, mStarImage, doorRect,
				20, mStars);
		generateAndAddDrawableBean(context, 434, 403, mStarImage, doorRect,
				20, mStars);

		// Init the hidden button
		mHiddenButtonImage = DrawableBeanExtend.prepareImage(context,
				R.drawable.level090_button_polar_0, 0);
		mHiddenButtonImageLighten = DrawableBeanExtend.prepareImage(context,
				R.drawable.level090_button_polar_1, 0);

		// The hidden button's data holds only the pair {6,6}, so it lights star 6 alone; being
		// last in mButtons, it loses any overlapping hit test to a regular button.
		mHiddenButton = generateAndAddDrawableBean(context, 552, 121,
				mHiddenButtonImage, 21, mButtons,
				new int[] { 6, 6 });

		mLightenStarArray = new ArrayList<>();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the host is locked, touches go straight to the base view.
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();

		// After the stars are complete only an ACTION_DOWN on the arrow matters, and it wins only
		// once the door slide has finished.
		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& Utils.isContainPoint(mArrowNext, x, y)) {
				if (mIsDoorOpen) {
					context.playSound("victory");
					victory();
				}
			}
			return super.onTouchEvent(event);

		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Get the touched button
			DrawableBeanExtend pressedButton = findButtonByCoordinate(x, y);
			// The click count selects the pair: a first press lights pair 1 and a fourth press
			// lights pair 4. For example, pressing the left button four times ({1,5}), the middle
			// three times ({0,3}) and the right twice ({2,4}) lights stars 0-5.
			if (pressedButton != null && pressedButton != mHiddenButton) {
				context.playSound("button");
				Object[] pressedButtonData = (Object[]) pressedButton.getData();

				// get the data of the pressed the button
				int clickTime = (Integer) pressedButtonData[0];

				// reset lighten array
				mLightenStarArray.remove(pressedButtonData[1]);
				mLightenStarArray.remove(pressedButtonData[2]);
				mLightenStarArray.remove(pressedButtonData[3]);
				mLightenStarArray.remove(pressedButtonData[4]);

				// Add missing lighten star for 1, 2, 3, 4 time clicks
				if (clickTime < 4) {
					// clickTime + 1 maps counts 0-3 onto data slots 1-4.
					mLightenStarArray.add((int[]) pressedButtonData[clickTime + 1]);
				} else {
					// blank the pressedTime to 0
					ArrayList<DrawableBeanExtend> buttons = mButtons;
					for (int i = 0, j = buttons.size(); i < j; i++) {
						DrawableBeanExtend button = buttons.get(i);
						Object[] data = (Object[]) button.getData();
						if (button != mHiddenButton) {
							data[0] = 0;
						}
					}
					mLightenStarArray.clear();
				}

				// Increase the click time by 1
				pressedButtonData[0] = (clickTime + 1) % 5;

				// invalidate stars
				invalidateStars();
			} else if (pressedButton == mHiddenButton) {
				// The finish check happens only here, so star 6 must be held lit by the hidden
				// button while the other six are already lit.
				mHiddenButton.setImage(mHiddenButtonImageLighten);

				Object[] data = (Object[]) pressedButton.getData();
				mLightenStarArray.add((int[]) data[0]);
				invalidateStars();

				mIsLevelFinish = validateLevelFinish();
				if (mIsLevelFinish) {
					// Open the door
					openTheDoor();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
			// Release, cancel or outside unlights the hidden button and drops one {6,6} entry, so
			// star 6 stays lit only while it is held.
			mHiddenButton.setImage(mHiddenButtonImage);
			Object[] data = (Object[]) mHiddenButton.getData();
			mLightenStarArray.remove(data[0]);
			invalidateStars();
			break;
		}
		return true;
	}

	@Override
	public void openTheDoor() {
		final int DURATION = 1000;
		setOpen(true);
		// mIsLevelFinish is forced true and mIsDoorOpen false, so touches wait on the arrow until
		// the door's TranslateAction calls onActionStop.
		mIsLevelFinish = true;
		mIsDoorOpen = false;
		int doorWidth = mDoor.getWidth();
		mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor.getY(), 
				mDoor.getX() - doorWidth, mDoor.getY(), DURATION, this));
		
		ArrayList<DrawableBeanExtend> stars = mStars;
		// Only the door's action reports to this listener; the stars move by the same width over
		// the same duration, inside the same clip.
		for (int i = 0, j = stars.size(); i < j; i++) {
			DrawableBeanExtend star = stars.get(i);
			star.runAction(new TranslateAction(star.getX(), star.getY(), star
					.getX() - doorWidth, star.getY(), DURATION));
		}
	}

	/**
	 * Rebuilds every star image from scratch: all off, then both indices of each lit pair on, so a
	 * star named twice (as in {6,6}) is simply set twice.
	 */
	private void invalidateStars() {
		ArrayList<int[]> lightenStarArray = mLightenStarArray;
		ArrayList<DrawableBeanExtend> stars = mStars;
		int starsSize = stars.size();
		int lightenStarArraySize = lightenStarArray.size();
		Bitmap starImage = mStarImage;
		Bitmap starImageLighten = mStarImageLighten;

		// Reset all the star to normal image
		for (int i = 0; i < starsSize; i++) {
			stars.get(i).setImage(starImage);
		}

		// Lightens the missing star
		for (int i = 0; i < lightenStarArraySize; i++) {
			int[] lightenStarPair = lightenStarArray.get(i);
			stars.get(lightenStarPair[0]).setImage(starImageLighten);
			stars.get(lightenStarPair[1]).setImage(starImageLighten);
		}
	}

	/**
	 * Completion means every star currently shows the lit bitmap, compared by reference, so it
	 * reflects exactly what invalidateStars last set.
	 */
	private boolean validateLevelFinish() {
		ArrayList<DrawableBeanExtend> stars = mStars;
		for (int i = 0, j = stars.size(); i < j; i++) {
			if (stars.get(i).getImage() != mStarImageLighten) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the first button in mButtons whose bounds contain the point, or null.
	 */
	public DrawableBeanExtend findButtonByCoordinate(float x, float y) {
		ArrayList<DrawableBeanExtend> buttons = mButtons;
		for (int i = 0, j = buttons.size(); i < j; i++) {
			DrawableBeanExtend button = buttons.get(i);
			if (Utils.isContainPoint(button, x, y)) {
				return button;
			}
		}
		return null;
	}

	@Override
	public void start() {
		super.start();
		// These toolbar items are added on start and removed again in destroy.
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
	}

	@Override
	public void destroy() {
		super.destroy();
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
		// nothing to do
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// Only the door's TranslateAction passes this level as its listener, so this marks the end
		// of the door slide and enables the next arrow.
		mIsDoorOpen = true;
	}
}
