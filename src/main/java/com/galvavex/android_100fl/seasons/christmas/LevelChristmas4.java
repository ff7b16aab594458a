package com.galvavex.android_100fl.seasons.christmas;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.Pool;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;

public class LevelChristmas4 extends LevelView {
	private final String TAG = "LevelChristmas4";// debuging
	private LinkedDrawable theFocus;// use to record the touched LinkedDrawable
	private boolean judgeOrientation;// judge swipe orientation
	private boolean isHorizontal;// is horizontal swiping
	private float originalX;// original point
	private float originalY;// original point
	private float lastX;// last point
	private float lastY;// last point
	private final PointF[] positions = new PointF[] { new PointF(121, 217),// coordinates
			new PointF(251, 217), new PointF(381, 217),// 1,2,3
			new PointF(121, 334), new PointF(251, 334), new PointF(381, 334),// 4,5,6
			new PointF(121, 451), new PointF(251, 451), new PointF(381, 451)// 7,8,9
	};// all the coordinates
	private final float TOLERANCE = initCoord(25);// judgement tolerance;
	/**
	 * A dragged row or column holds at most four cells: the three in place plus one sliding in at
	 * an edge.
	 */
	private final int LIMITED = 4;// each row,column limited number
	// name definition
	private final String background = "background";
	private final String door = "door";
	private final String next_arrow = "next_arrow";
	private final String door_maks = "door_maks";
	// the center cell image locate at row 2 index 1
	// four edge cell
	private final String item1 = "xmas/level_s004/level_s004_block_1.png";
	private final String item2 = "xmas/level_s004/level_s004_block_1a.png";
	private final String item3 = "xmas/level_s004/level_s004_block_2.png";
	private final String item4 = "xmas/level_s004/level_s004_block_2a.png";
	private final String item5 = "xmas/level_s004/level_s004_block_3.png";
	private final String item6 = "xmas/level_s004/level_s004_block_3a.png";
	private final String item7 = "xmas/level_s004/level_s004_block_4.png";
	private final String item8 = "xmas/level_s004/level_s004_block_4a.png";
	private final String center = "xmas/level_s004/level_s004_block_0.png";
	/**
	 * Target layout in row-major order, compared against each cell's imageName.
	 */
	private final String[] condition = new String[] { item2, item1, item3,// condition
			item4, center, item5,
			item6, item8, item7
	};
	/**
	 * The cell id is appended to form the map key, so ids must be unique.
	 */
	private final String PREFIX = "LinkedDrawable_";
	private final ArrayList<LinkedDrawable> row1 = new ArrayList<LinkedDrawable>(
			4);// row 1
	private final ArrayList<LinkedDrawable> row2 = new ArrayList<LinkedDrawable>(
			4);// row 2
	private final ArrayList<LinkedDrawable> row3 = new ArrayList<LinkedDrawable>(
			4);// row 3
	/**
	 * Filled on the first vertical move of a swipe and cleared by adjust.
	 */
	private final ArrayList<LinkedDrawable> columns = new ArrayList<LinkedDrawable>(
			4);// columns record the swiped column every time
	private int count = 0;// use for pool make
	private boolean isVictory = false;// judge whether to win the game
	private boolean isLock = false;// judge whether we are opening door
	private String toolbarName2 = "level_s003_chess";// tip item

	public LevelChristmas4(final Main context) {
		super(context);
		// load level resource images and the cell rows and columns

		items.put(background,
				new DrawableBean(context, 0, 0,
						"xmas/level_s004/level_s004_bg.png", 100));// load
		items.put(
				"bbbb",
				new DrawableBean(context, 122, 217,
						R.drawable.level001_bg1_hd, 3));// just cover the open
														// door
		items.put(next_arrow, new DrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 4));// load next_arrow
		items.put(
				door_maks,
				new DrawableBean(context, 119, 216,
						"xmas/level_s004/level_s004_block_front.png", 20));// load
																			// door
																			// mark
		// load opened part of door, keep the original reference, will change
		// its position
		doorDrawable = new DrawableBean(context, 121, 217,
				"xmas/level_s004/level_s004_door.png", 6);
		items.put(door, doorDrawable);

