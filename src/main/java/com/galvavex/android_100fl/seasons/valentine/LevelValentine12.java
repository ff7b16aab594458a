/*
 * Runs a puzzle level where nine hidden letter tiles sit on a shuffled three-by-three grid behind
 * a sliding door, and the door opens once the tiles are tapped in a fixed order. The constructor
 * builds every sprite into the inherited items map. A tap on the button shows all tiles for about
 * 3.2 seconds through showSprites, and letter taps are ignored meanwhile. onTouchEvent advances
 * clicknumber on each correct tap, and a wrong tap resets it and hides every tile. When
 * clicknumber reaches nine, the next ACTION_UP calls openTheDoor, whose runnable slides the door
 * and tiles left and then sets isVictory so the next button can end the level.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelValentine12 extends LevelView {

    private static final String DOOR = "door";
    private static final String BG = "bg";
    private static final String DOOR_FONT = "door_font";
    private static final String NEXT = "next";
    /**
     * Folder prefix joined to every asset image name this level loads.
     */
    private String assertPath = "valentine/level_s007/";
    /**
     * Nine candidate tile positions, filled by loadPointF, shuffled in the constructor and
     * shuffled again after each reveal.
     */
    private List<PointF> pointlist = new ArrayList<PointF>();

    public LevelValentine12(Main context) {
        super(context);
        items.put(BG, new DrawableBean(context, 0, 0, assertPath
                + "level_s007_bg.jpg", 3));
        items.put(NEXT, new DrawableBean(context, 283, 345,
                R.drawable.level001_button_next_hd, 6));
        door = new DrawableBean(context, 123, 217, assertPath
                + "level_s007_door.png", 10);
        items.put(DOOR, door);
        // Records the door's starting bounds from its position and image size. onDraw clips the
        // door and tiles to this box, so they vanish at its left edge as they slide, and
        // myRunnable stops once the door's right edge passes doorRect.left.
        doorRect = new Rect();
        doorRect.left = (int) door.getX();
        doorRect.top = (int) door.getY();
        doorRect.right = (int) door.getX() + door.getImage().getWidth();
        doorRect.bottom = (int) door.getY() + door.getImage().getHeight();
        items.put(DOOR_FONT, new DrawableBean(context, 115, 210, assertPath
                + "level_s007_door_front.png", 15));
        // Must run before the letters are built, because each letter reads one of pointlist
        // entries 0 to 8. The shuffle then gives each letter a random cell.
        loadPointF();
        Collections.shuffle(pointlist);

        items.put("button", new DrawableBean(context, 543, 352, assertPath
                + "level_s007_btn_0.png", 20));

        // The number in each key matches its pointlist index, which hideAllSPrite relies on when
        // it repositions the tiles. hideSprite starts each tile hidden and tags them 0 to 8 in
        // creation order.
        items.put("letter0", hideSprite(new DrawableBean(context,
                pointlist.get(0).x, pointlist.get(0).y, assertPath
                + "level_s007_grid_a_0.png", 21)));


        items.put("letter1", hideSprite(new DrawableBean(context,
                pointlist.get(1).x, pointlist.get(1).y, assertPath
                + "level_s007_grid_e_0.png", 22)));


        items.put("letter2", hideSprite(new DrawableBean(context,
                pointlist.get(2).x, pointlist.get(2).y, assertPath
                + "level_s007_grid_e_0.png", 23)));


        items.put("letter3", hideSprite(new DrawableBean(context,
                pointlist.get(3).x, pointlist.get(3).y, assertPath
                + "level_s007_grid_i_0.png", 24)));


        items.put("letter4", hideSprite(new DrawableBean(context,
                pointlist.get(4).x, pointlist.get(4).y, assertPath
                + "level_s007_grid_l_0.png", 25)));


        items.put("letter5", hideSprite(new DrawableBean(context,
                pointlist.get(5).x, pointlist.get(5).y, assertPath
                + "level_s007_grid_n_0.png", 26)));


        items.put("letter6", hideSprite(new DrawableBean(context,
                pointlist.get(6).x, pointlist.get(6).y, assertPath
                + "level_s007_grid_n_0.png", 27)));


        items.put("letter7", hideSprite(new DrawableBean(context,
                pointlist.get(7).x, pointlist.get(7).y, assertPath
                + "level_s007_grid_v_0.png", 28)));


        items.put("letter8", hideSprite(new DrawableBean(context,
                pointlist.get(8).x, pointlist.get(8).y, assertPath
                + "level_s007_grid_t_0.png", 29)));


        // items is replaced by the sorted map, and onDraw paints in that map's iteration order.
        items = Utils.mapSort(items);
    }

    /**
     * The tag field initializer runs before the constructor body even though it is declared below,
     * so the first tile gets tag 0.
     */
    private DrawableBean hideSprite(DrawableBean db) {
        db.setVisiable(false);
        db.setTag(tag);
        tag++;
        return db;
    }

    private int tag = 0;

    /**
     * Row y used by loadPointF. The method changes it, so after one call it holds 592 (241 + 3 ×
     * 117).
     */
    private float baseY = 241;

    /**
     * Adds points row by row: rows at y 241, 358 and 475, each with columns at x 153, 282 and 414,
     * giving exactly nine points.
     */
    private void loadPointF() {
        for (int i = 0; i < 3; i++) {
            pointlist.add(new PointF(153, baseY));
            pointlist.add(new PointF(282, baseY));
            pointlist.add(new PointF(414, baseY));
            baseY = baseY + 117f;
        }
    }


    @Override
    public void start() {
    }

    /**
     * True while the button and letter taps are accepted, and false while a reveal is running.
     */
    private boolean isshowSprite = true;

    /**
     * Shared step check. If the tile's expected step equals clicknumber, the tile is shown and the
     * count advances; otherwise every tile is hidden and the count restarts. For example, tapping
     * letter0 (step 1) while clicknumber is 0 resets to 0.
     */
    private void isshowSprite(int clickIndex, DrawableBean db) {
        if (clicknumber == clickIndex) {
            db.setVisiable(true);
            invalidate();
            clicknumber++;
        } else {
            hideallSprite();
            clicknumber = 0;
        }
    }

    private void hideallSprite() {
        for (int i = 0; i < 9; i++) {
            items.get("letter" + i).setVisiable(false);
        }
        invalidate();
    }

    /**
     * Shows all nine tiles at the current pointlist cells, scaled by 0.75 × Global.zoomRate. Only
     * pointlist is reshuffled afterwards, so the tiles stay where they are now and the next press
     * moves them to a new layout.
     */
    private void hideAllSPrite() {
        for (int i = 0; i < 9; i++) {
            items.get("letter" + i).setVisiable(true);
            items.get("letter" + i).setX(pointlist.get(i).x * 0.75f * Global.zoomRate);
            items.get("letter" + i).setY(pointlist.get(i).y * 0.75f * Global.zoomRate);
        }
        invalidate();
        Collections.shuffle(pointlist);
    }

    /**
     * Number of correct taps in a row, from 0 to 9.
     */
    private int clicknumber = 0;
    private boolean isVictory = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // myRunnable sets isLock while the door slides, and this check blocks all touch handling
        // during that time.
        if (!context.isLock) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // After victory, a tap on the next button plays the sound and calls victory().
                    if (isVictory && Utils.isContainPoint(items.get(NEXT), event.getX(), event.getY())) {
                        context.playSound("victory");
                        victory();
                    }
                    // Starts a reveal. Because isshowSprite becomes false here, the letter checks
                    // below are skipped for this same tap.
                    if (!isVictory && isshowSprite && Utils.isContainPoint(items.get("button"), event.getX(), event.getY())) {
                        isshowSprite = false;
                        items.get("button").setImageAssets(assertPath + "level_s007_btn_1.png");
                        hideAllSPrite();
                        myHandler.post(showSprites);
                    }
                    // Each tile is hit-tested independently. The accepted order is letter7,
                    // letter0, letter4, an e tile, an n tile, letter8, letter3, an n tile, then an
                    // e tile. Taps that miss every tile change nothing.
                    if (!isVictory && isshowSprite) {
                        if (Utils.isContainPoint(items.get("letter7"), event.getX(), event.getY())) {
                            isshowSprite(0, items.get("letter7"));
                        }
                        if (Utils.isContainPoint(items.get("letter0"), event.getX(), event.getY())) {
                            isshowSprite(1, items.get("letter0"));
                        }
                        if (Utils.isContainPoint(items.get("letter4"), event.getX(), event.getY())) {
                            isshowSprite(2, items.get("letter4"));
                        }
                        if (Utils.isContainPoint(items.get("letter1"), event.getX(), event.getY())) {
                            // letter1 and letter2 both use the e image, so either one is accepted
                            // at step 3 or step 8.
                            if (clicknumber == 3 || clicknumber == 8) {
                                items.get("letter1").setVisiable(true);
                                invalidate();
                                clicknumber++;
                            } else {
                                hideallSprite();
                                clicknumber = 0;
                            }
                        }

                        if (Utils.isContainPoint(items.get("letter2"), event.getX(), event.getY())) {
                            if (clicknumber == 3 || clicknumber == 8) {
                                items.get("letter2").setVisiable(true);
                                invalidate();
                                clicknumber++;
                            } else {
                                hideallSprite();
                                clicknumber = 0;
                            }
                        }

                        if (Utils.isContainPoint(items.get("letter5"), event.getX(), event.getY())) {
                            // letter5 and letter6 both use the n image, so either one is accepted
                            // at step 4 or step 7.
                            if (clicknumber == 4 || clicknumber == 7) {
                                items.get("letter5").setVisiable(true);
                                invalidate();
                                clicknumber++;
                            } else {
                                hideallSprite();
                                clicknumber = 0;
                            }
                        }

                        if (Utils.isContainPoint(items.get("letter6"), event.getX(), event.getY())) {
                            if (clicknumber == 4 || clicknumber == 7) {
                                items.get("letter6").setVisiable(true);
                                invalidate();
                                clicknumber++;
                            } else {
                                hideallSprite();
                                clicknumber = 0;
                            }
                        }
                        if (Utils.isContainPoint(items.get("letter3"), event.getX(), event.getY())) {
                            isshowSprite(6, items.get("letter3"));
                        }

                        if (Utils.isContainPoint(items.get("letter8"), event.getX(), event.getY())) {
                            isshowSprite(5, items.get("letter8"));
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    // The door opens on release, after the press that brought clicknumber to 9.
                    if (clicknumber == 9) {
                        openTheDoor();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
        }
        return true;
    }

    @Override
    public void openTheDoor() {
        setOpen(true);
        // Starts the slide animation, which first runs on the next pass of the handler's queue.
        myHandler.post(myRunnable);
    }

    @Override
    public void destroy() {
    }

    private DrawableBean door;

    private Handler myHandler = new Handler();
    /**
     * Every 40 ms it moves the door and all nine tiles left by Global.DOORMOVESTEP while the
     * door's right edge (x + width) is still at or past doorRect.left. Once the door is fully
     * past, it unlocks input and sets isVictory, which stops onDraw drawing the door and lets the
     * next button work.
     */
    Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // Input is locked again on every step, so taps stay blocked until the final step
            // releases them.
            context.isLock = true;
            if (items != null) {
                float rect = items.get(DOOR).getX();

                if (items.get(DOOR).getImage().getWidth() + rect >= doorRect.left) {
                    items.get(DOOR).setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("letter0").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("letter1").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("letter2").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("letter3").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("letter4").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("letter5").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("letter6").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("letter7").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("letter8").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    myHandler.postDelayed(this, 40);
                } else {
                    context.isLock = false;
                    isVictory = true;
                }
                postInvalidate();
            }
        }
    };
    private Rect doorRect;

    private int showNumber = 0;
    /**
     * The first run comes from post, then it reposts every 200 ms. showNumber climbs from 0 to 16
     * over 16 delayed runs, so the tiles hide on the seventeenth run, about 3.2 s after the press.
     * It then restores the button image and accepts taps again.
     */
    Runnable showSprites = new Runnable() {
        @Override
        public void run() {
            if (showNumber <= 15) {
                showNumber++;
                myHandler.postDelayed(this, 200);
            } else {
                showNumber = 0;
                for (int i = 0; i < 9; i++) {
                    items.get("letter" + i).setVisiable(false);
                }
                items.get("button").setImageAssets(assertPath + "level_s007_btn_0.png");
                postInvalidate();
                isshowSprite = true;
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // Turns on anti-aliasing and bitmap filtering for everything drawn in this pass.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (val != null && val.getImage() != null) {
                    String key = entry.getKey();
                    // Hidden sprites stay in the map but are skipped here, which is how tiles are
                    // hidden and revealed.
                    if (!val.visiable) {
                        continue;
                    }


                    if (key.equalsIgnoreCase(NEXT)) {
                        canvas.drawBitmap(val.getImage(), val.getX(),
                                val.getY(), null);
                        continue;
                    }
                    // The door is clipped to its starting box and drawn with the inherited paint.
                    // After victory it is not drawn at all.
                    if (key.equalsIgnoreCase(DOOR)) {
                        if (!isVictory) {
                            canvas.save();
                            canvas.clipRect(doorRect);
                            canvas.drawBitmap(val.getImage(), val.getX(),
                                    val.getY(), paint);
                            canvas.restore();
                        }
                        continue;
                    }
                    // Tiles are clipped to the door box as well, so tiles sliding with the door
                    // disappear at the same edge.
                    if (key.equalsIgnoreCase("letter0") || key.equalsIgnoreCase("letter1")
                            || key.equalsIgnoreCase("letter2") || key.equalsIgnoreCase("letter3")
                            || key.equalsIgnoreCase("letter4") || key.equalsIgnoreCase("letter5")
                            || key.equalsIgnoreCase("letter6") || key.equalsIgnoreCase("letter7")
                            || key.equalsIgnoreCase("letter8")) {
                        canvas.save();
                        canvas.clipRect(doorRect);
                        canvas.drawBitmap(val.getImage(), val.getX(),
                                val.getY(), null);
                        canvas.restore();
                        continue;
                    }
                    // Background, door front and button are drawn unclipped.
                    canvas.drawBitmap(val.getImage(), val.getX(),
                            val.getY(), null);
                }
            }
        }
    }
}
