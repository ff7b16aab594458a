/*
 * Runs a puzzle level where the player picks up a cloth, wipes a spider web and two dust patches
 * off a double door, and then watches the door slide open. onTouchEvent picks up the cloth,
 * removes the web and passes wipe strokes to clearDoor, which fades the dust alpha values that
 * onDraw reads. Once both sides are clear, openTheDoor starts a Handler loop that moves the door
 * halves apart on each tick and finally sets isVictory. After that, a tap on the next arrow ends
 * the level. The right dust patch only accepts wipes after the web is gone.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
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

public class Level19 extends LevelView{
	public static final String bg="bg",arrow_next="arrow_next",dust_right="dust_right",dust_left="dust_left",spiderweb="spiderweb",cloth="cloth";
	
	public static final String cloth_pro="level019_toolbar_cloth_hd";
	
	private boolean isVictory=false;
	/**
	 * Draw alpha of the two dust patches. Each accepted wipe stroke takes 22 off, so the left
	 * patch needs 12 strokes (255 falls to 13 after 11, then the 12th is clamped to 0) and the
	 * right patch needs 8 (155 falls to 1 after 7).
	 */
	private int alphaLeft=255,alphaRight=155;
	private boolean leftClear=false,rightClear=false;
	private Paint paint,paintAlpha;
	boolean isReady=false;
	/**
	 * Set once the spider web has been wiped away; until then the right dust patch ignores wipes.
	 */
	boolean romeSpider=false;
	private Rect door;
	
	/**
	 * Finger y at the last accepted wipe stroke, or at touch-down; clearDoor measures stroke
	 * length from it.
	 */
	float y;
	private boolean isOpen;

	public Level19(Main context) {
		super(context);
		paint =new Paint();
		paint.setAntiAlias(true);
		paintAlpha=new Paint();
		paintAlpha.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));
		
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level019_bg_hd, 0));
		items.put(dust_left, new DrawableBean(context, 155, 248, R.drawable.level019_dust_left_hd, 20));
		items.put(dust_right, new DrawableBean(context, 353, 248, R.drawable.level019_dust_right_hd, 20));
		items.put(spiderweb, new DrawableBean(context, 349, 248, R.drawable.level019_spiderweb_hd, 30));
		items.put(cloth, new DrawableBean(context, 46, 614, R.drawable.level019_cloth_ground_hd, 10));
		
		DrawableBean doorLeft = new DrawableBean(context, 127, 217, R.drawable.level019_door_left_hd, 10);
		items.put(door_left, doorLeft);
		// Fixed bounds of the closed left door, kept while its bitmap moves; onDraw masks the
		// sliding half to this box so it vanishes as it leaves.
		doorRect_left=new Rect();
		doorRect_left.left=(int) doorLeft.getX();
		doorRect_left.top=(int) doorLeft.getY();
		doorRect_left.right=(int) doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect_left.bottom=(int) doorLeft.getY()+doorLeft.getImage().getHeight();
		
		DrawableBean doorRight = new DrawableBean(context, 318, 217, R.drawable.level019_door_right_hd, 10);
		items.put(door_right, doorRight);
		doorRect_right=new Rect();
		doorRect_right.left=(int) doorRight.getX();
		doorRect_right.top=(int) doorRight.getY();
		doorRect_right.right=(int) doorRight.getX()+doorRight.getImage().getWidth();
		doorRect_right.bottom=(int) doorRight.getY()+doorRight.getImage().getHeight();
		
		// Distance the slide loop must pass before the level counts as won: the right door's width
		// plus 10.
		doorWidth=doorRight.getImage().getWidth()+10;
		// The map returned by Utils.mapSort replaces items; onDraw paints entries in its iteration
		// order, so later entries cover earlier ones.
		items=Utils.mapSort(items);
		
		door=new Rect();
		door.left=doorRect_left.left;
		door.top=doorRect_left.top;
		door.right=doorRect_left.right*2;//把双开门看作一个门
		door.bottom=doorRect_left.bottom;
	}
	
	/**
	 * Reached once from clearDoor when both patches reach zero. It marks both sides clear, drops
	 * the web and the left dust from the scene, takes the cloth out of the toolbar and starts the
	 * slide loop.
	 */
	public void openTheDoor() {
		setOpen(true);
		alphaRight=0;
		leftClear=true;
		alphaRight=0;
		rightClear=true;
		isOpen=true;
		items.remove(spiderweb);
		items.remove(dust_left);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		removeProperty(cloth_pro);
	};
	int moveWidth=0;//已经移动的宽度
	private int doorWidth;
	
	Handler handler=new Handler();
	
	/**
	 * Each tick moves the left half left and the right half right by Global.DOORMOVESTEP, then
	 * reposts itself. With a step of 10 and a doorWidth of 190, moves happen at moveWidth 0
	 * through 190, twenty in all, and the next tick sets isVictory instead of reposting.
	 */
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			if(items!=null){
				if(moveWidth<= doorWidth){
					items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX()+Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth+=Global.DOORMOVESTEP;
				}else{
					isVictory=true;
				}
				postInvalidate();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		String pro=null;
		if(!context.isLock){
			pro=getProperty();
			// Touch-down records the starting y for the first wipe stroke.
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if(!isVictory)
					y = e.getY();
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				// Dragging with the cloth selected wipes the left patch; the right patch is
				// checked only when the finger is not over the left one.
				if(!isVictory && pro!=null && pro.equalsIgnoreCase(cloth_pro)){
					if(Utils.isContainPoint(items.get(dust_left), e.getX(), e.getY())){
						clearDoor(1,(int) e.getY());
					}else if(romeSpider && !isVictory && pro!=null && pro.equalsIgnoreCase(cloth_pro)){
						if(Utils.isContainPoint(items.get(dust_right), e.getX(), e.getY())){
							clearDoor(2,(int) e.getY());
						}
					}
				}
				// Passing the cloth over the web removes it once and unlocks the right patch.
				if(!isVictory && !romeSpider && pro!=null && pro.equalsIgnoreCase(cloth_pro)){
					if(Utils.isContainPoint(items.get(spiderweb), e.getX(), e.getY())){
						items.remove(spiderweb);
						romeSpider=true;
						invalidate();
					}
				}
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				// Lifting the finger over the cloth on the floor moves it into the toolbar as
				// cloth_pro.
				if(!isVictory && Utils.isContainPoint(items.get(cloth), e.getX(), e.getY())){
					addProperty(cloth_pro);
					items.remove(cloth);
					invalidate();
				}else if(!isVictory && pro!=null && pro.equalsIgnoreCase(cloth_pro)){
					
				}
				// The next arrow only ends the level after the door has fully slid open.
				if(Utils.isContainPoint(items.get(arrow_next), e.getX(), e.getY()) && isVictory){
					context.playSound("victory");
					super.victory();
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(items!=null){
			Iterator<Map.Entry<String,DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				String key=entry.getKey();
				if(key.equalsIgnoreCase(door_left) && doorRect_left!=null){
					paint.setFilterBitmap(false);
					// Paints the left half into an offscreen layer bounded by its closed position.
					// A filled rect up to the bitmap's current right edge acts as the mask, and
					// SRC_IN keeps only the bitmap pixels over that mask, so the part that has
					// slid past the frame is cut away.
					int sc1 = canvas.saveLayer(doorRect_left.left, doorRect_left.top,doorRect_left.right, doorRect_left.bottom, null,  
					          Canvas.MATRIX_SAVE_FLAG |  
					          Canvas.CLIP_SAVE_FLAG |  
					          Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |  
					          Canvas.FULL_COLOR_LAYER_SAVE_FLAG |  
					          Canvas.CLIP_TO_LAYER_SAVE_FLAG); 
					canvas.drawRect(doorRect_left.left, doorRect_left.top, val.getX()+val.getImage().getWidth(), doorRect_left.bottom, paint); 
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(sc1);
				}else if(key.equalsIgnoreCase(door_right) && doorRect_right!=null){
					paint.setFilterBitmap(false);
					// Same masking for the right half, with the mask running from the bitmap's
					// current left edge to the frame's right edge.
					int sc1 = canvas.saveLayer(doorRect_right.left, doorRect_right.top,doorRect_right.right, doorRect_right.bottom, null,  
					          Canvas.MATRIX_SAVE_FLAG |  
					          Canvas.CLIP_SAVE_FLAG |  
					          Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |  
					          Canvas.FULL_COLOR_LAYER_SAVE_FLAG |  
					          Canvas.CLIP_TO_LAYER_SAVE_FLAG); 
					canvas.drawRect(val.getX(), doorRect_right.top, doorRect_right.right, doorRect_right.bottom, paint); 
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(sc1);
				}else if(key.equalsIgnoreCase(dust_left)){
					// Dust patches are drawn with their current fade alpha; at 0 they stay in the
					// map but cannot be seen.
					paintAlpha.setAlpha(alphaLeft);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paintAlpha);
				}else if(key.equalsIgnoreCase(dust_right)){
					paintAlpha.setAlpha(alphaRight);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paintAlpha);
				}else{
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				}
			}
		}
	}
	
	private void clearDoor(int tag,int event_y){
		// A move counts as a wipe stroke only after at least 30 pixels of vertical travel since
		// the last counted stroke. Starting from y 100, a move to 125 does nothing, while a move
		// to 131 fades the patch and makes 131 the new start.
		if(Math.abs(event_y - y)>=30){
			if(tag==1){
				alphaLeft=alphaLeft-22;
				if(alphaLeft<=0){
					alphaLeft=0;
					leftClear=true;
				}
			}else if(tag==2){
				alphaRight=alphaRight-22;
				if(alphaRight<=0){
					alphaRight=0;
					rightClear=true;
				}
			}
			y=event_y;
		}
		
		// isOpen keeps openTheDoor from running twice, since every later wipe still reaches this
		// check.
		if(!isOpen){
			if(rightClear && leftClear){
				openTheDoor();
			}
		}
		invalidate();
	}
	
	@Override
	public void start() {
		// Puts three toolbar items into the inventory for this level; destroy removes the same
		// three names.
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");
		addProperty("level016_toolbar_board_hd");
	}

	@Override
	public void destroy() {
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");
		super.removeProperty("level016_toolbar_board_hd");
	}
}
