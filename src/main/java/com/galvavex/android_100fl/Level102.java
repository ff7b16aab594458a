/*
 * Runs a puzzle screen in which the player drags across a three-by-three grid of points to draw
 * lines, then presses a switch to test them. Points are numbered 0 to 8 row by row. A drag adds a
 * line only when the next point is in the current point's neighbour list from initData and the
 * pair is not already stored. Pressing the switch passes the stored lines to checkIsSuccess. With
 * exactly the pairs {3,4} and {2,4}, the view locks input, and runnableOpen slides the door and
 * points left a step at a time, then enables the next arrow. onDraw and drawMyLine read the same
 * DbItem centres that the touch code and the slide update.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Level102 extends LevelView
{
	private Handler handler;

	/**
	 * Nine entries indexed by point number, each filled by getDrawableBean; an entry's name is the
	 * key of that point's image in items.
	 */
	DbItem[] dbItem;

	private String str_arrow_next = "arrow_next";

	private String screenBackground = "screenBackground";

	private String strDbDoor = "dbDoor";

	private String strDbSwitch = "dbSwitch";

	private String strDbSwitchOpen = "dbSwitchOpen";

	private String strPathLine = "pathLine";

	private String strDb1 = "strDb1";

	private String strDb2 = "strDb2";

	private String strDb3 = "strDb3";

	private String strDb4 = "strDb4";

	private String strDb5 = "strDb5";

	private String strDb6 = "strDb6";

	private String strDb7 = "strDb7";

	private String strDb8 = "strDb8";

	private String strDb9 = "strDb9";

	private Paint paint;

	/**
	 * Neighbour table built in initData: for each point, the points a line may join it to.
	 */
	private Map<Integer, int[]> map;

	private Paint paintLine;

	/**
	 * Set once the door starts sliding; from then on onDraw clips the door and point images to
	 * doorRect, and drawMyLine draws only the target lines.
	 */
	private boolean isOpenDoor = false;

	/**
	 * Set when the slide finishes; it enables the next arrow and stops line drawing.
	 */
	private boolean isSuccessflag = false;

	/**
	 * Lines drawn so far as {from, to} point pairs, in the order they were added; checkIsSuccess
	 * reads the first two.
	 */
	private List<int[]> listSelect;

	/**
	 * Touch slop from ViewConfiguration; moves that stay within it of the down position are
	 * ignored.
	 */
	private int slop = 0;
	/**
	 * X positions of the three grid columns; dbY gives the three rows. Point n uses dbX[n % 3] and
	 * dbY[n / 3], so point 5 sits at (418, 365).
	 */
	private int[] dbX = new int[]
	{
			166, 292, 418
	};
	private int[] dbY = new int[]
	{
			243, 365, 493
	};

	private Rect doorRect;
	/**
	 * Distance the slide must cover: the door image width plus 10, set in initDrawable.
	 */
	private int doorWidth;
	private Bitmap initBtn;

	Path path = new Path();

	int currentPosition = 0;

	float startX, startY;

	/**
	 * Point the current drag last touched, or -1 when no drag started on a point.
	 */
	int lastPoint = -1;

	boolean isNeedDrawLine = false;

	// 0==>3 4 1==>2 4
	int[] correct1 = new int[]
	{
			3, 4
	};

	/**
	 * checkIsSuccess accepts each pair in either order, so a drawn {4,2} matches this one.
	 */
	int[] correct2 = new int[]
	{
			2, 4
	};

	Rect rect;

	/**
	 * Total distance slid so far; steps continue while it is at most doorWidth, so the slide ends
	 * at the first multiple of the step above doorWidth.
	 */
	float moveWidth = 0;

	/**
	 * Posted once the lines are correct, then reposts itself every Global.THREADSLEEPTIME. Each
	 * run moves the door and all nine point images left by Global.DOORMOVESTEP and redraws. When
	 * the slide is done, it unlocks input, sets isSuccessflag and hides the line item, so the
	 * lines stop being drawn.
	 */
	Runnable runnableOpen = new Runnable()
	{
		@Override
		public void run()
		{
			isOpenDoor = true;
			isNeedDrawLine = true;
			// Restores the closed switch image that the press showed as open.
			items.get(strDbSwitch).setVisiable(true);
			items.get(strDbSwitchOpen).setVisiable(false);
			if (items != null)
			{
				if (moveWidth <= doorWidth)
				{
					items.get(strDbDoor).setX(items.get(strDbDoor).getX() - Global.DOORMOVESTEP);
					// 原来线的位置要重新修改！放对位置啊！
					for (int i = 0; i < dbItem.length; i++)
					{
						DrawableBean db = items.get(dbItem[i].getDbName());
						db.setX(db.getX() - Global.DOORMOVESTEP);
					}
					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				}
				else
				{
					context.isLock = false;
					isSuccessflag = true;
					isNeedDrawLine = false;
					items.get(strPathLine).setVisiable(false);
				}
			}
		}
	};

	/**
	 * initData must run before initDrawable, because getDrawableBean writes into the dbItem array
	 * it creates; items is re-sorted only after every image is added.
	 */
	public Level102(Main context)
	{
		super(context);
		initData();
		initPaint();
		initDrawable();
		items = Utils.mapSort(items);
		ViewConfiguration vf = ViewConfiguration.get(context);
		slop = vf.getScaledTouchSlop();
		System.out.println("slop=" + slop);
	}

	/**
	 * Adds three toolbar properties on start; destroy removes the same three.
	 */
	@Override
	void start()
	{
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
	}

	@Override
	void destroy()
	{
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
	}

	/**
	 * paint draws the bitmaps; paintLine is the anti-aliased stroke of width 15 used for the
	 * player's lines.
	 */
	public void initPaint()
	{
		paint = new Paint();
		paint.setAntiAlias(true);
		paintLine = new Paint();
		paintLine.setAntiAlias(true);
		paintLine.setColor(0xff97c048);
		paintLine.setStrokeWidth(15);
		paintLine.setStyle(Paint.Style.STROKE);
	}

	public void initDrawable()
	{
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level102_bg, 0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));
		DrawableBean dbDoor = new DrawableBean(context, 126, 218, R.drawable.level102_door, 10);
		items.put(strDbDoor, dbDoor);
		doorWidth = dbDoor.getImage().getWidth() + 10;
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		// Bounds of the closed door; during the slide, the door and points are clipped to it, so
		// they vanish as they leave this area.
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();
		items.put(strDbSwitch, new DrawableBean(context, 552, 273, R.drawable.level102_switch_0, 10));
		items.put(strDbSwitchOpen, new DrawableBean(context, 552, 285,
				R.drawable.level102_switch_1, 10));
		// The open-switch image starts hidden; onTouchEvent tests switch presses against this item
		// rather than the closed-switch one.
		items.get(strDbSwitchOpen).setVisiable(false);

		// onDraw draws the lines in place of this item's bitmap, so its order in items decides
		// whether the lines appear above or below the other images.
		DrawableBean dbPathLine = new DrawableBean(context, R.drawable.level102_button_1, 15);
		items.put(strPathLine, dbPathLine);

		// One bitmap shared by all nine points; its size also sets each point's centre.
		initBtn = Utils.getBitmapFromResource(context, R.drawable.level102_button_1);

		// ////////////////////DrawableBean/第一行///////////////

		getDrawableBean(dbX[0], dbY[0], 0, strDb1);
		getDrawableBean(dbX[1], dbY[0], 1, strDb2);
		getDrawableBean(dbX[2], dbY[0], 2, strDb3);
		rect = new Rect();
		rect.left = (int) items.get(strDb3).getX();
		rect.top = (int) items.get(strDb3).getY();
		rect.right = rect.left + items.get(strDb3).getImage().getWidth();
		rect.bottom = rect.top + items.get(strDb3).getImage().getHeight();
		// ////////////////////DrawableBean/第二行///////////////

		getDrawableBean(dbX[0], dbY[1], 3, strDb4);
		getDrawableBean(dbX[1], dbY[1], 4, strDb5);
		getDrawableBean(dbX[2], dbY[1], 5, strDb6);

		// ////////////////////DrawableBean/第三行///////////////

		getDrawableBean(dbX[0], dbY[2], 6, strDb7);
		getDrawableBean(dbX[1], dbY[2], 7, strDb8);
		getDrawableBean(dbX[2], dbY[2], 8, strDb9);

	}

	/**
	 * Creates point index at (x, y) with the shared button bitmap and records its centre using
	 * integer halves of the bitmap size. With a 60-pixel-square bitmap, point 0 at (166, 243) gets
	 * the centre (196, 273).
	 */
	public DrawableBean getDrawableBean(float x, float y, int index, String name)
	{
		DrawableBean db = new DrawableBean(context, x, y, 20);
		db.setImage(initBtn);
		float[] center = new float[]
		{
				db.getX() + db.getImage().getWidth() / 2, db.getY() + db.getImage().getHeight() / 2
		};
		dbItem[index] = new DbItem(name, index, center);
		items.put(name, db);
		return db;
	}

	/**
	 * Draws items in map order. While the door is closed, it is drawn unclipped, and the line item
	 * is replaced by drawMyLine until success. Once the door opens, the door and the nine point
	 * images are clipped to doorRect; everything else is drawn as is.
	 */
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
					String key = entry.getKey();
					if (val.visiable)
					{
						if (key.equalsIgnoreCase(screenBackground))
						{
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						}
						else
						{
							if (!isOpenDoor && key.equalsIgnoreCase(strDbDoor))
							{
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							}
							else if (!isSuccessflag && key.equalsIgnoreCase(strPathLine))
							{
								drawMyLine(canvas);
							}
							else if (isOpenDoor && ((key.equalsIgnoreCase(strDbDoor) || isDraWThePoint(key))))
							{
								canvas.save();
								canvas.clipRect(doorRect.left, doorRect.top, doorRect.right,
										doorRect.bottom);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
								canvas.restore();
							}
							else
							{
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws only when at least one line is stored. Before the door opens, every stored line is
	 * drawn between point centres. During the slide, only 3–4 and 2–4 are drawn, which are the
	 * pairs checkIsSuccess required.
	 */
	public void drawMyLine(Canvas canvas)
	{
		if (listSelect != null && listSelect.size() > 0)
		{
			int[] selectedLine = listSelect.get(listSelect.size() - 1);
			float[] dbStartCenter = dbItem[selectedLine[0]].getCenterPoint();
			float[] dbEndCenter = dbItem[selectedLine[1]].getCenterPoint();
			if (isOpenDoor)
			{
				// While the door opens, the stored centres of points 2, 3 and 4 are set from their
				// sliding images on every draw. Only the two target lines are drawn, clipped like the
				// door.
				path.reset();
				float[] centerPoint2 = dbItem[2].getCenterPoint();
				centerPoint2[0] = items.get(dbItem[2].getDbName()).getX() + initBtn.getWidth() / 2;
				float[] centerPoint3 = dbItem[3].getCenterPoint();
				centerPoint3[0] = items.get(dbItem[3].getDbName()).getX() + initBtn.getWidth() / 2;
				float[] centerPoint4 = dbItem[4].getCenterPoint();
				centerPoint4[0] = items.get(dbItem[4].getDbName()).getX() + initBtn.getWidth() / 2;

				path.moveTo(dbItem[3].getCenterPoint()[0], dbItem[3].getCenterPoint()[1]);
				path.lineTo(dbItem[4].getCenterPoint()[0], dbItem[4].getCenterPoint()[1]);
				path.moveTo(dbItem[2].getCenterPoint()[0], dbItem[2].getCenterPoint()[1]);
				path.lineTo(dbItem[4].getCenterPoint()[0], dbItem[4].getCenterPoint()[1]);
				path.close();
				canvas.save();
				canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
				canvas.drawPath(path, paintLine);
				canvas.restore();
			}
			else
			{
				// The path is rebuilt from every stored line on each draw, so lines added between
				// two draws are all drawn.
				path.reset();
				for (int[] line : listSelect)
				{
					dbStartCenter = dbItem[line[0]].getCenterPoint();
					dbEndCenter = dbItem[line[1]].getCenterPoint();
					path.moveTo(dbStartCenter[0], dbStartCenter[1]);
					path.lineTo(dbEndCenter[0], dbEndCenter[1]);
					path.close();
				}
				canvas.drawPath(path, paintLine);
			}
		}
	}

	/**
	 * Handles input only while context.isLock is false, and always returns true so the view keeps
	 * receiving the gesture.
	 */
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event)
	{
		float currentX = event.getX();
		float currentY = event.getY();
		int action = event.getAction();

		if (!context.isLock)
		{
			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
					// After success, a press on the next arrow locks input, plays the victory
					// sound and reports victory.
					if (isSuccessflag && Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY()))
					{
						context.isLock = true;
						context.playSound("victory");
						super.victory();
					}
					else
					{
						// A switch press shows the open switch and tests the lines. A match locks
						// input and starts the slide after 100 ms; any other set of lines is
						// cleared, so the player starts over.
						if (isSuccessflag == false && Utils.isContainPoint(items.get(strDbSwitchOpen), currentX, currentY))
						{
							items.get(strDbSwitch).setVisiable(false);
							items.get(strDbSwitchOpen).setVisiable(true);
							invalidate();
							if (checkIsSuccess())
							{
								context.isLock = true;
								handler.postDelayed(runnableOpen, 100);
							}
							else
							{
								listSelect.clear();
								path.reset();
							}
						}
						// The press position is the origin for the slop test in ACTION_MOVE, and a
						// press on a point starts a drag from it.
						startX = currentX;
						startY = currentY;
						for (int i = 0; i < dbItem.length; i++)
						{
							DrawableBean db = items.get(dbItem[i].getDbName());
							if (Utils.isContainPoint(db, currentX, currentY))
							{
								System.out.println("点击了index" + dbItem[i].getIndex());
								int index = dbItem[i].getIndex();
								lastPoint = index;
								break;
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP:
					// Lifting ends the drag and returns the switch to its closed image if it was
					// shown open.
					lastPoint = -1;
					if (isSuccessflag == false && items.get(strDbSwitch).visiable == false)
					{
						items.get(strDbSwitch).setVisiable(true);
						items.get(strDbSwitchOpen).setVisiable(false);
						invalidate();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					int duraX = (int) Math.abs(currentX - startX);
					int duraY = (int) Math.abs(currentY - startY);
					// A move shorter than slop on both axes is ignored; with a slop of 16, a
					// 10-by-12 move does nothing.
					if (duraX < slop && duraY < slop)
					{
						break;
					}
					// Once the finger really moves, a switch shown as pressed goes back to closed.
					if (items.get(strDbSwitch).visiable == false)
					{
						items.get(strDbSwitch).setVisiable(true);
						items.get(strDbSwitchOpen).setVisiable(false);
						invalidate();
					}
					if (lastPoint != -1)
					{
						for (int i = 0; i < dbItem.length; i++)
						{
							DrawableBean db = items.get(dbItem[i].getDbName());
							if (Utils.isContainPoint(db, currentX, currentY))
							{
								int index = dbItem[i].getIndex();
								// Entering a different point makes it the drag's new end even when
								// no line is added, so a later line starts from there. Dragging
								// through 3, 4 and 2 stores {3,4}, then {4,2}, which
								// checkIsSuccess accepts.
								if (lastPoint != index)

								{
									int[] newSelect = new int[]
									{
											lastPoint, index
									};
									if (!isRepeated(newSelect))
									{
										if (isCorrectPoint(lastPoint, index))
										{
											isNeedDrawLine = true;
											listSelect.add(newSelect);
											invalidate();
										}
									}
									lastPoint = index;
								}
								break;
							}
						}
					}
					break;
			}
		}
		return true;
	}

	/**
	 * Compares the pair in both orders, so {4,2} counts as a repeat of {2,4}.
	 */
	public boolean isRepeated(int[] newSelect)
	{
		int one = newSelect[0];
		int two = newSelect[1];
		boolean found = true;
		for (int[] s : listSelect)
		{
			if (one == s[0] && two == s[1] || one == s[1] && two == s[0])
			{
				System.out.println("重复了 {" + one + "," + two + "}");
				return found;
			}
		}
		found = false;
		return found;
	}

	/**
	 * Creates the line list, the handler that runs the slide, the nine-slot point array and the
	 * neighbour table. Each entry lists the points next to a point along its row, column or
	 * diagonal; point 4, in the middle, has all eight others.
	 */
	public void initData()
	{
		listSelect = new ArrayList<int[]>();
		handler = new Handler();
		dbItem = new DbItem[9];

		map = new HashMap<Integer, int[]>();
		map.put(0, new int[]
		{
				1, 3, 4
		});
		map.put(1, new int[]
		{
				0, 2, 3, 4, 5
		});
		map.put(2, new int[]
		{
				1, 4, 5
		});
		map.put(3, new int[]
		{
				0, 1, 4, 6, 7
		});
		map.put(4, new int[]
		{
				0, 1, 2, 3, 5, 6, 7, 8
		});
		map.put(5, new int[]
		{
				1, 2, 4, 7, 8
		});
		map.put(6, new int[]
		{
				3, 4, 7
		});
		map.put(7, new int[]
		{
				3, 4, 5, 6, 8
		});
		map.put(8, new int[]
		{
				4, 5, 7
		});
	}

	/**
	 * Looks up the neighbours of key and reports whether point is among them; key comes from
	 * lastPoint, which is always 0 to 8 when this is called.
	 */
	public boolean isCorrectPoint(int key, int point)
	{
		int[] compare = map.get(key);
		for (int i = 0; i < compare.length; i++)
		{
			if (point == compare[i])
			{
				System.out.println("包含该点");
				return true;
			}
		}
		System.out.println("不包含");
		return false;
	}

	/**
	 * 链接两条线是否正确
	 */
	public boolean checkIsSuccess()
	{
		// Passes only with exactly two lines. Each line scores one for each target pair it matches
		// in either order, and the total must be 2. {3,4} and {2,4} give 1 + 1 = 2, while {3,4}
		// and {1,2} give 1.
		if (listSelect != null && listSelect.size() == 2)
		{
			int[] one = listSelect.get(0);
			int[] two = listSelect.get(1);
			int count = 0;
			if (((one[0] == correct1[0]) || (one[0] == correct1[1]))
					&& ((one[1] == correct1[0]) || (one[1] == correct1[1])))
			{
				count++;
			}
			if (((one[0] == correct2[0]) || (one[0] == correct2[1]))
					&& ((one[1] == correct2[0]) || (one[1] == correct2[1])))
			{
				count++;
			}

			if (((two[0] == correct1[0]) || (two[0] == correct1[1]))
					&& ((two[1] == correct1[0]) || (two[1] == correct1[1])))
			{
				count++;
			}
			if (((two[0] == correct2[0]) || (two[0] == correct2[1]))
					&& ((two[1] == correct2[0]) || (two[1] == correct2[1])))
			{
				count++;
			}
			if (count == 2)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断key是否为某个点的名字
	 */
	public boolean isDraWThePoint(String key)
	{
		// Compares case-insensitively against the nine point names; onDraw uses the result to clip
		// point images during the slide.
		boolean found = false;
		for (DbItem db : dbItem)
		{
			if (db.getDbName().equalsIgnoreCase(key))
			{
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Links a point's number to its image key in items and its centre. The centre array is held by
	 * reference, so drawMyLine's updates during the slide change what later draws read.
	 */
	class DbItem
	{
		String dbName;
		int index;
		float[] centerPoint;

		public DbItem(String dbName, int index, float[] centerPoint)
		{
			this.dbName = dbName;
			this.index = index;
			this.centerPoint = centerPoint;
		}

		public float[] getCenterPoint()
		{
			return centerPoint;
		}

		public String getDbName()
		{
			return dbName;
		}

		public int getIndex()
		{
			return index;
		}
	}

}
