/*
 * Runs a puzzle level in which a heart is steered by seven turnable dials toward a basket that
 * opens the door. Touching two dials swaps their places, and touching the heart starts it moving
 * straight down through runnable_heart, which the handler reposts every tick. When the heart's
 * bounds fully cover a visible dial's inner heart, the heart snaps onto it and a RotateThread
 * turns that dial 90 or 135 degrees. getSpeed then turns the heart's stored heading by the same
 * amount and the loop resumes. Leaving movieRect resets the run; reaching basketRect opens the
 * door, after which the next arrow finishes the level.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描述：当心形在与圆盘同心时会旋转然后重新运动
 */
public class LevelValentine15  extends LevelView {
	private static final String arrow_next = "arrow_next";
	private static final String DOOR = "door";
	private static final String PATH = "valentine/level_s015/";
	
	/**
	 * The moving heart; its tag holds its heading in degrees, where 180 means straight down.
	 */
	private Sprite heart;
	private DrawableBean basket;
	/**
	 * Clip region for the door and the dials, and the distance the door slides when it opens.
	 */
	private Rect doorRect;
	/**
	 * Play area; the run resets as soon as any part of the heart leaves it.
	 */
	private Rect movieRect;
	private Rect basketRect; //篮子的矩形区域，用于判断心形是否碰到篮子
	
	/** 一共有七个心形 */
	private List<Sprite> hearts;
	
	/**
	 * First dial of a pending swap, or null when none is chosen.
	 */
	private Sprite selectedHeart;
	private DrawableBean heartRed;
	private DrawableBean heartYellow;
	private DrawableBean dialYellow;
	private DrawableBean dialBlack;
	private DrawableBean dialShadow;

	Handler handler = new Handler();
	/**
	 * Pixels added to the heart's x (index 0) and y (index 1) each tick; written by getSpeed from
	 * both the touch handler and RotateThread.
	 */
	private float[] speed; //速度
	private RotateThread rotateThread;
	/** 移动的速度 */
	private static final float stepSpeed = Global.zoomRate * 4;
	/** 阴影在各个位置的初始位置 */
	private float[][] positions_show = {{150,259},{370,259},
									    {150,369},{370,369},
									    {150,479},{260,479},{370,479}};
	/** 心形中的圆盘位置 */
	private float[][] positions_dial = {{161,236},{381,236},
										{161,346},{381,346},
										{161,456},{271,456},{381,456}};
	
	/** 圆盘里面心形的位置 */
	private float[][] positions_heart = {{189,267},{409,267},
										 {189,377},{409,377},
										 {189,487},{299,487},{409,487}};
	
	/** 是否完成游戏 */
	private boolean isVictory = false;
	/** 是否正在运行 */
	private boolean isMoving = false;
	
