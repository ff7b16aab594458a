/*
 * Runs a Christmas door puzzle level. Tapping the switch starts a background thread that flies
 * four door pieces in from the corners, and a second thread then fades in a centre piece. The
 * player must then tap five click targets in tag order 0 to 4, and most wrong taps hide them all
 * and restart the count. Finishing the order removes the pieces and slides the door left through
 * the Handler, after which tapping the next arrow reports victory. The items map, the mask paint
 * and context.isLock are shared between the touch handler and the animations, and isLock blocks
 * touches while either animation runs.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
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

public class LevelChristmas9 extends LevelView {
	// 在构造器确定的地方
	// -------------------------------------------------
	// 在Map中做相关标记记号
	public final String str_arrow_next = "arrow_next";
	private final String screenBackground = "screenBackground";
	private final String switchPath = "switchPath";
	private final String door = "door";
	// 得分标记
	private boolean isSuccessFlag = false;
	// ----------------------------------------------------
	DrawableBean dbFocus;
	private String toolbarName2 = "level013_toolbar_hammer_hd";
	private String toolbarName1 = "level_s003_chess";
	private String soundLight = "level_42_light";
	Matrix matrix;
	private String pathSuf = "xmas/level_s009/";
	/**
	 * Target positions of block0 to block3 and of the centre piece at index 4. The click targets
	 * sit on these same points.
	 */
	private int[] spriteX = { 2, 348, 279, 71, 218 };
	private int[] spriteY = { 432, 70, 347, 155, 294 };
	float limitBottom = Utils.convertiOSUnit2CurrentDeviceUnit(650, Global.zoomRate);
	// 门的横向宽度
	private int doorWidth;
	public boolean isOpenDoor = false;
	Handler handler;
	// 一个用户选择的计数器
	int userSelect = 0;
	float lastX = 0;
	int moveWidth = 0;
	float moveStep = 6 * Global.zoomRate;
	// 蒙板的画笔
	Paint paint = new Paint();
	DrawableBean dbDoor;
	private Rect doorRect;

	public LevelChristmas9(Main context) {
		super(context);
		handler = new Handler();
		paint.setAlpha(50);
		// -----------------------------------
		// 底色
		items.put(screenBackground, new DrawableBean(context, 0.0f, 0.0f,
				pathSuf + "level_s009_bg.jpg", 0));
		// ----------------------------------------
		// 下一步的按钮
		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));
		// 门
		dbDoor = new DrawableBean(context, 125, 218f, pathSuf
				+ "level_s009_door.png", 10);
		// The slide distance is 1.2 times the image width, so the door travels past its own width
		// and fully leaves the clip rectangle.
		doorWidth = (int) (dbDoor.getImage().getWidth() * 1.2);
		items.put(door, dbDoor);
		// The clip bounds are fixed at the door's starting rectangle, so as runnableColse slides
		// the door left, the part outside these bounds is not drawn.
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();
		// 门的前面
		items.put("front", new DrawableBean(getContext(), 0f, 0f, pathSuf
				+ "level_s009_door_front.png", 30));
		// -------------------------
		// 开关的切换
		items.put(switchPath, new DrawableBean(context, 580, 370,
				"level_s018/level_s003_switch.png", 20));
		// 圣诞树
		items.put("shengdanshu", new DrawableBean(context, -220, 200,
				pathSuf + "level_s009_tree.png", 50));

		// -------------------------------------------
		// 生成
		initView();
		// 根据层级排序
		items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		// 加载音频
		context.loadSound(soundLight);
		// 加载道具
		super.addProperty(toolbarName1);
		super.addProperty(toolbarName2);
		invalidate();
	}

	/**
	 * Nulling paint here makes CenterAppearThread stop at once if it has not yet begun fading.
	 */
	@Override
	public void destroy() {
		// 释放资源
		// 释放蒙板
		this.paint = null;
		// 删除相应的音频

		context.removeSound(soundLight);
		// 删除相应的道具
		super.removeProperty(toolbarName1);
		super.removeProperty(toolbarName2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Entries with a null image or that are not visible are skipped.
		if (items != null) {
			// 开始循环取值
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				// 取出单个值
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val == null || val.getImage() == null) {
					continue;
				}
				String key = entry.getKey();
				// 是否可见[如果不可见抛弃]
				if (val.visiable) {
					// Keys containing block also match the clickblock targets, so pieces and
					// targets are both clipped to the door; center4 does not match and is drawn
					// with the mask paint instead.
					if (key.equalsIgnoreCase("door")
							|| key.contains("block")) {
						// 对于门的裁切绘制
						canvas.save();
						canvas.clipRect(doorRect.left, doorRect.top,
								doorRect.right, doorRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), null);
						canvas.restore();
					} else {
						// 判断是否属于特殊
						if (key.equalsIgnoreCase("center4")) {
							// 针对蒙板的设置
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
						} else {
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), null);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While locked, every touch is consumed and ignored.
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// After success only the next arrow responds; every other tap is swallowed.
				if (isSuccessFlag) {
					// 得分后响应
					// ------------------
					if (Utils.isContainPoint(items.get(str_arrow_next),
							event.getX(), event.getY())) {
						// 播放音频
						context.playSound("victory");
						// 自动发送胜利
						super.victory();
					}
					return true;
				}
				// ----------------------
				// 找到开关
				if (Utils.isContainPoint(items.get(switchPath),
						event.getX(), event.getY())) {
					// 标记为开
					items.get(switchPath).setTag(1);
					// 播放音频
					context.playSound(soundLight);
					// 锁定其他的操作
					context.isLock = true;
					// 重置
					reset();
					// 开始碎片移动的动画
					new MyThread().start();
					return true;
				}
				// -------------------------
				// 选择准备合成的图片
				dbFocus = this.isClickDb(event);				
				// Targets count only once the switch's tag is 1, which only the switch tap sets;
				// earlier taps find a target but change nothing.
				if (dbFocus != null
						&& items.get(switchPath).getTag() == 1) {
					int tag = dbFocus.getTag();					
					// A tap counts only if its tag equals the running count, so targets must be
					// hit from clickblock0 through clickblock4.
					if (userSelect == tag) {
						dbFocus.setVisiable(true);
						userSelect++;
						// 等于5的时候意味着可以打开门了
						if (userSelect == 5) {
							// Touches stay locked until runnableColse finishes the slide and
							// unlocks.
							context.isLock = true;
							// 得分
							this.isSuccessFlag = true;
							// 移除蒙版
							// 移除4个
							for (int i = 0; i < 4; i++) {
								items.remove("block" + i);
							}
							items.remove("center4");
							// 打开门
							openTheDoor();
						}
					} else {
						// 已选中第一个时再次点击第一个则保持不变
						if (userSelect == 1 && tag == 0) {
							// 这个时候什么都不做
							break;
						} else {
							// Any other wrong tap hides every target and restarts at tag 0.
							userSelect = 0;
							for (DrawableBean db : this.dbSprite) {
								db.setVisiable(false);
							}
						}

					}
					// Reached only when a target was hit; the kept-progress case breaks out before
					// this line.
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				dbFocus = null;
				break;
			}
		}
		return true;
	}

	// ---------------------------------------------------
	// 初始化
	public void initView() {
		// 位置
		Bitmap bmp0 = new DrawableBean(getContext(), 0f, 0f, pathSuf
				+ "level_s009_block_0.png", 0).getImage();
		// The four blocks use block_0 and the targets use block_1; each image's 0.7-scaled copy is
		// used for the centre piece.
		Bitmap clickbmp0 = new DrawableBean(getContext(), 0f, 0f, pathSuf
				+ "level_s009_block_1.png", 0).getImage();
		Bitmap bmp1 = initImage(bmp0);
		Bitmap clickbmp1 = initImage(clickbmp0);
		// 分解图片的移动距离
		int chaju = 220;
		// The four blocks start 220 units out from their targets, each along its own diagonal, and
		// are visible; MyThread moves them inward.
		this.generateSprite(spriteX[0] - chaju,
				spriteY[0] + chaju, "block0", bmp0, 20, 0, true);
		this.generateSprite(spriteX[1] + chaju, spriteY[1] - chaju,
				"block1", bmp0, 22, 0, true);
		this.generateSprite(spriteX[2] + chaju, spriteY[2] + chaju,
				"block2", bmp0, 24, 0, true);
		this.generateSprite(spriteX[3] - chaju, spriteY[3] - chaju,
				"block3", bmp0, 26, 0, true);
		this.generateSprite(spriteX[4], spriteY[4], "center4", bmp1,
				28, 4, false);
		// 可点击的图片
		dbSprite[4] = this.generateSprite(spriteX[0], spriteY[0],
				"clickblock0", clickbmp0, 21, 0, false);
		// dbSprite holds the targets in reverse (index 0 is clickblock4 with tag 4), so isClickDb
		// tests the centre target first where targets overlap.
		dbSprite[3] = this.generateSprite(spriteX[1], spriteY[1],
				"clickblock1", clickbmp0, 23, 1, false);
		dbSprite[2] = this.generateSprite(spriteX[2], spriteY[2],
				"clickblock2", clickbmp0, 25, 2, false);
		dbSprite[1] = this.generateSprite(spriteX[3], spriteY[3],
				"clickblock3", clickbmp0, 27, 3, false);
		dbSprite[0] = this.generateSprite(spriteX[4], spriteY[4],
				"clickblock4", clickbmp1, 29, 4, false);

	}

	// 重置
	public void reset() {
		// 隐藏所有的图片
		for (DrawableBean db : dbSprite) {
			db.setVisiable(false);
		}
		userSelect = 0;
		// 还原基本的数据
		try {
			// When reset runs from openTheDoor the blocks are already removed, so this lookup
			// returns null and the catch ends the block; only hiding the targets and resetting the
			// alpha take effect.
			items.get("block0").setX(items.get("block0").getOriginalX());
			items.get("block0").setY(items.get("block0").getOriginalY());
			items.get("block1").setX(items.get("block1").getOriginalX());
			items.get("block1").setY(items.get("block1").getOriginalY());

			items.get("block2").setX(items.get("block2").getOriginalX());
			items.get("block2").setY(items.get("block2").getOriginalY());
			items.get("block3").setX(items.get("block3").getOriginalX());
			items.get("block3").setY(items.get("block3").getOriginalY());
			// 取消主显示
			items.get("center4").setVisiable(false);

		} catch (Exception e) {
			// 可能会进行空指针交叉执行
		}
		// This restores the faint starting alpha that CenterAppearThread fades up from.
		this.paint.setAlpha(50);
	}

	// ------------------------------------------------

	/**
	 * 生成图片并注册到Map中
	 * 
	 * @param x 横坐标
	 * @param y 纵坐标
	 * @param mapKey Map中的键
	 * @param bmp 图片
	 * @param order 层级
	 * @param tag 标记
	 * @param visable 是否可见
	 * @return 生成的图片
	 */
	public DrawableBean generateSprite(float x, float y, String mapKey,
			Bitmap bmp, int order, int tag, boolean visable) {
		// The order value is the layer used when the constructor sorts items after initView; an
		// existing entry under mapKey is replaced.
		DrawableBean dbThree = new DrawableBean(context, x, y, order);
		dbThree.setVisiable(visable);
		dbThree.setTag(tag);
		dbThree.setImage(bmp);
		// 注册
		items.put(mapKey, dbThree);
		return dbThree;
	}

	// 初始化
	public Bitmap initImage(Bitmap bmp) {
		// 按固定倍数缩放
		matrix = new Matrix();
		// Example: a 200×140 bitmap becomes 140×98; the true flag turns on filtering while
		// scaling.
		matrix.setScale(0.7f, 0.7f);
		Bitmap myBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp
				.getHeight(), matrix, true);
		return myBmp;
	}

	DrawableBean[] dbSprite = new DrawableBean[5];

	/*
	 * 判断点击的位置
	 */
	public DrawableBean isClickDb(MotionEvent event) {
		// 循环判断选中的为哪一个
		DrawableBean bean = null;
		DrawableBean[] dbSprite2 = this.dbSprite;
		for (DrawableBean db : dbSprite2) {
			// The first target in array order whose bounds contain the touch wins; null means none
			// was hit.
			if (Utils.isContainPoint(db, event.getX(), event.getY())) {
				bean = db;
				break;
			}

		}
		return bean;
	}

	// ----------------------------------------------

	@Override
	public void openTheDoor() {
		// The reset hides the five targets before the slide begins, and the slide is then queued
		// on handler.
		this.setOpen(true);
		reset();
		handler.post(runnableColse);
	}

	Runnable runnableColse = new Runnable() {
		@Override
		public void run() {
			// The slide stops silently if the map is gone.
			if (items == null) {
			} else {
				// moveWidth is an int, so the compound add truncates. With zoomRate 1.25 the step
				// is 7.5, but moveWidth grows 7, 14, 21 while the door moves 7.5 each tick, so the
				// door travels slightly farther than doorWidth.
				moveWidth += moveStep;
				if (moveWidth <= doorWidth) {
					items.get(door).setX(items.get(door).getX() - moveStep);
					// The hidden targets move with the door so their positions stay in step.
					for (DrawableBean db : dbSprite) {
						db.setX(db.getX() - moveStep);
					}
					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					// The touch handler has already set the flag, so unlocking here is what lets
					// the arrow tap through.
					isSuccessFlag = true;
					context.isLock = false;
				}
			}
		}
	};
	// ======================================================
	// 移动的距离
	int distance = Utils.convertiOSUnit2CurrentDeviceUnit(225, Global.zoomRate);

	/**
	 * Runs off the UI thread, so it redraws with postInvalidate and paces itself with a 35 ms
	 * sleep per pass.
	 */
	class MyThread extends Thread {
		// 记录动画效果
		int moveDistance = 0;
		boolean isStop = false;
		float mymoveStep = 4 * Global.zoomRate;
		int number = 0;

		// --------
		@Override
		public void run() {
			// destroy() clears items when the level is left during the fly-in.
			while (!isStop && items != null) {
				moveDistance += mymoveStep;
				
				// Passes 1 to 24 move only block0 and block1. Passes 25 to 59 move all four
				// blocks, and passes 60 to 67 move only block2 and block3. block0 and block1
				// therefore take 59 steps and the others take 43.
				if (number<67) {
					number++;
					if (number < 25) {
						items.get("block0").setX(
								items.get("block0").getX() + mymoveStep);
						items.get("block0").setY(
								items.get("block0").getY() - mymoveStep);
						items.get("block1").setX(
								items.get("block1").getX() - mymoveStep);
						items.get("block1").setY(
								items.get("block1").getY() + mymoveStep);
					} else {
						if (number<60) {
							items.get("block0").setX(
									items.get("block0").getX() + mymoveStep);
							items.get("block0").setY(
									items.get("block0").getY() - mymoveStep);
							items.get("block1").setX(
									items.get("block1").getX() - mymoveStep);
							items.get("block1").setY(
									items.get("block1").getY() + mymoveStep);
						}
						
						items.get("block2").setX(
								items.get("block2").getX() - mymoveStep);
						items.get("block2").setY(
								items.get("block2").getY() - mymoveStep);
						items.get("block3").setX(
								items.get("block3").getX() + mymoveStep);
						items.get("block3").setY(
								items.get("block3").getY() + mymoveStep);
						
					}
					// 刷新
					postInvalidate();

				} else {
					// 处理最后的恢复
					for (int i = 0; i < 4; i++) {
						// Each block is snapped to its converted target so the step drift is
						// discarded.
						items.get("block" + i).setX(
								Utils.convertiOSUnit2CurrentDeviceUnit(
										spriteX[i], Global.zoomRate));
						items.get("block" + i).setY(
								Utils.convertiOSUnit2CurrentDeviceUnit(
										spriteY[i], Global.zoomRate));
					}
					items.get("clickblock1").setX(items.get("clickblock2").getX());
					// Ends the loop after this pass; the fade thread takes over and does the final
					// unlock.
					isStop = true;
					// 开启一个线程来控制高影图片的浮现
					new CenterAppearThread().start();
				}
				// The sleep also runs on the final snapping pass.
				try {
					Thread.sleep(35);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 中央图标渐现的类
	 */
	class CenterAppearThread extends Thread {		
		@Override
		public void run() {
			if (items == null)
				return;
			//设置可见
			items.get("center4").setVisiable(true);
			// The paint is read once into a local, so destroy nulling the field later does not
			// break this loop.
			final Paint paint = LevelChristmas9.this.paint;
			boolean isStop = paint == null;
			while (!isStop) {
			// From 50 the alpha rises by 15 per frame: after 12 steps it is 230, which is still
			// below 239, so one more step gives 245. At that point it is set to 255, and the mask
			// is fully opaque.
			if (paint.getAlpha() < 239) {
				paint.setAlpha(paint.getAlpha() + 15);
				// 立即出发绘制线程
				postInvalidate();
				try {
					sleep(Global.THREADSLEEPTIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				// Reaching full alpha unlocks the touches that the switch tap locked.
				paint.setAlpha(255);
				// 立即出发绘制线程
				postInvalidate();
				isStop=true;
				//解锁
				context.isLock = false;
			}
			}
		}
	}
}
