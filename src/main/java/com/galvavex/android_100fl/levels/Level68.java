/*
 * Runs a lift puzzle: holding a switch raises a box, and releasing it lets the box fall back. A
 * board on the floor can be picked up only while the box is raised to underBoxY or above. The
 * player also collects a shape; once the board is gone and the box is up, tapping the platform
 * area with the shape as the current property opens the door. Each press or release starts a new
 * box thread and flags the opposite one to stop at its next loop check, since both threads write
 * the same box y.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level68 extends LevelView
{
	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String board = "board";
	private final String box = "box";
	private final String _switch = "switch";
	private final String shape = "shape";
	private final String shape_1 = "shape1";
	
	private final String PRO_SHAPE = "level068_shape";
	private final String PRO_BOARD = "level068_toolbar_board";
	
	/**
	 * Box y limits in zoomRate units, where a smaller y is higher: the box rises to minBoxY and
	 * falls back to maxBoxY.
	 */
	private final float maxBoxY = -105.0f * Global.zoomRate;
	private final float minBoxY = -375f * Global.zoomRate;
	private final float underBoxY = -150f * Global.zoomRate;
	
	private boolean isVictory = false;
	private boolean isSwitchDown = false;

	/** 盒子向上运动的线程  **/	
	private UpBoxMoveYThread upBoxMoveYThread = null;
	/** 盒子向下运动的线程 **/
	private DownBoxMoveYThread downBoxMoveYThread = null;
	/** 平台对象  **/
	private DrawableBean shape_1DrawableBean = null;
	
	public Level68(Main context)
	{
		super(context);
		
		// 平台对象
		shape_1DrawableBean = new DrawableBean(context, 64, 586, R.drawable.level068_shape_1, 2);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level068_bg, 0));
		
		/** 门 **/
		DrawableBean doorLeft = new DrawableBean(context, 127, 218, R.drawable.level068_door, 2);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		
		items.put(box, new DrawableBean(context, 4, -140, R.drawable.level068_box, 3));
		
		items.put(shape, new DrawableBean(context, 404, 603, R.drawable.level068_shape, 2));
		
		items.put(_switch, new DrawableBean(context, 575, 312, R.drawable.level059_switch_up, 2));
		
		items.put(board, new DrawableBean(context, 38, 579, R.drawable.level068_board, 2));

		items = Utils.mapSort(items);
	}

	@Override
	public void start()
	{
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
	}

	@Override
	public void destroy()
	{
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
	}

	@Override
	public void openTheDoor()
	{
		// Shows the platform and next arrow and starts the door slide; the shape and board toolbar
		// entries are removed, and the board entry is added back.
		setOpen(true);
		
		items.put(shape_1, shape_1DrawableBean);
		
		items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		
		invalidate();
		
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		
		removeProperty(PRO_SHAPE);
		removeProperty(PRO_BOARD);
		addProperty(PRO_BOARD);
	}
	
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Moves the door left one DOORMOVESTEP per THREADSLEEPTIME until moveWidth exceeds the door
	 * width, then sets isVictory so the next arrow responds.
	 */
	Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(items != null)
			{
				if (moveWidth <= doorRect_left.width())
				{
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				}
				else
				{
					isVictory = true;
				}
			}
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(context.isLock == false)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN :
						if (Utils.isContainPoint(items.get(_switch), event.getX(), event.getY()))
						{
							isSwitchDown = true;
							DrawableBean switchDrawableBean = items.get(_switch);
							// The old switch bitmap is recycled before the pressed image replaces
							// it.
							switchDrawableBean.getImage().recycle();
							DrawableBean drawableBean = new DrawableBean(context, R.drawable.level068_level013_switch_down, 0);
							switchDrawableBean.setImage(drawableBean.getImage());
							invalidate();
							// 让向下移动的线程失效  
							if(downBoxMoveYThread != null)
							{
								downBoxMoveYThread.isRunning = false;
							}
							// The new up thread starts from the box's current y, even mid-fall.
							upBoxMoveYThread = new UpBoxMoveYThread();
							upBoxMoveYThread.start();
						}
						
						if (items.get(shape) != null)
						{
							if(Utils.isContainPoint(items.get(shape), event.getX(), event.getY()))
							{
								addProperty(PRO_SHAPE);
								items.remove(shape);
								invalidate();
							}
						}
						
						if (items.get(board) != null)
						{
							// The board can be taken only while the box is at underBoxY or higher.
							if (items.get(box).getY() <= underBoxY)
							{
								if(Utils.isContainPoint(items.get(board), event.getX(), event.getY()))
								{
									addProperty(PRO_BOARD);
									items.remove(board);
									items = Utils.mapSort(items);
									invalidate();
								}
							}
						}
						
						// Opening needs the board gone, the box still raised, a tap inside the
						// platform bean and getProperty equal to PRO_SHAPE.
						if (items.get(board) == null)
						{
							if (items.get(box).getY() <= underBoxY)
							{
								if(Utils.isContainPoint(shape_1DrawableBean, event.getX(), event.getY()))
								{
									String pro = getProperty();
									if (pro != null && pro.equals("") == false && pro.equals(PRO_SHAPE))
									{
										openTheDoor();
									}
								}
							}
						}
						
						if (isVictory)
						{
							if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
							{
								context.playSound("victory");
								super.victory();
							}
						}
					break;
				case MotionEvent.ACTION_MOVE :
					break;
				case MotionEvent.ACTION_UP :
						// Release acts only if the press landed on the switch.
						if (isSwitchDown)
						{
							isSwitchDown = false;
							DrawableBean switchDrawableBean = items.get(_switch);
							switchDrawableBean.getImage().recycle();
							DrawableBean drawableBean = new DrawableBean(context, R.drawable.level068_level013_switch_up, 0);
							switchDrawableBean.setImage(drawableBean.getImage());
							invalidate();
							// 让向上移动的线程失效  
							if(upBoxMoveYThread != null)
							{
								upBoxMoveYThread.isRunning = false;
							}
							downBoxMoveYThread = new DownBoxMoveYThread();
							downBoxMoveYThread.start();
						}
					break;
			}
		}
		return true;
   }
	
	/** 盒子向下运动   **/
	class DownBoxMoveYThread extends Thread
	{
		private DrawableBean drawableBean;
		private float moveWidth;
		
		private float moveStep = 7.5f * Global.zoomRate;
		
		/**
		 * Set false by the touch handler when the switch changes state; volatile so the loop sees
		 * the write from the UI thread.
		 */
		public volatile boolean isRunning = true;
		
		@Override
		public void run()
		{
			drawableBean = items.get(box);
			moveWidth = drawableBean.getY();
			
			// moveWidth holds the box y, not a distance; each pass adds moveStep and draws only
			// while the result stays below maxBoxY.
			while (isRunning && (moveWidth = moveWidth + moveStep) < maxBoxY)
			{
				refresh(moveWidth);
				
				try
				{
					Thread.sleep(30);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			// Clamps an overshoot, e.g. from −110·zoomRate the next value −102.5·zoomRate fails
			// the test and becomes −105·zoomRate. When stopped through isRunning, the assignment
			// is skipped and the box stays at its last drawn y.
			if (moveWidth > maxBoxY)
			{
				moveWidth = maxBoxY;
				refresh(moveWidth);
			}
			
			isRunning = false;
		}
		
		private void refresh(float moveWidth)
		{
			drawableBean.setY(moveWidth);
			postInvalidate();
		}
	}
	
	/** 盒子向上运动   **/
	class UpBoxMoveYThread extends Thread
	{
		private DrawableBean drawableBean;
		private float moveWidth;
		
		private float moveStep = 3.75f * Global.zoomRate;
		
		public volatile boolean isRunning = true;
		
		@Override
		public void run()
		{
			drawableBean = items.get(box);
			moveWidth = drawableBean.getY();
			
			// Rises at half the falling speed; e.g. from −373·zoomRate the next value
			// −376.75·zoomRate fails the test and is clamped to minBoxY below.
			while (isRunning && (moveWidth = moveWidth - moveStep) > minBoxY)
			{
				refresh(moveWidth);
			
				try
				{
					Thread.sleep(30);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			if (moveWidth < minBoxY)
			{
				moveWidth = minBoxY;
				refresh(moveWidth);
			}
			
			isRunning = false;
		}
		
		private void refresh(float moveWidth)
		{
			drawableBean.setY(moveWidth);
			postInvalidate();
		}
	}
}
