/*
 * Runs a puzzle level in which the screen stays dimmed until the switch is pressed, and then four
 * grid cells must be tapped in a fixed order to slide the door away to the left. onTouchEvent
 * toggles the light on press and checks taps on release, advancing the shared step counter. When
 * the fourth cell completes the sequence, openTheDoor starts runnable1 on the handler. runnable1
 * moves the door, and the board if one was placed, one step per tick until victory is set. onDraw
 * masks the door and board so they vanish past doorRect.left, then draws the dark overlay and the
 * switch on top.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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

public class Level23 extends LevelView{
	
	public static final String bg="bg";
	private boolean isVictory=false;
	public static final String arrow_next="arrow_next";
	public static final String door="door";
	boolean isMoving=false;
	/**
	 * Set once the board has been placed on the door; after that, taps on the non-sequence cells
	 * no longer reset step.
	 */
	boolean stepupBoard=false;
	private DrawableBean switchBtn;
	private List<Rect> buttons;
	private Paint paint;
	private Rect doorRect;
	private Rect boardRect;
	private Rect rect1,rect2,rect3,rect4;
	
	private static String sound_num="num";
	int step=0; //开关按的步数，四步到头，门开;
	
	boolean lightOn=false;
	boolean isOpen=false; //是否已经开门
	
	public Level23(Main context) {
		super(context);
		
		DrawableBean arrow_next=new DrawableBean(context, 283f, 345f, R.drawable.level001_button_next_hd, 9);
		items.put(Level23.arrow_next, arrow_next);
		
		DrawableBean bgBitmap=new DrawableBean(context, 0, 0, R.drawable.level023_bg_hd, 0);
		items.put(bg, bgBitmap);
		
		// Kept out of items so that onDraw can draw it after the dark overlay, which keeps the
		// switch visible while the light is off.
		switchBtn=new DrawableBean(context, 578f, 500f, R.drawable.level023_button_switch_green_hd, 30);
		
		DrawableBean doorImage=new DrawableBean(context, 127f, 218f, R.drawable.level023_door_hd, 10);
		items.put(door,doorImage);
		
		// Holds the door's starting bounds and never moves; onDraw uses it as the clip mask and
		// runnable1 uses its left edge as the finish line.
		doorRect=new Rect();
		doorRect.left=(int) doorImage.getX();
		doorRect.top=(int) doorImage.getY();
		doorRect.right=(int) doorImage.getX()+doorImage.getImage().getWidth();
		doorRect.bottom=(int) doorImage.getY()+doorImage.getImage().getHeight();
		
		// The map is rebuilt through Utils.mapSort after insertions, and onDraw paints in the
		// resulting iteration order; the same is done after the board is added.
		items=Utils.mapSort(items);
		
		context.loadSound(sound_num);
		
		// 开门顺序：rect1 -> rect2 -> rect3 -> rect4
		rect1=new Rect((int)(300*Global.zoomRate), (int)(330*Global.zoomRate), (int)(340*Global.zoomRate), (int)(370*Global.zoomRate));  //右下
		rect2=new Rect((int)(248*Global.zoomRate), (int)(274*Global.zoomRate), (int)(288*Global.zoomRate), (int)(314*Global.zoomRate));
		rect3=new Rect((int)(194*Global.zoomRate), (int)(218*Global.zoomRate), (int)(234*Global.zoomRate), (int)(258*Global.zoomRate)); //上
		rect4=new Rect((int)(143*Global.zoomRate), (int)(330*Global.zoomRate), (int)(183*Global.zoomRate), (int)(370*Global.zoomRate)); //左下
		
		// These eight cells are the rest of the grid; tapping one of them resets step to 0.
		buttons = new ArrayList<Rect>();
		buttons.add(new Rect((int)(300*Global.zoomRate), (int)(218*Global.zoomRate), (int)(340*Global.zoomRate), (int)(258*Global.zoomRate))); //1右上
		buttons.add(new Rect((int)(248*Global.zoomRate), (int)(218*Global.zoomRate), (int)(288*Global.zoomRate), (int)(258*Global.zoomRate))); //2上
		buttons.add(new Rect((int)(143*Global.zoomRate), (int)(218*Global.zoomRate), (int)(183*Global.zoomRate), (int)(258*Global.zoomRate))); //3左上
		buttons.add(new Rect((int)(300*Global.zoomRate), (int)(274*Global.zoomRate), (int)(340*Global.zoomRate), (int)(314*Global.zoomRate))); //4右边
		buttons.add(new Rect((int)(194*Global.zoomRate), (int)(274*Global.zoomRate), (int)(234*Global.zoomRate), (int)(314*Global.zoomRate))); //5中
		buttons.add(new Rect((int)(143*Global.zoomRate), (int)(274*Global.zoomRate), (int)(183*Global.zoomRate), (int)(314*Global.zoomRate))); //6左边
		buttons.add(new Rect((int)(194*Global.zoomRate), (int)(330*Global.zoomRate), (int)(234*Global.zoomRate), (int)(370*Global.zoomRate))); //7
		buttons.add(new Rect((int)(248*Global.zoomRate), (int)(330*Global.zoomRate), (int)(288*Global.zoomRate), (int)(370*Global.zoomRate))); //8下
		
		// Mask area for the board while it slides; it shares doorRect.left, so the board
		// disappears at the same line as the door.
		boardRect=new Rect(doorRect.left, (int)(174*Global.zoomRate), (int)(376*Global.zoomRate), (int)(415*Global.zoomRate));
		
		paint=new Paint();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is ignored while context.isLock is set, but true is always returned so that
		// the rest of the gesture is still delivered.
		if(!context.isLock){
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				if(!isVictory){
					// The switch reacts on ACTION_DOWN, while all other taps are handled on
					// ACTION_UP.
					if(Utils.isContainPoint(switchBtn, event.getX(), event.getY())){
						lightOn=!lightOn;
						if(lightOn){
							switchBtn.setImage(R.drawable.level023_button_switch_white_hd);
						}else{
							switchBtn.setImage(R.drawable.level023_button_switch_green_hd);
						}
						invalidate();
					}
				}
			}else if(event.getAction()==MotionEvent.ACTION_MOVE){
				
			}else if(event.getAction()==MotionEvent.ACTION_UP){
				// Placing the board needs the light on, a release over the door, and the board
				// item as the current property; it happens only once.
				if(!isVictory&&lightOn&&Utils.isContainPoint(items.get(door), event.getX(), event.getY())){
					String _pro=getProperty();
					if(!stepupBoard&&_pro!=null&&_pro.equalsIgnoreCase("level016_toolbar_board_hd")){
						stepupBoard=true;
						items.put("board", new DrawableBean(context, 145, 231, R.drawable.level016_board_hd, 30));
						items=Utils.mapSort(items);
						
						this.invalidate();
					}
				}
				
				// Tracing the sequence: rect1 sets step to 1, rect2 with step 1 sets 2, rect3 with
				// step 2 sets 3, and rect4 with step 3 opens the door. Any other order resets step
				// to 0. Because rect1 always sets 1, taps of rect1, rect1, rect2 still reach step
				// 2.
				if(!isVictory&&lightOn){
					if(rect1.contains((int)event.getX(), (int)event.getY())){
						step=1;
						context.playSound(sound_num);
					}else if(!isOpen&&rect2.contains((int)event.getX(), (int)event.getY())){
						context.playSound(sound_num);
						if(step==1){
							step=2;
						}else{
							step=0;
						}
					}else if(!isOpen&&rect3.contains((int)event.getX(), (int)event.getY())){
						context.playSound(sound_num);
						if(step==2){
							step=3;
						}else{
							step=0;
						}
					}else if(!isOpen&&rect4.contains((int)event.getX(), (int)event.getY())){
						context.playSound(sound_num);
						if(step==3){
							openTheDoor();
						}else{
							step=0;
						}
					}else if(!stepupBoard){
						for(Rect r:buttons){
							if(r.contains((int)event.getX(), (int)event.getY())){
								step=0;
								context.playSound(sound_num);
								break;
							}
						}
					}
				}
				
				// The arrow is accepted only after the slide has finished and isVictory is set.
				if(Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())&&isVictory){
					removeProperty("level016_toolbar_board_hd");
					context.playSound("victory");
					super.victory();
				}
			}
		}
		return true;
	}
	
	Handler handler=new Handler();
	/**
	 * Moves the door left by Global.DOORMOVESTEP every Global.THREADSLEEPTIME; isMoving switches
	 * the board to masked drawing.
	 */
	Runnable runnable1=new Runnable() {

		@Override
		public void run() {
			if(items!=null){
				isMoving=true;
				float x=items.get(door).getX();
				// The slide continues while the door's right edge is still at or right of
				// doorRect.left. Once the whole door has passed that line, the level is marked
				// won.
				if(x+items.get(door).getImage().getWidth()>=doorRect.left){
					items.get(door).setX(items.get(door).getX()-Global.DOORMOVESTEP);
					
					DrawableBean board = items.get("board");
					if(board!=null){
						board.setX(board.getX()-Global.DOORMOVESTEP);
					}
					
					// Reposts itself; the chain ends only through the else branch.
					handler.postDelayed(this, Global.THREADSLEEPTIME);
				}else{
					isVictory=true;
				}
				postInvalidate();
			}
		}
	};

	@Override
	public void openTheDoor() {
		// Setting step to 4 marks the sequence as used up before the slide is posted onto the
		// handler's looper.
		setOpen(true);
		isOpen=true;
		step=4;
		handler.post(runnable1);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(items!=null){
			Iterator<Map.Entry<String,DrawableBean>> iter=items.entrySet().iterator();
			Map.Entry<String,DrawableBean> entry;
			while (iter.hasNext()) {
				entry=iter.next();
				DrawableBean val = entry.getValue();
				String key = entry.getKey();
				// A layer is saved, the visible area is filled, and the door bitmap is composited
				// with SRC_IN, so only door pixels that overlap the fill remain.
				if(key.equalsIgnoreCase(door)&&doorRect!=null){
					paint.setFilterBitmap(false);
					int sc1=canvas.saveLayer(doorRect.left,doorRect.top,doorRect.right,doorRect.bottom, null,Canvas.ALL_SAVE_FLAG);
					
					// The fill spans from doorRect.left to the door's current right edge. For
					// example, with x=127-40 and width 100, the fill covers 127 to 187, and the 40
					// pixels left of 127 are hidden.
					canvas.drawRect(doorRect.left, doorRect.top, val.getX()+val.getImage().getWidth(), doorRect.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					
					// The xfermode is cleared so that later draws using this shared paint
					// composite normally.
					paint.setXfermode(null);
					canvas.restoreToCount(sc1);
				}else if(key.equalsIgnoreCase("board")&&isMoving){
					paint.setFilterBitmap(false);
					int sc1=canvas.saveLayer(boardRect.left,boardRect.top,boardRect.right,boardRect.bottom, null,Canvas.ALL_SAVE_FLAG);
					
					canvas.drawRect(boardRect.left, boardRect.top, val.getX()+val.getImage().getWidth(), boardRect.bottom, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
					
					paint.setXfermode(null);
					canvas.restoreToCount(sc1);
					
					
				}else{
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
				}
			}
		}
		
		if(!lightOn){
			// Covers everything drawn so far with black at alpha 210 of 255. The switch is drawn
			// after this, so it stays bright.
			canvas.drawARGB(210, 0, 0, 0);
		}
		canvas.drawBitmap(switchBtn.getImage(), switchBtn.getX(), switchBtn.getY(), null);
	}
	

	@Override
	public void start() {
		// These toolbar items are added when the level starts and are removed again in destroy.
		addProperty("level013_toolbar_hammer_hd");
		addProperty("level016_toolbar_screwdriver_hd");
		addProperty("level016_toolbar_board_hd");
	}

	@Override
	public void destroy() {
		super.removeProperty("level013_toolbar_hammer_hd");
		super.removeProperty("level016_toolbar_screwdriver_hd");
		super.removeProperty("level016_toolbar_board_hd");
		context.removeSound(sound_num);
		// Sets buttons to null, so any touch handled after destroy would fail in the cell loop.
		buttons.clear();
		buttons=null;
	}
}
