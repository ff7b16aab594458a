/*
 * Runs a keypad puzzle: twelve buttons fill an eight-entry code shown on the door, and the right
 * code opens it. Each button tap stores the button's index in inputContentList and shows its image
 * through addInput; the eighth entry calls checkVictory. A match bakes the entered images into the
 * door bitmap and slides the door away with a Handler runnable; a mismatch clears the entry and
 * flashes an error through ErrorRunnable. isForbiddenInput blocks touches during those timed
 * phases, and isVictory finally turns taps toward the next arrow.
 */
package com.galvavex.android_100fl.levels;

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

import java.util.ArrayList;

/**
 * 第54关
 * 
 */
public class Level54 extends LevelView {

	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	/**
	 * 数字的声音
	 */
	private final String buttonSound = "num";
	/**
	 * 按钮
	 */
	private final String gridItem = "gridItem";
	/**
	 * 提示
	 */
	private final String prompt = "prompt";
	/**
	 * 请输入
	 */
	private final String pleaseInput = "pleaseInput";
	/**
	 * 输入的内容
	 */
	private final String contentItem = "contentItem";
	/**
	 * 错误的图片
	 */
	private final String inputError = "inputError";
	/**
	 * 错误后的闪烁次数
	 */
	private final int errorFlickerTimes = 5;
	/**
	 * 时间间隔
	 */
	private final int timeLast = 100;
	/**
	 * 输入框之间的间隔
	 */
	private final int inputInterval = 25;
	/**
	 * 存储需要显示的图片(0  -  11)
	 */
	private final int[] buttonDrawableIdList = { 
												R.drawable.level054_1,
												R.drawable.level054_2,
												R.drawable.level054_3,
												R.drawable.level054_4,
												R.drawable.level054_5,
												R.drawable.level054_6,
												R.drawable.level054_7,
												R.drawable.level054_8,
												R.drawable.level054_9,
												R.drawable.level054_dot,
												R.drawable.level054_0,
												R.drawable.level054_sharp
										};
	/**
	 * 正确的输入内容，存储的是按键在 buttonDrawableIdList 中的下标
	 */
	private final int[] victory = { 10, 2, 0, 4, 10, 3, 10, 4 };
	/**
	 * 每行的按钮数
	 */
	private final int row = 3;
	/**
	 * 按钮的行数
	 */
	private final int column = 4;
	/**
	 * 禁止输入
	 */
	private boolean isForbiddenInput = false;
	/**
	 * 提示标志
	 */
	private boolean isPromptFlag = false;
	/**
	 * 存储用户输入的内容
	 */
	private ArrayList<Integer> inputContentList = new ArrayList<Integer>();

	/**
	 * 标志是否胜利
	 */
	private boolean isVictory = false;
	/**
	 * 当前闪烁的次数
	 */
	private int currentFlickerTimes = 0;

