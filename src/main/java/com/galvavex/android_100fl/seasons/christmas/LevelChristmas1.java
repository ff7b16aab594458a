/*
 * Runs a four-wheel combination lock. Each wheel holds a digit 0–9 drawn as text, and each of the
 * four up and four down arrows turns two or three neighbouring wheels at once. onTouchEvent
 * changes the shared wheel fields through increase and reduce, and on finger lift compares them
 * with 1, 2, 2, 5. A match calls openTheDoor, which posts myRunnable to slide the door, the two
 * middle arrow pairs and the two middle digits left every 40 ms, clipped to the door frame. When
 * the door is gone, the runnable raises isVictory and isSuccessFlag, so onDraw stops drawing the
 * door and a tap on the next button reports victory.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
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

import java.util.Iterator;
import java.util.Map;

public class LevelChristmas1 extends LevelView {
	private static final String BACKGROUND = "background";
	private static final String NEXT = "str_arrow_next";
	private static final String BUTTON_CLICK = "button";
	private static final String DOORS = "doors";
	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertPath = "level_s016/";
	/**
	 * Each wheel's value is used directly as an index into these arrays, so the wheel fields must
	 * stay within 0–9, which increase and reduce keep.
	 */
	private String[] number1 ={ "0","1","2","3","4","5","6","7","8","9"};
	private String[] number2 ={ "0","1","2","3","4","5","6","7","8","9"};
	private String[] number3 ={ "0","1","2","3","4","5","6","7","8","9"};
	private String[] number4 ={ "0","1","2","3","4","5","6","7","8","9"};
	private int centernumber1=0;
	private int centernumber2=0;
	private int centernumber3=0;
	private int centernumber4=0;
	private Handler myHandler = new Handler();
	/**
	 * Set only when the door has fully slid away; it arms the next button, and it is cleared after
	 * the first accepted tap so victory is reported once.
	 */
	private Boolean isSuccessFlag = false;
	private DrawableBean door;
	private Rect doorRect;
	/**
	 * Cleared by the first run of myRunnable, so the arrows stop turning wheels and the code check
	 * stops firing once the door starts moving.
	 */
	private boolean isclick=true;
	/**
	 * Horizontal centres of the four digits, scaled by the same zoomRate factor; myRunnable shifts
	 * the middle two so those digits travel with the door.
	 */
	private float textCoordinate1 = 60.0f * Global.zoomRate * 0.75f;
	private float textCoordinate2 = (235.0f * Global.zoomRate * 0.75f);
	private float textCoordinate3 =(406.0f * Global.zoomRate * 0.75f);
	private float textCoordinate4 = (580.0f * Global.zoomRate * 0.75f);
	
	private float textY = 415.0f * Global.zoomRate * 0.75f;
	private boolean isVictory =false;
	private DrawableBean drawableBeantop1;
	private DrawableBean drawableBeantop2;
	private DrawableBean drawableBeantop3;
	private DrawableBean drawableBeantop4;
	/**
	 * Each run moves the door one step and reposts itself while the door's right edge is still at
	 * or right of the frame's left edge. For example, with a 300-pixel door and a step of 10, it
	 * moves 31 times, and the 32nd run takes the else branch and sets the victory flags.
	 */
	Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			isclick=false;
			if(items != null){
				float x = items.get(DOORS).getX();
				if(x+items.get(DOORS).getImage().getWidth()>= doorRect.left)
				{
					// Only the middle arrows and digits move with the door; the outer ones stay
					// put.
					items.get(DOORS).setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get("arrow_buttom_2").setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get("arrow_buttom_3").setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get("arrow_top_2").setMoveDistance(-Global.DOORMOVESTEP, 0);
					items.get("arrow_top_3").setMoveDistance(-Global.DOORMOVESTEP, 0);
					textCoordinate2 += -Global.DOORMOVESTEP;
					textCoordinate3 += -Global.DOORMOVESTEP;
					myHandler.postDelayed(this, 40L);
				} else
				{
					isVictory =true;
					isSuccessFlag = true;
				}
				// Redraw is requested from both branches, so the final frame without the door
				// appears once isVictory is set.
				postInvalidate();
			}
		}
	};
	private Paint paint = new Paint();
	public LevelChristmas1(Main context) {
		super(context);
		paint.setColor(-1);
		// The colour -1 is opaque white as an ARGB int. Centre alignment makes the textCoordinate
		// values the centres of the digits.
		paint.setTextSize(50*Global.zoomRate);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Kingthings_Christmas.ttf"));
		items.put(BACKGROUND, new DrawableBean(context, 0, 0, assertPath + "level_s001_bg"+JPG_SUFFIX, 5));
		
		items.put(NEXT, new DrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 6));
		door=new DrawableBean(context, 128, 217, assertPath + "level_s001_door"+PNG_SUFFIX, 10);
		// The frame rectangle is taken from the door's starting bounds and never changes; onDraw
		// clips the door, middle arrows and middle digits to it, so whatever slides left of it is
		// hidden.
		doorRect = new Rect();
		doorRect.left = (int)door.getX();
		doorRect.top = (int)door.getY();
		doorRect.right = (int)door.getX() + door.getImage().getWidth();
		doorRect.bottom = (int)door.getY() + door.getImage().getHeight();
	
		items.put(DOORS, door);
		items.put("door_front", new DrawableBean(context, 128-5, 210, assertPath + "level_s001_door_front"+PNG_SUFFIX, 15));
		items.put("arrow_buttom_1", new DrawableBean(context, 27, 486, assertPath + "level_s001_btn"+PNG_SUFFIX, 20));
		items.put("arrow_buttom_2", new DrawableBean(context, 200, 486, assertPath + "level_s001_btn"+PNG_SUFFIX, 22));	
		items.put("arrow_buttom_3", new DrawableBean(context, 373, 486, assertPath + "level_s001_btn"+PNG_SUFFIX, 24));	
		items.put("arrow_buttom_4", new DrawableBean(context, 545, 486, assertPath + "level_s001_btn"+PNG_SUFFIX, 26));	
		drawableBeantop1 = new DrawableBean(context, 27, 238, assertPath + "level_s001_btn_1"+PNG_SUFFIX, 30);
		drawableBeantop1.setRotate(180);
		items.put("arrow_top_1", drawableBeantop1);
		drawableBeantop2 = new DrawableBean(context, 200, 238, assertPath + "level_s001_btn_1"+PNG_SUFFIX, 32);
		items.put("arrow_top_2", drawableBeantop2);	
		drawableBeantop3 = new DrawableBean(context, 373, 238, assertPath + "level_s001_btn_1"+PNG_SUFFIX, 34);
		items.put("arrow_top_3", drawableBeantop3);	
		drawableBeantop4 = new DrawableBean(context, 545, 238, assertPath + "level_s001_btn_1"+PNG_SUFFIX, 36);
		items.put("arrow_top_4", drawableBeantop4);	
		// Items are re-sorted after all puts; onDraw paints them in the resulting map order.
		items = Utils.mapSort(items);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// After a victory tap, execution falls through to the arrow checks, but isclick is
			// already false by then, so no wheel turns.
			if (isSuccessFlag
					&& Utils.isContainPoint(items.get(NEXT), event.getX(),
							event.getY())) {
				context.playSound("victory");
				super.victory();
				isSuccessFlag = false;
			}
			// Each match ends with break, which leaves the switch, so one touch turns at most one
			// arrow's wheels. Example: from 0,0,0,0, arrow_top_2 gives 1,1,1,0.
			if (isclick) {
				if (Utils.isContainPoint(items.get("arrow_top_1"),
						event.getX(), event.getY())) {
					playbutton();
					centernumber1 = increase(centernumber1);
					centernumber2 = increase(centernumber2);
					this.invalidate();
					break;
				}
				if (Utils.isContainPoint(items.get("arrow_top_2"),
						event.getX(), event.getY())) {
					playbutton();
					centernumber1 = increase(centernumber1);
					centernumber2 = increase(centernumber2);
					centernumber3 = increase(centernumber3);
					this.invalidate();
					break;
				}
				if (Utils.isContainPoint(items.get("arrow_top_3"),
						event.getX(), event.getY())) {
					playbutton();
					centernumber2 = increase(centernumber2);
					centernumber3 = increase(centernumber3);
					centernumber4 = increase(centernumber4);
					this.invalidate();
					break;
				}
				if (Utils.isContainPoint(items.get("arrow_top_4"),
						event.getX(), event.getY())) {
					playbutton();
					centernumber3 = increase(centernumber3);
					centernumber4 = increase(centernumber4);
					this.invalidate();
					break;
				}

				if (Utils.isContainPoint(items.get("arrow_buttom_1"),
						event.getX(), event.getY())) {
					playbutton();
					centernumber1 = reduce(centernumber1);
					centernumber2 = reduce(centernumber2);
					this.invalidate();
					break;
				}
				if (Utils.isContainPoint(items.get("arrow_buttom_2"),
						event.getX(), event.getY())) {
					playbutton();
					centernumber2 = reduce(centernumber2);
					centernumber1 = reduce(centernumber1);
					centernumber3 = reduce(centernumber3);
					this.invalidate();
					break;
				}
				if (Utils.isContainPoint(items.get("arrow_buttom_3"),
						event.getX(), event.getY())) {
					playbutton();
					centernumber2 = reduce(centernumber2);
					centernumber3 = reduce(centernumber3);
					centernumber4 = reduce(centernumber4);
					this.invalidate();
					break;
				}
				if (Utils.isContainPoint(items.get("arrow_buttom_4"),
						event.getX(), event.getY())) {
					playbutton();
					centernumber3 = reduce(centernumber3);
					centernumber4 = reduce(centernumber4);
					this.invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Checked on every finger lift while the wheels still answer, not only after a turn.
			if(isclick&&centernumber1==1&&centernumber2==2&&centernumber3==2&&centernumber4==5)
			openTheDoor();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Wraps forward, so 9 becomes 0.
	 */
	public int increase(int number) {
		number++;
		if (number > 9) {
			number = 0;
		}
		return number;
	}

	/**
	 * Wraps backward, so 0 becomes 9.
	 */
	public int reduce(int number) {
		number--;
		if (number < 0) {
			number = 9;
		}
		return number;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Turns on anti-aliasing and bitmap filtering for everything drawn in this pass.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG));
		if (items != null) {
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = iter.next();
				DrawableBean val = entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = entry.getKey();
					if (val.visiable) {
						if (key.equalsIgnoreCase(NEXT)) {
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), null);
						} else if (key.equalsIgnoreCase("doors")) {
							// After victory the door is skipped entirely rather than drawn
							// clipped.
							if(!isVictory){
								canvas.save();
								canvas.clipRect(doorRect);
								canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),paint);
								canvas.restore();	
							}
					    }
				else if	(key.equalsIgnoreCase("arrow_buttom_2")
							|| key.equalsIgnoreCase("arrow_buttom_3")
							|| key.equalsIgnoreCase("arrow_top_2")
							|| key.equalsIgnoreCase("arrow_top_3")) {
						// The middle arrows are clipped to the frame like the door, so they vanish
						// as they slide out with it.
						canvas.save();
						canvas.clipRect(doorRect);
						canvas.drawBitmap(val.getImage(), val.getX(),
								val.getY(), null);	
						canvas.restore();	
					}
						else {
							canvas.drawBitmap(val.getImage(), val.getX(),
									val.getY(), null);
						}
					}
				}
			}

			// The text is drawn after all bitmaps, so the digits sit on top. The outer digits are
			// unclipped, while the middle ones, drawn between save and restore, are clipped to the
			// frame and disappear with the door.
			canvas.drawText(number1[centernumber1], textCoordinate1, textY, paint);
	        canvas.drawText(number4[centernumber4], textCoordinate4, textY, paint);
	        canvas.save();
			canvas.clipRect(doorRect);
			canvas.drawText(number2[centernumber2], textCoordinate2, textY, paint);	
			canvas.drawText(number3[centernumber3], textCoordinate3, textY, paint);
			canvas.restore();	
		}
	}

	@Override
	public void start() {
	}

	@Override
	public void destroy() {

	}

	private void playbutton() {
		context.playSound(BUTTON_CLICK);
	}

	@Override
	public void openTheDoor() {
		// The runnable is posted rather than called, so the slide begins on the handler's next
		// turn.
		setOpen(true);
		myHandler.post(myRunnable);
	}
}
