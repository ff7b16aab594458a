/*
 * Runs a chest-and-masks puzzle: tapping the key takes it as a tool, and using the key on the
 * chest opens it and reveals a sad mask. Tapping the sad mask and the smile mask on the floor
 * gives them as tools. Using each on its matching frame lights that frame and raises success_Tag,
 * and when it reaches 2 the two door halves slide apart. Tappable objects live in mBlocks and are
 * told apart by the integer tag stored in each bean's data array.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

public class Level136 extends LevelViewExtend implements Action.OnActionListener {

	DrawableBeanExtend doorLeft;
	DrawableBeanExtend doorRight;
	private boolean mIsLevelFinish;
	private boolean mIsDoorOpen;
	private Action mDoorOpenActionLeft;
	private Action mDoorOpenActionRight;
	private DrawableBeanExtend mArrowNext;
	private String toolKey = "level136_tool_key";
	private String assertDec = "annex/level36/";
	public Level136(Main context) {
		super(context);
		context.loadSound("level105_books_fall");
		context.loadSound("level105_button_change");
		// add background
		generateAndAddDrawableBean(context, 0, 0,
				generateBmpFromAssert(assertDec + "level136_bg.jpg"),0,null);
		// add arrow next
		mArrowNext = generateAndAddDrawableBean(context, 283, 345, R.drawable.level001_button_next_hd, 1, null);
		// add door frame
		DrawableBeanExtend doorFrame = generateAndAddDrawableBean(context, 110, 204,
				generateBmpFromAssert(assertDec + "level136_door_frame.png"), 5,null);
		// The frame is never drawn, but its size sets the left door's clip area below.
		doorFrame.setVisiable(false);
		// add door left
		doorLeft = generateAndAddDrawableBean(context, 138, 241,
				generateBmpFromAssert(assertDec + "level136_door_left.png"), 5,null);
		doorRight = generateAndAddDrawableBean(context, 320, 241,
				generateBmpFromAssert(assertDec + "level136_door_right.png"), 5,null);
		// The left door is clipped to the frame's size from its own origin, and the right door to
		// its own bounds.
		Rect doorRect = new Rect(doorLeft.getX(), doorLeft.getY(), doorLeft.getX() + doorFrame.getWidth(), doorLeft.getY() + doorFrame.getHeight());
		doorLeft.setClipRect(doorRect);
		Rect doorRightRect = new Rect(doorRight.getX(), doorRight.getY(), doorRight.getX() + doorRight.getWidth(), doorRight.getY() + doorRight.getHeight());
		doorRight.setClipRect(doorRightRect);
		// The two halves get opposite width offsets, and both report to onActionStop, which
		// enables the next arrow.
		mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1, -doorLeft.getWidth(), 1, 0, 1, 1000, this);
		mDoorOpenActionRight = new TranslateAction(0, 1, 0, 1, doorRight.getWidth(), 1, 0, 1, 1000, this);

		//  add property
		mBlocks = new ArrayList<DrawableBeanExtend>();
		//radial button 
		DrawableBeanExtend radial_button_sad = generateAndAddDrawableBean(context, 205, 105,
				generateBmpFromAssert(assertDec + "level136_frame_sad.png"), null,10, mBlocks,sad_tag);
		DrawableBeanExtend radial_button_smile = generateAndAddDrawableBean(context, 320, 105,
				generateBmpFromAssert(assertDec + "level136_frame_smile.png"), null,10, mBlocks,smile_tag);
		DrawableBeanExtend box = generateAndAddDrawableBean(context, 0,520,
				generateBmpFromAssert(assertDec + "level136_chest.png"), null,10, mBlocks,box_tag);
		DrawableBeanExtend flower = generateAndAddDrawableBean(context, 470,355,
				generateBmpFromAssert(assertDec + "level136_flower.png"), null,10, null,0);
		DrawableBeanExtend linght_property = generateAndAddDrawableBean(context, 555,518,
				generateBmpFromAssert(assertDec + "level136_masksmile_floor.png"), null,10, mBlocks,right_mask_tag);
		// The key is added at layer 9, scaled by the global resource zoom rate.
		DrawableBeanExtend light_property = generateAndAddDrawableBean(context, 590,415,generateBmpFromAssert(assertDec + "level136_key.png"), null,9, mBlocks,key_tool);
		light_property.setScale(Global.zoomRateRes);
	}
	
	@Override
	public void openTheDoor() {
		setOpen(true);
		mIsLevelFinish = true;
		doorLeft.runAction(mDoorOpenActionLeft);
		doorRight.runAction(mDoorOpenActionRight);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(context.isLock){
			return super.onTouchEvent(event);
		}
		float x = event.getX();
		float y = event.getY();
		int action = event.getAction();
		// After the door starts opening, only the next arrow is checked, and victory also needs
		// mIsDoorOpen, which the door actions set when they stop.
		if (mIsLevelFinish) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (Utils.isContainPoint(mArrowNext, x, y)) {

					if (mIsDoorOpen) {
						// victory
						victory();
						context.playSound("victory");
					}
				}
			}
			return super.onTouchEvent(event);
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			DrawableBeanExtend bean = findDrawableBeanByCoordinate(x, y, mBlocks);
			if (bean != null) {
				Object[] datas = (Object[]) bean.getData();
				int tag = (Integer) datas[0];
				// The chest only responds while the held tool is the key; it then swaps to the
				// open image, adds the sad mask as a new tappable bean and is removed from
				// mBlocks, so later taps cannot match it again.
				if (tag== box_tag) {
					if(getProperty()!=null && getProperty().equalsIgnoreCase(toolKey)){
						bean.setImage(generateBmpFromAssert(assertDec + "level136_chest_open.png"));
						DrawableBeanExtend button = generateAndAddDrawableBean(context, 50,598,
								generateBmpFromAssert(assertDec + "level136_masksad_box.png"), null,10, mBlocks,box_click_tag);
						mBlocks.remove(bean);
						datas[0] = 0;
					}
				} else if(tag == box_click_tag){
					bean.setVisiable(false);
					removeDrawableBean(bean);
					addProperty("level136_tool_masksad");
				} else if(tag==right_mask_tag){
					bean.setVisiable(false);
					removeDrawableBean(bean);
					addProperty("level136_tool_masksmile");
				} else if(tag==sad_tag){
					// A frame lights only when the matching mask is held; the mask is used up and
					// success_Tag counts one of the two frames.
					if(getProperty()!=null && getProperty().equalsIgnoreCase("level136_tool_masksad")){
						removeProperty("level136_tool_masksad");
						bean.setImage(generateBmpFromAssert(assertDec + "level136_frame_sad_h.png"));
						success_Tag++;
						if(success_Tag==2){
							openTheDoor();
						}
					}
				}else if(tag==smile_tag){
					if(getProperty()!=null && getProperty().equalsIgnoreCase("level136_tool_masksmile")){
						removeProperty("level136_tool_masksmile");
						bean.setImage(generateBmpFromAssert(assertDec + "level136_frame_smile_h.png"));
						success_Tag++;
						if(success_Tag==2){
							openTheDoor();
						}
					}
				}else if(tag==key_tool){
					addProperty(toolKey);
					mBlocks.remove(bean);
					bean.setVisiable(false);
					items.remove(bean);
				}
			}
			break;
		}
		return true;
	}
	
	@Override
	public void destroy() {
		super.destroy();
		// Only the key tool is cleared here; the mask tools are removed only when they are placed
		// on a frame.
		removeProperty(toolKey);
	}
	private ArrayList<DrawableBeanExtend> mBlocks;

	/**
	 * These field initializers run before the constructor body, so the tags already hold their
	 * values when the constructor assigns them to beans.
	 */
	public int smile_tag = 10;
	public int sad_tag = 11;
	public int box_tag = 12;
	public int right_mask_tag = 13;
	public int left_mask_taq = 14;
	public int box_click_tag = 15;
	public int key_tool = 16;

	int success_Tag=0;

	
	@Override
	public void onActionStart(DrawableBeanExtend dBean, Action action) {
		
	}

	@Override
	public void onActionStop(DrawableBeanExtend dBean, Action action) {
		// Runs when either door half finishes, which is what lets the next arrow trigger victory.
		mIsDoorOpen = true;
	}

	@Override
	public void start() {
		super.start();
	}
}
