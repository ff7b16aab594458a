/*
 * Runs a keypad puzzle level: tapping digit buttons feeds check(), which tracks progress through
 * the fixed sequence 1, 6, 4, 3. When 3 completes the sequence, the touch handler sets opening,
 * adds the next-arrow item and starts runnable. Each runnable tick slides the door and the digit
 * buttons left together and reposts itself until the door has moved its full width, then sets
 * isVictory. onDraw masks the door and, while opening, the digits so they appear only inside the
 * door's original rectangle. Only after isVictory does a tap on the arrow call victory().
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level15 extends LevelView
{
	private static final String screenBackground = "screenBackground";
	private static final String number1 = "number1";
	private static final String number2 = "number2";
	private static final String number3 = "number3";
	private static final String number4 = "number4";
	private static final String number5 = "number5";
	private static final String number6 = "number6";
	private static final String number7 = "number7";
	private static final String number8 = "number8";
	private static final String number9 = "number9";
	private static final String buttonSound = "num";
	private static final String arrow_next = "arrow_next";
	/**
	 * The sequence check() walks through; its last digit is the 3 that the touch handler treats as
	 * the unlock trigger.
	 */
	private static final int[] code = new int[] { 1, 6, 4, 3 };
	/**
	 * Equals the door's constructor x of 128 and is multiplied by Global.zoomRate before comparing
	 * with bean positions, so a digit is dropped once it has slid fully left of the door's
	 * starting edge.
	 */
	private static final float Left_Boundary = 128f;

	private boolean isVictory = false;
	/**
	 * Set once the code is complete; it blocks further digit input and switches onDraw to masking
	 * the digits.
	 */
	private boolean opening = false;
	private Paint paint; private int doorWidth;
	/**
	 * How many code digits have matched so far, from 0 to 4; it indexes code in check().
	 */
	private int current = 0;
	/**
	 * Total distance the door has slid, compared against doorWidth by runnable to decide when to
	 * stop.
	 */
	int moveWidth = 0;
	Handler handler = new Handler();

	public Level15(Main context)
	{
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level015_bg_hd, 0));
		paint = new Paint();
		paint.setAntiAlias(true);
		DrawableBean dbean = new DrawableBean(context, 128, 219,
				R.drawable.level015_door_hd, 2);
		items.put("door_left", dbean);
		doorRect_left = new Rect();
		doorRect_left.left = (int) dbean.getX();
		doorRect_left.top = (int) dbean.getY();
		doorRect_left.right = (int) dbean.getX() + dbean.getImage().getWidth();
		doorRect_left.bottom = (int) dbean.getY() + dbean.getImage().getHeight();
		doorWidth = dbean.getImage().getWidth();
		items.put(number1, new DrawableBean(context, 171, 267,
				R.drawable.level015_number_1_hd, 3));
		items.put(number2, new DrawableBean(context, 289, 267,
				R.drawable.level015_number_2_hd, 3));
		items.put(number3, new DrawableBean(context, 413, 267,
				R.drawable.level015_number_3_hd, 3));
		items.put(number4, new DrawableBean(context, 171, 369,
				R.drawable.level015_number_4_hd, 3));
		items.put(number5, new DrawableBean(context, 289, 369,
				R.drawable.level015_number_5_hd, 3));
		items.put(number6, new DrawableBean(context, 413, 369,
				R.drawable.level015_number_6_hd, 3));
		items.put(number7, new DrawableBean(context, 171, 483,
				R.drawable.level015_number_7_hd, 3));
		items.put(number8, new DrawableBean(context, 289, 483,
				R.drawable.level015_number_8_hd, 3));
		items.put(number9, new DrawableBean(context, 413, 483,
				R.drawable.level015_number_9_hd, 3));
		// The map is re-sorted after all puts; the touch handler does the same after adding the
		// arrow later.
		items = Utils.mapSort(items);
		context.loadSound(buttonSound);
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// While the context is locked, all input goes to the base view and none of the level's
		// logic runs.
		if (context.isLock)
		{
			return super.onTouchEvent(event);
		}
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// The arrow is added only once the code is complete, but the tap works only after the
			// slide has finished and isVictory is set.
			if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
			{
				context.playSound("victory");
				victory();
			} else if (!opening)
			{
				// Each digit has its own independent hit test rather than an else-if chain, so
				// overlapping buttons would each register.
				if (Utils.isContainPoint(items.get(number1), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					check(1);
				}
				if (Utils.isContainPoint(items.get(number2), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					check(2);
				}
				if (Utils.isContainPoint(items.get(number3), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					// Only this button's result is used because 3 is the final code digit;
					// check(3) returns true only when current was 3, meaning 1, 6, 4 came just
					// before.
					if (check(3))
					{
						opening = true;
						handler.postDelayed(runnable, Global.THREADSLEEPTIME);
						items.put(arrow_next, new DrawableBean(context, 283, 345,
								R.drawable.level001_button_next_hd, 1));
						items = Utils.mapSort(items);
						invalidate();
						// Leaves the switch right away so no later digit test can run in the same
						// touch after the door starts opening.
						break;
					}
				}
				if (Utils.isContainPoint(items.get(number4), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					check(4);
				}
				if (Utils.isContainPoint(items.get(number5), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					check(5);
				}
				if (Utils.isContainPoint(items.get(number6), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					check(6);
				}
				if (Utils.isContainPoint(items.get(number7), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					check(7);
				}
				if (Utils.isContainPoint(items.get(number8), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					check(8);
				}
				if (Utils.isContainPoint(items.get(number9), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					check(9);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			// Actions other than down, move and up are passed to the base view; the three handled
			// ones are consumed.
			return super.onTouchEvent(event);
		}
		return true;
	}

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (items != null)
		{
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter.next();
				DrawableBean val = entry.getValue();
				// Skips entries whose bean or bitmap is missing, such as digits that runnable has
				// already removed.
				if (val == null || val.getImage() == null)
				{
					continue;
				}
				String key = entry.getKey();
				if (key.equalsIgnoreCase("door_left") && doorRect_left != null)
				{
					paint.setFilterBitmap(false);
					// The offscreen layer is bounded by the door's original rectangle, so anything
					// drawn outside the frame is discarded.
					int saveCount_left = canvas.saveLayer(doorRect_left.left, doorRect_left.top,
							doorRect_left.right, doorRect_left.bottom, null, Canvas.ALL_SAVE_FLAG);
					// Paints the mask from the frame's left edge to the door's current right edge;
					// SRC_IN then keeps only the bitmap pixels that overlap this mask.
					canvas.drawRect(doorRect_left.left, doorRect_left.top, val.getX()
							+ val.getImage().getWidth(), doorRect_left.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount_left);
				} else if (key.equalsIgnoreCase("door_right") && doorRect_right != null)
				{
					paint.setFilterBitmap(false);
					int saveCount_right = canvas.saveLayer(doorRect_right.left, doorRect_right.top,
							doorRect_right.right, doorRect_right.bottom, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawRect(val.getX(), doorRect_right.top, doorRect_right.right,
							doorRect_right.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount_right);
				} else if (opening
						&& (key.equalsIgnoreCase(number1) || key.equalsIgnoreCase(number2)
								|| key.equalsIgnoreCase(number3) || key.equalsIgnoreCase(number4)
								|| key.equalsIgnoreCase(number5) || key.equalsIgnoreCase(number6)
								|| key.equalsIgnoreCase(number7) || key.equalsIgnoreCase(number8) || key
									.equalsIgnoreCase(number9)))
				{
					// While opening, each digit is masked by its own bounds inside a layer limited
					// to the door frame, so digits vanish as they cross the frame's left edge.
					paint.setFilterBitmap(true);
					int saveCount_left = canvas.saveLayer(doorRect_left.left, doorRect_left.top,
							doorRect_left.right, doorRect_left.bottom, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawRect(val.getX(), val.getY(), val.getX() + val.getImage().getWidth(),
							val.getY() + val.getImage().getHeight(), paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(saveCount_left);
				} else
				{
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				}
			}
		}
	}

	/**
	 * Returns true on a match, and also when a mismatched 1 restarts the sequence; any other
	 * mismatch resets current to 0 and returns false.
	 */
	private boolean check(int number)
	{
		boolean result = true;
		if (code[current] == number)
		{
			current++;
		} else
		{
			current = 0;
			// a wrong digit that is the first code digit starts a new attempt
			if (number == 1)
			{
				// The recursive call sees current 0 and matches code[0], so pressing 1, 6, 1
				// leaves current at 1 instead of 0.
				check(number);
			} else
			{
				result = false;
			}
		}
		return result;
	}

	void destroy()
	{
		context.removeSound(buttonSound);
	}

	void start()
	{
		context.showPropertys("level013_toolbar_hammer_hd");
	}

	Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (items != null)
			{
				// Moves by Global.DOORMOVESTEP per tick until moveWidth passes doorWidth; with a
				// step of 10 and a width of 100 that is 11 moves, and the next tick sets
				// isVictory.
				if (moveWidth <= doorWidth)
				{
					for (int i = 1; i < 10; i++)
					{
						DrawableBean dbean = items.get("number" + i);
						if (dbean != null)
						{
							// Compares the digit's right edge with the scaled boundary; digits
							// past it are removed so onDraw no longer draws them.
							if ((dbean.getX() + dbean.getImage().getWidth()) <= (Left_Boundary * Global.zoomRate))
							{
								items.remove("number" + i);
							} else
							{
								dbean.setX(items.get("number" + i).getX() - Global.DOORMOVESTEP);
							}
						}
					}
					// The door moves by the same step as the digits, so they stay aligned while
					// sliding.
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else
				{
					isVictory = true;
				}
				postInvalidate();
			}
		}
	};
}
