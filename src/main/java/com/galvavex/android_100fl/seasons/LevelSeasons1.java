/*
 * Runs a code-entry puzzle level. A door shows a 3x3 letter keypad, one of three keypads chosen by
 * current, and tapping a cell adds that keypad's letter to the entry, which the screen shows only
 * as asterisks. A horizontal swipe across the door starts a DoorThread, which slides to the
 * neighbouring keypad and updates current and isDoorMoving from a worker thread. When the entry
 * equals the victory string, a next arrow appears and runnable slides the door away on the main
 * Handler. Only after that does isVictory let an arrow tap end the level.
 */
package com.galvavex.android_100fl.seasons;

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

public class LevelSeasons1 extends LevelView {

	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String front = "front";
	private final String content = "content";
	private final String victory = "halloween";
	
	private final String buttonSound = "num";
	
	/**
	 * Row k of buttonStrs is the keypad of doors[k], read left to right and top to bottom; each
	 * door's image shows only the letters at the positions given in the constructor.
	 */
	private final String[] str1 = { "q", "w", "e", "a", "s", "d", "z", "x", "c" };
	private final String[] str2 = { "r", "t", "y", "f", "g", "h", "v", "b", "n" };
	private final String[] str3 = { "u", "i", "o", "j", "k", "l", "m", ",", "." };
	private final String[][] buttonStrs = { str1, str2, str3 };
	private final String del = "del";
	
	/**
	 * Spacing between keypad cells; buildDoorBitmap uses it to place letters, and ACTION_UP uses
	 * it to turn a tap offset into a cell.
	 */
	private float intervalX = 96f * Global.zoomRateRes;
	private float intervalY = 87f * Global.zoomRateRes;
	
	private boolean isVictory = false;
	
	/**
	 * Minimum horizontal drag, in scaled pixels, that counts as a swipe to change door.
	 */
	private float touchLength = 75f*Global.zoomRate;
	
	private DrawableBean doorDrawableBean = null;
	private Bitmap doorModelBitmap = null;

	private float doorX;
	private float doorY;

	private PointF downPointF = null;

	/**
	 * Holds one keypad's letter hints; orien records which way the last swipe went, and
	 * getNextDoor moves the outer current index to match.
	 */
	class MyDoor {

		public static final int ORIEN_POSITIVE = 1;
		public static final int ORIEN_NEGATIVE = 0;

		private SoftReference<Bitmap> softBitmap = null;
		private int orien;
		private int[] positions;
		private int[] resIds;

		private float startX = 24f * Global.zoomRateRes;
		private float startY = 18f * Global.zoomRateRes;

		public MyDoor(int[] positions, int[] resIds) {
			this.positions = positions;
			this.resIds = resIds;

			this.orien = 1;

		}

		/**
		 * Draws doorModelBitmap once, with each letter image placed in its grid cell, and caches
		 * the result behind a SoftReference so it is rebuilt if that memory is reclaimed. Example
		 * at scale 1: position 5 is column 5 % 3 = 2 and row 5 / 3 = 1, which gives x = 2*96+24 =
		 * 216 and y = 87+18 = 105.
		 */
		public Bitmap buildDoorBitmap() {
			if(softBitmap == null || softBitmap.get() == null){
				Bitmap dst = Bitmap.createBitmap(doorModelBitmap.getWidth(),doorModelBitmap.getHeight(),Bitmap.Config.ARGB_8888);
				softBitmap = new SoftReference<Bitmap>(dst);
				Canvas canvas = new Canvas(dst);
				canvas.drawBitmap(doorModelBitmap, 0, 0, null);
				for (int i = 0; i < positions.length; i++) {
					DrawableBean drawableBean = new DrawableBean(context,resIds[i],0);
					float x = positions[i] % 3 * intervalX + startX;
					float y = positions[i] / 3 * intervalY + startY;
					canvas.drawBitmap(drawableBean.getImage(), x, y, null);
					
					// Each letter bitmap is decoded for every build and recycled once drawn,
					// because only the composed door is kept.
					drawableBean.getImage().recycle();
				}
				return softBitmap.get();
			}
			else{
				return softBitmap.get();
			}
		}

		/**
		 * Changes the shared current index as a side effect: positive orientation (swipe right)
		 * moves to the lower index and negative to the higher one. Callers must check the bounds
		 * first, as ACTION_MOVE does.
		 */
		public MyDoor getNextDoor() {

			if (orien == 1) {
				return doors[--current];
			} else {
				return doors[++current];
			}
		}

		public int getOrien() {
			return orien;
		}

		public void setOrien(int orien) {
			this.orien = orien;
		}

	}

	/**
	 * Set on the UI thread before a DoorThread starts and cleared by that thread, so touches leave
	 * the door alone while it slides.
	 */
	private volatile boolean isDoorMoving = false;
	private boolean isDoorSelect = false;
	

	private String contentText = "";
	private String starText = "";
	
	private MyDoor[] doors = new MyDoor[3];
	private volatile int current;
	private Bitmap del_0;
	private Bitmap del_1;

