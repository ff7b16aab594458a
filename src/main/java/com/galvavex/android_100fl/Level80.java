/*
 * Runs a memory puzzle where five fire pits must be lit with the torch property and cleared with a
 * button in one fixed sequence of eleven steps. Touches append a pit index, or 0 for a button
 * press, to userSeclect, and checkIsSuccess compares that prefix with compare, restarting on the
 * first mismatch. A ThreadFire loop feeds animation frames into lit pits every 100 ms. On success
 * a Handler-posted runnable slides the door left while onDraw clips it to its first rectangle.
 * start must run before any touch, since it creates the arrays, paint and thread the rest relies
 * on.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 火槽顺序记忆
 */
public class Level80 extends LevelView {
	private static final String screenBackground = "screenBackground";
	private static final String fireBtn = "fireBtn";
	private static final String door = "door";
	public static final String str_arrow_next = "arrow_next";
	Paint paint;
	private FrameAnimation anim_one;
	/**
	 * Six frames at one spot, wrapped by anim_one; every lit pit takes its image from that same
	 * animation.
	 */
	private DrawableBean[] animImages;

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
	/**
	 * Entry i has index i + 1, and index 1 is the rightmost pit (x 423 scaled), index 5 the
	 * leftmost.
	 */
	private FireRect[] fireRect;
	private static final String eBrick = "e_brick";
	private String eFireWood = "e_fire_wood";
	private DrawableBean btnUp;
	private DrawableBean btnDown;
	/**
	 * Next free slot in userSeclect; checkIsSuccess resets it on a mismatch, and success stops
	 * input at 11, so writes stay within the 11-slot array.
	 */
	private int currentPosition = 0;
	private int[] userSeclect;
	private int[] compare;
	/**
	 * Once true, the fire button and pits ignore touches and only the arrow responds.
	 */
	private boolean isSuccessFlag = false;
	private Rect doorRect;
	private int doorWidth;

