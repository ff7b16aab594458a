/*
 * Runs a level where the player drags an obstacle aside, takes a button from behind it, mounts the
 * button on the wall switch and presses the switch to slide the double door open. onTouchEvent
 * moves through these steps with the isDrag and pushArrows flags. openTheDoor starts a Handler
 * loop that moves the door halves apart, and once it finishes, isVictory lets the next arrow end
 * the level.
 */
package com.galvavex.android_100fl.levels;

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

public class Level2 extends LevelView{
	public static final String bg="bg",arrow_next="arrow_next",arrows="arrows",arrows_on="arrows_on",obstacle="obstacle";

	
	public static final String PRO_ARROWS="level002_toolbar_button_hd";
	
	private boolean isDrag=false,isMove=false,pushArrows=false,isVictory=false;
	/**
	 * Horizontal band, scaled by Global.zoomRate, that the obstacle must be moved out of before
	 * the button can be taken. With a rate of 1, an obstacle x of 350 blocks the pickup, while 300
	 * or 420 allows it.
	 */
	float limit_right=407*Global.zoomRate,limit_left=330*Global.zoomRate;
	private Paint paint;

	
	public Level2(Main context) {
		super(context);
		paint=new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));
		
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level002_bg_hd, 0));
		items.put(arrows, new DrawableBean(context, 528, 341, R.drawable.level002_button_light_off_hd, 10));
		items.put(arrows_on, new DrawableBean(context, 535, 510, R.drawable.level002_toolbar_button_hd, 10));
		items.put(obstacle, new DrawableBean(context, 495, 515, R.drawable.level002_obstacle_hd, 20));
		
		
		DrawableBean doorLeft = new DrawableBean(context, 126, 218, R.drawable.level002_door_left_hd, 10);
		items.put(door_left, doorLeft);
		doorRect_left=new Rect();
		doorRect_left.left=(int) doorLeft.getX();
		doorRect_left.top=(int) doorLeft.getY();
		doorRect_left.right=(int) doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect_left.bottom=(int) doorLeft.getY()+doorLeft.getImage().getHeight();
		
		DrawableBean doorRight = new DrawableBean(context, 321, 218, R.drawable.level002_door_right_hd, 10);
		items.put(door_right, doorRight);
		doorRect_right=new Rect();
		doorRect_right.left=(int) doorRight.getX();
		doorRect_right.top=(int) doorRight.getY();
		doorRect_right.right=(int) doorRight.getX()+doorRight.getImage().getWidth();
		doorRect_right.bottom=(int) doorRight.getY()+doorRight.getImage().getHeight();
		
		doorWidth=doorRight.getImage().getWidth()+10;
		
		// The map returned by Utils.mapSort replaces items once every entry has been added.
		items=Utils.mapSort(items);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if(!context.isLock){
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if(Utils.isContainPoint(items.get(obstacle), e.getX(), e.getY())){
					isDrag=true;
				}
			} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
				isMove=true;
				if(isDrag){
					// While dragging, only x changes, and the obstacle stays centred on the
					// finger.
					items.get(obstacle).setX(e.getX()-items.get(obstacle).getImage().getWidth()/2);
					invalidate();
				}
			} else if (e.getAction() == MotionEvent.ACTION_UP) {
				isDrag=false;
				float obs_x=items.get(obstacle).getX();
				if(Utils.isContainPoint(items.get(arrows_on), e.getX(), e.getY())){
					if((obs_x > limit_right) || (obs_x < limit_left)){
						super.addProperty(PRO_ARROWS);
						items.remove(arrows_on);
						invalidate();
					}
				}
				DrawableBean _arrows=items.get(arrows);
				if(Utils.isContainPoint(_arrows, e.getX(), e.getY())){
					// The first tap with a toolbar item selected mounts the button and lights the
					// switch; a later tap on the lit switch opens the door. Any non-empty selected
					// property is accepted here.
					if(pushArrows){
						openTheDoor();
					}else{
						String pro=getProperty();
						if(pro!=null && !"".equals(pro)){
							_arrows.setImage(R.drawable.level002_button_light_on_hd);
							super.removeProperty(PRO_ARROWS);
							pushArrows=true;
							invalidate();
						}
					}
				}
				if(isVictory && Utils.isContainPoint(items.get(arrow_next), e.getX(), e.getY())){
					context.playSound("victory");
					super.victory();
				}
			}else{
				isMove=false;
			}
		}
		return true;
	}
	
	@Override
	public void openTheDoor() {
		setOpen(true);
		// Pending ticks are removed before posting, so repeated taps on the lit switch restart a
		// single loop rather than running several at once.
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	};
	int moveWidth=0;//已经移动的宽度
	private int doorWidth;
	
	Handler handler=new Handler();
	
	/**
	 * Each tick moves both halves apart by Global.DOORMOVESTEP and reposts itself until moveWidth
	 * passes doorWidth, then sets isVictory instead.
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
	public void start() {
		
	}

	@Override
	public void destroy() {
		
	}
}
