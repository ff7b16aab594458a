/*
 * Runs a sequence puzzle with five fire places and a fire button. Touching a place while the torch
 * tool is selected lights it and records its index 1 to 5; pressing the button puts out every fire
 * and records 0. Each entry goes into userSelect, and checkIsSuccess compares the recorded prefix
 * with compare, restarting on a mismatch. Eleven matching entries call openTheDoor, which locks
 * input and posts runnableClose to slide the door left step by step. A background ThreadFire
 * animates lit fires until isStopFire is set, and start must run before any touch because it
 * allocates userSelect and compare.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.FrameAnimation;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level80 extends LevelView {
	
	private static final String fireBtn = "fireBtn";
	private static final String e_brick = "e_brick";
	private static final String door = "door";
	private static final String screenBackground = "screenBackground";
	public static final String str_arrow_next = "arrow_next";
	private Rect rectFive = null;
	private String strFireFive = "strFireFive";
	private Rect rectFour = null;
	private String strFireFour = "strFireFour";
	private Rect rectThree = null;
	private String strFireThree = "strFireThree";
	private Rect rectTwo = null;
	private String strFireTwo = "strFireTwo";
	private Rect rectOne = null;
	private String strFireOne = "strFireOne";
	private String eFireWood = "e_fire_wood";
	/**
	 * Hit areas paired with their sequence index and item key. Element 0 is the rightmost place
	 * (index 1) and element 4 the leftmost (index 5).
	 */
	private FireRect[] fireRect;
	/**
	 * Count of entries recorded in userSelect, which is also the slot the next entry goes into. A
	 * full matching run of 11 opens the door and sets isSuccessFlag, which stops further
	 * recording, and a mismatch resets the count to 0 or 1.
	 */
	private int currentPosition = 0;
	private int[] userSelect;
	private int[] compare;
	private boolean isSuccessFlag = false;
	Paint paint;
	Handler handler = new Handler();
	private DrawableBean btnUp;
	private DrawableBean btnDown;
	/**
	 * Posted 100 ms after a fire button press to swap the pressed image back for the raised one.
	 * The items check covers a run after the map is gone.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				items.put(fireBtn, btnUp);
				postInvalidate();
			}

		}
	};
	private DrawableBean[] animImages;
	private FrameAnimation animOne;
	/**
	 * Written by the UI thread in openTheDoor and destroy and read by ThreadFire's loop, so it is
	 * volatile to make the loop see the stop.
	 */
	volatile boolean isStopFire = false;

	public Level80(final Main context) {
		super(context);
		context.loadSound(e_brick);
		context.loadSound(eFireWood);
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level080_bg, 0));
		
		DrawableBean arrowNext = new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1);
		items.put(str_arrow_next, arrowNext);
		
		DrawableBean door = new DrawableBean(context, 127f, 218f, R.drawable.level080_door, 10);
		items.put(Level80.door, door);
		doorRect = new Rect();
		doorRect.left = (int) door.getX();
		doorRect.top = (int) door.getY();
		doorRect.right = (int) door.getX() + door.getImage().getWidth();
		doorRect.bottom = (int) door.getY() + door.getImage().getHeight();
		doorWidth = door.getImage().getWidth();
		
		btnUp = new DrawableBean(context, 212f, 587f, R.drawable.level080_button_fire_up,7);
		items.put(fireBtn, btnUp);
		
		animImages = new DrawableBean[6];
		animImages[0] = new DrawableBean(context, 21f, 226f, R.drawable.fire_01, 20);
		animImages[1] = new DrawableBean(context, 21f, 226f, R.drawable.fire_02, 20);
		animImages[2] = new DrawableBean(context, 21f, 226f, R.drawable.fire_03, 20);
		animImages[3] = new DrawableBean(context, 21f, 226f, R.drawable.fire_04, 20);
		animImages[4] = new DrawableBean(context, 21f, 226f, R.drawable.fire_05, 20);
		animImages[5] = new DrawableBean(context, 21f, 226f, R.drawable.fire_06, 20);
		
		btnDown = new DrawableBean(context, 212f, 587f, R.drawable.level080_button_fire_down,8);
		
		// The hit rectangles scale with Global.zoomRate and share one top, width and height. Width
		// and height come from the scaled top, so at a zoom of 1 the top is 262, the height is
		// (int)(262*0.18)=47 and the width is (int)(262*0.2)=52.
		int landRectLeft = (int)(16.50f * Global.zoomRate);
		int landRectTop = (int)(262.5f * Global.zoomRate);
		int landRectHeight = (int)(landRectTop * 0.18);
		int landRectWidth = (int)(landRectTop * 0.2);
		rectFive = new Rect(landRectLeft, landRectTop,
				landRectLeft + landRectWidth, landRectTop+landRectHeight);
		DrawableBean fireFive = new DrawableBean(context, 10f, 146f, 21);
		items.put(strFireFive, fireFive);
		
		landRectLeft = (int)(123.75f * Global.zoomRate);
		rectFour = new Rect(landRectLeft, landRectTop,
				landRectLeft + landRectWidth, landRectTop+landRectHeight);
		DrawableBean fireFour = new DrawableBean(context, 165f, 146f, 21);
		items.put(strFireFour, fireFour);
		
		landRectLeft = (int)(212.25f * Global.zoomRate);
		rectThree = new Rect(landRectLeft, landRectTop,
				landRectLeft + landRectWidth, landRectTop+landRectHeight);
		DrawableBean fireThree = new DrawableBean(context, 283f, 146f, 21);
		items.put(strFireThree, fireThree);
		
		landRectLeft = (int)(301.5f * Global.zoomRate);
		rectTwo = new Rect(landRectLeft, landRectTop,
				landRectLeft + landRectWidth, landRectTop+landRectHeight);
		DrawableBean fireTwo = new DrawableBean(context, 402f, 146f, 21);
		items.put(strFireTwo, fireTwo);
		
		landRectLeft = (int)(423f * Global.zoomRate);
		rectOne = new Rect(landRectLeft, landRectTop,
				landRectLeft + landRectWidth, landRectTop+landRectHeight);
		DrawableBean fireOne = new DrawableBean(context, 555f, 146f, 21);
		items.put(strFireOne, fireOne);
		
		fireRect = new FireRect[5];
		fireRect[0] = new FireRect(rectOne, 1, strFireOne);
		fireRect[1] = new FireRect(rectTwo, 2, strFireTwo);
		fireRect[2] = new FireRect(rectThree, 3, strFireThree);
		fireRect[3] = new FireRect(rectFour, 4, strFireFour);
		fireRect[4] = new FireRect(rectFive, 5, strFireFive);
		
		// All fires start hidden until lit.
		items.get(strFireFive).setVisiable(false);
		items.get(strFireFour).setVisiable(false);
		items.get(strFireThree).setVisiable(false);
		items.get(strFireTwo).setVisiable(false);
		items.get(strFireOne).setVisiable(false);
		// Sorted once all items are in. The later puts in this class only replace values under
		// keys already present.
		items = Utils.mapSort(items);
		
		animOne = new FrameAnimation(animImages);
		
	}

	@Override
	public void openTheDoor() {
		// Clears the fires and stops ThreadFire so no flame keeps animating. It also locks input
		// through context.isLock until runnableClose finishes the slide, and sets isSuccessFlag so
		// touches go only to the next arrow.
		setOpen(true);
		clearFire();
		isSuccessFlag = true;
		context.isLock = true;
		isStopFire = true;
		handler.post(runnableClose);
		
	}
	
	int moveWidth = 0;
	float moveStep = Global.DOORMOVESTEP; 
	Runnable runnableClose = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				// moveWidth is an int, so the compound add truncates the float step. With a step
				// of 10 and a door 95 wide, the door moves left 9 times (totals 10 to 90); at 100
				// the slide ends and input is unlocked.
				moveWidth += moveStep;
				if (moveWidth <= doorWidth) {
					items.get(door).setX(items.get(door).getX()-moveStep);
					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					context.isLock = false;
				}
			}

		}
	};
	private Rect doorRect;
	private int doorWidth;

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// While locked, as during the door slide, touches go straight to the superclass.
		if (!context.isLock) {
			switch (event.getAction()) {
			// ACTION_UP, and an ACTION_DOWN outside the button, both fall through to the arrow and
			// torch checks below; other actions return at once.
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_DOWN:
				if (!isSuccessFlag
						&& Utils.isContainPoint(items.get(fireBtn), event.getX(), event.getY())) {
					// Pressing the button puts out every fire, shows the pressed image until
					// runnable restores it 100 ms later, and records 0.
					clearFire();
					items.put(fireBtn, btnDown);
					postInvalidate();
					handler.postDelayed(runnable, 100);
					context.playSound(e_brick);
					userSelect[currentPosition] = 0;
					currentPosition++;
					checkIsSuccess();
					return super.onTouchEvent(event);
				}
				break;
			default:
				return super.onTouchEvent(event);
			}
			
			if (isSuccessFlag
					&& Utils.isContainPoint(
							items.get(str_arrow_next),
							event.getX(), event.getY())) {
				context.playSound("victory");
				super.victory();
			}

			// Only the torch tool lights a place. The inner break stops at the first rectangle
			// containing the touch, and a place that is already lit records nothing.
			String pro = getProperty();
			if (!isSuccessFlag && pro != null
					&& "level059_toolbar_torch".equals(pro)) {
				for (int i = 0; i < fireRect.length; i++) {
					if (fireRect[i].getRect().contains((int) event.getX(),
							(int) event.getY())) {
						if (!fireRect[i].isFire) {
							context.playSound(eFireWood);
							userSelect[currentPosition] = fireRect[i].getIndex();
							currentPosition++;
							items.get(fireRect[i].getItemName()).setVisiable(true);
							fireRect[i].setFire(true);
							checkIsSuccess();
						}
						break;
					}
				}
			}
		
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		// Eleven slots, one per step of compare. Touch handling writes into these arrays, so start
		// has to run first.
		userSelect = new int[11];
		// 0 = fire button, 1-5 = index of the lit fire place
		compare = new int[]{1,3,2,0,5,4,0,0,5,3,0};
		
		paint = new Paint();
		fireThread = new ThreadFire();
		fireThread.start();

	}

	@Override
	public void destroy() {
		// The stop flag is set before interrupting. The interrupt only cuts the 100 ms sleep
		// short; the loop catches it and exits because the flag is already true. join waits so the
		// thread cannot use animation frames after they are recycled.
		isStopFire = true;
		if (fireThread != null) {
			fireThread.interrupt();
			try {
				fireThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		context.removeSound(e_brick);
		context.removeSound(eFireWood);
		super.removeProperty("level059_toolbar_torch");
		for (DrawableBean i : animImages) {
			i.recycle();
		}
		animImages = null;
		animOne.destroy();
	}

	/**
	 * Re-checks the whole recorded prefix after each entry. Example: with 1,3,2 recorded, lighting
	 * place 1 puts 1 in slot 3 where 0 is expected. Since 1 equals compare[0], the sequence
	 * restarts as [1] with currentPosition 1, while a wrong entry of 2 would clear it to 0.
	 */
	public void checkIsSuccess() {
		boolean isSuccess = true;
		for (int i = 0; i < currentPosition; i++) {
			if (compare[i] != userSelect[i]) {
				isSuccess = false;
				
				// Restart the sequence, keeping the wrong entry if it is a valid first step
				int temp = userSelect[i];
				for (int j = 0; j < currentPosition; j++) {
					userSelect[j] = 0;
				}
				if (temp == compare[0]) {
					userSelect[0] = temp;
					currentPosition = 1;
				} else {
					currentPosition = 0;
				}
				break;
			} 
		}
		
		
		// The door opens only once all 11 entries match.
		if (isSuccess && currentPosition == 11) {
			if (isSuccess) {
				openTheDoor();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			 // Items are drawn in map iteration order, and hidden items or items without an image
			 // are skipped.
			 Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			 while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						// After success the door is drawn clipped to its starting rectangle, so
						// the part that runnableClose moves past the left edge is hidden.
						if (isSuccessFlag && key.equalsIgnoreCase(door)) {
							canvas.save();
							canvas.clipRect(
									doorRect.left,
									doorRect.top,
									doorRect.right, 
									doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							canvas.restore();
							continue;
						}
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
					
				}
			 }
		}
		
		
	}
	
	/**
	 * Every 100 ms, each fire that is both lit and visible calls play on the one shared animOne
	 * and takes the returned frame's image, one call per fire per pass.
	 */
	class ThreadFire extends Thread {
		@Override
		public void run() {
			while (!isStopFire) {
				if (items != null && fireRect[4].isFire && items.get(strFireFive).isVisiable()) {
					items.get(strFireFive).setImage(animOne.play().getImage());
					postInvalidate();
				}
				if (items != null && fireRect[3].isFire && items.get(strFireFour).isVisiable()) {
					items.get(strFireFour).setImage(animOne.play().getImage());
					postInvalidate();
				}
				if (items != null && fireRect[2].isFire && items.get(strFireThree).isVisiable()) {
					items.get(strFireThree).setImage(animOne.play().getImage());
					postInvalidate();
				}
				if (items != null && fireRect[1].isFire && items.get(strFireTwo).isVisiable()) {
					items.get(strFireTwo).setImage(animOne.play().getImage());
					postInvalidate();
				}
				if (items != null && fireRect[0].isFire && items.get(strFireOne).isVisiable()) {
					items.get(strFireOne).setImage(animOne.play().getImage());
					postInvalidate();
				}
				
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	ThreadFire fireThread;
	
	/**
	 * Used by both the fire button and openTheDoor. Resetting isFire lets a place be lit again,
	 * which compare needs because it expects 5 and 3 twice with 0 entries between.
	 */
	public void clearFire() {
		fireRect[4].setFire(false);
		fireRect[3].setFire(false);
		fireRect[2].setFire(false);
		fireRect[1].setFire(false);
		fireRect[0].setFire(false);
		items.get(strFireFive).setVisiable(false);
		items.get(strFireFour).setVisiable(false);
		items.get(strFireThree).setVisiable(false);
		items.get(strFireTwo).setVisiable(false);
		items.get(strFireOne).setVisiable(false);
	}
	
	/**
	 * Links a hit rectangle with its sequence index, the item key of its flame, and whether it is
	 * lit in the current round.
	 */
	private class FireRect {
		Rect rect;
		int index;
		String itemName;
		boolean isFire;
		
		
		public FireRect(Rect rect, int index, String name) {
			this.rect = rect;
			this.index = index;
			itemName = name;
		}
		
		public String getItemName() {
			return itemName;
		}
		
		public Rect getRect() {
			return rect;
		}
		
		public int getIndex() {
			return index;
		}
		
		public boolean isFire() {
			return isFire;
		}
		
		public void setFire(boolean isFire) {
			this.isFire = isFire;
		}
		
	}
	
}