	public Level80(Main context) {
		super(context);
		context.loadSound(eBrick);
		context.loadSound(eFireWood);
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level080_bg, 0));

		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));

		DrawableBean temBean = new DrawableBean(context, 127, 218,
				R.drawable.level080_door, 10);
		items.put(door, temBean);
		doorRect = new Rect();
		doorRect.left = (int) temBean.getX();
		doorRect.top = (int) temBean.getY();
		doorRect.right = (int) temBean.getX() + temBean.getImage().getWidth();
		doorRect.bottom = (int) temBean.getY() + temBean.getImage().getHeight();
		doorWidth = temBean.getImage().getWidth();


		btnUp = new DrawableBean(context, 212, 587,
				R.drawable.level080_button_fire_up, 7);
		items.put(fireBtn, btnUp);

		animImages = new DrawableBean[6];
		animImages[0] = new DrawableBean(context, 21, 226, R.drawable.fire_01,
				20);
		animImages[1] = new DrawableBean(context, 21, 226, R.drawable.fire_02,
				20);
		animImages[2] = new DrawableBean(context, 21, 226, R.drawable.fire_03,
				20);
		animImages[3] = new DrawableBean(context, 21, 226, R.drawable.fire_04,
				20);
		animImages[4] = new DrawableBean(context, 21, 226, R.drawable.fire_05,
				20);
		animImages[5] = new DrawableBean(context, 21, 226, R.drawable.fire_06,
				20);

		btnDown = new DrawableBean(context, 212, 587,
				R.drawable.level080_button_fire_down, 8);

		int x, y;
		int width, height;
		// All five hit rectangles share one y and one size derived from y; with zoomRate 1, y is
		// 262, height (int)(262 * 0.18) = 47 and width (int)(262 * 0.20) = 52.
		x = (int) (16.5f * Global.zoomRate);
		y = (int) (262.5f * Global.zoomRate);

		height = (int) (y * 0.18);
		width = (int) (y * 0.20);

		
		rectFive = new Rect(x, y, x + width, y + height);
		// These beans get no image here; ThreadFire supplies frames once a pit is lit.
		DrawableBean fire_Five = new DrawableBean(context, 10, 146, 21);
		items.put(strFireFive, fire_Five);
		
		x = (int) (123.75f * Global.zoomRate);
		rectFour = new Rect(x, y, x + width, y + height);
		DrawableBean fire_Four = new DrawableBean(context, 165, 146, 21);
		items.put(strFireFour, fire_Four);

		x = (int) (212.25f * Global.zoomRate);
		rectThree = new Rect(x, y, x + width, y + height);
		DrawableBean fire_Three = new DrawableBean(context, 283, 146, 21);
		items.put(strFireThree, fire_Three);

		x = (int) (301.50f * Global.zoomRate);
		rectTwo = new Rect(x, y, x + width, y + height);
		DrawableBean fire_Two = new DrawableBean(context, 402, 146, 21);
		items.put(strFireTwo, fire_Two);

		x = (int) (423f * Global.zoomRate);
		rectOne = new Rect(x, y, x + width, y + height);
		DrawableBean fire_One = new DrawableBean(context, 555, 146, 21);
		items.put(strFireOne, fire_One);
		
		fireRect = new FireRect[5];
		fireRect[0] = new FireRect(rectOne, 1, strFireOne);
		fireRect[1] = new FireRect(rectTwo, 2, strFireTwo);
		fireRect[2] = new FireRect(rectThree, 3, strFireThree);
		fireRect[3] = new FireRect(rectFour, 4, strFireFour);
		fireRect[4] = new FireRect(rectFive, 5, strFireFive);
		
		// Every pit starts dark.
		items.get(strFireFive).setVisiable(false);
		items.get(strFireFour).setVisiable(false);
		items.get(strFireThree).setVisiable(false);
		items.get(strFireTwo).setVisiable(false);
		items.get(strFireOne).setVisiable(false);
		
		items = Utils.mapSort(items);
		anim_one = new FrameAnimation(animImages);
	}

	Handler handler = new Handler();
	/**
	 * Restores the raised button image 100 ms after a press swapped in the pressed one.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null) {
				items.put(fireBtn, btnUp);
				postInvalidate();
			}
		}
	};
	volatile boolean isStopFire = false;
	/**
	 * Int compound assignment narrows moveStep, so a fractional step is truncated in the count
	 * while the door itself moves by the full float.
	 */
	int moveWidth = 0 ;
	float moveStep = Global.DOORMOVESTEP;
	/**
	 * Slides the door left one step per tick until it has travelled its own width, then unlocks
	 * input so the arrow can be tapped.
	 */
	Runnable runnableColse = new Runnable() {
		public void run() {
			if (items != null) {
				moveWidth += moveStep;
				if(moveWidth <= doorWidth){
					items.get(door).setX((float) (items.get(door).getX() - moveStep));
					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{
					context.isLock = false;			
				}
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				break;
			case MotionEvent.ACTION_DOWN:
				// A press on the fire button puts out every pit, records a 0, and returns before
				// any pit or arrow test.
				if (!isSuccessFlag) {
					if (Utils.isContainPoint(items.get(fireBtn), event.getX(), event.getY())) {
						clearFire(); 
						items.put(fireBtn,  btnDown);
						postInvalidate();
						handler.postDelayed(runnable, 100);
						context.playSound(eBrick);
						userSeclect[currentPosition] = 0;
						currentPosition++;
						checkIsSuccess();
						return super.onTouchEvent(event);
					}
				}
				break;
			default:
				// Moves and other actions skip the game logic entirely.
				return super.onTouchEvent(event);
			}

			if (isSuccessFlag) {
				if (Utils.isContainPoint(items.get(str_arrow_next),
						event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}
			}

			String pro = getProperty();
			if (!isSuccessFlag && pro != null
					&& "level059_toolbar_torch".equals(pro)) {
				// Reached on both DOWN and UP of the same tap; the isFire check stops the UP from
				// recording the pit a second time.
				for (int i = 0; i < fireRect.length; i++) {
					if (fireRect[i].getRect().contains((int) event.getX(),
							(int) event.getY())) {
						// 如果该位置没有点火
						if (fireRect[i].isFire() == false) {
							context.playSound(eFireWood);
							// Lighting pit n appends n to the attempt, e.g. the rightmost pit
							// appends 1.
							userSeclect[currentPosition] = fireRect[i].getIndex();
							currentPosition++;
							items.get(fireRect[i].getItemName()).setVisiable(true);
							fireRect[i].setFire(true);
							checkIsSuccess();
						}
						// Rectangles don't overlap, so the first hit ends the search, lit or not.
						break;
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Ties one pit's hit rectangle to its sequence number, its items key and whether it is
	 * currently lit.
	 */
	private class FireRect {
		String itemName;
		Rect rect;
		int index;
		boolean isFire;

		public FireRect(Rect rect, int index, String itemName) {
			this.rect = rect;
			this.index = index;
			this.itemName = itemName;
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

	@Override
	void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		// The target is 1, 3, 2, 0, 5, 4, 0, 0, 5, 3, 0, with the unset slots staying 0: light
		// pits 1, 3, 2, press the button, light 5 and 4, press twice, light 5 and 3, then press
		// once more.
		userSeclect = new int[11];
		compare = new int[11];
		compare[0] = 1;
		compare[1] = 3;
		compare[2] = 2;
		compare[4] = 5;
		compare[5] = 4;
		compare[8] = 5;
		compare[9] = 3;

		paint = new Paint();
		tf = new ThreadFire();
		tf.start();
	}

	@Override
	void destroy() {
		// The flag is set before the interrupt so that when sleep throws, the loop re-checks it
		// and exits, letting join return.
		isStopFire = true;
		if (tf != null) {
			tf.interrupt();
			try {
				tf.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		context.removeSound(eBrick);
		context.removeSound(eFireWood);
		super.removeProperty("level059_toolbar_torch");
		for (DrawableBean i : animImages) {
			i.recycle();
		}
		animImages = null;
		anim_one.destroy();
	}

	/**
	 * Checks the recorded prefix against compare. On the first mismatch it clears the attempt and
	 * restarts at 0, or at 1 if the wrong entry was a 1: after 1, 3, 1 the attempt becomes just 1,
	 * while after 1, 3, 5 it becomes empty.
	 */
	public void checkIsSuccess() {
		boolean isSuccess = true;
		for (int i = 0; i < currentPosition; i++) {
			if (compare[i] != userSeclect[i]) {
				isSuccess = false;
				int tem  = userSeclect[i];
				for(int j=0;j<currentPosition;j++){
					userSeclect[j] = 0; 
				}
				if(tem == compare[0]){
					userSeclect[0] = tem;
					currentPosition = 1;
				}else{
					currentPosition = 0;
				}
				break;
			}
		}
		// Success requires all 11 entries to match; it locks touches, stops the fire thread so the
		// flames freeze, and starts the door runnable.
		if(isSuccess && currentPosition == 11 && isSuccess){
			isSuccessFlag = true;
			context.isLock = true;
			isStopFire = true;
			handler.post(runnableColse);
		}
	}

	ThreadFire tf;

	/**
	 * Runs off the UI thread, reading pit state and swapping images in items, so it redraws
	 * through postInvalidate rather than invalidate.
	 */
	class ThreadFire extends Thread {
		public void run() {
			while (!isStopFire) {
				if (items != null) {
					// Pits are visited from index 5 down to 1, each lit one taking a frame from
					// the shared animation.
					if (fireRect[4].isFire()) {
						if (items.get(strFireFive).isVisiable()) {
							items.get(strFireFive).setImage(anim_one.play().getImage());
							postInvalidate();
						}
					}
				}

				if (items != null) {
					if (fireRect[3].isFire()) {
						if (items.get(strFireFour).isVisiable()) {
							items.get(strFireFour).setImage(anim_one.play().getImage());
							postInvalidate();
						}
					}
				}

				if (items != null) {
					if (fireRect[2].isFire()) {
						if (items.get(strFireThree).isVisiable()) {
							items.get(strFireThree).setImage(anim_one.play().getImage());
							postInvalidate();
						}
					}
				}

				if (items != null) {
					if (fireRect[1].isFire()) {
						if (items.get(strFireTwo).isVisiable()) {
							items.get(strFireTwo).setImage(anim_one.play().getImage());
							postInvalidate();
						}
					}
				}

				if (items != null) {
					if (fireRect[0].isFire()) {
						if (items.get(strFireOne).isVisiable()) {
							items.get(strFireOne).setImage(anim_one.play().getImage());
							postInvalidate();
						}
					}
				}
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Skips hidden items and those with no image, which covers pits that have not yet received a
	 * frame.
	 */
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val == null || val.getImage() == null) {
					continue;
				}
				String key = entry.getKey();
				if (val.visiable) {
					// After success the door is clipped to its starting rectangle, so the part
					// that has slid left of it is not drawn.
					if (isSuccessFlag && key.equalsIgnoreCase(door)) {
						canvas.save();
						canvas.clipRect(doorRect.left, doorRect.top,
								doorRect.right, doorRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getX(),val.getY(), paint);
						canvas.restore();
					}else{
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);
					}
				}
			}
		}
	}

	/**
	 * Called by the button press so each group in the sequence starts from all pits dark.
	 */
	public void clearFire(){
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
}
