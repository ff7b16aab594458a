/*
 * Runs a puzzle level in which the player cuts a rope to drop an egg, catches the egg, and puts it
 * in a nest to open the door. Touch handling sets flags and posts three Runnables on one Handler:
 * runnableCut animates the fall, runnableBegin fades the broken-egg debris and resets the scene,
 * and runnableOpen slides the door. These share the items map of DrawableBeans, the alpha and
 * movement counters, and the flags rightLineCut, findEgg and isOpenDoor. onDraw reads those flags
 * to choose a Paint or a clip, and it paints in the order produced by sorting items in the
 * constructor.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class Level101 extends LevelView{

	private String str_arrow_next = "arrow_next";
	private String screenBackground = "screenBackground";//背景
	private String strDbDoor = "dbDoor";//门
	private String strDbRightLine = "dbLine";//右侧绳子
	private String strDbLeftLine = "dbLeftLine";//左侧绳子
	private String strDbLeftCutLine = "dbLeftCutLine";//左侧绳子被切断	
	private String strDbRightCutLine = "dbRightCutLine";//右侧绳子被切断	
	private String strDbEgg = "dbEgg";//鸟蛋
	private String strDbBadEgg = "dbBadEgg";//坏鸟蛋
	private String strDbBirdNest = "dbBirdNest";//鸟窝
	private boolean rightLineCut = false;//右侧绳子是否被切断
	int touchEggMaxY;//可点中鸟蛋的最大Y坐标
	/**
	 * Set in the constructor to twice the system touch slop; a drag must move that far on either
	 * axis before it can cut the rope.
	 */
	private int slop = 0;	
	private String soundName = "e_egg_broken";
	/**
	 * Alpha for the cut ropes and the broken egg; runnableBegin lowers it by 10 per tick and
	 * restores 255 after the reset.
	 */
	private int alphaDust=255;
	/**
	 * Alpha for both intact ropes; it is set to 0 when the egg breaks, so the restored ropes fade
	 * in while the debris fades out.
	 */
	private int rightRopeAlpha=255;
	/**
	 * True only while the current gesture began with the knife property selected.
	 */
	private boolean isGetFire=false;
	float startX;
	float startY;
	/**
	 * Total distance fallen in the current drop, compared against compareY.
	 */
	float moveWidth = 0;
	float doorMoveWidth = 0;
	/**
	 * Per-tick fall speed; it starts at 4, grows by 0.4 each tick, and goes back to 4 when the
	 * drop ends.
	 */
	float moveStep = 4;
	/**
	 * Swipe zone for the right rope: cor[0] and cor[1] bound x, and y must be less than cor[2];
	 * filled in by initData.
	 */
	int[] cor;

	/**
	 * Drops the left rope, and also the egg unless it was caught, once every THREADSLEEPTIME ms
	 * until moveWidth passes compareY. Example: the first tick moves 4 and sets moveWidth to 4.4;
	 * the second moves 4.4 and sets it to 9.2.
	 */
	Runnable runnableCut = new Runnable() {
		public void run() {
			if (items != null ) {
				if(moveWidth<=compareY){
					DrawableBean dbLeft = items.get(strDbLeftLine);
					dbLeft.setY(dbLeft.getY() + moveStep);
					if(!findEgg){
						DrawableBean dbegg = items.get(strDbEgg);
						dbegg.setY(dbegg.getY()+moveStep);
					}
					invalidate();
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					// moveWidth is set back to 0 when this drop ends.
					moveStep = moveStep + 0.4f;
					moveWidth=moveWidth + moveStep;
				}else{
					// The drop is finished, so the cut left rope is swapped in; if the egg was
					// caught, this is the final state and nothing is reset.
					items.get(strDbLeftLine).setVisiable(false);
					items.get(strDbLeftCutLine).setVisiable(true);
					if(!findEgg){
						items.get(strDbEgg).setVisiable(false);
						items.get(strDbBadEgg).setVisiable(true);
						context.playSound(soundName);
						// The intact right rope comes back at alpha 0, so it fades in while
						// runnableBegin fades the debris.
						rightRopeAlpha=0;
						items.get(strDbRightLine).setVisiable(true);
						// Puts the left rope back at its construction y, which is -650 plus a
						// durationY of -80.
						items.get(strDbLeftLine).setY(Utils.convertiOSUnit2CurrentDeviceUnit(-730, Global.zoomRate));
						items.get(strDbLeftLine).setVisiable(true);
						
						// Waits one second before the fade begins.
						handler.postDelayed(runnableBegin, 1000);
					}
					
					invalidate();
					moveWidth = 0;
					moveStep = 4;
				}
			}
		}
	};
	
	Runnable runnableBegin = new Runnable() {//尘埃渐隐后重置鸟蛋和绳子
		public void run() {
			if (items != null ) {
				// From 255, alphaDust reaches 5 after 25 ticks and drops below zero on the 26th,
				// which takes about 1.3 s at 50 ms per tick.
				alphaDust=alphaDust-10;
				rightRopeAlpha=rightRopeAlpha+10;
				if(alphaDust<=0){
					alphaDust=0;
					// -58 is the egg's construction y: 22 plus a durationY of -80.
					items.get(strDbEgg).setY(Utils.convertiOSUnit2CurrentDeviceUnit(-58, Global.zoomRate));
					items.get(strDbEgg).setVisiable(true);
					items.get(strDbLeftCutLine).setVisiable(false);
					items.get(strDbBadEgg).setVisiable(false);
					items.get(strDbRightCutLine).setVisiable(false);
					
					// Clearing rightLineCut lets the right rope be cut again and stops taps from
					// being checked against the egg.
					rightLineCut = false;
					alphaDust=255;
					rightRopeAlpha=255;
					invalidate();
				}else{
					invalidate();
					handler.postDelayed(this, 50);
				}
			}
		}
	};
	/**
	 * Distance in device units the left rope must fall before a drop ends.
	 */
	int compareY;
	private String toolbarName = "level101_toolbar_egg";
	private boolean findEgg = false;
	/**
	 * Door image width plus 10; runnableOpen keeps sliding the door until it has moved further
	 * than this.
	 */
	private int doorWidth;
	/**
	 * Nest image shown once the egg has been placed.
	 */
	Bitmap successBitmap;
	
	public Level101(Main context) {
		super(context);
		initPaint();
		initDrawable();
		initData();
		// Sorting must come after initDrawable, because onDraw paints in the map's iteration
		// order.
		items = Utils.mapSort(items);
		ViewConfiguration vf = ViewConfiguration.get(context);
		slop = (int) vf.getScaledTouchSlop()*2;
	}
	@Override
	public void start() {
		// Makes the knife, torch and brush available as tools; destroy removes the same three and
		// unloads the sound.
		super.addProperty("level045_knife_toolbar_hd");
		super.addProperty("level059_toolbar_torch");
		super.addProperty("level91_toolbar_brush");
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
		context.removeSound(soundName);
	}
	
	
	public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paintAlpha= new Paint();
		paintAlpha.setAntiAlias(true);
		paintRope= new Paint();
		paintRope.setAntiAlias(true);
	}
	
	@Override
	public void openTheDoor() {
		setOpen(true);
		items.get(strDbBirdNest).setImage(successBitmap);
		invalidate();
		isOpenDoor = true;
		// Locks touch input until runnableOpen has finished sliding the door.
		context.isLock = true;
		handler.postDelayed(runnableOpen, 200);
	}
	
	private Rect doorRect;
	public void initDrawable() {
		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level101_bg, 0));
		items.put(str_arrow_next, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1));
		//门
		DrawableBean dbDoor = new DrawableBean(context, 126, 218, R.drawable.level101_door, 10);
		items.put(strDbDoor, dbDoor);
		
		doorWidth = dbDoor.getImage().getWidth() + 10;
		// doorRect stays fixed at the door's starting bounds; onDraw clips the moving door and
		// nest to it, so they disappear as they slide left.
		doorRect = new Rect();
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();
		
		//右侧绳子
		DrawableBean dbRightLine = new DrawableBean(context, 537, 0, R.drawable.level101_rope_r_0, 15);
		items.put(strDbRightLine, dbRightLine);
		//左侧绳子
		int durationY = -80;
		DrawableBean dbLeftLine = new DrawableBean(context, 4, -650 + durationY, R.drawable.level101_rope_l_0, 15);
		items.put(strDbLeftLine,dbLeftLine);
		//左侧被剪断的绳子
		DrawableBean dbLeftCutLine = new DrawableBean(context, 0, 539, R.drawable.level101_rope_l_1, 20);
		dbLeftCutLine.setVisiable(false);
		items.put(strDbLeftCutLine,dbLeftCutLine);
		//右侧被剪断的绳子
		DrawableBean dbRightCutLine = new DrawableBean(context, 537, 700, R.drawable.level101_rope_r_2, 15);
		dbRightCutLine.setVisiable(false);
		items.put(strDbRightCutLine, dbRightCutLine);
		//鸟蛋
		DrawableBean dbEgg = new DrawableBean(context, 23, 22 + durationY, R.drawable.level101_egg_0, 15);
		items.put(strDbEgg, dbEgg);
		//坏鸟蛋
		DrawableBean dbBadEgg = new DrawableBean(context, 110, 580, R.drawable.level101_egg_1, 15);
		dbBadEgg.setVisiable(false);
		items.put(strDbBadEgg, dbBadEgg);
		
		successBitmap =Utils.getBitmapFromResource(context, R.drawable.level101_nest_1);
		//鸟巢
		DrawableBean dbBirdNest = new DrawableBean(context, 260, 306, R.drawable.level101_nest_0, 20);
		items.put(strDbBirdNest, dbBirdNest);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float currentX = event.getX();
		float currentY = event.getY();
		// While context.isLock is set, every event is consumed and ignored.
		if (!context.isLock) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Once the door is open, a tap on the next arrow wins the level and skips all
					// tool handling.
					if(isOpenDoor&&Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())){
						context.playSound("victory");
						super.victory();
					}else{
						String pro = getProperty();
						// The selected tool is read on each press, so isGetFire follows the tool
						// held at the start of a gesture.
						if(pro!=null&&pro.equals("level045_knife_toolbar_hd")){//拿一把小刀子
							isGetFire=true;
						}else{
							isGetFire=false;
						}
						startX = currentX;
						startY = currentY;
						
						// Taps on the egg only count after the right rope has been cut.
						if(rightLineCut){//检查是否点到鸟蛋
							checkIsTouchEgg(currentX, currentY);
						}
						// Requires the egg tool, which checkIsTouchEgg adds, and a tap inside the
						// nest.
						if(pro!=null && pro.equalsIgnoreCase(toolbarName) && Utils.isContainPoint(items.get(strDbBirdNest), currentX, currentY)){
							openTheDoor();
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					//当手指按住屏幕并移动时
					int duraX = (int)Math.abs(currentX - startX);
					int duraY = (int)Math.abs(currentY - startY);
					if ((duraX >= slop || duraY >= slop)) {
						
						if(isGetFire){
							if(rightLineCut==false){
								// The pointer must be inside the rope's x band and above cor[2];
								// rightLineCut makes the cut happen only once per drop.
								if(currentX>cor[0]&&currentX<cor[1]&&currentY<cor[2]){
									items.get(strDbRightLine).setVisiable(false);
									items.get(strDbRightCutLine).setVisiable(true);
									rightLineCut = true;
									invalidate();
									handler.postDelayed(runnableCut, 50);
								}
							}
						}
					}					
				default:
					break;
			}
		}
		return true;
	}
	
	public void initData() {
		cor = new int[3];
		cor[0] = Utils.convertiOSUnit2CurrentDeviceUnit(530, Global.zoomRate);
		cor[1] = Utils.convertiOSUnit2CurrentDeviceUnit(580, Global.zoomRate);
		cor[2] = Utils.convertiOSUnit2CurrentDeviceUnit(545, Global.zoomRate);
		compareY = Utils.convertiOSUnit2CurrentDeviceUnit(650, Global.zoomRate);
		touchEggMaxY = Utils.convertiOSUnit2CurrentDeviceUnit(600, Global.zoomRate);
	}


	@Override
	protected void onDraw(final Canvas canvas) {
		if (items != null ) {
			final Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter.next();
				DrawableBean val = (DrawableBean)entry.getValue();
				if(val != null ){
					if (val.getImage() != null ) {
						String key = entry.getKey();
						if (val.visiable) {//开门时门和鸟巢只在门的区域内绘制
							if (isOpenDoor &&(key.equalsIgnoreCase(strDbDoor) || key.equalsIgnoreCase(strDbBirdNest))) {
								canvas.save();
								canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
								canvas.restore();
							}else if (key.equalsIgnoreCase(strDbLeftCutLine)||key.equalsIgnoreCase(strDbBadEgg)||key.equalsIgnoreCase(strDbRightCutLine) ) {//渐隐的尘埃
								// All three debris images share alphaDust, so they fade together.
								paintAlpha.setAlpha(alphaDust);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paintAlpha);
							}else if(key.equalsIgnoreCase(strDbRightLine)||key.equalsIgnoreCase(strDbLeftLine) ){
								paintRope.setAlpha(rightRopeAlpha);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paintRope);
							}else {
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 检测是否点中鸟蛋
	 */
	public void checkIsTouchEgg(float x, float y) {
		if (items != null ) {
			DrawableBean dbEgg = items.get(strDbEgg);
			// The hit test is a 70-pixel box around the egg's x,y position rather than its bounds,
			// and y must also be less than touchEggMaxY. Example: with the egg at (100,300), a tap
			// at (150,350) is 50 off on each axis, so it hits if 350 is less than touchEggMaxY.
			if (dbEgg.visiable && Math.abs(dbEgg.getX() - x) < 70 && Math.abs(dbEgg.getY() - y) < 70 && y < touchEggMaxY) {
				// findEgg stops runnableCut from moving the egg and from running the
				// break-and-reset branch.
				findEgg = true;
				dbEgg.setVisiable(false);
				super.addProperty(toolbarName);
				invalidate();
			}
		}
	}
	private boolean isOpenDoor = false;
	Runnable runnableOpen = new Runnable() {
		public void run() {
			if (items != null ) {
				// Moves the door and nest left by DOORMOVESTEP per tick, repainting only doorRect,
				// until doorMoveWidth exceeds doorWidth; then input is unlocked.
				if(doorMoveWidth<=doorWidth){
					items.get(strDbDoor).setX(items.get(strDbDoor).getX() - Global.DOORMOVESTEP);
					items.get(strDbBirdNest).setX(items.get(strDbBirdNest).getX() - Global.DOORMOVESTEP);
					invalidate(doorRect);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					doorMoveWidth = doorMoveWidth + Global.DOORMOVESTEP;
				}else{
					context.isLock = false;
					isOpenDoor = true;
				}
			}
		}
	};
	private Paint paint;
	private Paint paintAlpha;
	private Paint paintRope;
	private Handler handler = new Handler();
}
