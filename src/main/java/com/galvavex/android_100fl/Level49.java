/*
 * Opens a door after six buttons are pressed in a fixed order. The constructor lays out seventeen
 * buttons on a five-by-four grid, leaving three slots empty. Six of these buttons sit on the door
 * and are drawn separately, clipped to the door's rectangle. The others go into items. ACTION_DOWN
 * records which button was hit, and ACTION_UP passes it to check(), which moves current along the
 * condition sequence or resets it. When current reaches the end, the next arrow is added and
 * openDoorRunnable slides the door and its buttons left until isVictory is set.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

/**
 * 49-给定按钮序列开门
 */
public class Level49 extends LevelView {
	
	// 按钮坐标
	private static final float[] buttons_x = new float[] { 0, 127, 259, 391, 519 };
	/**
	 * Grid positions: five column x values and four row y values, indexed as [c] and [r] in the
	 * layout loop.
	 */
	private static final float[] buttons_y = new float[] { 99, 217, 333, 449 };
	
	// 通关密码
	private static final int[] condition = new int[] { 14, 1, 1, 11, 5, 8, };
	/**
	 * Index of the button hit by the last ACTION_DOWN, or -1 if it hit none. ACTION_UP checks this
	 * value against the sequence, and skips the check for -1.
	 */
	private int key;
	/**
	 * Position in condition reached so far; static, so the constructor resets it to 0 for each new
	 * instance.
	 */
	private static int current;
	
	/**
	 * Parallel to button_ids: entry i names and images button i, and condition values are indices
	 * into this order.
	 */
	private static final String[] button_keys = new String[] {"Pt", "S", "Au", "I",
	"Ca", "O", "Fe", "Ag", "Rd", "N", "Mg", "W", "Hg", "Zn", "Pa", "K", "Si", };
	
	private static final int[] button_ids = new int[] {R.drawable.level049_pt_hd,
		R.drawable.level049_s_hd,R.drawable.level049_au_hd, R.drawable.level049_i_hd, R.drawable.level049_ca_hd,
		R.drawable.level049_o_hd, R.drawable.level049_fe_hd, R.drawable.level049_ag_hd, R.drawable.level049_rd_hd,
		R.drawable.level049_n_hd, R.drawable.level049_mg_hd, R.drawable.level049_w_hd, R.drawable.level049_hg_hd,
		R.drawable.level049_zn_hd, R.drawable.level049_pa_hd, R.drawable.level049_k_hd, R.drawable.level049_si_hd, };
	
	private static final int buttonNum = button_keys.length;
	
	/**
	 * The six buttons whose index is 6, 7, 8, 13, 14 or 15; they are not in items and are drawn
	 * only through drawOnDoorButtons.
	 */
	private DrawableBean[] onDoorButtons;
	private DrawableBean[] buttons;
	
	// ///////////////////////////////////////////////////////////
	private static final String screenBackground = "screenBackground"; // 背景
	private static final String arrow_next = "arrow_next";
	private static final String numSound  ="num";
	
	
	
	private boolean isVictory;
	private Paint paint;

	private Handler handler = new Handler();
	int moveWidth = 0;
	private int doorWidth;
	/**
	 * True until the first touch; while true, each door button is also drawn a second time outside
	 * the clipping layer.
	 */
	private boolean drawOnDoorButtons;

	Runnable openDoorRunnable = new Runnable() {

		@Override
		public void run() {

			if (items != null && moveWidth <= doorWidth) {
				for (DrawableBean ib : onDoorButtons) {
					ib.setX(ib.getX() - Global.DOORMOVESTEP);
				}
				items.get("door_left").setX(
						items.get("door_left").getX() - Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);

				moveWidth += Global.DOORMOVESTEP;
			} else {
				isVictory = true;
			}
			postInvalidate();
		}
	};

