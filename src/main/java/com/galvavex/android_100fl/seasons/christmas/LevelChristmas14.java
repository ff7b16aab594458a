/*
 * A dot-joining puzzle drawn on a door: the player taps dots to grow one path from a fixed start
 * dot, and straight runs of dots are added in order. connSprites holds the path in tap order, and
 * each Sprite keeps at most two neighbours, which onDraw renders as lines. Tapping a dot already
 * on the path cuts the path back to it. getDotIndex picks which path dot a new tap extends from,
 * and getAcrossDot with setAcrossSprites adds every dot on the straight segment. When dot 17 is
 * tapped with all 18 dots visited in array order, a Handler slides the door away and then unlocks
 * the next button.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 圣诞 14关
 */
public class LevelChristmas14 extends LevelView {
	private static final String next = "next";
	private String JPG_SUFFIX = ".jpg";
	private String PNG_SUFFIX = ".png";
	private static final String blocks="blocks";
	private static final String door_front="door_front";
	private static final String  hint="hint";
	private static final String door="door";
	private static final String screenBackground = "screenBackground";
	private String assertDec = "xmas/level_s014/";
	private boolean isVictory = false;
	/**
	 * Touch tolerance around each dot for isContain, scaled by Global.zoomRate like the other
	 * layout values.
	 */
	private float deviation = 20 * Global.zoomRate;
	/**
	 * All 18 puzzle dots, where index i holds the dot built from coordinate[i] with num i.
	 */
	private List<Sprite> sprites = new ArrayList<Sprite>();
	/**
	 * The current path in tap order; entry 0 is always sprites[0], which initDot links to the
	 * start dot.
	 */
	private List<Sprite> connSprites = new ArrayList<Sprite>();
	private Sprite currentSprite;
	private Sprite start;
	private Sprite end;
	private final static int SAMEX = 1;
	private final static int SAMEY = 2;
	/**
	 * Dot positions; the array index is also the dot's num, so this order is the exact visiting
	 * order isVictory requires.
	 */
	private float[][] coordinate = {
			{151 , 540 }, {315 , 540 }, {479 , 540 }, {479 , 463 }, {479 , 311 }, 
			{397 , 311 }, {315 , 311 }, {233 , 311 }, {233 , 387 }, {397 , 387 }, 
			{397 , 463 }, {315 , 463 }, {233 , 463 }, {151 , 463 }, {151 , 311 }, 
			{151 , 235 }, {315 , 235 }, {479 , 235 }
	};
	private Handler handler = new Handler();
	private Paint paint = new Paint();
	/**
	 * Fixed at the door's starting bounds so that it clips the door, blocks, lines and dots; while
	 * the door slides left it disappears past this edge.
	 */
	private Rect doorRect;
	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public LevelChristmas14(Main context) {
		super(context);
		paint.setStrokeWidth(3*Global.zoomRate);
		paint.setColor(Color.YELLOW);
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec + "level_s014_bg" + JPG_SUFFIX, 1));
		items.put(next, new DrawableBean(context,283 , 345, R.drawable.level001_button_next_hd, 10));
		items.put(door, new DrawableBean(context, 122, 216, assertDec + "level_s014_door" + PNG_SUFFIX, 20));
		items.put(door_front, new DrawableBean(context, 96.f, 199.f, assertDec + "level_s014_door_front" + PNG_SUFFIX, 35));
		items.put(blocks, new DrawableBean(context, 137, 226, assertDec + "level_s014_blocks" + PNG_SUFFIX, 30));
		items.put(hint, new DrawableBean(context, 218, 569, assertDec + "level_s014_hint" + PNG_SUFFIX, 40));
		doorRect = new Rect();
		doorRect.left = (int)items.get(door).getX();
		doorRect.top = (int)items.get(door).getY();
		doorRect.right = doorRect.left + items.get(door).getImage().getWidth();
		doorRect.bottom = (int)(items.get(door).getY() + items.get(door).getImage().getHeight());
		initDot();
		items = Utils.mapSort(items);
	}

	@Override
	public void start() {
		super.addProperty("level013_toolbar_hammer_hd");
	}

	@Override
	public void destroy() {
		removeProperty("level013_toolbar_hammer_hd");
		// Stops the door animation, which would otherwise keep re-posting itself after the level
		// is torn down.
		handler.removeCallbacks(opendoor);
		start.recycle();
		end.recycle();
		for (int i = sprites.size()-1; i >= 0; i--) {
			sprites.get(i).recycle();
		}
	}
	
	/**
	 * Builds the dots; start and end sit outside sprites and connSprites and only ever appear as
	 * line neighbours.
	 */
	public void initDot(){
		end = new Sprite(context, 479, 216, assertDec + "level_s014_dot" + PNG_SUFFIX, 0 ,0);
		start = new Sprite(context, 122, 540, assertDec + "level_s014_dot" + PNG_SUFFIX, 0 ,0);
		int length = coordinate.length;
		for (int i = 0; i < length; i++) {
			Sprite tmp = new Sprite(context, coordinate[i][0], coordinate[i][1], assertDec
					+ "level_s014_dot" + PNG_SUFFIX, i+50, i);
			sprites.add(tmp);
		}
		// Only the line from the start dot is preset; it is never in connSprites.
		sprites.get(0).getConnSprite().add(start);
		connSprites.add(sprites.get(0));
		//添加特殊点链接
		sprites.get(1).specialDot.add(sprites.get(6));
		sprites.get(1).specialDot.add(sprites.get(16));
		sprites.get(11).specialDot.add(sprites.get(6));
		sprites.get(11).specialDot.add(sprites.get(16));
		sprites.get(6).specialDot.add(sprites.get(1));
		sprites.get(6).specialDot.add(sprites.get(11));
		sprites.get(16).specialDot.add(sprites.get(1));
		sprites.get(16).specialDot.add(sprites.get(11));
	}

	/**
	 * 事件监听
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 按下
				currentSprite = isContain(sprites,event.getX(),event.getY());
				if(currentSprite != null){
					if (connSprites.contains(currentSprite)) {
						changeConnSprite(connSprites.indexOf(currentSprite), currentSprite);
						invalidate();
					} else {
						int index;
						if ((index = currentSprite.isCanDrawLineByRecursion(connSprites)) != - 1) {
							changeConnSprite(index, currentSprite);
							invalidate();
						}
					}
					// Victory needs the last dot tapped, every dot on the path, and isVictory's
					// order check; only then is the end dot linked and the door opened.
					if(currentSprite == sprites.get(17) && sprites.size() == connSprites.size()){
						if(isVictory()){
							currentSprite.addConnSprite(end);
							openTheDoor();
						}
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
		
				break;
			case MotionEvent.ACTION_UP:
				// 抬起
				if (isVictory && Utils.isContainPoint(items.get(next), event.getX(),
						event.getY())) {
					context.playSound("victory");
					super.victory();
				}
				break;
			case MotionEvent.ACTION_CANCEL:

				break;
			}
		}
		return true;
	}

	/**
	 * 控制画图
	 */
	protected void onDraw(Canvas canvas) {
		if (items == null) {
			return;
		}
		for (Iterator<Map.Entry<String, DrawableBean>> iter = items .entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter.next();
			DrawableBean val = entry.getValue();
			if (val == null || val.getImage() == null) {
				continue;
			}
			String str_key = entry.getKey();
			if (val.visiable) {
				// Background, next button, door front and hint are drawn unclipped; door and
				// blocks are clipped to doorRect and hidden after victory.
				if (str_key.equalsIgnoreCase(next)
						|| str_key.equalsIgnoreCase(door_front)
						|| str_key.equalsIgnoreCase(hint)
						|| str_key.equalsIgnoreCase(screenBackground)) {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),null);
					continue;
				} else {
					if(!isVictory){
						canvas.save();
						canvas.clipRect(doorRect);
						canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),null);
						canvas.restore();
					}
				}
			}
		}
		// Lines are drawn before dots so the dot images cover the line ends.
		if(!isVictory){
			canvas.save();
			canvas.clipRect(doorRect);
			for (int i = 0, size = connSprites.size() ; i < size; i++) {
				connSprites.get(i).drawLine(canvas, paint);	
			}
			for (int i = 0, size = sprites.size() ; i < size; i++) {
				sprites.get(i).draw(canvas);	
			}
			canvas.restore();
		}
	}

	//找出包含触摸点的点
	public Sprite isContain(List<Sprite> sprites,float x,float y){
		// Returns the first dot in list order whose area, widened by deviation, contains the
		// point, or null if none does.
		for (int i = 0,size = sprites.size(); i < size; i++) {
			if (Utils.isContainPoint(sprites.get(i), x, y, deviation))
				return sprites.get(i);
		}
		return null;
	}
	/**
	 * 从连接点集合中index 开始改变顶点
	 */
	public void changeConnSprite(int index, Sprite sprite){
		// If index is not the last entry, the path is truncated. The dot at index keeps only its
		// first neighbour, and every later dot loses both links before removal. Tapping an
		// existing path dot therefore makes getAcrossDot(start, start) find nothing, since no two
		// dots share a position, and the tap is only a cut.
		int arg = connSprites.size()-1;
		if (index < arg) {
			connSprites.get(index).removeConnSprite();
			for (int i = arg; i > index; i--) {
				connSprites.get(i).getConnSprite().clear();
				connSprites.remove(i);
			}
		}
		List<Sprite> sprites = getAcrossDot(connSprites.get(index), sprite);
		arg = sprites.size()-1;
		if (arg >= 0) {
			// Links the old path end to the nearest new dot; contains() keeps dots already on the
			// path from being added twice.
			connSprites.get(index).addConnSprite(sprites.get(0));
			for (int j = 0; j <= arg; j++) {
				Sprite tmp = sprites.get(j);
				if (!connSprites.contains(tmp))
					connSprites.add(tmp);
			}
		}
	}
		
	/**
	 * 在点集合中找到所在直线之间的所有点
	 */
	public List<Sprite> getAcrossDot(Sprite start,Sprite end){
		// Example: from dot 0 (151,540) to dot 2 (479,540) this is SAMEY, and dots 1 and 2 lie in
		// x range 151..479 on y=540. They are returned sorted as [1, 2], and dot 1 is linked to 0
		// and 2. The start dot itself is excluded, and a non-aligned pair (case 0) yields an empty
		// list.
		Sprite tmp;
		List<Sprite> acrossSprites = new ArrayList<Sprite>();
		switch (sameXY(start, end)) {
		case  SAMEX ://竖方向上
			for (int i = 0, size = sprites.size(); i < size; i++) {
				tmp = sprites.get(i);
				if(tmp != start){
					if(tmp.getX() == start.getX() && ((tmp.getY()<=start.getY() && tmp.getY()>=end.getY()) || (tmp.getY() >= start.getY() && tmp.getY() <= end.getY())))
						acrossSprites.add(sprites.get(i));
				}
			}
			break;
		case SAMEY ://横方向上
			for (int i = 0, size = sprites.size(); i < size; i++) {
				tmp = sprites.get(i);
				if(tmp != start){
					if(tmp.getY() == start.getY() && ((tmp.getX()<=start.getX() && tmp.getX() >= end.getX()) || (tmp.getX() >= start.getX() && tmp.getX() <= end.getX())))
						acrossSprites.add(sprites.get(i));
				}
			}
			break;
		case 0:
			break;
		}
		setAcrossSprites(acrossSprites, start, end);
		return acrossSprites;
	}
	/**
	 * 判断两个点是否在同一直线上
	 * @param start
	 * @param end
	 * @return 1: x在一直线；2：y在一条直线；0：不在同一直线上
	 */
	public int sameXY(Sprite start,Sprite end){
		if (start.getX() == end.getX())
			return SAMEX;
		else if(start.getY() == end.getY())
			return SAMEY;
		else return 0;
	}
	
	/**
	 * 在直线经过的点 添加连接点的邻居 
	 */
	public void setAcrossSprites(List<Sprite> acrossSprites,Sprite start,Sprite end){
		 // Sorted from start toward end, so each dot links to the one before it (the first links
		 // to start) and the one after it.
		 Collections.sort(acrossSprites, new Compare(start, end));
		 int arg = acrossSprites.size()-1;
		 Sprite tmp;
		 for (int i = 0 ;i <= arg; i++) {
			tmp = acrossSprites.get(i);
			if (i==0)
				tmp.addConnSprite(start);
			else
				tmp.addConnSprite(acrossSprites.get(i-1));
			if(i < arg)
				tmp.addConnSprite(acrossSprites.get(i+1));
		}
	}
	
	/**
	 * Orders dots by distance along the start-to-end direction: ascending y or x when end lies
	 * below or right of start, descending otherwise. It returns 0 for non-aligned pairs and never
	 * returns 0 for aligned ones, even for equal keys.
	 */
	class Compare implements Comparator< Sprite>{
		Sprite start,end;
		public Compare(Sprite start, Sprite end) {
			super();
			this.start = start;
			this.end = end;
		}
		@Override
		public int compare(Sprite sprite1, Sprite sprite2) {
			switch (sameXY(start, end)) {
			case SAMEX:
				return start.getY()<=end.getY() ?(sprite1.getY()<=sprite2.getY()?-1:1):(sprite1.getY()>=sprite2.getY()?-1:1);
			case SAMEY:
				return start.getX()<=end.getX() ?(sprite1.getX()<=sprite2.getX()?-1:1):(sprite1.getX()>=sprite2.getX()?-1:1);
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * 判断是否完成了关卡要求
	 */
	public boolean isVictory(){
		// True only if every path entry's num equals its position, that is, the path so far
		// follows coordinate order from 0 upward.
		for (int i = 0,size = connSprites.size(); i < size; i++) {
			if(connSprites.get(i).getNum() != i)
				return false;
		}
		return true;
	}
	class Sprite extends DrawableBean{
		/**
		 * Line neighbours; addConnSprite caps this at two and rejects self and duplicates, so
		 * extra links are silently dropped.
		 */
		private List<Sprite> connSprite = new ArrayList<Sprite>();
		private int num;
		public List<Sprite> specialDot = new ArrayList<Sprite>();

		public Sprite(Context context, float x, float y, String filePath,int order,int num) {
			super(context, x, y, filePath,order);
			this.num = num;
		}
		public Sprite(Context context, String filePath, int resid,int order) {
			super(context, filePath, resid,order);
		}
		public float getCenterX(){
			return super.getImage() == null ? 0 : super.getX() + super.getImage().getWidth()/2;
		}
		public float getCenterY(){
			return super.getImage() == null ? 0 : super.getY() + super.getImage().getHeight()/2;
		}
		
		public void addConnSprite(Sprite sprite){
			if (sprite != this && !connSprite.contains(sprite) && connSprite.size() != 2) {
				connSprite.add(sprite);
			}
		}
		
		public void removeConnSprite(){
			// With at most two entries, this removes only index 1 and leaves the first neighbour,
			// which is the one toward the path start.
			for (int i = 0,size = connSprite.size(); i < size; i++) {
				if(i != 0)
					connSprite.remove(i);
			}
		}
		
		public void draw(Canvas canvas){
			canvas.drawBitmap(super.getImage(), super.getX(),super.getY(), null);
		}

		public List<Sprite> getConnSprite() {
			return connSprite;
		}

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}
		
		public void drawLine(Canvas canvas,Paint paint){
			for (int i = 0,size = connSprite.size(); i < size; i++) {
				canvas.drawLine(this.getCenterX(), this.getCenterY(), connSprite.get(i).getCenterX(),connSprite.get(i).getCenterY(),paint);
			}
		}
		/**
		 * 判断this是否能和connSprites相连
		 */
		public int isCanDrawLine(List<Sprite> connSprites){
			// Scans the path from its newest entry and returns the first index aligned with this
			// dot on x or y, skipping special partners; -1 if none.
			Sprite temp;
			int index;
			for (int i = connSprites.size()-1 ; i >= 0; i--) {
				temp = connSprites.get(i);
				if(this.getX() == temp.getX() || this.getY() == temp.getY()){
					index = temp.getNum();
					if((index == 1 || index == 11 || index == 6 || index == 16)&&isSpecialDot(temp))
						continue;
					return i;
				}
			}
			return -1;
		}
		/**
		 * 递归判断this是否能和connSprites相连
		 */
		public int isCanDrawLineByRecursion(List<Sprite> connSprites){
			// Starts at the newest path entry. getDotIndex reads the outer connSprites field, not
			// this parameter.
			int index = connSprites.size()-1;
			return getDotIndex(index,false);
		}
		/**
		 * 递归since开始向上查找
		 * @param since
		 * @param hasConnDot 是否找到过和this有关联的点
		 */
		public int getDotIndex(int since,boolean hasConnDot){
			// Walks the path backward. Entries before the first aligned dot, and special partners
			// met then, are skipped. After that the walk stops at the first non-aligned entry or
			// special partner and returns the index just after it, so the result is the oldest dot
			// in the newest aligned run. It returns 0 if the run reaches the path start, and -1 if
			// nothing aligns.
			if(since < 0)
				return -1;
			Sprite temp = connSprites.get(since);
			if(this.getX() == temp.getX() || this.getY() == temp.getY()){
				int index = temp.getNum();
				if(index == 1 || index == 11 || index == 6 || index == 16){
					if(isSpecialDot(temp))
						return hasConnDot ? since + 1 : getDotIndex(since-1,hasConnDot);
					else{
						return since == 0 ? 0 : getDotIndex(since-1, true);
					}
				}
				return since == 0 ? 0 : getDotIndex(since-1, true);
			}	
			return hasConnDot ? since + 1 : getDotIndex(since-1,hasConnDot);
		}
		
		/**
		 * Same test as isCanDrawLine but scanning from the oldest path entry, so it returns the
		 * earliest aligned index.
		 */
		public int isCanDrawLineByUp(List<Sprite> connSprites){
			Sprite temp;
			int index;
			for (int i = 0,size = connSprites.size()  ; i < size; i++) {
				temp = connSprites.get(i);
				if(this.getX() == temp.getX() || this.getY() == temp.getY()){
					index = temp.getNum();
					if((index == 1 || index == 11 || index == 6 || index == 16)&&isSpecialDot(temp))
						continue;
					return i;
				}
			}
			return -1;
		}
		public boolean isSpecialDot(Sprite sprite){
			return specialDot.contains(sprite);
		}
	}
	
	/**
	 * Locks input and starts the slide after one second; opendoor re-locks on each step and
	 * unlocks when done.
	 */
	public void openTheDoor(){
		super.setOpen(true);
		context.isLock = true;
		handler.postDelayed(opendoor, 1000);
	}
	
	Runnable opendoor = new Runnable() {
		
		@Override
		public void run() {
			// Clearing the path removes all lines from the sliding door.
			connSprites.clear();
			context.isLock = true;
			if(items != null){
				float x = items.get(door).getX();
				// Moves door, blocks and dots left by DOORMOVESTEP every THREADSLEEPTIME until the
				// door's right edge passes doorRect.left, so it is fully clipped out; then the
				// next tap on the button wins.
				if((x + items.get(door).getImage().getWidth()) >= doorRect.left){
					items.get(door).setMoveDistance(-Global.DOORMOVESTEP, 0.0f);
					items.get(blocks).setMoveDistance(-Global.DOORMOVESTEP, 0.0f);
					for (int i = 0,size = sprites.size(); i < size; i++) {
						sprites.get(i).setX(sprites.get(i).getX() - Global.DOORMOVESTEP);
					}
					handler.postDelayed(this,
							Global.THREADSLEEPTIME);
				}else {
					isVictory = true;
					context.isLock = false;
				}
				postInvalidate();
			}
		}
	};
}
