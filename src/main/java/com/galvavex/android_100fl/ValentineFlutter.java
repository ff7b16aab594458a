/*
 * Heart-shaped version of the falling-sprite overlay. init() replaces the parent's setup whole, so
 * it repeats the holder and transparency setup, then picks between two heart images and passes 20
 * to the pool. Sprites are recycled once they fall within 200 scaled pixels of the bottom.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;

public class ValentineFlutter extends SnowSurfaceView {

	public ValentineFlutter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void init(final Context context) {

		// With 100, spawn requests come at count 100 and 0, then none for 99 ticks, two for about
		// every two seconds at 20 ms a tick.
		this.count = 100;
		this._count = 100;
		sfh = this.getHolder();
		sfh.addCallback(this);

		setZOrderOnTop(true);
		sfh.setFormat(PixelFormat.TRANSLUCENT);
		snowPool = new Pool<SnowSprite>(new Pool.PoolObjectFactory<SnowSprite>() {
			@Override
			public SnowSprite createObject() {
				float x = random.nextFloat() * 640;
				int type = random.nextInt(2) + 1;
				SnowSprite snow = new SnowSprite(context, x, -56 * zoom,
						"ui/fx_heart" + type + PNG_SUFFIX, type);
				return snow;
			}
		}, 20);
	}
	
	@Override
	public boolean isVisible(DrawableBean sprite) {
		if (sprite.getX() + sprite.getImage().getWidth() < 0) {
			return false;
		}
		if (sprite.getX() > screenWidth) {
			return false;
		}
		// With zoomRate 1 and a height of 800, a sprite is recycled once its y passes 600.
		if (sprite.getY() > screenHeight-200*Global.zoomRate) {
			return false;
		}
		return true;
	}

}
