/*
 * Runs a four-tile pattern puzzle: each touch-down on a tile moves its picture one place through a
 * fixed cycle, and when all four show the required pictures the door slides open. stepImage keeps
 * each tile's place in the cycle in its bean tag, and gameLogic checks all four tags after every
 * tap. openTheDoor locks the tiles and posts runnable, which moves the door and the tiles left
 * together until the door has left its frame, then sets isVictory so a touch-up on the next arrow
 * calls victory. onDraw clips everything except the background to the door frame.
 */
package com.galvavex.android_100fl.seasons.halloween;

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
 * 门上的四个格子，点击依次切换图案，四个图案都正确后开门
 * 
 */
public class LevelHalloween15 extends LevelView
{
	/** 标签 */
	public static final String TAG = "LevelSeasons15";

	/** 背景 */
	private static final String str_bg = "bg";
	/** 门 */
	private static final String str_door = "door";
	/** 供品 */
	private static final String str_image1 = "image1";
	private static final String str_image2 = "image2";
	private static final String str_image3 = "image3";
	private static final String str_image4 = "image4";
	
	/** 箭头_按钮_下一页 */
	private static final String str_arrow_next = "arrow_next";
	
	/** 音效_切换图案 */
	private static final String sound_name = "e_button_change";
	
	/** 状态标记 */
	private boolean isVictory = false;
	/**
	 * Set by openTheDoor; it stops tile taps and the solution check from running again.
	 */
	private boolean isLock = false;
	
	/**
	 * Frame taken at the door's closed position; onDraw clips all drawing except the background to
	 * it.
	 */
	private Rect doorRect;

	// 画笔
	private Paint paint;
	/**
	 * Cycle pictures kept out of items; only their bitmaps are handed to the tiles.
	 */
	private DrawableBean bat, cat, web, scythe;
	private Handler handler = new Handler();

