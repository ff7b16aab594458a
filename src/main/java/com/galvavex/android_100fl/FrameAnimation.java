/*
 * Cycles through a fixed array of DrawableBean frames and remembers the current index; play steps
 * to the next frame and play(index) jumps to one, both returning null for a null or empty array.
 */
package com.galvavex.android_100fl;

public class FrameAnimation {

	private DrawableBean images[];
	private int playIndex;

	public FrameAnimation(DrawableBean[] images) {
		this.images = images;
		playIndex = 0;
	}

	public DrawableBean play() {
		DrawableBean returnValue = null;
		if (images != null && images.length > 0) {
			// Increments before reading, so the first play() returns frame 1.
			playIndex++;
			if (playIndex >= images.length) {
				playIndex = 0;
			}
			returnValue = images[playIndex];
		}
		return returnValue;
	}

	public DrawableBean play(int index) {
		DrawableBean returnValue = null;
		if (images != null && images.length > 0) {
			playIndex = index;
			if (index >= images.length) {
				playIndex = 0;
			}
			returnValue = images[playIndex];
		}
		return returnValue;
	}

	public int getIndex() {
		return playIndex;
	}

	public void destroy() {
		for (DrawableBean db : images) {
			db.recycle();
		}
	}
}
