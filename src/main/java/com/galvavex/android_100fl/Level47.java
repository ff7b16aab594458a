/*
 * Runs a tile-rotation puzzle level: a 3x3 inner grid around a fixed start tile, plus eleven outer
 * tiles (left column, top row, right column) ending in a fixed end tile. Each tap on a tile
 * advances its orientation, and each finger lift compares every tile's orientation with
 * inside_condition and outside_condition. When all match, the next-level arrow is added and
 * openDoorRunnable slides the inner tiles left, step by step, inside the door rectangle. Only
 * after the slide ends does a tap on the arrow call victory().
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.Level46.Orientations;

public class Level47 extends LevelView {
    /**
     * Four tiles in the left column, three across the top between them, and four in the right
     * column.
     */
    private static final int OutsideNum = 11;
    private static final int InsideNum = 9;
    // 0,1,2
    // 3,4,5
    // 6,7,8
    private static final int startIndex = 4; // 起点索引
    /**
     * Outer index 10 is the last tile placed, at the bottom of the right column (position_x[4],
     * position_y[3]); touch never rotates it.
     */
    private static final int endIndex = 10; // 终点索引
    /**
     * Pixel positions of five columns and four rows; inner tiles use columns 1 to 3 and rows 1 to
     * 3, outer tiles use columns 0 and 4 and row 0.
     */
    private static final float[] position_x = {2, 130, 258, 386, 514};
    private static final float[] position_y = {99, 217, 334, 452};
    private static final String screenBackground = "screenBackground";
    private static final String arrow_next = "arrow_next"; //下一关箭头
    private static final String moveSound = "level_37_e_brick";
    /**
     * Target orientation per inner tile index; check() needs every tile to equal its entry. Entry
     * 4 is STATUS_0, the start tile's fixed value.
     */
    private static final Orientations[] inside_condition = {Orientations.STATUS_0, Orientations.STATUS_180,
        Orientations.STATUS_90, Orientations.STATUS_90, Orientations.STATUS_0, Orientations.STATUS_270, Orientations.STATUS_0,
        Orientations.STATUS_90, Orientations.STATUS_180,};
    /**
     * Outer targets; entry 10 is STATUS_0 like the end tile's starting value, so only the other
     * ten tiles have to be turned.
     */
    private static final Orientations[] outside_condition = {Orientations.STATUS_0, Orientations.STATUS_270,
        Orientations.STATUS_0, Orientations.STATUS_270, Orientations.STATUS_0, Orientations.STATUS_90, Orientations.STATUS_0,
        Orientations.STATUS_90, Orientations.STATUS_90, Orientations.STATUS_180, Orientations.STATUS_0,};
    /**
     * Applied through the changeOrientation call in Tile's constructor.
     */
    private static final Orientations[] inside_init_orientations = {Orientations.STATUS_90, Orientations.STATUS_0,
        Orientations.STATUS_180, Orientations.STATUS_180, Orientations.STATUS_0, Orientations.STATUS_90, Orientations.STATUS_90,
        Orientations.STATUS_270, Orientations.STATUS_180,};
    private static final Orientations[] outside_init_orientations = {Orientations.STATUS_0, Orientations.STATUS_180,
        Orientations.STATUS_90, Orientations.STATUS_0, Orientations.STATUS_90, Orientations.STATUS_270, Orientations.STATUS_90,
        Orientations.STATUS_270, Orientations.STATUS_0, Orientations.STATUS_270, Orientations.STATUS_0,};
    private DrawableBean shade;// 地图下面的阴影
    private DrawableBean light; // 手电筒灯光
    /**
     * Outer tiles are drawn through items; onDraw only draws insideTiles.
     */
    private Tile[] outsideTiles;
    private Tile[] insideTiles;

    /**
     * Indexed by changeOrientation: 0 and 1 for a right-angle tile at STATUS_0 and STATUS_90, 2
     * and 3 for STATUS_180 and STATUS_270, 4 and 5 for a line tile at STATUS_0 and STATUS_90.
     */
    private static final int[] insideBitmapIds = {
        R.drawable.level047_tile1_1_hd,
        R.drawable.level047_tile1_4_hd,
        R.drawable.level047_tile1_3_hd,
        R.drawable.level047_tile1_2_hd,
        R.drawable.level047_tile1_5_hd,
        R.drawable.level047_tile1_6_hd};
    private DrawableBean[] insideTilesBitmaps;

    /**
     * Outer faces, indexed the same way as insideBitmapIds.
     */
    private static final int[] outsideBitmapIds = {
        R.drawable.level047_tile2_1_hd,
        R.drawable.level047_tile2_2_hd,
        R.drawable.level047_tile2_3_hd,
        R.drawable.level047_tile2_4_hd,
        R.drawable.level047_tile2_5_hd,
        R.drawable.level047_tile2_6_hd,};
    private DrawableBean[] outsideTilesBitmaps;

    private Handler handler = new Handler();

    /**
     * Slide distance for the inner tiles once solved: door image width plus 10 pixels.
     */
    private int doorWidth;
    /**
     * Set only when the slide ends; until then taps on arrow_next are ignored.
     */
    private boolean isVictory;
    /**
     * Set on solving; it blocks further rotation and later checks.
     */
    private boolean isOpenDoor;

    /**
     * True until the first touch; while true, each inner tile is also drawn a second time outside
     * the door clip.
     */
    private boolean drawTile;
    /**
     * Lets the start tile's light be drawn once the puzzle is solved.
     */
    private boolean drawLight;

    public Level47(Main context) {
        super(context);
        DrawableBean bg = new DrawableBean(context, 0F, 0F, R.drawable.level047_bg_hd, 0);
        items.put(screenBackground, bg);
        shade = new DrawableBean(context, 0F, 97F, R.drawable.level047_shade_hd, 10);
        light = new DrawableBean(context, position_x[2], position_y[2], R.drawable.level047_tile1_start_light_hd, 10);

        // The door image is never put in items; it only supplies the clip rectangle for inner
        // tiles and the slide distance.
        DrawableBean doorLeft = new DrawableBean(context, 126F, 221F, R.drawable.level046_door_hd, 0);
        doorRect_left = new Rect();
        doorRect_left.left = (int) doorLeft.getX();
        doorRect_left.top = (int) doorLeft.getY();
        doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
        doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
        doorWidth = doorLeft.getImage().getWidth() + 10;

        // Both face arrays must exist before any Tile is built, because Tile's constructor calls
        // changeOrientation, which reads them. The shared length is 6 for both id arrays.
        int num = insideBitmapIds.length;
        insideTilesBitmaps = new DrawableBean[num];
        outsideTilesBitmaps = new DrawableBean[num];
        for (int i = 0; i < num; i++) {
            insideTilesBitmaps[i] = new DrawableBean(context, insideBitmapIds[i], 0);
            outsideTilesBitmaps[i] = new DrawableBean(context, outsideBitmapIds[i], 0);
        }

        insideTiles = new Tile[InsideNum];
        // k is the column and j the row, both from 1; when k reaches 4 it wraps to 1 and j moves
        // down. So i = 3 lands at position_x[1], position_y[2], and i = 4, the start, at the
        // centre position_x[2], position_y[2], where light is placed.
        for (int i = 0, k = 1, j = 1; i < InsideNum; i++, k++) {
            if (k == 4) {
                k = 1;
                j++;
            }
            DrawableBean bgBean = new DrawableBean(context, position_x[k], position_y[j], R.drawable.level047_tile1_bg_hd, 4);

            // The start tile has no background.
            if (i == startIndex) {
                DrawableBean ib = new DrawableBean(context, position_x[k], position_y[j], R.drawable.level047_tile1_start_hd, 5);
                insideTiles[i] = new Tile(i, ib, null, inside_init_orientations[i], true, Type.START);
            } else if (i == 6) {
                DrawableBean ib = new DrawableBean(context, position_x[k], position_y[j], R.drawable.level047_tile1_6_hd, 5);
                insideTiles[i] = new Tile(i, ib, bgBean, inside_init_orientations[i], true, Type.LINE);
            } else {
                DrawableBean ib = new DrawableBean(context, position_x[k], position_y[j], R.drawable.level047_tile1_1_hd, 5);
                insideTiles[i] = new Tile(i, ib, bgBean, inside_init_orientations[i], true, Type.RightAngle);
            }
        }
        outsideTiles = new Tile[OutsideNum];
        // the tile index only advances when a tile is actually placed
        for (int i = 0, k = 0, j = 0; i < OutsideNum; j++) {
            if (k == 0 || k == 4) {
                if (j == 4) {
                    j = 0;
                    k++;
                }
            } else {
                if (j == 1) {
                    j = -1;
                    k++;
                    continue;
                }
            }
            DrawableBean bgBean = new DrawableBean(context, position_x[k], position_y[j], R.drawable.level047_tile2_bg_hd, 4);
            // Outer backgrounds and faces go into items, so they are drawn with the other items
            // and not clipped to the door.
            items.put("bg" + i, bgBean);
            DrawableBean ib;
            if (i == endIndex) {
                ib = new DrawableBean(context, position_x[k], position_y[j], R.drawable.level047_tile2_end_hd, 5);
                // Outer ids run from 100 to 110, apart from the inner ids 0 to 8.
                outsideTiles[i] = new Tile(i + 100, ib, null, outside_init_orientations[i], false, Type.END);
            } else if (i == 4 || i == 8) {
                ib = new DrawableBean(context, position_x[k], position_y[j], R.drawable.level047_tile2_6_hd, 5);
                outsideTiles[i] = new Tile(i + 100, ib, bgBean, outside_init_orientations[i], false, Type.LINE);
            } else {
                ib = new DrawableBean(context, position_x[k], position_y[j], R.drawable.level047_tile2_1_hd, 5);
                outsideTiles[i] = new Tile(i + 100, ib, bgBean, outside_init_orientations[i], false, Type.RightAngle);
            }

            items.put("outside" + i, ib);
            i++;
        }
        // items is replaced by Utils.mapSort's result once all entries are in.
        items = Utils.mapSort(items);
        isVictory = false;
        isOpenDoor = false;
        drawTile = true;
        drawLight = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While context.isLock is set, touches change no tile, but drawTile is still cleared and
        // the view invalidated below.
        if (!context.isLock) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // isVictory is tested first, so items.get(arrow_next) is only looked up after
                    // the arrow was added at door opening.
                    if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {// 下一关
                        context.playSound("victory");
                        super.victory();
                        return true;
                    }
                    if (!isOpenDoor) {
                        // The first inner tile under the touch is handled and the loop breaks;
                        // touching the start tile ends the loop with no sound or change.
                        for (int i = 0; i < InsideNum; i++) {
                            if (Utils.isContainPoint(insideTiles[i].ib, event.getX(), event.getY())) {
                                if (i != startIndex) {
                                    context.playSound(moveSound);
                                    // Right-angle tiles cycle STATUS_0, 90, 180, 270 and back to
                                    // 0; line tiles only toggle between STATUS_0 and STATUS_90.
                                    // For example outer tile 4 starts at STATUS_90 and one tap
                                    // brings it to its target STATUS_0.
                                    switch (insideTiles[i].orien) {
                                        case STATUS_0:
                                            insideTiles[i].changeOrientation(Orientations.STATUS_90);
                                            break;
                                        case STATUS_90:
                                            if (insideTiles[i].type == Type.LINE) {
                                                insideTiles[i].changeOrientation(Orientations.STATUS_0);
                                            } else {
                                                insideTiles[i].changeOrientation(Orientations.STATUS_180);
                                            }
                                            break;
                                        case STATUS_180:
                                            insideTiles[i].changeOrientation(Orientations.STATUS_270);
                                            break;
                                        case STATUS_270:
                                            insideTiles[i].changeOrientation(Orientations.STATUS_0);
                                            break;
                                    }
                                }
                                break;
                            }
                        }
                        // Outer tiles are searched even after an inner hit.
                        for (int i = 0; i < OutsideNum; i++) {
                            if (Utils.isContainPoint(outsideTiles[i].ib, event.getX(), event.getY())) {
                                if (i != endIndex) {
                                    context.playSound(moveSound);
                                    switch (outsideTiles[i].orien) {
                                        case STATUS_0:
                                            outsideTiles[i].changeOrientation(Orientations.STATUS_90);
                                            break;
                                        case STATUS_90:
                                            if (outsideTiles[i].type == Type.LINE) {
                                                outsideTiles[i].changeOrientation(Orientations.STATUS_0);
                                            } else {
                                                outsideTiles[i].changeOrientation(Orientations.STATUS_180);
                                            }

                                            break;
                                        case STATUS_180:
                                            outsideTiles[i].changeOrientation(Orientations.STATUS_270);
                                            break;
                                        case STATUS_270:
                                            outsideTiles[i].changeOrientation(Orientations.STATUS_0);
                                            break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP: {
                    // The solution is checked on each finger lift, and only until it first passes,
                    // since isOpenDoor then turns the check off.
                    if (!isOpenDoor && check()) {
                        isOpenDoor = true;
                        drawLight = true;
                        // The arrow appears now, but taps on it count only once openDoorRunnable
                        // sets isVictory.
                        items.put(arrow_next, new DrawableBean(context, 283.00f, 345.00f, R.drawable.level001_button_next_hd, 1));
                        items = Utils.mapSort(items);
                        // Starts the slide after 300 ms.
                        handler.postDelayed(openDoorRunnable, 300);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The first touch of any kind turns off the unclipped second draw of the inner tiles.
        if(drawTile){
            drawTile = false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each inner tile is drawn in its own layer clipped to the door rectangle, after
        // super.onDraw; the shade comes last so it lies over them.
        for (Tile outsideTile : insideTiles) {
            outsideTile.drawTile(canvas);
        }
        canvas.drawBitmap(shade.getImage(), shade.getX(), shade.getY(), null);
    }

    /**
     * Distance the inner tiles have slid so far; grows by Global.DOORMOVESTEP per run.
     */
    int moveWidth = 0;
    /**
     * While moveWidth is at most doorWidth, each run shifts every inner tile left and reposts
     * itself after Global.THREADSLEEPTIME; the first run past that sets isVictory and stops
     * reposting. With doorWidth 266 and a step of 10, tiles move at moveWidth 0 through 260, 27
     * moves in all, and the run at 270 ends the slide.
     */
    Runnable openDoorRunnable = new Runnable() {
        @Override
        public void run() {
            // A null items also ends the slide and sets isVictory.
            if (items != null && moveWidth <= doorWidth) {
                for (Tile outsideTile : insideTiles) {
                    outsideTile.setX(outsideTile.ib.getX() - Global.DOORMOVESTEP);
                }
                handler.postDelayed(this, Global.THREADSLEEPTIME);
                moveWidth += Global.DOORMOVESTEP;
            } else {
                isVictory = true;
            }
            postInvalidate();
        }
    };

    /**
     * Inner tiles are compared first; outer tiles only if all nine match.
     */
    private boolean check() {
        //noinspection SimplifiableIfStatement
        if (!checkInside()) {
            return false;
        }
        return checkOutside();
    }

    /**
     * True only when every inner orien equals inside_condition at the same index.
     */
    private boolean checkInside() {
        for (int i = 0; i < InsideNum; i++) {
            if (insideTiles[i].orien != inside_condition[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every outer orien equals outside_condition at the same index.
     */
    private boolean checkOutside() {
        for (int i = 0; i < OutsideNum; i++) {
            if (outsideTiles[i].orien != outside_condition[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    void start() {
        context.showPropertys("level037_obstacle3_hd");
        context.showPropertys("level045_knife_toolbar_hd");
        // Loads the tap sound used by onTouchEvent; destroy() removes it.
        context.loadSound(moveSound);
    }

    @Override
    void destroy() {
        context.removeSound(moveSound);
    }

    /**
     * RightAngle tiles turn through four orientations and LINE tiles through two; touch never
     * rotates START or END, which keep their own image at STATUS_0.
     */
    enum Type {
        RightAngle, LINE, START, END
    }



    class Tile {
        Orientations orien;
        Paint paint;
        final int id;
        DrawableBean ib;
        private DrawableBean bg;
        private boolean isInside;
        private Type type;
        /**
         * type and isInside are assigned before changeOrientation runs, since it picks the face
         * from them and also sets orien.
         */
        public Tile(int id, DrawableBean ib, DrawableBean bg, Orientations orien, boolean isInside, Type type) {
            this.id = id;
            this.ib = ib;
            this.bg = bg;
            this.isInside = isInside;
            this.type = type;
            paint = new Paint();
            paint.setAntiAlias(true);
            // SRC_IN keeps source pixels only where the layer already holds pixels, so a face
            // drawn with this paint is masked by what lies below it in the same layer.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            changeOrientation(orien);
        }

        public void drawTile(Canvas canvas) {
            if (ib.getImage() != null) {
                paint.setFilterBitmap(false);
                // Draws into an offscreen layer bounded by doorRect_left, one pixel in from its
                // left edge; nothing drawn before restoreToCount reaches the canvas outside that
                // rectangle.
                int saveCount = canvas.saveLayer(doorRect_left.left + 1,
                    doorRect_left.top, doorRect_left.right, doorRect_left.bottom, null,
                    Canvas.MATRIX_SAVE_FLAG |
                        Canvas.CLIP_SAVE_FLAG |
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                        Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                        Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                if (bg != null) {
                    canvas.drawBitmap(bg.getImage(), bg.getX(), bg.getY(), null);
                }
                canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
                // The start tile's light is added only after the puzzle is solved.
                if (drawLight && type == Type.START) {
                    canvas.drawBitmap(light.getImage(), light.getX(), light.getY(), paint);
                }
                paint.setXfermode(null);
                canvas.restoreToCount(saveCount);
                // Before the first touch the tile is drawn again with no layer, so it shows in
                // full beyond the door rectangle.
                if (drawTile) {
                    if (bg != null) {
                        canvas.drawBitmap(bg.getImage(), bg.getX(), bg.getY(), null);
                    }
                    canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
                }
            }
        }

        /**
         * Swaps the face image from the shared face arrays, then records orien. At STATUS_0, START
         * and END tiles keep their own image; other orientations pick from the arrays by isInside
         * and type.
         */
        public void changeOrientation(Orientations orien) {
            switch (orien) {
                case STATUS_0:
                    if (type != Type.START) {
                        if (type != Type.END) {
                            if (isInside) {
                                if (type == Type.LINE) {
                                    ib.setImage(insideTilesBitmaps[4].getImage());
                                } else {
                                    ib.setImage(insideTilesBitmaps[0].getImage());
                                }
                            } else {
                                if (type == Type.LINE) {
                                    ib.setImage(outsideTilesBitmaps[4].getImage());
                                } else {
                                    ib.setImage(outsideTilesBitmaps[0].getImage());
                                }
                            }
                        }
                    }
                    break;
                case STATUS_90:
                    if (isInside) {
                        if (type == Type.LINE) {
                            ib.setImage(insideTilesBitmaps[5].getImage());
                        } else {
                            ib.setImage(insideTilesBitmaps[1].getImage());
                        }
                    } else {
                        if (type == Type.LINE) {
                            ib.setImage(outsideTilesBitmaps[5].getImage());
                        } else {
                            ib.setImage(outsideTilesBitmaps[1].getImage());
                        }
                    }
                    break;
                case STATUS_180:
                    if (isInside) {
                        ib.setImage(insideTilesBitmaps[2].getImage());
                    } else {
                        ib.setImage(outsideTilesBitmaps[2].getImage());
                    }
                    break;
                case STATUS_270:
                    if (isInside) {
                        ib.setImage(insideTilesBitmaps[3].getImage());
                    } else {
                        ib.setImage(outsideTilesBitmaps[3].getImage());
                    }
                    break;
            }
            this.orien = orien;
        }

        /**
         * Moves the face, the background and, for the start tile, the light together so the slide
         * keeps them aligned; y is left unchanged.
         */
        public void setX(float x) {
            ib.setX(x);
            if (bg != null) {
                bg.setX(x);
            }
            if (type == Type.START) {
                light.setX(x);
            }
        }
    }
}
