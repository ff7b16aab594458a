/*
 * Runs a puzzle screen where a door carries four rotated copies of one button image, and a
 * seven-step press sequence must be entered on them. Each correct press lights one lamp in a
 * column beside the door. The buttons respond only after the hint found under the leaves has been
 * applied from the toolbar to the wall sprite, which swaps the wall image. Every sprite is
 * registered both in the drawing map and in a hit-test list. When all seven lamps are lit, input
 * is locked and a posted runnable slides the door and buttons left, clipped to the door frame;
 * afterwards the next arrow finishes the level.
 */
package com.galvavex.android_100fl.seasons;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import java.util.Iterator;
import java.util.Map;

public class LevelSeasons6 extends LevelView {
	private static final String screenBackground = "screenBackground";
	public static final String str_arrow_next = "arrow_next";
    private static final String door = "door";
	Paint paint;
	private String soundName = "button";
    private Bitmap bmpAllWall;
    private Bitmap bmpLightWall;
    private boolean isSuccessFlag = false;
    private Rect doorRect;
    private ArrayList<DrawableBean> dbList;
    /**
     * Holds the button tag pressed at each step; only the slot at currentIndex is compared, so
     * leftover entries after a reset do no harm.
     */
    int[] selected  = new int[7];
    /**
     * Expected button tag for each step, where tags 1 to 4 are the buttons rotated 0, 90, 180 and
     * 270 degrees; its seven entries match the seven lamps.
     */
    int[] correct ={1,3,3,4,4,1,4};

	private String PNG_SUFFIX = ".png";
	private String JPG_SUFFIX = ".jpg";
	private String assertDec = "level_s006/";
	/**
	 * Stays false until the wall receives the hint property; until then logic ignores the four
	 * buttons.
	 */
	private boolean isCanTouchBtn = false;
	/**
	 * Next step in the sequence, and also the offset of the lamp to light: step 0 lights tag 200.
	 */
	private int currentIndex = 0;
    Handler handler = new Handler();
    /**
     * Distance slid so far; adding the float step with += truncates it to an int.
     */
    int moveWidth = 0;
    private int doorWidth;
    float moveStep  = Global.DOORMOVESTEP;


    /**
     * Slides the door and the buttons left by moveStep on each tick and reposts itself every
     * THREADSLEEPTIME ms until moveWidth passes doorWidth. It then releases the lock set by
     * checkIsSuccess, which lets the next arrow be touched.
     */
    Runnable runnableColse = new Runnable()
    {
        @Override
        public void run()
        {
            if (items != null) {
                moveWidth += moveStep;

                if (moveWidth <= doorWidth) {
                    items.get(door).setMoveDistance(-moveStep, 0.0f);
                    for(DrawableBean db : dbList) {
                        if (db.getTag() >= 1 && db.getTag() <= 4) {
                            db.setMoveDistance(-moveStep, 0.0f);
                        }
                    }
                    invalidate();
                    handler.postDelayed(this, Global.THREADSLEEPTIME);
                } else {
                    context.isLock = false;
                }
            }
        }
    };



