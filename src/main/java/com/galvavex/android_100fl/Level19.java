/*
 * Runs a door puzzle scene: the player picks up a cloth from the floor, wipes away a spider web,
 * then rubs two dust patches on the doors until both fade out, after which the doors slide apart
 * and the next-arrow leads on. Touch events in onTouchEvent drive the state flags and hand each
 * counted wipe to clearDoor, which lowers the dust alpha values read by onDraw. When both patches
 * reach zero, clearDoor posts the runnable, which moves the two door images one step per tick
 * through the shared handler until they have travelled doorWidth, then sets isVictory.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level19 extends LevelView
{
	public static final String arrow_next = "arrow_next" ;
	public static final String bg = "bg" ;
	public static final String cloth = "cloth" ;
	public static final String spiderweb = "spiderweb" ;
	
	public static final String dust_right = "dust_right" ;
	public static final String dust_left = "dust_left" ;
	public static final String cloth_pro = "level019_toolbar_cloth_hd" ;
	
	/**
	 * Set only by the runnable once the doors have fully opened; until then the arrow does
	 * nothing, and afterwards wiping and cloth pickup are ignored.
	 */
	private  boolean isVictory = false ;
	/**
	 * Dust opacity drops by 22 per counted wipe and is clamped at 0: the left patch at 255 needs
	 * 12 wipes (255 - 11*22 = 13, the twelfth goes negative), the right at 155 needs 8.
	 */
	private int alphaLeft = 255 ;
	private int alphaRight = 155;
	private boolean leftClear = false ;
	private boolean rightClear = false ;
	/**
	 * Guards clearDoor so the opening animation is posted and the cloth removed only once.
	 */
	private boolean isOpen ;
	
	private int doorWidth;
	
	private Rect door;
	
	boolean isReady = false ;
	/**
	 * Becomes true when the web is wiped off; the right dust patch can only be rubbed after that.
	 */
	boolean romeSpider = false;
	/**
	 * Vertical position from which the current wipe is measured; set on touch down and moved
	 * forward each time clearDoor counts a wipe.
	 */
	float y ;

	private Paint paint = new Paint() ;
	private Paint paintAlpha ;
	
	int moveWidth = 0 ;
	Handler handler = new Handler();

	Runnable runnable = new Runnable(){
		@Override
		public void run()
		{
			if(items != null)
			{
				// Each tick moves both doors one step and reschedules itself; for example, with
				// doorWidth 110 and a step of 10, moves happen at moveWidth 0 to 110 (12 moves),
				// and the next tick only sets isVictory and stops rescheduling.
				if(moveWidth <= doorWidth)
				{
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP ;
				}
				else
				{
					isVictory = true ;
				}
				Level19.this.postInvalidate();
			}
		}};
	
	public Level19(Main context)
	{
		super(context);
		paint.setAntiAlias(true);
		
		paintAlpha = new Paint() ;
		paintAlpha.setAntiAlias(true);
		
		items.put(arrow_next,new DrawableBean(context,283, 345, R.drawable.level001_button_next_hd,9));
		items.put(bg,new DrawableBean(context,0, 0, R.drawable.level019_bg_hd,0));
		items.put(dust_left,new DrawableBean(context,155, 248, R.drawable.level019_dust_left_hd,20));
		items.put(dust_right,new DrawableBean(context,353, 248, R.drawable.level019_dust_right_hd,20));
		items.put(spiderweb,new DrawableBean(context,349, 248, R.drawable.level019_spiderweb_hd,30));
		items.put(cloth,new DrawableBean(context,46, 684, R.drawable.level019_cloth_ground_hd,10));
		DrawableBean doorLeft = new DrawableBean(context,127, 217, R.drawable.level019_door_left_hd,10);
		items.put("door_left",doorLeft);
		
		// The door rectangles keep the closed door positions; onDraw uses them as fixed windows,
		// so the sliding images disappear as they leave them.
		doorRect_left = new Rect();
		doorRect_left.left = (int)doorLeft.getX() ;
		doorRect_left.top = (int)doorLeft.getY() ;
		doorRect_left.right = (int)doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int)doorLeft.getY() + doorLeft.getImage().getHeight();
		
		DrawableBean doorRight =  new DrawableBean(context,318, 217, R.drawable.level019_door_right_hd,10);
		items.put("door_right",doorRight);
		
		doorRect_right = new Rect();
		doorRect_right.left = (int)doorRight.getX() ;
		doorRect_right.top = (int)doorRight.getY() ;
		doorRect_right.right = (int)doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int)doorRight.getY() + doorRight.getImage().getHeight();
		
		// Travel distance for each door: the right door image width plus 10 pixels of margin.
		doorWidth = doorRight.getImage().getWidth() + 10;
		
		// Re-sorted after every entry is added; onDraw paints in the order this map iterates.
		items = Utils.mapSort(items);
		
		door = new Rect() ;
		door.left = doorRect_left.left ;
		door.top = doorRect_left.top ;
		door.right = doorRect_left.right * 2;
		door.bottom = doorRect_left.bottom ;
	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(!context.isLock)
		{
			String pro = getProperty();
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				if(!isVictory)
				{
					// Starting point for wipe measurement; see clearDoor.
					y = event.getY() ;
				}	
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Wiping only counts while the cloth is the current property. The right patch is
				// tested only when the finger is not over the left one, and only after the web is
				// gone.
				if(!isVictory && pro!= null && pro.equalsIgnoreCase(cloth_pro) )
				{
					if(Utils.isContainPoint(items.get(dust_left), event.getX(), event.getY()))
					{
						clearDoor(1, (int)event.getY());
					}	
					else if(!isVictory && romeSpider && pro!= null && pro.equalsIgnoreCase(cloth_pro) && Utils.isContainPoint(items.get(dust_right), event.getX(), event.getY()))
					{
						clearDoor(2, (int)event.getY());
					}
				}
				// Checked separately from the dust tests, so one move can both wipe dust and
				// remove the web.
				if(!isVictory && !romeSpider && pro!= null && pro.equalsIgnoreCase(cloth_pro) && Utils.isContainPoint(items.get(spiderweb), event.getX(), event.getY()))
				{
					items.remove(spiderweb) ;
					romeSpider = true ;
					this.invalidate();
				}
				
				
			}
			else if (event.getAction() == MotionEvent.ACTION_UP) 
			{
				// Lifting a finger over the floor cloth puts it in the toolbar and removes it from
				// the scene.
				if(!isVictory && Utils.isContainPoint(items.get(cloth), event.getX(), event.getY()))
				{
					addProperty(cloth_pro);
					items.remove(cloth);
					invalidate();
				}
				else  if(!isVictory && pro!= null && pro.equalsIgnoreCase(cloth_pro) )
				{
					
				}
				
				// The next-arrow responds only after the doors have finished opening.
				if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()) && isVictory)
				{
					context.playSound("victory");
					super.victory() ;
				}
				
			}
		}
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(items != null)
		{
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				String key = entry.getKey();
				
				// The layer is limited to the closed door rectangle. The plain rect drawn first
				// runs only up to the door's current right edge, and SRC_IN then keeps bitmap
				// pixels only where that rect was painted, so the left door shrinks out of view as
				// it slides left.
				if(key.equalsIgnoreCase("door_left") && doorRect_left != null)
				{
					paint.setFilterBitmap(false);
					
					int sc = canvas.saveLayer(doorRect_left.left, doorRect_left.top, doorRect_left.right, doorRect_left.bottom, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawRect(doorRect_left.left, doorRect_left.top, val.getX() + val.getImage().getWidth() , doorRect_left.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					// paint is shared by every bitmap in the loop, so the transfer mode must be
					// cleared before the next item is drawn.
					paint.setXfermode(null);
					canvas.restoreToCount(sc);
				
				}
				else if(key.equalsIgnoreCase("door_right") && doorRect_right != null)
				{
					paint.setFilterBitmap(false);
					int sc = canvas.saveLayer(doorRect_right.left, doorRect_right.top, doorRect_right.right, doorRect_right.bottom, null, Canvas.ALL_SAVE_FLAG);
					// Mirror of the left door: the mask starts at the door's current x, so the
					// image is cut off as it moves right.
					canvas.drawRect(val.getX(), doorRect_right.top, doorRect_right.right, doorRect_right.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(sc);
				}
				else if(key.equalsIgnoreCase(dust_left))
				{
					// Both dust patches share paintAlpha, so its alpha is set again before each
					// draw.
					paintAlpha.setAlpha(alphaLeft) ;
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paintAlpha);
				}
				else if(key.equalsIgnoreCase(dust_right))
				{
					paintAlpha.setAlpha(alphaRight) ;
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paintAlpha);
				}
				else
				{
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				}
			}
		}
	}

	private void clearDoor(int tag, int event_y)
	{
	
		// A wipe counts only after the finger has moved at least 30 pixels vertically from y; for
		// example, with a touch down at 300, a move to 320 does nothing and a move to 331 lowers
		// the alpha by 22 and sets y to 331.
		if(Math.abs( event_y - y ) >= 30)
		{
			if(tag == 1 )
			{
				alphaLeft -= 22 ;
				if(alphaLeft <= 0)
				{
					alphaLeft = 0 ;
					leftClear = true;
				}
			}
			else if(tag == 2)
			{
				alphaRight -= 22 ;
				if(alphaRight <= 0)
				{
					alphaRight = 0 ;
					rightClear = true ;
				}
			}
			y = event_y ;
		}
		
		// Runs on every call, even when no wipe was counted, but isOpen lets it fire only once.
		if(!isOpen && rightClear && leftClear)
		{
			isOpen = true ;
			handler.postDelayed(runnable	, Global.THREADSLEEPTIME);
			// The cloth is taken back from the toolbar as the doors begin to open.
			removeProperty(cloth_pro) ;
		}
		invalidate() ;
	}

	@Override
	void start()
	{
		// Asks the activity to show three toolbar properties when the scene starts.
		context.showPropertys("level013_toolbar_hammer_hd") ;
		context.showPropertys("level016_toolbar_screwdriver_hd") ;
		context.showPropertys("level016_toolbar_board_hd") ;
	}

	@Override
	void destroy()
	{
		
	}
	
	
	
}
