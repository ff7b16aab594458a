/*
 * Runs a two-stage wiring puzzle with fourteen line segments. A tap on the plug plays a sound,
 * swaps in the plugged-in image and turns every segment on through lightAll. After that, each tap
 * goes to doClick, which flips the tapped segment and checks all segments against the 1-based
 * target list tagRects. A full match starts the same Handler-driven door slide as the other
 * levels, moving the door and every segment left until isVictory is set. A release on the next
 * arrow then finishes the level.
 */
package com.galvavex.android_100fl.levels;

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

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Level35 extends LevelView {

	private static final String arrow_next = "arrow_next";
	private static final String door = "door";
	private static final String bg = "bg";
	private static final String soundName = "level_35_electric";
	private static final String plug_on = "plug_on";
	private static final String plug_off = "plug_off";


    private boolean isVictory = false;
    private boolean isMoving = false;
    /**
     * Set once the plug is tapped; before that, only the plug reacts, and afterwards, only the
     * segments do.
     */
    private boolean isLightOn = false;
    private Paint paint = new Paint();
    /**
     * Segments in drawing order; doClick reads them by 1-based position, so list order defines the
     * numbers in tagRects.
     */
    private List<NumRect> rects;
    /**
     * 1-based positions in rects of the segments that must be on; segments 3, 6, 9 and 11 must be
     * off.
     */
    private List<Integer> tagRects = Arrays.asList(1, 2, 4, 5 ,7, 8, 10, 12, 13, 14);

    private Rect doorRect ;

    int selectindex ;
    int moveWidth = 0 ;
    Handler handler = new Handler();
	/**
	 * Slides the door and all 14 segments left by Global.DOORMOVESTEP per step, reposting itself
	 * until the door's right edge passes the frame's left edge. It then sets isVictory.
	 */
	Runnable runnable = new Runnable()
    {
        public void run() 
        {
        	isMoving = true;
        	
        	if(items != null){       		
        		float x = items.get(door).getX();
        		if(x+ items.get(door).getImage().getWidth()>= doorRect.left  ){
        			items.get(door).setX(items.get(door).getX()-Global.DOORMOVESTEP);        		
        			for(NumRect r: rects){
        				r.imageBean.setX(r.imageBean.getX()-Global.DOORMOVESTEP);
        			}
        			handler.postDelayed(this,Global.THREADSLEEPTIME);
        		}else{
        			isVictory = true;
        		}
        		postInvalidate();
        	}
        }
    };
	 
	public Level35(Main mainView) {
		super(mainView);
		paint.setAntiAlias(true);

        /*SYSTEM*/
		items.put(arrow_next, new DrawableBean(mainView, 283, 345, R.drawable.level001_button_next_hd, 9));

		//bg
		items.put(bg, new DrawableBean(mainView, 0, 0, R.drawable.level035_bg_hd, 0));

		//plug
		items.put(plug_off, new DrawableBean(mainView, 563, 540, R.drawable.level035_plug_0_hd, 10));

        //door
        DrawableBean doorLeft = new DrawableBean(mainView, 124, 218, R.drawable.level035_door_hd, 10);
        items.put(door, doorLeft);

        items = Utils.mapSort(items);

        doorRect = new Rect();
        // One pixel left of the door's start (124 gives 123), which is the threshold the slide
        // loop compares against.
        doorRect.left = (int) doorLeft.getX()-1;
        doorRect.top = (int) doorLeft.getY();
        doorRect.right = (int) doorLeft.getX()+doorLeft.getImage().getWidth();
        doorRect.bottom = (int) doorLeft.getY()+doorLeft.getImage().getHeight();

        rects = new LinkedList<NumRect>();

        initNum();
        // Loaded here and released in destroy.
        context.loadSound(soundName);
	}

    /**
     * Adds the segments in three rows. Each row has two "line1" pieces, and each of the first two
     * rows also has four "line2" pieces. All start off.
     */
    private void initNum() {
        NumRect r1 = new NumRect(new DrawableBean(context, 193, 287, R.drawable.level035_line1_0_hd, 20), false, "level035_line1");
        rects.add(r1);

        NumRect r2 = new NumRect(new DrawableBean(context, 339, 287, R.drawable.level035_line1_0_hd, 20), false, "level035_line1");
        rects.add(r2);

        NumRect r3 = new NumRect(new DrawableBean(context, 182, 298, R.drawable.level035_line2_0_hd, 20), false, "level035_line2");
        rects.add(r3);

        NumRect r4 = new NumRect(new DrawableBean(context, 278, 298, R.drawable.level035_line2_0_hd, 20), false, "level035_line2");
        rects.add(r4);

        NumRect r5 = new NumRect(new DrawableBean(context, 328, 298, R.drawable.level035_line2_0_hd, 20), false, "level035_line2");
        rects.add(r5);

        NumRect r6 = new NumRect(new DrawableBean(context, 425, 298, R.drawable.level035_line2_0_hd, 20), false, "level035_line2");
        rects.add(r6);

        NumRect r7 = new NumRect(new DrawableBean(context, 193, 384, R.drawable.level035_line1_0_hd, 20), false, "level035_line1");
        rects.add(r7);

        NumRect r8 = new NumRect(new DrawableBean(context, 339, 384, R.drawable.level035_line1_0_hd, 20), false, "level035_line1");
        rects.add(r8);

        NumRect r9 = new NumRect(new DrawableBean(context, 182 ,395, R.drawable.level035_line2_0_hd, 20), false, "level035_line2");
        rects.add(r9);

        NumRect r10 = new NumRect(new DrawableBean(context, 280 ,395, R.drawable.level035_line2_0_hd, 20), false, "level035_line2");
        rects.add(r10);

        NumRect r11 = new NumRect(new DrawableBean(context, 328 ,395, R.drawable.level035_line2_0_hd, 20), false, "level035_line2");
        rects.add(r11);

        NumRect r12 = new NumRect(new DrawableBean(context, 424 ,395, R.drawable.level035_line2_0_hd, 20), false, "level035_line2");
        rects.add(r12);

        NumRect r13 = new NumRect(new DrawableBean(context, 193 ,481, R.drawable.level035_line1_0_hd, 20), false, "level035_line1");
        rects.add(r13);

        NumRect r14 = new NumRect(new DrawableBean(context, 338 ,481, R.drawable.level035_line1_0_hd, 20), false, "level035_line1");
        rects.add(r14);

    }

    @Override
    public void openTheDoor() {
    	super.setOpen(true);
    	handler.postDelayed(runnable, 100);
    	isMoving = true;

    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (!context.isLock) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				// Before the plug is tapped, a touch anywhere but the plug does nothing.
				if(!isVictory && !isLightOn){
					if(Utils.isContainPoint(items.get(plug_off), event.getX(), event.getY())){
						isLightOn = true;
						context.playSound(soundName);
						lightAll();
						// The off-plug is replaced by the on-plug at a different position, so
						// later taps no longer find plug_off.
						items.remove(plug_off);
						items.put(plug_on, new DrawableBean(context, 558, 466, R.drawable.level035_plug_1_hd, 10));
					}
				}else if(isLightOn && !isMoving){
					doClick(event);
				}				
			}else if(event.getAction()==MotionEvent.ACTION_MOVE){
				
			}else if(event.getAction()==MotionEvent.ACTION_UP){
				if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
                    context.playSound("victory");
                    super.victory();
				}
			}
			invalidate();
		}
		return true;
	}

    /**
     * Flips the first segment hit, then requires every segment i from 1 to 14 to be on exactly
     * when i is in tagRects. The first mismatch stops the check; a full match opens the door.
     */
    private void doClick(MotionEvent event){
        for (NumRect r : rects){
            if(Utils.isContainPoint(r.imageBean, event.getX(), event.getY())){
                r.onClick();
                break;
            }
        }

        boolean allRight = false;
        // Because lightAll turns all segments on, the puzzle is solved by turning off exactly
        // segments 3, 6, 9 and 11.
        for (int i=1;i<=14; i++) {
            if (tagRects.contains(i) && rects.get(i-1).isSelected
                    || !tagRects.contains(i) && !rects.get(i-1).isSelected) {
                allRight = true;
            }else{
                allRight = false;
                break;
            }
        }
        if(allRight){
            openTheDoor();
        }
    }

    /**
     * Toggles every segment once; it is called only while all are still off, so each ends on.
     */
    private void lightAll(){
        for (NumRect r : rects){
            r.onClick();
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			for (Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator(); iter.hasNext();) {
					final Map.Entry<String, DrawableBean> entry = iter.next();
					DrawableBean val = entry.getValue();

					if (val != null && val.getImage() != null) {
						if(entry.getKey().equalsIgnoreCase("door") && doorRect != null){
							canvas.save();
							canvas.clipRect(doorRect);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							canvas.restore();
						}else{
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						}
					}
			}
		}

        // During the slide, all segments are clipped to the door frame because all of them move
        // with the door.
        for (NumRect r : rects){
            if(isMoving){
                canvas.save();
                canvas.clipRect(doorRect);
                canvas.drawBitmap(r.imageBean.getImage(), r.imageBean.getX(), r.imageBean.getY(), paint);
                canvas.restore();
            }else{
			    canvas.drawBitmap(r.imageBean.getImage(), r.imageBean.getX(), r.imageBean.getY(), paint);
            }
        }

	}
	
	@Override
	public void start() {
        addProperty("level013_toolbar_hammer_hd");
	}

	@Override
	public void destroy() {
        removeProperty("level013_toolbar_hammer_hd");
        // Releases the sound loaded in the constructor.
        context.removeSound(soundName);
	}

    private class NumRect{
        DrawableBean imageBean;
        boolean isSelected;
        String imageName;
        public NumRect(DrawableBean imageBean, boolean isSelected, String imageName){
            this.imageBean = imageBean;
            this.isSelected = isSelected;
            this.imageName = imageName;
        }
        /**
         * Flips the state and swaps to the image named imageName plus "_1_hd" when on or "_0_hd"
         * when off.
         */
        public void onClick(){
            this.isSelected = !this.isSelected;
            if(isSelected){
                this.imageBean.setImage(imageName+"_1"+"_hd");
            }else{
                this.imageBean.setImage(imageName+"_0"+"_hd");
            }
        }
    }
}