	public LevelSeasons6(Main context) {
		super(context);
        bmpAllWall = Utils.getBitmapFromAssert(context, assertDec + "level_s006_hint_wall_1" + PNG_SUFFIX);
        bmpLightWall = Utils.getBitmapFromAssert(context, assertDec + "level_s006_hint_light" + PNG_SUFFIX);
        dbList = new ArrayList<DrawableBean>();
		items.put(screenBackground, new DrawableBean(context, 0, 0, assertDec + "level_s006_bg" + JPG_SUFFIX, 0));

		items.put(str_arrow_next,new DrawableBean(context,
				283,
				345,
                R.drawable.level001_button_next_hd,
				1));


        DrawableBean dbDoor = new DrawableBean(context,
				124,
				212,
                assertDec + "level_s006_door" + PNG_SUFFIX,
				10);

           dbDoor.setTag(5);
            items.put(door, dbDoor);
            // The extra 10 pixels let the slide run a little past the image width, so the door
            // fully leaves doorRect.
            doorWidth = dbDoor.getImage().getWidth()+10;
        items.put(String.valueOf(5), dbDoor);
        // doorRect keeps the door's starting bounds; it does not follow the slide, and onDraw uses
        // it as the clip region.
        doorRect = new Rect();
        doorRect.left = (int) dbDoor.getX();
        doorRect.top = (int) dbDoor.getY();
        doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth() ;
        doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight() ;
        Bitmap bmp = Utils.getBitmapFromAssert(context, assertDec + "level_s006_btn" + PNG_SUFFIX  );
        // Buttons tagged 1 to 4 share one bitmap, differ only by rotation, and are visible from
        // the start.
        addSpriteToArray( new DrawableBean(context,
                325,
                224,
                30
        ),1,bmp,0.0f,true);

        addSpriteToArray( new DrawableBean(context,
                325,
                398,
                30
        ),2,bmp,90.0f,true);

        addSpriteToArray( new DrawableBean(context,
                135,
                398,
                30
        ),3,bmp,180.0f,true);

        addSpriteToArray( new DrawableBean(context,
                135,
                224,
                30
        ),4,bmp,270.0f,true);

        // The leaves (100) and the hint (101) both hand out the hint; the wall (102) is where it
        // is applied.
        addSpriteToArray(     new DrawableBean(context,
                482,
                573,
                assertDec + "level_s006_leaves" + PNG_SUFFIX,
                25
        ),100);

        addSpriteToArray( new DrawableBean(context,
                499,
                633,
                assertDec + "level_s006_hint" + PNG_SUFFIX ,
                20
        ),101);

        addSpriteToArray( new DrawableBean(context,
                65,
                338,
                assertDec + "level_s006_hint_wall_0" + PNG_SUFFIX,
                20
        ),102);

        // Lamps step down by dis pixels: tag 206 is topmost and 200 lowest, so lamps light from
        // the bottom up as currentIndex grows. Example: tag 203 sits at y = 330 + 3 * 24 = 402.
        float dis = 24.0f;
        addSpriteToArray( new DrawableBean(context,
                57,
                330,
                40
        ),206,bmpLightWall,0.0f,false);

        addSpriteToArray( new DrawableBean(context,
                57,
                330+dis,
                40
        ),205,bmpLightWall,90.0f,false);

        addSpriteToArray( new DrawableBean(context,
                57,
                330+2*dis,
                40
        ),204,bmpLightWall,0.0f,false);

        addSpriteToArray( new DrawableBean(context,
                57,
                330+3*dis,
                40
        ),203,bmpLightWall,0.0f,false);

        addSpriteToArray( new DrawableBean(context,
                57,
                330+4*dis,
                40
        ),202,bmpLightWall,270.0f,false);

        addSpriteToArray( new DrawableBean(context,
                57,
                330+5*dis,
                40
        ),201,bmpLightWall,270.0f,false);

        addSpriteToArray( new DrawableBean(context,
                74,
                330+6*dis,
                40
        ),200,bmpLightWall,90.0f,false);

        // Reassigns items to the sorted map once every sprite is in it; onDraw draws in this map's
        // iteration order.
        items = Utils.mapSort(items);
    }

	@Override
	public void start() {
        // Adds the two toolbar properties that destroy removes again.
        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level013_toolbar_hammer_hd");
		paint = new Paint();
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
        super.removeProperty("level045_knife_toolbar_hd");
        super.removeProperty("level013_toolbar_hammer_hd");
		paint = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (items == null) {
			return;
		}
		Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DrawableBean> entry = iter.next();
			DrawableBean val = entry.getValue();
			if (val == null || val.getImage() == null) {
				continue;
			}
			String key = entry.getKey();
			if (!val.visiable) {
				continue;
			}
			// The background is drawn at its plain position; every other sprite is drawn through
			// its own matrix, so the button rotations apply.
			if (key.equalsIgnoreCase(screenBackground)) {
					canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);
			} else {
				// Tags 1 to 5 are the buttons and the door; after success they are clipped to
				// doorRect, so they disappear at the frame edge while sliding.
				if (isSuccessFlag && val.getTag()>0 && val.getTag() < 6) {
                    canvas.save();
                    canvas.clipRect(doorRect.left, doorRect.top, doorRect.right, doorRect.bottom);
					canvas.drawBitmap(val.getImage(),val.getMatrix(),paint);
                    canvas.restore();
				} else {
					canvas.drawBitmap(val.getImage(),val.getMatrix(),paint);
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the door slides the lock is set, and touches go straight to the superclass.
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// After success only the next arrow responds; other taps fall through.
			if (isSuccessFlag) {
                if (Utils.isContainPoint(items.get(str_arrow_next), event.getX(), event.getY())) {
                    context.playSound("victory");
                    super.victory();
                }
                break;
            }
            // Takes the first sprite in dbList insertion order that contains the point, not
            // necessarily the one drawn on top; a miss consumes the event.
            DrawableBean db = findFocusByCoordinate(event.getX(), event.getY());
            if (db == null ){
                return true;
            }
            logic(db);
            break;
        default:
            break;
        }
        return super.onTouchEvent(event);
    }


