/*
 * Runs a 3x3 sliding-tile puzzle drawn over a door. The constructor lays out nine cell beans keyed
 * "board0".."board8" in row-major order and paints them from boardPut, where each value indexes
 * boardBitmaps and -1 marks the empty cell tracked by blank. A touch-down on a tile beside the
 * blank creates a BoardThread, ACTION_MOVE drags the tile, and ACTION_UP starts the thread, which
 * either snaps the tile back or slides it into the blank and calls setBlank. Filling the blank
 * with the toolbar board piece runs checkVictory. A match starts NextThread, which merges the
 * tiles into the door image and posts runnable to slide the door away.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

public class Level76 extends LevelView {
	private final int[] boardResouces = new int[]{
			R.drawable.level076_1,R.drawable.level076_2,R.drawable.level076_3,
			R.drawable.level076_5,R.drawable.level076_6,R.drawable.level076_7,
			R.drawable.level076_9};
	/**
	 * Decoded tile images, indexed by boardPut values and recycled in destroy.
	 */
	private  Bitmap[] boardBitmaps = new Bitmap[boardResouces.length];
	/**
	 * Tile index at each cell in row-major order, with -1 for the empty cell; setBlank keeps it in
	 * step with blank and with the items entries.
	 */
	private final int[] boardPut = new int[]{6,4,5,1,-1,1,2,4,0};
	/**
	 * Target layout compared element by element in checkVictory; the -1 at index 4 means the empty
	 * cell must be back in the centre.
	 */
	private final int[] victory = new int[]{0,1,2,4,-1,4,5,1,6};
	/**
	 * Per-cell drag limit and slide distance, also used as the hit size of an empty cell, which
	 * has no image to measure.
	 */
	private final float intervalX = 96*Global.zoomRate;
	private final float intervalY = 87*Global.zoomRate;
	/**
	 * Set by runnable once the door has fully moved; it enables the arrow_next tap and ends puzzle
	 * input.
	 */
	private boolean isVictory = false;
	private int blank = 4;
	private BoardThread boardThread = null;
	/**
	 * True while a BoardThread animates; onTouchEvent ignores every touch meanwhile.
	 */
	private boolean isBoardMoving = false;
	/**
	 * False while the toolbar board fills the empty cell, which blocks sliding until the piece is
	 * taken out again.
	 */
	private boolean isHaveBlank = true;
	private boolean isSuccess = false;
	int moveWidth = 0;
	private final String screenBackground = "screenBackground";
	private final String board = "board";
	private final String arrow_next = "arrow_next";
	Handler handler = new Handler();
	/**
	 * Moves door_left left by DOORMOVESTEP per tick and reposts itself until the running moveWidth
	 * passes the door's width, then sets isVictory.
	 */
	Runnable runnable = new Runnable(){
		@Override
		public void run() {
			if(items != null){
				moveWidth += Global.DOORMOVESTEP;
				if(moveWidth <= doorRect_left.width()){
					((DrawableBean)items.get("door_left")).setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{		
					isVictory = true;
				}
			}
		}
	};
	public Level76(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0f, 0f, R.drawable.level076_bg , 0));
		DrawableBean doorLeft = new DrawableBean(context, 127f, 218f, R.drawable.level076_door, 2);
		items.put("door_left", doorLeft);
		
		// Door bounds are taken before any movement; runnable uses their width as the total
		// travel.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		float x = 126f;
		float y = 218f;
		float preX = x;
		float interval1 = 128f;
		float interval2 = 116f;
		// Cell index is i*3+j-1, so it runs 0..8; for example i=1, j=1 gives "board3", the left
		// cell of the middle row.
		for(int i=0;i<3;i++){
			x = preX;
			for(int j=1;j<=3;j++){
				items.put(board + (i*3+j-1), new DrawableBean(context, x, y, 4));
				x += interval1;
			}
			y += interval2;
		}
		items = Utils.mapSort(items);
        DrawableBean temp = null;
		// Each image is loaded once and setBoard hands the same Bitmap to every cell with that
		// index, so repeated values in boardPut share one image.
		for(int i=0;i< boardBitmaps.length;i++){
			temp = new DrawableBean(context, boardResouces[i], 0);
			boardBitmaps[i] = temp.getImage();
        }
		for(int i=0;i<boardPut.length;i++){
			setBoard(i,boardPut[i]);
		}
	}
	void destroy(){
		for(int i=0;i< boardBitmaps.length;i++){
			if(boardBitmaps[i] != null && !boardBitmaps[i].isRecycled())
				boardBitmaps[i].recycle();
        }
	}
	void start() {
		context.showPropertys("level045_knife_toolbar_hd");
		context.showPropertys("level059_toolbar_torch");
		context.showPropertys("level068_toolbar_board");
	}
	public boolean onTouchEvent(MotionEvent event) {
		// An animating tile owns the board until it ends; returning false drops the rest of this
		// gesture.
		if(isBoardMoving) return false;
		if(!context.isLock){
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(!isVictory && !isSuccess){
						for(int i=0;i<9;i++){
							DrawableBean board = (DrawableBean) items.get(this.board + i);
							// An empty cell accepts only the toolbar board piece, and only that
							// placement triggers checkVictory.
							if(board.getImage() == null){
								if(isContainPointBlank(board, event.getX(), event.getY())){
									String pro = getProperty();
									if(pro != null && !pro.equals("") && pro.equals("level068_toolbar_board")){
										removeProperty("level068_toolbar_board");
										isHaveBlank = false;
										board.setImage(R.drawable.level076_5);
										invalidate();
										checkVictory();
										return false;
									}
								}
							}else{
								if(Utils.isContainPoint(board, event.getX(), event.getY())){
									// Tapping the filled empty cell recycles the piece's image,
									// returns the piece to the toolbar and re-enables sliding.
									if(i == blank){
										board.getImage().recycle();
										board.setImage((Bitmap)null);
										invalidate();
										isHaveBlank = true;
										addProperty("level068_toolbar_board");
										return false;
									}else{
										// Only a tile directly beside the blank can move, and the
										// % 3 tests stop moves that wrap between rows: with
										// blank=3, i=2 equals blank-1 but is rejected. POSITIVE
										// means the tile moves toward larger x or y.
										if(isHaveBlank){
											if( blank - 3 == i && (blank-3) >= 0)
												boardThread = new BoardThread(i,BoardThread.ORIENTATION_VERTICAL,BoardThread.ORIEN_POSITIVE,event.getX(),event.getY(),board.getX(),board.getY());
											else if( blank - 1 == i && (blank-1) >= 0 && blank % 3 != 0)
												boardThread = new BoardThread(i,BoardThread.ORIENTATION_HORIZONTAL,BoardThread.ORIEN_POSITIVE,event.getX(),event.getY(),board.getX(),board.getY());
											else if( (blank + 1 == i) && ((blank + 1) < 9) && blank % 3 != 2)
												boardThread = new BoardThread(i,BoardThread.ORIENTATION_HORIZONTAL,BoardThread.ORIEN_NEGATIVE,event.getX(),event.getY(),board.getX(),board.getY());
											else if( blank + 3 == i && (blank + 3) < 9)
												boardThread = new BoardThread(i,BoardThread.ORIENTATION_VERTICAL,BoardThread.ORIEN_NEGATIVE,event.getX(),event.getY(),board.getX(),board.getY());
										}
									}								
								}
							}
						}
					}
					if(isVictory){
						 if(Utils.isContainPoint((DrawableBean)items.get(arrow_next), event.getX(), event.getY())) {
							 context.playSound("victory");
							 super.victory();
						 }
					}
					break;
				case MotionEvent.ACTION_UP:
					// Tile movement starts only on release, so the thread can decide between
					// snapping back and finishing the slide.
					if(boardThread != null){
						boardThread.start();
						boardThread = null;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// The tile follows the finger offset from its start position, only toward the
					// blank, by less than one cell, and never back past where it already is.
					if(boardThread != null){
						DrawableBean selectBoard = (DrawableBean) items.get(this.board + boardThread.selectBoard);
						if(boardThread.orientation == BoardThread.ORIENTATION_HORIZONTAL){
							float offSet = event.getX() - boardThread.getDownX();
							if(boardThread.orien == BoardThread.ORIEN_POSITIVE){
								if(offSet > 0 && offSet < intervalX && (offSet + boardThread.getPreX()) > selectBoard.getX()){
									selectBoard.setX(offSet + boardThread.getPreX());
									postInvalidate();
								}
							}else{
								if(offSet < 0 && offSet > -intervalX && (offSet + boardThread.getPreX()) < selectBoard.getX()){
									selectBoard.setX(offSet + boardThread.getPreX());
									postInvalidate();
								}
							}
						}else{
							float offSet = event.getY() - boardThread.getDownY();
							if(boardThread.orien == BoardThread.ORIEN_POSITIVE){
								if(offSet > 0 && offSet < intervalY && (offSet + boardThread.getPreY()) > selectBoard.getY()){
									selectBoard.setY(offSet + boardThread.getPreY());
									postInvalidate();
								}
							}else{
								if(offSet < 0 && offSet > -intervalY && (offSet + boardThread.getPreY()) < selectBoard.getY()){
									selectBoard.setY(offSet + boardThread.getPreY());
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
	/**
	 * This runs only right after the empty cell is filled, so a correct layout with the piece
	 * still out does not win.
	 */
	private void checkVictory(){
		boolean isSuccess = true;
		for(int i=0;i<boardPut.length;i++){
			if(boardPut[i] != victory[i]) 
				isSuccess = false;
		}
		if(isSuccess){
			new NextThread().start();
		}
	}
	/**
	 * A bitmapPositon of -1 gives a null image and leaves the cell empty.
	 */
	private void setBoard(final int position,final int bitmapPositon){
		Bitmap bitmap = null;
		if(bitmapPositon > -1)	 bitmap = boardBitmaps[bitmapPositon];
		DrawableBean drawableBean = (DrawableBean) items.get(board + position);
		if(drawableBean != null) drawableBean.setImage(bitmap);	
	}
	public boolean isContainPointBlank(DrawableBean drawableBean,float x,float y){
		return drawableBean != null && 
		x >= drawableBean.getX() && x <= drawableBean.getX() + intervalX
		&& y >= drawableBean.getY() && y <= drawableBean.getY() + intervalY;
	}
	/**
	 * Swaps both the model and the items entries, so the key board+i always names the bean drawn
	 * at cell i; the moved tile's old cell becomes the blank.
	 */
	public void setBlank(final int selectboard){
		boardPut[blank] = boardPut[selectboard];
		boardPut[selectboard] = -1;		
		DrawableBean blankdDrawableBean = (DrawableBean) items.get(board + blank);
		items.put(board + blank, (DrawableBean) items.get(this.board + selectboard));
		items.put(board + selectboard, blankdDrawableBean);
		blank = selectboard;
	}
	/**
	 * Animates a released drag to completion or cancels it, working on the bean at selectBoard and
	 * the current blank.
	 */
	class BoardThread extends Thread{
		public static final int ORIENTATION_HORIZONTAL = 0;
		public static final int ORIENTATION_VERTICAL = 1;
		public static final int ORIEN_NEGATIVE = 0;
		public static final int ORIEN_POSITIVE = 1;
		private final int interval = 30;
		public int selectBoard;
		public int orientation;
		public int orien = ORIEN_NEGATIVE;
		private float step;
		private PointF downPointF = null;
		private PointF prePointF = null;
		private float moveStep = 15 * Global.zoomRate;
		public BoardThread(final int selectBoard,final int orientation,final int orien,final float downX,final float downY,final float preX,final float preY){
			this.selectBoard = selectBoard;
			this.orientation = orientation;
			this.orien = orien;
			downPointF = new PointF(downX,downY);
			prePointF = new PointF(preX,preY);
		}
		@Override
		public void run() {
			DrawableBean drawableBean = null;
			DrawableBean blankDrawableBean = null;
			isBoardMoving = true;
			if(orien == ORIEN_POSITIVE)
				step = moveStep;
			else 
				step = -moveStep;
			drawableBean = (DrawableBean) items.get(board + selectBoard);
			float tempStep = 0,xStep = 0;
			if(orientation == ORIENTATION_HORIZONTAL){
				xStep = Math.abs(drawableBean.getX() - getPreX());
				if(xStep < 5){
					drawableBean.setX(getPreX());
					postInvalidate();
					isBoardMoving = false;
					return;
				}
				else tempStep = intervalX - xStep;
			}else{
				xStep = Math.abs(drawableBean.getY() - getPreY());
				if(xStep < 5){
					drawableBean.setY(getPreY());
					postInvalidate();
					isBoardMoving = false;
					return;
				}
				else tempStep = intervalY - xStep;
			}
			while(true){
				tempStep -= moveStep;
				if(tempStep > 0){
					if(orientation == ORIENTATION_HORIZONTAL){
						drawableBean.setX(drawableBean.getX() + step);
					}else{
						drawableBean.setY(drawableBean.getY() + step);
					}
				}else{
					// Final positions are set exactly rather than summed from steps, so the tile
					// lands one full interval away; the empty bean takes the tile's old spot.
					blankDrawableBean = (DrawableBean) items.get(board + blank);
					if(orientation == ORIENTATION_HORIZONTAL){
						if(orien == ORIEN_POSITIVE){
							drawableBean.setX(getPreX() + intervalX);
						}else{
							drawableBean.setX(getPreX() - intervalX);
						}
						blankDrawableBean.setX(getPreX());
					}else{
						if(orien == ORIEN_POSITIVE){
							drawableBean.setY(getPreY() + intervalY);
						}else{
							drawableBean.setY(getPreY() - intervalY);
						}
						blankDrawableBean.setY(getPreY());
					}
					postInvalidate();
					// The swap happens after both beans are placed, so the keys match what is
					// drawn.
					setBlank(selectBoard);
					isBoardMoving = false;
					return;
				}
				postInvalidate();
				try {
					sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		public float getDownX(){
			return downPointF.x;
		}
		public float getDownY(){
			return downPointF.y;
		}
		public float getPreX(){
			return prePointF.x;
		}
		public float getPreY(){
			return prePointF.y;
		}
	}
	/**
	 * Freezes the solved board into the door image and starts the door slide.
	 */
	class NextThread extends Thread{
		@Override
		public void run() {
			DrawableBean drawableBean = null;
			// Set before the pause so puzzle taps stop at once.
			isSuccess = true;
			try {
				sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			drawableBean = (DrawableBean) items.get("door_left");
			Bitmap doorBitmap = drawableBean.getImage();
			drawableBean.setImage((Bitmap)null);
			Bitmap mBitmap = null; 
			DrawableBean temp = null;
			// The door and each tile are drawn into one new bitmap, with tiles offset relative to
			// the door, so they move together. Every cell has an image here because the empty cell
			// was just filled.
			mBitmap = Bitmap.createBitmap(doorBitmap.getWidth(), doorBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas finalCanvas = new Canvas(mBitmap);
			finalCanvas.drawBitmap(doorBitmap,0,0,null);
			for(int i=0;i<boardPut.length;i++){
				temp = (DrawableBean) items.get(board + i);
				// The board entries are removed, so later lookups of board keys return null.
				items.remove(board + i);
				finalCanvas.drawBitmap(temp.getImage(), temp.getX() - drawableBean.getX(), temp.getY() - drawableBean.getY(), null);
			}
			doorBitmap.recycle();
			drawableBean.setImage(mBitmap);
			items.put(arrow_next, new DrawableBean(context, 283f, 342f, R.drawable.level001_button_next_hd, 1));
			items = Utils.mapSort(items);
			// Hands off to runnable, which moves the composite door away.
			handler.postDelayed(runnable, Global.THREADSLEEPTIME);
		}
	}
}
