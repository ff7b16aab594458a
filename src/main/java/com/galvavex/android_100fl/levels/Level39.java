/*
 * Runs a one-stroke line puzzle on a grid of 4 rows and 5 columns of note buttons. Dragging across
 * neighbouring notes, diagonals included, links them and lays a segment image between each pair,
 * and lifting the finger clears the stroke. A stroke may bend into at most MAX_LINES straight
 * lines; going past that wipes it and ignores input until the finger lifts. Once all nine inner
 * notes are linked, fadeOut dims the shared paint to zero. Then openTheDoor hides the grid, and
 * openDoorRunnable slides the door left until the next arrow can be tapped.
 */
package com.galvavex.android_100fl.levels;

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

import java.util.ArrayList;

public class Level39 extends LevelView {
	private static final String screenBackground = "screenBackground";
	private static final String bg1 = "bg1";
	private static final String arrow_next = "arrow_next";

	/**
	 * Top-left drawing positions of the note buttons: X by column (5 entries) and Y by row (4
	 * entries).
	 */
	private static final float[] NOTES_POSITION_X = { 40, 166, 292, 416, 540 };
	private static final float[] NOTES_POSITION_Y = { 118, 245, 371, 497 };

	/**
	 * Horizontal segments sit between two columns, so X has one entry per column gap (4) and Y one
	 * entry per row.
	 */
	private static final float[] ROUTE1_POSITION_X = { 62, 189, 315, 441 };
	private static final float[] ROUTE1_POSITION_Y = { 131, 258, 384, 510 };

	/**
	 * Diagonal segments fill a gap in both directions: 4 column gaps by 3 row gaps.
	 */
	private static final float[] ROUTE23_POSITION_X = { 60, 185, 312, 438 };
	private static final float[] ROUTE23_POSITION_Y = { 141, 268, 392 };

	/**
	 * Vertical segments use one X per column and one Y per row gap.
	 */
	private static final float[] ROUTE4_POSITION_X = { 50, 177, 303, 429, 553 };
	private static final float[] ROUTE4_POSITION_Y = { 141, 268, 394 };

	private static final int COLUMN = 5;
	private static final int ROW = 4;
	private static final int MAX_LINES = 4;

	private boolean isVictory;

	private Note[] notes = new Note[COLUMN * ROW];
	/**
	 * Notes in stroke order; the field is static, so each constructor replaces it with a new list.
	 */
	private static ArrayList<Note> path;

	private DrawableBean board;

	private Handler handler = new Handler();
	private boolean canDrawNote;

	private Paint paint;
	/**
	 * Number of straight lines in the current stroke; it stays 0 while the stroke has fewer than
	 * two notes.
	 */
	private int lineCount;
	/**
	 * False from resetPath until the next ACTION_UP, so notes touched in between are not added.
	 */
	private boolean isRelease;
	/**
	 * Set once the puzzle is solved, so fadeOut is posted only once.
	 */
	private boolean lock;

	/**
	 * Segment images by shape, as chosen in addNoteToPath: route 1 horizontal, route 2 joins a
	 * note to the one below-right, route 3 to the one below-left, route 4 vertical.
	 */
	private ArrayList<DrawableBean> _route1;
	private ArrayList<DrawableBean> _route2;
	private ArrayList<DrawableBean> _route3;
	private ArrayList<DrawableBean> _route4;
	/**
	 * Working copy of the paint alpha; it starts at a new Paint's 255 and fadeOut steps it down.
	 */
	private int alpha;
	private int doorWidth;

