/*
 * Holds the state of one drawable sprite (bitmap, position, scale, rotation, alpha, color filter,
 * clip and z-order) and tells its observers when a visible property changes. Nearly every setter
 * ends in notifyObservers, which lock and unlock can hold back so several changes go out as one
 * notice. getMatrix turns the state into a draw transform, and compareTo orders sprites by
 * z-index. An Action drives animation: runAction starts a Scroller between the action's start and
 * end values, and each onDrawFrame feeds the current values back to the action until the scroll
 * ends.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.galvavex.android_100fl.action.Action;

import java.util.Observable;
import java.util.Observer;

public class DrawableBeanExtend extends Observable implements Comparable<DrawableBeanExtend> {

    /**
     * Sentinel pivot: getMatrix swaps it for the current center point, so setRotateDegree(d,
     * PIVOT_CENTER, PIVOT_CENTER) turns the sprite about its middle.
     */
    public static final float PIVOT_CENTER = -1.0f;
    
    private int mX;
    private int mY;
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private boolean mIsVisiable = true;
    private int mZIndex;
    private int mAlpha = 255;

    private Bitmap mImage;
    private float mDegree;
    private float mPivotX;
    private float mPivotY;
    private Rect mClipRect;
    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    private int mCenterX;
    private int mCenterY;
    private Object mData;
    private ColorFilter mColorFilter;
    private Context mContext;

    private boolean mIsClickable;
    private Rect mResponseRect;

    private int mFilterColor;

    private Scroller mScroller;
    private Interpolator mCurrentScrollerInterpolator;
    private Action mAction;

    private boolean mIsRunningAction;
    private boolean mDrawLock;

    /**
     * Upper bound for the out-of-memory retry in prepareImage; the last attempt uses a sample size
     * one above this.
     */
    private static final int MAX_ACCEPTABLE_SAMPLE_SIZE = 5;
    
    public DrawableBeanExtend(Context context, int x, int y, Bitmap image, int zIndex, float scale, Observer observer) {
        // The observer is added first so it also hears the notice from setImage below; a null
        // image leaves the size at zero, because setImage skips a bitmap equal to the current one.
        addObserver(observer);
        mContext = context;
        mX = x;
        mY = y;
        mZIndex = zIndex;
        mScaleX = scale;
        mScaleY = scale;
        invalidateCenterPoint();
        setImage(image);
    }

    public DrawableBeanExtend(Context context, int x, int y, int resId, int zIndex, float scale, Observer observer) {
        this(context, x, y, prepareImage(context, resId, 0), zIndex, scale, observer);
    }
    
    public DrawableBeanExtend(Context context, int resId, int zIndex, float scale, Observer observer) {
        this(context, 0, 0, resId, zIndex, scale, observer);
    }
    
    public ColorFilter getColorFilter() {
        return mColorFilter;
    }

    public void setColorFilter(ColorFilter colorFilter) {
        this.mColorFilter = colorFilter;
        notifyObservers();
    }

    public int getFilterColor() {
        return mFilterColor;
    }

    public void setFilterColor(int filterColor) {
        // SRC_IN keeps the bitmap's alpha and replaces its colors with filterColor, tinting the
        // shape in one flat color.
        setFilterColor(filterColor, PorterDuff.Mode.SRC_IN);
    }

    public void setFilterColor(int filterColor, PorterDuff.Mode mode) {
        this.mFilterColor = filterColor;
        this.mColorFilter = new PorterDuffColorFilter(filterColor, mode);
        notifyObservers();
    }

    public Object getData() {
        return mData;
    }

    public void setData(Object data) {
        this.mData = data;
    }

    public float getRotateDegree() {
        return mDegree;
    }

    public void setRotateDegree(float degree, float pivotX, float pivotY) {
        this.mDegree = degree;
        this.mPivotX = pivotX;
        this.mPivotY = pivotY;
        notifyObservers();
    }
    
    /**
     * Keeps the previous pivots; if none were set they are still 0, so the sprite turns about the
     * canvas origin, not its own center.
     */
    public void setRotateDegree(float degree) {
        this.mDegree = degree;
        notifyObservers();
    }

    public float getPivotX() {
        return mPivotX;
    }

    public void setPivotX(float pivotX) {
        this.mPivotX = pivotX;
        notifyObservers();
    }
    
    public float getPivotY() {
        return mPivotY;
    }

    public void setPivotY(float pivotY) {
        this.mPivotY = pivotY;
        notifyObservers();
    }
    
    public void setZIndex(int zIndex) {
        this.mZIndex = zIndex;
        // The Integer 1 as payload lets observers tell a z-order change apart from the other
        // changes, which pass null.
        notifyObservers(1);
    }

    public int getZIndex() {
        return mZIndex;
    }

    public int getIntrinsicWidth() {
        return mIntrinsicWidth;
    }

    public int getIntrinsicHeight() {
        return mIntrinsicHeight;
    }
    
    public int getWidth() {
        // Truncates: intrinsic width 101 at scale 0.5 gives 50.
        return (int) (mIntrinsicWidth * mScaleX);
    }

    public int getHeight() {
        return (int) (mIntrinsicHeight * mScaleY);
    }
    
    public void setResponseRect(Rect responseRect) {
        this.mResponseRect = responseRect;
    }
    
    public void setResponseRect(int left, int top, int right, int bottom) {
        Rect responseRect = new Rect(left, top, right, bottom);
        setResponseRect(responseRect);
    }
    
    public void getResponseRect(Rect outRect) {
        if(outRect != null) {
            // Falls back to the scaled drawing rect when no response rect was set; a null outRect
            // is ignored.
            if(mResponseRect == null) {
                getDrawingRect(outRect);
            } else {
                outRect.set(mResponseRect);
            }
        }
    }

    public boolean isVisiable() {
        return mIsVisiable;
    }

    public void setVisiable(boolean visiable) {
        this.mIsVisiable = visiable;
        notifyObservers();
    }

    public Rect getClipRect() {
        return mClipRect;
    }

    public void setClipRect(Rect clipRect) {
        this.mClipRect = clipRect;
        notifyObservers();
    }
    
    public int getX() {
        return mX;
    }

    public void setX(int x) {
        this.mX = x;
        invalidateCenterPoint();
        notifyObservers();
    }
    
    public int getCenterX() {
        return mCenterX;
    }
    
    public int getY() {
        return mY;
    }

    public void setY(int y) {
        this.mY = y;
        invalidateCenterPoint();
        notifyObservers();
    }
    
    /**
     * 设置图片绘制的位置
     * @param x the amount of x
     * @param y the amount of y
     */
    public void setPosition(int x, int y) {
        this.mX = x;
        this.mY = y;
        invalidateCenterPoint();
        notifyObservers();
    }
    
    public int getCenterY() {
        return mCenterY;
    }
    
    public int getAlpha() {
        return mAlpha;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
        notifyObservers();
    }
    
    /**
     * 设置X轴和Y轴的缩放比例
     * @param scale scale value
     */
    public void setScale(float scale) {
        this.mScaleX = scale;
        this.mScaleY = scale;
        invalidateCenterPoint();
        notifyObservers();
    }

    /**
     * Example: x 10, bitmap width 100 and scale 0.5 give centerX 35. setX, setY, setPosition,
     * setScale and setImage refresh this.
     */
    protected void invalidateCenterPoint() {
        Bitmap bitmap = mImage;
        this.mCenterX = (int) (bitmap == null ? getX() : getX() + bitmap.getWidth() * mScaleX / 2);
        this.mCenterY = (int) (bitmap == null ? getY() : getY() + bitmap.getHeight() * mScaleY / 2);
    }

    /**
     * Order matters: scale is applied about the origin first so the translation is not scaled,
     * then the placed sprite turns about a screen-space pivot. Example: scale 2 and position (10,
     * 20) map bitmap point (5, 5) to (20, 30) before rotation.
     */
    public void getMatrix(Matrix matrix) {
        matrix.reset();
        matrix.postScale(mScaleX, mScaleY);
        matrix.postTranslate(mX, mY);
        matrix.postRotate(mDegree, mPivotX == PIVOT_CENTER ? getCenterX() : mPivotX, mPivotY == PIVOT_CENTER ? getCenterY() : mPivotY);
    }
    
    public Bitmap getImage() {
        return mImage;
    }

    public void setImage(int resId) {
        setImage(prepareImage(mContext, resId, 0));
    }
    
    public void setImage(Bitmap bitmap) {
        // An identical reference sends no notice; a null bitmap gives intrinsic size 0 and leaves
        // the scale unchanged.
        if(bitmap != mImage) {
            mIntrinsicWidth = bitmap != null ? bitmap.getWidth() : 0;
            mIntrinsicHeight = bitmap != null ? bitmap.getHeight() : 0;
            mImage = bitmap;
            invalidateCenterPoint();
            notifyObservers();
        }
    }
    
    /**
     * resId 0 yields null. On OutOfMemoryError the decode is retried with the sample size raised
     * by one, 0, 1, 2 up to 6; if the attempt at 6 fails too, null is returned.
     */
    public static Bitmap prepareImage(Context context, int resId, final int sampleSize) {
        Bitmap bitmap = null;
        if (resId != 0) {
            final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            try {
                bitmap = BitmapFactory.decodeResource(context.getResources(), resId, decodeOptions);
            } catch (OutOfMemoryError ex) {
                // 内存不足时加大采样率重试
                if (sampleSize <= MAX_ACCEPTABLE_SAMPLE_SIZE) {
                    bitmap = prepareImage(context, resId, sampleSize + 1);
                }
            }
        }
        return bitmap;
    }
    
    public void runAction(Action action) {
        this.mAction = action;
        // The action is stored even when null or when onActionStart returns true; only a false
        // return starts a scroll.
        if(action != null && !action.onActionStart(this)) {
            Interpolator interpolator = action.getInterpolator();
            // A new Scroller is built when none exists, when the interpolator's class differs from
            // the last one, or when the interpolator is non-null and not linear; only a null or
            // linear interpolator reuses the current one.
            if(mScroller == null 
                    || (mCurrentScrollerInterpolator != null && !interpolator.getClass().getName().equals(mCurrentScrollerInterpolator.getClass().getName()))
                    || ((interpolator != null && !(interpolator instanceof LinearInterpolator)))) {
                mScroller = new Scroller(mContext, interpolator == null ? new LinearInterpolator() : interpolator);
                mCurrentScrollerInterpolator = interpolator;
            }
            mIsRunningAction = true;
            // startScroll takes start values and deltas: start (10, 0) with end (110, 50) gives
            // deltas 100 and 50 over the action's duration.
            mScroller.startScroll(action.getStartFirstValue(this), action.getStartSecondValue(this),
                                  action.getEndFirstValue(this) - action.getStartFirstValue(this), action.getEndSecondValue(this) - action.getStartSecondValue(this), 
                                  action.getDurataion());
            notifyObservers();
        }
    }
    
    public void stopAction(Action action) {
        // Any action other than the current one is ignored. abortAnimation finishes the scroll at
        // its end values, so the next onDrawFrame sees computeScrollOffset return false and calls
        // onActionStop; isRunningAction stays true until then.
        if(action == this.mAction) {
            mScroller.abortAnimation();
            notifyObservers();
        }
    }
    
    public boolean isRunningAction() {
        return this.mIsRunningAction;
    }
    
    /**
     * Draws nothing on the canvas; it advances the running action by one frame and hands the
     * scroller's current pair of values to the action.
     */
    public void onDrawFrame(Canvas canvas) {
        Scroller scroller = this.mScroller;
        if(this.mAction != null) {
            if (scroller.computeScrollOffset()) {
                this.mAction.onAnimationFrame(scroller.getCurrX(), scroller.getCurrY(), this);
            } else {
                mIsRunningAction = false;
                final Action action = this.mAction;
                // mAction is cleared before onActionStop so the action can start another one
                // through runAction inside that callback without it being wiped.
                this.mAction = null;
                action.onActionStop(this);
            }
        }
    }

    public void getDrawingRect(Rect outRect) {
        if(outRect != null) {
            int x = getX();
            int y = getY();
            outRect.set(x, y, x + getWidth(), y + getHeight());
        }
    }
    
    public void release() {
        // Recycles the pixels but keeps the reference, so getImage still returns the recycled
        // bitmap.
        if(mImage != null) {
            mImage.recycle();
        }
    }
    
    public void lock() {
        // While locked, setters mark the object changed but send nothing; unlock sends one notice
        // for all of them.
        this.mDrawLock = true;
    }
    
    public void unlock() {
        this.mDrawLock = false;
        notifyObservers();
    }

    @Override
    public void notifyObservers(Object data) {
        // setChanged runs even when locked, so the pending change survives until unlock;
        // Observable's no-argument notifyObservers also lands here, with null data.
        setChanged();
        if(!mDrawLock) {
            super.notifyObservers(data);
        }
    }
    
    @Override
    public int compareTo(DrawableBeanExtend another) {
        return mZIndex - another.getZIndex();
    }

	public float getmScaleX() {
		return mScaleX;
	}

	public void setmScaleX(float mScaleX) {
		// Sets only the field: unlike setScale, the center point is not refreshed and observers
		// are not told.
		this.mScaleX = mScaleX;
	}

	public float getmScaleY() {
		return mScaleY;
	}

	public void setmScaleY(float mScaleY) {
		this.mScaleY = mScaleY;
	}
}