	public LevelValentine15(Main context) {
		super(context);
		
		items.put(arrow_next, new DrawableBean(context, 130, 330, R.drawable.more_coming_soon_hd,10)); //下一关
		items.put("bg", new DrawableBean(context, 0, 0, PATH + "level_s015_bg.jpg",0)); //背景
		items.put(DOOR, new DrawableBean(context, 120, 222, PATH + "level_s015_door.png",20)); //门
		items.put("line", new DrawableBean(context, 316, 0, PATH + "level_s015_line.png",20)); //线
		
		heart = new Sprite(context, 292, 61, PATH + "level_s015_heart.png",40,true); //心形
		basket = new DrawableBean(context, 256, 541, PATH + "level_s015_basket_0.png",40); //篮子
		
		// onDraw draws in the iteration order of the map returned here.
		items = Utils.mapSort(items);
		
		doorRect = new Rect();
		// Door bounds with 3 px trimmed on each side and 3 px added above, taken before the door
		// moves so it stays fixed while the door slides.
		doorRect.left = (int)items.get(DOOR).getX() + 3;
		doorRect.top = (int)items.get(DOOR).getY() - 3;
		doorRect.right = items.get(DOOR).getImage().getWidth() + doorRect.left - 3;
		doorRect.bottom = (int) (items.get(DOOR).getY()+items.get(DOOR).getImage().getHeight());
		
		hearts = new ArrayList<Sprite>();
		
		heartRed = new DrawableBean(context, 0, 0, PATH + "level_s015_heart_0.png",0,true); //红心
		heartYellow = new DrawableBean(context, 0, 0, PATH + "level_s015_heart_1.png",0,true); //黄心
		dialYellow = new DrawableBean(context, 0, 0, PATH + "level_s015_dial_0.png",0,true); //黄色圆盘
		dialBlack = new DrawableBean(context, 0, 0, PATH + "level_s015_dial_1.png",0,true); //黑色圆盘
		dialShadow = new DrawableBean(context, 0, 0, PATH + "level_s015_shadow_dial.png",0,true); //圆盘阴影
		
		movieRect = new Rect();
		// doorRect widened by 80 scaled px per side, starting 20 scaled px from the top and
		// reaching 100 scaled px below the door.
		movieRect.left = (int)(doorRect.left -  80 * Global.zoomRate);
		movieRect.top = (int)(20 * Global.zoomRate);
		movieRect.right = (int)(doorRect.right + 80 * Global.zoomRate);
		movieRect.bottom = (int)(doorRect.bottom + 100 * Global.zoomRate);
		
		basketRect = new Rect();
		// A small 30 by 10 scaled target; the heart lands when its bounds overlap it.
		basketRect.left = (int)(210 * Global.zoomRate);
		basketRect.top = (int)(480 * Global.zoomRate);
		basketRect.right = (int)(240 * Global.zoomRate);
		basketRect.bottom = (int)(490 * Global.zoomRate);
		
		// The dials are built only once; resetGame just shows them again.
		for(int i=0;i<7;i++)
			hearts.add(createHeart(i));
		
		resetGame();
	}
	//重置游戏
	public void resetGame(){
		// Heading 180 matches the straight-down speed that getSpeed(null) returns at launch.
		heart.setTag(180);
		heart.setX(219 * Global.zoomRate);
		heart.setY(46 * Global.zoomRate);
		
		isVictory = false;
		isMoving = false;
		selectedHeart = null;
		
		// Shows every dial again but leaves their rotations and swapped places as they are.
		for(Sprite sprite:hearts){
			sprite.setVisiable(true);
		}
	}
	
	/** 
	 * 创建一个心形 
	 * @param index 心形的索引（共七个位置）
	 */
	private Sprite createHeart(int index){
		//外围阴影
		Sprite shadow = new Sprite(context, positions_show[index][0], positions_show[index][1],30);
		shadow.setImage(dialShadow.getImage());
		//圆盘
		Sprite dial = new Sprite(context, positions_dial[index][0], positions_dial[index][1],30);
		// The dial is added first, so it is child 0, which Sprite.rotate turns; the inner heart
		// becomes child 1, which runnable_heart tests for overlap.
		shadow.addChild(dial);
		//心
		Sprite heart = new Sprite(context, positions_heart[index][0], positions_heart[index][1],30);
		// Slots 0, 1, 4 and 6 are yellow with tag 0 (a 90-degree turn); slots 2, 3 and 5 are black
		// with tag 1 (a 135-degree turn).
		if(index == 0  || index == 1  || index == 4  || index == 6){
			shadow.setTag(0); //黄色
			heart.setImage(heartYellow.getImage());
			dial.setImage(dialYellow.getImage());
		}else{
			shadow.setTag(1); //黑色
			heart.setImage(heartRed.getImage());
			dial.setImage(dialBlack.getImage());
			
		}
		shadow.addChild(heart);
		shadow.getCenterPosition();	//中心默认位置
		
		return shadow;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(items != null){
			Iterator<Map.Entry<String,DrawableBean>> iter = items.entrySet().iterator();  
	        while (iter.hasNext()) {  
	            Map.Entry<String,DrawableBean> entry = iter.next();  
	            DrawableBean val = entry.getValue();  
	            if(val != null && val.getImage() != null){
	            	// Clipping to doorRect hides whatever part of the door has slid past its left
	            	// edge while opening.
	            	if(entry.getKey().equals(DOOR)){
	            		canvas.save();
	            		canvas.clipRect(doorRect);
	            		canvas.drawBitmap(val.getImage(), val.getX(),  val.getY(), paint);
	            		canvas.restore();
	            	}else{
	            		canvas.drawBitmap(val.getImage(), val.getX(),  val.getY(), paint);
	            	}
	            }
	        } 
	        
	        // Dials are drawn through their own matrices so turns and swaps show; hidden dials are
	        // skipped.
	        for(Sprite s:hearts){
	        	if(s.isVisiable()){
	        		canvas.save();
            		canvas.clipRect(doorRect);
	        		canvas.drawBitmap(s.getImage(), s.getMatrix(), paint);
	        		for(Sprite c:s.getChildren()){
	        			canvas.drawBitmap(c.getImage(), c.getMatrix(), paint);
	        		}
	        		canvas.restore();
	        	}
	        }
	        
	        if(heart.isVisiable())
	        	canvas.drawBitmap(heart.getImage(), heart.getX(), heart.getY(), paint);

	        canvas.drawBitmap(basket.getImage(), basket.getX(), basket.getY(), paint);
		}
	}
	
