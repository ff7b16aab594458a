/*
 * Runs a drag-and-drop puzzle. The player drags three loose trees, in a fixed order, onto the one
 * tree that starts in place. Then come the decorations onto their own spots and two gifts into two
 * slots that either gift may fill, after which two door halves slide apart and the next arrow ends
 * the level. onTouchEvent works through cur_select_db, the piece grabbed on ACTION_DOWN: it moves
 * that piece on ACTION_MOVE and tests its drop on ACTION_UP with checkPosition or
 * checkGiftPosition. Pieces that snap home are animated into place and removed from mBlocks, and
 * checkIsSuccess reads mBlocks together with giftMap.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Level133 extends LevelViewExtend implements Action.OnActionListener {

	private static final int[] LEVEL_FINISH_INDEX_ARRAY = {3,3,3,3,3,3,3,5,1,2,3,4,4,4,4,4,3,3,3,3,5,5,1,2,5};
	private String assertDec = "annex/level33/";
	private ArrayList<DrawableBeanExtend> mBlocks;
	private DrawableBeanExtend mArrowNext;
	
	/**
	 * A sprite's index in these five arrays is passed as its bean's tag and read back as data[0];
	 * indices 0 to 3 are trees, 5 and 6 are gifts.
	 */
	private String[] sprite_path =
		{
		 "level133_tree3.png",//0
		 "level133_tree2.png",
		 "level133_tree4.png",
		 "level133_tree1.png",
		 "level133_star.png",
		 "level133_gift1.png",
		 "level133_gift2.png",
		 "level133_bell.png",//7
		 "level133_ball.png",
		 "level133_bow.png",//9
		 "level133_candy.png",
		 "level133_sock.png"
		 
		};
	private int[] sprite_start_postion_x = 
		{-20,140,290,440,14,
		 86,168,244,177,369,
		 450,530
		};
	
	private int[] sprite_start_postion_y = 
		{390,380,380,400,189,
		 597,521,617,613,596,
		 612,280};
	
	/**
	 * Targets are in design units: snapping scales them with convertCoordinate, while the drop
	 * tests scale them by mCurrentScale*0.75.
	 */
	private int[] sprite_correct_postion_x = 
		{290,280,290,290,393,
		 422,304,360,428,390,
		 418,316};
	
	private int[] sprite_correct_postion_y = 
		{350,260,380,220,206,
		 593,574,485,421,328,
		 498,394};
	
	/**
	 * Trees must be placed in this order. Tree 2 starts on its own target and is never draggable,
	 * so order_index starts at 1, pointing at tree 0 as the next one, and reaching 4 unlocks the
	 * decorations.
	 */
	private int[] correct_tree_order = {2,0,1,3};
	private int order_index = 1;
	/**
	 * Slot 0 sits at gift 5's target and slot 1 at gift 6's; each value is the tag of the gift
	 * held there, or -1 when empty.
	 */
	Map<Integer,Integer> giftMap = new HashMap<Integer, Integer>();
	
	private boolean mIsLevelFinish;
	Handler mhandler = new Handler();
	/**
	 * Cleared when a press grabs a piece whose tag is over 100, so ACTION_MOVE leaves it still;
	 * reset on release.
	 */
	boolean isCanmove = true;
	/**
	 * Bounds for the centre of the held piece while dragging, in scaled coordinates.
	 */
	int screen_widht = this.convertCoordinate(620);
	int screen_height = this.convertCoordinate(830);
	
	DrawableBeanExtend doorLeft;
	DrawableBeanExtend doorRight;
	private Action mDoorOpenActionLeft;
	private Action mDoorOpenActionRight;
	

	private boolean mIsDoorOpen;
	
	public Level133(Main context) {
		super(context);
		/**
		 * load sound
		 */
		context.loadSound("level105_books_fall");
		context.loadSound("level105_button_change");
		
		int origin_x = 0;
		int origin_y = 0;

		generateAndAddDrawableBean(context, origin_x, origin_y, generateBmpFromAssert(assertDec + "level133_bg.jpg"), 0, null);

		mArrowNext = generateAndAddDrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1, null);

		//door
		doorLeft = generateAndAddDrawableBean(context, 127, 222, generateBmpFromAssert(assertDec + "level133_door_left.png"),5, null);
		doorRight = generateAndAddDrawableBean(context, 320, 222, generateBmpFromAssert(assertDec + "level133_door_right.png"),5, null);

		// Each door half is clipped to its closed bounds, so as it slides sideways the part past
		// that edge is hidden.
		Rect doorRect = new Rect(doorLeft.getX(), doorLeft.getY(), doorLeft.getX() + doorLeft.getWidth(), 
				doorLeft.getY() + doorLeft.getHeight());
		doorLeft.setClipRect(doorRect);
		
		Rect doorRightRect = new Rect(doorRight.getX(), doorRight.getY(), doorRight.getX() + doorRight.getWidth(), 
				doorRight.getY() + doorRight.getHeight());
		doorRight.setClipRect(doorRightRect);;
		
		// Slides the halves apart by their own widths over 1000 ms; with this as listener,
		// onActionStop marks the door open when they finish.
		mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1, -doorLeft.getWidth(), 1, 0, 1, 1000, this);
		mDoorOpenActionRight = new TranslateAction(0, 1, 0, 1, doorRight.getWidth(), 1, 0, 1, 1000, this);
		mBlocks = new ArrayList<DrawableBeanExtend>();
		
		for (int i = 0; i < sprite_start_postion_x.length; i++) {
			// Sprite 2 is the tree already in place, so it is left out of mBlocks and cannot be
			// picked.
			if (i == 2) {
				generateAndAddDrawableBean(context, sprite_start_postion_x[i], sprite_start_postion_y[i], generateBmpFromAssert(assertDec + sprite_path[i]), null,9, null, i);
			} else {
				generateAndAddDrawableBean(context, sprite_start_postion_x[i], sprite_start_postion_y[i], generateBmpFromAssert(assertDec + sprite_path[i]), null,9, mBlocks, i);
			}
			
		}
		
		// two gift slots, -1 means empty
		giftMap.put(0, -1);
		giftMap.put(1, -1);
		
		// With sprite 2 left out of mBlocks, list position 9 holds sprite 10.
		mBlocks.get(9).setRotateDegree(315, -1, -1);
		
	}
	
	
	@Override
	public void openTheDoor() {
		// Setting mIsLevelFinish makes onTouchEvent stop handling puzzle input; the next arrow
		// still waits for mIsDoorOpen.
		super.setOpen(true);
		mIsLevelFinish = true;
		doorLeft.runAction(mDoorOpenActionLeft);
		doorRight.runAction(mDoorOpenActionRight);
		
	}
	
	float lastPositionX;
	float lastPositionY;
	float startX;
	float startY;
	
	DrawableBeanExtend cur_select_db;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// While the host is locked, every event goes to the base class.
		if(context.isLock){
			return super.onTouchEvent(event)	;
		}
		
		float x = event.getX();
		float y = event.getY();
		
		int action = event.getAction();
		// Once finished, only a press on the next arrow matters, and only after the door animation
		// has stopped.
		if (mIsLevelFinish){
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& Utils.isContainPoint(mArrowNext, x, y)){
				if (mIsDoorOpen){
					victory();
					context.playSound("victory");
				}
			}
				
			return super.onTouchEvent(event);
		}
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			cur_select_db = findDrawableBeanByCoordinate(x,y,mBlocks);
			if(cur_select_db != null){
				
				Object[] data = (Object[]) cur_select_db.getData();
				int tag = ((Integer) data[0]).intValue();
				
				if(tag > 100){
					isCanmove = false;
				}
				
				// A tree already placed in order is only put back to z 10, and the event is
				// refused.
				for (int i = 0; i < order_index; i++) {
					if(tag == correct_tree_order[i]){
						cur_select_db.setZIndex(10);
						return false;
					}
				}
				// Raises the grabbed piece above the others and records the press point;
				// ACTION_MOVE moves it by the delta from lastPosition.
				cur_select_db.setZIndex(100);
				lastPositionX = event.getX();
				lastPositionY = event.getY();
				startX =  event.getX();
				startY = event.getY();
			}
			
			
			break;
		case MotionEvent.ACTION_UP:
			if(cur_select_db != null){
				cur_select_db.setZIndex(10);
				Object[] data = (Object[]) cur_select_db.getData();
				int tag = ((Integer) data[0]).intValue();
				// Tree phase: decorations (tag 4 and up) stay where they are released. A tree
				// snaps only when it is near its target and is next in correct_tree_order; e.g.
				// with order_index 1 only tree 0 is accepted, then tree 1, then tree 3.
				if(order_index<4){
					if(tag>=4)return true;
					if(checkPosition(cur_select_db)){
						if(correct_tree_order[order_index] != tag)return true;
						float posX = sprite_correct_postion_x[tag];
						float posY = sprite_correct_postion_y[tag];
						cur_select_db.runAction(new TranslateAction(cur_select_db.getX(),cur_select_db.getY(), convertCoordinate(posX),convertCoordinate(posY),100));	
						mBlocks.remove(cur_select_db);
						order_index++;
					}
					return true;
				}else{
					if(tag>100)return true;
					// Gifts go through the slot bookkeeping instead of their own targets, and they
					// stay in mBlocks so they can be moved again.
					if(tag ==5||tag ==6){
						int result = checkGiftPosition(cur_select_db);
						// Dropped away from both slots: frees whichever slot this gift held.
						if(result == -1){
							if (giftMap.get(0).intValue() == (tag)) {
								giftMap.put(0, -1);
							}else if (giftMap.get(1).intValue()==(tag)) {
								giftMap.put(1, -1);
							}
							return true;
						}else{
							// Free slot: takes it, first releasing the other slot if this gift was
							// there, so one gift never holds both.
							if(giftMap.get(result) == -1){
								if(result==0){
									if (giftMap.get(1).intValue()==(tag)) {
										giftMap.put(1, -1);
									}
								}else if (result ==1) {
									if (giftMap.get(0).intValue()==(tag)) {
										giftMap.put(0, -1);
									}
								}
								giftMap.put(result, tag);
							}else if(giftMap.get(result) != tag){
								if (giftMap.get(1 - result).intValue() == tag) {
									giftMap.put(1 - result, -1);
								}
								return true;
							}else{
								giftMap.put(result, tag);
							}
							// Snaps to the chosen slot, whose position is the target of sprite 5
							// for slot 0 or sprite 6 for slot 1.
							float posX = sprite_correct_postion_x[result+5];
							float posY = sprite_correct_postion_y[result+5];
							cur_select_db.runAction(new TranslateAction(cur_select_db.getX(),cur_select_db.getY(), convertCoordinate(posX),convertCoordinate(posY),100));	
						}
					}else{
						// Other decorations snap to their own target and are marked placed by
						// adding 100 to the tag, e.g. the bell's tag 7 becomes 107.
						if(checkPosition(cur_select_db)){
							float posX = sprite_correct_postion_x[tag];
							float posY = sprite_correct_postion_y[tag];
							cur_select_db.runAction(new TranslateAction(cur_select_db.getX(),cur_select_db.getY(), convertCoordinate(posX),convertCoordinate(posY),100));	
							data[0] = tag + 100;
							mBlocks.remove(cur_select_db);
						}
						
					}
					
					// Checked after every decoration-phase drop; success opens the door.
					if(checkIsSuccess()){
						openTheDoor();
					}
				}
				isCanmove = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves the piece by the finger's delta since the last event. If its centre passes an
			// edge, it is pushed back 20 pixels, e.g. a centre at x 15 moves right by 20. The push
			// is one step per event, not a hard clamp.
			if(isCanmove && cur_select_db != null){
				int pX = (int) (cur_select_db.getX() + event
						.getX() - lastPositionX);
				int pY = (int) (cur_select_db.getY()
						+ event.getY() - lastPositionY);
				cur_select_db.setX(pX);
				cur_select_db.setY(pY);
				if (cur_select_db.getCenterX() < 20) {
					cur_select_db.setX(pX + 20);
				}
				if (cur_select_db.getCenterX() > screen_widht) {
					cur_select_db.setX(pX - 20);
				}
				if (cur_select_db.getCenterY() < 20) {
					cur_select_db.setY(pY + 20);
				}
				if (cur_select_db.getCenterY() > screen_height) {
					cur_select_db.setY( pY - 20);
				}
				

				lastPositionX = event.getX();
				lastPositionY = event.getY();
			};
			break;
		}
		return true;
	}
	
	/**
	 * Passes when every piece left in mBlocks is a gift (tag 5 or 6) or carries a tag of 100 or
	 * more, and both gift slots are filled.
	 */
	public boolean checkIsSuccess(){
		boolean isOK = true;
		for (int i = 0; i < mBlocks.size(); i++) {
			DrawableBeanExtend db = mBlocks.get(i);
			Object[] data = (Object[]) db.getData();
			int tag = ((Integer) data[0]).intValue();
			System.out.println("tag="+tag);
			if(tag < 100){
				if(tag !=5&&tag !=6){
					isOK = false;
					break;
				}
			}
		}
		if(isOK){
			isOK = (giftMap.get(0).intValue() != -1 && giftMap.get(1).intValue() != -1);
		}
		
		return isOK;
	}
	
	

	/**
	 * Compares the bean's top-left with its target scaled by mCurrentScale*0.75, within area on
	 * each axis. The tag comes from cur_select_db, and both callers pass that same bean.
	 */
	public boolean checkPosition(DrawableBeanExtend db) {
		boolean result = false;
		Object[] data = (Object[]) cur_select_db.getData();
		int tag = ((Integer) data[0]).intValue();
		
		float posX = sprite_correct_postion_x[tag] * mCurrentScale*0.75f;
		float posY = sprite_correct_postion_y[tag] * mCurrentScale*0.75f;
		
		if (Math.abs(db.getX() - posX) < area
				&& Math.abs(db.getY() - posY) < area) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns the slot whose target lies within area of the bean on both axes, or -1 if none does;
	 * if both match, slot 1 wins because it is tested last.
	 */
	public int checkGiftPosition(DrawableBeanExtend db) {
		
		int result = -1;
		
		float posX = sprite_correct_postion_x[5] * mCurrentScale*0.75f;
		float posY = sprite_correct_postion_y[5] * mCurrentScale*0.75f;
		if (Math.abs(db.getX() - posX) < area
				&& Math.abs(db.getY() - posY) < area) {
			result = 0;
		}
		
		posX = sprite_correct_postion_x[6] * mCurrentScale*0.75f;
		posY = sprite_correct_postion_y[6] * mCurrentScale*0.75f;
		if (Math.abs(db.getX() - posX) < area
				&& Math.abs(db.getY() - posY) < area) {
			result = 1;
		}
		return result;
	}
	
	/**
	 * Snap tolerance of 40 units scaled by Global.zoomRate, used as a strict bound on each axis.
	 */
	public  float area = 40 * Global.zoomRate;

	@Override
	public void destroy() {
		super.destroy();
		context.removeSound("level42_remove");
		context.removeSound("level105_books_fall");
		context.removeSound("level105_button_change");
	}
	


	@Override
	public void onActionStart(DrawableBeanExtend db, Action action) {		
	}


	/**
	 * The door actions are built with this as listener; their end marks the door open so the next
	 * arrow can act.
	 */
	@Override
	public void onActionStop(DrawableBeanExtend db, Action action) {
		
		mIsDoorOpen = true;
		
	}
	

	/**
	 * level42_remove is loaded here rather than in the constructor; destroy releases it.
	 */
	public void start(){
		super.start();
		/**
		 * load sound
		 */
		context.loadSound("level42_remove");
	}

}