		// pool factory
		linkedDrawablePool = new Pool<LinkedDrawable>(
				new Pool.PoolObjectFactory<LinkedDrawable>() {

					@Override
					public LinkedDrawable createObject() {
						// just set the layer to 10
						LinkedDrawable ld = new LinkedDrawable(count++,
								new DrawableBean(context, 0f, 0, 10));
						// Cells made by the pool are put in the drawing map under their own id,
						// and the map is re-sorted by layer so a cell created mid-drag is drawn.
						// count is shared with the constructor and only grows, so every key is
						// distinct.
						items.put(PREFIX + ld.id, ld.mdb);
						items = Utils.mapSort(items);
						return ld;
					}
				}, 15);

		// load initial cells
		PointF p = positions[count];

		LinkedDrawable ld = new LinkedDrawable(count, new DrawableBean(context,
				p.x, p.y, item1, 10));
		// count runs 0 to 8 here and serves as id, position index and grid place; count 5, for
		// example, is row 1, column 2.
		ld.setLink(count / 3, count % 3);
		ld.imageName = item1;
		row1.add(ld);
		items.put(PREFIX + ld.id, ld.mdb);
		count++;
		p = positions[count];

		LinkedDrawable ld1 = new LinkedDrawable(count, new DrawableBean(
				context, p.x, p.y, item4, 10));
		ld1.setLink(count / 3, count % 3);
		ld1.imageName = item4;
		row1.add(ld1);
		items.put(PREFIX + ld1.id, ld1.mdb);
		count++;
		p = positions[count];

		LinkedDrawable ld2 = new LinkedDrawable(count, new DrawableBean(
				context, p.x, p.y, item3, 10));
		ld2.setLink(count / 3, count % 3);
		ld2.imageName = item3;
		row1.add(ld2);
		items.put(PREFIX + ld2.id, ld2.mdb);
		count++;
		p = positions[count];

		LinkedDrawable ld3 = new LinkedDrawable(count, new DrawableBean(
				context, p.x, p.y, item7, 10));
		ld3.setLink(count / 3, count % 3);
		ld3.imageName = item7;
		row2.add(ld3);
		items.put(PREFIX + ld3.id, ld3.mdb);
		count++;
		p = positions[count];

		LinkedDrawable ld4 = new LinkedDrawable(count, new DrawableBean(
				context, p.x, p.y, center, 10));
		ld4.setLink(count / 3, count % 3);
		ld4.imageName = center;
		row2.add(ld4);
		items.put(PREFIX + ld4.id, ld4.mdb);
		count++;
		p = positions[count];

		LinkedDrawable ld5 = new LinkedDrawable(count, new DrawableBean(
				context, p.x, p.y, item6, 10));
		ld5.setLink(count / 3, count % 3);
		ld5.imageName = item6;
		row2.add(ld5);
		items.put(PREFIX + ld5.id, ld5.mdb);
		count++;
		p = positions[count];

		LinkedDrawable ld6 = new LinkedDrawable(count, new DrawableBean(
				context, p.x, p.y, item2, 10));
		ld6.setLink(count / 3, count % 3);
		ld6.imageName = item2;
		row3.add(ld6);
		items.put(PREFIX + ld6.id, ld6.mdb);
		count++;
		p = positions[count];

		LinkedDrawable ld7 = new LinkedDrawable(count, new DrawableBean(
				context, p.x, p.y, item5, 10));
		ld7.setLink(count / 3, count % 3);
		ld7.imageName = item5;
		row3.add(ld7);
		items.put(PREFIX + ld7.id, ld7.mdb);
		count++;
		p = positions[count];

		LinkedDrawable ld8 = new LinkedDrawable(count, new DrawableBean(
				context, p.x, p.y, item8, 10));
		ld8.setLink(count / 3, count % 3);
		ld8.imageName = item8;
		row3.add(ld8);
		items.put(PREFIX + ld8.id, ld8.mdb);
		count++;

		items = Utils.mapSort(items);// sort by layer

