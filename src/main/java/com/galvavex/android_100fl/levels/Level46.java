/*
 * Runs a rotation puzzle on a 3×3 grid of symbol images drawn over the door. Each symbol starts a
 * quarter turn off. Tapping one starts animRunnable, which turns it 90 degrees in 9-degree steps
 * and then records its new orientation, and check() compares all nine against passStatus. When
 * every symbol matches, openTheDoor() adds the next arrow and openDoorRunnable slides the door and
 * the symbols left together, after which a tap on the arrow completes the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level46 extends LevelView {

	private static final int[] ids = {
		R.drawable.level046_1_hd,
		R.drawable.level046_2_hd,
		R.drawable.level046_3_hd,
		R.drawable.level046_4_hd,
		R.drawable.level046_5_hd,
		R.drawable.level046_6_hd,
		R.drawable.level046_7_hd,
		R.drawable.level046_8_hd,
		R.drawable.level046_9_hd};
	/**
	 * Column x and row y positions of the grid cells.
	 */
	private static final float[] beans_x = {162f,278f,394f};
	private static final float[] beans_y = {236f,354f,466f};

	/**
	 * the orientation status of each symbol
	 */
	public enum Orientations{
		STATUS_0, STATUS_90, STATUS_180, STATUS_270;
	}

	/**
	 * Every entry is STATUS_0, so each symbol needs three taps from its starting STATUS_90: 90,
	 * 180, 270, then 360, which wraps to 0.
	 */
	private final static Orientations[] passStatus = { Orientations.STATUS_0,
		Orientations.STATUS_0, Orientations.STATUS_0, Orientations.STATUS_0,
		Orientations.STATUS_0, Orientations.STATUS_0, Orientations.STATUS_0,
		Orientations.STATUS_0, Orientations.STATUS_0 };

	/**
	 * A turn adds 9 degrees per frame until 90 have built up, so each tap gives ten frames.
	 */
	private static final float StepPerRotate = 9;
	private static final float TolerancePerRotate = 90;
	/**
	 * The symbol being turned; isRotate blocks other taps, so it cannot change mid-turn.
	 */
	private int indexRotate;
	private static final String screenBackground="screenBackground";
	private static final String groundShadow="groundShadow";
	private static final String buttonSound = "button";
	private static final String arrow_next = "arrow_next";
	private Handler handler=new Handler();
	private Rect doorRect;
	private Symbol[] symbols;
	private int symbolsSize;
	private int doorWidth;

	private boolean isVictory;
	private boolean isRotate;
	private boolean drawSymbol;

	public Level46(Main context) {
		super(context);

		items.put(screenBackground, new DrawableBean(context, 0, 0, R.drawable.level046_bg_hd, 0));
		items.put(groundShadow, new DrawableBean(context, 22f, 571, R.drawable.level046_shadow_hd, 1));
		// door
		DrawableBean doorLeft = new DrawableBean(context, 126f, 221,R.drawable.level046_door_hd, 2);
		items.put("door_left", doorLeft);
		doorRect = new Rect();
		doorRect.left = (int) doorLeft.getX();
		doorRect.top = (int) doorLeft.getY();
		doorRect.right = (int) doorLeft.getX()+doorLeft.getImage().getWidth();
		doorRect.bottom = (int) doorLeft.getY() + doorLeft.getImage().getHeight();

		// door moving
		doorWidth = doorLeft.getImage().getWidth() + 10;

		// symbols
		symbols = new Symbol[9];
		symbolsSize = symbols.length;
		int columns = beans_x.length;
		int row = 0, col = 0;
		// Fills the grid row by row: col wraps to 0 at 3 and row goes up, so symbol i sits at
		// column i%3, row i/3; e.g. i=5 lands at (394, 354).
		for(int i = 0; i<symbolsSize; i++ ){
			if(col==columns){
				col = 0;
				row++;
			}

			DrawableBean bean = new DrawableBean(context, beans_x[col], beans_y[row], ids[i],
					3);
			// The state and the matrix both start at 90, so the drawn angle matches the recorded
			// orientation.
			symbols[i] = new Symbol(i,bean, Orientations.STATUS_90);
			symbols[i].setRotate(90);
			col++;
		}

		items = Utils.mapSort(items);
		isVictory = false;
		isRotate = false;
		drawSymbol = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Locked touches are skipped, but a redraw is still requested.
		if(!context.isLock) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			{
				// A tap on the arrow ends the level and returns before any symbol lookup.
				if(isVictory && Utils.isContainPoint(items.get(arrow_next), event.getX(), event.getY())){
					context.playSound("victory");
					Level46.super.victory();
					return true;
				}
				// No tap is taken while a turn is running or once the puzzle is solved.
				if(!isRotate && !check()){
					//looking for the symbol
					for(int i=0; i<symbolsSize; i++){
						if(Utils.isContainPoint(symbols[i].ib, event.getX(), event.getY())){
							context.playSound(buttonSound);
							indexRotate = i;
							isRotate = true;
							handler.postDelayed(animRunnable, Global.THREADSLEEPTIME );
							// Only the first symbol under the touch is turned.
							break;
						}
					}
				}
			}
			break;
			}
		}

		if(drawSymbol)  drawSymbol = false;
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Symbols are drawn after super.onDraw, so they appear over whatever it paints.
		for(Symbol s : symbols)
			s.drawSymbol(canvas);
	}

	private float rotate = 0;
	private Runnable animRunnable = new Runnable() {

		@Override
		public void run() {
			if(rotate<TolerancePerRotate){
				rotate+=StepPerRotate;
				symbols[indexRotate].setRotate(
						(int)(symbols[indexRotate].degrees+StepPerRotate));
				// The next step is reposted after 2 ms.
				handler.postDelayed(this, 2);
			}else{
				isRotate = false;
				// rotate is reset so the next tap counts a fresh 90 degrees.
				rotate = 0;
				// This runs after the last setRotate, when degrees is a multiple of 90.
				symbols[indexRotate].changeOrientation();
				if(check()){
					openTheDoor();
				}
			}
			postInvalidate();
		}
	};

	/**
	 * check the orientations of the symbols
	 * @return boolean
	 */
	private boolean check(){
		for(int i = 0; i<symbolsSize; i++){
			if(symbols[i].orien != passStatus[i]) 
				return false;
		}
		return true;
	}
	
	int moveWidth = 0;
	/**
	 * handler for the door opening.
	 */
	Runnable openDoorRunnable = new Runnable(){
		@Override
		public void run() {
			// The slide ends once moveWidth exceeds doorWidth, or at once if items is null, and
			// only then is victory enabled.
			if(null == items || moveWidth> doorWidth){
				isVictory = true;
			}else{
				for(Symbol s: symbols){
					// Symbols move with the door so they slide out of the frame together.
					s.setX(s.ib.getX() - Global.DOORMOVESTEP);
				}
				items.get("door_left").setX(items.get("door_left").getX()-Global.DOORMOVESTEP);
				handler.postDelayed(this, Global.THREADSLEEPTIME);
				moveWidth+=Global.DOORMOVESTEP;
			}
			postInvalidate();
		}
	};
	
	@Override
	public void start() {
		this.addProperty("level045_knife_toolbar_hd");
		context.loadSound(buttonSound);
	}

	@Override
	public void destroy() {
		this.removeProperty("level045_knife_toolbar_hd");
		context.removeSound(buttonSound);
	}

	@Override
	public void openTheDoor() {
		setOpen(true);
		// The next arrow joins items only when the door opens.
		items.put(arrow_next, new DrawableBean(context, 283, 345,R.drawable.level001_button_next_hd, 1));
		items = Utils.mapSort(items);
		handler.postDelayed(openDoorRunnable, 2);
	}

	/**
	 * Holds one grid image with its orientation state and a matrix that places the unchanged
	 * bitmap and turns it about its centre at draw time.
	 */
	class Symbol {
		final int id;
		DrawableBean ib;
		Orientations orien;

		Matrix matrix;
		Point center;
		private Bitmap original;
		Paint paint;
		int degrees;

		public Symbol(int id, DrawableBean ib, Orientations orien) {
			this.id = id;
			this.ib = ib;
			this.orien = orien;
			matrix = new Matrix();
			center = getCenter();
			original = ib.getImage();
			paint = new Paint();
			paint.setAntiAlias(true);
		}

		public void setRotate(int degrees) {
			this.degrees = degrees;
			if (matrix == null)
				matrix = new Matrix();
			else
				matrix.reset();
			
			// The translation comes first and the rotation is about the centre taken at
			// construction, so the image turns in place in its cell.
			matrix.postTranslate(ib.getX(), ib.getY());
			matrix.postRotate(degrees, center.x, center.y);
		}

		// draw image
		public void drawSymbol(Canvas canvas) {
			if(null != original){
				canvas.save();
				// Clipping to doorRect hides the symbols as they slide out of the door frame.
				canvas.clipRect(doorRect);
				canvas.drawBitmap(original, matrix, paint);
				canvas.restore();
				
			}
		}

		// change the orientation
		public void changeOrientation() {
			// Any other angle leaves orien unchanged.
			switch (degrees) {
			case 90:
				orien = Orientations.STATUS_90;
				break;
			case 180:
				orien = Orientations.STATUS_180;
				break;
			case 270:
				orien = Orientations.STATUS_270;
				break;
			case 360:
				// Wrapping to 0 keeps degrees bounded, and the next turn starts again from 90.
				degrees=0;
				orien = Orientations.STATUS_0;
				break;
			default:
				break;
			}
		}

		// move
		public void setX(float x) {
			ib.setX(x);
			// The matrix becomes a plain translation, which drops any rotation; by the time
			// check() has passed, every symbol is at STATUS_0.
			matrix.setTranslate(ib.getX(), ib.getY());
		}

		// get center
		private Point getCenter() {
			// Adding 0.5 before the cast rounds the centre to the nearest pixel.
			int x = (int) (ib.getImage().getWidth() / 2f + ib.getX() + 0.5f);
			int y = (int) (ib.getImage().getHeight() / 2f + ib.getY() + 0.5f);
			return new Point(x, y);
		}
	};
}