	public Level39(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level039_bg_hd, 1));

		DrawableBean doorLeft = new DrawableBean(context, 118, 208, R.drawable.level039_door_hd, 3);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		doorWidth = doorLeft.getImage().getWidth();

		board = new DrawableBean(context, 45, 131, R.drawable.level039_board_hd, 3);
		int count = 0;
		// count walks in row-major order, so a note's index is row*COLUMN + column; for example
		// row 1, column 1 gives 6, which check() relies on.
		for (int i = 0; i < ROW; i++) {
			for (int j = 0; j < COLUMN; j++) {

				// The top row and the left and right columns form the outer ring; the inner notes
				// are rows 1 to 3, columns 1 to 3.
				if (i == 0 || j == 0 || j == COLUMN - 1) {
					DrawableBean ib = new DrawableBean(context, NOTES_POSITION_X[j], NOTES_POSITION_Y[i],
							R.drawable.level039_button_1_hd, 4);

					notes[count] = new Note(i, j, ib, false);
				} else {
					DrawableBean ib = new DrawableBean(context, NOTES_POSITION_X[j], NOTES_POSITION_Y[i],
							R.drawable.level039_button_0_hd, 4);
					notes[count] = new Note(i, j, ib, true);
				}

				count++;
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
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The board, the routes and the notes all draw with the shared paint, so fadeOut's alpha
		// fades them together.
		if (canDrawNote) {
			canvas.drawBitmap(board.getImage(), board.getX(), board.getY(), paint);
		}

		if (_route1 != null) {
			for (int i = 0; i < _route1.size(); i++) {
				DrawableBean ib = _route1.get(i);
				canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
			}
		}

		if (_route2 != null) {
			for (int i = 0; i < _route2.size(); i++) {
				DrawableBean ib = _route2.get(i);
				canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
			}
		}

		if (_route3 != null) {
			for (int i = 0; i < _route3.size(); i++) {
				DrawableBean ib = _route3.get(i);
				canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
			}
		}

		if (_route4 != null) {
			for (int i = 0; i < _route4.size(); i++) {
				DrawableBean ib = _route4.get(i);
				canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
			}
		}

		// Notes are drawn after the routes, so the buttons cover the segment ends.
		if (canDrawNote) {
			for (Note n : notes) {
				DrawableBean ib = n.ib;
				canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
			}

		}
	}

	@Override
	public void openTheDoor() {
		super.setOpen(true);
		// Clearing the path also empties the route lists, so no segments remain over the opened
		// door.
		resetPath();
		canDrawNote = false;
		items.put(bg1, new DrawableBean(context, 122, 216, R.drawable.level001_bg1_hd, 0));
		DrawableBean next = new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 2);
		items.put(arrow_next, next);

		items = Utils.mapSort(items);

		handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the activity lock is set, touches change nothing but still trigger a redraw.
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isVictory) {
					if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
						return true;
					}
				}
				Note n00 = isAnyNoteClick(event.getX(), event.getY());
				// isRelease is false after a stroke was cut off, so drawing again needs an
				// ACTION_UP first.
				if (n00 != null && this.isRelease) {
					addNoteToPath(n00);
					break;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The solution is checked before the note under the finger is added, so a stroke
				// finished by one event is detected on the next move.
				if (!lock && lineCount <= MAX_LINES) {
					if (check()) {
						lock = true;
						handler.postDelayed(fadeOut, Global.THREADSLEEPTIME);
						break;
					}

				}
				Note n11 = isAnyNoteClick(event.getX(), event.getY());
				if (n11 != null && this.isRelease) {
					addNoteToPath(n11);
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting ends the stroke: the path is cleared, then input is enabled again
				// because resetPath disabled it.
				resetPath();
				this.isRelease = true;
				break;
			default:
				break;
			}
		}

		postInvalidate();
		return true;
	}

	private void addNoteToPath(Note current) {
		// The first note of a stroke is appended with no segment, and lineCount stays 0.
		if (!path.isEmpty()) {

			int i = path.size() - 1;
			Note pre = path.get(i);

			if (pre == current) {
				return;
			}
			// Only the 8 neighbouring cells are accepted; for example, from (1,1) a jump to (1,3)
			// is ignored.
			if (Math.abs(current.position_x - pre.position_x) > 1 || Math.abs(current.position_y - pre.position_y) > 1) {
				return;
			}

			// position_x serves as the row (it indexes the Y tables) and position_y as the column
			// (it indexes the X tables). Same row gives a horizontal segment at the left of the
			// two columns; pre.direction is 0 for a leftward step and 1 for a rightward one.
			if (current.position_x == pre.position_x) {
				DrawableBean ib = null;
				if (current.position_y < pre.position_y) {
					pre.direction = 0;
					ib = new DrawableBean(context, ROUTE1_POSITION_X[current.position_y],
							ROUTE1_POSITION_Y[current.position_x], R.drawable.level039_route_1_hd, 7);
				} else {
					pre.direction = 1;
					ib = new DrawableBean(context, ROUTE1_POSITION_X[pre.position_y],
							ROUTE1_POSITION_Y[pre.position_x], R.drawable.level039_route_1_hd, 7);
				}
				_route1.add(ib);

			} else if (current.position_x < pre.position_x) {
				if (current.position_y == pre.position_y) {
					pre.direction = 2;
					DrawableBean ib = new DrawableBean(context, ROUTE4_POSITION_X[pre.position_y],
							ROUTE4_POSITION_Y[current.position_x], R.drawable.level039_route_4_hd, 7);
					_route4.add(ib);
				} else if (current.position_y < pre.position_y) {
					pre.direction = 4;
					DrawableBean ib = new DrawableBean(context, ROUTE23_POSITION_X[current.position_y],
							ROUTE23_POSITION_Y[current.position_x], R.drawable.level039_route_2_hd, 7);
					_route2.add(ib);
				} else {
					pre.direction = 5;
					DrawableBean ib = new DrawableBean(context, ROUTE23_POSITION_X[pre.position_y],
							ROUTE23_POSITION_Y[current.position_x], R.drawable.level039_route_3_hd, 7);
					_route3.add(ib);

				}

			} else {
				// Moving down a row gives vertical (3), down-left (6) or down-right (7), placed at
				// pre's row, which is the upper one.
				if (current.position_y == pre.position_y) {
					pre.direction = 3;
					DrawableBean ib = new DrawableBean(context, ROUTE4_POSITION_X[pre.position_y],
							ROUTE4_POSITION_Y[pre.position_x], R.drawable.level039_route_4_hd, 7);
					_route4.add(ib);

				} else if (current.position_y < pre.position_y) {
					pre.direction = 6;
					DrawableBean ib = new DrawableBean(context, ROUTE23_POSITION_X[current.position_y],
							ROUTE23_POSITION_Y[pre.position_x], R.drawable.level039_route_3_hd, 7);
					_route3.add(ib);

				} else {
					pre.direction = 7;
					DrawableBean ib = new DrawableBean(context, ROUTE23_POSITION_X[pre.position_y],
							ROUTE23_POSITION_Y[pre.position_x], R.drawable.level039_route_2_hd, 7);
					_route2.add(ib);

				}

			}

			// A change of direction starts a new line
			int j = i - 1;
			if (j >= 0) {
				Note pre1 = path.get(j);
				if (pre1.direction != pre.direction) {
					lineCount++;
				}
			} else {
				lineCount = 1;

			}

		}

		// A fifth line wipes the whole stroke rather than just rejecting the note, and resetPath
		// sets lineCount back to 0.
		if (lineCount > MAX_LINES) {
			resetPath();
		} else {
			path.add(current);
			current.isLinked = true;
			// Linked notes show button_1, the image the outer ring starts with; resetPath restores
			// button_0 on every note in the path.
			current.chageImage(R.drawable.level039_button_1_hd);
		}

	}

	private Note isAnyNoteClick(float x, float y) {
		// Returns the first note whose image contains the point, or null if none does.
		for (Note note : notes) {
			if (Utils.isContainPoint(note.ib, x, y)) {
				return note;
			}
		}
		return null;
	}

	private void resetPath() {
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

	// Solved when all nine inner notes are linked
	private boolean check() {
		// Indices 6 to 8, 11 to 13 and 16 to 18 are rows 1 to 3, columns 1 to 3, under row*5 +
		// column.
		if (notes[6].isLinked && notes[7].isLinked && notes[8].isLinked && notes[11].isLinked && notes[12].isLinked
				&& notes[13].isLinked && notes[16].isLinked && notes[17].isLinked && notes[18].isLinked) {
			return true;
		} else {
			return false;
		}
	}

	Runnable fadeOut = new Runnable() {

		@Override
		public void run() {
			// Each tick lowers alpha by 7 and clamps it at 0: from 255 it reaches 3 after 36 ticks
			// and 0 on the 37th, and the tick after that opens the door.
			if (alpha > 0) {
				alpha = paint.getAlpha() - 7;

				// set range alpha
				if (alpha < 0) {
					alpha = 0;
				}

				paint.setAlpha(alpha);
				handler.postDelayed(this, Global.THREADSLEEPTIME);

			} else {
				openTheDoor();
			}

			postInvalidate();
		}
	};

	int moveWidth = 0;
	Runnable openDoorRunnable = new Runnable() {

		@Override
		public void run() {
			// Moves the left door DOORMOVESTEP per tick while the total moved is at most
			// doorWidth. With a width of 100 and a step of 10, that gives 11 moves. After that,
			// isVictory makes the next arrow tappable.
			if (items != null && moveWidth <= doorWidth) {
				items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);

				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
			} else {

				isVictory = true;
			}
			postInvalidate();
		}
	};

	@Override
	public void destroy() {
		// Removes the same two properties that start adds.
		removeProperty("level013_toolbar_hammer_hd");
		removeProperty("level037_obstacle3_hd");
	}

	@Override
	public void start() {
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level037_obstacle3_hd");
	}
}
