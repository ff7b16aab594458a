/*
 * Runs a tile-rotation puzzle level. A 3x3 block of inner tiles sits behind a door, and eleven
 * outer tiles run down the left column, across the top row and down the right column of a 5x4
 * grid. A tap turns the touched tile one orientation step, except the fixed start and end tiles.
 * On release, check compares every tile with the target tables. Once all match, openTheDoor slides
 * the inner tiles left out of the door's clip rectangle on a Handler loop, sets isVictory at the
 * end, and a tap on the next arrow finishes the level.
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

public class Level47 extends LevelView
{

	private static final int InsideNum = 9;
	private static final int OutsideNum = 11;
	/**
	 * Index of the END tile in outsideTiles, the bottom cell of the right column; taps on it never
	 * rotate it.
	 */
	private static final int endIndex = 10;
	/**
	 * Index of the START tile in insideTiles, the centre of the 3x3 block (column 2, row 2), which
	 * is where light is placed; taps on it never rotate it.
	 */
	private static final int startIndex = 4;
	// x
	private static final float[] position_x = { 2, 130, 258, 386, 514 };
	// y
	private static final float[] position_y = { 99, 217, 334, 452 };

	private static final String screenBackground = "screenBackground";
	private static final String arrow_next = "arrow_next";
	private static final String moveSound = "level_37_e_brick";
	/**
	 * Target orientation per inner tile; checkInside needs all nine to match, including the start
	 * tile, whose fixed STATUS_0 already equals entry 4.
	 */
	private static final Level46.Orientations[] inside_condition = new Level46.Orientations[]{
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_180,
			Level46.Orientations.STATUS_90, Level46.Orientations.STATUS_90,
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_270,
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_90,
			Level46.Orientations.STATUS_180 };
	/**
	 * Target per outer tile; the LINE tiles at indices 4 and 8 only alternate between STATUS_0 and
	 * STATUS_90, so their entries must be one of those.
	 */
	private static final Level46.Orientations[] outside_condition = new Level46.Orientations[]{
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_270,
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_270,
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_90,
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_90,
			Level46.Orientations.STATUS_90, Level46.Orientations.STATUS_180,
			Level46.Orientations.STATUS_0 };

	/**
	 * Orientations given at construction; start and end entries already equal their targets, since
	 * those tiles can never be turned.
	 */
	private static final Level46.Orientations[] inside_init_orientations = new Level46.Orientations[]{
			Level46.Orientations.STATUS_90, Level46.Orientations.STATUS_0,
			Level46.Orientations.STATUS_180, Level46.Orientations.STATUS_180,
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_90,
			Level46.Orientations.STATUS_90, Level46.Orientations.STATUS_270,
			Level46.Orientations.STATUS_180 };

	private static final Level46.Orientations[] outside_init_orientations = new Level46.Orientations[]{
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_180,
			Level46.Orientations.STATUS_90, Level46.Orientations.STATUS_0,
			Level46.Orientations.STATUS_90, Level46.Orientations.STATUS_270,
			Level46.Orientations.STATUS_90, Level46.Orientations.STATUS_270,
			Level46.Orientations.STATUS_0, Level46.Orientations.STATUS_270,
			Level46.Orientations.STATUS_0 };

	/**
	 * Bitmap sets read by changeOrientation; index 0-3 serve right-angle tiles at
	 * STATUS_0..STATUS_270, 4 and 5 serve LINE tiles at STATUS_0 and STATUS_90.
	 */
	private DrawableBean[] insideTilesBitmaps;
	private DrawableBean[] outsideTilesBitmaps;
	private Tile[] insideTiles;
	private Tile[] outsideTiles;
	private Handler handler = new Handler();
	/**
	 * Pixels the inner tiles have slid left so far; openDoorRunnable stops once this exceeds
	 * doorWidth.
	 */
	int moveWidth = 0;
	private boolean isVictory;
	private boolean isOpenDoor;
	/**
	 * True until the first touch event; while set, Tile.drawTile also draws inner tiles without
	 * the door clip.
	 */
	private boolean drawTile;
	private boolean drawLight;
	private DrawableBean shade;
	private DrawableBean light;

	private static final int[] insideBitmapIds = { R.drawable.level047_tile1_1_hd,
			R.drawable.level047_tile1_4_hd, R.drawable.level047_tile1_3_hd,
			R.drawable.level047_tile1_2_hd, R.drawable.level047_tile1_5_hd,
			R.drawable.level047_tile1_6_hd };
	private static final int[] outsideBitmapIds = { R.drawable.level047_tile2_1_hd,
			R.drawable.level047_tile2_2_hd, R.drawable.level047_tile2_3_hd,
			R.drawable.level047_tile2_4_hd, R.drawable.level047_tile2_5_hd,
			R.drawable.level047_tile2_6_hd };

	public Level47(Main context_)
	{
		super(context_);
		items.put(screenBackground, new DrawableBean(context_, 0, 0,
				R.drawable.level047_bg_hd, 0));
		shade = new DrawableBean(context_, 0, 97,
				R.drawable.level047_shade_hd, 10);
		light = new DrawableBean(context_, position_x[2], position_y[2],
				R.drawable.level047_tile1_start_light_hd, 10);
		// The door image is only measured, for the clip rectangle and the slide distance; it is
		// never put into items.
		DrawableBean bg_left = new DrawableBean(context_, 126, 221,
				R.drawable.level046_door_hd, 0);

		doorRect_left = new Rect();
		doorRect_left.left = (int) bg_left.getX();
		doorRect_left.top = (int) bg_left.getY();
		doorRect_left.right = (int) bg_left.getX()
				+ bg_left.getImage().getWidth();
		doorRect_left.bottom = (int) bg_left.getY()
				+ bg_left.getImage().getHeight();
		// The slide runs 10 px past the door image's own width.
		doorWidth = bg_left.getImage().getWidth() + 10;
		// init tiles
		int size = insideBitmapIds.length;
		// These arrays must be filled before any Tile is built, because the Tile constructor calls
		// changeOrientation, which reads them.
		insideTilesBitmaps = new DrawableBean[size];
		outsideTilesBitmaps = new DrawableBean[size];
		for (int k = 0; k < size; k++)
		{
			insideTilesBitmaps[k] = new DrawableBean(context_,
					insideBitmapIds[k], 0);
			outsideTilesBitmaps[k] = new DrawableBean(context_,
					outsideBitmapIds[k], 0);
		}
		insideTiles = new Tile[InsideNum];
		// Walks columns 1..3, then moves down a row, so i 0-2 fill row 1, 3-5 row 2 and 6-8 row 3;
		// for example, i=4 lands at column 2, row 2.
		for (int i = 0, i_ = 1, j = 1; i < InsideNum; i++, j++)
		{
			if (j == 4)
			{
				j = 1;
				i_++;
			}
			DrawableBean bg = new DrawableBean(context_, position_x[j],
					position_y[i_], R.drawable.level047_tile1_bg_hd, 4);
			if (i == startIndex)
			{
				DrawableBean temp = new DrawableBean(context_, position_x[j],
						position_y[i_], R.drawable.level047_tile1_start_hd, 5);
				// The start tile has no background and keeps its own image, since
				// changeOrientation leaves START untouched at STATUS_0.
				insideTiles[i] = new Tile(i, temp, null,
						inside_init_orientations[i], true,Type.START);
			} else if (i == 6)
			{
				DrawableBean temp = new DrawableBean(context_, position_x[j],
						position_y[i_], R.drawable.level047_tile1_6_hd, 5);
				insideTiles[i] = new Tile(i, temp, bg,
						inside_init_orientations[i], true,Type.LINE);
			} else
			{
				DrawableBean temp = new DrawableBean(context_, position_x[j],
						position_y[i_], R.drawable.level047_tile1_1_hd, 5);
				insideTiles[i] = new Tile(i, temp, bg,
						inside_init_orientations[i], true,Type.RightAngle);
			}
		}

		outsideTiles = new Tile[OutsideNum];
		// tiles run around the border; skipped cells do not consume a tile index
		for (int i = 0, i_ = 0, j = 0; i < OutsideNum; i_++)
		{
			if (j == 0 || j == 4)
			{
				if (i_ == 4)
				{
					i_ = 0;
					j++;
				}
			} else if (i_ == 1)
			{
				i_ = -1;
				j++;
				continue;
			}
			DrawableBean bg = new DrawableBean(context_, position_x[j],
					position_y[i_], R.drawable.level047_tile2_bg_hd, 4);
			// Outer tiles live in items under the bg/outside keys, unlike inner tiles, which
			// onDraw paints itself through Tile.drawTile.
			items.put("bg" + i, bg);

			if (i == endIndex)
			{
				DrawableBean temp = new DrawableBean(context_, position_x[j],
						position_y[i_], R.drawable.level047_tile2_end_hd, 5);
				// Outer ids are offset by 100 so they never equal the inner ids 0-8.
				outsideTiles[i] = new Tile(i + 100, temp, null,
						outside_init_orientations[i], false,Type.END);
				items.put("outside" + i, temp);
			} else if (i == 4 || i == 8)
			{
				DrawableBean temp = new DrawableBean(context_, position_x[j],
						position_y[i_], R.drawable.level047_tile2_6_hd, 5);
				outsideTiles[i] = new Tile(i + 100, temp, bg,
						outside_init_orientations[i],false,Type.LINE);
				items.put("outside" + i, temp);
			} else
			{
				DrawableBean temp = new DrawableBean(context_, position_x[j],
						position_y[i_], R.drawable.level047_tile2_1_hd, 5);
				outsideTiles[i] = new Tile(i + 100, temp, bg,
						outside_init_orientations[i],false,Type.RightAngle);
				items.put("outside" + i, temp);
			}
			i++;
		}
		items = Utils.mapSort(items);
		isVictory = false;
		isOpenDoor = false;
		drawTile = true;
		drawLight = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent paramMotionEvent)
	{

		// A locked context ignores the gesture, but drawTile is still cleared and the view redrawn
		// below.
		if (!context.isLock)
		{
			switch (paramMotionEvent.getAction())
			{
			case MotionEvent.ACTION_DOWN:
			{

				// arrow_next is only added by openTheDoor, and isVictory only becomes true after
				// the slide, so the lookup finds it here.
				if (isVictory)
				{
					if (Utils.isContainPoint(items.get(arrow_next),
							paramMotionEvent.getX(), paramMotionEvent.getY()))
					{
						context.playSound("victory");
						super.victory();
						return true;
					}
				}
				if (!isOpenDoor)
				{
					// Only the first inner tile whose image holds the point is turned.
					int index = -1;
					for (int i = 0; i < InsideNum; i++)
					{
						if (Utils.isContainPoint(insideTiles[i].imageBean,
								paramMotionEvent.getX(),
								paramMotionEvent.getY()))
						{
							index = i;
							break;
						}
					}
					if (index != -1)
					{
						if (index != startIndex)
						{
							context.playSound(moveSound);
							// Right-angle tiles cycle 0, 90, 180, 270, 0; a LINE tile goes from 90
							// back to 0, so it alternates between two states.
							switch (insideTiles[index].orien)
							{
							case STATUS_0:
								insideTiles[index]
										.changeOrientation(Level46.Orientations.STATUS_90);
								break;
							case STATUS_90:
								if (insideTiles[index].type == Type.LINE)
								{
									insideTiles[index]
											.changeOrientation(Level46.Orientations.STATUS_0);
									break;
								}
								insideTiles[index]
										.changeOrientation(Level46.Orientations.STATUS_180);
								break;
							case STATUS_180:
								insideTiles[index]
										.changeOrientation(Level46.Orientations.STATUS_270);
								break;
							case STATUS_270:
								insideTiles[index]
										.changeOrientation(Level46.Orientations.STATUS_0);
								break;

							default:
								break;
							}

						}
					}

					// The outer tiles get the same search and cycle, run independently of the
					// inner result, with the end tile fixed.
					index = -1;
					for (int i = 0; i < OutsideNum; i++)
					{
						if (Utils.isContainPoint(outsideTiles[i].imageBean,
								paramMotionEvent.getX(),
								paramMotionEvent.getY()))
						{
							index = i;
							break;
						}
					}
					if (index != -1)
					{
						if (index != endIndex)
						{
							context.playSound(moveSound);
							switch (outsideTiles[index].orien)
							{
							case STATUS_0:
								outsideTiles[index]
										.changeOrientation(Level46.Orientations.STATUS_90);
								break;
							case STATUS_90:
								if (outsideTiles[index].type == Type.LINE)
								{
									outsideTiles[index]
											.changeOrientation(Level46.Orientations.STATUS_0);
									break;
								}
								outsideTiles[index]
										.changeOrientation(Level46.Orientations.STATUS_180);
								break;
							case STATUS_180:
								outsideTiles[index]
										.changeOrientation(Level46.Orientations.STATUS_270);
								break;
							case STATUS_270:
								outsideTiles[index]
										.changeOrientation(Level46.Orientations.STATUS_0);
								break;

							default:
								break;
							}
						}
					}
				}

				break;
			}
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_OUTSIDE:

				break;
			case MotionEvent.ACTION_UP:

				// The solution is tested on release; once the door opens, isOpenDoor stops both
				// rotation and retesting.
				if (!isOpenDoor && check())
				{
					openTheDoor();
				}

				break;
			default:
				break;
			}
		}
		// Any first touch ends the unclipped drawing of the inner tiles.
		if (drawTile)
		{
			drawTile = false;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas paramCanvas)
	{
		// Inner tiles and then the shade are painted after the base draw, so the shade lies over
		// the inner block.
		super.onDraw(paramCanvas);

		for (Tile temp : insideTiles)
		{
			temp.drawTile(paramCanvas);
		}

		paramCanvas.drawBitmap(shade.getImage(), shade.getX(), shade.getY(),
				null);

	}

	private boolean check()
	{
		// True only when every inner and outer tile matches its target; && skips the outer scan if
		// any inner tile is wrong.
		return checkInside() && checkOutside();
	}

	private boolean checkInside()
	{
		for (int i = 0; i < InsideNum; i++)
		{
			if (insideTiles[i].orien != inside_condition[i])
			{
				return false;
			}
		}
		return true;
	}

	private boolean checkOutside()
	{
		for (int i = 0; i < OutsideNum; i++)
		{
			if (outsideTiles[i].orien != outside_condition[i])
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void start()
	{
		// Adds a toolbar property and loads the rotation sound; destroy undoes both with the same
		// keys.
		addProperty("level045_knife_toolbar_hd");
		context.loadSound(moveSound);
	}

	@Override
	public void destroy()
	{
		removeProperty("level045_knife_toolbar_hd");
		context.removeSound(moveSound);
	}

	private int doorWidth;

	@Override
	public void openTheDoor()
	{
		// Runs once: onTouchEvent calls it only while isOpenDoor is false, and it sets that flag
		// here.
		setOpen(true);
		isOpenDoor = true;
		// Turns on the light overlay that Tile.drawTile paints over the start tile.
		drawLight = true;
		// show the next arrow:
		items.put(arrow_next, new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		// The slide begins 300 ms later.
		handler.postDelayed(openDoorRunnable, 300);

	}

	Runnable openDoorRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Each run shifts every inner tile left by DOORMOVESTEP and reschedules itself;
			// because drawTile clips them to doorRect_left, they vanish from the door area. The
			// test comes before the increment, so with doorWidth 130 and a step of 10, moves
			// happen at moveWidth 0, 10, ..., 130, which is 14 moves and 140 px.
			if ((items != null) && (moveWidth <= doorWidth))
			{
				for (Tile item : insideTiles)
				{
					item.setX(item.imageBean.getX() - Global.DOORMOVESTEP);
				}

				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
			} else
			{
				// Reached once the slide passes doorWidth; from here the next arrow responds to
				// taps.
				isVictory = true;
			}
			postInvalidate();
		}
	};

	/**
	 * RightAngle tiles use four orientations, LINE tiles two, START and END none.
	 */
	enum Type
	{
		RightAngle, LINE, START, END
	}

	/**
	 * One cell of the puzzle: its image, optional background, current orientation and whether it
	 * is in the inner block, which picks the bitmap set.
	 */
	class Tile
	{
		private Type type;
		final int id;
		DrawableBean imageBean;
		private DrawableBean bg;
		Level46.Orientations orien;
		Paint paint;
		private boolean isInside;

		public Tile(int id_, DrawableBean image_, DrawableBean bg_,
				Level46.Orientations orien_, boolean isInside_, Type type)
		{
			this.id = id_;
			this.imageBean = image_;
			this.bg = bg_;
			this.isInside = isInside_;
			// type and isInside are set before changeOrientation, because that call reads both to
			// choose the image.
			this.type=type;

			paint = new Paint();
			paint.setAntiAlias(true);

			changeOrientation(orien_);
		}

		public void drawTile(Canvas paramCanvas)
		{
			if (imageBean.getImage() != null)
			{
				paramCanvas.save();
				// Clipped to the door rectangle, so inner tiles disappear as they slide out of it.
				paramCanvas.clipRect(doorRect_left);

				if (bg != null)
				{
					paramCanvas.drawBitmap(bg.getImage(), bg.getX(), bg.getY(),
							null);
				}
				paramCanvas.drawBitmap(imageBean.getImage(), imageBean.getX(),
						imageBean.getY(), paint);
				
				if (drawLight && type==Type.START)
				{
					paramCanvas.drawBitmap(light.getImage(), light.getX(),
							light.getY(), paint);
				}
				paramCanvas.restore();
				// Before the first touch, the same tile is drawn again without the clip, over the
				// clipped copy.
				if (drawTile)
				{
					if (bg != null)
					{
						paramCanvas.drawBitmap(bg.getImage(), bg.getX(),
								bg.getY(), null);
					}
					paramCanvas.drawBitmap(imageBean.getImage(), imageBean.getX(),
							imageBean.getY(), paint);
					
				}

			}

		}

		public void changeOrientation(Level46.Orientations orien_)
		{
			switch (orien_)
			{
			case STATUS_0:
				// START and END keep the image they were built with at STATUS_0.
				if(type!=Type.START&&type!=Type.END){
					if (isInside)
					{
						if (type==Type.LINE)
						{
							imageBean.setImage(insideTilesBitmaps[4].getImage());
						}else{
							imageBean.setImage(insideTilesBitmaps[0].getImage());	
						}
						
					} else
					{
						if (type==Type.LINE)
						{
							imageBean.setImage(outsideTilesBitmaps[4].getImage());
						}else{
							imageBean.setImage(outsideTilesBitmaps[0].getImage());
						}
						
						
					}
				}
				
				
				break;
			case STATUS_90:
				if (isInside)
				{
					if (type==Type.LINE)
					{
						imageBean.setImage(insideTilesBitmaps[5].getImage());
					}else{
						imageBean.setImage(insideTilesBitmaps[1].getImage());
					}
					
				} else
				{
					if (type==Type.LINE)
					{
						imageBean.setImage(outsideTilesBitmaps[5].getImage());
					}else{
						imageBean.setImage(outsideTilesBitmaps[1].getImage());
					}
					
				}
				break;
			case STATUS_180:
				if (isInside)
				{
					imageBean.setImage(insideTilesBitmaps[2].getImage());
				} else
				{
					imageBean.setImage(outsideTilesBitmaps[2].getImage());
				}
				break;
			case STATUS_270:
				if (isInside)
				{
					imageBean.setImage(insideTilesBitmaps[3].getImage());
				} else
				{
					imageBean.setImage(outsideTilesBitmaps[3].getImage());
				}
				break;
			default:
				break;
			}

			// orien is what check and onTouchEvent read, so it is stored whatever image was
			// chosen.
			this.orien = orien_;
		}

		public void setX(float x)
		{
			imageBean.setX(x);
			if (bg != null)
			{
				bg.setX(x);
			}
			// The light moves with the start tile so the overlay slides out with it.
			if (type==Type.START)
			{
				light.setX(x);
			}
		}
	}
}
