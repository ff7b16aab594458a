/*
 * Runs a puzzle screen with six color segments on a door, each cycled by its own button, plus a
 * hint button that lights five markers in turn on a background thread. The constructor places all
 * drawables in items, keeps the door bounds in doorRect_left and gives each segment a black image
 * rotated in 60 degree steps. A button tap advances that segment's status, then checkVictory
 * compares all statuses with the target. On a match the segments and door front are merged into
 * the door bitmap, which the runnable slides left before isVictory lets the arrow finish the
 * level.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.lang.ref.SoftReference;

public class Level74 extends LevelView {
	private final String screenBackground = "screenBackground",
			arrow_next = "arrow_next", door_front = "door_front",
			six_button = "six_button", color = "color", button = "button",
			six = "six";
	/**
	 * Lit images for markers six0 to six4, shown one at a time by SixThread in this order.
	 */
	private final int[] sixResouces = { R.drawable.level074_six1,
			R.drawable.level074_six2, R.drawable.level074_six3,
			R.drawable.level074_six4, R.drawable.level074_six5,

	};
	/**
	 * One image per status value 0 to 5; updateColorStatus indexes it by status, so its length
	 * must match colorStatuss.
	 */
	private final int[] colorResouces = { R.drawable.level074_1,
			R.drawable.level074_2, R.drawable.level074_3,
			R.drawable.level074_4, R.drawable.level074_5, R.drawable.level074_6,

	};
	/**
	 * Starting at 5 means the first tap on a segment wraps it to 0; until then the segment still
	 * shows black.
	 */
	private final int[] colorStatuss = { 5, 5, 5, 5, 5, 5
	};

	private final String buttonSound = "num";
	/**
	 * Target status per segment: segment 0 needs six taps to go from 5 round to 5, segment 1 needs
	 * two (5 to 0 to 1).
	 */
	private final int[] victory = { 5, 1, 0, 4, 3, 2 };
	private boolean isVictory = false;

	public Level74(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level074_bg, 0
		));

		DrawableBean doorLeft = new DrawableBean(context, 127, 218,
				R.drawable.level074_door, 2);
		items.put("door_left", doorLeft);

		// The slide runnable later uses only this rectangle's width as the door's total travel.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();

		items.put(door_front, new DrawableBean(context, 172, 270,
				R.drawable.level074_door_front, 5));
		items.put(six_button, new DrawableBean(context, 239, 606,
				R.drawable.level074_six_button, 3));
		items.put("six0", new DrawableBean(context, 10, 400,
				R.drawable.level074_six_black, 3));
		items.put("six1", new DrawableBean(context, 10, 180,
				R.drawable.level074_six_black, 3));
		items.put("six2", new DrawableBean(context, 280, 120,
				R.drawable.level074_six_black, 3));
		items.put("six3", new DrawableBean(context, 550, 180,
				R.drawable.level074_six_black, 3));
		items.put("six4", new DrawableBean(context, 550, 400,
				R.drawable.level074_six_black, 3));
		// Segments get no image here; the end of the constructor assigns rotated black images.
		items.put("color0", new DrawableBean(context, 254, 286,
				4));
		items.put("color1", new DrawableBean(context, 286, 286,
				4));
		items.put("color2", new DrawableBean(context, 286, 343,
				4));
		items.put("color3", new DrawableBean(context, 254, 399,
				4));
		items.put("color4", new DrawableBean(context, 189, 343,
				4));
		items.put("color5", new DrawableBean(context, 189, 286,
				4));
		items.put("button0", new DrawableBean(context, 289, 290,
				R.drawable.level074_button, 5));
		items.put("button1", new DrawableBean(context, 355, 339,
				R.drawable.level074_button, 5));
		items.put("button2", new DrawableBean(context, 355, 401,
				R.drawable.level074_button, 5));
		items.put("button3", new DrawableBean(context, 289, 450,
				R.drawable.level074_button, 5));
		items.put("button4", new DrawableBean(context, 227, 401,
				R.drawable.level074_button, 5));
		items.put("button5", new DrawableBean(context, 227, 339,
				R.drawable.level074_button, 5));
		items = Utils.mapSort(items);

		// All five markers share this black image, which SixThread also uses to switch a marker
		// off.
		six_black = items.get("six0").getImage();

		for (int i = 0; i < sixResouces.length; i++) {
			DrawableBean drawableBean = new DrawableBean(context,
					sixResouces[i], 0);

			sixBitmaps[i] = drawableBean.getImage();
		}

		for (int i = 0; i < colorResouces.length; i++) {
			DrawableBean drawableBean = new DrawableBean(context,
					colorResouces[i], 0);
			colorBitmaps[i] = drawableBean.getImage();
		}

		DrawableBean buttonBlackDrawableBean = new DrawableBean(context,
				R.drawable.level074_black, 0);
		color_black_Bitmap = buttonBlackDrawableBean.getImage();

		// Segment i shows the black image turned by i times 60 degrees, the same angle
		// updateColorStatus uses for lit images at that position.
		items.get("color0").setImage(color_black_Bitmap);

		items.get("color1").setImage(setRotate(color_black_Bitmap, 60).get());
		items.get("color2").setImage(setRotate(color_black_Bitmap, 120).get());
		items.get("color3").setImage(setRotate(color_black_Bitmap, 180).get());
		items.get("color4").setImage(setRotate(color_black_Bitmap, 240).get());
		items.get("color5").setImage(setRotate(color_black_Bitmap, 300).get());

	}

	@Override
	void start() {
		 // Loads the button sound that destroy removes again.
		 context.showPropertys("level045_knife_toolbar_hd");
		 context.showPropertys("level059_toolbar_torch");
		 context.showPropertys("level068_toolbar_board");
		context.loadSound(buttonSound);
	}

	@Override
	void destroy() {

		for (int i = 0; i < sixBitmaps.length; i++) {
			Bitmap bitmap = sixBitmaps[i];
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}

		for (int i = 0; i < colorBitmaps.length; i++) {
			Bitmap bitmap = colorBitmaps[i];
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}

		if (color_black_Bitmap != null && !color_black_Bitmap.isRecycled()) {
			color_black_Bitmap.recycle();
		}

		context.removeSound(buttonSound);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the context is locked every touch is consumed without effect.
		if (context.isLock)
			return true;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (Utils.isContainPoint(items.get(six_button), event.getX(),
					event.getY())) {
				// A tap during a running sequence starts no second thread; SixThread clears the
				// flag when done.
				if (!isSixRunning) {
					isSixRunning = true;
					new SixThread().start();
				}

			}

			// isMoving blocks segment taps once the solution is found; returning false after a hit
			// skips the arrow check for that touch.
			if (!isVictory && !isMoving) {
				for (int i = 0; i < colorBitmaps.length; i++) {
					if (Utils.isContainPoint(items.get(button + i), event.getX(),
							event.getY())) {
						context.playSound(buttonSound);
						updateColorStatus(i);
						checkVictory();
						return false;
					}
				}
			}

			// isVictory becomes true only after checkVictory has added the arrow, so the arrow
			// exists when this lookup runs.
			if (!isVictory)
				break;
			if (Utils.isContainPoint(items.get(arrow_next), event.getX(),
					event.getY())) {
				context.playSound("victory");
				super.victory();
			}
			break;

		default:
			break;
		}
		return true;
	}

	private void checkVictory() {
		// Every segment must equal its target; the loop does not stop at the first mismatch.
		boolean isSuccess = true;
		for (int i = 0; i < colorStatuss.length; i++) {
			int status = colorStatuss[i];
			if (status != victory[i]) {
				isSuccess = false;
			}
		}

		if (isSuccess) {
			isMoving = true;

			// Bake the color segments and the door front into the door image so they slide with it
			DrawableBean doorDrawableBean = items.get("door_left");
			Bitmap door = doorDrawableBean.getImage();
			float x = doorDrawableBean.getX();
			float y = doorDrawableBean.getY();

			// Segments and front are drawn at their offset from the door: color0 at (254, 286)
			// lands at (127, 68), since the door sits at (127, 218).
			Bitmap dst = Bitmap.createBitmap(door.getWidth(), door.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dst);
			canvas.drawBitmap(door, 0, 0, null);

			for (int i = 0; i < colorStatuss.length; i++) {
				if (items == null)
					return;
				DrawableBean drawableBean = items.get(color + i);

				canvas.drawBitmap(drawableBean.getImage(),
						drawableBean.getX() - x, drawableBean.getY() - y, null);
				// Removing merged items keeps them from staying drawn at their old place while the
				// door moves away.
				items.remove(color + i);
			}

			if (items == null)
				return;
			DrawableBean frontDrawableBean = items.get(door_front);
			canvas.drawBitmap(frontDrawableBean.getImage(),
					frontDrawableBean.getX() - x, frontDrawableBean.getY() - y,
					null);
			items.remove(door_front);

			// The old door image is recycled only after it has been drawn onto dst.
			door.recycle();

			doorDrawableBean.setImage(dst);

			invalidate();
			items.put(arrow_next, new DrawableBean(context, 283, 342,
					R.drawable.level001_button_next_hd, 1));
			items = Utils.mapSort(items);

			// Starts the slide; the runnable reposts itself until the door has moved its width.
			handler.postDelayed(runnable, Global.THREADSLEEPTIME);

		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The filter turns on the flags in its second argument for every paint before the base
		// class draws the items.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
		super.onDraw(canvas);

	}

	/**
	 * Every caller here calls get() on the result at once and stores the strong bitmap in a
	 * DrawableBean.
	 */
	public SoftReference<Bitmap> setRotate(Bitmap src, float deg) {

		// 创建操作图片用的Matrix对象
		Matrix matrix = new Matrix();

		// 执行图片的旋转动作
		matrix.setRotate(deg);

		// 创建并返回旋转后的位图对象
		Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
				src.getHeight(), matrix, true);

		SoftReference<Bitmap> dstSoft = new SoftReference<Bitmap>(dst);

		return dstSoft;
	}

	private Bitmap[] sixBitmaps = new Bitmap[5];
	private Bitmap[] colorBitmaps = new Bitmap[6];
	private Bitmap color_black_Bitmap = null;
	private Bitmap six_black = null;

	private boolean isMoving = false;
	/**
	 * Written by the touch handler and by SixThread.
	 */
	private volatile boolean isSixRunning = false;

	class SixThread extends Thread {
		/**
		 * Milliseconds each marker stays lit.
		 */
		private final int interval = 800;

		@Override
		public void run() {
			isSixRunning = true;
			if (items != null) {
				try {
					// Light each "six" in turn, blacking out the previous one
					for (int i = 0; i < sixBitmaps.length; i++) {
						// For i = 0 the previous key is six-1, which is never added, so setImage's
						// null check skips it; later steps black out marker i - 1.
						DrawableBean nowDrawableBean = items.get(six + i);
						DrawableBean nextDrawableBean = items.get(six + (i - 1));

						setImage(nowDrawableBean, sixBitmaps[i]);
						setImage(nextDrawableBean, six_black);
						postInvalidate();
						try {
							sleep(interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// The loop never switches off the last marker, so it is blacked out here after
					// its interval.
					items.get(six + (sixBitmaps.length - 1))
							.setImage(six_black);
					postInvalidate();
					isSixRunning = false;
				} catch (Exception e) {
				}

			}

		}

		private void setImage(DrawableBean drawableBean, Bitmap image) {
			if (drawableBean != null) {
				drawableBean.setImage(image);
			}
		}

	}

	public void updateColorStatus(int position) {
		DrawableBean drawableBean = items.get("color" + position);
		// Advances by one and wraps, so 5 becomes 0 and 2 becomes 3.
		int status = (colorStatuss[position] + 1) % colorStatuss.length;
		colorStatuss[position] = status;

		Bitmap bitmap = null;
		// Position 0 uses the unrotated image; others turn by position times 60 degrees, e.g.
		// position 3 by 180.
		if (position == 0) {
			bitmap = colorBitmaps[status];
		} else {
			bitmap = setRotate(colorBitmaps[status], position * 60).get();
		}

		drawableBean.setImage(bitmap);

		postInvalidate();
		// Positions 1 to 5 create a new rotated bitmap on every tap; this asks the runtime to
		// collect unreferenced ones.
		System.gc();
	}

	/**
	 * Created with no looper argument, so it posts to the thread that builds the view.
	 */
	Handler handler = new Handler();

	/**
	 * Running total of the door's slide, in the same units as Global.DOORMOVESTEP.
	 */
	int moveWidth = 0;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {

			if (items != null) {
				moveWidth += Global.DOORMOVESTEP;
				// With width 100 and step 10 the door moves on ten ticks; the eleventh pushes the
				// total to 110, moves nothing and sets isVictory.
				if (moveWidth <= doorRect_left.width()) {

					items.get("door_left").setX(
							items.get("door_left").getX()
									- Global.DOORMOVESTEP);

					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
				}
			}
		}
	};
}
