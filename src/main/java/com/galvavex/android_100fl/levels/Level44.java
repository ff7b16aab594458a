/*
 * Runs a door puzzle: four door panels each cycle through three shape images when tapped, and a
 * set combination opens the door. The constructor builds upright, 180-degree-rotated and reflected
 * copies of the three shapes and registers the panels in items. onTouchEvent sends taps to
 * DoorPart.click, drags the plant sideways, and calls victory when the next arrow is released on
 * after the door has opened. openTheDoor swaps the panels for the door bean and starts a handler
 * loop that slides it left. onDraw clips the sliding door to its starting frame.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level44 extends LevelView {
	

	
	private static final String bg = "bg";
	private static final String doorStr = "door";
	private static final String plant_str = "plant";
	private static final String arrow_next ="arrow_next"; 
	private boolean isVictory = false;
	private boolean isMatch = false;
	private boolean movePlant = false;
	float leftTreePosition = 0;
	int moveWidth =0;

	Handler handler = new Handler();
	Runnable runnable = new Runnable(){
		@Override
		public void run() {
			// Stops the loop if the items map has been cleared.
			if (items == null)
				return;
			
			// Keeps stepping while the door's right edge is still at or past the frame's left
			// edge; once it is fully out, isVictory lets the next arrow respond.
			if (door.getX() + door.getImage().getWidth() >= doorRect.left) {
				door.setX(door.getX() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				isVictory = true;
			}
			
			postInvalidate();
		}
	};
	private Paint paint = new Paint();
	/**
	 * Indexed 0 to 2 by DoorPart.imageIndex; part 1 reads Up, part 2 Down, part 3 Left and part 4
	 * Right.
	 */
	private DrawableBean[] partImageUp;
	private DrawableBean[] partImageDown;
	/**
	 * Mirror copies of the Up and Down shapes, made through Utils.getReflectionImage; destroy must
	 * recycle them.
	 */
	private Bitmap[] partImageLeft;
	private Bitmap[] partImageRight;
	
	private DoorPart[] doorParts;
	
	private DrawableBean door;
	private Rect doorRect;
	
	public Level44(Main context) {
		super(context);
		paint.setAntiAlias(true);
		items.put(arrow_next,new DrawableBean(context, 283.0F, 345.0F, R.drawable.level001_button_next_hd,9));
		items.put(bg, new DrawableBean(context, 0.0F, 0.0F, R.drawable.level044_bg_hd,0));
		items.put(plant_str, new DrawableBean(context, 457.0F, 280.0F, R.drawable.level044_obstacle_hd,35));
		partImageUp = new DrawableBean[3];
		partImageUp[0] = new DrawableBean(context, R.drawable.level044_shape_1_hd, 0);
		partImageUp[1] = new DrawableBean(context, R.drawable.level044_shape_2_hd, 0);
		partImageUp[2] = new DrawableBean(context, R.drawable.level044_shape_3_hd, 0);
		partImageDown = new DrawableBean[3];
		partImageDown[0] = new DrawableBean(context, R.drawable.level044_shape_1_hd,180, 0);
		partImageDown[1] = new DrawableBean(context, R.drawable.level044_shape_2_hd,180, 0);
		partImageDown[2] = new DrawableBean(context, R.drawable.level044_shape_3_hd,180, 0);
		partImageLeft = new Bitmap[3];
		partImageLeft[0] = Utils.getReflectionImage(partImageUp[0].getImage());
		partImageLeft[1] = Utils.getReflectionImage(partImageUp[1].getImage());
		partImageLeft[2] = Utils.getReflectionImage(partImageUp[2].getImage());
		partImageRight = new Bitmap[3];
		partImageRight[0] = Utils.getReflectionImage(partImageDown[0].getImage());
		partImageRight[1] = Utils.getReflectionImage(partImageDown[1].getImage());
		partImageRight[2] = Utils.getReflectionImage(partImageDown[2].getImage());
		
		
		// Each panel's starting image matches the imageIndex DoorPart gives it, so the cycle count
		// begins in step with what is shown: part 1 Up[2] is index 2, part 2 Down[0] is 0, part 3
		// Left[2] is 2, part 4 Right[0] is 0.
		doorParts = new DoorPart[4];
		DrawableBean p1 = new DrawableBean(context, 126.0F, 218.0F,10);
		p1.setImage(partImageUp[2].getImage());
		items.put("door1", p1);
		doorParts[0] = new DoorPart(1,p1);
		
		DrawableBean p2 = new DrawableBean(context, 179.0F, 219.0F,10);
		p2.setImage(partImageDown[0].getImage());
		items.put("door2", p2);
		doorParts[1] = new DoorPart(2,p2);
		
		DrawableBean p3 = new DrawableBean(context, 321.0F, 219.0F,10);
		p3.setImage(partImageLeft[2]);
		items.put("door3", p3);
		doorParts[2] = new DoorPart(3,p3);
		
		DrawableBean p4 = new DrawableBean(context, 374.0F, 218.0F,10);
		p4.setImage(partImageRight[0]);
		items.put("door4", p4);
		doorParts[3] = new DoorPart(4,p4);
		
		// Kept out of items until openTheDoor, so it is not drawn while the panels are.
		door = new DrawableBean(context, 122.0F, 218.0F,R.drawable.level044_door,30);
		
		items =  Utils.mapSort(items);
		
		// Captured before the door ever moves, so it stays the fixed frame for both the clip in
		// onDraw and the stop test in the runnable.
		doorRect = new Rect();
		doorRect.left = (int) door.getX();
		doorRect.top = (int) door.getY();
		doorRect.right = doorRect.left + door.getImage().getWidth();
		doorRect.bottom = doorRect.top + door.getImage().getHeight();
		
	}

	float position_x;
	int selectindex;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes the event without acting while the host is locked.
		if (context.isLock)
			return true;
		
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			
			if (Utils.isContainPoint(items.get(plant_str),  event.getX(),  event.getY())){
				movePlant = true;
				position_x = event.getX();
				
			}
			
			// Panels only respond before the combination is hit; the break means only the first
			// panel whose rectangles contain the tap is advanced.
			if (!isVictory && !isMatch) {
				for(DoorPart d : doorParts) {
					if (d.click((int)(event.getX()), (int)(event.getY()))) {
						break;
					}
				}
			}
			
		} else if (event.getAction() == MotionEvent.ACTION_MOVE){
			if (movePlant){
				// Adds the finger's horizontal travel since the last event, so the plant moves
				// only along x.
				items.get(plant_str).setX(items.get(plant_str).getX() + event.getX() - position_x);
				position_x = event.getX();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			movePlant = false;
			if (isVictory){
				if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
					// Nextview.
					context.playSound("victory");
					super.victory();
				}
			}
		}
		
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					// The door is drawn into an offscreen layer bounded by doorRect: a rectangle
					// up to the door's current right edge is painted, then SRC_IN keeps only door
					// pixels over it, so the part slid past the frame's left edge (offset by 2)
					// vanishes.
					if (entry.getKey().equalsIgnoreCase(doorStr)&& doorRect != null) {
						paint.setFilterBitmap(false);
						int sc1 = canvas.saveLayer(doorRect.left + 2,
								doorRect.top, doorRect.right, doorRect.bottom,
								null, Canvas.MATRIX_SAVE_FLAG
										| Canvas.CLIP_SAVE_FLAG
										| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
										| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
										| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						canvas.drawRect(doorRect.left, doorRect.top, val
								.getX()
								+ val.getImage().getWidth(), doorRect.bottom,
								paint);
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
								paint);
						// Resets the transfer mode so later bitmaps in this loop draw normally.
						paint.setXfermode(null);
						canvas.restoreToCount(sc1);
					}
					else canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
				}
			}
		}
	}

	@Override
	public void openTheDoor(){
		this.setOpen(true);
		isMatch = true;
		// The door is inserted and items re-sorted through Utils.mapSort before the four panel
		// beans are removed.
		items.put(doorStr, door);
		items = Utils.mapSort(items);
		items.remove("door1");
		items.remove("door2");
		items.remove("door3");
		items.remove("door4");
		
		// Starts the slide after 50 ms; the runnable then reposts itself every
		// Global.THREADSLEEPTIME.
		handler.postDelayed(runnable, 50);
	}
	
	
	@Override
	public void start() {
		// Paired with the removeProperty call in destroy under the same name.
		addProperty("level013_toolbar_hammer_hd");
	}

	@Override
	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");
		
		// Recycles the shape sources; panel beans were given these same bitmaps through getImage,
		// not new copies.
		for(DrawableBean i : partImageUp) {
			i.recycle();
		}
		partImageUp = null;
		
		for(DrawableBean i : partImageDown) {
			i.recycle();
		}
		partImageDown = null;
		
		// Reflected bitmaps are checked for null and prior recycling before recycling.
		for (Bitmap i : partImageLeft) {
			if (i != null && !i.isRecycled())
				i.recycle();
		}
		partImageLeft = null;
		
		for (Bitmap i : partImageRight) {
			if (i != null && !i.isRecycled())
				i.recycle();
		}
		partImageRight = null;
	}

	/**
	 * One door panel with two stacked hit rectangles, each clickHeight tall, and its current shape
	 * index.
	 */
	private class DoorPart{
		private int part;
		DrawableBean image;
		private Rect clickRect_small;
		private Rect clickRect_big;
		/**
		 * Base sizes scaled by Global.zoomRate; at 1.5 the small width is 43, the height 198 and
		 * the big width 81 after truncation.
		 */
		private int clickSmallWidth = (int) (29*Global.zoomRate);
		private int clickHeight = (int) (132 * Global.zoomRate);
		private int clickBigWidth = (int) (54 * Global.zoomRate);
		
		int imageIndex;
		
		public DoorPart(int part, DrawableBean image) {
			this.part = part;
			this.image = image;
			// Part 1 puts the narrow rectangle on top at the image's left edge and the wide one
			// below it.
			if (part == 1) {
				clickRect_small = new Rect();
				clickRect_small.left = (int)(image.getX());
				clickRect_small.top = (int)(image.getY());
				clickRect_small.right = clickRect_small.left + this.clickSmallWidth;
				clickRect_small.bottom = clickRect_small.top + this.clickHeight;
				
				clickRect_big = new Rect();
				clickRect_big.left = (int) (image.getX());
				clickRect_big.top = clickRect_small.bottom;
				clickRect_big.right = clickRect_big.left + this.clickBigWidth;
				clickRect_big.bottom = clickRect_big.top + this.clickHeight;
				
				imageIndex = 2;
			} else if (part == 2) {
				clickRect_big = new Rect();
				clickRect_big.left = (int) (image.getX() + image.getImage().getWidth() - this.clickBigWidth);
				clickRect_big.top = (int)(image.getY());
				clickRect_big.right = clickRect_big.left + this.clickBigWidth;
				clickRect_big.bottom = clickRect_big.top + this.clickHeight;
				
				clickRect_small = new Rect();
				clickRect_small.left = (int) (image.getX() + image.getImage().getWidth() - this.clickSmallWidth);
				clickRect_small.top = clickRect_big.bottom;
				clickRect_small.right = clickRect_small.left + this.clickSmallWidth;
				clickRect_small.bottom = clickRect_small.top + this.clickHeight;
				
				imageIndex = 0;
			} else if (part == 3) {
				clickRect_big = new Rect();
				clickRect_big.left = (int) (image.getX());
				clickRect_big.top = (int)(image.getY());
				clickRect_big.right = clickRect_big.left + this.clickBigWidth ;
				clickRect_big.bottom = clickRect_big.top + this.clickHeight;
				
				clickRect_small = new Rect();
				clickRect_small.left = (int) (image.getX());
				clickRect_small.top = clickRect_big.bottom;
				clickRect_small.right = clickRect_small.left + this.clickSmallWidth;
				clickRect_small.bottom = clickRect_small.top + this.clickHeight;
				
				imageIndex = 2;
			} else if (part == 4) {
				clickRect_small = new Rect();
				clickRect_small.left = (int) (image.getX() + image.getImage().getWidth() - this.clickSmallWidth);
				clickRect_small.top = (int)(image.getY());
				clickRect_small.right = clickRect_small.left + this.clickSmallWidth;
				clickRect_small.bottom = clickRect_small.top + this.clickHeight;
				
				clickRect_big = new Rect();
				clickRect_big.left = (int) (image.getX() + image.getImage().getWidth() - this.clickBigWidth);
				clickRect_big.top = clickRect_small.bottom;
				clickRect_big.right = clickRect_big.left + this.clickBigWidth;
				clickRect_big.bottom = clickRect_big.top + this.clickHeight;
				
				imageIndex = 0;
			}
		}
		
		public boolean click(int x,int y){
			// A tap in either rectangle advances the index by one and wraps 2 back to 0, then
			// shows the matching shape from this part's array.
			if (clickRect_small.contains(x,y)  || clickRect_big.contains(x, y)) {
				imageIndex = imageIndex + 1;
				if (imageIndex > 2)
					imageIndex = 0;
				if (part == 1) {
					image.setImage(partImageUp[imageIndex].getImage());
				} else if (part == 2) {
					image.setImage(partImageDown[imageIndex].getImage());
				} else if (part == 3) {
					image.setImage(partImageLeft[imageIndex]);
				} else if (part == 4) {
					image.setImage(partImageRight[imageIndex]);
				}
				
				// The winning indexes are 1, 2, 0, 2. From the start values, part 1 needs two taps
				// (2, 0, 1), part 2 two (0, 1, 2), part 3 one (2, 0) and part 4 two (0, 1, 2).
				if (doorParts[0].imageIndex == 1
						&& doorParts[1].imageIndex == 2
						&& doorParts[2].imageIndex == 0
						&& doorParts[3].imageIndex == 2) {
					openTheDoor();
				}
				// Returning true stops onTouchEvent from testing the remaining panels for the same
				// tap.
				return true;
				
			}
			return false;
		}
	}
	
}
