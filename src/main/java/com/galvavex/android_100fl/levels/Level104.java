/*
 * Runs a rhythm puzzle in which a background ThreadFire loop makes the alien strike nine beats per
 * cycle. Each beat opens a 380 ms scoring window that starts when oneStep stamps correctTimeStart.
 * Drum taps on the UI thread are checked against that window. Each accepted tap is added to
 * listSelect and lights that many of the nine lamps, while an off-beat tap, a double tap or
 * falling behind clears all progress. Nine accepted taps call openTheDoor, which stops the loop
 * and slides the door and alien out of the clipped door frame through runnableOpen. The fields
 * count, begin and correctTimeStart are shared between the beat thread and the touch handler.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Level104 extends LevelView {

	/**
	 * Door frame at its starting position, captured once in initDrawable; onDraw clips the sliding
	 * door and alien to it so they vanish as they leave the frame.
	 */
	private Rect doorRect;
	/**
	 * Distance the door slides before runnableOpen stops: the image width plus 10 pixels.
	 */
	private int doorWidth;
	private Handler handler;

	/**
	 * Unlit and lit lamp images shared by all nine lamp sprites; swapping a lamp between these two
	 * is how progress is shown.
	 */
	private Bitmap init;
	private Bitmap light;

	private String str_arrow_next = "arrow_next";

	private Paint paint;

	private String screenBackground = "screenBackground";

	private String strDbDoor = "dbDoor";
	private String strDbStill = "dbStill";
	private String strDbMove = "dbMove";

	private String strDbDrum = "dbDrum";

	private String strDb1 = "strDb1";
	private String strDb2 = "strDb2";
	private String strDb3 = "strDb3";
	private String strDb4 = "strDb4";
	private String strDb5 = "strDb5";
	private String strDb6 = "strDb6";
	private String strDb7 = "strDb7";
	private String strDb8 = "strDb8";
	private String strDb9 = "strDb9";

	private String soundName1 = "e_jazz_drum";
	private String soundName2 = "e_jazz_drum2";

	/**
	 * Horizontal positions of the nine lamps, in order strDb1 to strDb9; all of them sit at y 165.
	 */
	private float[] drumX = { 160, 205, 255, 280, 305, 358, 383, 425, 450 };

	/**
	 * Written on the UI thread by destroy and openTheDoor and read by ThreadFire, hence volatile;
	 * once it is true the loop ends after its current cycle and oneStep does nothing.
	 */
	private volatile boolean isStopDance = false;

	/**
	 * Index 2 is how long the alien holds its strike pose; indices 0 and 1 are the short and long
	 * gaps after it, so beats start about 220 + 170 = 390 ms or 220 + 500 = 720 ms apart.
	 */
	private int[] sleepTime = { 170, 500, 220 };

	long curTime = 0;

	long correctTimeStart = 0;

	long correctTimeEnd = 0;

	protected boolean begin = false;

	/**
	 * One entry per accepted tap, holding the start and end of the beat window it matched; its
	 * size is the number of lit lamps.
	 */
	private List<long[]> listSelect = new ArrayList<long[]>();

	/**
	 * 380 ms stays below the shortest beat spacing of about 390 ms, so one tap can fall in at most
	 * one beat's window.
	 */
	private long durationTime = 380;

	private boolean isOpenDoor = false;

	/**
	 * Index from 0 to 8 of the beat ThreadFire is currently playing; it limits how many hits may
	 * already be recorded when a tap is scored.
	 */
	private int count = 0;

	float moveWidth = 0;

	public Level104(Main context) {
		super(context);
		initData();
		initPaint();
		initDrawable();
		// onDraw paints entries in the map's iteration order, so the map returned here decides
		// which sprite covers which.
		items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		context.loadSound(soundName1);
		context.loadSound(soundName2);
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
		ThreadFire tf = new ThreadFire();
		tf.start();
	}

	@Override
	public void destroy() {
		isStopDance = true;
		listSelect.clear();
		context.removeSound(soundName1);
		context.removeSound(soundName2);
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
		if (init != null) {
			init.recycle();
		}
		if (light != null) {
			light.recycle();
		}
	}

	@Override
	public void openTheDoor() {
		super.setOpen(true);
		items.get(strDbMove).setVisiable(false);
		isStopDance = true;
		listSelect.clear();
		isOpenDoor = true;
		// The lock blocks every touch until runnableOpen finishes the slide, so the next-level
		// arrow cannot be pressed mid-animation.
		context.isLock = true;
		handler.postDelayed(runnableOpen, 100);
	}

	Runnable runnableOpen = new Runnable() {

		@Override
		public void run() {
			if (items != null) {
				// Each pass moves the door and alien left by DOORMOVESTEP and reschedules itself;
				// once moveWidth passes doorWidth it stops and unlocks touches. For example, a 100
				// px door gives a doorWidth of 110.
				if (moveWidth <= doorWidth) {
					items.get(strDbDoor).setX(
							items.get(strDbDoor).getX() - Global.DOORMOVESTEP);
					items.get(strDbStill).setX(
							items.get(strDbStill).getX() - Global.DOORMOVESTEP);
					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					context.isLock = false;
				}
			}
		}
	};

	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public void initDrawable() {

		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level104_bg, 0));

		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1)); // Next level arrow
															// button

		DrawableBean dbDoor = new DrawableBean(context, 126, 218,
				R.drawable.level104_door, 10);
		items.put(strDbDoor, dbDoor);

		doorWidth = dbDoor.getImage().getWidth() + 10;
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

		DrawableBean dbStill = new DrawableBean(context, 225, 245,
				R.drawable.level104_alien_0, 20);
		items.put(strDbStill, dbStill);

		DrawableBean dbMove = new DrawableBean(context, 225, 245,
				R.drawable.level104_alien_1, 20);
		dbMove.setVisiable(false);
		items.put(strDbMove, dbMove);

		items.put(
				strDbDrum,
				new DrawableBean(context, 225, 580,
						R.drawable.level104_drum, 20));

		init = Utils.getBitmapFromResource(context,
				R.drawable.level104_light_0);

		light = Utils.getBitmapFromResource(context,
				R.drawable.level104_light_1);

		// Each lamp starts unlit; onTouchEvent and opratorNotCorrect rebuild these keys as "strDb"
		// + i, so the names must keep this pattern.
		items.put(strDb1, new DrawableBean(context, drumX[0], 165, 20));
		items.get(strDb1).setImage(init);
		items.put(strDb2, new DrawableBean(context, drumX[1], 165, 20));
		items.get(strDb2).setImage(init);
		items.put(strDb3, new DrawableBean(context, drumX[2], 165, 20));
		items.get(strDb3).setImage(init);
		items.put(strDb4, new DrawableBean(context, drumX[3], 165, 20));
		items.get(strDb4).setImage(init);
		items.put(strDb5, new DrawableBean(context, drumX[4], 165, 20));
		items.get(strDb5).setImage(init);
		items.put(strDb6, new DrawableBean(context, drumX[5], 165, 20));
		items.get(strDb6).setImage(init);
		items.put(strDb7, new DrawableBean(context, drumX[6], 165, 20));
		items.get(strDb7).setImage(init);
		items.put(strDb8, new DrawableBean(context, drumX[7], 165, 20));
		items.get(strDb8).setImage(init);
		items.put(strDb9, new DrawableBean(context, drumX[8], 165, 20));
		items.get(strDb9).setImage(init);

	}

	public void initData() {
		handler = new Handler();
		listSelect = new ArrayList<long[]>();
	}

	/**
	 * Shows the strike pose, stamps the beat time, holds for sleepTime[2] ms and then restores the
	 * still pose; it blocks its thread, so it must run on ThreadFire.
	 */
	public void oneStep(Thread thread) throws InterruptedException {
		if (items == null || isStopDance) {
			return;
		}
		items.get(strDbStill).setVisiable(false);
		items.get(strDbMove).setVisiable(true);
		postInvalidate();

		correctTimeStart = System.currentTimeMillis();

		Thread.sleep(sleepTime[2]);
		if (items != null) {
			try {
				items.get(strDbStill).setVisiable(true);
				items.get(strDbMove).setVisiable(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (null != val && null != val.getImage()) {
					String key = entry.getKey();
					if (val.visiable) {
						// While the door opens, the door and the alien behind it are clipped to
						// the original door frame, so they disappear as they slide left.
						if (isOpenDoor
								&& (key.equalsIgnoreCase(strDbDoor) || key
										.equalsIgnoreCase(strDbStill))) {
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top,
									doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
							canvas.restore();
						} else {

							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
						}
					}

				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		float currentY = event.getY();
		int action = event.getAction();
		if (!context.isLock) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (isOpenDoor
						&& Utils.isContainPoint(items.get(str_arrow_next),
								event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				} else if (!isOpenDoor
						&& Utils.isContainPoint(items.get(strDbDrum), currentX,
								currentY)) {

					// The drum sounds on every tap, even when begin is false and the tap is not
					// scored.
					playMySound();
					if (begin) {
						curTime = System.currentTimeMillis();
						// Worked case: for a beat stamped at t, a tap at t + 200 falls inside (t,
						// t + 380) and is scored, while a tap at t + 400 is a miss and resets
						// progress.
						if (curTime > correctTimeStart
								&& curTime < correctTimeStart + durationTime) {
							// correct.
							long[] newS = { correctTimeStart,
									correctTimeStart + durationTime };
							if (listSelect.size() != 0) {
								long[] compare = listSelect
										.get(listSelect.size() - 1);
								// A second tap in the window already recorded would count one beat
								// twice, so it resets progress instead.
								if (compare[0] == newS[0]
										&& compare[1] == newS[1]) {
									opratorNotCorrect();
									break;
								}
							}

							// Progress must keep up with the beat: at count 3 only 3 or 2 earlier
							// hits are accepted, and any other number resets everything.
							if (listSelect.size() != count
									&& listSelect.size() != count - 1) {
								opratorNotCorrect();
								invalidate();
							} else {
								listSelect.add(newS);
								// Relights lamps 1 through the new size, so the n-th accepted tap
								// lights lamp n.
								for (int i = 1; i <= listSelect.size(); i++) {
									String index = "strDb" + i;
									items.get(index).setImage(light);
								}
								invalidate();
								if (listSelect.size() == 9) {
									openTheDoor();
								}
							}
						} else {
							opratorNotCorrect();
						}
					}
				}
				break;
			}
		}
		return true;
	}

	/**
	 * Unlights only the lamps that were lit and empties the list. Clearing begin stops scoring
	 * until ThreadFire sets it again at the start of the next cycle.
	 */
	public void opratorNotCorrect() {
		for (int i = 1; i <= listSelect.size(); i++) {
			String index = "strDb" + i;
			items.get(index).setImage(init);
		}
		invalidate();
		listSelect.clear();
		begin = false;
	}

	private int counter = 0;

	public void playMySound() {
		// Alternates the two drum sounds on successive taps.
		if (counter % 2 == 0) {
			context.playSound(soundName1);
		} else {
			context.playSound(soundName2);
		}
		counter++;
	}

	/**
	 * Called after beats 0, 1, 4 and 6: if nothing has been scored yet, scoring is switched off
	 * for the rest of the cycle, so a scored run must begin on the first beat.
	 */
	public void checkUserSelect() {
		if (listSelect != null && listSelect.size() == 0) {
			begin = false;
		}
	}

	class ThreadFire extends Thread {

		@Override
		public void run() {
			// One cycle is a 500 ms lead-in, then nine beats with gaps long, long, short, short,
			// long, short, long, short, then a 1000 ms pause.
			while (!isStopDance) {
				try {
					sleep(500);

					begin = true;
					count = 0;
					oneStep(this);
					sleep(sleepTime[1]);

					checkUserSelect();
					count = 1;
					oneStep(this);
					sleep(sleepTime[1]);

					checkUserSelect();
					count = 2;
					oneStep(this);
					sleep(sleepTime[0]);
					count = 3;
					oneStep(this);
					sleep(sleepTime[0]);
					count = 4;
					oneStep(this);
					sleep(sleepTime[1]);

					checkUserSelect();
					count = 5;
					oneStep(this);
					sleep(sleepTime[0]);
					count = 6;
					oneStep(this);
					sleep(sleepTime[1]);

					checkUserSelect();
					count = 7;
					oneStep(this);
					sleep(sleepTime[0]);
					count = 8;
					oneStep(this);

					sleep(1000);
					count = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}
}
