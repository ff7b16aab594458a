/*
 * Level where a baby, cycled by a Handler between awake (5 s) and asleep (1 s), guards a bag of
 * five candies. Taking a candy while the baby sleeps removes one and wakes it. Taking one while it
 * is awake makes it cry, refills all five and plays a sound. When the last candy is gone the key
 * appears; picking it adds it to the toolbar, and tapping the keyhole with it selected posts
 * opendoor. opendoor slides the halves apart step by step under context.isLock. onDraw clips the
 * halves to the frame until victory and then leaves them out, and destroy cancels every runnable
 * the handler may hold.
 */
package com.galvavex.android_100fl.levels;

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

import java.util.Iterator;
import java.util.Map;

public class Level130 extends LevelView {
	// 背景
	private static final String screenBackground = "screenBackground";
	// 下一关
	private static final String next = "next";
	// 门
	private static final String str_door_front = "door_front";
	// 左边门
	private static final String str_door_left = "door_left";
	// 右边门
	private static final String str_door_right = "door_right";
	// 钥匙
	private static final String str_key = "key";
	private String toolKey = "level130_toolbar_key";
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "annex/level30/level130_";
	private static final String soundName = "babycry";
	/**
	 * Id returned by the cry's playSound; while it is still 0, changeToNormal skips stopping the
	 * sound.
	 */
	private int soundId = 0;

	/**
	 * Set by opendoor once both halves clear the frame; it enables the next button, stops drawing
	 * the doors and blocks the keyhole.
	 */
	private boolean isVictory = false;
	boolean bPickKey = false;

	// 糖果
	private DrawableBean[] candys = new DrawableBean[5];
	private int[] rotate = { 0, 10, -10, -90, -40 };
	/**
	 * Number of candies still showing; the top one is candys[mCandyCount - 1].
	 */
	private int mCandyCount = 5;
	DrawableBean key;

	private DrawableBean babyNormal;
	private DrawableBean babySleep;
	private DrawableBean babyCry;
	// 门移动的handler
	private Handler handler = new Handler();
	// 门移动的线程
	Runnable opendoor = new Runnable() {
		public void run() {
			// Touch input stays locked for the whole slide and is released only in the else
			// branch.
			context.isLock = true;
			if (items != null) {
				float left = items.get(str_door_left).getX();
				// Keeps stepping while either half still overlaps the frame: the left half's right
				// edge is at or past the frame's left, or the right half's x is at or before the
				// frame's right.
				if ((left + items.get(str_door_left).getImage().getWidth() >= doorRect.left)
						|| (items.get(str_door_right).getX() <= doorRect.right)) {
					// 门当前门移动--

					items.get(str_door_left).setMoveDistance(
							-Global.DOORMOVESTEP, 0);
					items.get(str_door_right).setMoveDistance(
							Global.DOORMOVESTEP, 0);

					// Reposts itself every THREADSLEEPTIME until both halves are clear.
					handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
				} else {

					isVictory = true;
					context.isLock = false;
				}
				postInvalidate();
			}
		}
	};
	// 改成睡觉
	Runnable changeToSleep = new Runnable() {
		// Shows the sleeping baby and queues the return to awake; with changeToNormal's 5 s repost
		// this forms the 5 s awake, 1 s asleep cycle.
		public void run() {
			babyNormal.setVisiable(false);
			babySleep.setVisiable(true);
			babyCry.setVisiable(false);
			postInvalidate();
			// 1秒后改成正常
			handler.postDelayed(changeToNormal, 1000);

		}
	};
	// 改成哭
	Runnable changeToCry = new Runnable() {
		public void run() {
			babyNormal.setVisiable(false);
			babySleep.setVisiable(false);
			babyCry.setVisiable(true);
			postInvalidate();
		}
	};
	// 改成正常
	Runnable changeToNormal = new Runnable() {
		public void run() {
			if (soundId != 0) {
				// 停止之前的音乐
				context.stopSound(soundId);
				// 加载音乐
				context.loadSound(soundName);
			}
			// Runs both after a nap and 2 s after a cry.
			babyNormal.setVisiable(true);
			babySleep.setVisiable(false);
			babyCry.setVisiable(false);
			postInvalidate();
			// 5秒后改成睡觉
			handler.postDelayed(changeToSleep, 5000);
		}
	};

	public Level130(Main context) {
		super(context);
		// 背景
		items.put(screenBackground, new DrawableBean(context, 0, 0,
				(assertDec + "bg" + JPG_SUFFIX), 1));
		// 下一关
		items.put(next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 10));

		// 左边门
		items.put(str_door_left, new DrawableBean(context, 123, 217,
				assertDec + "door_left" + PNG_SUFFIX, 20));
		// 右边门
		items.put(str_door_right, new DrawableBean(context, 315, 217,
				assertDec + "door_right" + PNG_SUFFIX, 20));
		// 门框
		items.put(str_door_front, new DrawableBean(context, 105, 191,
				assertDec + "door_frame" + PNG_SUFFIX, 40));
		// 钥匙
		key = new DrawableBean(context, 340, 611, assertDec + "key"
				+ PNG_SUFFIX, 49);
		items.put(str_key, key);
		// Hidden until the last candy is taken.
		key.setVisiable(false);
		// 糖果
		for (int i = 0; i < 5; i++) {
			// All five candies share one position and are layered 50 to 54, each with its own
			// rotate value.
			DrawableBean candy = new DrawableBean(context, 333, 601,
					(assertDec + "candy" + PNG_SUFFIX), rotate[i], i + 50);
			items.put(("candy" + i), candy);
			candys[i] = candy;
		}

