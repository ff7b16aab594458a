/*
 * Runs a sliding-block door puzzle in which seven blocks move along three vertical tracks and one
 * horizontal track, and the door opens once each block sits on the slot its number names. Touch
 * events pick a block and choose an axis. Sprite.move then rejects any step that overlaps another
 * block or leaves the tracks. On release the block snaps to a slot, and isVictory checks every
 * block. A win starts a fade that hides the blocks and door layers; after it, a tap on the next
 * button ends the level.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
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

public class LevelChristmas13 extends LevelView {
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "level_s028/";

	private final static String door_front = "door_front";
	private final static String block = "block";

	private final static String screenBackground = "screenBackground";
	private final static String door_bg = "door_bg";
	private final static String door_mask = "door_mask";
	private final static String next = "next";
	private static final int VERTICAL = 1;
	private static final int HORIZONTAL = 2;
	/**
	 * Last axis chosen by a drag; getDirection falls back to it when both deltas are equal in
	 * size.
	 */
	private int direction = VERTICAL;
	private float lastX = 0;
	private float lastY = 0;
	private boolean isVictory = false;

	private List<Sprite> sprites = new ArrayList<Sprite>();
	private Sprite currentSprite = null;
	/**
	 * Tracks shared by every block: three columns and one middle row, filled in by initMoveRect.
	 */
	private List<Rect> spriteMoveRect = new ArrayList<Rect>();
	/**
	 * One slot rectangle per coordinate entry, in the same order; a block's number indexes this
	 * list.
	 */
	private List<Rect> unitRects = new ArrayList<Rect>();
	private float deviation = 5 * Global.zoomRate;
	private Handler handler = new Handler();
	/**
	 * Design-space top-left corners of the eleven slots; entries 0 to 6 are also the blocks'
	 * starting places.
	 */
	private float coordinate[][] = { 
		{ 32, 220 },
		{ 32, 336 }, { 32, 452 },
		{ 148, 336 },
		{ 264, 336 },
		{ 380, 336 },
		{ 496, 336 },
		{ 264, 220 }, { 264, 452 },
		{ 496, 220 }, { 496, 452 } 
   };
	
	/**
	 * Each run lowers the paint alpha by 5 and reposts itself, so from the default 255 it takes 51
	 * runs to reach 0. Input stays locked through context.isLock until the last run sets isVictory
	 * and unlocks it.
	 */
	Runnable runnable_transparent = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				context.isLock = true;
				int alpha = paint.getAlpha();
				alpha -= 5;
				if (alpha > 0) {
					paint.setAlpha(alpha);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					paint.setAlpha(0);
					isVictory = true;
					context.isLock = false;
				}
				postInvalidate();
			}
		}
	};
	/**
	 * Used by onDraw for the blocks and door layers only, so changing its alpha fades just those.
	 */
	private Paint paint = new Paint();

	public LevelChristmas13(Main context) {
		super(context);
		items.put(screenBackground,new DrawableBean(context,0,0,assertDec + "level_s013_bg" + JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283, 345,R.drawable.level001_button_next_hd,10));//next按钮
		items.put(door_front, new DrawableBean(context, 95, 202, assertDec + "level_s013_door_front" + PNG_SUFFIX, 15));
		items.put(door_bg, new DrawableBean(context, 30, 217, assertDec + "level_s013_finished" + PNG_SUFFIX, 20));
		items.put(door_mask, new DrawableBean(context,27,216, assertDec + "level_s013_front" + PNG_SUFFIX, 80));

		// Blocks must exist before both rectangle lists, since those are sized from the first
		// block's image.
		initBlock();
		initMoveRect();
		initUnitRect();

		int s = sprites.size();
		for ( int i = 0; i < s; i++) {
			items.put(block + i, sprites.get(i));
		}
		items = Utils.mapSort(items);
	}

	
	@Override
	public void start() {
		super.addProperty("level013_toolbar_hammer_hd");
	}

	@Override
	public void onPause() {
		// Snaps a block left mid-drag onto a slot when the level pauses, unless the puzzle is
		// solved.
		if (!isVictory) {
			if (currentSprite != null) {
				currentSprite.revisePosition();
				invalidate();
			}
		}
	}

	@Override
	public void destroy() {
		super.removeProperty("level013_toolbar_hammer_hd");
		handler.removeCallbacks(runnable_transparent);
		paint = null;
	}
	/**
	 * 初始化所有的块
	 */
	public void initBlock() {
		// Creates one block per starting slot, all sharing the same track list.
		for (int i = 0; i < 7; i++) {
			Sprite s = new Sprite(context, coordinate[i][0], coordinate[i][1],assertDec + "level_s013_block_" + (i + 1) + PNG_SUFFIX, 50, 0);
			s.setMoveRects(spriteMoveRect);
			sprites.add(s);
		}
		// Target slot per block; for example block 0 starts at slot 0 (32,220) and must end in
		// slot 10 (496,452), the bottom of the right column.
		sprites.get(0).setNum(10);
		sprites.get(1).setNum(5);
		sprites.get(2).setNum(9);
		sprites.get(3).setNum(6);
		sprites.get(4).setNum(1);
		sprites.get(5).setNum(3);
		sprites.get(6).setNum(4);
	}

	/**
	 * 初始化每一个Sprite的有效移动坐标
	 */
	public void initMoveRect() {
		// Rectangles are in screen pixels: design coordinates times 0.75 and the zoom rate.
		float zoom = 0.75f * Global.zoomRate;
		Sprite s = sprites.get(0);
		Rect rect1 = new Rect();
		rect1.left = (int) (32 * zoom);
		rect1.top = (int) (220 * zoom);
		rect1.right = rect1.left + s.getImage().getWidth();
		// Each column spans from row 220 down to row 452 plus one block height, so it holds three
		// stacked blocks.
		rect1.bottom = (int) (452 * zoom + s.getImage().getHeight());
		spriteMoveRect.add(rect1);

		Rect rect2 = new Rect();
		rect2.left = (int) (264 * zoom);
		rect2.top = (int) (220 * zoom);
		rect2.right = rect2.left + s.getImage().getWidth();
		rect2.bottom = (int) (452 * zoom + s.getImage().getHeight());
		spriteMoveRect.add(rect2);

		Rect rect3 = new Rect();
		rect3.left = (int) (496 * zoom);
		rect3.top = (int) (220 * zoom);
		rect3.right = rect3.left + s.getImage().getWidth();
		rect3.bottom = (int) (452 * zoom + s.getImage().getHeight());
		spriteMoveRect.add(rect3);

		// The middle row spans from the left column's left edge to the right column's right edge,
		// one block tall, so a block can change track only when exactly aligned with a crossing.
		Rect rect_center = new Rect();
		rect_center.left = rect1.left;
		rect_center.top = (int) (336 * zoom);
		rect_center.right = rect3.right;
		rect_center.bottom = rect_center.top + s.getImage().getHeight();
		spriteMoveRect.add(rect_center);
	}

	/**
	 * 初始化所有有效位置的坐标.
	 */
	public void initUnitRect() {
		Sprite sprite = sprites.get(0);
		float zoom = 0.75f * Global.zoomRate;
		int s = coordinate.length;
		// With a zoom rate of 1, entry (264,336) gives a slot whose top-left corner is (198,252).
		for (int i = 0; i < s; i++) {
			Rect rect = new Rect();
			rect.left = (int) (coordinate[i][0] * zoom);
			rect.top = (int) (coordinate[i][1] * zoom);
			rect.right = rect.left + sprite.getImage().getWidth();
			rect.bottom = rect.top + sprite.getImage().getHeight();
			unitRects.add(rect);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			// Picks the first block in list order whose bounds contain the touch, or null.
			currentSprite = isContain(sprites, lastX, lastY);
			break;

		case MotionEvent.ACTION_MOVE:
			float CurrentX = event.getX();
			float CurrentY = event.getY();
			if(currentSprite!=null&&isVictory==false){
				// The axis is chosen per move event from the larger delta, so a diagonal drag
				// moves along one axis at a time.
				direction = currentSprite.getDirection(CurrentX - lastX, CurrentY - lastY);
				currentSprite.move(CurrentX - lastX,CurrentY - lastY, direction);
				lastX = CurrentX;
				lastY = CurrentY;
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if(isVictory){
				// Once solved, only a tap on the next button acts; it plays the win sound and
				// hands off to the base victory.
				if(Utils.isContainPoint(items.get(next), event.getX(), event.getY())){
					context.playSound("victory");
					super.victory();
					return true;
				}
			}
			// Snapping runs before the win check, so a block released near its slot counts once
			// placed.
			if(currentSprite!=null&&isVictory==false){
				currentSprite.revisePosition();
				invalidate();
				if (isVictory()) {
					openTheDoor();
				}
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					//不对开门效果图做影响
					if(val.visiable){
						// These three layers are always drawn opaque; every other visible layer
						// uses the fading paint and is skipped once isVictory is set.
						if(key.equalsIgnoreCase(next)||key.equalsIgnoreCase(screenBackground)||key.equalsIgnoreCase(door_front)){
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}else{
							if(!isVictory){
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 判断是否点中了Sprite对象
	 * @param sprites
	 * @param x
	 * @param y
	 * @return 返回点中的Sprite对象，没有返回null
	 */
	public Sprite isContain(List<Sprite> sprites, float x, float y) {
		int s = sprites.size();
		for (int i = 0; i < s; i++) {
			if(Utils.isContainPoint(sprites.get(i), x, y)){
				return sprites.get(i);
			}
		}
		return null;
	}
	

	/**
	 * 点是否落在矩形框内
	 * @param rect 矩形框
	 * @param x 点x坐标
	 * @param y 点y坐标
	 * @return true在框内，false框外
	 */
	public boolean isInRect(Rect rect, float x, float y) {
		if (x >= rect.left && x <= rect.right && y >= rect.top
				&& y <= rect.bottom) {
			return true;
		}
		return false;
	}
	/**
	 * 点是否落在矩形框内
	 * @param rect
	 * @param x 点x坐标
	 * @param y 点y坐标
	 * @param deviation 误差值
	 * @return true在框内，false框外
	 */
	public boolean isInRect(Rect rect, float x, float y, float deviation) {
		// Bounds are widened by deviation on every side and the test is inclusive.
		if (x >= (rect.left - deviation) && x <= (rect.right + deviation)&& y >= (rect.top - deviation) && y <= (rect.bottom + deviation)) {
			return true;
		}
		return false;
	}
	/**
	 * 是否完成该关
	 * @return true完成
	 */
	public boolean isVictory() {
		// Slots are exactly one block in size, so each block must sit at its target slot's exact
		// position.
		int s = sprites.size();
		for (int i = 0; i < s; i++) {
			if (!sprites.get(i).isIncludeRect(unitRects.get(sprites.get(i).getNum())))
				return false;
		}
		return true;
	}
	/**
	 * 开门
	 */
	@Override
	public void openTheDoor(){
		super.setOpen(true);
		handler.postDelayed(runnable_transparent, Global.THREADSLEEPTIME);
	}
	


	/**
	 * Draggable block holding its target slot number and the shared track list; it also reads the
	 * level's sprites, unitRects, deviation and direction.
	 */
	class Sprite extends DrawableBean {
		private int num;
		private List<Rect> moveRects = null;

		public Sprite(Context context, float x, float y, String filePath,int order) {
			super(context, x, y, filePath,order);
		}
		public Sprite(Context context, float x, float y, String filePath,int order,int num){
			super(context, x, y, filePath,order);
			this.num = num;
			setX((int)(getX()));
			setY((int)(getY()));
		}
		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

		/**
		 * 判断是否与另一个精灵发生碰撞
		 * @param sprite
		 * @return true发生碰撞
		 */
		public boolean isCollisionWith(DrawableBean sprite) {
			return Utils.isOverlap(this, sprite);
		}
		/**
		 * 判断是否与其他精灵发生碰撞
		 * @param sprites
		 * @return true发生碰撞
		 */
		public boolean isCollisionWith(List<Sprite> sprites) {
			boolean falg = false;
			int s = sprites.size();
			for (int i = 0; i < s; i++) {
				// Skipping equal numbers excludes this block itself, because the seven numbers are
				// distinct.
				if(this.getNum()!=sprites.get(i).getNum()){
					if (isCollisionWith(sprites.get(i))) {
						return true;
					}
				}
			}
			return falg;
		}

		public List<Rect> getMoveRects() {
			return moveRects;
		}

		public void setMoveRects(List<Rect> moveRects) {
			this.moveRects = moveRects;
		}

		/**
		 * 精灵是否在矩形框内
		 * @param rect 
		 * @param s 精灵
		 * @return true在框内
		 */
		public boolean isIncludeSprite(Rect rect, Sprite s) {
			if (s.getX() >= rect.left
					&& s.getX() + s.getImage().getWidth() <= rect.right
					&& s.getY() >= rect.top
					&& s.getY() + s.getImage().getHeight() <= rect.bottom) {
				return true;
			}
			return false;
		}
		
		
		
		public boolean isIncludeRect(Rect rect){
			if(getX()>=rect.left&&getX()+getImage().getWidth()<=rect.right&&getY()>=rect.top&&getY()+getImage().getHeight()<=rect.bottom){
				return true;
			}else{
				return false;
			}
		}
		
		/**
		 * 判断精灵是否在有效的位置.
		 * @return true有效位置
		 */
		public boolean isSpriteInMoveRect() {
			// True when the block lies wholly inside at least one track; moveRects must be set
			// first.
			int s = moveRects.size();
			for (int i = 0; i < s; i++) {
				if (isIncludeSprite(moveRects.get(i), this)) {
					return true;
				}
			}
			return false;
		}

		public boolean isIncludeSprite(Rect rect, float left, float top,float right, float bottom) {
			if (left >= rect.left && right <= rect.right && top >= rect.top
					&& bottom <= rect.bottom) {
				return true;
			}
			return false;
		}

		/**
		 * 	修复精灵最终位置.
		 */
		public void revisePosition() {
			// Takes the first slot, in coordinate order, whose widened bounds hold the block's
			// center, and moves the block there; with no match the block stays put.
			Rect rect = null;
			int s = unitRects.size();
			for (int i = 0; i < s; i++) {
				if (isInRect(unitRects.get(i), getCenterX(), getCenterY(),deviation)) {
					rect = unitRects.get(i);
					break;
				}
			}
			if (rect != null) {
				setX(rect.left);
				setY(rect.top);
			}
		}

		public float getCenterX() {
			return getX() + this.getImage().getWidth() / 2;
		}

		public float getCenterY() {
			return getY() + this.getImage().getHeight() / 2;
		}
		
		/**
		 * 移动精灵
		 * @param moveX x偏移
		 * @param moveY y偏移
		 * @param direction 移动方向
		 */
		public void move(float moveX, float moveY,int direction) {
			// If the new place overlaps another block or leaves every track, the whole step is
			// dropped rather than shortened.
			float oldX = getX();
			float oldY = getY();
			switch (direction) {
			case VERTICAL:
				setY(getY() + moveY);
				setX(oldX);
				if (isCollisionWith(sprites) || !isSpriteInMoveRect()) {
					setY(oldY);
				}
				break;
			case HORIZONTAL:
				setX(getX() + moveX);
				setY(oldY);
				if (isCollisionWith(sprites) || !isSpriteInMoveRect()) {
					setX(oldX);
				}
				break;
			default:
				break;
			}
		}
		
		/**
		 * 获取精灵偏移方向.
		 * @param moveX 
		 * @param moveY
		 * @return 偏移方向
		 */
		public int getDirection(float moveX,float moveY){
			// For example, deltas of 3 and -7 give VERTICAL, since absolute values are compared.
			if(Math.abs(moveX)>Math.abs(moveY)){
				return HORIZONTAL;
			}else if(Math.abs(moveX)<Math.abs(moveY)){
				return VERTICAL;
			}else{
				return direction;
			}
		}
	}
}
