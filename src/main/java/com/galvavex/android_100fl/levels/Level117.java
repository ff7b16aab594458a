/*
 * A 4x4 grid puzzle: each tap on a grid point cycles it through four colours, and each colour
 * draws two line segments toward neighbouring points (red right and up, green right and down, blue
 * left and down, yellow left and up). The state of each point lives in a PointInfo stored as
 * element 0 of that point bean's data. mDbList keeps the points in grid order, so a list position
 * equals the grid index. After each tap validateLevelFinish compares every colour with
 * correctOrder, and a full match runs openTheDoor, which slides the door, the points and the
 * visible lines under one clip rect. Once that action stops, a tap on the next arrow wins.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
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

public class Level117 extends LevelViewExtend implements Action.OnActionListener {
	
	private DrawableBeanExtend mArrowNext;
	private static final String ARROW_CLICK_SOUND = "levela012_exchange";
	/**
	 * Set by openTheDoor; from then on touches only look for the next arrow.
	 */
	private boolean mIsLevelFinish;
	
	private String assertDec = "annex/level17/";
	
	private DrawableBeanExtend mDoor;
	private Action mDoorOpenAction;
	/**
	 * Becomes true in onActionStop, so the next arrow only works after the door animation has
	 * ended.
	 */
	private boolean mIsDoorOpen = false;

	Rect doorRect;

	private ArrayList<DrawableBeanExtend> mDbList;
	
	/**
	 * Target colour index for each grid point in list order, using the bmpPointList order 0 red, 1
	 * green, 2 blue, 3 yellow.
	 */
	public int[] correctOrder = {1,2,1,2,0,0,1,3,1,3,2,2,0,3,0,3};
	
	private Bitmap[] bmpPointList;
	private Bitmap[] bmpLineList;
	
	public Level117(Main context) {
		super(context);
		
		generateAndAddDrawableBean(context, 0, 0, 
				generateBmpFromAssert(assertDec + "level117_bg.png"), 0, null
				);
		
		mArrowNext = generateAndAddDrawableBean(context, 283, 342, 
				R.drawable.level001_button_next_hd, 1, null
				);
		
		
		DrawableBeanExtend door = generateAndAddDrawableBean(context, 124, 214, 
				generateBmpFromAssert( assertDec + "level117_door.png" ), 2, null
				);
		
		
		mDoor = door;
		// One action instance is shared by the door, the points and their visible lines, and this
		// level is its listener.
		mDoorOpenAction = new TranslateAction(
				0, 1, 0, 1, 
				0, 1, 
				-door.getHeight(), 1, 
				1250, this);
		
		// Covers the door from 13 pixels below its top down to its bottom edge; points and lines
		// get the same clip when the door opens, so they are cut off together with it as they
		// move.
		doorRect = new Rect(door.getX(), door.getY() + 13, 
				door.getX() + door.getWidth(),
				door.getY() + door.getHeight());
		door.setClipRect( doorRect );
		
		mDbList = new ArrayList<DrawableBeanExtend>();
		
		// The four colour swatches are not put into mDbList, so touch lookups never find them.
		generateAndAddDrawableBean(context, 70 + 5, 115 + 1, 
				generateBmpFromAssert( assertDec + "level117_red.png" ), null, 10, null
				);
		
		generateAndAddDrawableBean(context, 203 + 4, 115 + 1, 
				generateBmpFromAssert( assertDec + "level117_green.png" ), null, 10, null
				);
		
		generateAndAddDrawableBean(context, 336 + 3, 115 + 1, 
				generateBmpFromAssert( assertDec + "level117_blue.png" ), null, 10, null
				);
		
		generateAndAddDrawableBean(context, 475, 115 + 1, 
				generateBmpFromAssert( assertDec + "level117_yellow.png" ), null, 10, null
				);
		
		
		bmpPointList = new Bitmap[4];
		bmpPointList[0] = generateBmpFromAssert( assertDec + "level117_red_point.png" );
		bmpPointList[1] = generateBmpFromAssert( assertDec + "level117_green_point.png" );
		bmpPointList[2] = generateBmpFromAssert( assertDec + "level117_blue_point.png" );
		bmpPointList[3] = generateBmpFromAssert( assertDec + "level117_yellow_point.png" );
		
		
		// Two segments per colour, in colour order; generateLine uses the first of each pair for
		// the horizontal stroke and the second for the vertical one.
		bmpLineList = new Bitmap[8];
		String[] linePath = new String[8];
		linePath[0] = "level117_red_line_1.png";
		linePath[1] = "level117_red_line_2.png"; 
		linePath[2] = "level117_green_line_1.png"; 
		linePath[3] = "level117_green_line_2.png";
		linePath[4] = "level117_blue_line_1.png";
		linePath[5] = "level117_blue_2.png";
		linePath[6] = "level117_yellow_line_1.png";
		linePath[7] = "level117_yellow_line_2.png";
		
		for (int i = 0; i < linePath.length; i++) {
			bmpLineList[i] = generateBmpFromAssert( assertDec + linePath[i] );
		}
		
		
		// Point spacing is x = 143 + 106 * (i % 4) and y = 234 + 90 * (i / 4); for i = 6 that
		// gives (355, 324), which is grid row 1, column 2.
		int width = 107 - 1;
		int height = 90;
		
		int startX = 144 - 1;
		int startY = 234;
		PointInfo pointInfo = null;
		// The PointInfo arguments are up, down, left, right; -1 marks a side where the point lies
		// on the grid edge, so no segment is drawn that way. Corner 0 gets -1 for both up and
		// left.
		for ( int i = 0; i < 4 * 4; i++) {
			
			if (i == 5 || i == 6 
					|| i == 9 || i == 10) {
				pointInfo = new PointInfo(0, 0, 0, 0, i);
			} else if (i == 1 || i == 2) {
				pointInfo = new PointInfo(-1, 0, 0, 0, i);
			} else if (i == 13 || i == 14) {
				pointInfo = new PointInfo(0, -1, 0, 0, i);
			} else if (i == 4 || i == 8) {
				pointInfo = new PointInfo(0, 0, -1, 0, i);
			} else if (i == 7 || i == 11) {
				pointInfo = new PointInfo(0, 0, 0, -1, i);
			} else if (i == 0) {
				pointInfo = new PointInfo(-1, 0, -1, 0, i);
			} else if (i == 3) {
				pointInfo = new PointInfo(-1, 0, 0, -1, i);
			} else if (i == 12) {
				pointInfo = new PointInfo(0, -1, -1, 0, i);
			} else if (i == 15) {
				pointInfo = new PointInfo(0, -1, 0, -1, i);
			}
			
			DrawableBeanExtend dbExtend = generateAndAddDrawableBean(
					context, 
					startX + width * (i % 4), 
					startY + height * (i / 4),  
					bmpPointList[0], null, 30, mDbList,
					//for generate Line
					pointInfo)
					;
			// Points start invisible; the first tap on one makes it visible.
			dbExtend.setAlpha(0);
		}
		
		
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// While the context is locked, all touches go to the base class.
		if ( context.isLock ) {
			result = super.onTouchEvent(event);
			return result;
		}
		
		float x = event.getX();
        float y = event.getY();
        
        if ( mIsLevelFinish ) {
        	if (event.getAction() == MotionEvent.ACTION_DOWN && 
        			Utils.isContainPoint(mArrowNext, x, y)&& 
        			mIsDoorOpen ) {
        		victory();
        		context.playSound("victory");
        	}
        	result = super.onTouchEvent(event);
        	return result;
        }
        
        // Only ACTION_DOWN does anything; returning true keeps the rest of the gesture coming to
        // this view.
        switch ( event.getAction() ) {
        case MotionEvent.ACTION_DOWN :
        	
        	DrawableBeanExtend dbTemp = findDrawableBeanByCoordinate(x, y, mDbList);
        	if (dbTemp != null && dbTemp.getData() != null) {
        		
        		Object[] objList = (Object[]) dbTemp.getData();
        		
        		PointInfo pointInfo = (PointInfo) objList[0];
        		
        		DrawableBeanExtend dbExtend = dbTemp;
        		
        		context.playSound( ARROW_CLICK_SOUND );
        		// pointIndex -1 means never tapped; the first tap shows the point, and the
        		// increment below turns it into 0, red.
        		if (pointInfo.pointIndex == -1) {
        			dbExtend.setAlpha(255);
        		}
        		
        		// Cycles 0, 1, 2, 3 and back to 0; -1 is never reached again.
        		if (pointInfo.pointIndex == 3) {
        			pointInfo.pointIndex = 0;
        		} else {
        			pointInfo.pointIndex ++;
        		}
        		
        		dbExtend.setImage( bmpPointList[pointInfo.pointIndex] );
        		
        		pointInfo.generateLine();
        	}
        	
        	// Checked on every down event, even one that missed all points. Once the door opens,
        	// mIsLevelFinish diverts later touches above, so this cannot run twice.
        	if ( validateLevelFinish() ) {
        		openTheDoor();
        	}
        	
        	break;
        }
		
        result = true;
		return result;
	}
	
	
	/**
	 * Stops at the first point whose colour differs from correctOrder; untapped points keep -1 and
	 * so always fail.
	 */
	public boolean validateLevelFinish() {
		boolean result = true;
		
		for (int i = 0; i < mDbList.size(); i++) {
			
			Object[] objList = (Object[]) mDbList.get(i).getData();
			PointInfo pointInfo = (PointInfo) objList[0];
			
			
			if ( pointInfo.pointIndex != correctOrder[i]) {
				result = false;
				break;
			}
			
		}
		
		return result;
	}
	
	@Override
	public void openTheDoor() {
		setOpen( true );
		
		mIsLevelFinish = true;
		mDoor.runAction(mDoorOpenAction);
		
		ArrayList<DrawableBeanExtend> dbList = mDbList;
		int size = dbList.size();
		
		for (int i = 0; i < size; i++) {
			// Each point and each visible line takes the door's clip rect and runs the same
			// action, so the whole grid moves with the door.
			dbList.get(i).setClipRect(doorRect);
			dbList.get(i).runAction( mDoorOpenAction );
			
			PointInfo pointInfo = (PointInfo) ((Object[]) dbList.get(i).getData()) [0];
			if (pointInfo.dbDown != null && pointInfo.dbDown.isVisiable()) {
				pointInfo.dbDown.setClipRect(doorRect);
				pointInfo.dbDown.runAction(mDoorOpenAction);
			}
			
			if (pointInfo.dbUp != null && pointInfo.dbUp.isVisiable()) {
				pointInfo.dbUp.setClipRect(doorRect);
				pointInfo.dbUp.runAction(mDoorOpenAction);
			}

			if (pointInfo.dbRight != null && pointInfo.dbRight.isVisiable()) {
				pointInfo.dbRight.setClipRect(doorRect);
				pointInfo.dbRight.runAction(mDoorOpenAction);
			}
			
			if (pointInfo.dbLeft != null && pointInfo.dbLeft.isVisiable()) {
				pointInfo.dbLeft.setClipRect(doorRect);
				pointInfo.dbLeft.runAction(mDoorOpenAction);
			}
			
		}
	}
	
	
	@Override
	public void start() {
		super.start();

		// Paired with the removals in destroy.
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level91_toolbar_brush");
		
		context.loadSound(ARROW_CLICK_SOUND);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
		
		context.removeSound(ARROW_CLICK_SOUND);
	}
	
	
	/**
	 * Holds one grid point's colour, which sides have a neighbour, and the up to four line beans
	 * it currently owns.
	 */
	class PointInfo {
		/**
		 * Line origins: horizontal strokes use startLineX/Y and vertical strokes use the Up pair;
		 * both step by 107 and 90 per grid cell.
		 */
		int startLineX = 143 + 33;
		int startLineY = 247;
		
		int startLineXUp = 143 + 8;
		int startLineYUp = 247 + 22;
		
		int width = 107;
		int height = 90;
		
		/**
		 * -1 before the first tap, then a colour index 0 to 3 into bmpPointList and correctOrder.
		 */
		int pointIndex = -1;
		int left;
		int right;
		int up ;
		int down;
		
		int index;
		
		DrawableBeanExtend dbLeft;
		DrawableBeanExtend dbRight;
		DrawableBeanExtend dbUp;
		DrawableBeanExtend dbDown;
		
		public PointInfo(int up, int down, int left, int right, int index) {
			super();
			this.left = left;
			this.right = right;
			this.up = up;
			this.down = down;
			this.index = index;
		}
		
		@Override
		public String toString() {
			return "PointInfo [pointIndex=" + pointIndex + ", left=" + left
					+ ", right=" + right + ", up=" + up + ", down=" + down
					+ ", index=" + index + "]";
		}

		/**
		 * Hides and forgets every line this point drew, then draws the two strokes of its new
		 * colour and calls one check method for a side the new colour no longer covers. A segment
		 * is shared by two neighbours: if both point into it, both beans are hidden, and a check
		 * re-shows the neighbour's bean once this point stops pointing that way.
		 */
		public void generateLine() {
			
			
			if ( dbLeft != null ) {
				dbLeft.setVisiable( false );
				dbLeft = null;
			}
			if ( dbDown != null ) {
				dbDown.setVisiable( false );
				dbDown = null;
			}

			if ( dbUp != null ) {
				dbUp.setVisiable( false );
				dbUp = null;
			}

			if ( dbRight != null ) {
				dbRight.setVisiable( false );
				dbRight = null;
			}

			// coloumn holds the grid row (index / 4) and row holds the grid column (index % 4);
			// the helpers take them in that order.
			int coloumn = index / 4; //start from 0
			int row = index % 4;
			
			
			switch (pointIndex) {
			case 0:
				getRight(coloumn, row, bmpLineList[0]);
				
				getUp(coloumn, row, bmpLineList[1]);
				
				
				checkLeft(coloumn, row);
				
				break;

			case 1:
				getRight(coloumn, row, bmpLineList[2]);
				getDown(coloumn, row, bmpLineList[3]);
				
				checkUp(coloumn, row);
				
				break;

			case 2:
				getLeft(coloumn, row, bmpLineList[4]);
				getDown(coloumn, row, bmpLineList[5]);
				
				checkRight(coloumn, row);
				
				break;

			case 3:
				getLeft(coloumn, row, bmpLineList[6]);
				getUp(coloumn, row, bmpLineList[7]);
				
				
				checkDown(coloumn, row);
				
				break;
			}
			
		}
		
		/**
		 * Re-shows the left neighbour's right stroke if it was hidden; index - 1 must stay in the
		 * same grid row, so index 4 does not reach point 3.
		 */
		public void checkLeft(int coloumn, int row) {
			int tempIndex = index - 1;
			int tempRow = tempIndex / 4;
			if (tempIndex >= 0 && tempRow == coloumn)	{
				PointInfo tempValue = getPointInfoByIndex(tempIndex);
				if (tempValue.dbRight != null && !tempValue.dbRight.isVisiable() ) {
					tempValue.dbRight.setVisiable( true );
				}
			}
		}
		
		/**
		 * For index 3 or 15, index + 1 falls into the next grid row (or 16 / 4 = 4), so the check
		 * fails and no neighbour is read.
		 */
		public void checkRight(int coloumn, int row) {
			int tempIndex = index + 1;
			int tempRow = tempIndex / 4;
			if (tempRow == coloumn)	{
				PointInfo tempValue = getPointInfoByIndex(tempIndex);
				if (tempValue.dbLeft != null && !tempValue.dbLeft.isVisiable() ) {
					tempValue.dbLeft.setVisiable( true );
				}
			}
		}
		/**
		 * Re-shows the upper neighbour's down stroke if hidden; for row 0, index - 4 is negative
		 * and nothing is read.
		 */
		public void checkUp(int cooloumn, int row) {
			int tempIndex = index - 4;
			if (tempIndex >= 0)	{
				PointInfo tempValue = getPointInfoByIndex(tempIndex);
				if (tempValue.dbDown != null && !tempValue.dbDown.isVisiable() ) {
					tempValue.dbDown.setVisiable( true );
				}
			}
		}
		
		/**
		 * Same for the point below, bounded by index 15.
		 */
		public void checkDown(int coloumn, int row) {
			int tempIndex = index + 4;
			if (tempIndex <= 15)	{
				PointInfo tempValue = getPointInfoByIndex(tempIndex);
				if (tempValue.dbUp != null 
						&& !tempValue.dbUp.isVisiable() ) {
					tempValue.dbUp.setVisiable( true );
				}
			}
		}
		
	
		
		/**
		 * Draws the right stroke unless the point is in the last column. If the right neighbour
		 * already draws a left stroke into the same gap, that stroke is hidden and the new one is
		 * made hidden as well, so the gap shows no line while both point into it.
		 */
		public void getRight(int coloumn, int row, Bitmap bmp ) {
			//Right
			if (right != -1) {
				int tempIndex = index + 1;
				int tempRow = tempIndex / 4;
				if (tempRow == coloumn)	{
					
					PointInfo tempValue = getPointInfoByIndex(tempIndex);
					
					if (tempValue.dbLeft == null) {
						
						generateDbRight(coloumn, row, bmp);
					} else {
						tempValue.dbLeft.setVisiable( false );
						
						DrawableBeanExtend dbRightLine = generateDbRight(coloumn, row, bmp);
						dbRightLine.setVisiable( false );
					}
					
				} else {
					generateDbRight(coloumn, row, bmp);
				}
				
			}
		}

		/**
		 * Both sides of a horizontal gap land on the same spot. For point 5 (row 1, column 1), x =
		 * 176 + 107 * 1 = 283 and y = 247 + 90 = 337, which generateDbLeft of point 6 also gives
		 * through (2 - 1).
		 */
		public DrawableBeanExtend generateDbRight(int coloumn, int row, Bitmap bmp) {
			dbRight = generateAndAddDrawableBean(context,
					startLineX + width * row,
					startLineY + height * coloumn, 
					bmp, 
					null, 20, null
					)
					;
			return dbRight;
		}
		
		
		
		
		/**
		 * Same rule as getRight, toward the point above; top-row points have up -1 and index - 4
		 * below zero, so nothing is drawn.
		 */
		public void getUp(int coloumn, int row, Bitmap bmp ) {
			//Up
			if (up != -1) {
				int tempIndex = index - 4;
				if (tempIndex >= 0)	{
					PointInfo tempValue = getPointInfoByIndex(tempIndex);

					if (tempValue.dbDown == null) {
						generateDbUp(coloumn, row, bmp);
					} 
					else {
						tempValue.dbDown.setVisiable( false );
						
						DrawableBeanExtend dbUpLine = generateDbUp(coloumn, row, bmp);
						dbUpLine.setVisiable( false );
						
					}
					
					
				} 
			}
			
		} 
		
		/**
		 * The first argument is the grid row; the stroke sits one cell up, at startLineYUp + 90 *
		 * (row - 1), the spot where the point above draws its down stroke.
		 */
		public DrawableBeanExtend generateDbUp(int tempIndex, int row, Bitmap bmp) {
			dbUp = generateAndAddDrawableBean(context,
					startLineXUp + width * row,
					startLineYUp + height * ( tempIndex - 1),
					bmp, 
					null, 20, null
					)
					;
			return dbUp;
		}

		
		/**
		 * Mirror of getUp toward the point below; index + 4 must not pass 15.
		 */
		public void getDown(int coloumn, int row, Bitmap bmp ) {
			//Down
			if (down != -1) {
				int tempIndex = index + 4;
				if (tempIndex <= 15) {
					
					PointInfo tempValue = getPointInfoByIndex(tempIndex);
					
					if (tempValue.dbUp == null) {
						generateDbDown(coloumn, row, bmp);
					} 
					else {
						tempValue.dbUp.setVisiable( false );
						
						DrawableBeanExtend dbDownLine = generateDbDown(coloumn, row, bmp);
						dbDownLine.setVisiable( false );
						
					}
					
				}
			}
			
		}

		/**
		 * Placed at the current grid row, matching generateDbUp of the point below.
		 */
		public DrawableBeanExtend generateDbDown(int coloumn, int row,
				Bitmap bmp) {
			dbDown = generateAndAddDrawableBean(context,
					startLineXUp + width * row,
					startLineYUp + height * coloumn,  
					bmp, 
					null, 20, null);
			return dbDown;
		}
		
		
		
		/**
		 * Mirror of getRight toward the left neighbour.
		 */
		public void getLeft(int coloumn, int row, Bitmap bmp ) {
			//Left
			if (left != -1) {
				int tempIndex = index - 1;
				int tempRow = tempIndex / 4;
				if (tempRow == coloumn)	{
					
					PointInfo tempValue = getPointInfoByIndex(tempIndex);
					
					if ( tempValue.dbRight == null ) {
						generateDbLeft(coloumn, row, bmp);
					} else {
						tempValue.dbRight.setVisiable( false );
						
						DrawableBeanExtend dbLeftLine = generateDbLeft(coloumn, row, bmp);
						dbLeftLine.setVisiable( false );
						
					}
					
					
				} else {
					generateDbLeft(coloumn, row, bmp);
					
				}
				
			}
		}
		
		/**
		 * Uses column - 1 so that it overlaps the right stroke of the left neighbour.
		 */
		public DrawableBeanExtend generateDbLeft(int coloumn, int row,
				Bitmap bmp) {
			dbLeft = generateAndAddDrawableBean(context,
					startLineX + width * (row - 1),
					startLineY + height * coloumn, 
					bmp, 
					null, 20, null
					)
					;
			
			return dbLeft;
		}
		
	}
	
	
	@Override
	public void onActionStart(DrawableBeanExtend db, Action action) {}

	@Override
	public void onActionStop(DrawableBeanExtend db, Action action) {
		mIsDoorOpen = true;
	}
	
	/**
	 * Assumes mDbList holds the 16 points in creation order, so a list position is a grid index;
	 * the callers' checks and edge flags keep out-of-range indexes away.
	 */
	public PointInfo getPointInfoByIndex(int index) {
		PointInfo pointInfo = (PointInfo) ((Object[]) mDbList.get(index).getData()) [0];
		return pointInfo;
	}
	
	
}
