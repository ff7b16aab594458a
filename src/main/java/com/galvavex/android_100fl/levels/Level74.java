/*
 * Runs a door puzzle in which six buttons each cycle the colour of one of six 60-degree segments
 * drawn around the door. A separate button plays a hint by lighting five markers one after another
 * on a worker thread. When every segment matches the target colour, openTheDoor bakes the segments
 * and the door front into the door bitmap. A Handler then slides that bitmap left until it has
 * moved its own width, after which tapping the next arrow finishes the level. start and destroy
 * pair up to add and remove toolbar properties and to load and unload the button sound.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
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

/**
 * #74房间
 */
public class Level74 extends LevelView {
	
	private final String screenBackground="screenBackground";
	private final String arrow_next = "arrow_next",
						 door_front = "door_front",
						 six_button = "six_button",
						 color = "color", button = "button", six = "six";
	
	private final int sixResouces[] = new int[]{
			R.drawable.level074_six1,
			R.drawable.level074_six2,
			R.drawable.level074_six3,
			R.drawable.level074_six4,
			R.drawable.level074_six5
			
	};
	private final int[] colorResouces = new int[]{
			R.drawable.level074_1,
			R.drawable.level074_2,
			R.drawable.level074_3,
			R.drawable.level074_4,
			R.drawable.level074_5,
			R.drawable.level074_6
	};
	/**
	 * Each entry is an index into colorBitmaps for that segment. It starts at 5 so that the first
	 * press wraps to 0, while the segment still shows the black image set in the constructor.
	 */
	private final int colorStatuss[] = new int[]{5,5,5,5,5,5};
	private final String buttonSound = "num";
	/**
	 * Target colour index for each segment. checkVictory compares it position by position with
	 * colorStatuss.
	 */
	private final int[] victory = new int[]{5,1,0,4,3,2};
	private boolean isVictory = false;
	
	
	private Bitmap sixBitmaps[] = new Bitmap[5]
						  ,colorBitmaps[] = new Bitmap[6]
						  ,color_black_Bitmap = null
						  ,six_black = null
						  ;
	
