/*
 * Runs a level where the player collects bamboo, uses it to take the rope off the wall, hangs the
 * rope on a pull ring and drags it down to drop the door. The constructor builds the sorted
 * drawable map and loads the drop sound. onTouchEvent advances the chain through the toolbar
 * properties PRO_BAMBOO and then PRO_ROPE, plus the isRoped flag. A downward drag of more than
 * pull_length pixels, starting from a touch on the ring, calls openTheDoor. That call swaps the
 * door for a fallen one and shows the next arrow, and isVictory then blocks every earlier step.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level66 extends LevelView {
    private final String screenBackground = "screenBackground"; // 背景图
    private final String arrow_next = "arrow_next"; // 下一个箭头
    private final String front = "front"; // 前景图
    private final String rope_wall = "rope_wall"; // 绳子图
    private final String pulltab = "pulltab"; // 拉环
    private final String bamboo = "bamboo"; // 竹竿
    private final String spikes = "spikes"; // 尖刺图
    private final String rope = "rope"; // 绳子图
    private final String PRO_BAMBOO = "level066_toolbar_bamboo"; // 竹竿
    private final String PRO_ROPE = "level066_toolbar_rope_wall"; // 绳子

    private final String sound_drop = "heavy_object_dropping_level_5";// 掉落的音乐

    /**
     * Measured in raw screen pixels from the ACTION_DOWN point, with no zoom scaling.
     */
    private final int pull_length = 150; // 能拉动的距离；

    private boolean isVictory = false; // 胜利
    private boolean isRoped = false; // 是否挂上绳子
    /**
     * Set only when the ring is touched after the rope is hung; cleared on ACTION_UP, so each pull
     * must be one continuous drag.
     */
    private PointF downPointF = null;// 拖动绳子的坐标

    public Level66(Main mainInstance) {
        super(mainInstance);
        this.items.put(screenBackground, new DrawableBean(context, 0, 0,
                R.drawable.level066_bg, 0));// 背景图 0
        this.items.put(front, new DrawableBean(context, 104, 194,
                R.drawable.level066_front, 2));// 前景图 2
        this.items.put(rope_wall, new DrawableBean(context, 22, 310,
                R.drawable.level066_rope_wall, 2));// 绳子 2
        this.items.put(pulltab, new DrawableBean(context, 264, 251,
                R.drawable.level066_pulltab, 3));// 绳子拉环 3
        this.items.put(bamboo, new DrawableBean(context, 529, 615,
                R.drawable.level066_bamboo, 3));// 竹竿 3
        this.items.put(spikes, new DrawableBean(context, 0, 540,
                R.drawable.level066_spikes, 3));// 尖刺 3
        DrawableBean bean1 = new DrawableBean(context, 127, 218,
                R.drawable.level066_door, 2); // 门
        this.items.put("door_left", bean1);
        this.doorRect_left = new Rect();
        this.doorRect_left.left = (int) bean1.getX();
        this.doorRect_left.top = (int) bean1.getY();
        this.doorRect_left.right = (int) bean1.getX()
                + bean1.getImage().getWidth();
        this.doorRect_left.bottom = (int) bean1.getY()
                + bean1.getImage().getHeight();

        this.items = Utils.mapSort(this.items);
        // 获取掉落的音乐
        context.loadSound(sound_drop);
    }

    @Override
    public void start() {
        // Grants the knife and torch properties for this level; destroy() removes them again.
        this.addProperty("level045_knife_toolbar_hd");
        this.addProperty("level059_toolbar_torch");
    }

    @Override
    public void destroy() {
        this.removeProperty("level045_knife_toolbar_hd");
        this.removeProperty("level059_toolbar_torch");
        // 删除掉落的音乐
        context.removeSound(sound_drop);
    }

    @Override
    public void openTheDoor() {
        this.setOpen(true);
        // Replaces the door, rope and ring with the fallen door and the next-level arrow; the
        // re-sort after the puts keeps the draw order.
        this.items.put(arrow_next, new DrawableBean(context, 283, 342,
                R.drawable.level001_button_next_hd, 1)); // 后一关按钮
        this.items.remove("door_left");
        this.items.remove(rope);
        this.items.remove(pulltab);
        this.items.put("", new DrawableBean(context, 5, 561,
                R.drawable.level066_door_fall, 4)); // 掉落的门
        this.items = Utils.mapSort(this.items);
        // From here the ACTION_MOVE check and every ACTION_DOWN branch except the arrow check are
        // skipped, so the door drops only once.
        this.isVictory = true;
        context.playSound(sound_drop);
        this.postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Locked touches are consumed without a redraw.
        if (this.context.isLock) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            /* 竹竿OK */
                if (!isVictory && this.items.get(bamboo) != null
                        && Utils.isContainPoint(this.items.get(bamboo),
                        event.getX(), event.getY())) {
                    this.addProperty(PRO_BAMBOO);
                    this.items.remove(bamboo);
                    this.invalidate();
                }
                /* 绳子第一步OK */
                if (!isVictory && this.items.get(rope_wall) != null
                        && Utils.isContainPoint(this.items.get(rope_wall),
                        event.getX(), event.getY())) {
                    // The rope can be taken only while the bamboo property is selected; it then
                    // leaves the wall and is offered as PRO_ROPE.
                    String pro = this.getProperty();
                    if (pro != null && !pro.equals("") && pro.equals(PRO_BAMBOO)) {
                        this.addProperty(PRO_ROPE);
                        this.items.remove(rope_wall);
                        this.invalidate();
                    }
                }
            /* 拉绳子的地方OK */
                if (!isVictory
                        && Utils.isContainPoint(this.items.get(pulltab),
                        event.getX(), event.getY())) {
                    // The first tap with PRO_ROPE selected hangs the rope and uses up the
                    // property; once isRoped is set, later taps on the ring start a pull instead.
                    String pro = this.getProperty();
                    if (!isRoped && pro != null && !pro.equals("")
                            && pro.equals(PRO_ROPE)) {
                        this.items.put(rope, new DrawableBean(context, 292,
                                314, R.drawable.level066_rope, 4));// 绳子
                        this.items = Utils.mapSort(this.items);
                        this.invalidate();
                        this.isRoped = true;
                        this.removeProperty(PRO_ROPE);
                    } else {
                        if (isRoped) {
                            downPointF = new PointF(event.getX(), event.getY());
                        }
                    }
                }
            /* 通过按钮 */
                if (isVictory
                        && Utils.isContainPoint(this.items.get(arrow_next),
                        event.getX(), event.getY())) {
                    context.playSound("victory");
                    // The bamboo property is removed only on leaving through the arrow; destroy()
                    // removes the knife and torch properties but not this one.
                    this.removeProperty(PRO_BAMBOO);
                    super.victory();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isVictory && downPointF != null) {
                    // Only a downward drag counts: pressing at y 300 and moving to 451 (a
                    // difference of 151) opens the door, while 450 does not.
                    if (event.getY() - downPointF.y > this.pull_length) {
                        this.openTheDoor();
                        this.invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                downPointF = null;
                break;
        }
        return true;
    }
}
