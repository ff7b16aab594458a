/*
 * Runs a puzzle level with nine hidden tiles on a 3x3 grid: tapping them in one fixed five-tile
 * order slides the door aside and shows the next-level arrow. The constructor lays out the
 * background, arrow, door and tiles in items. start() loads the tap sound and the target sequence,
 * so it must run before any tap is checked. Each tap flashes a tile through itemClickOperate,
 * which passes the tile's tag to checkIsSuccess. A full match locks input and starts
 * runnableColse, which shifts the door left while onDraw clips it to its original frame; arrow
 * taps only count once isSuccessFlag is set.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level89 extends LevelView {

    public static final String str_arrow_next = "arrow_next";
    private static final String screenBackground = "screenBackground";
    private static final String door = "door";
	Paint paint;
    /**
     * Target tag order, assigned in start(); checkIsSuccess reads it, so it needs start() to have
     * run.
     */
    private int[] compare;
    /**
     * Tags the player has entered; only indices below currentPosition hold live values.
     */
    private int[] userSeclect;
    private String soundName = "remove_20111117";
    /**
     * Count of valid entries in userSeclect, from 0 to 5; reaching 5 with every entry matching
     * means the puzzle is solved.
     */
    private int currentPosition = 0;
    /**
     * Once set, tile taps are ignored, the arrow tap is honoured and onDraw clips the door to
     * doorRect.
     */
    private boolean isSuccessFlag = false;
    /**
     * Keys for the nine tiles in items; removing them on success takes the tiles out of onDraw's
     * loop.
     */
    private String strDbOne = "strDbOne";
    private String strDbTwo = "strDbTwo";
    private String strDbThree = "strDbThree";
    private String strDbFour = "strDbFour";
    private String strDbFive = "strDbFive";
    private String strDbSix = "strDbSix";
    private String strDbSeven = "strDbSeven";
    private String strDbEight = "strDbEight";
    private String strDbNine = "strDbNine";
    public Level89(Main context) {
		super(context);
		
		// 添加壁纸
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level089_bg,
		                0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd,
		                1));
		matrix = new Matrix();
        // 添加门
        DrawableBean dbDoor = new DrawableBean(context, 125, 218, R.drawable.level089_door,
                        10);
        // How far runnableColse may slide the door before it stops and unlocks input.
        doorWidth = dbDoor.getImage().getWidth();
        items.put(door, dbDoor);
        // Door bounds at its closed position; after success onDraw clips to this frame, so the
        // part of the door moved left of it is not drawn.
        doorRect = new Rect();
        doorRect.left = (int) dbDoor.getX();
        doorRect.top = (int) dbDoor.getY();
        doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
        doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();
        // Each tile covers one cell of a 3x3 grid (x near 125, 254, 381; y 218, 335, 449), starts
        // hidden and carries the digit checkIsSuccess compares; tags do not follow grid order,
        // e.g. the top-left tile is 6.
        dbSix = new DrawableBean(context, 125, 218, R.drawable.level089_1_1, 20);
        dbSix.setVisiable(false);
        dbSix.setTag(6);
        dbSeven = new DrawableBean(context, 254, 218, R.drawable.level089_2_1, 20);
        dbSeven.setVisiable(false);
        dbSeven.setTag(7);
        dbTwo = new DrawableBean(context, 381, 218, R.drawable.level089_3_1, 20);
        dbTwo.setVisiable(false);
        dbTwo.setTag(2);
        dbOne = new DrawableBean(context, 125, 335, R.drawable.level089_4_1, 20);
        dbOne.setVisiable(false);
        dbOne.setTag(1);
        dbFive = new DrawableBean(context, 253, 335, R.drawable.level089_5_1, 20);
        dbFive.setVisiable(false);
        dbFive.setTag(5);
        dbNine = new DrawableBean(context, 381, 335, R.drawable.level089_6_1, 20);
        dbNine.setVisiable(false);
        dbNine.setTag(9);
        dbEight = new DrawableBean(context, 125, 449, R.drawable.level089_7_1, 20);
        dbEight.setVisiable(false);
        dbEight.setTag(8);
        dbThree = new DrawableBean(context, 254, 449, R.drawable.level089_8_1, 20);
        dbThree.setVisiable(false);
        dbThree.setTag(3);
        dbFour = new DrawableBean(context, 381, 449, R.drawable.level089_9_1, 20);
        dbFour.setVisiable(false);
        dbFour.setTag(4);
        items.put(strDbOne, dbOne);
        items.put(strDbTwo, dbTwo);
        items.put(strDbThree, dbThree);
        items.put(strDbFour, dbFour);
        items.put(strDbFive, dbFive);
        items.put(strDbSix, dbSix);
        items.put(strDbSeven, dbSeven);
        items.put(strDbEight, dbEight);
        items.put(strDbNine, dbNine);
		// Re-sorted with Utils.mapSort after every put; onDraw draws in this map's iteration
		// order.
		items = Utils.mapSort(items);
	}

	@Override
	void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		paint = new Paint();
        context.loadSound(soundName);
        // Expected taps in order: top-middle 7, top-left 6, middle-right 9, centre 5, bottom-right
        // 4.
        compare = new int[] { 7, 6, 9, 5, 4 };
        // Zero-filled buffer for up to five entered tags.
        userSeclect = new int[5];
	}

	@Override
	void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		paint = null;
        // Releases the sound loaded in start().
        context.removeSound(soundName);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        if (items == null)
            return;

        Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
                        .iterator();
        while (iter.hasNext()) {
            Map.Entry<String, DrawableBean> entry = iter.next();
            DrawableBean val = entry.getValue();
            if (val == null || val.getImage() == null)
                continue;

            String key = entry.getKey();

            if (val.visiable) {

                // After success the door is drawn clipped to doorRect, so as runnableColse moves
                // it left it disappears at the frame's edge instead of being drawn outside it.
                if (isSuccessFlag && key.equalsIgnoreCase(door)) {
                    // save/restore keeps the clip from applying to the items drawn after the door.
                    canvas.save();
                    canvas.clipRect(doorRect.left, doorRect.top,
                                    doorRect.right, doorRect.bottom);
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);
                    canvas.restore();
                } else {
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
                        paint);
                }
            }
        }
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// isLock blocks all input while the door slides; checkIsSuccess sets it and runnableColse
		// clears it.
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

                if (isSuccessFlag
                                && Utils.isContainPoint(items.get(str_arrow_next), event.getX(),
                            event.getY())) {
                    context.playSound("victory");
                    super.victory();
                } else if (!isSuccessFlag && Utils.isContainPoint(dbOne, event.getX(), event.getY())) {
                    itemClickOperate(dbOne);
                    return true;
                } else if (!isSuccessFlag && Utils.isContainPoint(dbTwo, event.getX(), event.getY())) {
                    itemClickOperate(dbTwo);
                    return true;
                } else if (!isSuccessFlag && Utils.isContainPoint(dbThree, event.getX(), event.getY())) {
                    itemClickOperate(dbThree);
                    return true;
                } else if (!isSuccessFlag && Utils.isContainPoint(dbFour, event.getX(), event.getY())) {
                    itemClickOperate(dbFour);
                    return true;
                } else if (!isSuccessFlag && Utils.isContainPoint(dbFive, event.getX(), event.getY())) {
                    itemClickOperate(dbFive);
                    return true;
                } else if (!isSuccessFlag && Utils.isContainPoint(dbSix, event.getX(), event.getY())) {
                    itemClickOperate(dbSix);
                    return true;
                } else if (!isSuccessFlag && Utils.isContainPoint(dbSeven, event.getX(), event.getY())) {
                    itemClickOperate(dbSeven);
                    return true;
                } else if (!isSuccessFlag && Utils.isContainPoint(dbEight, event.getX(), event.getY())) {
                    itemClickOperate(dbEight);
                    return true;
                } else if (!isSuccessFlag && Utils.isContainPoint(dbNine, event.getX(), event.getY())) {
                    itemClickOperate(dbNine);
                    return true;
                }
                // Misses, and the arrow tap after victory, fall through to the base class.
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    private DrawableBean currentUserClickDb;

    Handler handler = new Handler();

    /**
     * Appends the tapped tile's tag and compares the entered prefix with compare; every call
     * leaves a matching prefix behind, so only the newest entry can differ.
     */
    public void checkIsSuccess(DrawableBean db) {

        // Keeps the write inside the five-slot array.
        if (currentPosition < 5) {

            userSeclect[currentPosition] = db.getTag();
            currentPosition++;

            System.out.println("aaaaaaaaaaaaaaa");
            for (int i = 0; i < currentPosition; i++) {
                System.out.print(userSeclect[i]);
            }
            System.out.println("aaaaaaaaaaaaaaa");

            boolean isSuccess = true;
            for (int i = 0; i < currentPosition; i++) {
                System.out.println("compare" + compare[i]);
                System.out.println("userSeclect" + userSeclect[i]);
                // A mismatch clears the entries, but a wrong tag equal to the first expected tag
                // restarts the sequence: entering 7,6,7 fails at index 2 (7 vs 9) and leaves [7]
                // with currentPosition 1, so that 7 counts as the first tap.
                if (compare[i] != userSeclect[i]) {
                    System.out.println("\u6e05\u7a7a");
                    isSuccess = false;
                    int tem = userSeclect[i];

                    for (int j = 0; j < currentPosition; j++) {
                        userSeclect[j] = 0;
                    }
                    if (tem == compare[0]) {
                        userSeclect[0] = tem;
                        currentPosition = 1;
                    } else {
                        currentPosition = 0;
                    }
                    break;
                }
            }
            // On a full match the tiles leave items so they are no longer drawn, input is locked,
            // and the door slide starts 100 ms later.
            if (isSuccess && currentPosition == 5) {
                isSuccessFlag = true;
                items.remove(strDbOne);
                items.remove(strDbTwo);
                items.remove(strDbThree);
                items.remove(strDbFour);
                items.remove(strDbFive);
                items.remove(strDbSix);
                items.remove(strDbSeven);
                    items.remove(strDbEight);
                items.remove(strDbNine);
                context.isLock = true;
                handler.postDelayed(runnableColse, 100);
            }
        }
    }

    /**
     * Copies a bean's position and image size into rect, the same bounds the constructor computes
     * by hand for doorRect.
     */
    public void setRect(Rect rect, DrawableBean db) {
        rect.left = (int) db.getX();
        rect.top = (int) db.getY();
        rect.right = (int) db.getX() + db.getImage().getWidth();
        rect.bottom = (int) db.getY() + db.getImage().getHeight();
    }

    /**
     * Flashes the tapped tile: shows it, redraws, plays the tap sound and records the tag, then
     * hides the tile again 100 ms later on the handler.
     */
    public void itemClickOperate(DrawableBean db) {

        currentUserClickDb = db;
        db.setVisiable(true);
        invalidate();
        context.playSound(soundName);
        checkIsSuccess(db);
        handler.postDelayed(new Runnable() {
            public void run() {
                // The hide is skipped if items is null by the time the delayed task runs.
                if (items != null) {
                    db.setVisiable(false);
                    invalidate();
                }
            }
        }, 100);
    }
    /**
     * Distance the door has travelled; nothing shown resets it, so the slide runs once.
     */
    int moveWidth = 0;
    float moveStep = Global.DOORMOVESTEP;
    /**
     * Each tick adds moveStep to moveWidth; while that stays within doorWidth it shifts the door
     * left by moveStep and reposts itself after Global.THREADSLEEPTIME, otherwise it unlocks
     * input. E.g. a door 100 wide with step 10 moves ten times, 100 in all, and the eleventh tick
     * unlocks.
     */
    Runnable runnableColse = new Runnable() {

        @Override
        public void run() {
            if (items != null) {

                moveWidth = (int) (moveWidth + moveStep);
                if (moveWidth <= doorWidth) {

                    items.get(door).setX(items.get(door).getX() - moveStep);
                    postInvalidate();
                    handler.postDelayed(this,
                                    Global.THREADSLEEPTIME);
                } else {
                    context.isLock = false;
                }

            }
        }
    };
    private Rect doorRect;
    private int doorWidth;
    private DrawableBean dbSix;
    private DrawableBean dbSeven;
    private DrawableBean dbTwo;
    private DrawableBean dbOne;
    private DrawableBean dbFive;
    private DrawableBean dbNine;
    private DrawableBean dbEight;
    private DrawableBean dbThree;
    private DrawableBean dbFour;
    private Matrix matrix;

    /**
     * Decodes a resource; when Global.zoomRate is not 1 it returns a copy scaled by
     * Global.zoomRateRes and recycles the decoded original. It uses the matrix created in the
     * constructor.
     */
    private Bitmap initImage(int resId) {
        Bitmap image = BitmapFactory.decodeResource(context.getResources(),
            resId);
        if (Global.zoomRate != 1) {
            matrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
            Bitmap resizeBmp = Bitmap.createBitmap(image, 0, 0,
                image.getWidth(), image.getHeight(), matrix, true);
            image.recycle();
            return resizeBmp;
        } else {
            return image;
        }

    }
}
