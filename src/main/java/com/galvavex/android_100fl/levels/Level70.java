/*
 * A room-walking puzzle level: tapping the left or right button walks the alien about one room
 * width across the room frame in 50 ms ticks run by runnable_effect. Each time the alien wraps
 * past an edge, the Room graph switches currentRoom and swaps the room picture, while the mask
 * fades. When a walk ends in room number 11, openTheDoor starts runnable, which slides the room
 * picture, the alien and the door left until they pass the door width, then sets isVictory. Both
 * runnables share the items map and flags with onTouchEvent and onDraw.
 */
package com.galvavex.android_100fl.levels;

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

import java.util.Iterator;
import java.util.Map;

public class Level70 extends LevelView {

	private final String arrow_next = "arrow_next";
	private final String str_currentRoom = "currentRoom";
	private final String bg = "bg";

	private final String str_btn_left = "btn_left";
	private final String str_btn_right = "btn_right";
	private final String str_mask = "mask";
	private final String str_alien = "alien";
	private final String str_sound_change  ="e_change";
	/**
	 * 游戏过关
	 */
	private boolean isVictory = false;
	/**
	 * True for the whole of one walk; blocks new button presses and makes onDraw clip the alien to
	 * roomRect.
	 */
	private boolean isMoving = false;
	/**
	 * Cleared by destroy, so a tick of runnable_effect that is already posted does nothing.
	 */
	private boolean isRunning = true;
	/**
	 * switchLeft and switchRight record which button shows its pressed image, so ACTION_UP knows
	 * which one to restore.
	 */
	private boolean switchLeft = false;
	private boolean switchRight = false;
	/**
	 * Set once the door opens; keeps the buttons disabled and makes onDraw clip the alien, room
	 * and door to doorRect.
	 */
	private boolean isMatch = false;
	private Paint paint;
	/**
	 * Only the bitmaps of these facing images are copied into the alien item, so destroy recycles
	 * them separately.
	 */
	private DrawableBean alien_right,alien_left;
	private DrawableBean btnLeft_up,btnLeft_down,btnRight_up,btnRight_down;
	private Rect doorRect;
	private Rect roomRect;
	private int doorWidth;
	private DrawableBean[] doorImages;
	private Room[] rooms;
	private Room currentRoom;
	/**
	 * Pixels moved per tick; the pressed button sets its sign, with positive meaning rightwards.
	 */
	private float alienMoveSpace = 10f;
	/**
	 * Distance walked in the current press, summed as absolute values so that walks in either
	 * direction end after the same length.
	 */
	private int moveSpace;
	/**
	 * The mask alpha rises by 9 per tick until a wrap; a wrap sets it to 255 and flips the step to
	 * -9 so the mask fades back.
	 */
	private int alphaStep = 9;
	private int alpha = 0;
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Each tick moves three sprites left by DOORMOVESTEP and reposts itself while moveWidth <=
	 * doorWidth, so it moves floor(doorWidth / step) + 1 times; for instance a width of 110 with a
	 * step of 10 gives 12 moves, and the following tick sets isVictory and stops.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {
					items.get(str_currentRoom).setX(
							items.get(str_currentRoom).getX()
							- Global.DOORMOVESTEP);
					items.get(str_alien).setX(
							items.get(str_alien).getX()
							- Global.DOORMOVESTEP);
					items.get("door_left").setX(
							items.get("door_left").getX()
							- Global.DOORMOVESTEP);
					
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};

