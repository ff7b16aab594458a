/*
 * Runs a three-door sequence puzzle: the player picks up a floor button, mounts it on the wall,
 * then shuts coloured door overlays and presses the wall button to test that set. Touch-down goes
 * to gameLogic, which edits the shared items map that onDraw paints. step tracks progress through
 * three required sets (red+green, then green+blue, then red+blue), and each correct set lights one
 * lamp. A wrong set, or all three doors shut, resets lamps and step through clickError. The last
 * set calls openTheDoor, which locks the puzzle and posts runnable to slide the door out of its
 * clipped frame, after which a touch-up on the next arrow calls victory.
 */
package com.galvavex.android_100fl.seasons.halloween;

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
 * 三扇门的顺序谜题：
 * 
 * 捡起地上的按钮装到墙上，关上正确的门组合后按墙上的按钮，
 * 红、绿、蓝灯依次点亮，全部正确后开门
 * 
 */
public class LevelHalloween14 extends LevelView
{
	/** 标签 */
	public static final String TAG = "LevelSeasons14";

	/** 墙上按钮道具 */
	private final static String str_property = "level_s014_btn_wall";

	/** 背景 */
	private static final String str_bg = "bg";
	/** 门 */
	private static final String str_door = "door";

	/** 地上的按钮 */
	private static final String str_btn_floor = "button_floor";

	/** 墙上的按钮 */
	private static final String str_btn_wall = "button_wall";

	/** 箭头_按钮_下一页 */
	private static final String str_arrow_next = "arrow_next";
	
	/** 红门 */
	private static final String str_door_r = "door_r";
	/** 绿门 */
	private static final String str_door_g = "door_g";
	/** 蓝门 */
	private static final String str_door_b = "door_b";
	
	/** 红、绿、蓝指示灯 */
	private static final String str_r = "r";
	private static final String str_g = "g";
	private static final String str_b = "b";
	
	/** 音效 */
	private static final String sound_remove = "remove_20111117";
	
	/** 状态标记 */
	private boolean isVictory = false;
	/**
	 * Set once the wall button is mounted, so the mounting branch in gameLogic can run only once.
	 */
	private boolean setupPro = false;
	/**
	 * Set by openTheDoor; it blocks the wall button and the door toggles, but not the floor-button
	 * or mounting branches.
	 */
	private boolean isLock = false;
	
	/** 墙上的按钮 */
	private Rect rect_btn = new Rect((int) (Global.zoomRate * 395.25f),(int) (Global.zoomRate * 255.75),(int) (Global.zoomRate * 395.25f + 39), (int) (Global.zoomRate * 255.75) + 39);
	
	/** 红、绿、蓝色的门图标 */
	private DrawableBean item_1, item_2, item_3;
	
	/**
	 * Off (_0) and lit (_1) lamp pictures; the lamp beans in items swap between these bitmaps
	 * through setImage.
	 */
	private DrawableBean item_r_0,item_r_1;
	private DrawableBean item_g_0,item_g_1;
	private DrawableBean item_b_0,item_b_1;
	
	/** 步骤 */
	private int step;

	/**
	 * Tap areas for the three door toggles, plus doorRect, the fixed frame the opening door is
	 * clipped to.
	 */
	private Rect rect1, rect2, rect3, doorRect;

	// 画笔
	private Paint paint;
	private Paint paint_scarecrow;
	private Handler handler = new Handler();

