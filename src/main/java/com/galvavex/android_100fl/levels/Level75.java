/*
 * Runs a pulley puzzle level in which two lamps must both light before the doors slide open and a
 * next arrow becomes tappable. Touch handling moves weights onto either rope end, and each change
 * of which weights hang where goes through setWeightStatus to checkBalance, which compares the
 * side totals and starts a RopeThread to animate the ropes. A balanced finish lights the second
 * lamp, while the accelerometer listener lights the first when the device is tilted far enough
 * along one axis. checkVictory joins the two and starts the door runnable on the Handler, and
 * touches are ignored while a rope animation runs.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level75 extends LevelView {

	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String pulley = "pulley";
	private final String light = "light";
	private final String rope_l = "rope_l";
	private final String rope_r = "rope_r";
	private final String rope_upper = "rope_upper";
	private final String weight = "weight";
	private final String PRO_WEIGHT = "level075_toolbar_weight";

	private final int BALANCE_LEFT = 0;
	private final int BALANCE_RIGHT = 1;
	private final int BALANCE = 2;

	/**
	 * Mass of each weight by index; weight 0 starts hanging and can only be moved by passing
	 * through the toolbar as a property.
	 */
	private final int[] weights = new int[] { 1, 3, 5, 7 };
	/**
	 * Home spots used when a hanging weight other than 0 is tapped off the rope; they are scaled
	 * by 0.75 and Global.zoomRate when applied.
	 */
	private final float wightX[] = new float[] { 14f, 218f, 298f, 378f };
	private final float wightY[] = new float[] { 490f, 620f, 620f, 620f };

	private boolean isVictory = false;
	/**
	 * Index 0 is the tilt lamp driven by the sensor and index 1 the balance lamp set after a
	 * balanced rope animation; both true opens the doors.
	 */
	private boolean[] lightStatuss = new boolean[] { false, false };
	private Bitmap[] lightBitmaps = new Bitmap[2];

	private SensorManager mSensorManager = null;
    private Sensor       mSensor = null;
    
	/**
	 * Only ever leaves BALANCE_LEFT or BALANCE_RIGHT; once BALANCE, checkBalance stops changing it
	 * and all weight touches are ignored.
	 */
	private int balance = 0; // 0:left 1:right 2:balance
	private int selectWeight = -1;
	private PointF downPointF = new PointF();
	private PointF preWeightPointF = new PointF();

	/**
	 * Weight 0 starts on the right side, since its orientation entry is false, so the starting
	 * totals are 28 left against 14 + 1 = 15 right.
	 */
	private int[] weightStatus = new int[] { 1, 0, 0, 0 }; // 0: not on rope 1: on rope
	private boolean[] weightOrientationIsLeft = new boolean[] { false, true,
			true, true }; // true: left false: right

	// default
	private int leftWeight = 28;
	/**
	 * Together with leftWeight, the fixed load on each side that checkBalance starts from before
	 * adding hanging weights.
	 */
	private int rightWeight = 14;
	/**
	 * Set by RopeThread while an animation runs so onTouchEvent rejects input as the ropes and
	 * weights move.
	 */
	private boolean isRopeRunning = false;

	public Level75(Main context) {
		super(context);

		// background
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level075_bg, 0));
		// left door
		DrawableBean doorLeft = new DrawableBean(context, 127f, 218f,
				R.drawable.level075_door_l, 2);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();
		// The extra 20 pixels make the opening runnable slide each door a little past its own
		// width.
		doorWidth = doorLeft.getImage().getWidth() + 20;

		// right door
		DrawableBean doorRight = new DrawableBean(context, 320f, 218f,
				R.drawable.level075_door_r, 2);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX()
				+ doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY()
				+ doorRight.getImage().getHeight();

		// lights
		items.put(light + 0, new DrawableBean(context, 211f, 130f,
				3));
		items.put(light + 1, new DrawableBean(context, 371f, 130f,
				3));

		// pulley
		items.put(pulley + 0, new DrawableBean(context, 64f, 0f,
				R.drawable.level075_pulley, 4));
		items.put(pulley + 1, new DrawableBean(context, 504f, 0f,
				R.drawable.level075_pulley, 4));
		// rope
		items.put(rope_l, new DrawableBean(context, 0f, -100f,
				R.drawable.level075_rope_r, 3));
		items.put(rope_r, new DrawableBean(context, 450f, -400f,
				R.drawable.level075_rope_r, 3));
		// upper rope
		items.put(rope_upper, new DrawableBean(context, 77f, 85f,
				R.drawable.level075_rope_upper, 3));

		// next
		items.put(arrow_next, new DrawableBean(context, 283f, 342f,
				R.drawable.level001_button_next_hd, 1));

		// weight
		items.put(weight + 0, new DrawableBean(context, 466.6f,
				195, R.drawable.level075_weight_4, 5));
		items.put(weight + 1, new DrawableBean(context, 218, 590,
				R.drawable.level075_weight_3, 5));
		items.put(weight + 2, new DrawableBean(context, 298, 590,
				R.drawable.level075_weight_2, 5));
		items.put(weight + 3, new DrawableBean(context, 378, 590,
				R.drawable.level075_weight_1, 5));

		// sort by layer
		items = Utils.mapSort(items);

		// light bitmaps
		lightBitmaps[0] = new DrawableBean(context,
				R.drawable.level075_light_0, 0).getImage();
		lightBitmaps[1] = new DrawableBean(context,
				R.drawable.level075_light_1, 0).getImage();
		// Both lamps start with the off image; lamps are switched to lightBitmaps[1] when lit, and
		// the "light0"/"light1" keys match light + 0 and light + 1.
		items.get("light0").setImage(lightBitmaps[0]);
		items.get("light1").setImage(lightBitmaps[0]);

		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(lsn, mSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void start() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level068_toolbar_board");
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level068_toolbar_board");

		// Undoes the registration made in the constructor and recycles both lamp images, which are
		// shared between the two lamp items.
		mSensorManager.unregisterListener(lsn);
		for (int i = 0; i < lightBitmaps.length; i++) {
			Bitmap bitmap = lightBitmaps[i];
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false drops the whole gesture, so a drag cannot start during an animation.
		if (isRopeRunning) {
			return false;
		}
		if (context.isLock) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Tapping a hanging weight takes it off: weight 0 becomes the toolbar property and
			// loses its image, others jump back to their home spots, and either way the totals are
			// rechecked, which can start a rope move. Tapping a loose weight other than 0 begins a
			// drag by recording the finger and weight positions.
			for (int i = 0; i < weights.length; i++) {
				if (balance == BALANCE) {
					break;
				}
				DrawableBean db = items.get(weight + i);
				// The null-image check skips weight 0 while it is held as the toolbar property.
				if (db.getImage() != null
						&& Utils.isContainPoint(db, event.getX(), event.getY())) {
					if (weightStatus[i] != 0) {
						if (i == 0) {
							addProperty(PRO_WEIGHT);
							db.getImage().recycle();
							db.setImage((Bitmap) null);
							invalidate();

							setWeightStatus(i, 0);
						} else {
							DrawableBean db_ = items.get(weight + i);
							db_.setX(wightX[i] * 0.75f * Global.zoomRate);
							db_.setY(wightY[i] * 0.75f * Global.zoomRate);
							invalidate();

							setWeightStatus(i, 0);
						}
						// Returning false ends the gesture, so taking a weight off never turns
						// into dragging it.
						return false;
					}
					if (i != 0) {
						selectWeight = i;
						downPointF.x = event.getX();
						downPointF.y = event.getY();
						DrawableBean db_ = items.get(weight + selectWeight);
						preWeightPointF.x = db_.getX();
						preWeightPointF.y = db_.getY();
					}
				}
			}

			// The arrow responds only after the door runnable has finished and set isVictory.
			if (isVictory) {
				if (Utils.isContainPoint(items.get(arrow_next), event.getX(),
						event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (balance == BALANCE) {
				return true;
			}
			if (selectWeight > 0) {
				DrawableBean db = items.get(weight + selectWeight);
				// Position is the weight's start plus the finger's offset since ACTION_DOWN, so
				// the grab point stays under the finger.
				db.setX(preWeightPointF.x + event.getX() - downPointF.x);
				db.setY(preWeightPointF.y + event.getY() - downPointF.y);

				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (balance == BALANCE) {
				return true;
			}
			if (selectWeight > 0) {
				if (weightStatus[selectWeight] == 0) {
					DrawableBean db = items.get(weight + selectWeight);

					// inRope snaps the weight onto a rope end on success; otherwise it goes back
					// to where the drag began.
					if (inRope(selectWeight)) {
						setWeightStatus(selectWeight, 1);
					} else {
						db.setX(preWeightPointF.x);
						db.setY(preWeightPointF.y);
					}
					invalidate();
				}
				selectWeight = -1;
			} else {
				// With no weight dragged, releasing while holding the weight property tries to
				// hang weight 0 at the release point; if that misses both ropes, the item keeps
				// the new position without an image and the property stays held.
				String property = getProperty();
				if (property != null && !property.equals("")) {
					if (property.equals(PRO_WEIGHT)) {
						DrawableBean db = items.get(weight + 0);
						db.setX(event.getX());
						db.setY(event.getY());
						if (inRope(0)) {
							db.setImage(new DrawableBean(context,
									R.drawable.level075_weight_4, 0).getImage());
							removeProperty(PRO_WEIGHT);
							invalidate();

							setWeightStatus(0, 1);
						}
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Tests the weight's top-left corner: x must lie within the rope image's width and y between
	 * 435 * zoomRate below the rope's top and the rope's bottom. On a hit the weight snaps to a
	 * slot 14 + index * 24.75 * zoomRate across and 446.25 * zoomRate down, and its side is
	 * recorded; the left rope is tested first.
	 */
	private boolean inRope(int index) {
		boolean isIn = false;

		float rope = 435 * Global.zoomRate;
		DrawableBean db_left_rope = items.get(rope_l);
		DrawableBean db_right_rope = items.get(rope_r);
		DrawableBean db_weight = items.get(weight + index);
		if (db_left_rope.getX() < db_weight.getX()
				&& (db_left_rope.getX() + db_left_rope.getImage().getWidth()) > db_weight
						.getX()
				&& (db_left_rope.getY() + rope) < db_weight.getY()
				&& (db_left_rope.getY() + db_left_rope.getImage()
						.getHeight()) > db_weight.getY()) {
			isIn = true;
			db_weight.setX(db_left_rope.getX() + 14 + index * 33 * 0.75f
					* Global.zoomRate);
			db_weight.setY(db_left_rope.getY() + 446.25f * Global.zoomRate);

			weightOrientationIsLeft[index] = true;
		} else if (db_right_rope.getX() < db_weight.getX()
				&& (db_right_rope.getX() + db_right_rope.getImage().getWidth()) > db_weight
						.getX()
				&& (db_right_rope.getY() + rope) < db_weight.getY()
				&& (db_right_rope.getY() + db_right_rope.getImage()
						.getHeight()) > db_weight.getY()) {
			isIn = true;
			db_weight.setX(db_right_rope.getX() + 14 + index * 33 * 0.75f
					* Global.zoomRate);
			db_weight.setY(db_right_rope.getY() + 446.25f * Global.zoomRate);

			weightOrientationIsLeft[index] = false;
		}

		return isIn;
	}

	private void setWeightStatus(int index, int status) {
		weightStatus[index] = status;
		checkBalance();
	}

	/**
	 * Adds the hanging masses to the fixed loads and acts only when the heavier side changes. From
	 * the start (28 vs 15), hanging weight 3 (7) on the right gives 28 vs 22, still left-heavy, so
	 * nothing moves; adding weights 1 and 2 there gives 28 vs 30, which sets BALANCE_RIGHT and
	 * starts an up animation. Equal totals start a half-length move and lock the puzzle.
	 */
	private void checkBalance() {
		float left = leftWeight;
		float right = rightWeight;
		for (int i = 0; i < weights.length; i++) {
			if (weightStatus[i] == 1) {
				if (weightOrientationIsLeft[i]) {
					left += weights[i];
				} else {
					right += weights[i];
				}
			}
		}
		if (balance == BALANCE_LEFT) {
			if (left < right) {
				balance = BALANCE_RIGHT;
				new RopeThread(RopeThread.ORIENTATION_UP).start();
			}
			if (right == left) {
				new RopeThread(RopeThread.ORIENTATION_UP_BALANCE).start();
				balance = BALANCE;
			}
		} else if (balance == BALANCE_RIGHT) {
			if (left > right) {
				new RopeThread(RopeThread.ORIENTATION_DOWN).start();
				balance = BALANCE_LEFT;
			}
			if (right == left) {
				new RopeThread(RopeThread.ORIENTATION_DOWN_BALANCE).start();
				balance = BALANCE;
			}
		}
	}

	/**
	 * thread: rope up down
	 * 
	 */
	class RopeThread extends Thread {

		public static final int ORIENTATION_UP = 0;
		public static final int ORIENTATION_DOWN = 1;
		private static final int ORIENTATION_UP_BALANCE = 2;
		private static final int ORIENTATION_DOWN_BALANCE = 3;

		/**
		 * Full travel is 225 * zoomRate in steps of 3.75 * zoomRate, about 60 steps of 30 ms; the
		 * balance variants cover half that, about 30 steps, ending halfway between the extremes.
		 */
		private float rope = 225f * Global.zoomRate;
		private float moveStep = 3.75f * Global.zoomRate;

		private int orientation = 0;

		public RopeThread(int orientation) {
			this.orientation = orientation;
		}

		@Override
		public void run() {
			// Runs off the main thread, so redraws go through postInvalidate rather than
			// invalidate.
			isRopeRunning = true;
			float length = 0;
			float step = 0;
			if (orientation == ORIENTATION_UP) {
				length = rope;
				// A negative step raises the left rope and lowers the right, used when the right
				// side becomes heavier; DOWN does the opposite.
				step = -moveStep;
			} else if (orientation == ORIENTATION_DOWN) {
				length = rope;
				step = moveStep;
			} else if (orientation == ORIENTATION_UP_BALANCE) {
				length = rope / 2;
				step = -moveStep;
			} else if (orientation == ORIENTATION_DOWN_BALANCE) {
				length = rope / 2;
				step = moveStep;
			}
			DrawableBean db_rope_l = items.get(rope_l);
			DrawableBean db_rope_r = items.get(rope_r);
			while (length > 0) {
				length -= moveStep;

				// The ropes move by the same amount in opposite directions, and each hanging
				// weight follows its own rope using the side stored by inRope.
				db_rope_l.setY(db_rope_l.getY() + step);
				db_rope_r.setY(db_rope_r.getY() - step);
				for (int i = 0; i < weights.length; i++) {
					if (weightStatus[i] == 1) {
						// Stops the animation if items has been cleared.
						if (items == null) {
							return;
						}
						DrawableBean db_weight = items.get(weight + i);
						if (weightOrientationIsLeft[i]) {
							db_weight.setY(db_weight.getY() + step);
						} else {
							db_weight.setY(db_weight.getY() - step);
						}
					}
				}
				postInvalidate();
				try {
					sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Only a balanced finish lights lamp 1 and checks for victory; touches stay blocked
			// afterwards by the BALANCE state even though isRopeRunning is cleared.
			if (balance == BALANCE) {
				if (items == null) {
					return;
				}
				items.get(light + 1).setImage(lightBitmaps[1]);
				lightStatuss[1] = true;
				postInvalidate();
				checkVictory();
			}
			isRopeRunning = false;
		}

	}

	private void checkVictory() {
		if (lightStatuss[0] && lightStatuss[1]) {
			openTheDoor();
		}
	}

	private float doorWidth;
	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (items == null) {
				return;
			}
			// moveWidth is an int, so the compound assignment truncates the sum back to an integer
			// each tick; each tick slides both doors apart by half a step until moveWidth passes
			// doorWidth, then isVictory enables the next arrow.
			moveWidth += Global.DOORMOVESTEP / 2f;
			if (moveWidth <= doorWidth) {
				items.get("door_left").setX(
						items.get("door_left").getX()
								- Global.DOORMOVESTEP / 2f);
				items.get("door_right").setX(
						items.get("door_right").getX()
								+ Global.DOORMOVESTEP / 2f);

				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				isVictory = true;
			}
			postInvalidate();
		}
	};

	SensorEventListener lsn = new SensorEventListener() {
		float sensor_y;
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (items != null) {
				// When the screen is not at ROTATION_0 the reading comes from the negated x axis
				// instead of y, so the axis used follows the screen rotation.
				if(Global.SCREENRATATION != Surface.ROTATION_0){
					sensor_y = -event.values[0];
				}else{
					sensor_y = event.values[1];
				}
				// A magnitude above 8.2 m/s², close to gravity's 9.81, means that axis points
				// nearly straight up or down; the lamp turns on then and off once the value drops
				// back inside the range, while exactly 8.2 changes nothing.
				if (!lightStatuss[0] && (sensor_y > 8.2f || sensor_y < -8.2f)) {
					items.get("light0").setImage(lightBitmaps[1]);
					lightStatuss[0] = true;
					checkVictory();
					invalidate();
				} else if (lightStatuss[0] && sensor_y < 8.2f
						&& sensor_y > -8.2f) {
					items.get("light0").setImage(lightBitmaps[0]);
					lightStatuss[0] = false;
					invalidate();
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
}
