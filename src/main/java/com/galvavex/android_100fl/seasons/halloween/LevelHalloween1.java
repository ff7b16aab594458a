/*
 * Runs a letter-keypad puzzle level. A door carries a 3x3 grid of letter cells, and swiping left
 * or right swaps between three doors, each with its own letter map. onTouchEvent turns taps on the
 * door into letters added to a hidden entry, which the screen panel shows as stars. The delete
 * button removes the last letter, and a swipe starts a DoorThread that slides to the next door.
 * When the entry equals the victory word, openTheDoor adds a next arrow and a Handler loop slides
 * the door away; only after that does isVictory let a tap on the arrow finish the level.
 */
package com.galvavex.android_100fl.seasons.halloween;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.TextDrawableBean;
import com.galvavex.android_100fl.Utils;

import java.lang.ref.SoftReference;

public class LevelHalloween1 extends LevelView {

	private final String screenBackground = "screenBackground";
	private final String arrowNext = "arrow_next";
	private final String frontKey = "front";
	private final String contentKey = "content";
	
	private final String victoryWord = "halloween";
	private final String buttonSoundName = "num";
	/**
	 * Each row array is the letter map for one door, read over its 3x3 grid: indices 0..2 are the
	 * top row, 3..5 the middle and 6..8 the bottom. buttonStrs[current] picks the map for the door
	 * on show.
	 */
	private final String[] row1Keys = new String[]{"q", "w", "e", "a", "s", "d", "z", "x", "c"};
	private final String[] row2Keys = new String[]{"r", "t", "y", "f", "g", "h", "v", "b", "n"};
	private final String[] row3Keys = new String[]{"u", "i", "o", "j", "k", "l", "m", ",", "."};
	private final String[][] buttonStrs = {row1Keys, row2Keys, row3Keys};
	private final String deleteKey = "del";
	/**
	 * Grid cell spacing on the door, scaled by zoomRateRes; used both to place letter images and
	 * to map a tap to a cell.
	 */
	private float intervalX = 96 * Global.zoomRateRes;
	private float intervalY = 87 * Global.zoomRateRes;
	
	private boolean isVictory = false;
	/**
	 * Minimum horizontal drag, scaled by zoomRate, that counts as a swipe to change door.
	 */
	private float touchLength = 75 * Global.zoomRate;
	
	private DrawableBean doorDrawableBean = null;
	private Bitmap doorModelBitmap = null;
	private float doorX;
	private float doorY;
	private PointF downPointF = null;
	/**
	 * Written by DoorThread when a slide ends and read on the UI thread to block taps and swipes
	 * meanwhile, hence volatile.
	 */
	private volatile boolean isDoorMoving = false;
	private boolean isDoorSelect = false;
	/**
	 * Index 0..2 of the door on show, starting at the middle door; DoorThread changes it through
	 * getNextDoor, hence volatile.
	 */
	private volatile int current;
	/**
	 * contentText holds the real letters; starText holds one '*' per letter so the screen shows
	 * only the length, and the two must grow and shrink together.
	 */
	private String contentText = "";
	private String starText = "";
	private MyDoor[] doors = new MyDoor[3];
	private Bitmap deleteNormalImage;
	private Bitmap deletePressedImage;
	
