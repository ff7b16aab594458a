/*
 * Extends LevelView with a list of DrawableBeanExtend objects, each drawn through its own matrix,
 * clip rect, color filter and alpha. It overrides onDraw without calling super, so the parent's
 * items map is not drawn. Subclasses build beans with the generateAndAddDrawableBean overloads,
 * which all reach one method that scales layout coordinates with convertCoordinate and appends the
 * bean. start sorts the list by the beans' natural order, and later elements draw on top. The view
 * passes itself to each bean as an Observer. update re-sorts when it receives FLAG_REFRESH_Z_INDEX
 * and always redraws. destroy releases and empties the list.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class LevelViewExtend extends LevelView implements Observer {

    /**
     * The only flag update acts on. Any other value, or null, just triggers a redraw.
     */
    public static final int FLAG_REFRESH_Z_INDEX = 1;

    /**
     * Copied once at construction, so later changes to Global.zoomRate do not rescale
     * convertCoordinate.
     */
    protected float mCurrentScale = Global.zoomRate;

    /**
     * A paint separate from the parent's, so the filter and alpha set here never affect
     * LevelView's drawing.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * List order is draw order. Beans added after start stay at the end until the list is sorted
     * again.
     */
    private ArrayList<DrawableBeanExtend> mDrawableBeans = new ArrayList<DrawableBeanExtend>();

    /**
     * Reused for every bean: each bean writes its transform into it before drawing, which avoids
     * allocating a matrix every frame.
     */
    private Matrix mMatrix = new Matrix();

	public LevelViewExtend(Main context) {
		super(context);
	}

    /**
     * Null is ignored. The bean is appended at the end, not placed in sorted order.
     */
    public void addDrawableBean(DrawableBeanExtend drawableBean) {
        if (drawableBean != null) {
            mDrawableBeans.add(drawableBean);
        }
    }

    /**
     * Returns false for null. Otherwise removes the first equal element and reports whether one
     * was found.
     */
    public boolean removeDrawableBean(DrawableBeanExtend drawableBean) {
        return drawableBean != null ? mDrawableBeans.remove(drawableBean) : false;
    }

    /**
     * Returns the live list, so callers that change it change what is drawn.
     */
    public ArrayList<DrawableBeanExtend> getDrawableBeans() {
        return mDrawableBeans;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = mPaint;
        ArrayList<DrawableBeanExtend> drawableBeans = mDrawableBeans;
        int drawableBeansCount = mDrawableBeans.size();
        Matrix matrix = mMatrix;

        if (mDrawableBeans != null) {
            for (int i=0; i<drawableBeansCount; i++) {
                DrawableBeanExtend drawableBean = drawableBeans.get(i);
                Bitmap bitmap = drawableBean.getImage();
                // Writes this bean's transform into the shared matrix before the visibility check.
                drawableBean.getMatrix(matrix);
                if (drawableBean != null && bitmap != null && drawableBean.isVisiable()) {
                    // we need to call the method implemented by subclass to refresh the status of DrawableBean.
                    // then, we can get some data by calling getter methods.
                    drawableBean.onDrawFrame(canvas);
                    // Set for every bean, so each draw uses its own filter and alpha rather than
                    // whatever the previous bean left on the paint.
                    paint.setColorFilter(drawableBean.getColorFilter());
                    paint.setAlpha(drawableBean.getAlpha());

                    Rect clipRect = drawableBean.getClipRect();
                    if (clipRect != null) {
                        // The save and restore confine the clip to this one bitmap, so later beans
                        // are not clipped.
                        int layer = canvas.save();

                        canvas.clipRect(clipRect);
                        canvas.drawBitmap(bitmap, matrix, paint);

                        canvas.restoreToCount(layer);
                    }
                    else {
                        canvas.drawBitmap(bitmap, matrix, paint);
                    }

                }
            }

        }
    }

    /**
     * For example, coordinate 100 becomes 75 at scale 1 and 150 at scale 2. The cast truncates
     * toward zero.
     */
    public int convertCoordinate(float coordinate) {
        // scales a layout coordinate to the current screen
        return (int)(0.75f * coordinate * mCurrentScale);
    }

    public int getDrawableBeanCount() {
        return mDrawableBeans.size();
    }

    /**
     * Sorting here fixes the draw order of every bean the subclass added before starting.
     */
    @Override
    public void start() {
        sortDrawableBeans();
    }

    public void sortDrawableBeans() {
        Collections.sort(mDrawableBeans);
    }

    /**
     * The count is taken before the loop, and removing at index 0 that many times empties the
     * list, releasing each bean in order.
     */
    public void destroy() {
        int count = getDrawableBeanCount();
        ArrayList<DrawableBeanExtend> drawableBeans = mDrawableBeans;
        for (int i=0; i<count; i++) {
            DrawableBeanExtend drawableBean = drawableBeans.remove(0);
            drawableBean.release();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Null data maps to -1 and falls through to the default case. Non-Integer data throws
        // ClassCastException.
        int flag = -1;
        if (data != null) {
            flag = (Integer)data;
        }

        switch (flag) {
            case FLAG_REFRESH_Z_INDEX: sortDrawableBeans(); break;
            default : break;
        }

        // Redraws on every notification, whatever the flag.
        invalidate();
    }

    /**
     * Uses this view's own list when the argument is null. Returns the first bean containing the
     * point in list order, which is the earliest drawn, or null if none contains it.
     */
    public DrawableBeanExtend findDrawableBeanByCoordinate(float x, float y, List<DrawableBeanExtend> drawableBeans) {
        List<DrawableBeanExtend> operableDrawableBeans = drawableBeans == null ? mDrawableBeans : drawableBeans;

        DrawableBeanExtend temp = null;
        int count = operableDrawableBeans.size();
        for (int i=0; i<count; i++) {
            temp = operableDrawableBeans.get(i);
            if (Utils.isContainPoint(temp, x, y)) {
                return temp;
            }
        }

        return null;
    }

    /**
     * Same search as above, but returns the index within the list searched, or -1 if no bean
     * contains the point.
     */
    public int findDrawableBeanIndexByCoordinate(float x, float y, List<DrawableBeanExtend> drawableBeans) {
        List<DrawableBeanExtend> operableDrawableBeans = drawableBeans == null ? mDrawableBeans : drawableBeans;

        DrawableBeanExtend temp = null;
        int count = operableDrawableBeans.size();
        for (int i=0; i<count; i++) {
            temp = operableDrawableBeans.get(i);
            if (Utils.isContainPoint(temp, x, y)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Every overload fills in defaults and ends in the full version below. The defaults are no
     * clip rect, no response rect, and rotation and pivots of 0.
     */
    protected DrawableBeanExtend generateAndAddDrawableBean(Context context, int x, int y, int drawable,  int zIndex,
                                                            ArrayList<DrawableBeanExtend> seletedDrawableBeans, Object... datas) {
        return generateAndAddDrawableBean(context, x, y, DrawableBeanExtend.prepareImage(context, drawable, 0),  zIndex,
                seletedDrawableBeans, datas);
    }

    protected DrawableBeanExtend generateAndAddDrawableBean(Context context, int x, int y, int drawable, Rect clipRect, int zIndex,
                                                            ArrayList<DrawableBeanExtend> seletedDrawableBeans, Object... datas) {
        return generateAndAddDrawableBean(context, x, y, DrawableBeanExtend.prepareImage(context, drawable, 0), clipRect, zIndex,
                seletedDrawableBeans, datas);
    }

    protected DrawableBeanExtend generateAndAddDrawableBean(Context context, int x, int y, Bitmap bitmap,  int zIndex,
                                                            ArrayList<DrawableBeanExtend> seletedDrawableBeans, Object... datas) {
        return generateAndAddDrawableBean(context, x, y, bitmap, null, zIndex, seletedDrawableBeans, datas);
    }

    protected DrawableBeanExtend generateAndAddDrawableBean(Context context, int x, int y, Bitmap bitmap, Rect clipRect, int zIndex,
                                                            ArrayList<DrawableBeanExtend> seletedDrawableBeans, Object... datas) {
        return generateAndAddDrawableBean(context, x, y, bitmap, clipRect, 0f, 0f, 0f, zIndex, seletedDrawableBeans, datas);
    }

	protected DrawableBeanExtend generateAndAddDrawableBean(Context context, int x, int y, int drawable,
			float rotateDegree, float pivotX, float pivotY, int zIndex, ArrayList<DrawableBeanExtend> seletedDrawableBeans,
			Object... datas) {
		return generateAndAddDrawableBean(context, x, y, DrawableBeanExtend.prepareImage(context, drawable, 0), null, rotateDegree,
				pivotX, pivotY, zIndex, seletedDrawableBeans, datas);
	}

    protected DrawableBeanExtend generateAndAddDrawableBean(Context context, int x, int y, Bitmap bitmap, Rect clipRect,
                                                            float rotateDegree, float pivotX, float pivotY,  int zIndex,
                                                            ArrayList<DrawableBeanExtend> seletedDrawableBeans, Object... datas) {
        return generateAndAddDrawableBean(context, x, y, bitmap, clipRect, null, rotateDegree, pivotX, pivotY, zIndex,
                seletedDrawableBeans, datas);
    }

    /**
     * Creates a bean with no bitmap and only a response rect, which onDraw skips because it has no
     * image.
     */
    protected DrawableBeanExtend generateAndAddDrawableBean(Context context, int x, int y, Rect responseRect, int zIndex,
                                                            ArrayList<DrawableBeanExtend> seletedDrawableBeans, Object... datas) {
        return generateAndAddDrawableBean(context, x, y, (Bitmap)null, null, responseRect, 0f, 0f, 0f, zIndex,
                seletedDrawableBeans, datas);
    }

	/**
	 * The bean position is scaled, for example x 200 becomes 150 at scale 1. It is added to the
	 * caller's selection list before the main list. The response rect is scaled in place on the
	 * caller's own Rect, so passing the same Rect twice scales it twice. The clip rect is not
	 * scaled. A pivot of -1 is passed unchanged, while any other pivot is scaled, so 40 becomes
	 * 30.
	 */
	protected DrawableBeanExtend generateAndAddDrawableBean(Context context, int x, int y, Bitmap drawable, Rect clipRect, Rect responseRect,
			float rotateDegree, float pivotX, float pivotY, int zIndex, ArrayList<DrawableBeanExtend> seletedDrawableBeans,
			Object... datas) {
		DrawableBeanExtend drawableBean = new DrawableBeanExtend(context, convertCoordinate(x), convertCoordinate(y), drawable, zIndex,
				Global.zoomRate, this);

		if (seletedDrawableBeans != null) {
			seletedDrawableBeans.add(drawableBean);
		}

		drawableBean.setData(datas);
		drawableBean.setClipRect(clipRect);

        if (responseRect != null) {
            responseRect.set(convertCoordinate(responseRect.left),
                            convertCoordinate(responseRect.top),
                            convertCoordinate(responseRect.right),
                            convertCoordinate(responseRect.bottom));
        }

        drawableBean.setResponseRect(responseRect);
        drawableBean.setRotateDegree(rotateDegree, pivotX == -1 ? pivotX : convertCoordinate(pivotX), pivotY == -1 ? pivotY : convertCoordinate(pivotY));
		// Appended unsorted. It takes its z-order place only on the next start or
		// FLAG_REFRESH_Z_INDEX update.
		addDrawableBean(drawableBean);
		return drawableBean;
	}

    /**
     * Returns null if the asset cannot be opened or BitmapFactory cannot decode it. The stream is
     * closed in finally whether or not decoding succeeds.
     */
    public  Bitmap generateBmpFromAssert(String name) {
        Bitmap bmp = null;
        InputStream in = null;
        try {
            in = context.getAssets().open(name);
            bmp = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bmp;
    }

}