    /**
     * Returns while any lamp from 200 to 206 is hidden. Once all seven are lit, it locks input,
     * marks success and starts the door slide after 100 ms.
     */
    public void checkIsSuccess() {
        for(DrawableBean db : dbList) {
            if (db.getTag() >=200 && db.getTag()<=206 && !db.visiable)   {
                return;
            }
        }
        context.isLock = true;
        isSuccessFlag = true;
        handler.postDelayed(runnableColse, 100);
    }


    /**
     * Registers a sprite under its tag string in both items and dbList, setting image, rotation
     * and visibility; a repeated tag replaces the map entry but adds a second list entry.
     */
    public void addSpriteToArray( DrawableBean db,int tag,Bitmap bmp,float rotate,boolean visiable)
    {
        db.setTag(tag);
        db.setImage(bmp);
        db.setRotate(rotate);
        db.setVisiable(visiable);
        dbList.add(db);
        items.put(String.valueOf(db.getTag()),db);
    }

    public void addSpriteToArray( DrawableBean db,int tag)
    {
        db.setTag(tag);
        dbList.add(db);
        items.put(String.valueOf(db.getTag()),db);

    }

	public DrawableBean findFocusByCoordinate(float x , float y) {
		boolean focusDb;
		DrawableBean db;
		int dbCount = dbList.size();
		for (int index = 0; index < dbCount; index++) {
			db = dbList.get(index);
			focusDb = Utils.isContainPoint(db, x, y);
			if(focusDb) {
				return db;
			}
		}
		return null;
	}


    /**
     * Handles a hit sprite in two phases, chosen by isCanTouchBtn: the sequence buttons once the
     * wall is lit, otherwise hint pickup and placement.
     */
    public void logic(DrawableBean db)
    {
        if (isCanTouchBtn && db.getTag() >0 && db.getTag() <5) {
            context.playSound(soundName);
            switch (db.getTag()){
            case 1:selected[currentIndex] = db.getTag();break;
            case 2:selected[currentIndex] = db.getTag();break;
            case 3:selected[currentIndex] = db.getTag();;break;
            case 4:selected[currentIndex] = db.getTag();break;
            }

            // A wrong press hides all seven lamps and restarts at step 0. Example: after 1 and 3,
            // pressing 4 at step 2 (expected 3) resets the sequence.
            if ( selected[currentIndex] != correct[currentIndex]) {
                for(int i = 200 ; i <207;i++){
                    items.get(String.valueOf(i)).setVisiable(false);
                }
                invalidate();
                currentIndex = 0;
                return;
            }
            // A right press lights lamp 200 + currentIndex; checkIsSuccess runs before the
            // increment, so the seventh press at index 6 already sees every lamp lit.
            String key = String.valueOf(currentIndex + 200);
            items.get(key).setVisiable(true);
            invalidate();
            checkIsSuccess();
            currentIndex++;

        }else  if (!isCanTouchBtn ) {
            // The hint can be collected only once, from the leaves or the hint sprite; removing
            // key 101 hides it for drawing and also drops it from hit testing.
            if ( (db.getTag() == 101 || db.getTag() == 100) && items.containsKey(String.valueOf(101))){
                items.get(String.valueOf(101)).setVisiable(false);
                dbList.remove(items.remove(String.valueOf(101)));
                super.addProperty("level_s006_toolbar_hint");
                invalidate();
                return ;
            }
            // The wall accepts only the hint property selected in the toolbar; it then shows the
            // full wall image and the buttons go live.
            if ( db.getTag() == 102 ) {
                String pro = super.getProperty();
                if ( pro != null && pro.equalsIgnoreCase("level_s006_toolbar_hint") ) {
                    db.setImage(bmpAllWall);
                    isCanTouchBtn = true;
                    invalidate();
                }
            }
        }
    }

}