	public Level54(Main context) {
		super(context);
		//加入背景
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level054_bg, 0));
		//加入门
		DrawableBean doorLeft = new DrawableBean(context, 127, 218, R.drawable.level054_door, 2);
		items.put("door_left", doorLeft);
		//初始化碰撞范围
		this.doorRect_left = new Rect();
		// The door's starting bounds size the bitmap built in openTheDoor and set how far the
		// runnable slides the door.
		doorRect_left.left = (int) (doorLeft.getX());
		doorRect_left.top = (int) (doorLeft.getY());
		doorRect_left.right = (int) (doorLeft.getX()) + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) (doorLeft.getY()) + doorLeft.getImage().getHeight();
		//添加按钮
		float start_y = 342;
		float start_x = 174;
		// Lays out 4 rows of 3 buttons; key gridItem(i*3 + j-1) gives row-major indices 0 to 11
		// matching buttonDrawableIdList, so row 1, column 0 is gridItem3 at (174, 399).
		for (int i = 0; i < this.column; i++) {
			start_x = 174; // 依据图片大小初始化
			for (int j = 1; j <= this.row; j++) {
				items.put(this.gridItem + (i * this.row + j - 1),
						new DrawableBean(context, start_x, start_y,
								R.drawable.level054_button, 4));
				start_x += 106;
			}
			start_y += 57;
		}
		//加入提示
		addInputPrompt();
		items.put(prompt, new DrawableBean(context, 475, 597, R.drawable.level054_hint_0, 4));

		//排序input
		items = Utils.mapSort(items);
		// 添加声音
		context.loadSound(buttonSound);
	}

	public void start() {
		// 加入道具
		addProperty("level045_knife_toolbar_hd");
	}

	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		//删除声音
		context.removeSound(buttonSound);
	}

	/**
	 * 打开大门
	 */
	public void openTheDoor() {
		this.setOpen(true);
		// 将过关图片放在左门
		Bitmap door = Bitmap.createBitmap(doorRect_left.width(),
				doorRect_left.height(), Bitmap.Config.ARGB_8888);
		// Flattens the door and the entered images onto one new bitmap so they slide as one; each
		// image is drawn at its offset from the door, so a digit at x 226 on a door at x 127 lands
		// at x 99.
		Canvas canvas = new Canvas(door);
		DrawableBean doorLeftBean = items
				.get("door_left");
		canvas.drawBitmap(doorLeftBean.getImage(), 0, 0, null);
		// 去除请输入和数字
		if (inputContentList.size() == 0) {
			// pleaseInput only still exists when nothing was entered, since addInput removes it
			// with the first digit.
			DrawableBean drawableBean = items.remove(pleaseInput);
			canvas.drawBitmap(drawableBean.getImage(), drawableBean.getX()
					- doorLeftBean.getX(), drawableBean.getY()
					- doorLeftBean.getY(), null);
			drawableBean.getImage().recycle();
		}

		for (int i = 0; i < this.inputContentList.size(); i++) {
			String str = contentItem + i;
			// 将图片绘制到原图上面
			DrawableBean drawableBean = items.get(str);
			canvas.drawBitmap(drawableBean.getImage(), drawableBean.getX()
					- doorLeftBean.getX(), drawableBean.getY()
					- doorLeftBean.getY(), null);
			// 删除原图
			items.remove(str);
			drawableBean.getImage().recycle();
		}
		// 设置图片
		doorLeftBean.setImage(door);
		// Each baked item was removed from the map and its bitmap recycled, so only the combined
		// door image is drawn from here on.
		items.put(arrow_next, new DrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1));

		// 排序input
		items = Utils.mapSort(items);

		// Input stays blocked from checkVictory until the slide's first tick clears
		// isForbiddenInput.
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}

	/**
	 * 当前横向距离的像素
	 */
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * 移动大门的线程
	 */
	Runnable runnable = new Runnable() {
		public void run() {

			if (items != null) {
				// Slides the door left one step per tick, counting after each move, so every
				// moveWidth from 0 through the width moves it; a 300 px door with a step of 10
				// moves 31 times (310 px). Only then is isVictory set and the arrow becomes
				// clickable.
				if (moveWidth <= doorRect_left.width()) {
					items.get("door_left").setX(
							items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}

				// Cleared on every tick, so taps work again during the slide; buttons then do
				// nothing because the entry is already full.
				isForbiddenInput = false;
			}
		}
	};

	/**
	 * 加载输入框中的元素
	 */
	private void addInputPrompt() {
		// Restores the placeholder text; called on construction and after each failed entry.
		items.put(pleaseInput, new DrawableBean(context, 201, 257,
				R.drawable.level054_text, 5));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Swallows all touches while a code is being checked or the error flashes.
		if (isForbiddenInput) {
			return true;
		}
		if (!context.isLock) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: // 监听触摸屏幕时

				// 判断是否触碰到按键
				for (int i = 0; i < this.row * this.column && !isVictory; i++) {
					DrawableBean drawableBean = items.get("gridItem" + i);
					if (Utils.isContainPoint(drawableBean, event.getX(),
							event.getY())) {
						if (inputContentList.size() + 1 > victory.length) {
							return true;
						}
						context.playSound("num");// 添加声音
						addInput(i);// 添加数字
						invalidate();// 重绘
						// The eighth entry is checked at once; victory holds exactly eight
						// indices.
						if (inputContentList.size() == 8) {
							checkVictory();// 判断是否胜利
							break;
						}
						break;
					}
				}

				if (!isVictory) { // 没有成功查看提示
					// Pressing the prompt swaps in the long hint until the finger lifts; returning
					// true from ACTION_DOWN keeps the matching ACTION_UP arriving here.
					if (Utils.isContainPoint(items.get(prompt), event.getX(),
							event.getY())) {
						// 提示的图片变长
						DrawableBean drawableBean = new DrawableBean(context,
								0, 0, R.drawable.level054_hint_1, 0);
						items.get(prompt).setImage(drawableBean.getImage());
						isPromptFlag = true;
						invalidate();
					}
				}

				if (isVictory) {
					// 判断是否点到了下一页
					if (Utils.isContainPoint(items.get(arrow_next),
							event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
				return true;

			case MotionEvent.ACTION_UP: // 监听手指抬起时
				if ((!isVictory) && isPromptFlag) {
					DrawableBean drawableBean = new DrawableBean(context, 0, 0,
							R.drawable.level054_hint_0, 0);
					items.get(prompt).setImage(drawableBean.getImage());
					isPromptFlag = false;
					invalidate();
				}
				break;
			}
		}
		// Locked touches and other actions fall through to the default View handling.
		return super.onTouchEvent(event);
	}

	/**
	 * 添加数字到请输入后
	 * 
	 * @param arrayIndex
	 *            就算需要的图片id在 buttonDrawableIdList 这个int数组汇总的位置
	 */
	private void addInput(int arrayIndex) {

		// arrayIndex is the row-major button index 0 to 11, which also picks the image from the
		// table.
		int buttonDrawableId = buttonDrawableIdList[arrayIndex];

		inputContentList.add(arrayIndex);
		int size = inputContentList.size();
		// Each entry sits 25 px right of the one before, so the first lands at x 226 and the
		// eighth at x 401.
		float start_x = 201 + inputInterval * size;
		float start_y = 257;

		// 对于第10个按键，需要修正位置
		if (arrayIndex == 9) {
			start_x += 10;
			start_y += 10;
		}
		if (arrayIndex == 0) {
			start_x += 6;
		}

		DrawableBean drawableBean = new DrawableBean(context, start_x, start_y,
				buttonDrawableId, 5);
		items.put(contentItem + (size - 1), drawableBean);
		// 删除初始状态下的请输入文字
		DrawableBean pleaseInputDrawableBean = items.get(pleaseInput);
		// The placeholder is dropped on the first entry; later calls find it absent.
		if (pleaseInputDrawableBean != null) {
			pleaseInputDrawableBean.getImage().recycle(); // 释放掉
			items.remove(pleaseInput); // 删除
		}
		invalidate();
	}

	/**
	 * 判断是否通过验证
	 */
	private void checkVictory() {
		// 禁止输入
		this.isForbiddenInput = true;
		// Compares the entry with victory index by index, stopping at the first mismatch.
		boolean isSuccess = true;
		for (int i = 0; i < inputContentList.size(); i++) {
			int num = inputContentList.get(i);
			if (this.victory[i] != num) {
				isSuccess = false;
				break;
			}
		}
		if (isSuccess) {
			// 打开门
			this.openTheDoor();
		} else {
			// 禁止输入
			this.isForbiddenInput = true;
			// Wrong code: every shown entry is recycled and removed and the list emptied, so the
			// next entry starts at the first slot.
			for (int i = 0; i < inputContentList.size(); i++) {
				String key = contentItem + i;
				DrawableBean drawableBean = items.get(key);
				// 去掉被点击的图片
				drawableBean.getImage().recycle();
				items.remove(contentItem + i);
			}
			inputContentList.clear();
			// 加入错误图片闪烁
			DrawableBean drawableBean = new DrawableBean(context, 246, 257,
					R.drawable.level054_error, 5);
			// The flash starts after timeLast ms, and input stays blocked until ErrorRunnable
			// finishes.
			handler.postDelayed(new ErrorRunnable(drawableBean), timeLast);
		}
	}

	/**
	 * 使错误图片闪烁
	 */
	class ErrorRunnable implements Runnable {

		private DrawableBean drawableBean = null;

		public ErrorRunnable(DrawableBean drawableBean) {
			this.drawableBean = drawableBean;
		}

		@Override
		public void run() {
			// Steps 0 to 4 alternate removing and showing the error, so it shows at steps 1 and 3
			// and is gone after step 4; the sixth run, about 600 ms after the failed check, resets
			// the counter, re-enables input and restores the placeholder.
			if (currentFlickerTimes < errorFlickerTimes) {
				if (currentFlickerTimes % 2 == 1) {
					items.put(inputError, drawableBean);
				} else {
					items.remove(inputError);
				}
				currentFlickerTimes++;
				postInvalidate();
				handler.postDelayed(this, timeLast);
			} else {
				currentFlickerTimes = 0;
				isForbiddenInput = false;
				addInputPrompt();
				// Re-sorted because the placeholder was put back into the map.
				items = Utils.mapSort(items);
				postInvalidate();
			}
		}
	}
}
