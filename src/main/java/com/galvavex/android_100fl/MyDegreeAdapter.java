package com.galvavex.android_100fl;

import android.graphics.Point;

/**
 * Turns a point, taken from the dial centre with y pointing up, into a clock-hand angle.
 */
public class MyDegreeAdapter {

	/**
	 * Whole degrees 0..359, 0 at 12 o'clock and growing clockwise: (1, 0) gives 90, (0, -1) 180.
	 */
	public static int GetRadianByPos(Point point) {
		int degree = (int) Math.toDegrees(Math.atan2(point.x, point.y));
		return degree < 0 ? degree + 360 : degree;
	}
}
