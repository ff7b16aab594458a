/*
 * A puzzle level: until a wire is cut, six fixed green lines join two columns of five poles; once
 * it is cut, a single line joins one left pole and one right pole chosen by two indices. Dragging
 * while the knife property is selected and touching the wire cuts it. After that, each press of a
 * button steps the index on the opposite side, and each release checks for left 0 and right 4. On
 * a match, openTheDoor posts a runnable that slides the left door away until isVictory is set, and
 * a tap on the next arrow then calls victory.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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

public class Level62 extends LevelView {

	private Paint paint, mPaint, linePaint;

	/**
	 * The Up images are captured in the constructor, while the Down images are loaded lazily on
	 * the first press and reused on later presses.
	 */
	private Bitmap leftDown, leftUp, rightDown, rightUp;

	private static final String screenBackground = "screenBackground";

	private static final String arrow_next = "arrow_next";

	private boolean isVictory, wireIsCutOff, isOpenDoor;

	private DrawableBean wireDrawableBean, leftButton, rightButton, laser;

	private static final String soundName = "e_laser";

	private Handler handler = new Handler();

	private Matrix laserMatrix;

	/**
	 * Paired by position, these give the six lines drawn before the wire is cut; for example,
	 * entry 3 joins left pole 2 to right pole 4.
	 */
	private static final int init_left[] = { 0, 1, 2, 2, 3, 4 };

	private static final int init_right[] = { 2, 1, 0, 4, 3, 2 };

	/**
	 * These start at left 2 and right 0, and the door opens at left 0 and right 4.
	 */
	private int current_left_index, current_right_index;

	private Pole[] left_poles, right_poles;

	private int doorWidth;

	public Level62(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level062_bg, 0));

		paint = new Paint();
		paint.setAntiAlias(true);

		DrawableBean doorLeft = new DrawableBean(context, 119, 212,
				R.drawable.level062_door, 2);
		items.put("door_left", doorLeft);

		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX(); 
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();
		
		// Sets how far the door must slide: its own width plus 10 pixels, compared against
		// moveWidth in openDoorRunnable.
		doorWidth = doorLeft.getImage().getWidth()+10;

		items.put("box", new DrawableBean(context, 47, 514,
				R.drawable.level062_box, 4));

		wireDrawableBean = new DrawableBean(context, 28, 524,
				R.drawable.level062_wire_0, 3);
		items.put("wire", wireDrawableBean);

		rightButton = new DrawableBean(context, 524, 600,
				R.drawable.level062_button_0, 4);
		items.put("rightButton", rightButton);

		leftButton = new DrawableBean(context, 44, 600,
				R.drawable.level062_button_3, 4);
		items.put("leftButton", leftButton);
		
		leftUp = leftButton.getImage();
		rightUp = rightButton.getImage();

		laser = new DrawableBean(context, R.drawable.level062_laserlight,
				-1);

		// The left poles run from the top down (y 176 to 487), while the right poles run from the
		// bottom up, so the same index sits at mirrored heights.
		left_poles = new Pole[5];
		left_poles[0] = new Pole(new DrawableBean(context, 74, 176,
				R.drawable.level062_pole, 4));
		left_poles[1] = new Pole(new DrawableBean(context, 0, 228,
				R.drawable.level062_pole, 4));
		left_poles[2] = new Pole(new DrawableBean(context, 74, 343,
				R.drawable.level062_pole, 4));
		left_poles[3] = new Pole(new DrawableBean(context, 0, 429,
				R.drawable.level062_pole, 4));
		left_poles[4] = new Pole(new DrawableBean(context, 74, 487,
				R.drawable.level062_pole, 4));

		right_poles = new Pole[5];
		right_poles[0] = new Pole(new DrawableBean(context, 534, 487,
				R.drawable.level062_pole, 4));
		right_poles[1] = new Pole(new DrawableBean(context, 611, 429,
				R.drawable.level062_pole, 4));
		right_poles[2] = new Pole(new DrawableBean(context, 534, 343,
				R.drawable.level062_pole, 4));
		right_poles[3] = new Pole(new DrawableBean(context, 611, 228,
				R.drawable.level062_pole, 4));
		right_poles[4] = new Pole(new DrawableBean(context, 534, 176,
				R.drawable.level062_pole, 4));

		// onDraw draws items in iteration order, so the map is replaced by Utils.mapSort's result
		// after each batch of insertions.
		items = Utils.mapSort(items);

		isVictory = false;

		current_left_index = 2;
		current_right_index = 0;

		mPaint = new Paint();
		mPaint.setFilterBitmap(false);
		mPaint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setDither(true);
		linePaint.setColor(Color.GREEN);
		
		wireIsCutOff = false;
		
		isOpenDoor = false;
 	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While context.isLock is set, touches are ignored, yet the view still redraws and the
		// event is consumed.
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isVictory) {
					if (Utils.isContainPoint(items.get(arrow_next),
							event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
						return true;
					}
				}
				if(!isOpenDoor){
					if(Utils.isContainPoint(leftButton, event.getX(), event.getY())){
						context.playSound(soundName);
						// Loads the pressed image once and keeps it in leftDown, so later presses
						// reuse the cached bitmap.
						if(leftDown==null){
							leftButton.setImage(R.drawable.level062_button_4);
							leftDown = leftButton.getImage();
						}
						else{
							leftButton.setImage(leftDown);
						}
						// The left button steps the right index, wrapping from 4 back to 0. From
						// the start value 0, four presses reach the target 4.
						if (wireIsCutOff) {
							current_right_index++;
							if (current_right_index == right_poles.length)
								current_right_index = 0;
						}
					}
				}
				if(!isOpenDoor){
					if(Utils.isContainPoint(rightButton, event.getX(), event.getY())){
						context.playSound(soundName);
						if(rightDown==null){
							rightButton.setImage(R.drawable.level062_button_1);
							rightDown = rightButton.getImage();
						}
						else{
							rightButton.setImage(rightDown);
						}
						// The right button steps the left index, wrapping at 5. From 2, three
						// presses give 3, 4, then 0, which is the target.
						if (wireIsCutOff) {
							current_left_index++;
							if (current_left_index == left_poles.length)
								current_left_index = 0;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Any release restores both buttons, and this is the only point where the target
				// pair is checked, so a match opens the door on the next ACTION_UP.
				leftButton.setImage(leftUp);
				rightButton.setImage(rightUp);
				if (wireIsCutOff && !isOpenDoor) {
					if (current_left_index == 0 && current_right_index == 4) {
						openTheDoor();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The wire is cut only by a drag, and only while the selected property equals the
				// knife name added in start.
				if (!wireIsCutOff) {
					String property = getProperty();
					if (property != null
							&& property
									.equals("level045_knife_toolbar_hd")) {
						if (Utils.isContainPoint(wireDrawableBean,
								event.getX(), event.getY())) {
							wireIsCutOff = true;
							wireDrawableBean.setImage(R.drawable.level062_wire_1);
						}
					}
				}
				break;
			}
		}
		invalidate();
		return true;
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
			items.put(arrow_next, new DrawableBean(context, 283, 345,
					R.drawable.level001_button_next_hd, 1));
			items = Utils.mapSort(items);

			// The door starts sliding one tick later. isOpenDoor is then set, which disables both
			// buttons and blocks any second call from ACTION_UP.
			handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
			isOpenDoor = true;
	}

	int moveWidth = 0;
	
	Runnable openDoorRunnable = new Runnable() {
		@Override
		public void run() {
			// Each tick moves the door left by DOORMOVESTEP until moveWidth exceeds doorWidth. The
			// door therefore travels the first multiple of the step that is larger than doorWidth,
			// and only then is isVictory set so that the next arrow accepts taps.
			if (items != null && moveWidth <= doorWidth) {
				items.get("door_left").setX(
						items.get("door_left").getX() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth+=Global.DOORMOVESTEP;
			} else {
				isVictory = true;
			}
			postInvalidate();
		}
	};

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
					// The door is drawn into a layer bounded by its original rectangle, so any
					// part of it that has slid past that rectangle is cut off.
					if (key.equalsIgnoreCase("door_left") && (doorRect_left!=null)) {
						paint.setFilterBitmap(false);
						int saveCount = canvas.saveLayer(doorRect_left.left+1,
								doorRect_left.top+2,
								doorRect_left.right,
								doorRect_left.bottom, null,
								Canvas.MATRIX_SAVE_FLAG
										| Canvas.CLIP_SAVE_FLAG
										| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
										| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
										| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						// Paints an opaque mask from the rectangle's left edge to the door's
						// current right edge. SRC_IN then keeps door pixels only where this mask
						// exists.
						canvas.drawRect(doorRect_left.left,
								doorRect_left.top,
								val.getX() + val.getImage().getWidth(),
								doorRect_left.bottom, paint);
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						paint.setXfermode(null);
						// Restoring the layer composites the masked door. The xfermode was reset
						// just before, so later bitmaps drawn with paint use normal blending.
						canvas.restoreToCount(saveCount);
					} else {
						// Uses the same masking for a right-hand door entry, except that the mask
						// runs from the door's current x to the rectangle's right edge.
						if (key.equalsIgnoreCase("door_right") && (doorRect_right!=null)) {
							paint.setFilterBitmap(false);
							int saveCount = canvas
									.saveLayer(doorRect_right.left,
											doorRect_right.top+1,
											doorRect_right.right-1,
											doorRect_right.bottom, null,
											Canvas.MATRIX_SAVE_FLAG
													| Canvas.CLIP_SAVE_FLAG
													| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
													| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
													| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
							canvas.drawRect(val.getX(), doorRect_right.top,
									doorRect_right.right,
									doorRect_right.bottom, paint);
							paint.setXfermode(new PorterDuffXfermode(
									PorterDuff.Mode.SRC_IN));
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
							paint.setXfermode(null);
							canvas.restoreToCount(saveCount);
						} else {
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
						}
					}
				}
			}
			// Lasers are drawn after all items and before the poles, so the poles appear on top of
			// the line ends.
			if (wireIsCutOff) {
				drawLaser(canvas, current_left_index, current_right_index);
			} else {
				for (int i = 0; i < init_left.length; i++) {
					drawLaser(canvas, init_left[i], init_right[i]);
				}
			}

			for (Pole p : left_poles) {
				canvas.drawBitmap(p.db.getImage(), p.x, p.y, mPaint);
			}
			for (Pole p : right_poles) {
				canvas.drawBitmap(p.db.getImage(), p.x, p.y, mPaint);
			}

		}
	}

	/**
	 * Indices must be 0 to 4. The touch handler keeps both current indices in that range, and
	 * every value in init_left and init_right lies within it.
	 */
	private void drawLaser(Canvas canvas, int leftIndex, int rightIndex) {
		canvas.drawLine(left_poles[leftIndex].center_x,
				left_poles[leftIndex].center_y,
				right_poles[rightIndex].center_x,
				right_poles[rightIndex].center_y, linePaint);
	}

	private class Pole {
		DrawableBean db;
		float x, y, center_x, center_y;

		Pole(DrawableBean db) {
			this.db = db;
			this.x = db.getX();
			this.y = db.getY();
			// The centre is computed once from the bitmap size at construction and is used as the
			// laser endpoint. Pole drawing also uses the saved x and y, so moving the DrawableBean
			// later would not move the pole.
			center_x = x + db.getImage().getWidth() * 0.5f;
			center_y = y + db.getImage().getHeight() * 0.5f;
		}
	}

	@Override
	public void start() {
		// Both tool properties are added and the laser sound is loaded before the button handlers
		// play it.
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
		// Removes the same two properties that start added.
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
	}
}
