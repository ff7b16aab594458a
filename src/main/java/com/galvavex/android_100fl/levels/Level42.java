/*
 * Runs a puzzle level in which the player drags four sliding doors apart, taps the four tiles
 * behind them to cycle their shapes, and the right combination slides a panel away and enables a
 * next arrow. onTouchEvent sends drags to the inner Door objects and taps to doClick. doClick
 * checks that every door is open and then compares the Pattern indices to the answer. openTheDoor
 * then starts a Handler-driven Runnable that animates until it sets isVictory. The outer view and
 * every Door share preX/preY, and these reset to zero on each finger lift; a light switch shows
 * hint icons on the doors under a dark overlay.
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

public class Level42 extends LevelView{
	
	
	/**
	 * Keys into the inherited items map; onDraw treats the door key specially.
	 */
	private static final String arrow_next = "arrow_next";
	
	private static final String bg = "bg";
	private static final String door = "door";
	private static final String switchStr = "switchStr";
	
	private static final String soundName = "level42_remove";
	private static final String soundName_light = "level_42_light";
	/**
	 * isVictory is set only by the runnable and enables the next arrow; isMatch is set by
	 * openTheDoor and blocks further tile taps; lightOn shows hints and dims the screen.
	 */
	private boolean isVictory =false;
	private boolean isMatch = false;
	private boolean lightOn = false;
	
	/**
	 * All limits are in scaled pixels; each door counts as open within 5 unscaled pixels of its
	 * outer limit, and the top pair runs from closed y 166 down to open y 45, so upward is smaller
	 * y.
	 */
	private static final float limit_left_1 = -28*Global.zoomRate,limit_left_2 = 95*Global.zoomRate,//左侧门的范围
								limit_right_1 = 238*Global.zoomRate, limit_right_2 = 359*Global.zoomRate,//右边门的范围
								limit_top_1 = 166*Global.zoomRate, limit_top_2 = 45*Global.zoomRate,//上方门的范围
								limit_bottom_1=296*Global.zoomRate,limit_bottom_2 = 416*Global.zoomRate;//下方门的范围
	private float preX,preY;//preX  stands for previous x value, when move the door
	/**
	 * Original bounds of the door item; onDraw clips that item to it, and the runnable stops once
	 * the item's right edge passes its left side.
	 */
	private Rect doorRect;
	int selectindex;
	private Pattern[] patterns;
	private Door[] doors;
	private DrawableBean[] icons;
	private DrawableBean[] pats;
	public boolean onTouchEvent(MotionEvent event){
		// While the host reports isLock, every event is consumed and ignored.
		if(context.isLock)
			return true;
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(!isVictory){
				// 点击切换灯换颜色
				if(Utils.isContainPoint(items.get(switchStr), event.getX(), event.getY())){	
					lightOn=!lightOn;
					context.playSound(soundName_light);
					invalidate();
				}
			}
		}else if(event.getAction()==MotionEvent.ACTION_MOVE){
			if(!isVictory){
				// Moves under one pixel on both axes leave preX/preY unchanged, so small jitter
				// accumulates until it reaches a full pixel.
				if(Math.abs((event.getX()-preX))>=1 || Math.abs((event.getY()-preY))>=1){
					// Scans from index 3 down because onDraw paints doors in index order, so the
					// topmost door is hit first; only one door moves per event.
					for(int i=3;i>=0;i--){
						if(Utils.isContainPoint(doors[i].image, event.getX(), event.getY())){
							doors[i].doMove(event.getX(),event.getY());
							break;
						}
					}
					invalidate();
				}
			}
		}
		else if (event.getAction()==MotionEvent.ACTION_UP){
			//do click things
			if(!isVictory && !isMatch){
				doClick(event);
			}
			// The next arrow responds only after the panel animation has finished.
			if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
				context.playSound("victory");
				super.victory();
			}
			// Zero marks the next drag as fresh, so doMove does not jump by the distance between
			// two separate touches.
			preX=0;
			preY=0;
		}
		invalidate();
		return true;
	}
	
	private void doClick(MotionEvent event) {
		
		// Tiles can be cycled only while all four doors are open; otherwise the tap is ignored.
		if(!doors[0].isOpen || !doors[1].isOpen || !doors[2].isOpen || !doors[3].isOpen) return;
		
		for(int i=0;i<patterns.length;i++){
			if(Utils.isContainPoint(patterns[i].image, event.getX(), event.getY())){
				context.playSound("button");
				patterns[i].showNext();
				break;
			}
		}
		// Checked after every accepted tap, even one that missed all tiles.
		if(patterns[0].showIndex == 3 && patterns[1].showIndex == 0 && patterns[2].showIndex == 2
				&& patterns[3].showIndex == 1){
			this.openTheDoor();
		}		
	}
	
	private class Pattern{
		DrawableBean image;
		int showIndex;
		
		/**
		 * Cycles 0,1,2,3,0; any index of 3 or more, including the starting 5 and 4, wraps to 0, so
		 * the first tap on patterns[0] shows pats[0].
		 */
		public void showNext(){
			if(showIndex>=3)
				showIndex=0;
			else
				showIndex++;
			image.setImage(pats[showIndex].getImage());
		}
	}
	
	/**
	 * tag picks the axis and limits (0 left, 1 right, 2 upper, 3 bottom) and differs from the
	 * position in doors, where doors[3] holds the left door.
	 */
	private class Door{
		private int tag;
		DrawableBean image;
		boolean isOpen;
		
		public Door(int _tag, DrawableBean _image)
		{
			tag = _tag;
			image = _image;
			isOpen = false;
		}
		
		/**
		 * Moves the door by the pointer's change since preX/preY along its one axis, but only when
		 * the new position stays strictly inside its limits; reaching or passing the outer limit
		 * marks it open without moving it. With zoomRate 1, the left door at x -20 dragged 4
		 * pixels left lands at -24 and opens (at most -23); another 10 gives -34, which is not set
		 * but keeps it open. Always returns false.
		 */
		public boolean doMove(float x,float y){
			
			// A zero previous value makes the first move of a drag a zero offset.
			if(preX==0)
				preX=x;
			if (preY==0)
				preY=y;
			float move_x = preX-x;
			float move_y = preY-y;
			float newX = image.getX()-move_x;
			preX = x;
			float newY = image.getY()-move_y;
			preY = y;
			
			if(tag==0){
				if(newX>limit_left_1 && newX<limit_left_2){
					image.setX(newX);
					if(newX<=(limit_left_1+5))
						isOpen = true;
					else
						isOpen = false;
				}
				else if(newX<=limit_left_1)
					isOpen = true;

			}
			else if(tag==1){
				if(newX>limit_right_1 && newX<limit_right_2){
					image.setX(newX);
					if(newX>=(limit_right_2-5))
						isOpen = true;
					else
						isOpen = false;
				}
				else if(newX>= limit_right_2)
					isOpen = true;
			}
			else if(tag==2){
				// the upper door only moves once the left and right doors are open
				if(doors[2].isOpen && doors[3].isOpen){
					// Opening moves up toward limit_top_2, so the bounds test runs opposite to the
					// bottom door's.
					if(newY<limit_top_1 && newY>limit_top_2){
						image.setY(newY);
						if(newY<=(limit_top_2+5))
							isOpen = true;
						else
							isOpen = false;
					}
					else if(newY<=limit_top_2)
						isOpen = true;
				}	
			}
			else if(tag==3){
				// the bottom door only moves once the left and right doors are open
				if(doors[2].isOpen && doors[3].isOpen){
					if(newY>limit_bottom_1 && newY<limit_bottom_2){
						image.setY(newY);
						if(newY>=(limit_bottom_2-5))
							isOpen = true;
						else
							isOpen = false;
					}
					else if(newY>=limit_bottom_2){
						isOpen = true;
					}
				}
			}
			return false;
		}
	}
	

	Handler handler = new Handler();
	int moveWidth = 0;
	public Level42(Main context) {
		super(context);
		
		paint.setAntiAlias(true);
		paint_door = new Paint();
		paint_door.setAntiAlias(true);

		items.put(arrow_next, new DrawableBean(context,283, 345, R.drawable.level001_button_next_hd, 9));

		items.put(bg, new DrawableBean(context, 0,0,  R.drawable.level042_bg_hd,0 ));
		items.put(switchStr, new DrawableBean(context, 568,490, R.drawable.level042_switch_hd, 10));
		DrawableBean doorLeft =new DrawableBean(context, 157,236, R.drawable.level042_shape_bg_hd, 10);
		
		items.put(door, doorLeft);
		// onDraw paints items in the iteration order of the map returned here.
		items=Utils.mapSort(items);
		
		// Snapshot taken before the runnable moves the panel.
		doorRect=new Rect();
		doorRect.left=(int) doorLeft.getX();
		doorRect.top=(int) doorLeft.getY();
		doorRect.right=(int) doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect.bottom=(int) doorLeft.getY()+doorLeft.getImage().getHeight();
		
		
		patterns = new Pattern[4];
		patterns[0]=new Pattern();
		// doClick tests showIndex, while the shown image comes from the setImage calls below;
		// reaching the answer 3 here takes four taps: 5, 0, 1, 2, 3.
		patterns[0].showIndex=5;
		patterns[0].image=new DrawableBean(context,176f,246,10);
		patterns[1]=new Pattern();
		patterns[1].showIndex=3;
		patterns[1].image=new DrawableBean(context,346f,246,10);
		patterns[2]=new Pattern();
		patterns[2].showIndex=4;
		patterns[2].image=new DrawableBean(context,176f,416,10);
		patterns[3]=new Pattern();
		patterns[3].showIndex=0;
		patterns[3].image=new DrawableBean(context,346f,416,10);
		
		
		// Index order fixes draw and hit order: bottom, upper, right, left, with the left door on
		// top.
		doors = new Door[4];
		doors[0] = new Door(3, new DrawableBean(context,128,392, R.drawable.level042_door_bottom_hd, 0));
		doors[1] = new Door(2, new DrawableBean(context,128,220, R.drawable.level042_door_upper_hd, 0));
		doors[2] = new Door(1, new DrawableBean(context, 317,218, R.drawable.level042_door_right_hd, 0));
		doors[3] = new Door(0, new DrawableBean(context, 128,218, R.drawable.level042_door_left_hd, 0));
		

		
		// Hint icons drawn onto the doors while the light is on.
		icons = new DrawableBean[4];
		icons[0] = new DrawableBean(context,0,0,R.drawable.level042_hint_1_hd,10);
		icons[1] = new DrawableBean(context,0,0,R.drawable.level042_hint_2_hd,10);
		icons[2] = new DrawableBean(context,0,0,R.drawable.level042_hint_3_hd,10);
		icons[3] = new DrawableBean(context,0,0,R.drawable.level042_hint_4_hd,10);
		
		// Shapes a tile cycles through, indexed by showIndex.
		pats = new DrawableBean[4];
		pats[0] = new DrawableBean(context, 0, 0, R.drawable.level042_shape_1_hd, 10);
		pats[1] = new DrawableBean(context, 0, 0, R.drawable.level042_shape_2_hd, 10);
		pats[2] = new DrawableBean(context, 0, 0, R.drawable.level042_shape_3_hd, 10);
		pats[3] = new DrawableBean(context, 0, 0, R.drawable.level042_shape_4_hd, 10);
		
		patterns[0].image.setImage(pats[1].getImage());
		patterns[1].image.setImage(pats[2].getImage());
		patterns[2].image.setImage(pats[0].getImage());
		patterns[3].image.setImage(pats[3].getImage());
		
		// Both sounds are released in destroy.
		context.loadSound(soundName);
		context.loadSound(soundName_light);
	}

	/**
	 * Each run slides the panel left by Global.DOORMOVESTEP, lowers paint_door alpha by 20 to fade
	 * the tiles, and reposts itself. Once the panel's right edge is left of doorRect.left, it sets
	 * alpha to 0 and isVictory. From the default alpha of 255, the tiles reach 0 after 13 steps:
	 * 255 minus 240 is 15, then the next step clamps to 0.
	 */
	Runnable runnable =new Runnable(){
		@Override
		public void run() {
			
			
			if( items!=null){
				
				
				float d=items.get(door).getX();
				if((d+items.get(door).getImage().getWidth()>=doorRect.left))
				{
					items.get(door).setX(items.get(door).getX()-Global.DOORMOVESTEP);
					
					int alpha=paint_door.getAlpha()-20;
					if(alpha<0) alpha=0;
					paint_door.setAlpha(alpha);
					
					
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					
				}else{
					
					paint_door.setAlpha(0);
				
					isVictory = true;
					
				}	
				postInvalidate();			
			}	
		}
	};
	private Paint paint = new Paint();
	private Paint paint_door;
	@Override
	public void openTheDoor() {
		// isMatch stops further tile taps; snapping the doors to their outer limits keeps them
		// fully open while the panel animates.
		this.setOpen(true);	
		isMatch = true;
		handler.postDelayed(runnable, 100);
		
		doors[0].image.setY(limit_bottom_2);
		doors[1].image.setY(limit_top_2);
		doors[2].image.setX(limit_right_2);
		doors[3].image.setX(limit_left_1);
		
	}
	

	protected void onDraw(Canvas canvas) {

		if(items!=null){
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();	

			while(iter.hasNext()){
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean ba=entry.getValue();
				if(ba!=null && ba.getImage()!=null){
					
					if(entry.getKey().equalsIgnoreCase(door) && doorRect!=null){//加黑色涂层营造暗门效果
						
						paint.setFilterBitmap(false);
						// The layer limits drawing to the panel's original bounds, and the black
						// rectangle acts as a mask: SRC_IN keeps bitmap pixels only over it, so
						// the panel vanishes as it slides past doorRect.left.
						int sc=canvas.saveLayer(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom, null, Canvas.ALL_SAVE_FLAG);
						canvas.drawRect(doorRect.left, doorRect.top,  ba.getX()+ba.getImage().getWidth(), doorRect.bottom, paint);//黑色
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN ));
						canvas.drawBitmap(ba.getImage(), ba.getX(),  ba.getY(), paint);
						
						// The Xfermode is cleared before restoring so later draws with paint blend
						// normally.
						paint.setXfermode(null);
						canvas.restoreToCount(sc);
					
					}else{
					
						canvas.drawBitmap(ba.getImage(), ba.getX(),  ba.getY(), paint);
					}
				}
			}
			
			if(patterns!=null)
				for(Pattern p : patterns){
					// Tiles use paint_door so the runnable's alpha fade applies to them.
					canvas.drawBitmap(p.image.getImage(), p.image.getX(), p.image.getY(),paint_door);
				}
			
			if(doors!=null && icons != null){
				
				for(int i = 0; i < doors.length; i++){
					// Each door gets a layer the size of its bitmap, a black mask ending at a
					// fixed line near its track, and its bitmap drawn SRC_IN, so any part that
					// slides past that line is hidden; the left door's mask starts at
					// limit_left_2.
					int sc = canvas.saveLayer(doors[i].image.getX(), doors[i].image.getY(), doors[i].image.getX()+doors[i].image.getImage().getWidth(), doors[i].image.getY()+doors[i].image.getImage().getHeight(), null, Canvas.ALL_SAVE_FLAG);
					if(i==0)//bottom
						canvas.drawRect(doors[i].image.getX(), doors[i].image.getY(), doors[i].image.getX()+doors[i].image.getImage().getWidth(), limit_bottom_2+13*Global.zoomRate, paint);//黑色
					else if(i == 1)//upper
						canvas.drawRect(doors[i].image.getX(), limit_top_1, doors[i].image.getX()+doors[i].image.getImage().getWidth(), doors[i].image.getY()+doors[i].image.getImage().getHeight(), paint);
					else if(i == 2)//right
						canvas.drawRect(doors[i].image.getX(), doors[i].image.getY(),  limit_right_2+28*Global.zoomRate, doors[i].image.getY()+doors[i].image.getImage().getHeight(), paint);
					else if(i == 3)//left
						canvas.drawRect(limit_left_2,  doors[i].image.getY(), doors[i].image.getX()+doors[i].image.getImage().getWidth(), doors[i].image.getY()+doors[i].image.getImage().getHeight(), paint);
					
					
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN ));
					canvas.drawBitmap(doors[i].image.getImage(), doors[i].image.getX(), doors[i].image.getY(), paint);
					// SRC_ATOP puts each hint only over the door's opaque pixels, following the
					// door, except that the right door's hint has a fixed y.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP ));
					if(lightOn && i ==0){
						canvas.drawBitmap(icons[2].getImage(), doors[i].image.getX()+30*Global.zoomRate, doors[i].image.getY()+70*Global.zoomRate,  paint);
					}else if(lightOn && i ==1){
						canvas.drawBitmap(icons[0].getImage(), doors[i].image.getX()+230*Global.zoomRate, doors[i].image.getY()+20*Global.zoomRate,  paint);
					}else if(lightOn && i ==2){
						canvas.drawBitmap(icons[1].getImage(), doors[i].image.getX()+80*Global.zoomRate, 364*Global.zoomRate,  paint);
					}else if(lightOn && i ==3){
						canvas.drawBitmap(icons[3].getImage(), doors[i].image.getX()+25*Global.zoomRate, doors[i].image.getY()+15*Global.zoomRate,  paint);
					}
					paint.setXfermode(null);
					canvas.restoreToCount(sc);
					
					
				}
				
			}
			
			
		}
		// The dim overlay is drawn last, over the hints and everything else.
		if(lightOn)
			canvas.drawARGB(120, 0, 0, 0);
	}
	
	/**
	 * The same names are removed in destroy, keeping start and destroy paired.
	 */
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level037_obstacle3_hd");
	}
	
	/**
	 * Releases the sounds loaded in the constructor and drops the image arrays; onDraw checks
	 * patterns and icons for null.
	 */
	public void destroy() {
		
		removeProperty("level013_toolbar_hammer_hd");
		removeProperty("level037_obstacle3_hd");
		context.removeSound(soundName);
		context.removeSound(soundName_light);
		patterns = null;
		pats = null;
		icons = null;
		
		
	}
	
}
