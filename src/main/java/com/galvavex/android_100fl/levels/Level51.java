/*
 * Runs a grid level: a 3 by 4 grid of cells sits on the left door, and each tap on a cell toggles
 * it between blank and a black fill. After every toggle, checkVictory compares the set of filled
 * cells with the target. On a match, openTheDoor merges the door, the grid and the filled cells
 * into one bitmap so they slide together. runnable then moves that door left and sets isVictory at
 * the end, after which a tap on the next arrow finishes the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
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

/*
 * 门上格子划去有颜色的格子。 
 */
public class Level51 extends LevelView {

    private final String screenBackground = "screenBackground";
    private final String arrow_next = "arrow_next";
    private final String grid = "grid";
    private final String gridItem = "gridItem";
    /**
     * Indices of the cells that must be filled, in the ascending order checkVictory builds them.
     * Cells are numbered row by row, so 1,4,5,6,7,9 are the second cell of the top row, the whole
     * middle row and the second cell of the bottom row.
     */
    private final String victory = "145679";
    /**
     * One flag per cell, indexed like the gridItem keys; true means filled.
     */
    private boolean[] gridItemStatus = new boolean[12];
    private boolean isVictory = false;// 游戏是否通过
    /**
     * Set once the door opens; it stops further cell toggles.
     */
    private boolean isMatch = false;// 是否达到合理化
    /**
     * Fill bitmap shared by every filled cell; its size also defines each cell's hit box.
     */
    private Bitmap formworkBitmap;// 涂黑样板.

    public Level51(Main context) {
    	super(context);
    	items.put(screenBackground, new DrawableBean(context, 0,
    			0, R.drawable.level051_bg, 0));

    	DrawableBean mDoor_left = new DrawableBean(context, 127,
    			218, R.drawable.level051_door,
    			2);
    	items.put("door_left", mDoor_left);
    	doorRect_left = new Rect();
    	doorRect_left.left = (int) mDoor_left.getX();
    	doorRect_left.top = (int) mDoor_left.getY();
    	doorRect_left.right = (int) mDoor_left.getX()
    			+ mDoor_left.getImage().getWidth();
    	doorRect_left.bottom = (int) mDoor_left.getY()
    			+ mDoor_left.getImage().getHeight();

    	
    	DrawableBean gridDrawableBean = new DrawableBean(context, 132, 221,
    			R.drawable.level051_grid, 3);
		items.put(grid, gridDrawableBean);
		float startY = 275.5f;
		float distanceX = 83;
		// Cell gridItem(i*4 + j - 1) sits at x = 160 + 83*(j-1), y = 275.5 + 83*i. For example,
		// gridItem5 is row 1, column 1, at (243, 358.5).
		for (int i = 0; i < 3; i++) {
			float x = 160;
			for (int j = 1; j <= 4; j++) {
				// Cells get no drawable resource here; onTouchEvent gives them formworkBitmap when
				// filled and null when cleared.
				items.put(gridItem + (j+i*4-1),
						new DrawableBean(context, x, startY, 4));
				x = x+ distanceX;
			}
			startY = startY+ 83;
		}
		items = Utils.mapSort(items);
		
		formworkBitmap = new DrawableBean(context, R.drawable.level051_black, 4).getImage();
    }

    @Override
    public void start() {
    	addProperty("level045_knife_toolbar_hd");
    }
    
    @Override
    public void destroy() {
    	removeProperty("level045_knife_toolbar_hd");
    }

