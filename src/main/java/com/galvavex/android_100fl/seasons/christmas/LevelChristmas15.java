/*
 * Runs a sliding-block puzzle: eight blocks are dragged one axis at a time inside one move
 * rectangle, may not overlap, and snap to whole grid steps when the finger lifts. Touch events
 * call Sprite.move while dragging and Sprite.revisePosition on release, and both reject positions
 * through isCanNotMove. When block 0 comes to rest inside victoryRect, two handler runnables run
 * in turn: the block layer fades out, then the door halves slide apart. Only after that does
 * isVictory become true, which hides blocks and doors and lets a tap on the next button finish the
 * level; context.isLock blocks touches during the animations.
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

public class LevelChristmas15 extends LevelView{
	
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "level_s030/";
	/**
	 * Three quarters of the global zoom; it scales the move rectangle and the collision margin.
	 */
	float zoom = Global.zoomRate * 0.75f;
	
	/**
	 * Grid step in pixels, set once in the constructor; being static, it is shared by every
	 * instance.
	 */
	private static int stepSize;
	private float lastX = 0 ;
	private float lastY = 0; 
	private float downX = 0;
	private float downY = 0;
	private static final String str_door_left = "door_left";
	private static final String str_door_right = "door_right";
	private static final String str_door_front = "door_front";
	private static final String screenBackground = "screenBackground";
	private static final String next = "next";
	private static final String block = "block";
	private static final String block_bg = "block_bg";
	private static final String block_front = "block_front";
	private boolean isVictory = false;
	private List<Sprite> sprites = new ArrayList<Sprite>();
	private Sprite currentSprite = null;
	/**
	 * Every sprite holds a reference to this same list, so a block must lie fully inside one of
	 * these rects to count as placed.
	 */
	private List<Rect> spriteMoveRect = new ArrayList<Rect>();
	private Rect victoryRect =  null;
	private Rect doorRect = null;
	
	private static final int VERTICAL = 1;
	private static final int HORIZONTAL = 2;
	
	/**
	 * Image per block index; index 0 is the block that must reach victoryRect, and index 7's width
	 * sets stepSize.
	 */
	private static final String[] names = { 	"level_s015_block_1",
												"level_s015_block_3",
												"level_s015_block_3",
												"level_s015_block_5",
												"level_s015_block_2",
												"level_s015_block_4",
												"level_s015_block_3",
												"level_s015_block_4"
											};
	public LevelChristmas15(Main context){
		super(context);
		// paint, handler and coordinate are declared at the bottom but are already set here,
		// because field initializers run before the constructor body.
		paint.setAntiAlias(true);
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec+"level_s015_bg"+JPG_SUFFIX,0));
		items.put(next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd,10));
		
		items.put(str_door_left, new DrawableBean(context, 127, 219, assertDec+"level_s015_door_l"+PNG_SUFFIX,8));
		items.put(str_door_right, new DrawableBean(context, 320, 219, assertDec+"level_s015_door_r"+PNG_SUFFIX,9));
		items.put(str_door_front, new DrawableBean(context, 120, 210, assertDec+"level_s015_door_front"+PNG_SUFFIX,10));
		
		items.put(block_bg, new DrawableBean(context, 0, 18, assertDec+"level_s015_block_bg"+PNG_SUFFIX,15));
		items.put(block_front, new DrawableBean(context, 20, 89, assertDec+"level_s015_block_front"+PNG_SUFFIX,80));
		
		initMoveRect();
		initBlock();
		int s = sprites.size();
		for (int i = 0; i < s; i++) {
			// Keys block0 to block7 fall into onDraw's last branch, so the blocks are drawn with
			// the fading paint.
			items.put(block+i, sprites.get(i));
		}
		victoryRect = new Rect();
		victoryRect.left = spriteMoveRect.get(0).left;
		victoryRect.top = spriteMoveRect.get(0).top;
		// victoryRect starts at the move rect's top-left and is block 0 plus 5*zoomRate of slack,
		// so block 0 wins when its top-left sits within that slack of the corner; with zoomRate 1
		// the left is (int)(62*0.75)=46 and x may range 46 to 51.
		victoryRect.right = (int) (victoryRect.left+sprites.get(0).getImage().getWidth() + 5 * Global.zoomRate);
		victoryRect.bottom = (int) (victoryRect.top+sprites.get(0).getImage().getHeight() + 5 * Global.zoomRate);
		
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door_front).getX();
		doorRect.top = (int) items.get(str_door_front).getY();
		doorRect.right = doorRect.left + items.get(str_door_front).getImage().getWidth();
		doorRect.bottom = (int) (items.get(str_door_front).getY() + items.get(str_door_front).getImage().getHeight());
		
		stepSize = sprites.get(7).getImage().getWidth();
		// onDraw iterates items in map order, so the sorted map decides which image is drawn over
		// which.
		items = Utils.mapSort(items);
		
	}
	@Override
	public void start() {
		super.addProperty("level013_toolbar_hammer_hd");
	}
	@Override
	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");
		paint = null;
	}
	public void initBlock(){
		Sprite s;
		for (int i = 0; i < 8; i++) {
			
			s = new Sprite(context, coordinate[i][0], coordinate[i][1],assertDec+names[i]+PNG_SUFFIX, 50+i,i);
			s.setMoveRects(spriteMoveRect);	
			sprites.add(s);
		}
		
	}
	
	public void initMoveRect(){
		Rect rect = new Rect();
		
		rect.left = (int) (62 * zoom);
		rect.top = (int) (130 * zoom);
		rect.right = (int) (580 * zoom);
		rect.bottom = (int) (545 * zoom);
		spriteMoveRect.add(rect);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			
				downX = event.getX();
				downY = event.getY();
				lastX = event.getX();
				lastY = event.getY();
				// Picks the first block in list order whose bounds hold the touch; on empty space
				// it is null and the drag does nothing.
				currentSprite = isContain(sprites, lastX, lastY);
				if (null != currentSprite) {
					float x = currentSprite.getX();
					float y = currentSprite.getY();
					// Saves the block's board position as the origin that revisePosition measures
					// whole steps from.
					currentSprite.setDownPoint(x , y);
				}
				// The next button responds only after the doors have finished opening.
				if (isVictory &&Utils.isContainPoint(items.get(next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}	
				
				break;
			case MotionEvent.ACTION_UP:
				float upX = event.getX();
				float upY = event.getY();
				if (currentSprite != null && !isVictory) {
					
					// Uses the total finger travel since touch-down, not the last delta, so the
					// block snaps relative to where it started.
					currentSprite.revisePosition(stepSize, upX - downX, upY - downY);
					invalidate();
					// Only a release of block 0 can complete the puzzle.
					if ( currentSprite == sprites.get(0)) {
						if (isVictory()) {
							openTheDoor();
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float currentX = event.getX();
				float currentY = event.getY();
				// 需要移动的位移
				if (currentSprite != null && !isVictory) {
					// lastX/lastY update even when the move is rejected, so motion into an
					// obstacle is dropped rather than built up.
					currentSprite.move(currentX - lastX, currentY - lastY);
					lastX = currentX;
					lastY = currentY;
					invalidate();
				}
				

				break;
			default:
				break;
			}
		}
		return true;
	}
	@Override
	protected void onDraw(Canvas canvas) {

		if(items != null){
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator(); 
			while (iter.hasNext()) { 
				
			    Map.Entry<String, DrawableBean> entry = iter.next(); 
			    DrawableBean val = entry.getValue();
				if(val != null && val.getImage() != null){
					String key = entry.getKey();
					if (val.visiable) {
						// Background, door frame and next button ignore the fade and stay drawn
						// after victory.
						if (key.equalsIgnoreCase(screenBackground) || key.equalsIgnoreCase(str_door_front) || key.equalsIgnoreCase(next)) {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}else if (key.equalsIgnoreCase(str_door_left)||key.equalsIgnoreCase(str_door_right)) {
							// door halves are only visible inside the door frame
							if (!isVictory) {
								canvas.save();
								// Clipping to the frame makes each half vanish as it slides past
								// the frame edge.
								canvas.clipRect(doorRect);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
								canvas.restore(); 

							}
						}else{
							if (!isVictory) {
								// block_bg, the blocks and block_front share paint, so
								// runnable_transparent fades them together.
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							}		
						}
					
					}
					
				}
				
			}
		
		}
	}
	
	@Override
	public void onPause() {
		// Settles a block left mid-drag onto whole steps, treating the last recorded finger point
		// as the release point.
		if (!isVictory && currentSprite != null) {
			currentSprite.revisePosition(stepSize,lastX - downX, lastY - downY);
			invalidate();
		}
	}
	public Sprite isContain(List<Sprite> sprites, float x, float y){
		int s = sprites.size();
		for (int i = 0; i < s; i++) {
			if (Utils.isContainPoint(sprites.get(i), x, y)) {
				return sprites.get(i);
			}
		}
		return null;
	}		
	
	/**
	 * Strict comparisons, so a point on an edge counts as outside.
	 */
	public boolean isInRect(Rect rect_, float x, float y){

		return x > rect_.left && x < rect_.right && y > rect_.top && y <rect_.bottom;

	}
	
	
	public boolean isVictory(){
		return sprites.get(0).isIncludeRect(victoryRect);
	}
	@Override
	public void openTheDoor() {
		setOpen(true);
		// Starts the fade; opendoor is queued only when the fade finishes.
		handler.postDelayed(runnable_transparent, Global.THREADSLEEPTIME);
	}
    Runnable runnable_transparent = new Runnable(){  
        @Override  
        public void run() { 
            if (items != null) {
            	context.isLock = true;
            	// Paint starts at alpha 255; after 31 ticks it is 7, and 7-8 is not positive, so
            	// the 32nd tick sets 0, queues opendoor and unlocks touch.
            	if (paint.getAlpha()-8 > 0) {
            		paint.setAlpha(paint.getAlpha()-8);
            		handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{
					handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
					paint.setAlpha(0);
					context.isLock = false; 
				}
            	postInvalidate();
			}
             
        }     
    };  
    Runnable opendoor = new Runnable(){  
        @Override  
        public void run() { 
            if (items != null) {
            	float downXLeft = items.get(str_door_left).getX();
            	// Keeps sliding while the left half's right edge still reaches the frame's left or
            	// the right half's left edge is still at or before the frame's right.
            	if ((downXLeft+items.get(str_door_left).getImage().getWidth())>=doorRect.left ||  items.get(str_door_right).getX()<= doorRect.right) {
            		context.isLock = true; 
            		items.get(str_door_left).setMoveDistance(-Global.DOORMOVESTEP, 0);
            		items.get(str_door_right).setMoveDistance(Global.DOORMOVESTEP, 0);
            		handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{
					// From here onDraw skips blocks and door halves and the next button becomes
					// active.
					isVictory = true;
                	context.isLock = false; 

				}
            	postInvalidate();
			}
             
        }     
    };
	/**
	 * A draggable block whose own downX/downY hold its board position at touch-down, separate from
	 * the level's finger coordinates.
	 */
	class Sprite extends DrawableBean{
		private List<Rect> moveRects = null;
		public boolean isMoving = false;
		/**
		 * Axis of the last accepted move (VERTICAL or HORIZONTAL); revisePosition snaps only along
		 * it and does nothing while it is still 0.
		 */
		private int moveDirection;
		private float downX = 0;
		private float downY = 0;
		private int num;
		public Sprite(Context context, float x, float y, String filePath,
				int order) {
			super(context, x, y, filePath, order);

		}
		public Sprite(Context context, float x, float y, String filePath,
				int order,int num) {
			super(context, x, y, filePath, order);
			this.num = num;
		}
		
		
		@Override
		public float getX() {
			return super.getX();
		}
		@Override
		public float getY() {
			return super.getY();
		}
		public int getNum() {
			return num;
		}
		public void setNum(int num) {
			this.num = num;
		}
		public void setDownPoint(float downX, float downY){
			this.downX = downX;
			this.downY = downY;
		}
		public boolean isCollisionWith(DrawableBean sprite){
			// Both rectangles shrink by 2*zoom on each side, so blocks that merely touch or sit
			// within that margin do not collide.
			return isOverlap(this, sprite,2*zoom);
		}
		
		public boolean isCollisionWith( List<Sprite> sprites){
			boolean flag = false;
			int s = sprites.size();
			for (int i = 0; i < s; i++) {
				// num is the block index, so a block is never tested against itself.
				if (getNum() != sprites.get(i).getNum() && isCollisionWith(sprites.get(i))) {
					flag = true;
					break;
				}
			}
			return flag;
		}
		public boolean isOverlap(DrawableBean image1, DrawableBean image2,float deviation) {
			if (image1 != null&&image2 != null) {

				Rect r1 = new Rect((int)(image1.getX()+deviation), (int)(image1.getY()+deviation),(int)(image1.getX() + image1.getImage().getWidth()-deviation),(int)(image1.getY() + image1.getImage().getHeight()-deviation));
				Rect r2 = new Rect((int)(image2.getX()+deviation), (int)(image2.getY()+deviation),(int)(image2.getX() + image2.getImage().getWidth()-deviation),(int)(image2.getY() + image2.getImage().getHeight()-deviation));

				if (r1.contains(r2) || r1.intersect(r2)) {
					return true;
				}
			}
			return false;
		}
		public List<Rect> getMoveRects() {
			return moveRects;
		}

		public void setMoveRects(List<Rect> moveRects) {
			this.moveRects = moveRects;
		}
		
		public boolean isIncludeSprite(Rect rect, Sprite s){		
			// Edges are inclusive, so a block flush with the boundary still counts as inside.
			return s.getX() >= rect.left && s.getX()+s.getImage().getWidth() <= rect.right && s.getY() >= rect.top && s.getY()+s.getImage().getHeight() <= rect.bottom;
		}
		
		public boolean isIncludeRect(Rect rect){	
			return getX() >= rect.left && getX()+getImage().getWidth() <= rect.right && getY() >= rect.top && getY()+getImage().getHeight() <= rect.bottom;
		}
		
		public boolean isSpriteInMoveRect(){
			int s = moveRects.size();
			for (int i = 0; i < s; i++) {
				if (isIncludeSprite(moveRects.get(i), this)) {
					return true;
				}
			}
			return false;
		}
		public boolean isIncludeSprite(Rect rect,float left, float top, float right, float bottom){
			
			return left >= rect.left && right <= rect.right && top >= rect.top && bottom <= rect.bottom;
		}
		/**
		 * Snaps the block's top-left to the first rect holding its centre; if none holds it, the
		 * position stays.
		 */
		public void revisePosition( List<Rect> unitRects){
			Rect rect = null;
			int s = unitRects.size();
			for (int i = 0; i < s; i++) {
				if (isInRect(unitRects.get(i), getCenterX(), getCenterY())) {
					rect = unitRects.get(i);
					break;
				}
			}
			if (rect != null) {
				setX(rect.left);
				setY(rect.top);
			}
			isMoving = false;
		}
		/**
		 * Example with stepSize 100: a drag of 160 gives 1.6, rounded to 2, so moveStep tries up
		 * to two steps right; a drag of -40 gives -0.4, truncated to 0, so the block returns to
		 * its origin.
		 */
		public void revisePosition(int stepSize, float moveX, float moveY){
			float stepX = moveX/stepSize;
			float stepY = moveY/stepSize;
			// round the dragged distance to whole steps
			int tempX = (int) (stepX >= 0 ? (stepX+0.5) : (stepX-0.5));
			int tempY = (int) (stepY >= 0 ? (stepY+0.5) : (stepY-0.5));
			switch (moveDirection) {
			case VERTICAL:
				moveStep(stepSize, tempY >= 0 ? 1 : -1, moveDirection, tempY);
				break;
			case HORIZONTAL:
				moveStep(stepSize, tempX >= 0 ? 1 : -1, moveDirection, tempX);
				break;
			default:
				break;
			}
			isMoving = false;
		}
		
		/**
		 * Tries step whole steps from the origin and, while blocked, retries one step closer to
		 * zero; at zero it returns to the origin. The axis comes from moveDirection, not from
		 * direction.
		 */
		public void moveStep(int stepSize, int step, int direction){

			if (step == 0) {
				setX(downX);
				setY(downY);
				isMoving = false;
			}else{
				switch (moveDirection) {
				case VERTICAL:

					setY(downY+stepSize*step);
					setX(downX);
					if (isCanNotMove()) {
						setY(downY);
						if (step > 0) {
							moveStep(stepSize, step-1, direction);
						} else {
							moveStep(stepSize, step+1, direction);
						}
					}
					break;
				case HORIZONTAL:
	
					setX(downX+stepSize*step);
					setY(downY);
					if (isCanNotMove()) {
						setX(downX);
						if (step > 0) {
							moveStep(stepSize, step-1, direction);
						} else {
							moveStep(stepSize, step+1, direction);
						}
					}
					break;
				default:
					break;
				}
				isMoving = false;
			}

		}
		
		/**
		 * Advances outward one step at a time from the origin until it is blocked or passes max.
		 * The first blocked step puts the block back one step, and past max the last free position
		 * stays. Example: origin 270, step 100, max 2: 370 is free, 470 is blocked, so the block
		 * ends at 370.
		 */
		public void moveStep(int stepSize, int step, int direction,int max){
			if (max == 0 ) {
				
				setX(downX);
				setY(downY);
				isMoving = false;
			}else {
				// Once step passes max, the recursion stops and leaves the block at the max step
				// already placed.
				if (Math.abs(step) <= Math.abs(max)) {

					switch (moveDirection) {
					
					case VERTICAL:
						setY(downY+stepSize*step);
						setX(downX);
						if (isCanNotMove()) {
							if (step > 0) {
								// The step before was already found free, or is the origin, so it
								// is not rechecked.
								setY(downY+(step-1)*stepSize);
							} else {
								setY(downY+(step+1)*stepSize);
							}
						}else {
							if (step > 0) {
								moveStep(stepSize, step+1, direction,max);
							} else {
								moveStep(stepSize, step-1, direction,max);
							}
						}
						break;
					case HORIZONTAL:

						setX(downX+stepSize*step);
						setY(downY);
						if (isCanNotMove()) {
							if (step > 0) {
								setX(downX+(step-1)*stepSize);
							} else {
								setX(downX+(step+1)*stepSize);
							}
						}else {
							if (step > 0) {
								moveStep(stepSize, step+1, direction,max);
							} else {
								moveStep(stepSize, step-1, direction,max);
							}
						}
						break;
					default:
						break;
					}
				}
				isMoving = false;
			}
		}
		
		public float getCenterX(){
			return getX()+getImage().getWidth()/2;
		}
		public float getCenterY(){
			return getY()+getImage().getHeight()/2;
		}
		
		public void move( float moveX, float moveY){
			int _direction = getDirection(moveX, moveY);
			move(moveX, moveY, _direction);
	
		}
		/**
		 * Applies only the component along the chosen axis and undoes it if the block would hit
		 * another block or leave the board.
		 */
		public void move( float moveX, float moveY, int _direction){
			float oldX = getX();
			float oldY = getY();
			switch (_direction) {
			case VERTICAL:
				setY(getY()+moveY);
				setX(oldX);
				if(isCanNotMove()){
					setY(oldY);
				}else{
					isMoving = true;
					moveDirection = _direction;
				}
				break;
			case HORIZONTAL:
				setX(getX()+moveX);
				setY(oldY);
				if(isCanNotMove()){
					setX(oldX);
				}else{
					isMoving = true;
					moveDirection = _direction;
				}
				break;
			default:
				break;
			}
		} 
		
		
		
		public int getDirection(float moveX, float moveY){
			int direction = 0;
			
			// Ties go horizontal, so the axis is chosen again for every move event.
			if (Math.abs(moveX) >= Math.abs(moveY)) {
				direction = HORIZONTAL;
			}else if (Math.abs(moveX) < Math.abs(moveY)) {
				direction = VERTICAL;
			}
			return direction;
		}

		public boolean isCanNotMove(){
			// Any overlap with another block, or not lying fully inside any move rect, forbids the
			// position.
			return isCollisionWith(sprites) || !isSpriteInMoveRect();

		}
	
	}
	private Handler handler = new Handler();  
	private Paint paint = new Paint();
	private float[][] coordinate = {{476,235},{167,131},{373,131},{65,338},{270,235},{373,337},{270,440},{476,440}};

}