	public LevelHalloween14(final Main context)
	{
		super(context);
		
		setupPro = false;
		
		step = 0;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		
		paint_scarecrow = new Paint();
		paint_scarecrow.setAntiAlias(true);
		
		items.put(str_bg, new DrawableBean(context, 0.0f, 0.0f, "level_s014/level_s014_bg.jpg", 0));
		items.put(str_door, new DrawableBean(context, 124.0f, 218.0f, "level_s014/level_s014_door.png", 10));
		
		items.put(str_arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
		
		items.put(str_btn_floor, new DrawableBean(context, 521, 622, "level_s014/level_s014_btn_floor.png", 10));
		
		items.put("front", new DrawableBean(context, 0.0f, 199.0f, "level_s014/level_s014_door_front.png", 20));
		
		// Overlays stay out of items until toggled; gameLogic treats an overlay's presence in
		// items as that door being shut.
		item_1 = new DrawableBean(context, 124.0f, 220.0f, "level_s014/level_s014_door_1.png", 10);
		item_2 = new DrawableBean(context, 253.0f, 220.0f, "level_s014/level_s014_door_2.png", 10);
		item_3 = new DrawableBean(context, 384.0f, 220.0f, "level_s014/level_s014_door_3.png", 10);
		
		item_r_0 = new DrawableBean(context, 0.0f, 0.0f, "level_s014/level_s014_light_r_0.png", 10);
		item_r_1 = new DrawableBean(context, 0.0f, 0.0f, "level_s014/level_s014_light_r_1.png", 10);
		item_g_0 = new DrawableBean(context, 0.0f, 0.0f, "level_s014/level_s014_light_g_0.png", 10);
		item_g_1 = new DrawableBean(context, 0.0f, 0.0f, "level_s014/level_s014_light_g_1.png", 10);
		item_b_0 = new DrawableBean(context, 0.0f, 0.0f, "level_s014/level_s014_light_b_0.png", 10);
		item_b_1 = new DrawableBean(context, 0.0f, 0.0f, "level_s014/level_s014_light_b_1.png", 10);
		
		// Lamps are separate beans at their own positions that start with the off bitmaps of
		// item_r_0, item_g_0 and item_b_0.
		DrawableBean dbMagnetPro = new DrawableBean(context, 246f, 149, 10);
		dbMagnetPro.setImage(item_r_0.getImage());
		items.put(str_r, dbMagnetPro);
		
		DrawableBean dbMagnetPro2 = new DrawableBean(context, 288f, 149, 10);
		dbMagnetPro2.setImage(item_g_0.getImage());
		items.put(str_g, dbMagnetPro2);
		
		DrawableBean dbMagnetPro3 = new DrawableBean(context, 334f, 149, 10);
		dbMagnetPro3.setImage(item_b_0.getImage());
		items.put(str_b, dbMagnetPro3);
		
		// Each rect spans x to x+width and y to y+height of its overlay image; for example, red
		// starts at x 124.
		rect1 = new Rect((int) item_1.getX(), (int) item_1.getY(), (int) (item_1.getX() + item_1.getImage().getWidth()),
				(int) (item_1.getY() + item_1.getImage().getHeight()));
		rect2 = new Rect((int) item_2.getX(), (int) item_2.getY(), (int) (item_2.getX() + item_2.getImage().getWidth()),
				(int) (item_2.getY() + item_2.getImage().getHeight()));
		rect3 = new Rect((int) item_3.getX(), (int) item_3.getY(), (int) (item_3.getX() + item_3.getImage().getWidth()),
				(int) (item_3.getY() + item_3.getImage().getHeight()));
		
		// Entries added later by gameLogic (the wall button and overlays) are put in after this
		// reordering.
		items = Utils.mapSort(items);
		
		// 开门专用的矩形
		doorRect = new Rect();
		// Captured while the door is still at its closed position, so the frame stays put while
		// runnable shifts the door left.
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = doorRect.left + items.get(str_door).getImage().getWidth();
		doorRect.bottom = (int) (items.get(str_door).getY() + items.get(str_door).getImage().getHeight());

		// 加载音效
		context.loadSound(sound_remove);
	}

	@Override
	public void start()
	{
		// Both tools are added at start and removed again in destroy.
		super.addProperty("level045_knife_toolbar_hd");// 小刀
		super.addProperty("level013_toolbar_hammer_hd");// 锤子
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// While the activity is locked no action runs, but the view still redraws and the event is
		// still consumed.
		if(!context.isLock)
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				gameLogic(event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_UP:
				// 门已经打开
				if (isVictory)
				{
					// 判断是否进入下一关卡
					if (Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY()))
					{
						// 播放胜利的音效
						context.playSound("victory");
						// Reached only after runnable has set isVictory and the touch-up lands on
						// the next arrow.
						super.victory();
					}
				}
				break;
		}
		invalidate();
		return true;
	}

