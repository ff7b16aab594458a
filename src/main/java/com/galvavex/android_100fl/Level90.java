/*
 * Runs a star-lighting puzzle. Three buttons each cycle through four star pairs, a hidden button
 * lights the last star only while held, and lighting all seven stars slides the door and its stars
 * away to reveal the next arrow. onTouchEvent edits mLightenStarArray, the list of currently lit
 * pairs, and invalidateStars then redraws every star from that list. Only the door's slide reports
 * back, through onActionStop, which sets mIsDoorOpen. The arrow answers taps only once both
 * mIsLevelFinish and mIsDoorOpen are set.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level90 extends LevelViewExtend implements Action.OnActionListener {

    private DrawableBeanExtend mDoor;
    private ArrayList<DrawableBeanExtend> mButtons;
    private ArrayList<DrawableBeanExtend> mStars;
    private Bitmap mButtonImage;
    private Bitmap mStarImage;
    private Bitmap mStarImageLighten;
    private Bitmap mHiddenButtonImage;
    private Bitmap mHiddenButtonImageLighten;
    private DrawableBeanExtend mHiddenButton;
    private DrawableBeanExtend mArrowNext;

    private boolean mIsDoorOpen;
    private boolean mIsLevelFinish;

    private ArrayList<int[]> mLightenStarArray;

    public Level90(Main main) {
        super(main);

        generateAndAddDrawableBean(main, 0, 0, R.drawable.level090_bg, 0, null,
                new Object[0]);

        mArrowNext = generateAndAddDrawableBean(main, 283, 342,
                R.drawable.level001_button_next_hd, 1, null, new Object[0]);

        mDoor = generateAndAddDrawableBean(main, 124, 217,
                R.drawable.level090_door, 2, null, new Object[0]);
        Rect rect = new Rect(mDoor.getX(), mDoor.getY(),
                mDoor.getX() + mDoor.getWidth(), mDoor.getY() + mDoor.getHeight());
        // The door's starting bounds are computed before it moves, and this same rect object is
        // passed to every star below.
        mDoor.setClipRect(rect);

        mButtonImage = DrawableBeanExtend.prepareImage(main,
                R.drawable.level090_button, 0);
        // Each button's data array is {press count, pair 1..4}. The pairs are int[] objects held
        // by reference, so the later remove calls find them by identity.
        mButtons = new ArrayList<DrawableBeanExtend>();
        // data: click count followed by the star pairs lit on each click
        generateAndAddDrawableBean(main, 80, 614, mButtonImage, 10, mButtons,
                new Object[] { 0, new int[] { 1, 2 }, new int[] { 3, 5 },
                        new int[] { 0, 2 }, new int[] { 1, 5 } });
        generateAndAddDrawableBean(main, 276, 614, mButtonImage, 10, mButtons,
                new Object[] { 0, new int[] { 0, 4 }, new int[] { 2, 5 },
                        new int[] { 0, 3 }, new int[] { 1, 4 } });
        generateAndAddDrawableBean(main, 470, 614, mButtonImage, 10, mButtons,
                new Object[] { 0, new int[] { 1, 3 }, new int[] { 2, 4 },
                        new int[] { 0, 1 }, new int[] { 3, 4 } });
        mStarImage = DrawableBeanExtend.prepareImage(main,
                R.drawable.level090_light_0, 0);
        mStarImageLighten = DrawableBeanExtend.prepareImage(main,
                R.drawable.level090_light_1, 0);
        mStars = new ArrayList<DrawableBeanExtend>();
        generateAndAddDrawableBean(main, 135, 218, mStarImage, rect, 20,
                mStars, new Object[0]);
        generateAndAddDrawableBean(main, 199, 259, mStarImage, rect, 20,
                mStars, new Object[0]);
        generateAndAddDrawableBean(main, 237, 322, mStarImage, rect, 20,
                mStars, new Object[0]);
        generateAndAddDrawableBean(main, 287, 382, mStarImage, rect, 20,
                mStars, new Object[0]);
        generateAndAddDrawableBean(main, 308, 459, mStarImage, rect, 20,
                mStars, new Object[0]);
        generateAndAddDrawableBean(main, 393, 474, mStarImage, rect, 20,
                mStars, new Object[0]);
        generateAndAddDrawableBean(main, 434, 403, mStarImage, rect, 20,
                mStars, new Object[0]);

        mHiddenButtonImage = DrawableBeanExtend.prepareImage(main,
                R.drawable.level090_button_polar_0, 0);
        mHiddenButtonImageLighten = DrawableBeanExtend.prepareImage(main,
                R.drawable.level090_button_polar_1, 0);
        // The hidden button is appended to mButtons after the three visible ones, so
        // findButtonByCoordinate reaches it last. Its data holds only the pair {6, 6}, which
        // lights star 6 alone, and it has no press count.
        mHiddenButton = generateAndAddDrawableBean(main, 552, 121,
                mHiddenButtonImage, 21, mButtons,
                new Object[] { new int[] { 6, 6 } });

        mLightenStarArray = new ArrayList<int[]>();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the context is locked, every touch goes to the superclass and nothing here
        // changes.
        if (context.isLock) {
            return super.onTouchEvent(event);
        }

        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        // Once solved, a touch counts only as a tap on the arrow, and only after the door slide
        // has stopped. Returning early here also skips the release branch, so the hidden button
        // and star 6 stay lit.
        if (mIsLevelFinish) {
            if (event.getAction() == MotionEvent.ACTION_DOWN
                    && Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen) {
                context.playSound("victory");
                victory();
            }
            return super.onTouchEvent(event);
        }
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            DrawableBeanExtend button = findButtonByCoordinate(x, y);
            if (button != null && button != mHiddenButton) {
                context.playSound("button");
                Object[] data = (Object[]) button.getData();
                int index = (Integer) data[0];
                // Removing all four of this button's pairs drops whichever one it lit earlier, so
                // each button contributes at most one lit pair at a time.
                mLightenStarArray.remove(data[1]);
                mLightenStarArray.remove(data[2]);
                mLightenStarArray.remove(data[3]);
                mLightenStarArray.remove(data[4]);

                // The fifth press (count 4) darkens everything: every visible counter returns to 0
                // and the lit list is emptied, including other buttons' pairs. Otherwise the pair
                // at data[count + 1] is lit; for example, the left button's first press (count 0)
                // lights stars 1 and 2.
                if (index >= 4) {
                    for (DrawableBeanExtend dbe : mButtons) {
                        Object[] temp = (Object[]) dbe.getData();
                        if (dbe != mHiddenButton) {
                            temp[0] = 0;
                        }
                    }
                    mLightenStarArray.clear();
                } else {
                    mLightenStarArray.add((int[]) data[index + 1]);
                }
                // The count cycles 0,1,2,3,4,0, and after a reset (4 + 1) % 5 gives 0, which
                // matches the loop above.
                data[0] = (index + 1) % 5;

                invalidateStars();
            } else if (button == mHiddenButton) {
                mHiddenButton.setImage(mHiddenButtonImageLighten);
                Object[] data = (Object[]) button.getData();
                mLightenStarArray.add((int[]) data[0]);
                invalidateStars();

                mIsLevelFinish = validateLevelFinish();
                if (mIsLevelFinish) {
                    // The door and all stars slide left by the door's width over 1000 ms. Only the
                    // door's action gets this listener, so only its end sets mIsDoorOpen.
                    int move = mDoor.getWidth();
                    mDoor.runAction(new TranslateAction(mDoor.getX(), mDoor
                            .getY(), mDoor.getX() - move, mDoor.getY(), 1000,
                            this));
                    int size = mStars.size();
                    for (int i = 0; i < size; i++) {
                        DrawableBeanExtend db = mStars.get(i);
                        db.runAction(new TranslateAction(db.getX(), db.getY(),
                                db.getX() - move, db.getY(), 1000));
                    }
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_UP:
            // Any release restores the hidden button's image and unlights star 6.
            mHiddenButton.setImage(mHiddenButtonImage);
            Object[] data = (Object[]) mHiddenButton.getData();
            mLightenStarArray.remove(data[0]);
            invalidateStars();
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * Repaints all seven stars from scratch: first all dark, then both indices of every pair in
     * the lit list. A pair such as {6, 6} simply lights the same star twice. Because the stars are
     * rebuilt from the list, their images always match it, whatever was removed.
     */
    private void invalidateStars() {
        ArrayList<int[]> lightenStarArray = mLightenStarArray;
        ArrayList<DrawableBeanExtend> stars = mStars;
        int size = stars.size();
        int lightenStarQuantity = lightenStarArray.size();
        Bitmap lightbulb = mStarImage;
        Bitmap lightbulbLighten = mStarImageLighten;

        int i;
        for (i = 0; i < size; i++) {
            stars.get(i).setImage(lightbulb);
        }
        for (i = 0; i < lightenStarQuantity; i++) {
            int[] pair = lightenStarArray.get(i);
            stars.get(pair[0]).setImage(lightbulbLighten);
            stars.get(pair[1]).setImage(lightbulbLighten);
        }
    }

    /**
     * Returns true only when every star currently shows the lit bitmap, compared by reference. It
     * reads images, so it must run after invalidateStars.
     */
    private boolean validateLevelFinish() {
        boolean finish = true;
        ArrayList<DrawableBeanExtend> stars = mStars;
        int size = stars.size();
        for (int i = 0; i < size; i++) {
            if (stars.get(i).getImage() != mStarImageLighten) {
                finish = false;
                break;
            }
        }
        return finish;
    }

    /**
     * Returns the first bean in mButtons whose bounds contain the point, or null when none does.
     */
    public DrawableBeanExtend findButtonByCoordinate(float x, float y) {
        for (DrawableBeanExtend db : mButtons) {
            if (Utils.isContainPoint(db, x, y)) {
                return db;
            }
        }
        return null;
    }

    @Override
    void start() {
        super.start();
        context.showPropertys("level045_knife_toolbar_hd");
        context.showPropertys("level059_toolbar_torch");
    }

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
    }

    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
        // This fires when the door slide ends, because the door's action is the only one given
        // this listener.
        mIsDoorOpen = true;
    }

}
