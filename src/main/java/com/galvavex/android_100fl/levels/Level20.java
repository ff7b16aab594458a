/*
 * Runs a level where the player pushes an obstacle aside, picks up a screw, fits it into a slot,
 * turns it with the screwdriver and so opens the double door. onTouchEvent moves through these
 * steps using isPickup, isStepup and rotateBegin. runnable1 animates the turning screw and then
 * calls openTheDoor, which sets rotateOK and starts the slide loop in runnable. onDraw reads
 * ratate1 and rotateOK to draw the screw either rotating or riding along with the door.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Matrix;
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

import java.util.Iterator;
import java.util.Map;

public class Level20 extends LevelView{
	public static final String bg="bg",arrow_next="arrow_next",screw2="screw2",obstacle="obstacle",screw="screw";
	
	public static final String screw_pro="level020_toolbar_screw_hd";
	
	private boolean isVictory=false;
	private boolean isPickup=false,isStepup=false,rotateBegin=false,rotateOK=false;
	private Paint paint;
	float y;
	private Rect screwRect;
	/**
	 * Rotation angle in degrees for the fitted screw; runnable1 adds 20 on each of 50 ticks,
	 * taking it from 90 to 1090.
	 */
	private float ratate1=90;
	
	boolean isReady=false;
	boolean isDrag = false;

	public Level20(Main context) {
		super(context);
		paint =new Paint();
		paint.setAntiAlias(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));
		
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level020_bg_hd, 0));
		items.put(obstacle, new DrawableBean(context, 430, 471, R.drawable.level020_obstacle_hd, 30));
		items.put(screw, new DrawableBean(context, 118, 606, R.drawable.level020_screw_ground_hd, 10));
		
		DrawableBean doorLeft = new DrawableBean(context, 112, 205, R.drawable.level020_door_left_hd, 10);
		items.put(door_left, doorLeft);
		doorRect_left=new Rect();
		// The left bound starts 10 scaled pixels inside the left door image; onDraw uses it as the
		// left edge of the clip box.
		doorRect_left.left= (int) (doorLeft.getX()+10*Global.zoomRate);
		doorRect_left.top=(int) doorLeft.getY();
		doorRect_left.right=(int) doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect_left.bottom=(int) doorLeft.getY()+doorLeft.getImage().getHeight();
		
		DrawableBean doorRight = new DrawableBean(context, 305, 205, R.drawable.level020_door_right_hd, 10);
		items.put(door_right, doorRight);
		doorRect_right=new Rect();
		doorRect_right.left=(int) doorRight.getX();
		doorRect_right.top=(int) doorRight.getY();
		doorRect_right.right=(int) doorRight.getX()+doorRight.getImage().getWidth();
		doorRect_right.bottom=(int) doorRight.getY()+doorRight.getImage().getHeight();
		
		doorWidth=doorRight.getImage().getWidth()+10;
		items=Utils.mapSort(items);
		
		// Tap area for fitting the screw: 354 to 381 across and 393 to 422 down, scaled by
		// Global.zoomRate.
		screwRect=new Rect();
		screwRect.top=(int) (393*Global.zoomRate);
		screwRect.bottom=(int) (422*Global.zoomRate);
		screwRect.left=(int) (354*Global.zoomRate);
		screwRect.right=(int) (381*Global.zoomRate);
	}
	public void openTheDoor() {
		setOpen(true);
		
		// Adds the fitted screw if it is missing, so the slide loop always finds screw2 to move.
		if(items.get(screw2)==null){
			isStepup=true;
			items.put(screw2, new DrawableBean(context, 472, 514, R.drawable.level020_screw_hd, 20));
		}
		// From here on, onDraw stops rotating the screw and clips it to the door area like the two
		// halves.
		rotateOK=true;
		
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}
	public boolean onTouchEvent(MotionEvent e) {
		if(!context.isLock){
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if(!isVictory){
					String _pro=getProperty();
					// The branches are tried in order, so a touch on the obstacle always starts a
					// drag. With the screw selected, a tap outside the slot is swallowed and never
					// reaches the screwdriver branch.
					if(Utils.isContainPoint(items.get(obstacle), e.getX(), e.getY())){
						isDrag=true;
					}else if(!isPickup && Utils.isContainPoint(items.get(screw), e.getX(), e.getY())){
						isPickup=true;
						items.remove(screw);
						addProperty(screw_pro);
						invalidate();
					}else if(_pro!=null && _pro.equalsIgnoreCase(screw_pro)){
						if(!isStepup && screwRect.contains((int)e.getX(),(int) e.getY())){
							isStepup=true;
							items.put(screw2, new DrawableBean(context, 472, 514, R.drawable.level020_screw_hd, 20));
							// Re-sorted because a new item has joined the map, and onDraw paints
							// in its iteration order.
							items=Utils.mapSort(items);
							invalidate();
							removeProperty(screw_pro);
						}
					}else if(isStepup && _pro!=null && _pro.equalsIgnoreCase("level016_toolbar_screwdriver_hd")){
						// rotateBegin keeps a second tap from starting another rotation loop.
						if(!rotateBegin && Utils.isContainPoint(items.get(screw2), e.getX(), e.getY())){
							handler.postDelayed(runnable1, Global.THREADSLEEPTIME);
							rotateBegin=true;
						}
					}
				}
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				if(isDrag){
					items.get(obstacle).setX(e.getX()-items.get(obstacle).getImage().getWidth()/2);
					invalidate();
				}
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				isDrag=false;
				if(Utils.isContainPoint(items.get(arrow_next), e.getX(), e.getY()) && isVictory){
					context.playSound("victory");
					super.victory();
				}
			}
		}
		return true;
	}
	int moveWidth=0;//已经移动的宽度
	private int doorWidth;
	
	Handler handler=new Handler();
	
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			if(items!=null){
				if(moveWidth<= doorWidth){
					items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX()+Global.DOORMOVESTEP);
					// The fitted screw moves right along with the right door half.
					items.get(screw2).setX(items.get(screw2).getX()+Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth+=Global.DOORMOVESTEP;
				}else{
					isVictory=true;
				}
			}
		}
	};
	
	Matrix matrix=new Matrix();
	int runTimes1=0;
	Runnable runnable1=new Runnable() {
		@Override
		public void run() {
			// Fifty ticks of rotation, then the door opens; postInvalidate runs on every tick,
			// including the last.
			if(runTimes1<50){
				ratate1=ratate1+20;
				runTimes1++;
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}else{
				openTheDoor();
			}
			postInvalidate();
		}
	};
	
	protected void onDraw(Canvas canvas) {
		if(items!=null){
			Iterator<Map.Entry<String,DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String,DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				String key=entry.getKey();
				if(key.equalsIgnoreCase(door_left) || key.equalsIgnoreCase(door_right) || (key.equalsIgnoreCase(screw2) && rotateOK)){
					canvas.save();
					// The door halves and the released screw are clipped to the box spanning both
					// closed halves, so anything that slides past the frame is hidden.
					canvas.clipRect(doorRect_left.left, doorRect_left.top, doorRect_right.right, doorRect_right.bottom);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					canvas.restore();
				}else if(!rotateOK && key.equalsIgnoreCase(screw2)){
					// The screw turns around its own centre first, then the translation places it
					// at its position.
					matrix.setTranslate(val.getX(), val.getY());
					matrix.preRotate(ratate1, val.getImage().getWidth()/2.0F, val.getImage().getHeight()/2.0F);
					canvas.drawBitmap(val.getImage(), matrix, paint);
				}else{
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				}
			}
		}
	}
	
	@Override
	public void start() {
		// Gives the same three toolbar items as Level19; the screwdriver among them is what turns
		// the fitted screw.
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
