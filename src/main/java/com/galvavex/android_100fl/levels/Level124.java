/*
 * Runs a connect-the-dots puzzle on a 5-by-7 grid of 35 points, with a door that slides open once
 * it is solved. Dragging from one point to a neighbouring point records that pair as a segment in
 * listSelect, and a rubber-band line follows the finger from the last point. A switch toggles a
 * dark mask with a cover image, and while the mask is up the grid ignores input. On finger
 * release, checkIsSuccess tests the segment count and index sum, and on a match openTheDoor
 * removes the points and starts runnableOpen. runnableOpen slides the door left on the handler
 * until it has moved its full width, then accepts a tap on the next arrow.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Level124 extends LevelView {
	private String str_arrow_next = "arrow_next";
	private String screenBackground = "screenBackground";

	/**
	 * strDbDoor is the map key of the door image, while strDb is only the name prefix for the
	 * points, stored under "strDb0" to "strDb34".
	 */
	private String strDbDoor = "dbDoor";
	private String strDb = "strDb";
	/**
	 * The door is clipped to this rectangle while it slides, so the part that has moved left of
	 * the frame is hidden.
	 */
	private Rect doorRect;

	private Bitmap initBtn;
	private Bitmap initBtn_h;
	/**
	 * This is the distance the door must travel before runnableOpen stops: the image width plus 10
	 * pixels.
	 */
	private int doorWidth;
	/**
	 * Each entry is a pair {from, to} of point indices, one for every accepted segment, in the
	 * order they were drawn.
	 */
	private List<int[]> listSelect;
	private Paint paint;
	private Paint paintLine;
	private Paint paintMask;
	private Handler handler;

	private boolean isOpenDoor = false;
	private boolean isSuccessflag = false;
	private int slop = 0;

	/**
	 * While true, onDraw covers the scene with paintMask and the cover image, and touches on the
	 * grid and drags are ignored.
	 */
	public boolean isCloseLight = false;
	private String assertDec = "annex/level24/";
	/**
	 * dbItem is indexed by point number (row * 7 + column) and holds each point's map key and
	 * centre. It is set to null in openTheDoor once the puzzle is solved.
	 */
	DbItem[] dbItem;
	/**
	 * Segments are appended to this path and never cleared until openTheDoor, so it keeps every
	 * line drawn so far.
	 */
	Path path = new Path();
	Path pathDirector = new Path();
	boolean isHavePaint = false;

	public Level124(Main context) {
		super(context);
		// The order matters: initData allocates dbItem before initDrawable fills it through
		// getDrawableBean.
		initData();
		initPaint();
		initDrawable();

		items = Utils.mapSort(items);
		ViewConfiguration vf = ViewConfiguration.get(context);
		// The touch slop is the smallest drag, in pixels, that ACTION_MOVE treats as movement
		// instead of a tap.
		slop = vf.getScaledTouchSlop();
	}

	@Override
	public void start() {
	}

	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
	}

	@Override
	public void openTheDoor() {
		// The points and their beans are removed, and input is locked, before the door starts
		// sliding. The lock is released only when runnableOpen finishes.
		setOpen(true);
		path.reset();
		for (DbItem db : dbItem) {
			items.get(db.getDbName()).setVisiable(false);
			items.remove(db.getDbName());
		}
		dbItem = null;
		context.isLock = true;
		isOpenDoor = true;
		handler.postDelayed(runnableOpen, 100);

	}

	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setColor(0xff97c048);
		paintLine.setStrokeWidth(4 * Global.zoomRate);
		paintLine.setStyle(Paint.Style.STROKE);
		paintMask = new Paint();
		paintMask.setColor(0xBB000000);
	}

	public void initDrawable() {

		items.put(screenBackground, new DrawableBean(context,
				assertDec + "level124_bg.jpg", 0, 0));

		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));

		DrawableBean dbDoorFrame = new DrawableBean(context, 124, 216,
				assertDec + "level124_door_frame.png", 0, 10);

		items.put("doorframe", dbDoorFrame);

		DrawableBean dbDoor = new DrawableBean(context, 126, 218, assertDec
				+ "level124_door.png", 0, 10);

		items.put(strDbDoor, dbDoor);

		items.put("lightleft", new DrawableBean(context, 70, 59, assertDec
				+ "level124_light_left.png", 0, 50));
		items.put("lightright", new DrawableBean(context, 359, 52, assertDec
				+ "level124_light_right.png", 0, 50));
		items.put("lightmiddle", new DrawableBean(context, 227, 46, assertDec
				+ "level124_light_middle.png", 0, 50));

		doorWidth = dbDoor.getImage().getWidth() + 10;

		doorRect = new Rect();
		// The left and top edges are inset by 10 scaled pixels. The right and bottom edges sit at
		// the image edge, using the unscaled offsets.
		doorRect.left = (int) (dbDoor.getX() + 10 * Global.zoomRate);
		doorRect.top = (int) (dbDoor.getY() + 10 * Global.zoomRate);
		doorRect.right = (int) +dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

		// Both point bitmaps must be loaded before the grid loop, because getDrawableBean sets
		// initBtn on every point.
		initBtn = Utils.getBitmapFromAssert(context, assertDec
				+ "level124_point.png");
		initBtn_h = Utils.getBitmapFromAssert(context, assertDec
				+ "level124_point_h.png");

		float beginX = 53;
		float beginY = 140;
		float distance = 80;
		int row = 5;
		int column = 7;

		// Rows are 88 apart (80 plus 8) and columns 80 apart. For example, row 1, column 2 gives
		// index 9 at x = 53 + 160 = 213, y = 140 + 88 = 228.
		for (int i = 0; i < row; i++) {

			float postionY = beginY + i * (8 + distance);

			for (int j = 0; j < column; j++) {

				float positionX = beginX + j * distance;

				int index = i * column + j;

				getDrawableBean(positionX, postionY, index, strDb + index);
			}
		}

		items.put("dbLightBtn", new DrawableBean(context, -10, 415, assertDec
				+ "level124_switch.png", 0, 50));

		// The cover sits 28 right of the first column and 95 below the first row, and stays hidden
		// until the light switch is pressed.
		items.put("dbCovor", new DrawableBean(context, beginX + 28, beginY
				+ distance + 15, assertDec + "level124_cover.png", 0, 100));

		items.get("dbCovor").setVisiable(false);

	}

	/**
	 * Builds one grid point from initBtn and stores its centre, taken from the bitmap size, in
	 * dbItem[index]. ACTION_MOVE hit-tests the points, and the drawing code uses the centres as
	 * segment endpoints.
	 */
	public DrawableBean getDrawableBean(float x, float y, int index, String name) {

		DrawableBean db = new DrawableBean(context, x, y, 20);

		db.setImage(initBtn);

		float[] center = new float[] {
				db.getX() + db.getImage().getWidth() / 2,
				db.getY() + db.getImage().getHeight() / 2 };

		db.setTag(0);// 标签，标记是否点过

		dbItem[index] = new DbItem(name, index, center);

		items.put(name, db);

		return db;

	}

	protected void onDraw(android.graphics.Canvas canvas) {

		if (items == null)
			return;
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			if (val == null || val.getImage() == null)
				continue;
			String key = entry.getKey();
			if (!val.visiable)
				continue;
			if (key.equalsIgnoreCase(screenBackground)) {
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
			}
			else if (isOpenDoor && key.equalsIgnoreCase(strDbDoor)) {
				canvas.save();
				canvas.clipRect(doorRect.left, doorRect.top, doorRect.right,
						doorRect.bottom);
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
				canvas.restore();
			} else {
				canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
			}
		}

		// Only the newest segment in listSelect is added to the path on each frame. The path
		// already holds the earlier ones.
		if (!isSuccessflag) {
			drawMyLine(canvas);
		}
		// lastPoint is -1 outside a drag, so the rubber-band line from that point to the finger
		// appears only during a drag.
		if (lastPoint != -1) {
			if (dbItem[lastPoint] != null) {
				pathDirector.reset();
				pathDirector.moveTo(dbItem[lastPoint].getCenterPoint()[0],
						dbItem[lastPoint].getCenterPoint()[1]);
				pathDirector.lineTo(currentPostionX, currentPostionY);
				canvas.drawPath(pathDirector, paintLine);
			}

		} else {
			pathDirector.reset();
		}

		// The mask is drawn last so that it covers everything, including the lines, and then the
		// cover image is drawn on top.
		if (isCloseLight) {
			isHavePaint = true;
			canvas.drawRect(canvas.getClipBounds(), paintMask);
			canvas.drawBitmap(items.get("dbCovor").getImage(), items
					.get("dbCovor").getX(), items.get("dbCovor").getY(), paint);
		}

	}

	public void drawMyLine(Canvas canvas) {
		if (listSelect != null && listSelect.size() > 0) {
			int[] selectedLine = listSelect.get(listSelect.size() - 1);
			float[] dbStartCenter = dbItem[selectedLine[0]].getCenterPoint();
			float[] dbEndCenter = dbItem[selectedLine[1]].getCenterPoint();
			if (!isOpenDoor) {
				path.moveTo(dbStartCenter[0], dbStartCenter[1]);
				path.lineTo(dbEndCenter[0], dbEndCenter[1]);
				// close() on a two-point subpath only draws back along the same line, so each
				// segment appears as a single stroke.
				path.close();
				canvas.drawPath(path, paintLine);
			}
		}
	}

	float startX;
	float startY;
	boolean isMoveSuccess = false;
	float moveWidth = 0;

	float currentPostionX;
	float currentPostionY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The finger position is stored before the lock check, so the rubber-band line tracks the
		// finger even while input is ignored.
		float currentX = event.getX();
		currentPostionX = currentX;
		float currentY = event.getY();
		currentPostionY = currentY;
		int action = event.getAction();

		if (context.isLock) {
			return true;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			isMoveSuccess = false;

			// Once solved, ACTION_DOWN only checks the next arrow. The whole branch is skipped
			// while runnableOpen holds context.isLock.
			if (isSuccessflag) {
				// 过关回调

				if (Utils.isContainPoint(items.get(str_arrow_next),
						event.getX(), event.getY())) {

					context.isLock = true;
					context.playSound("victory");
					super.victory();

				}

			} else if (!isSuccessflag) {
				if (Utils.isContainPoint(items.get("dbLightBtn"), currentX,
						currentY)) {

					if (isCloseLight) {
						items.get("dbLightBtn").setImageAssets(
								assertDec + "level124_switch.png");
						items.get("dbCovor").setVisiable(false);
						isCloseLight = false;
						isHavePaint = false;
					} else {
						items.get("dbLightBtn").setImageAssets(
								assertDec + "level124_switch_h.png");
						items.get("dbCovor").setVisiable(true);
						isCloseLight = true;
					}

					invalidate();

				} else if (!isCloseLight) {
					if (!isSuccessflag) {

						startX = currentX;
						startY = currentY;

						// The first point under the finger becomes the start of a drag. Tapping
						// where there is no point leaves lastPoint at -1, and ACTION_MOVE then
						// does nothing.
						for (int i = 0; i < dbItem.length; i++) {

							DrawableBean db = items.get(dbItem[i].getDbName());

							if (Utils.isContainPoint(db, currentX, currentY)) {
								db.setImage(initBtn_h);

								System.out.println("点击了index"
										+ dbItem[i].getIndex());
								int index = dbItem[i].getIndex();
								lastPoint = index;
								invalidate();
								break;
							}

						}
					}
				}
			}

			break;

		case MotionEvent.ACTION_MOVE:
			if (isCloseLight) {
				break;
			}

			invalidate();

			int duraX = (int) Math.abs(currentX - startX);
			int duraY = (int) Math.abs(currentY - startY);

			// The slop is measured from the ACTION_DOWN position, which moves never update. Once
			// the finger leaves that small square, every later move is checked.
			if (duraX < slop && duraY < slop) {
				break;
			}

			if (lastPoint == -1) {
				break;
			}

			for (int i = 0; i < dbItem.length; i++) {

				DrawableBean db = items.get(dbItem[i].getDbName());

				if (Utils.isContainPoint(db, currentX, currentY)) {
					int index = dbItem[i].getIndex();
					// Moving over the current point does nothing. A new point is accepted only if
					// the pair is unused in either direction and the two points are neighbours.
					// The new point then becomes lastPoint, so one drag can chain several
					// segments.
					if (lastPoint != index) {
						int[] newSelect = new int[] { lastPoint, index };
						if (!isRepeated(newSelect)
								&& isCorrectPoint(lastPoint, index)) {

							db.setImage(initBtn_h);
							db.setTag(1);
							items.get(dbItem[lastPoint].getDbName()).setTag(1);
							isNeedDrawLine = true;
							listSelect.add(newSelect);
							invalidate();
							isMoveSuccess = true;
							lastPoint = index;
						}
					}
					break;
				}
			}

			break;
		case MotionEvent.ACTION_UP:
			if (isSuccessflag) {
				break;
			}

			// If this drag added no segment and the start point has never been part of one (tag
			// 0), its highlight is undone. Points already used keep initBtn_h.
			if (!isMoveSuccess && lastPoint != -1) {
				if (items.get(dbItem[lastPoint].getDbName()).getTag() == 0)
					items.get(dbItem[lastPoint].getDbName())
							.setImage(initBtn);
			}

			invalidate();
			lastPoint = -1;

			checkIsSuccess();

			break;
		default:
			break;
		}
		return true;

	}

	int lastPoint = -1;
	boolean isNeedDrawLine = false;

	/**
	 * Checks whether this pair of points is already recorded, in either order. For example, {3,
	 * 10} matches a stored {10, 3}.
	 */
	public boolean isRepeated(int[] newSelect) {

		int one = newSelect[0];
		int two = newSelect[1];

		for (int[] s : listSelect) {
			if ((one == s[0] && two == s[1]) || (one == s[1] && two == s[0])) {
				return true;
			}
		}

		return false;

	}

	public void initData() {
		listSelect = new ArrayList<int[]>();
		handler = new Handler();
		dbItem = new DbItem[35];

	}

	/**
	 * Allows a link only to one of the up to eight points around key, counting diagonals. It works
	 * out the 1-based row and column and handles the edges and corners separately. For example,
	 * key 8 (row 2, column 2) accepts 0, 1, 2, 7, 9, 14, 15 and 16.
	 */
	public boolean isCorrectPoint(int key, int point) {

		int row = (int) (key / 7 + 1);
		int column = (int) (key % 7 + 1);

		// Row 1 is tested first, so the top-right corner (key 6) is handled here and never reaches
		// the column == 7 branch.
		if (row == 1) {
			if (key == 0) {// 第一排第一个
				return point == key + 1 || point == key + 7
						|| point == key + 7 + 1;
			} else if (key == 6) {// 第一排第七个
				return point == key - 1 || point == key + 7
						|| point == key + 7 - 1;
			} else {// 第一排其他
				return point == key - 1 || point == key + 1
						|| point == key + 7 || point == key + 7 + 1
						|| point == key + 7 - 1;
			}

		} else if (column == 1) {// 第一列
			if (row == 5)// rows 为5
			{
				return point == key + 1 || point == key - 7
						|| point == key - 7 + 1;
			} else// rows 2-4
			{
				return point == key + 1 || point == key - 7
						|| point == key + 7 || point == key + 7 + 1
						|| point == key - 7 + 1;
			}
		} else if (column == 7) {// 第七列
			if (row == 5 && column == 7) {// 第五排第七个
				return point == key - 1 || point == key - 7
						|| point == key - 7 - 1;
			} else {// rows 2-4 第七列
				return point == key - 1 || point == key - 7 || point == key + 7
						|| point == key + 7 - 1 || point == key - 7 - 1;
			}
		} else if (row == 5) {// 第五排
			return point == key - 1 || point == key + 1 || point == key - 7
					|| point == key - 7 - 1 || point == key - 7 + 1;
		} else {
			return point == key - 1 || point == key + 1 || point == key + 7
					|| point == key - 7 || point == key - 7 + 1
					|| point == key - 7 - 1 || point == key + 7 + 1
					|| point == key + 7 - 1;
		}

	}

	/**
	 * Called on every finger release. It declares the level solved only when exactly 24 segments
	 * exist and the sum of all their endpoint indices is 816. It always returns false, and a match
	 * is acted on through openTheDoor.
	 */
	public boolean checkIsSuccess() {

		if (listSelect != null && listSelect.size() == 24) {

			int sum = 0;
			for (int[] s : listSelect) {
				sum += s[0];
				sum += s[1];
			}

			if (sum == 816) {
				System.out.println("sum=" + sum);
				isSuccessflag = true;
				openTheDoor();
			}

		}

		return false;
	}

	class DbItem {
		String dbName;
		int index;
		float[] centerPoint;

		public DbItem(String dbName, int index, float[] centerPoint) {
			this.dbName = dbName;
			this.index = index;
			this.centerPoint = centerPoint;
		}

		public float[] getCenterPoint() {
			return centerPoint;
		}

		public String getDbName() {
			return dbName;
		}

		public int getIndex() {
			return index;
		}

	}

	Runnable runnableOpen = new Runnable() {

		@Override
		public void run() {

			isNeedDrawLine = true;

			if (items == null)
				return;

			// Each tick moves the door DOORMOVESTEP to the left and reposts itself after
			// THREADSLEEPTIME. Once moveWidth passes doorWidth, it unlocks input so the next arrow
			// can be tapped.
			if (moveWidth <= doorWidth) {
				items.get(strDbDoor).setX(
						items.get(strDbDoor).getX() - Global.DOORMOVESTEP);
				invalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;

			} else {
				context.isLock = false;
				isSuccessflag = true;
				isNeedDrawLine = false;

			}

		}
	};

}
