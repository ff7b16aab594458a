/*
 * Runs a 3x3 sliding-tile puzzle in which eight tile images sit on nine position beans and one
 * position is left blank. boardPut maps each position to the tile shown there, with -1 for the
 * blank, and the map key board+N always names the bean currently at position N. Touching a tile
 * next to the blank arms a BoardThread, dragging moves the tile along its one allowed axis, and
 * release starts the thread, which completes or cancels the slide, updates boardPut and compares
 * it with victory. On a win, NextThread merges the tiles into the door image and a Handler loop
 * slides the door open, after which the next arrow leads onward.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level122 extends LevelView
{
	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String board = "board";
	
//	9个位置盘子所对应的盘子编号,0,1,2<--->3,4,5<--->6,7,8
	private final int[] boardPut = {6,4,5,1,-1,3,2,7,0}; //随机放盘子的位置

	
	//胜利条件
	private final int[] victory = {0,3,5,1,-1,6,2,4,7};
	
	// 盘子之间的间隔是多少
	private float intervalX = 90 * Global.zoomRate;
	private float intervalY = 84 * Global.zoomRate;
	
	private boolean isVictory = false;
	
	// 保存盘子的图片
	private Bitmap[] boardBitmaps = new Bitmap[8];
	
	// 空盘的位置
	private int blank = 4;
	
	private BoardThread boardThread = null;
	
	/**
	 * Set by BoardThread while it animates; onTouchEvent refuses all input during that time.
	 */
	private boolean isBoardMoving = false;
	
	// 是否有空盘
	private boolean isHaveBlank = true;
	
	// 是否成功
	private boolean isSuccess = false;
	
	private String assertDec = "annex/level22/";
	
	public Level122(Main context)
	{
		super(context);
		
		items.put(screenBackground, new DrawableBean(context, assertDec + "level122_bg.jpg", 0, 0));
		
		DrawableBean drawableBean = new DrawableBean(context, 124.0f, 214.0f, assertDec + "level122_door_frame.png", 0, 20);
		items.put("door", drawableBean);
		
		DrawableBean door_left = new DrawableBean(context, 127.0f, 218.0f, assertDec + "level122_door.png", 2);
		items.put("door_left", door_left);
		
		// doorRect_left records the closed left door's bounds, and its width is how far the
		// runnable slides the door.
		doorRect_left = new Rect();
		doorRect_left.left = (int)door_left.getX();
		doorRect_left.top = (int)door_left.getY();
		doorRect_left.right = (int)door_left.getX() + door_left.getImage().getWidth();
		doorRect_left.bottom = (int)door_left.getY() + door_left.getImage().getHeight();
		


		float x = 152f;
		float y = 235f;
		float preX = x;
		float intervalX = 120.0f;
		float intervalY = 112f;
		// Lays out the position beans row by row with index = row*3+col: position 0 at (152,235),
		// position 1 at (272,235), position 3 at (152,347). They are created without an image
		// path.
		for(int i = 0; i < 3; i++)
		{
			x = preX;
			for(int j = 1 ; j <= 3; j ++)
			{
				int index = i * 3 + j - 1;
				items.put(board + index, new DrawableBean(context, x, y, 4));
				x += intervalX;
			}
			y += intervalY;
		}
		
		// Re-sorted after the new entries are added; the result of mapSort replaces items.
		items = Utils.mapSort(items);
		
		String assertPath;
		// Loads button1..8 into boardBitmaps[0..7]; each bean here only serves to decode the
		// image.
		for(int i = 0; i < 8; i++)
		{
			assertPath = assertDec + "level122_button" + (i + 1) + ".png";
			drawableBean = new DrawableBean(context, assertPath, 0, 0);
			boardBitmaps[i] = drawableBean.getImage();
		}
		
		// Puts tile boardPut[i] on position i; -1 leaves that position with a null image.
		for(int i = 0; i < boardPut.length; i++)
		{
			setBoard(i, boardPut[i]);
		}
	}
	


	@Override
	public void start(){

	}



	@Override
	public void destroy()
	{
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level068_toolbar_board");
		
		// Skips entries that are null or already recycled, so a second call does no further
		// recycling.
		for(int i = 0; i < boardBitmaps.length; i++)
		{
			Bitmap bitmap = boardBitmaps[i];
			if(bitmap != null && ! bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
	}



	@Override
	public void openTheDoor() {
		setOpen(true);
		// The merge and the door animation run on NextThread, so the calling BoardThread is not
		// held up by its 300 ms pause.
		NextThread nextThread = new NextThread();
		nextThread.start();
	}
	
	
	
	@Override
	
	public boolean onTouchEvent(MotionEvent event) 
	{
		// While a slide animates, every event is refused, including the down event, so that whole
		// gesture is dropped.
		if(isBoardMoving)
		{
			return false;
		}
		
		if(context.isLock)
		{
			return true;
		}
		
		DrawableBean drawableBean;
		
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				if(!isVictory && !isSuccess)
				{
					Bitmap bitmap;
					for(int i = 0; i < 9; i++)
					{
						drawableBean = items.get(board + i);
						// The blank normally has a null image and fails this test; the i == blank
						// branch only runs when an image has been set on it.
						if(drawableBean.getImage() != null
								&& Utils.isContainPoint(drawableBean, event.getX(), event.getY()))
						{
							if(i == blank)
							{
								bitmap = drawableBean.getImage();
								bitmap.recycle();
								
								drawableBean.setImage((Bitmap) null);
								
								invalidate();
								
								isHaveBlank = true;
								addProperty("level068_toolbar_board");
								
								return false;
							}
							
							if(isHaveBlank)
							{
								// 判断是否可以移动。
								
								// 判断是否需要向下移动
								if(blank - 3 == i && blank - 3 >= 0)
								{
									boardThread = new BoardThread(i, BoardThread.ORIENTATION_VERTICAL, BoardThread.ORIEN_POSITIVE, event.getX(), event.getY(), drawableBean.getX(), drawableBean.getY());
								}
								// 判断是否需要向右移动
								else if(blank - 1 == i && blank - 1 >= 0 && blank % 3 != 0)
								{
									boardThread = new BoardThread(i,BoardThread.ORIENTATION_HORIZONTAL, BoardThread.ORIEN_POSITIVE, event.getX(), event.getY(), drawableBean.getX(), drawableBean.getY());
								}
								// 判断是否需要向左移动
								else if(blank + 1 == i && blank + 1 < 9 && blank % 3 != 2)
								{
									boardThread = new BoardThread(i,BoardThread.ORIENTATION_HORIZONTAL, BoardThread.ORIEN_NEGATIVE, event.getX(), event.getY(), drawableBean.getX(), drawableBean.getY());
								}
								// 判断是否需要向上移动
								else if(blank + 3 == i && blank + 3 < 9)
								{
									boardThread = new BoardThread(i, BoardThread.ORIENTATION_VERTICAL, BoardThread.ORIEN_NEGATIVE, event.getX(), event.getY(), drawableBean.getX(), drawableBean.getY());
								}
							}
						}
					}
				}
				
				// Separate from the tile loop: once the door has fully opened, a tap on the arrow
				// ends the level.
				if(isVictory 
						&& Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
				{
					// 前往下一关
					context.playSound("victory");
					super.victory();
				}
				
				break;
			}
			
			case MotionEvent.ACTION_UP:
			{
				// Release starts the pending slide; clearing the reference keeps later moves from
				// dragging that tile.
				if(boardThread != null)
				{
					boardThread.start();
					boardThread = null;
				}
				
				
				break;
			}
			
			case MotionEvent.ACTION_MOVE:
			{
				if(boardThread != null)
				{
					drawableBean = items.get(board + boardThread.selectBoard);
					if(boardThread.orientation == BoardThread.ORIENTATION_HORIZONTAL)
					{
						float disX = event.getX() - boardThread.getDownX();
						
						if(boardThread.orien == BoardThread.ORIEN_POSITIVE)
						{
							// The tile follows the finger only within one step toward the blank
							// and only forward; a drag back toward its start leaves the tile where
							// it is.
							if(disX > 0 && disX < intervalX 
									&& boardThread.getPreX() + disX > drawableBean.getX())
							{
								drawableBean.setX(boardThread.getPreX() + disX);
								postInvalidate();
							}
						}else
						{
							if(disX < 0 && disX > -intervalX
									&& boardThread.getPreX() + disX < drawableBean.getX())
							{
								drawableBean.setX(boardThread.getPreX() + disX);
								postInvalidate();
							}
						}
					}else
					{
						float disY = event.getY() - boardThread.getDownY();
						
						if(boardThread.orien == BoardThread.ORIEN_POSITIVE)
						{
							if(disY > 0 && disY < intervalY 
									&& boardThread.getPreY() + disY > drawableBean.getY())
							{
								drawableBean.setY(boardThread.getPreY() + disY);
								postInvalidate();
							}
						}else
						{
							if(disY < 0 && disY > -intervalY
									&& boardThread.getPreY() + disY < drawableBean.getY())
							{
								drawableBean.setY(boardThread.getPreY() + disY);
								postInvalidate();
							}
						}
					}
					
					
				}
				break;
			}
		}
		
		return true;
	}

	
	private void checkVictory()
	{
		// This local flag shadows the field; every position must match, and the loop still scans
		// the rest after a mismatch.
		boolean isSuccess = true;
		for(int i = 0; i < boardPut.length; i++)
		{
			if(boardPut[i] != victory[i])
			{
				isSuccess = false;
			}
		}
		
		if(isSuccess)
		{
			// 门打开
			openTheDoor();
		}
	}
	
	/**
	 * Hit test over one step-sized cell from the bean's top-left corner, independent of the bean's
	 * image size.
	 */
	public boolean isContainPointBlank(DrawableBean drawableBean, float x, float y)
	{
		if(drawableBean != null)
		{
			if(x >= drawableBean.getX() && x <= drawableBean.getX() + intervalX
					&& y >= drawableBean.getY() && y <= drawableBean.getY() + intervalY)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A bitmapPositon of -1 clears the image; a position with no bean is ignored.
	 */
	private void setBoard(int position, int bitmapPositon)
	{
		Bitmap bitmap = null;
		if(bitmapPositon > -1)
		{
			bitmap = boardBitmaps[bitmapPositon];
		}
		
		DrawableBean drawableBean = items.get(board + position);
		
		if(drawableBean != null)
		{
			drawableBean.setImage(bitmap);
		}
	}
	
	
	/**
	 * Called after the tile at selectboard has moved onto the blank. Swapping the map entries
	 * keeps key board+N naming the bean drawn at N. Example: with blank 4 and selectboard 1,
	 * boardPut[4] takes the tile from position 1, boardPut[1] becomes -1 and blank becomes 1.
	 */
	public void setBlank(int selectboard) 
	{
		boardPut[blank] = boardPut[selectboard];
		boardPut[selectboard] = -1;
		
		DrawableBean blankdDrawableBean = items.get(board + blank);
		items.put(board + blank, items.get(board + selectboard));
		items.put(board + selectboard, blankdDrawableBean);
		
		blank = selectboard;
	}


	int moveWidth = 0;
	Handler handler = new Handler();
	
	/**
	 * Each run shifts the left door by DOORMOVESTEP and reschedules itself after THREADSLEEPTIME
	 * until the running total passes the door width; isVictory then enables the arrow. moveWidth
	 * is never reset.
	 */
	Runnable runnable = new Runnable() 
	{
		
		@Override
		public void run() 
		{
			if(items != null)
			{
				moveWidth += Global.DOORMOVESTEP;
				
				if(moveWidth <= doorRect_left.width())
				{
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else
				{
					// 胜利
					isVictory = true;
				}
			}
			
		}
	};
	
	/**
	 * Sets isSuccess first so tile touches stop, waits 300 ms, then draws every non-null tile
	 * image onto a copy of the door bitmap at its offset from the door, so the tiles move with the
	 * door. The board beans are removed, the old door bitmap is recycled, the next arrow is added,
	 * the map is re-sorted and the runnable is posted to the handler.
	 */
	class NextThread extends Thread
	{
		@Override
		public void run() 
		{
			isSuccess = true;
			try 
			{
				Thread.sleep(300);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
			
			DrawableBean doorDrawableBean = items.get("door_left");
			Bitmap doorBitmap = doorDrawableBean.getImage();
			doorDrawableBean.setImage((Bitmap) null);
			// The copy is the same size as the door, so any tile parts outside the door are cut
			// off when drawn.
			Bitmap myBitmap = Bitmap.createBitmap(doorBitmap.getWidth(), doorBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(myBitmap);
			canvas.drawBitmap(doorBitmap, 0, 0, null);
			
			for(int i = 0; i < boardPut.length; i++)
			{
				String key = board + i;
				DrawableBean drawableBean = items.get(key);
				items.remove(key);
				Bitmap bitmap =drawableBean.getImage(); 
				
				if(bitmap!=null)
				{
					canvas.drawBitmap(bitmap, drawableBean.getX() - doorDrawableBean.getX(), drawableBean.getY() - doorDrawableBean.getY(), null);
				}
			}
			
			doorBitmap.recycle();
			doorDrawableBean.setImage(myBitmap);
			
			items.put(arrow_next, new DrawableBean(context, 283.0f, 342.0f, R.drawable.level001_button_next_hd, 1));
			
			items = Utils.mapSort(items);
			
			handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		}
	}
	
	class BoardThread extends Thread
	{
		public static final int ORIENTATION_HORIZONTAL = 0;
		public static final int ORIENTATION_VERTICAL = 1;
		
		public static final int ORIEN_NEGATIVE = 0;
		public static final int ORIEN_POSITIVE = 1;
		
		public int orien = 0;
		public int selectBoard;
		public int orientation;
		private PointF downPointF = null;
		private PointF prePointF = null;
		
		/**
		 * The per-frame step, 15 scaled by zoomRate, applied once every interval milliseconds.
		 */
		private float moveStep = 15 * Global.zoomRate;
		
		private float step;
		
		private final int interval = 30;
		
		public BoardThread(int selectBoard, int orientation,int orien, float downx, float downY, float preX, float preY)
		{
			this.selectBoard = selectBoard;
			this.orientation = orientation;
			this.orien = orien;
			
			this.downPointF = new PointF(downx, downY);
			this.prePointF = new PointF(preX, preY);
		}
		
		@Override
		public void run()
		{
			isBoardMoving = true;
			
			if(orien == BoardThread.ORIEN_POSITIVE)
			{
				step = moveStep;
			}else
			{
				step = -moveStep;
			}
			
			float residue = 0;
			
			DrawableBean drawableBean = items.get(board + selectBoard);
			
			if(orientation == BoardThread.ORIENTATION_HORIZONTAL)
			{
				// A drag of less than 5 pixels cancels: the tile snaps back to its starting point
				// and the board does not change.
				float dis = Math.abs(drawableBean.getX() - getPreX());
				
				if(dis < 5)
				{
					drawableBean.setX(getPreX());
					postInvalidate();
					isBoardMoving = false;
					return;
				}
				
				// residue is the distance still to cover. With zoomRate 1, a step of 90 and a 40
				// px drag, residue goes 50, 35, 20, 5 with a 15 px move each time, then reaches
				// -10 and stops; the final placement below covers the last 5.
				residue = intervalX - dis;
			}else
			{
				float dis = Math.abs(drawableBean.getY() - getPreY());
				
				if(dis < 5)
				{
					drawableBean.setY(getPreY());
					postInvalidate();
					isBoardMoving = false;
					return;
				}
				
				residue = intervalY - dis;
			}
			
			while(true)
			{
				residue -= moveStep;
				if(residue > 0)
				{
					if(orientation == BoardThread.ORIENTATION_HORIZONTAL)
					{
						drawableBean.setX(drawableBean.getX() + step);
					}else
					{
						drawableBean.setY(drawableBean.getY() + step);
					}
					
					postInvalidate();
					
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else
				{
					break;
				}
				
			}
			
			// The final values are set exactly from the start point, removing any rounding left by
			// the steps, and the blank's bean is moved to the tile's old place before setBlank
			// swaps their keys.
			DrawableBean blankDrawableBean = items.get(board + blank);
			
			if(orientation == BoardThread.ORIENTATION_HORIZONTAL)
			{
				if(orien == BoardThread.ORIEN_POSITIVE)
				{
					drawableBean.setX(getPreX() + intervalX);
				}else
				{
					drawableBean.setX(getPreX() - intervalX);
				}
				blankDrawableBean.setX(getPreX());
			}else
			{
				if(orien == BoardThread.ORIEN_POSITIVE)
				{
					drawableBean.setY(getPreY() + intervalY);
				}else
				{
					drawableBean.setY(getPreY() - intervalY);
				}
				
				blankDrawableBean.setY(getPreY());
			}
			
			postInvalidate();
			
			setBlank(selectBoard);
			
			// The flag is cleared before checkVictory, which may start NextThread.
			isBoardMoving = false;
			
			checkVictory();
		}

		public float getDownX() {
			return downPointF.x;
		}

		public float getDownY() {
			return downPointF.y;
		}

		public float getPreX() {
			return prePointF.x;
		}
		public float getPreY() {
			return prePointF.y;
		}
	}
}
