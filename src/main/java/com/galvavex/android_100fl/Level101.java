/*
 * A puzzle level drawn from the items map. Cutting the right rope with the knife tool drops the
 * left rope, and the egg too unless it was tapped first; a dropped egg breaks, and the ropes and
 * egg then fade back to their start. Tapping the egg adds the egg tool, and using that tool on the
 * nest swaps the nest image and slides the door and nest left, after which the next arrow wins the
 * level. Animations are Runnables re-posted on one Handler, and context.isLock blocks touches
 * while the door slides.
 */
package com.galvavex.android_100fl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.Iterator;
import java.util.Map;

public class Level101 extends LevelView{

	private String str_arrow_next = "arrow_next";
	private String screenBackground = "screenBackground";
	private String strDbDoor = "dbDoor";
	private String strDbRightLine = "dbLine";
	private String strDbLeftLine = "dbLeftLine";
	private String strDbLeftCutLine = "dbLeftCutLine";
	private String strDbRightCutLine = "dbRightCutLine";
	private String strDbEgg = "dbEgg";
	private String strDbBadEgg = "dbBadEgg";
	private String strDbBirdNest = "dbBirdNest";
	private Paint paint;
	private Paint paintAlpha;
	private Paint paintRope;
	
	/**
	 * Stops a second cut while runnableCut and runnableBegin are running; only runnableBegin sets
	 * it back to false.
	 */
	private boolean rightLineCut = false;
	/**
	 * Set in the constructor to twice the scaled touch slop, so a drag counts only once it goes
	 * that far from the ACTION_DOWN point.
	 */
	private int slop = 0;
	private String soundName = "e_egg_broken";
	
	/**
	 * Alpha for the cut ropes and the broken egg. runnableBegin takes 10 off it every 50 ms, so
	 * 255 reaches -5 on the 26th tick, which ends the fade.
	 */
	private int alphaDust = 255;
	/**
	 * Shared by both intact rope images in onDraw, not just the right one.
	 */
	private int rightRopeAlpha = 255;//绳子透明
	
	private boolean isGetFire = false;//正在使用刀子
	/**
	 * Distance travelled so far by runnableCut, which sets it back to 0 when it finishes.
	 */
	float moveWidth = 0.0f;
	/**
	 * Grows by 0.4 each frame, so the fall speeds up: 4, 4.4, 4.8 and so on.
	 */
	float moveStep = 4.0f;
	/**
	 * Moves the left rope, and the egg when findEgg is false, down by moveStep and re-posts itself
	 * each frame. Once moveWidth passes compareY it shows the landed images instead.
	 */
	Runnable runnableCut = new Runnable(){
		@Override
		public void run() {
			if(items != null){
				if(moveWidth <= compareY){
					DrawableBean dbLeft = items.get(strDbLeftLine);
					dbLeft.setY(dbLeft.getY() + moveStep);
					if(!findEgg){
						DrawableBean dbegg = items.get(strDbEgg);
						dbegg.setY(dbegg.getY() + moveStep);
					}
					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveStep += 0.4f;
					moveWidth += moveStep;
				}else{
                    items.get(strDbLeftLine).setVisiable(false);
                    items.get(strDbLeftCutLine).setVisiable(true);
					// The egg fell: break it, hide both ropes (the right one through alpha 0), put
					// the left rope back at its starting Y, and start runnableBegin after one
					// second.
					if(!findEgg){
						items.get(strDbEgg).setVisiable(false);
						items.get(strDbBadEgg).setVisiable(true);
						context.playSound(soundName);
						rightRopeAlpha = 0;
						items.get(strDbRightLine).setVisiable(true);
						items.get(strDbLeftLine).setY(Utils.convertiOSUnit2CurrentDeviceUnit(-730, Global.zoomRate));
						items.get(strDbLeftLine).setVisiable(true);
						handler.postDelayed(runnableBegin, 1000);
					}
					invalidate();
					// Reset so a later cut starts from rest again.
					moveWidth = 0;
					moveStep = 4.0f;
				}
			}
		}
	};
	
