/*
 * Runs a Christmas puzzle level in which four buttons each turn the plates sitting diagonally
 * around them a quarter turn clockwise. A tap on a button marks its nearby plates with their
 * corner, and the moveThread runnable, posted through the handler, steps them until the move ends.
 * When the sixth move finishes, isVictory() either fades the plates out, resets them and fades
 * them back in, or starts the door sliding open. Once the door is gone, tapping the next button
 * calls victory(). A background thread advances falling snow flakes taken from a pool while onDraw
 * draws them, both holding the snows lock.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.Pool;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.SnowSprite;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LevelChristmas8 extends LevelView {
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX=".jpg";
	private String assertDec = "xmas/level_s008/";
	
	/**
	 * The snow image path gets a logic number from 1 to 5 and the suffix appended.
	 */
	private String Path_Snow=assertDec+"snow/snow";

	private static final String screenBackground = "screenBackground";
	private static final String next = "next";
	private static final String str_door = "str_door";
	private static final String str_door_front = "door_front";
	private static final String btn = "btn";
	private static final String plate = "plate";
	private static final String gift = "gift";
	private SpriteBtn currentSprite = null;
	private boolean isVictory = false;
	private boolean isMoving = false;
	private int tapcount = 0;
	private Rect doorRect = null;

	private static final int VICTORY = 1;
	/**
	 * Corner codes for where a plate lies relative to a button; 0 means the plate is not next to
	 * that button.
	 */
	private static final int TOP_LEFT = 1;
	private static final int TOP_RIGHT = 2;
	private static final int BOTTOM_LEFT = 3;
	private static final int BOTTOM_RIGHT = 4;
	private List<DrawableBean> btns = new ArrayList<DrawableBean>();
	private List<SpritePlate> plates = new ArrayList<SpritePlate>();
	private float radius = 0f;
	private float zoom = Global.zoomRate * .75f;
	/**
	 * Remaining x and y distance of the current move, counted down by speed each tick and restored
	 * after the move ends.
	 */
	private float moveX = 118 * zoom;
	private float moveY = 107 * zoom;
	private float speed = 10 * zoom;
	/**
	 * Unscaled positions: the buttons form a 2x2 grid roughly midway between the 3x3 grid of plate
	 * slots, and six of those slots start filled. reset_down restores plates from these values
	 * times zoom.
	 */
	private float[][] coordinateBtns = { { 207, 290 }, { 327, 290 },
			{ 207, 402 }, { 327, 402 } };

	private float[][] coordinatePlates = { { 148, 241 }, { 148, 348 },
			{ 267, 348 }, { 148, 455 }, { 267, 455 }, { 385, 455 } };

	private static final String soundName = "e_button_change";
	/**
	 * A Handler built with no looper binds to the thread that creates the level, so every posted
	 * runnable and the VICTORY message run there. isVictory() itself queues the reset when the
	 * puzzle is not solved.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case VICTORY:
				if (LevelChristmas8.this.isVictory()) {
					LevelChristmas8.this.openTheDoor();
				}
				break;
			}
		};
	};
	private Random random=new Random();
	
	private List<SnowSprite> snows=new ArrayList<SnowSprite>();
	private Pool<SnowSprite> snowPool;
	private boolean isSnowing=true;
	/**
	 * Cycles from 0 to 20 in SnowThread and decides when a new flake is fetched.
	 */
	private int count=20;
	/** **************************************constructor******************************************************* */
	public LevelChristmas8(Main context) {
		// Registers the fixed images, then the plates and buttons under keys "plate0".. and
		// "btn0".., before measuring the door and the touch radius.
		super(context);
		
		// the first layer of drawable
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec
				+ "level_s008_bg" + JPG_SUFFIX, 0));
		items.put(next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 10));
		
		items.put(str_door, new DrawableBean(context, 116, 216, assertDec
				+ "level_s008_door" + PNG_SUFFIX, 10));

		items.put(str_door_front, new DrawableBean(context, 95, 203, assertDec
				+ "level_s008_door_front" + PNG_SUFFIX, 70));

		items.put(gift, new DrawableBean(context, 40, 468, assertDec
				+ "level_s008_gift" + PNG_SUFFIX, 80));
		
		initBtns();
		initPlates();
		
		for (int i = 0, s = plates.size(); i < s; i++) {
			items.put(plate + i, plates.get(i));
		}
		for (int i = 0, s = btns.size(); i < s; i++) {
			items.put(btn + i, btns.get(i));
		}
		
		// The door's starting area. The door, plates and buttons are clipped to it while drawn,
		// and opendoor stops once the door has slid fully left of it.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = doorRect.left
				+ items.get(str_door).getImage().getWidth();
		doorRect.bottom = (int) (items.get(str_door).getY() + items.get(
				str_door).getImage().getHeight());

		// The distance from button 0 to plate 0 (its top-left neighbour) plus a margin of 10 *
		// zoomRate, so each diagonal neighbour of a button tests as nearby.
		radius = getRadius((SpriteBtn) btns.get(0), plates.get(0)) + 10
				* Global.zoomRate;

		// Sorted only after every entry is added; onDraw iterates the resulting map in its order.
		items = Utils.mapSort(items);
		// New flakes start at a random x in [0, 640) and above the top edge at -56 * zoom; logic 1
		// to 5 picks both the image and the value handed to the sprite.
		snowPool=new Pool<SnowSprite>(new Pool.PoolObjectFactory<SnowSprite>() {
			public SnowSprite createObject() {
				float x=random.nextFloat()*640;
				int logic=random.nextInt(5)+1;
				SnowSprite snow=new SnowSprite(context, x, -56*zoom, Path_Snow+logic+PNG_SUFFIX, logic);
				return snow;
			}
		}, 100);
		
		// Keeps looping until destroy() clears isSnowing.
		Thread snowThread=new Thread(new SnowThread());
		snowThread.start();
	}

	@Override
	public void start() {
		// Registers two properties with the base level and loads the sound played on each button
		// tap.
		super.addProperty("level_s018_chess");
		super.addProperty("level013_toolbar_hammer_hd");
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
		removeProperty("level_s018_chess");
		removeProperty("level013_toolbar_hammer_hd");
		// Drops any pending move, reset or door step so none runs after teardown. Clearing
		// isSnowing ends the snow loop after its current pass.
		handler.removeCallbacksAndMessages(null);
		paint=null;
		context.removeSound(soundName);
		isSnowing=false;
	}

	public void initBtns() {
		for (int i = 0, s = coordinateBtns.length; i < s; i++) {
			SpriteBtn sprite = new SpriteBtn(context, coordinateBtns[i][0],
					coordinateBtns[i][1], assertDec + "level_s008_btn"
							+ PNG_SUFFIX, i + 50);
			btns.add(sprite);
		}
	}

	public void initPlates() {
		for (int i = 0, s = coordinatePlates.length; i < s; i++) {
			SpritePlate sprite = new SpritePlate(context,
					coordinatePlates[i][0], coordinatePlates[i][1], assertDec
							+ "level_s008_plate" + PNG_SUFFIX, i + 30, i);
			plates.add(sprite);
		}
	}
	Runnable moveThread = new Runnable() {

		@Override
		public void run() {
			context.isLock = true;
			isMoving = true;
			// Decremented before the test, so the last tick is the one that would overshoot.
			moveX = moveX - speed;
			moveY = moveY - speed;
			if (moveX > 0 && moveY > 0) {
				for (int i = 0, s = plates.size(); i < s; i++) {
					SpritePlate ssp = plates.get(i);
					if (ssp.isMoving()) {
						ssp.move(speed, speed);
					}
				}
				handler.postDelayed(moveThread, Global.THREADSLEEPTIME);
			} else {

				// The final tick moves each plate by its leftover plus speed, so the total is
				// exact. Example with speed 10z: after ten ticks moveY is 7z and the plates have
				// moved 100z. Tick 11 gives moveX 8z and moveY -3z, so x plates move 18z (118z
				// total) and y plates move 7z (107z total).
				for (int i = 0, s = plates.size(); i < s; i++) {
					SpritePlate ssp = plates.get(i);
					if (ssp.isMoving()) {
						ssp.move(moveX + speed, moveY + speed);
						ssp.setMoving(false);
						// Clears the corner so move() does nothing for this plate until it is
						// marked again.
						ssp.setLocation(0);
					}
				}
				moveX = 118 * zoom;
				moveY = 107 * zoom;
				isMoving = false;
				context.isLock = false;
			}

			postInvalidate();
			// Checked only after the sixth completed move; isVictory() either wins or sets
			// tapcount back to 0.
			if (!isMoving && tapcount == 6) {
				handler.sendMessage(Message.obtain(handler, VICTORY));
			}

		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are ignored while a move, reset or door animation holds the lock.
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// Takes the first button whose bounds contain the touch, or null.
				currentSprite = (SpriteBtn) isContain(btns, event.getX(),
						event.getY());
				if (currentSprite != null) {
					for (int i = 0, s = plates.size(); i < s; i++) {
						int direction = currentSprite
								.inWhichDirection(plates.get(i));
						// Plates not diagonally next to the button get 0 and stay still.
						if (direction != 0) {
							plates.get(i).setMoving(true);
							plates.get(i).setLocation(direction);
						}
					}
					handler.post(moveThread);
					tapcount++;
					context.playSound(soundName);
				}

				break;

			case MotionEvent.ACTION_UP:
				// The next button answers only after opendoor has set the isVictory field.
				if (isVictory) {
					if (Utils.isContainPoint(items.get(next), event.getX(),
							event.getY())) {
						context.playSound("victory");
						super.victory();
						
					}
				}
				break;
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(items!=null){

		for (Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator(); iter.hasNext();) {
			Map.Entry<String, DrawableBean> entry = iter
					.next();

			DrawableBean val = (DrawableBean) entry.getValue();
			if (val != null) {
				if (val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						// Background, door front, next and gift are drawn unclipped. The door,
						// plates and buttons are clipped to the doorway and are not drawn at all
						// after victory.
						if (!key.equalsIgnoreCase(screenBackground)
								&& !key.equalsIgnoreCase(str_door_front)
								&& !key.equalsIgnoreCase(next)
								&&!key.equalsIgnoreCase(gift)) {
							if(key.contains(plate)){

								// Plates use the shared paint so the alpha fade of reset_down and
								// reset_up applies to them only.
								if (!isVictory) {
									
									canvas.save();
									canvas.clipRect(doorRect);
									
									canvas.drawBitmap(val.getImage(), val.getX(), val
											.getY(), paint);
									canvas.restore();
								} 
								
							}else{
								if(!isVictory){
									canvas.save();
									canvas.clipRect(doorRect);
									
									canvas.drawBitmap(val.getImage(), val.getX(),
											val.getY(), null);
									canvas.restore();
								}
							}
						}else {
							canvas.drawBitmap(val.getImage(), val.getX(), val
									.getY(), null);
						}
					}

					

				}
			}

		}
		
		//--snow logic---
		synchronized(snows){
		// An off-screen flake is moved back to a fresh random start and returned to the pool, but
		// it stays in snows and keeps falling. SnowThread's contains check keeps a re-issued flake
		// from being listed twice.
		for(int i=0,s=snows.size();i<s;i++){
			SnowSprite each=snows.get(i);
			if(isVisible(each)){
				each.draw(canvas, null);
			}else{
				float x=random.nextFloat()*640;
				int logic=random.nextInt(5)+1;
				each.setX(x);
				each.setY(-56*zoom);
				each.setWhichLogic(logic);
				snowPool.free(each);
			}
			}
			
		}
		}
	}

	private Paint paint = new Paint();

	Runnable opendoor = new Runnable() {

		@Override
		public void run() {
			if(items!=null){

			float x = items.get(str_door).getX();
			// Continues while the door's right edge is still at or past the doorway's left edge,
			// so it stops once the door is fully clipped away.
			if ((x + items.get(str_door).getImage().getWidth()) >= doorRect.left) {
				context.isLock = true;
				
				// Buttons move through setMoveDistance like the door, while plates shift their x
				// directly; all move by DOORMOVESTEP per tick.
				items.get(str_door).setMoveDistance(-Global.DOORMOVESTEP, 0);
				for (int i = 0, s = btns.size(); i < s; i++) {
					DrawableBean each = btns.get(i);
					each.setMoveDistance(-Global.DOORMOVESTEP, 0);
				}
				for (int i = 0, s = plates.size(); i < s; i++) {
					SpritePlate each = plates.get(i);
					each.setX(each.getX() - Global.DOORMOVESTEP);
				}
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				isVictory = true;
				context.isLock = false;
			}
			postInvalidate();
			}
		}
	};
	
	Runnable reset_down = new Runnable() {

		@Override
		public void run() {
			context.isLock = true;
			// Fades by 10 per tick. From 255 it takes 26 ticks (255 to 5, then -5) before it
			// clamps to 0, moves the plates home and chains reset_up.
			int alpha = paint.getAlpha() - 10;
			if (alpha > 0) {
				paint.setAlpha(alpha);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				paint.setAlpha(0);
				for (int i = 0, s = plates.size(); i < s; i++) {
					SpritePlate each = plates.get(i);
					each.setX(coordinatePlates[i][0] * zoom);
					each.setY(coordinatePlates[i][1] * zoom);
				}
				handler.postDelayed(reset_up, Global.THREADSLEEPTIME);
			}
			postInvalidate();
		}
	};
	Runnable reset_up = new Runnable() {

		@Override
		public void run() {
			// Fades back up by 10 per tick, clamping at 255; the lock taken by reset_down is
			// released only here.
			int alpha = paint.getAlpha() + 10;
			if (alpha < 255) {
				paint.setAlpha(alpha);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				paint.setAlpha(255);
				context.isLock = false;
			}
			postInvalidate();
		}
	};

	/**
	 * check contains
	 * 
	 * @param sprites
	 *            list of the sprite
	 * @param x
	 *            current x coordinate
	 * @param y
	 *            current y coordinate
	 * @return null if no contain else the obj
	 */
	public DrawableBean isContain(List<DrawableBean> sprites, float x, float y) {
		// Returns the first sprite in list order whose bounds contain the point.
		for (int i = 0, s = sprites.size(); i < s; i++) {
			if (Utils.isContainPoint(sprites.get(i), x, y)) {
				return sprites.get(i);
			}
		}
		return null;
	}

	class SpriteBtn extends DrawableBean {

		public SpriteBtn(Context context, float x, float y, String filePath,
				int order) {
			super(context, x, y, filePath, order);
		}

		public float getCenterX() {
			return getX() + getImage().getWidth() / 2;
		}

		public float getCenterY() {
			return getY() + getImage().getHeight() / 2;
		}

		/**
		 * Compares top-left corners with strict inequalities, so a plate sharing an x or y with
		 * the button gets 0 even when nearby.
		 */
		public int inWhichDirection(SpritePlate sprite) {
			int i = 0;
			if (isNearby(sprite)) {
				if (sprite.getX() < getX() && sprite.getY() < getY()) {
					i = TOP_LEFT;
				} else if (sprite.getX() > getX() && sprite.getY() < getY()) {

					i = TOP_RIGHT;
				} else if (sprite.getX() < getX() && sprite.getY() > getY()) {

					i = BOTTOM_LEFT;
				} else if (sprite.getX() > getX() && sprite.getY() > getY()) {

					i = BOTTOM_RIGHT;
				}
			}
			return i;
		}

		public boolean isNearby(SpritePlate sprite) {
			// Strictly inside the radius counts as nearby.
			if (radius > getRadius(this, sprite)) {
				return true;
			} else {

				return false;
			}
		}
	}

	class SpritePlate extends DrawableBean {
		/**
		 * Corner code of the plate for the current move, reset to 0 when the move ends; num is its
		 * index from initPlates.
		 */
		private int location;
		private boolean isMoving = false;
		public int num;

		public SpritePlate(Context context, float x, float y, String filePath,
				int order, int num) {
			super(context, x, y, filePath, order);
			this.num = num;
		}

		public float getCenterX() {
			return getX() + getImage().getWidth() / 2;
		}

		public float getCenterY() {
			return getY() + getImage().getHeight() / 2;
		}

		public boolean isMoving() {
			return isMoving;
		}

		public void setMoving(boolean isMoving) {
			this.isMoving = isMoving;
		}

		public int getLocation() {
			return location;
		}

		public void setLocation(int location) {
			this.location = location;
		}

		public void move(float speedX, float speedY) {
			// Each corner moves along one axis only, giving a clockwise turn: top-left goes right,
			// top-right goes down, bottom-right goes left and bottom-left goes up. Location 0
			// leaves the plate in place.
			switch (location) {
			case TOP_LEFT:
				this.setX(this.getX() + speedX);
				break;
			case TOP_RIGHT:
				this.setY(this.getY() + speedY);
				break;
			case BOTTOM_LEFT:
				this.setY(this.getY() - speedY);
				break;
			case BOTTOM_RIGHT:
				this.setX(this.getX() - speedX);
				break;
			}
		}
	}

	public float getRadius(SpriteBtn btn, SpritePlate plate) {
		// Euclidean distance between the centres of the button and the plate.
		return (float) Math.sqrt(Math.pow(btn.getCenterX()
				- plate.getCenterX(), 2)
				+ Math.pow(btn.getCenterY() - plate.getCenterY(), 2));
	}
	public boolean isVisible(DrawableBean sprite) {
		// Flakes above the top edge still count as visible, so new flakes starting at -56 * zoom
		// are kept and drawn.
		if ((sprite.getX() + sprite.getImage().getWidth()) < 0) {
			return false;
		} else if (sprite.getX() > context.screenWidth) {

			return false;
		} else if (sprite.getY() > context.screenHeight) {
			return false;
		}
		return true;
	}
	public boolean isVictory() {
		// Wins only when exactly one plate is next to button 0 and it lies at that button's
		// bottom-right. Any other case resets tapcount and queues the fade and reset, so calling
		// this has side effects.
		int count = 0;
		SpritePlate plate = null;
		for (int i = 0, s = plates.size(); i < s; i++) {
			if (((SpriteBtn) btns.get(0)).isNearby(plates.get(i))) {
				plate = plates.get(i);
				count++;
			}
		}
		if (count != 1) {
			tapcount = 0;
			handler.postDelayed(reset_down, Global.THREADSLEEPTIME);
			return false;
		} else {
			if (((SpriteBtn) btns.get(0)).inWhichDirection(plate) != BOTTOM_RIGHT) {
				tapcount = 0;
				handler.postDelayed(reset_down, Global.THREADSLEEPTIME);
				return false;
			}
		}
		return true;
	}

	@Override
	public void openTheDoor() {
		// Waits 15 ticks before the door starts to slide.
		setOpen(true);
		handler.postDelayed(opendoor,
				Global.THREADSLEEPTIME * 15);
	}
   class SnowThread implements Runnable{

	@Override
	public void run() {
		// Each pass sleeps about 20 ms. Flake logic runs under the snows lock so onDraw never sees
		// the list mid-change.
		while(isSnowing){
			
			synchronized(snows){
			// Because count runs 0..20 and then wraps, a flake is fetched when count is 0 and
			// again when it is 20, two passes in a row out of every 21.
			if(count%20==0){
				SnowSprite snow=snowPool.newObject();
				if(!snows.contains(snow)){
					snows.add(snow);
				}
			}
			
			for(int i=0,s=snows.size();i<s;i++){
				snows.get(i).logic();
			}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			count++;
			if(count>20)count=0;
			postInvalidate();
		}
	}
	   
   }

}
