/*
 * Runs a tile-and-lamp puzzle level. The player toggles twenty grid tiles by touch. Tilting the
 * device rolls a stone between two floor buttons, and each press or release of a button switches
 * certain lamps in four rows on or off. A thread started by start() reads the tilt value that the
 * accelerometer listener writes, moves the stone and detects button contact. On finger up, check()
 * compares the tiles with a fixed dark/lit pattern built from the condition tables, ignoring the
 * lamps' current state. A match makes openTheDoor() slide the door and its tiles left, after which
 * tapping the next arrow wins; destroy() must run to unregister the sensor and stop the thread.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Bitmap;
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
import android.view.Surface;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;

public class Level63 extends LevelView{
	
	/**
	 * Pixel positions of the five tile columns and four tile rows; tile i sits at column i / 4 and
	 * row i % 4, as the constructor loop lays them out.
	 */
	private static final float[] grid_x = { 1, 129, 257, 385, 513 };
	private static final float[] grid_y = { 111, 225, 339, 453 }; 
	/**
	 * Each lamp row has its own five x positions, and all rows share the four y values in
	 * lights_y.
	 */
	private static final float[] light1_x = { 37, 167, 297, 427, 557 };
	private static final float[] light2_x = { 58, 178, 298, 419, 539 };
	private static final float[] light3_x = { 80, 190,300, 410, 520 };
	private static final float[] light4_x = { 101, 201, 301, 401, 501};
	private static final float[] lights_y = { 6, 28, 51, 72};
	
	/**
	 * 5 columns times 4 rows gives 20 tiles.
	 */
	private static final int grids_num = grid_x.length * grid_y.length;
	/**
	 * Tiles covering the door: with index = 4 * column + row, these are columns 1 to 3 and rows 1
	 * to 3. openTheDoor removes them from items so onDraw can redraw them clipped to the door.
	 */
	private static final ArrayList<Integer> onDoorGridIndex = new ArrayList<Integer>(){
		{
			add(5);
			add(6);
			add(7);
			add(9);
			add(10);
			add(11);
			add(13);
			add(14);
			add(15);
		}
	};
	
	/**
	 * Columns, per lamp row, that the right button's release darkens. changeLight walks each array
	 * with one pointer over ascending columns, so entries must stay sorted and unique. check also
	 * requires the tile under each listed lamp to be dark.
	 */
	private static final int[] condition1_right = { 4 };
	private static final int[] condition2_right = { 4 };
	private static final int[] condition3_right = { 0 };
	private static final int[] condition4_right = { 4 };
	
	/**
	 * Columns the left button darkens while pressed and relights on release. An empty array, as
	 * for row 1, leaves that row untouched and adds no tile to check.
	 */
	private static final int[] condition1_left = {  };
	private static final int[] condition2_left = { 2 };
	private static final int[] condition3_left = { 2};
	private static final int[] condition4_left = { 0, 3 };
	
	private static final String screenBackground = "screenBackground";
	private static final String arrow_next = "arrow_next";
	/**
	 * Rebuilt by each check() call to hold the tiles that must be dark; duplicates are harmless
	 * since only contains is used.
	 */
	private ArrayList<Integer> condition_other_grid;
	private boolean isVictory;
	private Grid[] grids;
	private ArrayList<Grid> onDoorGrids;
	private DrawableBean leftButton, rightButton;
	private Rect leftBtnRect, rightBtnRect;
	/**
	 * Distance the door slides: its image width plus 10 pixels.
	 */
	private int doorWidth;
	private Light[] lights1, lights2, lights3, lights4;
	private DrawableBean grid_dark_db, grid_light_db, light1_dark_db,
			light1_light_db, light2_dark_db, light2_light_db, light3_dark_db,
			light3_light_db, light4_dark_db, light4_light_db, button_release, button_press;
	/**
	 * Set once the pattern is solved; stops tile toggling, tilt updates and further checks.
	 */
	private boolean isOpenDoor;
	private DrawableBean stone;
	private Rect stoneRect;
	private int stoneWidth;
	private int stoneHeight;
	/**
	 * Left inset of the stone's hit box, scaled by Global.zoomRate.
	 */
	private int stoneOffset;
	/**
	 * Last known contact state per button, kept so changeLight runs only when contact starts or
	 * ends, not on every 50 ms tick.
	 */
	private boolean leftButtonPressed;
	private boolean rightButtonPressed;
	
	private Handler handler = new Handler();
	/**
	 * Cleared by destroy to end the stone thread's loop; volatile because it is written on the UI
	 * thread and read on the stone thread.
	 */
	private volatile boolean isRunning = true;
	private SensorManager mSensorManager;

	public Level63(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level063_bg, 0));
		
		DrawableBean leftDoor = new DrawableBean(context, 127, 221, R.drawable.level063_door, 2);
		items.put("door_left", leftDoor);
		// Door bounds taken at the door's starting position. drawOnDoorGrids clips the sliding
		// tiles to this fixed rectangle, so tiles vanish as they cross its left edge.
		doorRect_left = new Rect();
		doorRect_left.left = (int) leftDoor.getX();
		doorRect_left.top = (int) leftDoor.getY();
		doorRect_left.right = (int) leftDoor.getX() + leftDoor.getImage().getWidth();
		doorRect_left.bottom = (int) leftDoor.getY() + leftDoor.getImage().getHeight();
		doorWidth = leftDoor.getImage().getWidth() + 10;
		
		onDoorGrids = new ArrayList<Grid>();
		grids = new Grid[grids_num];
		// r counts rows and wraps to 0 after 4, bumping column c, so i = 4 * c + r; e.g. i = 9
		// gives c = 2, r = 1, placed at (257, 225).
		for (int i = 0, r = 0, c = 0; i < grids_num; i++, r++) {
			if (r == grid_y.length) {
				r = 0;
				c++;
			}
			grids[i] = new Grid(i, new DrawableBean(context, grid_x[c], grid_y[r],
					R.drawable.level063_grid_0, 3), false);
			items.put("grid"+i, grids[i].db);
			if(onDoorGridIndex.contains(i)){
				onDoorGrids.add(grids[i]);
			}
		}

		// Lamps start with the lit image, the same resource light1_light_db holds. This matches
		// rightButtonPressed starting true, the state in which changeLight lights every lamp.
		lights1 = new Light[5];
		for (int i = 0; i < 5; i++) {
			lights1[i] = new Light(1, new DrawableBean(context, light1_x[i],
					lights_y[0], R.drawable.level063_light1_1,
					3));
			items.put("lights1"+i, lights1[i].db);
		}
		lights2 = new Light[5];
		for (int i = 0; i < 5; i++) {
			lights2[i] = new Light(2, new DrawableBean(context, light2_x[i],
					lights_y[1], R.drawable.level063_light2_1,
					3));
			items.put("lights2"+i, lights2[i].db);
		}
		lights3 = new Light[5];
		for (int i = 0; i < 5; i++) {
			lights3[i] = new Light(3, new DrawableBean(context, light3_x[i],
					lights_y[2], R.drawable.level063_light3_1,
					3));
			items.put("lights3"+i, lights3[i].db);
		}
		lights4 = new Light[5];
		for (int i = 0; i < 5; i++) {
			lights4[i] = new Light(4, new DrawableBean(context, light4_x[i],
					lights_y[3], R.drawable.level063_light4_1,
					3));
			items.put("lights4"+i, lights4[i].db);
		}
		items.put("arrow", new DrawableBean(context, 0, 61, R.drawable.level063_arrow, 4));
		
		//左右按键
		leftButton = new DrawableBean(context, 6, 612, R.drawable.level063_button, 4);
		items.put("leftButton", leftButton);
		leftBtnRect = new Rect();
		// The left hit box is narrowed by 5 scaled pixels on the left and 19 on the right, and the
		// right button's by 19 on the left, so only part of each image registers stone contact.
		leftBtnRect.left = (int) (leftButton.getX() + 5 * Global.zoomRate);
		leftBtnRect.top = (int) leftButton.getY();
		leftBtnRect.right = (int) (leftButton.getX() + leftButton.getImage().getWidth() - 19 * Global.zoomRate);
		leftBtnRect.bottom = (int) (leftButton.getY() + leftButton.getImage().getHeight());
		
		rightButton = new DrawableBean(context, 527, 612, R.drawable.level063_button_1, 4);
		items.put("rightButton", rightButton);
		rightBtnRect = new Rect();
		rightBtnRect.left = (int) (rightButton.getX() + 19 * Global.zoomRate);
		rightBtnRect.top = (int) rightButton.getY();
		rightBtnRect.right = (int) (rightButton.getX() + rightButton.getImage().getWidth());
		rightBtnRect.bottom = (int) (rightButton.getY() + rightButton.getImage().getHeight());
		
		//小石头
		stone = new DrawableBean(context, 480, 555, R.drawable.level063_stone, 5);
		items.put("stone", stone);
		stoneRect = new Rect();
		stoneWidth = stone.getImage().getWidth();
		stoneHeight = stone.getImage().getHeight();
		stoneOffset = (int) (20 * Global.zoomRate);
		// Re-sorted after every drawable is added. The image-only beans created below with -1 are
		// never put in items and serve only as image sources for swapping.
		items = Utils.mapSort(items);
	
		
		isVictory = false;

		grid_dark_db = new DrawableBean(context, R.drawable.level063_grid_0,
				-1);
		grid_light_db = new DrawableBean(context, R.drawable.level063_grid_1,
				-1);
		light1_dark_db = new DrawableBean(context,
				R.drawable.level063_light1_0, -1);
		light1_light_db = new DrawableBean(context,
				R.drawable.level063_light1_1, -1);
		light2_dark_db = new DrawableBean(context,
				R.drawable.level063_light2_0, -1);
		light2_light_db = new DrawableBean(context,
				R.drawable.level063_light2_1, -1);
		light3_dark_db = new DrawableBean(context,
				R.drawable.level063_light3_0, -1);
		light3_light_db = new DrawableBean(context,
				R.drawable.level063_light3_1, -1);
		light4_dark_db = new DrawableBean(context,
				R.drawable.level063_light4_0, -1);
		light4_light_db = new DrawableBean(context,
				R.drawable.level063_light4_1, -1);
		button_release = new DrawableBean(context,
				R.drawable.level063_button, -1);
		button_press = new DrawableBean(context,
				R.drawable.level063_button_1, -1);
		
		//重力传感器
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		// Registered here and unregistered only in destroy.
		mSensorManager.registerListener(listener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		
		isOpenDoor = false;
		
		leftButtonPressed = false;
		// Because right starts pressed, the first stoneOP call that finds the stone off the right
		// button runs the release branch, darkening the condition*_right lamps.
		rightButtonPressed = true;
		
	}

	@Override
	public void openTheDoor() {
		super.setOpen(true);
		isOpenDoor = true;
		for (int i : onDoorGridIndex) {
			items.remove("grid"+i);
		}
		items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
	}
	
	private SensorEventListener listener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Tilt no longer updates DATA_X once the door is open.
			if(!isOpenDoor){
				if (items == null)
					return;
				if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					// Reads the y axis when the screen is rotated and the x axis at ROTATION_0,
					// scaled by 1.3 and zoomRateRes; stoneOP subtracts the result from the stone's
					// x.
					if (Global.SCREENRATATION != Surface.ROTATION_0){
						DATA_X = event.values[1] * 1.3f * Global.zoomRateRes;
					}
					else{
						DATA_X = event.values[0] * 1.3f * Global.zoomRateRes;
					}
				}
			}
		}
	};
	/**
	 * Dead zone: tilt of magnitude 0.5 or less leaves the stone still.
	 */
	private static final float TOLERANCE = 0.5f;
	/**
	 * Written by the sensor callback and read by the stone thread.
	 */
	float DATA_X = 0f;
	Runnable runnable_stone
	= new Runnable() {
		public void run() {
			// Runs on its own thread from start(), about every 50 ms, until destroy clears
			// isRunning. It uses postInvalidate because it is off the UI thread, and it ignores
			// interrupts.
			while (isRunning && items != null) {
				if (Math.abs(DATA_X) > TOLERANCE){
					stoneOP(DATA_X);
				}
				postInvalidate();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}
		}
	};
	/**
	 * Moves the stone against the tilt and clamps it. Its left edge may go no further right than
	 * the right button's right edge, and its right edge no further left than one pixel before the
	 * left button, so it can roll just clear of either button but no further. It then rebuilds the
	 * hit box and edge-detects contact with each button.
	 */
	private void stoneOP(float data){
	
		stone.setX(stone.getX() - data);
		if (stone.getX() > rightButton.getX() + rightButton.getImage().getWidth()) {
			stone.setX(rightButton.getX() + rightButton.getImage().getWidth());
		}else if(stone.getX() + stone.getImage().getWidth() < leftButton.getX()){
			stone.setX(leftButton.getX() - stone.getImage().getWidth() - 1);
		}
		
		// The hit box starts stoneOffset in from the image's left yet still ends at its right edge
		// (left + width - offset = x + width), so it is narrower by stoneOffset.
		stoneRect.left = (int) (stone.getX() + stoneOffset);
		stoneRect.right = stoneRect.left + stoneWidth - stoneOffset;
		stoneRect.top = (int) stone.getY();
		stoneRect.bottom = stoneRect.top + stoneHeight;
		// E.g. when the stone reaches the left button with leftButtonPressed false, the button
		// takes the pressed image and the left-table lamps darken once; later ticks on the button
		// change nothing until the stone leaves.
		if(Rect.intersects(stoneRect, leftBtnRect)){
			if(!leftButtonPressed){
				leftButtonPressed = true;
				leftButton.setImage(button_press.getImage());
				changeLight(true, true);
			}
		}else{
			if(leftButtonPressed){
				leftButtonPressed = false;
				leftButton.setImage(button_release.getImage());
				changeLight(true, false);
			}
		}
		
		if(Rect.intersects(stoneRect, rightBtnRect)){
			if(!rightButtonPressed){
				rightButtonPressed = true;
				rightButton.setImage(button_press.getImage());
				changeLight(false, true);
			}
		}else{
			if(rightButtonPressed){
				rightButtonPressed = false;
				rightButton.setImage(button_release.getImage());
				changeLight(false, false);
			}
		}
	}
	
	
	
	
	/**
	 * Left press darkens exactly the lamps in the condition*_left tables and left release relights
	 * just those. Right press lights every lamp; right release darkens the condition*_right lamps
	 * and lights all others. Effects are not combined, so a right release relights lamps the left
	 * button darkened.
	 */
	private void changeLight(boolean isLeft, boolean isPressd){
		if(isLeft){
			// Each pN points at the next listed column of its row and advances after a match,
			// stopping at the last entry. With condition4_left = {0, 3}, p4 moves to 1 at col 0,
			// then row 4 matches again at col 3.
			int p1 = 0, p2 = 0, p3 = 0, p4 = 0;
			if(isPressd){
				for (int col = 0; col < 5; col++) {
					// The length test keeps an empty table, like condition1_left, from being
					// indexed.
					if (condition1_left.length > 0 && col == condition1_left[p1]) {
						lights1[col].turnOff();
						if(p1 < condition1_left.length - 1){
							p1++;
						}
					}
					if (condition2_left.length > 0 && col == condition2_left[p2]) {
						lights2[col].turnOff();
						if(p2 < condition2_left.length - 1){
							p2++;
						}
					}
					if (condition3_left.length > 0 && col == condition3_left[p3]) {
						lights3[col].turnOff();
						if(p3 < condition3_left.length - 1){
							p3++;
						}
					}
					if (condition4_left.length > 0 && col == condition4_left[p4]) {
						lights4[col].turnOff();
						if(p4 < condition4_left.length - 1){
							p4++;
						}
					}
				}
			}else{
				for (int col = 0; col < 5; col++) {
					if (condition1_left.length > 0 && col == condition1_left[p1]) {
						lights1[col].turnOn();
						if(p1 < condition1_left.length - 1){
							p1++;
						}
					}
					if (condition2_left.length > 0 && col == condition2_left[p2]) {
						lights2[col].turnOn();
						if(p2 < condition2_left.length - 1){
							p2++;
						}
					}
					if (condition3_left.length > 0 && col == condition3_left[p3]) {
						lights3[col].turnOn();
						if(p3 < condition3_left.length - 1){
							p3++;
						}
					}
					if (condition4_left.length > 0 && col == condition4_left[p4]) {
						lights4[col].turnOn();
						if(p4 < condition4_left.length - 1){
							p4++;
						}
					}
					
				}
					
			}
		}else{
			if(isPressd){
				for (Light l : lights1) {
					l.turnOn();
				}
				for (Light l : lights2) {
					l.turnOn();
				}
				for (Light l : lights3) {
					l.turnOn();
				}
				for (Light l : lights4) {
					l.turnOn();
				}
			}else{
				int p1 = 0, p2 = 0, p3 = 0, p4 = 0;
				for (int col = 0; col < 5; col++) {
					if (condition1_right.length > 0 && col == condition1_right[p1]) {
						lights1[col].turnOff();
						if(p1 < condition1_right.length - 1){
							p1++;
						}
					}else{
						lights1[col].turnOn();
					}
					if (condition2_right.length > 0 && col == condition2_right[p2]) {
						lights2[col].turnOff();
						if(p2 < condition2_right.length - 1){
							p2++;
						}
					}else{
						lights2[col].turnOn();
					}
					if (condition3_right.length > 0 && col == condition3_right[p3]) {
						lights3[col].turnOff();
						if(p3 < condition3_right.length - 1){
							p3++;
						}
					}else{
						lights3[col].turnOn();
					}
					if (condition4_right.length > 0 && col == condition4_right[p4]) {
						lights4[col].turnOff();
						if(p4 < condition4_right.length - 1){
							p4++;
						}
					}else{
						lights4[col].turnOn();
					}
					
				}
			}
				
		}
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While context.isLock is set, touches change nothing, but the view still invalidates and
		// consumes the event.
		if(!context.isLock){
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// isVictory turns true only after the door has opened, so the fall-through
					// below is stopped by the isOpenDoor test.
					if(isVictory){
						if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
							//点了箭头，过关
							context.playSound("victory");
							super.victory();
							return true;
						}
					}
					if(!isOpenDoor){
						// Toggles only the first tile under the finger.
						for (Grid g : grids) {
							if (Utils.isContainPoint(g.db, event.getX(), event.getY())) {
								g.turnOnOff();
								break;
							}
						}
					}
					
				break;
				case MotionEvent.ACTION_UP:
					// The pattern is checked on finger up, after any toggle from the matching
					// down.
					if(!isOpenDoor)
						if(check()){
							//过关了
							this.openTheDoor();
						}
					break;
					
			}
		}
		invalidate();
		return true;
	}

	/**
	 * Returns false as soon as a tile under a listed lamp is lit, otherwise true only if every
	 * other tile is lit. With the current tables the dark set is tiles 10, 9, 0 and 12 from the
	 * left tables and 19, 18, 1 and 16 from the right, and the other twelve must be lit.
	 */
	private boolean check() {
		if(condition_other_grid == null){
			condition_other_grid = new ArrayList<Integer>();
		}else{
			condition_other_grid.clear();
		}
		for (int pos :condition1_left) {
			int gridIndex = map(0, pos);
			if(grids[gridIndex].isLight){
				return false;
			}
			condition_other_grid.add(gridIndex);
		}
		for (int pos :condition2_left) {
			int gridIndex = map(1, pos);
			if(grids[gridIndex].isLight){
				return false;
			}
			condition_other_grid.add(gridIndex);
		}
		for (int pos :condition3_left) {
			int gridIndex = map(2, pos);
			if(grids[gridIndex].isLight){
				return false;
			}
			condition_other_grid.add(gridIndex);
		}
		for (int pos :condition4_left) {
			int gridIndex = map(3, pos);
			if(grids[gridIndex].isLight){
				return false;
			}
			condition_other_grid.add(gridIndex);
		}
		
		for (int pos :condition1_right) {
			int gridIndex = map(0, pos);
			if(grids[gridIndex].isLight){
				return false;
			}
			condition_other_grid.add(gridIndex);
		}
		for (int pos :condition2_right) {
			int gridIndex = map(1, pos);
			if(grids[gridIndex].isLight){
				return false;
			}
			condition_other_grid.add(gridIndex);
		}
		for (int pos :condition3_right) {
			int gridIndex = map(2, pos);
			if(grids[gridIndex].isLight){
				return false;
			}
			condition_other_grid.add(gridIndex);
		}
		for (int pos :condition4_right) {
			int gridIndex = map(3, pos);
			if(grids[gridIndex].isLight){
				return false;
			}
			condition_other_grid.add(gridIndex);
		}
		
		for (Grid g : grids) {
			if(!condition_other_grid.contains(g.id)){
				if(!g.isLight){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Converts a lamp row (0 for lights1 up to 3 for lights4) and a column into a tile index. The
	 * row is mirrored, so lights1 maps to the bottom tile row and lights4 to the top; e.g. map(0,
	 * 4) = 16 + 3 = 19, the bottom tile of the last column.
	 */
	private int map(int lightRowNum, int index){
		return 4 * index + Math.abs(lightRowNum - 3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Once open, the door tiles are drawn here after super.onDraw rather than through items.
		if (isOpenDoor) {
			if(items != null){
				for (Grid g : onDoorGrids) {
					g.drawOnDoorGrids(canvas);
				}
			}
		}
	}
	/**
	 * Total distance slid so far by openDoorRunnable.
	 */
	int moveWidth = 0;
	Runnable openDoorRunnable = new Runnable() {

		@Override
		public void run() {
			// Each tick shifts the nine door tiles and the left door by DOORMOVESTEP and reposts
			// itself. The test comes before the increment, so a run at moveWidth == doorWidth
			// still moves once more. Once the test fails, isVictory is set and the next arrow
			// becomes tappable.
			if (items != null && moveWidth <= doorWidth) {
				for (Grid g : onDoorGrids) {
					g.setX(g.db.getX() - Global.DOORMOVESTEP);
				}
				items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
			}else{
				//开门动画结束
				isVictory = true;
			}
			
			postInvalidate();
		}
	};
	
	/**
	 * A lamp whose id (1 to 4) picks which row's lit and dark images it swaps between; any other
	 * id makes both methods do nothing.
	 */
	private class Light {
		final int id;
		DrawableBean db;

		Light(int id, DrawableBean db) {
			this.id = id;
			this.db = db;
		}

		void turnOn() {
			switch (id) {
			case 1:
				db.setImage(light1_light_db.getImage());
				break;
			case 2:
				db.setImage(light2_light_db.getImage());
				break;
			case 3:
				db.setImage(light3_light_db.getImage());
				break;
			case 4:
				db.setImage(light4_light_db.getImage());
				break;
			}
		}

		void turnOff() {
			switch (id) {
			case 1:
				db.setImage(light1_dark_db.getImage());
				break;
			case 2:
				db.setImage(light2_dark_db.getImage());
				break;
			case 3:
				db.setImage(light3_dark_db.getImage());
				break;
			case 4:
				db.setImage(light4_dark_db.getImage());
				break;
			}
		}
	}

	/**
	 * A tile whose id equals its index in grids; turnOnOff flips isLight, the value check reads,
	 * together with the image.
	 */
	private class Grid {
		final int id;
		DrawableBean db;
		boolean isLight;
		private Paint paint;

		Grid(int id, DrawableBean db, boolean isLight) {
			this.id = id;
			this.db = db;
			this.isLight = isLight;
			
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC_IN));
		}

		void turnOnOff() {
			if (isLight) {
				isLight = false;
				db.setImage(grid_dark_db.getImage());
			} else {
				isLight = true;
				db.setImage(grid_light_db.getImage());
			}
		}
		void drawOnDoorGrids(Canvas canvas){
			Bitmap original = db.getImage();
			if (original != null) {
				paint.setFilterBitmap(false);
				// The layer covers the door rectangle from one pixel inside its left edge, so
				// drawing outside it is clipped, and restoreToCount composites the layer back.
				final int saveCount = canvas.saveLayer(doorRect_left.left + 1,
						doorRect_left.top, doorRect_left.right,
						doorRect_left.bottom, null,
						Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
								| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
								| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
								| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
				canvas.drawBitmap(original, db.getX(), db.getY(), paint);
				paint.setXfermode(null);
				canvas.restoreToCount(saveCount);
			}
		}
		void setX(float x){
			db.setX(x);
		}
	}
	
	@Override
	public void start() {
		// Each call starts a new stone thread, which ends once destroy clears isRunning.
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		new Thread(runnable_stone).start();
	}

	@Override
	public void destroy() {
		// Undoes start and the constructor: removes the two properties, stops sensor callbacks and
		// lets the stone thread exit at its next loop check.
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		mSensorManager.unregisterListener(listener);
		isRunning = false;
	}
}
