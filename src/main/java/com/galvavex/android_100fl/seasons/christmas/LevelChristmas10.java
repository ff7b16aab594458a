/*
 * Runs a tour puzzle on a grid of twelve cells with 3 columns and 4 rows. With the chess toolbar
 * item selected, the first tap on the grid places a marker on cell 0. Each later tap on a cell
 * that the marker's cell allows moves the marker there and toggles that cell's highlight. mapClick
 * holds the allowed moves per cell, dbClickSprite the highlights, and userSelectIndex the marker's
 * cell. When checkLogic finds all twelve highlights shown, openTheDoor locks input and posts
 * runnableColse, which slides the door, grid and marker left past the frame and then unlocks.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LevelChristmas10 extends LevelView {
	public final String str_arrow_next = "arrow_next";
	private final String screenBackground = "screenBackground";
	private final String door = "door";

	private String soundClick = "tap";
	private boolean isSuccessFlag = false;
	private String pathSuf = "xmas/level_s010/";

	/**
	 * Index i of both arrays is grid cell i, counted row by row from the top left; each sprite's
	 * tag holds the same number.
	 */
	DrawableBean[] dbClickSprite = new DrawableBean[12];
	DrawableBean[] recyleSprite = new DrawableBean[12];
	/**
	 * Cell origins sit 82 units apart; the chess arrays give the marker's slightly offset position
	 * for the same cells.
	 */
	private float[] spriteX = new float[] { 196, 278, 360, 196, 278, 360, 196,
			278, 360, 196, 278, 360, };
	private float[] spriteY = new float[] { 235, 235, 235, 317, 317, 317, 399,
			399, 399, 481, 481, 481, };
    
	private float[] spriteChessX = new float[]{194,276,358,194,276,358,194,276,358,194,276,358};
	private float[] spriteChessY = new float[]{242,242,242,324,324,324,406,406,406,489,489,489};
	Map<Integer, Integer[]> mapClick = new HashMap<Integer, Integer[]>();
	/**
	 * Stays -1 until the first accepted tap sets it to 0; after that it names the cell the marker
	 * stands on, and checkLogic looks up its moves.
	 */
	int userSelectIndex = -1;
	private String toolbarName1 = "level013_toolbar_hammer_hd";
	private String toolbarName2 = "level_s003_chess";
	Handler handler = new Handler();
	int beginNumber = 5;
	/**
	 * False until the first tap places the marker; it splits onTouchEvent between placing the
	 * marker and moving it.
	 */
	public boolean isClick = false;

	int moveWidth = 0;

	/**
	 * This float step is added to the int moveWidth with +=, which truncates. With zoomRate 1.25
	 * the step is 7.5, so sprites move 7.5 per tick while moveWidth grows 7, 14, 21 and so on.
	 */
	float moveStep = 6.0f * Global.zoomRate;

	DrawableBean dbDoor;
	
	public LevelChristmas10(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0, pathSuf + "level_s010_bg.jpg", 0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345,R.drawable.level001_button_next_hd, 1));
		dbDoor = new DrawableBean(context, 121, 218, pathSuf + "level_s010_door.png", 10);
		items.put(door, dbDoor);
		// The travel distance is 10% beyond the door's width, so the slide carries the door fully
		// out of the frame.
		doorWidth = (int) (dbDoor.getImage().getWidth() * 1.1);

		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

		generateSprite(0, 0, "bg", pathSuf + "level_s010_curtains.png", 10, 0,true);
		generateSprite(94, 204, "front", pathSuf + "level_s010_door_front.png", 5, 0,true);
		
		initStaticSprite();
		
		items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		context.loadSound(soundClick);
		super.addProperty(toolbarName2);
		super.addProperty(toolbarName1);
	}

	@Override
	public void destroy() {
		context.removeSound(soundClick);
		super.removeProperty(toolbarName2);
		super.removeProperty(toolbarName1);
	}

	private Rect doorRect;
	private int doorWidth;

	@Override
	protected void onDraw(Canvas canvas) {

		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						// Once solved, the door, highlights, marker and base cells are clipped to
						// the frame so they disappear as they slide left; the curtains, front and
						// next button are drawn whole.
						if (isSuccessFlag
								&& (key.equalsIgnoreCase("door")
										|| key.contains("click")
										|| key.endsWith("chess")|| key.contains("line"))) {
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
							canvas.restore();	
						} else {
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
     // Touches are ignored while isLock is set, which openTheDoor does for the whole slide.
     if(!context.isLock){
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// After success only the next button responds, and the cells no longer react.
			if (isSuccessFlag) {
				if (Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}
				return true;
			}

			DrawableBean dbFocus = isClickSnow(event);
			if (dbFocus == null) {
				return true;
			}
			// Placing the marker needs the chess toolbar item, and the marker always starts on
			// cell 0 whichever cell was tapped; that first placement counts cell 0 as visited.
			if (!isClick) {
				String pro = this.getProperty();
				if (pro != null && pro.equals(toolbarName2)) {
					isClick = true;
					dbClickSprite[0].setVisiable(true);
					dbChess.setVisiable(true);
					this.invalidate();
					userSelectIndex = 0;
				}
			} else {
				int tag = dbFocus.getTag();
				// On a finished tour the base cell sprites are recycled before the slide starts.
				if (checkLogic(tag)) {
					for (DrawableBean db : recyleSprite) {
						db.recycle();
					}
					this.openTheDoor();
				}
			}
			break;
		default:
			break;
		}
        }
		return true;
		
	}

	/**
	 * Compares the tapped tag with each move allowed from the marker's cell. A hit toggles that
	 * cell's highlight, so landing on a visited cell clears it again, then moves the marker and
	 * plays the click. A tap outside the list changes nothing, and success needs every highlight
	 * shown at once. Example: from cell 0 the moves are 5 and 7; tapping 5 lights it, and the next
	 * lookup uses mapClick.get(5).
	 */
	public boolean checkLogic(int tag) {
		Integer[] select = mapClick.get(userSelectIndex);
		for (int i = 0; i < select.length; i++) {
			if (select[i] == tag) {
				if(dbClickSprite[tag].isVisiable()){
					dbClickSprite[tag].setVisiable(false);
				}
				else{
					dbClickSprite[tag].setVisiable(true);
				}
				dbChess.setX(Utils.convertiOSUnit2CurrentDeviceUnit(spriteChessX[tag], Global.zoomRate));
				dbChess.setY(Utils.convertiOSUnit2CurrentDeviceUnit(spriteChessY[tag], Global.zoomRate));
				userSelectIndex = tag;
				context.playSound(soundClick);
			}
		}
		this.invalidate();
		for (DrawableBean db : dbClickSprite) {
			if (!db.isVisiable()) {
				return false;
			}
		}
		return true;
	}

	public DrawableBean generateSprite(float x, float y, String mapKey,
			Bitmap bmp, int index, int tag, boolean visable) {
		// This overload uses the given bitmap as it is, so many cells reuse one loaded image.
		DrawableBean dbThree = new DrawableBean(context, x, y, index);
		dbThree.setVisiable(visable);
		dbThree.setTag(tag);
		dbThree.setImage(bmp);
		items.put(mapKey, dbThree);
		return dbThree;
	}

	public DrawableBean generateSprite(float x, float y, String mapKey,
			String path, int order, int tag, boolean visable) {
		DrawableBean dbThree = new DrawableBean(getContext(), x, y, path, order);
		dbThree.setVisiable(visable);
		dbThree.setTag(tag);
		items.put(mapKey, dbThree);
		return dbThree;
	}

	public DrawableBean isClickSnow(MotionEvent event) {
		for (DrawableBean bean : dbClickSprite) {
			if (Utils.isContainPoint(bean, event.getX(), event.getY())) {
				return bean;
			}
		}
		return null;
	}

	DrawableBean dbChess;

	public void initStaticSprite() {
		// These beans serve only to load the three tile images once; just their bitmaps are kept.
		Bitmap bmp0 = new DrawableBean(getContext(), 0, 0, pathSuf
				+ "level_s010_block_0.png", 0).getImage();
		Bitmap bmp1 = new DrawableBean(getContext(), 0, 0, pathSuf
				+ "level_s010_block_1.png", 0).getImage();
		Bitmap bmp2 = new DrawableBean(getContext(), 0, 0, pathSuf
				+ "level_s010_block_2.png", 0).getImage();
		for (int i = 0; i < 12; i++) {
			// Even cells get one tile and odd cells the other; with three columns this alternates
			// like a checkerboard.
			if (i == 0 || i == 2 || i == 4 || i == 6 ||i==8 || i==10) {
				recyleSprite[i] = generateSprite(spriteX[i], spriteY[i], "line0"+ i, bmp0, 50, i,
						true);
			} else {
				recyleSprite[i] = generateSprite(spriteX[i], spriteY[i], "line1"+ i, bmp1, 50, i,
						true);
			}
			dbClickSprite[i] = generateSprite(spriteX[i], spriteY[i], "click" + i,
					bmp2, 55, i, false);
		}

		// Every listed move is a knight's jump on the 3×4 grid; for example cell 3 (row 1, column
		// 0) reaches 2, 8 and 10.
		mapClick.put(0, new Integer[] { 5, 7 });
		mapClick.put(1, new Integer[] { 6, 8 });
		mapClick.put(2, new Integer[] { 3, 7 });

		mapClick.put(3, new Integer[] { 2, 8, 10 });
		mapClick.put(4, new Integer[] { 9, 11 });
		mapClick.put(5, new Integer[] { 0, 6, 10 });
		mapClick.put(6, new Integer[] { 1, 5, 11 });
		mapClick.put(7, new Integer[] { 0, 2 });
		mapClick.put(8, new Integer[] { 1, 3, 9 });
		mapClick.put(9, new Integer[] { 4, 8 });
		mapClick.put(10, new Integer[] { 3,5 });
		mapClick.put(11, new Integer[] { 6,4 });

		// The marker starts hidden at cell 0's position, so the first placement only has to make
		// it visible.
		dbChess = new DrawableBean(getContext(),
				R.drawable.level_s003_chess, 270, 60);
		dbChess.setX(Utils.convertiOSUnit2CurrentDeviceUnit(
				spriteChessX[0], Global.zoomRate));
		dbChess.setY(Utils.convertiOSUnit2CurrentDeviceUnit(
				spriteChessY[0], Global.zoomRate));
		dbChess.setVisiable(false);
		items.put("chess", dbChess);
	}

	/**
	 * Each tick, every 20 ms, moves the door, marker, highlights and base cells left by moveStep;
	 * once moveWidth passes doorWidth it stops reposting and releases isLock.
	 */
	Runnable runnableColse = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				moveWidth += moveStep;
				if (moveWidth <= doorWidth) {
					items.get(door).setX(items.get(door).getX() - moveStep);
					items.get("chess").setX(
							items.get("chess").getX() - moveStep);
					for (DrawableBean db : dbClickSprite) {
						db.setX(db.getX() - moveStep);
					}

					for (DrawableBean db : recyleSprite) {
						if (db != null) {
							db.setX(db.getX() - moveStep);
						}
					}
					invalidate();
					handler.postDelayed(this, 20L);
				} else {
					context.isLock = false;
				}
			}
		}
	};

	@Override
	public void openTheDoor() {
		setOpen(true);
		// isSuccessFlag is set before the slide, so onDraw clips from the first tick and taps
		// reach only the next button.
		isSuccessFlag = true;
		context.isLock = true;
		handler.post(runnableColse);
	}
}
