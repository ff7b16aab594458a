/*
 * Runs a letter-toggling puzzle in which four letter sprites each show one of two images. Tapping
 * a letter other than the one under the arrow flips that letter. The movePointer runnable then
 * slides the arrow one slot toward the tap and flips the letter it lands on. Once every entry in
 * states is 1, openTheDoor posts the opendoor runnable, which drags the door, letters and arrow
 * left, then sets isVictory so the next button responds. Until then onDraw clips every item except
 * the background, door front and next button to the door rectangle.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.graphics.Canvas;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelValentine4 extends LevelView{

	private static final String str_door = "door";
	private static final String str_door_front = "door_front";
	private static final String str_letter = "letter";
	private static final String str_arrow = "arrow";
	private static final String screenBackground = "screenBackground";
	private static final String next = "next";
	private static final String soundName = "num";
	private String PNG_SUFFIX=".png";
	private String JPG_SUFFIX=".jpg";
	private String assertDec = "valentine/level_s004/";

	/**
	 * Row i holds the two image names for letter i; the value in states[i] picks the column, so
	 * state 0 shows the first image and state 1 the second.
	 */
	private String letters[][] = new String[][] {
			{ "level_s004_letter_l_0", "level_s004_letter_l_1" },
			{ "level_s004_letter_o_0", "level_s004_letter_o_1" },
			{ "level_s004_letter_s_0", "level_s004_letter_s_1" }, 
			{ "level_s004_letter_e_0", "level_s004_letter_e_1" } };
	private int states[]=new int[] {0,0,0,0};
	private boolean isVictory=false;
	/**
	 * Arrow travel per move, scaled by Global.zoomRate; with zoomRate 1 this is 66 units, covered
	 * in steps of moveSpeed (2).
	 */
	private float moveDistance = Global.zoomRate * 88 *0.75f;
	private float moveSpeed = Global.zoomRate * 2;
	private float moveDelta = 0;
	private int moveDir;
	private boolean isMoving=false;
	
	private ArrayList<DrawableBean> sprites=new ArrayList<DrawableBean>();
	private DrawableBean currentSprite;
	/**
	 * Top-left positions of the four letters, left to right; letter i gets draw order 50+i, and
	 * other methods recover i as order minus 50.
	 */
	private float[][] coordinate = new float[][] {
			{ 136, 338 },
			{ 218, 338 },
			{ 308, 338 },
			{ 395, 338 } };
	private DrawableBean pointerSprite;
	private Rect doorRect;
	private DrawableBean arrow;
	
	public LevelValentine4(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec
				+ "level_s004_bg" + JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 10));
		DrawableBean door = new DrawableBean(context, 130, 217, assertDec
				+ "level_s004_door" + PNG_SUFFIX, 20);
		items.put(str_door, door);
		DrawableBean door_front = new DrawableBean(context, 120, 213, assertDec
				+ "level_s004_door_front" + PNG_SUFFIX, 35);
		items.put(str_door_front, door_front);
		// Door bounds are captured once at the starting position; both the opening animation and
		// onDraw keep using this fixed rectangle after the door moves.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = doorRect.left + items.get(str_door).getImage().getWidth();
		doorRect.bottom = (int) (items.get(str_door).getY() + items.get(str_door).getImage().getHeight());

		int s=coordinate.length;
		for (int i = 0; i < s; i++) {
			DrawableBean sprite = new DrawableBean(context, coordinate[i][0],
					coordinate[i][1], assertDec + letters[i][states[i]]
							+ PNG_SUFFIX, i + 50);
			sprites.add(sprite);
			items.put(str_letter+i, sprite);
		}
		arrow = new DrawableBean(context, 410, 289, assertDec
				+ "level_s004_pointer" + PNG_SUFFIX, 60);
		items.put(str_arrow,arrow);
		// The arrow starts over the rightmost letter (index 3).
		pointerSprite=sprites.get(3);
		items=Utils.mapSort(items);
	}
	
	@Override
	public void start(){
		context.loadSound(soundName);
	}
	@Override
	public void destroy(){
		context.removeSound(soundName);
	}
	/**
	 * Flips the letter's state between 0 and 1 and loads the matching image, recycling the old
	 * bitmap first; the sprite's order must be between 50 and 53.
	 */
	public void setSpriteImage(DrawableBean sprite){
		int index=sprite.getOrder()-50;
		int s=states[index];
		s=(s==0?1:0);
		states[index]=s;
		sprite.getImage().recycle();
		sprite.setImageAssets(assertDec + letters[index][s]
				+ PNG_SUFFIX);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while the level is locked (door opening) or the arrow is still
		// sliding, so a second tap cannot start an overlapping move.
		if(context.isLock)return true;
		if(isMoving)return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			currentSprite=isContain(sprites, event.getX(), event.getY());
			// Tapping the letter under the arrow does nothing; any other letter lies strictly left
			// or right of it, so the arrow always has a slot to move to.
			if(currentSprite != null && !isSpriteEqual(currentSprite, pointerSprite)){
				setSpriteImage(currentSprite);
				context.playSound(soundName);
				moveDir=getMoveDirection(currentSprite, pointerSprite);
				handler.postDelayed(movePointer, 0);  
				invalidate();
			}

			// isVictory only becomes true after the door animation ends, so the next button does
			// nothing before that.
			if(isVictory){				
				if (Utils.isContainPoint(items.get(next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			break;
		}
		return true;
	}
	private Handler handler = new Handler();  
    Runnable movePointer = new Runnable() { 
    	
		@Override  
        public void run() {  
			if(items==null) return;
			isMoving=true;
			moveDelta += (moveDir*moveSpeed);
			// Worked case, zoomRate 1: after 32 calls delta is 64 and the arrow has moved 64; the
			// 33rd call makes delta 66, so the else branch adds 66-66+2 and the arrow ends exactly
			// 66 from its start. The negative branch mirrors this, so each move totals
			// moveDistance.
			if (Math.abs(moveDelta) < moveDistance) {
				arrow.setX(arrow.getX() + moveDir*moveSpeed);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				if (moveDelta < 0)
					arrow.setX(arrow.getX()
							- (moveDelta + moveDistance) - moveSpeed);
				else
					arrow.setX(arrow.getX()
							+ (moveDistance - moveDelta) + moveSpeed); 				
				// The arrow moves one slot per move; the pointer index shifts by moveDir however
				// far away the tapped letter is.
				setPointerSprite(moveDir);
				setSpriteImage(pointerSprite);
				context.playSound(soundName);
				moveDelta=0;
				isMoving=false;
			}
            postInvalidate();  
            // The win check runs only once the arrow stops, after both flips of this move have
            // been applied.
            if(isMoving==false){
            	if(isVictory()){
    				openTheDoor(); 
            	}
            }
        }   
    };  
    Runnable opendoor=new Runnable() {  		
		@Override  
        public void run() {  
			// Input stays locked for the whole slide and is released only in the else branch.
			context.isLock=true;
			if(items==null) return;
			float x=items.get(str_door).getX();				
			// Keeps stepping until the door's right edge is left of its original left edge, so the
			// door has fully left the clipped area.
			if((x+items.get(str_door).getImage().getWidth()) >= doorRect.left){				
				items.get(str_door).setMoveDistance(-Global.DOORMOVESTEP, 0);
				// Letters and arrow move by the same step as the door, so they slide out of the
				// clip rectangle together.
				for(int i=0;i<4;i++){
					sprites.get(i).setX(sprites.get(i).getX()-Global.DOORMOVESTEP);
				}
				arrow.setX(arrow.getX()-Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}
			else{
				isVictory=true;
				context.isLock=false;
				
			}
            postInvalidate();  
        }
    };
	@Override
	protected void onDraw(Canvas canvas) {
		if (items == null)
			return;
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			if (val == null || val.getImage() == null)
				continue;
			String key = entry.getKey();
			if (val.visiable) {
				// These three are drawn without clipping, even after victory.
				if (key.equalsIgnoreCase(next)||
					key.equalsIgnoreCase(str_door_front)||
					key.equalsIgnoreCase(screenBackground)){
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
					continue;
				}
				else{
					// Everything else (door, letters, arrow) is clipped to the door opening and is
					// no longer drawn once isVictory is set.
					if(!isVictory){
						canvas.save();
						canvas.clipRect(doorRect);// 与结束动画结合
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);	
						canvas.restore();
					}
				}
			}
		}
	}
	/**
	 * Returns the first letter whose bounds contain the point, or null if none does.
	 */
	public DrawableBean isContain(List<DrawableBean> sprites,
			float touchEventX, float touchEventY) {
		int s = sprites.size();
		for (int i = 0; i < s; i++) {
			if (Utils.isContainPoint(sprites.get(i), touchEventX,
					touchEventY)) {
				return sprites.get(i);
			}
		}
		return null;
	}
	/**
	 * Letters are told apart by draw order, which is unique per letter (50 to 53).
	 */
	public boolean isSpriteEqual(DrawableBean s1, DrawableBean s2) {
		return s1.getOrder() == s2.getOrder();
	}
	public int getMoveDirection(DrawableBean currentSprite,
			DrawableBean pointerSprite) {
		// -1 means move left and 1 right; equal x cannot occur because the letter under the arrow
		// is filtered out before this call.
		if (currentSprite.getX() < pointerSprite.getX())
			return -1;
		return 1;
	}
	/**
	 * The index stays within 0..3 because moveDir always points toward an existing, different
	 * letter.
	 */
	public void setPointerSprite(int moveDir) {
		int index = pointerSprite.getOrder() - 50;
		index += moveDir; 
		pointerSprite = sprites.get(index);
	}
	/**
	 * True only when every letter shows its second image (state 1).
	 */
	public boolean isVictory(){
		int s=states.length;
		for(int i=0;i<s;i++){
			if(states[i]==0){
				return false;
			}
		}		
		return true;
	}
	
	@Override
	public void openTheDoor(){
		setOpen(true);
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	}

}
