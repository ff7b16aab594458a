/*
 * Runs a puzzle level in which the player cuts four face pieces off a figure, places an eyeball on
 * a scarecrow and so opens a sliding door. Touches go through onTouchEvent into gameLogic.
 * gameLogic removes a piece from items and records it as removed in the organ map. The knife tool
 * takes the eyes and the nose with a tap, but the mouth only with a drag to the right. Once the
 * mouth is gone, the hidden eyeball can be picked up as a toolbar property and tapped onto
 * rect_eye. When every piece is removed and the eyeball is placed, openTheDoor chains two handler
 * runnables: the scarecrow fades, then the door slides away, and only then can the next-level
 * arrow finish the level.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Level view whose state lives in the inherited items map plus the flags below; all animation is
 * driven by posting runnables to one Handler.
 */
@SuppressLint("ResourceAsColor")
public class LevelHalloween12 extends LevelView {
    /** 标记日志 */
    public static final String TAG = "LevelSeasons12";

    private static final String str_bg = "bg";
    private static final String str_door = "door";
    private static final String str_scarecrow = "scarecrow";
    /**
     * Name of the toolbar property given for the found eyeball; it is compared with getProperty()
     * to tell whether the eyeball is the selected tool.
     */
    private static final String str_property = "level_s012_toolbar_eyeball";
    private static final String str_eyeball_hidden="eyeball_hidden";
    private static final String str_eyeball = "eyeball";
    private static final String str_eye_l = "eye_l";
    private static final String str_eye_r = "eye_r";
    private static final String str_nose = "nose";
    private static final String str_mouth = "mouth";

    private static final String sound_ghost = "ghost";

    private static final String str_light = "light";
    private static final String str_arrow_next = "arrow_next";

    public LevelHalloween12(Main context) {
        super(context);
        // The ghost sound is loaded here so playSound can use it when the eyeball is placed;
        // destroy removes it again.
        context.loadSound(sound_ghost);
        setupPro = false;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint_scarecrow = new Paint();
        paint_scarecrow.setAntiAlias(true);
        organ = new HashMap<>();

        // 下一关的箭头
        items.put(str_arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));

        // 背景、地板
        items.put(str_bg, new DrawableBean(context, 0, 0, "level_s012/level_s012_bg.jpg", 0));
        items.put(str_door, new DrawableBean(context, 124, 218, "level_s012/level_s012_door.png", 10));
        items.put(str_scarecrow, new DrawableBean(context, 71, 120, "level_s012/level_s012_scarecrow.png", 20));
        items.put("tree", new DrawableBean(context, 0, 77, "level_s012/level_s012_tree.png", 25));

        items.put("pumpkin", new DrawableBean(context, 438, 481, "level_s012/level_s012_pumpkin.png", 30));
        items.put(str_eyeball_hidden, new DrawableBean(context, 541, 585, "level_s012/level_s012_eyeball_hidden.png", 34));
        items.put(str_eye_l, new DrawableBean(context, 472, 527, "level_s012/level_s012_eye_l.png", 35));
        // Each face piece is stored under the same key in items and in organ, starting as not
        // removed; gameLogic needs all four organ entries to be true before the door can open.
        organ.put(str_eye_l, false);
        items.put(str_eye_r, new DrawableBean(context, 541, 524, "level_s012/level_s012_eye_r.png", 35));
        organ.put(str_eye_r, false);
        items.put(str_nose, new DrawableBean(context, 511, 550, "level_s012/level_s012_nose.png", 35));
        organ.put(str_nose, false);
        items.put(str_mouth, new DrawableBean(context, 466, 566, "level_s012/level_s012_mouth.png", 35));
        organ.put(str_mouth, false);

        // items is replaced with the result of Utils.mapSort once all entries are in, and onDraw
        // paints in that map's iteration order.
        items = Utils.mapSort(items);

