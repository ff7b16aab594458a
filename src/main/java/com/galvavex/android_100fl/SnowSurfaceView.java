/*
 * Transparent overlay drawn above other views that animates falling sprites on a background
 * thread. startSnowing() runs a loop that every 20 ms may take a sprite from the pool, advances
 * every listed sprite, then redraws. draw() clears the surface, paints sprites still on screen,
 * and resets off-screen ones to the top before handing them back to the pool. The sprite list,
 * running flag and counters are shared between that thread and the surface callbacks. Screen size
 * is read only in surfaceCreated, so visibility tests depend on that callback having run.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SnowSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	protected SurfaceHolder sfh;
	protected Pool<SnowSprite> snowPool;
	private Canvas canvas;
	private Thread snowThread;
	protected int screenWidth;
	protected int screenHeight;
	protected String assertDec = "xmas/level_s008/";
	protected String Path_Snow = assertDec + "snow/snow";
	protected String PNG_SUFFIX = ".png";
	protected List<SnowSprite> snows = new ArrayList<SnowSprite>();
	protected boolean isSnowing = true;
	protected int count = 20;
	protected int _count = 20;
	protected Random random = new Random();
	/**
	 * Spawn height is -56 * zoom, which puts a new sprite above the top edge.
	 */
	protected float zoom = Global.zoomRate*0.75f;

	public SnowSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected void init(final Context context) {
		sfh = this.getHolder();
		sfh.addCallback(this);

		setZOrderOnTop(true);
		sfh.setFormat(PixelFormat.TRANSLUCENT);
		snowPool = new Pool<SnowSprite>(new Pool.PoolObjectFactory<SnowSprite>() {
			@Override
			public SnowSprite createObject() {
				// x is spread over 0 to 640 whatever the real view width is.
				float x = random.nextFloat() * 640;
				int type = random.nextInt(5) + 1;
				SnowSprite snow = new SnowSprite(context, x, -56 * zoom, Path_Snow
						+ type + PNG_SUFFIX, type);
				return snow;
			}
		}, 100);
	}

	public boolean isSnowing() {
		return isSnowing;
	}

	public void setSnowing(boolean isSnowing) {
		this.isSnowing = isSnowing;
	}

	public void startSnowing() {
		setSnowing(true);
		// Every call starts a new thread; stopSnowing only clears the flag, so a loop exits after
		// finishing its current pass.
		snowThread = new Thread(new SnowThread());
		snowThread.start();
	}

	public void stopSnowing() {
		setSnowing(false);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Paints one cleared frame as soon as the surface exists, even before any sprite is
		// listed.
		draw();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void draw() {
		try {
			if (sfh != null) {
				canvas = sfh.lockCanvas();
				if (null != canvas) {
					// CLEAR mode wipes the previous frame to transparent, which the translucent
					// format needs.
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					int s = snows.size();
					for (int i = 0; i < s; i++) {
						final SnowSprite snow = snows.get(i);
						if (isVisible(snow)) {
							snow.draw(canvas, null);
						} else {
							// recycle the flake back to the top of the screen
							float x = random.nextFloat() * 640;
							// A recycled sprite also gets a new direction, but it stays in the
							// list and keeps moving from its reset position.
							int logic = random.nextInt(5) + 1;
							snow.setX(x);
							snow.setY(-56 * zoom);
							snow.setWhichLogic(logic);
							snowPool.free(snow);
						}
					}
				}
			}
		} catch (Exception e) {

		} finally {
			// Unlocking in finally releases the canvas even when drawing throws; the exception
			// itself is swallowed.
			if (canvas != null) {
				sfh.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Only the left, right and bottom edges are tested, so sprites starting above the top count as
	 * visible and keep falling.
	 */
	public boolean isVisible(DrawableBean sprite) {
		if (sprite.getX() + sprite.getImage().getWidth() < 0) {
			return false;
		}
		if (sprite.getX() > screenWidth) {
			return false;
		}
		if (sprite.getY() > screenHeight) {
			return false;
		}
		return true;
	}

	class SnowThread implements Runnable {
		@Override
		public void run() {
			while (isSnowing) {
				// Starting at 20 with _count 20, requests fire at count 20 and then at 0 after the
				// reset, so two come in consecutive ticks and then none for 19.
				if (count % _count == 0) {
					SnowSprite tempSnow = snowPool
							.newObject();
					// Recycled sprites never leave the list, so one handed out again by the pool
					// is not added twice.
					if (!snows.contains(tempSnow)) {
						snows.add(tempSnow);
					}
				}
				int s = snows.size();
				for (int i = 0; i < s; i++) {
					final SnowSprite temp = snows.get(i);
					temp.logic();
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
				if (count > _count) {
					count = 0;
				}
				// Drawing runs on this background thread right after each movement step.
				draw();
			}
		}
	}
}
