/*
 * A sliding-heart puzzle: each of four arrow buttons pushes both hearts in one direction, one step
 * per tick, and a heart stops when it would hit the other heart, overlap the flower area or leave
 * the door frame. A tap locks input and starts moveThread. moveThread repeats on the Handler until
 * neither heart moved in a tick, then unlocks and, if the red heart sits in vic_red and the blue
 * one in vic_blue, starts opendoor. opendoor slides the door and hearts left out of the frame,
 * after which isVictory hides them and the next button ends the level. The hearts list and the
 * items map hold the same Sprite objects, so moving one moves what onDraw paints.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelValentine10 extends LevelView {
	private static final String next = "next";
	private static final String screenBackground = "screenBackground";
	private static final String str_heart_red = "heartred";
	private static final String str_heart_blue = "heartblue";
	private static final String str_button = "button";
	private static final String str_door = "door";
	private static final String str_door_front = "door_front";
	private static final String str_heart = "heart";

	private static final String soundName = "button";

	// 资源文件后缀
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";

	// 资源文件夹名称
	private String assertDec = "valentine/level_s010/";

	/**
	 * Values for currentDir, chosen by btnClick from the tapped button's draw order.
	 */
	private final int DIR_X = 1;
	private final int DIR_Y = 2;

	private int currentDir = 0;// 当前移动的方向(1为X轴，2为Y轴)
	private int moveDir = 0;// 值为1或-1(X 轴正向，Y 轴正向为1，否则为-1)

	/**
	 * Scale for the flower and target rectangles, three quarters of Global.zoomRate; with
	 * Global.zoomRate 1 the flower area spans 240,228 to 311,292 after the int casts.
	 */
	private float zoomRate = Global.zoomRate * 0.75f;
	/**
	 * Distance a heart moves per tick of moveThread, different on each axis.
	 */
	private float moveSpeedX = 73 * Global.zoomRate;
	private float moveSpeedY = 65 * Global.zoomRate;

	/**
	 * Slack passed to both the heart-to-heart collision check and the flower-overlap check in
	 * isCanMove.
	 */
	private float deviation = 10 * Global.zoomRate;// 碰撞检测的误差
	private boolean isVictory = false;
	/**
	 * Fixed frame of the door: hearts must stay inside it, and onDraw clips the door and hearts to
	 * it.
	 */
	private Rect doorRect;
	private Rect flowerRect;// 阻挡爱心移动的区域
	private Rect vic_blue;// 可以过门的范围，蓝色爱心
	private Rect vic_red;// 可以过门的范围 红色爱心

	private ArrayList<DrawableBean> btns = new ArrayList<DrawableBean>();
	/**
	 * Index 0 is the red heart and index 1 the blue one, set by the order of adds in the
	 * constructor; isVictory and moveThread rely on this order.
	 */
	private ArrayList<Sprite> hearts = new ArrayList<LevelValentine10.Sprite>();

	/**
	 * Design positions of the up, right, down and left buttons, in the same order as btnNames;
	 * button i gets draw order 50 + i, which btnClick uses to pick the direction.
	 */
	private float[][] coordinate = { { 289, 131 }, { 540, 361 }, { 280, 586 },
			{ 39, 362 } };
	private String[] btnNames = { "level_s010_button_up",
			"level_s010_button_right", "level_s010_button_down",
			"level_s010_button_left" };

	private Handler handler = new Handler();
	private DrawableBean currentSprite;

	public LevelValentine10(Main context) {
		super(context);

		// 初始化图片元素
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec
				+ "level_s010_bg" + JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 10));
		items.put(str_door, new DrawableBean(context, 125, 217, assertDec
				+ "level_s010_door" + PNG_SUFFIX, 20));
		items.put(str_door_front, new DrawableBean(context, 110, 203,
				assertDec + "level_s010_door_front" + PNG_SUFFIX, 90));

		// Built from the door's starting position before opendoor shifts the door, so it stays the
		// fixed frame.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = doorRect.left
				+ items.get(str_door).getImage().getWidth();
		doorRect.bottom = doorRect.top
				+ items.get(str_door).getImage().getHeight();

		flowerRect = new Rect();
		flowerRect.left = (int) (320 * zoomRate);
		flowerRect.top = (int) (305 * zoomRate);
		flowerRect.right = (int) (415 * zoomRate);
		flowerRect.bottom = (int) (390 * zoomRate);

		DrawableBean sprite;
		for (int i = 0; i < 4; i++) {
			sprite = new DrawableBean(context, coordinate[i][0],
					coordinate[i][1], assertDec + btnNames[i] + PNG_SUFFIX,
					50 + i);
			btns.add(sprite);
			items.put(str_button + i, sprite);
		}
		// The red heart is added first so it lands at index 0 of hearts.
		Sprite heart = new Sprite(context, 125, 483, assertDec
				+ "level_s010_redheart" + PNG_SUFFIX, 60);
		items.put(str_heart_red, heart);
		hearts.add(heart);

		heart = new Sprite(context, 420, 484, assertDec
				+ "level_s010_blueheart" + PNG_SUFFIX, 61);
		items.put(str_heart_blue, heart);
		hearts.add(heart);

		// The targets are crossed: vic_blue lies near the red heart's start at x 125 and vic_red
		// near the blue heart's at x 420, so the hearts must swap sides to win. With
		// Global.zoomRate 1, vic_blue spans 86,356 to 183,453.
		vic_blue = new Rect();
		vic_blue.left = (int) (115 * zoomRate);
		vic_blue.top = (int) (475 * zoomRate);
		vic_blue.right = (int) (vic_blue.left + 130 * zoomRate);
		vic_blue.bottom = (int) (vic_blue.top + 130 * zoomRate);

		vic_red = new Rect();
		vic_red.left = (int) (405 * zoomRate);
		vic_red.top = (int) (475 * zoomRate);
		vic_red.right = (int) (vic_red.left + 130 * zoomRate);
		vic_red.bottom = (int) (vic_red.top + 130 * zoomRate);

		// Replaces items with the map returned by Utils.mapSort; onDraw paints entries in that
		// map's iteration order.
		items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
		context.removeSound(soundName);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a move or the door slide runs, touches are consumed and ignored.
		if (context.isLock) {
			return true;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			currentSprite = isContain(btns, event.getX(), event.getY());
			// Arrow buttons work only before the win; once isVictory is set, only the next button
			// responds.
			if (currentSprite != null && !isVictory) {
				btnClick(currentSprite);
				context.playSound(str_button);
			}

			if (isVictory) {
				if (Utils.isContainPoint(items.get(next), event.getX(),
						event.getY())) {
					context.playSound("victory");
					super.victory();
				}
			}
			break;
		}
		return true;
	}

	protected void onDraw(Canvas canvas) {
		if (items == null) {
			return;
		}

		String key;
		DrawableBean val;
		for (Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator(); iter.hasNext();) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			val = entry.getValue();

			if (val == null || val.getImage() == null) {
				continue;
			}

			key = entry.getKey();
			if (!val.visiable) {
				continue;
			}

			// Everything except the door and the two hearts (keys containing "heart") is drawn
			// unclipped; door_front is drawn unclipped because the door key is compared as a whole
			// string.
			if (!key.equalsIgnoreCase(str_door) && !key.contains(str_heart)) {
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
				continue;
			}

			// After opendoor finishes, the door and hearts are no longer drawn at all.
			if (isVictory) {
				continue;
			}

			// Clipping to doorRect hides any part of the door or hearts that has slid outside the
			// frame.
			canvas.save();
			canvas.clipRect(doorRect);
			canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
			canvas.restore();

		}
	}

	/**
	 * 方向按钮的点击事件，设置爱心的移动方向并开始移动
	 */
	public void btnClick(DrawableBean sprite) {

		// Blocks further touches until moveThread sees both hearts stopped.
		context.isLock = true;

		// Orders 50 to 53 are the up, right, down and left buttons from the constructor; for
		// example the right button (51) sets DIR_X with moveDir 1, so each tick adds moveSpeedX to
		// each heart's x.
		switch ((int) sprite.getOrder()) {
		case 50:

			currentDir = DIR_Y;
			moveDir = -1;
			break;

		case 51:

			currentDir = DIR_X;
			moveDir = 1;
			break;
		case 52:
			currentDir = DIR_Y;
			moveDir = 1;
			break;
		case 53:
			currentDir = DIR_X;
			moveDir = -1;
			break;
		default:
			break;
		}

		handler.postDelayed(moveThread, Global.THREADSLEEPTIME);
	}

	/**
	 * Returns the first sprite in list order whose area contains the point, or null if none does.
	 */
	public DrawableBean isContain(List<DrawableBean> sprites, float x, float y) {
		int s = sprites.size();
		for (int i = 0; i < s; i++) {
			if (Utils.isContainPoint(sprites.get(i), x, y)) {
				return sprites.get(i);
			}
		}
		return null;
	}

	Runnable moveThread = new Runnable() {
		@Override
		public void run() {
			switch (currentDir) {
			case DIR_X:
				float x;
				// Heart 0 moves first, so it is checked against heart 1's old position, while
				// heart 1 is checked against heart 0's new one. A heart blocked by the other can
				// still move on a later tick once the other has moved away.
				for (int i = 0; i < 2; i++) {
					x = hearts.get(i).getX();
					hearts.get(i).setX(x + moveSpeedX * moveDir);

					// A failed step is undone and the heart is marked as stopped for this tick.
					if (!isCanMove(hearts.get(i % 2),
							hearts.get((i + 1) % 2))) {
						hearts.get(i).setX(x);
						hearts.get(i).isCanMove = false;
					} else {
						hearts.get(i).isCanMove = true;
					}
				}
				break;
			case DIR_Y:
				float y;
				for (int i = 0; i < 2; i++) {
					y = hearts.get(i).getY();
					hearts.get(i).setY(y + moveSpeedY * moveDir);

					if (!isCanMove(hearts.get(i % 2),
							hearts.get((i + 1) % 2))) {
						hearts.get(i).setY(y);
						hearts.get(i).isCanMove = false;
					} else {
						hearts.get(i).isCanMove = true;
					}
				}
				break;
			}

			postInvalidate();
			// Repeats while at least one heart moved this tick, so the hearts keep sliding until
			// both are blocked; only then is input unlocked and the win checked.
			if (!isMoveEnd()) {
				handler.postDelayed(this, Global.THREADSLEEPTIME * 5);
			} else {
				context.isLock = false;
				if (isVictory()) {
					openTheDoor();
				}
			}
		}
	};

	/**
	 * Heart sprite that records whether its last step in moveThread succeeded; the flag starts
	 * false.
	 */
	class Sprite extends DrawableBean {

		public Sprite(Context context, float x, float y, String filePath,
				int order) {
			super(context, x, y, filePath, order);
		}

		// 当前爱心上一步是否移动成功
		public boolean isCanMove;

	}

	/**
	 * A win needs the red heart (index 0) inside vic_red and the blue heart (index 1) inside
	 * vic_blue.
	 */
	public boolean isVictory() {
		if (!Utils.isIncludeSprite(vic_red, hearts.get(0))) {
			return false;
		}
		return Utils.isIncludeSprite(vic_blue, hearts.get(1));
	}

	/**
	 * A position is allowed only if s1 neither collides with s2 nor overlaps the flower area, both
	 * with the deviation slack, and Utils.isIncludeSprite reports it inside doorRect.
	 */
	public boolean isCanMove(DrawableBean s1, DrawableBean s2) {
		if (s1.isCollisionWith(s2, deviation)
				|| Utils.isOverlap(s1, flowerRect, deviation)) {
			return false;
		}

		if (Utils.isIncludeSprite(doorRect, s1)) {
			return true;
		}
		return false;
	}

	/**
	 * True once every heart failed its last step.
	 */
	public boolean isMoveEnd() {
		for (int i = 0; i < 2; i++) {
			if (hearts.get(i).isCanMove) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	}

	/**
	 * Each tick shifts the door and both hearts left by DOORMOVESTEP while the door's right edge
	 * is still at or right of doorRect.left. Once the edge passes, isVictory is set and input
	 * unlocked.
	 */
	Runnable opendoor = new Runnable() {
		@Override
		public void run() {
			// Keeps touches locked for the whole slide.
			context.isLock = true;
			float x;
			if (items != null) {
				x = items.get(str_door).getX();
				// 门还未完全移出门框时继续左移
				if ((x + items.get(str_door).getImage().getWidth()) >= doorRect.left)
				{

					items.get(str_door).setMoveDistance(-Global.DOORMOVESTEP, 0);

					for (int i = 0; i < 2; i++) {
						hearts.get(i).setX(
								hearts.get(i).getX() - Global.DOORMOVESTEP);
					}
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
					context.isLock = false;
				}
				postInvalidate();
			}
		}
	};
}