	public LevelSeasons1(Main context) {
		super(context);

		items.put(screenBackground,new DrawableBean(context, 0, 0,R.drawable.levels001_bg, 0));
		
		doorDrawableBean =new DrawableBean(context, 127, 220,R.drawable.levels001_door,2);
		
		doorX = doorDrawableBean.getX();
		doorY = doorDrawableBean.getY();
		
		// doorModelBitmap must be captured before the doors are built, because buildDoorBitmap
		// copies it as each door's background.
		doorModelBitmap = doorDrawableBean.getImage();
		
		items.put("door_left", doorDrawableBean);
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorDrawableBean.getX();
		doorRect_left.top = (int) doorDrawableBean.getY();
		doorRect_left.right = (int) doorDrawableBean.getX()
				+ doorDrawableBean.getImage().getWidth();
		doorRect_left.bottom = (int) doorDrawableBean.getY()
				+ doorDrawableBean.getImage().getHeight();

		items.put(front, new DrawableBean(context, 127, 220,R.drawable.levels001_door_front, 2));
		
		
		Paint contentPaint = new Paint();
		contentPaint.setTextSize(35f);
		contentPaint.setColor(Color.parseColor("#144A35"));
		contentPaint.setTextAlign(Paint.Align.LEFT);
		Typeface typeface = Typeface.createFromAsset(context.getAssets(),"fonts/DS-DIGIB.ttf");
		contentPaint.setTypeface(typeface);

		items.put(content,
				new TextDrawableBean(context, starText, contentPaint, 6,
						29,211,174,R.drawable.levels001_screen, 4));
		
		items.put(del, new DrawableBean(context, 433, 173, R.drawable.levels001_btn_0, 4));
		items = Utils.mapSort(items);

		// The middle keypad is shown first, so one swipe reaches either neighbour.
		current = 1;
		
		doors[0] = new MyDoor(new int[] { 4, 5 }, new int[] {R.drawable.levels001_letter_s,R.drawable.levels001_letter_d });

		doors[1] = new MyDoor(new int[] { 1, 3 }, new int[] {R.drawable.levels001_letter_t,R.drawable.levels001_letter_f });

		doors[2] = new MyDoor(new int[] { 5, 6 }, new int[] { R.drawable.levels001_letter_l, R.drawable.levels001_letter_m });
		
		doorDrawableBean.setImage(doors[1].buildDoorBitmap());
		// The unpressed delete image is kept so that ACTION_UP can restore it after del_1 has been
		// shown.
		del_0 = items.get(del).getImage();
		del_1 = new DrawableBean(context, 433, 173, R.drawable.levels001_btn_1, 4).getImage();
		context.loadSound(buttonSound);
		
	}

	@Override
	public void start() {
		
	}

	@Override
	public void destroy() {
		// Releases the sound loaded in the constructor.
		context.removeSound(buttonSound);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				if(!isVictory){
					downPointF = new PointF(event.getX(), event.getY());
					// Delete removes the last letter and its asterisk together, so both strings
					// keep the same length; when the entry is empty it only shows the pressed
					// image.
					if(Utils.isContainPoint(items.get(del), event.getX(), event.getY())){
						context.playSound(buttonSound);
						items.get(del).setImage(del_1);
						if(contentText.length()>0){
							contentText = contentText.substring(0, contentText.length()-1);
							starText = starText.substring(0, starText.length()-1);
							TextDrawableBean content = (TextDrawableBean)items.get(this.content);
							content.setText(starText);
							content.refreshImage();
						}
						invalidate();
					}
					// A press on the door only arms selection; ACTION_UP or ACTION_MOVE later
					// decides whether it was a tap or a swipe.
					if (!isDoorMoving
							&& Utils.isContainPoint(items.get("door_left"),
									event.getX(), event.getY())) {
						isDoorSelect = true;
					}
				}
				// isVictory is set only after runnable has finished sliding the door away, so the
				// arrow cannot be used while the door is still moving.
				if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
					context.playSound("victory");
					super.victory();
				}
				