	/**
	 * Branches are tried in order and at most one runs per tap, so a tap inside both the wall
	 * button and a door rect presses the button.
	 */
	private void gameLogic(float x, float y)
	{
		// 点击取下地上的按钮
		if (Utils.isContainPoint(items.get(str_btn_floor), x, y))
		{
			// The bean leaves items so it is no longer drawn, and the button moves to the toolbar
			// as str_property.
			items.remove(str_btn_floor);
			super.addProperty(str_property);
		}
		// 把按钮装到墙上
		else if (!setupPro && str_property.equals(super.getProperty()) && rect_btn.contains((int) x, (int) y))
		{
			// Needs the picked-up button to be the current toolbar item and the tap to fall inside
			// rect_btn; the toolbar entry is then used up.
			items.put(str_btn_wall, new DrawableBean(context, 527f, 341.0f, "level_s014/level_s014_btn_wall.png", 20));
			setupPro = true;
			removeProperty(str_property);
		}
		// 按下墙上的按钮，检查关上的门的组合
		else if (!isLock && Utils.isContainPoint(items.get(str_btn_wall), x, y))
		{
			context.playSound(sound_remove);
			DrawableBean r =items.get(str_door_r);
			DrawableBean g =items.get(str_door_g);
			DrawableBean b =items.get(str_door_b);
			
			// All three shut is always wrong, so each check below also needs the third door open;
			// step 0, for example, needs exactly red and green.
			if(r != null && g != null && b != null)
			{
				clickError();
				return;
			}
			
			// At step 1 with green and blue shut, the green lamp lights, the overlays reopen and
			// step becomes 2.
			if(step == 0 && r != null && g != null)
			{
				items.get(str_r).setImage(item_r_1.getImage());
				// Reopening every door after a correct set means the next set must be shut from
				// scratch.
				removeDoors();
				step = 1;
			}
			else if(step == 1 && g != null && b != null)
			{
				items.get(str_g).setImage(item_g_1.getImage());
				removeDoors();
				step = 2;
			}
			else if(step == 2 && r != null && b != null)
			{
				openTheDoor();
			}
			else
			{
				// Any other set, including no doors shut or a right set at the wrong step, goes
				// back to step 0.
				clickError();
			}
		}
		// 开关红色门
		else if (!isLock && rect1.contains((int) x, (int) y))
		{
			context.playSound(sound_remove);
			// The same overlay bean is put back each time the door is shut.
			if (items.get(str_door_r) == null) items.put(str_door_r, item_1);
			else items.remove(str_door_r);
		}
		// 开关绿色门
		else if (!isLock && rect2.contains((int) x, (int) y))
		{
			context.playSound(sound_remove);
			if (items.get(str_door_g) == null) items.put(str_door_g, item_2);
			else items.remove(str_door_g);
		}
		// 开关蓝色门
		else if (!isLock && rect3.contains((int) x, (int) y))
		{
			context.playSound(sound_remove);
			if (items.get(str_door_b) == null) items.put(str_door_b, item_3);
			else items.remove(str_door_b);
		}

	}

	/**
	 * Full reset: lamps lit in earlier steps go dark and the sequence restarts at step 0.
	 */
	public void clickError()
	{
		removeDoors();
		removeLights();
		step = 0;
	}
	
	/**
	 * Removing a key that is already absent changes nothing, so this can run whatever the current
	 * overlays are.
	 */
	public void removeDoors()
	{
		items.remove(str_door_r);
		items.remove(str_door_g);
		items.remove(str_door_b);
	}
	
	/**
	 * Relies on the str_r, str_g and str_b entries staying in items; this class never removes
	 * them.
	 */
	public void removeLights()
	{
		items.get(str_r).setImage(item_r_0.getImage());
		items.get(str_g).setImage(item_g_0.getImage());
		items.get(str_b).setImage(item_b_0.getImage());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (items != null)
		{
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null)
				{
					// Only the door is drawn at x,y and clipped to doorRect, so the part past the
					// frame's left edge is hidden as it slides; every other item is drawn through
					// its matrix.
					if (entry.getKey().equals(str_door))
					{
						// 开始裁切区域
						canvas.save();
						// 裁切门
						canvas.clipRect(doorRect);
						// 绘制门
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						// 恢复裁切区域
						canvas.restore();
					}
					else
					{
						canvas.drawBitmap(val.getImage(), val.getMatrix(), paint);
					}
				}
			}
		}

	}

	/*************** 开门的动画 ***************/

	/** 开门动画的方法 */
	Runnable runnable = new Runnable()
	{

		@Override
		public void run()
		{
			if (items != null)
			{
				// 获取门
				DrawableBean db = items.get(str_door);

				float x = db.getX();
				// 门还没有完全移出门框就继续移动
				if (x + items.get(str_door).getImage().getWidth() >= doorRect.left)
				{
					items.get(str_door).setMoveDistance(-Global.DOORMOVESTEP, 0.0f);

					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
				// 门已经完全打开
				else
				{
					// The only place isVictory is set, which enables the next-arrow check in
					// onTouchEvent.
					isVictory = true;
				}
				// 重新绘制界面
				postInvalidate();
			}
		}
	};

	@Override
	public void destroy()
	{
		// Drops a pending animation frame so runnable does not run after destroy.
		handler.removeCallbacks(runnable);
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level013_toolbar_hammer_hd");
		context.removeSound(sound_remove);
		// Releases the nine beans held only in fields.
		item_1.recycle();
		item_2.recycle();
		item_3.recycle();
		item_r_0.recycle();
		item_r_1.recycle();
		item_g_0.recycle();
		item_g_1.recycle();
		item_b_0.recycle();
		item_b_1.recycle();
	}

	@Override
	public void openTheDoor()
	{
		super.setOpen(true);
		// The blue lamp lights on the last correct set; step 3 marks the sequence done and isLock
		// stops any further presses.
		items.get(str_b).setImage(item_b_1.getImage());
		
		removeDoors();
		step = 3;
		isLock =true;
		// The first frame runs after 200 ms, and each frame then reposts itself every
		// Global.THREADSLEEPTIME.
		handler.postDelayed(runnable, 200);
	}
	
}
