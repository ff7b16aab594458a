/*
 * Runs a level where a bamboo is collected and used on the wall rope to get a rope, the rope is
 * tied to the pull tab, and the tab is dragged down to drop the door. Each step is an ACTION_DOWN
 * tap that checks the selected property and swaps sprites in items. On the tied tab, ACTION_DOWN
 * records downPointF, ACTION_MOVE compares the drag with pull_length, and ACTION_UP clears it.
 */
package com.galvavex.android_100fl;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

public class Level66 extends LevelView{
    
    private final String screenBackground="screenBackground";
    private final String arrow_next="arrow_next";
    private final String front="front";
    private final String rope_wall="rope_wall";
    private final String pulltab="pulltab";
    private final String bamboo="bamboo";
    private final String spikes="spikes";
    private final String rope="rope";
    
    private final String PRO_BAMBOO="level066_toolbar_bamboo";
    private final String PRO_ROPE="level066_toolbar_rope_wall";
    private final String sound_drop="heavy_object_dropping_level_5";
    
    /**
     * The minimum downward drag in touch pixels: a press at y 300 triggers only once a move goes
     * past y 450.
     */
    private final int pull_length=150;
    
    
    /**
     * isVictory gates every step before the fall and the arrow after it. isRoped marks the rope as
     * tied, and downPointF, null when no pull is under way, holds the press point on the tied tab.
     */
    private boolean isVictory=false;
    private boolean isRoped=false;
    private PointF downPointF=null;

    
    /**
     * Builds the sprites and the door's bounds in doorRect_left, then loads the drop sound that
     * destroy() releases.
     */
    public Level66(Main context) {
        super(context);
        
        items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level066_bg, 0));
        items.put(front, new DrawableBean(context, 104, 194, R.drawable.level066_front, 2));
        items.put(rope_wall, new DrawableBean(context, 22, 310, R.drawable.level066_rope_wall, 2));
        items.put(pulltab, new DrawableBean(context, 264, 251, R.drawable.level066_pulltab, 3));
        items.put(bamboo, new DrawableBean(context, 529, 645, R.drawable.level066_bamboo, 3));
        items.put(spikes, new DrawableBean(context, 0, 540, R.drawable.level066_spikes, 3));
        
        // 左门
        DrawableBean door_left = new DrawableBean(context, 127, 218, R.drawable.level066_door, 2);
        items.put("door_left", door_left);

        doorRect_left = new Rect();
        doorRect_left.left = (int) (door_left.getX());
        doorRect_left.top = (int) (door_left.getY());
        doorRect_left.right = (int) (door_left.getX()) + door_left.getImage().getWidth();
        doorRect_left.bottom = (int) (door_left.getY()) + door_left.getImage().getHeight();
        
        items = Utils.mapSort(items);
        
        context.loadSound(sound_drop);
    }

    @Override
    void start() {
        // Only exposes two toolbar properties; the puzzle's own properties come from taps.
        context.showPropertys("level045_knife_toolbar_hd");
        context.showPropertys("level059_toolbar_torch");

    }

    @Override
    void destroy() {
        context.removeSound(sound_drop);
        
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!context.isLock) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //bamboo
                if(!isVictory && items.get(bamboo)!=null && Utils.isContainPoint(items.get(bamboo), event.getX(), event
                        .getY())){
                    addProperty(PRO_BAMBOO);
                    items.remove(bamboo);
                    invalidate();
                }
                
                
                //rope
                if(!isVictory && items.get(rope_wall)!=null && Utils.isContainPoint(items.get(rope_wall), event.getX(), event
                        .getY())){
                    // Requires the bamboo to be selected. The bamboo stays in the inventory, which
                    // is why the victory tap removes PRO_BAMBOO.
                    String pro=getProperty();
                    if(pro!=null && !pro.equals("") && pro.equals(PRO_BAMBOO)){
                        addProperty(PRO_ROPE);
                        items.remove(rope_wall);
                        invalidate();
                    }
                }
                
                //pull tab
                if(!isVictory && Utils.isContainPoint(items.get(pulltab), event.getX(), event.getY())){
                    String pro=getProperty();
                    // With the rope selected, the first tap ties and consumes it; once tied, later
                    // taps on the tab start a pull instead.
                    if(!isRoped && pro!=null && !pro.equals("") && pro.equals(PRO_ROPE)){
                        items.put(rope, new DrawableBean(context, 292, 314, R.drawable.level066_rope, 4));
                        items = Utils.mapSort(items);
                        
                        invalidate();
                        isRoped = true;
                        
                        removeProperty(PRO_ROPE);
                    }
                    else if(isRoped){
                        downPointF = new PointF(event.getX(), event.getY());
                    }
                }
                
                if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
                    context.playSound("victory");
 
                    //remove property
                    removeProperty(PRO_BAMBOO);
                    
                    super.victory();
                }
                
                break;
                
            case MotionEvent.ACTION_MOVE:
                // The difference is signed, so only a downward drag counts.
                if(!isVictory && downPointF!=null && (event.getY() - downPointF.y) > pull_length){
                    items.put(arrow_next, new DrawableBean(context, 283, 342,
                            R.drawable.level001_button_next_hd, 1));
                    
                    items.remove("door_left");
                    items.remove(rope);
                    items.remove(pulltab);
                    
                    // The fallen door replaces the door, rope and tab in one step, and isVictory
                    // keeps this branch from repeating on later moves.
                    items.put("", new DrawableBean(context, 5, 561, R.drawable.level066_door_fall, 4));
                    items = Utils.mapSort(items);
                    
                    isVictory = true;
                    
                    context.playSound(sound_drop);
                    
                    invalidate();
                }
                break;
                
            case MotionEvent.ACTION_UP:
                // Clearing the press point means each pull must begin with a fresh tap on the tab.
                downPointF = null;
                break;
            }
        }
        
        return true;
    }
    
    

}
