/*
 * Runs a drag-and-swap puzzle in which four items start in a row of slots, and dropping one item
 * onto another swaps their slot numbers and animates both items to their new places. onTouchEvent
 * picks the touched item and drags it, and on release passes it to swichItem; checkIndex then
 * decides whether every item sits in its target slot. The swap animation reports back to this
 * class, and isAction blocks further swaps while it runs. When that animation stops with the
 * puzzle solved, openTheDoor slides the door halves apart, and a later tap on the next button
 * calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.annotation.SuppressLint;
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

public class Level121 extends LevelViewExtend  implements Action.OnActionListener {
	public final static String bg = "bg";

	public final static String shoe = "shoe";

	/**
	 * The draggable items in the order they were added; checkIndex treats list position as item
	 * identity and element 0 of each item's data as its current slot number.
	 */
	private ArrayList<DrawableBeanExtend> components = new ArrayList<DrawableBeanExtend>();

	private DrawableBeanExtend door_left;
	private DrawableBeanExtend door_right;
	private DrawableBeanExtend next;

	private int preX, preY;
	private DrawableBeanExtend movingItem;

	private boolean isSuccess = false;

	class Point {
		private float x;
		private float y;

		public Point(float x, float y) {
			super();
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public void setX(float x) {
			this.x = x;
		}

		public float getY() {
			return y;
		}

		public void setY(float y) {
			this.y = y;
		}


	}

	/**
	 * Slot coordinates indexed by slot number, in the units passed to convertCoordinate; swichItem
	 * and the snap-back animation read targets from here.
	 */
	private Point[] position = {new Point(0 , 544), new Point(144, 544),
			new Point(334, 544), new Point(498, 544)
	};

	public Level121(Main paramMainActivity) {
		super(paramMainActivity);

		//背景
		generateAndAddDrawableBean(context,0,0,
				generateBmpFromAssert("annex/level21/level121_bg.jpg")
						,0,
				null);

		//下一关

		next = generateAndAddDrawableBean(context,283,342,R.drawable.level001_button_next_hd,
				9,null);

		//门
		generateAndAddDrawableBean(context,101,197,
				generateBmpFromAssert("annex/level21/level121_door_frame.png"),
				0,null);

		door_left = generateAndAddDrawableBean(context,123,216,
				generateBmpFromAssert("annex/level21/level121_door_left.png"),20,null);

		door_right = generateAndAddDrawableBean(context,319,216,
				generateBmpFromAssert("annex/level21/level121_door_right.png"),20,null);

		// One rectangle spanning both closed halves, from the left half's x to the right half's
		// right edge and as tall as the left half, is given to each half as its clip.
		Rect doorRect = new Rect(door_left.getX(),door_left.getY(),
				door_right.getX()+door_right.getWidth(),door_left.getY()+door_left.getHeight());

		door_right.setClipRect(doorRect);
		door_left.setClipRect(doorRect);



		//鞋子 球衣 護膝 頭帶
		generateAndAddDrawableBean(context,0,544,
				generateBmpFromAssert("annex/level21/level121_shoe.png"),30,components,0);

		generateAndAddDrawableBean(context,144,544,
				generateBmpFromAssert("annex/level21/level121_jersey.png"),30,components,1);

		generateAndAddDrawableBean(context,334,544,
				generateBmpFromAssert("annex/level21/level121_shinguard.png"),30,components,2);
		generateAndAddDrawableBean(context,498,544,
				generateBmpFromAssert("annex/level21/level121_headband.png"),30,components,3);

		sortDrawableBeans();

	}
	
	

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent paramMotionEvent) 
	{
		// While the activity is locked every event is consumed and only a redraw happens.
		if (context.isLock)
        {
            invalidate();
            return true;
        }
        
		switch (paramMotionEvent.getAction())
        { 
            case MotionEvent.ACTION_DOWN:
			{
				// Once solved, items no longer move; returning false on the down event means the
				// rest of this gesture is not delivered here.
				if(isSuccess){
					if(Utils.isContainPoint(next,paramMotionEvent.getX(),paramMotionEvent.getY())){
						context.playSound("victory");
						victory();
					}
					return false;
				}

				movingItem = null;
				// The first item in list order under the finger wins, and preX/preY record the
				// finger so that moves apply deltas.
				for(DrawableBeanExtend c : components){
					if(Utils.isContainPoint(c,paramMotionEvent.getX(),paramMotionEvent.getY())){
						movingItem = c ;
						preX = (int)paramMotionEvent.getX();
						preY = (int)paramMotionEvent.getY();
						break;
					}

				}
				break;
			}
            case MotionEvent.ACTION_UP:
			{
				if(movingItem != null)
				{
					swichItem(movingItem);
					// Recomputed from the slot data that swichItem has just swapped, before the
					// animations end; onActionStop reads this flag.
					isSuccess = checkIndex();
				}
				break;
			}
            case MotionEvent.ACTION_MOVE:
			{
				if(movingItem != null)
				{
					// Moves the item by the finger's change since the last event, then resets the
					// reference point; each delta is truncated to int separately.
					movingItem.setX(movingItem.getX() + (int)((paramMotionEvent.getX() - preX)));
					movingItem.setY(movingItem.getY() + (int)((paramMotionEvent.getY() - preY)));
                    preX = (int)paramMotionEvent.getX();
                    preY = (int)paramMotionEvent.getY();
				}
				break;
			}
                
        }
        
        invalidate();
		return true;
	}


	/**
	 * Resolves a drop. Both bObj and cObj start as the dropped item's data, so with no overlap i
	 * and j equal its own slot and it just glides back. If it overlaps another item c (the first
	 * one in list order), the data arrays are exchanged: c animates to j, the dropped item's
	 * former slot, and the dropped item goes to i, c's slot. Example: dropping the slot-0 item on
	 * the slot-2 item sends that item to slot 0 and the dragged one to slot 2.
	 */
	public void swichItem(DrawableBeanExtend b){
		// While an animation reporting to this listener is running, a drop only snaps back.
		if(isAction){
			// A bean that is still animating already heads to its slot.
			if(!b.isRunningAction()){
				int k = ((Integer)((Object[]) b.getData())[0]).intValue();
				b.runAction(new TranslateAction(b.getX(), b.getY(),
						convertCoordinate(position[k].getX()),
						convertCoordinate(position[k].getY()),
						100));
			}
			return ;
		}

		Object[] bObj = (Object[]) b.getData();
		Object[] cObj = (Object[]) b.getData();

		int i = ((Integer)cObj[0]).intValue();
		int j = ((Integer)bObj[0]).intValue();

		for(DrawableBeanExtend c : components){
			if(c != b && Utils.isOverlap(c, b)){
				bObj = (Object[]) b.getData();
				cObj = (Object[]) c.getData();
				i = ((Integer)cObj[0]).intValue();
				j = ((Integer)bObj[0]).intValue();

				b.setData(cObj);
				c.setData(bObj);
				// Only this animation carries the listener, so isAction tracks swaps, not
				// snap-backs.
				c.runAction(new TranslateAction(c.getX(), c.getY(),
						convertCoordinate(position[j].getX()),
						convertCoordinate(position[j].getY()),
						100, this));

				break;
			}
		}

		b.runAction(new TranslateAction(b.getX(), b.getY(),
				convertCoordinate(position[i].getX()),
				convertCoordinate(position[i].getY()),
				100));

	}

	/**
	 * The target arrangement by list position is: item 0 in slot 2, item 1 in slot 0, item 2 in
	 * slot 3 and item 3 in slot 1. An empty list returns true.
	 */
	public boolean checkIndex(){
		for(int z=0; z<components.size(); z++){
			Object[] data = (Object[]) components.get(z).getData();
			int index = ((Integer)data[0]).intValue();
			if(z == 0 && index != 2){
				return false;
			}
			if(z==1 && index != 0){
				return false;
			}
			if(z==2 && index != 3){
				return false;
			}
			if(z==3 && index != 1){
				return false;
			}
		}
		return true;
	}


	@Override
	public void start() {

	}

	@Override
	public void destroy() {

	}


	@Override
	public void openTheDoor() {
		// Marks the level solved so that taps only test the next button; the halves slide to -150
		// and 590 after convertCoordinate, with a duration of 500.
		isSuccess = true;
		door_left.runAction(new TranslateAction(door_left.getX(), door_left.getY(),
				convertCoordinate(-150.0f),
				door_left.getY(),
				500));

		door_right.runAction(new TranslateAction(door_right.getX(), door_right.getY(),
				convertCoordinate(590.0f),
				door_right.getY(),
				500));
	}

	// 用来判断动画是否进行
	boolean isAction = false;
	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
		isAction = true;
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// Clearing the flag re-enables swaps; a win is only acted on after the swap animation has
		// finished.
		isAction = false;
		if(isSuccess){
			openTheDoor();
		}
	}
}