		// the exposed part of the door.Actually it is open door place.
		doorRect = new RectF();
		// doorRect is the opening the cells show through, taken from the door image at its
		// starting place. All edge tests and snapping measure against it.
		doorRect.left = doorDrawable.getX();
		doorRect.top = doorDrawable.getY();
		doorRect.right = doorRect.left + doorDrawable.getImage().getWidth();
		doorRect.bottom = doorRect.top + doorDrawable.getImage().getHeight();

		// get the width and height of cell, all the same
		cellWidth = ld8.mdb.getImage().getWidth();
		cellHeight = ld8.mdb.getImage().getHeight();
	}

	@Override
	public void onPause() {
		// adjust to make all cell locate at the right place
		if (theFocus != null) {
			// Snapping on pause keeps a half-dragged four-cell line from being left on screen.
			adjust();
			reset();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the game or this level is locked, touches go to the base view and no cell can be
		// dragged.
		if (context.isLock || isLock)
			return super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:// get the special element
			// A drag starts only on a press inside the opening. detect leaves theFocus null when
			// no cell is hit, and every later step checks it.
			if (doorRect.contains(event.getX(), event.getY())) {
				detect(event.getX(), event.getY());
				// Direction is decided once per touch. Until identOrientation decides, moves are
				// measured against the press point only.
				judgeOrientation = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// After the door has opened, only a release on the next arrow ends the level; any
			// other release falls through.
			if (isVictory) {
				if (Utils.isContainPoint(items.get(next_arrow), event.getX(),
						event.getY())) {
					context.playSound("victory");
					super.victory();
					break;
				}
			}
			// adjust to make rows\columns locate at the right place
			if (theFocus != null) {
				adjust();
				invalidate();
				// the conditions have been reached
				if (canPass()) {
					isLock = true;// animating
					openTheDoor();
					// Clears the touch state before returning, so no cell stays focused while the door slides.
					reset();
					return true;
				}
				reset();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// snap the dragged line back onto the grid when the gesture is cancelled
			if (theFocus != null) {
				adjust();
				invalidate();
				reset();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves outside the opening are ignored, so the line stops where the finger left and
			// lastX and lastY keep their old values.
			if (theFocus != null && doorRect.contains(event.getX(), event.getY())) {
				if (judgeOrientation) {// judge swipe orientation(horizontal or
										// vertical)
					identOrientation(event.getX(), event.getY());
				} else {
					move(event.getX(), event.getY());// moving
				}
				invalidate();
			}
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void start() {
		super.addProperty(toolbarName2);
	}

	@Override
	public void destroy() {
		super.removeProperty(toolbarName2);
	}

	/**
	 * @param x
	 *            for get the touched linkdrawble
	 * @param y
	 *            for get the touched linkdrawble
	 */
	private void detect(float x, float y) {
		// The press point seeds both the orientation test and the per-event deltas. Rows are
		// scanned in order, and the first cell whose rectangle holds the point becomes theFocus.
		originalX = x;
		originalY = y;
		lastX = x;
		lastY = y;
		for (LinkedDrawable ld : row1) {
			if (Utils.isContainPoint(ld.mdb, x, y)) {
				theFocus = ld;
				return;
			}
		}
		for (LinkedDrawable ld : row2) {
			if (Utils.isContainPoint(ld.mdb, x, y)) {
				theFocus = ld;
				return;
			}
		}
		for (LinkedDrawable ld : row3) {
			if (Utils.isContainPoint(ld.mdb, x, y)) {
				theFocus = ld;
				return;
			}
		}
	}

	/**
	 * @param x
	 *            for judge orientation
	 * @param y
	 *            for judge orientation
	 */
	private void identOrientation(float x, float y) {
		// The larger axis wins once it reaches TOLERANCE, which is 25 before scaling and 18.75 at
		// zoom rate 1. A tie counts as horizontal. Below the threshold the method returns and the
		// next move tries again. Moving 20 right and 10 down at zoom rate 1 gives a horizontal
		// swipe.
		float hor = Math.abs(x - originalX);
		float ver = Math.abs(y - originalY);
		if (hor >= TOLERANCE && hor >= ver) {
			isHorizontal = true;
		} else if (ver >= TOLERANCE && ver >= hor) {
			isHorizontal = false;
		} else {
			return;
		}
		judgeOrientation = false;
	}

	/**
	 * @param x
	 *            for moving
	 * @param y
	 *            for moving
	 */
	private void move(float x, float y) {
		if (isHorizontal) {
			HorMove(x);
		} else {
			VerMove(y);
		}
	}

	/**
	 * move horizontal
	 * 
	 * @param x
	 *            for get swipe distance
	 */
	private void HorMove(float x) {
		// get swipe distance
		final float tx = x - lastX;
		// if triggered the adjust action
		if (Math.abs(tx) > cellWidth) {
			// A single move longer than one cell is not applied, because only one cell is added
			// per event and a bigger jump would leave a gap. hold pins lastX to the door edge only
			// when the finger is past it. Otherwise lastX stays, and the next event is measured
			// from the old point.
			hold(x);
			return;
		}
		final float deltaX = tx;
		lastX = x;
		boolean containsleftEdge = false;// for door open area is not
											// full,needn't judgment right
											// edge
		boolean containsRightdge = false;
		int rowNum = theFocus.row;// touched rowNum
		Log.d(TAG, "touched row num is: " + rowNum);
		ArrayList<LinkedDrawable> currentRow = findRow(rowNum);// touched
																// row
		for (LinkedDrawable d : currentRow) {
			// Every cell shifts by the same delta, and the flags record which door edges a cell
			// straddles. A cell matched on the right edge is not tested on the left.
			d.mdb.setX(d.mdb.getX() + deltaX);// move all elements in current
												// row
			if (containsRightEdge(d.mdb)) {// when swiped to the door right edge
				containsRightdge = true;
				continue;
			}
			if (containsLeftEdge(d.mdb)) {// when swiped to the door left edge
				containsleftEdge = true;
				continue;
			}
		}
		// in door area
		if (containsleftEdge && containsRightdge) {
			// With both edges straddled the opening is fully covered, so no cell is added.
			return;
		}
		// Past this point exactly one edge is uncovered, so one of the branches below always takes
		// the pooled cell.
		LinkedDrawable leftOne = currentRow.get(0);
		LinkedDrawable rightOne = currentRow.get(currentRow.size() - 1);
		// add a new element from pool
		LinkedDrawable drawable = linkedDrawablePool.newObject();
		// if the right edge is not covered, add a new cell to the right side
		if (!containsRightdge) {
			// free unnecessary object
			if (currentRow.size() == LIMITED) {
				// The row wraps around. Once it holds LIMITED cells, the cell beyond the far side
				// is dropped. The new cell then copies the image of the cell now at the opposite
				// end, so the row repeats cyclically.
				freeLinkedDrawable(currentRow.remove(0));
				leftOne = currentRow.get(0);
			}
			// set image and coordinate for add cell
			drawable.mdb.setImage(leftOne.mdb.getImage());
			drawable.imageName = leftOne.imageName;
			drawable.mdb.setX(rightOne.mdb.getX() + cellWidth);
			drawable.mdb.setY(rightOne.mdb.getY());
			drawable.setLink(rowNum, 3);// increase its column.it is 3 now
			currentRow.add(drawable);
		} else if (!containsleftEdge) {// if the left edge is not covered, add
										// a new cell to the left side
			// free unnecessary object
			if (currentRow.size() == LIMITED) {
				freeLinkedDrawable(currentRow.remove(currentRow.size() - 1));
				rightOne = currentRow.get(currentRow.size() - 1);
			}
			// set image and coordinate for add cell
			drawable.mdb.setImage(rightOne.mdb.getImage());
			drawable.imageName = rightOne.imageName;
			drawable.mdb.setX(leftOne.mdb.getX() - cellWidth);
			drawable.mdb.setY(leftOne.mdb.getY());
			drawable.setLink(rowNum, -1);// decrease its column. it
											// is -1 now
			currentRow.add(0, drawable);
		}
	}

	/**
	 * move vertical
	 * @param y
	 */
	private void VerMove(float y) {
		// get swipe distance
		final float ty = y - lastY;
		if (Math.abs(ty) > cellHeight) {//if triggered the adjust action
			// As in the horizontal case, a jump of more than one cell height is held rather than
			// applied.
			hold(y);
			return;
		}
		final float deltaY = ty;
		lastY = y;
		boolean containsTopEdge = false;// for door open area is not
										// full,needn't judgment bottom
										// edge
		boolean containsBottomdge = false;
		final int colNum = theFocus.column;// get touched columnNum
		final ArrayList<LinkedDrawable> currentColumn = findColumn(colNum);// touched
																			// column
		for (LinkedDrawable d : currentColumn) {
			// The top and bottom tests are inclusive, unlike left and right. So a cell whose edge
			// lies exactly on the door line counts as covering it.
			d.mdb.setY(d.mdb.getY() + deltaY);// move all elements
												// in current column
			if (containsTopEdge(d.mdb)) {// when swiped to the door
											// top edge
				containsTopEdge = true;
				continue;
			}
			if (containsBottomEdge(d.mdb)) {// when swiped to the
											// door bottom edge
				containsBottomdge = true;
				continue;
			}
		}
		// in door area
		if (containsTopEdge && containsBottomdge) {
			return;
		}
		LinkedDrawable topOne = currentColumn.get(0);
		LinkedDrawable bottomOne = currentColumn
				.get(currentColumn.size() - 1);
		// add a new element from pool
		LinkedDrawable drawable = linkedDrawablePool.newObject();
		// if the top edge is not covered, add a new cell to the top side
		if (!containsTopEdge) {
			// free unnecessary object
			if (currentColumn.size() == LIMITED) {
				// The column wraps the same way. Growing upward drops the bottom cell at LIMITED,
				// and the new top cell copies the image of the new bottom one.
				freeLinkedDrawable(currentColumn
						.remove(currentColumn.size() - 1));
				bottomOne = currentColumn.get(currentColumn.size() - 1);
			}
			// set image and coordinate for add cell
			drawable.mdb.setImage(bottomOne.mdb.getImage());
			drawable.imageName = bottomOne.imageName;
			drawable.mdb.setX(topOne.mdb.getX());
			drawable.mdb.setY(topOne.mdb.getY() - cellHeight);
			drawable.setLink(-1, colNum);// decrease its row,it is -1 now
			currentColumn.add(0, drawable);
		} else if (!containsBottomdge) {// if the bottom edge is not covered,
										// add a new cell to the bottom side
			// free unnecessary object
			if (currentColumn.size() == LIMITED) {
				freeLinkedDrawable(currentColumn.remove(0));
				topOne = currentColumn.get(0);
			}
			// set image and coordinate for add cell
			drawable.mdb.setImage(topOne.mdb.getImage());
			drawable.imageName = topOne.imageName;
			drawable.mdb.setX(bottomOne.mdb.getX());
			drawable.mdb.setY(bottomOne.mdb.getY() + cellHeight);
			drawable.setLink(3, colNum);// increase its row. it is
										// 3 now
			currentColumn.add(drawable);
		}
	}

	/**
	 * reset the value
	 */
	private void reset() {
		originalX = 0;
		originalY = 0;
		lastX = 0;
		lastY = 0;
		judgeOrientation = false;
		theFocus = null;
	}

	/**
	 * make rows/columns to right place
	 */
	private void adjust() {
		// Snaps the dragged line onto the three grid slots once the finger lifts. During a drag a
		// line grows to four cells, and one is dropped here.
		Log.d(TAG, "adjust()");
		if (isHorizontal) {
			final float stardard = cellWidth * 0.5f;
			ArrayList<LinkedDrawable> elements = findRow(theFocus.row);
			// A row still holding exactly three cells is left where it is; only a four-cell row is
			// trimmed and repositioned.
			if (elements.size() == LIMITED - 1) {
				return;
			}
			float value = elements.get(0).mdb.getX();
			// compare door left edge and first element
			float compare = doorRect.left - value;
			// compare is how far the first cell reaches left of the door edge. With a cell 100
			// wide the threshold is 50. A first cell 30 past the edge means the row is mostly
			// back, so the extra cell on the right is dropped. At 60 the first cell is dropped and
			// the row ends one slot over.
			if (compare < stardard) {
				freeLinkedDrawable(elements.remove(elements.size() - 1));// drop
																			// the
																			// last
																			// cell
			} else {
				freeLinkedDrawable(elements.remove(0));// drop the first cell
			}
			// Rows are edited in place, so after the drop the list order is the new column order,
			// and each cell is renumbered to its index.
			int s = elements.size();
			for (int i = 0; i < s; i++) {
				LinkedDrawable d = elements.get(i);
				// positions holds unscaled values, so initCoord converts them; 121 becomes 90.75
				// times the zoom rate.
				d.mdb.setX(initCoord(positions[i].x));
				d.row = theFocus.row;
				d.column = i;
			}
		} else {
			if (columns.isEmpty() || columns.size() == LIMITED - 1) {
				columns.clear();
				return;
			}
			float stardard = cellHeight * 0.5f;
			LinkedDrawable drawable = columns.get(0);
			float value = drawable.mdb.getY();
			// compare door top edge and first element
			float compare = doorRect.top - value;
			if (compare < stardard) {
				freeLinkedDrawable(columns.remove(columns.size() - 1));// drop
																		// the
																		// last
																		// cell
			} else {
				freeLinkedDrawable(columns.remove(0));// drop the first cell
			}
			int s = columns.size();
			for (int i = 0; i < s; i++) {
				LinkedDrawable d = columns.get(i);
				// 1 4 7 fixed value.
				d.mdb.setY(initCoord(positions[i * 3].y));
				// Vertical drags work on the separate columns list and never touch the row lists.
				// So the snapped cells must be stored back at the touched column of each row.
				d.row = i;
				d.column = theFocus.column;
				// write the cell back into its row
				if (i == 0) {
					row1.set(theFocus.column, d);
				} else if (i == 1) {
					row2.set(theFocus.column, d);
				} else if (i == 2) {
					row3.set(theFocus.column, d);
				}
			}
			// Clearing makes the next vertical swipe collect a fresh column from the updated rows.
			columns.clear();
		}
	}

	/**
	 * when trigger the adjust action,hold the move until finger up
	 * @param xy
	 */
	private void hold(float xy) {
		if (isHorizontal) {
			if (xy >= doorRect.right) {
				lastX = doorRect.right;
				return;
			} else if (xy <= doorRect.left) {
				lastX = doorRect.left;
				return;
			}
		} else {
			if (xy >= doorRect.bottom) {
				lastY = doorRect.bottom;
				return;
			} else if (xy <= doorRect.top) {
				lastY = doorRect.top;
				return;
			}
		}
	}

	/**
	 * judge the right edge
	 * @param db contains rectangle border
	 * @return if border intersect right edge
	 */
	private boolean containsRightEdge(DrawableBean db) {
		if (db.getImage() != null) {
			float rightLine = doorRect.right;
			if (db.getX() + db.getImage().getWidth() > rightLine
					&& db.getX() < rightLine) {
				return true;
			}
		}
		return false;
	}

	/**
	 * judge the left edge
	 * @param db contains rectangle border
	 * @return if border intersect left edge
	 */
	private boolean containsLeftEdge(DrawableBean db) {
		if (db.getImage() != null) {
			float leftLine = doorRect.left;
			if (db.getX() + db.getImage().getWidth() > leftLine
					&& db.getX() < leftLine) {
				return true;
			}
		}
		return false;
	}

	/**
	 * judge the top edge
	 * @param db contains rectangle border
	 * @return if border intersect top edge
	 */
	private boolean containsTopEdge(DrawableBean db) {
		if (db.getImage() != null) {
			float topLine = doorRect.top;
			if (db.getY() + db.getImage().getHeight() >= topLine
					&& db.getY() <= topLine) {
				return true;
			}
		}
		return false;
	}

	/**
	 * judge the bottom edge
	 * @param db contains rectangle border
	 * @return if border intersect bottom edge
	 */
	private boolean containsBottomEdge(DrawableBean db) {
		if (db.getImage() != null) {
			float bottomLine = doorRect.bottom;
			if (db.getY() + db.getImage().getHeight() >= bottomLine
					&& db.getY() <= bottomLine) {
				return true;
			}
		}
		return false;
	}

	/**
	 * remove the LinkedDrawable from the map
	 * 
	 * @param free
	 */
	private void freeLinkedDrawable(LinkedDrawable free) {
		items.remove(PREFIX + free.id);
	}

	/**
	 * check if could open door
	 * 
	 * @return true when every cell matches the condition
	 */
	private boolean canPass() {
		// Image names are compared in row-major order, so condition[r * 3 + c] is the image
		// required at row r, column c.
		for (int i = 0; i < 3; i++) {
			LinkedDrawable ld = row1.get(i);
			if (!ld.imageName.equals(condition[i])) {
				return false;
			}
		}
		for (int i = 0; i < 3; i++) {
			LinkedDrawable ld = row2.get(i);
			if (!ld.imageName.equals(condition[i + 3])) {
				return false;
			}
		}
		for (int i = 0; i < 3; i++) {
			LinkedDrawable ld = row3.get(i);
			if (!ld.imageName.equals(condition[i + 6])) {
				return false;
			}
		}
		return true;
	}

	private ArrayList<LinkedDrawable> findRow(int rowNum) {
		// Any index outside 0 to 2 gives null.
		switch (rowNum) {
		case 0:
			return row1;
		case 1:
			return row2;
		case 2:
			return row3;
		}
		return null;
	}

	private ArrayList<LinkedDrawable> findColumn(int colNum) {
		// collect the column cells once per swipe
		if (columns.isEmpty()) {
			// The column list holds the same cell objects as the rows.
			columns.add(row1.get(colNum));
			columns.add(row2.get(colNum));
			columns.add(row3.get(colNum));
		}
		return columns;
	}

	private static float initCoord(float value) {
		return 0.75f * value * Global.zoomRate;
	}

	private class LinkedDrawable {
		private final int id;// id number
		private final DrawableBean mdb;// image enclose rectangle
		private int row;// row number
		private int column;// column number
		private String imageName;// image name,for judgement to win

		private LinkedDrawable(int id, DrawableBean db) {
			this.id = id;
			this.mdb = db;
		}

		private void setLink(int row, int col) {
			this.row = row;
			this.column = col;
		}

		@Override
		public String toString() {
			return "id: " + this.id + " row: " + this.row + " ,column: "
					+ this.column;
		}
	}

	private final float cellWidth;// cell width
	private final float cellHeight;// cell height
	private Pool<LinkedDrawable> linkedDrawablePool;// pool that contains
													// Linkeddrawable
	private final RectF doorRect;// door open area, the actually exposed door
									// area
	private final DrawableBean doorDrawable;
	private Handler mHandler = new Handler();
	private Runnable openDoor = new Runnable() {

		@Override
		public void run() {
			// Each tick slides the door, its mask and every cell left by DOORMOVESTEP, then
			// reposts itself. This repeats until the door's right edge is left of the opening;
			// then the level is won and touches are unlocked.
			if (items != null) {
				float x = items.get(door).getX();
				if (x + items.get(door).getImage().getWidth() >= doorRect.left) {
					items.get(door).setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get(door_maks).setMoveDistance(-Global.DOORMOVESTEP,
							0);
					for (LinkedDrawable d : row1) {
						d.mdb.setX(d.mdb.getX() - Global.DOORMOVESTEP);
					}
					for (LinkedDrawable d : row2) {
						d.mdb.setX(d.mdb.getX() - Global.DOORMOVESTEP);
					}
					for (LinkedDrawable d : row3) {
						d.mdb.setX(d.mdb.getX() - Global.DOORMOVESTEP);
					}
					mHandler.postDelayed(this, Global.THREADSLEEPTIME);
				} else {
					isVictory = true;
					isLock = false;
				}
				postInvalidate();
			}
		}
	};

	@Override
	public void openTheDoor() {
		super.setOpen(true);
		mHandler.postDelayed(openDoor, 100);
	}

}
