/*
 * Runs a tilt puzzle level. The accelerometer listener stores one axis reading in sensor_y, and
 * runnable_checkSensor polls that value on the UI handler. While the reading stays at or above the
 * threshold, the eye opens and one of the five lights turns on every 2 seconds. Dropping below the
 * threshold turns all lights off and restarts the count. After the fifth light, runnable1 slides
 * the door upward, and onDraw masks the door so it vanishes above its starting area. Once the door
 * has cleared that area, isVictory lets a release over the next arrow finish the level.
 */
package com.galvavex.android_100fl;

import android.app.Service;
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

import java.util.Iterator;
import java.util.Map;

public class Level21 extends LevelView {

	/**
	 * Set only by runnable1 once the door has fully risen; until then, releases on the next arrow
	 * are ignored.
	 */
	private boolean isVictory = false;
	/** 关卡资源id **/
	public static final String bg = "bg";
	public static final String door = "door";// ，名字为door，注意名字要保持唯一！！！！
	public static final String eye = "eye";
	public static final String light1 = "light1";
	public static final String light2 = "light2";
	public static final String light3 = "light3";
	public static final String light4 = "light4";
	public static final String light5 = "light5";
	public static final String arrow_next = "arrow_next";
	/** 动画 **/
	private DrawableBean lightOn;
	private DrawableBean lightOff;
	private DrawableBean eyeOpen;
	private DrawableBean eyeClose;
	
	private boolean isRunning = true;
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	boolean isMoving = false;
	float sensor_y;
	int step = 0;
	/** 门的区域 **/
	private Rect doorRect ;
	int pushDownTag = 0;
	
	boolean record = false;
	
	long startTime;

	private Paint paint;

	boolean lightOK = false;

