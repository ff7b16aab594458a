/*
 * Runs a two-dial timing puzzle: the player picks up the hand item, then taps the plate to reveal
 * the second dial and arm the button. Holding the button makes both dials swing while a countdown
 * runs. On release, validateLevelFinish checks the current dial angles against the angle windows
 * that fillData stores for the current stage. A match turns one light green and moves to the next
 * stage, while a miss resets all three lights. Three passes call openTheDoor, which slides the
 * door and every sprite over it up with one shared action, and every index lookup relies on the
 * mDbList order set in the constructor.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.ActionQueue;
import com.galvavex.android_100fl.action.RotateAction;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 第113关
 * 按下按钮两个转盘开始摆动，松开时两个转盘都停在指定范围内则亮一盏灯，
 * 依次亮三盏灯，门打开
 *
 */
public class Level113 extends LevelViewExtend implements Action.OnActionListener {
	/**
	 * Set by onActionStop once the door slide finishes; the next arrow reacts only after this.
	 */
	private boolean mIsDoorOpen = false;
	// 是否结束
	private boolean mIsLevelFinish;
	private DrawableBeanExtend mArrowNext;
	private final static String btn_click = "levela011_loosebutton";
	private final static String btn_press = "levela011_pressbutton";
	// 资源文件夹名称
	private String assertDec = "annex/level13/";
	// 门对象
	private DrawableBeanExtend door;
	// 门打开的动画
	private Action mDoorOpenAction;
	public int[] currentOrder = new int[] { 1,2,3,4};//当前顺序
	public int[] correctOrder = new int[] { 2,4,1,3};//正确的按钮顺序
	public Bitmap[] btnBmp = new Bitmap[2];//按钮图片
	public Bitmap[] plateBmp = new Bitmap[3];
	public Bitmap[] numberBmp = new Bitmap[6];
	public boolean isCanBtn = false;
	/**
	 * Swing amplitude in degrees: the dials rest at -53 (index 2) and +53 (index 3) and swing
	 * between these limits.
	 */
	public int degree = 53;
	/**
	 * Pivot shared by both dials for every rotation, converted from design coordinates.
	 */
	public int priotX =  convertCoordinate(323);
	public int priotY = convertCoordinate(492);
	/**
	 * Stages passed so far, 0 to 3; it also indexes the next light to turn green and picks the
	 * plate image.
	 */
	public int currentPassNumber = 0;
	private DrawableBeanExtend mPlate;
	private DrawableBeanExtend mNumber;
	private DrawableBeanExtend mPlate_up;
	private DrawableBeanExtend mPlateHand;
	private DrawableBeanExtend[] lightList;
	Bitmap redBmp;
	Bitmap greenBmp;
	/**
	 * Keyed by stage 1 to 3; each value holds open angle intervals {low, high}. redMap is checked
	 * against the dial at mDbList index 3, and greenMap against index 2.
	 */
	public Map<Integer,List<Integer[]>> redMap;
	public Map<Integer,List<Integer[]>> greenMap;
	
	/**
	 * Touchable items in fixed order: 0 the button, 1 the hand item, 2 the first dial, 3 the
	 * second dial; the trailing 2 and 1 given to the button and hand are the numbers onTouchEvent
	 * reads back.
	 */
	private ArrayList<DrawableBeanExtend> mDbList;

	Rect doorRect;

