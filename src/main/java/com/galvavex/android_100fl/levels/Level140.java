/*
 * Builds a door level in which three fires must be lit before the door slides open, driven by
 * messages that a RecordThread posts to mHandler. Each accepted message shows the open image on
 * doorShut and schedules delayFire. delayFire lights the next fire, restores the shut image and,
 * after the third fire, calls openTheDoor. The opening TranslateAction reports its end through
 * onActionStop, and only then does a tap on the arrow leave the game. The isCoundFire flag keeps
 * at most one fire pending at a time.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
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

public class Level140 extends LevelViewExtend implements Action.OnActionListener 
{
	private Bitmap[] mImages = new Bitmap[2];
	DrawableBeanExtend doorLeft;

	private String assertDec = "annex/level40/";

	private DrawableBeanExtend mArrowNext;
	private boolean mIsLevelFinish;
	private Action mDoorOpenActionLeft;
	private boolean mIsDoorOpen;
	private static final int[] LEVEL_FINISH_INDEX_ARRAY = new int[] 
	{ 
		4, 1, 2, 3
	};
	private DrawableBeanExtend[] animImages;

	public Level140(Main context) 
	{
		super(context);

		context.loadSound("level105_books_fall");
		context.loadSound("level105_button_change");

		// 背景
		generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec + "level140_bg.jpg"), 0, null);
	
		mArrowNext = generateAndAddDrawableBean(context, 140, 345, R.drawable.more_coming_soon_hd, 1, null);
		DrawableBeanExtend doorFrame = generateAndAddDrawableBean(context, 110, 204, generateBmpFromAssert(assertDec + "level140_door_frame.png"), 5, null);
		
		// 门
		doorLeft = generateAndAddDrawableBean(context, 127, 222, generateBmpFromAssert(assertDec + "level140_door.png"), 5, null);
		// The clip rectangle starts at the door's position but takes the frame's size, so the door
		// is cut off wherever it would extend past those bounds as it slides.
		Rect doorRect = new Rect(doorLeft.getX(), doorLeft.getY(), doorLeft.getX() + doorFrame.getWidth(), doorLeft.getY() + doorFrame.getHeight());
		doorLeft.setClipRect(doorRect);
		
		
		// One action object is run on both the door and doorShut in openTheDoor; this level is its
		// listener, so onActionStop is what marks the door as open.
		mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1,
				-doorLeft.getWidth(), 1, 0, 1,
				1000, this); 
		
		Bitmap bmpBrazier = generateBmpFromAssert(assertDec + "level140_brazier.png");
		int startX = 65;
		int hight = 600;
		generateAndAddDrawableBean(context, startX, hight, bmpBrazier, null, 9, null, 0);
		generateAndAddDrawableBean(context, 180+65, hight, bmpBrazier, null, 9, null, 0);
		generateAndAddDrawableBean(context, 425, hight, bmpBrazier, null, 9, null, 0);
		
		// Entries 0 to 2 are the fires over the three braziers, each shrunk to 0.8 of its current
		// scale; entries 3 to 5 share one position on layer 8. All start hidden and are shown one
		// at a time by delayFire in index order.
		animImages = new DrawableBeanExtend[6];
		int startFireX = 110;
		int startFireY = 440;
		animImages[0] =	generateAndAddDrawableBean(context, startFireX, startFireY, R.drawable.fire_01, 10, null, 0);
		animImages[0].setScale(1 * animImages[0].getmScaleX()* 0.8f);
		animImages[1] = generateAndAddDrawableBean(context, 180+startFireX, startFireY, R.drawable.fire_02, 10, null, 0);
		animImages[1].setScale(1 * animImages[1].getmScaleX()* 0.8f);
		animImages[2] = generateAndAddDrawableBean(context, 470, startFireY, R.drawable.fire_03, 10, null, 0);
		animImages[2].setScale(1 * animImages[2].getmScaleX()* 0.8f);
		
		animImages[3] = generateAndAddDrawableBean(context, 100, 0, R.drawable.fire_04, 8,	null, 0);
		animImages[4] = generateAndAddDrawableBean(context, 100, 0, R.drawable.fire_05, 8, null, 0);
		animImages[5] = generateAndAddDrawableBean(context, 100, 0, R.drawable.fire_06, 8, null, 0);
		for(int i =0;i<animImages.length;i++)
		{
			animImages[i].setVisiable(false);
		}
			
		// The thread gets mHandler so its messages are handled there; it is started here rather
		// than in start(), and both destroy and delayFire pause it.
		mSoundThread = new RecordThread(mHandler);
		mSoundThread.start();
		
		mImages[0] = generateBmpFromAssert(assertDec + "level140_shut.png");
		mImages[1] = generateBmpFromAssert(assertDec + "level140_open.png");
		
		// Uses the door's clip rectangle, so it is cut off by the same bounds when it slides
		// together with the door.
		doorShut = generateAndAddDrawableBean(context, 210, 270, mImages[0], 10, null);
		doorShut.setClipRect(doorRect);
	}
	
	@Override
	public void openTheDoor() 
	{
		setOpen(true);
		// mIsLevelFinish enables arrow handling in onTouchEvent at once, but leaving the level
		// also waits for mIsDoorOpen, which is set only when the slide ends.
		mIsLevelFinish = true;
		doorLeft.runAction(mDoorOpenActionLeft);
		doorShut.runAction(mDoorOpenActionLeft);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		boolean flag = true;

		if (context.isLock) 
		{
			flag = super.onTouchEvent(event);
		} 
		else
		{
			float x = event.getX();
			float y = event.getY();

			// While unlocked and before the level is finished, touches are consumed here and never
			// reach the superclass.
			if (mIsLevelFinish) 
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN && Utils.isContainPoint(mArrowNext, x, y) 
						&& mIsDoorOpen) 
				{
					context.destoryGameView();
					context.finish();
				}

				flag = super.onTouchEvent(event);
			}
		}

		return flag;
	}

	@Override
	public void destroy() 
	{
		super.destroy();
		// level42_remove is loaded in start rather than in the constructor, so it is released here
		// alongside the constructor's sounds.
		context.removeSound("level42_remove");
		context.removeSound("level105_books_fall");
		context.removeSound("level105_button_change");
		if(mSoundThread !=null)
		{
			mSoundThread.pause();
		}
		// Stops every fire animation started by delayFire; the list stays null if no fire was lit.
		if(listAnimation != null)
		{
			for(FrameAnimation type:listAnimation)
			{
				type.stop();
			}
		}
	}

	int fireNumber = 0;
	int userIndex = 0;
	boolean isCoundFire = true;
	/**
	 * Created with no looper argument, so it runs on the thread that built the level, and fire
	 * state and images change only there. While a fire is pending isCoundFire is false and further
	 * messages are ignored. The delay grows with each fire: the first waits 1000 ms, the second
	 * 2000 ms, the third 3000 ms.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int sound = msg.what;
			if(isCoundFire)
			{
				System.out.println("sound"+sound);
				isCoundFire = false;
				mHandler.postDelayed(delayFire, (fireNumber+1) * 1000 );
				doorShut.setImage(mImages[1]);
			}
		}
	};
	
	Runnable delayFire = new Runnable() {
		
		@Override
		public void run() {
			isCoundFire = true;
			if(listAnimation == null)
			{
				listAnimation = new ArrayList<FrameAnimation>();
			}
			// fireNumber picks the fire to show and is then advanced; when it reaches 3, all three
			// brazier fires are lit, so the door opens and the sound thread is paused.
			animImages[fireNumber].setVisiable(true);
			FrameAnimation fireAnimation = new FrameAnimation(animImages, animImages[fireNumber], mHandler);
			fireAnimation.start();
			listAnimation.add(fireAnimation);
			fireNumber++;
			if(fireNumber == 3)
			{
				openTheDoor();
				if(mSoundThread != null)
				{
					mSoundThread.pause();
				}
			}
			
			// Reverts the image that handleMessage switched to the open one while this fire was
			// pending.
			doorShut.setImage(mImages[0]);
		}
	};
	List<FrameAnimation> listAnimation;
	RecordThread mSoundThread;
	private DrawableBeanExtend doorShut;

	@Override
	public void onActionStart(DrawableBeanExtend drawableBean, Action action) 
	{

	}

	@Override
	public void onActionStop(DrawableBeanExtend drawableBean, Action action) 
	{
		mIsDoorOpen = true;
	}

	@Override
	public void start() 
	{
		super.start();
		context.loadSound("level42_remove");
	}


}
