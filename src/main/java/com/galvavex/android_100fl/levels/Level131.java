/*
 * A sound-sequence lock level: five buttons each play their own note, and the player must press
 * them in the 22-step order in LEVEL_FINISH_INDEX_ARRAY to open a pair of sliding doors.
 * onTouchEvent drives the flow. A hint button toggles a MediaPlayer tune, and other input is
 * blocked while it plays. Each correct press advances userIndex and tilts the bell, and Handler
 * callbacks later reset both the bell and the progress. Reaching the end calls openTheDoor, which
 * slides both doors apart; onActionStop then marks the door open so a tap on the next arrow wins.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.io.IOException;
import java.util.ArrayList;

public class Level131 extends LevelViewExtend implements Action.OnActionListener {
    private Bitmap[] mImages = new Bitmap[5];
    private Bitmap[] mImagesSound = new Bitmap[2];
    private boolean mIsLevelFinish;
    private boolean mIsDoorOpen;
    private String assertDec = "annex/level31/";
    Handler mhandler = new Handler();
    /**
     * Posted 5000 after every correct press and cancelled first, so each gap between correct
     * presses must stay under five seconds or the sequence restarts from the first step.
     */
    Runnable timeRunnalbe = new Runnable() {
@Override
        public void run() {
                userIndex = 0;
            
        }
       
    };
    /**
     * Posted 100 after a correct press to set the bell back from its 30-degree tilt, giving a
     * short swing.
     */
    Runnable rotateRunnalbe = new Runnable() {
        @Override
        public void run() {
            dbLingdang.setRotateDegree(0, -1, -1);
        }
       
    };
    int userIndex=0;
    /**
     * Expected button tags in press order, with userIndex pointing at the next one due; the first
     * seven presses must all be tag 3, the button drawn at x 285.
     */
    private static final int[] LEVEL_FINISH_INDEX_ARRAY = new int[] {
            3,3,3,3,3,3,3,5,1,2,
            3,4,4,4,4,3,3,5,5,4,
            2,1
    };
    /**
     * True while the hint tune plays; button presses are ignored in that state.
     */
    boolean isPlaySound = false;

    private DrawableBeanExtend mArrowNext;
    DrawableBeanExtend doorLeft;
    DrawableBeanExtend doorRight;
    private Action mDoorOpenActionLeft;
    private Action mDoorOpenActionRight;
    private ArrayList<DrawableBeanExtend> mBlocks;
    /**
     * MediaPlayer.create returns a prepared player, so only the first playback may skip prepare();
     * after stop() the player must be prepared again before start().
     */
    boolean isFirst = true;
	DrawableBeanExtend dbSound;
	MediaPlayer player = MediaPlayer.create(context, R.raw.level131_bgm);
	DrawableBeanExtend dbLingdang;

    public Level131(Main context) {
        super(context);

        context.loadSound("level105_books_fall");
        context.loadSound("level105_button_change");

        generateAndAddDrawableBean(context, 0, 0,
                generateBmpFromAssert(assertDec + "level131_bg.jpg"), 0, null,
                new Object[0]);
        mArrowNext = generateAndAddDrawableBean(context, 283, 345,
                R.drawable.level001_button_next_hd, 1, null, new Object[0]);
        doorLeft = generateAndAddDrawableBean(context, 127, 222,
                generateBmpFromAssert(assertDec + "level131_door_left.png"), 5,
                null, new Object[0]);
        doorRight = generateAndAddDrawableBean(context, 320, 222,
                generateBmpFromAssert(assertDec + "level131_door_right.png"), 5,
                null, new Object[0]);
        generateAndAddDrawableBean(context, 114, 215,
                generateBmpFromAssert(assertDec + "level131_door_front.png"),
                10, null, new Object[0]);
        
        // Each door is clipped to its own starting bounds, its position plus its size, so once it
        // slides it shows only inside the opening it first covered.
        Rect doorRect = new Rect(doorLeft.getX(), doorLeft.getY(),
                doorLeft.getX() + doorLeft.getWidth(), doorLeft.getY()
                        + doorLeft.getHeight());
        doorLeft.setClipRect(doorRect);
        Rect doorRightRect = new Rect(doorRight.getX(), doorRight.getY(),
                doorRight.getX() + doorRight.getWidth(), doorRight.getY()
                        + doorRight.getHeight());
        doorRight.setClipRect(doorRightRect);
        // The left door shifts by its negative width and the right door by its positive width over
        // 1000, and both report to this class so onActionStop can fire.
        mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1,
                -doorLeft.getWidth(), 1, 0, 1, 1000, this);
        mDoorOpenActionRight = new TranslateAction(0, 1, 0, 1,
                doorRight.getWidth(), 1, 0, 1, 1000, this);

        mImages[0] = generateBmpFromAssert(assertDec + "level131_button.png");
        for (int i = 0; i < mImages.length; i++) {
            mImages[i] = generateBmpFromAssert(assertDec + "level131_button"
                    + (i + 1) + ".png");
        }
        mBlocks = new ArrayList<DrawableBeanExtend>();
        // Buttons sit in a row at y 600 with x equal to 95 times their tag: 95, 190, 285, 380 and
        // 475. The tag in each bean's data names its sound and is compared with the sequence.
        int startX = 95;
        int hight = 600;
        generateAndAddDrawableBean(context, startX, hight, mImages[0], null, 9,
                mBlocks, new Object[] { 1 });
        generateAndAddDrawableBean(context, (int) (startX * 2), hight,
                mImages[1], null, 9, mBlocks, new Object[] { 2 });
        generateAndAddDrawableBean(context, (int) (startX * 3), hight,
                mImages[2], null, 9, mBlocks, new Object[] { 3 });
        generateAndAddDrawableBean(context, (int) (startX * 4), hight,
                mImages[3], null, 9, mBlocks, new Object[] { 4 });
        generateAndAddDrawableBean(context, (int) (startX * 5), hight,
                mImages[4], null, 9, mBlocks, new Object[] { 5 });

        mImagesSound[0] = generateBmpFromAssert(assertDec + "level131_hint.png");
        mImagesSound[1] = generateBmpFromAssert(assertDec + "level131_hint_h.png");

        // The data array holds the hint toggle: 0 while idle and 1 while the tune plays.
        dbSound = generateAndAddDrawableBean(context, 40, 450,
                mImagesSound[0], null, 9,
                null, new Object[] { 0 });
        dbLingdang = generateAndAddDrawableBean(context, 274, 172,
        		generateBmpFromAssert(assertDec + "level131_bell.png"), null, 10,
        		null, new Object[] { 0 });
    }

    @Override
    public void openTheDoor() {
        setOpen(true);

        mIsLevelFinish = true;
        doorLeft.runAction(mDoorOpenActionLeft);
        doorRight.runAction(mDoorOpenActionRight);
    }

    public boolean onTouchEvent(android.view.MotionEvent event) {
        if (context.isLock) {
            return super.onTouchEvent(event);
        }
        final float x = event.getX();
        final float y = event.getY();
        int action = event.getAction();
        // After the sequence is solved, only a down press on the arrow matters, and only once the
        // door slide has finished.
        if (mIsLevelFinish) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (Utils.isContainPoint(mArrowNext, x, y) && mIsDoorOpen) {
                    victory();
                    context.playSound("victory");
                }
            }
            return super.onTouchEvent(event);
        } else {
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (Utils.isContainPoint(dbSound, x, y)) {
                	// The toggle flag lives in the bean's own data array and is changed in place,
                	// so it carries over to later touches.
                	Object[] data =(Object[]) dbSound.getData();
                	int tag = (Integer) data[0];
                	if(tag == 0){
                		dbSound.setImage(mImagesSound[1]);
                		data[0] = 1;
                    try {
                    	if(!isFirst){
                    		player.prepare();
                    	}
						player.seekTo(0);
						player.start();
						isFirst = false;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
                	isPlaySound = true;
                	}else if(tag== 1){
                		dbSound.setImage(mImagesSound[0]);;
                		data[0] = 0;
                		player.stop();
                		isPlaySound = false;
                	}
                	return false;
                }else if(isPlaySound){
    				return false;
    			}
                DrawableBeanExtend drawableBean = findDrawableBeanByCoordinate(
                        x, y, mBlocks);
                if (drawableBean != null) {
                	Object[] data =(Object[]) drawableBean.getData();
                	int tag = (Integer) data[0];
                	
                	// The sound name is built from the tag; for example, tag 4 plays level131_4.
                	String soundPath ="level131_";
                	soundPath =soundPath+ tag;
                    context.playSound(soundPath);
                	
                	// A wrong press resets progress and does not count as a new first step. If 5
                	// is expected at step 8 and 3 is pressed, userIndex goes to 0 even though 3 is
                	// the first value in the sequence.
                	if(tag!=LEVEL_FINISH_INDEX_ARRAY[userIndex]){
                		userIndex =0;
                		System.out.println("错了");
                    	return false;
                	}
                	System.out.println("对了");
                	// Tilts the bell; rotateRunnalbe restores it shortly after.
                	dbLingdang.setRotateDegree(30, -1, -1);
                	mhandler.removeCallbacks(timeRunnalbe);
                	mhandler.postDelayed(timeRunnalbe, 5000);
                	mhandler.postDelayed(rotateRunnalbe, 100);
                	userIndex++;
               // After the 22nd correct press, userIndex equals the array length and the doors
               // open.
               if(userIndex ==LEVEL_FINISH_INDEX_ARRAY.length){
            	   openTheDoor();
               }
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            }
           
        }
        return true;
    };

	@Override
	public void destroy() {
		super.destroy();
		context.removeSound("level105_books_fall");
		context.removeSound("level105_button_change");
		// Releases the player and recycles the button bitmaps; the sound names removed below match
		// those loaded in start.
		if (player != null) {
			player.release();
		}
		for (int i = 0; i < mImages.length; i++) {
            mImages[i].recycle();
        }
        mImages = null;
        context.removeSound("level131_bgm");
        context.removeSound("level131_1");
        context.removeSound("level131_2");
        context.removeSound("level131_3");
        context.removeSound("level131_4");
        context.removeSound("level131_5");
	}
    public void onActionStart(DrawableBeanExtend in, Action action) {
    }

    public void onActionStop(DrawableBeanExtend in, Action action) {
        // Both door actions share one duration, so the first one to stop marks the door open and
        // unlocks the next arrow.
        mIsDoorOpen = true;
    }

	@Override
	public void start() {
		super.start();
		// Each sound loaded here is removed again in destroy.
		context.loadSound("level131_bgm");
		context.loadSound("level131_1");
		context.loadSound("level131_2");
		context.loadSound("level131_3");
		context.loadSound("level131_4");
		context.loadSound("level131_5");
	}
}
