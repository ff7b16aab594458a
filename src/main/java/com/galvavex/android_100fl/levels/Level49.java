/*
 * Runs a sequence puzzle on a grid of 17 element buttons: pressing the buttons at indices 14, 1,
 * 1, 11, 5 and 8 in order opens the door. A touch-down stores the index of the button under the
 * finger in key, and the lift passes it to check, which advances or resets the static step counter
 * current. When current reaches the sequence length, openTheDoor adds the next arrow and starts a
 * Handler loop that slides the door and the six buttons on it, then sets isVictory so the arrow
 * can be tapped. The six on-door buttons stay out of items and are drawn clipped to the door's
 * starting rectangle.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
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

public class Level49 extends LevelView{
	
	private static final String				screenBackground							   		        = "screenBackground";
	private static final String				numSound								   				        = "num";
	private static final String				arrow_next								   				        = "arrow_next";
	/**
	 * Five column x positions and four row y positions; 5 x 4 = 20 grid slots, three of them left
	 * empty, give the 17 buttons.
	 */
	private static final float[] 			buttons_x			   	        							= {  0f, 127f, 259f, 391f, 519f };
	private static final float[] 			buttons_y 							   					        = {  99f, 217f, 333f, 449f };
	/**
	 * Required presses as indices into button_keys, that is Pa, S, S, W, O, Rd.
	 */
	private static final int[] 			    condition							                        	= { 14, 1, 1, 11, 5, 8 };
	/**
	 * button_keys and button_ids are parallel; buttonNum comes from button_keys, so both need the
	 * same length.
	 */
	private static final String[]			button_keys							                        = {  "Pt", "S", "Au", "I", "Ca", "O", "Fe",
																								"Ag", "Rd", "N", "Mg", "W", "Hg", "Zn", "Pa", "K", "Si" };
	private static final int[]				button_ids							                        =
																								       { 	
																								        	R.drawable.level049_pt_hd,
																								        	R.drawable.level049_s_hd,
																								        	R.drawable.level049_au_hd,
																								        	R.drawable.level049_i_hd,
																								        	R.drawable.level049_ca_hd,
																								        	R.drawable.level049_o_hd,
																								        	R.drawable.level049_fe_hd,
																								        	R.drawable.level049_ag_hd,
																								        	R.drawable.level049_rd_hd,
																								        	R.drawable.level049_n_hd,
																								        	R.drawable.level049_mg_hd,
																								        	R.drawable.level049_w_hd,
																								        	R.drawable.level049_hg_hd,
																								        	R.drawable.level049_zn_hd,
																								        	R.drawable.level049_pa_hd,
																	 								        R.drawable.level049_k_hd,
																									        R.drawable.level049_si_hd
																					    		       };
	/**
	 * Progress through condition. It is static, so all instances share it; the constructor resets
	 * it to 0.
	 */
	private static 			int						current;									                    
	private static final int				buttonNum							                        = button_keys.length;
	/**
	 * Index of the button under the last touch-down, or -1 when that touch missed every button.
	 */
	private int 							key;
	private DrawableBean[] 					buttons;
	/**
	 * Buttons at indices 6, 7, 8, 13, 14 and 15, which slide with the door.
	 */
	private DrawableBean[] 					onDoorButtons;
	private Paint paint;
	private boolean isVictory;
	public Level49(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0f, 0f, R.drawable.level049_bg_hd, 0));
		DrawableBean doorLeft = new DrawableBean(context, 126f, 221f,R.drawable.level049_door_hd, 2);
		items.put("door_left",  doorLeft);	
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		doorWidth = (int) doorLeft.getImage().getWidth() + 10;
		onDoorButtons = new DrawableBean [6];
		buttons = new  DrawableBean [buttonNum];
		int l = buttons_x.length;
		int row = 0;
		int col = 0;
		// Lay the buttons out on a grid, leaving the middle of the third row empty
		for (int i = 0, j = 0; i < buttonNum; i++, j++) {
			if (j == l) {
				j = 0;
				row ++;
			}
			// Undoing i makes the next pass place the same button index in the next column
			// instead.
			if (row == 2 && (j == 1 || j == 2 || j == 3)) {
				i --;
			}
			else {
				buttons[i] = new DrawableBean(context, buttons_x[j], buttons_y[row], button_ids[i], 3);	
				// Trace: rows 0 and 1 take i 0 to 9; in row 2, i 10 goes to column 0 and i 11 to
				// column 4; row 3 takes i 12 to 16. The on-door indices below are therefore the
				// middle three of rows 1 and 3.
				if (i == 6 ||
						i == 7 ||
						i == 8 ||
						i == 13 ||
						i == 14 ||
						i == 15) {
					onDoorButtons[col++] = buttons[i];
				}
				else {
					// Only buttons off the door go into items; the on-door ones are painted by
					// onDraw.
					items.put(button_keys[i], buttons[i]);
				}
					
			}
				
		}
		
		items = Utils.mapSort(items);	
		isVictory = false;
		paint = new Paint();
		paint.setAntiAlias(true);
		// Until the first touch event, the on-door buttons are also painted a second time without
		// the clip; see drawOnDoorButtons.
		drawOnDoorButtons = true;
		current = 0;
	}

	private boolean drawOnDoorButtons;
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (!context.isLock) {
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					if (isVictory
							&& Utils.isContainPoint(items.get(arrow_next),
									event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
						return true;
					}
					else {
						// key is cleared first, so a release after a touch that misses every button
						// checks nothing.
						key = -1;
						for (int i = 0; i < buttonNum; i++) {
							if (Utils.isContainPoint(buttons[i], event.getX(), event.getY())) {
								context.playSound(numSound);
								key = i;
							break;
							}
						}
						
					}
					
				break;
				case MotionEvent.ACTION_UP:
					if (key < 0)
						break;
					if (check(key)) {
						// current equals the sequence length only right after the last correct
						// press.
						if (current == condition.length) {
							 openTheDoor();
						}
					}
					else {
						// After a wrong press has reset current to 0, this second call tests the
						// same key as a first step: after Pa, S, a press of Pa leaves current at 1
						// rather than 0. Once the sequence is complete, both calls return false
						// and change nothing, so later presses neither reset nor reopen.
						check(key);
					}
			};
		}
		
		// Any touch event, even while locked, ends the extra unclipped painting.
		if (drawOnDoorButtons)
			drawOnDoorButtons = false;
		
		invalidate();
		return true;
	}
	
	@Override
	public void openTheDoor() {
		setOpen(true);
		items.put(arrow_next, new DrawableBean(context, 283f, 345f,
				R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		handler.postDelayed(openDoorRunnable, Global.THREADSLEEPTIME);
	}


	private Handler handler = new Handler();
	int moveWidth = 0;
	Runnable openDoorRunnable =  new Runnable() {
		@Override
		public void run() {
				if(items != null && moveWidth <= doorWidth){
					for (DrawableBean ib: onDoorButtons) {
						ib.setX(ib.getX() - Global.DOORMOVESTEP);
					}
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
	private int doorWidth;
	
	// Advances through the required button sequence; a wrong button resets it
	private boolean check(int k) 
	{
		boolean res = false;
		// Past the last step nothing changes and false is returned.
		if (current <= condition.length - 1) {
			if (condition[current] == k) {
				current ++;
				res = true;
			}
			else {
				current = 0;
			}
		}
		return res;
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		for (DrawableBean ib: onDoorButtons) {
			drawOnDoorButtons(canvas, ib);
		}
	}
	
	private void drawOnDoorButtons(Canvas canvas, DrawableBean ib) {
		Bitmap b;
		if ((b = ib.getImage()) != null) {
			canvas.save();
			// Clipped to the door's starting bounds, which stay fixed while the door moves, so the
			// buttons disappear as they slide past its left edge.
			canvas.clipRect(doorRect_left);
			canvas.drawBitmap(b, ib.getX(), ib.getY(), paint);
			canvas.restore();
			if (drawOnDoorButtons)
				canvas.drawBitmap(b, ib.getX(), ib.getY(), paint);
		}
	}

	@Override
	public void start() {
		// The knife property is added on start and removed in destroy, together with the button
		// sound.
		addProperty("level045_knife_toolbar_hd");
		context.loadSound(numSound);
		
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		context.removeSound(numSound);
		
	}

}
