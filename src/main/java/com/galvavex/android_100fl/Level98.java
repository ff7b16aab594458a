/*
 * Runs a keypad-and-door puzzle level. Touches on ten digit buttons append to a shared
 * StringBuffer, which onDraw paints as right-aligned digital text, and the enter button compares
 * that buffer with correctNumber. A match locks input and posts runnableOpen, which slides the
 * door and the text left step by step until the door has moved past its own width, then sets
 * isSuccessFlag so that only the next arrow responds. A mismatch shows ERROR and posts
 * runnableError to blink it before clearing the buffer. Dragging with the brush tool over the
 * cover lowers alphaDust, which fades the cover bitmap.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level98 extends LevelView {
	private String str_arrow_next = "arrow_next";
	private String screenBackground = "screenBackground";
	private String door = "door";
	private String strDbCover = "dbCover";
	private String strDbHint = "dbHint";
	private String strDbNum = "dbNum";
	private Paint paint;

	/**
	 * Only a five-character entry is compared, and Integer.parseInt of an entry such as "05237"
	 * gives 5237, so an entry with a leading zero can never match.
	 */
	private Integer correctNumber = 52375;
	private Paint paintResult;
	private boolean isOpenDoor = false;
	private float textX;
	private float textY;
	private int doorWidth;
	private Rect doorRect;

	private boolean isSuccessFlag = false;
	private String soundName = "num";

	public int[] x = new int[4];
	/**
	 * Keypad grid in iOS units, converted by initRect. The first three entries are digit columns
	 * and the last is the enter button's column; corY likewise holds the three digit rows plus the
	 * bottom row shared by 0 and enter.
	 */
	public int[] corX = { 160, 280, 400, 350 };
	public int[] y = new int[4];
	public int[] corY = { 315, 375, 438, 495 };
	Rect rectEnter;
	NumberCount[] number;

	/**
	 * Distance the door has slid so far. It is only ever increased, so the open animation runs
	 * once per instance.
	 */
	float moveWidth = 0;
	/**
	 * Re-posts itself every Global.THREADSLEEPTIME ms, moving the door and the text left by
	 * DOORMOVESTEP and redrawing only doorRect, until moveWidth exceeds doorWidth. It then
	 * releases the input lock, hides the text, clears the buffer and sets isSuccessFlag.
	 */
	Runnable runnableOpen = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				if (moveWidth <= doorWidth) {

					items.get(door).setX(
							items.get(door).getX()
									- Global.DOORMOVESTEP);
					textX = textX - Global.DOORMOVESTEP;
					invalidate(doorRect);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					context.isLock = false;

					paintResult.setAlpha(0);
					isSuccessFlag = true;
					sb.setLength(0);
					invalidate();
				}
			}
		}

	};

	/**
	 * Blink counter for runnableError. Because it starts at 3, the first error toggles the label
	 * three times (count 3, 4, 5) before the reset at 6; later errors start from 0 and toggle six
	 * times.
	 */
	private int count = 3;
	/**
	 * Toggles the visibility of the strDbNum slot every 100 ms. When done, it clears the ERROR
	 * text, leaves the slot visible and releases the input lock that onTouchEvent set.
	 */
	Runnable runnableError = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				if (count > 5) {
					count = 0;
					sb.setLength(0);
					items.get(strDbNum).setVisiable(true);
					invalidate();
					context.isLock = false;
				} else {
					if (items.get(strDbNum).visiable) {
						items.get(strDbNum).setVisiable(false);
					} else {
						items.get(strDbNum).setVisiable(true);
					}
					count++;
					invalidate();
					handler.postDelayed(this, 100);
				}

			}

		}
	};

	/**
	 * initRect must run before the first touch, because onTouchEvent iterates number. items is
	 * re-sorted after initDrawable so that onDraw paints the entries in the order mapSort returns.
	 */
	public Level98(Main context) {
		super(context);
		initRect();
		initPaint();
		initDrawable();
		initCor();
		items = Utils.mapSort(items);
	}

	/**
	 * The door bean's bounds fix doorRect, which later clips the sliding door and text so they
	 * vanish at its left edge. doorWidth adds 10 so the door slides entirely outside that clip.
	 */
	public void initDrawable() {
		items.put(
				screenBackground,
				new DrawableBean(context, 0, 0, R.drawable.level98_bg,
						0));

		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));
		DrawableBean doorBean = new DrawableBean(context, 127, 218,
				R.drawable.level98_door, 10);
		// The bitmap of dbNum is never drawn. Its entry only gives the entered text a place in the
		// draw order and a visibility flag for blinking.
		DrawableBean dbNum = new DrawableBean(context,
				R.drawable.level102_button_1,
				15);
		items.put(strDbNum, dbNum);
		doorWidth = doorBean.getImage().getWidth() + 10;
		doorRect = new Rect();
		doorRect.left = (int) doorBean.getX();
		doorRect.top = (int) doorBean.getY();
		doorRect.right = (int) doorBean.getX() + doorBean.getImage().getWidth();
		doorRect.bottom = (int) doorBean.getY()
				+ doorBean.getImage().getHeight();
		items.put(door, doorBean);
		DrawableBean dbCover = new DrawableBean(context, 0, 449,
				R.drawable.level98_cover,
				30);
		items.put(strDbCover, dbCover);
		DrawableBean dbHint = new DrawableBean(context, 0, 449,
				R.drawable.level98_hint,
				20);
		items.put(strDbHint, dbHint);
	}

	@Override
	void start() {

		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
		context.loadSound(soundName);
	}

	@Override
	void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
		context.removeSound(soundName);
		number = null;
	}

	float startY = 0;
	float startX = 0;

	/**
	 * Every event is ignored while context.isLock is set, and both animations hold that lock until
	 * they finish.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			final int action = event.getAction();

			// After success, only a down on the next arrow has an effect here; every event is then
			// passed to the superclass.
			if (isSuccessFlag) {

				if (action == MotionEvent.ACTION_DOWN) {
					if (Utils.isContainPoint(items.get(str_arrow_next), x, y)) {
						victory();
						context.playSound("victory");
					}
				}
				return super.onTouchEvent(event);
			}

			switch (event.getAction()) {
			// Fading needs the brush selected in the toolbar and the pointer inside the cover
			// bitmap's bounds.
			case MotionEvent.ACTION_MOVE:
				if (Utils.isContainPoint(items.get(strDbCover), x, y)) {
					String pro = getProperty();
					if (pro != null && "level91_toolbar_brush".equals(pro)) {
						clearDust(y, x);
					}
				}
				break;

			case MotionEvent.ACTION_DOWN:
				startY = y;
				startX = x;
				// Stops at the first button that contains the point. Digits are accepted while the
				// buffer length is at most 12, so up to 13 digits can show.
				for (int i = 0; i < number.length; i++) {
					if (number[i].getRect().contains(x, y)) {
						context.playSound(soundName);
						System.out.println("选中 =" + number[i].getNumber());
						if (sb.length() <= 12) {
							sb.append(number[i].getNumber());
							invalidate();
						}

						break;
					}
				}
				// An empty buffer and a wrong entry both lead to ERROR. The wrong-entry branch
				// clears the digits first, so for example 52374 is replaced by ERROR. In both
				// cases the lock stays until runnableError finishes.
				if (rectEnter.contains(x, y)) {

					context.playSound(soundName);

					if (!"".equalsIgnoreCase(sb.toString())) {
						if (sb.length() == 5
								&& correctNumber.intValue() == Integer
										.parseInt(sb.toString())) {
							isOpenDoor = true;
							context.isLock = true;
							handler.postDelayed(runnableOpen, 100);
						} else {
							sb.setLength(0);
							sb.append("ERROR");
							invalidate();
							context.isLock = true;
							handler.postDelayed(runnableError, 100);
						}
					} else {
						sb.append("ERROR");
						context.isLock = true;
						handler.postDelayed(runnableError, 100);
					}

				}

				break;
			}

		}

		return true;
	}

	/**
	 * Draws entries in map order. The strDbNum slot is painted as the buffer text and the cover
	 * uses paintDustAlpha with the current alphaDust. Once isOpenDoor is set, the door and the
	 * text are clipped to doorRect.
	 */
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
					if (val.visiable) {
						if (key.equalsIgnoreCase(strDbNum)) {
							System.out.println("isoppendo=" + isOpenDoor);
							if (isOpenDoor) {
								System.out.println("开门");
								canvas.save();
								canvas.clipRect(doorRect.left, doorRect.top,
										doorRect.right, doorRect.bottom);
								canvas.drawText(sb.toString(), textX, textY,
										paintResult);
								canvas.restore();
							} else {
								System.out.println("进入isOpenDoor");
								canvas.drawText(sb.toString(), textX, textY,
										paintResult);
							}
						} else {

							if (isOpenDoor && key.equalsIgnoreCase(door)) {
								canvas.save();
								canvas.clipRect(doorRect.left, doorRect.top,
										doorRect.right, doorRect.bottom);
								canvas.drawBitmap(val.getImage(), val.getX(),
										val.getY(), paint);
								canvas.restore();
							} else if (key.equalsIgnoreCase(strDbCover)) {
								paintDustAlpha.setAlpha(alphaDust);
								canvas.drawBitmap(val.getImage(), val.getX(),
										val.getY(), paintDustAlpha);
							} else {
								canvas.drawBitmap(val.getImage(), val.getX(),
										val.getY(), paint);
							}
						}
					}
				}
			}
		}
	}

	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paintDustAlpha = new Paint();
		paintDustAlpha.setAntiAlias(true);
		paintResult = new Paint();
		paintResult.setAntiAlias(true);
		paintResult.setColor(Color.BLACK);

		// Right alignment anchors the end of the text at textX, so each new digit pushes the
		// earlier ones to the left.
		paintResult.setTextAlign(Paint.Align.RIGHT);
		paintResult.setTextSize((float) 30 * (float) Global.zoomRate);
		paintResult.setTypeface(Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/DS-DIGIB.ttf"));
	}

	/**
	 * The two beans are loaded only to measure the button bitmaps, and every digit uses the size
	 * of the number button. Digits 1–3, 4–6 and 7–9 sit on rows y[0]–y[2] across columns
	 * x[0]–x[2]; 0 sits at x[0], y[3] and enter at x[3], y[3].
	 */
	public void initRect() {
		number = new NumberCount[10];
		DrawableBean dbNumber = new DrawableBean(context, 100f, 1f,
				R.drawable.level98_button_num,
				60);
		DrawableBean enter = new DrawableBean(context, 100f, 1f,
				R.drawable.level98_button_enter,
				60);

		int width = dbNumber.getImage().getWidth();
		int height = dbNumber.getImage().getHeight();
		x[0] = Utils.convertiOSUnit2CurrentDeviceUnit(corX[0], Global.zoomRate);
		x[1] = Utils.convertiOSUnit2CurrentDeviceUnit(corX[1], Global.zoomRate);
		x[2] = Utils.convertiOSUnit2CurrentDeviceUnit(corX[2], Global.zoomRate);
		x[3] = Utils.convertiOSUnit2CurrentDeviceUnit(corX[3], Global.zoomRate);
		y[0] = Utils.convertiOSUnit2CurrentDeviceUnit(corY[0], Global.zoomRate);
		y[1] = Utils.convertiOSUnit2CurrentDeviceUnit(corY[1], Global.zoomRate);
		y[2] = Utils.convertiOSUnit2CurrentDeviceUnit(corY[2], Global.zoomRate);
		y[3] = Utils.convertiOSUnit2CurrentDeviceUnit(corY[3], Global.zoomRate);

		number[0] = new NumberCount(new Rect(x[0], y[3], x[0] + width, y[3]
				+ height), 0);
		number[1] = new NumberCount(new Rect(x[0], y[0], x[0] + width, y[0]
				+ height), 1);
		number[2] = new NumberCount(new Rect(x[1], y[0], x[1] + width, y[0]
				+ height), 2);
		number[3] = new NumberCount(new Rect(x[2], y[0], x[2] + width, y[0]
				+ height), 3);
		number[4] = new NumberCount(new Rect(x[0], y[1], x[0] + width, y[1]
				+ height), 4);
		number[5] = new NumberCount(new Rect(x[1], y[1], x[1] + width, y[1]
				+ height), 5);
		number[6] = new NumberCount(new Rect(x[2], y[1], x[2] + width, y[1]
				+ height), 6);
		number[7] = new NumberCount(new Rect(x[0], y[2], x[0] + width, y[2]
				+ height), 7);
		number[8] = new NumberCount(new Rect(x[1], y[2], x[1] + width, y[2]
				+ height), 8);
		number[9] = new NumberCount(new Rect(x[2], y[2], x[2] + width, y[2]
				+ height), 9);
		rectEnter = new Rect(x[3], y[3], x[3] + enter.getImage().getWidth(),
				y[3] + enter.getImage().getHeight());

	}

	private Paint paintDustAlpha;
	private int alphaDust = 255;

	private StringBuffer sb = new StringBuffer();

	Handler handler = new Handler();

	public void initCor() {
		textX = Utils.convertiOSUnit2CurrentDeviceUnit((float) 500,
				Global.zoomRate);
		textY = Utils.convertiOSUnit2CurrentDeviceUnit((float) 280,
				Global.zoomRate);
	}

	/**
	 * Once the pointer is at least 30 px from where the gesture went down on either axis, each
	 * move event subtracts 8 from alphaDust, clamped at 0. Starting from 255, the cover is fully
	 * transparent after 32 such moves (255 − 8×31 = 7, then −1 clamps to 0).
	 */
	private void clearDust(float y, float x) {
		if (Math.abs(y - startY) >= 30 || Math.abs(x - startX) >= 30) {
			alphaDust = alphaDust - 8;
			if (alphaDust <= 0) {
				alphaDust = 0;
			}
			invalidate();
		}

	}

	/**
	 * Pairs a keypad hit rectangle with the digit that is appended when the rectangle is touched.
	 */
	class NumberCount {
		Rect rect;
		int number;

		public NumberCount(Rect rect, int number) {
			super();
			this.rect = rect;
			this.number = number;
		}

		public Rect getRect() {
			return rect;
		}

		public void setRect(Rect rect) {
			this.rect = rect;
		}

		public int getNumber() {
			return number;
		}

		public void setNumber(int number) {
			this.number = number;
		}
	}

}
