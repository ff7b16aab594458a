/*
 * Runs a puzzle on a 4-by-5 grid of dots: the player wins by linking all nine inner dots (rows
 * 1–3, columns 1–3) in one drag made of at most four straight lines. Touch events feed
 * addNoteToPath, which accepts only steps to one of the eight neighbours of the last dot. It adds
 * a segment image to one of four route lists and counts direction changes, and onDraw draws the
 * board, those routes and the dots. Once check() passes during a move, fadeOut dims the shared
 * paint, then swaps in the exit items and starts openDoorRunnable. When the door finishes,
 * isVictory is set and the next-arrow can end the level.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;

public class Level39 extends LevelView {
	
	private static final String screenBackground = "screenBackground";
	private static final String bg1 = "bg1";
	private static final String arrow_next = "arrow_next";
	
	private static final int ROW = 4;
	private static final int COLUMN = 5;
	private static final int MAX_LINES = 4;
	
	/**
	 * Dot top-left coordinates use the column to index the X array and the row to index the Y
	 * array; each route array has one entry fewer along any axis its segment spans, because it is
	 * indexed by the smaller endpoint coordinate.
	 */
	private static final float[] NOTES_POSITION_X={40f,166f,292f,416f,540f};
	private static final float[] NOTES_POSITION_Y={118f,245f,371f,497f};
	private static final float[] ROUTE1_POSITION_X={62f,189f,315f,441f};
	private static final float[] ROUTE1_POSITION_Y={131f,258f,384f,510f};
	private static final float[] ROUTE23_POSITION_X={60f,185f,312f,438f};
	private static final float[] ROUTE23_POSITION_Y={141f,268f,392f};				
	private static final float[] ROUTE4_POSITION_X={50f,177f,303f,429f,553f};
	private static final float[] ROUTE4_POSITION_Y={141f,268f,394f};
	
	
	/**
	 * Dots of the current drag in order; the last one is where the next step must connect.
	 */
	private static ArrayList<Note> path;
	private DrawableBean board;
	
	private Paint paint;
	/**
	 * Set once the win is detected so fadeOut is scheduled only once.
	 */
	private boolean lock;
	private boolean isVictory;					
	/**
	 * Straight lines in the current path: 1 after the first segment, plus one at each direction
	 * change; going past 4 resets the path.
	 */
	private int lineCount;
	/**
	 * Cleared by resetPath, so a drag that broke the rules adds no more dots until ACTION_UP sets
	 * it again.
	 */
	private boolean isRelease;
	/**
	 * Turned off after the fade so the board and dots are no longer drawn.
	 */
	private boolean canDrawNote;
	
	/**
	 * Segment images grouped by image: route1 for steps where position_x stays the same, route4
	 * where position_y stays the same, and route2 and route3 for the two diagonal orientations.
	 */
	private ArrayList<DrawableBean> _route1;
	private ArrayList<DrawableBean> _route2;
	private ArrayList<DrawableBean> _route3;	
	private ArrayList<DrawableBean> _route4;	
	
	/**
	 * Current fade value of the shared paint, starting at its initial opacity.
	 */
	private int alpha;
	/**
	 * All 20 dots in row-major order, index = row * 5 + column.
	 */
	private Note [] notes = new Note[20];
	
	private Handler handler = new Handler();	
	
	private int doorWidth;
	int moveWidth = 0;
	/**
	 * Slides the left door one step left per tick, reposting itself, until the total shift exceeds
	 * the door width; then it marks victory.
	 */
	Runnable openDoorRunnable = new Runnable() {
		@Override
		public void run() {
			if (items != null && moveWidth <= doorWidth) {
				items.get("door_left").setX(items.get("door_left").getX()
						- Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
			} else {
				isVictory = true;
			}
			postInvalidate();
		}
	};
		
	/**
	 * Lowers the shared paint's alpha by 7 per tick; from the default 255 this takes 37 ticks (255
	 * − 7·36 = 3, then −4 is clamped to 0). onDraw draws the board, routes and dots with this
	 * paint, so they all fade together.
	 */
	Runnable fadeOut = new Runnable()
	{
		@Override
		public void run()
		{
			if(alpha > 0)
			{
				alpha = paint.getAlpha()-7;
				if(alpha < 0) alpha = 0;
				paint.setAlpha(alpha);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}
			else
			{
				// Fade done: clear the drawn path, stop drawing the board and dots, add the
				// backdrop and next-arrow, re-sort the item map as the constructor does, and start
				// the door.
				resetPath();
				canDrawNote = false;
				items.put(bg1, new DrawableBean(context, 122, 216, R.drawable.level001_bg1_hd,0));
				items.put(arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd,2));
				items = Utils.mapSort(items);
				handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
			}
			postInvalidate();
		}
	};
	
	public Level39(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0,R.drawable.level039_bg_hd, 1));
		
		DrawableBean db = new DrawableBean(context, 118, 208,R.drawable.level039_door_hd, 3);
		items.put("door_left", db);
		doorRect_left = new Rect();
		doorRect_left.left = (int) db.getX();
		doorRect_left.top = (int) db.getY();
		doorRect_left.right = (int) db.getX() + db.getImage().getWidth();
		doorRect_left.bottom = (int) db.getY() + db.getImage().getHeight();
		doorWidth = db.getImage().getWidth();
		
		board = new DrawableBean(context, 45, 131,R.drawable.level039_board_hd, 3);
		
		// The top row and the first and last columns get button_1, and the inner 3x3 block gets
		// button_0; NScount fills the array row-major, so the inner dots are indices 6–8, 11–13
		// and 16–18, the ones check() tests.
		int NScount = 0;
		for(int i=0; i<ROW; i++)
		{
			for(int j=0; j<COLUMN; j++)
			{
				if(i!=0 && j !=0 && j!=COLUMN-1)
				{
					DrawableBean	ib = new DrawableBean(context, NOTES_POSITION_X[j], NOTES_POSITION_Y[i],R.drawable.level039_button_0_hd, 4);
					notes[NScount] = new Note(i, j, ib, true);
				}
				else
				{
					DrawableBean	ib = new DrawableBean(context, NOTES_POSITION_X[j], NOTES_POSITION_Y[i],R.drawable.level039_button_1_hd, 4);
					notes[NScount] = new Note(i, j, ib, false);
				}
				NScount++;
			}
		}
		items = Utils.mapSort(items);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		isVictory = false;	
		path = new ArrayList<Note>();
		lineCount = 0;
		isRelease = true;
		canDrawNote = true;
		
		lock = false;				
		_route1 = new ArrayList<DrawableBean>();
		_route2 = new ArrayList<DrawableBean>();
		_route3 = new ArrayList<DrawableBean>();
		_route4 = new ArrayList<DrawableBean>();
	
		alpha = paint.getAlpha();
	}
	
	@Override
	void start() {
		context.showPropertys("level013_toolbar_hammer_hd");
		context.showPropertys("level037_obstacle3_hd");
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);	
			// Board first, then segments, then dots, so the dot images sit on top of the lines;
			// all use paint, so fadeOut's alpha applies.
			if(canDrawNote)
			{
				canvas.drawBitmap(board.getImage(), board.getX(),board.getY(), paint);
			}
			if(_route1 != null)
			{
				for (int i = 0; i < _route1.size(); i++)
				{
					DrawableBean ib = _route1.get(i);
					canvas.drawBitmap(ib.getImage(), ib.getX(),ib.getY(), paint);
				}
			}
			if(_route2 != null)
			{
				for (int i = 0; i < _route2.size(); i++)
				{
					DrawableBean ib = _route2.get(i);
					canvas.drawBitmap(ib.getImage(), ib.getX(),ib.getY(), paint);
				}
			}
			if(_route3 != null)
			{
				for (int i = 0; i < _route3.size(); i++)
				{
					DrawableBean ib = _route3.get(i);
					canvas.drawBitmap(ib.getImage(), ib.getX(),ib.getY(), paint);
				}
			}	
			if(_route4 != null)
			{
				for (int i = 0; i < _route4.size(); i++)
				{
					DrawableBean ib = _route4.get(i);
					canvas.drawBitmap(ib.getImage(), ib.getX(),ib.getY(), paint);
				}
			}	
			if(canDrawNote)
			{
				for (Note n : notes) {
					DrawableBean ib = n.ib;
					canvas.drawBitmap(ib.getImage(), ib.getX(),ib.getY(), paint);
				}
			}
	}
	
	@Override
	void destroy() {
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {			
		if(!context.isLock)
		{
			switch (event.getAction()) {
			// After victory, a tap on the next-arrow ends the level; otherwise a tap on a dot
			// starts or extends the path.
			case MotionEvent.ACTION_DOWN:	
				if (isVictory) {
					if (Utils.isContainPoint(items.get(arrow_next), event.getX(),
							event.getY())) {
						context.playSound("victory");
						super.victory();
						return true;
					}	
				}
				Note n = isAnyNoteClick(event.getX(),event.getY());
				if(n != null && isRelease) {
					addNoteToPath(n);
				}
				break;
			// Lifting the finger discards the path; isRelease must be set after resetPath, which
			// clears it, or the next drag could add no dots.
			case MotionEvent.ACTION_UP:
				resetPath();
				isRelease = true;
				
				break;
			case MotionEvent.ACTION_MOVE:
				// The win test runs on each move before the dot under the finger is added, so the
				// win is seen on the first move after the ninth inner dot is linked.
				if(!lock && lineCount <= 4 && check())
				{
					lock = true;
					handler.postDelayed(fadeOut, Global.THREADSLEEPTIME);
				}
				else
				{
					Note note = isAnyNoteClick(event.getX(),event.getY());
					if(note != null && isRelease) {
						addNoteToPath(note);
					}
				}
				break;
			}
		}	
		postInvalidate();
		return true;
	}
	
	/**
	 * Ignores the same dot again and any jump of more than one position on either axis. For each
	 * step it sets the previous dot's direction code (0/1 along position_y, 2/3 along position_x,
	 * 4–7 diagonals) and queues a segment image anchored at the smaller coordinate on each axis.
	 * Example: from position_x 1, position_y 3 to position_y 2 gives direction 0 and a route1
	 * image at (315, 258).
	 */
	private void addNoteToPath(Note current)
	{
		if(!path.isEmpty())
		{
			int len = path.size();
			Note pre = path.get(len-1);
			
			if(pre == current)   return;
			if(Math.abs(current.position_x-pre.position_x) >1)  return;
			if(Math.abs(current.position_y-pre.position_y) >1)  return;
			
			DrawableBean ib = null;	
			if(current.position_x == pre.position_x)
			{
				if(current.position_y < pre.position_y)
				{
					pre.direction = 0;
					ib = new DrawableBean(context, ROUTE1_POSITION_X[current.position_y], ROUTE1_POSITION_Y[current.position_x],R.drawable.level039_route_1_hd, 7);
				}
				else 
				{
					pre.direction = 1;
					ib = new DrawableBean(context, ROUTE1_POSITION_X[pre.position_y], ROUTE1_POSITION_Y[pre.position_x],R.drawable.level039_route_1_hd, 7);
				}
				_route1.add(ib);
			}			
			else if(current.position_x < pre.position_x)
			{
				if(current.position_y == pre.position_y)
				{
					pre.direction = 2;
					ib = new DrawableBean(context, ROUTE4_POSITION_X[pre.position_y], ROUTE4_POSITION_Y[current.position_x],R.drawable.level039_route_4_hd, 7);
					_route4.add(ib);
				}
				else if(current.position_y < pre.position_y)
				{
					pre.direction = 4;
					ib = new DrawableBean(context, ROUTE23_POSITION_X[current.position_y], ROUTE23_POSITION_Y[current.position_x],R.drawable.level039_route_2_hd, 7);
					_route2.add(ib);
				}
				else
				{
					pre.direction = 5;
					ib = new DrawableBean(context, ROUTE23_POSITION_X[pre.position_y], ROUTE23_POSITION_Y[current.position_x],R.drawable.level039_route_3_hd, 7);
					_route3.add(ib);
				}
			}
			else
			{
				if(current.position_y == pre.position_y)
				{
					pre.direction = 3;
					ib = new DrawableBean(context, ROUTE4_POSITION_X[pre.position_y], ROUTE4_POSITION_Y[pre.position_x],R.drawable.level039_route_4_hd, 7);
					_route4.add(ib);
				}
				else if(current.position_y < pre.position_y)
				{
					pre.direction = 6;						
					ib = new DrawableBean(context, ROUTE23_POSITION_X[current.position_y], ROUTE23_POSITION_Y[pre.position_x],R.drawable.level039_route_3_hd, 7);
					_route3.add(ib);
				}
				else
				{
					pre.direction = 7;								
					ib = new DrawableBean(context, ROUTE23_POSITION_X[pre.position_y], ROUTE23_POSITION_Y[pre.position_x],R.drawable.level039_route_2_hd, 7);
					_route2.add(ib);
				}
			}
			
			// A new line starts whenever this step's direction differs from the previous step's.
			// Example: directions 1, 1, 7 give counts 1, 1, 2.
			if(len-2 >= 0)
			{
				Note ppre = path.get(len-2);
				if(ppre.direction != pre.direction) lineCount++;
			}
			else {
				lineCount = 1;
			}
		}
		// A fifth line wipes the whole path and blocks adding until release, instead of adding
		// current; otherwise current is marked linked and shows button_1.
		if(lineCount >  4)
		{
			resetPath();
		}
		else
		{
			path.add(current);
			current.isLinked = true;
			current.chageImage(R.drawable.level039_button_1_hd);
		}
	}
	
	/**
	 * Returns the first dot in row-major order whose image contains the point, or null.
	 */
	private Note isAnyNoteClick(float x, float y)
	{
		for (Note n : notes) {
			if(Utils.isContainPoint(n.ib, x, y))
			{
				return n;
			}
		}
		return null;
	}
	
	/**
	 * Every path dot goes back to unlinked with button_0, and all segment lists empty.
	 */
	private void resetPath()
	{
		for (int i = 0; i < path.size(); i++) {
			Note ni = path.get(i);
			ni.isLinked = false;
			ni.chageImage(R.drawable.level039_button_0_hd);
		}
		path.clear();
		_route1.clear();
		_route2.clear();
		_route3.clear();
		_route4.clear();
		lineCount = 0;
		isRelease = false;
	}
	
	/**
	 * True only when all nine inner dots are linked; border dots are not required.
	 */
	private boolean check()
	{
		if(notes[6].isLinked&& notes[7].isLinked&& notes[8].isLinked
		 &&notes[11].isLinked &&notes[12].isLinked&& notes[13].isLinked
		 &&notes[16].isLinked &&notes[17].isLinked&& notes[18].isLinked
		)
		{
			return true;
		}
		return false;
	}
}
