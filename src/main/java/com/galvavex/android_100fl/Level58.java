/*
 * Runs a piano level: five buttons each play a note and show their key pressed until the finger
 * lifts. Each press is appended to buttonRecordList, and checkVictory compares the latest presses
 * with the victory sequence. When all 13 match, the next arrow is added and runnable, posted
 * through handler, slides the left door open one step at a time. isVictory is set only once the
 * door has moved its full width, which disables the keys and lets the arrow finish the level.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;

public class Level58 extends LevelView
{
	//**********************IMAGE_HASHNAME*********************
	//场景背景
    private final String screenBackground = "screenBackground";
    //胜利后显示的箭头
    private final String arrow_next = "arrow_next";
    //钢琴上被按下去的按钮
    private final String key = "key";
    //控制钢琴的按钮
    private final String button = "button";
    //琴键未按下时的图片资源
    private final int[] keyResouces = {R.drawable.level058_key1_0,R.drawable.level058_key2_0,R.drawable.level058_key3_0,
		R.drawable.level058_key4_0,R.drawable.level058_key5_0};
    //琴键按下时的图片资源
    private final int[] keyDownResouces = {R.drawable.level058_key1_1,R.drawable.level058_key2_1,R.drawable.level058_key3_1,
		R.drawable.level058_key4_1,R.drawable.level058_key5_1};
    //**********************IMAGE_HASHNAME*********************
    
    //**********************SOUND_HASHNAME*********************
    //钢琴的声音
    private final String[] soundResouces = {"e_piano_1","e_piano_2","e_piano_3","e_piano_a1","e_piano_a2"};
    //**********************SOUND_HASHNAME*********************

	//**********************OTHERS*********************
	//buttonRecordList：记录按下钢琴的次序
    private static ArrayList<Integer> buttonRecordList = new ArrayList<Integer>();
    //胜利条件：按钮次序
	private final int[] victory = {2,1,0,1,2,2,2,0,1,1,2,1,0};
	//场景是否完成
	private boolean isVictory = false;
	//当前选中的钢琴
    private String selectedKey = null;
    //按下的钢琴钢琴之前的图片资源
    private Bitmap preBitmap = null;
    
    /**
     * Distance the door has slid so far; the int cast drops any fraction of each step from this
     * count.
     */
    int moveWidth = 0;
    Handler handler = new Handler();
    /**
     * Reposts itself every Global.THREADSLEEPTIME while moveWidth is at most the door width; for a
     * width of 100 and a step of 10, the door moves 11 times, at 0, 10 and so on up to 100, before
     * isVictory is set.
     */
    Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Once items is null the runnable stops without posting again.
			if (items != null)
			{
				if (moveWidth <= doorRect_left.width())
				{
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth = (int)(moveWidth + Global.DOORMOVESTEP);
				}
				else
				{
					isVictory = true;
				}
			}

		}
	};
	//**********************OTHERS*********************
	
	public Level58(Main context)
	{
		super(context);
		
		//赋值门的资源
		items.put(screenBackground, new DrawableBean(context,0, 0,R.drawable.level058_bg,0));

		//左侧门
		DrawableBean drawableBean = new DrawableBean(context,127f, 218f,R.drawable.level058_door_0,2);
		items.put("door_left", drawableBean);
		// These bounds supply the width the door must slide before the level counts as won.
		doorRect_left = new Rect();
		doorRect_left.left = (int)drawableBean.getX();
		doorRect_left.top = (int)drawableBean.getY();
		doorRect_left.right = (int)drawableBean.getX()+drawableBean.getImage().getWidth();
		doorRect_left.bottom = (int)drawableBean.getY()+drawableBean.getImage().getHeight();
		
		//钢琴托
		items.put("", new DrawableBean(context,119f,500f,R.drawable.level058_key_bg, 3));

		//按钮
		items.put("button0", new DrawableBean(context, 140,625, R.drawable.level058_button_w,0));
		items.put("button1", new DrawableBean(context, 270,625, R.drawable.level058_button_w,0));
		items.put("button2", new DrawableBean(context, 400,625, R.drawable.level058_button_w,0));
		items.put("button3", new DrawableBean(context, 230,530, R.drawable.level058_button_b,0));
		items.put("button4", new DrawableBean(context, 350,530, R.drawable.level058_button_b,0));
		
		//钢琴
		for(int i =0;i<keyResouces.length;i++)
		{
			if(i<3)
			{
				items.put(key+i, new DrawableBean(context,119f,501f,keyResouces[i], 4));
			}
			else
			{
				items.put(key+i, new DrawableBean(context,119f,500f,keyResouces[i], 4));
			}
		}
		
		items = Utils.mapSort(items);
		
		//加载按钮音到内存
		for(int i =0; i<soundResouces.length;i++)
		{
			context.loadSound(soundResouces[i]);
		}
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
		for(int i =0; i<soundResouces.length;i++)
		{
			context.removeSound(soundResouces[i]);
		}
	}
	
	@Override 
    public boolean onTouchEvent (MotionEvent event)
    {
    	if (!context.isLock)
		{
	    	switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					// The loop is skipped after victory and stops at the first button hit;
					// keyResouces.length doubles as the number of buttons, button0 to button4.
					for(int i=0 ;i<keyResouces.length && !isVictory;i++)
					{
						DrawableBean drawableBean = items.get("button"+i);
						if(Utils.isContainPoint(drawableBean, event.getX(), event.getY()))
						{
							context.playSound(soundResouces[i]);
							selectedKey = key+i;
							drawableBean = items.get(selectedKey);
							// The key's unpressed bitmap is kept in preBitmap; only the pressed
							// bitmap of the temporary bean is used, and ACTION_UP recycles it and
							// puts preBitmap back.
							preBitmap = drawableBean.getImage();
							DrawableBean temp = new DrawableBean(context ,this.keyDownResouces[i] ,0);
							drawableBean.setImage(temp.getImage());
							invalidate();
							buttonRecordList.add(i);
							checkVictory();
							break;
						}
					}
					// The arrow appears as soon as the sequence matches, but taps on it act only
					// after the door has fully opened and isVictory is set.
					if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
					{
						context.playSound("victory");
						super.victory();
					}
					return true;
				}
				case MotionEvent.ACTION_UP:
				{
					if(preBitmap != null || selectedKey != null)
					{
						DrawableBean drawableBean = items.get(selectedKey);
						drawableBean.getImage().recycle();
						drawableBean.setImage(preBitmap);
						preBitmap = null;
						selectedKey = null;
						items = Utils.mapSort(items);
						invalidate();
					}
				}
				break;
			}
		}
    	// ACTION_DOWN always returns true above; every other action ends here in the base class.
    	return super.onTouchEvent(event);
    }
	
	/**
	 * 所有按钮按下时调用检查是否完成
	 */
	private void checkVictory()
	{
		boolean isSuccess = true;
		// Because checkVictory runs after every single press, the list is kept as a window of the
		// last 13 presses: the 14th press drops the oldest.
		if(buttonRecordList.size()>victory.length)
		{
			buttonRecordList.remove(0);
		}
		// Entries are compared with the sequence from its start, so a win needs the 13 most recent
		// presses to equal victory in order, and a wrong press means playing the full sequence
		// again.
		for(int i =0;i<buttonRecordList.size();i++)
		{
			if(buttonRecordList.get(i).intValue()!=victory[i])
			{
				isSuccess = false;
				break;
			}
		}
		if(isSuccess && buttonRecordList.size() == victory.length)
		{
			items.put(arrow_next, new DrawableBean(context, 283f, 342f,R.drawable.level001_button_next_hd, 1));
			items = Utils.mapSort(items);
			// Only the door slide starts here; isVictory is set later by runnable.
			handler.postDelayed(runnable, Global.THREADSLEEPTIME);
			// Cleared after a win; the list is static, so until then presses carry over into any
			// later Level58 instance.
			buttonRecordList.clear();
		}
	}    

}
