/*
 * Runs a gear puzzle level: the player drags four loose gears between seven pole points, and a
 * door sequence plays once each gear sits on the point carrying its own tag. Touch events pick a
 * movable gear, centre it on the finger, then on release snap it to a free overlapping point or
 * back to the point it came from. Each gear and each point hold a two-way link, and a point with a
 * null link is free. A solved board starts a chain of handler callbacks: the gears spin and the
 * wood rises, then the hearts slide together, then the door slides away. Only after that chain has
 * finished does a tap on the next arrow report victory.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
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

public class LevelValentine13 extends LevelView {
	private final static String PATH = "valentine/level_s013/";
	
	private final static String str_wood = "wood";
	private final static String str_door = "door";
	private final static String str_hearLeft = "heartLeft";
	private final static String str_hearRight = "heartRight";
	
	private final static String arrow_next = "arrow_next";
	
	/**
	 * The gear being dragged between ACTION_DOWN and ACTION_UP, or null when no drag is in
	 * progress.
	 */
	private Sprite currentSprite;
	float x;
	float y;
	
	Handler handler = new Handler();
	PaintFlagsDrawFilter mSetfil = new PaintFlagsDrawFilter(0,		Paint.FILTER_BITMAP_FLAG);
	/**
	 * First stage of the door sequence. Each tick turns every gear one degree and raises the wood
	 * by half a door step, until the wood has risen the full door height. It then hands over to
	 * runnableKiss. The counter lives in the anonymous object, so the stage runs once per level
	 * instance.
	 */
	Runnable runnableRoate = new Runnable() {
		int moveHeight;
		@Override
		public void run() {
			if (!context.isLock && moveHeight < doorRect.bottom - doorRect.top) {
				for (Sprite s : gears) {
					// The pivot is cached. After postRotate the matrix translation changes, so a
					// centre recomputed from MTRANS would drift and the gear would wobble instead
					// of spinning in place.
					float[] conterPoint = s
							.getCenterPointAsExist();
					if (s.getTag() == 1 || s.getTag() == 4 || s.getTag() == 5) {
						s.getMatrix().postRotate(-1,
								conterPoint[0], conterPoint[1]);
					} else {
						s.getMatrix().postRotate(1,
								conterPoint[0], conterPoint[1]);
					}

				}
				items.get(str_wood).setY(
						items.get(str_wood).getY()
								- Global.DOORMOVESTEP / 2);
				moveHeight += Global.DOORMOVESTEP / 2;
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				// This branch is also taken while the context is locked, so the chain moves on to
				// the next stage instead of stopping.
				handler.postDelayed(runnableKiss, 200);
			}
			postInvalidate();
		}

	};
	
	
	/**
	 * Second stage: both hearts move 1 px toward each other every 100 ms until each has moved 9 *
	 * zoomRate pixels. For example, with zoomRate 1.5 the test moveWidth < 13.5 passes 14 times,
	 * closing the gap by 28 px.
	 */
	Runnable runnableKiss = new Runnable() {
		int moveWidth;
		@Override
		public void run() {
			if (!context.isLock && moveWidth < 9 *Global.zoomRate) {
				items.get(str_hearLeft).setX(items.get(str_hearLeft).getX() + 1);
				items.get(str_hearRight).setX(items.get(str_hearRight).getX() - 1);
				moveWidth += 1;
				handler.postDelayed(this, 100);
			} else {
				handler.postDelayed(runnableOpenDoor, 200);
			}
			postInvalidate();
		}

	};
	/**
	 * Final stage: the door and both hearts slide left together by DOORMOVESTEP per tick until
	 * they have moved the clip width. Because they are drawn clipped to doorRect, they vanish
	 * behind its left edge. Setting isOpen then makes the next arrow respond. Unlike the other
	 * stages, this one stops reposting while the context is locked.
	 */
	Runnable runnableOpenDoor = new Runnable() {
		int moveWidth;

		public void run() {
			if (!context.isLock && items != null) {
				if (moveWidth < doorRect.right - doorRect.left) {
					items.get(str_door).setX(
							items.get(str_door).getX() - Global.DOORMOVESTEP);
					items.get(str_hearLeft).setX(
							items.get(str_hearLeft).getX() - Global.DOORMOVESTEP);
					items.get(str_hearRight).setX(
							items.get(str_hearRight).getX() - Global.DOORMOVESTEP);
					moveWidth += Global.DOORMOVESTEP;
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isOpen = true;
				}
				postInvalidate();
			}
		}

	};
	
	
	
	/**
	 * isVictory is set once the puzzle is solved and switches touch handling from dragging gears
	 * to waiting for the arrow tap; isOpen is set only when the door has fully slid away.
	 */
	private boolean isVictory = false;
	private boolean isOpen = false;
	
	private List<Sprite> gears = new ArrayList<Sprite>();
	/**
	 * The highest draw order handed out so far; a touched gear receives the next value.
	 */
	private int maxOrder;
	private Rect doorRect;
	private Rect gearRect;
	
	private List<Sprite> points;
	
	public LevelValentine13(Main context) {
		super(context);
		items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 10));
		items.put("bg", new DrawableBean(context, 0, 0, PATH+"level_s013_bg.jpg", 0));
		items.put(str_door, new DrawableBean(context, 121, 218, PATH + "level_s013_door.png", 20));
		items.put(str_wood, new DrawableBean(context, 306, 220, PATH + "level_s013_wood.png", 30));
		items.put(str_hearLeft, new DrawableBean(context, 267, 466, PATH + "level_s013_heart_l.png", 30));
		items.put(str_hearRight, new DrawableBean(context, 332, 461, PATH + "level_s013_heart_r.png", 30));
		
		// Starts above every order used in this constructor (the highest is 30), so the first gear
		// touched gets 32.
		maxOrder = 31;
		
		points = new ArrayList<Sprite>();
		
		// Only point1 loads the pole bitmap; the other points reuse that same image through
		// setImage.
		Sprite point1 = new Sprite(context, 158, 155, PATH + "level_s013_pole.png", 20, true);
		point1.setTag(1);
		items.put("point1", point1);
		points.add(point1);
		
		Sprite point2 = new Sprite(context, 252, 138, 20);
		point2.setImage(point1.getImage());
		point2.setTag(2);
		items.put("point2", point2);
		points.add(point2);
		
		Sprite point3 = new Sprite(context, 399, 137, 20);
		point3.setImage(point1.getImage());
		items.put("point3", point3);
		point3.setTag(3);
		points.add(point3);
		
		Sprite point4 = new Sprite(context, 511, 159, 20);
		point4.setImage(point1.getImage());
		point4.setTag(4);
		items.put("point4", point4);
		points.add(point4);
		
		Sprite point5 = new Sprite(context, 10, 198, 20);
		point5.setImage(point1.getImage());
		point5.setTag(5);
		items.put("point5", point5);
		points.add(point5);
		
		Sprite point6 = new Sprite(context, 53, 299, 20);
		point6.setImage(point1.getImage());
		point6.setTag(6);
		items.put("point6", point6);
		points.add(point6);
		
		Sprite point7 = new Sprite(context, 580, 293, 20);
		point7.setImage(point1.getImage());
		point7.setTag(7);
		items.put("point7", point7);
		points.add(point7);
		
		
		// Every movable gear starts linked both ways to a point whose tag differs from its own.
		// For example, gear1 (tag 1) sits on point7 and must end on point1. Points 2, 3 and 5
		// start free.
		Sprite gear1 = new Sprite(context, 525, 240, PATH + "level_s013_gear1.png", 30, false);
		gear1.setLink(point7);
		gear1.setTag(1);
		point7.setLink(gear1);
		gears.add(gear1);
		items.put("gear1", gear1);

		Sprite gear2 = new Sprite(context, 478, 134, PATH + "level_s013_gear2.png", 30, false);
		gear2.setLink(point4);
		gear2.setTag(2);
		point4.setLink(gear2);
		gears.add(gear2);
		items.put("gear2", gear2);
		
		Sprite gear3 = new Sprite(context, 119, 136, PATH + "level_s013_gear3.png", 30, false);
		gear3.setLink(point1);
		gear3.setTag(3);
		point1.setLink(gear3);
		gears.add(gear3);
		items.put("gear3", gear3);
		
		Sprite gear4 = new Sprite(context, 0, 237, PATH + "level_s013_gear4.png", 30, false);
		gear4.setLink(point6);
		gear4.setTag(4);
		point6.setLink(gear4);
		gears.add(gear4);
		items.put("gear4", gear4);
		
		// gear5 and gear6 are fixed: they have no point link, cannot be picked up and are skipped
		// by the win check, but they still spin during the door sequence.
		Sprite gear5 = new Sprite(context, 68, 72, PATH + "level_s013_gear5.png", 30, false);
		gear5.setFixed(true);
		gear5.setTag(5);
		gears.add(gear5);
		items.put("gear5", gear5);
		
		Sprite gear6 = new Sprite(context, 283, 72, PATH + "level_s013_gear3.png", 30, false);
		gear6.setFixed(true);
		gear6.setTag(6);
		gears.add(gear6);
		items.put("gear6", gear6);
		
		items = Utils.mapSort(items);
		
		doorRect = new Rect();
		// The clip area covers the door's bitmap bounds with 3 px trimmed from the left side;
		// right works out to door x plus bitmap width.
		doorRect.left =  (int) items.get(str_door).getX() + 3;
		doorRect.top =  (int) items.get(str_door).getY();
		doorRect.right =  doorRect.left + items.get(str_door).getImage().getWidth() - 3;
		doorRect.bottom = (int) (items.get(str_door).getY() + items.get(str_door).getImage().getHeight());

		gearRect = new Rect();
		gearRect.left = 0;
		// Gears are clipped to a full-width band from 75 to 800 units, scaled by zoomRate.
		gearRect.top = (int) (75 * Global.zoomRate);
		gearRect.right = context.screenWidth;
		gearRect.bottom = (int) (800 * Global.zoomRate);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			canvas.setDrawFilter(mSetfil);
			Iterator<Map.Entry<String, DrawableBean>> iter = items
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();

				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					// The door, the wood and the hearts are clipped to the door area, so the parts
					// that move out of it during the sequence disappear.
					if (key.equals(str_door) || str_hearLeft.equals(key) || str_hearRight.equals(key) || str_wood.equals(key)) {
						canvas.save();
						canvas.clipRect(doorRect);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						canvas.restore();
					}else if (key.indexOf("gear") > -1){
						Sprite s = (Sprite) val;
						canvas.save();
						canvas.clipRect(gearRect);
						canvas.drawBitmap(s.getImage(), s.getMatrix(), paint);
						canvas.restore();
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
				}

			}
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (items != null && !context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				if (!isVictory) {
					currentSprite = getTouchSprite(event);
					if (currentSprite != null) {
						// Lifts the touched gear above everything else and re-sorts the map, so it
						// is drawn last while being dragged.
						maxOrder++;
						currentSprite.setOrder(maxOrder);
						items = Utils.mapSort(items);
					}
				}else{
					if(isOpen && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
						isOpen = true;
						context.playSound("victory");
						super.victory();
					}
					
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (currentSprite != null) {
					// Places the gear so that its scaled centre sits under the finger.
					currentSprite.setPosition(new float[]{event.getX(), event.getY()});
				}
				break;
				
			case MotionEvent.ACTION_UP:
				
				if (currentSprite != null) {
					
					// A drop only counts on a free point; the gear's own point still links to it,
					// so dropping back onto that point falls into the snap-back branch.
					Sprite point = isOverlap(currentSprite);
					
					if (point != null) {
						// Frees the point the gear came from. This is always non-null, because
						// every movable gear is linked to a point from construction onward.
						currentSprite.getLink().setLink(null);
						
						currentSprite.recordPosition();
						Log.i("", "currentSprite x:" + currentSprite.lastPositionX + "  y:" + currentSprite.lastPositionY);
						currentSprite.setPosition(point.getCenterPoint());
						currentSprite.setLink(point);
						point.setLink(currentSprite);
						
						if (checkGearPosition()) {
							openTheDoor();
						}
					}else{
						Log.i("", "reset x:" + currentSprite.lastPositionX + "  y:" + currentSprite.lastPositionY);
						// Snaps the gear back to the centre of the point it is still linked to.
						currentSprite.setPosition(currentSprite.getLink().getCenterPoint());
					}
					
					currentSprite = null;
				}
				break;
			default:
				break;
			}
			
			postInvalidate();
		}
		// Returning true for every event, including ACTION_DOWN, keeps the following MOVE and UP
		// events of the gesture coming to this view.
		return true;
	}

	private boolean checkGearPosition() {
		boolean isSuccess = true;
		for(Sprite s : gears){
			// Solved only when every movable gear's point carries the same tag. Fixed gears are
			// skipped because they have no link to compare.
			if(!s.isFixed && s.getTag() != s.getLink().getTag()){
				isSuccess = false;
				break;
			}
		}
		return isSuccess;
	}

	private Sprite getTouchSprite(MotionEvent event) {
		
		for(Sprite sprite : gears){
			// Hit-testing uses the gear's full scaled bounds from its matrix; where bounds
			// overlap, the first gear in list order wins.
			if (!sprite.isFixed && sprite.getRect().contains((int)event.getX(), (int)event.getY())) {
				return sprite;
			}
		}
		return null;
	}
	
	private Sprite isOverlap(Sprite sprite){
		for(Sprite s : points){
			// Points that hold a gear are skipped; the test uses the gear's central rectangle, so
			// a drop needs the middle of the gear near the point.
			if (s.getLink() == null && Utils.isOverlap(s, sprite.getCenterRect())) {
				return s;
			}
		}
		return null;
	}
	

	@Override
	public void destroy() {
		
	}

	@Override
	public void start() {
		
	}
	
	@Override
	public void openTheDoor() {
		// Marks the level open, blocks further dragging and starts the spin stage after 100 ms.
		setOpen(true);
		isVictory = true;
		handler.postDelayed(runnableRoate, 100);
	}
	
	/**
	 * A drawable whose position lives in its matrix. It serves both as a movable or fixed gear and
	 * as a pole point, and the two are paired through link.
	 */
	private class Sprite extends DrawableBean {
		/**
		 * This object is reused and overwritten on each getCenterRect call, so callers must not
		 * keep it.
		 */
		private Rect centerRect = new Rect(); 
		
		private boolean isFixed = false;
		
		private float lastPositionX;
		private float lastPositionY;
		
		private float[] centerPosition;
		
		/**
		 * For a gear, the point it sits on; for a point, the gear on it, or null when free.
		 */
		private Sprite link;
		public Sprite(Context context, float x, float y, String filePath,
				int order, boolean isScale) {
			super(context, x, y, filePath, order, isScale);
			lastPositionX =  getX();
			lastPositionY = getY();
		}

		public Sprite(Context context, float x, float y, int order) {
			super(context, x, y, order);
			lastPositionX =  getX();
			lastPositionY = getY();
		}

		/**
		 * Returns the middle half of the scaled bitmap in each direction, using MSCALE_X (v[0]) as
		 * a uniform scale. For example, a 100x80 image at scale 1.5 translated to (10,20) gives
		 * left 47, top 50, right 122 and bottom 110.
		 */
		public Rect getCenterRect() {
			if(getImage() != null){
				float[] v = new float[9];
				getMatrix().getValues(v);
				centerRect.left = (int) (v[Matrix.MTRANS_X] 
						+ getImage().getWidth() * v[0] / 4);
				centerRect.top = (int) (v[Matrix.MTRANS_Y] 
						+ getImage().getHeight() * v[0] / 4);
				centerRect.right = (int) (centerRect.left + getImage().getWidth() * v[0] / 2);
				centerRect.bottom = (int) (centerRect.top + getImage()
						.getHeight() * v[0] / 2);
			}
			return centerRect;
		}

		public boolean isFixed() {
			return isFixed;
		}

		public void setFixed(boolean isFixed) {
			this.isFixed = isFixed;
		}

		public Sprite getLink() {
			return link;
		}

		public void setLink(Sprite link) {
			this.link = link;
		}

		public Rect getRect() {
			float[] v = new float[9];
			getMatrix().getValues(v);
			Rect rect = new Rect();
			if(getImage() != null){
				rect.left = (int) (v[Matrix.MTRANS_X]);
				rect.top = (int) (v[Matrix.MTRANS_Y]);
				rect.right = (int) (rect.left + getImage().getWidth() * v[0]);
				rect.bottom = (int) (rect.top + getImage().getHeight() * v[0]);
			}
			return rect;
		}
		
		/**
		 * Also stores the result, so later getCenterPointAsExist calls reuse this point.
		 */
		public float[] getCenterPoint() {
			float[] point = new float[2];
			float[] v = new float[9];
			getMatrix().getValues(v);
			point[0] = v[Matrix.MTRANS_X] + getImage().getWidth() * v[0] / 2;
			point[1] = v[Matrix.MTRANS_Y] + getImage().getHeight() * v[0] / 2;
			centerPosition = point;
			return point;
		}
		
		/**
		 * For gears, the first call comes from the spin stage, before any rotation, so every later
		 * rotation pivots about that unrotated centre.
		 */
		public float[] getCenterPointAsExist() {
			if (centerPosition == null || centerPosition.length == 0) {
				centerPosition = getCenterPoint();
			}
			return centerPosition;
		}

		public void recordPosition(){
			float[] v = new float[9];
			getMatrix().getValues(v);
			lastPositionX = v[Matrix.MTRANS_X];
			lastPositionY = v[Matrix.MTRANS_Y];
		}
		
		public void resetPosition(){
			float[] v = new float[9];
			getMatrix().getValues(v);
			getMatrix().preScale(v[0], v[0]);
			
			getMatrix().setTranslate(lastPositionX, lastPositionY);
		}
		
		/**
		 * Reads the scale first because setTranslate clears it; preScale then puts the scale back
		 * ahead of the translation, so the offset itself is not scaled. For example, a 100x50
		 * image at scale 2 centred on (300,200) is translated to (200,150).
		 */
		public void setPosition(float[] position) {
			float[] v = new float[9];
			getMatrix().getValues(v);
			getMatrix().setTranslate(position[0] -  getImage().getWidth() * v[0] / 2,
					position[1] -  getImage().getHeight() * v[0] / 2);
			getMatrix().preScale(v[0], v[0]);
			
		}
		
	}
}
