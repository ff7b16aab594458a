/*
 * Drawable item that also holds a text string; the constructor without text leaves it null until
 * setText.
 */
package com.galvavex.android_100fl;

import android.content.Context;

public class TextBean extends DrawableBean {

	private String text;

	public TextBean(Context context, float x, float y,int order) {
		super(context, x, y,order);
	}

	public TextBean(Context context, String text, float x, float y,int order) {
		super(context, x, y,order);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
