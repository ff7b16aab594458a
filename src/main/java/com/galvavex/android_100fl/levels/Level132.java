/*
 * A drag-and-drop puzzle: six pictures start at fixed edge positions and must be dragged into a
 * three-by-two grid in one set arrangement to open the door. Slots are Pos objects in posEdge and
 * posCenter that record which item key sits on each. onTouchEvent moves the picked item with the
 * finger, and on release updatePos snaps it into an empty nearby slot or back to where it came
 * from, then checkResult tests the grid. openTheDoor adds the next arrow and starts a Handler loop
 * that slides the door and the items left, and onDraw clips both to the door frame. Once the slide
 * completes, tapping the arrow wins.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level132 extends LevelView {
    private final String arrow_next = "arrow_next";
    private final String screenBackground = "screenBackground";
    private final String item = "item";
    /**
     * Starting positions of item0 to item5; posEdge[i] initially holds item i.
     */
    private final int[] xs = new int[] { 60, 130, 200, 330, 430, 460 };
    private final int[] ys = new int[] { 150, 100, 160, 130, 100, 165 };
    /**
     * Grid columns and rows. A posCenter index is 2 times the column plus the row, so before
     * scaling index 0 is (157,280), index 1 is (157,404) and index 5 is (384,404).
     */
    private final int[] centerXs = new int[] { 157, 271, 384 };
    private final int[] centerYs = new int[] { 280, 404 };

    private final String[] resIds = new String[] { "level132_comet.png",
            "level132_cupid.png", "level132_dancer.png", "level132_dasher.png",
            "level132_donder.png", "level132_prancer.png" };

    /**
     * Snap tolerance: a drop lands on a slot only when it is closer than this on both axes, for
     * example 60 pixels each way at a zoom of 1.
     */
    private float area = 60 * Global.zoomRateRes;
    /**
     * Item position captured at the down press; together with downPointF it gives the drag offset.
     */
    private PointF preXY;
    private String selectStr;
    private boolean isVictory = false;
    private PointF downPointF = null;
    private String assertDec = "annex/level32/";
    private Pos[] posEdge;
    private Pos[] posCenter;
    /**
     * Distance the door has slid so far; the slide loop stops once this passes the door width.
     */
    int moveWidth=0;
    Handler handler= new Handler();
    /**
     * Each tick moves the six items and the door left by DOORMOVESTEP, redraws and reposts itself.
     * Once moveWidth exceeds the door width it stops reposting and sets isVictory, which enables
     * the next arrow.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
        	if(items!=null){
        		
            	if(moveWidth<=doorRect_left.width()){
            		for (int i = 0; i < posCenter.length; i++) {
            			DrawableBean drawableBean = items.get(item + i);
            			drawableBean.setX(drawableBean.getX()-Global.DOORMOVESTEP);
            		}
            		items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
            		postInvalidate();
            		handler.postDelayed(this, Global.THREADSLEEPTIME);
            		moveWidth+=Global.DOORMOVESTEP;
            	}else{
            	    isVictory=true;
            	}
        	}
        }
    };
    boolean isOpenTheDoor = false;
    public Level132(Main context) {
        super(context);

        items.put(
                screenBackground,
                new DrawableBean(context, 0, 0, assertDec
                        + "level132_bg.jpg", 0));

        DrawableBean doorLeft = new DrawableBean(context, 117, 220, assertDec
                + "level132_door.png", 2);
        items.put("door_left", doorLeft);
        // Door frame bounds come from the door's first position and image size; onDraw uses them
        // as the visible window for the sliding door and the items.
        doorRect_left = new Rect();
        doorRect_left.left = (int) doorLeft.getX();
        doorRect_left.top = (int) doorLeft.getY();
        doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
        doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

        // 图片放大系数
        float scale = 0.75f * Global.zoomRateRes;

        posEdge = new Pos[6];

        for (int i = 0; i < 6; i++) {
            String sprite = item + i;
            DrawableBean dbItem = new DrawableBean(context, xs[i], ys[i],
                    assertDec + resIds[i], 4);
            dbItem.setTag(i);
            items.put(sprite, dbItem);
            // Slot coordinates are stored already multiplied by scale, and updatePos sets items
            // straight to these values.
            Pos pos = new Pos(sprite, xs[i] * scale, ys[i] * scale);
            posEdge[i] = pos;
        }
        posCenter = new Pos[6];
        for (int i = 0; i < centerXs.length; i++) {
            for (int j = 0; j < centerYs.length; j++) {
                int index = centerYs.length * i + j;
                Pos pos = new Pos(null, centerXs[i] * scale, centerYs[j]
                        * scale);
                posCenter[index] = pos;
            }
        }
        // items is re-sorted after entries are added or an order changes, because onDraw paints in
        // the map's iteration order.
        items = Utils.mapSort(items);

    }

    @Override
    public void start() {
        context.loadSound("level132");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items != null) {
            for (Iterator<Map.Entry<String, DrawableBean>> iter = (items
                    .entrySet()).iterator(); iter.hasNext();) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (val != null && val.getImage() != null) {
                    String key = entry.getKey();
                    // The door is painted in an offscreen layer. A rectangle runs from the frame's
                    // left edge to the door's current right edge, then the bitmap is drawn with
                    // SRC_IN, so only the part of the door still inside the frame shows.
                    if(key.equalsIgnoreCase("door_left")&&doorRect_left!=null){
                    		paint.setFilterBitmap(false);
                    		// 只在门框范围内绘制
    						int saveCount = canvas.saveLayer(doorRect_left.left+1, doorRect_left.top, doorRect_left.right,
    										doorRect_left.bottom, null, Canvas.ALL_SAVE_FLAG);
                    		canvas.drawRect(doorRect_left.left, doorRect_left.top, val.getX()+val.getImage().getWidth(), doorRect_left.bottom, paint);
                    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    		canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    		paint.setXfermode(null);
                    		canvas.restoreToCount(saveCount);
                    }else if(isOpenTheDoor){
                        if(key.startsWith("item")){
                            System.out.println("=" + key);
                    		paint.setFilterBitmap(false);
    						int saveCount = canvas.saveLayer(doorRect_left.left+1, doorRect_left.top, doorRect_left.right,
    										doorRect_left.bottom, null, Canvas.ALL_SAVE_FLAG);
                    		canvas.drawRect(val.getX(), val.getY(), val.getX()+val.getImage().getWidth(), val.getY()+val.getImage().getHeight(), paint);
                    		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    		canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    		paint.setXfermode(null);
                    		canvas.restoreToCount(saveCount);
                        }else{
                        	paint.setAlpha(val.getAlpha());
                        	canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                        }
                        
                    }else{
                    	paint.setAlpha(val.getAlpha());
                    	canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
                    }
                }
            }

        }
    }

    @Override
    public void destroy() {
        context.removeSound("level132");

    }

    public boolean onTouchEvent(android.view.MotionEvent event) {
        if (context.isLock) {

        } else {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Picking is allowed only before the door starts opening; the labeled break keeps
                // the first item hit.
                if (!isVictory&&!isOpenTheDoor) {
                    downPointF = new PointF(event.getX(), event.getY());

                    search:
                    for (int i = 0; i < xs.length; i++) {
                        for (int j = 0; j < ys.length; j++) {
                            int index = ys.length * i + j;
                            String str = item + index;
                            if (Utils.isContainPoint(items.get(str),
                                    event.getX(), event.getY())) {
                                selectStr = str;
                                DrawableBean drawableBean = items.get(selectStr);
                                preXY = new PointF(drawableBean.getX(),
                                        drawableBean.getY());
                                // Raising the order to 5 draws the dragged item above the others
                                // at order 4; updatePos lowers it again.
                                drawableBean.setOrder(5);
                                items = Utils.mapSort(items);
                                break search;
                            }
                        }
                    }
                }
                // The arrow exists only after openTheDoor, and isVictory becomes true only when
                // the slide has finished.
                if (isVictory) {
                    if (Utils.isContainPoint(items.get(arrow_next),
                            event.getX(), event.getY())) {
                        context.playSound("victory");
                        super.victory();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Every drop of a picked item goes through updatePos, which snaps the item to a
                // slot or returns it.
                if (downPointF != null && selectStr != null) {
                    if (selectStr.startsWith(item)) {
                        updatePos(selectStr);
                    }
                    downPointF = null;
                    selectStr = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (downPointF != null && selectStr != null) {
                    if (selectStr.startsWith(item)) {
                        // The item keeps its offset from the finger. Down at (100,100) on an item
                        // at (60,150), then a move to (130,90), puts the item at (90,140).
                        items.get(selectStr).setX(
                                event.getX() - downPointF.x + preXY.x);
                        items.get(selectStr).setY(
                                event.getY() - downPointF.y + preXY.y);
                        invalidate();
                    }
                }
                break;
            }
        }
        return true;
    };

    /**
     * Keeps each item key in one slot. Edge slots are scanned first: the first empty one near the
     * drop is the target, and the slot holding this item is the source. If an edge target exists,
     * the item moves there and its old edge or grid slot is cleared. Otherwise the first empty
     * grid slot near the drop is tried. With both a target and a source, the item moves in, the
     * grid is checked and a sound plays. With no target, the item goes back to its source.
     */
    private void updatePos(String selectStr) {
        DrawableBean drawableBean = items.get(selectStr);
        float x = drawableBean.getX();
        float y = drawableBean.getY();
        int count = 0;
        Pos nextPos = null;
        Pos prePos = null;

        for (int i = 0; i < posEdge.length; i++) {
            Pos pos = posEdge[i];
            if (pos.getSprite() == null) {
                if (nextPos == null && checkPos(pos.getX(), pos.getY(), x, y)) {
                    count++;
                    nextPos = pos;
                }
            } else {
                // Keys item0 to item5 all have one length, so endsWith here matches only the same
                // key.
                if (prePos == null && pos.getSprite().endsWith(selectStr)) {
                    prePos = pos;
                }
            }
        }

        if (nextPos != null) {
            drawableBean.setX(nextPos.getX());
            drawableBean.setY(nextPos.getY());
            nextPos.setSprite(selectStr);
            if (prePos != null) {
                prePos.setSprite(null);
            }else{
                for (int i = 0; i < posCenter.length; i++) {
                    Pos pos = posCenter[i];
                    if (pos.getSprite() != null) {
                        if (prePos == null && pos.getSprite().endsWith(selectStr)) {
                            prePos = pos;
                        }
                    } 
                }
                if (prePos != null) {
                    prePos.setSprite(null);
                }
            
            }
           
        } else {
            count = 0;
            for (int i = 0; i < posCenter.length; i++) {
                Pos pos = posCenter[i];
                if (pos.getSprite() == null) {
                    if (nextPos == null
                            && checkPos(pos.getX(), pos.getY(), x, y)) {
                        nextPos = pos;
                    }
                } else {
                    if (prePos == null && pos.getSprite().endsWith(selectStr)) {
                        count++;
                        prePos = pos;
                    }

                }
            }
            if (count == 2) {
                drawableBean.setX(prePos.getX());
                drawableBean.setY(prePos.getY());
                prePos.setSprite(selectStr);
            } else {
                if (nextPos != null && prePos != null) {
                    // Marks an item that has entered the grid by raising its tag from its index to
                    // 20.
                    if (drawableBean.getTag() < 10) {
                        drawableBean.setTag(20);
                    }
                    System.out.println("nextPos=" + nextPos + "  prePos =");
                    drawableBean.setX(nextPos.getX());
                    drawableBean.setY(nextPos.getY());
                    nextPos.setSprite(selectStr);
                    prePos.setSprite(null);
                    checkResult();
                    context.playSound("level132");
                } else {
                    drawableBean.setX(prePos.getX());
                    drawableBean.setY(prePos.getY());
                }

            }
        }
        // Returns the settled item to the shared order 4.
        drawableBean.setOrder(4);
        items = Utils.mapSort(items);
        invalidate();

    }

    private boolean checkPos(float posX, float posY, float x, float y) {
        return (Math.abs(x - posX) < area && Math.abs(y - posY) < area);
    }

    /**
     * Opens the door only when all six grid slots are filled as item3, item0, item2, item1, item5,
     * item4 by index. That means the left column holds item3 over item0, the middle column item2
     * over item1, and the right column item5 over item4.
     */
    private boolean checkResult() {
    	String resultA = posCenter[0].getSprite();
    	String resultB = posCenter[1].getSprite();
    	String resultC = posCenter[2].getSprite();
    	String resultD = posCenter[3].getSprite();
    	String resultE = posCenter[4].getSprite();
    	String resultF = posCenter[5].getSprite();
    	
    	
    	if(resultA!=null&&resultB!=null&&resultC!=null&&resultD!=null&&resultE!=null&&resultF!=null){
        	if(resultA.equals(item+3)&&resultB.equals(item+0)&&resultC.equals(item+2)&&resultD.equals(item+1)&&resultE.equals(item+5)&&resultF.equals(item+4)){
                openTheDoor();
        	}
        }

        return isVictory;
    }

    /**
     * A slot: a fixed point plus the key of the item on it, or null when empty.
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

	@Override
	public void openTheDoor() {
		setOpen(true);
        
        // Setting this stops further picking and makes onDraw clip items to the door frame.
        isOpenTheDoor = true;
        // The arrow responds only after the slide loop sets isVictory.
        items.put(arrow_next, new DrawableBean(context, 283 , 342, R.drawable.level001_button_next_hd, 1));
        items = Utils.mapSort(items);
        // Starts the slide loop that moves the door and items out of the frame.
        handler.postDelayed(runnable,Global.THREADSLEEPTIME);
	}
}
