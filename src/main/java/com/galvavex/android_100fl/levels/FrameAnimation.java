/*
 * Cycles an object's image through six frames on a Handler. start posts the runnable, which
 * advances a frame index kept in the object's data and reposts itself every 200 ms until stop sets
 * the flag.
 */
package com.galvavex.android_100fl.levels;

import android.os.Handler;

import com.galvavex.android_100fl.DrawableBeanExtend;

class FrameAnimation {
	boolean isStop = false;
	DrawableBeanExtend[] mBlocks;
	Handler mHandler;
	DrawableBeanExtend mAnimationObject;
	Runnable updateThread = new Runnable() {
		@Override
		public void run() {
			if (!isStop) {
				Object[] int_keys = (Object[]) mAnimationObject.getData();
				int tag = (Integer) int_keys[0];
				tag++;
				// The index wraps after 5, so mBlocks needs at least six entries. For example, a
				// stored 5 becomes 6 and then 0.
				if (tag == 6) tag = 0;
				int_keys[0] = tag;
				System.out.println("tag=" + tag);
				mAnimationObject.setImage(mBlocks[tag].getImage());
				mHandler.postDelayed(this, 200);
			}
		}
	};

	FrameAnimation(DrawableBeanExtend[] blocks, DrawableBeanExtend animationOBject, Handler handler) {
		mBlocks = blocks;
		mAnimationObject = animationOBject;
		mHandler = handler;
	}

	void start() {
		mHandler.post(updateThread);
	}

	void stop() {
		isStop = true;
	}
}