	public LevelHalloween1(Main context) {
		super(context);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.levels001_bg, 0));
		
		// --------------- 门
		doorDrawableBean = new DrawableBean(context, 127, 220, R.drawable.levels001_door, 2);
		doorX = doorDrawableBean.getX();
		doorY = doorDrawableBean.getY();
		// Read before the door image is replaced below with a lettered one, so this stays the bare
		// door that every MyDoor draws over.
		doorModelBitmap = doorDrawableBean.getImage();
		items.put("door_left", doorDrawableBean);
		
		// Door bounds at the start position; the width sets how far the opening slide travels.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorDrawableBean.getX();
		doorRect_left.top = (int) doorDrawableBean.getY();
		doorRect_left.right = (int) doorDrawableBean.getX() + doorDrawableBean.getImage().getWidth();
		doorRect_left.bottom = (int) doorDrawableBean.getY() + doorDrawableBean.getImage().getHeight();
		
		items.put(frontKey, new DrawableBean(context, 127, 220, R.drawable.levels001_door_front, 2));
		// --------------- 门
		
		// 所显示的内容
		Paint contentPaint = new Paint();
		contentPaint.setTextSize(35);
		contentPaint.setColor(Color.parseColor("#144A35"));//设置颜色android:textColor="#144A35"
		contentPaint.setTextAlign(Paint.Align.LEFT);
		contentPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/DS-DIGIB.ttf"));
		
		TextDrawableBean content = new TextDrawableBean(context, starText, contentPaint, 6, 29, 211, 174, R.drawable.levels001_screen, 4);
		items.put(contentKey, content);
		items.put(deleteKey, new DrawableBean(context, 433, 173, R.drawable.levels001_btn_0, 4));
		
		items = Utils.mapSort(items);
		
		// 三扇可左右滑动切换的门，每扇门上有不同的字母
		current = 1;
		// Positions are grid indices 0..8, drawn at column pos % 3 and row pos / 3 by
		// buildDoorBitmap.
		doors[0] = new MyDoor(new int[]{4, 5}, new int[]{R.drawable.levels001_letter_s, R.drawable.levels001_letter_d});
		doors[1] = new MyDoor(new int[]{1, 3}, new int[]{R.drawable.levels001_letter_t, R.drawable.levels001_letter_f});
		doors[2] = new MyDoor(new int[]{5, 6}, new int[]{R.drawable.levels001_letter_l, R.drawable.levels001_letter_m});
		doorDrawableBean.setImage(doors[current].buildDoorBitmap());
		
		deleteNormalImage = items.get(deleteKey).getImage();
		deletePressedImage = new DrawableBean(context, 433, 173, R.drawable.levels001_btn_1, 4).getImage();
		
		context.loadSound(buttonSoundName);
	}

	@Override
	public void start() {
		
	}

	@Override
	public void destroy() {
		context.removeSound(buttonSoundName);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Input is ignored while the host is locked, but the event is still consumed.
		if (!context.isLock) {
			switch(event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	if (!isVictory) {
		        		// Kept for the gesture: ACTION_MOVE measures the swipe from it, and
		        		// ACTION_UP uses it to tell a tap from a drag.
		        		downPointF = new PointF(event.getX(), event.getY());
		        		
		        		if (Utils.isContainPoint(items.get(deleteKey), event.getX(), event.getY())) {
		        			context.playSound(buttonSoundName);
		        			items.get(deleteKey).setImage(deletePressedImage);
		        			
		        			// Pressing delete on an empty entry only plays the press feedback.
		        			if (contentText.length() > 0) {
		        				contentText = contentText.substring(0, contentText.length() - 1);
		        				starText = starText.substring(0, starText.length() - 1);
		        				TextDrawableBean textDrawableBean = (TextDrawableBean)items.get(contentKey);
		        				textDrawableBean.setText(starText);
		        				textDrawableBean.refreshImage();
		        			}
		        			
		        			invalidate();
		        		}
		        		
		        		// A door press is armed only when no slide is running; both the MOVE and
		        		// UP handling require it.
		        		if (!isDoorMoving && Utils.isContainPoint(items.get("door_left"), event.getX(), event.getY())) {
		        			isDoorSelect = true;
		        		}
		        	}
		        	
		        	if (isVictory) {
		        		if (Utils.isContainPoint(items.get(arrowNext), event.getX(), event.getY())) {
		        			context.playSound("victory");
		        			super.victory();
		        		}
		        	}
		            
		            break;
		        case MotionEvent.ACTION_MOVE:
		        	if (isDoorSelect && !isDoorMoving) {
		        		if (Utils.isContainPoint(items.get("door_left"), event.getX(), event.getY())) {
		    	        	MyDoor currentDoor = doors[current];
		            		float moveLength = event.getX() - downPointF.x;
		            		// A rightward drag brings in the lower door index, so it is refused on
		            		// door 0; a leftward drag is refused on door 2. Setting isDoorMoving
		            		// first keeps later MOVE events from starting a second thread.
		            		if (moveLength > touchLength) {
		            			if (current != 0) {
			            			currentDoor.orien = 1;
					            	isDoorMoving = true;
					            	new DoorThread().start();
		            			}
		            		} else if (moveLength < -touchLength) {
		            			if (current != 2) {
			            			currentDoor.orien = 0;
					            	isDoorMoving = true;
					            	new DoorThread().start();
		            			}
		            		}
		        		}
		        	}
		            break;
		        case MotionEvent.ACTION_UP:
		        	float actionUpX = event.getX();
		        	float actionUpY = event.getY();
		            // Counts as a tap only if the finger moved under 10 px on both axes since
		            // ACTION_DOWN.
		            if (!isDoorMoving && isDoorSelect && Math.abs(actionUpX - downPointF.x) < 10 && Math.abs(actionUpY - downPointF.y) < 10) {
		            	if (Utils.isContainPoint(doorDrawableBean, actionUpX, actionUpY)) {
		            		context.playSound(buttonSoundName);
		            		
		            		// Maps the tap to a cell from the door's top-left. With zoomRateRes 1,
		            		// a tap 200 px right and 100 px down gives w = 2, h = 1 and index 5,
		            		// so door 1 appends row2Keys[5], "h".
		            		int w = (int)((actionUpX - doorX) / intervalX);
		            		int h = (int)((actionUpY - doorY) / intervalY);
		            		
		            		int index = h * 3 + w;
		            		
		            		// Taps past the third column or row are dropped, and entry stops at
		            		// the victory word's 9 letters, so a wrong entry must be deleted
		            		// before retrying.
		            		if (w < 3 && h < 3 && contentText.length() < victoryWord.length()) {
		            			contentText += buttonStrs[current][index];
		            			starText += "*";
		            			TextDrawableBean contentDrawableBean = (TextDrawableBean)items.get(contentKey);
		            			contentDrawableBean.setText(starText);
		                		contentDrawableBean.refreshImage();
		            			Log.e("---------------------------->content", contentText);
		            			invalidate();
		            		}
		            		
		            		// isOpen keeps the opening from starting twice.
		            		if (!isOpen() && contentText.equals(victoryWord)) {
		            			openTheDoor();
		            		}
		            	}
		            }
		            
		            // 取消点击文字小键盘菜单的效果
		            if (!isDoorSelect && downPointF != null && Utils.isContainPoint(items.get(deleteKey), downPointF.x, downPointF.y)) {
		            	items.get(deleteKey).setImage(deleteNormalImage);
        				invalidate();
		            }
		            isDoorSelect = false;
		            downPointF = null;
		            break;
			}
		}
        
        return true;
	}
	
	/**
	 * 开门
	 */
	@Override
	public void openTheDoor() {
    	// Marks the level open and adds the next arrow, which stays inert until runnable sets
    	// isVictory, then starts the slide-away loop.
    	setOpen(true);
		items.put(this.arrowNext, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		
    	handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}
	
	/**
	 * One switchable door: its letter positions and images, a lazily built bitmap, and the
	 * direction of its next slide.
	 */
	class MyDoor {
		public static final int ORIEN_NEGATIVE = 0;	// 门向负轴开启
		public static final int ORIEN_POSITIVE = 1;	// 门向正轴开启
		/**
		 * If the system clears this cached bitmap, buildDoorBitmap draws it again.
		 */
		private SoftReference<Bitmap> softBitmap = null;
		
		private int[] positions;
		private int[] resIds;
		private float startX = 24*Global.zoomRateRes;
		private float startY = 18*Global.zoomRateRes;
		/**
		 * Set by onTouchEvent before a slide: ORIEN_POSITIVE moves to the lower door index and
		 * ORIEN_NEGATIVE to the higher.
		 */
		private int orien;		// 门的打开方向
		
		public MyDoor(int[] positions, int[] resIds) {
			this.positions = positions;
			this.resIds = resIds;
			this.orien = ORIEN_POSITIVE;
		}
		
		/**
		 * Returns the cached bitmap or draws the bare door plus each letter. Position 5 is column
		 * 2, row 1, so its letter lands at (24 + 2*96, 18 + 87) scaled by zoomRateRes. Each letter
		 * image is recycled after drawing because only the composite is kept.
		 */
		public Bitmap buildDoorBitmap() {
			Bitmap bitmap;
			if (softBitmap != null && softBitmap.get() != null) {
				bitmap = softBitmap.get();
			} else {
				bitmap = Bitmap.createBitmap(doorModelBitmap.getWidth(), doorModelBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				softBitmap = new SoftReference<Bitmap>(bitmap);
				
				Canvas canvas = new Canvas(softBitmap.get());
				canvas.drawBitmap(doorModelBitmap, 0, 0, null);
				DrawableBean mDrawableBean;
				float mx, my;
				for (int i = 0; i < positions.length; i++) {
					mDrawableBean = new DrawableBean(context, resIds[i], 0);
					mx = startX + (positions[i] % 3) * intervalX;
					my = startY + (positions[i] / 3) * intervalY;
					canvas.drawBitmap(mDrawableBean.getImage(), mx, my, null);
					mDrawableBean.getImage().recycle();
				}
				bitmap = softBitmap.get();
			}
			
			return bitmap;
		}
		
		/**
		 * Moves the shared current index one step in the direction of orien and returns the door
		 * there; callers must check the bound first.
		 */
		public MyDoor getNextDoor() {
			return orien == ORIEN_POSITIVE ? doors[--current] : doors[++current];
		}
		
		public int getOrien() {
			return orien;
		}
		
		public void setOrien(int orien) {
			this.orien = orien;
		}
		
	};
	
	/**
	 * Distance slid so far during the opening; runnable stops once it passes the door width.
	 */
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Shifts the door left by DOORMOVESTEP and reschedules itself every THREADSLEEPTIME; once
	 * moveWidth exceeds the door width it stops and sets isVictory. It also stops without
	 * rescheduling if items is null.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				if (moveWidth <= doorRect_left.width()) {
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					isVictory = true;
				}
			}
		}
	};

	/**
	 * Animates a door swap off the UI thread by sliding a double-width strip holding both door
	 * bitmaps, then shows the next door alone at the rest position.
	 */
	public class DoorThread extends Thread {
		private final int interval = 20;
		private float move = 0;
		/**
		 * Distance moved per 20 ms frame, scaled by zoomRate.
		 */
		private float moveStep = 5.25f * Global.zoomRate;
		
		public DoorThread() {}
		
		@Override
		public void run() {
			move = moveStep;
			try {
				
				MyDoor currentDoor = doors[current];
				// This call already advances current to the next door's index.
				MyDoor nextDoor = currentDoor.getNextDoor();
				Bitmap nextBitmap = nextDoor.buildDoorBitmap();
				
				Bitmap bitmap = Bitmap.createBitmap(nextBitmap.getWidth() * 2, nextBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
				Canvas c = new Canvas(softBitmap.get());
				
				// Positive: the next door fills the left half and the current door the right. The
				// strip starts one width left of doorX, so the current door sits in place, then
				// moves right until the next door covers the door area.
				if (currentDoor.orien == MyDoor.ORIEN_POSITIVE) {
					c.drawBitmap(currentDoor.buildDoorBitmap(), nextBitmap.getWidth(), 0, null);
					c.drawBitmap(nextBitmap, 0, 0, null);
					doorDrawableBean.setImage(softBitmap.get());
					while(move < nextBitmap.getWidth()) {
						doorDrawableBean.setX(doorX + move - nextBitmap.getWidth());
						move += moveStep;
						postInvalidate();
						try {
							sleep(interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else {
					// Negative: the current door is on the left and the next on the right; the
					// strip moves left from doorX until the next door reaches doorX.
					c.drawBitmap(currentDoor.buildDoorBitmap(), 0, 0, null);
					c.drawBitmap(nextBitmap, nextBitmap.getWidth(), 0, null);
					doorDrawableBean.setImage(softBitmap.get());
					while(move < nextBitmap.getWidth()) {
						doorDrawableBean.setX(doorX - move);
						move += moveStep;
						postInvalidate();
						try {
							sleep(interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Puts the single next-door bitmap back at doorX before clearing isDoorMoving, so
				// new taps map onto the grid of the door now shown.
				doorDrawableBean.setX(doorX);
				currentDoor = nextDoor;
				doorDrawableBean.setImage(currentDoor.buildDoorBitmap());
				postInvalidate();
            	System.gc();
            	
				isDoorMoving = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
}
