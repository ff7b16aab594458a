/*
 * A three-block puzzle: tapping one of three blocks advances that block's state through the eight
 * entries of bitmapResouces and shows the matching bitmap on the item above it, rotated -45
 * degrees for the left item and 45 for the right. After each tap checkVictory compares the states
 * with victory. On a match it locks further taps, adds the next arrow and starts runnable, which
 * slides the door left past its width and then sets isVictory so the arrow can be tapped. The
 * shared bitmaps are built once in the constructor and recycled in destroy.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Matrix;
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

public class Level71 extends LevelView {
	
	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String front = "front";
	private final String bg = "bg";
	private final String item = "item";
	private final String buttonSound = "e_brick";
	
	/**
	 * Indices 1 and 5 are replaced by 180-degree rotated copies in the constructor; some resources
	 * appear twice, and only the index is compared when checking for victory.
	 */
	private final int[] bitmapResouces = new int[]{R.drawable.level071_1,
			R.drawable.level071_3,R.drawable.level071_4,
			R.drawable.level071_5,R.drawable.level071_6,
			R.drawable.level071_5,R.drawable.level071_2,
			R.drawable.level071_3
	};
	
	/**
	 * Target state for each block; from -1, block 0 needs 4 taps, block 1 needs 5 and block 2
	 * needs 6, plus any multiple of 8.
	 */
	private final int[] victory = new int[]{3,4,5};
	
	/**
	 * 图片
	 */
	private Bitmap[] bitmaps = new Bitmap[8];
	/**
	 * 砖块的方向
	 */
	private int[] statuss = new int[]{-1,-1,-1};
	/**
	 * 游戏过关
	 */
	private boolean isVictory = false;
	/**
	 * Set by checkVictory and left set on success, which blocks further taps once the door starts
	 * opening.
	 */
	private boolean isChecking = false;
	int moveWidth = 0;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (items != null) {
				// Slides the door left by DOORMOVESTEP per tick until moveWidth passes the door
				// width, then sets isVictory without reposting.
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
		}
	};

	/**
	 * Builds the background, door, front, three tap blocks and three display items, then prepares
	 * the eight state bitmaps.
	 */
	public Level71(Main context) {
		super(context);
		items.put(
				screenBackground,
				new DrawableBean(context, 0, 0,
						R.drawable.level071_bg, 0));
		
		DrawableBean bean = new DrawableBean(context, 127, 218,
				R.drawable.level071_door, 2);
		items.put(
				"door_left",
				bean);
		doorRect_left = new Rect();
		doorRect_left.left = (int) bean.getX();
		doorRect_left.top = (int) bean.getY();
		doorRect_left.right = (int) bean.getX() + bean.getImage().getWidth();
		doorRect_left.bottom = (int) bean.getY() + bean.getImage().getHeight();
		
		items.put(
				front,
				new DrawableBean(context, 108, 160,
								R.drawable.level071_front, 2));
		
		items.put(
				bg+0,
				new DrawableBean(context, 25, 160,
								R.drawable.level071_block, 3));
		
		items.put(
				bg+1,
				new DrawableBean(context, 270, 100,
								R.drawable.level071_block, 3));
		
		items.put(
				bg+2,
				new DrawableBean(context, 515, 160,
								R.drawable.level071_block, 3));
		
		
		// The display items have no image until their block is first tapped.
		items.put(
				item+0,
				new DrawableBean(context, 20f, 145,3));
		
		items.put(
				item+1,
				new DrawableBean(context, 280f, 100, 3));
		items.put(
				item+2,
				new DrawableBean(context, 510f, 145, 3));
		
		items = Utils.mapSort(items);
		
		//生成当前所需要的元素
		DrawableBean temp = null;
		Matrix matrix;
		Bitmap bm;
		for(int i=0;i<bitmapResouces.length;i++){
			temp = new DrawableBean(context, bitmapResouces[i], 0);
			bm = temp.getImage();
			// For indices 1 and 5 the loaded bitmap is swapped for a 180-degree rotated copy, and
			// the source is recycled.
			if(i ==1 || i== 5){
				matrix = new Matrix();
				matrix.setRotate(180);
				bm = Bitmap.createBitmap(temp.getImage(),
									0, 
									0, 
									temp.getImage().getWidth(), 
									temp.getImage().getHeight(), 
									matrix, 
									false);
				temp.getImage().recycle();
			}
			bitmaps[i] = bm;
		}
		
		context.loadSound(buttonSound);
	}

	@Override
	public void start() {
		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level068_toolbar_board");
	}

	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level068_toolbar_board");
		
		// Skips entries that are null or already recycled.
		for(int i =0;i< bitmaps.length;i++){
			Bitmap temp = bitmaps[i];
			if(temp != null && !temp.isRecycled()){
				temp.recycle();
			}
		}
		context.removeSound(buttonSound);
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		// The arrow is added only here; the map is re-sorted so that it takes its place in the
		// draw order.
		items.put(
				arrow_next,
				new DrawableBean(context, 283, 342,
						R.drawable.level001_button_next_hd, 1));
		
		items = Utils.mapSort(items);
		
		handler.postDelayed(runnable, Global.THREADSLEEPTIME);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				DrawableBean bean = null;
				// Stops at the first block hit; taps are ignored while isChecking is set or after
				// victory.
				for(int i=0;i<statuss.length && !isVictory;i++){
					bean =  items.get(bg+i);
					if(!isChecking && !isVictory && Utils.isContainPoint(bean, event.getX(), event.getY())){
						context.playSound(buttonSound);
						updateStatus(i);
						invalidate();
						
						break;
					}
				}
				
				if (isVictory && Utils.isContainPoint(items.get(arrow_next),
						event.getX(), event.getY())) {
					context.playSound("victory");
					Level71.super.victory();
				}
				break;
			
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
			
				break;
			}//switch
		}// if
		// Defers to LevelView's handling for the return value.
		return super.onTouchEvent(event);
	}
	
	/**
	 * Only the first differing state matters; any mismatch releases the lock at once.
	 */
	private void checkVictory(){
		boolean isSuccess = true;
		isChecking = true;
		for(int i=0;i< statuss.length;i++){
			if(statuss[i] != victory[i]){
				isSuccess = false;
				break;
			}
		}
		if(isSuccess){
			openTheDoor();
		}else{
			isChecking = false;
		}
	}
	
	
	/**
	 * 按下按钮，让对应的方形块切换当前状态，并更新它的位图
	 */
	private void updateStatus(int position){
		// The state wraps modulo 8: -1 becomes 0 on the first tap, and 7 becomes 0 again.
		int status = statuss[position];
		DrawableBean bean = items.get(item+position);
		status++;
		status %= bitmapResouces.length;//能整除说明已经到头了
		//保存状态
		statuss[position] = status;
		//及时验证过关没
		checkVictory();
		// The bitmap is looked up after checkVictory, so the winning tap still updates its image.
		Bitmap temp = bitmaps[status];
		
		Matrix matrix;
		Bitmap bm;
		SoftReference<Bitmap> bitmap;
		
		switch(position){
		case 0:
			matrix = new Matrix();
			matrix.setRotate(-45);
			bm = Bitmap.createBitmap(temp,
								0, 
								0, 
								temp.getWidth(), 
								temp.getHeight(), 
								matrix, 
								false);
			bitmap = new SoftReference<Bitmap>(bm);
			// get() returns bm here, because bm is still held by the local variable.
			bean.setImage(bitmap.get());
			break;
		case 1:
			// The middle item shows the shared bitmap without rotation.
			bean.setImage(temp);
			break;
		case 2:
			matrix = new Matrix();
			matrix.setRotate(45);
			bm = Bitmap.createBitmap(temp,
								0, 
								0, 
								temp.getWidth(), 
								temp.getHeight(), 
								matrix, 
								false);
			bitmap = new SoftReference<Bitmap>(bm);
			bean.setImage(bitmap.get());
			break;
		}
		
	}

}
