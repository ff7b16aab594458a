/*
 * Moving sprite for a falling-particle effect. It scales its speeds by the global zoom rate when
 * built and picks one of five movement patterns at random. Each logic() call moves it one step
 * diagonally left, diagonally right or straight down, and draw() paints its bitmap at the current
 * position.
 */
package com.galvavex.android_100fl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

public class SnowSprite extends DrawableBean {
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int THREE = 3;
	public static final int FOUR = 4;
	public static final int FIVE = 5;
	public boolean isVisible;
	public int type;
	private Random random;
	private int whichLogic;
	private float zoom;
	public float speedY;
	public float speedX;

	public SnowSprite(Context context, float x, float y, String filePath,int type) {
		super(context, x, y, filePath, type);
		zoom = Global.zoomRate;
		speedY = 1f*zoom;
		speedX = 0.5f*zoom;
		this.type = type;
		random = new Random();
		// nextInt(5) + 1 yields 1 to 5, matching ONE to FIVE; a value outside that range set later
		// makes logic() leave the sprite still.
		whichLogic = random.nextInt(5) + 1;
	}
	public void draw(Canvas canvas, Paint p){
		canvas.drawBitmap(getImage(), getX(), getY(), p);
	}
	public int getWhichLogic() {
		return whichLogic;
	}

	public void setWhichLogic(int whichLogic) {
		this.whichLogic = whichLogic;
	}

	public void logic(){
		// ONE and THREE both step left and down, TWO and FOUR right and down, FIVE straight down;
		// with zoomRate 2 a diagonal step is 1 sideways and 2 down.
		switch (whichLogic) {
		case ONE:
			setX(getX() - speedX);
			setY(getY() + speedY);
			break;
		case TWO:
			setX(getX() + speedX);
			setY(getY() + speedY);
			break;
		case THREE:
			setX(getX() - speedX);
			setY(getY() + speedY);
			break;
		case FOUR:
			setX(getX() + speedX);
			setY(getY() + speedY);
			break;
		case FIVE:
			setY(getY() + speedY);
			break;
		default:
			break;
		}
	}
}