	/**
	 * Each 50 ms tick fades the broken pieces and fades the ropes back in. At the end it restores
	 * the egg and clears rightLineCut so the puzzle can be played again.
	 */
	Runnable runnableBegin = new Runnable(){
		@Override
		public void run() {
			if(items != null){
				alphaDust = alphaDust - 10;
				rightRopeAlpha = rightRopeAlpha + 10;
				if(alphaDust <= 0){
					alphaDust = 0;
					items.get(strDbEgg).setY(Utils.convertiOSUnit2CurrentDeviceUnit(-58, Global.zoomRate));
					items.get(strDbEgg).setVisiable(true);
					items.get(strDbLeftCutLine).setVisiable(false);
					items.get(strDbBadEgg).setVisiable(false);
					items.get(strDbRightCutLine).setVisiable(false);
					rightLineCut = false;
					alphaDust = 255;
					rightRopeAlpha = 255;
					invalidate();
				}else{
					invalidate();
					handler.postDelayed(this, 50);
				}
			}
		}
	};
	private String toolbarName = "level101_toolbar_egg";
	/**
	 * Set by checkIsTouchEgg; when true, runnableCut drops only the rope and nothing resets.
	 */
	private boolean findEgg = false;
	private boolean isOpenDoor = false;
	/**
	 * Initial door bounds, used both as the invalidate region and as the clip in onDraw, so the
	 * sliding door and nest vanish outside the doorway.
	 */
	private Rect doorRect;
	private int doorWidth;
	private float doorMoveWidth = 0.0f;
	/**
	 * Slides the door and nest left by DOORMOVESTEP per frame until doorMoveWidth passes
	 * doorWidth, then clears the lock set when the nest was hit.
	 */
	Runnable runnableOpen = new Runnable(){
		@Override
		public void run() {
			if(items != null){
 				if(doorMoveWidth <= doorWidth){
 					items.get(strDbDoor).setX(items.get(strDbDoor).getX() - Global.DOORMOVESTEP);
 					items.get(strDbBirdNest).setX(items.get(strDbBirdNest).getX()  - Global.DOORMOVESTEP);
					invalidate(doorRect);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					doorMoveWidth += Global.DOORMOVESTEP;
				}else{
					context.isLock = false;
					isOpenDoor = true;
				}
			}
		}
	};

	private Handler handler = new Handler();
	Bitmap successBitmap;
	
	public Level101(Main context) {
		super(context);
		initPaint();
		initDrawable();
		initData();
		items = Utils.mapSort(items);
		ViewConfiguration vf = ViewConfiguration.get(context);
		// Doubled slop used by the ACTION_MOVE check.
		slop = vf.getScaledTouchSlop() * 2;
	}
	
