/*
 * Runs a puzzle level in which five items are dragged up and down, and the door opens when their
 * recorded heights fall in one fixed order. Touch handling stores each dropped item's clamped
 * height in resultY and then checks the order. A match starts a thread that fades all items out,
 * adds a next arrow and posts a runnable that slides the left door aside. Once the door has moved
 * its full width, isVictory is set, dragging stops, and a tap on the arrow finishes the level. A
 * separate branch lets the knife tool swap the flag image once.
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

import java.lang.ref.SoftReference;

public class Level72 extends LevelView {

	
	
	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String front = "front";
	private final String item = "item";
	private final String flag = "flag";
	/**
	 * Image ids in item order; an index into this array is also the suffix of that item's key and
	 * its index into resultY.
	 */
	private final int[] bitmapResouces=new int[]{R.drawable.level072_3,R.drawable.level072_5,R.drawable.level072_6,
			R.drawable.level072_0,R.drawable.level072_4};
	
	/**
	 * Vertical drag limits, scaled by zoomRate like the other coordinates; every moved or dropped
	 * position is clamped into this range.
	 */
	private final float minY=168.75f*Global.zoomRate;
	private final float maxY=373.5f*Global.zoomRate;
	/**
	 * Fade steps, walked from last to first by the fade thread, so alpha goes from 255 down to 0.
	 */
	private final int[] alphas=new int[]{0,50,100,150,200,255};
	private boolean isVictory=false;
	private float selectDownY;
	private int selectCar=-1;
	private boolean isFlagCut=false;
	private float[] resultY=new float[5]; //实际保存在的位置
	private boolean isRunning=false;
	public Level72(Main context) {
		super(context);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level072_bg,
				0));
 		DrawableBean door_left = new DrawableBean(context, 127, 218,R.drawable.level072_door, 2);
		items.put("door_left", door_left);
		// Bounds of the door image at its start position; the door runnable uses this width as the
		// total slide distance.
		doorRect_left =new Rect();
		doorRect_left.left=(int) door_left.getX();
		doorRect_left.top=(int) door_left.getY();
		doorRect_left.right=(int) door_left.getX()+door_left.getImage().getWidth();
		doorRect_left.bottom=(int) door_left.getY()+door_left.getImage().getHeight();
		items.put(front, new DrawableBean(context, 110, 212, R.drawable.level072_front,2));
		items.put(item+"0",new DrawableBean(context, 24, 350, bitmapResouces[0], 3));
		items.put(item+"1",new DrawableBean(context, 155, 350, bitmapResouces[1], 3));
		items.put(item+"2",new DrawableBean(context, 288, 350, bitmapResouces[2], 3));
		items.put(item+"3",new DrawableBean(context, 418, 350, bitmapResouces[3], 3));
		items.put(item+"4",new DrawableBean(context, 545, 350, bitmapResouces[4], 3));
		items.put(flag,new DrawableBean(context, 525, 105, R.drawable.level072_flag_0, 4));
		items = Utils.mapSort(items);
		
		// All five items start at the same height, so the strict ordering in checkVictory cannot
		// hold until items are moved.
		float theY=350*0.75f*Global.zoomRate;
		for(int i=0;i<resultY.length;i++){
			resultY[i]=theY;
		}

		
	}

	@Override
	public void start() {
		// Adds three tools to the toolbar; destroy removes the same three names.
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level068_toolbar_board");
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level068_toolbar_board");
	}


	@Override
	public void openTheDoor() {
		setOpen(true);
		new CarAlhpaThread().start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// While the fade thread runs, touches are refused, so no item can be grabbed mid-fade.
		if(isRunning)return false;
		if(context.isLock)return result;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			for(int i=0;i<bitmapResouces.length&&!isVictory;i++){
				DrawableBean car=items.get(item+i);
				if(Utils.isContainPoint(car, event.getX(), event.getY())){
					// Offset between the item top and the finger, kept so the item does not jump:
					// an item at 262 touched at 280 gives -18, and a later touch at 300 places it
					// at 282.
					selectDownY=car.getY()-event.getY();
					selectCar=i;
					break;
				}
			}
			if(isVictory){
				DrawableBean victory=items.get(arrow_next);
				if(Utils.isContainPoint(victory, event.getX(), event.getY())){
					// 过关
					context.playSound("victory");// 过关声特效
					super.victory();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if(selectCar>=0){
				DrawableBean car = items.get(item + selectCar);
				float moveY=event.getY()+selectDownY;
				if(moveY<minY){
					moveY=minY;
				}else if(moveY>maxY){
					moveY=maxY;
				}
				car.setY(moveY);
				invalidate();
			
			}else{
				// With no item held, dragging across the flag while the knife is the selected tool
				// swaps in the cut flag image, and only once.
				if(isFlagCut)break;
				DrawableBean flagDrawable = items.get(flag);
				 if(Utils.isContainPoint(flagDrawable, event.getX(), event.getY())){
					 String pro=getProperty();
						if (pro == null || pro.equals("")) {
							break;
						} else {
						if(pro.equals("level045_knife_toolbar_hd")){
							isFlagCut=true;
							Bitmap bitmap = new DrawableBean(context, R.drawable.level072_flag_1, 0).getImage();
							flagDrawable.getImage().recycle();
							flagDrawable.setImage(bitmap);
							invalidate();
						}
						}
					}
			}
		
			break;
		case MotionEvent.ACTION_UP:
			if(selectCar>=0){
				float moveY=event.getY()+selectDownY;
				if(moveY<minY){
					moveY=minY;
				}else if(moveY>maxY){
					moveY=maxY;
				}
				// Only the drop position counts toward victory; positions shown while dragging are
				// not recorded.
				resultY[selectCar]=moveY;
				checkVictory();
				selectCar=-1;
				
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	private void checkVictory() {
		boolean isSuccess=false;
		// Requires strictly increasing heights in the order 3, 0, 4, 1, 2, so item 3 ends highest
		// on screen and item 2 lowest.
		if(resultY[3]< resultY[0]){
			if(resultY[0]<resultY[4]){
				if(resultY[4]<resultY[1]){
					if(resultY[1]<resultY[2]){
						isSuccess=true;
					}
				}
			}
		}
		// The isOpen check keeps a later matching drop from starting a second fade.
		if(isSuccess&&!isOpen()){
			// 此处添加开门效果
			openTheDoor();
		}
	}
	
	/**
	 * Returns a new ARGB_8888 copy of src drawn with the given paint alpha, held only through a
	 * soft reference.
	 */
	public static SoftReference<Bitmap> setAlpha(Bitmap src, int alpha) {
		Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dst);
		Paint paint = new Paint();
		paint.setAlpha(alpha);
		canvas.drawBitmap(src, 0, 0, paint);
		SoftReference<Bitmap> softDst = new SoftReference<Bitmap>(dst);
		return softDst;
	}
    int moveWidth=0;
    /**
     * Handler bound to the thread that constructs the level, so the door runnable runs there.
     */
    Handler handler = new Handler();
	/**
	 * Each tick moves the left door by DOORMOVESTEP and reposts itself; once moveWidth passes the
	 * door width it stops and sets isVictory, which enables the next arrow and ends dragging.
	 */
	Runnable runnable =new Runnable() {
		@Override
		public void run() {
			if(items == null){return;}
			if(moveWidth<=doorRect_left.width()){
				items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
				postInvalidate();
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth+=Global.DOORMOVESTEP;
			}else{
				isVictory= true;
			}
		}
	};
	
	/**
	 * 车消失线程
	 *
	 */
	class CarAlhpaThread extends Thread {
		private final int alphaInterval=20; //动态过度的的间隔
		@Override
		public void run() {
			isRunning=true;
			// Each pass redraws every item from its current image, which already carries the
			// previous pass's alpha, so the fading compounds until the last pass at alpha 0.
			for(int i=alphas.length-1;i>=0;i--){
				for(int j=0;j<bitmapResouces.length;j++){
					if(items == null){return;}
				DrawableBean car=items.get(item+j);
				Bitmap src=car.getImage();
				SoftReference<Bitmap> softDst=setAlpha(src, alphas[i]);
				car.setImage(softDst.get());
				
				}
				postInvalidate();
				try {
					Thread.sleep(alphaInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The arrow is added only after the fade, and the map is sorted again after the
			// insertion, as in the constructor.
			items.put(arrow_next, new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
			items = Utils.mapSort(items);
			handler.postDelayed(runnable, Global.THREADSLEEPTIME);
			// Touch handling resumes here; dragging still works until the door runnable sets
			// isVictory.
			isRunning=false;
		}
	}



}
