/*
 * Runs the first level. The constructor places a background, a green arrow, an optional tutorial
 * button and two door halves, recording each half's rectangle, and touches then drive the flow. On
 * a first run the tutorial button must be tapped away before the arrow responds. Tapping the arrow
 * opens the door, whose Handler runnable slides the halves apart step by step. Once they have
 * moved a full door width, the next button finishes the level and stores false for the first-run
 * flag.
 */
package com.galvavex.android_100fl.levels;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level1 extends LevelView {

	private static final String app_first_tutorial_button = "app_first_tutorial_button";
	private static final String backGround = "backGround";
	private static final String arrow_up = "arrow_up";
	private static final String arrow_next = "arrow_next";
	private int moveWidth; 
	private boolean isSucceed = false;
	private boolean isFirstRun = false;

	private Handler handler = new Handler();
	private int doorWidth;
	private SharedPreferences preferences;

	public Level1(final Main context) {
		super(context);
		preferences = context.getSharedPreferences(Global.PERFERENCE_NAME,
				Activity.MODE_PRIVATE);
		// Defaults to true when the key is absent, so the tutorial shows until a finished level
		// writes false.
		isFirstRun = preferences.getBoolean(Global.PER_KEY_FIRSTRUN, true);

		items.put(backGround, new DrawableBean(context, 0, 0,
				R.drawable.level001_bg_hd, 0));
		items.put(arrow_up, new DrawableBean(context, 557, 325,
				R.drawable.level001_button_green_hd, 3));
		if(isFirstRun)
		{
			items.put(app_first_tutorial_button, new DrawableBean(
					context, 68, 250, R.drawable.tutorial_button, 4));
		}

		DrawableBean doorLeft = new DrawableBean(context, 127, 218,
				R.drawable.level001_door_left_hd, 2);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();

		DrawableBean doorRight = new DrawableBean(context, 320, 218,
				R.drawable.level001_door_right_hd, 2);
		items.put("door_right", doorRight);
		doorRect_right = new Rect();
		doorRect_right.left = (int) doorRight.getX();
		doorRect_right.top = (int) doorRight.getY();
		doorRect_right.right = (int) doorRight.getX()
				+ doorRight.getImage().getWidth();
		doorRect_right.bottom = (int) doorRight.getY()
				+ doorRight.getImage().getHeight();

		// Both halves move by the right half's width, and the runnable stops once the accumulated
		// move passes this value.
		doorWidth = doorRight.getImage().getWidth();
		// The map is reassigned from Utils.mapSort after the puts, as openTheDoor does again when
		// it adds the next button.
		items = Utils.mapSort(items);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock)
		{
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// While the tutorial is showing, a tap only tests the tutorial button, so the
				// arrow can't open the door until that button has been removed.
				if (isFirstRun) {
					if (Utils.isContainPoint(items.get(app_first_tutorial_button),
							event.getX(), event.getY())) {
						items.remove(app_first_tutorial_button);
						isFirstRun = false;
					}
				} else {
					if(isSucceed == false)
						if (Utils.isContainPoint(items.get(arrow_up), event.getX(),
								event.getY())) {
							openTheDoor();
						}
				}
	
				// isSucceed only becomes true in the runnable, so the next button, which is added
				// when the door starts opening, needs a tap after the halves stop moving.
				if (isSucceed){
					if (Utils.isContainPoint(items.get(arrow_next),
							event.getX(), event.getY())) {
						context.playSound("victory");
						preferences.edit().putBoolean(Global.PER_KEY_FIRSTRUN, false).commit();
						victory();
					}
				}
				break;
	
			default:
				break;
			}
		}
		// Redraws on every touch, even when context.isLock skips handling, so a removed tutorial
		// button disappears at once.
		invalidate();
		return super.onTouchEvent(event);
	}

	

	@Override
	public void start() {

	}
	@Override
	public void destroy(){
		
	}
	@Override
	public void openTheDoor() {
		super.setOpen(true);
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		items.put(arrow_next, new DrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
	}

	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// The step is added before the check, so the last move happens while the total is
			// still at most doorWidth. The first tick past it only sets isSucceed and stops
			// reposting.
			moveWidth += Global.DOORMOVESTEP;
			if (moveWidth <= doorWidth) {
				items.get("door_left").setX(items.get("door_left").getX()
						- Global.DOORMOVESTEP);
				items.get("door_right").setX(items.get("door_right").getX()
						+ Global.DOORMOVESTEP);
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				isSucceed = true;
			}
		}
	};
}
