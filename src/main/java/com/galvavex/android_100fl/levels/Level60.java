/*
 * Runs a puzzle level with two pieces of firewood and four drums. Using the
 * "level059_toolbar_torch" property on each piece of firewood lights a fire there. Once both fires
 * are lit, the eyes image is swapped and the drums start counting toward a fixed tap sequence.
 * Touches go from onTouchEvent either to the firewood checks or to checkDrum, whose
 * step/touchCount state machine calls openTheDoor after the right sequence. openTheDoor starts
 * runnable, which slides the door and eyes left until isVictory is set; after that, tapping the
 * next arrow ends the level. A second loop, runnable_anim, is started by start and stopped by
 * destroy, and cycles the fire frames every 100 ms; onDraw paints only the lit fires.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.FrameAnimation;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level60 extends LevelView {
    public static final String str_bg = "bg";
    public static final String str_eyes = "eyes";
    public static final String str_drum1 = "drum1";
    public static final String str_drum2 = "drum2";
    public static final String str_drum3 = "drum3";
    public static final String str_drum4 = "drum4";
    public static final String str_firewood_left = "firewood_left";
    public static final String str_firewood_right = "firewood_right";
    public static final String str_fire_left = "fire_left";
    public static final String str_fire_right = "fire_right";
    public static final String str_door = "door";
    public static final String str_arrow_next = "arrow_next";

    /**
     * Sound key loaded in the constructor, played on every drum hit and removed in destroy.
     */
    public static final String str_sound_drum = "e_drum";

    /**
     * Set only when the door slide finishes; it stops further torch lighting and enables the next
     * arrow.
     */
    private boolean isVictory = false;
    /**
     * Each eye flag is set at most once by the torch; together they gate fire drawing, fire
     * animation and drum counting.
     */
    private boolean leftEyeOpen = false;
    private boolean rightEyeOpen = false;
    /**
     * Cleared in destroy so runnable_anim stops re-posting itself.
     */
    private boolean isRunning = true;
    /**
     * Set by openTheDoor; it stops drum counting and makes onDraw clip the door.
     */
    private boolean isMatch = false;
    /**
     * Drum sequence progress: 0 counts drum 1 taps, 1 counts drum 2 taps, 2 waits for drum 3, 3
     * counts drum 4 taps; touchCount counts taps within the current step.
     */
    private int step = 0;
    private int touchCount = 0;

    private Paint paint;
    private DrawableBean[] drums;
    /**
     * Six fire frames shared by both FrameAnimations and recycled in destroy.
     */
    private DrawableBean[] animImages;

    /**
     * Door bounds at its starting position, later used as the clip while the door slides.
     */
    private Rect doorRect;
    private int doorWidth;

    private FrameAnimation anim_left;
    private FrameAnimation anim_right;

    public Level60(Main context) {
        super(context);

        context.loadSound(str_sound_drum);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // The arrow sits in items from the start, but a tap on it is honoured only after
        // isVictory.
        items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));
        items.put(str_bg, new DrawableBean(context, 0, 0, R.drawable.level060_bg, 0));

        items.put(str_firewood_left, new DrawableBean(context, 21, 226, R.drawable.level060_firewood_l, 20));
        items.put(str_firewood_right, new DrawableBean(context, 555, 226, R.drawable.level060_firewood_r, 20));

        // Drums are also kept in an array so checkDrum can map the hit index to a drum number.
        drums = new DrawableBean[4];
        DrawableBean drum1 = new DrawableBean(context, 18, 578, R.drawable.level060_drum_1, 20);
        drums[0] = drum1;
        items.put(str_drum1, drum1);
        DrawableBean drum2 = new DrawableBean(context, 170, 578, R.drawable.level060_drum_2, 20);
        drums[1] = drum2;
        items.put(str_drum2, drum2);
        DrawableBean drum3 = new DrawableBean(context, 348, 578, R.drawable.level060_drum_3, 20);
        drums[2] = drum3;
        items.put(str_drum3, drum3);
        DrawableBean drum4 = new DrawableBean(context, 500, 578, R.drawable.level060_drum_4, 20);
        drums[3] = drum4;
        items.put(str_drum4, drum4);


        items.put(str_eyes, new DrawableBean(context, 176, 306, R.drawable.level060_eyes_0, 41));

        DrawableBean door = new DrawableBean(context, 126, 218, R.drawable.level060_door, 40);
        items.put(str_door, door);

        doorRect = new Rect();
        doorRect.left = (int) door.getX();
        doorRect.top = (int) door.getY();
        doorRect.right = (int) door.getX() + door.getImage().getWidth();
        doorRect.bottom = (int) door.getY() + door.getImage().getHeight();
        // Slide distance: the door image width plus 10 px, so the door fully clears its clip rect.
        doorWidth = door.getImage().getWidth() + 10;

        animImages = new DrawableBean[6];
        animImages[0] = new DrawableBean(context, 21, 226, R.drawable.fire_01, 20);
        animImages[1] = new DrawableBean(context, 21, 226, R.drawable.fire_02, 20);
        animImages[2] = new DrawableBean(context, 21, 226, R.drawable.fire_03, 20);
        animImages[3] = new DrawableBean(context, 21, 226, R.drawable.fire_04, 20);
        animImages[4] = new DrawableBean(context, 21, 226, R.drawable.fire_05, 20);
        animImages[5] = new DrawableBean(context, 21, 226, R.drawable.fire_06, 20);

        // Fire beans start with frame 0 so they already hold a bitmap before runnable_anim first
        // runs.
        DrawableBean fire_left = new DrawableBean(context, 8f, 25, 21);
        fire_left.setImage(animImages[0].getImage());
        DrawableBean fire_right = new DrawableBean(context, 543f, 25, 21);
        fire_right.setImage(animImages[0].getImage());

        items.put(str_fire_left, fire_left);
        items.put(str_fire_right, fire_right);

        // items is replaced by what Utils.mapSort returns once every entry is in, and onDraw walks
        // that result.
        items = Utils.mapSort(items);

        // Each fire gets its own FrameAnimation over the same frame array.
        anim_left = new FrameAnimation(animImages);
        anim_right = new FrameAnimation(animImages);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null != items) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (null != val && null != val.getImage()) {
                    String key = entry.getKey();
                    // Fire entries stay in items while unlit; they are just skipped here.
                    if (key.equalsIgnoreCase(str_fire_left)) {
                        if (leftEyeOpen) {
                            canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                        }
                    } else if (key.equalsIgnoreCase(str_fire_right)) {
                        if (rightEyeOpen) {
                            canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                        }
                    } else {
                        // After the match, the door is clipped to its original bounds, so the part
                        // that runnable has moved left of doorRect is not painted; save/restore
                        // keeps the clip from affecting later draws.
                        if (isMatch && str_door.equals(key)) {
                            canvas.save(Canvas.MATRIX_SAVE_FLAG);
                            canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
                            canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                            canvas.restore();
                        } else {
                            canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void openTheDoor() {
        setOpen(true);
        // Clearing touchCount and setting isMatch stop checkDrum from counting further; the slide
        // begins 500 ms later.
        touchCount = 0;
        isMatch = true;
        handler.postDelayed(runnable, 500L);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All input is ignored while context.isLock is set, and every event is consumed by
        // returning true.
        if (!context.isLock) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                String pro = getProperty();

                // The torch must be the current property; a tap that lights nothing (wrong
                // property, side already lit, or outside the firewood) falls through to checkDrum.
                if (!isVictory && !leftEyeOpen && "level059_toolbar_torch".equals(pro) && Utils.isContainPoint(items.get(str_firewood_left), event.getX(), event.getY())) {
                    leftEyeOpen = true;
                    openEyes();
                } else if (!isVictory && !rightEyeOpen && "level059_toolbar_torch".equals(pro) && Utils.isContainPoint(items.get(str_firewood_right), event.getX(), event.getY())) {
                    rightEyeOpen = true;
                    openEyes();
                } else {
                    checkDrum(event);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The next arrow responds only on ACTION_UP and only after the door has finished
                // sliding.
                if (isVictory && Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
                    context.playSound("victory");
                    super.victory();
                    return true;
                }
            }
        }
        return true;
    }

    private void openEyes() {
        // Called after each lighting, but only the second one, on either side, swaps the eyes
        // image.
        if (leftEyeOpen && rightEyeOpen) {
            items.get(str_eyes).setImage(R.drawable.level060_eyes_1);
        }
    }

    /**
     * Handles at most one drum per touch: it plays the sound and advances the sequence. A correct
     * run is drum 1 four or more times, drum 2 twice, drum 3 once, then drum 4 four times.
     */
    private void checkDrum(MotionEvent event) {
        for (int i = 0; i < drums.length; i++) {
            if (Utils.isContainPoint(drums[i], event.getX(), event.getY())) {

                // The sound plays for any drum hit, even before both fires are lit or after the
                // match.
                context.playSound(str_sound_drum);
                // drum sequence: 1 at least four times, 2 twice, 3 once, 4 four times
                if (leftEyeOpen && rightEyeOpen && !isMatch) {
                    if (i == 0) {
                        // Drum 1 adds to touchCount at any step and never resets step, so
                        // mid-sequence drum 1 taps also add to the current count.
                        touchCount++;
                    } else if (i == 1) {
                        // With four or more drum 1 taps, this drum 2 tap enters step 1 and, in the
                        // block below, counts as its first tap; from step 0 with fewer taps, or
                        // from steps 2 and 3, it resets the sequence.
                        if (step == 0 && touchCount >= 4) {
                            step = 1;
                            touchCount = 0;
                        }

                        if (step == 1) {
                            touchCount++;
                        } else {
                            step = 0;
                            touchCount = 0;
                        }

                        // Second drum 2 tap, e.g. touchCount 1 to 2, moves to step 2.
                        if (touchCount == 2) {
                            step = 2;
                            touchCount = 0;
                        }
                    } else if (i == 2) {
                        // A single drum 3 tap at step 2 moves to step 3; at any other step it
                        // resets to 0.
                        if (step == 2) {
                            touchCount++;
                        } else {
                            step = 0;
                            touchCount = 0;
                        }

                        if (touchCount == 1) {
                            step = 3;
                            touchCount = 0;
                        }
                    } else if (i == 3) {
                        if (step == 3) {
                            touchCount++;
                        } else {
                            step = 0;
                            touchCount = 0;
                        }

                        // At step 3, drum 4 taps count 1, 2, 3, 4, and the fourth opens the door;
                        // a drum 4 tap at any other step resets.
                        if (touchCount == 4) {
                            openTheDoor();
                        }
                    }
                }
                // Stops at the first drum containing the point, so overlapping drums cannot both
                // count.
                break;
            }
        }
    }

    @Override
    public void start() {
        addProperty("level045_knife_toolbar_hd");
        addProperty("level059_toolbar_torch");
        // The fire loop starts 300 ms after the level starts and runs until destroy.
        handler.postDelayed(runnable_anim, 300);
    }

    @Override
    public void destroy() {
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level059_toolbar_torch");
        // Stops runnable_anim from re-posting, then recycles the frames and drums and drops the
        // arrays.
        isRunning = false;
        context.removeSound(str_sound_drum);
        for (DrawableBean i : animImages) {
            i.recycle();
        }
        animImages = null;

        for (DrawableBean i : drums) {
            i.recycle();
        }
        drums = null;
    }

    /**
     * Single handler that posts both runnable and runnable_anim.
     */
    Handler handler = new Handler();
    /**
     * Distance the door has slid so far.
     */
    int moveWidth = 0;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (null != items) {
                // For example, with a step of 10 and doorWidth 210, calls at moveWidth 0, 10, …,
                // 210 make 22 moves; the next call, at 220, sets isVictory and stops re-posting.
                if (moveWidth <= doorWidth) {
                    items.get(str_eyes).setX(items.get(str_eyes).getX() - Global.DOORMOVESTEP);
                    items.get(str_door).setX(items.get(str_door).getX() - Global.DOORMOVESTEP);
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                    moveWidth += Global.DOORMOVESTEP;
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
            if (null != items) {
                // Only lit fires advance their frames.
                if (leftEyeOpen) {
                    items.get(str_fire_left).setImage(anim_left.play().getImage());
                }

                if (rightEyeOpen) {
                    items.get(str_fire_right).setImage(anim_right.play().getImage());
                }

                // Re-posts every 100 ms until destroy clears isRunning.
                if (isRunning) {
                    handler.postDelayed(this, 100);
                }
                postInvalidate();
            }
        }
    };
}