	public Level74(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context,0,0, R.drawable.level074_bg, 0));
		DrawableBean doorLeft = new DrawableBean(context,127, 218, R.drawable.level074_door, 2);
		items.put("door_left", doorLeft);
		// The door's on-screen bounds; the slide in runnable uses its width as the distance to
		// travel.
		doorRect_left = new Rect();
		doorRect_left.left = (int) doorLeft.getX();
		doorRect_left.top= (int) doorLeft.getY();
		doorRect_left.right = (int) doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();
		
		items.put(door_front, new DrawableBean(context,172, 270, R.drawable.level074_door_front, 5));
		items.put(six_button, new DrawableBean(context,239,606, R.drawable.level074_six_button, 3));
		items.put(six+"0", new DrawableBean(context,10,400, R.drawable.level074_six_black, 3));
		items.put(six+"1", new DrawableBean(context,10,180, R.drawable.level074_six_black, 3));
		
		items.put(six+"2", new DrawableBean(context,280,120, R.drawable.level074_six_black, 3));
		items.put(six+"3", new DrawableBean(context,550,180, R.drawable.level074_six_black, 3));
		items.put(six+"4", new DrawableBean(context,550,400, R.drawable.level074_six_black, 3));
		
		
		// Segment beans get no image here; the loop after the bitmaps are loaded assigns one,
		// rotated by index times 60 degrees.
		items.put(color+"0", new DrawableBean(context,254f,286, 4));
		items.put(color+"1", new DrawableBean(context,286f,286, 4));
		items.put(color+"2", new DrawableBean(context,286f,343, 4));
		items.put(color+"3", new DrawableBean(context,254f,399, 4));
		items.put(color+"4", new DrawableBean(context,189f,343, 4));
		items.put(color+"5", new DrawableBean(context,189f,286, 4));
		
		items.put(button+"0", new DrawableBean(context,289,290, R.drawable.level074_button, 5));
		items.put(button+"1", new DrawableBean(context,355,339, R.drawable.level074_button, 5));
		items.put(button+"2", new DrawableBean(context,355,401, R.drawable.level074_button, 5));
		items.put(button+"3", new DrawableBean(context,289,450, R.drawable.level074_button, 5));
		items.put(button+"4", new DrawableBean(context,227,401, R.drawable.level074_button, 5));
		items.put(button+"5", new DrawableBean(context,227,339, R.drawable.level074_button, 5));
		// items is re-sorted through Utils.mapSort after each batch of insertions, here and again
		// in openTheDoor.
		items = Utils.mapSort(items);
		// six0 was created from the black marker resource, so its bitmap becomes the shared "off"
		// image for all five markers.
		six_black = items.get(six+"0").getImage();
		
		for(int i=0; i<sixResouces.length; i++){
			DrawableBean drawableBean = new DrawableBean(context, sixResouces[i], 0);
			sixBitmaps[i] = drawableBean.getImage();
		}
		for(int i=0; i<colorResouces.length; i++){
			DrawableBean drawableBean = new DrawableBean(context, colorResouces[i], 0);
			colorBitmaps[i] = drawableBean.getImage();
		}
		
		DrawableBean drawableBean = new DrawableBean(context, R.drawable.level074_black, 0);
		color_black_Bitmap = drawableBean.getImage();
		
		items.get(color+0).setImage(color_black_Bitmap);
		// Segment i is rotated by i*60 degrees, the same angle updateColorStatus applies to
		// coloured images. A segment therefore keeps its orientation when its colour changes.
		items.get(color+1).setImage(setRotate(color_black_Bitmap, 60).get());
		items.get(color+2).setImage(setRotate(color_black_Bitmap, 120).get());
		items.get(color+3).setImage(setRotate(color_black_Bitmap, 180).get());
		items.get(color+4).setImage(setRotate(color_black_Bitmap, 240).get());
		items.get(color+5).setImage(setRotate(color_black_Bitmap, 300).get());
	}

	
	@Override
	public void destroy() {
		// Undoes the three addProperty calls in start, then recycles the bitmaps this level loaded
		// itself.
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level068_toolbar_board");
		
		Bitmap bitmap = null;
		for(int i=0; i<sixBitmaps.length; i++){
			bitmap = sixBitmaps[i];
			if(bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		}
		
		for(int i=0; i<colorBitmaps.length; i++){
			bitmap = colorBitmaps[i];
			if(bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
		}
		
		if(color_black_Bitmap != null && !color_black_Bitmap.isRecycled())
			color_black_Bitmap.recycle();
		
		context.removeSound(buttonSound);
	}

	@Override
	public void start() {
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level068_toolbar_board");
		
		context.loadSound(buttonSound);
	}
	
	int moveWidth = 0;
	Handler handler = new Handler();
	/**
	 * Each tick moves the door left by one step and schedules itself again. Once the accumulated
	 * moveWidth exceeds the door width it stops rescheduling and sets isVictory, which enables the
	 * arrow tap.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if(items != null){
				moveWidth += Global.DOORMOVESTEP;
				if(moveWidth <= doorRect_left.width()){
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else isVictory = true;
			}
		}
	};
	
	@Override
	public void openTheDoor() {
		// isMoving blocks further colour-button presses from the moment the door starts to open.
		setOpen(true);
		isMoving = true;
		DrawableBean doorLeftDrawableBean = items.get("door_left");
		Bitmap door = doorLeftDrawableBean.getImage();
		float doorX = doorLeftDrawableBean.getX();
		float doorY = doorLeftDrawableBean.getY();
		Bitmap bitmap = Bitmap.createBitmap(door.getWidth(), door.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(door, 0, 0,null);
				
		// Each segment is drawn at its offset from the door's top-left corner, so it lands in the
		// right place inside the door bitmap. It is then removed from items so it is not drawn
		// twice and moves along with the door.
		for(int i=0; i<colorStatuss.length; i++){
			if(items == null) return;
			DrawableBean drawableBean = items.get(color+i);
			canvas.drawBitmap(drawableBean.getImage(), drawableBean.getX()-doorX, drawableBean.getY()-doorY,null);
			items.remove(color+i);
		}
		
		if(items == null) return;
		DrawableBean doorFrontDrawableBean = items.get(door_front);
		canvas.drawBitmap(doorFrontDrawableBean.getImage(), doorFrontDrawableBean.getX()-doorX, doorFrontDrawableBean.getY()-doorY, null);
		items.remove(door_front);
		
		// The old door image is recycled only after it has been copied into the new bitmap.
		door.recycle();
		doorLeftDrawableBean.setImage(bitmap);
		invalidate();
		items.put(arrow_next, new DrawableBean(context,283,342,R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		// The slide starts after one delay; isVictory stays false until the runnable finishes.
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}
	
	/**
	 * Written on the UI thread and the worker thread, hence volatile. onTouchEvent sets it before
	 * starting the thread, so a second tap in between cannot start another run.
	 */
	private volatile boolean isSixRunning = false;
	class SixThread extends Thread{
		private final int interval = 800;
		@Override
		public void run() {
			isSixRunning = true;
			if(items == null) return;
			try {
				for(int i=0; i<sixBitmaps.length; i++){
					DrawableBean nowDrawableBean = items.get(six+i);
					// This is the previous marker, which gets switched back to black. When i is 0
					// the key is six-1, which the constructor never adds, and setImage skips a
					// null bean.
					DrawableBean nextDrawableBean = items.get(six+(i-1));
					setImage(nowDrawableBean, sixBitmaps[i]);  //今
					setImage(nextDrawableBean, six_black); //前
					postInvalidate();
					try {
						sleep(interval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// The last marker stays lit after the loop, so it is turned off explicitly.
				items.get(six + (sixBitmaps.length-1)).setImage(six_black);
				postInvalidate();
				isSixRunning = false;
			} catch (Exception e) { }
		}
		private void setImage(DrawableBean drawableBean, Bitmap image){
			if(drawableBean != null) drawableBean.setImage(image);
		}
	}
	
	private boolean isMoving = false;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Events are consumed but ignored while the context is locked.
		if(context.isLock) return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			if(Utils.isContainPoint(items.get(six_button), event.getX(), event.getY()) && !isSixRunning){
				isSixRunning = true;
				new SixThread().start();
			}
			
			if(!isVictory && !isMoving)
			for(int i=0; i<colorBitmaps.length; i++){
				if(Utils.isContainPoint(items.get(button+i), event.getX(), event.getY())){
					context.playSound(buttonSound);
					updateColorStatus(i);
					checkVictory();
					// Only one colour button is handled per touch; the arrow check below is
					// skipped for that touch.
					return false;
				}
			}
			
			// isVictory becomes true only when the slide finishes, so the arrow cannot be tapped
			// mid-animation.
			if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
				context.playSound("victory");
				super.victory();
			}
			break;
		case MotionEvent.ACTION_UP:break;
		}
		return true;
	}
	
	/**
	 * All six positions must match. For example, the status array 5,1,0,4,3,2 opens the door, and
	 * any single mismatch keeps it shut.
	 */
	private void checkVictory(){
		boolean isSuccess = true;
		int tempStatus = 0;
		for(int i=0; i<colorStatuss.length; i++){
			tempStatus = colorStatuss[i];
			if(tempStatus != victory[i])
				isSuccess = false;
		}
		if(isSuccess) openTheDoor();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Anti-aliasing and bitmap filtering are enabled before the base class draws items,
		// smoothing the rotated segment bitmaps.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		super.onDraw(canvas);
	}
	
	/**
	 * Builds a new filtered bitmap rotated about the origin. Callers call get() immediately and
	 * keep the strong reference via setImage.
	 */
	public SoftReference<Bitmap> setRotate(Bitmap tempBitmap, float degrees) {
		Matrix m = new Matrix();
		m.setRotate(degrees); // 旋转degrees度
		Bitmap bitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(),
				tempBitmap.getHeight(), m, true);
		return new SoftReference<Bitmap>(bitmap);
	}
	
	public void updateColorStatus(int position){
		DrawableBean drawableBean = items.get(color+position);
		// The status cycles 0 to 5 and wraps. For example, the initial 5 becomes (5+1)%6 = 0, and
		// a later 4 becomes 5.
		int nextStatus = (colorStatuss[position]+1)%colorStatuss.length;
		colorStatuss[position] = nextStatus;
		// Segment 0 uses the image unrotated. For position 2, colorBitmaps[nextStatus] is rotated
		// by 120 degrees to match the constructor's layout.
		drawableBean.setImage(position==0?colorBitmaps[nextStatus]:setRotate(colorBitmaps[nextStatus], position*60).get());
		postInvalidate();
		System.gc();
	}
	
}