	@Override
	void start() {
		// destroy removes these same three properties and the sound.
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
		context.loadSound(soundName);
	}
	@Override
	void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
		context.removeSound(soundName);
	}
	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		
		paintAlpha = new Paint();
		paintAlpha.setAntiAlias(true);
		
		paintRope = new Paint();
		paintRope.setAntiAlias(true);
	}
	public void initDrawable() {
		// 背景	
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level101_bg, 0));
		items.put(str_arrow_next, new DrawableBean(context,283,345, R.drawable.level001_button_next_hd, 1));
		//门
		DrawableBean dbDoor = new DrawableBean(context, 126,218, R.drawable.level101_door, 10);
		items.put(strDbDoor, dbDoor); 
		// Ten more than the image width, so the door slides fully out of doorRect.
		doorWidth = dbDoor.getImage().getWidth() + 10;
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX()+dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY()+dbDoor.getImage().getHeight();
		//右边绳子
		DrawableBean dbRightLine = new DrawableBean(context,537,0, R.drawable.level101_rope_r_0, 15);
		items.put(strDbRightLine, dbRightLine);
		//左边绳子
		DrawableBean dbLeftLine = new DrawableBean(context,4,-730, R.drawable.level101_rope_l_0, 15);
		items.put(strDbLeftLine, dbLeftLine);	
		//左边绳子砍断
		DrawableBean dbLeftCutLine = new DrawableBean(context,0,539, R.drawable.level101_rope_l_1, 20);
		dbLeftCutLine.setVisiable(false);
		items.put(strDbLeftCutLine, dbLeftCutLine);
		///右边绳子砍断
		DrawableBean dbRightCutLine = new DrawableBean(context,537,700, R.drawable.level101_rope_r_2, 15);
		dbRightCutLine.setVisiable(false);
		items.put(strDbRightCutLine, dbRightCutLine);
		//蛋
		DrawableBean dbEgg = new DrawableBean(context,23,-58, R.drawable.level101_egg_0, 15);
		items.put(strDbEgg,dbEgg);
		DrawableBean dbBadEgg = new DrawableBean(context,110,580, R.drawable.level101_egg_1, 15);
		dbBadEgg.setVisiable(false);
		items.put(strDbBadEgg, dbBadEgg);
		//鸟巢
		successBitmap  = Utils.getBitmapFromResource(context, R.drawable.level101_nest_1);
		DrawableBean dbBirdNest = new DrawableBean(context,260,306f, R.drawable.level101_nest_0, 20);
		items.put(strDbBirdNest, dbBirdNest);
	}
	float startX;
	float startY;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		float currentY = event.getY();
		// While locked every touch is ignored, and the event is always consumed.
		if(!context.isLock){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// isOpenDoor turns true as soon as the nest is hit, but the lock keeps the arrow
				// untappable until runnableOpen finishes.
				if(isOpenDoor){//点击
					if(Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())){
						context.playSound("victory");
						super.victory();
						// Leaves the switch so a winning tap does nothing else.
						break;
					}
				}
				String pro = getProperty();
				// Taken again on every press, so switching tools between gestures takes effect.
				if(pro != null && pro.equals("level045_knife_toolbar_hd")){
					isGetFire = true;
				}else{
					isGetFire = false;
				}
				startX = currentX;
				startY = currentY;
				// Runs on every press whatever tool is selected.
				checkIsTouchEgg(currentX,currentY);
				if(pro != null && pro.equalsIgnoreCase(toolbarName)){
					if(Utils.isContainPoint(items.get(strDbBirdNest), currentX, currentY)){
						items.get(strDbBirdNest).setImage(successBitmap);
						invalidate();
						isOpenDoor = true;
						context.isLock = true;//头有开关门，要等动画执行完
						handler.postDelayed(runnableOpen, 200);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int duraX = (int)Math.abs(currentX - startX);
				int duraY = (int)Math.abs(currentY - startY);
				// Small jitter below slop on both axes does not count as a cutting stroke.
				if(duraX < slop && duraY < slop){
					break;
				}
				if(isGetFire && !rightLineCut){
					// The stroke must cross the band between cor[0] and cor[1] above cor[2], in
					// current-device units.
					if(currentX > cor[0] && currentX < cor[1] && currentY < cor[2]){
						System.out.println("隔断绳子");
						items.get(strDbRightLine).setVisiable(false);
						items.get(strDbRightCutLine).setVisiable(true);
						rightLineCut = true;
						invalidate();
						handler.postDelayed(runnableCut, 50);
					}
				}
				break;
			default:
				break;
			}
		}
		return true;
	}

	int[] cor;
	int compareY;
	int touchEggMaxY;
	public void initData() {
		// Positions are given in iOS units and scaled by Global.zoomRate, as are compareY and
		// touchEggMaxY.
		cor = new int[3];
		cor[0] = Utils.convertiOSUnit2CurrentDeviceUnit(530, Global.zoomRate);
		cor[1] = Utils.convertiOSUnit2CurrentDeviceUnit(580, Global.zoomRate);
		cor[2] = Utils.convertiOSUnit2CurrentDeviceUnit(545, Global.zoomRate);
		
		compareY = Utils.convertiOSUnit2CurrentDeviceUnit(650, Global.zoomRate);
		touchEggMaxY = Utils.convertiOSUnit2CurrentDeviceUnit(600, Global.zoomRate);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(items != null){
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if(val == null || val.getImage() == null)continue;
				String key = entry.getKey();
				if(val.visiable){
					// Door and nest are clipped to doorRect once it opens.
					if(isOpenDoor && (key.equalsIgnoreCase(strDbDoor) || key.equalsIgnoreCase(strDbBirdNest))){
						canvas.save();
						canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);
						canvas.restore();
						continue;
					}
					// Pieces that runnableBegin fades out.
					if(key.equalsIgnoreCase(strDbLeftCutLine) || key.equalsIgnoreCase(strDbBadEgg) || key.equalsIgnoreCase(strDbRightCutLine)){
						paintAlpha.setAlpha(alphaDust);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paintAlpha);
						continue;
					}
					if(key.equalsIgnoreCase(strDbRightLine) || key.equalsIgnoreCase(strDbLeftLine)){
						paintRope.setAlpha(rightRopeAlpha);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paintRope);
						continue;
					}
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);
				}
			}
		}
	}
	public void checkIsTouchEgg(float x,float y){
		if(items != null){
			DrawableBean dbEgg = items.get(strDbEgg);
			// Compares against the egg's top-left position within 70 raw pixels, not scaled by
			// zoomRate, and only above touchEggMaxY.
			if(dbEgg.visiable && Math.abs(dbEgg.getX() - x) < 70 && Math.abs(dbEgg.getY() - y) < 70 && y < touchEggMaxY){
				System.out.println("碰到鸡蛋");
				findEgg = true;
				dbEgg.setVisiable(false);
				// Puts the egg tool in the toolbar; ACTION_DOWN then matches it against
				// toolbarName.
				super.addProperty(toolbarName);
				invalidate();
			}
		}
	}
}
