package com.galvavex.android_100fl;

/**
 * One entry of the level-select list: its set (a Levels tag), its number and whether it is locked.
 */
public class LevelsBean {
	private int tag;
	private int level;
	private boolean lock;

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}
}
