/*
 * Runs a three-step door puzzle: tapping the brush puts it in the toolbar, dragging with it over
 * the dust fades the dust, and tapping the faded dust reveals six number wheels. The flags
 * firstStep, secondStep and thirdStep decide which touch branch is live. onDraw reads alphaDust,
 * isFindBtn and isSuccessFlag to choose how each entry of items is painted. Each wheel tap
 * advances that wheel's digit. When all six match compare, openTheDoor posts runnableOpen on the
 * shared Handler, which slides the wheels left under the door clip and then lets the next arrow
 * win.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/**
 * 第91关：用刷子擦掉尘土后显示密码数字，把六个滚轮转到正确的数字即可开门.
 */
public class Level91 extends LevelView {
	/**
	 * 布轮数组
	 */
	Bitmap[] bmps;
	/**
	 * 默认0
	 */
	Bitmap bmpInit;

	/**
	 * Distance the wheels must travel before the door counts as open: the door image width plus
	 * 10.
	 */
	private int doorWidth;
	/**
	 * 门要绘制的矩形
	 */
	private Rect doorRect;
	/**
	 * paint draws most entries, paintDustAlpha carries alphaDust, and paintDbAlpha carries the
	 * wheel fade-in.
	 */
	private Paint paint, paintDustAlpha, paintDbAlpha;
	private DrawableBean dbBrush;
	private DrawableBean dbDust;
	/**
	 * Keys into items; onDraw and the touch handlers look entries up by these names.
	 */
	private String str_arrow_next = "arrow_next";
	private String screenBackground = "screenBackground";
	private String strDbBrush = "strDbBrush";
	private String strDbDust = "strDbDust";
	private String strDb1 = "strDb1";
	private String strDb2 = "strDb2";
	private String strDb3 = "strDb3";
	private String strDb4 = "strDb4";
	private String strDb5 = "strDb5";
	private String strDb6 = "strDb6";
	private String soundName = "e_button_change";
	/**
	 * 密码是否正确（已开门）
	 */
	private boolean isSuccessFlag = false;
	/**
	 * Set by runnableOpen after the wheels have slid past doorWidth; only then does the next arrow
	 * win.
	 */
	private boolean isCanOpenDoor = false;
	/**
	 * dbX[0..2] and dbY[0..1] place the two-row, three-column wheel grid; dbX[3] with dbY[2]
	 * places the dust, and dbX[4] with dbY[3] the brush.
	 */
	private int[] dbX = new int[] { 123, 253, 382, 540, 592 };
	private int[] dbY = new int[] { 216, 394, 412, 545 };
	/**
	 * 正确的密码
	 */
	private int[] compare = { 5, 4, 3, 0, 1, 2 };
	/**
	 * Brush picked up, dust fully cleared, wheels revealed: each step is set once and never
	 * cleared.
	 */
	private boolean firstStep = false;
	private boolean secondStep = false;
	private boolean thirdStep = false;
	/**
	 * Y at touch down or at the last wiping step; clearDust measures strokes from it.
	 */
	float startY = 0;
	/**
	 * 即使尘土颜色越来越淡
	 */
	private int alphaDust = 255;
	/**
	 * Fade-in alpha ramp for the revealed wheels, one value per 40 ms tick.
	 */
	int[] alpha = { 180, 190, 200, 210, 220, 230, 240, 255 };
	/**
	 * 判断是否找到了密码
	 */
	private boolean isFindBtn = false;
	/**
	 * 每个滚轮的名称和当前数字
	 */
	DbItem[] dbItem;

	class DbItem {
		/**
		 * drawable值
		 */
		String dbName;
		/**
		 * 应该显示的img图片数字
		 */
		int index;

		public DbItem(String dbName, int index) {
			this.dbName = dbName;
			this.index = index;
		}

		public String getDbName() {
			return dbName;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

	}

	/**
	 * Index into alpha; it is never reset, so the fade runs once.
	 */
	int count = 0;
	Runnable runnableDb = new Runnable() {
		@Override
		public void run() {
			// Eight ticks of 40 ms (about 320 ms) step paintDbAlpha from 180 to 255; then
			// isFindBtn is cleared and onDraw goes back to the normal paint.
			if (count <= alpha.length - 1) {
				paintDbAlpha.setAlpha(alpha[count]);
				count++;
				invalidate();
				handler.postDelayed(this, 40L);
			} else {
				isFindBtn = false;
			}
		}
	};

	float moveWidth = 0;
	/**
	 * 开门
	 */
	Runnable runnableOpen = new Runnable() {
		@Override
		public void run() {
			if (null != items) {
				// Each tick shifts all six wheels left by Global.DOORMOVESTEP and repaints only
				// doorRect; once moveWidth exceeds doorWidth it stops re-posting and sets
				// isCanOpenDoor.
				if (moveWidth <= doorWidth) {
					for (int i = 0; i < dbItem.length; i++) {
						DrawableBean db = items.get(dbItem[i].getDbName());
						db.setX(db.getX() - Global.DOORMOVESTEP);
					}
					invalidate(doorRect);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isCanOpenDoor = true;
				}
			}
		}
	};

