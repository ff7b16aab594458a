/*
 * Runs a multi-step door puzzle level whose drawable pieces live in the inherited items map under
 * string keys. Touches advance a chain of flags: clear a stone, collect a pointer item, fit it on
 * the left of the door, then turn two pointers until their rotation steps match. That reveals a
 * switch item and a hole. Placing the switch and pressing it starts runnableColse on the handler,
 * which slides the door and its pointers up, and a later unmatched tap slides them back. onDraw
 * applies the pointer rotations and clips the door pieces, and a second-finger tap on the next
 * arrow wins once the door is fully open.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level82 extends LevelView {
	
	Paint paint;
	private Bitmap correctLeft;
	private Bitmap correctRight;
	public String str_arrow_next = "arrow_next";
	private String screenBackground = "screenBackground";
	private String door = "level082_door";
	private String rightDoorPoint = "rightDoorPoint";
	// тулбар
	private String pointToolbar = "pointToolbar";
	// камінь
	private String pointStone = "pointStone";
	// механізм з гандлем
	private String strAxisBg = "dbAxisBg";
	private String strDbAxis = "dbAxis";
	private String strDbHole = "dbHole";
	private String strDbStraightAxis = "dbStraightAxis";
	private String strDbClickStraightAxis = "dbClickStraightAxis";
	// тулбар з вказівником
	private String pointName = "level082_toolbar_pointer";
	private String strLeftDoorToolBar = "leftDoorToolBar";
	// тулбар с тумблером.
	private String axisName = "level082_toolbar_switch";

	private String eBrick = "e_brick";
	/**
	 * Progress flags set in order by touches: pointRectIsOpen (stone gone), leftDoorIsOK (pointer
	 * fitted), axisIsOpen (secret shown) and isInputAxis (switch inserted). leftBeginRoa and
	 * rightBeginRoa are one-shot rotation requests consumed by onDraw, isOpenDoor is the wanted
	 * direction, and isDone marks the current slide as finished.
	 */
	private boolean axisIsOpen = false;
	private boolean pointRectIsOpen = false;
	private boolean leftDoorIsOK = false;
	private boolean leftBeginRoa = false;
	private boolean rightBeginRoa = false;
	private boolean isInputAxis = false;
	private boolean isOpenDoor = false;
	private boolean isDone = false;

	private DrawableBean dbAxis;
	private DrawableBean dbHole;
	private DrawableBean dbPointStone;
	private Rect pointToolBarRect;
	private Rect leftDoorRect;
	private DrawableBean leftDoorToolBar;
	private DrawableBean dbStraightAxis;
	private DrawableBean dbClickStraightAxis;
	private DrawableBean dbPointRight;
	private Rect doorRect;
	private DrawableBean dbAxisBg;
	/**
	 * Starting door top, which the closing slide moves back to.
	 */
	private int doorYHeight;
	
	Matrix matrix;

	public Level82(Main context) {
		super(context);

		// фон
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level082_bg, 0));
		// стрелка.
		items.put(
				str_arrow_next,
				new DrawableBean(context, 283,
						345, R.drawable.level001_button_next_hd, 1));
		
		DrawableBean dbDoor = new DrawableBean(context, 128,
				218, R.drawable.level082_door, 10);
		items.put(door, dbDoor);
		// The opening slide continues while the door's Y is at least this value, so the door rises
		// by about its own height.
		compareHeiht = Utils.convertiOSUnit2CurrentDeviceUnit(218.0F, Global.zoomRate)
				- items.get(door).getImage().getHeight();
		// Built from the door's starting bounds and used as the clip for the door and both
		// pointers, so they disappear as they rise.
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX()
				+ dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY()
				+ dbDoor.getImage().getHeight();
		
		doorYHeight = (int)dbDoor.getY();
		
		dbPointRight = new DrawableBean(context, 388, 346,
				R.drawable.level082_pointer_down, 20);
		// The tag counts 45-degree rotation steps for this pointer.
		dbPointRight.setTag(0);
		items.put(rightDoorPoint, dbPointRight);

		// тулбар

		
		int toolBarRectLeft = (int)(305.25f * Global.zoomRate);
		int toolBarRectTop = (int)(499.5f * Global.zoomRate);
		
		// The side is 20% of the scaled left edge; at zoom 1, left is 305 and the side is 61.
		int widthOrHeiht = (int)(toolBarRectLeft * 0.2);
		pointToolBarRect = new Rect(toolBarRectLeft, toolBarRectTop, toolBarRectLeft
				+ widthOrHeiht, toolBarRectTop + widthOrHeiht);

		leftDoorToolBar = new DrawableBean(context, 192, 346,
				R.drawable.level082_pointer_down, 22);
		leftDoorToolBar.setTag(0);

		
		int x = (int)(144 * Global.zoomRate);
		int y = (int)(259.5f * Global.zoomRate);
		// Also derived from toolBarRectLeft, so the left-door tap area is the same size as the
		// toolbar one.
		int widthOrHeihtLeft = (int)(toolBarRectLeft * 0.2);
		
		
		leftDoorRect = new Rect(x, y, x + widthOrHeihtLeft, y + widthOrHeihtLeft);

		// камінь
		dbPointStone = new DrawableBean(context, 407, 666,
				R.drawable.level082_pointer_stone, 20);
		items.put(pointStone, dbPointStone);

		DrawableBean dbPointToolbar = new DrawableBean(context, 425, 672,
				R.drawable.level082_toolbar_pointer, 19);
		items.put(pointToolbar, dbPointToolbar);

		dbAxisBg = new DrawableBean(context, 20, 
				445, R.drawable.level082_secret, 30);
		// These secret pieces stay hidden until checkIsOpenAxle shows them.
		dbAxisBg.setVisiable(false);

		dbAxis = new DrawableBean(context, 32, 
				453, R.drawable.level082_toolbar_switch, 35);
		dbAxis.setVisiable(false);

		dbHole = new DrawableBean(context, 585, 
				565, R.drawable.level082_hole, 35);
		dbHole.setVisiable(false);

		dbStraightAxis = new DrawableBean(context, 560, 
				512, R.drawable.level082_switch_0, 40);
		dbStraightAxis.setVisiable(false);

		dbClickStraightAxis = new DrawableBean(context, 560, 
				512, R.drawable.level082_switch_1, 38);
		dbClickStraightAxis.setVisiable(false);

		items.put(strAxisBg, dbAxisBg);
		items.put(strDbAxis, dbAxis);
		items.put(strDbHole, dbHole);
		items.put(strDbStraightAxis, dbStraightAxis);
		items.put(strDbClickStraightAxis, dbClickStraightAxis);

		// Re-sorted after all inserts; the same call follows every later insert or reveal.
		items = Utils.mapSort(items);
		matrix = new Matrix();
	}

	void start() {
		super.addProperty("level045_knife_toolbar_hd");	
		super.addProperty("level059_toolbar_torch");
		context.loadSound(eBrick);
	}

	/**
	 * Removes the two items this level can hand out, along with its sound.
	 */
	void destroy() {
		super.removeProperty(pointName);
		super.removeProperty(axisName);
		context.removeSound(eBrick);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (context.isLock)
			return super.onTouchEvent(event);

		switch (event.getAction() & event.getActionMasked()) {

		// There is no break here: a pointer-down that misses the arrow, or arrives before the door
		// is open, falls into the ACTION_DOWN and ACTION_UP handling.
		case MotionEvent.ACTION_POINTER_DOWN:
			// сделать проверку на нажатие стрелки.
			if (isOpenDoor && isDone) {
				// Only the second pointer's coordinates, index 1, are checked against the arrow.
				if (Utils.isContainPoint(items.get(str_arrow_next),
						event.getX(1), event.getY(1))) {
					context.playSound("victory");
					super.victory();
					return true;
				}
			}
		case MotionEvent.ACTION_DOWN: {
			// механизм который поворот stright
			if (isInputAxis)
				if (Utils.isContainPoint(dbStraightAxis, event.getX(),
						event.getY())) {
					dbStraightAxis.setVisiable(false);
					dbClickStraightAxis.setVisiable(true);
					isOpenDoor = true;
					isDone = false;
					// Removing callbacks before posting keeps a single slide loop running on
					// repeated presses, and clearing isDone restarts the slide.
					handler.removeCallbacks(runnableColse);
					handler.post(runnableColse);
					invalidate();
					return true;
				}
		}
		case MotionEvent.ACTION_UP:
			// The first hit on the toolbar area removes the stone; the next hit collects the
			// pointer.
			if (!pointRectIsOpen
					&& pointToolBarRect.contains((int) event.getX(),
							(int) event.getY())) {
				items.remove(pointStone);
				invalidate();
				pointRectIsOpen = true;
			} else if (pointRectIsOpen
					&& pointToolBarRect.contains((int) event.getX(),
							(int) event.getY())) {

				DrawableBean toolbar = items.get(pointToolbar);
				// Null once the pointer has been collected, so later taps here do nothing.
				if (toolbar != null) {
					super.addProperty(pointName);

					toolbar.setVisiable(false);
					
					if(items != null)
						items.remove(pointToolbar);
					
					invalidate();
				}

			} else if (!leftDoorIsOK
					&& leftDoorRect.contains((int) event.getX(),
							(int) event.getY())) {

				String pro = getProperty();
				// The pointer fits only when it is the currently selected property.
				if (pro != null && pointName.equals(pro)) {
					items.put(strLeftDoorToolBar, leftDoorToolBar);
					items = Utils.mapSort(items);
					invalidate();
					leftDoorIsOK = true;
				}

			} else if (!axisIsOpen && leftDoorIsOK
					&& Utils.isContainPoint(leftDoorToolBar, event.getX(), event.getY())) {
				context.playSound(eBrick);
				leftBeginRoa = true;
				invalidate();
			} else if (!axisIsOpen && Utils.isContainPoint(dbPointRight, event.getX(),
					event.getY())) {
				context.playSound(eBrick);
				rightBeginRoa = true;
				invalidate();
			}
			// ось ость по ней крутим до упора
			else if (axisIsOpen
					&& Utils.isContainPoint(dbAxis, event.getX(),
							event.getY())) {
				
				super.addProperty(axisName);
				
				items.remove(strDbAxis);
				invalidate();
			}
			// она входит в отверстие
			else if (!isInputAxis && axisIsOpen
					&& Utils.isContainPoint(dbHole, event.getX(),
							event.getY())) {
				
				// The switch goes in only when it is the selected property.
				String pro = getProperty();
				if (pro != null && axisName.equals(pro)) {
					dbStraightAxis.setVisiable(true);
					invalidate();
					isInputAxis = true;
				}
			} else if (isInputAxis) {
				dbStraightAxis.setVisiable(true);
				dbClickStraightAxis.setVisiable(false);
				isOpenDoor = false;
				isDone = false;
				handler.removeCallbacks(runnableColse);
				handler.post(runnableColse);
				invalidate();
			}
			return super.onTouchEvent(event);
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
				// Missing and invisible pieces are skipped, which is how the hidden secret parts
				// stay off screen.
				if (val == null || val.getImage() == null)
					continue;
				if (!val.visiable)
					continue;
				String key = entry.getKey();
				if (leftDoorIsOK
						&& key.equalsIgnoreCase(strLeftDoorToolBar)) {
					// The step wraps from 8 to 0 and then increments, so after the first tap the
					// tag cycles 1 to 8, giving 45 to 360 degrees.
					int i = val.getTag();
					if (leftBeginRoa) {
						if (i == 8)
							i = 0;
						i++;
						val.setTag(i);
						leftBeginRoa = false;
						// The solution is checked after every applied step.
						checkIsOpenAxle();
					}
					int rotate = i * 45;
					clicpRect(canvas, val, rotate);
				} else if (key.equalsIgnoreCase(rightDoorPoint)) {
					int j = val.getTag();
					if (rightBeginRoa) {
						if (j == 8)
							j = 0;
						j++;
						val.setTag(j);
						rightBeginRoa = false;
						checkIsOpenAxle();
					}
					int rotate = j * 45;
					clicpRect(canvas, val, rotate);
				} else if (key.equalsIgnoreCase(door)) {
					canvas.save();
					canvas.clipRect(doorRect.left, doorRect.top, doorRect.right,
							doorRect.bottom);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
					canvas.restore();
				} else {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
				}
			}
		}
	}

	public void checkIsOpenAxle() {
		// The secret appears with left tag 2 (90 degrees) and right tag 7 (315 degrees), i.e. two
		// taps on the left pointer and seven on the right from the start.
		if (leftDoorToolBar.getTag() == 2
				&& dbPointRight.getTag() == 7) {
			// The current bitmaps are captured here and reapplied by runnableColse on every slide
			// tick.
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
	
	public void clicpRect(Canvas canvas, DrawableBean val, int rotate)
	{
		canvas.save();
		canvas.clipRect(doorRect.left, doorRect.top, doorRect.right,
				doorRect.bottom);
		matrix.setTranslate(val.getX(), val.getY());
		// Translates to the piece's position, then rotates about its horizontal centre and a point
		// a quarter of the way down; for height 40 that is 40/2 - 10 = 10.
		matrix.preRotate(rotate, val.getImage().getWidth() / 2.0F, (float)(val.getImage().getHeight() / 2 - val.getImage().getHeight() * 0.25));
		canvas.drawBitmap(val.getImage(), matrix, paint);
		canvas.restore();
	}

	int compareHeiht = 0;
	int moveHeight = 0;
	/**
	 * Distance moved per tick; ticks repeat every Global.THREADSLEEPTIME.
	 */
	float moveStep = Global.DOORMOVESTEP;
	Handler handler = new Handler();
	Runnable runnableColse = new Runnable() {

		@Override
		public void run() {
			// Stops the loop if the map has been cleared.
			if (items == null)
				return;
			// Opening: the door and both pointers move up one step per tick and the runnable
			// reposts itself until the door's Y drops below compareHeiht, then isDone ends the
			// loop.
			if (isOpenDoor && !isDone) {
				moveHeight += moveStep;
				if (items.get(door).getY() >= compareHeiht) {
					items.get(door).setY(
							items.get(door).getY() - moveStep);
					items.get(rightDoorPoint).setY(
							items.get(rightDoorPoint).getY() - moveStep);
					// This entry exists because the switch can only be inserted after the left
					// pointer was fitted.
					items.get(strLeftDoorToolBar).setY(
							items.get(strLeftDoorToolBar).getY()
									- moveStep);
					
					leftDoorToolBar.setImage(correctLeft);
					dbPointRight.setImage(correctRight);
					
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else
					isDone = true;
			}
			// Closing mirrors opening: pieces move down while the door's Y is at most doorYHeight,
			// so they stop within one step past the start.
			if (!isOpenDoor && !isDone) {
				moveHeight -= moveStep;
				if (items.get(door).getY() <= doorYHeight) {
					items.get(door).setY(
							items.get(door).getY() + moveStep);
					items.get(rightDoorPoint).setY(
							items.get(rightDoorPoint).getY() + moveStep);
					items.get(strLeftDoorToolBar).setY(
							items.get(strLeftDoorToolBar).getY()
									+ moveStep);
					
					leftDoorToolBar.setImage(correctLeft);
					dbPointRight.setImage(correctRight);
					

					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else
					isDone = true;
			}
		}
	};

}
