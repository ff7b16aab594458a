/*
 * Runs a puzzle level in which a balloon must be steered up onto a button to open the door. The
 * constructor builds the scene in the shared items map, starts the looping wind frames and wind
 * sound, and registers an accelerometer listener whose tilt reading sets the horizontal speed that
 * the balloon runnable reads on each step. Touch drives the sequence: the hammer on the
 * conditioner stops the wind, the knife is picked up and then swiped across the balloon to start
 * it rising, and a landing between the button limits opens the door. After that, a tap on the
 * arrow ends the level, and destroy() stops the sounds and unregisters the listener.
 */
package com.galvavex.android_100fl.levels;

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
import com.galvavex.android_100fl.FrameAnimation;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level45 extends LevelView {

	private static final String bg = "bg";
	private static final String button = "button";
	private static final String knife = "knife";
	private static final String conditioner = "conditioner";
	private static final String balloon = "balloon";
	private static final String door = "door";
	private static final String arrow_next = "arrow_next";

	/**
	 * Set by the door runnable once the door has fully slid out; it gates the next-arrow tap and
	 * turns off the hammer, knife and strike-sound handling.
	 */
	private boolean isVictory = false;
	/**
	 * True while the wind blows: it keeps the frame runnable reposting, lets the wind frames be
	 * drawn, enables the wind push on the balloon and allows the hammer hit. The hammer hit or
	 * destroy() clears it.
	 */
	private boolean runAnim = true;
	private Paint paint;
	/**
	 * Ensures the knife is picked up at most once.
	 */
	private boolean isGetPro = false;
	/**
	 * The door's starting bounds, which onDraw uses as the window the sliding door is clipped to.
	 */
	private Rect doorRect;
	/**
	 * False between a pop and resetBalloon(), so a burst balloon is not drawn.
	 */
	private boolean drawBalloon = true;
	/**
	 * Stops a second swipe from posting the rise runnable again while a flight is under way.
	 */
	private boolean cutBalloon = false;
	private long animInterval = 100;
	private DrawableBean[] animImages;
	private FrameAnimation anim;

	private final static String windStr = "wind";

	private DrawableBean wind;
	private int sound_wind_id=0;

	private static final String sound_wind = "level_45_e_wind";
	private static final String sound_balloon ="level_45_balloon";
	private static final String sound_hammer = "level_45_hammer";
	private static final String sound_strike  = "e_strike";

	/**
	 * Horizontal balloon step per tick, shared by two writers: each sensor event overwrites it,
	 * and the balloon runnable sets it to the wind push, so the push lasts only until the next
	 * reading.
	 */
	private float speed_x=0.0f;
	/**
	 * for the smooth movement, save the 
	 * src point moved
	 */
	float prePositionX, prePositionY ,x;

	private SensorManager mSensorManager=null;
	private Sensor mSensor=null;

	/**
	 * Armed on each press so the strike sound plays at most once per drag.
	 */
	boolean playSound =false;
	public Level45(Main context) {
		super(context);

		context.loadSound(sound_wind);
		context.loadSound(sound_balloon);
		context.loadSound(sound_hammer);
		context.loadSound(sound_strike);
		paint = new Paint();
		paint.setAntiAlias(true);

		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 9));
		items.put(bg, new DrawableBean(context, 0, 0,
				R.drawable.level045_bg_hd, 0));
		items.put(knife, new DrawableBean(context, -10, 542,
				R.drawable.level045_knife_hd, 10));
		items.put(conditioner, new DrawableBean(context, 105, 112,
				R.drawable.level045_conditioner_hd, 10));
		items.put(button, new DrawableBean(context, 284, 23,
				R.drawable.level045_button_0_hd, 10));
		items.put(balloon, new DrawableBean(context, 484, 370,
				R.drawable.level045_balloon_hd, 30));

		DrawableBean doorLeft = new DrawableBean(context, 130, 218,
				R.drawable.level045_door_hd, 20);
		items.put(door, doorLeft);
		// The bounds come from the bean's position and bitmap size, so the door image must already
		// be loaded here.
		doorRect = new Rect();
		doorRect.left = (int) doorLeft.getX();
		doorRect.top = (int) doorLeft.getY();
		doorRect.right = doorRect.left+ doorLeft.getImage().getWidth();
		doorRect.bottom = doorRect.top + doorLeft.getImage().getHeight();

		// wind animation frames
		animImages = new DrawableBean[9];
		animImages[0] = new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_01_hd, 10);
		animImages[1] = new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_02_hd, 10);
		animImages[2] = new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_03_hd, 10);
		animImages[3] = new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_04_hd, 10);
		animImages[4] = new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_05_hd, 10);
		animImages[5] = new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_06_hd, 10);
		animImages[6] = new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_07_hd, 10);
		animImages[7] = new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_08_hd, 10);
		animImages[8] = new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_09_hd, 10);

		/**
		 * play animation
		 */
		anim = new FrameAnimation(animImages);
		// The frame loop starts at once and reposts itself every animInterval ms while runAnim
		// holds.
		handler.postDelayed(runnable_anim, animInterval);

		// The stream id is kept so the loop can be stopped after the hammer hit or in destroy().
		sound_wind_id = context.playSoundLoop(sound_wind);
		// Placeholder entry whose bitmap runnable_anim swaps for the current frame on each tick.
		items.put(windStr, new DrawableBean(context, 186, 94,
				R.drawable.level045_wind_01_hd, 10));
		items = Utils.mapSort(items);
		
		/**
		 * get the sensor
		 */
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// SENSOR_DELAY_GAME gives frequent readings, so speed_x follows the tilt closely during a
		// flight.
		mSensorManager.registerListener(listener, mSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Runs 300 ms after a pop: it puts the balloon back at its start point scaled by
	 * Global.zoomRate and clears cutBalloon so another swipe can launch it.
	 */
	private void resetBalloon(){
		drawBalloon = true;
		cutBalloon = false;
		items.get(balloon).setX(363f*Global.zoomRate);
		items.get(balloon).setY(277.5f*Global.zoomRate);
		invalidate();
	}

	/**
	 * this is for the animation of the wind.
	 */
	Runnable runnable_anim = new Runnable() {
		public void run() {
			// If items has been cleared the loop ends here without reposting.
			if(null==items) return;
			wind = anim.play();
			items.get(windStr).setImage(wind.getImage());
			
			postInvalidate();
			if(runAnim)
				handler.postDelayed(this, animInterval);
		};
	};


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String pro = getProperty();
		// While the view is locked, every touch is consumed with no effect and no redraw.
		if (context.isLock)
			return true;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			playSound = true;
			// the control is relative, so set the original point for the src.
			prePositionX = event.getX();
			prePositionY = event.getY();
			if (!isVictory) {
				if (null != pro
						&& pro.equalsIgnoreCase("level013_toolbar_hammer_hd")) {
					// runAnim also acts as a once-only guard: after the first hit the wind is off
					// and further hammer taps do nothing.
					if (runAnim && Utils.isContainPoint(items.get(conditioner), event.getX(), event.getY())) {
						// break the conditioner.
						items.put("level045_crack_hd", new DrawableBean(context, 87, 85,
								R.drawable.level045_crack_hd, 20));
						items = Utils.mapSort(items);
						// play sound
						context.playSound(sound_hammer);
						// After 300 ms the wind loop is stopped, its id is cleared, and the
						// balloon and strike sounds are loaded again.
						handler.postDelayed(new Runnable(){

							@Override
							public void run() {
								Level45.this.context.stopSound(sound_wind_id);
								sound_wind_id = 0;
								Level45.this.context.loadSound(sound_balloon);
								Level45.this.context.loadSound(sound_strike);
							}
							
						}, 300);
						runAnim = false;
					}
				}

				// The knife entry is removed from items on pickup, so isGetPro keeps later touches
				// from looking it up again.
				if (!isGetPro && Utils.isContainPoint(items.get(knife), event.getX(), event.getY())) {
					items.remove(knife);
					super.addProperty("level045_knife_toolbar_hd");
					isGetPro = true;
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (null != pro && pro.equalsIgnoreCase("level045_knife_toolbar_hd")) {
				// Distances are measured from the press point, not from the previous move; e.g. a
				// press at (100,100) and a move to (103,106) passes on the y axis.
				float moveSpaceX = event.getX() - prePositionX;
				float moveSpaceY = event.getY() - prePositionY;
				if (Math.abs(moveSpaceX) >= 5 || Math.abs(moveSpaceY) >= 5) {

					// The balloon starts rising only when the drag passes over it.
					if (!cutBalloon && Utils.isContainPoint(items.get(balloon), event.getX(), event.getY())) {
						// cut balloon
						handler.postDelayed(runnable_balloon, animInterval);
						cutBalloon = true;
					}
					if(!isVictory && playSound){
						context.playSound(sound_strike);
						playSound = false;
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The next arrow reacts on release, and only after the door has finished sliding.
			if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
				context.playSound("victory");
				super.victory();
			}
		}
		invalidate();
		return true;
	}

	/**
	 * this is for the animation of the doors.
	 */
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			// play the animation for the door
			if(null==items) return;
			float x=items.get(door).getX();
			// The door steps left until its right edge is left of doorRect.left; e.g. a door 200
			// wide at x 130 stops once x drops below -70, which sets isVictory.
			if((x+items.get(door).getImage().getWidth())>=doorRect.left){
				items.get(door).setX(items.get(door).getX() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}else{
				isVictory = true;
			}
			postInvalidate();
		}
	};

	/**
	 * for the rise of the balloon
	 */
	Runnable runnable_balloon = new Runnable() {
		// The balloon keeps rising while its y is at or above this value, which is 40 at zoomRate
		// 1.
		private int limit_top=(int)(40f*Global.zoomRate);
		/**
		 * height below which the wind pushes the balloon
		 */
		private int limit_wind=(int)(143f*Global.zoomRate);
		private int limit_left=(int)(185f*Global.zoomRate);
		private int limit_right=(int)(285f*Global.zoomRate);
		// The wind pushes only when the balloon's x is at least this value and its y is at or
		// above limit_wind.
		private int limit_wind_left=(int)(108f*Global.zoomRate);

		// Once the balloon lands on the button this stays set, so the balloon never rises again.
		boolean isMatch =false;
		private float speed_y = 1.9f*Global.zoomRate;
		private float _speed_x = 4f*Global.zoomRate;
		public void run() {
			if(null==items) return;
			// Each tick moves the balloon up by speed_y and sideways by speed_x, then reposts
			// after 40 ms.
			if (!isMatch && items.get(balloon).getY()>=limit_top) {

				items.get(balloon).setY(items.get(balloon).getY()-speed_y);

				if (runAnim && items.get(balloon).getY()<=limit_wind && items.get(balloon).getX()>=limit_wind_left) {
					speed_x = _speed_x;
				}

				items.get(balloon).setX(items.get(balloon).getX()+speed_x);
			
				handler.postDelayed(this, 40);

			}else if (items.get(balloon).getX()<limit_left || (items.get(balloon).getX()+items.get(balloon).getImage().getWidth())>limit_right) {
				context.playSound(sound_balloon);
				drawBalloon = false;

				handler.postDelayed(new Runnable(){

					@Override
					public void run() {
						resetBalloon();
					}

				}, 300);
			}else{
				// it reaches the button
				items.get(button).setImage(
						R.drawable.level045_button_1_hd);
				// The button shows as pressed and the door opens; nothing is reposted, so the
				// flight ends here.
				isMatch = true;
				openTheDoor();
			}
			postInvalidate();
		}
	};
	
	SensorEventListener listener = new SensorEventListener() {


		@Override
		public void onSensorChanged(SensorEvent event) {
			// Rotated screens read the y axis; e.g. a reading of 4 gives speed_x -2, which moves
			// the balloon 2 px left on each 40 ms tick.
			if(Global.SCREENRATATION!=0){
				x=event.values[1];
			}else{
				x=event.values[0];
			}
			speed_x = -x/2;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (null != items) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if(null ==val || val.getImage()==null) continue;
				String key = entry.getKey();

				// The door is drawn into a layer where a rectangle runs from doorRect.left to the
				// door's current right edge, and SRC_IN keeps only the bitmap pixels over that
				// rectangle, so the part that has slid left of the frame is not shown.
				if(key.equalsIgnoreCase(door) && null!=doorRect){
					/**
					 * draw the door only inside its original frame
					 */
					paint.setFilterBitmap(false);
					int saveCount = canvas.saveLayer(
							doorRect.left + 2,
							doorRect.top + 2, doorRect.right,
							doorRect.bottom, null, Canvas.ALL_SAVE_FLAG);
					canvas.drawRect(doorRect.left, doorRect.top, val.getX()
							+ val.getImage().getWidth(), doorRect.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
					// The xfermode is cleared so later drawBitmap calls with the shared paint draw
					// normally.
					paint.setXfermode(null);

					// Restore
					canvas.restoreToCount(saveCount);
				}else if(key.equalsIgnoreCase(windStr)){
					// The wind frames disappear once the hammer hit clears runAnim.
					if(runAnim)
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
								paint);
				}else if(key.equalsIgnoreCase(balloon)){
					if(drawBalloon)
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
								paint);
				}else
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
							paint);
			}
		}
	}

	@Override
	public void openTheDoor() {
		// Marks the level open and starts the door slide after animInterval ms.
		setOpen(true);
		handler.postDelayed(runnable, animInterval);
	}

	@Override
	public void start() {
		// The hammer is the tool offered when the level starts.
		this.addProperty("level013_toolbar_hammer_hd");
	}

	@Override
	public void destroy() {
		this.removeProperty("level013_toolbar_hammer_hd");
		// Clearing runAnim stops the frame loop from reposting.
		runAnim = false;
		context.stopSound(sound_wind_id);
		context.removeSound(sound_wind);
		context.removeSound(sound_balloon);
		context.removeSound(sound_hammer);
		context.removeSound(sound_strike);
		// unregister the sensor
		mSensorManager.unregisterListener(listener);
	}

}