	/**
	 * new Handler() binds to the looper of the thread that constructs the view, so both runnables
	 * run on that thread.
	 */
	Handler handler = new Handler();

	public Level91(Main context) {
		super(context);
		initPaint();
		// dbItem must exist and bitmaps must be loaded before initDrawable, because
		// getDrawableBean fills dbItem and sets bmpInit.
		dbItem = new DbItem[6];
		initBitmap();
		initDrawable();
		this.items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
		// Removing both callbacks keeps the fade and the door slide from re-posting after the
		// level is torn down.
		handler.removeCallbacks(runnableDb);
		handler.removeCallbacks(runnableOpen);
		paint = null;
		paintDustAlpha = null;
		paintDbAlpha = null;
	}

	public void initDrawable() {
		// 背景
		items.put(screenBackground, new DrawableBean(context, 0.0F, 0.0F,
				R.drawable.level91_bg, 0));
		// 按钮
		items.put(str_arrow_next, new DrawableBean(context, 283.0F, 345.0F,
				R.drawable.level001_button_next_hd, 1));
		// 小圆点（滚轮）
		getDrawableBean(dbX[0], dbY[0], 10, 0, strDb1);
		getDrawableBean(dbX[1], dbY[0], 10, 1, strDb2);
		getDrawableBean(dbX[2], dbY[0], 10, 2, strDb3);
		getDrawableBean(dbX[0], dbY[1], 10, 3, strDb4);
		getDrawableBean(dbX[1], dbY[1], 10, 4, strDb5);
		getDrawableBean(dbX[2], dbY[1], 10, 5, strDb6);
		// 门，只用来计算开门区域
		DrawableBean doorBean = new DrawableBean(context, 127.0F, 218.0F,
				R.drawable.level080_door, 10);
		// The door bean is never put into items; it only supplies doorRect and the slide distance.
		doorWidth = (int) doorBean.getImage().getWidth() + 10;
		doorRect = new Rect();
		doorRect.left = (int) doorBean.getX();
		doorRect.top = (int) doorBean.getY();
		doorRect.right = (int) doorBean.getX() + doorBean.getImage().getWidth();
		doorRect.bottom = (int) doorBean.getY()
				+ doorBean.getImage().getHeight();
		// 一些道具
		dbBrush = new DrawableBean(context, dbX[4], dbY[3],
				R.drawable.level91_brush, 20);
		dbDust = new DrawableBean(context, dbX[3], dbY[2],
				R.drawable.level91_dust, 20);
		// 将道具和尘土放入items中
		items.put(strDbBrush, dbBrush);
		items.put(strDbDust, dbDust);
	}

	/**
	 * 初始化滚轮数字图片
	 */
	public void initBitmap() {
		// bmpInit is the blank wheel shown before the dust is cleared; bmps[0..5] are the six
		// faces indexed by DbItem.index.
		bmpInit = Utils.getBitmapFromResource(context, R.drawable.level91_button_0);
		Bitmap bmp1 = Utils.getBitmapFromResource(context, R.drawable.level91_button_1);
		Bitmap bmp2 = Utils.getBitmapFromResource(context, R.drawable.level91_button_2);
		Bitmap bmp3 = Utils.getBitmapFromResource(context, R.drawable.level91_button_3);
		Bitmap bmp4 = Utils.getBitmapFromResource(context, R.drawable.level91_button_4);
		Bitmap bmp5 = Utils.getBitmapFromResource(context, R.drawable.level91_button_5);
		Bitmap bmp6 = Utils.getBitmapFromResource(context, R.drawable.level91_button_6);
		bmps = new Bitmap[] { bmp1, bmp2, bmp3, bmp4, bmp5, bmp6 };
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		isSuccessFlag = true;
		// The slide starts after 100 ms; isSuccessFlag switches onDraw to clipped wheel drawing
		// and blocks further wheel taps.
		handler.postDelayed(runnableOpen, 100);
	}

