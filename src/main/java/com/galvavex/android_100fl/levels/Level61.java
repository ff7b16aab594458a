/*
 * Runs a sliding puzzle: six patterns sit in ten grid slots and are dragged between them. The goal
 * is for each pattern to rest in the slot listed for it in pass_condition. ACTION_DOWN picks a
 * pattern, ACTION_MOVE drags it with the finger, and ACTION_UP either snaps it into a slot or
 * snaps it back. A snap into a slot updates the Grid occupancy flags and the Pattern's grid_index.
 * After each successful drop, check compares all six positions; on a match, openTheDoor slides the
 * door left through openDoorRunnable, after which the next arrow ends the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level61 extends LevelView {
    private static final String screenBackground = "screenBackground";
    private static final String arrow_next = "arrow_next";

    private static final int grids_num = 10;
    private static final int patterns_num = 6;

    /**
     * Slot coordinates: the top row uses grid_x[1..4] with grid_y[0], the left column uses
     * grid_x[0] and the right column grid_x[5], each with grid_y[1..3].
     */
    private static final float[] grid_x = {15, 141, 230, 320, 410, 538};
    private static final float[] grid_y = {111, 211, 332, 452};
    /**
     * Inset in px of a pattern from its slot's top-left corner.
     */
    private static final float offset = 3;

    /**
     * pass_condition[i] is the slot pattern i must occupy. Two patterns go to slot 1 and two to
     * slot 3, which works only because top slots accept drops while occupied.
     */
    private static final int[] pass_condition = {1, 0, 3, 3, 2, 1};

    private int doorWidth;

    private Grid[] grids;
    private Pattern[] patterns;

    private boolean isVictory;
    /**
     * Index of the pattern being dragged, or -1 when none is.
     */
    private int patterns_index;
    /**
     * Set only during a drop when a slot accepts the pattern.
     */
    private boolean isInGrid;
    /**
     * Set by openTheDoor; it blocks new drags and repeated checks.
     */
    private boolean isOpenDoor;

    public Level61(Main context) {
        super(context);

        items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level061_bg, 0));
        DrawableBean doorLeft = new DrawableBean(context, 127, 220, R.drawable.level061_door, 2);
        items.put("door_left", doorLeft);

        doorRect_left = new Rect();
        doorRect_left.left = (int) doorLeft.getX();
        doorRect_left.top = (int) doorLeft.getY();
        doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
        doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
        // Slide distance: the door image width plus 10 px.
        doorWidth = doorLeft.getImage().getWidth() + 10;

        grids = new Grid[grids_num];

        // Slots 0–3 form the top row and start empty.
        grids[0] = new Grid(new DrawableBean(context, grid_x[1], grid_y[0], R.drawable.level061_grid, 3), true);
        items.put("grid1", grids[0].mDrawableBean);
        grids[1] = new Grid(new DrawableBean(context, grid_x[2], grid_y[0], R.drawable.level061_grid, 3), true);
        items.put("grid2", grids[1].mDrawableBean);
        grids[2] = new Grid(new DrawableBean(context, grid_x[3], grid_y[0], R.drawable.level061_grid, 3), true);
        items.put("grid3", grids[2].mDrawableBean);
        grids[3] = new Grid(new DrawableBean(context, grid_x[4], grid_y[0], R.drawable.level061_grid, 3), true);
        items.put("grid4", grids[3].mDrawableBean);
        // Slots 4–6 (left) and 7–9 (right) start occupied, because the patterns are placed in them
        // below.
        grids[4] = new Grid(new DrawableBean(context, grid_x[0], grid_y[1], R.drawable.level061_grid, 3), false);
        items.put("grid5", grids[4].mDrawableBean);
        grids[5] = new Grid(new DrawableBean(context, grid_x[0], grid_y[2], R.drawable.level061_grid, 3), false);
        items.put("grid6", grids[5].mDrawableBean);
        grids[6] = new Grid(new DrawableBean(context, grid_x[0], grid_y[3], R.drawable.level061_grid, 3), false);
        items.put("grid7", grids[6].mDrawableBean);
        grids[7] = new Grid(new DrawableBean(context, grid_x[5], grid_y[1], R.drawable.level061_grid, 3), false);
        items.put("grid8", grids[7].mDrawableBean);
        grids[8] = new Grid(new DrawableBean(context, grid_x[5], grid_y[2], R.drawable.level061_grid, 3), false);
        items.put("grid9", grids[8].mDrawableBean);
        grids[9] = new Grid(new DrawableBean(context, grid_x[5], grid_y[3], R.drawable.level061_grid, 3), false);
        items.put("grid10", grids[9].mDrawableBean);

        // Patterns must be built after grids, because the Pattern constructor reads
        // grids[grid_index]. Pattern i starts on slot i+4, e.g. pattern 0 at (15+3, 211+3) = (18,
        // 214).
        patterns = new Pattern[patterns_num];

        patterns[0] = new Pattern(new DrawableBean(context, R.drawable.level061_1, 4), 4);
        items.put("beans1", patterns[0].mDrawableBean);
        patterns[1] = new Pattern(new DrawableBean(context, R.drawable.level061_2, 4), 5);
        items.put("beans2", patterns[1].mDrawableBean);
        patterns[2] = new Pattern(new DrawableBean(context, R.drawable.level061_3, 4), 6);
        items.put("beans3", patterns[2].mDrawableBean);
        patterns[3] = new Pattern(new DrawableBean(context, R.drawable.level061_4, 4), 7);
        items.put("beans4", patterns[3].mDrawableBean);
        patterns[4] = new Pattern(new DrawableBean(context, R.drawable.level061_5, 4), 8);
        items.put("beans5", patterns[4].mDrawableBean);
        patterns[5] = new Pattern(new DrawableBean(context, R.drawable.level061_6, 4), 9);
        items.put("beans6", patterns[5].mDrawableBean);

        items = Utils.mapSort(items);

        isVictory = false;

        patterns_index = -1;
        isInGrid = false;
        isOpenDoor = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!context.isLock) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // arrow_next is added to items only in openTheDoor; isVictory is tested first, so
                // the lookup is never reached before the arrow exists.
                if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
                    context.playSound("victory");
                    super.victory();
                    return true;
                }
                // Picks the lowest-index pattern under the finger; no new drag starts once the
                // door is opening.
                if (!isOpenDoor) {
                    for (int i = 0; i < patterns_num; i++) {
                        if (Utils.isContainPoint(patterns[i].mDrawableBean, event.getX(), event.getY())) {
                            patterns_index = i;
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (patterns_index != -1) {
                    // The pattern's top-left corner follows the finger, with no bounds.
                    patterns[patterns_index].mDrawableBean.setX(event.getX());
                    patterns[patterns_index].mDrawableBean.setY(event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (patterns_index != -1) {
                    // Slots are scanned in index order, and the first one that accepts the pattern
                    // wins.
                    for (int i = 0; i < grids_num; i++) {
                        // the four top grids accept a pattern even when occupied
                        if (i < 4) {
                            if (Utils.isContainPoint(grids[i].mDrawableBean, event.getX(), event.getY())) {
                                // The target is marked occupied before the slot the pattern left
                                // is marked empty, and then the pattern snaps to the target.
                                grids[i].setStatus(false);
                                grids[patterns[patterns_index].grid_index].setStatus(true);
                                patterns[patterns_index].set(i);
                                isInGrid = true;
                                break;
                            }
                        } else {
                            // Side slots accept a pattern only when empty.
                            if (grids[i].isEmpty && Utils.isContainPoint(grids[i].mDrawableBean, event.getX(), event.getY())) {
                                grids[i].setStatus(false);
                                grids[patterns[patterns_index].grid_index].setStatus(true);
                                patterns[patterns_index].set(i);
                                isInGrid = true;
                                break;
                            }
                        }
                    }
                    if (!isInGrid) {
                        // A drop outside any accepting slot returns the pattern to its current
                        // slot.
                        patterns[patterns_index].changeDrawableBeanPosition();
                    } else if (!isOpenDoor && check()) { //solve
                        openTheDoor();
                    }
                    isInGrid = false;
                    patterns_index = -1;
                }
                break;
            default:
                break;
            }
        }

        // Redraws after every event, including while locked.
        this.invalidate();
        return true;
    }

    @Override
    public void openTheDoor() {
        setOpen(true);
        // The next arrow exists only from here on, and the map is re-sorted to include it.
        items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));
        items = Utils.mapSort(items);
        handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
        isOpenDoor = true;
    }

    private Handler handler = new Handler();
    int moveWidth = 0;
    Runnable openDoorRunnable = new Runnable() {
        @Override
        public void run() {
            // Moves the door left each tick until moveWidth passes doorWidth; then, or if items is
            // null, it sets isVictory and stops re-posting.
            if (null != items && moveWidth <= doorWidth) {
                items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
                handler.postDelayed(this, Global.THREADSLEEPTIME);
                moveWidth += Global.DOORMOVESTEP;
            } else {
                isVictory = true;
            }
            postInvalidate();
        }
    };

    /**
     * True only when every pattern's grid_index equals its pass_condition entry.
     */
    private boolean check() {
        for (int i = 0; i < patterns_num; i++) {
            if (patterns[i].grid_index != pass_condition[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void start() {
        // Registers the two property names for this level; destroy removes the same two.
        addProperty("level045_knife_toolbar_hd");
        addProperty("level059_toolbar_torch");
    }

    @Override
    public void destroy() {
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level059_toolbar_torch");
    }

    /**
     * Slot bean plus an occupancy flag, which the drop logic consults only for side slots.
     */
    private class Grid {
        DrawableBean mDrawableBean;
        boolean isEmpty;

        Grid(DrawableBean dBean, boolean isEmpty) {
            this.mDrawableBean = dBean;
            this.isEmpty = isEmpty;
        }

        void setStatus(boolean isEmpty) {
            this.isEmpty = isEmpty;
        }
    }

    /**
     * Pattern bean plus the index of the slot it occupies; every change of slot re-snaps its
     * position.
     */
    private class Pattern {
        DrawableBean mDrawableBean;
        int grid_index;

        Pattern(DrawableBean dBean, int grid_index) {
            this.mDrawableBean = dBean;
            this.grid_index = grid_index;
            changeDrawableBeanPosition();
        }

        void set(int grid_index) {
            this.grid_index = grid_index;
            changeDrawableBeanPosition();
        }

        /**
         * Places the pattern at its slot's position plus offset on both axes.
         */
        void changeDrawableBeanPosition() {
            mDrawableBean.setX(grids[grid_index].mDrawableBean.getX() + offset);
            mDrawableBean.setY(grids[grid_index].mDrawableBean.getY() + offset);
        }
    }
}
