/*
 * Runs a level in which a hook carries a ball to knock a door open in three hits. Holding the
 * button runs HookMoveXRunnable on its own thread, which slides the hook, and the ball once
 * caught, from side to side. Dragging the hook lowers it, and letting go sends HookMoveYThread to
 * pull it back up. If it reaches its lowest point near hockX it catches the ball and HookedThread
 * lifts both. Tapping the ball then plays KnockAnimationThread, which counts a hit only inside the
 * knock window. All these threads move beans in the shared items map, and drawing and the knock
 * thread's bean swaps both lock on the screenBackground string.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level57 extends LevelView {

	private final String screenBackground = "screenBackground";
	private final String arrow_next = "arrow_next";
	private final String hook = "hook";
	private final String hooked = "hooked";
	private final String ball = "ball";
	private final String button = "button";
	private final String animation = "animation";
	private final String buttonSound = "e_hit_wood";
	private final String crack = "crack";
	private final String scrap = "scrap";
	/**
	 * Open interval for the ball's X that makes a knock count; at zoomRate 1 a ball at x 200
	 * counts and one at 350 only plays the animation.
	 */
	private final static float minKnockX = 90f*Global.zoomRate;
	private final static float maxKnockX = 322.5f*Global.zoomRate;
	/**
	 * Hook Y range: minHook is the fully raised position and maxHook the lowest point a drag can
	 * reach, where the hook can catch the ball.
	 */
	private final static float minHook = -360f*Global.zoomRate;
	private final static float maxHook = -10.005f*Global.zoomRate;
	/**
	 * Total height that HookedThread lifts the hook, hooked piece and ball after a catch.
	 */
	private final float hookedHeight = 112.5f*Global.zoomRate;
	/**
	 * Hook X at which a drag to maxHook catches the ball; the hook must be within 30 of it.
	 */
	private final static float hockX = 415.5f*Global.zoomRate;
	/**
	 * Knock animation frames; animationOrder holds indices into this array, and the impact frame
	 * is index 4.
	 */
	private final static int[] animationResouces = new int[]{
	  
	   R.drawable.ball_ani_1_hd ,
	   R.drawable.ball_ani_2_hd ,
	   R.drawable.ball_ani_3_hd ,
	   R.drawable.ball_ani_4_hd ,
	   R.drawable.ball_ani_5_hd
	};
	//各自具体的播放次序
	private final static int[] animationOrder = new int[]{
		  2,1,0,1,2,3,4,3
	};


	
	/**
	 * 判断胜利状态门是否打开
	 */
	private boolean isVictory = false;
	/**
	 * 锤子是否被点击选中
	 */
	private volatile boolean isHookSelected = false;
	/**
	 * 锤子在X轴上左右移动并刷新线程
	 */
	private HookMoveXRunnable hookMoveXRunnable = new HookMoveXRunnable();
	/**
	 * 锤子被点击时的Y值
	 */
	private float hookDownY = 0;
	/**
	 * 锤子是否吊上水球
	 */
	private boolean isHooked = false;
	/**
	 * 敲门次数
	 */
	private int currentKnockTimes = 0;
	/**
	 * 敲门动画是否正在播放
	 */
	private boolean isAnimationRunning = false;
	
	/**
	 * 敲门动画图片资源
	 */
	private DrawableBean[] animationDrawableBeans = new DrawableBean[5];
	/**
	 * 门的裂痕动画
	 */
	private DrawableBean[] crackDrawableBeans = new DrawableBean[3];
	/**
	 * 门的碎片动画
	 */
	private DrawableBean[] scrapDrawableBeans = new DrawableBean[3];
	
	public Level57(Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0f, 0f, R.drawable.level057_bg, 0));
		DrawableBean doorLeft = new DrawableBean(context, 127f, 218f, R.drawable.level057_door, 2);
		items.put("door_left", doorLeft);
		// The door's bounds come from its image size at its placed position.
		doorRect_left = new Rect();
		doorRect_left.left = (int)doorLeft.getX();
		doorRect_left.top = (int)doorLeft.getY();
		doorRect_left.right = (int)doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect_left.bottom = (int)doorLeft.getY()+doorLeft.getImage().getHeight();
		items.put(hook, new DrawableBean(context, 1f, -480f, R.drawable.level057_hook, 3));
		items.put(ball, new DrawableBean(context, 519f, 558f, R.drawable.level057_ball, 3));
		items.put(button, new DrawableBean(context, 59f, 351f, R.drawable.level031_light_0_hd, 1));
		items = Utils.mapSort(items);
		context.loadSound(buttonSound);
		//=============================================敲破门动画初始化
		for(int i=0;i<animationResouces.length;i++){
			// These frames are built without a position; KnockAnimationThread sets their X and Y
			// each time it plays them.
			animationDrawableBeans[i]=new DrawableBean(context,animationResouces[i] , 5);
		}
		//=============================================门的裂痕动画初始化
		crackDrawableBeans[0] = new DrawableBean(context, 127f, 218f, R.drawable.level057_crack_1, 3);
		crackDrawableBeans[1] = new DrawableBean(context, 127f, 218f, R.drawable.level057_crack_2, 3);
		crackDrawableBeans[2] = new DrawableBean(context, 127f, 218f, R.drawable.level057_crack_3, 3);
		//=============================================门的碎片动画初始化
		scrapDrawableBeans[0] = new DrawableBean(context, 0f, 500f, R.drawable.level057_scrap_1, 3);
		scrapDrawableBeans[1] = new DrawableBean(context, 0f, 500f, R.drawable.level057_scrap_2, 3);
		scrapDrawableBeans[2] = new DrawableBean(context, 0f, 500f, R.drawable.level057_scrap_3, 3);

	}
	@Override
	public void start() {
		addProperty("level045_knife_toolbar_hd");
	}
	@Override
	public void destroy() {
		removeProperty("level045_knife_toolbar_hd");
		context.removeSound(buttonSound);
		int i;
		// Each bitmap is detached from its bean before it is recycled, and bitmaps that are null
		// or already recycled are skipped.
		for(i=0;i<animationDrawableBeans.length;i++){
			Bitmap bitmap = animationDrawableBeans[i].getImage();
			animationDrawableBeans[i].setImage((Bitmap) null);
			if(bitmap!=null&&!bitmap.isRecycled()){
				bitmap.recycle();
			}
		}
		for(i=0;i<crackDrawableBeans.length;i++){
			Bitmap bitmap = crackDrawableBeans[i].getImage();
			crackDrawableBeans[i].setImage((Bitmap) null);
			if(bitmap!=null&&!bitmap.isRecycled()){
				bitmap.recycle();
			}
		}
		for(i=0;i<scrapDrawableBeans.length;i++){
			Bitmap bitmap = scrapDrawableBeans[i].getImage();
			scrapDrawableBeans[i].setImage((Bitmap) null);
			if(bitmap!=null&&!bitmap.isRecycled()){
				bitmap.recycle();
			}
		}
	}
	@Override
	public void openTheDoor() {
		this.setOpen(true);
		// The crack overlay goes away because the door image itself becomes the third crack
		// picture, and the third scrap replaces the scrap overlay.
		items.remove(crack);
		items.put(scrap,scrapDrawableBeans[2]);
		// The old door bitmap is recycled before its bean is replaced in the map.
		items.get("door_left").getImage().recycle();
		items.put("door_left",crackDrawableBeans[2]);
		items.put(arrow_next, new DrawableBean(context, 283f, 342f, R.drawable.level001_button_next_hd, 1));
		this.isVictory = true;
		this.postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while a knock plays or the game is locked, so no new threads start
		// during either.
		if(isAnimationRunning||context.isLock){
			return true;
		}
		switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN: {
				if(!isVictory&&Utils.isContainPoint(items.get(button), event.getX(), event.getY())){
					// The same runnable is reused for each press, so the hook resumes from its
					// last tracked position and direction.
					hookMoveXRunnable.isStop = false;
					new Thread(hookMoveXRunnable).start();
				}
				if(!isHooked&&!isVictory&&Utils.isContainPoint(items.get(hook), event.getX(), event.getY())){//开始下滑锤子吊水球上铁链
					hookDownY = event.getY();
					isHookSelected = true;
				}
				if(isHooked&&!isVictory&&Utils.isContainPoint(items.get(ball), event.getX(), event.getY())){//敲门动画
					boolean isAvailable = false;
					float x = items.get(ball).getX();
					// The ball's X is read once here, so the knock thread decides whether the hit
					// counts from where the ball was at the tap.
					if(x>minKnockX&&x<maxKnockX){
						isAvailable = true;
					}
					new KnockAnimationThread(isAvailable).start();
				}
				if(isVictory&&Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
					context.playSound("victory");
					super.victory();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if(isHookSelected&&!isHooked){
					// The drag distance is added to minHook, not to the hook's current Y. This
					// assumes the hook is back at minHook when a drag begins; HookMoveYThread
					// leaves it where it is if the hook is grabbed on its way up.
					float temp = event.getY()-hookDownY;
					float y = minHook + temp;
					float x = items.get(hook).getX();
					if(y>maxHook){
						y = maxHook;
						// Only a drag that hits the maxHook clamp can catch; otherwise the hook
						// just stays at maxHook.
						if(Math.abs(x-hockX)<30f){//吸附上去
							isHooked = true;
							items.put(hooked, new DrawableBean(context, 545f, 558f, R.drawable.level057_hooked, 4));
							items = Utils.mapSort(items);
							// At zoomRate 1 a hook at x 400 gives an offset of -15.5, so the
							// hooked piece and the ball shift 15.5 left to hang under it.
							float offsetX = x-hockX;
							items.get(hook).setY(maxHook);
							items.get(hooked).setX(items.get(hooked).getX()+offsetX);
							items.get(ball).setX(items.get(ball).getX()+offsetX);
							// After the catch isHooked stays true, so the drag and retract
							// branches no longer run.
							new HookedThread().start();
						}else{
							items.get(hook).setY(y);
						}
					}else{
						items.get(hook).setY(y);
					}
					invalidate();
				}
				break;
			}
			case MotionEvent.ACTION_UP:{
				if(!hookMoveXRunnable.isStop){
					// Lifting the finger anywhere stops the side-to-side movement.
					hookMoveXRunnable.isStop = true;
				}
				if(isHookSelected&&!isHooked){
					isHookSelected = false;
					// The retract thread keeps checking isHookSelected, so grabbing the hook again
					// halts it where it is.
					new HookMoveYThread().start();
				}
			}
		}
		return true;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Holding this lock stops the knock thread from swapping beans in the middle of a frame.
		synchronized (screenBackground) {
			super.onDraw(canvas);
		}
	}
	/**
	 * 锤碎石门动画逻辑
	 *
	 */
	class KnockAnimationThread extends Thread{

		private int animationInterval = 100;//动画间隔
		private boolean isAvailable = false;
		private float animationOffsetX = 87.75f*Global.zoomRate;
		private float animationOffsetY = 144.75f*Global.zoomRate;

		
		public KnockAnimationThread(boolean isAvailable) {
			super();
			this.isAvailable = isAvailable;
		}

		@Override
		public void run() {
			//先偷梁换柱，把锤子和自己替换为动画
			isAnimationRunning = true;
			DrawableBean hookDrawableBean = items.get(hook);
			DrawableBean hookedDrawableBean = items.get(hooked);
			DrawableBean ballDrawableBean = items.get(ball);
			// The animation frame is placed from the hook's current X, offset to line up with it,
			// and from the fixed maxHook height.
			float x = hookDrawableBean.getX()-this.animationOffsetX;
			float y = maxHook-this.animationOffsetY;
			synchronized (screenBackground) {
				items.remove(hook);
				items.remove(hooked);
				items.remove(ball);
			}
			// The eight steps of animationOrder run 100 ms apart, and index 4 appears once, so
			// each tap adds at most one knock.
			for(int i=0;i<animationOrder.length;i++){
				if(items==null){
					return;
				}
				int order = animationOrder[i];
				DrawableBean drawableBean = animationDrawableBeans[order];
				((DrawableBean)drawableBean).setX(x);
				((DrawableBean)drawableBean).setY(y);
				synchronized (screenBackground) {
					items.put(animation, drawableBean);
					// Knock 1 and 2 show the first and second crack and scrap images; the third
					// opens the door; later knocks change nothing.
					if((order==4)&&isAvailable){
						context.playSound(buttonSound);
						currentKnockTimes++;
						switch (currentKnockTimes) {
						case 1:
							items.put(crack, crackDrawableBeans[0]);
							items.put(scrap, scrapDrawableBeans[0]);
							break;
						case 2:
							items.put(crack, crackDrawableBeans[1]);
							items.put(scrap, scrapDrawableBeans[1]);
							break;
						case 3:
							openTheDoor();
							break;
						default:
							break;
						}
					}
				}
				postInvalidate();
				try {
					Thread.sleep(animationInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(items!=null){
				synchronized (screenBackground) {
					items.put(hook, hookDrawableBean);
					items.put(hooked, hookedDrawableBean);
					items.put(ball, ballDrawableBean);
					items.remove(animation);
				}
				// The original hook, hooked piece and ball return to the map before the frame is
				// removed.
				items = Utils.mapSort(items);
				postInvalidate();
				try {
					Thread.sleep(animationInterval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The flag clears only after one more 100 ms pause, so touches stay blocked until
				// the restored beans have been drawn.
				isAnimationRunning = false;
			}
		}
	}
	/**
	 * 锤子吊上水球后上升线程
	 *
	 */
	class HookedThread extends Thread{
		
		private float moveStep = 11.25f*Global.zoomRate;//移动步长
		private float offset = 0;
		
		@Override
		public void run() {
			
			DrawableBean hookDrawableBean = items.get(hook);
			DrawableBean hookedDrawableBean = items.get(hooked);
			DrawableBean ballDrawableBean = items.get(ball);
			float hookY = hookDrawableBean.getY();
			float hookedbackY = hookedDrawableBean.getY();
			float ballY = ballDrawableBean.getY();
			// The offset grows before it is tested, so at zoomRate 1 the step values are 11.25,
			// 22.5 … 101.25: nine moves, 101.25 in all, not the full 112.5.
			while ((offset+=moveStep)<hookedHeight) {
			hookDrawableBean.setY(hookY-offset);
			hookedDrawableBean.setY(hookedbackY-offset);
			ballDrawableBean.setY(ballY-offset);
			postInvalidate();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
			
		}
	}
	/**
	 * 锤子在Y轴上移动
	 *
	 */
	class HookMoveYThread extends Thread{
		
		private float moveStep = 11.25f*Global.zoomRate;//移动步长
		private DrawableBean drawableBean;
		private float moveWidth;
		
		@Override
		public void run() {
			
			drawableBean = items.get(hook);
			moveWidth = drawableBean.getY();
			
			// The hook rises by moveStep every 30 ms, then is clamped exactly to minHook, unless
			// the hook is grabbed again.
			while (!isHookSelected&&(moveWidth-=moveStep)>minHook) {
				refresh(moveWidth);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
			// A regrabbed hook is left where it stopped and is not snapped to minHook.
			if(isHookSelected){
				return;
			}
			// The last step would overshoot, so the hook is set to exactly minHook.
			moveWidth = minHook;
			refresh(moveWidth);
			}

		private void refresh(float x){
			drawableBean.setY(x);
			postInvalidate();
		}
		
	}
	/**
	 * 锤子在X轴上左右移动并刷新
	 *
	 */
	class HookMoveXRunnable implements Runnable{
		
		/**
		 * 移动的方向：向左
		 */
		private final static int DIRECTION_LEFT = 0;
		/**
		 * 移动的方向：向右
		 */
		private final static int DIRECTION_RIGHT = 1;
		/**
		 * 线程是否停止
		 */
		public volatile boolean isStop;
		/**
		 * 最小偏移量
		 */
		private final float minX = 0.75f*Global.zoomRate;
		/**
		 * 最大偏移量
		 */
		private final float maxX = 450f*Global.zoomRate;
		private float moveStep = 3.75f*Global.zoomRate;//移动步长
		/**
		 * moveWidth tracks the hook's offset between minX and maxX and lives as long as the
		 * runnable, not a single run.
		 */
		private float moveWidth = minX;
		private float actualMoveStep = 0f;
		private int direction = DIRECTION_RIGHT;//开始移动方向：向右
		
		@Override
		public void run() {
			
			// isStop is cleared by the caller before the thread is started.
			
			while (!isStop) {
				if(direction==DIRECTION_RIGHT){
					moveWidth+=moveStep;
					if(moveWidth>=maxX){
						// The last step is cut short so the tracked offset lands on maxX; at
						// zoomRate 1, 448.5 plus 3.75 gives 452.25, so the hook moves only 1.5.
						actualMoveStep = moveStep-moveWidth+maxX;
						moveWidth = maxX;
						direction = DIRECTION_LEFT;
						if(actualMoveStep!=5f){
							System.out.println();
						}
					}else{
						actualMoveStep = moveStep;
					}
				}else if(direction==DIRECTION_LEFT){
					moveWidth-=moveStep;
					if(moveWidth<=minX){
						// The same trim at the left edge, with a negative step: from 2.25, the
						// offset would reach -1.5, so the move is -1.5 and it lands on 0.75.
						actualMoveStep = -moveStep-moveWidth+minX;
						moveWidth = minX;
						direction = DIRECTION_RIGHT;
					}else{
						actualMoveStep = -moveStep;
					}
				}
				//吊着球的情况下，移动锤子和水球
				if(isHooked){
					// The hooked piece and the ball get the same delta as the hook, so they keep
					// their offset from it.
					items.get(hooked).setX(items.get(hooked).getX()+actualMoveStep);
					items.get(ball).setX(items.get(ball).getX()+actualMoveStep);
				}
				//防止出现异常
				if (items == null) {
					break;
				}
				// The hook moves by actualMoveStep; its own X is never read back to find the
				// bounds.
				items.get(hook).setX(items.get(hook).getX()+actualMoveStep);
				postInvalidate();
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
		}
	}
}
