/*
 * Runs a three-step door puzzle: pick up the brush, scrub the dust off by dragging over it, then
 * tap the cleared spot to reveal six dial buttons and turn them to a fixed code. Every sprite
 * lives in the inherited items map under a string key, and onDraw chooses paint and clipping by
 * key. Progress is held in the flags firstStep, secondStep, thirdStep, isSuccessFlag and
 * isCanOpenDoor, set in that order. Two Handler runnables animate on the view's thread: runnableDb
 * fades the buttons in, and runnableOpen slides them left across the door before the next arrow
 * accepts taps.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.Map;

public class Level91 extends LevelView {
	// 绘制背景箭头的地址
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
	//记录当前所有的灯泡图片是否是最后一张指定的图片
	private boolean isSuccessFlag = false;
	//是否可以打开门
	private boolean isCanOpenDoor = false;
	// 绘制刷子
	private DrawableBean dbBrush;
	// 绘制灰尘
	private DrawableBean dbDust;
	// 门的宽度
	private int doorWidth;
	// 门
	private Rect doorRect;
	//按钮、灰尘和刷子的x,y坐标
	private int[] dbX = { 123, 253, 382, 540, 592 };
	/**
	 * dbX holds three button columns, then the dust x and the brush x. dbY holds two button rows,
	 * then the dust y and the brush y.
	 */
	private int[] dbY = { 216, 394, 412, 545 }; 
	 
	//指定6个按钮的密码
	private int[] compare = {5,4,3,0,1,2};
	//6个读盘不同的样子，内存只记录一份
	Bitmap[] bmps = new Bitmap[6];
	//设置三个全局变量。标示点击那一部分
	private boolean firstStep = false;
	private boolean secondStep = false;
	private boolean thirdStep = false;
	
	/**
	 * Y where the current scrub stroke began. It is set on every touch down and moved forward
	 * after each accepted stroke.
	 */
	float startY = 0;
	private Paint paint;
	private Paint paintDustAlpha;
	/**
	 * Dust opacity, lowered by 10 per scrub stroke and clamped at 0.
	 */
	private int alphaDust = 255;
	
	private Paint paintDbAlpha;
	/**
	 * Fade-in steps for the buttons, one per 40 ms tick of runnableDb, ending fully opaque.
	 */
	int[] alpha  = {180,190,200,210,220,230,240,255};
	private boolean isFindBtn = false;
	/**
	 * Index into alpha. It is never reset, so the fade runs only once.
	 */
	int count = 0;
	
	class DbItem{
		String dbName;
		int index;
		
		public DbItem(String dbName, int index) {
			super();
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
	 * Position i holds button i's map key and current face index, so map lookups and the code
	 * check in checkIsSuccess use the same order.
	 */
	DbItem[] dbItem;
	
	// 按钮的初始图片
	Bitmap bmpInit;
	
	/**
	 * Each tick applies the next alpha, redraws and reposts itself 40 ms later. After eight ticks
	 * (180 up to 255) it clears isFindBtn, and the buttons return to the normal paint.
	 */
	Runnable runnableDb = new Runnable() {
		
		@Override
		public void run() {
			if (count <= alpha.length - 1) {
				paintDbAlpha.setAlpha(alpha[count]);
				count++;
				invalidate();
				handler.postDelayed(this, 40);
			}else{
				isFindBtn = false;
			}
		}
	};
	
	float moveWidth = 0;
	/**
	 * Each tick moves all six buttons left by Global.DOORMOVESTEP and repaints only doorRect. It
	 * stops once moveWidth exceeds doorWidth, and only then enables the arrow.
	 */
	Runnable runnableOpen = new Runnable() {
		
		@Override
		public void run() {
			if (items == null) {
				return;
			}
			if (moveWidth <= doorWidth){
				for (int i = 0; i < dbItem.length; i++) {
					DrawableBean db = items.get(dbItem[i].getDbName());
					db.setX(db.getX() - Global.DOORMOVESTEP);
				}
				invalidate(doorRect);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
			}else{
				isCanOpenDoor = true;
			}
		}
	};
	
	/**
	 * Created with the view, so every posted runnable runs on the thread that built the level.
	 */
	Handler handler = new Handler();
	
	public Level91(Main context) {
		super(context);
		initPaint();
		// dbItem must exist before initDrawable fills it through getDrawableBean, and initBitmap
		// must run before that because getDrawableBean uses bmpInit.
		dbItem = new DbItem[6];
		initBitmap();
		initDrawable();
		// The map is reordered once, after everything is added; onDraw paints in the map's
		// iteration order.
		items = Utils.mapSort(items);
	}
	
	void start() {
		// 把刀和火把道具放入背包
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		context.loadSound(soundName);
	}

	void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		// Callbacks are removed before the paints are nulled, so no pending tick can reach a null
		// paint.
		handler.removeCallbacks(runnableDb);
		handler.removeCallbacks(runnableOpen);
		paint = null;
		paintDustAlpha = null;
		paintDbAlpha = null;
	}

	public void initDrawable() {
		// 画出箭头占个位子
		DrawableBean db = new DrawableBean(context, 0, 0, R.drawable.level91_bg, 0);
		items.put(screenBackground, db);
		db = new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1);
		items.put(str_arrow_next, db);
		getDrawableBean(dbX[0], dbY[0], 10, 0, strDb1);
		getDrawableBean(dbX[1], dbY[0], 10, 1, strDb2);
		getDrawableBean(dbX[2], dbY[0], 10, 2, strDb3);
		getDrawableBean(dbX[0], dbY[1], 10, 3, strDb4);
		getDrawableBean(dbX[1], dbY[1], 10, 4, strDb5);
		getDrawableBean(dbX[2], dbY[1], 10, 5, strDb6);
		
		//用于获得门的宽度和高度
		DrawableBean doorBean = new DrawableBean(context, 127, 218, R.drawable.level080_door, 10);
		// Adding 10 pixels makes the buttons travel fully past the door's width. The door bean is
		// used only for its size and is never put in items.
		doorWidth = doorBean.getImage().getWidth() + 10;
		// 计算需要剪切的门图片的位置和宽高
		doorRect = new Rect();
		doorRect.left = (int)doorBean.getX();
		doorRect.top = (int)doorBean.getY();
		doorRect.right = (int)doorBean.getX() + doorBean.getImage().getWidth();
		doorRect.bottom = (int)doorBean.getY() + doorBean.getImage().getHeight();
		
		// The brush uses column 4 and row 3 of the coordinate tables; the dust uses column 3 and
		// row 2.
		dbBrush = new DrawableBean(context, dbX[4], dbY[3], R.drawable.level91_brush, 20);
		dbDust = new DrawableBean(context, dbX[3], dbY[2], R.drawable.level91_dust, 20);
		items.put(strDbBrush, dbBrush);
		items.put(strDbDust, dbDust);
	}
	
	public void initBitmap(){
		bmpInit = Utils.getBitmapFromResource(context, R.drawable.level91_button_0);
		Bitmap bmp1 = Utils.getBitmapFromResource(context, R.drawable.level91_button_1);
		Bitmap bmp2 = Utils.getBitmapFromResource(context, R.drawable.level91_button_2);
		Bitmap bmp3 = Utils.getBitmapFromResource(context, R.drawable.level91_button_3);
		Bitmap bmp4 = Utils.getBitmapFromResource(context, R.drawable.level91_button_4);
		Bitmap bmp5 = Utils.getBitmapFromResource(context, R.drawable.level91_button_5);
		Bitmap bmp6 = Utils.getBitmapFromResource(context, R.drawable.level91_button_6);
		bmps[0] = bmp1;
		bmps[1] = bmp2;
		bmps[2] = bmp3;
		bmps[3] = bmp4;
		bmps[4] = bmp5;
		bmps[5] = bmp6;
	}
	
	public DrawableBean getDrawableBean(float x, float y, int order, int index, String name) {
		// Each button starts blank with bmpInit, and its face index equals its position until
		// afterClearSuc reassigns the faces.
		DrawableBean db = new DrawableBean(context, x, y, 10);
		db.setImage(bmpInit);
		dbItem[index] = new DbItem(name, index);
		items.put(name, db);
		return db;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		float currentY = event.getY();
		if (!context.isLock){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = currentY;
				// Picking up the brush removes it from the map and adds it to the inventory.
				// firstStep stops it from being picked again.
				if (!firstStep && Utils.isContainPoint(dbBrush, currentX, currentY)) {
					//点击到刷子
					super.addProperty("level91_toolbar_brush");
					items.remove(strDbBrush);
					firstStep = true;
					invalidate();
				}else if (thirdStep && !isSuccessFlag) {
					//######最后一步，点击锁按钮########
					//循环遍历到底点击到锁按钮
					for (int i = 0; i < dbItem.length; i++) {
						DrawableBean db = items.get(dbItem[i].getDbName());
						if (Utils.isContainPoint(db, currentX, currentY)) {
							context.playSound(soundName);
							// Each tap advances the face through 0..5, wraps to 0, and shows
							// bmps[index]. For example, button 1 starts at 0 and needs five taps
							// to reach its code 5, while button 3 starts at 2 and needs one tap to
							// reach 3.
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
				}else if (secondStep && !thirdStep && Utils.isContainPoint(items.get(strDbDust), currentX, currentY)){
					System.out.println("门变颜色");
					afterClearSuc();
					thirdStep = true;
				}
				else if (isCanOpenDoor && (Utils.isContainPoint(
                        items.get(str_arrow_next), event.getX(), event.getY()))) {
                    context.playSound("victory");
                    super.victory();
                }
				break;
			case MotionEvent.ACTION_MOVE:
				// Scrubbing counts only while the dust is not yet cleared and the finger is on it.
				// When getProperty returns null, the event is consumed and nothing changes; only
				// the brush property scrubs.
				if (!secondStep && Utils.isContainPoint(dbDust, currentX, currentY)) {
					String pro = getProperty();
					if (pro == null) {
						return true;
					}else if ("level91_toolbar_brush".equals(pro)) {
						clearDust(currentY);
					}
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		}
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (items == null) {
			return;
		}
		//使用迭代器把内存所有图片遍历出来
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter.next();
			DrawableBean val = (DrawableBean) entry.getValue();

			if (val == null || val.getImage() == null)
				continue;
			String key = (String) entry.getKey();
			if (!val.visiable)
				continue;
			// After the code is solved, the six buttons are clipped to doorRect, so sliding left
			// hides them beyond the door's left edge.
			if (isSuccessFlag && (key.equalsIgnoreCase(strDb1) ||key.equalsIgnoreCase(strDb2)||key.equalsIgnoreCase(strDb3)
					||key.equalsIgnoreCase(strDb4)||key.equalsIgnoreCase(strDb5)||key.equalsIgnoreCase(strDb6))) {
				canvas.save();
				canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				canvas.restore();
			}else{
				if(key.equalsIgnoreCase(strDbDust)){
					// Dust is drawn at its current alpha, so it fades as it is scrubbed.
					paintDustAlpha.setAlpha(alphaDust);
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paintDustAlpha);
				}else{
					if (key.equalsIgnoreCase(screenBackground)) {
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						continue;
					}
					// During the fade-in, button keys are drawn with paintDbAlpha.
					if (isFindBtn) {
						for (int i = 0; i < dbItem.length; i++) {
							if(key.equalsIgnoreCase(dbItem[i].dbName)){
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paintDbAlpha);
								break;
							}
						}
					}else{
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
				}
			}
		}
	}
	
	private void clearDust(float currentY){
		// A stroke counts once the finger has moved at least 40 px vertically from startY.
		// Starting from 255, the 26th stroke reaches -5, which is clamped to 0 and ends step two.
		if (Math.abs(currentY - startY) >= 40) {
			alphaDust = alphaDust - 10;
			if (alphaDust <= 0) {
				alphaDust = 0;
				secondStep = true;
			}
			startY = currentY;
			invalidate();
		}
	}
	
	//灰尘清除后，给各按钮设置初始图案并渐显
	public void afterClearSuc(){
		// isFindBtn switches onDraw to paintDbAlpha for the buttons before the fade starts. Faces
		// are assigned 0..5 in position order, while the target code is {5,4,3,0,1,2}.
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
	
	public void initPaint(){
		paint = new Paint();
		paint.setAntiAlias(true);
		paintDustAlpha = new Paint();
		paintDustAlpha.setAntiAlias(true);
		
		paintDbAlpha = new Paint();
		paintDbAlpha.setAntiAlias(true);
	}
	
	public void checkIsSuccess(){
		boolean isSuccess = true;
		for (int i = 0; i < dbItem.length; i++) {
			// Every button's index must equal its entry in compare, and all six are checked
			// without stopping early.
			if(dbItem[i].getIndex() != compare[i]) {
				isSuccess = false;
			}
		}
		if (isSuccess) {
			// isSuccessFlag blocks further dial taps and turns on clipping in onDraw. The slide
			// starts 100 ms later.
			isSuccessFlag = true;
			handler.postDelayed(runnableOpen, 100);
		}
	}

}
