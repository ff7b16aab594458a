/*
 * Runs a six-button combination lock on a door. Each button shows a digit bitmap and keeps a state
 * from 0 to 5 that a press advances cyclically. After each press the states are compared with a
 * fixed combination. On a match, the button images are baked into the door bitmap and the buttons
 * are removed. A handler loop then slides the door left. Only after the slide has finished can a
 * tap on the arrow end the level.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

public class Level56 extends LevelView{
	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String text = "text";
	private final static String buttonSound = "remove_20111117";

	private final int buttonNum = 6;
	private String texts[] = new String[] {"1","2","3","4","5","6"};
	/**
	 * Target states per button; because state s shows texts[s], the displayed digits must read
	 * 4,3,5,5,2,4.
	 */
	private final int victory[] = new int[]{3,2,4,4,1,3};
	private Bitmap bitmaps[] = new Bitmap[6];
	private int buttonStatus[] = new int[6];
	private Paint paint = null;
	private boolean isVictory = false;
	int moveWidth = 0;	//移动距离计数
	Handler handler = new Handler();
	/** 调用移动方法 */
	Runnable runnable = new Runnable(){
		public void run() {
			if(items == null)return;
			//移动距离超过门宽后停止移动
			if(moveWidth <= doorRect_left.width())
			{
				items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth +=Global.DOORMOVESTEP;//计数
			}//停止移动
			else
			{
				isVictory= true;
			}
		}
	};
	
	public Level56(Main context) {
		super(context);
		// States start as 0..5, so the buttons first show 1 through 6.
		buttonStatus[0] = 0;
		buttonStatus[1] = 1;
		buttonStatus[2] = 2;
		buttonStatus[3] = 3;
		buttonStatus[4] = 4;
		buttonStatus[5] = 5;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(30*Global.zoomRate);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		//背景图片
		items.put(screenBackground,new DrawableBean(context, 0, 0, R.drawable.level056_bg,0));
		DrawableBean doorLeftDrawableBean = new DrawableBean(context, 127, 218, R.drawable.level056_door,2);
		items.put("door_left", doorLeftDrawableBean); 
		
		doorRect_left = new Rect();
		doorRect_left.left = (int)doorLeftDrawableBean.getX();
		doorRect_left.top = (int)doorLeftDrawableBean.getY();
		doorRect_left.right = (int)doorLeftDrawableBean.getX() +doorLeftDrawableBean.getImage().getWidth();
		doorRect_left.bottom = (int)doorLeftDrawableBean.getY() +doorLeftDrawableBean.getImage().getHeight();
		//按键
		//初始化各个按键
		DrawableBean 
			button1 = new DrawableBean(context,R.drawable.level056_button,4),
			button2 = new DrawableBean(context,249,239,R.drawable.level054_button,4),
			button3 = new DrawableBean(context,164,322,R.drawable.level054_button,4),
			button4 = new DrawableBean(context,420,322,R.drawable.level054_button,4),
			button5 = new DrawableBean(context,249,406,R.drawable.level054_button,4),
			button6 = new DrawableBean(context,164,490,R.drawable.level054_button,4),
			button7 = new DrawableBean(context,335,490,R.drawable.level054_button,4);
		//数字图片
		Bitmap b = button1.getImage();
		// Each digit bitmap is a copy of the button1 image with the digit centred horizontally and
		// its baseline 8 px below the vertical centre.
		for (int i = 0; i < bitmaps.length; i++) {
			Bitmap bm = Bitmap.createBitmap(b.getWidth(),b.getHeight(),Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			c.drawBitmap(b, 0, 0, null);
			c.drawText(texts[i], b.getWidth()/2, (b.getHeight()/2)+8, paint);
			bitmaps[i] = bm;
		}
		// button1 only serves as the template, and its image is recycled once the six copies
		// exist.
		b.recycle();
		button2.setImage(bitmaps[buttonStatus[0]]);
		button3.setImage(bitmaps[buttonStatus[1]]);
		button4.setImage(bitmaps[buttonStatus[2]]);
		button5.setImage(bitmaps[buttonStatus[3]]);
		button6.setImage(bitmaps[buttonStatus[4]]);
		button7.setImage(bitmaps[buttonStatus[5]]);
		// Buttons are stored under the keys text1..text6, and the touch and victory code rebuild
		// these keys from texts[i].
		items.put(text+texts[0], button2);
		items.put(text+texts[1], button3);
		items.put(text+texts[2], button4);
		items.put(text+texts[3], button5);
		items.put(text+texts[4], button6);
		items.put(text+texts[5],button7);
		
		items = Utils.mapSort(items);
		
		context.loadSound(buttonSound);
	}

	@Override
	void start() {
		context.showPropertys("level045_knife_toolbar_hd");
	}

	@Override
	void destroy() {
		context.removeSound(buttonSound);
		for (int i = 0; i < bitmaps.length; i++) {
			Bitmap b = bitmaps[i];
			if(b == null)
				continue;
			if(b.isRecycled()== false)
			{
				b.recycle();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While locked, events go straight to the superclass handler.
		if(context.isLock)  return super.onTouchEvent(event);
		
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN: 
			//检查按下的按键
			for (int i = 0; i < buttonNum; i++) {
				// After victory the button loop stops, so presses no longer change states.
				if(isVictory) break;
				if(Utils.isContainPoint(items.get(text+texts[i]), event.getX(), event.getY()))
				{
					context.playSound(buttonSound);
					checkButtonDisplay(i);
					checkVictory();
					break;
				}
			}
			
			// The arrow is added on a match, but taps on it only count once the slide has set
			// isVictory.
			if(isVictory)
			{
				if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
				{
					context.playSound("victory");
					super.victory();
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 按键按下改变时修改按键的数字和状态记录
	 * @param buttonPostion 按键的位置角标
	 */
	private void checkButtonDisplay(int buttonPostion)
	{
		DrawableBean button = items.get(text+texts[buttonPostion]);
		// States wrap modulo 6; for example, state 5 becomes 6 % 6 = 0, and the button shows 1
		// again.
		buttonStatus[buttonPostion]++;
		buttonStatus[buttonPostion]%=6;
		button.setImage(bitmaps[buttonStatus[buttonPostion]]);
		invalidate();
	}
	/**
	 * 检查按键按下的情况是否与胜利条件相符
	 * 相符则开门，弹出箭头
	 */
	private void checkVictory()
	{
		boolean isSuccess = true;
		for (int i = 0; i < buttonStatus.length; i++) 
		{
			if(victory[i] != buttonStatus[i])
			{
				isSuccess = false;
				break;
			}
		}
		if(isSuccess)
		{
			// The door image and the current button images are merged into one new bitmap, each
			// button drawn at its offset from the door's top-left corner, so the digits slide with
			// the door.
			Bitmap door = Bitmap.createBitmap(doorRect_left.width(), doorRect_left.height(),Config.ARGB_8888);
			Canvas canvas = new Canvas(door);
			
			DrawableBean door_leftDrawableBean = items.get("door_left");
			canvas.drawBitmap(door_leftDrawableBean.getImage(), 0, 0, null);
			//将按键画上背景
			for (int i = 0; i < buttonNum; i++) {
				String key = text+texts[i];
				DrawableBean bean =items.get(key);
				//x，y要相对进图片的坐标,要不然就会画到目标位图
				canvas.drawBitmap(bean.getImage(), bean.getX()-door_leftDrawableBean.getX(),
						bean.getY() -door_leftDrawableBean.getY(), null);
				// Removing the buttons stops further presses and leaves them drawn only inside the
				// merged door image.
				items.remove(key);//去除按键
			}
			door_leftDrawableBean.setImage(door);
			
			//开始移动门
			handler.postDelayed(runnable, Global.THREADSLEEPTIME);
			//添加提示箭头
			items.put(arrow_next,new DrawableBean(context,283,342,R.drawable.level001_button_next_hd,1));
			//排序
			items = Utils.mapSort(items);
		}
	}
}
