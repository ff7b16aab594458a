/*
 * Runs a level built around a four-letter combination lock on a double door, plus a side puzzle
 * with a torch and a web. Taps reach gameLogic, which picks up the animated fire as a torch tool,
 * burns away the web with that tool to reveal a word image, or turns one of four letter wheels
 * with its up or down button. Each wheel is a NumItem whose letter is mirrored into a TextBean
 * drawn over the door. When the wheels read P, B, C, T, openTheDoor locks the buttons and posts a
 * runnable that slides both door halves apart, with their buttons and letters, until they leave
 * the clip rectangle; after that the next-level arrow can end the level. A second runnable cycles
 * the fire frames every 100 ms from start until the fire is taken or the level is destroyed.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.FrameAnimation;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.TextBean;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Level view that keeps its pictures in the inherited items map and its wheel state in nums and
 * texts, and drives both animations through one Handler.
 */
public class LevelHalloween13 extends LevelView {
    /** 标记日志 */
    public static final String TAG = "LevelSeasons13";

    private static final String str_bg = "bg";
    private static final String str_torch = "torch";
    public static final String str_web = "web";
    private static final String str_doorLeft = "doorLeft";
    private static final String str_doorRight = "doorRight";

    // 实现动画效果
    public static final String str_fire = "fire";
    /**
     * anim hands out the six fire frames in turn; isRunning keeps runnable_anim re-posting itself
     * and is cleared when the fire is taken or in destroy.
     */
    private FrameAnimation anim;
    private boolean isRunning;
    private DrawableBean[] animImages;

    private static final String str_arrow_next = "arrow_next";

    public LevelHalloween13(Main context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        // Black text scaled by Global.zoomRate and centered on its x, so each TextBean's x marks
        // the middle of its letter.
        paint.setTextSize(35 * Global.zoomRate);
        paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/ALGER.TTF"));
        paint.setTextAlign(Paint.Align.CENTER);

        btns = new LinkedList<>();
        // Every wheel is built with 0, so its letter and its index both start at A.
        nums = new NumItem[4];
        nums[0] = new NumItem(0);
        nums[1] = new NumItem(0);
        nums[2] = new NumItem(0);
        nums[3] = new NumItem(0);
        btnLock = false;

        this.isRunning = true;
        animImages = new DrawableBean[6];
        // Six frames sharing one position; only their bitmaps are used, copied into the fire bean
        // by runnable_anim.
        animImages[0] = new DrawableBean(context, 21.0f, 226.0f, R.drawable.fire_01, 20);
        animImages[1] = new DrawableBean(context, 21.0f, 226.0f, R.drawable.fire_02, 20);
        animImages[2] = new DrawableBean(context, 21.0f, 226.0f, R.drawable.fire_03, 20);
        animImages[3] = new DrawableBean(context, 21.0f, 226.0f, R.drawable.fire_04, 20);
        animImages[4] = new DrawableBean(context, 21.0f, 226.0f, R.drawable.fire_05, 20);
        animImages[5] = new DrawableBean(context, 21.0f, 226.0f, R.drawable.fire_06, 20);

        this.anim = new FrameAnimation(animImages);
        // The fire bean shown in items starts on the first frame's bitmap and has its image
        // swapped on each animation tick.
        DrawableBean fire = new DrawableBean(context, 10f, 150, 21);
        fire.setImage(animImages[0].getImage());
        items.put(str_fire, fire);

        // 下一关的箭头
        items.put(str_arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));

        // 背景、地板
        items.put(str_bg, new DrawableBean(context, 0, 0, "level_s013/level_s013_bg.jpg", 0));
        items.put(str_doorLeft, new DrawableBean(context, 115, 210, "level_s013/level_s013_door_l.png", 10));
        items.put(str_doorRight, new DrawableBean(context, 321, 210, "level_s013/level_s013_door_r.png", 10));
        items.put(str_torch, new DrawableBean(context, 19, 315, "level_s013/level_s013_torch.png", 19));
        items.put(str_web, new DrawableBean(context, 0, 81, "level_s013/level_s013_web.png", 20));