	public Level49(Main context) {
		super(context);

		/***********************************Item加载***************************************/
		/**
		 * 背景
		 */
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level049_bg_hd, 0));
		/**
		 * 左门
		 */
		DrawableBean doorLeft = new DrawableBean(context, 126, 221,
				R.drawable.level049_door_hd, 2);
		items.put("door_left", doorLeft);

		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + (int) doorLeft.getImage().getHeight();

		doorWidth = doorLeft.getImage().getWidth() + 10;
		onDoorButtons = new DrawableBean[6];
		/***********************************Item加载结束==================================*/
		buttons = new DrawableBean[buttonNum];
		int column = buttons_x.length;
		
		int doorIndex = 0,c = 0,r=0;
		// c advances on every pass, but i advances only when a button is placed. Rows fill as i
		// 0-4, then 5-9, then 10 at c 0 and 11 at c 4, then 12-16, which places seventeen buttons
		// across the twenty slots.
		for (int i = 0; i < buttonNum; c++) {
		
			// 换行
			if(c == column){
				c = 0;
				r++;
			}
			
			// (h:2,w:1,w:2,w:3)点不出来
			if (r == 2&&(c==1||c==2||c==3)) {
				continue;
			}
		
			buttons[i] = new DrawableBean(context, buttons_x[c], buttons_y[r], button_ids[i], 3);
			// 门上的按钮
			if (i == 6 || i == 7 || i == 8 || i == 13 || i == 14 || i == 15) {
				onDoorButtons[doorIndex++] = buttons[i];
			} else {
				items.put(button_keys[i], buttons[i]);
			}
			i++;
		}

		items = Utils.mapSort(items);
		
		isVictory = false;

		paint = new Paint();
		paint.setAntiAlias(true);
		// SRC_IN is active only for the first door-button draw; drawOnDoorButtons clears the mode
		// right after it, so every later draw uses the default mode.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		drawOnDoorButtons = true;
		// 当前关键字
		current = 0;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!context.isLock) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				if (isVictory
						&& Utils.isContainPoint(items.get(arrow_next), event.getX(),
								event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}
				// Reset on every press, so a press that misses all buttons leaves -1 and ACTION_UP
				// skips the sequence check.
				key = -1;
				for (int i = 0; i < buttonNum; i++) {
					if (Utils.isContainPoint(buttons[i], event.getX(), event.getY())) {
						context.playSound(numSound);
						key = i;
						break;
					}
				}

				break;
			case MotionEvent.ACTION_UP:
				if (key < 0) {
					break;
				}
				// Wrong presses are handled by the else branch below.
				if (check(key)) {
					if (current == condition.length) {
						items.put(
								arrow_next,
								new DrawableBean(context, 283,
										345,
										R.drawable.level001_button_next_hd, 1));
						items = Utils.mapSort(items);
						
						handler.postDelayed(openDoorRunnable,
								Global.THREADSLEEPTIME);
					}
				} else {
					// After a mismatch has reset current to 0, the same key is retried as the
					// first element. With the sequence 14, 1, 1, ... and presses 14, 1, 14, the
					// third press resets current and then matches condition[0], so current ends at
					// 1.
					check(key);
				}
				break;
			}
		}

		// Cleared on the first touch, whether or not it hits a button, which stops the extra
		// unclipped drawing.
		if (drawOnDoorButtons) {
			drawOnDoorButtons = !drawOnDoorButtons;
		}

		// reDraw
		invalidate();

		return true;
	}

	private boolean check(int button_id) {

		boolean flag = false;

		// Once current equals condition.length, any further press returns false without resetting,
		// so the finished sequence cannot be undone.
		if (current <= condition.length - 1) {

			if (condition[current] == button_id) {
				flag = true;
				current++;
			} else {
				current = 0;
				flag = false;
			}
		}
		return flag;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (DrawableBean ib : onDoorButtons) {
			drawOnDoorButtons(canvas, ib);
		}
	}

	private void drawOnDoorButtons(Canvas canvas, DrawableBean ib) {
		Bitmap original = ib.getImage();
		if (original != null) {
			paint.setFilterBitmap(false);

			// The layer is clipped to the door's starting rectangle, one pixel in from its left
			// edge, so door buttons disappear as the door slides left.
			int sc1 = canvas.saveLayer(doorRect_left.left + 1, doorRect_left.top,
					doorRect_left.right, doorRect_left.bottom, null,
					Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
							| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
							| Canvas.CLIP_TO_LAYER_SAVE_FLAG);

			canvas.drawBitmap(original, ib.getX(), ib.getY(), paint);

			// Clears the SRC_IN mode set in the constructor; it is never restored, so it affects
			// only the very first door-button draw.
			paint.setXfermode(null);
			canvas.restoreToCount(sc1);

			if (drawOnDoorButtons) {
				canvas.drawBitmap(original, ib.getX(), ib.getY(), paint);
			}
		}
	}

	@Override
	void start() {
		context.showPropertys("level037_obstacle3_hd");
		context.showPropertys("level045_knife_toolbar_hd");
		context.loadSound(numSound);
		
	}

	@Override
	void destroy() {
		context.removeSound(numSound);
	}
}
