/*
 * Holds an x/y position, a DrawableBean, a link flag and a direction code, and swaps its image on
 * request only if built as changeable.
 */
package com.galvavex.android_100fl.levels;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.R;

class Note {

	/**
	 * Direction codes 0 to 7; the constructor sets -1, meaning no direction yet.
	 */
	static final int DIRECTION_RIGHT = 1;
	static final int DIRECTION_UP = 2;
	static final int DIRECTION_DOWN = 3;
	static final int DIRECTION_LEFT_UP = 4;
	static final int DIRECTION_RIGHT_UP = 5;
	static final int DIRECTION_LEFT_DOWN = 6;
	static final int DIRECTION_RIGHT_DOWN = 7;
	DrawableBean ib;
	private final boolean canChangeImage;
	static final int X = 0;
	static final int Y = 1;
	boolean isLinked;
	int direction;
	private static int count = 0;
	int position_x;
	int position_y;
	static final int DIRECTION_LEFT = 0;
	/**
	 * Taken from a static counter, so each instance gets the next number in creation order.
	 */
	final int id = count++;

	Note(int x, int y, DrawableBean ib, boolean change) {
		canChangeImage = change;
		this.position_x = x;
		this.position_y = y;
		this.ib = ib;
		direction = -1;
	}

	private int imageid = R.drawable.level039_button_0_hd;

	/**
	 * Calls setImage only when changes are allowed and the id differs from the current one.
	 */
	void chageImage(int id) {
		if (canChangeImage) {
			if (id != this.imageid) {
				ib.setImage(id);
				this.imageid = id;
			}
		}
	}
}
