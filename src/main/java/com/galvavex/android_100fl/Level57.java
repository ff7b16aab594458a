/*
 * Runs a level where a hook slides sideways while a button is held, is dragged down to catch a
 * gold ball, and the ball is then tapped to swing it against the left door. HookMoveXRunnable
 * moves the hook, and the caught ball with it, until a finger lifts. Dragging the hook to its
 * lowest point near hockX hooks the ball, and HookedThread lifts them together; on release,
 * HookMoveYThread pulls an unhooked hook back up. Each tap on the hooked ball runs
 * KnockAnimationThread, which counts a hit only if the ball's X lay between minKnockX and
 * maxKnockX, and the third hit breaks the door and shows the next arrow. All threads share the
 * items map with onDraw, but only the knock thread and onDraw lock on screenBackground.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

public class Level57 extends LevelView
{
	//**********************CONSTANT*********************
	//金球的打到侧门的x座标范围 最小值
	private final static float minKnockX = 90f*Global.zoomRate;
	//金球的打到侧门的x座标范围 最大值
	private final static float maxKnockX = 322.5f*Global.zoomRate;
	//钩子Y座标的最小值
	private final static float minHook = -360*Global.zoomRate;
	//钩子Y座标的最大值
	private final static float maxHook = -10.005f*Global.zoomRate;
	//勾住金球的钩子的X轴的位置
	private final static float hockX = 415.5f*Global.zoomRate;
	//金球打到侧门时的动画资源ID
	private final static int[] animationResouces = {R.drawable.ball_ani_1_hd,R.drawable.ball_ani_2_hd,R.drawable.ball_ani_3_hd,
		R.drawable.ball_ani_4_hd,R.drawable.ball_ani_5_hd};
	//金球打到侧门时的动画显示顺序
	private final static int[] animationOrder = {2,1,0,1,2,3,4,3};
	//**********************CONSTANT*********************
	
	//**********************IMAGE_HASHNAME*********************
	//场景背景
    private final String screenBackground = "screenBackground";
    //胜利后显示的箭头
    private final String arrow_next = "arrow_next";
    //钩子
    private final String hook = "hook";
    //钩住后的钩子
    private final String hooked = "hooked";
    //金球
    private final String ball = "ball";
    //控制钩子的按钮
    private final String button = "button";
    //金球打到侧门的动画
    private final String animation = "animation";
    //**********************IMAGE_HASHNAME*********************
    
    //**********************SOUND_HASHNAME*********************
    //金球打到侧门的声音
    private final String buttonSound = "e_hit_wood";
    //**********************SOUND_HASHNAME*********************

    //**********************OTHERS_HASHNAME*********************
    
    //金球打到侧门时所产生的裂痕的图片资源
    private final String crack = "crack";
    //金球打到侧门时所产生的碎片的图片资源
    private final String scrap = "scrap";
    
    //**********************OTHERS_HASHNAME*********************
    
	//**********************OTHERS*********************
	
	//勾住物体高度
	private final float hookedHeight = 112.5f*Global.zoomRate;
	//场景是否完成
	private boolean isVictory = false;
	//当前钩子是否被点击
	private volatile boolean isHookSelected = false;
	//钩子左右移动线程
	private HookMoveXRunnable hookMoveXRunnable = new HookMoveXRunnable(); 
	//钩子点下Y座标
	private float hookDownY = 0;
	//钩子是否勾住金球和物体
	private boolean isHooked = false;
	//当前金球打到侧门上的次数
	private int currentKnockTimes = 0;
	//金球打到侧门时的动画线程是否运行
	private boolean isAnimationRunning = false;
	//金球打到侧门的动画的DrawableBeans资源
	private DrawableBean[] animationDrawableBeans = new DrawableBean[animationResouces.length];
	//裂痕的DrawableBeans资源
	private DrawableBean[] crackDrawableBeans = new DrawableBean[3];
	//碎片的DrawableBeans资源
	private DrawableBean[] scrapDrawableBeans = new DrawableBean[3];
	//**********************OTHERS*********************
	
	public Level57(Main context)
	{
		super(context);
		
		//赋值门的资源
		items.put(screenBackground, new DrawableBean(context,0, 0,R.drawable.level057_bg,0));
	
		//左侧门
		DrawableBean drawableBean = new DrawableBean(context,127f, 218f,R.drawable.level057_door,2);
		items.put("door_left", drawableBean);
		// doorRect_left, declared in LevelView, gets the door bean's bounds: its position plus the
		// bitmap's width and height.
		doorRect_left = new Rect();
		doorRect_left.left = (int)drawableBean.getX();
		doorRect_left.top = (int)drawableBean.getY();
		doorRect_left.right = (int)drawableBean.getX()+drawableBean.getImage().getWidth();
		doorRect_left.bottom = (int)drawableBean.getY()+drawableBean.getImage().getHeight();
		
		//钩子
		items.put(hook, new DrawableBean(context,1f,-480f,R.drawable.level057_hook, 3));
		
		//金球
		items.put(ball, new DrawableBean(context,519f,558f,R.drawable.level057_ball, 3));
		
		//按钮
		items.put(button, new DrawableBean(context, 59,351, R.drawable.level031_light_0_hd,1));
		
		// Sorted once all entries are in; later code sorts again after adding the hooked bean and
		// after the knock animation puts its beans back.
		items = Utils.mapSort(items);
		
		//加载按钮音到内存
		context.loadSound(buttonSound);
		
		//初始话金球打到侧门的动画Bean对象
		for (int i = 0; i < animationResouces.length; i++)
		{
			// These frames are built once and reused on every knock; KnockAnimationThread only
			// moves and inserts them, and destroy recycles their bitmaps.
			animationDrawableBeans[i] = new DrawableBean(context, animationResouces[i],5);
		}
		
		// The crack stages share the door's position; crackDrawableBeans[2] is put under door_left
		// on the third hit rather than used as an overlay.
		crackDrawableBeans[0] = new DrawableBean(context, 127f,218f,R.drawable.level057_crack_1, 3);
		crackDrawableBeans[1] = new DrawableBean(context, 127f,218f,R.drawable.level057_crack_2, 3);
		crackDrawableBeans[2] = new DrawableBean(context, 127f,218f,R.drawable.level057_crack_3, 3);
		
		scrapDrawableBeans[0] = new DrawableBean(context, 0f,500f,R.drawable.level057_scrap_1, 3);
		scrapDrawableBeans[1] = new DrawableBean(context, 0f,500f,R.drawable.level057_scrap_2, 3);
		scrapDrawableBeans[2] = new DrawableBean(context, 0f,500f,R.drawable.level057_scrap_3, 3);
	}

	@Override
	void start()
	{
		context.showPropertys("level045_knife_toolbar_hd");
	}
	@Override
	void destroy()
	{
		//声音的内存释放
		context.removeSound(buttonSound);
		
		//释放金球打到侧门的动画Bean
		for (int i = 0; i < animationDrawableBeans.length; i++)
		{
			Bitmap bitmap = animationDrawableBeans[i].getImage();
			// The bean's image is cleared before the bitmap is recycled, so the bean no longer
			// refers to a recycled bitmap.
			animationDrawableBeans[i].setImage(null);
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
		
		//释放裂痕Bean
		for (int i = 0; i < crackDrawableBeans.length; i++)
		{
			Bitmap bitmap = crackDrawableBeans[i].getImage();
			crackDrawableBeans[i].setImage(null);
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}	
		}
		
		//释放碎片Bean
		for (int i = 0; i < scrapDrawableBeans.length; i++)
		{
			Bitmap bitmap = scrapDrawableBeans[i].getImage();
			scrapDrawableBeans[i].setImage(null);
			if (bitmap != null && !bitmap.isRecycled())
			{
				bitmap.recycle();
			}	
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are ignored while a knock animation runs, including its final pause, or while
		// context.isLock is set; the event is still consumed.
		if(!isAnimationRunning && !context.isLock)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN :
				{
					//按钮按下的响应，钩子自动匀速移动,X座标
					if(!isVictory && Utils.isContainPoint(items.get(button), event.getX(), event.getY()))
					{
						// The same runnable is started on a new thread on each press, so its
						// position and direction carry over between presses; ACTION_UP sets isStop
						// to end the loop.
						hookMoveXRunnable.isStop = false;
						new Thread(hookMoveXRunnable).start();
					}
					//钩子点下的响应
					if(!isHooked && !isVictory && Utils.isContainPoint(items.get(hook), event.getX(), event.getY()))
					{
						// Drag start Y; ACTION_MOVE adds the drag distance to minHook, so the
						// hook's Y is measured from minHook, not from where the hook was when
						// touched.
						hookDownY = event.getY();
						isHookSelected = true;
					}
					
					if(isHooked && !isVictory && Utils.isContainPoint(items.get(ball), event.getX(), event.getY()))
					{
						boolean isAvailable = false;
						final float BALL_X = items.get(ball).getX();
						// A tap counts toward breaking the door only when the ball's X lies
						// strictly between minKnockX and maxKnockX; otherwise the swing still
						// plays but adds no hit.
						if(BALL_X>minKnockX && BALL_X<maxKnockX)
						{
							isAvailable = true ;
						}
						new KnockAnimationThread(isAvailable).start();
					}
					
					//胜利后箭头的响应
					if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
					{
						context.playSound("victory");
						super.victory();
					}
				}
				break;
				case MotionEvent.ACTION_MOVE:
				{
					if(isHookSelected && !isHooked)
					{
						//钩子Y座标的处理
						float temp = event.getY() - hookDownY;
						// Example with zoomRate 1: a 200 px drag down gives -360 + 200 = -160; a
						// 360 px drag gives 0, which is past maxHook and is clamped to -10.005.
						float toY = temp+minHook;
						float hookX = items.get(hook).getX();
						if(toY>maxHook)
						{
							toY = maxHook;
							System.out.println(""+Math.abs(hookX - hockX));
							// At the bottom the hook catches the ball only if its X is within 30
							// px of hockX; otherwise it simply stays at maxHook.
							if(Math.abs(hookX - hockX) < 30)
							{
								isHooked = true;
								DrawableBean drawableBean = new DrawableBean(context, 545f,558f,R.drawable.level057_hooked, 4);
								items.put(hooked, drawableBean);
								items = Utils.mapSort(items);
								// The hooked image and the ball shift by the hook's distance from
								// hockX, so for a hook 12 px right of hockX both move 12 px right
								// and stay under it.
								float offsetX = hookX-hockX;
								items.get(hook).setY(maxHook);
								items.get(hooked).setX(items.get(hooked).getX() + offsetX);
								items.get(ball).setX(items.get(ball).getX() + offsetX);
								// Once isHooked is set, further drags are ignored and the X
								// runnable carries hook, hooked image and ball together.
								new HookedThread().start();
							}
							else
							{
								items.get(hook).setY(toY);
							}
						}
						else
						{
							items.get(hook).setY(toY);
						}
						invalidate();
					}
				}
				break;
				case MotionEvent.ACTION_UP :
				{
					// Lifting any finger stops the sideways movement, whether or not the touch
					// began on the button.
					if(!hookMoveXRunnable.isStop) hookMoveXRunnable.isStop = true;
					if(isHookSelected && !isHooked)
					{
						isHookSelected = false;
						// isHookSelected is cleared first because HookMoveYThread stops as soon as
						// it becomes true again, which lets a new grab take over mid-rise.
						new HookMoveYThread().start();
					}
				}				
			}
		}
		
		return true;	//表示此事件不再向下传递
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Drawing takes the same lock KnockAnimationThread holds while it removes and puts its
		// grouped entries, so a frame is not drawn in the middle of one of those updates.
		synchronized (screenBackground)
		{		
			super.onDraw(canvas);
		}
	}
	
	class KnockAnimationThread extends Thread
	{
		private int animationInterval = 100;
		private boolean isAvailable = false;
		private final float animationOffsetX = 87.75f*Global.zoomRate;
		private final float animationOffsetY = 144.75f*Global.zoomRate;
		public KnockAnimationThread(boolean isAvailable)
		{
			this.isAvailable = isAvailable;
		}
		public void run()
		{
			// Blocks onTouchEvent until the end of run, after the last pause.
			isAnimationRunning = true;
			
			DrawableBean drawableBean;
			DrawableBean hookDrawableBean = items.get(hook);
			DrawableBean hookedDrawableBean = items.get(hooked);
			DrawableBean ballDrawableBean = items.get(ball);
			// Frames are placed relative to the hook: with zoomRate 1 they sit 87.75 px left of
			// it, at Y = -10.005 - 144.75 = -154.755.
			float toX = hookDrawableBean.getX() - animationOffsetX;
			float toY = maxHook- animationOffsetY;
			synchronized (screenBackground)
			{
				// Hook, hooked image and ball are hidden while the swing frames stand in for them;
				// the locals keep them so they can be put back after the loop.
				items.remove(hook);
				items.remove(hooked);
				items.remove(ball);
			}
			for(int i=0; i<animationOrder.length; i++)
			{
				// A null items map ends the thread without putting anything back.
				if (items == null)
				{
					return;
				}
				int animationIndex = animationOrder[i];
				drawableBean = animationDrawableBeans[animationIndex];
				drawableBean.setX(toX);
				drawableBean.setY(toY);
				synchronized (screenBackground)
				{
					items.put(animation, drawableBean);
					// animationOrder holds index 4 once, so one run counts at most one hit; after
					// the third hit isVictory blocks further ball taps, so currentKnockTimes stops
					// at 3.
					if(animationIndex == 4 && isAvailable)
					{
						context.playSound(buttonSound);
						currentKnockTimes++;
						switch(currentKnockTimes)
						{
							case 1:
								items.put(crack, crackDrawableBeans[0]);
								items.put(scrap, scrapDrawableBeans[0]);
								break;
							case 2:
								items.put(crack, crackDrawableBeans[1]);
								items.put(scrap, scrapDrawableBeans[1]);
								break;
							case 3:
								items.remove(crack);
								items.put(scrap, scrapDrawableBeans[2]);
								// On the third hit the door bitmap is recycled and door_left now
								// maps to the last crack bean, which sits at the door's position.
								items.get("door_left").getImage().recycle();
								items.put("door_left", crackDrawableBeans[2]);
								items.put(arrow_next, new DrawableBean(context, 283f, 342f,R.drawable.level001_button_next_hd, 1));
								isVictory = true;
								break;
						}
					}
				}
				postInvalidate();
				try
				{
					Thread.sleep(animationInterval);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			if (items == null)
			{
				return;
			}
					
			synchronized (screenBackground)
			{
				items.put(hook, hookDrawableBean);
				items.put(hooked, hookedDrawableBean);
				items.put(ball, ballDrawableBean);
				items.remove(animation);
			}
			// The restored beans are sorted into the map like any newly added entry.
			items = Utils.mapSort(items);
			postInvalidate();
			try
			{
				Thread.sleep(animationInterval);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			// Cleared only after one more interval, so touches stay blocked 100 ms beyond the last
			// frame.
			isAnimationRunning = false;
		}
	}
	
	/**
	 * Lifts the caught ball: hook, hooked image and ball rise by the same cumulative offset every
	 * 30 ms. With zoomRate 1 the offsets run 11.25, 22.5 and so on up to 101.25; the next, 112.5,
	 * is not below hookedHeight, so they rise in 9 steps, 101.25 px in all.
	 */
	class HookedThread extends Thread
	{
		private float moveStep = 11.25f*Global.zoomRate;
		private float offset = 0;
		public void run()
		{
			DrawableBean hookDrawableBean = items.get(hook);
			DrawableBean hookedDrawableBean = items.get(hooked);
			DrawableBean ballDrawableBean = items.get(ball);
			float hookY = hookDrawableBean.getY();
			float hookedY = hookedDrawableBean.getY();
			float ballY = ballDrawableBean.getY();
			while ((offset += moveStep) < hookedHeight)
			{
				hookDrawableBean.setY(hookY - offset);
				hookedDrawableBean.setY(hookedY - offset);
				ballDrawableBean.setY(ballY - offset);
				postInvalidate();
				try
				{
					Thread.sleep(30);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Raises the hook by moveStep every 30 ms and snaps it to minHook at the end, unless the hook
	 * is grabbed again; from maxHook with zoomRate 1 that is 31 steps before the snap.
	 */
	class HookMoveYThread extends Thread
	{
		private float moveWidth;
		private float moveStep = 11.25f*Global.zoomRate;
		private DrawableBean drawableBean;
		public void run()
		{
			drawableBean = items.get(hook);
			moveWidth = drawableBean.getY();
			while (!isHookSelected && (moveWidth -= moveStep) > minHook)
			{
				refresh(moveWidth);
				try
				{
					Thread.sleep(30);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			// A new grab ends the rise where it is, skipping the snap.
			if (isHookSelected)
			{
				return;
			}
			// The snap leaves the hook at exactly minHook, the value ACTION_MOVE measures drags
			// from.
			moveWidth = minHook;
			refresh(moveWidth);
		}
		
		private void refresh(float moveWidth)
		{
			drawableBean.setY(moveWidth);
			postInvalidate();
		}
	}
	
	/**
	 * Bounces the hook between minX and maxX, one moveStep every 30 ms, until isStop is set.
	 * moveWidth tracks the travelled position apart from the beans, and actualMoveStep is the
	 * amount actually applied, cut short at either end so the hook stops on the bound.
	 */
	class HookMoveXRunnable implements Runnable
	{
		
		private final static int DIRECTION_LEFT = 0;
		private final static int DIRECTION_RIGHT = 1;
		public volatile boolean isStop;
		private final float minX = 0.75f*Global.zoomRate;
		private final float maxX = 450f*Global.zoomRate;
		private float moveStep = 3.75f*Global.zoomRate;
		private float moveWidth = minX;
		private float actualMoveStep = 0;
		
		private int direction = DIRECTION_RIGHT;
		
		@Override
		public void run()
		{
			DrawableBean drawableBean;
			while (!isStop)
			{
				if(direction == DIRECTION_RIGHT)
				{
					moveWidth += moveStep;
					if(moveWidth >= maxX)
					{
						// Example with zoomRate 1: from 447, adding 3.75 gives 450.75, so the
						// applied step is 3.75 - 450.75 + 450 = 3.0 and the position ends at
						// exactly 450.
						actualMoveStep = moveStep-moveWidth+maxX;
						moveWidth = maxX;
						direction = DIRECTION_LEFT;							
						if(actualMoveStep != 5)
						{
							System.out.println();
						}
					}
					else
					{
						actualMoveStep = moveStep;
					}
				}
				else if(direction == DIRECTION_LEFT)
				{
					moveWidth -= moveStep;
					if(moveWidth <= minX)
					{
						// Mirror case: from 3.75, subtracting gives 0, so the step is -3.75 - 0 +
						// 0.75 = -3.0 and the position ends at 0.75.
						actualMoveStep = -moveStep-moveWidth+minX;
						moveWidth = minX;
						direction = DIRECTION_RIGHT;
					}
					else
					{
						actualMoveStep = -moveStep;
					}						
				}
				
				// When hooked, the hooked image and the ball take the same step so they stay under
				// the hook.
				if(isHooked)
				{
					drawableBean = items.get(hooked);
					drawableBean.setX(drawableBean.getX() + actualMoveStep);
					drawableBean = items.get(ball);
					drawableBean.setX(drawableBean.getX() + actualMoveStep);
				}
					
				if (items == null)
				{
					break;
				}
				drawableBean = items.get(hook);
				drawableBean.setX(drawableBean.getX() + actualMoveStep);
	
				// postInvalidate is used because this loop runs off the UI thread.
				postInvalidate();
				try
				{
					Thread.sleep(30);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
}
