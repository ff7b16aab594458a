/*
 * Runs a keypad puzzle in which twelve labelled keys on a door accept digits, delete and enter,
 * and echo the input in a display sprite. A press swaps the key to a pressed image, and the
 * release restores the saved bitmap. Entering the code held in victory blocks input, bakes all
 * keys into a single door bitmap, adds a next arrow and starts a runnable that slides the door
 * left. Once the door has moved its own width, isVictory lets the arrow finish the level.
 */
package com.galvavex.android_100fl.seasons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.TextDrawableBean;
import com.galvavex.android_100fl.Utils;

public class LevelSeasons7 extends LevelView {

	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String buttonSound = "num";
	private final String gridItem = "gridItem";
	private final String content = "content";
	/**
	 * The code to enter, compared against the whole typed string, so extra or leading digits fail.
	 */
	private final String victory = "39";
	/**
	 * row and column are used the other way round from the screen: the grid is four screen rows of
	 * three keys.
	 */
	private final int row = 3;
	private final int column = 4;
	public final String[] buttonText = new String[] { "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "Del", "0", "Ent" };

	private Rect doorRect_left;
	private boolean isForbiddenInput = false;
	private boolean isVictory = false;
	private Bitmap tempBitmap;
	private String contentText = "";
	private int selelct = -1;
	int moveWidth = 0;
	Handler handler = new Handler();

	public LevelSeasons7(Main context) {
		super(context);

		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.levels007_bg, 0));

		DrawableBean doorLeft = new DrawableBean(context, 120, 218,
				R.drawable.levels007_door, 2);
		items.put("door_left", doorLeft);

		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();

		float x = 132, y = 296;// 按钮的位置
		float interval_x = 133, interval_y = 68;// 按钮间的间隔距离

		Typeface fontType = Typeface.createFromAsset(context.getAssets(),
				"fonts/DS-DIGIB.ttf");

		// 数字按钮的画笔
		Paint paint = new Paint();
		paint.setTextSize(30);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(fontType);

		// The outer loop walks down the four screen rows and the inner loop across three keys.
		// Example: i = 3, j = 1 gives value 9, the Del key, at x = 132, y = 296 + 3 * 68 = 500.
		for (int i = 0; i < column; i++) {
			x = 132;
			for (int j = 1; j <= row; j++) {
				int value = i * row + j - 1;// 计算数字按钮的文本

				items.put(gridItem + value, new TextDrawableBean(context,
						buttonText[value], paint, 42, 32, x, y,
						R.drawable.levels007_btn_0,
						4));

				x += interval_x;
			}

			y = y + interval_y;
		}

		// content内容画笔
		Paint p = new Paint();
		p.setTextSize(30);
		p.setColor(Color.WHITE);
		p.setTextAlign(Paint.Align.RIGHT);
		p.setTypeface(fontType);

		// The display text is right-aligned, so new digits appear at its right edge.
		items.put(content, new TextDrawableBean(context, contentText, p, 271,
				30, 140, 225, R.drawable.levels007_blank,
				4));

		items = Utils.mapSort(items);

		context.loadSound(buttonSound);
	}

	@Override
	public void start() {

	}

	@Override
	public void destroy() {
		// Stops a pending slide so the runnable does not run after the level is destroyed.
		handler.removeCallbacks(runnable);
		context.removeSound(buttonSound);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a code check or slide tick is pending, every touch is swallowed.
		if (isForbiddenInput) {
			return true;
		}

		if (context.isLock) {
			return super.onTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// Keys are hit-tested by index: 9 is Del, 11 is Ent, and all others append their label
			// up to 18 characters.
			for (int i = 0; i < row * column; i++) {
				if (isVictory) {
					break;
				}

				TextDrawableBean drawableBean = (TextDrawableBean) items
						.get(gridItem + i);

				if (!Utils.isContainPoint(drawableBean, event.getX(),
						event.getY())) {
					continue;
				} else {

					if (i == 9) {
						if (this.contentText.length() > 0) {
							this.contentText = this.contentText.substring(0,
									this.contentText.length() - 1);
						}
					} else if (i == 11) {
						// Ent checks the code, then clears the display whatever the result.
						checkVictory();
						this.contentText = "";
					} else {
						if (this.contentText.length() < 18) {
							this.contentText += buttonText[i];
						}
					}

					refreshContent(contentText);

					// Keeps the normal bitmap so that ACTION_UP can put it back and recycle the
					// pressed image built by refreshImage.
					tempBitmap = drawableBean.getImage();

					drawableBean.setResId(R.drawable.levels007_btn_1);
					drawableBean.refreshImage();

					context.playSound(buttonSound);
					invalidate();

					selelct = i;

					break;
				}
			}

			if (isVictory
					&& Utils.isContainPoint(items.get(arrow_next),
							event.getX(), event.getY())) {
				context.playSound("victory");
				super.victory();
			}

			// ACTION_DOWN is consumed here and never reaches the superclass.
			return true;

		case MotionEvent.ACTION_UP:
			// Clearing selelct first means a release without a matching press does nothing; the
			// null check covers keys removed by a successful check.
			if (selelct >= 0) {
				TextDrawableBean drawableBean = (TextDrawableBean) items
						.get(gridItem + selelct);
				selelct = -1;

				if (drawableBean != null) {
					drawableBean.setResId(R.drawable.levels007_btn_0);

					// 切换到原来的背景图
					Bitmap bitmap = drawableBean.getImage();
					drawableBean.setImage(this.tempBitmap);
					bitmap.recycle();

					invalidate();
				}
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	private void refreshContent(String text) {
		TextDrawableBean contentDrawableBean = (TextDrawableBean) items
				.get(content);
		contentDrawableBean.setText(text);
		contentDrawableBean.refreshImage();
	}

	private void checkVictory() {
		isForbiddenInput = true;
		boolean isSuccess = false;
		if (contentText.equals(victory)) {
			isSuccess = true;
		}

		if (!isSuccess) {
			isForbiddenInput = false;
			return;
		}

		// Composites the door and every key into one bitmap of the door's size, drawing each key
		// at its offset from the door. Example: key 0 at (132, 296) lands at (12, 78). The keys
		// then leave items, so the slide only has to move one sprite.
		Bitmap door = Bitmap.createBitmap(doorRect_left.width(),
				doorRect_left.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(door);
		DrawableBean door_leftDrawableBean = items.get("door_left");
		canvas.drawBitmap(door_leftDrawableBean.getImage(), 0, 0, null);

		for (int i = 0; i < buttonText.length; i++) {
			String str = gridItem + i;
			DrawableBean drawableBean = items.get(str);
			canvas.drawBitmap(drawableBean.getImage(),
					drawableBean.getX() - door_leftDrawableBean.getX(),
					drawableBean.getY() - door_leftDrawableBean.getY(), null);

			items.remove(str);
			drawableBean.getImage().recycle();
		}

		door_leftDrawableBean.setImage(door);

		items.put(arrow_next, new DrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd,
				1));

		items = Utils.mapSort(items);

		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}

	/**
	 * Moves the door left by DOORMOVESTEP per tick until moveWidth exceeds the door width, then
	 * sets isVictory; each tick also clears isForbiddenInput.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (items != null) {

				if (moveWidth <= doorRect_left.width()) {
					items.get("door_left").setX(
							items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();

					handler.postDelayed(this, Global.THREADSLEEPTIME);

					moveWidth += Global.DOORMOVESTEP;

				} else {
					isVictory = true;
				}

				isForbiddenInput = false;
			}
		}
	};
}
