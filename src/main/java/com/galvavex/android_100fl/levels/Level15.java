/*
 * Builds a keypad door level: nine number buttons sit on a door, and tapping them in the order
 * held in code opens it. Every tap goes through check, which tracks progress in current; only the
 * 3 button acts on the result, since the sequence ends on 3. openTheDoor sets opening, adds the
 * next arrow and posts runnable, which slides the door and buttons left one step per tick until
 * the door's width is covered, then sets isVictory. onDraw masks the door, and the buttons while
 * opening, to the door's starting rectangle. A tap on the arrow after isVictory ends the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level15 extends LevelView 
{
	private boolean isVictory = false;
    private boolean opening = false;
    private Paint paint;
	
	/**
	 * X of the door's left edge in unscaled layout units; buttons are placed relative to it, and
	 * runnable multiplies it by Global.zoomRate before comparing it with button positions.
	 */
	private static final float Left_Boundary = 128f;
	private static final String screenBackground = "screenBackground";
    private static final String number1 = "number1";
    private static final String number2 = "number2";
    private static final String number3 = "number3";
    private static final String number4 = "number4";
    private static final String number5 = "number5";
    private static final String number6 = "number6";
    private static final String number7 = "number7";
    private static final String number8 = "number8";
    private static final String number9 = "number9";
    private static final String buttonSound = "num";
    private static final String arrow_next = "arrow_next";
    /**
     * Digits to press in order; current is the index of the next expected one.
     */
    private static final int[] code = new int[]{1,6,4,3};
    private int current = 0;
    private int doorWidth;
	
	public Level15(Main context) 
	{
		super(context);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0,
        		R.drawable.level015_bg_hd, 0));
        
        paint = new Paint();
        paint.setAntiAlias(true);
        
        DrawableBean doorLeft = new DrawableBean(context, Left_Boundary, 219f, R.drawable.level015_door_hd, 2);
        items.put("door_left", doorLeft);
        // Fixed at the door's starting bounds and never moved; onDraw uses it to clip the sliding
        // door and buttons.
        doorRect_left = new Rect();
	    doorRect_left.left = (int) doorLeft.getX();
	    doorRect_left.top = (int) doorLeft.getY();	    
	    doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
	    doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
	    
	    // The total distance runnable slides the door before the level counts as won.
	    doorWidth = doorLeft.getImage().getWidth();
	    
	    items.put(number1, new DrawableBean(context, Left_Boundary + 43f, 267f, R.drawable.level015_number_1_hd, 3));
	    items.put(number2, new DrawableBean(context, Left_Boundary + 161f, 267f, R.drawable.level015_number_2_hd, 3));
	    items.put(number3, new DrawableBean(context, Left_Boundary + 285f, 267f, R.drawable.level015_number_3_hd, 3));
	    items.put(number4, new DrawableBean(context, Left_Boundary + 43f, 369f, R.drawable.level015_number_4_hd, 3));
	    items.put(number5, new DrawableBean(context, Left_Boundary + 161f, 369f, R.drawable.level015_number_5_hd, 3));
	    items.put(number6, new DrawableBean(context, Left_Boundary + 285f, 369f, R.drawable.level015_number_6_hd, 3));
	    items.put(number7, new DrawableBean(context, Left_Boundary + 43f, 483f, R.drawable.level015_number_7_hd, 3));
	    items.put(number8, new DrawableBean(context, Left_Boundary + 161f, 483f, R.drawable.level015_number_8_hd, 3));
	    items.put(number9, new DrawableBean(context, Left_Boundary + 285f, 483f, R.drawable.level015_number_9_hd, 3));
	    
	    // Re-sorted after the inserts so drawing follows the order Utils.mapSort gives;
	    // openTheDoor does the same after adding the arrow.
	    items = Utils.mapSort(items);
	    
	    context.loadSound(buttonSound);
	}
	
	@Override
	public void openTheDoor()
	{
		setOpen(true);
		opening = true;
		// The first slide step runs after one Global.THREADSLEEPTIME; runnable then reposts itself
		// until the door has moved its full width.
		handler.postDelayed(runnable,
                Global.THREADSLEEPTIME);// 延时启动线程
		items.put(arrow_next, new DrawableBean(context, 283f, 345f, R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if(!context.isLock)
		{
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// isVictory is set only after openTheDoor has added arrow_next, and the && skips
				// the lookup until then, so the arrow entry always exists when it is tested.
				if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()))
				{
					context.playSound("victory");
					super.victory();
					return true;
				}
				
				// Once opening, button taps are ignored so the sequence cannot change while the
				// door slides. Each button is tested separately, and only 3 can complete the code.
				if(!opening)
				{
					if(Utils.isContainPoint(items.get(number1), event.getX(), event.getY()))
					{
						context.playSound(buttonSound);
						check(1);
					}
					if(Utils.isContainPoint(items.get(number2), event.getX(), event.getY()))
					{
						context.playSound(buttonSound);
						check(2);
					}
					if(Utils.isContainPoint(items.get(number3), event.getX(), event.getY()))
					{
						context.playSound(buttonSound);
						// check(3) returns true only when 1, 6 and 4 were pressed just before, so
						// current has reached the last index of code.
						if(check(3))
						{
							openTheDoor();
							invalidate();
							return true;
						}
					}
					if(Utils.isContainPoint(items.get(number4), event.getX(), event.getY()))
					{
						context.playSound(buttonSound);
						check(4);
					}
					if(Utils.isContainPoint(items.get(number5), event.getX(), event.getY()))
					{
						context.playSound(buttonSound);
						check(5);
					}
					if(Utils.isContainPoint(items.get(number6), event.getX(), event.getY()))
					{
						context.playSound(buttonSound);
						check(6);
					}
					if(Utils.isContainPoint(items.get(number7), event.getX(), event.getY()))
					{
						context.playSound(buttonSound);
						check(7);
					}
					if(Utils.isContainPoint(items.get(number8), event.getX(), event.getY()))
					{
						context.playSound(buttonSound);
						check(8);
					}
					if(Utils.isContainPoint(items.get(number9), event.getX(), event.getY()))
					{
						context.playSound(buttonSound);
						check(9);
					}
				}
				return true;

			// While unlocked, move and up are consumed here; any other action falls through to the
			// superclass.
			case MotionEvent.ACTION_MOVE:
				return true;

			case MotionEvent.ACTION_UP:
				return true;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}
	
	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() 
	{
        @Override
        public void run() 
        {
            if(items != null)
            {
                // Each tick moves the door and the remaining buttons left by Global.DOORMOVESTEP.
                // The test runs before moveWidth grows, so with a doorWidth of 300 and a step of
                // 10 the door moves at moveWidth 0 through 300, 31 steps, and the 32nd tick sets
                // isVictory and stops reposting.
                if(moveWidth <= doorWidth)
                {
                	for(int n=1;n<10;n++)
					{
                		DrawableBean ib = items.get("number"+n);
                		if(ib != null){
                			// A button whose right edge has reached the scaled left boundary is
                			// dropped from items rather than moved further.
                			if(ib.getX()+ib.getImage().getWidth() <= Left_Boundary * Global.zoomRate)
                			{
                				items.remove("number"+n);
                			}else{
                				items.get("number"+n).setX(items.get("number"+n).getX()-Global.DOORMOVESTEP);
                			}
                		}
					}
                	
                	items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
                	handler.postDelayed(this, Global.THREADSLEEPTIME);// 延时启动线程
                	moveWidth += Global.DOORMOVESTEP;
                }else{
                	isVictory = true;
                }
                
                // Redraws on every tick, including the last one, which sets isVictory.
                postInvalidate();
            }
        }
    };
    
    @Override
	protected void onDraw(Canvas canvas) 
    {
    	super.onDraw(canvas);
    	if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();

				if (val != null && val.getImage() != null) {
					String key = entry.getKey();

					// The door is drawn into a layer bounded by doorRect_left. A rectangle from
					// the door's original left edge to its current right edge is painted first,
					// then SRC_IN keeps only the door pixels over it, so the part slid past the
					// left edge disappears.
					if (key.equalsIgnoreCase("door_left")
							&& doorRect_left != null) 
					{
						paint.setFilterBitmap(false);
						int sc1 = canvas.saveLayer(doorRect_left.left,
								doorRect_left.top, doorRect_left.right,
								doorRect_left.bottom, null, Canvas.MATRIX_SAVE_FLAG
										| Canvas.CLIP_SAVE_FLAG
										| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
										| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
										| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						canvas.drawRect(doorRect_left.left,
								doorRect_left.top, val.getX() + val.getImage().getWidth(),
								doorRect_left.bottom, paint);// art area to
																// keep
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						// The shared paint must lose its transfer mode here, or every later plain
						// draw would also use SRC_IN.
						paint.setXfermode(null);
						canvas.restoreToCount(sc1);
					} else if (key.equalsIgnoreCase("door_right")
							&& doorRect_right != null) {
						paint.setFilterBitmap(false);
						int sc1 = canvas.saveLayer(doorRect_right.left,
								doorRect_right.top, doorRect_right.right,
								doorRect_right.bottom, null, Canvas.MATRIX_SAVE_FLAG
										| Canvas.CLIP_SAVE_FLAG
										| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
										| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
										| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						canvas.drawRect(val.getX(),
								doorRect_right.top, doorRect_right.right,
								doorRect_right.bottom, paint);// art area to
																// keep
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						paint.setXfermode(null);
						canvas.restoreToCount(sc1);
					}else if(opening && (key.equalsIgnoreCase(number1) || key.equalsIgnoreCase(number2) || key
							.equalsIgnoreCase(number3) || key
							.equalsIgnoreCase(number4) || key
							.equalsIgnoreCase(number5) || key
							.equalsIgnoreCase(number6) || key
							.equalsIgnoreCase(number7) || key
							.equalsIgnoreCase(number8) || key
							.equalsIgnoreCase(number9))) {
						paint.setFilterBitmap(true);
						int sc1 = canvas.saveLayer(doorRect_left.left,
								doorRect_left.top, doorRect_left.right,
								doorRect_left.bottom, null, Canvas.MATRIX_SAVE_FLAG
										| Canvas.CLIP_SAVE_FLAG
										| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
										| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
										| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
						canvas.drawRect(val.getX(), val.getY(), val.getX() + val.getImage().getWidth(), val.getY() + val.getImage().getHeight() ,
								paint);// art area to
																	// keep
						paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.SRC_IN));
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
						paint.setXfermode(null);
						canvas.restoreToCount(sc1);
					} else {
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), paint);
					}

				}
			}
		}
	}
    
    /**
     * Advances current when number is the expected digit and returns true. On a wrong digit
     * current resets to 0, and a 1 is then checked again so it starts a new attempt: pressing 1,
     * 6, 1 leaves current at 1, not 0. Any other wrong digit returns false.
     */
    private boolean check(int number)
    {
    	if(Level15.code[current] == number)
    	{
    		current += 1;
    	}else{
    		current = 0;
    		if(number == 1)
    		{
    			return check(1);
    		}
    		return false;
    	}
    	
    	return true;
    }

	@Override
	public void destroy() 
	{
		context.removeSound(buttonSound);
		// Removes the hammer property that start adds.
		super.removeProperty("level013_toolbar_hammer_hd");
	}

	@Override
	public void start() 
	{
		super.addProperty("level013_toolbar_hammer_hd");
	}
}
