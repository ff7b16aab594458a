/*
 * A door puzzle level: tapping a spot first removes a stone, a second tap picks up a pointer, and
 * placing it on the left of the door adds a dial. Each tap on a dial turns it 45 degrees. When the
 * left dial is at step 2 and the right at step 7, a hidden panel shows an axis item and a hole.
 * Putting the axis in the hole and tapping it starts a Handler loop that slides the door, its
 * dials and the panel-side state up. Touch handling only sets flags, onDraw applies the dial
 * turns, and the runnable moves the door until it passes its limit.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;

import java.util.Iterator;
import java.util.Map;

public class Level82 extends LevelView implements Action.OnActionListener {
	public String str_arrow_next = "arrow_next";
	private String screenBackground = "screenBackground";
	private String door = "level082_door";
	private String rightDoorPoint = "rightDoorPoint";
	private String pointToolbar = "pointToolbar";
	private String pointStone = "pointStone";
	private String strAxisBg = "dbAxisBg";
	private String strDbAxis = "dbAxis";
	private String strDbHole = "dbHole";
	private String strDbStraightAxis = "dbStraightAxis";
	private String strDbClickStraightAxis = "dbClickStraightAxis";
	private String pointName = "level082_toolbar_pointer";
	private String strLeftDoorToolBar = "leftDoorToolBar";
	private String axisName = "level082_toolbar_switch";
	private String eBrick = "e_brick";
	private boolean axisIsOpen = false;
	private boolean pointRectIsOpen = false;
	private boolean leftDoorIsOK = false;
	private boolean leftBeginRoa = false;
	private boolean rightBeginRoa = false;
	private boolean isInputAxis = false;
	private boolean isOpenDoor = false;
	private boolean isDone = false;
	/**
	 * Starts true, so the arrow can win once a door animation ends; tapping the inserted axis
	 * clears it and openTheDoor sets it again.
	 */
	private boolean isSkip = true;
	Paint paint;
	/**
	 * Y at which the opening slide stops: the door's start top minus its own height, so the door
	 * ends fully above its start area.
	 */
	int compareHeiht = 0;
	boolean isRemoveToolbar = false;
	/**
	 * Start Y of the door, the lower limit for the closing slide.
	 */
	private int doorYHeight;
	int moveHeight = 0;
	float moveStep = Global.DOORMOVESTEP;
	Handler handler = new Handler();
	/**
	 * Runs once per Handler post and reposts itself every Global.THREADSLEEPTIME ms until the door
	 * passes its limit, then sets isDone. Direction comes from isOpenDoor, and callers remove
	 * pending posts first so that only one loop runs.
	 */
	Runnable runnableColse = new Runnable() {
		@Override
		public void run() {
			if (items != null && isOpenDoor && !isDone) {
				moveHeight += moveStep;
				// Keeps moving while Y is still at or above the limit, so the door can overshoot
				// by up to one moveStep. For example, if the start top is 300 and the door is 200
				// high, the limit is 100.
				if (items.get(door).getY() >= compareHeiht) {
					items.get(door).setY(items.get(door).getY() - moveStep);
					items.get(rightDoorPoint).setY(
							items.get(rightDoorPoint).getY() - moveStep);
					if (items.get(strLeftDoorToolBar) != null) {
						items.get(strLeftDoorToolBar).setY(
								items.get(strLeftDoorToolBar).getY() - moveStep);
					}
					// The dial images saved by checkIsOpenAxle are set again on each step.
					leftDoorToolBar.setImage(correctLeft);
					dbPointRight.setImage(correctRight);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isDone = true;
				}
			}

			if (items != null && !isOpenDoor && !isDone) {
				moveHeight -= moveStep;
				// The closing slide mirrors the opening one and stops once the door drops just
				// below its start Y.
				if (items.get(door).getY() <= doorYHeight) {
					items.get(door).setY(items.get(door).getY() + moveStep);
					items.get(rightDoorPoint).setY(
							items.get(rightDoorPoint).getY() + moveStep);
					if (items.get(strLeftDoorToolBar) != null) {
						items.get(strLeftDoorToolBar).setY(
								items.get(strLeftDoorToolBar).getY() + moveStep);
					}
					leftDoorToolBar.setImage(correctLeft);
					dbPointRight.setImage(correctRight);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isDone = true;
				}
			}
		
		}
	};
	private Rect pointToolBarRect;
	private DrawableBean dbPointRight;
	private Rect leftDoorRect;
	private DrawableBean leftDoorToolBar;
	private Rect doorRect;
	private DrawableBean dbPointStone;
	private DrawableBean dbAxisBg;
	private DrawableBean dbAxis;
	private DrawableBean dbHole;
	private DrawableBean dbStraightAxis;
	private DrawableBean dbClickStraightAxis;
	Matrix matrix;

	public Level82(Main context) {
		super(context);

		// level082_bg
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level082_bg, 0));

		// level001_button_next
		items.put(
				str_arrow_next,
				new DrawableBean(context, 283, 345,
						R.drawable.level001_button_next_hd, 1));

		DrawableBean dbDoor = new DrawableBean(context, 128, 218,
				R.drawable.level082_door, 10);
		items.put(door, dbDoor);

		// Uses the same iOS-to-device unit conversion as the door's Y of 218, so this limit
		// matches doorYHeight's scale.
		compareHeiht = Utils.convertiOSUnit2CurrentDeviceUnit(218,
				Global.zoomRate)
				- items.get(door).getImage().getHeight();

		// A fixed clip area at the door's start position. The door and both dials are drawn inside
		// it, so they disappear as they slide up out of it.
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

		doorYHeight = (int) dbDoor.getY();
		dbPointRight = new DrawableBean(context, 388, 346,
				R.drawable.level082_pointer_down, 20);
		dbPointRight.setTag(0);
		items.put(rightDoorPoint, dbPointRight);

		// init PointToolBar
		int a = (int) (305.25f * Global.zoomRate);
		// At a zoom of 1 this gives a=305, b=431 and a square side of 61 px.
		int b = (int) (431.25f * Global.zoomRate);
		int widthOrHeiht = (int) (a * 0.2);
		pointToolBarRect = new Rect(a, b, a + widthOrHeiht, b + widthOrHeiht);

		// init LeftDoorPoint
		leftDoorToolBar = new DrawableBean(context, 192, 346,
				R.drawable.level082_pointer_down, 22);
		leftDoorToolBar.setTag(0);
		int x = (int) (144f * Global.zoomRate);
		int y = (int) (259.5f * Global.zoomRate);
		// Its size also comes from a, not x, so both tap squares have the same side.
		int widthOrHeihtLeft = (int) (a * 0.2);
		leftDoorRect = new Rect(x, y, x + widthOrHeihtLeft, y + widthOrHeihtLeft);

		dbPointStone = new DrawableBean(context, 407, 575,
				R.drawable.level082_pointer_stone, 20);
		items.put(pointStone, dbPointStone);

		DrawableBean dbPointToolbar = new DrawableBean(context, 425, 581,
				R.drawable.level082_toolbar_pointer, 19);
		items.put(pointToolbar, dbPointToolbar);

		dbAxisBg = new DrawableBean(context, 20, 445, R.drawable.level082_secret,
				30);
		// The panel, axis, hole and both switch images stay hidden until checkIsOpenAxle or the
		// hole tap shows them.
		dbAxisBg.setVisiable(false);

		dbAxis = new DrawableBean(context, 32, 453,
				R.drawable.level082_toolbar_switch, 35);
		dbAxis.setVisiable(false);

		dbHole = new DrawableBean(context, 585, 565, R.drawable.level082_hole,
				35);
		dbHole.setVisiable(false);

		dbStraightAxis = new DrawableBean(context, 560, 512,
				R.drawable.level082_switch_0, 40);
		dbStraightAxis.setVisiable(false);
		
		dbClickStraightAxis = new DrawableBean(context, 560, 512,
				R.drawable.level082_switch_1, 38);
		dbClickStraightAxis.setVisiable(false);

		items.put(strAxisBg, dbAxisBg);
		items.put(strDbAxis, dbAxis);
		items.put(strDbHole, dbHole);
		items.put(strDbStraightAxis, dbStraightAxis);
		items.put(strDbClickStraightAxis, dbClickStraightAxis);
		// Re-sorted after all inserts because onDraw paints in the map's iteration order.
		items = Utils.mapSort(items);
		matrix = new Matrix();
	}

	@Override
	public void start() {
		// Adds two toolbar items from other levels. destroy removes these and this level's two
		// picked-up items.
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		context.loadSound(eBrick);
	}
	@Override
	public void openTheDoor() {
		// Puts the level in the same state as tapping the inserted axis, but keeps isSkip true so
		// the arrow can win as soon as the slide ends.
		setOpen(true);
		isSkip = true;
		dbStraightAxis.setVisiable(false);
		dbClickStraightAxis.setVisiable(true);
		isOpenDoor = true;
		isDone = false;
		handler.removeCallbacks(runnableColse);
		handler.post(runnableColse);
		invalidate();
	}
	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		super.removeProperty(pointName);
		super.removeProperty(axisName);
		context.removeSound(eBrick);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!context.isLock) {
			// POINTER_DOWN falls through into the ACTION_DOWN checks when its victory test fails.
			// MOVE and other actions return at once through default.
			switch (event.getAction() & event.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// Victory on a second finger tapping the arrow needs an open, finished door. The
				// single-finger path below checks isSkip instead of isOpenDoor.
				if (isOpenDoor && isDone
						&& Utils.isContainPoint(items.get(str_arrow_next),
								event.getX(1), event.getY(1))) {
					context.playSound("victory");
					super.victory();
					return true;
				}
			case MotionEvent.ACTION_DOWN:
				if (isInputAxis
						&& Utils.isContainPoint(dbStraightAxis,
								event.getX(), event.getY())) {
					isSkip = false;
					dbStraightAxis.setVisiable(false);
					dbClickStraightAxis.setVisiable(true);
					isOpenDoor = true;
					handler.removeCallbacks(runnableColse);
					handler.post(runnableColse);
					isDone = false;
					invalidate();
					return true;
				} else if (isSkip
						&& isDone
						&& Utils.isContainPoint(items.get(str_arrow_next),
								event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				return super.onTouchEvent(event);
			}
			// This chain runs for both DOWN and UP, and only the first matching branch acts. A
			// single tap on the stone square can remove the stone on DOWN and pick up the pointer
			// on UP.
			if (!pointRectIsOpen
					&& pointToolBarRect.contains((int) event.getX(),
							(int) event.getY())) {
				items.remove(pointStone);
				invalidate();
				pointRectIsOpen = true;
			} else if (!isRemoveToolbar
					&& pointRectIsOpen
					&& pointToolBarRect.contains((int) event.getX(),
							(int) event.getY())) {
				isRemoveToolbar = true;
				super.addProperty(pointName);
				items.get(pointToolbar).setVisiable(false);
				if (items != null) {
					items.remove(pointToolbar);
				}
				invalidate();

			} else if (!leftDoorIsOK
					&& leftDoorRect.contains((int) event.getX(),
							(int) event.getY())) {
				// The pointer must be the selected toolbar item; otherwise the tap does nothing
				// and the square stays active.
				String pro = getProperty();
				if (pro != null && pointName.equals(pro)) {
					items.put(strLeftDoorToolBar, leftDoorToolBar);
					items = Utils.mapSort(items);
					invalidate();
					leftDoorIsOK = true;
				}
			} else if (!axisIsOpen
					&& leftDoorIsOK
					&& Utils.isContainPoint(leftDoorToolBar, event.getX(),
							event.getY())) {
				context.playSound(eBrick);
				// The turn is applied later in onDraw, which moves the tag one step and then
				// checks the solution.
				leftBeginRoa = true;
				invalidate();
			} else if (!axisIsOpen
					&& Utils.isContainPoint(dbPointRight, event.getX(),
							event.getY())) {
				context.playSound(eBrick);
				rightBeginRoa = true;
				invalidate();
			} else if (axisIsOpen
					&& Utils.isContainPoint(dbAxis, event.getX(),
							event.getY())) {
				super.addProperty(axisName);
				items.remove(strDbAxis);
				invalidate();
			} else if (!isInputAxis && axisIsOpen
					&& Utils.isContainPoint(dbHole, event.getX(), event.getY())) {
				String pro = getProperty();
				if (pro != null && axisName.equals(pro)) {
					dbStraightAxis.setVisiable(true);
					invalidate();
					isInputAxis = true;
				}
			} else if(isInputAxis && event.getActionMasked() == MotionEvent.ACTION_DOWN){
				dbStraightAxis.setVisiable(true);
				dbClickStraightAxis.setVisiable(false);
				isOpenDoor = false;
				isDone = false;
				handler.removeCallbacks(runnableColse);
				handler.post(runnableColse);
				invalidate();
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null && val.visiable) {
					String key = entry.getKey();
					if (leftDoorIsOK
							&& key.equalsIgnoreCase(strLeftDoorToolBar)) {
						// Tags start at 0 and then cycle 1 to 8, because 8 wraps to 0 before the
						// increment. Tag 8 draws at 360 degrees, the same as 0.
						int i = val.getTag();
						if (leftBeginRoa) {
							if (i == 8) {
								i = 0;
							}
							i++;
							val.setTag(i);
							leftBeginRoa = false;
							checkIsOpenAxle();
						}
						int rotate = i * 45;
						clicpRect(canvas, val, rotate);

					} else if (key.equalsIgnoreCase(rightDoorPoint)) {
						int j = val.getTag();
						if (rightBeginRoa) {
							if (j == 8) {
								j = 0;
							}
							j++;
							val.setTag(j);
							rightBeginRoa = false;
							checkIsOpenAxle();
						}
						int rotate = j * 45;
						clicpRect(canvas, val, rotate);

					}  else if (key.equalsIgnoreCase(door)) {
						// The door uses the same fixed clip, so as it rises it disappears above
						// doorRect's top.
						canvas.save();
						canvas.clipRect(doorRect.left, doorRect.top, doorRect.right,
								doorRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						canvas.restore();
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
				}
			}
		}
	}

	private Bitmap correctLeft;
	private Bitmap correctRight;

	/**
	 * Called after each dial turn. The solution is left at 90 degrees and right at 315 degrees. It
	 * stores the current dial images for the slide runnable, shows the hidden panel, axis and
	 * hole, and then turns off all further dial turns through axisIsOpen.
	 */
	public void checkIsOpenAxle() {
		if (leftDoorToolBar.getTag() == 2 && dbPointRight.getTag() == 7) {
			correctLeft = leftDoorToolBar.getImage();
			correctRight = dbPointRight.getImage();
			dbAxisBg.setVisiable(true);
			dbAxis.setVisiable(true);
			dbHole.setVisiable(true);
			items = Utils.mapSort(items);
			axisIsOpen = true;
			invalidate();
		}
	}

	/**
	 * Draws a dial at its position, turned by the given degrees and clipped to the door's start
	 * area. For a 40x80 image the pivot is (20, 20).
	 */
	public void clicpRect(Canvas canvas, DrawableBean val, int rotate) {
		canvas.save();
		canvas.clipRect(doorRect.left, doorRect.top, doorRect.right,
				doorRect.bottom);
		matrix.setTranslate(val.getX(), val.getY());
		matrix.preRotate( // rotate around a point a quarter height above the image center
				rotate,
				val.getImage().getWidth() / 2.0F,
				(float) (val.getImage().getHeight() / 2 - val.getImage()
						.getHeight() * 0.25));
		canvas.drawBitmap(val.getImage(), matrix, paint);
		canvas.restore();

	}

	/**
	 * The Action callbacks do nothing in this level.
	 */
	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {

	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {

	}
}