        // Template beans whose bitmaps are copied into the real buttons: btn1_1 for the upper row
        // and btn2_1 for the lower row.
        btn1_1 = new DrawableBean(context, 0, 0, "level_s013/level_s013_btn_0.png", 0);
        btn1_2 = new DrawableBean(context, 0, 0, "level_s013/level_s013_btn_1.png", 0);
        btn2_1 = new DrawableBean(context, 0, 0, "level_s013/level_s013_btn1_0.png", 0);
        btn2_2 = new DrawableBean(context, 0, 0, "level_s013/level_s013_btn1_1.png", 0);

        // Each button's tag packs the wheel and the direction. The tens digit is the wheel index
        // 0-3, and the units digit is 0 to step forward or 1 to step back. The upper buttons at y
        // 250 step forward and the lower ones at y 429 step back.
        DrawableBean button1_1 = new DrawableBean(context, 142f, 250, 20);
        button1_1.setImage(btn1_1.getImage());
        button1_1.setTag(0);
        btns.add(button1_1);
        items.put("button1_1", button1_1);

        DrawableBean button1_2 = new DrawableBean(context, 152f, 429, 20);
        button1_2.setImage(btn2_1.getImage());
        button1_2.setTag(1);
        btns.add(button1_2);
        items.put("button1_2", button1_2);

        DrawableBean button2_1 = new DrawableBean(context, 232f, 250, 20);
        button2_1.setImage(btn1_1.getImage());
        items.put("button2_1", button2_1);
        button2_1.setTag(10);
        btns.add(button2_1);

        DrawableBean button2_2 = new DrawableBean(context, 242f, 429, 20);
        button2_2.setImage(btn2_1.getImage());
        button2_2.setTag(11);
        btns.add(button2_2);
        items.put("button2_2", button2_2);

        DrawableBean button3_1 = new DrawableBean(context, 324f, 250, 20);
        button3_1.setImage(btn1_1.getImage());
        button3_1.setTag(20);
        btns.add(button3_1);
        items.put("button3_1", button3_1);

        DrawableBean button3_2 = new DrawableBean(context, 335f, 429, 20);
        button3_2.setImage(btn2_1.getImage());
        button3_2.setTag(21);
        btns.add(button3_2);
        items.put("button3_2", button3_2);

        DrawableBean button4_1 = new DrawableBean(context, 414f, 250, 20);
        button4_1.setImage(btn1_1.getImage());
        button4_1.setTag(30);
        btns.add(button4_1);
        items.put("button4_1", button4_1);

        DrawableBean button4_2 = new DrawableBean(context, 425f, 429, 20);
        button4_2.setImage(btn2_1.getImage());
        button4_2.setTag(31);
        btns.add(button4_2);
        items.put("button4_2", button4_2);

        texts = new TextBean[4];
        // The letters sit between each wheel's two buttons at y 390 and start from the wheels'
        // current letters.
        TextBean t1 = new TextBean(context, nums[0].str, 182, 390, 30);
        texts[0] = t1;
        TextBean t2 = new TextBean(context, nums[1].str, 272, 390, 30);
        texts[1] = t2;
        TextBean t3 = new TextBean(context, nums[2].str, 364, 390, 30);
        texts[2] = t3;
        TextBean t4 = new TextBean(context, nums[3].str, 454, 390, 30);
        texts[3] = t4;

        items = Utils.mapSort(items);

