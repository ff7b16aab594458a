/*
 * Runs a door puzzle in two stages: the player first cuts away eight leaf images with the knife
 * property, then taps three colored buttons to stack lights in three columns. Touch handling makes
 * every state change: cutting the last leaf sets canTouchButton, each button tap adds a light or
 * empties a full column, and each finger lift compares the three column sizes with the targets 5,
 * 5 and 4. When they match, openTheDoor adds the next arrow and starts a Handler loop that slides
 * the door, buttons and lights left one step per tick, then sets victory so the arrow can be
 * tapped. Drawing clips buttons and lights to the door's starting rectangle and paints uncut
 * leaves on top.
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

public class Level48 extends LevelView{
	private static final int				WHITE				                        = 0;
	private static final int				YELLOW				                        = 1;
	private static final int				MAGENTA				                        = 2;
	/**
	 * Target light counts per column; check compares the list sizes with these, so the puzzle is
	 * solved only with exactly 5 white, 5 yellow and 4 magenta lights.
	 */
	private static final int                WHITE_PAR						            = 5;
	private static final int                YELLOW_PAR						            = 5;
	private static final int                MAGENTA_PAR							        = 4;
	/**
	 * A column holds at most 8 lights; the ninth tap on a button empties that column instead of
	 * adding a light.
	 */
	private static final int 				MAX_LIGHTS							                = 8;
	private static final int 				MAX_LEAVES							                = 8;
	/**
	 * Vertical gap between stacked lights: light n of a column (counting from 0) sits at lights_y
	 * minus 20 times n, so the eighth is at 474 - 140 = 334.
	 */
	private static final float HEIGHT_STEP                                              = 20f; 
	/**
	 * Column x positions, indexed by WHITE, YELLOW and MAGENTA.
	 */
	private static final float				lights_x[]			                        = { 207f, 307f, 407f };
	private static final float				lights_y							                = 474f;
	/**
	 * leaves_x, leaves_y and leaves_ids are parallel arrays; index i gives the position and image
	 * of leaf i, so all three need MAX_LEAVES entries.
	 */
	private static final float				leaves_x[]			                        = { 263f, 162f, 92f, 367f, 399f, 8f, 376f, 176f };
	private static final float				leaves_y[]			                        = { 204f, 314f, 175f, 133f, 274f, 324f, 372f, 357f };
	private static final int []				leaves_ids								            = 
															{
																	R.drawable.level048_leaves_1_hd,
																	R.drawable.level048_leaves_2_hd,
																	R.drawable.level048_leaves_3_hd,
																	R.drawable.level048_leaves_4_hd,
																	R.drawable.level048_leaves_5_hd,
																	R.drawable.level048_leaves_6_hd,
																	R.drawable.level048_leaves_7_hd,
																	R.drawable.level048_leaves_8_hd
															};
	private static final String				screenBackground							        = "screenBackground";
	private static final String				cover									            = "cover";
	private static final String				knifeSound							                = "e_strike";
	private static final String				buttonSound							                = "num";
	private static final String				arrow_next							                = "arrow_next";
	
	
	/**
	 * Lights currently shown in each column, in stacking order; their sizes are the puzzle state
	 * that check reads.
	 */
	private ArrayList<DrawableBean>			whites;
	private ArrayList<DrawableBean>			yellows;
	private ArrayList<DrawableBean>			magentas;		
	private DrawableBean					whiteButton;		
	private DrawableBean					yellowButton;		
	private DrawableBean					magentaButton;	
	/**
	 * Uncut leaves; cutting a leaf sets its slot to null, so every reader has to skip nulls.
	 */
	private DrawableBean					leaves[];					
	/**
	 * Distance the door slides before victory: the door image width plus 10, set in the
	 * constructor.
	 */
	private int 							doorWidth;
	/**
	 * Leaves still standing, counting down from MAX_LEAVES; reaching 0 unlocks the buttons.
	 */
	private int 							currentLeavesNum;
	private boolean							canTouchButton;
	private Paint paint;
	private boolean isVictory;
	public Level48(Main context) {
		super(context);	
		items.put(screenBackground, new DrawableBean(context, 0f, 0f, R.drawable.level048_bg_hd, 0));
		DrawableBean doorLeft = new DrawableBean(context,125f, 215f,R.drawable.level048_door_hd, 2);
		items.put("door_left",  doorLeft);	
		// doorRect_left keeps the door's starting bounds and is not moved with the door, so it
		// stays a fixed clip area for the buttons and lights.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		doorWidth = (int) doorLeft.getImage().getWidth() + 10;
		
		DrawableBean cover = new DrawableBean(context,0f, 0f,R.drawable.level048_front_hd, 5);
		items.put(Level48.cover, cover);
		// Buttons and lights are kept out of items and drawn separately by drawButtonsAndLights,
		// which lets them be clipped to the door.
		whiteButton = new DrawableBean(context, 205f,495f,R.drawable.level048_button_1_hd,3);	
		yellowButton = new DrawableBean(context, 305f,495f,R.drawable.level048_button_2_hd,3);	
		magentaButton = new DrawableBean(context, 405f,495f,R.drawable.level048_button_3_hd,3);	
		leaves = new DrawableBean [MAX_LEAVES];
		for (int i = 0; i < MAX_LEAVES; i ++){
			leaves[i] = new DrawableBean(context, leaves_x[i],leaves_y[i],leaves_ids[i],6);	
		}
		whites = new ArrayList<DrawableBean>();
		yellows = new ArrayList<DrawableBean>();
		magentas = new ArrayList<DrawableBean>();
		// Re-sorted after all puts; openTheDoor does the same after adding the arrow.
		items = Utils.mapSort(items);	
		isVictory = false;
		paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setAntiAlias(true);
		currentLeavesNum = MAX_LEAVES;
		canTouchButton = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				// The arrow exists only after openTheDoor, and isVictory is set only once the door
				// has finished sliding, so tapping the arrow earlier does nothing here.
				if (isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
					return true;
				}
				else if (canTouchButton) {
						if (!isVictory && Utils.isContainPoint(whiteButton, event.getX(), event.getY())) {
							context.playSound(buttonSound);
							// size is the count before this tap and sets the new light's height;
							// with 3 lights already shown, the new one goes at 474 - 60 = 414.
							int size = whites.size();
							if (size == MAX_LIGHTS) {
								whites.clear();
							}
							else {
						    	DrawableBean  white = new DrawableBean(context, lights_x[WHITE],lights_y  - HEIGHT_STEP * size ,R.drawable.level048_light_1_hd,3);	
								whites.add(white);
							}
						}
						if (!isVictory && Utils.isContainPoint(yellowButton, event.getX(), event.getY())) {
							context.playSound(buttonSound);
							int size = yellows.size();
							if (size == MAX_LIGHTS) {
								yellows.clear();
							}
							else {
						    	DrawableBean yellow = new DrawableBean(context, lights_x[YELLOW],lights_y  - HEIGHT_STEP * size ,R.drawable.level048_light_2_hd,3);	
						    	yellows.add(yellow);
							}
						}
						if (!isVictory && Utils.isContainPoint(magentaButton, event.getX(), event.getY())) {
							context.playSound(buttonSound);
							int size =  magentas.size();
							if (size == MAX_LIGHTS) {
								magentas.clear();
							}
							else {
						    	 DrawableBean magenta = new DrawableBean(context, lights_x[MAGENTA],lights_y  - HEIGHT_STEP * size ,R.drawable.level048_light_3_hd,3);	
						    	 magentas.add(magenta);
							}
							
						}
						
					
				}
				else {
					// Buttons stay locked until every leaf has been cut with the knife
					String property = getProperty();
					// Cutting works only while getProperty returns the knife property; with any
					// other property or none, the leaves stay.
					if (property != null && property.equals("level045_knife_toolbar_hd")) {
						// Only the first leaf under the finger is cut per touch, even where leaves
						// overlap.
						for (int i = 0; i < MAX_LEAVES; i++) {
							if (leaves[i] != null && Utils.isContainPoint(leaves[i], event.getX(), event.getY())) {
								context.playSound(knifeSound);
								currentLeavesNum --;
								leaves[i] = null;
								break;
							}
						}
					}
						
					// Checked in the same touch that cuts, so the last cut unlocks the buttons at
					// once, but pressing a button takes a later touch.
					if (currentLeavesNum == 0)
						canTouchButton = true;
					
				}
				
				break;
				case MotionEvent.ACTION_UP:
				
				// The null check on the arrow keeps a later lift from restarting the slide once
				// the door is open; the counts are tested on every lift, not only after button
				// taps.
				if (items.get(arrow_next) == null && check()) 
					openTheDoor();
				
			break;
			
			}
		}
		invalidate();
		return true;
	}
	
	@Override
	public void openTheDoor() {
		setOpen(true);
		items.put(arrow_next, new DrawableBean(context, 283f, 345f,
				R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		// Starts the slide after one THREADSLEEPTIME delay; the runnable then keeps reposting
		// itself.
		handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
	}

	/**
	 * handler and moveWidth serve the slide animation; moveWidth counts pixels moved and is never
	 * reset, so the slide runs once per instance.
	 */
	private Handler handler = new Handler();
	int moveWidth = 0;
	Runnable openDoorRunnable =  new Runnable() {
		@Override
		public void run() {
				// Each tick shifts lights, buttons and door left by DOORMOVESTEP and reposts; once
				// moveWidth passes doorWidth, reposting stops and victory is set. The test is <=,
				// so one more step runs when moveWidth lands exactly on doorWidth.
				if(items != null && moveWidth <= doorWidth){
					for (DrawableBean ib: whites) {
						ib.setX(ib.getX() - Global.DOORMOVESTEP);
					}
					for (DrawableBean ib: yellows) {
						ib.setX(ib.getX() - Global.DOORMOVESTEP);
					}
					for (DrawableBean ib: magentas) {
						ib.setX(ib.getX() - Global.DOORMOVESTEP);
					}
					whiteButton.setX(whiteButton.getX() - Global.DOORMOVESTEP);
					yellowButton.setX(yellowButton.getX() - Global.DOORMOVESTEP);
					magentaButton.setX(magentaButton.getX() - Global.DOORMOVESTEP);
					 items.get("door_left").setX(
						 items.get("door_left").getX()
								- Global.DOORMOVESTEP);
				
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth += Global.DOORMOVESTEP;
				}
				else{
					isVictory = true;
				}
				postInvalidate();
			}
       };
    
    /**
     * True only for exact counts; a column that has too many lights has to be cycled past eight,
     * which clears it, and refilled.
     */
    private boolean		check()
    {
    	return (whites.size() == WHITE_PAR && yellows.size() == YELLOW_PAR && magentas.size() == MAGENTA_PAR);
    }
    
    // Buttons and lights are drawn in a layer bounded by the door so they move with it
    private void		drawButtonsAndLights(Canvas canvas) 
    {
    	// The layer bounds are the door's starting rectangle, so buttons and lights vanish past
    	// its left edge as they slide left with the door.
    	int sc = canvas.saveLayer(doorRect_left.left, doorRect_left.top, doorRect_left.right, doorRect_left.bottom, null, 31);
    	canvas.drawBitmap(whiteButton.getImage(),whiteButton.getX(),whiteButton.getY(), paint);
    	canvas.drawBitmap(yellowButton.getImage(),yellowButton.getX(),yellowButton.getY(), paint);
    	canvas.drawBitmap(magentaButton.getImage(),magentaButton.getX(),magentaButton.getY(), paint);
    	
    	for (DrawableBean ib: whites) {
    		canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
    	}
    	for (DrawableBean ib: yellows) {
    		canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
    	}
    	for (DrawableBean ib: magentas) {
    		canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), paint);
    	}
    	paint.setXfermode(null);
    	canvas.restoreToCount(sc);
    }
    
    @Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		// Buttons and lights are painted after the base drawing and leaves after them, so uncut
		// leaves cover the buttons.
		drawButtonsAndLights(canvas);
		for (DrawableBean ib: leaves) {
			if (ib != null)
				canvas.drawBitmap(ib.getImage(), ib.getX(), ib.getY(), null);
		}
	}

	@Override
	public void start() {
		// The knife property is added when the level starts and removed in destroy, together with
		// the two sounds.
		addProperty("level045_knife_toolbar_hd");
		context.loadSound(buttonSound);
		context.loadSound(knifeSound);
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		context.removeSound(buttonSound);
		context.removeSound(knifeSound);
	}

}
