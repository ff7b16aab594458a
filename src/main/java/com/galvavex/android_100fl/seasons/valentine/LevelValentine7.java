/*
 * Runs a five-light puzzle in which each light cycles through three states on tap. Each state
 * gives the light its own image and position and adds the light's fixed value to one of three
 * totals drawn at the bottom. Tapping a light's square advances its state, reloads it and
 * recomputes the totals. When the totals reach 2, 1 and 4, the door slides left on a Handler loop
 * with input locked, after which the door is hidden and the next button ends the level. start()
 * and destroy() do nothing here.
 */
package com.galvavex.android_100fl.seasons.valentine;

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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelValentine7 extends LevelView{ 
	private final static String str_door="door";
	private final static String str_door_front="door_front";
	private final static String str_light="light";
	private final static String screenBackground="screenBackground";
	private final static String next="next";
	private String PNG_SUFFIX=".png";
	private String JPG_SUFFIX=".jpg";
	private String assertDec="valentine/level_s012/";
	private String[] lightNames={"level_s012_light1", "level_s012_light2","level_s012_light3", 
				"level_s012_light4", "level_s012_light5","level_s012_light6", "level_s012_light7", 
				"level_s012_light8", "level_s012_light9"};		
	/**
	 * Row i gives, for each state, the index into lightNames of light i's image.
	 */
	private int [][] lightImageIndex={{0,5,6,},
											   {7,3,4,},
											   {1,0,5,},
											   {8,7,3,},
											   {2,1,0,},};
	/**
	 * Row i holds the x,y pairs for states 0, 1 and 2 of light i, picked through getCoorIndex.
	 */
	private float [][] coordinate={{11,66,50,66,50,66},
												   {8,66,179,66,169,66},
												   {8,66,249,66,294,66},
												   {11,66,248,66,418,66},
												   {8,66,249,66,488,66},};
	/**
	 * Every light starts in state 2, so at first every value goes into the third total, which is
	 * 4-3+2-1+5 = 7.
	 */
	private int [] states={2,2,2,2,2};
	/**
	 * Top-left corners of the five tap squares, before scaling.
	 */
	private int[][] rectCoor={{42,62},{155,62},{279,62},{399,62},{520,62}};
	private ArrayList<Rect> clickRects=new ArrayList<Rect>();
	/**
	 * Layout uses 0.75 of the global zoom; at a global zoom of 1 the first tap square spans x 31
	 * to 92.
	 */
	private float zoomRate=Global.zoomRate*0.75f;
	private float clickRectWidth=82*zoomRate;
	private DrawableBean currentSprite;
	private int num1=0;
	private int num2=0;
	private int num3=0;
	/**
	 * Set only after the door has fully slid away; the isVictory() method instead tests the
	 * totals.
	 */
	private boolean isVictory=false;
	private Rect doorRect;	
	private ArrayList<DrawableBean> lights=new ArrayList<DrawableBean>();
	private float textX1=80*zoomRate;
	private float textX2=320*zoomRate;
	private float textX3=562*zoomRate;
	private float textY=652*zoomRate;;
	/**
	 * The value each light adds to the total for its current state.
	 */
	private int[] light_num={4,-3,2,-1,5};
	private Paint paint;
	
	public LevelValentine7(final Main context) {
		super(context);		
		
		paint=new Paint();
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(55*Global.zoomRate);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/BELL_.TTF"));
		
		items.put(screenBackground, new DrawableBean(context,0,0,assertDec+"level_s012_bg"+JPG_SUFFIX,1));
		items.put(next, new DrawableBean(context,283,345,R.drawable.level001_button_next_hd,10));
		items.put(str_door, new DrawableBean(context,129,219,assertDec+"level_s012_door"+PNG_SUFFIX,20));
		items.put(str_door_front, new DrawableBean(context,109,203,assertDec+"level_s012_door_front"+PNG_SUFFIX,70));
		
		// Covers exactly the door image; the slide ends once the door has fully left it.
		doorRect=new Rect();
		doorRect.left=(int)items.get(str_door).getX();
		doorRect.top=(int)items.get(str_door).getY();
		doorRect.right=doorRect.left+items.get(str_door).getImage().getWidth();
		doorRect.bottom=doorRect.top+items.get(str_door).getImage().getHeight();
		
		initLight();		
		for(int i=0;i<5;i++){
			Rect rect=new Rect();
			rect.left=(int)(rectCoor[i][0]*zoomRate);
			rect.top=(int)(rectCoor[i][1]*zoomRate);
			rect.right=(int)(rect.left+clickRectWidth);
			rect.bottom=(int)(rect.top+clickRectWidth);
			clickRects.add(rect);
		}
		setNum();
		
		items=Utils.mapSort(items);	
	}
	
	public void initLight(){
		for(int i=0;i<5;i++){
			int x=getCoorIndex(states[i], 0);
			int y=getCoorIndex(states[i], 1);
			// Each light is kept both in lights, for lookup by tap index, and in the item map, for
			// drawing.
			DrawableBean light=new DrawableBean(context,coordinate[i][x],coordinate[i][y],assertDec+lightNames[lightImageIndex[i][states[i]]]+PNG_SUFFIX,80+i);
			lights.add(light);
			items.put(str_light+i, light);
		}
	}
	
	public void setNum(){
		// Totals are rebuilt from zero each time; with states 1,1,0,2,2 they come to 2 (light 2),
		// 1 (4-3) and 4 (-1+5), which wins. Case 3 never occurs because states cycle mod 3.
		num1=num2=num3=0;
		for(int i=0;i<5;i++){
			switch (states[i]){
			case 0:
				num1+=light_num[i];
				break;
			case 1:
				num2+=light_num[i];
				break;
			case 2:
				num3+=light_num[i];
				break;
			case 3:
				break;
			}
		}
	}
	
	public int getCoorIndex(int state,int which){
		// which 0 gives the x and which 1 the y of a state's pair; state 1's y is at index 3.
		return state*2+which;
	}
	
	public void start() {		
	}

	public void destroy() {
	}

	private Handler handler=new Handler();

	public boolean onTouchEvent(MotionEvent event) {
		if(!context.isLock){
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:				
				// Only the first square containing the point counts; after each change the totals
				// are rechecked, and a match starts the door.
				int index=isContain(clickRects, event.getX(), event.getY());
				if(index!=-1&&!isVictory){
					rectClick(index);
					setNum();
					invalidate();
					if(isVictory()){
						openTheDoor();
					}
				}
				// The next button only responds once the door slide has finished.
				if(isVictory){
					if(Utils.isContainPoint(items.get(next), event.getX(), event.getY())){
						context.playSound("victory");
						super.victory();
					}
				}
			break;
			case MotionEvent.ACTION_MOVE:			
			break;
				
			case MotionEvent.ACTION_UP:	
			break;
		}
		}
		// Returning true keeps later events of the gesture coming to this view.
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (null != val) {
					if (val != null && val.getImage() != null) {
						String key = entry.getKey();
						if(val.visiable){
							// The door is clipped to its rectangle and skipped entirely once the
							// slide ends, so the opened doorway stays empty.
							if (key.equalsIgnoreCase(str_door)) {
								if (!isVictory) {
									canvas.save();
							        canvas.clipRect(doorRect);
							        canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
							        canvas.restore();
								}
								continue;
							}	
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						}						
					}
				}
			}
			// The totals are drawn after all items so they sit on top.
			canvas.drawText(String.valueOf(num1), textX1, textY, paint);
			canvas.drawText(String.valueOf(num2), textX2, textY, paint);
			canvas.drawText(String.valueOf(num3), textX3, textY, paint);
		}
	}
	
	/**
	 * Returns the first index whose rect contains the point, or -1 if none does.
	 */
	public int isContain(List<Rect> rects,float x,float y){
		int s=rects.size();
		for(int i=0;i<s;i++){
			if(Utils.isInRect(rects.get(i), x, y)){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Change the light:
	 * 1.setImage; 2.setCurrentPosition
	 */
	public void rectClick(int index){
		// The state cycles 2, 0, 1, 2; the old bitmap is recycled before the new asset loads, then
		// the light moves to the new state's scaled position.
		currentSprite=lights.get(index);
		states[index]=(states[index]+1)%3;
		currentSprite.getImage().recycle();
		currentSprite.setImageAssets(assertDec+lightNames[lightImageIndex[index][states[index]]]+PNG_SUFFIX);
		int x=getCoorIndex(states[index], 0);
		int y=getCoorIndex(states[index], 1);
		currentSprite.setX(coordinate[index][x]*zoomRate);
		currentSprite.setY(coordinate[index][y]*zoomRate);
	}
	
	public boolean isVictory(){
		return num1==2&&num2==1&&num3==4;
	} 

	@Override
	public void openTheDoor() {
		setOpen(true);
		// The slide begins after one THREADSLEEPTIME delay.
		handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
	}
	
	Runnable opendoor=new Runnable() {

		@Override
		public void run() {
			// Touches stay locked for the whole slide and are released only when it ends.
			context.isLock=true;
			if(items!=null){
				float x=items.get(str_door).getX();
				// The door keeps stepping left while its right edge is at or right of
				// doorRect.left; once it is fully outside the clip, the door is hidden and the
				// next button is enabled.
				if(x+items.get(str_door).getImage().getWidth()>=doorRect.left){
					items.get(str_door).setMoveDistance(-Global.DOORMOVESTEP, 0);
					handler.postDelayed(opendoor,Global.THREADSLEEPTIME);
				}else{
					isVictory=true;
					context.isLock=false;
				}
				postInvalidate();
			}
		}
	};
}
