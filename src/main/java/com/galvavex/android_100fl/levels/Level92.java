/*
 * Runs a puzzle level where the player taps four arrows, each tap turning one arrow a quarter
 * turn, until every arrow matches a target angle. When all four match, openTheDoor swaps in the
 * lit light image and runs one shared slide-left action on the door and all four arrows. The door
 * and arrows share one clip rectangle. onActionStop marks the slide as finished, and only after
 * that does a tap on the next button count as a win. mIsLevelFinish switches touch handling from
 * arrow rotation to watching the next button.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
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

/**
 * 开门
 * 
 * <br>
 * <b>特点</b>
 * <br>
 * 1: 各个角度的箭头
 * <br>
 * 2: 需要调整好各个方向
 * <br>
 * 3: 顺便开门
 */

public class Level92 extends LevelViewExtend implements Action.OnActionListener {

	/**
	 * mArrowNext is the next-level button that is tested for hits once the level is finished;
	 * mDoor is the sliding door; mDoorLight is the light, whose image is swapped when the door
	 * opens.
	 */
	private DrawableBeanExtend mArrowNext, mDoor, mDoorLight;
	
	/**
	 * 箭头图片
	 */
	private Bitmap mArrowBitmap;
	
	/**
	 * 量光灯图片
	 */
	private Bitmap mDoorLightOpen;

	/**
	 * 定义高贵的Flag,代表关卡是否已经完成
	 */
	private boolean mIsLevelFinish;
	
	/**
	 * 四个箭头
	 */
	private ArrayList<DrawableBeanExtend> mArrows;

	/**
	 * 箭头点击音效
	 */
	private static final String ARROW_CLICK_SOUND = "remove_20111117";

	/**
	 * 定义开门action
	 */
	private Action mDoorOpenAction;

	/**
	 * 根据mArrows中箭头的顺序, 过关时各个箭头的角度
	 */
	private static final int[] LEVEL_FINISH_DEGREE_ARRAY = new int[] { 0, 90, 0, 180 };

	/**
	 * 开门动画是否已经结束
	 * 
	 * 动画结束之前, 不允许点击下一关按钮
	 */
	private boolean mIsDoorOpen;

	/**
	 * 构造函数
	 */
	public Level92(Main main) {
		super(main);

		main.loadSound(ARROW_CLICK_SOUND);
		// 1: 初始化背景
		generateAndAddDrawableBean(main,
				0,
				0,
				R.drawable.level092_bg,
				0,
				null);

		// 初始化下一关按钮
		mArrowNext = generateAndAddDrawableBean(main,
				283,
				342,
				R.drawable.level001_button_next_hd,
				1,
				null);

		// 2: 生成合并好的门
		mDoor = generateAndAddDrawableBean(main,
				127,
				217,
				R.drawable.level092_door,
				2,
				null);

		// 2.5 门的移动动画以及mClipRect
		mDoorOpenAction = new TranslateAction(
				0,
				1,
				0,
				1,
				- mDoor.getWidth(),
				1,
				0,
				1,
				1000,
				this);

		// 2: 以上是Action的初始化, 下面是mClipRect的获取
		Rect doorRect = new Rect(mDoor.getX(),
				mDoor.getY(),
				mDoor.getX() + mDoor.getWidth(),
				mDoor.getY() + mDoor.getHeight());

		// The door is clipped to where it starts, so as it slides left by its own width it
		// disappears instead of drawing over the background.
		mDoor.setClipRect(doorRect);
		
		mDoorLight = generateAndAddDrawableBean(main,
				250,
				133,
				R.drawable.level092_light_0,
				4,
				null);
		
		// Only loaded here; it replaces the light's image in openTheDoor.
		mDoorLightOpen = DrawableBeanExtend.prepareImage(main, R.drawable.level092_light_1, 0);
		
		// 3: 初始化核心部分, 摆放四个箭头
		mArrowBitmap = DrawableBeanExtend.prepareImage(main, R.drawable.level092_arrow, 0);

		// The arrows are added to this list in the order below, which must match the index order
		// of LEVEL_FINISH_DEGREE_ARRAY that validateLevelFinish checks against.
		mArrows = new ArrayList<DrawableBeanExtend>();

		// 3-1: 箭头1
		generateAndAddDrawableBean(main,
				188,
				248,
				mArrowBitmap,
				doorRect, // never null, 这个非常重要
				10,
				mArrows).setRotateDegree(180, -1, -1);

		// 3-2: 箭头2
		generateAndAddDrawableBean(main,
				355,
				248,
				mArrowBitmap,
				doorRect, // never null, 这个非常重要
				11,
				mArrows).setRotateDegree(270, -1, -1);

		// 3-3: 箭头3
		generateAndAddDrawableBean(main,
				188,
				400,
				mArrowBitmap,
				doorRect, // never null, 这个非常重要
				12,
				mArrows).setRotateDegree(90, -1, -1);

		// 3-4: 箭头四
		generateAndAddDrawableBean(main,
				355,
				400,
				mArrowBitmap,
				doorRect, // never null, 这个非常重要
				13,
				mArrows).setRotateDegree(0, - 1, -1);
	}

