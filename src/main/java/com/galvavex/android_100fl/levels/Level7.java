/*
 * A level in which tilting the device slides a stone sideways, and covering the button with the
 * stone raises a door out of its frame. A background thread started by start() reads the tilt that
 * the sensor listener stores in sensor_x, moves the stone, tests for overlap and posts runnable1
 * (raise) or runnable2 (lower) to the handler. While a door animation runs, a change of direction
 * is only recorded in pushDownTag, and the running animation applies it when it finishes. The next
 * arrow ends the level only after the door is fully raised.
 */
package com.galvavex.android_100fl.levels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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

public class Level7 extends LevelView {
	public final static String stone = "stone";
	public final static String button = "button";
	public final static String door = "door";
	public final static String bg = "bg";
	public final static String arrow_next = "arrow_next";
	private boolean isVictory = false;

	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	float sensor_x;
	boolean isMoving = false;
	boolean canTouch = false;
	volatile boolean isRunning = true;
	// 1: door should go back down, 2: door should go up
	int pushDownTag = 0;
	/**
	 * Skips updates while locked and stores a scaled tilt, reading axis 1 when
	 * Global.SCREENRATATION is nonzero and axis 0 otherwise.
	 */
	SensorEventListener lsn = new SensorEventListener() {
		public void onSensorChanged(SensorEvent e) {
			if (items == null || context.isLock)
				return;
			if(Global.SCREENRATATION != 0)
				sensor_x = e.values[1]*1.3f*Global.zoomRateRes;
			else
				sensor_x = e.values[0]*1.3f*Global.zoomRateRes;
		}

		public void onAccuracyChanged(Sensor s, int accuracy) {
		}
	};