				break;
			}
			case MotionEvent.ACTION_UP: {
				
				float eventX = event.getX();
				float eventY = event.getY();
				
				// A tap counts only if the finger moved less than 10 pixels on each axis since
				// ACTION_DOWN and was lifted on the door.
				if (!isDoorMoving
						&& isDoorSelect && Math.abs(eventX-downPointF.x)<10 && Math.abs(eventY- downPointF.y)<10 && Utils.isContainPoint(doorDrawableBean, eventX , eventY)) {
					
					context.playSound(buttonSound);
					// r is the column and c is the row. Example at scale 1: a lift 100 px right of
					// and 90 px below the door corner gives r = 1, c = 1 and index 4, which is "s"
					// on doors[0]. Math.min keeps taps at the far edge in column or row 2.
					int r = Math.min(2, (int) ((eventX - doorX) / intervalX));
					int c = Math.min(2, (int) ((eventY - doorY) / intervalY));
					int index = c * 3 + r;
					// The entry is capped at the victory string's length, 9 letters, so further
					// taps are ignored until a letter is deleted.
					if(contentText.length()<victory.length()){
						contentText += buttonStrs[current][index];
						starText +="*";
						TextDrawableBean content = (TextDrawableBean)items.get(this.content);
						content.setText(starText);
						content.refreshImage();
						Log.e("---------------------------->content", contentText);
						invalidate();
					}
					// The null check means the arrow and the exit animation start only once, even
					// if the matching entry is tapped again.
					if(contentText.equals(victory) && items.get(arrow_next) == null){
						items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd,1));
						items = Utils.mapSort(items);
						handler.postDelayed(runnable, Global.THREADSLEEPTIME);
					}
				}
				// Restores the delete image only when the gesture began on the delete button and
				// not on the door.
				if(!isDoorSelect && downPointF!=null && Utils.isContainPoint(items.get(del), downPointF.x, downPointF.y)){
					items.get(del).setImage(del_0);
					invalidate();
				}
				
				this.isDoorSelect = false;
				downPointF = null;
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (isDoorSelect
						&& !isDoorMoving
						&& Utils.isContainPoint(items.get("door_left"),
								event.getX(), event.getY())) {
					MyDoor currentDoor = doors[current];
					float move = event.getX() - downPointF.x;
					// Swiping right needs a lower-index door to exist and swiping left needs a
					// higher one, which keeps getNextDoor inside the array.
					if (move > touchLength) {
						if(current!=0){
							currentDoor.setOrien(MyDoor.ORIEN_POSITIVE);
							// The flag is set before the thread starts, so later ACTION_MOVE
							// events in the same drag cannot launch a second animation.
							isDoorMoving = true;
							new DoorThread().start();							
						}
					} else if (move < -touchLength) {
						if(current!=2){
							currentDoor.setOrien(MyDoor.ORIEN_NEGATIVE);
							isDoorMoving = true;
							new DoorThread().start();							
						}
					}
				}

				break;
			}
			default:
				break;
			}
		}

		return true;
	}

	public class DoorThread extends Thread {

		/**
		 * Milliseconds between animation frames.
		 */
		private final int interval = 20;
		
		private float move = 0;
		private float moveStep = 5.25f * Global.zoomRate;
		
		
		

		public DoorThread() {
			
		}

		/**
		 * Draws the current and next doors side by side in a double-width bitmap, then moves the
		 * bean by moveStep each frame until it has shifted one door width. Example at scale 1 for
		 * a 300 px door: 300 / 5.25 gives 57 frames, about 1.1 seconds at 20 ms each.
		 */
		public void run() {
			move = moveStep;
			try {
				MyDoor currentDoor = doors[current];
				// This call has already switched current to the new door, before any drawing
				// happens.
				MyDoor nextDoor = currentDoor.getNextDoor();
				Bitmap nextBitmap = nextDoor.buildDoorBitmap();
				Bitmap bitmap = Bitmap.createBitmap(nextBitmap.getWidth() * 2,
						nextBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
				Canvas canvas = new Canvas(softBitmap.get());

				// Positive orientation puts the next door on the left, so x starts one width left
				// of doorX and rises toward it. Negative orientation puts the next door on the
				// right, and x falls from doorX.
				if (currentDoor.getOrien() == MyDoor.ORIEN_POSITIVE) {
					canvas.drawBitmap(currentDoor.buildDoorBitmap(),
							nextBitmap.getWidth(), 0, null);
					canvas.drawBitmap(nextBitmap, 0, 0, null);
					
					doorDrawableBean.setImage(bitmap);
					while (move < nextBitmap.getWidth()) {
						doorDrawableBean.setX(doorX + move - nextBitmap.getWidth());
						
						move += moveStep;
						postInvalidate();
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				} else {
					canvas.drawBitmap(currentDoor.buildDoorBitmap(), 0, 0, null);
					canvas.drawBitmap(nextBitmap, nextBitmap.getWidth(), 0, null);
					
					doorDrawableBean.setImage(softBitmap.get());
					while (move < nextBitmap.getWidth()) {
						doorDrawableBean.setX(doorX - move);
						move += moveStep;
						postInvalidate();
						try {
							Thread.sleep(interval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

				}

				// Puts the bean back at its home position with the plain next-door image, then
				// clears isDoorMoving so touches work again.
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
	

	/**
	 * Total distance the door has slid during the victory animation, in the same units as
	 * Global.DOORMOVESTEP.
	 */
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Runs on the main Handler once the entry matches. It moves the door left by DOORMOVESTEP
	 * every Global.THREADSLEEPTIME ms until moveWidth exceeds the door's width, then sets
	 * isVictory, which enables the arrow tap.
	 */
	Runnable runnable = new Runnable(){
	    @Override
	    public void run() {
	    	  if (items != null) {
	    		  if(moveWidth <= doorRect_left.width()){
						items.get("door_left").setX(
								items.get("door_left").getX()
										- Global.DOORMOVESTEP);
						postInvalidate();
				        handler.postDelayed(this, Global.THREADSLEEPTIME);
						moveWidth += Global.DOORMOVESTEP;
				   }else {
					   isVictory = true;
				   }
	    	  }
	    }
	};
}
