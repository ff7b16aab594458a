/*
 * Runs a keypad puzzle: the player taps a 12-key grid to enter an 8-key code, and a correct code
 * slides the door aside and shows the next arrow. Each tap appends the key index to
 * inputContentList and shows that key's image in a row. At 8 entries, checkVictory compares the
 * list against victory. On success the entered images are painted into the door bitmap, and
 * runnable slides the door left before isVictory is set. On failure the entry is wiped and
 * ErrorRunnable flashes an error image before restoring the prompt text. isForbiddenInput blocks
 * every touch from the check until the door's first step or the end of the flashing.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;

public class Level54 extends LevelView {

	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String buttonSound = "num";
	private final String gridItem = "gridItem";
	private final String prompt = "prompt";
	private final String pleaseInput = "pleaseInput";
	private final String contentItem = "contentItem";
	private final String inputError = "inputError";
	private final int errorFlickerTimes = 5;// 输入错误闪烁次数
	/**
	 * Delay in ms between ErrorRunnable steps.
	 */
	private final int timeLast = 100;
	/**
	 * Image for each key. It is indexed like the grid keys gridItem0 to gridItem11 and like the
	 * values stored in inputContentList.
	 */
	private final int[] buttonDrawableIdList = { R.drawable.level054_1,
			R.drawable.level054_2, R.drawable.level054_3, R.drawable.level054_4,
			R.drawable.level054_5, R.drawable.level054_6, R.drawable.level054_7,
			R.drawable.level054_8, R.drawable.level054_9, R.drawable.level054_dot,
			R.drawable.level054_0, R.drawable.level054_sharp };
	private final int inputInterval = 25;// 绘制显示输入源的两个间隔
	/**
	 * Required key indices in order. Its length of 8 is also the most keys that can be entered.
	 */
	private final int[] victory = { 10, 2, 0, 4, 10, 3, 10, 4 };
	/**
	 * The grid loop below lays out row + 1 = 4 rows of column - 1 = 3 keys, which gives the row *
	 * column = 12 keys that onTouchEvent scans.
	 */
	private final int row = 3;// 行
	private final int column = 4;// 列
	private boolean isForbiddenInput = false;// 禁止输入
	private boolean isPromptFlag = false;// 是否提示状态
	private ArrayList<Integer> inputContentList = new ArrayList<Integer>();// 输入内容
	private boolean isVictory = false;// 是否胜利
	private int currentFlickerTimes = 0;// 当前的闪烁次数
	/**
	 * Distance the door has moved so far. runnable stops once this exceeds the door width.
	 */
	int moveWidth = 0;// 移动宽度

	public Level54(Main context) {
		super(context);

		items.put(screenBackground, new DrawableBean(context, 0, 0,
				R.drawable.level054_bg, 0));
		DrawableBean doorLeft = new DrawableBean(context, 127,
				218, R.drawable.level054_door, 2);
		items.put("door_left", doorLeft);
		// The door's on-screen bounds. They later give the size of the combined door bitmap and
		// the length of its slide.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX()
				+ doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY()
				+ doorLeft.getImage().getHeight();

		float y = 342;
		for (int i = 0; i < row + 1; i++) {
			float x = 174;
			float intervalX = 106;
			float intervalY = 57;
			// Keys are numbered i * 3 + j - 1, running 0 to 11 row by row. For example, row 2,
			// column 3 is key 8, at x 174 + 2 * 106 = 386 and y 342 + 2 * 57 = 456.
			for (int j = 1; j <= column - 1; j++) {
				items.put(gridItem + (i * 3 + j - 1), new DrawableBean(context,
						x, y, R.drawable.level054_button, 4));
				x += intervalX;
			}
			y += intervalY;
		}
		// 添加提示语句
		addInputPrompt();
		// 添加提示按钮
		items.put(prompt, new DrawableBean(context, 475, 597,
				R.drawable.level054_hint_0, 4));

		// Sorted once the initial entries are in, as is done again after each later set of
		// additions.
		items = Utils.mapSort(items);

		this.context.loadSound(buttonSound);

	}

	@Override
	void start() {
		context.showPropertys("level045_knife_toolbar_hd");
	}

	@Override
	void destroy() {
		context.removeSound(buttonSound);
	}

	private void addInputPrompt() {
		items.put(pleaseInput, new DrawableBean(context, 201, 257,
				R.drawable.level054_text, 5));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Swallows every touch while a code check's result is playing out.
		if (isForbiddenInput) {
			return true;
		}

		// 触屏锁定，则什么都不处理
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Scans the 12 keys. The breaks leave the loop at the first key hit, so one tap enters
			// at most one key.
			for (int i = 0;i < row * column; i++){
				if (!isVictory) {// 没有胜利，判断是否输入
					DrawableBean drawableBean = items.get(gridItem + i);
					boolean s = Utils.isContainPoint(drawableBean,event.getX(), event.getY());
					if (s) {// 输入键按下
						// Keys are ignored once all 8 slots are full. This also holds after a
						// correct code, because the list is never cleared on success.
						if (inputContentList.size() + 1 > victory.length) {// 此次输入超出范围则忽略
							return true;
						}
						context.playSound(buttonSound);// 播放按钮音效
						addInput(i);
						invalidate();
						if (inputContentList.size()==8) {
							checkVictory();
							break;
						}
						break;
					}
				}
			}

			// Holding the hint button shows hint_1, and ACTION_UP swaps hint_0 back.
			if (!isVictory
					&& Utils.isContainPoint(items.get(prompt), event.getX(),
							event.getY())) {
				DrawableBean drawableBean = new DrawableBean(context, 0, 0,
						R.drawable.level054_hint_1, 0);
				items.get(prompt).setImage(drawableBean.getImage());
				isPromptFlag = true;
				invalidate();
			}
			if (isVictory
					&& Utils.isContainPoint(items.get(arrow_next), event.getX(),
							event.getY())) {
				context.playSound("victory");// 播放胜利音效
				super.victory();
			}
			// ACTION_DOWN is always consumed here, so the view keeps receiving the later events of
			// the same gesture.
			return true;
		case MotionEvent.ACTION_UP:
			if (!isVictory) {// 没有胜利，取消提示
				if (isPromptFlag) {
					DrawableBean drawableBean = new DrawableBean(context, 0, 0,
							R.drawable.level054_hint_0, 0);
					items.get(prompt).setImage(drawableBean.getImage());
					isPromptFlag = false;
					invalidate();
				}
			}
			break;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	private void addInput(int i) {

		int buttonDrawableId = buttonDrawableIdList[i];

		inputContentList.add(i);
		int num = inputContentList.size();

		// Entered keys sit in a row 25 px apart, starting past the prompt text. The third key, for
		// example, gets x = 25 * 3 + 201 = 276. Keys 9 and 0 get small offsets to line up their
		// images.
		float x = inputInterval * num + 201;
		float y = 257;

		// 1.特殊处理-偏移
		if (i == 9) {
			x = x + 10;
			y = y + 10;
		}
		if (i == 0) {
			x = x + 6;
		}

		DrawableBean drawableBean = new DrawableBean(context, x, y,
				buttonDrawableId, 5);

		// Images are stored as contentItem0 to contentItem7, matching list positions. checkVictory
		// relies on this to find and remove them.
		items.put(contentItem + (num - 1), drawableBean);

		// The prompt text is dropped on the first key and its bitmap recycled. Only ErrorRunnable
		// adds it back.
		DrawableBean pleaseInputDrawableBean = items.get(pleaseInput);
		if (pleaseInputDrawableBean != null) {
			pleaseInputDrawableBean.getImage().recycle();
			items.remove(pleaseInput);
		}

		invalidate();

	}

	private void checkVictory() {

		// Set before checking, so no touch is handled while either outcome plays out.
		isForbiddenInput = true;

		boolean isSuccess = true;
		for (int i = 0; i < inputContentList.size(); i++) {
			int num = inputContentList.get(i);
			if (victory[i] != num) {// 失败则退出
				isSuccess = false;
				break;
			}
		}

		if (isSuccess) {

			// 1.构造门开动画
			Bitmap door = Bitmap.createBitmap(doorRect_left.width(),
					doorRect_left.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(door);
			// 图片张贴
			DrawableBean door_leftDrawableBean = items.get("door_left");
			canvas.drawBitmap(door_leftDrawableBean.getImage(), 0, 0, null);
			for (int i = 0; i < inputContentList.size(); i++) {
				String str = contentItem + i;
				DrawableBean drawableBean = items.get(str);
				canvas.drawBitmap(drawableBean.getImage(), drawableBean.getX()
						- door_leftDrawableBean.getX(), drawableBean.getY()
						- door_leftDrawableBean.getY(), null);
				// Each image is removed and its bitmap recycled after being painted, since the
				// combined door bitmap now shows it.
				items.remove(str);
				drawableBean.getImage().recycle();
			}
			door_leftDrawableBean.setImage(door);

			items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
			items = Utils.mapSort(items);
			handler.postDelayed(runnable, Global.THREADSLEEPTIME);

			return;
		}

		isForbiddenInput = true;

		// 清除已输入的数字
		for (int i = 0; i < inputContentList.size(); i++) {
			String key = contentItem + i;
			DrawableBean drawableBean = items.get(key);
			drawableBean.getImage().recycle();
			items.remove(contentItem + i);
		}
		inputContentList.clear();

		// 错误提示
		DrawableBean drawableBean = new DrawableBean(context, 246, 257,
				R.drawable.level054_error, 5);
		// ErrorRunnable reuses this one error image for every flash.
		handler.postDelayed(new ErrorRunnable(drawableBean), 100);

	}

	// 构造门开动画
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {

		@Override
		public void run() {

			if (items != null) {
				// Moves the door left one DOORMOVESTEP per tick while moveWidth is at most the
				// width, so it travels one step further than the width. For example, a width of
				// 200 with a step of 10 gives 21 moves, or 210 px.
				if (moveWidth <= doorRect_left.width()) {
					items.get("door_left").setX(
							items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
				// Touches are allowed again from the first step onward. Key taps still do nothing
				// because the list stays full, and the next arrow responds only once isVictory is
				// set.
				isForbiddenInput = false;
			}

		}
	};

	class ErrorRunnable implements Runnable {

		private DrawableBean drawableBean = null;

		public ErrorRunnable(DrawableBean drawableBean) {
			this.drawableBean = drawableBean;
		}

		@Override
		public void run() {

			// Steps with counts 0 to 4 toggle the error image: hidden on even counts, shown on odd
			// ones, so it appears twice for about 100 ms each. On count 5 the count is reset,
			// touches reopen, and the prompt text is put back and the map sorted again.
			if (currentFlickerTimes >= errorFlickerTimes) {
				currentFlickerTimes = 0;
				isForbiddenInput = false;
				addInputPrompt();
				items = Utils.mapSort(items);
				postInvalidate();
			} else {
				if (currentFlickerTimes % 2 == 1) {
					items.put(inputError, drawableBean);
				} else {
					items.remove(inputError);
				}
				currentFlickerTimes++;
				postInvalidate();
				handler.postDelayed(this, timeLast);
			}
		}

	}

}