	/**
	 * 得到布局数字的点
	 */
	public DrawableBean getDrawableBean(float x, float y, int order,
			int index, String name) {
		// Registers the wheel both in items and at slot index of dbItem, which ties the name to
		// its digit index.
		DrawableBean db = new DrawableBean(context, x, y, order);
		db.setImage(bmpInit);
		dbItem[index] = new DbItem(name, index);
		items.put(name, db);
		return db;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		float currentY = event.getY();
		if (!context.isLock)
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Each touch down restarts the stroke origin for clearDust.
				startY = currentY;
				// 刷刷子
				if (!firstStep
						&& Utils.isContainPoint(dbBrush, currentX, currentY)) {
					super.addProperty("level91_toolbar_brush");
					items.remove(strDbBrush);
					firstStep = true;
					invalidate();
				}
				// 转动滚轮
				else if (thirdStep && !isSuccessFlag) {
					DrawableBean db;
					for (int i = 0; i < dbItem.length; i++) {
						db = items.get(dbItem[i].getDbName());
						if (Utils.isContainPoint(db, currentX, currentY)) {
							context.playSound(soundName);
							dbItem[i].setIndex(dbItem[i].getIndex() + 1);
							if (dbItem[i].getIndex() > 5) {
								dbItem[i].setIndex(0);
							}
							db.setImage(bmps[dbItem[i].getIndex()]);
							invalidate();
							checkIsSuccess();
							break;
						}
					}
				}
				// 完成第二步
				else if (secondStep && !thirdStep
						&& Utils.isContainPoint(items.get(strDbDust),
								currentX, currentY)) {
					afterClearSuc();
					thirdStep = true;
				}
				// 如果已经开口即可通关
				else {
					if (isCanOpenDoor
							&& Utils.isContainPoint(items.get(str_arrow_next),
									event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:// 擦除尘土
				// Wiping needs the dust not yet cleared, the finger over the dust, and the brush
				// as the current property.
				if (!secondStep
						&& Utils.isContainPoint(dbDust, currentX, currentY)) {
					String pro = getProperty();
					if (null != pro) {
						if ("level91_toolbar_brush".equals(pro)) {
							clearDust(currentY);
						}
					}
				}
				break;
			}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (null != items)// 将所有Drawable绘制出来
		{
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (null == val)
					continue;
				if (null != val.getImage()) {
					String key = entry.getKey();
					if (val.visiable) {
						// 说明已经处于开门状态，应剪切门范围矩形绘制滚轮
						if (isSuccessFlag
								&& (key.equalsIgnoreCase(strDb1)
										|| key.equalsIgnoreCase(strDb2)
										|| key.equalsIgnoreCase(strDb3)
										|| key.equalsIgnoreCase(strDb4)
										|| key.equalsIgnoreCase(strDb5) || key
										.equalsIgnoreCase(strDb6))) {
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top,
									doorRect.right,
									doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
							canvas.restore();
						} else if (key.equalsIgnoreCase(strDbDust))// 尘土圖片
						{
							// At alphaDust 0 the dust is still drawn, but fully transparent.
							paintDustAlpha.setAlpha(alphaDust);
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paintDustAlpha);
						} else if (key.equalsIgnoreCase(screenBackground)) {
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), paint);
						} else {
							// While the fade runs, this branch draws only the six wheel entries,
							// using paintDbAlpha; other keys reaching it are not drawn.
							if (isFindBtn) {
								for (int i = 0; i < dbItem.length; i++) {
									if (key.equalsIgnoreCase(dbItem[i].dbName)) {
										canvas.drawBitmap(val.getImage(),
												val.getX(), val.getY(),
												paintDbAlpha);
										break;
									}
								}
							} else {
								canvas.drawBitmap(val.getImage(), val.getX(),
										val.getY(), paint);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 擦除灰尘 效果，，透明度变化
	 */
	private void clearDust(float currentY) {
		// Each vertical stroke of at least 40 px from startY removes 10 alpha, so 255 needs 26
		// strokes: after 25 it is 5, and the 26th gives -5, which is clamped to 0 and completes
		// step two.
		if (Math.abs(currentY - startY) >= 40) {
			alphaDust = alphaDust - 10;
			if (alphaDust <= 0) {
				alphaDust = 0;
				// 完成第二步
				secondStep = true;
			}
			startY = currentY;
			invalidate();
		}
	}

	/**
	 * 清除尘土后显示密码数字
	 */
	public void afterClearSuc() {
		// Sets each wheel i to index i showing bmps[i], then starts the fade-in with isFindBtn
		// set.
		isFindBtn = true;
		items.get(strDb1).setImage(bmps[0]);
		dbItem[0].setIndex(0);
		items.get(strDb2).setImage(bmps[1]);
		dbItem[1].setIndex(1);
		items.get(strDb3).setImage(bmps[2]);
		dbItem[2].setIndex(2);
		items.get(strDb4).setImage(bmps[3]);
		dbItem[3].setIndex(3);
		items.get(strDb5).setImage(bmps[4]);
		dbItem[4].setIndex(4);
		items.get(strDb6).setImage(bmps[5]);
		dbItem[5].setIndex(5);
		handler.post(runnableDb);
	}

	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);

		paintDustAlpha = new Paint();
		paintDustAlpha.setAntiAlias(true);

		paintDbAlpha = new Paint();
		paintDbAlpha.setAntiAlias(true);
	}

	/**
	 * 判断六个滚轮的数字是否全部正确
	 */
	public void checkIsSuccess() {
		// All six indices must equal compare; the first full match opens the door, and
		// isSuccessFlag then blocks further wheel taps.
		boolean isSuccess = true;
		for (int i = 0; i < dbItem.length; i++) {
			if (dbItem[i].getIndex() != compare[i]) {
				isSuccess = false;
			}
		}
		if (isSuccess)
			openTheDoor();
	}
}
