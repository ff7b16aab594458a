/*
 * Static helpers for a sprite-based game: hit tests of points and rectangles against sprite
 * bounds, ordering a map of sprites, angle, distance and line-circle geometry, dp/px and position
 * conversions, and bitmap loading scaled by the global resource zoom. Sprite bounds are taken as
 * the box from getX/getY plus the bitmap's width and height. Both bitmap loaders overwrite the one
 * static matrix before each use.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Utils {

	private static Matrix matrix = new Matrix();

	/**
	 * Bounds are inclusive, so a point on an edge counts as a hit; a null sprite gives false.
	 */
	public static boolean isContainPoint(DrawableBean image, float x, float y) {
		if (image != null)
			if (x >= image.getX()
					&& x <= (image.getX() + image.getImage().getWidth())
					&& y >= image.getY()
					&& y <= (image.getY() + image.getImage().getHeight())) {
				return true;
			}

		return false;
	}
	
	/**
	 * deviation widens the box on every side: a 20x20 sprite at (10,10) with deviation 5 accepts x
	 * from 5 to 35.
	 */
	public static boolean isContainPoint(DrawableBean image, float x, float y,float deviation) {
		if (image != null)
			if (x >= image.getX()-deviation
					&& x <= (image.getX() + image.getImage().getWidth()+deviation)
					&& y >= image.getY()-deviation
					&& y <= (image.getY() + image.getImage().getHeight()+deviation)) {
				return true;
			}

		return false;
	}
	
	/**
	 * Strict comparisons, so a point on the rectangle's border is outside, unlike isContainPoint.
	 */
	public static boolean isInRect(Rect sub, float x, float y) {
		return (x > sub.left && x < sub.right && y > sub.top && y < sub.bottom) ? true
				: false;
	}
	
	/**
	 * Uses the sprite's own response rectangle instead of its bitmap box and gives false while it
	 * is hidden; coordinates are truncated to int.
	 */
	public static boolean isContainPoint(DrawableBeanExtend image, float x, float y) {
		if (image != null && image.isVisiable())
		{
			Rect r = new Rect();
			image.getResponseRect(r);
			return r.contains((int) x, (int) y);
		}
		else
			return false;
	}
	
	/**
	 * Float positions are truncated before the sizes are added; Rect.intersect needs a non-empty
	 * overlap, so boxes that only touch edges are not overlapping.
	 */
	public static boolean isOverlap(DrawableBean image1, DrawableBean image2) {
		if (image1 != null && image2 != null) {
			Rect r1 = new Rect((int) image1.getX(), (int) image1.getY(),
					(int) (image1.getX()) + image1.getImage().getWidth(),
					(int) (image1.getY()) + image1.getImage().getHeight());
			Rect r2 = new Rect((int) image2.getX(), (int) image2.getY(),
					(int) (image2.getX()) + image2.getImage().getWidth(),
					(int) (image2.getY()) + image2.getImage().getHeight());
			if (r1.contains(r2) || r1.intersect(r2))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Here deviation shrinks both boxes: with 4, sprites 20 wide at x 0 and 17 become 4..16 and
	 * 21..33, so a 3-pixel image overlap no longer counts.
	 */
	public static boolean isOverlap(DrawableBean image1, DrawableBean image2,float deviation) {
		if (image1 != null && image2 != null) {
			Rect r1 = new Rect((int) (image1.getX()+deviation), (int) (image1.getY()+deviation),
					(int) ((image1.getX()) + image1.getImage().getWidth()-deviation),
					(int) ((image1.getY()) + image1.getImage().getHeight()-deviation));
			Rect r2 = new Rect((int) (image2.getX()+deviation), (int) (image2.getY()+deviation),
					(int) ((image2.getX()) + image2.getImage().getWidth()-deviation),
					(int) ((image2.getY()) + image2.getImage().getHeight()-deviation));
			if (r1.contains(r2) || r1.intersect(r2))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Values 2 and 5 of each matrix are the translation and 0 and 4 the scale, so the box is the
	 * bitmap scaled and moved; rotation or skew is not taken into account.
	 */
	public static boolean isOverlapWithMatrix(DrawableBean image1, DrawableBean image2) {
		if (image1 != null && image2 != null) {
			float[] m1 = new float[9];
			image1.getMatrix().getValues(m1);
			float[] m2 = new float[9];
			image2.getMatrix().getValues(m2);
			Rect r1 = new Rect((int) m1[2], (int) m1[5],
					(int) (m1[2] + image1.getImage().getWidth()*m1[0]),
					(int) (m1[5] + image1.getImage().getHeight()*m1[4]));
			Rect r2 = new Rect((int) m2[2], (int) m2[5],
					(int) (m2[2] + image2.getImage().getWidth()*m2[0]),
					(int) (m2[5] + image2.getImage().getHeight()*m2[4]));
			if (r1.contains(r2) || r1.intersect(r2))
				return true;
		}
		
		return false;
	}

	/**
	 * True only when the whole sprite box lies within the rectangle, edges included.
	 */
	public static boolean isIncludeSprite(Rect rect, DrawableBean s) {
		if (s.getX() >= rect.left
				&& s.getX() + s.getImage().getWidth() <= rect.right
				&& s.getY() >= rect.top
				&& s.getY() + s.getImage().getHeight() <= rect.bottom) {
			return true;
		}
		return false;
	}

	public static boolean isOverlap(DrawableBean image1, Rect rect) {
		if (image1 != null && rect != null) {
			Rect r1 = new Rect((int) image1.getX(), (int) image1.getY(),
					(int) (image1.getX()) + image1.getImage().getWidth(),
					(int) (image1.getY()) + image1.getImage().getHeight());

			if (r1.contains(rect) || r1.intersect(rect))
				return true;
		}
		return false;
	}
	
	/**
	 * deviation shrinks only the sprite's box; the given rectangle is used as is.
	 */
	public static boolean isOverlap(DrawableBean image1, Rect rect,float deviation) {
		if (image1 != null && rect != null) {
			Rect r1 = new Rect((int) (image1.getX()+deviation), (int) (image1.getY()+deviation),
					(int) ((image1.getX()) + image1.getImage().getWidth()-deviation),
					(int) ((image1.getY()) + image1.getImage().getHeight()-deviation));

			if (r1.contains(rect) || r1.intersect(rect))
				return true;
		}
		return false;
	}

	/**
	 * Float version with no truncation of the sprite position.
	 */
	public static boolean isOverlap(DrawableBean image1, RectF rect) {
		if (image1 != null && rect != null) {
			RectF r1 = new RectF(image1.getX(), image1.getY(), image1.getX()
					+ image1.getImage().getWidth(), image1.getY()
					+ image1.getImage().getHeight());

			if (r1.contains(rect) || r1.intersect(rect))
				return true;
		}
		return false;
	}

	/**
	 * Returns a new LinkedHashMap whose iteration runs by ascending getOrder; Collections.sort is
	 * stable, so equal orders keep the input map's iteration order.
	 */
	public static Map<String, DrawableBean> mapSort(
			Map<String, DrawableBean> items) {
		List<Map.Entry<String, DrawableBean>> itemData = new LinkedList<Map.Entry<String, DrawableBean>>(
				items.entrySet());

		Collections.sort(itemData,
				new Comparator<Map.Entry<String, DrawableBean>>() {
					@Override
					public int compare(Map.Entry<String, DrawableBean> lhs,
							Map.Entry<String, DrawableBean> rhs) {
						return lhs.getValue().getOrder() - rhs.getValue().getOrder();
					}
				});

		Map<String, DrawableBean> _map = new LinkedHashMap<String, DrawableBean>();
		for (Iterator<Map.Entry<String, DrawableBean>> it = itemData.iterator(); it
				.hasNext();) {
			Map.Entry<String, DrawableBean> item = it.next();
			_map.put(item.getKey(), item.getValue());
		}
		return _map;
	}
	
	/**
	 * 
	 * @Title: getDegree
	 * @param px1
	 * @param py1
	 * @param px2
	 * @param py2
	 * @return 返回旋转角度
	 */
	public static float getDegree(float px1, float py1, float px2, float py2) {
		// 得到两点X的距离
		float x = px2 - px1;
		// 得到两点Y的距离
		float y = py1 - py2;
		// 算出斜边长
		float xie = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		// 得到这个角度的余弦值（通过三角函数中的定理 ：邻边/斜边=角度余弦值）
		float cosAngle = x / xie;
		// 通过反余弦定理获取到其角度的弧度
		float rad = (float) Math.acos(cosAngle);
		// 注意：当第二点的Y坐标<第一点的Y坐标时要取反值-0~-180
		if (py2 < py1) {
			// With screen y growing downward, from (0,0) a point at (0,10) gives 90 and one at
			// (0,-10) gives -90, turned into 270 below; the result lies in 0 to 360.
			rad = -rad;
		}
		// 角度在弧度上的转化
		rad = (float) (rad * 180 / Math.PI);
		// Identical points make the hypotenuse 0 and the result NaN.
		if (rad < 0)
			rad += 360;
		return rad;
	}
	
	/**
	 * Plain Euclidean distance; the flipped sign of y does not change it.
	 */
	public static float getP2PDistance(float px1, float py1, float px2, float py2) {
		// 得到两点X的距离
		float x = px2 - px1;
		// 得到两点Y的距离
		float y = py1 - py2;
		// 算出斜边长
		float xie = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		return xie;
	}
	
	/**
	 * 
	 * @param cx circle center x position
	 * @param cy circle center y position
	 * @param r circle radius
	 * @param stx target point x position
	 * @param sty target point y position
	 * @param edx second point x position for line
	 * @param edy second point y position for line
	 * @return x1,y1 based on target point
	 */
	public static float[] cal_IntersectionOfLineAndCircle(float cx,float cy,float r,float stx, float sty,float edx, float edy)
	{
		float[] points = new float[2];
		
		// Writes the line through both points as y = kx + b; equal x values give an infinite
		// slope.
		double k = (double)(edy - sty)/(edx-stx);
		double b = edy - edx*k;
		double A = Math.pow(k, 2) + 1;
		// Putting y = kx + b into (x-cx)^2 + (y-cy)^2 = r^2 gives A x^2 - B x + C = 0, so the
		// roots are (B ± sqrt(B^2 - 4AC)) / 2A.
		double B = 2f*cx-2*k*(b-cy);
		double C = Math.pow(cx, 2)+Math.pow((b-cy), 2)-Math.pow(r, 2);
		// A line that misses the circle makes the square root NaN, and so both output values.
		double tmp = Math.sqrt(Math.pow(B, 2) - 4*A*C);
		double x1 = (B + tmp)/(2*A);
		double y1 = k*x1 + b;
		
		double x2 = (B - tmp)/(2*A);
		double y2 = k*x2 + b;
		
		float d1 = getP2PDistance((float)x1, (float)y1, stx, sty);
		float d2 = getP2PDistance((float)x2, (float)y2, stx, sty);
		// Keeps the intersection nearer the start point: circle (0,0) radius 5 with start (10,0)
		// and end (0,0) gives roots x 5 and -5, and (5,0) is returned; a tie returns the second
		// root.
		if(d1<d2)
		{
			points[0] = (float) x1;
			points[1] = (float) y1;
		}
		else
		{
			points[0] = (float) x2;
			points[1] = (float) y2;
		}
		
		return points;
	}
	
	/** 
     * 根据手机的分辨率从 dp(density-independent pixel) 的单位 转成为 px(pixel) 
     */ 
    public static int dip2px(Context context, float dpValue) { 
           final float scale = context.getResources().getDisplayMetrics().density; 
           // Adding 0.5 before truncating rounds non-negative values to nearest: 3 dp at density
           // 1.5 gives 4.5 + 0.5, so 5.
           return (int) (dpValue * scale + 0.5f); 
    } 
 
    /** 
     * 根据手机的分辨率从 px(pixel) 的单位 转成为 dp 
     */ 
    public static int px2dip(Context context, float pxValue) { 
           final float scale = context.getResources().getDisplayMetrics().density; 
           // Same rounding in reverse: 5 px at density 1.5 is about 3.33, giving 3.
           return (int) (pxValue / scale + 0.5f); 
    }
    /**
     * 获取倒影效果图片
     * @param bitmap 传入原图片
     * @return
     */
    public static Bitmap getReflectionImage(Bitmap bitmap)
    {
    	 /**
         * 下面这段代码是用来加图片的反转效果的。
         */
        //加入图片的反转效果
        Matrix matrix=new Matrix();
        // Scale (1, -1) mirrors top to bottom; createBitmap returns a flipped bitmap of the same
        // size with filtering on.
        matrix.postScale(1, -1);   //镜像垂直翻转
        
        //把反转效果作用到图片上去
        Bitmap bitmapWithReflection=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        
    	return bitmapWithReflection;
    }
    
    /**
     * Converts an iOS position value to the current device's pixels.
     * @param postion
     * @param zoomRate
     */
    public static int convertiOSUnit2CurrentDeviceUnit(float postion,float zoomRate){
    	// For example 100 at zoomRate 2 gives 100 * 0.75 * 2 = 150.
    	return (int)Math.round((postion * 0.75 *zoomRate));
    }
    
    public static Bitmap getBitmapFromResource(Context context,int resourceID){
    	Bitmap destBmp = null;
    	Bitmap tmpBmp = BitmapFactory.decodeResource(context.getResources(), resourceID);
    	// Scaling is triggered by zoomRate but uses zoomRateRes as the factor.
    	if(Global.zoomRate != 1.0f){
    		matrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
        	destBmp = Bitmap.createBitmap(tmpBmp, 0,0,tmpBmp.getWidth(),tmpBmp.getHeight(),matrix, true);
    		// The unscaled decode is recycled once the scaled copy exists; with zoomRate 1 the
    		// decode itself is returned.
    		tmpBmp.recycle();
    	}
    	else{
    		destBmp = tmpBmp;
    	}
    	return destBmp;
    }
    
    public static Bitmap getBitmapFromAssert(Context context,String imagePath){
    	Bitmap destBmp = null;
    	Bitmap tmpBmp = null;
		try {
			InputStream is = context.getAssets().open(imagePath); 
			try {
				tmpBmp = BitmapFactory.decodeStream(is);
			} finally {
				// The stream is closed even if decoding throws; an IOException makes the method
				// return null.
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} 
    	if(Global.zoomRate != 1.0f){
    		matrix.setScale(Global.zoomRateRes, Global.zoomRateRes);
        	destBmp = Bitmap.createBitmap(tmpBmp, 0,0,tmpBmp.getWidth(),tmpBmp.getHeight(),matrix, true);
    		tmpBmp.recycle();
    	}
    	else{
    		destBmp = tmpBmp;
    	}
    	return destBmp;
    }
    
    public static String replaceString(String source,String[] args){
    	String dest = source;
    	// Replaces #0, #1 and so on with args in order: "#0 of #1" with {"3","5"} becomes "3 of
    	// 5". Over ten args runs past the tag array and throws, and a replacement containing a
    	// later tag is replaced again.
    	String[] tag={"#0","#1","#2","#3","#4","#5","#6","#7","#8","#9"};
    	for(int i=0;i<args.length;i++){
    		dest = dest.replace(tag[i], args[i]);
    	}
    	return dest;
    	
    }
    
    /**
     * Same box test as the DrawableBean version, on the bitmap bounds rather than the response
     * rectangle.
     */
    public static boolean isOverlap(DrawableBeanExtend image1, DrawableBeanExtend image2) {
		if (image1 != null && image2 != null) {
			Rect r1 = new Rect(image1.getX(), image1.getY(),
					(image1.getX()) + image1.getImage().getWidth(),
					(image1.getY()) + image1.getImage().getHeight());
			Rect r2 = new Rect(image2.getX(), image2.getY(),
					(image2.getX()) + image2.getImage().getWidth(),
					(image2.getY()) + image2.getImage().getHeight());
			if (r1.contains(r2) || r1.intersect(r2))
				return true;
		}
		
		return false;
	}
}
