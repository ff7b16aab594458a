/*
 * Runs a drag puzzle: eight shape tiles start in two columns of edge slots and can be dragged into
 * four empty center slots, while the "rob" piece only slides sideways. On touch-down one piece is
 * picked and remembered, move events shift it with the finger, and on release updatePos snaps a
 * tile to a free slot near where it was dropped or back to its old slot. Slot occupancy is kept in
 * posEdge and posCenter, and each successful snap calls checkResult. A correct arrangement makes
 * openTheDoor bake the center tiles into the left door image and start the runnable that slides
 * the door away and finally sets isVictory.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/**
 * 万圣节-10
 */
public class LevelHalloween10 extends LevelView {

    /**
     * Tiles are stored in items under item plus an index, giving the keys "item0" to "item7".
     */
    private final String arrow_next = "arrow_next", screenBackground = "screenBackground", front = "front", rob = "rob", item = "item";
    /**
     * xs and ys give eight start positions, one per resIds entry, indexed as ys.length * i + j;
     * for example i = 1, j = 1 gives index 5, so item5 starts at (540, 230).
     */
    private final int[] xs = {0, 540}, ys = {118, 230, 346, 458};
    /**
     * Center slot indexes use centerYs.length * i + j: 0 is (179, 256), 1 is (179, 434), 2 is
     * (365, 256) and 3 is (365, 434).
     */
    private final int[] centerXs = {179, 365}, centerYs = {256, 434};
    private final int[] resIds = {R.drawable.levels010_shape_1, R.drawable.levels010_shape_2, R.drawable.levels010_shape_3, R.drawable.levels010_shape_4, R.drawable.levels010_shape_5, R.drawable.levels010_shape_6, R.drawable.levels010_shape_7, R.drawable.levels010_shape_8};
    /**
     * Each Pos holds a slot's coordinates and the key of the tile in it, or null while the slot is
     * empty.
     */
    private Pos[] posEdge;
    private Pos[] posCenter;
    /**
     * Snap tolerance used by checkPos on each axis.
     */
    private float area = 60 * Global.zoomRateRes;
    private boolean isVictory = false;
    /**
     * Finger position at touch-down; together with preXY it gives the drag offset, and null means
     * no drag is active.
     */
    private PointF downPointF = null;
    private String selectStr;
    private PointF preXY;

