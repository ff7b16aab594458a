/*
 * Holds a bitmap decoded from an app drawable together with a float position and an integer order,
 * letting the image be replaced by bitmap, resource id or drawable field name and released through
 * recycle.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;

public class ImageBean {

    private float x, y;
    private int order;
    private Bitmap image;
    private Context context;

    public ImageBean(Context c, int imageId, int order) {
        this.context = c;
        this.order = order;

        initImage(imageId);
    }

    public ImageBean(Context c, float x, float y, int imageId, int order) {
        this.context = c;
        // Only this constructor scales coordinates, to three quarters: x 100 and y 40 are stored
        // as 75 and 30, while setX and setY store values unchanged.
        this.x = x * 0.75f;
        this.y = y * 0.75f;
        this.order = order;

        initImage(imageId);
    }

    private void initImage(int imageId) {
        Bitmap newImage = BitmapFactory.decodeResource(context.getResources(), imageId);
        setImage(newImage);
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

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setImage(int imageId) {
        initImage(imageId);
    }

    public void setImage(String imageName) {
        // Resolve the drawable resource id from its field name in R.drawable
        int bmId = 0;
        try {
            Field f = R.drawable.class.getField(imageName);
            // For a static field the argument to getInt is ignored, so this reads the resource id
            // constant.
            bmId = f.getInt(f.getName());
        } catch (Exception e) { e.printStackTrace(); }

        initImage(bmId);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void recycle() {
        // After this getImage returns null until an image is set again.
        if (image != null) image.recycle();
        image = null;
    }
}
