/*
 * Runs a number-door puzzle: each door shows a center number, plus an operator and operand on two
 * opposite edges, and swiping across the door applies one edge's operation to choose the next door
 * from doorMap. onTouchEvent measures the swipe on the UI thread, records its direction in the
 * current Door and starts a DoorThread. The thread slides a strip holding the current and next
 * door bitmaps with postInvalidate, then makes the next door current. The isDoorMoving flag,
 * shared by both sides, blocks new swipes during a flip. Reaching 73 calls openTheDoor, whose
 * Runnable slides the door away and sets isVictory, after which a tap on the next arrow ends the
 * level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class Level73 extends LevelView {

	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String front = "front";

	// 四个运算符 + - * /
	private final String[] operatorResouces = { "+", "-", "*", "/" };
	/**
	 * Becomes true only when the victory slide has finished; until then taps on the next arrow are
	 * ignored.
	 */
	private boolean isVictory = false;
	/**
	 * maxTextSize is for the center number and minTextSize for edge operators and operands, scaled
	 * by zoomRate like every position here.
	 */
	private float minTextSize = 35.0f * Global.zoomRate;
	private float maxTextSize = 90.0f * Global.zoomRate;
	/*
	 * 手指滑动的距离超过 touchLength 时翻门
	 */
	private float touchLength;

	private DrawableBean doorDrawableBean = null;

	// 这个是一张空的门图, 在它上面写上各种东西
	private Bitmap doorModelBitmap = null;
	/**
	 * One Paint serves every door; buildDoorBitmap sets its text size before each group of draws
	 * because the last size set carries over.
	 */
	private Paint paint = new Paint();

	// 根据中心数字来装几张门,在开始的时候就建立
	private HashMap<Integer, Door> doorMap = new HashMap<Integer, Door>();

	// 刚开始触摸门时候的位置
	private PointF downPointF = null;

	/**
	 * Cleared by DoorThread after each flip except the one reaching 73, so no swipe is accepted
	 * once the puzzle is solved.
	 */
	private boolean isDoorMoving = false;

	/**
	 * Rest position of the door bean; the slide animations offset from it and restore it.
	 */
	private float doorX;
	private float doorY;

	private Door currentDoor;

	public Level73(Main context) {
		super(context);

		touchLength = 75.0f * Global.zoomRate;
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/DS-DIGIB.ttf"));

		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level073_bg, 0));

		doorDrawableBean = new DrawableBean(context, 127f, 218f, R.drawable.level073_door, 2);
		doorX = doorDrawableBean.getX();
		doorY = doorDrawableBean.getY();
		// Taken before the bean's image is replaced by a built door, so it stays the blank
		// template that every Door draws onto.
		doorModelBitmap = doorDrawableBean.getImage();
		items.put("door_left", doorDrawableBean);
		// Bounds of the door at rest; their width is how far the victory slide moves it.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorDrawableBean.getX();
		doorRect_left.top = (int) doorDrawableBean.getY();
		doorRect_left.right = (int) doorDrawableBean.getX() + doorDrawableBean.getImage().getWidth();
		doorRect_left.bottom = (int) doorDrawableBean.getY() + doorDrawableBean.getImage().getHeight();

		items.put(front, new DrawableBean(context, 0, 205f, R.drawable.level073_front, 2));

		items = Utils.mapSort(items);

		// 每扇门：中心数字、方向、两个运算符下标、两个操作数
		Door door0 = new Door(0, Door.ORIENTATION_HORIZONTAL, 0, 0, 20, 5);
		// Every door's two results are keys of doorMap. For example 0 swiped right gives 0 + 20 =
		// 20, and the route 0, 20, 40, 30, 90, 45, 60, 15, 75, 70, 73 (right, right, up, left,
		// down, left, down, right, up, right) reaches the goal.
		doorMap.put(door0.centerNum, door0);
		Door door1 = new Door(5, Door.ORIENTATION_VERTICAL, 1, 2, 5, 4);
		doorMap.put(door1.centerNum, door1);
		Door door2 = new Door(20, Door.ORIENTATION_HORIZONTAL, 2, 3, 2, 4);
		doorMap.put(door2.centerNum, door2);
		Door door3 = new Door(40, Door.ORIENTATION_VERTICAL, 3, 1, 8, 10);
		doorMap.put(door3.centerNum, door3);
		Door door4 = new Door(30, Door.ORIENTATION_HORIZONTAL, 1, 2, 10, 3);
		doorMap.put(door4.centerNum, door4);
		Door door5 = new Door(90, Door.ORIENTATION_VERTICAL, 3, 1, 2, 50);
		doorMap.put(door5.centerNum, door5);
		Door door6 = new Door(45, Door.ORIENTATION_HORIZONTAL, 3, 0, 9, 15);
		doorMap.put(door6.centerNum, door6);
		Door door7 = new Door(60, Door.ORIENTATION_VERTICAL, 3, 3, 4, 3);
		doorMap.put(door7.centerNum, door7);
		Door door8 = new Door(15, Door.ORIENTATION_HORIZONTAL, 2, 1, 5, 15);
		doorMap.put(door8.centerNum, door8);
		Door door9 = new Door(75, Door.ORIENTATION_VERTICAL, 3, 1, 15, 5);
		doorMap.put(door9.centerNum, door9);
		Door door10 = new Door(70, Door.ORIENTATION_HORIZONTAL, 0, 1, 3, 30);
		doorMap.put(door10.centerNum, door10);
		// The goal door uses -1 throughout; a horizontal door skips negative values, so only 73 is
		// drawn.
		Door door11 = new Door(73, Door.ORIENTATION_HORIZONTAL, -1, -1, -1, -1);
		doorMap.put(door11.centerNum, door11);

		currentDoor = doorMap.get(0);
		doorDrawableBean.setImage(currentDoor.buildDoorBitmap());

	}

	@Override
	public void start() {
		// These three names must match the three that destroy removes.
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level068_toolbar_board");
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level068_toolbar_board");
	}

	@Override
	public void openTheDoor() {
		setOpen(true);

		// The arrow exists only after opening; onTouchEvent tests it only once isVictory is set.
		items.put(arrow_next, new DrawableBean(context, 283f, 342f, R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		// The runnable re-posts itself until the door has slid away.
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!isDoorMoving) // 门在动的时候不计算初值点
					downPointF = new PointF(event.getX(), event.getY());

				if (isVictory) {
					if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Clearing the start point means the next flip needs a fresh ACTION_DOWN.
				downPointF = null;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isDoorMoving && downPointF != null) {
					// A horizontal door reacts only to X movement and a vertical one only to Y.
					// Right or down past touchLength picks the positive side; with zoomRate 1, a
					// move from x 100 to 180 is 80 > 75 and flips positive.
					if (currentDoor.orientation == Door.ORIENTATION_HORIZONTAL) {
						float moveX = event.getX() - downPointF.x;
						if (moveX > touchLength) {
							currentDoor.orien = Door.ORIEN_POSITIVE;
							startDoorThread();
						} else if (moveX < -touchLength) {
							currentDoor.orien = Door.ORIEN_NEGATIVE;
							startDoorThread();
						}
					} else {
						float moveY = event.getY() - downPointF.y;
						if (moveY > touchLength) {
							currentDoor.orien = Door.ORIEN_POSITIVE;
							startDoorThread();
						} else if (moveY < -touchLength) {
							currentDoor.orien = Door.ORIEN_NEGATIVE;
							startDoorThread();
						}
					}
				}
				break;
			}
		}
		return true;
	}

	private void startDoorThread() {
		// Setting the flag and clearing the start point before the thread runs stops the rest of
		// this gesture from starting a second flip.
		isDoorMoving = true;
		downPointF = null;
		new DoorThread().start();
	}

	// 把当前门和下一扇门拼在一起滑动切换
	public class DoorThread extends Thread {
		private final int interval = 20;// 间隔时间(ms)
		private float move = 0;
		/*
		 * 每次移动量
		 */
		private float moveStep = 5.25f * Global.zoomRate;

		public void run() {
			move = moveStep;
			isDoorMoving = true;
			// orien was set just before, so the next door matches the swipe side.
			final Door nextDoor = currentDoor.getNextDoor();
			float tempWidth = 0;

			Bitmap nextDoorBitmap = nextDoor.buildDoorBitmap();

			if (currentDoor.orientation == Door.ORIENTATION_HORIZONTAL) {
				// The strip is twice one door wide; all doors share the template size.
				Bitmap bitmap = Bitmap.createBitmap(nextDoorBitmap.getWidth() * 2, nextDoorBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);
				SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
				Canvas doorSettedCanvas = new Canvas(softBitmap.get());
				if (currentDoor.orien == Door.ORIEN_POSITIVE) {
					// Swipe right: the current door fills the right half, so starting near doorX
					// minus one width keeps it in place, and each moveStep slides the strip right
					// until the next door covers the rest position.
					doorSettedCanvas.drawBitmap(currentDoor.buildDoorBitmap(), nextDoorBitmap.getWidth(), 0, null);
					doorSettedCanvas.drawBitmap(nextDoorBitmap, 0, 0, null);
					doorDrawableBean.setImage(bitmap);
					while (move < nextDoorBitmap.getWidth()) {
						tempWidth = move;
						doorDrawableBean.setX(doorX + tempWidth - nextDoorBitmap.getWidth());
						move += moveStep;
						postInvalidate();
						try {
							sleep(interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Swipe left: the current door is on the left and the strip slides left from
					// doorX.
					doorSettedCanvas.drawBitmap(currentDoor.buildDoorBitmap(), 0, 0, null);
					doorSettedCanvas.drawBitmap(nextDoorBitmap, nextDoorBitmap.getWidth(), 0, null);
					doorDrawableBean.setImage(softBitmap.get());
					while (move < nextDoorBitmap.getWidth()) {
						tempWidth = move;
						doorDrawableBean.setX(doorX - tempWidth);
						move += moveStep;
						postInvalidate();
						try {
							sleep(interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// The loop stops less than one step short of a full width, so X is snapped back
				// before the image is swapped.
				doorDrawableBean.setX(doorX);
			} else {
				// Vertical flips stack the doors in a strip twice as tall: a down swipe brings the
				// next door from above, an up swipe from below.
				Bitmap bitmap = Bitmap.createBitmap(nextDoorBitmap.getWidth(), nextDoorBitmap.getHeight() * 2,
						Bitmap.Config.ARGB_8888);
				SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
				Canvas doorSettedCanvas = new Canvas(softBitmap.get());
				if (currentDoor.orien == Door.ORIEN_POSITIVE) {
					doorSettedCanvas.drawBitmap(currentDoor.buildDoorBitmap(), 0, nextDoorBitmap.getHeight(), null);
					doorSettedCanvas.drawBitmap(nextDoorBitmap, 0, 0, null);
					doorDrawableBean.setImage(bitmap);
					while (move < nextDoorBitmap.getHeight()) {
						tempWidth = move;
						doorDrawableBean.setY(doorY + tempWidth - nextDoorBitmap.getHeight());
						move += moveStep;
						postInvalidate();
						try {
							sleep(interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					doorSettedCanvas.drawBitmap(currentDoor.buildDoorBitmap(), 0, 0, null);
					doorSettedCanvas.drawBitmap(nextDoorBitmap, 0, nextDoorBitmap.getHeight(), null);
					doorDrawableBean.setImage(softBitmap.get());
					while (move < nextDoorBitmap.getHeight()) {
						tempWidth = move;
						doorDrawableBean.setY(doorY - tempWidth);
						move += moveStep;
						postInvalidate();
						try {
							sleep(interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				doorDrawableBean.setY(doorY);
			}

			currentDoor = nextDoor;
			doorDrawableBean.setImage(currentDoor.buildDoorBitmap());
			postInvalidate();
			// At 73 isDoorMoving stays true, and after a 100 ms pause openTheDoor starts the
			// victory slide.
			if (currentDoor.centerNum == 73) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				openTheDoor();
			} else {
				isDoorMoving = false;
			}
			// Only requests a collection; the strip bitmap is no longer referenced.
			System.gc();
		};
	}

	class Door {
		public static final int ORIENTATION_HORIZONTAL = 0;
		public static final int ORIENTATION_VERTICAL = 1;
		public int centerNum;
		public int orientation;
		private int operator1;
		private int operator2;
		private int num1;
		private int num2;
		public static final int ORIEN_NEGATIVE = 0;
		public static final int ORIEN_POSITIVE = 1;
		public int orien = ORIEN_NEGATIVE;

		/**
		 * A soft reference lets the collector reclaim the built image; buildDoorBitmap then draws
		 * it again.
		 */
		private SoftReference<Bitmap> softBitmap = null;

		public Door(int centerNum, int orientation, int operator1, int operator2, int num1, int num2) {
			this.centerNum = centerNum;
			this.orientation = orientation;
			this.operator1 = operator1;
			this.operator2 = operator2;
			this.num1 = num1;
			this.num2 = num2;
		}

		public Bitmap buildDoorBitmap() {
			if (softBitmap == null || softBitmap.get() == null) {
				Bitmap bitmap = Bitmap.createBitmap(doorModelBitmap.getWidth(), doorModelBitmap.getHeight(),
						Bitmap.Config.ARGB_8888);
				softBitmap = new SoftReference<Bitmap>(bitmap);
				Canvas doorSettedCanvas = new Canvas(bitmap);
				doorSettedCanvas.drawBitmap(doorModelBitmap, 0, 0, null);
				paint.setTextSize(maxTextSize);

				float maxx = 56.25f * Global.zoomRate + maxTextSize / 2;
				float maxy = 116.25f * Global.zoomRate + maxTextSize / 2;
				// A one-digit center shifts right by a quarter of the text size; with zoomRate 1,
				// maxx is 56.25 + 45 = 101.25, so 5 is drawn at 123.75 and 20 at 101.25.
				if (centerNum < 10) {
					doorSettedCanvas.drawText(centerNum + "", maxx + maxTextSize / 4, maxy, paint);
				} else
					doorSettedCanvas.drawText(centerNum + "", maxx, maxy, paint);

				paint.setTextSize(minTextSize);
				if (orientation == ORIENTATION_HORIZONTAL) {
					// 左右两边的运算符和数字
					float x = 3.75f * Global.zoomRate;
					float y = 120.75f * Global.zoomRate + minTextSize / 2;
					// operator1 goes on the left edge and operator2 on the right, on one baseline;
					// negative indexes are skipped.
					if (operator1 >= 0)
						doorSettedCanvas.drawText(operatorResouces[operator1], x, y, paint);
					x = 233.25f * Global.zoomRate;
					if (operator2 >= 0)
						doorSettedCanvas.drawText(operatorResouces[operator2], x, y, paint);
					x = 3.75f * Global.zoomRate;
					// Operands are drawn one digit at a time with an 18.75 pitch, so at most two
					// digits fit. With zoomRate 1, 5 lands at 30, while 20 puts 2 at 22.5 and 0 at
					// 41.25.
					if (num1 < 10) {
						x = x + 26.25f * Global.zoomRate;
						drawNum(doorSettedCanvas, num1, x, y);
					} else {
						x = x + (26.25f - 7.5f) * Global.zoomRate;
						drawNum(doorSettedCanvas, num1 / 10, x, y);
						x = x + 18.75f * Global.zoomRate;
						drawNum(doorSettedCanvas, (num1 % 10), x, y);
					}
					x = 233.25f * Global.zoomRate;
					if (num2 < 10) {
						x = x + 26.25f * Global.zoomRate;
						drawNum(doorSettedCanvas, num2, x, y);
					} else {
						x = x + (26.25f - 7.5f) * Global.zoomRate;
						drawNum(doorSettedCanvas, num2 / 10, x, y);
						x = x + 18.75f * Global.zoomRate;
						drawNum(doorSettedCanvas, (num2 % 10), x, y);
					}
				} else {
					// 上下两边的运算符和数字
					float x = 104.25f * Global.zoomRate;
					float tx = x;
					float u = 19.5f * Global.zoomRate + minTextSize / 2;
					float d = 225f * Global.zoomRate + minTextSize / 2;
					doorSettedCanvas.drawText(operatorResouces[operator1], x, u, paint);
					doorSettedCanvas.drawText(operatorResouces[operator2], x, d, paint);
					if (num1 < 10) {
						x = x + 45f * Global.zoomRate;
						drawNum(doorSettedCanvas, num1, x, u);
					} else {
						x = x + (45f - 11.25f) * Global.zoomRate;
						drawNum(doorSettedCanvas, num1 / 10, x, u);
						x = x + 18.75f * Global.zoomRate;
						drawNum(doorSettedCanvas, num1 % 10, x, u);
					}
					x = tx;
					if (num2 < 10) {
						x = x + 45f * Global.zoomRate;
						drawNum(doorSettedCanvas, num2, x, d);
					} else {
						x = x + (45f - 11.25f) * Global.zoomRate;
						drawNum(doorSettedCanvas, num2 / 10, x, d);
						x = x + 18.75f * Global.zoomRate;
						drawNum(doorSettedCanvas, num2 % 10, x, d);
					}
				}
			}
			return softBitmap.get();
		}

		public Door getNextDoor() {
			// Called only on currentDoor; a positive orien uses operator1 and num1, a negative one
			// uses operator2 and num2.
			int nextCenter = currentDoor.centerNum;
			int operator;
			int num;
			if (orien == ORIEN_POSITIVE) {
				operator = operator1;
				num = num1;
			} else {
				operator = operator2;
				num = num2;
			}
			// Indexes follow operatorResouces: 0 add, 1 subtract, 2 multiply, 3 integer divide, so
			// 90 with divide 2 gives 45. Any other index leaves the number unchanged.
			switch (operator) {
			case 0:
				nextCenter = nextCenter + (num);
				break;
			case 1:
				nextCenter = nextCenter - (num);
				break;
			case 2:
				nextCenter = nextCenter * (num);
				break;
			case 3:
				nextCenter = nextCenter / (num);
				break;
			}
			// Returns null for a result that has no door.
			return doorMap.get(nextCenter);
		}

		private void drawNum(Canvas canvas, int num, float x, float y) {
			// Negative values mark a blank slot and draw nothing.
			if (num >= 0)
				canvas.drawText(num + "", x, y, paint);
		}
	}

	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null) {
				// Because the test is <=, with a width of 200 and a step of 10 the door moves 21
				// times, 210 in all. The tick after that sets isVictory and does not re-post.
				if (moveWidth <= doorRect_left.width()) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth = (int) (moveWidth + Global.DOORMOVESTEP);
				} else
					isVictory = true;
			}

		}
	};
}