		// 宝贝微笑
		babyNormal = new DrawableBean(context, 520, 376, assertDec + "smile"
				+ PNG_SUFFIX, 50);
		items.put("babyNormal", babyNormal);
		// 宝贝睡觉
		babySleep = new DrawableBean(context, 520, 376, assertDec + "sleep"
				+ PNG_SUFFIX, 50);
		items.put("babySleep", babySleep);
		babySleep.setVisiable(false);
		// 宝贝哭
		babyCry = new DrawableBean(context, 520, 376, assertDec + "cry"
				+ PNG_SUFFIX, 50);
		items.put("babyCry", babyCry);
		babyCry.setVisiable(false);
		// 意思是门框的区域
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door_front).getX();
		doorRect.top = (int) items.get(str_door_front).getY();
		doorRect.right = doorRect.left + items
				.get(str_door_front).getImage().getWidth();
		doorRect.bottom = (int) (items.get(str_door_front).getY() + items
				.get(str_door_front).getImage().getHeight());
		// 糖包区域
		candyRect = new Rect((int) (249.75f * Global.zoomRate),
				(int) (450.75f * Global.zoomRate), (int) (335.25f * Global.zoomRate),
				(int) (508.5f * Global.zoomRate));

		keyRect = new Rect((int) (195 * Global.zoomRate), (int) (281.25f * Global.zoomRate),
				(int) (268.5f * Global.zoomRate), (int) (477.75f * Global.zoomRate));

		// onDraw draws in this map's iteration order.
		items = Utils.mapSort(items);

		// 延迟5秒变成睡眠
		handler.postDelayed(changeToSleep, 5000);
	}

	@Override
	public void start() {
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
		// Cancels every runnable posted to this handler so none touches the view after destroy.
		handler.removeCallbacks(changeToSleep);
		handler.removeCallbacks(changeToNormal);
		handler.removeCallbacks(changeToCry);
		handler.removeCallbacks(opendoor);
		context.removeSound(soundName);
	}

	/**
	 * 设置糖果展示出来
	 */
	public void setCandyShow() {
		for (int i = 0; i < candys.length; i++) {
			candys[i].setVisiable(true);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (context.isLock) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 糖果区域
			if (Utils.isInRect(candyRect, event.getX(), event.getY())
					&& mCandyCount != 0) {
				// 如果处于睡眠状态
				if (babySleep.isVisiable()) {
					// 灭掉前一颗糖
					candys[mCandyCount - 1].setVisiable(false);
					mCandyCount--;
					if (mCandyCount == 0) {
						key.setVisiable(true);
					}
					babySleep.setVisiable(false);
					babyNormal.setVisiable(true);
					// 停止变成正常态
					handler.removeCallbacks(changeToNormal);
					// 重新延迟5秒变成睡眠态
					handler.postDelayed(changeToSleep, 5000);
				}
				// 如果处于正常态
				else if (babyNormal.isVisiable()) {
					mCandyCount = 5;
					// 把糖全部展示出来
					setCandyShow();
					babyNormal.setVisiable(false);
					babyCry.setVisiable(true);
					soundId = context.playSound(soundName);
					//停止变成睡眠
					handler.removeCallbacks(changeToSleep);
					// 延迟两秒变成正常
					handler.postDelayed(changeToNormal, 2000);
				}
				invalidate();
			}
			// 门的钥匙孔
			else if (Utils.isInRect(keyRect, event.getX(), event.getY())
					&& !isVictory) {
				// 取得道具栏的当前的物品
				String pro = super.getProperty();
				// The door opens only when the key is the current toolbar property.
				if (pro != null && pro.equalsIgnoreCase(toolKey)) {
					openTheDoor();
				}
				invalidate();
			}
			// 钥匙
			else if (Utils.isContainPoint(key, event.getX(), event.getY())
					&& mCandyCount == 0 && !bPickKey) {
				bPickKey = true;
				// 移除钥匙
				items.remove(str_key);
				// 把钥匙存到道具栏
				super.addProperty(toolKey);
				// 刷新屏幕
				invalidate();
			}
			// The next button responds only after opendoor has finished.
			if (isVictory) {
				if (Utils.isContainPoint(items.get(next), event.getX(), event
						.getY())) {
					victory();
					context.playSound("victory");
				}
			}
			break;
		}
		return true;
	}

	private Rect doorRect;

	private Rect candyRect;

	private Rect keyRect;

	// 重写绘制方法
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				// 逐个绘制
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val == null || val.getImage() == null) {
					continue;
				}
				String key = (String) entry.getKey();
				if (val.visiable) {
					if (key.equalsIgnoreCase(str_door_left)
							|| key.equalsIgnoreCase(str_door_right)) {
						// Halves are drawn clipped to the frame, so they disappear as they slide
						// out; after victory they are not drawn at all.
						if (!isVictory) {
							canvas.save();
							canvas.clipRect(doorRect);
							canvas.drawBitmap(val.getImage(), val.getX(), val
									.getY(), null);
							canvas.restore();
						}
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(), val
								.getY(), null);
					}
				}
			}

		}
	}

	// 开门
	public void openTheDoor() {
		setOpen(true);
		// 开始播放--移动
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	}
}
