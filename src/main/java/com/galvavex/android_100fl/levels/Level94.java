/*
 * Runs a puzzle level with six tappable lamp mounts, three hooks along the top and three trays
 * along the bottom, each holding a lamp bean that cycles through three preset angles. A tap finds
 * the mount under the finger, advances its lamp's index and rotates the lamp, plus any letter bean
 * attached to it. After every press, the index of each lamp is checked against a target table;
 * when all match, the two door halves slide apart. Once they stop, a tap on the next arrow wins
 * the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;
import java.util.List;

public class Level94 extends LevelViewExtend implements Action.OnActionListener{

	private Paint mPaint = new Paint();

	
	/**
	 * Target angle index for each mount, in the order the mounts were added to mLightDocks.
	 */
	private static final int[] LEVEL_FINISH_DEGREE_INDEX_ARRAY = { 
		1, 0, 2, 1, 0, 2
	};

	private DrawableBeanExtend mArrowNext;
	
	private Bitmap mLightImage;
	
	private Bitmap mEImage;
	
	private Bitmap mTrayImage;

	private Bitmap mHookImage;
	
	/**
	 * Mount beans; each mount's data is a one-element array holding its lamp bean.
	 */
	private ArrayList<DrawableBeanExtend> mLightDocks;
	
	private DrawableBeanExtend mDoorLeft;
	
	private DrawableBeanExtend mDoorRight;
	
	private boolean mIsLevelFinish;
	
	private boolean mIsDoorOpen;
	
	public Level94(Main context) {
		super(context);
		this.mPaint.setColor(Color.RED);
		this.mPaint.setStrokeWidth(2f);
		ArrayList<DrawableBeanExtend> lightDocks = this.mLightDocks = new ArrayList<DrawableBeanExtend>();
		generateAndAddDrawableBean(context, 0, 0, R.drawable.level094_bg, 0,
				null, new Object[] {});

		mArrowNext = generateAndAddDrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 1, null, new Object[] {});
		
		// Both halves are created at the same y; the right half's x is where the shared clip rect
		// below places its start.
		DrawableBeanExtend doorLeft = this.mDoorLeft = generateAndAddDrawableBean(context, 127, 217, R.drawable.level094_door_left, 2,
				null, new Object[] {});
		DrawableBeanExtend doorRight = this.mDoorRight = generateAndAddDrawableBean(context, 320, 217, R.drawable.level094_door_right, 2,
				null, new Object[] {});
		
		// One rect covers both halves: it starts at the left half's x and is as wide as the two
		// widths added together.
		Rect doorClipRect = new Rect(doorLeft.getX(), doorLeft.getY(), doorLeft.getX() + doorLeft.getWidth() + doorRight.getWidth(), doorLeft.getY() + doorLeft.getHeight()); 
		doorLeft.setClipRect(doorClipRect);
		doorRight.setClipRect(doorClipRect);
		
		Bitmap lightImage = this.mLightImage = DrawableBeanExtend.prepareImage(context, R.drawable.level094_light, 0);
		Bitmap eImage = this.mEImage = DrawableBeanExtend.prepareImage(context, R.drawable.level094_light_e, 0);
		Bitmap hookImage = this.mHookImage = DrawableBeanExtend.prepareImage(context, R.drawable.level094_stand_1, 0);
		Bitmap trayImage = this.mTrayImage = DrawableBeanExtend.prepareImage(context, R.drawable.level094_stand_2, 0);
		
		// light data: current degree index, three possible degrees, optional letter bean
		generateAndAddDrawableBean(context, 20, 9, hookImage, 15,
				lightDocks,
				new Object[] {
					generateAndAddDrawableBean(context, 20, 55, lightImage, null, -45f, -1f, 80f, 10, null, new Object[] {2, 0f, -27.5f, -45f, generateAndAddDrawableBean(context, 55, 70, eImage, null, 315f, -1f, -1f, 14, null, new Object[] {})})
				});
		
		generateAndAddDrawableBean(context, 270, 9, hookImage, 15,
				lightDocks,
				new Object[] {
					generateAndAddDrawableBean(context, 270, 55, lightImage, null, 0f, -1f, 80f, 10, null, new Object[] {1, 27.5f, 0f, -27.5f, generateAndAddDrawableBean(context, 305, 70, R.drawable.level094_light_y, 0f, -1f, -1f, 14, null)})
				});
		
		generateAndAddDrawableBean(context, 520, 9, hookImage, 15,
				lightDocks,
				new Object[] {
					generateAndAddDrawableBean(context, 520, 55, lightImage, null, 45f, -1f, 80f, 10, null, new Object[] {0, 45f, 27.5f, 0f, generateAndAddDrawableBean(context, 555, 70, eImage, null, 45f, -1f, -1f, 14, null, new Object[] {})})
				});
		
		// Tray lamps carry only four entries, so the tap handler's length check skips letter
		// rotation for them.
		generateAndAddDrawableBean(context, 20, 549, trayImage, 15,
				lightDocks,
				new Object[] {
					generateAndAddDrawableBean(context, 20, 549, lightImage, null, 225f, -1f, 580f, 10, null, new Object[] {2, 180f, 207.5f, 225f})
				});
		
		generateAndAddDrawableBean(context, 270, 549, trayImage, 15,
				lightDocks,
				new Object[] {
					generateAndAddDrawableBean(context, 270, 549, lightImage, null, 180f, -1f, 580f, 10, null, new Object[] {1, 152.5f, 180f, 207.5f})
				});
		
		generateAndAddDrawableBean(context, 520, 549, trayImage, 15,
				lightDocks,
				new Object[] {
					generateAndAddDrawableBean(context, 520, 549, lightImage, null, 135f, -1f, 580f, 10, null, new Object[] {0, 135f, 152.5f, 180f})
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the context is locked, touches go straight to the base view and no puzzle state
		// changes.
		if(this.context.isLock) {
			return super.onTouchEvent(event);
		}
		
		float x = event.getX();
		float y = event.getY();
		int eventAction = event.getAction();
		
		// Once the level is finished, lamps no longer react. Winning needs both the arrow hit and
		// a door action that has stopped.
		if(mIsLevelFinish) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				if(Utils.isContainPoint(this.mArrowNext, x, y) && this.mIsDoorOpen) {
					this.victory();
					this.context.playSound("victory");
				}
			}
			
			return super.onTouchEvent(event);
		}
		
		switch (eventAction) {
			case MotionEvent.ACTION_DOWN:
				DrawableBeanExtend tempDB = findDrawableBeanByCoordinate(x, y, this.mLightDocks);
				if (tempDB != null) {
					Object[] objects = (Object[]) tempDB.getData();
					// Slot 0 of the mount's data is the lamp bean, so a tap on the hook or tray
					// drives the lamp.
					DrawableBeanExtend lightDrawableBean = (DrawableBeanExtend) objects[0];
					
					Object[] lightObjects = (Object[]) lightDrawableBean.getData();
					int lightIndex = (Integer) lightObjects[0];
					
					// The pre-increment binds before the modulo, so the index cycles 0→1→2→0. For
					// example, index 2 becomes 3 % 3 = 0.
					lightIndex = ++lightIndex % 3;
					
					lightObjects[0] = lightIndex;
					
					// Angles sit at offsets 1–3, one past the index. For the first hook, going
					// from index 2 to 0 rotates the lamp from -45f to 0f.
					float degree = (Float) lightObjects[lightIndex + 1];
					lightDrawableBean.setRotateDegree(degree);
					// Only lamps built with a fifth entry have a letter bean, which is turned to
					// the same angle as the lamp.
					if (lightObjects.length >= 5) {
						DrawableBeanExtend corrector = (DrawableBeanExtend) lightObjects[4];
						corrector.setRotateDegree(degree);
					}
					
				}
				
				// This check runs on every press, including ones that hit no mount.
				if(validateLevelFinish()) {
					this.openTheDoor();
				}
				
				break;

			default:
				break;
		}
		return true;
	}
	
	@Override
	public void openTheDoor() {
		this.setOpen(true);
		// Setting this first means later touches take the finished branch and can no longer rotate
		// lamps.
		this.mIsLevelFinish = true;
		// The halves move in opposite directions, each by its own width, and both report to this
		// level as listener.
		Action moveLeft = new TranslateAction(0, 1, 0, 1, -this.mDoorLeft.getWidth(), 1, 0, 1, 1000, this);
		this.mDoorLeft.runAction(moveLeft);
		Action moveRight = new TranslateAction(0, 1, 0, 1, this.mDoorRight.getWidth(), 1, 0, 1, 1000, this);
		this.mDoorRight.runAction(moveRight);
	}



	@Override
	public void onActionStart(DrawableBeanExtend drawableBeanExtend,
			Action action) {
		
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBeanExtend,
			Action action) {
		// Both door actions call this, so the flag is set as soon as either one stops.
		this.mIsDoorOpen = true;
	}
	
	@Override
	public void start() {
		super.start();
		// start adds these three properties, and destroy removes the same three by name.
		this.addProperty("level045_knife_toolbar_hd");
		this.addProperty("level059_toolbar_torch");
		this.addProperty("level91_toolbar_brush");
	}
	
	@Override
	public void destroy() {
		super.destroy();
		this.removeProperty("level045_knife_toolbar_hd");
		this.removeProperty("level059_toolbar_torch");
		this.removeProperty("level91_toolbar_brush");
	}
	
	/**
	 * All six lamp indices must equal the table. For example, the first hook starts at 2 and needs
	 * 1, which takes two taps (2→0→1).
	 */
	private boolean validateLevelFinish() {

		boolean result = true;

		List<DrawableBeanExtend> docks = this.mLightDocks;
		int size = docks.size();

		int[] correctData = LEVEL_FINISH_DEGREE_INDEX_ARRAY;
		for (int i = 0; i < size; ++i) {
			DrawableBeanExtend dock = docks.get(i);
			Object[] objects = (Object[]) dock.getData();
			// Steps from the mount to its lamp bean, whose slot 0 holds the current angle index.
			objects = (Object[]) ((DrawableBeanExtend) objects[0]).getData();
			result &= ((Integer) objects[0] == correctData[i]);
			
		}

		return result;
	}
}