	public LevelHalloween15(final Main context)
	{
		super(context);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		
		items.put(str_arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
		
		items.put(str_bg, new DrawableBean(context, 0.0f, 0.0f, "level_s015/level_s015_bg.jpg", 0));
		items.put(str_door, new DrawableBean(context, 124.0f, 218.0f, "level_s015/level_s015_door.png", 10));
		
		// Tiles start on arrow pictures that stepImage never returns to.
		items.put(str_image1, new DrawableBean(context, 147, 231, "level_s015/level_s015_arrow_d.png", 20));
		items.put(str_image2, new DrawableBean(context, 337, 231, "level_s015/level_s015_arrow_l.png", 20));
		items.put(str_image3, new DrawableBean(context, 147, 403, "level_s015/level_s015_arrow_r.png", 20));
		items.put(str_image4, new DrawableBean(context, 337, 403, "level_s015/level_s015_arrow_u.png", 20));
		
		bat = new DrawableBean(context, 0, 0, "level_s015/level_s015_bat.png", 10);
		cat = new DrawableBean(context, 0, 0, "level_s015/level_s015_cat.png", 10);
		web = new DrawableBean(context, 0, 0, "level_s015/level_s015_web.png", 10);
		scythe = new DrawableBean(context, 0, 0, "level_s015/level_s015_scythe.png", 10);
		
		// Reordered before doorRect reads the door's position and size.
		items = Utils.mapSort(items);
		
		// 开门专用的矩形
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = doorRect.left + items.get(str_door).getImage().getWidth();
		doorRect.bottom = (int) (items.get(str_door).getY() + items.get(str_door).getImage().getHeight());

		// 加载切换图案的音效
		context.loadSound(sound_name);
	}

	@Override
	public void start()
	{
		super.addProperty("level045_knife_toolbar_hd");// 小刀
		super.addProperty("level013_toolbar_hammer_hd");// 锤子
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!context.isLock)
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
							super.victory();
						}
					}
					break;
			}
		invalidate();
		return true;
	}

	private void gameLogic(float x, float y)
	{
		// At most one tile changes per tap, tested in order 1 to 4.
		if (!isLock)
		{
			// 判断是否点击到上面的供品
			if (Utils.isContainPoint(items.get(str_image1), x, y))
			{
				context.playSound(sound_name);
				items.get(str_image1).setImage(stepImage(items.get(str_image1)));
			}
			else if (Utils.isContainPoint(items.get(str_image2), x, y))
			{
				context.playSound(sound_name);
				items.get(str_image2).setImage(stepImage(items.get(str_image2)));
			}
			else if (Utils.isContainPoint(items.get(str_image3), x, y))
			{
				context.playSound(sound_name);
				items.get(str_image3).setImage(stepImage(items.get(str_image3)));
			}
			else if (Utils.isContainPoint(items.get(str_image4), x, y))
			{
				context.playSound(sound_name);
				items.get(str_image4).setImage(stepImage(items.get(str_image4)));
			}
		}
		// 判断四个图案是否都正确
		if (!isLock && items.get(str_image1).getTag() == 4 && items.get(str_image2).getTag() == 3
				&& items.get(str_image3).getTag() == 2 && items.get(str_image4).getTag() == 1)
		{
			// Checked after every touch-down, even one outside the tiles; the tags needed are tile
			// 1 = 4 (cat), tile 2 = 3 (bat), tile 3 = 2 (scythe) and tile 4 = 1 (web).
			openTheDoor();
		}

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
					// Only the background is drawn unclipped; the tiles, the door and the next
					// arrow appear only inside doorRect.
					if (entry.getKey().equals(str_bg))
					{
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
					else
					{
						// 开始裁切区域
						canvas.save();
						// 裁切所有的普通东西
						canvas.clipRect(doorRect);
						// 绘制元素
						canvas.drawBitmap(val.getImage(), val.getMatrix(), paint);
						// 恢复裁切区域
						canvas.restore();
					}
				}
			}
		}

	}

	/**
	 * Tag n after a tap means the nth cycle picture is showing: web 1, scythe 2, bat 3, cat 4. Tag
	 * 2 gives bat and tag 3, for example. A negative tag matches no branch, so it returns null and
	 * the tag stays unchanged.
	 */
	private Bitmap stepImage(DrawableBean db)
	{
		// 获取供品状态
		int step = db.getTag();
		// Wraps after the cat, so tag 4 becomes 0 and the next picture is the web again with tag
		// 1.
		step = step > 3 ? 0 : step;
		
		Bitmap bitmap = null;
		
		if (step == 0)
		{
			step++;
			bitmap = web.getImage();
		}
		else if (step == 1)
		{
			step++;
			bitmap = scythe.getImage();
		}
		else if (step == 2)
		{
			step++;
			bitmap = bat.getImage();
		}
		else if (step == 3)
		{
			step++;
			bitmap = cat.getImage();
		}
		// Written back so the next tap and the solution check in gameLogic see the new place in
		// the cycle.
		db.setTag(step);
		return bitmap;
	}

	/*************** 开门的动画 ***************/

	@Override
	public void destroy()
	{
		// Releases only the four cycle beans held in fields.
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level013_toolbar_hammer_hd");
		cat.recycle();
		bat.recycle();
		scythe.recycle();
		web.recycle();
	}

	@Override
	public void openTheDoor()
	{
		super.setOpen(true);
		// Locked before the animation is posted, so taps during the slide change nothing.
		isLock = true;
		handler.postDelayed(runnable, 200);
	}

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
				// 门还没有完全移出门框就继续移动，格子跟着门一起移动
				if (x + items.get(str_door).getImage().getWidth() >= doorRect.left)
				{
					items.get(str_image1).setMoveDistance(-Global.DOORMOVESTEP, 0.0f);
					items.get(str_image2).setMoveDistance(-Global.DOORMOVESTEP, 0.0f);
					items.get(str_image3).setMoveDistance(-Global.DOORMOVESTEP, 0.0f);
					items.get(str_image4).setMoveDistance(-Global.DOORMOVESTEP, 0.0f);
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

}
