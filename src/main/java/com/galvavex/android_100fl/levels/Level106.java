/*
 * Runs a swap-and-match puzzle behind a door frame: twenty-one coloured cubes sit in a grid, and
 * dragging one cube onto a neighbour in the same row or column animates a swap. After a swap, runs
 * of three or more same-coloured cubes are hidden, the cubes above them drop one cell at a time,
 * and the match check repeats so cascades are handled. When no cube is left alive the door slides
 * up and the next button starts working; if any cube remains, the whole board is restored after a
 * short delay. Every animation step is posted to one Handler, and isMoving and context.isLock keep
 * touches out while steps are pending.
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

public class Level106 extends LevelView{

	private static final String screenBackground="screenBackground";
	private static final String str_door="door";
	private static final String next="next";
	private static final String block="block";
	private static final String soundCom="levela013_complete";
	private static final String soundExc="levela013_exchange";
	
	/**
	 * Opposite directions are negatives of each other, so a swap gives the second cube -dir; the
	 * horizontal pair uses magnitude 2 and the vertical pair magnitude 1.
	 */
	private static final int LEFT=2;
	private static final int RIGHT=-2;
	private static final int UP=1;
	private static final int DOWN=-1;
	private static final int NONE_DIR=0;
	
	/**
	 * Order in which checkDestoryBlocks looks for runs from each cube.
	 */
	private int[] dirs={RIGHT,LEFT,DOWN,UP};
	
	private String PNG_SUFFIX=".png";
	private String JPG_SUFFIX=".jpg";
	private String assertDec="annex/level6/";
	private float lastX=0,lastY=0;
	private boolean isVictory=false;
	
	private List<Sprite> blocks=new ArrayList<Sprite>();
	private Sprite currentSprite=null;
	private Sprite changeSprite=null;
	private Handler handler=new Handler();
	
	/**
	 * The coordinate table spaces columns 97 apart and rows 90 apart, so one swap or fall covers
	 * exactly one of these scaled steps; speed is the per-tick step of every animation.
	 */
	private float zoom=0.75f*Global.zoomRate;
	private float moveDistanceX=97*zoom;
	private float moveDistanceY=90*zoom;
	private float speed=5*zoom;
	/**
	 * Pixels by which a cube may overhang doorRect and still count as inside it for matching.
	 */
	private float deviation=10;
	
	/**
	 * Set when a swap starts and cleared in moveEnd; touches are ignored in between.
	 */
	public boolean isMoving=false;
	
	
	/**
	 * Colour of each cube, indexed like coordinate; it picks the cube image and is the value runs
	 * compare.
	 */
	private int[] colorIndex = new int[]{
		3,0,0,0,1,
		0,1,1,3,3,
		0,3,1,0,2,
		2,3,2,1,1,3
	};
	
	/**
	 * Starting top-left of each cube: one cell on top, then five rows of four.
	 */
	private float[][] coordinate=new float[][]{
		{131,41},
		{131,131},
		{228,131},
		{325,131},
		{422,131},
		{131,221},
		{228,221},
		{325,221},
		{422,221},
		{131,311},
		{228,311},
		{325,311},
		{422,311},
		{131,401},
		{228,401},
		{325,401},
		{422,401},
		{131,491},
		{228,491},
		{325,491},
		{422,491}
	};
	
	
	
	
	/**
	 * Stacks of cubes to drop after a removal, each listed from the cube just above the gap
	 * upwards; FallingThread works on this same list object.
	 */
	public ArrayList<ArrayList<Sprite>> fallSprites=new ArrayList<ArrayList<Sprite>>();
	
	/**
	 * Runs collected by checkDestoryBlocks and emptied again by destoryBlocks.
	 */
	public ArrayList<ArrayList<Sprite>> m_DestorySprites=new ArrayList<ArrayList<Sprite>>();
	
	
	/**
	 * Built from the door's starting bounds and never moved, so it keeps clipping drawing,
	 * bounding touches and limiting matches after the door slides.
	 */
	private Rect doorRect;
	
	/* ******************Constructer Block****************** start*/
	
	public Level106(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec+"level106"+JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context,283,345,R.drawable.level001_button_next_hd,10));
		
		items.put(str_door, new DrawableBean(context,124,218,assertDec+"level106_door_bg"+PNG_SUFFIX,20));
		
		// Cubes are stored under keys block0, block1 and so on, which is how onDraw tells them
		// apart by substring.
		initBlock();
		
        int size=blocks.size();
        for(int i=0;i<size;i++)
		{
			items.put(block+i,blocks.get(i));
		}
        
        doorRect=new Rect();
        doorRect.left=(int)items.get(str_door).getX();
        doorRect.top=(int)items.get(str_door).getY();
        doorRect.right=(int)doorRect.left+items.get(str_door).getImage().getWidth();
        doorRect.bottom=doorRect.top+items.get(str_door).getImage().getHeight();
    
		// The map is reordered only after every entry exists; onDraw draws in the resulting
		// iteration order.
		items=Utils.mapSort(items);
	}
	
	public void initBlock()
	{
			int size=coordinate.length;
			for(int i=0;i<size;i++)
			{
			
				// The loop index becomes the cube's id, which isCanChange uses to reject swapping
				// a cube with itself.
				Sprite block=new Sprite(context,coordinate[i][0],coordinate[i][1],assertDec+"level106_cube_"+colorIndex[i]+PNG_SUFFIX,50+i,i,colorIndex[i]);
				blocks.add(block);
			}
	}

	/* ******************Constructer Block****************** end*/

	@Override
	public void start() {
		// Registers the two named properties and loads both level sounds; destroy releases the
		// same ones.
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		
		context.loadSound(soundCom);
		context.loadSound(soundExc);
	}

	
	@Override
	public void openTheDoor() {

        // Hiding every cube first makes hasBlockAlive false before the door animation starts.
        setOpen(true);
        killBlocks();
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME); 
	}
	
	Runnable opendoor=new Runnable()
	{
		public void run()
		{
			if(items!=null)
			{
                // The door rises one step per tick while its bottom edge is at or below
                // doorRect.top, i.e. until it has fully left the clip frame; input stays locked
                // until the final tick sets isVictory and unlocks.
                float currentY=items.get(str_door).getY();
                if(currentY+items.get(str_door).getImage().getHeight()>=doorRect.top)
                {
                	context.isLock=true;
                	items.get(str_door).setMoveDistance(0, -Global.DOORMOVESTEP);
    			      handler.postDelayed(this, Global.THREADSLEEPTIME);
                }
                else
                {
                	isVictory=true;
        			context.isLock=false;
                }

                postInvalidate();
			}
		}
	};
	
	
	
	public void killBlocks()
	{
		int size=blocks.size();
		
		for(int i=0;i<size;i++)
		{
			Sprite block=blocks.get(i);
			// Cubes return to their starting spots but stay dead and hidden.
			block.setX(block.getOriginalX());
			block.setY(block.getOriginalY());
			block.setAlive(false);
			block.setVisiable(false);
		}
		
		postInvalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(items!=null)
		{
			Iterator<?> iter=items.entrySet().iterator();
			while(iter.hasNext())
			{
				Map.Entry<?,?> entry=(Map.Entry<?,?>)iter.next();
				
				DrawableBean obj=(DrawableBean)entry.getValue();
				if(obj==null || obj.getImage()==null)
					continue;

				String key=(String) entry.getKey();
				if(obj.visiable)
				{
					// The next button is drawn whenever visible; door and cubes are clipped to the
					// frame and disappear entirely once isVictory is set.
					if(key.equalsIgnoreCase(next))
					{
						canvas.drawBitmap(obj.getImage(), obj.getX(), obj.getY(), null);
					}
					else if(key.equalsIgnoreCase(str_door)||key.contains(block))
					{
						// door and blocks are only drawn inside the door frame until the level is won
						if(!isVictory)
						{
							canvas.save();
							canvas.clipRect(doorRect);
							canvas.drawBitmap(obj.getImage(), obj.getX(), obj.getY(), null);
							canvas.restore();
						}
					}
					else
					{
						canvas.drawBitmap(obj.getImage(), obj.getX(), obj.getY(), null);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		

		// Touches arriving during a swap, fall or door animation are swallowed.
		if(context.isLock || isMoving)
			return true;
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				lastX=event.getX();
				lastY=event.getY();
				
				// A drag only begins on an alive cube inside the door frame.
				if(isInRect(doorRect,lastX,lastY))
				{
					currentSprite=isContain(blocks,lastX,lastY);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(currentSprite!=null)
				{
					float currentX=event.getX();
					float currentY=event.getY();

					// Each move event checks the cube now under the finger; a swap starts only
					// when isCanChange finds it one cell away in line.
					changeSprite=isContain(blocks,currentX,currentY);

					if(changeSprite!=null)
					{
						int dir=currentSprite.isCanChange(changeSprite);
						
						if(dir!=NONE_DIR && !isMoving)
						{
							isMoving=true;
							
							// Opposite directions make the two cubes trade places in the same
							// number of ticks.
							currentSprite.setDirection(dir);
							changeSprite.setDirection(-dir);
							
							context.playSound(soundExc);
							
							handler.post(new MoveThread(currentSprite,changeSprite));
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				
				currentSprite=null;
				changeSprite=null;
				
				// The next button only reacts after the door has fully opened.
				if(isVictory && Utils.isContainPoint(items.get(next),event.getX(),event.getY()))
				{	
					context.playSound("victory");
					super.victory();
				}
				break;
				
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Slides both cubes by speed per tick until one grid step is covered, then moves the exact
	 * remainder. If zoom were 1, movingX starts at 97: nineteen ticks move 95, the twentieth
	 * leaves -3, adds 5 back and moves the last 2.
	 */
	class MoveThread implements Runnable
	{
		float movingX=0,movingY=0;
		Sprite src;
		Sprite dst;
		public MoveThread(Sprite src,Sprite dst)
		{
			this.src=src;
			this.dst=dst;
			movingX=moveDistanceX;
			movingY=moveDistanceY;
		}
		public synchronized void run()
		{
			// dst always has the opposite direction on the same axis, so src's direction alone
			// picks the X or Y distance.
			if(src.getDirection()==LEFT || src.getDirection()==RIGHT)
			{
				movingX-=speed;
				if(movingX>0)
				{
					src.move(speed);
					dst.move(speed);
					
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
				else
				{
					movingX+=speed;
					src.move(movingX);
					dst.move(movingX);
					
					moveEnd();
				}
			}
			else if(src.getDirection()==UP || src.getDirection()==DOWN)
			{
				movingY-=speed;
				if(movingY>0)
				{
					src.move(speed);
					dst.move(speed);
					
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
				else
				{
					movingY+=speed;
					src.move(movingY);
					dst.move(movingY);
					
					moveEnd();
				}
			}
			
			postInvalidate();
		}
		
		public void moveEnd()
		{
			// When the swap forms no run of three, both cubes jump back to their original
			// coordinates; otherwise they stay swapped while removal proceeds.
			isMoving=false;
			boolean ret=checkDestoryBlocks();
			if(!ret)
			{
				src.setX(src.getOriginalX());
				src.setY(src.getOriginalY());
				dst.setX(dst.getOriginalX());
				dst.setY(dst.getOriginalY());
			}
		}
	}

	
	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		
		context.removeSound(soundCom);
		context.removeSound(soundExc);
	}
	

    /**
     * Returns the first alive cube in list order whose bounds contain the point, or null.
     */
    public Sprite isContain(List<Sprite> blocks,float lastX, float lastY) {
		int size=blocks.size();
		Sprite sprite=null;
		for(int i=0;i<size;i++)
		{
			if(blocks.get(i).isAlive)
			{
				if(Utils.isContainPoint(blocks.get(i), lastX, lastY))
				{
					sprite=blocks.get(i);
					break;
				}
			}
		}
		
		return sprite;
	}
    
    /**
     * Bounds are inclusive after truncating to int, so a point exactly on the right or bottom edge
     * counts as inside.
     */
    public boolean isInRect(Rect rect,float x,float y)
    {
    	boolean ret=true;
    	int fx=(int)x;
    	int fy=(int)y;
    	
    	if(fx<rect.left || fx>rect.right)
    	{
    		ret=false;
    	}
    	else if(fy<rect.top || fy>rect.bottom)
    	{
    		ret=false;
    	}
    	
    	return ret;
    }

	public boolean hasBlockAlive()
	{
		boolean ret=false;
		
		int size=blocks.size();
		for(int i=0;i<size;i++)
		{
			if(blocks.get(i).isAlive)
			{
				ret=true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Restores every cube, including removed ones, to its start, alive, visible and unmarked;
	 * direction keeps its last value.
	 */
	public void reset()
	{
		int size=blocks.size();
		for(int i=0;i<size;i++)
		{
			Sprite block=blocks.get(i);
			block.setX(block.getOriginalX());
			block.setY(block.getOriginalY());
			block.setAlive(true);
			block.setVisiable(true);
			block.readyToDestory=false;
		}
	}
	
    /**
     * Only alive cubes within doorRect plus deviation are scanned. A run found from one cube marks
     * its members readyToDestory and checkNearSprite skips marked cubes, so the same run is not
     * collected again from its other members; shorter runs come back null.
     */
    public boolean checkDestoryBlocks()
    {
    	boolean ret=false;
		
    	int size=blocks.size();

    	for(int i=0;i<size;i++)
		{
			Sprite sprite=blocks.get(i);

			if(sprite.isAlive && sprite.isIncludeRect(doorRect, deviation))
			{
				for(int j=0;j<4;j++)
				{
					ArrayList<Sprite> destorySprite=sprite.obtainDestoryBlocks(dirs[j]);

					if(destorySprite!=null && destorySprite.size()>0)
						m_DestorySprites.add(destorySprite);
				}
			}
		}
    	
		if(m_DestorySprites.size()>0)
		{
			destoryBlocks(m_DestorySprites);
			ret=true;
		}
		
		return ret;
    }
    
    /**
     * For each run the top index is found first, then members are hidden, and the stacks above are
     * gathered while readyToDestory still excludes run members from them.
     */
    public void destoryBlocks(ArrayList<ArrayList<Sprite>> destorySprites)
    {
		
    	fallSprites.clear();

    	int size=destorySprites.size();
    	for(int i=0;i<size;i++)
    	{
    		ArrayList<Sprite> spriteArray=destorySprites.get(i);
    		
    		int tIndex=obtanTopSprite(spriteArray);
    		int size2=spriteArray.size();
    		for(int j=0;j<size2;j++)
    		{
    			spriteArray.get(j).setAlive(false);
    			spriteArray.get(j).setVisiable(false);
    			
    			if(tIndex==-1)
    				spriteArray.get(j).obtainFallSprite();
    		}
    		// A vertical run drops only the column above its topmost cube, since its other members
    		// have run cubes above them; a horizontal run (tIndex -1) drops the column above each
    		// member.
    		if(tIndex!=-2 && tIndex!=-1)
    			spriteArray.get(tIndex).obtainFallSprite();
    		
    		// Emptying each run and then the outer list leaves m_DestorySprites ready for the next
    		// check.
    		spriteArray.clear();
    	}
    	
    	context.playSound(soundCom);
        
    	destorySprites.clear();
    	
    	postInvalidate();
    	
    	// With nothing to drop the outcome is decided at once; otherwise FallingThread decides it
    	// after the stacks land.
    	if(fallSprites.size()>0)
    		handler.post(new FallingThread(fallSprites));
    	else
    		isVictory();
    }
    
    /**
     * Drops every stack one cell per pass with the same remainder step as MoveThread, then keeps
     * only stacks whose lowest cube can still fall and repeats; when none remain, a new run check
     * handles cascades and only a check with no match leads to isVictory.
     */
    class FallingThread implements Runnable
    {
    	float movingY=0;
    	public ArrayList<ArrayList<Sprite>> m_FallSprites;
    	
    	public FallingThread(ArrayList<ArrayList<Sprite>> fallSprites)
    	{
    		this.m_FallSprites=fallSprites;
    		movingY=moveDistanceY;
        	// Input stays locked until resetThread or opendoor releases it.
        	context.isLock=true;
    	}
        
		@Override
		public void run() {
			movingY-=speed;
			if(movingY>0)
			{
				int size=m_FallSprites.size();
				for(int i=0;i<size;i++)
				{
					ArrayList<Sprite> sprites=m_FallSprites.get(i);
					int size2=sprites.size();
					for(int j=0;j<size2;j++)
					{
						sprites.get(j).move(speed);
					}
				}
				handler.postDelayed(this, Global.THREADSLEEPTIME);
			}
			else
			{
				movingY+=speed;
				// Walks backwards so removing a stack does not skip the next one; sprites.get(0)
				// was added first, directly above the gap, so it is the lowest cube of its stack.
				for(int i=m_FallSprites.size()-1;i>=0;i--)
				{
					ArrayList<Sprite> sprites=m_FallSprites.get(i);
					int size2=sprites.size();
					for(int j=0;j<size2;j++)				
					{
						sprites.get(j).move(movingY);
					}

					if(sprites.size()>0 && !sprites.get(0).isCanFall())
					{
						m_FallSprites.remove(sprites);
						sprites.clear();
					}
				}
				
				
				if(m_FallSprites.size()>0)
				{
					movingY=moveDistanceY;
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
				else
				{
					// A cascade removal starts its own falling pass or decides the outcome itself,
					// so isVictory runs only when nothing matches.
					if(!checkDestoryBlocks()) 
						isVictory();
				}
			}
			
			postInvalidate();
		}
		
    }
    
    /**
     * With no alive cube the door opens; otherwise every cube is reset after 500 ms, so a swap
     * whose cascades leave any cube undoes the board.
     */
    public void isVictory()
    {
		if(!hasBlockAlive())
		{
			handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
		}
		else
		{
			handler.postDelayed(resetThread, 500);
		}		
    }
    
    /**
     * Also releases the input lock that FallingThread may have set.
     */
    Runnable resetThread=new Runnable()
    {
    	public void run()
    	{
    		reset();
    		postInvalidate();
			context.isLock=false;
    	}
    };
    
    // returns -2 for an empty list, -1 when two sprites share a row, otherwise the index of the topmost sprite
    public int obtanTopSprite(ArrayList<Sprite> lists)
    {

    	int ret=-2;
        if(lists!=null && lists.size()>0)
        {
        	if(lists.size()==1)
        		ret=0;
        	else
        	{
        		// tIndex tracks the smallest Y so far and each later cube is compared with it: Ys
        		// 311, 221, 131 move tIndex to 1 then 2, while 221 followed by 221 returns -1 at
        		// once.
        		int tIndex=0;
        		int size=lists.size();
        		for(int i=0;i<size;i++)
        		{
        			if(i+1<size)
        			{
        				if((int)lists.get(tIndex).getY()==(int)lists.get(i+1).getY())
        				{
        					return -1;
        				}
        				else
        				{
        					if((int)lists.get(tIndex).getY()>=(int)lists.get(i+1).getY())
        					{
        						tIndex=i+1;
        					}
        				}
        			}
        		}
        		ret=tIndex;
        	}
        	
        }
    	
    	return ret;
    }
    
    /**
     * A cube with its grid id, colour, current move direction and the alive and readyToDestory
     * flags that matching and falling read.
     */
    class Sprite extends DrawableBean
    {
    	public int id;
    	private int direction;
    	private boolean isAlive=true;
    	public int colorId;
    	public boolean readyToDestory=false;
    	
    	/**
    	 * Reused rectangle, refreshed from the current position on every getSelfRect call.
    	 */
    	private Rect selfRect;
    	
        public Sprite(Context context, float x, float y, String file, int index,int id,int colorId) {
	        super(context, x, y, file, index);
	        this.id=id;
	        this.colorId=colorId;
	        
	        selfRect=new Rect();
	        selfRect.left=(int)getX();
	        selfRect.top=(int)getY();
	        selfRect.bottom=selfRect.top+getImage().getHeight();
	        selfRect.right=selfRect.left+getImage().getWidth();
        }
    	
    	public float getCenterX()
    	{
    		return getX()+getImage().getWidth()/2;
    	}
    	public float getCenterY()
    	{
    		return getY()+getImage().getHeight()/2;
    	}
    	
    	public int getDirection() {
    		return direction;
    	}
    	
    	public boolean isAlive() {
    		return isAlive;
    	}

    	public void setAlive(boolean isAlive) {
    		this.isAlive = isAlive;
    	}
    	
    	public void setDirection(int direction) {
    		this.direction = direction;
    	}

		/**
		 * True when the whole image lies within rect grown by deviation on every side.
		 */
		public boolean isIncludeRect(Rect rect, float deviation) {
			boolean ret=true;
			if(getX()<rect.left-deviation || getX()+getImage().getWidth()>rect.right+deviation)
				ret=false;
			else if(getY()<rect.top-deviation || getY()+getImage().getHeight()>rect.bottom+deviation)
				ret=false;
			
			return ret;
		}
		
    	/**
    	 * Needs an exactly equal shared coordinate and at most one step plus 5 on the other axis;
    	 * the result is the way this cube must move, e.g. DOWN when this cube is above the other.
    	 */
    	public int isCanChange(Sprite sprite) {
    		int dir=NONE_DIR;
    		if(id!=sprite.id)
    		{
    			if(getX()==sprite.getX() && Math.abs(getY()-sprite.getY())<=moveDistanceY+5)
    			{
    				dir=getY()<sprite.getY()?DOWN:UP;
    			}
    			else if(getY()==sprite.getY() && Math.abs(getX()-sprite.getX())<=moveDistanceX+5)
    			{
    				dir=getX()<sprite.getX()?RIGHT:LEFT;
    			}
    		}
    		return dir;
    	}


		/**
		 * NONE_DIR or any other value leaves the cube where it is.
		 */
		public void move(float distance) {
			switch(direction)
			{
				case RIGHT:
					setX(getX()+distance);
				break;
				case LEFT:
					setX(getX()-distance);
				break;
				case UP:
					setY(getY()-distance);
				break;
				case DOWN:
					setY(getY()+distance);
				break;
			}
		}

		public Rect getSelfRect() {
	        selfRect.left=(int)getX();
	        selfRect.top=(int)getY();
	        selfRect.bottom=selfRect.top+getImage().getHeight();
	        selfRect.right=selfRect.left+getImage().getWidth();
			return selfRect;
		}
		
		public ArrayList<Sprite> obtainDestoryBlocks(int dir)
		{
			ArrayList<Sprite> sprites=new ArrayList<Sprite>();
			
			obtainDestoryBlocksByDir(sprites,dir);
			
			// Fewer than three cubes means no run, and the list is discarded as null.
			if(sprites.size()>=3)
			{
				Iterator<Sprite> iter=sprites.iterator();
				while(iter.hasNext())
				{
					Sprite sprite=iter.next();
					sprite.readyToDestory=true;
				}
			}
			else
			{
				sprites.clear();
				sprites=null;
			}

			return sprites;
		}
		
		/**
		 * Starts with this cube and keeps stepping from the newest neighbour in dir until none
		 * qualifies, so the list runs outward in order.
		 */
		public void obtainDestoryBlocksByDir(ArrayList<Sprite> sprites,int dir)
		{
			Sprite sprite=this;
			
			sprites.add(this);
			
			do{
				sprite=sprite.checkNearSprite(dir);
				if(sprite!=null && !sprites.contains(sprite))
				{
					sprites.add(sprite);
				}
			}while(sprite!=null);
		}
		
	
		/**
		 * A neighbour must be alive, unmarked, inside the door frame, on the same truncated row or
		 * column on the dir side, contain the point one cube size from this cube's center, and
		 * share its colour; the first such cube in blocks order wins.
		 */
		public Sprite checkNearSprite(int dir)
		{
			Sprite ret=null;
			int size=blocks.size();
			for(int i=0;i<size;i++)
			{
				Sprite sprite=blocks.get(i);
				if(sprite.isAlive && !sprite.readyToDestory && sprite.isIncludeRect(doorRect,deviation))
				{
					switch (dir) {
					case LEFT:
						if((int)getY()==(int)sprite.getY() && (int)getX()>(int)sprite.getX() &&
								isInRect(sprite.getSelfRect(),getCenterX()-getImage().getWidth(),getCenterY())
								&& colorId==sprite.colorId)
							ret=sprite;
						break;
					case RIGHT:
						if((int)getY()==(int)sprite.getY() && (int)getX()<(int)sprite.getX() &&
								isInRect(sprite.getSelfRect(),getCenterX()+getImage().getWidth(),getCenterY())
								&& colorId==sprite.colorId)
							ret=sprite;
						break;
					case UP:
						if((int)getX()==(int)sprite.getX() && (int)getY()>(int)sprite.getY() &&
								isInRect(sprite.getSelfRect(),getCenterX(),getCenterY()-getImage().getHeight())
								&& colorId==sprite.colorId)
							ret=sprite;
						break;
					case DOWN:
						if((int)getX()==(int)sprite.getX() && (int)getY()<(int)sprite.getY() &&
								isInRect(sprite.getSelfRect(),getCenterX(),getCenterY()+getImage().getHeight())
								&& colorId==sprite.colorId)
							ret=sprite;
						break;
	
					default:
						break;
					}
					if(ret!=null)
						break;
				}
			}

			return ret;
		}
		
		public void obtainFallSprite()
		{
			ArrayList<Sprite> sprites=new ArrayList<Sprite>();
			
			fallTopSprtie(sprites);
			
			if(sprites.size()>0)
			{
				fallSprites.add(sprites);
			}
			
		}
		
		/**
		 * Finds the unmarked alive cube containing the point one height above this center, sets it
		 * moving DOWN, adds it and recurses from it, so the list holds the unbroken column above
		 * from the bottom up and stops at the first gap.
		 */
		public void fallTopSprtie(ArrayList<Sprite> sprites)
		{
			int size=blocks.size();
			for(int i=0;i<size;i++)
			{
				Sprite sprite=blocks.get(i);
				if(sprite.isAlive() && !sprite.readyToDestory
						&& (int)sprite.getX()==(int)getX() && (int)sprite.getY()<(int)getY()
						&& isInRect(sprite.getSelfRect(),getCenterX(),getCenterY()-getImage().getHeight()))
				{
					sprite.setDirection(DOWN);
					if(!sprites.contains(sprite))
						sprites.add(sprite);
					sprite.fallTopSprtie(sprites);
					break;
				}
			}
		}
		
		/**
		 * Falling continues only while the cell below this center is still inside the door frame
		 * and no alive cube in the same column covers it.
		 */
		public boolean isCanFall()
		{
			boolean ret=false;
			float mX=getX();
			float mY=getY();
			if(isInRect(doorRect,getCenterX(),getCenterY()+getImage().getHeight()))
			{	
				ret=true;
				
				int size=blocks.size();
				for(int i=0;i<size;i++)
				{
					Sprite sprite=blocks.get(i);
					if(sprite.isAlive() && (int)sprite.getX()==(int)getX() && (int)sprite.getY()>(int)getY()
							&& isInRect(sprite.getSelfRect(),getCenterX(),getCenterY()+getImage().getHeight()))
					{
						ret=false;
						break;
					}
				}
			}
			
			return ret;
		}
    	
    }

}
