/*
 * Runs a sliding-tile lock puzzle: twenty wall tiles each toggle between an on and an off image
 * when tapped, and the door opens once exactly the tiles listed in tagRects are on. Each tap goes
 * through onTouchEvent to doClick, which flips the tapped tile and then checks every tile against
 * the target pattern. A full match calls openTheDoor, which starts a Handler loop that slides the
 * door and the nine tiles over it to the left. Once the door has left its frame, isVictory is set
 * and a release on the next arrow finishes the level. The isMoving and isVictory flags block
 * further tile taps once the door starts to open.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Level34 extends LevelView {

    private static final String bg = "bg";
	private static final String arrow_next = "arrow_next";
	private static final String door = "door";


    private boolean isVictory = false;
    private boolean isMoving = false;
    private Paint paint = new Paint();
    /**
     * Every tile in display order; doClick reads it by 0-based index, so its order must match the
     * numbers in tagRects.
     */
    private List<WallRect> wallRects;
    /**
     * The nine tiles drawn over the door (r7–r9, r12–r14, r17–r19); they slide and clip with the
     * door while it opens.
     */
    private List<WallRect> wallDoorRects;
    /**
     * 0-based indexes into wallRects of the tiles that must be on to win; every other tile must be
     * off.
     */
    private List<Integer> tagRects = Arrays.asList(3, 7, 8, 11, 12 ,16, 17, 18, 19);

    /**
     * Door frame fixed from the door's starting position; the door and the moving tiles are
     * clipped to it so they disappear as they slide out.
     */
    private Rect doorRect ;

    int selectindex ;
    int moveWidth = 0 ;
    Handler handler = new Handler();
	/**
	 * One animation step, reposted every Global.THREADSLEEPTIME ms until the door's right edge has
	 * passed the frame's left edge.
	 */
	Runnable runnable = new Runnable()
    {
        public void run() 
        {
        	isMoving = true;
        	
        	if(items != null){       		
        		float x = items.get(door).getX();
        		// Keeps stepping while any part of the door can still reach the frame: with a door
        		// 200 px wide starting at x = 124 and left = 123, it stops once x drops below -77.
        		if(x+ items.get(door).getImage().getWidth()>= doorRect.left  ){
        			items.get(door).setX(items.get(door).getX()-Global.DOORMOVESTEP);        		
        			for(WallRect r: wallDoorRects){
        				r.imageBean.setX(r.imageBean.getX()-Global.DOORMOVESTEP);
        			}
        			// Reposts itself, so the animation runs on the handler's thread without
        			// blocking.
        			handler.postDelayed(this,Global.THREADSLEEPTIME);
        		}else{
        			// Reached once the door is fully out of the frame; this is what makes the next
        			// arrow respond.
        			isVictory = true;
        		}
        		// postInvalidate is used because this runs from a posted Runnable rather than from
        		// a touch handler.
        		postInvalidate();
        	}
        }
    };
	 
	public Level34(Main mainView) {
		super(mainView);
		paint.setAntiAlias(true);

        /*SYSTEM*/
		items.put(arrow_next, new DrawableBean(mainView, 283, 345, R.drawable.level001_button_next_hd, 9));

		//bg
		items.put(bg, new DrawableBean(mainView, 0, 0, R.drawable.level034_bg_hd, 0));

		//door
		DrawableBean doorLeft = new DrawableBean(mainView, 124, 217, R.drawable.level034_door_hd, 10);
		items.put(door, doorLeft);

        items = Utils.mapSort(items);

        wallRects = new ArrayList<WallRect>();
        wallDoorRects = new LinkedList<WallRect>();
        initWall();

        doorRect = new Rect();
        // One pixel left of the door's start, so the door keeps moving for one more step before
        // the loop ends. With the door at x = 124 this gives 123.
        doorRect.left = (int) doorLeft.getX()-1;
        doorRect.top = (int) doorLeft.getY();
        // Right and bottom come from the image size, so the door image must be loaded by this
        // point.
        doorRect.right = (int) doorLeft.getX()+doorLeft.getImage().getWidth();
        doorRect.bottom = (int) doorLeft.getY()+doorLeft.getImage().getHeight();
	}

    /**
     * Builds the 4×5 grid row by row, left to right, all tiles off. The image name given to each
     * tile is the base that WallRect.onClick adds "_0_hd" or "_1_hd" to.
     */
    private void initWall() {
        WallRect r1 = new WallRect(new DrawableBean(context, 5, 104, R.drawable.level034_1_0_hd, 20), false, "level034_1");
        wallRects.add(r1);

        WallRect r2 = new WallRect(new DrawableBean(context, 132, 104, R.drawable.level034_2_0_hd, 20), false, "level034_2");
        wallRects.add(r2);

        WallRect r3 = new WallRect(new DrawableBean(context, 255, 104, R.drawable.level034_3_0_hd, 20), false, "level034_3");
        wallRects.add(r3);

        WallRect r4 = new WallRect(new DrawableBean(context, 383, 104, R.drawable.level034_4_0_hd, 20), false, "level034_4");
        wallRects.add(r4);

        WallRect r5 = new WallRect(new DrawableBean(context, 515, 104, R.drawable.level034_5_0_hd, 20), false, "level034_5");
        wallRects.add(r5);

        WallRect r6 = new WallRect(new DrawableBean(context, 5, 220, R.drawable.level034_6_0_hd, 20), false, "level034_6");
        wallRects.add(r6);

        WallRect r7 = new WallRect(new DrawableBean(context, 131, 220, R.drawable.level034_12_0_hd, 20), false, "level034_12");
        wallRects.add(r7);
        // Middle three tiles of rows two to four are also registered as door tiles.
        wallDoorRects.add(r7);

        WallRect r8 = new WallRect(new DrawableBean(context, 255, 220, R.drawable.level034_13_0_hd, 20), false, "level034_13");
        wallRects.add(r8);
        wallDoorRects.add(r8);

        WallRect r9 = new WallRect(new DrawableBean(context, 384, 220, R.drawable.level034_14_0_hd, 20), false, "level034_14");
        wallRects.add(r9);
        wallDoorRects.add(r9);

        WallRect r10 = new WallRect(new DrawableBean(context, 513, 220, R.drawable.level034_7_0_hd, 20), false, "level034_7");
        wallRects.add(r10);

        WallRect r11 = new WallRect(new DrawableBean(context, 5, 337, R.drawable.level034_8_0_hd, 20), false, "level034_8");
        wallRects.add(r11);

        WallRect r12 = new WallRect(new DrawableBean(context, 131, 337, R.drawable.level034_15_0_hd, 20), false, "level034_15");
        wallRects.add(r12);
        wallDoorRects.add(r12);

        WallRect r13 = new WallRect(new DrawableBean(context, 255, 337, R.drawable.level034_16_0_hd, 20), false, "level034_16");
        wallRects.add(r13);
        wallDoorRects.add(r13);

        WallRect r14 = new WallRect(new DrawableBean(context, 384, 337, R.drawable.level034_17_0_hd, 20), false, "level034_17");
        wallRects.add(r14);
        wallDoorRects.add(r14);

        WallRect r15 = new WallRect(new DrawableBean(context, 513, 337, R.drawable.level034_9_0_hd, 20), false, "level034_9");
        wallRects.add(r15);

        WallRect r16 = new WallRect(new DrawableBean(context, 5, 459, R.drawable.level034_10_0_hd, 20), false, "level034_10");
        wallRects.add(r16);

        WallRect r17 = new WallRect(new DrawableBean(context, 131, 459, R.drawable.level034_18_0_hd, 20), false, "level034_18");
        wallRects.add(r17);
        wallDoorRects.add(r17);

        WallRect r18 = new WallRect(new DrawableBean(context, 255, 459, R.drawable.level034_19_0_hd, 20), false, "level034_19");
        wallRects.add(r18);
        wallDoorRects.add(r18);

        WallRect r19 = new WallRect(new DrawableBean(context, 384, 459, R.drawable.level034_20_0_hd, 20), false, "level034_20");
        wallRects.add(r19);
        wallDoorRects.add(r19);

        WallRect r20 = new WallRect(new DrawableBean(context, 513, 459, R.drawable.level034_11_0_hd, 20), false, "level034_11");
        wallRects.add(r20);

    }

    @Override
    public void openTheDoor() {
    	super.setOpen(true);
    	// 100 ms pause before the first slide step; isMoving is set right away so that no further
    	// tap reaches doClick.
    	handler.postDelayed(runnable, 100);
    	isMoving = true;

    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// While the context is locked, every event is swallowed without redrawing.
		if (!context.isLock) {
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				// Taps change tiles only before the door starts opening.
				if(!isVictory && !isMoving){					
					doClick(event);
				}				
			}else if(event.getAction()==MotionEvent.ACTION_MOVE){
				
			}else if(event.getAction()==MotionEvent.ACTION_UP){
				// Ends the level only on a release over the next arrow, and only after the door
				// animation has finished.
				if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
                    context.playSound("victory");
                    super.victory();
				}
			}
			invalidate();
		}
		// Returns true for every event, so this view consumes all touches.
		return true;
	}

    private void doClick(MotionEvent event){
        // Flips at most one tile, the first one in list order whose image contains the touch
        // point.
        for (WallRect r : wallRects){
            if(Utils.isContainPoint(r.imageBean, event.getX(), event.getY())){
                r.onClick();
                break;
            }
        }

        // allRight stays true only if every one of the 20 tiles matches its target state, on when
        // its index is in tagRects and off otherwise. The first mismatch sets it false and breaks.
        // The check runs even when the tap missed every tile.
        boolean allRight = false;
        for (int i=0;i< 20; i++) {
            if (tagRects.contains(i) && wallRects.get(i).isSelected
                    || !tagRects.contains(i) && !wallRects.get(i).isSelected) {
                allRight = true;
            }else{
                allRight = false;
                break;
            }
        }
        // For example, with only tiles 3, 7, 8, 11, 12, 16, 17, 18 and 19 on, the loop completes
        // and the door opens.
        if(allRight){
            openTheDoor();
        }
    }

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			for (Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator(); iter.hasNext();) {
					final Map.Entry<String, DrawableBean> entry = iter.next();
					DrawableBean val = entry.getValue();

					if (val != null && val.getImage() != null) {
						// The door is clipped to its frame so that the part already slid past the
						// left edge is hidden.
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
		for (int i = 0 ; i < wallRects.size() ; i ++) {
			// While the door moves, only the door tiles are clipped to the frame. The other tiles
			// stay still and are drawn in full.
			if (isMoving && wallDoorRects.contains(wallRects.get(i))) {
			    canvas.save();
			    canvas.clipRect(doorRect);
			    canvas.drawBitmap(wallRects.get(i).imageBean.getImage(), wallRects.get(i).imageBean.getX(), wallRects.get(i).imageBean.getY(), paint);
			    canvas.restore();
			} else {
			    canvas.drawBitmap(wallRects.get(i).imageBean.getImage(), wallRects.get(i).imageBean.getX(), wallRects.get(i).imageBean.getY(), paint);
			}
		}
	}
	
	@Override
	public void start() {
        // Adds this toolbar item when the level starts; destroy removes it.
        addProperty("level013_toolbar_hammer_hd");
	}

	@Override
	public void destroy() {
        removeProperty("level013_toolbar_hammer_hd");
	}

    /**
     * One toggleable tile: its bean holds the position and current bitmap, and imageName is the
     * base name for the two image states.
     */
    private class WallRect{
        DrawableBean imageBean;
        boolean isSelected;
        String imageName;
        public WallRect(DrawableBean imageBean, boolean isSelected, String imageName){
            this.imageBean = imageBean;
            this.isSelected = isSelected;
            this.imageName = imageName;
        }
        /**
         * Flips the state and swaps the image to match, e.g. "level034_1" becomes
         * "level034_1_1_hd" when on and "level034_1_0_hd" when off.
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
