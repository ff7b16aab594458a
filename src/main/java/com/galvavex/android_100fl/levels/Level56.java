/*
 * Runs a button puzzle level in which six door buttons each show a digit label that advances by
 * one on every tap, and a set target combination opens the door. Label bitmaps are rendered once
 * in the constructor, and buttonStatus[i] holds the index of the label button i currently shows.
 * Each ACTION_DOWN on a button advances its label and then checks the whole combination. On a
 * match, openTheDoor bakes the buttons into the door bitmap, removes them, adds the next arrow and
 * starts a sliding animation that sets isVictory at its end, after which tapping the arrow
 * completes the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level56 extends LevelView {


	private final String screenBackground ="screenBackground" ;
	private final String arrow_next = "arrow_next";
	private final String text = "text";
	private final String buttonSound = "remove_20111117";
	
	private final int buttonNum = 6;
	private String[] texts = new String[]{"1","2","3","4","5","6"};
	/**
	 * Target label indices per button; since texts[k] is k+1, the buttons must show 4, 3, 5, 5, 2,
	 * 4.
	 */
	private final int[] victory = new int[]{3,2,4,4,1,3};
	private Bitmap[] bitmaps = new Bitmap[buttonNum] ;
	/**
	 * buttonStatus[i] indexes both texts and bitmaps, so each value must stay in 0..5; the initial
	 * state shows labels 1 to 6 in order.
	 */
	private int[] buttonStatus = new int[]{0,1,2,3,4,5};
	private Paint paint = null ;
	
	
	private boolean isVictory = false ; 
	public Level56(Main context) {
		super(context);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(30 * Global.zoomRate);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextAlign(Paint.Align.CENTER);
		
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level056_bg, 0));
		
		DrawableBean doorLeft = new DrawableBean(context, 127, 218, R.drawable.level056_door, 2);
		items.put("door_left", doorLeft);
		doorRect_left = new Rect();
		doorRect_left.left = (int)doorLeft.getX();
		doorRect_left.top = (int)doorLeft.getY();
		doorRect_left.right = (int)doorLeft.getX() + doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int)doorLeft.getY() + doorLeft.getImage().getHeight();
		
		DrawableBean button = new DrawableBean(context, R.drawable.level056_button, 4);
		
		DrawableBean text1 = new DrawableBean(context, 249, 239, R.drawable.level054_button, 4);
		DrawableBean text2 = new DrawableBean(context, 164, 322, R.drawable.level054_button, 4);
		DrawableBean text3 = new DrawableBean(context, 420, 322, R.drawable.level054_button, 4);
		DrawableBean text4 = new DrawableBean(context, 249, 406, R.drawable.level054_button, 4);
		DrawableBean text5 = new DrawableBean(context, 164, 490, R.drawable.level054_button, 4);
		DrawableBean text6 = new DrawableBean(context, 335, 490, R.drawable.level054_button, 4);
		
		Bitmap buttonBitmap = button.getImage();
		// Each label is drawn onto its own copy of the button image, so a tap only swaps which
		// prebuilt bitmap a button uses.
		for(int i=0; i<bitmaps.length; i++){
			Bitmap bitmap = Bitmap.createBitmap(buttonBitmap.getWidth(), buttonBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(buttonBitmap, 0, 0, null);
			// With CENTER alignment, x is the horizontal middle; y is the text baseline, placed 8
			// pixels below the vertical middle so the digit appears roughly centred.
			canvas.drawText(texts[i], buttonBitmap.getWidth()/2, buttonBitmap.getHeight()/2 + 8, paint);
			bitmaps[i] = bitmap;
		}
		// The source image is no longer needed once all six copies are drawn.
		buttonBitmap.recycle();
		
		text1.setImage(bitmaps[buttonStatus[0]]);
		text2.setImage(bitmaps[buttonStatus[1]]);
		text3.setImage(bitmaps[buttonStatus[2]]);
		text4.setImage(bitmaps[buttonStatus[3]]);
		text5.setImage(bitmaps[buttonStatus[4]]);
		text6.setImage(bitmaps[buttonStatus[5]]);
		
		items.put(text + texts[0], text1);
		items.put(text + texts[1], text2);
		items.put(text + texts[2], text3);
		items.put(text + texts[3], text4);
		items.put(text + texts[4], text5);
		items.put(text + texts[5], text6);
		items = Utils.mapSort(items);
		
		context.loadSound( buttonSound);
		
	}
	@Override
	public void start() {
		addProperty("level045_knife_toolbar_hd");
	}
	
	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		context.removeSound( buttonSound );
		for(int i=0; i<bitmaps.length; i++){
			Bitmap bitmap = bitmaps[i];
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
			}
		}
	}
	
	
	@Override
	public void openTheDoor() {
		setOpen(true);
		Bitmap door = Bitmap.createBitmap(doorRect_left.width(), doorRect_left.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(door);
		DrawableBean doorLeftBean = items.get("door_left");
		canvas.drawBitmap(doorLeftBean.getImage(), 0, 0, null);
		
		// bake the buttons into the door image so they slide with it
		for(int i=0; i<6; i++){
			String textKey = text + texts[i];
			DrawableBean drawableBean = items.get(textKey);
			canvas.drawBitmap(drawableBean.getImage(), drawableBean.getX()-doorLeftBean.getX(), drawableBean.getY()-doorLeftBean.getY(), null);
			items.remove(textKey);
		}
		doorLeftBean.setImage(door);
		
		// Sliding starts from the UI handler; isVictory becomes true only when the slide ends.
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);

		items.put(arrow_next,
				new DrawableBean(context, 283, 342, R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 if(!context.isLock){
			 switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Taps on buttons are ignored once isVictory is set; the first button under the
				// point is advanced, and then the loop stops.
				for(int i=0; i<buttonNum; i++){
					if(isVictory){
						break;
					}
					DrawableBean button = items.get(text + texts[i]);
					boolean isContainPoint = Utils.isContainPoint(button, event.getX(), event.getY());
					if(isContainPoint){
						context.playSound(buttonSound);
						checkButtonDisplay(i);
						checkVictory();
						break;
					}
				}	 
				 if(isVictory){
					 DrawableBean arrow = items.get(arrow_next);
					 if(Utils.isContainPoint(arrow, event.getX(), event.getY())){
						 context.playSound("victory");
						 super.victory();
					 }
				 }
				 // ACTION_DOWN is always consumed when unlocked; other actions, or any action
				 // while locked, fall through to LevelView's handling.
				 return true ;
			default:
				break;
			}
		 }
		return super.onTouchEvent(event);
	}
	
	
	
	
	
	
	
	private void checkButtonDisplay(int buttonPostion){
		
		String name = text +texts[buttonPostion] ;
		DrawableBean drawableBean = items.get( name );
		// The pre-increment and modulo wrap the label index: a status of 5 becomes 6, then 0, so
		// the button shows "1" again.
		int index =( ++buttonStatus[buttonPostion]) % buttonNum;
		buttonStatus[buttonPostion] = index ;
		drawableBean.setImage(bitmaps[buttonStatus[buttonPostion]]);
		invalidate();
	}
	
	private void checkVictory(){
		boolean isSuccess = true;
		// The loop stops at the first button that differs from the target, and openTheDoor runs
		// only when all six match.
		for(int i=0; i<buttonStatus.length; i++){
			if(victory[i] != buttonStatus[i]){
				isSuccess = false;
				break;
			}
		}
		
		if(isSuccess){
			openTheDoor();
		}
	}
	
	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				// The left door moves one step per post and is re-posted while the moved distance
				// is at most the door's width, so it travels one step beyond that width before
				// isVictory is set.
				if(moveWidth <= doorRect_left.width()){
					items.get("door_left").setX(items.get("door_left").getX() - Global.DOORMOVESTEP);
					postInvalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				}else{
					isVictory = true;
				}
			}
		}
	};
}
