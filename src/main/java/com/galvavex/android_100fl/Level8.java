/*
 * Runs a level where the player picks a banana out of a pile of fruit pictures, brings it to the
 * gorilla, and then the two door halves slide apart while the gorilla fades out. Touches find a
 * fruit through the order-sorted fruits list, drag it sideways, and on release over the gorilla
 * check the held property. A Handler-posted runnable then steps the doors and the gorilla's alpha,
 * and onDraw clips each door half to where it started. The next-level arrow only reacts once that
 * runnable has set isVictory.
 */
package com.galvavex.android_100fl;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Level8 extends LevelView {
	public static final String bg = "bg";
	public static final String gorilla = "gorilla";
	public static final String banana = "fruit_banana";// 香蕉

	/**
	 * Set on every ACTION_MOVE but never read in this class.
	 */
	private boolean isMove = false;
	/**
	 * Set by the door runnable once the doors are fully open; only then does tapping the arrow
	 * finish the level.
	 */
	private boolean isVictory = false;
	/**
	 * Makes the banana pickup one-shot: the fruits list still holds the banana entry after it
	 * leaves items, so getFruit can keep returning its key.
	 */
	private boolean getBanana = false;
	/**
	 * Used only for the gorilla; the door runnable lowers its alpha so the gorilla fades as the
	 * doors open.
	 */
	private Paint paint_gorilla = new Paint();

	/**
	 * Key of the fruit grabbed on ACTION_DOWN; null means nothing is being dragged.
	 */
	String dragTag = null;
	/**
	 * Width of the right door image, used as the distance each door half travels before the
	 * opening stops.
	 */
	private int doorWidth;



	public static final String arrow_next = "arrow_next";
	public static final String bananaPro = "level008_toolbar_banana_hd";

	Handler handler = new Handler();
	/**
	 * Each tick moves the left door left and the right door right by one step, lowers the
	 * gorilla's alpha by 12, and reposts itself. From the default alpha of 255 it reaches the
	 * clamp at 0 on the 22nd tick, since 255 - 22 * 12 is negative.
	 */
	Runnable runnable = new Runnable() {

		public void run() {
			if (items != null) {
				if(moveWidth <= doorWidth){
					items.get("door_left").setX((float) (items.get("door_left").getX() - Global.DOORMOVESTEP));
					items.get("door_right").setX((float) (items.get("door_right").getX() + Global.DOORMOVESTEP));
					int alpha = paint_gorilla.getAlpha() - 12;
					alpha = alpha < 0 ? 0 : alpha;
					paint_gorilla.setAlpha(alpha);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					// Counted after the repost, so the run ends on the first tick after moveWidth
					// has passed doorWidth.
					moveWidth += Global.DOORMOVESTEP;
				}else{
					// The final tick forces full transparency in case the doors finish before the
					// fade does.
					paint_gorilla.setAlpha(0);
					postInvalidate();
					isVictory = true;
				}
			}
		}
	};
	private Paint paint ;
	int moveWidth = 0;
	/**
	 * A snapshot of items' entries taken once in the constructor, sorted by descending order so
	 * hit tests try the highest order first.
	 */
	private List<Entry<String, DrawableBean>> fruits;

	public Level8(Main context) {
		super(context);

		paint_gorilla.setAntiAlias(true);
		paint = new Paint();
		paint.setAntiAlias(true);

		items.put(bg, new DrawableBean(context, 0, 0, R.drawable.level008_bg_hd, 0));
		items.put(gorilla, new DrawableBean(context, 40, 448, R.drawable.level008_gorilla_hd, 20));

		items.put("fruit_01", new DrawableBean(context, 533, 667, R.drawable.level008_fruit_01_hd, 20));
		items.put("fruit_02", new DrawableBean(context, 455, 670, R.drawable.level008_fruit_02_hd, 210));
		items.put("fruit_03", new DrawableBean(context, 550, 650, R.drawable.level008_fruit_03_hd, 40));
		items.put("fruit_04", new DrawableBean(context, 500, 633, R.drawable.level008_fruit_04_hd, 50));
		items.put("fruit_05", new DrawableBean(context, 540, 568, R.drawable.level008_fruit_05_hd, 60));
		items.put("fruit_06", new DrawableBean(context, 538, 640, R.drawable.level008_fruit_06_hd, 70));
		items.put("fruit_07", new DrawableBean(context, 563, 569, R.drawable.level008_fruit_07_hd, 80));
		items.put("fruit_08", new DrawableBean(context, 535, 580, R.drawable.level008_fruit_08_hd, 90));
		items.put("fruit_09", new DrawableBean(context, 500, 573, R.drawable.level008_fruit_09_hd, 100));
		items.put("fruit_10", new DrawableBean(context, 485, 569, R.drawable.level008_fruit_10_hd, 110));
		items.put("fruit_11", new DrawableBean(context, 545, 588, R.drawable.level008_fruit_11_hd, 120));
		items.put("fruit_12", new DrawableBean(context, 512, 640, R.drawable.level008_fruit_12_hd, 130));
		items.put("fruit_13", new DrawableBean(context, 520, 673, R.drawable.level008_fruit_13_hd, 140));
		items.put("fruit_14", new DrawableBean(context, 424, 638, R.drawable.level008_fruit_14_hd, 150));
		items.put("fruit_15", new DrawableBean(context, 477, 588, R.drawable.level008_fruit_15_hd, 160));
		items.put("fruit_16", new DrawableBean(context, 552, 598, R.drawable.level008_fruit_16_hd, 170));
		items.put("fruit_17", new DrawableBean(context, 418, 608, R.drawable.level008_fruit_17_hd, 180));
		items.put("fruit_18", new DrawableBean(context, 485, 588, R.drawable.level008_fruit_18_hd, 190));
		items.put("fruit_19", new DrawableBean(context, 453, 628, R.drawable.level008_fruit_19_hd, 200));
		items.put(banana, new DrawableBean(context, 482, 618, R.drawable.level008_banana_hd, 30));

		DrawableBean temBean = new DrawableBean(context, 124, 218, R.drawable.level008_door_left_hd, 10);
		items.put("door_left", temBean);
		// The door rectangles record where each half starts; onDraw clips that half to them, so
		// the part that slides outside disappears.
		doorRect_left = new Rect();
		doorRect_left.left = (int) temBean.getX();
		doorRect_left.top = (int) temBean.getY();
		doorRect_left.right = (int) temBean.getX() + temBean.getImage().getWidth();
		doorRect_left.bottom = (int) temBean.getY() + temBean.getImage().getHeight();
		
		temBean = new DrawableBean(context, 317, 218, R.drawable.level008_door_right_hd, 10);
		items.put("door_right", temBean);
		doorRect_right = new Rect();
		doorRect_right.left = (int) temBean.getX();
		doorRect_right.top = (int) temBean.getY();
		doorRect_right.right = (int) temBean.getX() + temBean.getImage().getWidth();
		doorRect_right.bottom = (int) temBean.getY() + temBean.getImage().getHeight();;
		doorWidth = temBean.getImage().getWidth();

		items = Utils.mapSort(items);
		
		// The list shares DrawableBean objects with items, so dragging through an entry moves what
		// onDraw draws.
		fruits =  new ArrayList<Entry<String,DrawableBean>>(items.entrySet());
		Collections.sort(fruits,new Comparator<Map.Entry<String, DrawableBean>>() {
			public int compare(Entry<String, DrawableBean> item1, Entry<String, DrawableBean> item2) {
				// Descending order: fruit_02 (210) is tested before fruit_19 (200), and the banana
				// (30) only wins where no higher fruit covers the point.
				return item2.getValue().getOrder() - item1.getValue().getOrder(); 
			}
		});
	}

	/**
	 * Walks the sorted fruits list and returns the first key containing "fruit" whose bean
	 * contains the point, or null; keys like bg, gorilla and the doors are skipped by that
	 * substring test.
	 */
	private String getFruit(float x, float y) {
		String tag = null;
		int size = fruits.size();
		Entry<String, DrawableBean> entry ;
		for (int i = 0; i < size; i++) {
			entry = fruits.get(i);
			if (entry.getKey().indexOf("fruit") < 0) {
				continue;
			}
			if (Utils.isContainPoint(entry.getValue(), x, y)) {
				tag = entry.getKey();
				break;
			}
		}
		return tag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				dragTag = getFruit(event.getX(), event.getY());
				// Touching the banana the first time turns it into a toolbar property and removes
				// it from the scene instead of starting a drag.
				if (!getBanana && dragTag != null && dragTag.endsWith(banana)) {
					super.addProperty(bananaPro); // 是否已经获得香蕉
					items.remove(banana);
					dragTag = null;
					getBanana = true;
					invalidate();
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				isMove = true;
				if (dragTag != null) {
					DrawableBean  drawableBean = items.get(dragTag);
					// Null when the drag tag is the banana key after the banana has left items.
					if (drawableBean != null) {
						// Only X follows the finger, centred on the image; fruit never moves
						// vertically.
						drawableBean.setX(event.getX() - drawableBean.getImage().getWidth()/2);
					}
					invalidate();
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				dragTag = null;
				if (Utils.isContainPoint(items.get(gorilla), event.getX(), event.getY())) {
					if (!isVictory) { // 胜利了就不需要执行下面的代码了
						String _pro = getProperty();
						// The gorilla only reacts when the current property is the banana taken
						// earlier.
						if (_pro != null && _pro.endsWith(bananaPro)) {
							items.put(arrow_next, new DrawableBean(context, 283, 345,R.drawable.level001_button_next_hd, 9)); // 显示下一关
																																											// 箭头
							items = Utils.mapSort(items);
							invalidate();
							// Removing the property makes the door animation start only once, even
							// if the gorilla is tapped again.
							removeProperty(bananaPro);
							handler.postDelayed(runnable, Global.THREADSLEEPTIME);
						}
					}
				}
				// Before the gorilla has taken the banana, the arrow key is not in items.
				if (Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY()) && isVictory) {
					context.playSound("victory"); // 播放胜利音效
					super.victory();
				}
			}
		}
		return true;
	}

	@Override
	void start() {

	}

	@Override
	void destroy() {

	}

	/**
	 * Draws every item in the map's iteration order; the two door halves go through an offscreen
	 * layer and the gorilla uses its fading paint.
	 */
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				String key = entry.getKey();
				if(key.equalsIgnoreCase("door_left") &&  doorRect_left != null){
					paint.setFilterBitmap(false);
					// The layer is bounded by the left door's starting rectangle, so anything
					// drawn left of that rectangle is discarded.
					int sc = canvas.saveLayer(doorRect_left.left, doorRect_left.top, doorRect_left.right, doorRect_left.bottom, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					// Fills from the rectangle's left edge to the door's current right edge; as
					// the door slides left this strip narrows, e.g. after 3 steps of 10 it ends 30
					// pixels short.
					canvas.drawRect(doorRect_left.left, doorRect_left.top, val.getX()+val.getImage().getWidth(), doorRect_left.bottom,  paint);
					// SRC_IN keeps the door bitmap only where the strip was painted, hiding the
					// part that has slid out.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(sc);
				}else if(key.equalsIgnoreCase("door_right") && doorRect_right != null){
					paint.setFilterBitmap(false);
					int sc = canvas.saveLayer(doorRect_right.left, doorRect_right.top, doorRect_right.right, doorRect_right.bottom, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
					// Mirror of the left door: the strip runs from the door's current left edge to
					// the rectangle's right edge.
					canvas.drawRect(val.getX(), doorRect_right.top, doorRect_right.right, doorRect_right.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					paint.setXfermode(null);
					canvas.restoreToCount(sc);
				}else{
					if(key.equalsIgnoreCase(gorilla)){
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint_gorilla);
					}else{
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					}
				}
			}// / while end
		}
	}
}
