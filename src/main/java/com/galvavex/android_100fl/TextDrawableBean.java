package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A DrawableBean whose image is the resId bitmap with text painted on it. The text anchor and the
 * paint are in the bitmap's own pixels; the result is then zoomed like any DrawableBean image.
 */
public class TextDrawableBean extends DrawableBean {
	private Context context;
	private String text;
	private Paint paint;
	private float textX;
	private float textY;
	private int resId;

	public TextDrawableBean(Context context, String text, Paint paint, float textX, float textY, float x, float y,
			int resId, int order) {
		super(context, x, y, order);
		this.context = context;
		this.text = text;
		this.paint = paint;
		this.textX = textX;
		this.textY = textY;
		this.resId = resId;
		refreshImage();
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	/**
	 * Builds a new image from resId and text. The old image is not recycled; that is left to the
	 * caller, which may still hold it.
	 */
	public void refreshImage() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
		new Canvas(bitmap).drawText(text, textX, textY, paint);
		if (Global.zoomRate != 1) {
			Matrix matrix = new Matrix();
			matrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
			Bitmap zoomed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			bitmap = zoomed;
		}
		setImage(bitmap);
	}
}