	/**
	 * The listener only records a value; the game logic reads sensor_y on its own polling
	 * schedule.
	 */
	SensorEventListener lsn = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// When Global.SCREENRATATION is nonzero, the negated x-axis reading stands in for the
			// y-axis reading.
			if(Global.SCREENRATATION != 0){
				sensor_y = -event.values[0];
			}else{
				sensor_y = event.values[1];
			}
		}
	};

	public Level21(Main context) {
		super(context);
		/** 设置背景 **/
		items.put(
				  arrow_next,
				  new DrawableBean(context, 283, 345,
						  R.drawable.level001_button_next_hd,
						  9));
		items.put(bg, new DrawableBean(context, 0, 0,
				R.drawable.level021_bg_hd, 0));
		lightOn = new DrawableBean(context, 
				R.drawable.level021_light_on_hd, 0);
		lightOff = new DrawableBean(context,
				R.drawable.level021_light_off_hd, 0);
		// Five lights sit 64 apart on x (148 to 404) at y 128, and each starts with the off image;
		// the keys light1..light5 must match the "light"+step lookup in the polling loop.
		DrawableBean _light = new DrawableBean(context,
				148, 128, 10);
		_light.setImage(lightOff.getImage());
		items.put(light1, _light);
		_light = new DrawableBean(context,
				212, 128, 10);
		_light.setImage(lightOff.getImage());
		items.put(light2, _light);
		_light = new DrawableBean(context,
				276, 128, 10);
		_light.setImage(lightOff.getImage());
		items.put(light3, _light);
		_light = new DrawableBean(context, 
				340, 128, 10);
		_light.setImage(lightOff.getImage());
		items.put(light4, _light);
		_light = new DrawableBean(context, 
				404, 128, 10);
		_light.setImage(lightOff.getImage());
		items.put(light5, _light);
		
		eyeOpen = new DrawableBean(
				context, 0, 0,
				R.drawable.level021_eye_open_hd,
				20 );
		eyeClose = new DrawableBean(
				context, 0, 0,
				R.drawable.level021_eye_closed_hd, 20 );
		
		// The eye starts closed; the polling loop swaps both its image and its position when the
		// tilt state changes.
		_light = new DrawableBean(					// 眼睛
				context, 198, 361, 20);
		_light.setImage(eyeClose.getImage());
		items.put(eye, _light);
		DrawableBean doorImage = new DrawableBean(
				// 门
				context, 124, 216, R.drawable.level021_door_hd, 10);
		items.put(door, doorImage);

		// doorRect keeps the door's starting bounds and is never updated while the door moves, so
		// onDraw can mask the door against its original area.
		doorRect = new Rect();
		doorRect.left = (int) doorImage.getX();
		doorRect.top = (int) doorImage.getY();
		doorRect.right = (int) doorImage.getX()
				+ doorImage.getImage().getWidth();
		doorRect.bottom = (int) doorImage.getY()
				+ doorImage.getImage().getHeight();
		// onDraw paints entries in this map's iteration order, so later entries are drawn over
		// earlier ones.
		items = Utils.mapSort(items);
		mSensorManager = (SensorManager) context.getSystemService(Service.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Registered here and unregistered in destroy.
		mSensorManager.registerListener(lsn, mSensor, SensorManager.SENSOR_DELAY_GAME);
		paint = new Paint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Only a release that lands on the arrow counts, and only after isVictory is set.
				if(Utils.isContainPoint(items.get(arrow_next), event.getX(),
						event.getY()) && isVictory) {
					// 胜利
					context.playSound("victory");
					super.victory();
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items == null)
			return;
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			// The door is drawn into an offscreen layer limited to doorRect. A rect is filled from
			// doorRect.top down to the door's current bottom, then the bitmap is drawn with
			// SRC_IN, so only pixels over that rect survive. As the door rises, the part above
			// doorRect.top is cut away.
			if (entry.getKey().equalsIgnoreCase(Level21.door) && doorRect != null) {
				paint.setFilterBitmap(false);
				int saveCount = canvas.saveLayer(doorRect.left, doorRect.top,
						doorRect.right, doorRect.bottom, null,
						Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
								| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
								| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
								| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				canvas.drawRect(doorRect.left, doorRect.top, doorRect.right,
						val.getY() + val.getImage().getHeight(), paint);
				paint.setXfermode(new PorterDuffXfermode(
						PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				paint.setXfermode(null);
				canvas.restoreToCount(saveCount);
				continue;
			}
			canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
		}
	}

	@Override
	void start() {
		context.showPropertys("level013_toolbar_hammer_hd");
		context.showPropertys("level016_toolbar_screwdriver_hd");
		context.showPropertys("level016_toolbar_board_hd");
		// Starts the polling loop; it reposts itself until five lights are lit or destroy clears
		// isRunning.
		handler.post(runnable_checkSensor);
	}

	
	Handler handler = new Handler();
	/**
	 * Each tick lifts the door by Global.DOORMOVESTEP and reposts after THREADSLEEPTIME. It stops
	 * once the door's bottom is above doorRect.top - 10, meaning the door is wholly above its
	 * original area with a 10 px margin, and then sets isVictory.
	 */
	Runnable runnable1 = new Runnable() {
		
		@Override
		public void run() {
			if (items == null){
				return;
			}
			isMoving = true;
			float y = items.get(door).getY();
			if (y + items.get(door).getImage().getHeight() >= doorRect.top - 10) {
				items.get(Level21.door).setY(
						items.get(Level21.door).getY()
								- Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			} else {
				isVictory = true;
			}
			postInvalidate();
		}
	};
	
	Runnable runnable_checkSensor = new Runnable() {
		// Accelerometer readings are in m/s², and gravity is about 9.81, so 8.2 is reached only
		// when the axis points nearly along gravity.
		private float sensorRange = 8.2f;
		@Override
		public void run() {
			if (context.isLock || items == null)
				return;
			// Worked trace for a steady hold starting at t=0: the first pass stores startTime with
			// step 0. At 2000 ms, step becomes 1 and light1 turns on, and every further 2000 ms
			// lights the next one. At 10000 ms, step 5 lights light5.
			if (!lightOK && sensor_y>=sensorRange) {
				items.get(eye).setImage(eyeOpen.getImage());
				items.get(eye).setX(Global.zoomRate * 149);
				items.get(eye).setY(Global.zoomRate * 200);
				long nowTime = System.currentTimeMillis();
				if(!record){
					step = 0;
					startTime = nowTime;
					record = true;
				}else{
					if(nowTime-startTime >= 2000){
						step++;
						startTime = nowTime;
						items.get("light"+step).setImage(lightOn.getImage());
					}
				}
			} else if (!lightOK && sensor_y<sensorRange) {
				items.get(eye).setImage(eyeClose.getImage());
				items.get(eye).setX(Global.zoomRate * 149);
				items.get(eye).setY(Global.zoomRate * 271);
				items.get(light1).setImage(lightOff.getImage());
				items.get(light2).setImage(lightOff.getImage());
				items.get(light3).setImage(lightOff.getImage());
				items.get(light4).setImage(lightOff.getImage());
				items.get(light5).setImage(lightOff.getImage());
				step = 0;
				record = false;
			}

			// Reaching step 5 sets lightOK so neither tilt branch runs again, starts the door
			// animation and removes the eye. The loop is not reposted, so the removed eye is never
			// looked up again.
			if (step >= 5) {
				lightOK = true;
				handler.post(runnable1);
				items.remove(eye);
			} else if (isRunning) {
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}
			postInvalidate();
		}
	};

	@Override
	void destroy() {
		// 最后释放
		mSensorManager.unregisterListener(lsn);
		// Stops the polling loop at its next tick.
		isRunning = false;
	}

}
