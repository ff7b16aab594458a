/*
 * Runs an underwater escape level in which the player drops a chandelier onto a fish, which starts
 * a chain of animations that opens the way to a weed-covered door. Touches in onTouchEvent start
 * worker threads that change the shared DrawableBean positions and images in items and call
 * postInvalidate to redraw. The flags isHited, isMask, isFishDisplay and isVictory are shared
 * between these threads and the touch handler. The flags open each stage in a fixed order:
 * chandelier hit, octopus slide, mask slide, then three knife swipes on the weed, door slide and
 * the next arrow.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.lang.ref.SoftReference;

public class Level69 extends LevelView {
	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String mask = "mask";
	private final String chandelier = "chandelier";
	private final String fish = "fish";
	private final String octopus = "octopus";
	private final String weed = "weed";
	private final String weed_door = "weed_door";
	private final String str_sound = "e_water_bubble";
	
	/**
	 * Three weed layers are stacked at the same spot over the door, stored as weed_door0 to
	 * weed_door2, and removed one per successful swipe.
	 */
	private final int[] weedResouces = {
			R.drawable.level069_weed1,
			R.drawable.level069_weed2,
			R.drawable.level069_weed3
	};
	
	/**
	 * The chandelier can only hit the fish while its top y is between fishY and fishY plus 22.5
	 * scaled pixels, so 330 to 352.5 at a zoom of 1.
	 */
	private final float fishY = 330 * Global.zoomRate;
	private final float chandelierX = 240 * Global.zoomRate;
	/**
	 * A hit also needs chandelierX minus the fish x to be between 0 and xArea, so at a zoom of 1
	 * the fish x must be strictly between 180 and 240.
	 */
	private final float xArea = 60 * Global.zoomRate;//X轴区间范围
	
	/**
	 * Fade steps used by setAlpha: going up from index 0 fades an image in, and going down fades
	 * it out.
	 */
	private final int[] alphas = new int[]{
			0,
			50,
			100,
			150,
			200,
			255
	};
	
	/**
	 * Milliseconds per fade step, so a full fade-in over six steps takes 900 ms.
	 */
	private final int alphaInterval = 150;
	private boolean isVictory = false;

	private boolean isFishDisplay = true;//鱼是否显示，true显示，false不显示	
	
	private Bitmap fish_0 = null;
	private Bitmap fish_1 = null;
	private Bitmap chandelierBitmap = null;
	private Bitmap chandelierBitmap_1 = null;
	private ChandelierThread chandelierThread = null;
	private FishThread fishThread = null;
	/**
	 * Index of the weed layer on top, which is also the count of layers already cut away; reaching
	 * weedResouces.length opens the door.
	 */
	private int weedStatus = 0;
	private int soundId;
	
	/**
	 * Stays true until MaskThread finishes sliding the mask, and until then weed swipes are
	 * ignored.
	 */
	private boolean isMask = true;
	//鱼被吊灯击中的标识，击中后修改此值为true，此后将不能点击吊灯和鱼
	private boolean isHited = false;
	
	/**
	 * Where a press on the top weed layer started; ACTION_UP measures the swipe from here and then
	 * clears it.
	 */
	private PointF weedPointF = null;
	
	/**
	 * How far the left door has slid so far, in pixels, counted by the door runnable.
	 */
	int moveWidth = 0;
	
	Handler handler = new Handler();
	/**
	 * Slides the left door left by one step per tick and reposts itself until the door has moved
	 * past its own width, then enables the next arrow.
	 */
	Runnable runnable = new Runnable(){
		
		@Override
		public void run() {
			if(items != null) {
				// With a width of 100 and a step of 10, moves happen while the count is 0 through
				// 100, giving 11 moves in total before isVictory is set.
				if(moveWidth <= doorRect_left.width()) {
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
	 * Loads the bubble sound and builds every sprite with its position and layer number. The fish
	 * and chandelier frames used later for swapping and fading are kept in fields.
	 */
	public Level69(Main context) {
		super(context);
		
		context.loadSound(str_sound);
		
		this.items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level069_bg, 0));
		
		DrawableBean doorLeft = new DrawableBean(context, 127, 218, R.drawable.level069_door, 2);
		this.items.put("door_left", doorLeft);
		
		// Only the width of this rectangle is used later, as the distance the door runnable slides
		// the door.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top = (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		
		this.items.put(mask, new DrawableBean(context, 0, 0, R.drawable.level065_mask, 7));
		this.items.put(chandelier, new DrawableBean(context, 295, 30, R.drawable.level069_chandelier, 4));
		this.items.put(fish, new DrawableBean(context, 564, 510, R.drawable.level069_fish_0, 4));
		this.items.put(octopus, new DrawableBean(context, 8, 584, R.drawable.level069_octopus, 3));
		this.items.put(weed, new DrawableBean(context, 444, 279, R.drawable.level069_weed, 5));
		
		for(int i=0; i<weedResouces.length; i++) {
			this.items.put(weed_door + i, new DrawableBean(context, 82, 175, weedResouces[i], 3));
		}
		
		// fish_0 and fish_1 are the two swim frames that FishSwingThread alternates; fish_0 is
		// also the source for the fish fade-in.
		fish_0 = this.items.get(fish).getImage();
		fish_1 = new DrawableBean(context, R.drawable.level069_fish_1, 0).getImage();
		
		chandelierBitmap = this.items.get(chandelier).getImage();
		chandelierBitmap_1 = new DrawableBean(context, R.drawable.level069_chandelier_1, 0).getImage();
		
		// The map is re-sorted after all insertions; openTheDoor does the same after adding the
		// arrow.
		this.items = Utils.mapSort(items);
		// Starts the idle swim animation, which runs while isFishDisplay stays true.
		new FishSwingThread().start();
	}

	/**
	 * Adds the three toolbar items and starts the looping bubble sound, keeping its id so
	 * MaskThread and destroy can stop it.
	 */
	public void start() {
		this.addProperty("level045_knife_toolbar_hd");
		this.addProperty("level059_toolbar_torch");
		this.addProperty("level068_toolbar_board");
		soundId = context.playSoundLoop(str_sound);
	}

	/**
	 * Clearing isFishDisplay and each thread's isRunning flag before joining lets the loops exit.
	 * The bitmaps are recycled only after the fish and chandelier threads have finished, so those
	 * threads no longer draw from them.
	 */
	public void destroy() {
		this.removeProperty("level045_knife_toolbar_hd");
		this.removeProperty("level059_toolbar_torch");
		this.removeProperty("level068_toolbar_board");
		isFishDisplay = false;
		if(chandelierThread != null) {
			chandelierThread.isRunning = false;
		}
		if(fishThread != null) {
			fishThread.isRunning = false;
		}
		joinThread(chandelierThread);
		joinThread(fishThread);
		if(fish_0 !=  null && !fish_0.isRecycled()) {
			fish_0.recycle();
		}
		if(fish_1 !=  null && !fish_1.isRecycled()) {
			fish_1.recycle();
		}
		if(chandelierBitmap !=  null && !chandelierBitmap.isRecycled()) {
			chandelierBitmap.recycle();
		}
		if(chandelierBitmap_1 !=  null && !chandelierBitmap_1.isRecycled()) {
			chandelierBitmap_1.recycle();
		}
		context.stopSound(soundId);
		context.removeSound(str_sound);
	}
	
	/**
	 * The interrupt cuts short any Thread.sleep in progress; the interrupted thread logs the
	 * exception and then sees its cleared isRunning flag, so join returns soon after.
	 */
	private void joinThread(Thread thread) {
		if(thread == null) {
			return;
		}
		thread.interrupt();
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void openTheDoor() {
		setOpen(true);
		DrawableBean db = new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1);
		this.items.put(arrow_next, db);
		this.items = Utils.mapSort(items);
		invalidate();
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A chandelier drop starts only before a hit and only when no drop is already
					// running; the image is swapped to the falling frame first.
					if(!isHited && Utils.isContainPoint(items.get(chandelier), event.getX(), event.getY()) && (chandelierThread == null || !chandelierThread.isRunning)) {
						items.get(chandelier).setImage(chandelierBitmap_1);
						chandelierThread = new ChandelierThread();
						chandelierThread.isRunning = true;
						chandelierThread.start();
					}
					
					// Tapping the fish scares it away, but only before a hit and only when no
					// escape is already running.
					if(!isHited && Utils.isContainPoint(items.get(fish), event.getX(), event.getY()) && (fishThread == null ||!fishThread.isRunning)) {
						fishThread = new FishThread();
						fishThread.isRunning = true;
						fishThread.start();
					}
					
					// A swipe can start only after the mask is gone and before victory, and only
					// on the weed layer currently on top.
					if(!isMask && !isVictory && Utils.isContainPoint(items.get(weed_door + weedStatus), event.getX(), event.getY())) {
						weedPointF = new PointF(event.getX(), event.getY());
					}
					if(isVictory &&Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())) {
						context.playSound("victory");
						super.victory();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					if(weedPointF != null) {
						float x = event.getX() - weedPointF.x;
						float y = event.getY() - weedPointF.y;
						// Gets the straight-line swipe length; for example, a 60 by 60 drag gives
						// about 84.9, which is over the limit of 75 at a zoom of 1.
						float d = (float) Math.pow(Math.pow(x, 2) + Math.pow(y, 2), 0.5f);
						if(d > 75 * Global.zoomRate) {
							String pro = getProperty();
							// Only the knife from the toolbar cuts the weed; a long swipe with
							// another item or none does nothing.
							if(pro != null && !pro.equals("") && pro.equals("level045_knife_toolbar_hd")) {
								items.remove(weed_door + weedStatus);
								invalidate();
								weedStatus++;
								// After the third cut, weedStatus equals 3 and the door starts
								// opening.
								if(weedStatus == weedResouces.length) {
									openTheDoor();
								}
							}
						}
					}
					weedPointF = null;
					break;
			}
		}
		return true;
	}
	
	/**
	 * 对图片进行透明度设置
	 */
	public static SoftReference<Bitmap> setAlpha(Bitmap src, int alpha) {
		// Returns a new ARGB_8888 copy of src drawn at the given alpha, so the source bitmap
		// itself is left unchanged.
		Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dst);
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		canvas.drawBitmap(src, 0, 0, paint);
		SoftReference<Bitmap> softDst = new SoftReference<Bitmap>(dst);
		return softDst;
	}
	
	/**
	 * Slides the mask down by its own image height in 7.5-pixel steps, then enables the weed
	 * swipes and stops the bubble sound.
	 */
	class MaskThread extends Thread {
		private DrawableBean drawableBean;
		private float maxYMask;
		private float moveStep = 7.5f * Global.zoomRate;
		private float moveWidth;
		
		public boolean isRunning = false;
		
		public void run() {
			isFishDisplay = false;
			isRunning = true;
			if(Level69.this.items != null) {
				drawableBean = Level69.this.items.get(mask);
				maxYMask = drawableBean.getImage().getHeight();
				moveWidth = drawableBean.getY();
				while(isRunning && ((moveWidth += moveStep) < maxYMask)) {
					refresh(moveWidth);
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The loop stops once the next step would pass the limit, so this clamp sets the
				// final position exactly to maxYMask.
				if(moveWidth > maxYMask) {
					moveWidth = maxYMask;
					refresh(moveWidth);
				}
				isRunning = false;
				isMask = false;
				context.stopSound(soundId);
				soundId = 0;
			}
		}
		
		private void refresh(float moveWidth) {
			drawableBean.setY(moveWidth);
			postInvalidate();
		}
		
	}
	
	/**
	 * 章鱼移动
	 */
	class OctopusThread extends Thread {
		/**
		 * Slides the octopus left until its x reaches -150 scaled pixels, then hands over to
		 * MaskThread.
		 */
		private DrawableBean drawableBean;
		
		private final float minXOctopus = -150 * Global.zoomRate;
		
		private float moveWidth;
		private float moveStep = 7.5f * Global.zoomRate;
		
		public boolean isRunning = false;
		
		public void run() {
			isFishDisplay = false;
			isRunning = true;
			drawableBean = items.get(octopus);
			moveWidth = drawableBean.getX();
			while(isRunning && ((moveWidth -= moveStep) > minXOctopus)) {
				refresh(moveWidth);
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(moveWidth < minXOctopus) {
				moveWidth = minXOctopus;
				refresh(moveWidth);
			}
			isRunning = false;
			// The mask starts sliding only after the octopus is fully off to the side.
			new MaskThread().start();
		}
		
		private void refresh(float moveWidth) {
			drawableBean.setX(moveWidth);
			postInvalidate();
		}
	}
	
	/**
	 * 鱼受到惊吓快速移动
	 */
	class FishThread extends Thread {
		/**
		 * Moves the scared fish left off-screen. If the chandelier has not hit it, the fish
		 * reappears at maxXFish and fades back in.
		 */
		private DrawableBean drawableBean;
		
		private final float minXFish = -60 * Global.zoomRate;
		private final float maxXFish = 423 * Global.zoomRate;
		
		private float moveWidth;
		private float moveStep = 7.5f * Global.zoomRate;
		
		public volatile boolean isRunning = false;
		
		@Override
		public void run() {
			// Clearing this ends the swim animation, because FishSwingThread checks it on each
			// loop.
			isFishDisplay = false;
			drawableBean = items.get(fish);
			moveWidth = drawableBean.getX();
			while(isRunning && ((moveWidth -= moveStep) > minXFish)) {
				refresh(moveWidth);
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(moveWidth < minXFish) {
				moveWidth = minXFish;
				refresh(moveWidth);
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// After a hit the fish image has been cleared, so it does not return.
			if(!isHited) {
				drawableBean.setX(maxXFish);
				for(int i=0; i<alphas.length && isRunning; i++) {
					SoftReference<Bitmap> softDst = setAlpha(fish_0, alphas[i]);
					drawableBean.setImage(softDst.get());
					postInvalidate();
					try {
						Thread.sleep(alphaInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				// If destroy stopped the fade early, isRunning is false, so the new swing thread
				// exits at once.
				isFishDisplay = isRunning;
				new FishSwingThread().start();
			} 

			isRunning = false;
		}
		
		private void refresh(float moveWidth) {
			drawableBean.setX(moveWidth);
			postInvalidate();
		}
    }
	
	/**
	 * 吊灯下落
	 */
	class ChandelierThread extends Thread {
		/**
		 * Drops the chandelier in 3.75-pixel steps every 30 ms and tests each step for a hit on
		 * the fish. On a miss it fades out, returns to the top and fades back in; on a hit it
		 * disappears and starts the octopus.
		 */
		private DrawableBean drawableBean;
		
		private final float minYChandelier = 22.5f * Global.zoomRate;
		private final float maxYChandelier = 414.75f * Global.zoomRate;
		
		/**
		 * k and b define a sloped line x = (y - b) / k that the chandelier follows after a hit.
		 */
		private final float k = -0.5366f;			//倾斜角度
		private final float b = 448.71954f * Global.zoomRate;
		
		private float moveWidth;
		private float moveStep = 3.75f * Global.zoomRate;
		
		public volatile boolean isRunning = false;
		
		@Override
		public void run() {
			drawableBean = items.get(chandelier);
			moveWidth = drawableBean.getY();
			while(isRunning && ((moveWidth += moveStep) < maxYChandelier)) {
				if(items == null) {
					return;
				}
				
				if(isHited) {
					// At a zoom of 1, y = 352.5 gives x of about 179.3, and y = 414.75 gives x of
					// about 63.3, so the chandelier slides left as it falls.
					float myX = (moveWidth - b) / k;
					drawableBean.setX(myX);
				} else {
					if(moveWidth > fishY && moveWidth < fishY + 22.5f * Global.zoomRate) {
						float fishX = items.get(fish).getX();
						if((chandelierX - fishX > 0) && (chandelierX - fishX < xArea)) {
							isHited = true;
							// Stops the fish escape so it neither finishes its movement nor fades
							// back in; the fish image is then cleared so it vanishes.
							fishThread.isRunning = false;
							items.get(fish).setImage((Bitmap) null);
						}
					}
				}
				
				refresh(moveWidth);
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(moveWidth > maxYChandelier) {
				moveWidth = maxYChandelier;
				refresh(moveWidth);
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if(isHited) {
				drawableBean.setImage((Bitmap) null);
				postInvalidate();
				new OctopusThread().start();
			} else {
				// Fades the falling frame out over alphas 255 down to 50; index 0 is skipped.
				for(int i=alphas.length - 1; i>0 && isRunning; i--) {
					SoftReference<Bitmap> softDst = setAlpha(chandelierBitmap_1, alphas[i]);
					drawableBean.setImage(softDst.get());
					postInvalidate();
					try {
						Thread.sleep(alphaInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The chandelier returns to the top while it is invisible, and then fades in with
				// the resting image.
				drawableBean.setY(minYChandelier);
				for(int i=0; i<alphas.length && isRunning; i++) {
					SoftReference<Bitmap> softDst = setAlpha(chandelierBitmap, alphas[i]);
					drawableBean.setImage(softDst.get());
					postInvalidate();
					try {
						Thread.sleep(alphaInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Puts back the original bitmap in place of the last faded copy, so a later tap
				// can swap frames again.
				drawableBean.setImage(chandelierBitmap);
			}
			
			isRunning = false;
		}
		
		private void refresh(float moveWidth) {
			drawableBean.setY(moveWidth);
			postInvalidate();
		}
    }
	
	/**
	 * Alternates the fish between its two frames every 250 ms while isFishDisplay is true. It
	 * sleeps before each swap, so the first change comes after 250 ms.
	 */
	class FishSwingThread extends Thread {
		private static final int FISH_STATUS_0 = 0;
		private static final int FISH_STATUS_1 = 1;
		
		private int fishStatus = FISH_STATUS_0;
		
		@Override
		public void run() {
			while(isFishDisplay) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(items == null) {
					return;
				}
				DrawableBean drawableBean = items.get(fish);
				// A two-state toggle: status 0 shows fish_1, and status 1 shows fish_0.
				if(fishStatus == FISH_STATUS_0) {
					drawableBean.setImage(fish_1);
					fishStatus = FISH_STATUS_1;
				} else if(fishStatus == FISH_STATUS_1) {
					drawableBean.setImage(fish_0);
					fishStatus = FISH_STATUS_0;
				}
				postInvalidate();
			}
		}
    }
}
