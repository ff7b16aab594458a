/*
 * Runs a puzzle level on a 4x4 grid of arrow tiles, where each tile points to one other tile
 * through mapClickSnow. The constructor adds every sprite to the inherited items map, sorts the
 * map and starts a background thread that flickers decorative stars until destroy sets isStop.
 * Touches go through isClickSnow to checkLogic, which accepts a tap only if it continues the chain
 * from the previous tap; a wrong tap resets every tile after a short delay. Once all sixteen tiles
 * are tapped in chain order, openTheDoor slides the door and tiles left frame by frame, and a
 * later tap on the next arrow reports victory.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class LevelChristmas7 extends LevelView {
	public final String str_arrow_next = "arrow_next";
	private final String screenBackground = "screenBackground";
	private final String door = "door";
	private String soundClick = "remove_20111117";
	/**
	 * Set once the last tile closes the chain; from then on a touch only checks the next arrow.
	 */
	private boolean isSuccessFlag = false;
	private String pathSuf = "xmas/level_s007/";
	DrawableBean dbFocus;

	/**
	 * Each tile is tagged with its own index, so the tag read back from a touch also indexes this
	 * array, dbClickSprite and mapClickSnow.
	 */
	DrawableBean[] dbSprite = new DrawableBean[16];
	/**
	 * Highlighted twin of each tile at the same spot, hidden until that tile is accepted; every
	 * twin carries tag 60, which onDraw uses to clip it to the door.
	 */
	DrawableBean[] dbClickSprite = new DrawableBean[16];
	/**
	 * Stars 0-4 are full size and 5-9 are scaled to 0.8, and each has a highlighted twin at the
	 * same index in dbstarHighSprite; StarThread always toggles both members of a pair, so exactly
	 * one of them shows.
	 */
	DrawableBean[] dbstarSprite = new DrawableBean[10];
	DrawableBean[] dbstarHighSprite = new DrawableBean[10];
	
	/**
	 * Columns step by 92 and rows by 86, so index i sits at column i % 4 and row i / 4; index 6 is
	 * at (334, 325).
	 */
	private float[] spriteX = {150.0f, 242.0f, 334.0f, 426.0f,  // 0 -3
									150.0f, 242.0f, 334.0f, 426.0f,  // 4 -7
									150.0f, 242.0f, 334.0f, 426.0f,  // 8 - 11
									150.0f, 242.0f, 334.0f, 426.0f}; // 12 - 15
	
	private float[] spriteY = {239.0f, 239.0f, 239.0f, 239.0f,  // 0 -3
									325.0f, 325.0f, 325.0f, 325.0f,  // 4 -7
									411.0f, 411.0f, 411.0f, 411.0f,  // 8 - 11
									497.0f, 497.0f, 497.0f, 497.0f}; // 12 - 15
	private float[] spriteLineX = {26f, 167f, 317f, 466f, 617f};
	private float[] spriteLineY = {0f, 7f, -9f, -37f, 9f};
	
	private float[] spriteScaleLineX = {70f, 194f, 326f, 465f, 570f};
	private float[] spriteScaleLineY = {87f, 77f, 115f, 77f, 72f};
	
	private float[] spriteStarBigX = {0f, 141f, 292f, 442f, 592};
	private float[] spriteStarBigY = {53f, 74f, 57f, 22f, 74};
	
	private float[] spriteStarScaleX = {51, 175, 307, 445, 551};
	private float[] spriteStarScaleY = {101, 129, 113, 123, 117};
	
	// each piece points to the next piece of the chain
	Map<Integer, Integer> mapClickSnow = new HashMap<Integer, Integer>();
	
	/**
	 * Holds the accepted tags in tap order, with -1 in unused slots; userSelectIndex is the slot
	 * the next tap writes to, so it also counts accepted taps.
	 */
	Integer[] userSelect = new Integer[16];
	int userSelectIndex = 0;

	private String toolbarName1 = "level013_toolbar_hammer_hd";
	private String toolbarName2 = "level_s003_chess";

	public LevelChristmas7(final Main context) {
		super(context);
		items.put(screenBackground, new DrawableBean(context, 0, 0, pathSuf + "level_s007_bg.jpg",0));//background Picture
		items.put(str_arrow_next,new DrawableBean(context, 283, 345,
				R.drawable.level001_button_next_hd, 1));
		
		dbDoor = new DrawableBean(context, 125, 218, pathSuf + "level_s007_door.png", 10);
		doorWidth = dbDoor.getImage().getWidth();
		items.put(door, dbDoor);
		
		// Taken from the door's starting position and never updated, so it stays a fixed window
		// that the sliding door and tiles are clipped to.
		doorRect = new Rect();
		doorRect.left =  (int) dbDoor.getX();
		doorRect.top = (int) dbDoor.getY();
		doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
		doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();
		
		initStaticSprite();
		initDynamicSprite();
		initUserSelect();
		// Runs after both init methods, so the sorted map holds every sprite they added.
		items =Utils.mapSort(items);
		// Started last because it indexes dbstarSprite and dbstarHighSprite, which
		// initStaticSprite fills.
		new StarThread().start();		
	}
	
	/**
	 * Loads the click sound and registers two toolbar properties; destroy removes the same three.
	 */
	public void start()
	{
		context.loadSound(soundClick);
		super.addProperty(toolbarName2);
		super.addProperty(toolbarName1);
	}

	@Override
	public void destroy() {
		// Ends the StarThread loop once its current sleep finishes.
		isStop =true;
		context.removeSound(soundClick);
		super.removeProperty(toolbarName2);
		super.removeProperty(toolbarName1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items != null) {
			DrawableBean val;
			Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, DrawableBean> entry = (Map.Entry<String, DrawableBean>) iter.next();
				val = (DrawableBean) entry.getValue();
				if (val != null && val.getImage() != null) {
					String key = (String) entry.getKey();
					if (val.visiable){
						// The door, the highlighted tiles (tag 60) and the plain tiles are drawn
						// through a clip to the door's original rectangle, so as they slide left
						// during opening, whatever passes the left edge vanishes; every other
						// sprite is drawn unclipped.
						if (!key.equalsIgnoreCase(door) && !(items.get(key).getTag() == 60) && !isMySprite(val))
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), null);
						else {
							canvas.save();
							canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
							canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),null);
							canvas.restore();
						}
					}					
				}
			}
		}
	}

	/**
	 * Compares by reference against dbSprite only, so a highlighted twin at the same position
	 * returns false.
	 */
	public boolean isMySprite(final DrawableBean s) {
		boolean found = false;
		for (DrawableBean sprite : dbSprite) {
			if (sprite == s) {
				found = true;
				break;
			}
		}
		return found;

	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while the context is locked; the door animation clears isLock when
		// it finishes.
		if (context.isLock)
			return true;
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			// After success only the next arrow responds, and tiles can no longer be tapped.
			if (isSuccessFlag) {
				if (Utils.isContainPoint(items.get(str_arrow_next),event.getX(), event.getY())) {
					context.playSound("victory");
					super.victory();
				}
				return true;
			}
		
			// isClickSnow returns the first tile in index order whose bounds contain the touch, or
			// null, so a touch between tiles does nothing.
			DrawableBean dbFocus = isClickSnow(event);
			if (dbFocus != null) {
				context.playSound(soundClick);
				int tag = dbFocus.getTag();
				if (checkLogic(tag)) {
					userSelectIndex = userSelectIndex + 1;
					dbSprite[tag].setVisiable(false);
					dbClickSprite[tag].setVisiable(true);
					invalidate();
					if (isSuccessFlag) {
						openTheDoor();
					}
						return true;
						
				}else {
					// A rejected tap undoes the whole chain: after 80 ms every tile shows its
					// plain image again and the selection is cleared, so the player starts over.
					handler.postDelayed(new Runnable() {
						public void run() {		
							initUserSelect();			
							for(DrawableBean db : dbSprite){
								db.setVisiable(true);
							}
							for(DrawableBean db : dbClickSprite){
								db.setVisiable(false);
							}
							invalidate();
						}
						
					}, 80L);
				}
			}
			break;
		}

		return true;

	}

	/**
	 * Stores the tag in the current slot before deciding, so a rejected tap stays there until the
	 * reset clears it. Only a chain starting at 9 can succeed, since no tile maps to 9: 9, 8, 12,
	 * 13, 14, 15, 11, 10, 6, 7, 3, 2, 1, 5, 4, 0; at 0 the next tile would be 1, already chosen,
	 * with userSelectIndex 15, so isSuccessFlag is set.
	 */
	public boolean checkLogic(int tag){
		userSelect[userSelectIndex] = tag;
		// The first tap may be any tile and has no predecessor to check.
		if(userSelectIndex == 0)
			return true;
		int last = userSelect[userSelectIndex -1];
		int lastTag = mapClickSnow.get(last);
		//We overturn the current snow piece, then check the snow piece corresponding was selected
		if(lastTag == tag){
			dbSprite[tag].setVisiable(false);
			dbClickSprite[tag].setVisiable(true);
			invalidate();
			int futureTag = mapClickSnow.get(tag);
			boolean isHaveSame = false;
			for(int i = 0; i < 16;i++){
				// Looks ahead: if the tile this one points to is already chosen, the chain cannot
				// grow, which wins only on the sixteenth tap and fails on any earlier one.
				if(userSelect[i] == futureTag)
					isHaveSame = true;
			}
			//The chain runs into an already selected piece
			if(isHaveSame){
				//User selected the right answer
				if(userSelectIndex == 15){
					isSuccessFlag = true;					
				}else{
					return false;
				}
			}		
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Wraps a bitmap in a DrawableBean at the given position, layer and tag, and registers it in
	 * items under mapKey; a reused key replaces the earlier sprite.
	 */
	public DrawableBean generateSprite(float x, float y,String mapKey, Bitmap bmp,int layer,int tag,boolean visable){
		DrawableBean dbThree = new DrawableBean(context, x, y, layer);
		dbThree.setVisiable(visable);
		dbThree.setTag(tag);
		dbThree.setImage(bmp);
		items.put(mapKey, dbThree);
		return dbThree;
	}

	public DrawableBean isClickSnow(MotionEvent event) {
		for (DrawableBean db : dbSprite) {
			if (Utils.isContainPoint(db, event.getX(), event.getY())) {
				return db;
			}
		}
		return null;
	}

	/**
	 * Clears every slot to -1, which no tile tag takes, so the lookahead in checkLogic never
	 * matches an empty slot.
	 */
	public void initUserSelect(){
		for (int i = 0; i < 16; i++)
			userSelect[i] = -1;
		userSelectIndex = 0;
	}
	
	
	Handler handler = new Handler();
	public void initDynamicSprite(){
		Bitmap bmpLeft;
		Bitmap bmpDown;
		Bitmap bmpRight;
		Bitmap bmpUp;
		
		Bitmap bmpLeftHigh;
		Bitmap bmpDownHigh;
		Bitmap bmpRightHigh;
		Bitmap bmpUpHigh;
		
		// Each direction has a plain (_1) and a highlighted (_0) bitmap, and one bitmap is shared
		// by every tile of that direction.
		bmpLeft = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_block_l_1.png", 0).getImage();
		bmpLeftHigh = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_block_l_0.png", 0).getImage();
		
		bmpRight = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_block_r_1.png", 0).getImage();
		bmpRightHigh = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_block_r_0.png", 0).getImage();
		
		bmpUp = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_block_u_1.png", 0).getImage();
		bmpUpHigh = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_block_u_0.png", 0).getImage();
		
		bmpDown = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_block_d_1.png", 0).getImage();
		bmpDownHigh = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_block_d_0.png", 0).getImage();

		// These index lists fix each tile's arrow image and must agree with mapClickSnow; for
		// example, tile 9 gets the left image and maps to 8, the tile to its left.
		for(int i =0; i<16;i++){
			if(i==2||i==3||i==5||i==9||i==11)
				dbSprite[i] = generateSprite(spriteX[i], spriteY[i],"origal"+String.valueOf(i), bmpLeft,50,i,true);
			else if(i==0||i==6||i==12||i==13||i==14)
				dbSprite[i] = generateSprite(spriteX[i], spriteY[i],"origal"+String.valueOf(i), bmpRight,50,i,true);
			else if(i==4||i==7||i==10||i==15)
				dbSprite[i] = generateSprite(spriteX[i], spriteY[i],"origal"+String.valueOf(i), bmpUp,50,i,true);
			else
				dbSprite[i] = generateSprite(spriteX[i], spriteY[i],"origal"+String.valueOf(i), bmpDown,50,i,true);
			
		}
		
		for(int i =0; i<16;i++){
			if(i==2||i==3||i==5||i==9||i==11)
				dbClickSprite[i] = generateSprite(spriteX[i], spriteY[i],"default"+String.valueOf(i), bmpLeftHigh,50,60,false);
			else if(i==0||i==6||i==12||i==13||i==14)
				dbClickSprite[i] = generateSprite(spriteX[i], spriteY[i],"default"+String.valueOf(i), bmpRightHigh,50,60,false);
			else if(i==4||i==7||i==10||i==15)
				dbClickSprite[i] = generateSprite(spriteX[i], spriteY[i],"default"+String.valueOf(i), bmpUpHigh,50,60,false);
			else
				dbClickSprite[i] = generateSprite(spriteX[i], spriteY[i],"default"+String.valueOf(i), bmpDownHigh,50,60,false);
			
		}

		// Keys cover all sixteen tiles, so the lookups in checkLogic always find an entry to
		// unbox.
		mapClickSnow.put(0, 1);
		mapClickSnow.put(1, 5);
		mapClickSnow.put(2, 1);
		mapClickSnow.put(3, 2);
		mapClickSnow.put(4, 0);
		mapClickSnow.put(5, 4);
		mapClickSnow.put(6, 7);
		mapClickSnow.put(7, 3);
		mapClickSnow.put(8, 12);
		mapClickSnow.put(9, 8);
		mapClickSnow.put(10, 6);
		mapClickSnow.put(11, 10);
		mapClickSnow.put(12, 13);
		mapClickSnow.put(13, 14);
		mapClickSnow.put(14, 15);
		mapClickSnow.put(15, 11);
	}
	

	/**
	 * Adds five lines, five full and five scaled stars with hidden highlighted copies, and five
	 * height-scaled lines, all on layers 10 and 15, below the tiles on layer 50.
	 */
	public void initStaticSprite() {
		Bitmap bmpLine = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_line.png", 0).getImage();
		Bitmap bmpStarHigh = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_star_1.png", 0).getImage();
		Bitmap bmpStar = new DrawableBean(getContext(), 0, 0, pathSuf+"level_s007_star_0.png", 0).getImage();
		
		Bitmap bmpStartHighScale = initStartImage(bmpStarHigh);
		Bitmap bmpStartScale =  initStartImage(bmpStar);
		
		Bitmap bmpScaleLine1 = initLineImage1(bmpLine);
		Bitmap bmpScaleLine2 = initLineImage2(bmpLine);
		Bitmap bmpScaleLine3 = initLineImage3(bmpLine);
		
		for (int i = 0; i < 5; i++) {
			generateSprite(spriteLineX[i], spriteLineY[i],"line"+i, bmpLine, 10, 0, true);
		}
		
		for(int i =0;i<5;i++){			
			dbstarSprite[i] = generateSprite(spriteStarBigX[i], spriteStarBigY[i],"starlowh"+i, bmpStar,15, i, true);
		}
		
		for(int i =0;i<5;i++){			
			dbstarSprite[i+5] = generateSprite(spriteStarScaleX[i], spriteStarScaleY[i],"scalelowh"+i, bmpStartScale,15, i+5, true);
		}
		
		for(int i =0;i<5;i++){			
			dbstarHighSprite[i] = generateSprite(spriteStarBigX[i], spriteStarBigY[i],"starh"+i, bmpStarHigh,15, i, false);
		}
		
		for(int i =0;i<5;i++){			
			dbstarHighSprite[i+5] = generateSprite(spriteStarScaleX[i], spriteStarScaleY[i],"scaleh"+i, bmpStartHighScale,15, i+5, false);
		}
		
		
		for (int i = 0; i < 5; i++) {
			if (i == 0){
				generateSprite(spriteScaleLineX[i], spriteScaleLineY[i],"scaleline"+i, bmpScaleLine2, 10, i, true);
			}else if(i == 2){	
				generateSprite(spriteScaleLineX[i], spriteScaleLineY[i],"scaleline"+i, bmpScaleLine3, 10, i, true);
			}else{
				generateSprite(spriteScaleLineX[i], spriteScaleLineY[i],"scaleline"+i, bmpScaleLine1, 10, i, true);
			}
			
		}
	}
	
	/**
	 * Shared by the scaling helpers; setScale replaces the whole matrix on each call, so no scale
	 * carries over between them.
	 */
	Matrix matrix = new Matrix();
	/**
	 * Returns a filtered copy shrunk to 80% in both directions; the line helpers shrink only the
	 * height.
	 */
	public Bitmap initStartImage(Bitmap bitmap){
		matrix.setScale(0.8f, 0.8f);
		Bitmap resizeImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true); 
		return resizeImage;
	}
	
	public Bitmap initLineImage1(Bitmap bitmap){
		matrix.setScale(1.0f, 0.8f);
		Bitmap resizeImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true); 
		return resizeImage;
	}
	
	public Bitmap initLineImage2(Bitmap bitmap){
		matrix.setScale(1.0f, 0.4f);
		Bitmap resizeImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true); 
		return resizeImage;
	}
	
	public Bitmap initLineImage3(Bitmap bitmap){
		matrix.setScale(1.0f, 0.2f);
		Bitmap resizeImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true); 
		return resizeImage;
	}
	
	/**
	 * Picks a count from 0 to 9 and returns null for zero; otherwise each entry is a star index
	 * from 0 to 9, repeats allowed, and a star listed twice toggles back.
	 */
	public int[] getRandomArray() {
		Random random = new Random();
		int[] randomArray = null;
		int starNumber = random.nextInt(10);
		if (starNumber > 0) {
			randomArray = new int[starNumber];
			for (int i = 0; i < starNumber; i++) {
				randomArray[i] = random.nextInt(10);
			}
		}
		return randomArray;
	}

	boolean isStop = false;

	class StarThread extends Thread {

		/**
		 * Runs off the UI thread, so it redraws through postInvalidate, once per 200 ms round that
		 * toggled anything.
		 */
		public void run() {
			while (!isStop) {
				int[] result = getRandomArray();
				if (result != null) {
					for (int i = 0; i < result.length; i++) {
						dbstarSprite[result[i]].setVisiable(!dbstarSprite[result[i]].isVisiable());
						dbstarHighSprite[result[i]].setVisiable(!dbstarHighSprite[result[i]].isVisiable());
					}
					postInvalidate();
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	//open the door
	float limitBottom = Utils.convertiOSUnit2CurrentDeviceUnit(650.0f, Global.zoomRate); 
	int beginNumber = 5;
	int moveWidth = 0; 
	float moveStep = 6*Global.zoomRate;
	DrawableBean dbDoor;
	private int doorWidth;
	private Rect doorRect;
	
	/**
	 * Marks the level open and starts the slide on the UI handler.
	 */
	public void openTheDoor()
	{
		this.setOpen(true);
		isSuccessFlag = true;
		handler.post(runnableColse);
	}

	/**
	 * Each frame adds moveStep to moveWidth, shifts the door and all 32 tile sprites left by
	 * moveStep, and reposts itself after 20 ms until moveWidth passes doorWidth. With zoomRate 1,
	 * moveStep is 6, so a door 300 wide takes 50 moves. The int cast truncates each sum, so with a
	 * step of 4.5 moveWidth grows by 4 per frame while the sprites move 4.5.
	 */
	Runnable runnableColse = new Runnable() {
		public void run() {
			if(items!=null)
			{	
				moveWidth = (int) (moveWidth +moveStep);
				if (moveWidth <= doorWidth) 
				{

					items.get(door).setX(items.get(door).getX() - moveStep);
					//move the pieces along with the door
					for(DrawableBean db : dbClickSprite){
						db.setX(db.getX() - moveStep);
					}
					
					for(DrawableBean db : dbSprite){
						db.setX(db.getX() - moveStep);
					}
					invalidate();
					handler.postDelayed(this, 20L);
				}else
				{		
					isSuccessFlag = true;
					// Unlocks touches so the next arrow can be tapped.
					context.isLock = false;
				}
			}
		}
	};
}
