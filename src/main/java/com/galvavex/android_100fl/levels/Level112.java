/*
 * Runs a tile-ordering puzzle with four hint tiles tagged 1 to 4 and a rake tagged 0, all in
 * mFishList. Tapping the rake moves it to the toolbar. Tapping two different tiles swaps their
 * positions and their tags in currentOrder, and after each tap validateLevelFinish compares
 * currentOrder with correctOrder. A match runs one shared TranslateAction on the door and two
 * fish, and onActionStop then sets mIsDoorOpen so the next arrow can win. With the rake selected,
 * dragging fades in three hidden fish.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level112 extends LevelViewExtend implements Action.OnActionListener
{
	private String assertDec = "annex/level12/";
	private boolean mIsDoorOpen;
	private boolean mIsLevelFinish;
	/**
	 * Holds the tag of the first tile in a pending swap, or -1 when none is selected; lastDrawbean
	 * holds that tile.
	 */
	private int lastTag = -1;
	/**
	 * currentOrder[i] is the tag in slot i. It starts unlike correctOrder, so the door cannot open
	 * before a swap.
	 */
	public int[] currentOrder= {1,2,3,4};
	public int[] correctOrder= {2,4,1,3};
	private DrawableBeanExtend lastDrawbean;
	private DrawableBeanExtend door;
	private DrawableBeanExtend fish4;
	private DrawableBeanExtend fish5;
	private DrawableBeanExtend fish6;
	private DrawableBeanExtend fish7;
	private DrawableBeanExtend fish10;
	private DrawableBeanExtend mArrowNext;
	private ArrayList<DrawableBeanExtend> mFishList;
	private Action mDoorOpenAction;
	private static final String sound_click = "levela014_exchange";
	private static final String sound_move = "levela014_digout";
    public Level112(Main context)
    {
		super(context);
		generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec
				+ "level112_bg.jpg"), 0, null, new Object[0]);
		mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1,
				null, new Object[0]);
		door = generateAndAddDrawableBean(context, 117, 220, generateBmpFromAssert(assertDec
				+ "level112_door.png"), 2,null, new Object[0]);
		generateAndAddDrawableBean(context, 112, 192,generateBmpFromAssert(assertDec
				+ "level112_door_front.png"), 2, null, new Object[0]); 
		generateAndAddDrawableBean(context, 0, 78, generateBmpFromAssert(assertDec
				+ "level112_ceiling.png"), 5, null, new Object[0]);

	    // One action object, with this view as listener, is shared by the door, fish5 and fish7 in
	    // openTheDoor.
	    mDoorOpenAction=new TranslateAction(0, 1, 
	    		0, 1,
                0,1, -door.getHeight(), 1, 1250,this);
	    
	    Rect doorRect=new Rect(door.getX(), door.getY()+13, door.getX()+door.getWidth(),door.getY()+door.getHeight());
		door.setClipRect(doorRect);
		mFishList=new ArrayList<DrawableBeanExtend>();
		
		// The data array's first element is the tag read in onTouchEvent: 0 for this rake, 1 to 4
		// for the hint tiles below.
		generateAndAddDrawableBean(context, 18, 401, generateBmpFromAssert(assertDec
				+ "level112_rake.png"), null, 15, mFishList, new Object[]{Integer.valueOf(0)});
		generateAndAddDrawableBean(context, 8, 415, generateBmpFromAssert(assertDec
				+ "level112_fish_red.png"), null, 10, null, new Object[0]);		
		generateAndAddDrawableBean(context, 521, 436, generateBmpFromAssert(assertDec
				+ "level112_fish_blue.png"), null, 10, null, new Object[0]);
		 fish4=generateAndAddDrawableBean(context, 541, 336, generateBmpFromAssert(assertDec
				+ "level112_blue_1.png"), null, 10, null, new Object[0]);
		// fish4, fish6 and fish10 start fully transparent, and only showYourFish raises their
		// alpha.
		fish4.setAlpha(0);
		
		 // fish5 and fish7 get doorRect where the other beans get null; the door is clipped to the
		 // same rectangle.
		 fish5=generateAndAddDrawableBean(context, 238, 298, generateBmpFromAssert(assertDec
				+ "level112_fish_yellow.png"), doorRect, 10, null, new Object[0]);
		 fish6=generateAndAddDrawableBean(context, 381, 160,generateBmpFromAssert(assertDec
				+ "level112_fish_yellow_1.png"), null, 10, null, new Object[0]);
		 fish6.setAlpha(0);

		fish7=generateAndAddDrawableBean(context, 391, 479, generateBmpFromAssert(assertDec
				+ "level112_fish_red_1.png"), doorRect, 10, null, new Object[0]);
		
	    fish10=generateAndAddDrawableBean(context, 20, 180, generateBmpFromAssert(assertDec
				+ "level112_fish_green.png"), null, 10, null, new Object[0]);
	    fish10.setAlpha(0);
		
		generateAndAddDrawableBean(context, 73, 615, generateBmpFromAssert(assertDec
				+ "level112_hint_1.png"), null, 10, mFishList, new Object[]{Integer.valueOf(1)});
		generateAndAddDrawableBean(context, 229, 615, generateBmpFromAssert(assertDec
				+ "level112_hint_2.png"), null, 10, mFishList, new Object[]{Integer.valueOf(2)});
		generateAndAddDrawableBean(context, 373, 615, generateBmpFromAssert(assertDec
				+ "level112_hint_3.png"), null, 10, mFishList, new Object[]{Integer.valueOf(3)});
		generateAndAddDrawableBean(context, 516, 615, generateBmpFromAssert(assertDec
				+ "level112_hint_4.png"), null, 10, mFishList, new Object[]{Integer.valueOf(4)});


		generateAndAddDrawableBean(context, 97, 605, generateBmpFromAssert(assertDec
				+ "level112_hint.png"), null, 8, null, new Object[0]);
    }
    
    public boolean onTouchEvent(MotionEvent event)
    {
		if(context.isLock)
		{
			return super.onTouchEvent(event);
		}
    	float x=event.getX();
    	float y=event.getY();
    	int action=event.getAction();
    	// After the door starts opening, only a down touch on the arrow counts, and only once
    	// onActionStop has set mIsDoorOpen.
    	if(mIsLevelFinish)
    	{
    		if(event.getAction()==MotionEvent.ACTION_DOWN&&Utils.isContainPoint(mArrowNext, x, y)&&mIsDoorOpen)
    		{
    			victory();
    			context.playSound("victory");
    		}
    		return super.onTouchEvent(event);
    	}
    	switch (action)
    	{
			case MotionEvent.ACTION_DOWN:
				{
					DrawableBeanExtend drawableBean = findDrawableBeanByCoordinate(x, y, mFishList);
					if(drawableBean != null&&drawableBean.getData()!=null)
					{
						// Only beans in mFishList are hit-tested, and beans with no data are
						// ignored.
						int newTag=Integer.valueOf(((Object[])drawableBean.getData())[0].toString());
						if(newTag!=0)
						{
							if(lastTag==-1)
							{
								lastTag=newTag;
								lastDrawbean=drawableBean;
								return true;
							}
							else
							{
								// Tapping the selected tile again cancels the selection.
								if(lastTag==newTag)
								{
									lastTag=-1;
									lastDrawbean=null;
									return true;
								}
								else 
								{
									// Finds both tags in currentOrder and swaps them along with
									// the beans' positions. E.g. from {1,2,3,4}, tapping tile 1
									// then tile 2 gives lastIndex 0, newIndex 1 and {2,1,3,4}.
									int newIndex=-1;
									int lastIndex=-1;
									for(int i=0;i<currentOrder.length;i++)
									{
										if(currentOrder[i]==lastTag)
										{
											lastIndex=i;
										}
										if(currentOrder[i]==newTag)
										{
											newIndex=i;
										}
									}
									context.playSound(sound_click);
									int tempX=drawableBean.getX();
									int tempY=drawableBean.getY();
									drawableBean.setX(lastDrawbean.getX());
									drawableBean.setY(lastDrawbean.getY());
									lastDrawbean.setX(tempX);
									lastDrawbean.setY(tempY);
									int tempMyTag=currentOrder[lastIndex];
									currentOrder[lastIndex]=currentOrder[newIndex];
									currentOrder[newIndex]=tempMyTag;
									lastTag=-1;
									lastDrawbean=null;
								}
								
							}
							
						}
						else
						{
							// After becoming a toolbar property, the rake leaves the list and is
							// released, so it can be taken only once.
							addProperty("level112_ui_rake");
							mFishList.remove(drawableBean);
							drawableBean.setVisiable(false);
							drawableBean.release();
						}	
					}
					// Checked on every down touch, including touches that hit nothing.
					if(validateLevelFinish())
					{
						openTheDoor();
					}
					
					return true;
				}
			case MotionEvent.ACTION_MOVE:
				{
					if(getProperty()==null)
					{
						return true;
					}
					// Fish are revealed only while getProperty() returns the rake's name, and at
					// most one fish per move event.
					if(getProperty().equalsIgnoreCase("level112_ui_rake"))
					{
						if(Utils.isContainPoint(fish4, x, y))
						{
							showYourFish(fish4);
						}
						else if(Utils.isContainPoint(fish6, x, y))
						{
							showYourFish(fish6);
						}
						else if(Utils.isContainPoint(fish10, x, y))
						{
							showYourFish(fish10);
						}
					}
					return true;
				}
			case MotionEvent.ACTION_UP:
				{
					return true;
				}
    	}
    	return true;
    	
    }
    
    public void showYourFish(DrawableBeanExtend db)
    {
		// Alpha rises by 12 per call while it is at most 240, so from 0 it stops at 252 after 21
		// calls. It stays a multiple of 12, so the sound plays on every call, even after the fade
		// ends.
		if(db.getAlpha()<=240)
		{
			db.setAlpha(db.getAlpha()+12);
		}
		if(db.getAlpha()%12==0)
		{
			context.playSound(sound_move);
		}
    }
    
    public boolean validateLevelFinish()
    {
    	boolean isSuccess=true;
    	for(int j=0;j<currentOrder.length;j++)
    	{
    		if(currentOrder[j]!=correctOrder[j])
    		{
    			isSuccess= false;
    		}
    	}
    	return isSuccess;
    }
    
	@Override
	public void openTheDoor()
	{
		setOpen(true);
		// From here onTouchEvent ignores tiles; the arrow still waits for mIsDoorOpen.
		mIsLevelFinish=true;
		door.runAction(mDoorOpenAction);
		fish5.runAction(mDoorOpenAction);
		fish7.runAction(mDoorOpenAction);
	}
	
    public void start()
    {
    	super.start();
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level91_toolbar_brush");
		context.loadSound(sound_click);
		context.loadSound(sound_move);
	}

	@Override
	public void destroy()
	{
		super.destroy();
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
		context.removeSound(sound_click);
		context.removeSound(sound_move);
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action)
	{
		
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action)
	{
		
		// Any stop callback from the shared door action enables the next arrow.
		mIsDoorOpen=true;
	}

}