	@Override 
    public boolean onTouchEvent (MotionEvent event) { 
		if(!context.isLock){
			if(items != null){
		    	switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
			        	// Dial and heart touches act only while the heart is still and the level
			        	// is unwon; isMoving stays true through each dial's turn.
			        	if(!isMoving && !isVictory){
				        	 //选择心形
				        	 Sprite s = getTouchHeart((int)event.getX(),  (int)event.getY());
				        	 if(s != null){
				        		 // The first touch remembers a dial and the second swaps the two
				        		 // and clears the choice; touching the same dial twice swaps it
				        		 // with itself.
				        		 if(selectedHeart == null)
				        			 selectedHeart = s;
				        		 else{//交换位置
				        			 changePosition(s, selectedHeart);
				        			 selectedHeart = null;
				        		 }
				        	 }
					    	 //如果是主角则开始动
					    	 if(heart.getBoxingNotMatrix().contains((int)event.getX(),  (int)event.getY())){
					    		 speed = getSpeed(null);
								 isMoving = true;
								 handler.post(runnable_heart);
							 }
			        	 }else  if(isVictory){
			        		 if(Utils.isContainPoint(items.get(arrow_next),event.getX(),  event.getY()))
									context.finish();
			        	 }
			            break;
			    } 
				
				postInvalidate();
				
			}
		}
		return super.onTouchEvent(event); 
    }
	
	/**
	 * Returns the first dial in list order whose boxing holds the point, whether it is visible or
	 * not.
	 */
	private Sprite getTouchHeart(int x,int y){
		Sprite sprite = null;
		for(Sprite s:hearts){
			if(s.getBoxing().contains(x,  y)){
				sprite = s;
				break;
			}
		}
		return sprite;
	}
	
	@Override
	public void start() {
	}

	@Override
	public void destroy() {
		// Drops pending ticks and door steps; clearing the flag ends RotateThread's loop at its
		// next check.
		handler.removeCallbacksAndMessages(null);
		if(rotateThread != null) rotateThread.isRotate = false;
		for(Sprite s:hearts) s.recycle();
		hearts.clear();
		hearts = null;
	}
	
	/**
	 * Swaps two sprites' places and then, by index, their children. setTranslate replaces the
	 * whole matrix with a pure translation, so any turn is dropped. r1 is read before s1's boxing
	 * is replaced. Example: boxes at (150,259) and (370,259) end up at (370,259) and (150,259).
	 */
	public void changePosition(Sprite s1,Sprite s2){
		float[] v1 = new float[9];
		s1.getMatrix().getValues(v1);
		Rect r1 = s1.getBoxing();
		
		float[] v2 = new float[9];
		s2.getMatrix().getValues(v2);
		
		s1.getMatrix().setTranslate(s2.getBoxing().left, s2.getBoxing().top); 
		s1.getCenterPosition();
		s1.setBoxing(s2.getBoxing());
		
		s2.getMatrix().setTranslate(r1.left, r1.top); 
		s2.getCenterPosition();
		s2.setBoxing(r1);
		
		// Pairs children by index, so both sprites need as many children as s1 has.
		for(int i=0;i<s1.getChildren().size();i++){
			Sprite c1 = s1.getChildren().get(i);
			Sprite c2 = s2.getChildren().get(i);
			changePosition(c1, c2);
		}
		postInvalidate();
	}
	

	Runnable runnable_heart= new Runnable() {
		@Override
		public void run() {
			// destroy nulls the list, so a tick that is still pending stops here.
			if(hearts == null) return;
			boolean isOverlap = false;
			Sprite overlapSprite = null;
			for(Sprite s:hearts){
				if(s.isVisiable()){
					//取出里面的心形
					if(heart.getBoxingNotMatrix().contains(s.getChildren().get(1).getBoxing())){
						float[] centerPosition = s.getChildren().get(1).getCenterPosition();
						// Centres the heart image on the inner heart so the new path starts from
						// the dial's centre.
						heart.setX(centerPosition[0]-heart.getImage().getWidth()/2);
						heart.setY(centerPosition[1]-heart.getImage().getHeight()/2);
						isOverlap = true;
						overlapSprite = s;
						break;
					}
				}
			}
			if(!isOverlap){
				heart.setX(heart.getX() + speed[0]);
				heart.setY(heart.getY() + speed[1]);
				
				if(!movieRect.contains(heart.getBoxingNotMatrix())){
					resetGame();
				}else if(basketRect.intersect(heart.getBoxingNotMatrix())){ //碰着了篮子
					heart.setVisiable(false);
					basket.setImageAssets(PATH+"level_s015_basket_1.png");
					openTheDoor();
				}else{
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}
			}else{
				// The tick loop pauses here; RotateThread posts runnable_heart again when its turn
				// is done.
				rotateThread = new RotateThread(overlapSprite);
				rotateThread.start();
			}
			
			postInvalidate();
		}
	};

	/**
	 * Turns one dial 5 degrees every 50 ms off the UI thread: 90 degrees takes 18 steps (about 0.9
	 * s), 135 takes 27 (about 1.35 s).
	 */
	class RotateThread extends Thread {
		private Sprite sprite; 
		/**
		 * volatile so the false written by destroy on another thread is seen by this loop.
		 */
		private volatile boolean isRotate;
		private int angle; 
	    public RotateThread(Sprite sprite) {
	        this.sprite = sprite;
	        isRotate = true;
	        if(sprite.getTag() == 0)  //黄色
	        	angle = 90;
	        else
	        	angle = 135; 
	    }
	    @Override
	    public synchronized void run() {
	    	while(isRotate){
	    		if(angle>0){
	    			// Turns the shadow and its dial around the cached centre; the inner heart
	    			// child is not turned.
	    			sprite.rotate(5);
	    			angle -= 5;
	    			try {
						sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} 
	    		} else {
	    			// The speed is set before the tick is posted so the heart leaves on the new
	    			// heading; hiding the dial keeps the centred heart from being caught by it
	    			// again.
	    			speed = getSpeed(sprite);
	    			sprite.setVisiable(false);
	    			handler.post(runnable_heart);
	    			isRotate = false;
	    		}
	    		postInvalidate();
	    	} 
	    }
	} 
	
	/**
	 * A DrawableBean placed by its Matrix, with a cached centre, a boxing Rect and child sprites
	 * drawn with it.
	 */
	private class Sprite extends DrawableBean{
		
		/**
		 * Allocated in setImage and refreshed in place by getCenterPosition; rotate pivots around
		 * it.
		 */
		private float[] centerPosition;
		/** 图片的边框，不是正方形，需要通过矩阵获取 */
		private Rect boxing; 
		
		private List<Sprite> children = new ArrayList<Sprite>();
		
		public Sprite(Context context, float x, float y, String res, int order,
				boolean scale) {
			super(context, x, y, res, order, scale);
		}
		public Sprite(Context context, float x, float y, int order) {
			super(context, x, y, order);
		}
		
		private Rect centerRect = new Rect();
		
		public Rect getCenterRect() {
			if(getImage() != null){ 
				float[] v = new float[9];    
				getMatrix().getValues(v);
				// Middle half of the scaled image. Example: a 100x80 image at scale 1, translated
				// to (10,20), gives (35,40)-(85,80).
				centerRect.left = (int)(v[2] + getImage().getWidth() * v[0] / 4);
				centerRect.top = (int)(v[5] + getImage().getHeight() * v[0] / 4);
				centerRect.right = (int)(centerRect.left + getImage().getWidth() * v[0] / 2);
				centerRect.bottom = (int)(centerRect.top + getImage().getHeight() * v[0] / 2);
			}
			return centerRect;
		}
		@Override
		public void setImage(Bitmap image) {
			super.setImage(image);
			centerPosition = new float[2];
			centerPosition = getCenterPosition();
			
			//边框矩阵
			float[] v = new float[9];    
			getMatrix().getValues(v);
			boxing = new Rect();
			boxing.left = (int)v[2]; 
			boxing.top = (int)v[5]; 
			boxing.right = (int) (boxing.left + getImage().getWidth() * v[0]);
			boxing.bottom = (int)(boxing.top + getImage().getHeight() * v[0]);
		}
		public float[] getCenterPosition() {
			if(getImage() != null){ 
				float[] v = new float[9];    
				getMatrix().getValues(v);
				// Centre is the translation plus half the scaled size.
				centerPosition[0] = (int)(v[2] + getImage().getWidth() * v[0] / 2);
				centerPosition[1] = (int)(v[5] + getImage().getHeight() * v[0] / 2);
			}
			return centerPosition;
		}
		/**
		 * 围绕自身中心旋转，并同时旋转第一个子对象（圆盘）
		 * @param angle
		 */
		public void rotate(int angle){
			// postRotate adds to the existing matrix, so steps add up; the pivot is the cached
			// centre and is not recomputed here.
			getMatrix().postRotate(angle, centerPosition[0], centerPosition[1]);
			if(getChildren().size()>0){
				getChildren().get(0).rotate(angle); //默认第一个圆盘
			}
		}
		
		/**
		 * Not updated by rotate; it is the Rect set by setImage or taken over in a swap.
		 */
		public Rect getBoxing(){
			return boxing;
		}
		/** 获取边界，不包含矩阵 */
		public Rect getBoxingNotMatrix(){
			// Uses getX/getY and the raw image size, ignoring the matrix, which matches how the
			// moving heart is drawn; a new Rect is built on each call.
			float[] v = new float[9];   
			getMatrix().getValues(v);
			Rect boxing = new Rect();
			boxing.left = (int)getX(); 
			boxing.top = (int)getY(); 
			boxing.right = boxing.left + getImage().getWidth();
			boxing.bottom = boxing.top + getImage().getHeight();
			return boxing;
		}
		/** 设置边界 */
		public void setBoxing(Rect boxing) { 
			this.boxing = boxing;
		}
		
		public void addChild(Sprite child){
			children.add(child);
		}
		
		public List<Sprite> getChildren() {
			return children;
		}
		public void setChildren(List<Sprite> children) {
			this.children = children;
		}

		public void setCenterRect(Rect centerRect) {
			this.centerRect = centerRect;
		}

		public void setCenterPosition(float[] centerPosition) {
			this.centerPosition = centerPosition;
		} 
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		for(Sprite sprite:hearts){
    		sprite.setVisiable(false);
    	}
		// Slides the door left by DOORMOVESTEP each tick until the total reaches the door's width,
		// then sets victory. Example: width 200 and step 10 take 20 ticks.
		handler.post(new Runnable() { 
			int moveWidth;

			@Override
			public void run() { 
				//门打开
				if(items != null){
					moveWidth += Global.DOORMOVESTEP;
	    			if(items != null){
				    	 items.get(DOOR).setX(items.get(DOOR).getX()-Global.DOORMOVESTEP);
				    }
					if(moveWidth<doorRect.right-doorRect.left){
						handler.postDelayed(this,Global.THREADSLEEPTIME);
					}else{
						isVictory = true;
					}
					postInvalidate();
				}	
			}
	    });
	}
	
	/** 
	 * 获取心形的运动速度 
	 * @param s 碰到的圆盘，为null表示第一次启动
	 **/
	public   float[] getSpeed(Sprite s ){
	 
		// Adds the dial's turn to the heading, stores the unreduced sum back in the tag, then
		// reduces it below 360 to pick one of eight directions; diagonals move stepSpeed on both
		// axes. Example: 180 plus a yellow 90 gives 270, moving left; then a black 135 stores 405,
		// which reduces to 45, moving up-right. Starting from 180 and turning by 90 or 135 keeps
		// the heading a multiple of 45, so one branch always matches.
		int angle =  heart.getTag();
		float[] speed = new float[2];
		// At launch the heart heads straight down and its tag is left unchanged.
		if(s == null){//第一次启动 
			speed[0] = 0;  
			speed[1] = stepSpeed; 
		}else{
			if(s.getTag() == 0){ //转90度
				angle+=90;
			}else{ //转135度
				angle+=135; 
			}
			heart.setTag(angle);
				
			while(angle>=360) angle-=360; 
			if(angle == 0 || angle == 360){//往上走
				speed[0] = 0;  
				speed[1] = -stepSpeed;  
			}else if(angle == 45){//右上
				speed[0] = stepSpeed;  
				speed[1] = -stepSpeed;  
			}else if(angle == 90){//往右边
				speed[0] = stepSpeed;  
				speed[1] = 0;   
			}else if(angle == 135){//右下
				speed[0] = stepSpeed;  
				speed[1] = stepSpeed;   
			}else if(angle == 180){//往下走
				speed[0] = 0;  
				speed[1] = stepSpeed;   
			}else if(angle == 225){//左下
				speed[0] = -stepSpeed;  
				speed[1] = stepSpeed;   
			}else if(angle == 270){//往左边
				speed[0] = -stepSpeed;  
				speed[1] = 0;   
			}else if(angle == 315){//左上
				speed[0] = -stepSpeed;  
				speed[1] = -stepSpeed;   
			}  
		} 
		return speed;
	}
}