        // doorRect spans from the left half's start position across twice that half's width. It
        // stays fixed and is the clip that hides the door parts, buttons and letters as they slide
        // away.
        doorRect = new Rect();
        doorRect.left = (int) items.get(str_doorLeft).getX();
        doorRect.top = (int) items.get(str_doorLeft).getY();
        doorRect.right = (int) (doorRect.left + items.get(str_doorLeft).getImage().getWidth() * 2);
        doorRect.bottom = (int) (items.get(str_doorLeft).getY() + items.get(str_doorLeft).getImage().getHeight());
    }

    /** 是否胜利 */
    private boolean isVictory = false;
    /** 门 */
    private Rect doorRect;
    /** 画笔 */
    private Paint paint;

    private DrawableBean clickBtn;

    private Rect rect_eye = new Rect((int) (53.25f * Global.zoomRate), (int) (90.0 * Global.zoomRate), (int) (53.25f * Global.zoomRate + 30), (int) (90.0 * Global.zoomRate) + 30);
    /**
     * All eight wheel buttons, which gameLogic scans in insertion order to find the one pressed.
     */
    private LinkedList<DrawableBean> btns;
    private NumItem[] nums;
    /**
     * Alphabet the wheels turn through; NumItem indexes 0-25 map to A-Z.
     */
    private String[] chars = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
    /**
     * Set by openTheDoor so the wheels cannot be turned, and the door not opened again, while or
     * after it opens.
     */
    private boolean btnLock;
    private TextBean[] texts;
    private DrawableBean btn1_1, btn1_2, btn2_1, btn2_2;
    /**
     * One letter wheel: index is its position in chars and str is the letter shown, kept in step
     * by doNext and doPre.
     */
    private class NumItem {
        private int index;
        public String str;

        public NumItem(int index) {
            this.str = chars[index];
        }

        /**
         * Steps forward and wraps Z to A, so index 25 becomes 0; it returns the new letter so the
         * caller can update its TextBean.
         */
        public String doNext() {
            if(index >= 25) {
                index = 0;
            }
            else {
                index++;
            }
            str = chars[index];
            return str;
        }

        /**
         * Steps back and wraps A to Z, so index 0 becomes 25.
         */
        public String doPre() {
            if(index <= 0) {
                index = 25;
            }
            else {
                index--;
            }
            str = chars[index];
            return str;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored while context.isLock is set; the view still redraws and returns true
        // to keep receiving the gesture, which the arrow's ACTION_UP check needs.
        if(!context.isLock) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!btnLock) {
                        gameLogic(event.getX(), event.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A release on the arrow finishes the level only after the door animation has
                    // set isVictory.
                    if (isVictory && Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
                        context.playSound("victory");
                        super.victory();
                    }
                    break;
            }
        }
        invalidate();
        return true;
    }

    private void gameLogic(float x, float y) {
        // Tapping the fire turns it into the torch tool: the fire and torch images are removed and
        // isRunning is cleared so the frame loop stops.
        if (Utils.isContainPoint(items.get(str_fire), x, y)) {
            addProperty("level059_toolbar_torch");
            items.remove(str_fire);
            items.remove(str_torch);
            isRunning = false;
        }
        else if ("level059_toolbar_torch".equals(getProperty()) && Utils.isContainPoint(items.get(str_web), x, y)) {
            items.remove(str_web);
            items.put("word", new DrawableBean(context, 61, 120, "level_s013/level_s013_word.png", 20));
        }
        else {
            // Only the first button that contains the tap is used. Example: tag 21 gives wheel 21
            // / 10 = 2 and remainder 1, so the third wheel steps back, from A to Z on the first
            // press.
            for (DrawableBean bean : btns) {
                if (Utils.isContainPoint(bean, x, y)) {
                    context.playSound("button");
                    clickBtn = bean;
                    int numIndex = bean.getTag() / 10;
                    int remain = bean.getTag() % 10;

                    NumItem num = nums[numIndex];
                    if (remain == 0) {
                        texts[numIndex].setText(num.doNext());
                    } else {
                        texts[numIndex].setText(num.doPre());
                    }
                    break;
                }
            }

            // The combination is checked after every tap that reaches this branch, whether or not
            // a button was hit. A match opens the door, and btnLock then stops gameLogic from
            // running again.
            if (nums[0].str.equalsIgnoreCase("P") && nums[1].str.equalsIgnoreCase("B") && nums[2].str.equalsIgnoreCase("C") && nums[3].str.equalsIgnoreCase("T")) {
                openTheDoor();
            }
        }
    }

    /**
     * Handler created on the thread that builds the view; both runnables re-post themselves
     * through it.
     */
    private Handler handler = new Handler();

    /**
     * 开门动画线程
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (items != null) {
                // Each run moves the left door, the buttons of wheels 1 and 2 and their letters
                // left by Global.DOORMOVESTEP, and moves the right door with wheels 3 and 4 right,
                // then re-posts itself. Progress is judged only from the left door: when its right
                // edge has passed doorRect.left, movement stops and isVictory is set.
                float doorX = items.get(str_doorLeft).getX();
                if (doorX + items.get(str_doorLeft).getImage().getWidth() >= doorRect.left) {
                    items.get(str_doorLeft).setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get(str_doorRight).setMoveDistance(Global.DOORMOVESTEP, 0);

                    items.get("button1_1").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("button1_2").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("button2_1").setMoveDistance(-Global.DOORMOVESTEP, 0);
                    items.get("button2_2").setMoveDistance(-Global.DOORMOVESTEP, 0);

                    items.get("button3_1").setMoveDistance(Global.DOORMOVESTEP, 0);
                    items.get("button3_2").setMoveDistance(Global.DOORMOVESTEP, 0);
                    items.get("button4_1").setMoveDistance(Global.DOORMOVESTEP, 0);
                    items.get("button4_2").setMoveDistance(Global.DOORMOVESTEP, 0);

                    texts[0].setMoveDistance(-Global.DOORMOVESTEP, 0);
                    texts[1].setMoveDistance(-Global.DOORMOVESTEP, 0);
                    texts[2].setMoveDistance(Global.DOORMOVESTEP, 0);
                    texts[3].setMoveDistance(Global.DOORMOVESTEP, 0);

                    // 延迟一会儿，继续执行
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                } else {
                    isVictory = true;
                }

                postInvalidate();
            }
        }
    };

    Runnable runnable_anim = new Runnable() {
        @Override
        public void run() {
            // Stops drawing frames once the fire has been removed from items.
            if (items != null && items.get(str_fire) != null) {
                // Swaps in the bitmap of the frame that anim.play() returns; the loop continues
                // every 100 ms only while isRunning is true.
                items.get(str_fire).setImage(anim.play().getImage());

                if (isRunning) {
                    handler.postDelayed(this, 100);
                }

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

                // Fire, background, web, torch and word are drawn whole with their matrices. Every
                // other entry, including both door halves, the eight buttons and the next-level
                // arrow, is drawn at its x and y and clipped to doorRect.
                if (key.equalsIgnoreCase(str_fire) || key.equalsIgnoreCase(str_bg) || key.equalsIgnoreCase(str_web) || key.equalsIgnoreCase(str_torch) || key.equalsIgnoreCase("word")) {
                    canvas.drawBitmap(val.getImage(), val.getMatrix(), paint);
                }
                else {
                    canvas.save();
                    canvas.clipRect(doorRect);
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    canvas.restore();
                }
            }

            // Letters are drawn after all bitmaps so they appear on top, and with the same clip so
            // they vanish with the door halves.
            for (TextBean t : texts) {
                canvas.save();
                canvas.clipRect(doorRect);
                canvas.drawText(t.getText(), t.getX(), t.getY(), paint);
                canvas.restore();
            }
        }
    }

    /**
     * 打开门
     */
    @Override
    public void openTheDoor() {
        // The door starts moving after 200 ms, but the wheels are locked at once.
        setOpen(true);
        handler.postDelayed(runnable, 200);
        this.btnLock = true;
    }

    /**
     * 开始
     */
    @Override
    public void start() {
        // Gives the knife and hammer tools and starts the fire animation 200 ms later.
        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level013_toolbar_hammer_hd");

        handler.postDelayed(runnable_anim, 200);
    }

    /**
     * 销毁控件
     */
    @Override
    public void destroy() {
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level013_toolbar_hammer_hd");

        // Recycles the six frame bitmaps, which the fire bean shares, and clears isRunning so
        // runnable_anim does not post itself again.
        for (DrawableBean d : animImages)
            d.recycle();

        this.isRunning = false;
    }
}