	/**
	 * While context.isLock is set, touches go only to the superclass. Otherwise, before the door
	 * opens, each ACTION_DOWN may rotate an arrow and then tests for a win; after it opens, only
	 * the next button matters. The event is always consumed unless the superclass decides
	 * otherwise.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		boolean flag = true;

		// 0: 第一件事就是看时间停止没, 停了没, 人家"事件"就不处理了
		if (context.isLock) {
			flag = super.onTouchEvent(event);
		} else {

			// 其他逻辑
			float current_x = event.getX();
			float current_y = event.getY();
			int action = event.getAction();

			// 1: 假如关卡已经完成, 只处理下一关按钮的点击
			if (mIsLevelFinish) {

				// A hit on the next button before mIsDoorOpen is set is ignored, so the player
				// cannot skip the door animation.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// 1-1: 看看是否点击了下一关箭头
					if (Utils.isContainPoint(mArrowNext, current_x, current_y)) {
						
						// 1-2: 开门动画结束之后才允许过关
						if(mIsDoorOpen) {
							victory();
							context.playSound("victory");
						}
						
					}
				}

				flag = super.onTouchEvent(event);
			} else {

				// 2: 正常情况下
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					DrawableBeanExtend drawableBean = findDrawableBeanByCoordinate(current_x,
							current_y,
							mArrows);
					// Each hit adds 90 modulo 360, so an arrow cycles 0, 90, 180, 270. For
					// example, arrow 3 starts at 90 and needs three taps (180, 270, 0) to reach
					// its target of 0.
					if (drawableBean != null) {
						// 1: 播放点击声音
						context.playSound(ARROW_CLICK_SOUND);

						// 2: 开始旋转
						drawableBean.setRotateDegree((drawableBean.getRotateDegree() + 90)
								% 360,
								-1,
								-1);
					}

					// 所有箭头角度都正确时开门
					if(validateLevelFinish()) {
						// The check runs on every ACTION_DOWN, even one that hits no arrow.
						// Because openTheDoor sets mIsLevelFinish, this branch is not reached
						// again afterwards.
						openTheDoor();
					}

				}
					break;
				default:
					break;
				}

				flag = true;
			}
		}

		return flag;
	}

	/**
	 * Sets mIsLevelFinish before the animation ends, which disables arrow taps at once. The same
	 * Action instance is started on the door and on each arrow, so they all slide together by the
	 * door's width.
	 */
	@Override
	public void openTheDoor() {
		// 0: 标记门已打开
		setOpen(true);
		
		// 0-1: 游戏目前被标识为已完成
		mIsLevelFinish = true;

		// 1: 播放门打开的动画
		Action openAction = mDoorOpenAction;
		// 1-1: 首先是量光灯
		mDoorLight.setImage(mDoorLightOpen);
		// 1-2: 其次是门
		mDoor.runAction(openAction);

		// 1-2: 最后是4个箭头
		ArrayList<DrawableBeanExtend> arrayList = mArrows;
		for (int i = 0, size = arrayList.size(); i < size; i++) {

			// Every arrow shares this action and this listener, so onActionStop can be called once
			// per bean.
			arrayList.get(i).runAction(openAction);
		}

	}

	/**
	 * Adds the three property names that destroy removes again; the two lists must stay identical.
	 */
	@Override
	public void start() {
		super.start();

		addProperty("level045_knife_toolbar_hd");
		addProperty("level059_toolbar_torch");
		addProperty("level91_toolbar_brush");
	}

	@Override
	public void destroy() {
		super.destroy();

		removeProperty("level045_knife_toolbar_hd");
		removeProperty("level059_toolbar_torch");
		removeProperty("level91_toolbar_brush");
	}

	@Override
	public void onActionStart(DrawableBeanExtend drawableBeanExtend, Action action) {
		
	}

	/**
	 * Whichever bean's run finishes first unlocks the next button.
	 */
	@Override
	public void onActionStop(DrawableBeanExtend drawableBeanExtend, Action action) {
		mIsDoorOpen = true;
	}

	/**
	 * Compares each arrow's current angle with the target at the same index and ANDs the results.
	 * The starting angles 180, 270, 90, 0 need 2, 2, 3 and 2 taps to reach 0, 90, 0, 180.
	 */
	public boolean validateLevelFinish() {

		boolean finishFlag = true;

		ArrayList<DrawableBeanExtend> arrayList = mArrows;

		for (int i = 0, size = arrayList.size(); i < size; i++) {

			finishFlag &= (arrayList.get(i).getRotateDegree() == LEVEL_FINISH_DEGREE_ARRAY[i]);

		}

		return finishFlag;
	}

}