	public Level113(Main context) {
		super(context);

		int index = 0;
		// 添加背景图片

		generateAndAddDrawableBean(context, 0, 0,generateBmpFromAssert(assertDec + "level113_bg.jpg"), index++, null);
		mArrowNext = generateAndAddDrawableBean(context, 283, 342,R.drawable.level001_button_next_hd, index++, null);
		door = generateAndAddDrawableBean(context, 117, 220,generateBmpFromAssert(assertDec + "level113_door.png"), index, null);
		generateAndAddDrawableBean(context, 112, 192,generateBmpFromAssert(assertDec + "level113_door_front.png"), index, null);
		// Slides up by the door's full height over 1250 ms with this level as listener. The same
		// instance is later run on every sprite that rises with the door.
		mDoorOpenAction = new TranslateAction(0, 1, 0, 1, 0, 1, -door.getHeight(), 1, 500 * 2 + 250,this);
		//门剪切区域
		doorRect = new Rect(door.getX(),door.getY() + 13, door.getX() + door.getWidth(),door.getY() + door.getHeight());
		//设置门剪切区域
		door.setClipRect(doorRect);

		// Index 1 holds plate_3 and index 2 holds plate_2; onTouchEvent picks the image by
		// currentPassNumber after each pass.
		plateBmp[0] = generateBmpFromAssert(assertDec + "level113_plate_1.png");
		plateBmp[1] = generateBmpFromAssert(assertDec + "level113_plate_3.png");
		plateBmp[2] = generateBmpFromAssert(assertDec + "level113_plate_2.png");
		for (int i = 0; i < numberBmp.length; i++) {
			// numberBmp[5] is the idle countdown face; timeRunnable shows 4 down to 1.
			numberBmp[i] = generateBmpFromAssert(assertDec + "level113_number_"+ i + ".png");
		}
		btnBmp[0] = generateBmpFromAssert(assertDec + "level113_btn.png");
		btnBmp[1] = generateBmpFromAssert(assertDec + "level113_btn_1.png");

		mDbList = new ArrayList<DrawableBeanExtend>();

		//下面的按钮
		DrawableBeanExtend btn = generateAndAddDrawableBean(context, 259, 623,btnBmp[0], null, 10, mDbList,2);
		//六边形手
		DrawableBeanExtend hand = generateAndAddDrawableBean(context, 500, 555,generateBmpFromAssert(assertDec + "level113_hand.png"), null, 10, mDbList,1);
		//红色转盘
		DrawableBeanExtend handRed = generateAndAddDrawableBean(context, 312, 261,generateBmpFromAssert(assertDec + "level113_hand_2.png"), null, 40, mDbList);
		// Starts at -degree, the rest angle that the miss path and resumeStatus(0) restore.
		handRed.setRotateDegree(-degree, priotX, priotY);
		//绿色转盘
		DrawableBeanExtend handGreen = generateAndAddDrawableBean(context, 312, 261,generateBmpFromAssert(assertDec + "level113_hand_1.png"), null, 40, mDbList);
		// Stays hidden, and the button stays disabled, until the hand item is used on the plate.
		handGreen.setVisiable(false);
		
		mPlateHand = generateAndAddDrawableBean(context, 128, 201,generateBmpFromAssert(assertDec + "level113_plate_hand.png"), null, 15, null);
		mPlate_up = generateAndAddDrawableBean(context, 128, 201,generateBmpFromAssert(assertDec + "level113_plate_up.png"), null, 30, null);

		redBmp = generateBmpFromAssert(assertDec + "level113_light_red.png");
		greenBmp = generateBmpFromAssert(assertDec + "level113_light_green.png");
		lightList = new DrawableBeanExtend[3];
		lightList[0] = generateAndAddDrawableBean(context, 207, 155,redBmp, null, 30, null);
		lightList[1] = generateAndAddDrawableBean(context, 307, 155,redBmp, null, 30, null);
		lightList[2] = generateAndAddDrawableBean(context, 407, 155,redBmp, null, 30, null);
		mPlate = generateAndAddDrawableBean(context, 128, 202,plateBmp[0], null, 20, null);
		// Shows the idle countdown value until the button is pressed.
		mNumber = generateAndAddDrawableBean(context, 290, 408,numberBmp[5], null, 20,null);
		
		fillData();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the host is locked, input goes straight to the base class.
		if (context.isLock) {
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();

		// 关卡已经完成，不要执行如下语句
		if (mIsLevelFinish) {

			// After the last stage only a press on the next arrow counts, and only once the slide
			// has finished.
			if (event.getAction() == MotionEvent.ACTION_DOWN
					&& Utils.isContainPoint(mArrowNext, x, y)&& mIsDoorOpen){

				this.victory();
				context.playSound("victory");
			}
			return super.onTouchEvent(event);
		}
		switch (action) {

		case MotionEvent.ACTION_DOWN:
			DrawableBeanExtend db = findDrawableBeanByCoordinate(x, y, mDbList);
			if (db != null && db.getData() != null) {
				Object[] objects = (Object[]) db.getData();
				// objects[0] holds the item number: 1 picks up the hand, and 2 presses the button
				// once isCanBtn is set.
				int num = Integer.valueOf(objects[0].toString());
				if (num == 1) {
					this.addProperty("level113_ui_hand");
					db.setVisiable(false);
					db.release();
				} else if (isCanBtn && num == 2) {
					db.setImage(btnBmp[1]);
					context.playSound(btn_press);
					
					// Starts the countdown, then starts both dials with different paces, 1000 ms
					// and 2000 ms per half swing, so their angles drift apart.
					mHandler.postDelayed(timeRunnable, 990);
					mDbList.get(2).runAction(getRotateAction(2000, 0));
					mDbList.get(3).runAction(getRotateAction(4000, 1));
				}

			}
			// Using the hand on the plate shows the second dial at +degree and enables the button;
			// isCanBtn lets this happen only once.
			if (!isCanBtn && getProperty() != null && getProperty().equalsIgnoreCase("level113_ui_hand") && Utils.isContainPoint(mPlate, x, y)) {
				mDbList.get(3).setRotateDegree(degree, priotX, priotY);
				mDbList.get(3).setVisiable(true);
				isCanBtn = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			// Any image other than the unpressed one means the button is held; timeRunnable
			// restores that image on timeout, so a late release does nothing.
			if (mDbList.get(0).getImage() != btnBmp[0]) {
				//松开
				context.playSound(btn_click);
				mDbList.get(0).setImage(btnBmp[0]);
				// The stage number is one more than the passes so far, giving 1 to 3, the only
				// keys fillData fills.
				if (validateLevelFinish(currentPassNumber + 1)) {
					lightList[currentPassNumber].setImage(greenBmp);
					currentPassNumber++;
					if (currentPassNumber == 3) {
						// Stops both dials where they are and opens the door; returning here skips
						// resumeStatus, and timeRunnable stops once openTheDoor sets
						// mIsLevelFinish.
						mDbList.get(2).runAction(null);
						mDbList.get(3).runAction(null);
						
						openTheDoor();
						return true;
					} else {
						mPlate.setImage(plateBmp[currentPassNumber]);
					}

				} else {

					// A miss returns both dials to rest and clears all progress.
					mDbList.get(2).setRotateDegree(-degree);
					mDbList.get(3).setRotateDegree(degree);
					currentPassNumber = 0;
					lightList[0].setImage(redBmp);
					lightList[1].setImage(redBmp);
					lightList[2].setImage(redBmp);
					mPlate.setImage(plateBmp[0]);
				}
				// With type 1 the countdown and dials stop but the angles stay, so after a pass
				// the next press starts swinging from where the dials froze.
				resumeStatus(1);
			}
			break;
		case MotionEvent.ACTION_MOVE:

			break;
		}

		return true;
	}
	/**
	 * 判断是否通过该关的逻辑
	 * @param type
	 * @return
	 */
	public boolean validateLevelFinish(int type){
		// Reads the current angles: index 2 is checked against greenMap and index 3 against
		// redMap.
		float greenDegree = mDbList.get(2).getRotateDegree();
		float redDegree = mDbList.get(3).getRotateDegree();
		
		boolean isCorrenGreen = false;
		List<Integer[]> greenList = greenMap.get(type);
		// Bounds are exclusive. For stage 1, an index-2 angle of -5 lies in (-9, 1) and an index-3
		// angle of 15 lies in (12, 21), so both pass; an angle of exactly 1 would fail.
		for(Integer[] compare : greenList){
			if(greenDegree>compare[0] && greenDegree<compare[1]){
				isCorrenGreen = true;
				break;
			}
		}
		
		boolean isCorrenRed = false;
		List<Integer[]> redList = redMap.get(type);
		for(Integer[] compare : redList){
			if(redDegree>compare[0] && redDegree<compare[1]){
				isCorrenRed = true;
				break;
			}
		}
		// Both dials must be inside a window on the same release.
		return isCorrenGreen&&isCorrenRed;
	}
	/**
	 * 门开门
	 */
	@Override
	public void openTheDoor() {
		// Set at once so touches are ignored during the 200 ms delay and the slide.
		mIsLevelFinish = true;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Level113.this.setOpen(true);
				// Each sprite over the door gets the door's clip rect and the same action, so all
				// rise together and vanish as they leave the door opening.
				door.runAction(mDoorOpenAction);
				
				mPlate.setClipRect(doorRect);
				mPlate.runAction(mDoorOpenAction);
				mNumber.setClipRect(doorRect);
				mNumber.runAction(mDoorOpenAction);
				mPlate_up.setClipRect(doorRect);
				mPlate_up.runAction(mDoorOpenAction);
				mPlateHand.setClipRect(doorRect);
				mPlateHand.runAction(mDoorOpenAction);
				mDbList.get(2).setClipRect(doorRect);
				mDbList.get(2).runAction(mDoorOpenAction);
				mDbList.get(3).setClipRect(doorRect);
				mDbList.get(3).runAction(mDoorOpenAction);
			}
		}, 200);
	}

	@Override
	public void start() {
		super.start();
		addProperty("level045_knife_toolbar_hd");// 刀
		addProperty("level059_toolbar_torch");// 手电筒
		addProperty("level91_toolbar_brush");// 毛刷
		context.loadSound(btn_click);
		context.loadSound(btn_press);
	}

	public void destroy() {
		// Clears pending countdown and door runnables before the base class tears down the level.
		mHandler.removeCallbacksAndMessages(null);
		super.destroy();
		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
		context.removeSound(btn_click);
		context.removeSound(btn_press);
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) {
	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) {
		// mDoorOpenAction is the only action in this class built with this listener, so this marks
		// the door slide as done.
		mIsDoorOpen = true;
	}

	public Action getRotateAction(int time, int type) {
		Action action = null;
		if (type == 0) {
			float fromDegree = mDbList.get(2).getRotateDegree();
			// Scales the first leg to the distance left to +degree. From rest at -53 with time
			// 2000: (53 + 53) * 2000 / 212 = 1000 ms, the same pace as a full swing of time / 2.
			int t = (int) ((degree - fromDegree) * time / (degree * 4));
			Action action0 = new RotateAction((int) fromDegree, degree, priotX,priotY, t);
			Action action1 = new RotateAction(degree, -degree, priotX,priotY, time / 2);
			Action action2 = new RotateAction(-degree, degree, priotX,priotY, time / 2);
			// Lead-in plus three back-and-forth swings; when the queue ends, the dial stays still
			// until the next press.
			action = new ActionQueue(action0, action1, action2, action1,action2, action1, action2);
		} else if (type == 1) {
			float fromDegree = mDbList.get(3).getRotateDegree();
			// The second dial goes to -degree in time / 2, then makes three more half swings; with
			// time 4000 each step takes 2000 ms.
			Action action0 = new RotateAction((int) fromDegree, -degree,priotX, priotY, time / 2);
			Action action1 = new RotateAction(-degree, degree, priotX,priotY, time / 2);
			Action action2 = new RotateAction(degree, -degree, priotX,priotY, time / 2);
			action = new ActionQueue(action0, action1, action2, action1);
		}

		// Any type other than 0 or 1 yields null.
		return action;
	}

	Handler mHandler = new Handler();
	/**
	 * Countdown value; resumeStatus sets it back to 5.
	 */
	int count = 5;
	Runnable timeRunnable = new Runnable() {

		@Override
		public void run() {
			// Ticks every 990 ms, showing 4, 3, 2, 1. On the fifth tick, about 4.95 s after the
			// press, count reaches 0 and everything resets, and the button image is restored so
			// the later release is ignored.
			if (!mIsLevelFinish) {
				count--;
				if (count > 0) {
					mNumber.setImage(numberBmp[count]);
					mHandler.postDelayed(this, 990);
				} else {

					resumeStatus(0);
					mDbList.get(0).setImage(btnBmp[0]);
				}
			}

		}
	};
	/**
	 * Type 0 is the timeout reset and also clears angles, lights and plate; other types only stop
	 * the countdown and the dials.
	 */
	public void resumeStatus(int type) {
		mHandler.removeCallbacks(timeRunnable);
		mNumber.setImage(numberBmp[5]);
		count = 5;
		mDbList.get(2).runAction(null);
		mDbList.get(3).runAction(null);
		if (type==0) {
			mDbList.get(2).setRotateDegree(-degree);
			mDbList.get(3).setRotateDegree(degree);
			currentPassNumber = 0;
			lightList[0].setImage(redBmp);
			lightList[1].setImage(redBmp);
			lightList[2].setImage(redBmp);
			mPlate.setImage(plateBmp[0]);
		}
	}
	/**
	 * Angle windows per stage, built once by the constructor; validateLevelFinish looks up the
	 * lists keyed 1, 2 and 3.
	 */
	public void fillData() {
		redMap = new HashMap<Integer, List<Integer[]>>();
		List<Integer[]> redList2 = new ArrayList<Integer[]>();
		redList2.add(new Integer[]{10,19});
		redList2.add(new Integer[]{-37,-27});
		redMap.put(3, redList2);
		greenMap = new HashMap<Integer, List<Integer[]>>();
		List<Integer[]> greenList2 = new ArrayList<Integer[]>();
		greenList2.add(new Integer[]{-17,0});
		greenList2.add(new Integer[]{-47,-37});
		greenList2.add(new Integer[]{34,43});
		greenMap.put(3, greenList2);
		
		List<Integer[]> redList1 = new ArrayList<Integer[]>();
		redList1.add(new Integer[]{12,21});
		redList1.add(new Integer[]{-33,-22});
		redMap.put(1, redList1);
		List<Integer[]> greenList1 = new ArrayList<Integer[]>();
		greenList1.add(new Integer[]{-9,1});
		greenList1.add(new Integer[]{-43,-33});
		greenList1.add(new Integer[]{22,41});
		greenMap.put(1, greenList1);
		
		List<Integer[]> redList3 = new ArrayList<Integer[]>();
		redList3.add(new Integer[]{-46,-36});
		redList3.add(new Integer[]{-13,-3});
		redList3.add(new Integer[]{36,46});
		redMap.put(2, redList3);
		List<Integer[]> greenList3 = new ArrayList<Integer[]>();
		greenList3.add(new Integer[]{16,36});
		greenList3.add(new Integer[]{-23,-13});
		greenMap.put(2, greenList3);
	}
}
