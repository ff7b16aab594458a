package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Holds a bitmap and a Matrix that places it. Constructors that take coordinates scale them in
 * initCoord before building the translation.
 */
public class DrawableBean {
	/** 图片横坐标 **/
	private float x;
	/** 图片纵坐标 **/
	private float y;

	private float originalX;
	private float originalY;
	/** 是否显示 **/
	public boolean visiable;
	/** 图片对象 **/
	private Bitmap image;
	/** 画布的阶数 **/
	private int order;
	/** Bean的位移值 **/
	protected float deltaX;
	protected float deltaY;
	int tag;
	/** 上下文 **/
	private Context context;
	public float rotate = 0.0f;
	private Matrix matrix;// 首先为每个图片建立一个Matrix
	float[] values = new float[9];
	private int mAlpha = 255;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            the Context
	 * @param x
	 *            the amount of x
	 * @param y
	 *            the amount of y
	 * @param order
	 *            order
	 */
	public DrawableBean(Context context, float x, float y, int order) {
		// No image is loaded here, so image stays null until a setImage variant is called.
		super();
		this.visiable = true;
		this.context = context;
		this.matrix = new Matrix();
		this.order = order;
		initCoord(x, y);
		this.matrix.setTranslate(this.x, this.y);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            the Context
	 * @param x
	 *            the amount of x
	 * @param y
	 *            the amount of y
	 * @param resId
	 *            the id of bitmap
	 * @param order
	 *            order
	 */
	public DrawableBean(Context context, float x, float y, int resId, int order) {
		super();
		this.visiable = true;
		this.context = context;
		this.matrix = new Matrix();
		this.order = order;
		initCoord(x, y);
		initImage(resId);
		// setTranslate replaces the whole matrix. initImage leaves no scale in it;
		// the scale is already baked into the bitmap.
		this.matrix.setTranslate(this.x, this.y);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            the Context
	 * @param x
	 *            the amount of x
	 * @param y
	 *            the amount of y
	 * @param resId
	 *            the id of bitmap
	 * @param rotate
	 *            angle
	 * @param order
	 *            order
	 */
	public DrawableBean(Context context, float x, float y, int resId, int rotate, int order) {
		super();
		this.visiable = true;
		this.context = context;
		this.matrix = new Matrix();
		this.order = order;
		initCoord(x, y);
		initImage(resId, rotate);
		this.matrix.setTranslate(this.x, this.y);
	}

	/**
	 * With scale false the bitmap keeps its decoded size, and the zoom is kept in the matrix
	 * instead.
	 */
	public DrawableBean(Context context, float x, float y, int resId, int order, boolean scale) {
		super();
		this.visiable = true;
		this.context = context;
		this.matrix = new Matrix();
		this.order = order;
		initCoord(x, y);
		if (scale) {
			initImage(resId);
		} else {
			initImageNotScale(resId);
		}
		// postTranslate, not setTranslate, so the scale added by initImageNotScale is kept.
		// setTranslate here would draw the image unscaled.
		this.matrix.postTranslate(this.x, this.y);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            the Context
	 * @param x
	 *            the amount of x
	 * @param y
	 *            the amount of y
	 * @param filePath
	 *            file path
	 * @param order
	 *            order
	 */
	public DrawableBean(Context context, float x, float y, String filePath, int order) {
		super();
		this.visiable = true;
		this.context = context;
		this.matrix = new Matrix();
		this.order = order;
		initCoord(x, y);
		initImage(filePath);
		this.matrix.setTranslate(this.x, this.y);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            the Context
	 * @param x
	 *            the amount of x
	 * @param y
	 *            the amount of y
	 * @param filePath
	 *            file path
	 * @param rotate
	 *            angle
	 * @param order
	 *            order
	 */
	public DrawableBean(Context context, float x, float y, String filePath, int rotate, int order) {
		super();
		this.visiable = true;
		this.context = context;
		this.matrix = new Matrix();
		this.order = order;
		initCoord(x, y);
		initImage(filePath, rotate);
		this.matrix.setTranslate(this.x, this.y);
	}

	public DrawableBean(Context context, float x, float y, String res, int order, boolean scale) {
		super();
		this.visiable = true;
		this.context = context;
		this.matrix = new Matrix();
		this.order = order;
		initCoord(x, y);
		if (scale) {
			initImage(res);
		} else {
			initImageNotScale(res);
		}
		// postTranslate keeps the matrix scale, as in the resId variant.
		this.matrix.postTranslate(this.x, this.y);
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param resId
	 *            the id of bitmap
	 * @param order
	 */
	public DrawableBean(Context context, int resId, int order) {
		// x and y are never set here, so the matrix translates by (0, 0).
		super();
		this.matrix = new Matrix();
		this.context = context;
		this.order = order;
		initImage(resId);
		visiable = true;
		this.matrix.setTranslate(this.x, this.y);
	}

	public DrawableBean(Context context, int resId, int rotate, int order) {
		super();
		this.visiable = true;
		this.matrix = new Matrix();
		this.context = context;
		this.order = order;
		initImage(resId, rotate);
		this.matrix.setTranslate(this.x, this.y);
	}

	public DrawableBean(Context context, String filePath, int rotate, int order) {
		super();
		this.visiable = true;
		this.matrix = new Matrix();
		this.context = context;
		this.order = order;
		initImage(filePath, rotate);
		this.matrix.setTranslate(this.x, this.y);
	}

	/**
	 * 根据缩放比例对坐标重新计算
	 * 
	 * @param x
	 *            the amount of x
	 * @param y
	 *            the amount of y
	 */
	protected void initCoord(float x, float y) {
		// Example: x 100 with zoomRate 2 gives 150. originalX/Y keep this value, and
		// setMoveDistance changes x and y but never them.
		this.x = x * 0.75f * Global.zoomRate;
		this.y = y * 0.75f * Global.zoomRate;
		this.originalX = this.x;
		this.originalY = this.y;
	}

	/**
	 * 根据资源ID加载图片，并根据比例对图片重新设置大小
	 * 
	 * @param resId
	 *            资源ID
	 */
	private void initImage(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (Global.zoomRate != 1) {
			// A separate Matrix keeps the bean's placement. The copy below bakes the zoom into the
			// bitmap.
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
			Bitmap resizeImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), scaleMatrix, true);
			setImage(resizeImage);
			bitmap.recycle();
			System.gc();
		} else {
			setImage(bitmap);
		}
	}

	private void initImageNotScale(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		setImage(bitmap);
		matrix.postScale(Global.zoomRateRes, Global.zoomRateRes);
	}

	private void initImageNotScale(String res) {
		Bitmap bitmap = null;
		try {
			bitmap = decodeAsset(res);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setImage(bitmap);
		matrix.postScale(Global.zoomRateRes, Global.zoomRateRes);
	}

	private Bitmap decodeAsset(String path) throws IOException {
		InputStream in = context.getAssets().open(path);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 根据assets路径加载图片，并根据比例对图片重新设置大小
	 * 
	 * @param filePath
	 *            assets中的文件路径
	 */
	public void initImage(String filePath) {
		Bitmap bitmap = null;
		try {
			bitmap = decodeAsset(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (Global.zoomRate != 1) {
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
			Bitmap resizeImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), scaleMatrix, true);
			setImage(resizeImage);
			bitmap.recycle();
			System.gc();
		} else {
			setImage(bitmap);
		}
	}

	private void initImage(String filePath, int rotate) {
		Bitmap bitmap = null;
		try {
			bitmap = decodeAsset(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Scale and rotation are posted before the copy. Constructors then reset the matrix with
		// setTranslate, so both live only in the bitmap.
		matrix.postScale(Global.zoomRateRes, Global.zoomRateRes);
		matrix.postRotate(rotate);
		Bitmap resizeImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		setImage(resizeImage);
		if (Global.zoomRate != 1) {
			bitmap.recycle();
			System.gc();
		}
	}

	private void initImage(int resId, int rotate) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		matrix.postScale(Global.zoomRateRes, Global.zoomRateRes);
		matrix.postRotate(rotate);
		Bitmap resizeImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		setImage(resizeImage);
		if (Global.zoomRate != 1) {
			bitmap.recycle();
			System.gc();
		}
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public boolean isVisiable() {
		return visiable;
	}

	public void setVisiable(boolean visiable) {
		this.visiable = visiable;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setImage(int resId) {
		initImage(resId);
	}

	public void setImageAssets(String path) {
		initImage(path);
	}

	public void setImageNotScale(int resId) {
		initImageNotScale(resId);
	}

	public void setImage(String resName) {
		int resId = 0;
		try {
			Class<R.drawable> cl1 = R.drawable.class;
			Field padding = cl1.getField(resName);
			// On any lookup failure resId stays 0 and is still passed to initImage.
			resId = padding.getInt(padding.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		initImage(resId);
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * 释放图片资源
	 */

	public void recycle() {
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
		// Nulling after recycle makes repeated calls harmless.
		image = null;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public void setRotate(float rotate) {
		// The pivot is the image center in canvas coordinates. getWidth() / 2 is integer division,
		// so odd widths lose half a pixel.
		matrix.postRotate(rotate, x + this.getImage().getWidth() / 2, y
				+ this.getImage().getHeight() / 2); // 绕图片中心进行旋转
		this.rotate += rotate;
		// Example: 350 plus 20 gives 10. Java % keeps the sign, so a total of -30 stays -30.
		this.rotate = this.rotate % 360f;
	}

	public float getRotate() {
		return rotate;
	}

	/**
	 * Returns the live matrix, not a copy, so changes made by callers move this bean.
	 */
	public Matrix getMatrix() {
		return matrix;
	}

	public void setMoveDistance(float moveX, float moveY) {
		// values is a reused buffer. Indexes 2 and 5 are the translate entries, so only the
		// position shifts and x, y follow the matrix.
		matrix.getValues(values);
		values[2] += moveX;
		values[5] += moveY;
		matrix.setValues(values);
		x = values[2];
		y = values[5];
	}

	public float getOriginalX() {
		return originalX;
	}

	public float getOriginalY() {
		return originalY;
	}

	/**
	 * 判断与另一个物体是否发生碰撞
	 * 
	 * @param sprite
	 *            the DrawableBean
	 * @param deviation
	 *            the Deviation
	 * @return true for collision,otherwise for false
	 */
	public boolean isCollisionWith(DrawableBean sprite, float deviation) {
		return Utils.isOverlap(this, sprite, deviation);
	}

	public int getAlpha() {
		return mAlpha;
	}

	public void setAlpha(int alpha) {
		this.mAlpha = alpha;
	}
}