    public LevelHalloween10(Main context) {
        super(context);

        items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.levels010_bg, 0));
        DrawableBean door_left = new DrawableBean(context, 127, 220, R.drawable.levels010_door, 2);
        items.put("door_left", door_left);
        // The door bounds are used twice: their width is the runnable's travel distance and their
        // size is the canvas size in openTheDoor.
        doorRect_left = new Rect();
        doorRect_left.left = (int) (door_left.getX());
        doorRect_left.top = (int) (door_left.getY());
        doorRect_left.right = (int) (door_left.getX()) + door_left.getImage().getWidth();
        doorRect_left.bottom = (int) (door_left.getY()) + door_left.getImage().getHeight();
        items.put(front, new DrawableBean(context, 121, 213, R.drawable.levels010_door_front, 3));
        items.put("light", new DrawableBean(context, 118, 0, R.drawable.levels010_light, 2));
        items.put("de", new DrawableBean(context, 0, 68, R.drawable.levels010_front_2, 7));
        items.put("rob", new DrawableBean(context, 105, 71, R.drawable.levels010_front_1, 6));

        // Slot coordinates are the layout values scaled by dis; for example, with zoomRateRes at 1
        // the center x 179 becomes 134.25.
        float dis = 0.75f * Global.zoomRateRes;
        posEdge = new Pos[xs.length * ys.length];
        for (int i = 0; i < xs.length; i++) {
            for (int j = 0; j < ys.length; j++) {
                // Each edge slot starts occupied by the tile created at the same position.
                int pos = ys.length * i + j;
                String str = item + pos;
                items.put(str, new DrawableBean(context, xs[i], ys[j], resIds[pos], 4));
                Pos p = new Pos(str, xs[i] * dis, ys[j] * dis);
                posEdge[pos] = p;
            }
        }

        posCenter = new Pos[centerXs.length * centerYs.length];
        for (int i = 0; i < centerXs.length; i++) {
            for (int j = 0; j < centerYs.length; j++) {
                int pos = centerYs.length * i + j;
                // Center slots start empty, which checkResult relies on.
                Pos p = new Pos(null, centerXs[i] * dis, centerYs[j] * dis);
                posCenter[pos] = p;
            }
        }

        items = Utils.mapSort(items);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!context.isLock) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Pieces can only be picked up before victory; after that, only the arrow tap
                    // below matters.
                    if (!isVictory) {
                        downPointF = new PointF(event.getX(), event.getY());
                        // rob is tested first, so it wins over a tile under the same point.
                        if (Utils.isContainPoint(items.get(rob), event.getX(), event.getY())) {
                            selectStr = rob;
                            DrawableBean bean = items.get(rob);
                            preXY = new PointF(bean.getX(), bean.getY());
                        } else {
                            // The first tile hit in index order is lifted, and the labeled break
                            // stops the search so only one tile is selected.
                            outer:
                            for (int i = 0; i < xs.length; i++) {
                                for (int j = 0; j < ys.length; j++) {
                                    int pos = ys.length * i + j;
                                    String str = item + pos;
                                    if (Utils.isContainPoint(items.get(str), event.getX(), event.getY())) {
                                        selectStr = str;
                                        DrawableBean bean = items.get(selectStr);
                                        preXY = new PointF(bean.getX(), bean.getY());
                                        //移动的方块层级提升
                                        bean.setOrder(5);
                                        items = Utils.mapSort(items);
                                        break outer;
                                    }
                                }
                            }
                        }
                    }
                    if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
                        context.playSound("victory");
                        super.victory();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (downPointF != null && selectStr != null) {
                        if (selectStr.equals(rob)) {
                            items.get(selectStr).setX(event.getX() - downPointF.x + preXY.x);
                            invalidate();
                        } else if (selectStr.startsWith(item)) {
                            // New position = start position + finger displacement; a tile at (100,
                            // 200) with the finger moving from (150, 250) to (180, 240) goes to
                            // (130, 190).
                            items.get(selectStr).setX(event.getX() - downPointF.x + preXY.x);
                            items.get(selectStr).setY(event.getY() - downPointF.y + preXY.y);
                            invalidate();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (downPointF != null && selectStr != null) {
                        // rob is not snapped and stays wherever it is released.
                        if (selectStr.startsWith(item)) {
                            updatePos(selectStr);
                        }
                        downPointF = null;
                        selectStr = null;
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Finds p1, the first empty slot within area of the tile's top-left corner, scanning edge
     * slots before center slots, and p2, the slot currently holding this tile. When both are
     * found, the tile moves to p1, occupancy moves from p2 to p1 and the win condition is checked;
     * otherwise the tile returns to p2's coordinates.
     */
    private void updatePos(String selectStr) {
        DrawableBean bean = items.get(selectStr);
        float x = bean.getX();
        float y = bean.getY();
        Pos p1 = null, p2 = null;
        for (int i = 0; i < posEdge.length; i++) {
            Pos tempPos = posEdge[i];
            if (tempPos.getSprite() == null) {
                if (p1 == null && checkPos(tempPos.getX(), tempPos.getY(), x, y)) p1 = tempPos;
            } else if (p2 == null && tempPos.getSprite().endsWith(selectStr)) {
                p2 = tempPos;
            }
        }

        for (int i = 0; i < posCenter.length; i++) {
            Pos tempPos = posCenter[i];
            if (tempPos.getSprite() == null) {
                if (p1 == null && checkPos(tempPos.getX(), tempPos.getY(), x, y)) p1 = tempPos;
            } else if (p2 == null && tempPos.getSprite().endsWith(selectStr)) {
                p2 = tempPos;
            }
        }

        if (p1 != null && p2 != null) {
            bean.setX(p1.getX());
            bean.setY(p1.getY());
            p1.setSprite(selectStr);
            p2.setSprite(null);
            checkResult();
        } else {
            bean.setX(p2.getX());
            bean.setY(p2.getY());
        }

        //方块层级回复
        bean.setOrder(4);
        items = Utils.mapSort(items);

        invalidate();

    }

    /**
     * Both distances must be strictly below area; with area 60, a slot at (134.25, 192) accepts a
     * tile at (160, 210) (differences 25.75 and 18), but a difference of exactly 60 is rejected.
     */
    private boolean checkPos(float xSrc, float ySrc, float xorg, float yorg) {
        return Math.abs(xorg - xSrc) < area && Math.abs(yorg - ySrc) < area;
    }

    Handler handler = new Handler();
    int moveWidth = 0;
    /**
     * Each tick moves the left door left by DOORMOVESTEP and reposts itself while moveWidth is at
     * most the door width; with width 100 and step 10 it moves at moveWidth 0 through 100, which
     * is 11 steps and 110 pixels, and the following tick sets isVictory.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (items != null) {

                //以door_left为准
                if (moveWidth <= doorRect_left.width()) {

                    items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
                    postInvalidate();
                    handler.postDelayed(this, Global.THREADSLEEPTIME);

                    moveWidth += Global.DOORMOVESTEP;
                } else {
                    isVictory = true;
                }
            }
        }
    };

    /**
     * Wins when all four center slots are filled with item5 in slot 1 (lower left), item0 in slot
     * 2 (upper right), and item3 and item4 in slots 0 and 3 in either order. The returned
     * isVictory is only set later by the runnable, so it is false right after the door opens, and
     * updatePos ignores it.
     */
    private boolean checkResult() {

        String str0 = posCenter[0].getSprite();
        String str1 = posCenter[1].getSprite();
        String str2 = posCenter[2].getSprite();
        String str3 = posCenter[3].getSprite();
        if (str0 != null && str1 != null && str2 != null && str3 != null) {
            boolean isItem5 = str1.equals("item5");
            boolean isItem0 = str2.equals("item0");
            boolean isSwapped = false;
            boolean isOrdered = false;
            if (str0.equals("item3") && str3.equals("item4")) {
                isOrdered = true;
            } else if (str3.equals("item3") && str0.equals("item4")) {
                isSwapped = true;
            }

            if (isItem5 && isItem0 && (isSwapped || isOrdered)) openTheDoor();
        }

        return isVictory;
    }

    @Override
    public void openTheDoor() {
        setOpen(true);

        Bitmap bg = Bitmap.createBitmap(doorRect_left.width(), doorRect_left.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bg);

        DrawableBean door_left = items.get("door_left");
        canvas.drawBitmap(door_left.getImage(), 0, 0, null);

        for (int i = 0; i < posCenter.length; i++) {
            String str = posCenter[i].getSprite();
            if (str != null) {
                DrawableBean db = items.get(str);
                // Offset relative to the door; a tile at (200, 300) on a door at (127, 220) is
                // drawn at (73, 80).
                canvas.drawBitmap(db.getImage(), db.getX() - door_left.getX(), db.getY() - door_left.getY(), null);
                items.remove(str);
                db.getImage().recycle();
            }
        }

        door_left.setImage(bg);

        items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));

        items = Utils.mapSort(items);

        handler.postDelayed(runnable, Global.THREADSLEEPTIME);


    }

    /**
     * A board slot: fixed coordinates plus the key of the occupying tile, or null when empty.
     */
    class Pos {


        private String sprite;
        private float x;
        private float y;

        public Pos(String sprite, float x, float y) {
            super();
            this.sprite = sprite;
            this.x = x;
            this.y = y;
        }

        public String getSprite() {
            return sprite;
        }

        public void setSprite(String sprite) {
            this.sprite = sprite;
        }

        public float getX() {
            return x;
        }

        public void setX(float x) {
            this.x = x;
        }

        public float getY() {
            return y;
        }

        public void setY(float y) {
            this.y = y;
        }


    }

    /**
     * This level adds no toolbar items on start and releases nothing on destroy.
     */
    @Override
    public void start() {
    }

    @Override
    public void destroy() {
    }


}
