/*
 * Runs a balance puzzle. Tapping one of six small lights drops it a fixed distance and lowers one
 * of two large end lights, with its drop image, by that light's weight. Each fall is a FallThread
 * runnable reposted on the shared handler, and fallingCount tracks how many falls are still
 * moving. When the last fall lands, equal heights of the two large lights start the opendoor
 * runnable. Otherwise, once all small lights have fallen, reset() restores the round. After the
 * door rises, touching the next button wins.
 */
package com.galvavex.android_100fl.levels;

import android.content.Context;
import android.graphics.Canvas;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Level111 extends LevelView
{
	/**
	 * Set true only by opendoor once the door has fully risen; it then blocks taps on lights and
	 * enables the next button. This is separate from the isVictory() method, which compares the
	 * large lights.
	 */
	private boolean isVictory = false;
	private List<Sprite> balls = new ArrayList<Sprite>();
	private List<DrawableBean> drops = new ArrayList<DrawableBean>();
	private Sprite currentSprite = null;
	/**
	 *资源名称
	 */
	//bitmap

	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "annex/level11/";
	
	private static final String str_drop = "drop";
	private static final String str_ball = "ball";
	private static final String str_flag = "flag";
	private static final String str_door = "door";
	private static final String next = "next";
	private static final String screenBackground = "screenBackground";
	private static final String str_door_front = "door_front";
	
	//sound
	private static final String soundName = "levela004_cut";
	
	/**
	 * 用来驱动下落和开门动画的handler
	 */
	private Handler handler = new Handler();
	
	/**
	 * 下落的高度
	 */
	private float zoom = Global.zoomRate * 0.75f;
	/**
	 * Every tapped light falls this far. The largest weight, 125 * zoom, is below it, so each
	 * large light stops before the tapped light lands.
	 */
	private float fallHeight = 370 * zoom;
	
	private float speed = 8*zoom;
	
	/**
	 * Rows pair by index with ball_coordinate; only drops 0 and 7 are ever moved, together with
	 * large lights 0 and 7.
	 */
	private float[][] drop_coordinate=
	{
		{59,-301},
		{133,-230},
		{203,-230},
		{273,-230},
		{343,-230},
		{413,-230},
		{483,-230},
		{561,-339},
	};
	
	private float[][] ball_coordinate=
	{
		{25,143},
		{115,212},
		{186,212},
		{256,212},
		{326,212},
		{396,212},
		{466,212},
		{527,105},
	};
	
	/**
	 * Type 0 marks the two large end lights, which isContain never returns. A type-1 fall pulls
	 * light 0, and any other type pulls light 7.
	 */
	private int[] ballTypes=
	{
		0,
		1,
		2,
		1,
		2,
		1,
		2,
		0,
	};
	
	/**
	 * How far each tapped light lowers its large light; the zero entries belong to the large
	 * lights themselves.
	 */
	private float[] ballWeight =
		{
			0,
			50 * zoom,
			30 * zoom,
			75 * zoom,
			50 * zoom,
			125 * zoom,
			83 * zoom,
			0,
		};
	
	/**
	 * Counts FallThreads still moving, so the win or reset check runs once, when overlapping falls
	 * have all ended.
	 */
	private int fallingCount = 0;
	
	public Level111(Main context)
	{
		super(context);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec+"level111_bg"+JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 10));	
		items.put(str_door, new DrawableBean(context, 125, 214, assertDec + "level111_door" + PNG_SUFFIX, 20));
		items.put(str_door_front, new DrawableBean(context, 121,209, assertDec + "level111_door_front" + PNG_SUFFIX, 25));
		items.put(str_flag, new DrawableBean(context, 30, 371, assertDec + "level111_hint" + PNG_SUFFIX, 30));
		
		initDrops();
		initBalls();
		
		int i=0;
		int s = drops.size();
		for(;i<s;i++)
		{
			items.put(str_drop + i, drops.get(i));
		}
		
		i=0;
		s = balls.size();
		for(;i<s;i++)
		{
			items.put(str_ball + i, balls.get(i));
		}
		
		// Taken from the door's starting bounds before it moves. The door is clipped to it in
		// onDraw, and opendoor stops once the door's bottom is above its top.
		doorRect = new Rect();
		doorRect.left = (int) items.get(str_door).getX();
		doorRect.top = (int) items.get(str_door).getY();
		doorRect.right = doorRect.left + items.get(str_door).getImage().getWidth();
		doorRect.bottom = doorRect.top + items.get(str_door).getImage().getHeight();
		// Sorted only after the drops and lights are added, so the map onDraw iterates includes
		// them.
		items = Utils.mapSort(items);
	}
	
	public void initBalls()
	{
		int s = ball_coordinate.length;
		for(int i=0;i<s;i++)
		{
			Sprite db = new Sprite(context,ball_coordinate[i][0], ball_coordinate[i][1], assertDec + 
					"level111_light_"+ballTypes[i]+PNG_SUFFIX, i+60,i);
			db.type = ballTypes[i];
			db.weight = ballWeight[i];
			balls.add(db);
		}
	}
	
	public void initDrops()
	{
		int s = drop_coordinate.length;
		for(int i=0;i<s;i++)
		{
			DrawableBean db = new DrawableBean(context,drop_coordinate[i][0], drop_coordinate[i][1],
					assertDec + "level111_droplight"+PNG_SUFFIX, i+40);
			drops.add(db);
		}
	}

	public void start()
	{
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
		context.loadSound(soundName);
	}

	@Override
	public void openTheDoor()
	{
		setOpen(true);
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);		
	}
	
	public void destroy()
	{
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");		
		context.removeSound(soundName);
	}
	
	/**
	 * Truncates both Y values to int before comparing, so fractional offsets from zoom scaling are
	 * ignored.
	 */
	public boolean isVictory()
	{
		if((int)balls.get(0).getY() == (int)balls.get(7).getY())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 用来更新opendoor中的画面
	 */
	Runnable opendoor = new Runnable()
	{
		@Override
		public void run()
		{
			if(items != null)
			{
				float y = items.get(str_door).getY();
				// Raises the door by DOORMOVESTEP per tick, with touches locked, while its bottom
				// edge is at or below doorRect.top. The first tick past that marks victory and
				// unlocks input.
				if(y + items.get(str_door).getImage().getHeight()>=doorRect.top)
				{
					context.isLock = true;
					items.get(str_door).setMoveDistance(0, -Global.DOORMOVESTEP);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
				else
				{
					isVictory = true;
					context.isLock = false;
				}
				postInvalidate();
			}
		}
	};
	private Rect doorRect;
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(items!=null)
		{
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if(val != null && val.getImage() != null)
				{
					String key = entry.getKey();
					if(val.visiable)
					{
						if(key.equalsIgnoreCase(next))
						{
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}
						else if(key.equalsIgnoreCase(str_door))
						{
							// Once victory is set the door is not drawn at all; until then, any
							// part outside doorRect is clipped away.
							if(!isVictory)
							{
								canvas.save();
								canvas.clipRect(doorRect);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
								canvas.restore();
							}
						}
						else
						{
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
	   // While context.isLock is set, every touch is swallowed, though true is still returned.
	   if(!context.isLock)
	   switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				float currentX = event.getX();
				float currentY = event.getY();
				
				// isContain skips type-0 and fallen lights, so each small light can drop once per
				// round.
				currentSprite = isContain(balls, currentX, currentY);
				
				if(currentSprite!=null && !isVictory)
				{

					context.playSound(soundName);
					handler.postDelayed(new FallThread(currentSprite,fallHeight), Global.THREADSLEEPTIME);
				}

					
				break;
			case MotionEvent.ACTION_UP:
				currentSprite = null;
				if(isVictory && Utils.isContainPoint(items.get(next), event.getX(), event.getY()))
				{
					context.playSound("victory");
					super.victory();
				}
				break;
		}
		return true;
	}
	
	/**
	 * 查找包含指定坐标、类型不为0且仍然存活的精灵.
	 * 如果找到,则返回该精灵对象,否则返回null.
	 * 
	 * @param sprites 精灵列表
	 * @param x 横坐标
	 * @param y 纵坐标
	 */
	public Sprite isContain(List<Sprite> sprites, float x, float y)
	{
		int s = sprites.size();
		for(int i = 0; i < s; i++)
		{
			if(sprites.get(i).type != 0 && sprites.get(i).isAlive && 
					Utils.isContainPoint(sprites.get(i), x, y))
			{
				return sprites.get(i);
			}
		}
		
		return null;
	}
	
	class FallThread implements Runnable
	{
		float m_FallHeight;
		Sprite fallSprite;
		float m_Large_FallHeight;
		Sprite largeBall;
		DrawableBean drop;
		
		public FallThread(Sprite fallSprite,float fallHeight)
		{
			m_FallHeight = fallHeight;
			this.fallSprite = fallSprite;
			// Marked as fallen before its first tick, so a second tap during the fall finds
			// nothing.
			this.fallSprite.isAlive = false;
			m_Large_FallHeight = fallSprite.weight;

			if(fallSprite.type == 1)
			{
				this.largeBall = balls.get(0);
				this.drop = drops.get(0);
			}else
			{
				this.largeBall = balls.get(7);
				this.drop = drops.get(7);
			}
			fallingCount++;
		}
		
		@Override
		public void run()
		{

						// The large light moves a full step while more than one step remains, then
						// only the remainder. E.g. weight 30*zoom with speed 8*zoom: three ticks
						// leave 22, 14 and 6; on the fourth, 6 - 8 is negative, 8 is added back
						// and the last 6*zoom is moved, for 30*zoom in all.
						if(m_Large_FallHeight > 0)
						{
							m_Large_FallHeight -= speed;
							if(m_Large_FallHeight > 0)
							{
								largeBall.setY(largeBall.getY() + speed);
								drop.setY(drop.getY() + speed);
							}
							else
							{
								m_Large_FallHeight += speed;
								largeBall.setY(largeBall.getY() + m_Large_FallHeight);
								drop.setY(drop.getY() + m_Large_FallHeight);
								m_Large_FallHeight = 0;
							}
						}

					// The tapped light uses the same stepping: 370*zoom is 46 full steps plus
					// 2*zoom. Only this branch reposts, so it also drives the large light's
					// motion.
					m_FallHeight -= speed;
					if(m_FallHeight > 0)
					{
						fallSprite.setY(fallSprite.getY() + speed);
						handler.postDelayed(this, Global.THREADSLEEPTIME);
					}
					else
					{
						m_FallHeight += speed;
						fallSprite.setY(fallSprite.getY() + m_FallHeight);
						// When the last fall ends, equal large-light heights lock touches and
						// start the door. If instead no small light is left standing, the round
						// resets; otherwise play simply continues.
						fallingCount--;
						if(fallingCount <= 0)
						{

							if(isVictory())
							{
								context.isLock = true;
								handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
							}
							else if(!hasBallsAlive())
							{
								reset();
							}
						}
					}

			postInvalidate();
		}
		
		
	}
	
	/**
	 * Assumes eight lights and restores only drops 0 and 7, the only drops FallThread moves.
	 */
	public void reset()
	{
		for(int i = 0; i < 8; i ++)
		{
			balls.get(i).setY(balls.get(i).getOriginalY());
			balls.get(i).isAlive = true;
		}
		drops.get(0).setY(drops.get(0).getOriginalY());
		drops.get(7).setY(drops.get(7).getOriginalY());
		fallingCount = 0;
		context.isLock = false;
	}

	
	class Sprite extends DrawableBean
	{
		public Sprite(Context context, float x, float y, String filePath,
				int order,int id)
		{
			super(context, x, y, filePath, order);
		    this.id = id;
		}
		
		public float getCenterX()
		{
			return getX() + getImage().getWidth() / 2;
		}
		
		public float getCenterY()
		{
			return getY() + getImage().getHeight() / 2;
		}
		
		public int type;
		
		public float weight;
		
		public boolean isAlive = true;
		
		public int id;
	}
	
	/**
	 * Checks only indices 1 to 6, the small lights; the large lights never fall.
	 */
	public boolean hasBallsAlive()
	{
		for(int i=1;i<7;i++)
		{
			if(balls.get(i).isAlive)
			{
				return true;
			}
		}
		return false;
	}

}
