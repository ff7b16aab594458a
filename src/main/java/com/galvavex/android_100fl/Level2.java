/*
 * Runs a door puzzle scene: the player drags an obstacle sideways to uncover a button, picks the
 * button up, presses it into a wall slot, then taps the slot again to open the doors. onTouchEvent
 * moves the obstacle on drag, and on finger lift handles pickup, button placement and the tap that
 * starts the door animation. The runnable then slides the two door images apart one step per tick
 * on the shared handler until they have travelled doorWidth, and it sets isVictory, which enables
 * the next-arrow.
 */
package com.galvavex.android_100fl;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

public class Level2 extends LevelView
{

	public static final String bg = "bg";
	public static final String arrow_next = "arrow_next";
	public static final String arrows = "arrows";
	public static final String arrows_on = "arrows_on";
	
	public static final String obstacle = "obstacle";
	
	public static final String PRO_ARROWS = "level002_toolbar_button_hd";
	
	private boolean isDrag = false;
	private boolean isMove = false;
	private boolean pushArrows = false;
	private boolean isVictory = false;
	
	/**
	 * The button can be picked up only when the obstacle's x lies outside this scaled range, that
	 * is, when the obstacle has been moved off it.
	 */
	float limit_right = 407 * Global.zoomRate;
	float limit_left = 330 * Global.zoomRate;
	
	private Paint paint = new Paint();
	private int doorWidth;
	
	public Level2(Main context)
	{
		super(context);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level002_bg_hd, 0));
		items.put(arrows,new DrawableBean(context, 528, 341, R.drawable.level002_button_light_off_hd, 10));
		items.put(arrows_on, new DrawableBean(context, 535, 510, R.drawable.level002_toolbar_button_hd, 10));
		items.put(obstacle, new DrawableBean(context, 495, 515, R.drawable.level002_obstacle_hd, 20));
		
		DrawableBean doorLeft = new DrawableBean(context, 126, 218, R.drawable.level002_door_left_hd, 10);
		items.put("door_left", doorLeft);

		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 321, 218, R.drawable.level002_door_right_hd, 10);
		items.put("door_right", doorRight);

		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX() + doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY() + doorRight.getImage().getHeight();

		doorWidth = doorRight.getImage().getWidth() + 10;
		items = Utils.mapSort(items);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!context.isLock)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// A drag is only possible if it starts on the obstacle; isDrag is cleared again on
				// finger lift.
				if (Utils.isContainPoint(items.get(Level2.obstacle), event.getX(), event.getY()))
				{
					isDrag = true;
				}

			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				isMove = true;
				if (isDrag)
				{
					// Only the x coordinate follows the finger, with the obstacle centred under
					// it; y never changes.
					items.get(Level2.obstacle).setX(event.getX() - items.get(Level2.obstacle).getImage().getWidth() / 2);
					invalidate();
				}

			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				isDrag = false;
				float obs_x = items.get(obstacle).getX(); 
				// Pickup needs both the lift point on the button and the obstacle moved out of the
				// limit range.
				if (Utils.isContainPoint(items.get(arrows_on), event.getX(), event.getY()) && (obs_x > limit_right || obs_x < limit_left))
				{
					super.addProperty(PRO_ARROWS);
					items.remove(arrows_on);
					invalidate();
				}
				DrawableBean _arrows = items.get(arrows);
				if (Utils.isContainPoint(_arrows, event.getX(), event.getY()))
				{
					if(pushArrows)
					{
						// Once the button is placed, each tap removes any pending tick before
						// posting a new one, so only one chain of ticks runs. moveWidth is not
						// reset, so a repeat tap continues the opening rather than restarting it.
						handler.removeCallbacks(runnable);
						handler.postDelayed(runnable, Global.THREADSLEEPTIME);
					}
					else
					{
						String pro = super.getProperty();
						// The first tap places the button if a non-empty property is current,
						// switching the slot image to its lit version and taking the button out of
						// the toolbar.
						if (pro != null && !"".equals(pro))
						{
							_arrows.setImage(R.drawable.level002_button_light_on_hd);
							super.removeProperty(PRO_ARROWS);
							pushArrows = true;
							invalidate();
						}
					}
				}

				if(isVictory)
				{
					if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
					{
						context.playSound("victory");
						super.victory() ;
					}
				}
			}
			else
			{
				isMove = false;
			}
		}
		return true;
	}


	int moveWidth = 0;
	
	Handler handler = new Handler();

	Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (items != null)
			{
				// Each tick moves both doors one step and reschedules itself; after the travel
				// exceeds doorWidth, a tick only sets isVictory and stops rescheduling.
				if (moveWidth <= doorWidth)
				{
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					items.get("door_right").setX(items.get("door_right").getX() + Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth = (int) (moveWidth + Global.DOORMOVESTEP);
				}
				else
				{
					isVictory = true ;
				}
				Level2.this.postInvalidate();
			}
		}
	};
	
	@Override
	void start() {}

	@Override
	void destroy() {}

}
