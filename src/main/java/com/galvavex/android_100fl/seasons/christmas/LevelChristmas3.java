/*
 * Builds and runs a Christmas puzzle level: the light switch sends the sun up and brings the moon
 * down, and the room darkens. After a short delay a gift drops in and the railing fades out. The
 * key and chess piece that then appear can be collected, and tapping the lock with the key
 * selected slides the door away. State is shared between the UI-thread Handler runnables, the
 * touch handler and a background GiftAppearThread. The flags isLightOn, isStop, isCantouchSwich,
 * threadStop and context.isLock pace the steps, and the doorRect monitor guards changes to the
 * items map.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.FrameAnimation;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

public class LevelChristmas3 extends LevelView {
	/**礼物拖动的右侧限定**/
	float giftLimitRight ;
	public final String str_arrow_next = "arrow_next"; 
	private final String screenBackground = "screenBackground";
	private final String key = "key"; 
	private final String chess = "chess";
	private final String switchPath = "switchPath";
	private final String gift = "gift";
	private final String lockPath = "lockPath";
	private final String sun = "sun";
	private final String moon = "moon";
	private final String zhalan = "zhalan";
	private final String door = "door";
	private final String fireoff = "fireoff";
	/**游戏是否通关的标志位**/
	private boolean isSuccessFlag = false;
	/**道具：钥匙，棋子*/
	private String toolbarName1 = "level_s003_key";
	private String toolbarName2 = "level_s003_chess";
	/**灯(true:亮 false:灭)*/
	private boolean isLightOn = true;
	/**开关灯的音效*/
	private String soundLight = "level_42_light";
	/**文件夹路径前缀*/
	private String pathSuf = "level_s018/";
	/**礼物可拖动范围占门宽的倍率**/
	private final static double MOUTAIN2STATION_LIMIT = 0.7;
	/**礼物绘制的下界限定**/
	float limitBottom = Utils.convertiOSUnit2CurrentDeviceUnit(650f, Global.zoomRate);
	public boolean isOpenDoor = false;
	Handler handler = new Handler();
	Paint paint;
	/**
	 * Becomes false once the gift drop starts, so the switch is ignored for the rest of the level.
	 */
	boolean isCantouchSwich = true;
	/**
	 * X of the previous touch event during a gift drag; each move shifts the gift by the
	 * difference from this value.
	 */
	float lastX = 0;
	/**
	 * An int updated with a float step, so each += truncates; with a step of 9.0 it counts 9, 18,
	 * 27 and so on.
	 */
	int moveWidth = 0;
	/**
	 * Pixels moved per animation tick for the sun, moon, gift and sliding door; with a zoomRate of
	 * 1.5 it is 9.
	 */
	float moveStep = 6 * Global.zoomRate;
	
	public LevelChristmas3(Main context) {
		super(context);
		
		/**放置背景*/
		items.put(screenBackground, new DrawableBean(context,0,0,pathSuf + "level_s003_bg.jpg",0));
		/**前往下一关的指示器*/
		items.put(str_arrow_next, new DrawableBean(context,283,345,R.drawable.level001_button_next_hd,1));
		/**外层门框*/
		dbDoor = new DrawableBean(context,125f, 218f,pathSuf + "level_s003_inner.png",10);
		doorWidth = dbDoor.getImage().getWidth();
		items.put(door, dbDoor);
		// With a door at x=200 and a width of 300, the gift can only be dragged while its x stays
		// between 200 and 200+0.7*300=410.
		giftLimitRight = (float) (dbDoor.getX() + doorWidth * MOUTAIN2STATION_LIMIT);

		/**剪贴区域矩形*/
		doorRect = new Rect();
		// Built from the door's starting bounds and never moved, so it keeps clipping the sliding
		// door to the original frame. It is also the monitor that onDraw and the gift thread
		// share.
		doorRect.left = (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int)dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int)dbDoor.getY() + dbDoor.getImage().getHeight();
		
		/**门的前面*/
		items.put("front",new DrawableBean(getContext(),37f, 133f,pathSuf + "level_s003_door_front.png",30));
		/**自鸣钟*/
		items.put("clock",new DrawableBean(context,-25f, 102f,pathSuf + "level_s003_clock.png",30));
		/**太阳*/
		items.put(sun,new DrawableBean(context,3f, 223f,pathSuf + "level_s003_sun.png",20));
		/**开关*/
		items.put(switchPath,new DrawableBean(context,0f, 353f,pathSuf + "level_s003_switch.png",20));
		/**圣诞树*/
		items.put("shengdanshu",new DrawableBean(context,440f, 205f,pathSuf + "level_s003_tree.png",50));
		/**栏杆*/
		items.put(zhalan,new DrawableBean(context,67f, 378f,pathSuf + "level_s003_door.png",40));
		/**水桶*/
		items.put("bucket",new DrawableBean(context,-25f, 413f,pathSuf + "level_s003_bucket.png",50));
		/**门顶层*/
		items.put("upper",new DrawableBean(context,37f, 133f,pathSuf + "level_s003_upper.png",30));
		/**关灯时覆盖全屏的半透明遮罩*/
		colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Paint's default colour is black, so alpha 150 gives a dark, see-through layer for the
		// lights-off state.
		colorPaint.setAlpha(150);
		/**锁*/
		items.put(lockPath,new DrawableBean(context,397f, 334f,pathSuf + "level_s003_lock.png",30));
		/**月亮*/
		DrawableBean dbMoon = new DrawableBean(context,3f, 223f,pathSuf + "level_s003_moon.png",20);
		// Hidden until the rising sun reaches limitSunTop, where runnableOff swaps the two.
		dbMoon.setVisiable(false);
		items.put(moon,dbMoon);

		/**栏杆淡出用的画笔*/
		paint = new Paint();
		/**圣诞礼物*/
		dbGift = new DrawableBean(context,243f, 150f,pathSuf + "level_s003_gift.png",44);
		dbGift.setVisiable(false);
		items.put(gift,dbGift);
		/**火焰使用一个底层DrawableBean存储图片，dbFire存储是否点亮的状态，dbOutFire是熄灭状态的，anim_one负责播放动画**/
		dbFire = new DrawableBean(context,128f, 218f,10);
		// Tag 1 makes runnable_fire cycle the flame frames, and tag 2 shows the extinguished image
		// once.
		dbFire.setTag(1);
		items.put(fireoff,dbFire);
		dbOutFire = new DrawableBean(getContext(),0,0,pathSuf + "level_s003_fire_out.png",0);
		dbFireArray = new DrawableBean[5];
		for(int i = 0;i < 5;i++){
			dbFireArray[i] = new DrawableBean(getContext(),0,0,pathSuf + "level_s003_fire_"+i+".png",10);
		}
		anim_one = new FrameAnimation(dbFireArray);
		// Re-sorted after every entry is added; the gift thread sorts again after it changes the
		// map.
		items = Utils.mapSort(items);
		
		// Starts the flame loop, which reposts itself every 100 ms while the tag is 1.
		handler.post(runnable_fire);
	}

	@Override
	public void start() {
		
		context.loadSound(soundLight);
	}
	

	@Override
	public void destroy() {
		isStop = true;
		threadStop = true;
		paint = null;
		// Drops every pending runnable (fire, sun/moon, door slide, delayed gift drop), while
		// threadStop ends the gift thread's loop.
		handler.removeCallbacksAndMessages(null);
		context.removeSound(soundLight);
		anim_one.destroy();
		super.removeProperty(toolbarName1);
		super.removeProperty(toolbarName2);
	}
	
	

	protected void onDraw(Canvas canvas) {
		if(items != null){
			// Held while iterating so the gift thread cannot add or remove entries, or replace the
			// map, in the middle of a draw.
			synchronized(doorRect){
				Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
				Map.Entry<String,DrawableBean> entry;
				DrawableBean val;
				String key;
				while (iter.hasNext()) {
					entry = iter.next(); 
					val = entry.getValue();
					
					if(val == null || val.getImage() == null) continue;
					key = entry.getKey();
					if(val.visiable){
						// Once the door is opening, the door, flame and lock are clipped to the
						// original frame, so they vanish as they slide left past its edge.
						if(isOpenDoor && (key.equalsIgnoreCase(door) || key.equalsIgnoreCase(fireoff) || key.equalsIgnoreCase(lockPath))){
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
							canvas.restore();
						}else if(val.isVisiable() && key.equalsIgnoreCase(gift)){
							canvas.save();
							// The gift is clipped to the door's sides and top and to limitBottom,
							// so it appears to come down inside the doorway.
							canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, limitBottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
							canvas.restore();
						}else if(val.isVisiable() && key.equalsIgnoreCase(zhalan)){
							// Drawn with the shared paint, whose alpha the gift thread lowers to
							// fade the railing out.
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
						}else{
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}
					}
				}
				// The overlay is clipped to a 480x800 design area scaled by zoomRate.
				if(!isLightOn){
					canvas.save();
					canvas.clipRect(0, 0, 480f * Global.zoomRate, 800f * Global.zoomRate);
					canvas.drawPaint(colorPaint);
					canvas.restore();
				}
			}
		}
	}
	
	DrawableBean dbFocus;
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// After the door finishes opening, any tap ends the level; the victory sound plays
				// only if the tap hits the next arrow.
				if(isSuccessFlag){
					if(Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())){
						context.playSound("victory");
					}
					super.victory();
					return true;
				}
				
				// Locks input until the sun/moon animation finishes, then switches the flame
				// between animated (tag 1) and extinguished (tag 2).
				if(isCantouchSwich && Utils.isContainPoint(items.get(switchPath), event.getX(),event.getY())){
					handler.removeCallbacks(runnable_fire);
					context.isLock = true;
					context.playSound(soundLight);
					if(isLightOn){
						handler.post(runnableOff);
						dbFire.setTag(2);
					}else{
						// Turning the light back on within 1500 ms of darkness cancels the pending
						// gift drop.
						handler.removeCallbacks(myRunnable);
						isLightOn = true;
						handler.post(runnableOn);
						dbFire.setTag(1);
					}
					// Reposted after the tag changes, so the flame either resumes animating or
					// swaps to the extinguished image once.
					handler.post(runnable_fire);
				}else if(dbGift != null && Utils.isContainPoint(dbGift, event.getX(),event.getY())){
					dbFocus = dbGift;
					lastX = event.getX();
				}else if(items.get(chess) != null && items.get(chess).isVisiable() && Utils.isContainPoint(items.get(chess), event.getX(),event.getY())){
					items.get(chess).setVisiable(false);
					super.addProperty(toolbarName2);
					invalidate();
				}else if(items.get(key) != null && Utils.isContainPoint(items.get(key), event.getX(),event.getY())){
					items.get(key).setVisiable(false);
					super.addProperty(toolbarName1);
					invalidate();
				}else if(Utils.isContainPoint(items.get(lockPath), event.getX(),event.getY())){
					// Opens the door only when the selected toolbar item is the key.
					String pro = super.getProperty();
					if(pro != null && pro.equals(toolbarName1)){
						openTheDoor();
					}
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				if(dbFocus != null){
					if(dbFocus == dbGift){
						// Horizontal drag only. A move that would put the gift outside the
						// door-left to giftLimitRight range is dropped, but lastX still updates,
						// so that finger travel is lost.
						float currentX = event.getX() - lastX;
						float dstX = dbGift.getX() + currentX;
						if(dstX >dbDoor.getX() && dstX < giftLimitRight){
							dbGift.setX(dbGift.getX() + currentX);
							invalidate();
						}
						lastX = event.getX();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				dbFocus = null;
				
				break;
			default:
				break;
			}
		}
		// Returns true even while input is locked, so the view keeps getting the rest of each
		// gesture.
		return true;
	}
	private int doorWidth;
	private Rect doorRect;
	private Paint colorPaint;
	DrawableBean dbDoor;
	/**礼物和火焰**/
	DrawableBean dbGift,dbFire,dbOutFire;
	/**火焰动画:dbFireArray存储火焰的5帧图片，anim_one是播放动画的机器，runnable_fire定时切换帧**/
	DrawableBean[] dbFireArray;
	private FrameAnimation anim_one;
	/**
	 * Slides the door, flame and lock left one step per tick until the total passes the door
	 * width. Then it marks success and unlocks input.
	 */
	Runnable runnableColse = new Runnable() {
		public void run() {
			if(items != null){
				moveWidth += moveStep;
				// With a step of 9 and a width of 300, the parts move 33 times (297 px); on the
				// 34th tick moveWidth reaches 306 and the loop stops.
				if(moveWidth <= doorWidth){
					items.get(door).setX(items.get(door).getX() - moveStep);
					items.get(fireoff).setX(items.get(fireoff).getX() - moveStep);
					items.get(lockPath).setX(items.get(lockPath).getX() - moveStep);

					invalidate();
					handler.postDelayed(this,Global.THREADSLEEPTIME);
				}else{
					isSuccessFlag = true;
					context.isLock = false;
				}
			}
		}
	};
	
	/**礼物下落的目标位置**/
	float dstY = Utils.convertiOSUnit2CurrentDeviceUnit(549f, Global.zoomRate);
	/**
	 * Runs 1500 ms after darkness falls; it disables the switch and starts the gift drop on its
	 * own thread.
	 */
	Runnable myRunnable = new Runnable() {
		public void run() {
			isCantouchSwich = false;
			new GiftAppearThread().start();
		}
	};
	boolean threadStop = false;
	/**
	 * Moves the gift down one step per tick until it reaches dstY. Then, under the doorRect lock,
	 * it adds the key and chess, recycles and removes the railing and sun, and stops the flame
	 * animation.
	 */
	class GiftAppearThread extends Thread{
		public void run() {
			dbGift.setVisiable(true);
			context.isLock = true;
			while (!threadStop) {
				if(items != null && items.get(gift) != null){
					if(items.get(gift).getY() < dstY){
						items.get(gift).setY(items.get(gift).getY() + moveStep);
						// Alpha starts at Paint's default 255 and drops by 4 while above 6: 255,
						// 251, …, 7, then 3, where it stays.
						if(paint.getAlpha() > 6){
							paint.setAlpha(paint.getAlpha() - 4);
						}
						// The thread is not the UI thread, so it asks for a redraw with
						// postInvalidate.
						postInvalidate();
						try {
							sleep(Global.THREADSLEEPTIME);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}else{
						synchronized(doorRect){
							items.put(key,new DrawableBean(getContext(),290f, 564f,R.drawable.level_s003_key,10));
							items.put(chess, new DrawableBean(getContext(),290f, 564f,R.drawable.level_s003_chess,15));
							items.get(zhalan).recycle();
							items.get(sun).recycle();
							items.remove(zhalan);
							items.remove(sun);
							items = Utils.mapSort(items);
						}
						anim_one.destroy();
						postInvalidate();
						context.isLock = false;
						threadStop = true;
					}

				}else{
					threadStop = true;
				}
			}
		}
	};
	/**日月切换：isStop表示已到达顶端，limitSunTop为顶端位置*/
	boolean isStop = false;
	float limitSunTop = Utils.convertiOSUnit2CurrentDeviceUnit(130f, Global.zoomRate);
	/**
	 * Two phases keyed on isStop: the sun rises to limitSunTop, the moon replaces it there, and
	 * the moon then sinks to the sun's starting Y. At that point the room goes dark and the gift
	 * drop is scheduled.
	 */
	Runnable runnableOff = new Runnable() {
		public void run() {
			if(!isStop){
				items.get(sun).setY(items.get(sun).getY() - moveStep);
				invalidate();
				if(items.get(sun).getY() <= limitSunTop){
					items.get(sun).setVisiable(false);
					items.get(moon).setVisiable(true);
					items.get(moon).setY(limitSunTop);
					isStop = true;
					handler.post(this);
				}else{
					handler.postDelayed(this, 20);
				}
			}else{
				items.get(moon).setY(items.get(moon).getY() + moveStep);
				invalidate();
				// The sun's original Y is the resting height for whichever body is showing.
				if(items.get(moon).getY() >= items.get(sun).getOriginalY()){
					isLightOn = false;
					items.get(moon).setY(items.get(sun).getOriginalY());
					handler.removeCallbacks(this);
					isStop = false;
					handler.postDelayed(myRunnable, 1500);
					context.isLock = false;
				}else{
					handler.postDelayed(this, 20);
				}
			}

		}
	};
	
	/**
	 * The reverse of runnableOff: the moon rises to limitSunTop and the sun takes over and sinks
	 * back to its original Y. isLightOn is already set true by the touch handler.
	 */
	Runnable runnableOn = new Runnable() {
		public void run() {
			if(!isStop){
				items.get(moon).setY(items.get(moon).getY() - moveStep);
				invalidate();
				if(items.get(moon).getY() <= limitSunTop){
					items.get(moon).setVisiable(false);
					items.get(sun).setVisiable(true);
					items.get(sun).setY(limitSunTop);
					isStop = true;
					handler.post(this);
				}else{
					handler.postDelayed(this, 20);
				}
			}else{
				items.get(sun).setY(items.get(sun).getY() + moveStep);
				invalidate();
				if(items.get(sun).getY() >= items.get(sun).getOriginalY()){
					items.get(sun).setY(items.get(sun).getOriginalY());
					invalidate();
					handler.removeCallbacks(this);
					isStop = false;
					context.isLock = false;
				}else{
					handler.postDelayed(this, 20);
				}
			}
		}
	};
	/**
	 * While the tag is 1 it shows the next flame frame every 100 ms. With tag 2 it sets the
	 * extinguished image and does not repost.
	 */
	Runnable runnable_fire = new Runnable() {
		public void run() {
			if(items != null){
				if(dbFire.getTag() == 1){
					dbFire.setImage(anim_one.play().getImage());
					invalidate();
					handler.postDelayed(this, 100);
				}else if(dbFire.getTag() == 2){
					dbFire.setImage(dbOutFire.getImage());
					invalidate();
				}
			}
		}
	};
	/**
	 * Marks the door open so onDraw clips the sliding parts, then starts the slide that leads to
	 * success.
	 */
	@Override
	public void openTheDoor() {
		setOpen(true);
		isOpenDoor = true;
		handler.post(runnableColse);
	}
}