    @Override
    public void openTheDoor() {
    	// Builds a door-sized ARGB bitmap and paints into it the door image, the grid and each
    	// filled cell, each placed at its offset from the door's top-left corner. The bitmap then
    	// becomes the door bean's image. The grid and the filled cells leave items, so the whole
    	// panel moves as one image, and the grid bitmap is recycled only after its bean has left
    	// items.
    	setOpen(true);
    	Bitmap bitmap = Bitmap.createBitmap(
    			doorRect_left.width(), doorRect_left.height(), Bitmap.Config.ARGB_8888);
    	Canvas gudgeCanvas = new Canvas(bitmap);
    	
    	DrawableBean door_leftDrawableBean = items.get("door_left");
		gudgeCanvas.drawBitmap(
				door_leftDrawableBean.getImage(), 0, 0, null);

		DrawableBean gridDrawableBean = items.get(grid);
		items.remove(grid);
		gudgeCanvas.drawBitmap(
				gridDrawableBean.getImage(), gridDrawableBean.getX() - door_leftDrawableBean.getX(), gridDrawableBean.getY() - door_leftDrawableBean.getY(), null);
		
		for (int i = 0; i < gridItemStatus.length; i++) {
			if (gridItemStatus[i]) {
				String key = gridItem + i;
				DrawableBean temp = items.get(key);
				gudgeCanvas.drawBitmap(
						formworkBitmap,
						temp.getX() - door_leftDrawableBean.getX(), temp.getY() - door_leftDrawableBean.getY(), null);
				items.remove(key);
			}
		}
		
		door_leftDrawableBean.setImage(bitmap);
		gridDrawableBean.getImage().recycle();
    	
    	items.put(arrow_next, new DrawableBean(context, 283, 342,
                R.drawable.level001_button_next_hd,
                1));
    	items = Utils.mapSort(items);
    	handler.postDelayed(runnable, Global.THREADSLEEPTIME);
    	// Blocks further cell toggles in onTouchEvent.
    	isMatch = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!context.isLock) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// A tap toggles the first cell whose formworkBitmap-sized box contains the point,
            	// then redraws and rechecks the target, so at most one cell changes per tap.
            	for (int i = 0; i < gridItemStatus.length; i++) {
            		if (isMatch) {
						break;
					}
            		DrawableBean temp = items.get(gridItem + i);
					if (isContainPoint(temp, event.getX(), event.getY())) {
						if (gridItemStatus[i] == false) {
							gridItemStatus[i] = true;
							temp.setImage(formworkBitmap);
						} else {
							gridItemStatus[i] = false;
							temp.setImage((Bitmap) null);
						}
						invalidate();
						checkVictory();
						break;
					}
				}
            	
                // The arrow only responds after runnable has finished sliding the door and set
                // isVictory.
                if (isVictory) {
                    if (Utils.isContainPoint(
                            items.get(arrow_next),
                            event.getX(), event.getY())) {
                        context.playSound("victory");
                        
                        super.victory();
                        break;
                    }
                }
                break;
            }
        }

        return super.onTouchEvent(event);
    }
    
	/**
	 * Appends each filled index in ascending order and compares the string with victory, so the
	 * door opens only when exactly those six cells are filled; an extra filled cell such as 10
	 * makes the string 14567910.
	 */
	private void checkVictory() {
		StringBuilder condition = new StringBuilder();
        for (int i = 0; i < gridItemStatus.length; i++) {
			if (gridItemStatus[i]) {
				condition.append(i);
			}
		}
        if (condition.toString().equals(victory)) {
        	openTheDoor();
		}
	}
	
	/**
	 * Hit-tests with the fill bitmap's size rather than the bean's own image, since a blank cell
	 * holds a null image; a null bean never matches.
	 */
	public boolean isContainPoint(DrawableBean db, float x, float y) {
		return db != null && x >= db.getX() && x <= db.getX() + formworkBitmap.getWidth()
				&& y >= db.getY() && y <= db.getY() + formworkBitmap.getHeight();
	}
    int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Slides the merged door left by DOORMOVESTEP every THREADSLEEPTIME ms until moveWidth passes
	 * the door width, then sets isVictory on the following run.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (items != null) {
				if (moveWidth <= doorRect_left.width()) {
					items.get("door_left").setX(
							items.get("door_left").getX()
									- Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
			}
		};
	};

};