        // doorRect is taken from the door's starting position and image size and never changes
        // afterwards, so it marks the doorway that the moving door is clipped to in onDraw.
        doorRect = new Rect();
        doorRect.left = (int) items.get(str_door).getX();
        doorRect.top = (int) items.get(str_door).getY();
        doorRect.right = (int) (doorRect.left + items.get(str_door).getImage().getWidth());
        doorRect.bottom = (int) (items.get(str_door).getY() + items.get(str_door).getImage().getHeight());
    }

    /** 是否胜利 */
    private boolean isVictory = false;
    /**
     * True once the eyeball has been placed on the scarecrow; it stops the eyeball from being
     * placed twice.
     */
    private boolean setupPro = false;
    /** 门 */
    private Rect doorRect;
    /** 画笔 */
    private Paint paint;

    /**
     * Separate paint whose alpha runnable_transparent lowers, so that only the scarecrow and the
     * placed eyeball fade.
     */
    private Paint paint_scarecrow;

    /**
     * Face piece key mapped to whether it has been cut off; the constructor fills it with exactly
     * four keys.
     */
    private Map<String, Boolean> organ;

    /**
     * X of the latest ACTION_DOWN, the start point for measuring the knife drag across the mouth.
     */
    float startX;

    /**
     * Set when the door starts opening, so later presses no longer run gameLogic and openTheDoor
     * is not started again.
     */
    private boolean isLock = false;

    // 眼睛
    private Rect rect_eye = new Rect((int) (226.5f * Global.zoomRate), (int) (127.5 * Global.zoomRate), (int) (226.5f * Global.zoomRate + 30), (int) (127.5 * Global.zoomRate) + 30);

    /**
     * Handler created on the thread that builds the view; both runnables re-post themselves
     * through it to step their animations every Global.THREADSLEEPTIME.
     */
    private Handler handler = new Handler();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while context.isLock is set, but the view still redraws and returns
        // true so it keeps getting the rest of the gesture.
        if(!context.isLock) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();

                    // Placing the eyeball needs the eyeball property selected and the press inside
                    // rect_eye. rect_eye's corner is scaled by Global.zoomRate but its 30-pixel
                    // size is not. The eyeball bean is added on layer 21 and uses up the property.
                    if (!setupPro && str_property.equals(getProperty()) && rect_eye.contains((int) event.getX(), (int) event.getY())) {
                        setupPro = true;
                        removeProperty(str_property);
                        context.playSound(sound_ghost);
                        items.put(str_eyeball, new DrawableBean(context, 302, 170, "level_s012/level_s012_eyeball.png", 21));
                        items = Utils.mapSort(items);
                    }
                    // gameLogic runs after the placement on the same press, so if placing the
                    // eyeball is the last step the door opens at once.
                    if (!isLock) {
                        gameLogic(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // The arrow ends the level only after the door animation has set isVictory,
                    // and only on a release inside the arrow.
                    if (isVictory && Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
                        context.playSound("victory");
                        super.victory();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The mouth can only be cut by a drag: with the knife selected, the finger
                    // must be at least 40 * Global.zoomRate pixels right of the press point and
                    // over the mouth. Example with zoomRate 1.5: a press at x 480 needs a move to
                    // x 540 or beyond.
                    if ("level045_knife_toolbar_hd".equals(getProperty()) && event.getX() - startX >= 40 * Global.zoomRate && Utils.isContainPoint(items.get(str_mouth), event.getX(), event.getY())) {
                        items.remove(str_mouth);
                        organ.put(str_mouth, true);
                    }
                    break;
            }
        }
        invalidate();
        return true;
    }

    /**
     * Handles one press: reveals the hidden eyeball, cuts an eye or the nose with the knife, then
     * checks whether the door may open.
     */
    private void gameLogic(float x, float y) {
        // 点中眼球
        if (items.get(str_mouth) == null) {
            if (Utils.isContainPoint(items.get(str_eyeball_hidden), x, y)) {
                items.remove(str_eyeball_hidden);
                addProperty(str_property);
            }
        }

        // 用刀移除器官
        if ("level045_knife_toolbar_hd".equals(getProperty())) {
            // At most one face piece is cut per press, checked as left eye, then right eye, then
            // nose; the mouth is handled by the drag in onTouchEvent instead.
            if (Utils.isContainPoint(items.get(str_eye_l), x, y)) {
                items.remove(str_eye_l);
                organ.put(str_eye_l, true);
            }
            else if (Utils.isContainPoint(items.get(str_eye_r), x, y)) {
                items.remove(str_eye_r);
                organ.put(str_eye_r, true);
            }
            else if (Utils.isContainPoint(items.get(str_nose), x, y)) {
                items.remove(str_nose);
                organ.put(str_nose, true);
            }
        }

        // 逻辑：器官全部移除且眼球已放上后，稻草人消失，门开了
        boolean allUnlock = true;
        // Any piece still false keeps the door shut; the order of the HashMap's entries does not
        // matter because every value must be true.
        for (Map.Entry<String, Boolean> entry : organ.entrySet()) {
            if (!entry.getValue()) {
                allUnlock = false;
                break;
            }
        }
        if (allUnlock && setupPro) {
            isLock = true;
            openTheDoor();
        }
    }

    /**
     * 开门动画线程
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Each run shifts the door left by Global.DOORMOVESTEP and re-posts itself. It stops
            // once the door's right edge has passed doorRect.left, so the door is wholly outside
            // its clip, and only then marks victory.
            if (items != null) {
                float doorX = items.get(str_door).getX();
                if (doorX + items.get(str_door).getImage().getWidth() >= doorRect.left) {
                    items.get(str_door).setMoveDistance(-Global.DOORMOVESTEP, 0);
                    // 延迟一会儿，继续执行
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                } else {
                    isVictory = true;
                }

                postInvalidate();
            }
        }
    };

    Runnable runnable_transparent = new Runnable() {
        @Override
        public void run() {
            if (items != null) {
                // Alpha drops by 12 per step from the paint's starting alpha. From the default 255
                // this takes 22 runs: after 21 runs alpha is 3, and the 22nd gives -9. That value
                // is clamped to 0 and hands over to the door runnable instead of re-posting this
                // one.
                int alpha = paint_scarecrow.getAlpha() - 12;

                if (alpha < 0) {
                    alpha = 0;
                    handler.postDelayed(runnable, Global.THREADSLEEPTIME);
                } else {
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                }
                paint_scarecrow.setAlpha(alpha);
                postInvalidate();
            }
        }
    };

    /**
     * 绘图
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (val == null || val.getImage() == null)
                    continue;
                String key = entry.getKey();

                // The door is drawn at its x and y and clipped to doorRect, so as it slides left
                // it disappears at the edge of the doorway instead of moving over the scene.
                if (key.equals(str_door)) {
                    canvas.save();
                    canvas.clipRect(doorRect);
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    canvas.restore();
                }
                else if (key.equals(str_scarecrow) || key.equals(str_eyeball)) {
                    // The scarecrow and the placed eyeball share the fading paint, so they vanish
                    // together.
                    canvas.drawBitmap(val.getImage(), val.getMatrix(), paint_scarecrow);
                }
                else {
                    canvas.drawBitmap(val.getImage(), val.getMatrix(), paint);
                }
            }
        }
    }

    /**
     * 打开门
     */
    @Override
    public void openTheDoor() {
        // Starts the chain after 200 ms: fade the scarecrow, then slide the door, then set
        // isVictory.
        setOpen(true);
        handler.postDelayed(runnable_transparent, 200);
    }

    /**
     * 开始
     */
    @Override
    public void start() {
        // Puts the knife and the hammer into the toolbar when the level begins.
        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level013_toolbar_hammer_hd");
    }

    /**
     * 销毁控件
     */
    @Override
    public void destroy() {
        // Takes back the level's toolbar properties, including the eyeball if it was never used,
        // and unloads the ghost sound.
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level013_toolbar_hammer_hd");
        removeProperty(str_property);
        context.removeSound(sound_ghost);
    }
}
