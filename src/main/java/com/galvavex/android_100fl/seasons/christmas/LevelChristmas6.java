/*
 * A sliding-block puzzle level: eight blocks start in a left and a right column and must swap
 * columns, moving through a centre row and a short top slot. Touch events pick a block, drag it
 * one axis at a time inside shared move rectangles without overlapping other blocks, then snap it
 * to the nearest slot on release. Once every block is in the opposite column, openTheDoor snaps
 * all blocks, and a repeating Runnable slides the door out of its clip area. After the door is
 * gone, isVictory is set, so a tap on the next button ends the level.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelChristmas6 extends LevelView {
	private static final int VERTICAL = 1;
	private static final int HORIZONTAL = 2;
	/**
	 * Last drag axis chosen; getDirection falls back to it when the horizontal and vertical deltas
	 * are equal.
	 */
	private int direction = VERTICAL;
	private static final String next = "next";
	private Rect rect_left;
	private Rect rect_right;
	private Rect rect_top;
	private Rect rect_center;
	private Rect rect_center_left;
	private Rect rect_center_right;
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "level_s021/";
	private float lastX = 0;
	private float lastY = 0;
	/**
	 * Set only by the opendoor Runnable after the door has slid away; from then on drags are
	 * ignored and the next button is live.
	 */
	private boolean isVictory = false;
	private static final String screenBackground = "screenBackground";
	private static final String block = "block";
	private static final String door = "door";
	private static final String upper = "upper";
	private static final String left = "left";
	private static final String right = "right";
	/**
	 * Indices 0-3 start in the left column and 4-7 in the right column; isVictory depends on this
	 * order.
	 */
	private List<Sprite> sprites = new ArrayList<Sprite>();
	private Sprite currentSprite = null;
	/**
	 * One list shared by every sprite; a moved block is accepted only if it lies fully inside at
	 * least one of these rectangles.
	 */
	private List<Rect> spriteMoveRect = new ArrayList<Rect>();
	/**
	 * After initUnitRect this holds 14 slots: 0-7 are the column slots, 8 and 9 are the wide
	 * centre areas, and 10-13 are coordinate rows 8-11 shifted up by two.
	 */
	private List<Rect> unitRects = new ArrayList<Rect>();
	private Handler handler = new Handler();
	/**
	 * Unscaled slot positions: four left-column rows, four right-column rows, the centre and top
	 * slots, then the centre-left and centre-right slots.
	 */
	private float[][] coordinate = {
			{21,  217},{21,  307},{21,  397},{21,  487},
			{517, 217},{517, 307},{517, 397},{517, 487},
			{270, 397},{270, 306},
			{148, 397},{389, 397}};

	public LevelChristmas6(Main context) {
		super(context);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec + "level_s006_bg" + JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 10));
		items.put(upper, new DrawableBean(context, 0, 156, assertDec + "level_s006_upper" + PNG_SUFFIX, 80));
		items.put(door, new DrawableBean(context, 124, 218, assertDec + "level_s006_door" + PNG_SUFFIX, 20));
		items.put(left, new DrawableBean(context, 15, 215, assertDec + "level_s006_block_front_r" + PNG_SUFFIX, 70));
		items.put(right, new DrawableBean(context, 512, 215, assertDec + "level_s006_block_front_b" + PNG_SUFFIX, 71));

		//各块
		initBlock();

		// Each block is also stored as block0..block7, so onDraw paints it with the other items.
		int count = sprites.size();
		for (int i = 0; i < count; i++) {
			items.put(block + i, sprites.get(i));
		}

		// Snapshot of the door's starting bounds; it is used both as the clip while drawing the
		// door and as the line the door must pass to finish opening.
		doorRect = new Rect();
		doorRect.left = (int) items.get(door).getX();
		doorRect.top = (int) items.get(door).getY();
		doorRect.right = doorRect.left + items.get(door).getImage().getWidth();
		doorRect.bottom = doorRect.top + items.get(door).getImage().getHeight();

		items = Utils.mapSort(items);
		
		// Both initialisers read sprite positions and image sizes, so they must run after
		// initBlock.
		initMoveRect();	//各块可移动的范围
		initUnitRect(); //定格移动的每个小块
	}
	
	@Override
	public void start(){
		super.addProperty("level_s018_chess");
		super.addProperty("level013_toolbar_hammer_hd");
	}
	
	@Override
	public void onPause(){
		// If the level pauses mid-drag, the block is snapped to a slot so it is not left between
		// slots.
		if (!isVictory&&currentSprite!=null) {
			currentSprite.revisePosition();
			this.invalidate();
		}
	}
	
	@Override
	public void destroy(){
		// Removes exactly the two property names added in start.
		removeProperty("level_s018_chess");
		removeProperty("level013_toolbar_hammer_hd");
	}

	/**
	 * setting block position
	 */
	public void initBlock() {
		for (int i = 0; i < 8; i++) {
			if (i <= 3) {
				Sprite db = new Sprite(context, coordinate[i][0], coordinate[i][1], assertDec + "level_s006_block_b" + JPG_SUFFIX,
						i + 50);
				db.setMoveRects(spriteMoveRect);
				sprites.add(db);
			}else{
				Sprite db = new Sprite(context, coordinate[i][0], coordinate[i][1], assertDec + "level_s006_block_r" + JPG_SUFFIX,
						i + 50);
				db.setMoveRects(spriteMoveRect);
				sprites.add(db);
			}

		}

	}

	/**
	 * Move the range of each block
	 */
	public void initMoveRect() {
		// Reference blocks: 0 is the top-left block, 3 is the bottom-left one, 1 is the second
		// row, and 6 is the third row on the right.
		Sprite sl = sprites.get(0);
		Sprite sr = sprites.get(6);
		Sprite sc = sprites.get(1);
		Sprite sb = sprites.get(3);

		// 左下角可移动的矩形范围
		rect_left = new Rect();
		rect_left.left = (int) sl.getX();
		rect_left.top = (int) sl.getY();
		rect_left.right = rect_left.left + sl.getImage().getWidth();
		// The column spans from the top of block 0 down to the bottom of block 3, i.e. four rows.
		rect_left.bottom = (int) (sb.getY() + sl.getImage().getHeight());
		spriteMoveRect.add(rect_left);

		// 右下角可移动的矩形范围
		rect_right = new Rect();
		rect_right.left = (int) sr.getX();
		rect_right.top = (int) sl.getY();
		rect_right.right = rect_right.left + sl.getImage().getWidth();
		rect_right.bottom = rect_left.bottom;
		spriteMoveRect.add(rect_right);

		// 中间可移动的矩形范围
		rect_center = new Rect();
		// The centre row starts 3*zoomRate right of the left column and ends at the right edge of
		// the right column, and it is one block tall plus 1*zoomRate.
		rect_center.left = (int) (sl.getX() + 3 * Global.zoomRate);
		rect_center.top = (int) sr.getY();
		rect_center.right = rect_right.left + sr.getImage().getWidth();
		rect_center.bottom = (int) (rect_center.top + sr.getImage().getHeight() + 1 * Global.zoomRate);
		spriteMoveRect.add(rect_center);

		// 上面可移动的矩形范围
		rect_top = new Rect();
		// Uses the same 0.75*zoomRate scaling as initUnitRect; with zoomRate 1, 270 gives a left
		// edge of 202.
		rect_top.left = (int)(270 * Global.zoomRate*0.75);
		rect_top.top = (int) sc.getY();
		rect_top.right = (int) (rect_top.left + sr.getImage().getWidth() + 2 * Global.zoomRate);
		rect_top.bottom = rect_center.bottom;
		spriteMoveRect.add(rect_top);
	}

	/**
	 * Slots a released block snaps to: 角色一但超出空位范围内，图片自动调整到与之最相近的空位内
	 */
	public void initUnitRect() {
		// Every slot is sized from block 0's image, so all blocks are treated as the same size.
		Sprite s = sprites.get(0);
		float rate = 0.75f*Global.zoomRate;
		// 每个坐标对应一个空位
		int len = coordinate.length;
		for (int i = 0; i < len; i++) {
			Rect r = new Rect();
			// For example, with zoomRate 1, coordinate[1] = (21, 307) becomes a slot at left 15,
			// top 230.
			r.left = (int) (coordinate[i][0] * rate);
			r.top = (int) (coordinate[i][1] * rate);
			r.right = r.left + s.getImage().getWidth();
			r.bottom = r.top + s.getImage().getHeight();
			unitRects.add(r);
		}

		// 中间连起来的精灵占2位的位置
		rect_center_left = new Rect();
		rect_center_left.left = (int) (120 * rate);
		rect_center_left.top = (int) (396 * rate);
		rect_center_left.right = (int) (268 * rate);
		rect_center_left.bottom = rect_center_left.top + s.getImage().getHeight();
		// Inserting at 8 and 9 pushes the four extra coordinate slots from 8-11 to 10-13.
		unitRects.add(8, rect_center_left);

		rect_center_right = new Rect();
		rect_center_right.left = (int) (368 * rate);
		rect_center_right.top = (int) (396 * rate);
		rect_center_right.right = (int) (517 * rate);
		rect_center_right.bottom = rect_center_right.top + s.getImage().getHeight();
		unitRects.add(9, rect_center_right);
	}

	/*
	 * Verify that the touched object Verify that the moved objects in the
	 * specified region, if the region and the other the stone block, the image
	 * does not move, if wide frame fails, that the specified position can not
	 * be superimposed image does not move
	 * 
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
			// isLock is true while the door animation runs, so touches are ignored then.
			if (!this.context.isLock) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lastX = event.getX();
						lastY = event.getY();
	
						// The first block in list order whose bounds contain the touch is taken;
						// null if none, and later moves then do nothing.
						currentSprite = isContain(sprites, lastX, lastY);
						break;
					case MotionEvent.ACTION_MOVE:
						float currX = event.getX();
						float currY = event.getY();						
						
						if (currentSprite != null&&!isVictory) {
							// Uses the delta since the previous event, so a diagonal drag moves
							// along whichever axis dominates in each event.
							direction = currentSprite.getDirection(currX - lastX, currY - lastY);
							currentSprite.move(currX - lastX, currY - lastY, direction);
	
							lastX = currX;
							lastY = currY;
							
							this.invalidate();
						}
						break;
					case MotionEvent.ACTION_UP:					
						// A tap on next only finishes the level after the door has fully opened.
						if (isVictory&&(Utils.isContainPoint(items.get(next), event.getX(),event.getY()))) {
							this.context.playSound("victory");
							super.victory();
						}else{
							if (currentSprite != null&&!isVictory) {
								currentSprite.revisePosition();
								invalidate();
								
								// Victory is checked only after snapping, so the blocks are
								// compared at slot positions.
								if(isVictory()){
									openTheDoor();
								}
							}
						}
											
						break;
					default:
						break;
				}
			}	
		
		return true;
	}

	private Rect doorRect;

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();

			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();

				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					
					// Hidden items are skipped entirely.
					if (!val.visiable) {
						continue;
					}
					if (key.equalsIgnoreCase(next)) {	
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						continue;
					}
					
					if (key.equalsIgnoreCase(door)) {
						if (!isVictory) {
							canvas.save();
							// Clipping to the door's original bounds makes the door vanish as it
							// slides left instead of being drawn over the scene.
							canvas.clipRect(doorRect);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
							canvas.restore();
						}
						continue;
					}					
					
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
				}
			}
		}
	}

	/**
	 * Determine whether the current block of world clicking on a block
	 */
	public Sprite isContain(List<Sprite> dbs, float x, float y) {
		Sprite sp = null;
		int len = dbs.size();

		for (int i = 0; i < len; i++) {
			Sprite db = dbs.get(i);

			if (Utils.isContainPoint(db, x, y)) {
				sp = dbs.get(i);
				break;
			}

		}

		return sp;
	}

	/**
	 * Determine for RECT range walking
	 */
	public boolean isInRect(Rect rect, float x, float y) {
		boolean isC = false;

		// The bounds are inclusive on all four edges.
		if (x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom) {
			isC = true;
		}

		return isC;
	}
	
	/**
	 * Determine whether to the victory according to the corresponding block in the RECT
	 * 
	 * @return boolean
	 */
	public boolean isVictory(){
		boolean isVic = true;
		
		// Blocks that started on the left must all sit in the right column, and the reverse below;
		// the first miss returns false.
		for(int i=0; i<4; i++){
			Sprite sp = sprites.get(i);
			if(!sp.isIncludeRect(rect_right)){
				isVic = false;
				return isVic;
			}
		}
		
		for(int i=4; i<8; i++){
			Sprite sp = sprites.get(i);
			if(!sp.isIncludeRect(rect_left)){
				isVic = false;
				return isVic;
			}
		}
		
		return isVic;
	}
	
	/**
	 * Blocks automatically to the corresponding RECT size and coordinates
	 */
	public void moveBlockAuto(){
		for(int i=0; i<8; i++){
			Sprite sp = sprites.get(i);
			// Block i goes to the slot at the same row in the opposite column, e.g. i=0 → slot 4
			// and i=5 → slot 1.
			Rect r = unitRects.get((i + 4) % 8);
			
			// Sprite i takes the slot at the same height in the other column; unitRects entries 8
			// and up are not used here.
			sp.setX(r.left);
			sp.setY(r.top);
		}
	}
	
	/**
	 * Open the door
	 */
	@Override
	public void openTheDoor(){
		this.setOpen(true);
		moveBlockAuto();
		// The first animation step runs after one THREADSLEEPTIME delay.
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	}
	
	/**
	 * Open to a certain distance after the door stops
	 */
	Runnable opendoor = new Runnable() {
		@Override
		public void run() {
			if (items!=null) {
				float doorx = items.get("door").getX();
				
				// The animation continues while the door's right edge is still at or right of
				// doorRect.left, i.e. until it is fully outside the clip.
				if ((doorx + items.get("door").getImage().getWidth()) >= doorRect.left) {
					LevelChristmas6.this.context.isLock = true;
					// Each tick shifts the door left by DOORMOVESTEP, keeps touches locked and
					// reschedules itself.
					items.get("door").setMoveDistance(-Global.DOORMOVESTEP,0);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{
					isVictory = true;
					context.isLock = false;
				}
				
				LevelChristmas6.this.postInvalidate();
			}			
		}
	};

	class Sprite extends DrawableBean {
		List<Rect> moveRects = null;

		public Sprite(Context context, float x, float y, String filePath, int order) {
			super(context, x, y, filePath, order);

			// Positions are truncated to whole pixels at creation.
			setX((int) getX());
			setY((int) getY());
		}

		/**
		 * 判断与其它图片是否有重叠位置
		 */
		public boolean isCollisionWith(DrawableBean sprite) {
			return Utils.isOverlap(this, sprite);
		}

		/**
		 * 判断与一组图片其中一张有重叠位置
		 */
		public boolean isCollisionWith(List<Sprite> sprites) {
			boolean isColli = false;
			int len = sprites.size();

			for (int i = 0; i < len; i++) {
				DrawableBean sp = sprites.get(i);
				// The block itself is skipped by comparing order values, which are unique (50-57)
				// for the blocks.
				if (this.getOrder() != sp.getOrder()) {
					if (isCollisionWith(sp)) {
						isColli = true;
						break;
					}
				}

			}
			return isColli;
		}

		public List<Rect> getMoveRects() {
			return moveRects;
		}

		public void setMoveRects(List<Rect> moveRects) {
			this.moveRects = moveRects;
		}

		public boolean isIncludeSprite(Rect rect, Sprite s) {
			boolean isInclude = false;
			// The sprite must lie fully inside rect, edges included.
			if (s.getX() >= rect.left && (s.getX() + s.getImage().getWidth()) <= rect.right
					&& s.getY() >= rect.top && (s.getY() + s.getImage().getHeight()) <= rect.bottom) {
				isInclude = true;
			}

			return isInclude;
		}

		public boolean isIncludeRect(Rect rect) {
			boolean isInclude = false;
			
			if (this.getX() >= rect.left && (this.getX() + this.getImage().getWidth()) <= rect.right
					&& this.getY() >= rect.top && (this.getY() + this.getImage().getHeight()) <= rect.bottom) {
				isInclude = true;
			}

			return isInclude;
		}

		public boolean isSpriteInMoveRect() {
			boolean isVali = false;
			int len = moveRects.size();

			// Valid if any one move rectangle fully contains the block; a block crossing from a
			// column into the centre row must fit entirely in one of them.
			for (int i = 0; i < len; i++) {
				Rect rect = moveRects.get(i);
				if (isIncludeSprite(rect, this)) {
					isVali = true;
					break;
				}
			}

			return isVali;
		}

		public boolean isIncludeSprite(Rect rect, float left, float top, float right, float bottom) {
			boolean isInclude = false;

			if (left >= rect.left && right <= rect.right && top >= rect.top && bottom <= rect.bottom) {
				isInclude = true;
			}

			return isInclude;
		}

		public void revisePosition() {
			Rect rect = null;

			// 中间两个长格分别落到左右两侧的格子
			for (int i = 0; i < 12; i++) {
				Rect r = unitRects.get(i);
				if (isInRect(r, this.getCenterX(), this.getCenterY())) {
					if (i == 8) {
						rect = unitRects.get(12);
					} else if (i == 9) {
						rect = unitRects.get(13);
					} else {
						rect = unitRects.get(i);
					}

					break;
				}
			}

			// If the centre lies in no slot, the block stays where it is.
			if (rect != null) {
				this.setX(rect.left);
				this.setY(rect.top);
			}
		}

		public float getCenterX() {
			// Integer division halves the width before it is added to the float x.
			return this.getX() + (this.getImage().getWidth() / 2);
		}

		public float getCenterY() {
			return this.getY() + (this.getImage().getHeight() / 2);
		}

		public void move(float moveX, float moveY, int direction) {
			float oldX = this.getX();
			float oldY = this.getY();

			switch (direction) {
				case VERTICAL:
					this.setY(this.getY() + moveY);
					this.setX(oldX);
					// A step that overlaps another block or leaves the move rectangles is undone
					// whole, not shortened.
					if (this.isCollisionWith(sprites) || !isSpriteInMoveRect()) {
						this.setY(oldY);
					}
					break;
				case HORIZONTAL:
					this.setX(this.getX() + moveX);
					this.setY(oldY);
					
					if (this.isCollisionWith(sprites) || !isSpriteInMoveRect()) {
						this.setX(oldX);
					}
					break;
				default:
					break;
			}
			
		}
		
		public int getDirection(float moveX, float moveY) {
			int direction;

			// For example, a delta of (5, -3) is horizontal, and (2, 2) keeps the previous axis.
			if (Math.abs(moveX) > Math.abs(moveY)) {
				direction = HORIZONTAL;
			} else if (Math.abs(moveX) < Math.abs(moveY)) {
				direction = VERTICAL;
			} else {
				direction = LevelChristmas6.this.direction;
			}

			return direction;
		}
	}

}