	Runnable runnable_effect = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				if(isMoving && isRunning){
					DrawableBean bean = items.get(str_alien);
					float x = (bean.getX() + alienMoveSpace);	
					
					moveSpace += Math.abs(alienMoveSpace);
					
					alpha = alpha + alphaStep;
					
					// Moving right: once x reaches the right edge, the alien re-enters at the left
					// edge and the next room is shown.
					if(alienMoveSpace>0){
						if (x >= roomRect.right) {
							x = roomRect.left;
							alpha = 255;
							alphaStep = -Math.abs(alphaStep);
							currentRoom.goNext();
						}	
					}else{
						// Moving left: once the image is wholly past the left edge, it re-enters
						// with its right side on the right edge and the previous room is shown.
						if(x <= roomRect.left - bean.getImage().getWidth()){
							x = roomRect.right - bean.getImage().getWidth();
							alpha = 255;
							alphaStep = -Math.abs(alphaStep);
							currentRoom.goPre();
						}
					}
					
					// Ends the walk; with zoomRate 1 the room is 371 - 108 = 263 wide, so at 10 px
					// per tick the walk ends on tick 27, when moveSpace reaches 270.
					if(moveSpace > roomRect.right - roomRect.left){
						x = roomRect.right - roomRect.left - bean.getImage().getWidth();
						moveSpace =0;
						//alphaStep要从负切回正
						alphaStep = Math.abs(alphaStep);
						alpha = 0;
						// Only the room the alien stands in when a walk ends can open the door.
						if(currentRoom.roomNo == 11){
							openTheDoor();
						}
						isMoving = false;
					}
					
					items.get(str_alien).setX(x);
					postInvalidate();
					// No repost after the walk ends, so the next press starts a fresh chain.
					if(isMoving){
						handler.postDelayed(this, 50);
					}
				}
			}
		}
	};

	/**
	 * Loads the sound, builds every sprite and the room graph, and sets up the two clip
	 * rectangles.
	 */
	public Level70(Main context) {
		super(context);
		context.loadSound(str_sound_change);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		items.put(
				arrow_next,
				new DrawableBean(context, 283, 345,
						R.drawable.level001_button_next_hd, 9));
		
		items.put(
				bg,
				new DrawableBean(context, 0, 0,
						R.drawable.level070_bg, 0));
		
		items.put(
				str_mask,
				new DrawableBean(context, 126, 218,
						R.drawable.level070_dark, 40));

		// The alien item has no resource of its own; it takes alien_right's bitmap, so it starts
		// facing right.
		DrawableBean bean = new DrawableBean(context, 293f, 372, 30);
		alien_right = new DrawableBean(context, 0, 0, R.drawable.level070_alien, 0);
		alien_left = new DrawableBean(context, 0, 0, R.drawable.level070_alien, 180, 0);
		// The left-facing alien and both right-button images go through Utils.getReflectionImage,
		// so one resource serves both directions.
		alien_left.setImage(Utils.getReflectionImage(alien_left.getImage()));
		bean.setImage(alien_right.getImage());
		items.put(
				str_alien,
				bean);
		
		btnLeft_up = new DrawableBean(context, R.drawable.level070_button_0,0);
		btnLeft_down = new DrawableBean(context, R.drawable.level070_button_1,0);
		btnRight_up = new DrawableBean(context, R.drawable.level070_button_0, 180, 0);
		btnRight_up.setImage(Utils.getReflectionImage(btnRight_up.getImage()));
		btnRight_down = new DrawableBean(context, R.drawable.level070_button_1, 180,0);
		btnRight_down.setImage(Utils.getReflectionImage(btnRight_down.getImage()));
		bean = new DrawableBean(context, 41f, 593, 40);
		bean.setImage(btnLeft_up.getImage());
		items.put(
				str_btn_left,
				bean);
		bean = new DrawableBean(context, 441f, 593, 40);
		bean.setImage(btnRight_up.getImage());
		items.put(
				str_btn_right,
				bean);
		
		bean = new DrawableBean(context, 126, 218,
						R.drawable.level070_door, 10);
		items.put(
				"door_left",
				bean);
		doorRect = new Rect();
		doorRect.left = (int) bean.getX();
		doorRect.top = (int) bean.getY();
		doorRect.right = (int) bean.getX() + bean.getImage().getWidth();
		doorRect.bottom = (int) bean.getY() + bean.getImage().getHeight();

		// 门的长度
		doorWidth = bean.getImage().getWidth() + 10;
		// Index i holds the picture for room number i + 1, which is the lookup that Room.goNext
		// and goPre use.
		doorImages = new DrawableBean[11];
		

		doorImages[0] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_1, 20);
		
		doorImages[1] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_2, 20);
		doorImages[2] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_3, 20);
		doorImages[3] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_4, 20);
		doorImages[4] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_5, 20);
		doorImages[5] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_6, 20);
		doorImages[6] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_7, 20);
		doorImages[7] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_8, 20);
		doorImages[8] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_9, 20);
		doorImages[9] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_10, 20);
		doorImages[10] = new DrawableBean(context, 126, 218,
						R.drawable.level070_room_11, 20);
		
		
		// Starts with room 1's picture to match currentRoom = rooms[0].
		bean = new DrawableBean(context, 126f, 218, 20);
		bean.setImage(doorImages[0].getImage());
		items.put(
				str_currentRoom,
				bean);
		// Re-sorted after all entries are added; onDraw draws in the map's iteration order.
		items = Utils.mapSort(items);
		//room
		rooms = new Room[11];
		rooms[0] = new Room(5, 2, 1);
		rooms[1] = new Room(10, 7, 2);
		rooms[2] = new Room(9, 10, 3);
		rooms[3] = new Room(8, 1, 4);
		rooms[4] = new Room(2, 7, 5);
		rooms[5] = new Room(1, 11, 6);
		rooms[6] = new Room(3, 5, 7);
		rooms[7] = new Room(2, 6, 8);
		rooms[8] = new Room(1, 4, 9);
		rooms[9] = new Room(2, 5, 10);
		rooms[10] = new Room(-1, -1, 11);
		
		currentRoom = rooms[0];
		
		// Scaled by Global.zoomRate; used both for wrapping and as the clip while walking.
		roomRect = new Rect();
		roomRect.left = (int)(108*Global.zoomRate);
		roomRect.top = (int)(176*Global.zoomRate);
		roomRect.right = (int)(371*Global.zoomRate);
		roomRect.bottom = (int)(415*Global.zoomRate);

	}

	/**
	 * Node of the room graph; its methods change the outer currentRoom and the room picture
	 * together, so the two stay in step.
	 */
	private class Room {
		public int preRoom;
		public int nextRoom;
		public int roomNo;

		public Room(int preRoom, int nextRoom, int roomNo) {
			this.preRoom = preRoom;
			this.nextRoom = nextRoom;
			this.roomNo = roomNo;
		}

		public void goNext() {
			// Subtracts 1 because room numbers are 1-based and the arrays are 0-based.
			currentRoom = rooms[nextRoom - 1];
			items.get(str_currentRoom).setImage(
					doorImages[nextRoom - 1].getImage());
		}

		public void goPre() {
			currentRoom = rooms[preRoom - 1];
			items.get(str_currentRoom).setImage(
					doorImages[preRoom - 1].getImage());
		}
	}

	/**
	 * Ignored while context.isLock is set; it always returns true, so the view keeps receiving the
	 * gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press starts a walk only when the level is idle: not won, not walking and the
				// door not opened.
				if (!isVictory && !isMoving && !isMatch) {
					if (Utils.isContainPoint(items.get(str_btn_left),
							event.getX(), event.getY())) {
						isMoving = true;
						switchLeft = true;
						items.get(str_btn_left).setImage(btnLeft_down.getImage());
						items.get(str_alien).setImage(alien_left.getImage());
						alienMoveSpace = -Math.abs(alienMoveSpace);
						// The first tick runs after 50 ms; the direction and the facing image are
						// set before it runs.
						handler.postDelayed(runnable_effect, 50);
						context.playSound(str_sound_change);
					} else if (Utils.isContainPoint(items.get(str_btn_right),
							event.getX(), event.getY())) {
						isMoving = true;
						switchRight = true;
						items.get(str_btn_right).setImage(btnRight_down.getImage());
						items.get(str_alien).setImage(alien_right.getImage());
						alienMoveSpace = Math.abs(alienMoveSpace);
						handler.postDelayed(runnable_effect, 50);
						context.playSound(str_sound_change);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			// Release restores whichever button was shown pressed; the next arrow responds only on
			// release and only after isVictory.
			case MotionEvent.ACTION_UP:
				if (switchLeft) {
					items.get(str_btn_left).setImage(
							btnLeft_up.getImage());
					switchLeft = false;
				}
				if (switchRight) {
					items.get(str_btn_right).setImage(
							btnRight_up.getImage());
					switchRight = false;
				}
				if (isVictory && Utils.isContainPoint(items.get(arrow_next),
						event.getX(), event.getY())) {
					context.playSound("victory");
					Level70.super.victory();
				}
				break;
			}//switch
			invalidate();
		}// if
		return true;
	}

	@Override
	public void openTheDoor() {
		// isMatch is set so the buttons stay disabled; the slide begins 200 ms later.
		setOpen(true);
		handler.postDelayed(runnable, 200);
		isMatch = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Every item with an image is drawn in map order; the mask, the walking alien and the
		// sliding sprites get special handling.
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			Map.Entry<String, DrawableBean> entry = null;
			DrawableBean val = null;
			while (iter.hasNext()) {
				entry = iter.next();
				val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (key.equalsIgnoreCase(str_mask)) {
						paint.setAlpha(alpha);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);
						// The alpha goes back to 255 so that later items drawn with the same paint
						// are opaque.
						paint.setAlpha(255);
					} else if (key.equalsIgnoreCase(str_alien)&&isMoving) {
						canvas.save();
						canvas.clipRect(roomRect.left, roomRect.top, roomRect.right, roomRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),null);
						canvas.restore();
					} else if (isMatch && (key.equalsIgnoreCase(str_alien) || key.equalsIgnoreCase(str_currentRoom) || key.equalsIgnoreCase("door_left"))) {
						canvas.save();
						canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
								null);
						canvas.restore();
					}else {
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
								paint);
					}
				}
			}
		}// if
	}

	/**
	 * Adds three toolbar properties; destroy removes the same three.
	 */
	@Override
	public void start() {
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level068_toolbar_board");
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level068_toolbar_board");
		
		// Stops any walk in progress before its bitmaps are recycled below.
		isRunning = false;
		isMoving = false;
		
		context.removeSound(str_sound_change);
		
		for(DrawableBean i : doorImages){
			i.recycle();
		}
		doorImages = null;
		
		btnLeft_up.recycle();
		btnLeft_down.recycle();
		btnRight_up.recycle();
		btnRight_down.recycle();
		
		alien_left.recycle();
		alien_right.recycle();
	}

}
