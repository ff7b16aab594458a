/*
 * A candle puzzle level: three candles can be lit while the torch property is selected or put out
 * while no property is selected, and each change is stored as a signed candle number in
 * userSeclect. checkIsSuccess compares the steps so far with compare, clears them on the first
 * mismatch, and opens the door once all eight match. Opening sets isSuccessFlag and
 * context.isLock, then runnableColse slides the door left each tick until it has moved past its
 * own width and unlocks input. onDraw clips the door to its starting rectangle so it disappears as
 * it slides, and after success a tap on the arrow calls victory. Each lit flame is animated by its
 * own runnable, which takes frames from the shared anim_one every 100 ms while that flame is
 * visible.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

public class Level85 extends LevelView {

	Paint paint;

	private String screenBackground = "screenBackground";
	private String door = "level085_door";

	private String strCandleOne = "candleOne";
	private String strCandleTwo = "candleTwo";
	private String strCandleThr = "candleThr";

	private String strDbCandleOneFire = "dbCandleOneFire";
	private String StrDbCandleTwoFire = "dbCandleTwoFire";
	private String StrDbCandleThrFire = "dbCandleThrFire";

	/**
	 * Tag values stored on each flame bean, so a tap that would not change a candle's state is
	 * ignored.
	 */
	private int fire = 1;
	private int none = 0;

	// flag by User select
	private int currentPosition = 0;
	// flag by success condition
	private boolean isSuccessFlag = false;

	/**
	 * Target sequence set in start(): a positive n means light candle n and a negative n means put
	 * out candle n.
	 */
	private int[] compare;
	/**
	 * Steps the player has made, written at currentPosition; it has the same length as compare.
	 */
	private int[] userSeclect;
	private String eFireWood = "e_fire_wood";
	private DrawableBean dbCandleOne, dbCandleTwo, dbCandleThr, dbCandleOneFire, dbCandleTwoFire, dbCandleThrFire;

	private int doorWidth;
	private Rect doorRect;

	Handler handler = new Handler();

	public boolean isNoDaoju = false;

	public String str_arrow_next = "arrow_next";

	/******************************* anim *********************************/

	private Matrix matrix = new Matrix();
	/**
	 * Six flame frames, each scaled to 30 percent. Only their bitmaps are used, copied onto the
	 * flame beans by the runnables.
	 */
	private DrawableBean[] animImages = new DrawableBean[6];
	private FrameAnimation anim_one;

	/**
	 * Runs while candle three's flame is visible, showing the next frame of anim_one and
	 * rescheduling itself every 100 ms. Hiding the flame or a null items stops it at the next
	 * tick. All three runnables share the one FrameAnimation.
	 */
	Runnable runnable_anim3 = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				if (dbCandleThrFire.isVisiable()) {
					dbCandleThrFire.setImage(anim_one.play().getImage());
					postInvalidate();
					handler.postDelayed(this, 100);
				}
			}
		}
	};
	Runnable runnable_anim2 = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				if (dbCandleTwoFire.isVisiable()) {
					dbCandleTwoFire.setImage(anim_one.play().getImage());
					postInvalidate();
					handler.postDelayed(this, 100);
				}
			}
		}
	};

	Runnable runnable_anim1 = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				if (dbCandleOneFire.isVisiable()) {
					dbCandleOneFire.setImage(anim_one.play().getImage());
					postInvalidate();
					handler.postDelayed(this, 100);
				}
			}
		}
	};

	/**
	 * Builds all beans once. With downX 46, the candles sit at x 46, 286 and 532 (y 493), and the
	 * flames sit 19 px to the right of each candle (65, 305, 551) at y 435, hidden until lit.
	 */
	public Level85(Main context) {
		super(context);

		Bitmap bitmapTemOne = initImage(R.drawable.fire_01);
		Bitmap bitmapFireOne = Bitmap.createScaledBitmap(bitmapTemOne, (int) (bitmapTemOne.getWidth() * 0.3),
				(int) (bitmapTemOne.getHeight() * 0.3), false);

		Bitmap bitmapTemTwo = initImage(R.drawable.fire_02);
		Bitmap bitmapFireTwo = Bitmap.createScaledBitmap(bitmapTemTwo, (int) (bitmapTemTwo.getWidth() * 0.3),
				(int) (bitmapTemTwo.getHeight() * 0.3), false);

		Bitmap bitmapTemThr = initImage(R.drawable.fire_03);
		Bitmap bitmapFireThr = Bitmap.createScaledBitmap(bitmapTemThr, (int) (bitmapTemThr.getWidth() * 0.3),
				(int) (bitmapTemThr.getHeight() * 0.3), false);

		Bitmap bitmapTemFour = initImage(R.drawable.fire_04);
		Bitmap bitmapFireFour = Bitmap.createScaledBitmap(bitmapTemFour, (int) (bitmapTemFour.getWidth() * 0.3),
				(int) (bitmapTemFour.getHeight() * 0.3), false);

		Bitmap bitmapTemFive = initImage(R.drawable.fire_05);
		Bitmap bitmapFireFive = Bitmap.createScaledBitmap(bitmapTemFive, (int) (bitmapTemFive.getWidth() * 0.3),
				(int) (bitmapTemFive.getHeight() * 0.3), false);

		Bitmap bitmapTemSix = initImage(R.drawable.fire_06);
		Bitmap bitmapFireSix = Bitmap.createScaledBitmap(bitmapTemSix, (int) (bitmapTemSix.getWidth() * 0.3),
				(int) (bitmapTemSix.getHeight() * 0.3), false);

		float downY = 493;
		animImages[0] = new DrawableBean(context, 21, downY, 20);
		animImages[0].setImage(bitmapFireOne);
		animImages[1] = new DrawableBean(context, 21, downY, 20);
		animImages[1].setImage(bitmapFireTwo);
		animImages[2] = new DrawableBean(context, 21, downY, 20);
		animImages[2].setImage(bitmapFireThr);
		animImages[3] = new DrawableBean(context, 21, downY, 20);
		animImages[3].setImage(bitmapFireFour);
		animImages[4] = new DrawableBean(context, 21, downY, 20);
		animImages[4].setImage(bitmapFireFive);
		animImages[5] = new DrawableBean(context, 21, downY, 20);
		animImages[5].setImage(bitmapFireSix);

		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level085_bg, 0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));

		DrawableBean dbDoor = new DrawableBean(context, 128, 218, R.drawable.level085_door, 10);
		items.put(door, dbDoor);

		// The door's bounds are captured before it moves. onDraw clips to this fixed rectangle, so
		// the sliding door is cut away rather than drawn over the wall.
		doorWidth = dbDoor.getImage().getWidth();
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

		float downX = 46;

		Bitmap bitmap = initImage(R.drawable.level085_candle);

		dbCandleOne = new DrawableBean(context, downX, 493, 15);
		dbCandleOne.setImage(bitmap);

		dbCandleTwo = new DrawableBean(context, downX + 240, 493, 15);
		dbCandleTwo.setImage(bitmap);

		dbCandleThr = new DrawableBean(context, downX + 240 + 246, 493, 15);
		dbCandleThr.setImage(bitmap);

		items.put(strCandleOne, dbCandleOne);
		items.put(strCandleTwo, dbCandleTwo);
		items.put(strCandleThr, dbCandleThr);

		float fireY = 435;

		dbCandleOneFire = new DrawableBean(context, downX + 19, fireY, 16);
		dbCandleOneFire.setVisiable(false);

		dbCandleTwoFire = new DrawableBean(context, downX + 240 + 19, fireY, 16);
		dbCandleTwoFire.setVisiable(false);

		dbCandleThrFire = new DrawableBean(context, downX + 240 + 246 + 19, fireY, 16);
		dbCandleThrFire.setVisiable(false);

		items.put(strDbCandleOneFire, dbCandleOneFire);
		items.put(StrDbCandleTwoFire, dbCandleTwoFire);
		items.put(StrDbCandleThrFire, dbCandleThrFire);

		// items is replaced by the result of Utils.mapSort after every entry is added. onDraw
		// walks this map, so drawing order comes from the sorted map.
		items = Utils.mapSort(items);

		anim_one = new FrameAnimation(animImages);

	}

	@Override
	public void start() {
		context.loadSound(eFireWood);
		// 增加道具
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");

		paint = new Paint();
		// In order: light 2, light 1, light 3, put out 3, put out 1, light 1, put out 1, put out
		// 2.
		compare = new int[] { 2, 1, 3, -3, -1, 1, -1, -2 };
		userSeclect = new int[compare.length];
	}

	/** 移动门的速度 */
	int moveWidth = 0;
	/**
	 * moveWidth is an int, so each += moveStep truncates the sum, while the door's x moves by the
	 * full float step.
	 */
	float moveStep = Global.DOORMOVESTEP;
	/**
	 * Example with a step of 5 and a door width of 100: ticks 1 to 20 move the door (moveWidth
	 * reaches 100), and tick 21 gives 105 > 100, so the door stops and input is unlocked.
	 */
	Runnable runnableColse = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				moveWidth += moveStep;
				if (moveWidth <= doorWidth) {
					items.get(door).setX(items.get(door).getX() - moveStep);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					context.isLock = false;
				}
			}
		}
	};

	@Override
	public void openTheDoor() {
		setOpen(true);
		isSuccessFlag = true;
		context.isLock = true;
		handler.post(runnableColse);
	}

	@Override
	public void destroy() {
		// 移除道具
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		for (DrawableBean i : animImages) {
			i.recycle();
		}
		animImages = null;
		context.removeSound(eFireWood);
		anim_one.destroy();
	}

	/**
	 * Decodes a resource and, when zoomRate is not 1, rescales it by zoomRateRes. In that case the
	 * unscaled bitmap is recycled and only the copy is returned.
	 */
	private Bitmap initImage(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (Global.zoomRate != 1) {
			matrix.setScale((float) Global.zoomRateRes, (float) Global.zoomRateRes);
			Bitmap retImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			return retImage;
		}
		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				boolean isGetFire = false;
				String pro = getProperty();
				if (pro != null && "level059_toolbar_torch".equals(pro)) {
					isGetFire = true;
				}

				if (pro == null) {
					isNoDaoju = true;
				} else {
					isNoDaoju = false;
				}

				// once solved, the candles no longer record steps
				if (!isSuccessFlag && Utils.isContainPoint(items.get(strCandleOne), event.getX(), event.getY())) {
					if (isGetFire) {
						// 重复点击的话不生效
						if (dbCandleOneFire.getTag() == fire) {
							// A tap that would not change the candle returns early, so nothing is
							// recorded and super.onTouchEvent is skipped.
							return true;
						}
						// The index stays in range: each write is followed by checkIsSuccess,
						// which either resets currentPosition on a mismatch or, at the eighth
						// matching step, sets isSuccessFlag so no more steps are written.
						userSeclect[currentPosition] = 1;
						currentPosition++;
						dbCandleOneFire.setVisiable(true);
						dbCandleOneFire.setTag(fire);
						context.playSound(eFireWood);
						// The first frame appears after 100 ms; until then the flame bean shows
						// whatever image it holds.
						handler.postDelayed(runnable_anim1, 100);
						checkIsSuccess();
					} else {
						if (isNoDaoju) {
							// 重复点击的话不生效
							if (dbCandleOneFire.getTag() == none) {
								return true;
							}
							// Putting a candle out hides the flame, which also ends that candle's
							// animation loop at its next tick.
							userSeclect[currentPosition] = -1;
							currentPosition++;
							dbCandleOneFire.setVisiable(false);
							dbCandleOneFire.setTag(none);
							checkIsSuccess();
						}
					}
					postInvalidate();
				} else if (!isSuccessFlag && Utils.isContainPoint(items.get(strCandleTwo), event.getX(), event.getY())) {
					if (isGetFire) {
						// 重复点击的话不生效
						if (dbCandleTwoFire.getTag() == fire) {
							return true;
						}
						userSeclect[currentPosition] = 2;
						currentPosition++;
						dbCandleTwoFire.setVisiable(true);
						dbCandleTwoFire.setTag(fire);
						context.playSound(eFireWood);
						handler.postDelayed(runnable_anim2, 100);
						checkIsSuccess();
					} else {
						if (isNoDaoju) {
							// 重复点击的话不生效
							if (dbCandleTwoFire.getTag() == none) {
								return true;
							}
							userSeclect[currentPosition] = -2;
							currentPosition++;
							dbCandleTwoFire.setVisiable(false);
							dbCandleTwoFire.setTag(none);
							checkIsSuccess();
						}
					}
					postInvalidate();
				} else if (!isSuccessFlag && Utils.isContainPoint(items.get(strCandleThr), event.getX(), event.getY())) {
					if (isGetFire) {
						// 重复点击的话不生效
						if (dbCandleThrFire.getTag() == fire) {
							return true;
						}
						userSeclect[currentPosition] = 3;
						currentPosition++;
						dbCandleThrFire.setVisiable(true);
						dbCandleThrFire.setTag(fire);
						context.playSound(eFireWood);
						handler.postDelayed(runnable_anim3, 100);
						checkIsSuccess();
					} else {
						if (isNoDaoju) {
							// 重复点击的话不生效
							if (dbCandleThrFire.getTag() == none) {
								return true;
							}
							userSeclect[currentPosition] = -3;
							currentPosition++;
							dbCandleThrFire.setVisiable(false);
							dbCandleThrFire.setTag(none);
							checkIsSuccess();
						}
					}
					postInvalidate();
				} else if (isSuccessFlag) {
					if (Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
				break;
			default:
				break;
			}
		}
		// Every event is passed on to LevelView, except duplicate candle taps, which returned
		// above.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						if (isSuccessFlag && key.equalsIgnoreCase(door)) {
							// 绘制门部分
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							canvas.restore();
						} else {
							if (val.visiable) {
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Example: after steps 2, 1, 3, a fourth step of -1 differs from compare[3] = -3, so all steps
	 * are cleared and counting restarts at 0. The candles keep their current flames, and the wrong
	 * step is not kept as the first step of a new attempt.
	 */
	public void checkIsSuccess() {
		// step1: check order
		boolean isSuccess = true;
		for (int i = 0; i < currentPosition; i++) {
			if (compare[i] != userSeclect[i]) {
				for (int j = 0; j < userSeclect.length; j++) {
					userSeclect[j] = 0;
				}
				currentPosition = 0;
				isSuccess = false;
				break;
			}
		}
		if (!isSuccess) {
			return;
		}
		// step2: all steps done in order, open the door
		if (isSuccess && currentPosition == userSeclect.length) {
			openTheDoor();
			return;
		}
	}

}
