/*
 * Holds a screen position, a link flag and a direction, which is one of the DIRECTION_ constants
 * or -1 as set by the constructor. Each Note also keeps the DrawableBean that draws it and can
 * swap that bean's image.
 */
package com.galvavex.android_100fl;

class Note {
	
	/**
	 * Direction 
	 * */
	final static int DIRECTION_LEFT 		= 0;
	final static int DIRECTION_RIGHT 		= 1;
	final static int DIRECTION_UP			= 2;
	final static int DIRECTION_DOWN			= 3;
	final static int DIRECTION_LEFT_UP		= 4;
	final static int DIRECTION_RIGHT_UP 	= 5;
	final static int DIRECTION_LEFT_DOWN	= 6;
	final static int DIRECTION_RIGHT_DOWN	= 7;
	
	final static int X =  0;
	final static int Y =  1;
	
	int position_x;
	int position_y;
	boolean isLinked;
	int direction;
	private static int count = 0;
	final int id;
	final private boolean canChangeImage ;
	private int imageid = R.drawable.level039_button_0_hd;
	DrawableBean ib;
	 
	Note(int x, int y, DrawableBean ib,boolean change){
		// Ids come from a static counter shared by every instance, so they keep rising across all
		// Notes created in the process.
		this.id = count++;
		this.canChangeImage = change;
		this.position_x = x;
		this.position_y = y;
		this.ib = ib;
		this.direction = -1;
	}
	
	/**
	 * Does nothing unless the note was built with change set to true. The cached imageid skips
	 * setImage when the same drawable is requested again.
	 */
	void chageImage(int id){
		if(canChangeImage){
			if(id != this.imageid ){
				this.ib.setImage(id);
				this.imageid = id;
			}
		}
	}
}