	Handler handler = new Handler();
	/**
	 * Raises the door one DOORMOVESTEP per tick until its bottom edge (y plus height) is above
	 * doorRect.top, so the clipped image has fully left its frame.
	 */
	Runnable runnable1 = new Runnable() {

		@Override
		public void run() {
			if(items==null)
				return;
			
			isMoving = true;
			float y = items.get(door).getY();
			if (y + items.get(door).getImage().getHeight() >= doorRect.top) {
				items.get(door).setY(items.get(door).getY() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				// A value of 1 means the stone left the button during the rise, so the door is
				// handed straight to the lowering animation instead of granting victory.
				if (pushDownTag == 1) {
					handler.postDelayed(runnable2, Global.THREADSLEEPTIME);

				} else {
					canTouch = true;
					isVictory = true;
					isMoving = false;
				}
			}

			postInvalidate();
		}
	};

	/**
	 * Runs on its own thread and polls every 60 ms until isRunning is cleared; tilt below 0.2 is
	 * treated as no movement.
	 */
	Runnable runnable_stone = new Runnable() {
		@Override
		public void run() {
			while (isRunning) {
				if (items == null)
					return;

				if (Math.abs(sensor_x) >= 0.2f) {
					DrawableBean _stone = items.get(stone);
					// Positive tilt moves the stone left and negative tilt moves it right, by the
					// tilt value per tick (0.5 moves it 0.5 px every 60 ms). Each bound lets the
					// stone pass half its width beyond the screen edge.
					if (sensor_x > 0) {
						if (_stone.getX() >= (-_stone.getImage().getWidth() / 2))
							_stone.setX(_stone.getX() - sensor_x);
					} else if (sensor_x < 0) {
						if (_stone.getX() <= (context.screenWidth - _stone.getImage()
								.getWidth() / 2))
							_stone.setX(_stone.getX() + Math.abs(sensor_x));
					}
					postInvalidate();

					if (isOverlap()) {
						// While the door is moving, only the wanted direction is recorded (2 up, 1
						// down) so the animations are not started twice.
						if (isMoving) {
							pushDownTag = 2;
						} else {
							handler.post(runnable1);
						}
					} else {
						if (isMoving) {
							pushDownTag = 1;
						} else {
							// canTouch is set only once a rise completes, so lowering starts only
							// from the fully raised state.
							if (canTouch) {
								handler.post(runnable2);
							}
							pushDownTag = 0;
						}
					}
				}

				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Clears victory and canTouch at once so the arrow stops working as soon as the door starts
	 * closing.
	 */
	Runnable runnable2 = new Runnable() {
		@Override
		public void run() {
			if(items == null)
				return;
			canTouch = false;
			isVictory = false;
			isMoving = true;
			if (items.get(door).getY() < doorRect.top) {
				float step = Math.abs(doorRect.top - items.get(door).getY());
				// The last step is clamped to the remaining gap so the door stops exactly at
				// doorRect.top rather than below it.
				if (step >= Global.DOORMOVESTEP) {
					items.get(door).setY(items.get(door).getY() + Global.DOORMOVESTEP);
				} else {
					items.get(door).setY(items.get(door).getY() + step);
				}
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				// A value of 2 means the stone returned to the button while the door was closing,
				// so the rise restarts.
				if (pushDownTag == 2) {
					handler.postDelayed(runnable1, Global.THREADSLEEPTIME);
				} else {
					isMoving = false;
					pushDownTag = 0;
				}
			}
			postInvalidate();
		}
	};

	private Rect doorRect;
	private Paint paint;

	public Level7(Main context) {
		super(context);
		items.put(arrow_next, new DrawableBean(context, 283.0f, 345.0f,
				R.drawable.level001_button_next_hd, 9));
		// bg
		items.put(bg, new DrawableBean(context, 0f, 0f,
				R.drawable.level007_bg_hd, 0));
		// button
		items.put(button, new DrawableBean(context, 89f, 592f,
				R.drawable.level007_button_0_hd, 10));
		// stone
		items.put(stone, new DrawableBean(context, 609f, 570f,
				R.drawable.level007_stone_hd, 20));
		
		// door
		DrawableBean doorImage =  new DrawableBean(context, 127f, 218f,
				R.drawable.level007_door_hd, 10);
		items.put(door, doorImage);
		
		// Keeps the door's starting frame, which is both the lower stop for runnable2 and the clip
		// area used in onDraw.
		doorRect = new Rect();
		doorRect.left = (int) doorImage.getX();
		doorRect.top = (int) doorImage.getY();
		doorRect.right = (int) doorImage.getX() + doorImage.getImage().getWidth();
		doorRect.bottom = (int) doorImage.getY() + doorImage.getImage().getHeight();
		
		// onDraw paints the items in the iteration order of the map returned here.
		items = Utils.mapSort(items);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		mSensorManager.registerListener(lsn, mSensor,
				SensorManager.SENSOR_DELAY_GAME);
		paint = new Paint();
	}

	/**
	 * Stops the stone thread and drops any queued animation before forcing a rise; pushDownTag 2
	 * makes that rise end in victory rather than reverse.
	 */
	@Override
	public void openTheDoor() {
		setOpen(true);
		isRunning = false;
		pushDownTag = 2;
		handler.removeCallbacks(runnable2);
		handler.removeCallbacks(runnable1);
		handler.post(runnable1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock)
			return true;

		// Pressing the button only swaps its image and sets pushDownTag to 1, so a rise in
		// progress reverses into a fall when it ends.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!isVictory
					&& Utils.isContainPoint(items.get(button), event.getX(),
							event.getY())) {
				items.get(button).setImage(R.drawable.level007_button_1_hd);
				invalidate();
				pushDownTag = 1;
				
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (!Utils.isContainPoint(items.get(button), event.getX(), event.getY())) {
				items.get(button).setImage(R.drawable.level007_button_0_hd);
				invalidate();
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Releasing always restores the button image; victory needs the release over the arrow
			// and the door fully raised.
			items.get(button).setImage(R.drawable.level007_button_0_hd);
			if (Utils.isContainPoint(items.get(arrow_next), event.getX(),
					event.getY()) && isVictory) {
				context.playSound("victory");
				super.victory();
			}
		}
		invalidate();

		return true;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		if (items == null)
			return;

		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			// The layer is bounded by doorRect, and the mask rectangle runs from the frame top to
			// the door's current bottom. SRC_IN then keeps only the bitmap pixels over the mask.
			// With a 200 px door raised by 50, the mask spans top to top+150, so only the lower
			// 150 rows show.
			if (entry.getKey().equalsIgnoreCase(door) && doorRect != null) {
				// clip the door image to its original frame so it disappears while sliding up
				paint.setFilterBitmap(false);
				int saveCount = canvas.saveLayer(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom, null, Canvas.MATRIX_SAVE_FLAG
                        | Canvas.CLIP_SAVE_FLAG
                        | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
                        | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                        | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				canvas.drawRect(doorRect.left, doorRect.top, doorRect.right, val.getY() + val.getImage().getHeight(), paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				paint.setXfermode(null);
				canvas.restoreToCount(saveCount);
			}else{
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
			}
		}

	}

	@Override
	public void start() {
		new Thread(runnable_stone).start();
	}

	@Override
	public void destroy() {
		// The stone thread exits at its next loop check after isRunning is cleared.
		mSensorManager.unregisterListener(lsn);
		isRunning = false;
	}

	/**
	 * The stone's box is widened by 20*zoomRate on the left and 12*zoomRate on the right, and it
	 * must contain the whole button box. At zoomRate 1 this needs the stone's x to be at most 109
	 * for the button at x 89.
	 */
	private boolean isOverlap() {
		DrawableBean _stone = items.get(stone);
		DrawableBean buttonImage = items.get(button);
		Rect buttonRect = new Rect();
		buttonRect.left = (int) buttonImage.getX();
		buttonRect.top = (int) buttonImage.getY();
		buttonRect.right = (int) buttonImage.getX() + buttonImage.getImage().getWidth();
		buttonRect.bottom = (int) buttonImage.getY() + buttonImage.getImage().getHeight();
		Rect stoneRect = new Rect();
		stoneRect.left = (int) (_stone.getX()-20*Global.zoomRate);
		stoneRect.top = (int) _stone.getY();
		stoneRect.right = (int) (_stone.getX() + _stone.getImage().getWidth()+12*Global.zoomRate);
		stoneRect.bottom = (int) _stone.getY() + _stone.getImage().getHeight();
		return stoneRect.contains(buttonRect);
	}

	
}
