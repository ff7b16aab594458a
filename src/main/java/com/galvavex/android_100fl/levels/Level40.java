/*
 * A puzzle level opens its doors when the player either traces a finger along a line through five
 * waypoints in order, or presses a key and then brings the ring or media volume to zero. Touch
 * events go to checkPoint, which advances touchStep and reveals a green copy of the line up to the
 * finger's x; finishing the path calls openTheDoor. Both routes set isMatch, add a "next" button
 * and start openDoorRunnable, which slides the doors apart until they have travelled one door
 * width and then sets isVictory. Once isVictory is set, tapping "next" reports victory.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level40 extends LevelView {

	private static final String screenBackground = "screenBackground";
	private static final String str_line = "line";
	private static final String str_lineGreen = "lineGreen";

	/**
	 * Half the side of the square hit box around a touch point, scaled by zoomRate; being static,
	 * it is computed once at class load.
	 */
	private static float pressure = 12 * Global.zoomRate;
	private float clipX;

	private Handler handler = new Handler();

	private boolean isVictory = false;

	private boolean isRunning = false;

	private boolean isMatch = false;

	private AudioManager mAudioManager;

	private boolean doClip = false;

	/**
	 * Waypoints that must be touched in this order, scaled by zoomRate; touchStep indexes the next
	 * one expected.
	 */
	private int[][] paths = {
			{ (int) (32 * Global.zoomRate), (int) (105 * Global.zoomRate) },
			{ (int) (51 * Global.zoomRate), (int) (124 * Global.zoomRate) },
			{ (int) (138 * Global.zoomRate), (int) (124 * Global.zoomRate) },
			{ (int) (215 * Global.zoomRate), (int) (124 * Global.zoomRate) },
			{ (int) (245 * Global.zoomRate), (int) (150 * Global.zoomRate) } };

	private Paint paint;

	private int touchStep = 0;

	Rect touchRect = new Rect();

	private int doorWidth;

	int moveWidth = 0;

	/**
	 * With a door width of 100 and a step of 10, the doors move for moveWidth 0 through 100 (11
	 * moves, since the test is <=), and the following run sets isVictory instead.
	 */
	Runnable openDoorRunnable = new Runnable() {

		@Override
		public void run() {

			if (items != null) {

				if (moveWidth <= doorWidth) {
					bringToFront();

					items.get("door_left").setX(
							items.get("door_left").getX()
									- Global.DOORMOVESTEP);
					items.get("door_right").setX(
							items.get("door_right").getX()
									+ Global.DOORMOVESTEP);

					handler.postDelayed(this, Global.THREADSLEEPTIME);

					moveWidth = (int) (moveWidth + Global.DOORMOVESTEP);

				} else {
					// Not reposting here ends the animation; isVictory then lets a tap on "next"
					// finish the level.
					isVictory = true;
				}

				postInvalidate();

			}
		}
	};

	public Level40(Main context) {
		super(context);

		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level040_bg_hd, 0));

		// The grey and green lines share a position; the green one is drawn only while doClip is
		// set, and only left of clipX.
		items.put(str_line, new DrawableBean(context, 0, 113,
				R.drawable.level040_line_0, 1));

		items.put(str_lineGreen, new DrawableBean(context, 0, 113,
				R.drawable.level040_line_1, 1));

		DrawableBean doorLeft = new DrawableBean(context, 43 * 3, 73 * 3,
				R.drawable.level040_door_left_hd, 2);
		items.put("door_left", doorLeft);
		// Both door rectangles keep the doors' starting positions; onDraw clips each door to their
		// joint span, so a door disappears as it slides past the outer edge.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 319, 73 * 3,
				R.drawable.level040_door_right_hd, 2);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX()
				+ doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY()
				+ doorRight.getImage().getHeight();
		doorWidth = doorRight.getImage().getWidth();
		paint = new Paint();

		// Items are re-sorted with Utils.mapSort after every insertion, and onDraw draws them in
		// this map's iteration order.
		items = Utils.mapSort(items);

		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Polls the volume every 400 ms while isRunning is set; a zero reading opens the doors the
	 * same way as the traced path, but without setOpen or the green line.
	 */
	Runnable runnable_volume = new Runnable() {

		@Override
		public void run() {

			// isMatch keeps this from starting a second door animation after the path has already
			// been completed.
			if (!isMatch && getVolume() == 0) {

				isMatch = true;
				handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
				items.put("next", new DrawableBean(context, 283 * 1, 345 * 1,
						R.drawable.level001_button_next_hd, 9));
				items = Utils.mapSort(items);

				postInvalidate();

				isRunning = false;
			}

			if (isRunning)
				handler.postDelayed(this, 400l);

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first key press starts polling; later presses are ignored while polling is
		// running.
		if (!isRunning) {
			isRunning = true;
			handler.postDelayed(runnable_volume, 50l);
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void openTheDoor() {
		setOpen(true);

		isMatch = true;

		doClip = true;

		// Setting clipX to the full image width reveals the whole green line.
		clipX = items.get(str_lineGreen).getImage().getWidth();

		items.put("next", new DrawableBean(context, 283 * 1, 345 * 1,
				R.drawable.level001_button_next_hd, 9));
		items = Utils.mapSort(items);

		handler.post(openDoorRunnable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (context.isLock)
			return true;

		// Until the puzzle is solved, the green line follows the finger's x.
		if (!isMatch)
			clipX = event.getX();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchStep = 0;
			checkPoint(pressure, event.getX(), event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			checkPoint(pressure, event.getX(), event.getY());

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (isVictory) {
				if (Utils
						.isContainPoint(items.get("next"),
								event.getX(), event.getY())) {

					// 发生碰撞
					context.playSound("victory");
					super.victory();
				}
			}

			// Lifting the finger before the path is finished throws away all progress.
			if (!isMatch) {
				clipX = 0;
				touchStep = 0;
				doClip = false;
			}
		}

		invalidate();

		return true;
	}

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

					if (key.equalsIgnoreCase("door_left")
							|| key.equalsIgnoreCase("door_right")) {
						canvas.save();
						canvas.clipRect(doorRect_left.left, doorRect_left.top,
								doorRect_right.right, doorRect_right.bottom);
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						canvas.restore();
					} else if (key.equalsIgnoreCase(str_lineGreen)) {
						if (doClip) {
							canvas.save();
							// The clip runs from the image's left edge to clipX, so only the part
							// already swept by the finger is shown.
							canvas.clipRect(val.getX(), val.getY(), clipX,
									val.getY() + val.getImage().getHeight());
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
							canvas.restore();
						}
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					}

				}
			}
		}
	}

	/**
	 * A touch outside the line image resets progress. With pressure 12, a touch at (40,110) gives
	 * the square 28..52 by 98..122, which contains the waypoint (32,105), so touchStep advances to
	 * 1.
	 */
	private void checkPoint(float pressure, float x, float y) {
		if (!isMatch) {
			touchRect.left = (int) (x - pressure);
			touchRect.right = (int) (x + pressure);
			touchRect.top = (int) (y - pressure);
			touchRect.bottom = (int) (y + pressure);

			if (Utils.isContainPoint(items.get(str_line), x, y)) {
				if (touchRect.contains(paths[touchStep][0], paths[touchStep][1])) {
					touchStep++;

					doClip = true;
				}
			} else {
				touchStep = 0;
				doClip = false;
			}

			// After the fifth waypoint, touchStep equals paths.length; openTheDoor sets isMatch,
			// so paths is not indexed again.
			if (touchStep >= paths.length) {
				openTheDoor();
			}
		}
	}

	/**
	 * Returns 0 if either the ring or the music stream is muted, otherwise the smaller of the two
	 * volumes.
	 */
	private int getVolume() {
		int return_value;
		int volume_ring = mAudioManager
				.getStreamVolume(AudioManager.STREAM_RING);
		int voiume_sound = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volume_ring == 0 || voiume_sound == 0) {
			return_value = 0;
		} else {
			return_value = Math.min(voiume_sound, volume_ring);
		}
		return return_value;
	}

	@Override
	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");
		removeProperty("level037_obstacle3_hd");
		// Clearing isRunning stops the volume polling loop at its next tick.
		isRunning = false;
	}

	@Override
	public void start() {
		// Focus is needed so that onKeyDown receives the key press that starts volume polling.
		setFocusableInTouchMode(true);
		requestFocus();

		addProperty("level013_toolbar_hammer_hd");
		addProperty("level037_obstacle3_hd");
	}
}
