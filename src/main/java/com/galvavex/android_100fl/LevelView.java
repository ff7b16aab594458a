/*
 * Abstract View base for one game level. It draws a map of named DrawableBean images and sends
 * level completion and toolbar item changes back to the hosting Main, whose fields (level, tag,
 * propertys, showPropertys, selectPro) it reads and writes directly. Subclasses supply start,
 * destroy and openTheDoor. victory advances the level and chains the seasonal sets from Halloween
 * to Christmas to Valentine. The two door images are each masked to their door rectangle.
 * clearImage recycles every bitmap and nulls the map, after which onDraw draws nothing.
 */
package com.galvavex.android_100fl;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class LevelView extends View {
	/**
	 * Keys door_left and door_right get masked drawing, and all other keys are drawn plainly.
	 * Because HashMap iteration order is unspecified, overlapping images may stack in any order.
	 */
	public Map<String, DrawableBean> items;
	public Main context;
	private boolean isOpen = false;
	public final static String door_left = "door_left";
	public final static String door_right = "door_right";
	protected Paint paint;
	public Rect doorRect_left;
	public Rect doorRect_right;

	public LevelView(Main context) {
		super(context);
		this.context = context;
		paint = new Paint();
		paint.setAntiAlias(true);
		items = new HashMap<String, DrawableBean>();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public abstract void start();

	public abstract void destroy();

	public abstract void openTheDoor();


	/**
	 * Main level 100 becomes 101 and goes to CongratulationActivity. When a Halloween or Christmas
	 * level reaches its cap of 15, that level is incremented to 16 and unlocked, then the tag
	 * switches and the level resets to 0. The shared increment then makes it level 1 of the next
	 * season, and nextLevel(true) loads it. Valentine and main levels at their cap only increment,
	 * unlock and return.
	 */
	public void victory(){

		// Set first and never cleared here, so input stays locked until other code releases it.
		context.isLock = true;
		boolean seasonChanged = false;

		// Runs before any level change, so it sees the level that was just won.
		context.savePropertys();
		int max_level = Global.MAX_LEVEL;
		if(context.tag == Levels.SEASON_VALENTINE){
			max_level = Global.MAX_VALENTINE;
			if (context.level >= max_level) {
				context.level++;
				context.unlockLevel();
				return;
			}
		}else if (context.tag == Levels.SEASON_CHRISTMAS) {
			max_level = Global.MAX_CHRISTMAS;
			if (context.level >= max_level) {
				context.level++;
				context.unlockLevel();	
				// continue with the next season
				context.tag = Levels.SEASON_VALENTINE;
				context.level = 0;
				seasonChanged = true;
			}
		} else if (context.tag == Levels.SEASON_HALLOWEEN) {
			max_level = Global.MAX_HALLOWEEN;
			if (context.level >= max_level) {
				context.level++;
				context.unlockLevel();	
				// continue with the next season
				context.tag = Levels.SEASON_CHRISTMAS;
				context.level = 0;
				seasonChanged = true;
			}
		} else if (context.level >= max_level) {
			context.level++;
			context.unlockLevel();		
			return;
		}
		
		// Shared step for every path that did not return. After a season switch it turns level 0
		// into 1.
		context.level++;
		context.unlockLevel();	

		// Only the main set can reach exactly 101 here, because the seasonal sets stop at 15.
		if (context.level == 101) {
			// jump activity
			Intent intent = new Intent(context, CongratulationActivity.class);
			context.startActivity(intent);
			context.finish();
		} else {
			context.playSound("elevator");
			context.nextLevel(seasonChanged);
			// Clears only the shown items, so collected items in propertys carry over while the
			// toolbar starts empty.
			context.showPropertys.clear();
			context.refreshToolBar();
			// For example, level 105 is displayed as "5".
			if( context.level > 100){
				context.v_level.setText((context.level - 100)+"");
			}else{
				context.v_level.setText(context.level+"");
			}
		}
	}

	/**
	 * Returns the tag of the selected toolbar view, or null when nothing is selected. A non-String
	 * tag would throw ClassCastException.
	 */
	protected String getProperty() {
		String temp = null;
		if (context.selectPro != null) {
			temp = (String) context.selectPro.getTag();
		}
		return temp;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (items == null)
			return;
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();

			if (val != null && val.getImage() != null) {
				String key = entry.getKey();

				// door
				// // left fill half screen , right fill half screen

				if (key.equalsIgnoreCase(door_left) && doorRect_left != null) {
					//---------------
					paint.setFilterBitmap(false);

					 // Draws into an offscreen layer bounded by the left door rectangle. The rect
					 // drawn next, running from the door's left edge to the image's right edge,
					 // forms the mask for the bitmap.
					 int sc= canvas.saveLayer(doorRect_left.left + 1, doorRect_left.top, doorRect_left.right, doorRect_left.bottom, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					//-----------------

					canvas.drawRect(doorRect_left.left, doorRect_left.top, val.getX()
							+ val.getImage().getWidth(), doorRect_left.bottom,
							paint);


					
					// SRC_IN keeps bitmap pixels only where the layer already holds the mask rect,
					// so the door image is cut to the door area.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					// ------------
					canvas.drawBitmap(val.getImage(), val.getX(),
							val.getY(), paint);
					// Cleared at once because the same paint draws every other item.
					paint.setXfermode(null);// 去掉Xfermode

					//---------------------
					canvas.restoreToCount(sc);

				} else if (key.equalsIgnoreCase(door_right) && doorRect_right != null) {

					// -------------------
					//-----
					paint.setFilterBitmap(false);
					 // Same masking as the left door, but the mask runs from the image's x
					 // position to the right edge of the door rectangle.
					 int sc= canvas.saveLayer(doorRect_right.left, doorRect_right.top + 1, doorRect_right.right - 1, doorRect_right.bottom, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					//-----------------
					canvas.drawRect(val.getX(), doorRect_right.top, doorRect_right.right,
							doorRect_right.bottom, paint);

					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					// ------------

					canvas.drawBitmap(val.getImage(), val.getX(),
							val.getY(), paint);
					paint.setXfermode(null);// 去掉Xfermode

					// -------------
					//--------------------
					canvas.restoreToCount(sc);
					//----------------------------------
				} else {
					// -------------
					paint.setAlpha(val.getAlpha());// render fade in/fade out.

					// Alpha stays set on the shared paint after this draw, so it carries into
					// later draws.
					canvas.drawBitmap(val.getImage(), val.getX(),
							val.getY(), paint);
				}
			}
		}
	}

	/**
	 * Adds the name to each list only if it is absent, so picking up the same item twice adds no
	 * duplicate. Always returns true.
	 */
	public boolean addProperty(String fileName) {
		if (!context.propertys.contains(fileName)) {
			context.propertys.add(fileName);
		}
		if (!context.showPropertys.contains(fileName)) {
			context.showPropertys.add(fileName);
		}
		
		context.refreshToolBar();			
		
		return true;
	}

	/**
	 * Removes the name from the shown list only, so it stays in propertys. Then resets the
	 * selected toolbar slot to its empty background, a transparent image and no tag.
	 */
	public boolean removeProperty(String fileName) {
		context.showPropertys.remove(fileName);
		if (context.selectPro != null) {
			context.selectPro.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
			context.selectPro.setImageResource(R.drawable.transparent);
			context.selectPro.setTag(null);
			context.selectPro = null;			
		}
		return true;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	/**
	 * After this call items is null. onDraw then returns early, and the view shows nothing until a
	 * new map is assigned.
	 */
	public void clearImage() {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				val.recycle();
			}
			items.clear();
			items = null;
		}
		System.gc();
	}

}
