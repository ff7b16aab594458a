/*
 * Runs a puzzle level in which a ten-digit keypad and an OK button build up an entry in a shared
 * StringBuffer, and OK compares that entry with a five-digit code. A match posts a Handler loop
 * that slides the drawer door left step by step, clipped to the drawer area, and then switches
 * touch handling to the next-level arrow. A mismatch shows ERROR and posts a second loop that
 * blinks the entry. Dragging with the brush tool over the dust cover fades it. All touch input is
 * ignored while context.isLock is set; both loops set it while they run and clear it when they
 * finish.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.Iterator;
import java.util.Map;

/**
 * 98 关的逻辑类
 */
public class Level98 extends LevelView {

    private String str_arrow_next = "arrow_next";
	private String screenBackground = "screenBackground";//主背景
	private String door = "door";//抽屉
	private String strDbCover = "dbCover";//灰尘图

	private String strDbHint = "dbHint";//提示
	private String strDbNum = "dbNum";//结果显示

	/**
	 * The OK handler needs exactly five typed digits whose parsed value equals this.
	 */
	private Integer correctNumber = 52375;//正确的显示密码

	private boolean isOpenDoor = false;// 是否打开门
	private boolean isSuccessFlag = false;//是否打开

	/**
	 * The clip region for the door bitmap and the entry text once the door opens; it keeps the
	 * door's starting bounds, so the door vanishes as it slides out of them.
	 */
	private Rect doorRect;// 抽屉的保护区域

	/**
	 * The door bitmap width plus 10; the open loop keeps moving until moveWidth goes past this.
	 */
	private int doorWidth;// 抽屉的宽度

	private String soundName = "num";

	Rect rectEnter;// 键盘上的OK按钮

	NumberCount[] number;

    /**
     * Device-scaled columns and rows come from corX/corY in initRect; rows 0 to 2 hold keys 1 to
     * 9, and row 3 holds key 0 in column 0 and OK in column 3.
     */
    public int[] x = new int[4];
    public int[] corX = {160,280,400,350};//iOS坐标下的位置
    public int[] y = new int[4];
    public int[] corY = {315,375,438,495};//iOS坐标下的位置

    // 抽屉打开的距离
    float moveWidth = 0f;
	// 开抽屉的线程
	Runnable runnableOpen = new Runnable() {
		@Override
		public void run() {
			// Each tick moves the door and textX left by DOORMOVESTEP and reposts itself, so the
			// digits ride with the door inside the clip; with a step of 10 and doorWidth 110, it
			// moves 12 times (moveWidth 0 through 110) before the else branch runs.
			if (null != items) {
				// 如果设定的门移动距离超过整个抽屉门进行移动的总距离，则说明抽屉被打开了，门不再移动
				if (moveWidth <= doorWidth) {
					// 抽屉门往左边移动
					items.get(door).setX(items.get(door).getX() - Global.DOORMOVESTEP);
					textX = textX - Global.DOORMOVESTEP;
					invalidate(doorRect);
					handler.postDelayed(this, Global.THREADSLEEPTIME);
					moveWidth += Global.DOORMOVESTEP;
				} else {
					// When the door is fully open, touch is unlocked, the text is hidden, and
					// isSuccessFlag makes touch handling check only the next arrow.
					context.isLock = false;
                    //将原先的数字隐藏掉
                    paintResult.setAlpha(0);
                    isSuccessFlag = true;
					sb.setLength(0);
					invalidate();
				}
			}
		}
	};

    //保存每次屏幕移动的时候的点，
	float startY = 0f;
	float startX = 0f;
	//显示的alpha值
	private int alphaDust = 255;

	/**
     * 构造函数
	 * 
	 * @param context
	 */
	public Level98(Main context) {
		super(context);

		initRect();
		initPaint();
		initDrawable();
		initCor();
		// 由于hashmap的无序性，需要对集合中的图片元素进行排序
		items = Utils.mapSort(items);
	}

	/**
	 * Puts each bitmap into items under its key; onDraw looks these keys up by name.
	 */
	public void initDrawable() {
		// 背景
		items.put(screenBackground, new DrawableBean(context, 0.0F, 0.0F, R.drawable.level98_bg, 0));
		// 下一关按钮
		items.put(str_arrow_next, new DrawableBean(context, 283.0F, 345.0F, R.drawable.level001_button_next_hd, 1));

        DrawableBean doorBean = new DrawableBean(context, 127.0F, 218.0F, R.drawable.level98_door, 10);

        // This bean's bitmap is never drawn: onDraw draws sb's text at its place in the iteration,
        // and its visiable flag drives the error blink.
        DrawableBean dbNum = new DrawableBean(context, R.drawable.level102_button_1, 15);
        items.put(strDbNum, dbNum);
        doorWidth = doorBean.getImage().getWidth() + 10;
        doorRect = new Rect();
        doorRect.left = (int) doorBean.getX();
        doorRect.top = (int) doorBean.getY();
        doorRect.right = (int) doorBean.getX() + doorBean
                .getImage().getWidth();
        doorRect.bottom = (int) doorBean.getY() + doorBean
                .getImage().getHeight();
        items.put(door, doorBean);
        DrawableBean dbCover = new DrawableBean(context, 0.0F, 449.0F, R.drawable.level98_cover, 30);
        items.put(strDbCover, dbCover);//灰尘图图片
        DrawableBean dbHint = new DrawableBean(context, 0.0F, 449.0F, R.drawable.level98_hint, 20);
        items.put(strDbHint, dbHint);//提示图片
	}

	@Override
	public void start() {
		// Registers three toolbar tools; only the brush is checked in this level's touch code, and
		// destroy removes the same three.
		super.addProperty("level045_knife_toolbar_hd");//小刀
		super.addProperty("level059_toolbar_torch");//火把
		super.addProperty("level91_toolbar_brush");//笔刷
		context.loadSound(soundName);
	}

	@Override
	public void destroy() {
		super.removeProperty("level045_knife_toolbar_hd");
		super.removeProperty("level059_toolbar_torch");
		super.removeProperty("level91_toolbar_brush");
		context.removeSound(soundName);
		number = null;
	}

	@Override
	public void openTheDoor() {
		this.setOpen(true);
		isOpenDoor = true;
		// Locks touch so no key or OK press can change sb during the slide.
		context.isLock = true;
		handler.postDelayed(runnableOpen, 100);
	}

    //密码错误时闪烁显示
    private int count = 3;
    Runnable runnableError = new Runnable() {

        @Override
        public void run() {
            if (null != items) {
                // The last tick restores visibility, clears the ERROR text and unlocks touch.
                if(count > 5){
                    count = 0;
                    sb.setLength(0);
                    items.get(strDbNum).setVisiable(true);
                    invalidate();
                    context.isLock = false;
                }else{
                    if(items.get(strDbNum).visiable){
                        items.get(strDbNum).setVisiable(false);
                    }else{
                        items.get(strDbNum).setVisiable(true);
                    }
                    count++;
                    invalidate();
                    handler.postDelayed(this, 100);
                }
            }
        }
    };

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!context.isLock) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			int action = event.getAction();
			if (isSuccessFlag) {// 门已打开后，
				if (action == MotionEvent.ACTION_DOWN) {
					if (Utils.isContainPoint(items.get(str_arrow_next), x, y)) {
						victory();
						context.playSound("victory");
					}
				}
				return super.onTouchEvent(event);
			}

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startY = y;
					startX = x;
					// The break limits each tap to one key; the OK check below still runs for the
					// same tap.
					for(int i = 0 ; i < number.length ; i++){
						NumberCount temp = number[i];
						Rect rect = temp.getRect();
						if(rect.contains(x, y)){
							context.playSound(soundName);
							System.out.println("选中 ="+temp.getNumber());
							// Digits are appended while the length is at most 12, so the entry can
							// reach 13 characters.
							if(sb.length() <= 12){
								sb.append(temp.getNumber());
								invalidate();
							}
							break;
						}
					}

					if(rectEnter.contains(x, y)){
						context.playSound(soundName);
						if(!"".equalsIgnoreCase(sb.toString())){
							// The length test short-circuits first, so parseInt only ever sees
							// five characters and cannot overflow: "52375" opens the door, and a
							// six-digit entry fails without being parsed.
							if(sb.length() == 5 && correctNumber == Integer.parseInt(sb.toString())){
								openTheDoor();
							}else{
								sb.setLength(0);
								sb.append("ERROR");
								invalidate();
								context.isLock = true;
								handler.postDelayed(runnableError, 100);
							}
						}else{
							// Pressing OK with nothing typed also shows ERROR and starts the
							// blink.
							sb.append("ERROR");
							context.isLock = true;
							handler.postDelayed(runnableError, 100);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Dust fades only on ACTION_MOVE inside the cover while the brush is the
					// selected tool.
					if (Utils.isContainPoint(items.get(strDbCover), x, y)) {
						String pro = getProperty();
						// 笔刷
						if (null != pro && "level91_toolbar_brush".equals(pro)) {
							// 消除灰尘效果
							clearDust(y, x);
						}
					}
					break;
				default:
					break;
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
        if (null != items) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (null != val && null != val.getImage()) {
                    String key = entry.getKey();
                    if (val.visiable) {
                        // The entry text is drawn right-aligned at textX/textY instead of this
                        // bean's bitmap.
                        if (key.equalsIgnoreCase(strDbNum)) {// 如果为密码输入框，需要进行特殊处理。
                            System.out.println("isoppendo=" + isOpenDoor);
                            if (isOpenDoor) {
                                // 抽屉打开时，密码只在抽屉范围内显示。
                                System.out.println("开门");
                                // 在需要处理的地方画上一个矩形剪切区
                                canvas.save();
                                canvas.clipRect(doorRect.left , doorRect.top , doorRect.right ,
                                        doorRect.bottom);
                                // 画出密码
                                canvas.drawText(sb.toString() , textX , textY , paintResult);
                                canvas.restore();
                            } else {// 抽屉门没有打开
                                System.out.println("进入isOpenDoor");
                                canvas.drawText(sb.toString() , textX , textY , paintResult);
                            }
                        } else {
                            if (isOpenDoor && key.equalsIgnoreCase(door)) {// 开抽屉门
                                canvas.save();
                                canvas.clipRect(doorRect.left , doorRect.top , doorRect.right ,
                                        doorRect.bottom);
                                canvas.drawBitmap(val.getImage() , val.getX() ,
                                        val.getY() , paint);
                                canvas.restore();
                            } else {
                                if (key.equalsIgnoreCase(strDbCover)) {
                                    // alphaDust is reapplied on every draw, so each clearDust call
                                    // shows up on the next invalidate.
                                    paintDustAlpha.setAlpha(alphaDust);
                                    canvas.drawBitmap(val.getImage() , val.getX() , val.getY() , paintDustAlpha);
                                }else{
                                    canvas.drawBitmap(val.getImage() , val.getX() ,
                                            val.getY() , paint);
                                }
                            }
                        }
					}
				}
			}
		}
	}

	private Paint paint;
	private Paint paintDustAlpha;


    //绘制的结果区域
    private Paint paintResult;
    private float textX;
    private float textY;

    public void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);

		paintDustAlpha = new Paint();
		paintDustAlpha.setAntiAlias(true);

        paintResult = new Paint();
        paintResult.setAntiAlias(true);
        paintResult.setColor(Color.BLACK);
        // With right alignment the text grows leftward from textX, so the last digit typed stays
        // at a fixed edge.
        paintResult.setTextAlign(Paint.Align.RIGHT);
        paintResult.setTextSize(30 * Global.zoomRate);
        paintResult.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/DS-DIGIB.ttf"));

	}

	/**
	 * 初始化按钮所在的坐标
	 */
	public void initRect() {
		number = new NumberCount[10];
        // These beans are only used to measure bitmap sizes; every digit key takes the number
        // button's size.
        DrawableBean dbNumber = new DrawableBean(context, 100.0F, 1.0F, R.drawable.level98_button_num, 60);
        DrawableBean enter = new DrawableBean(context, 100.0F, 1.0F, R.drawable.level98_button_enter, 60);
		int width = dbNumber.getImage().getWidth();
		int height = dbNumber.getImage().getHeight();

        x[0] = Utils.convertiOSUnit2CurrentDeviceUnit(corX[0],Global.zoomRate);
        x[1] = Utils.convertiOSUnit2CurrentDeviceUnit(corX[1],Global.zoomRate);
        x[2] = Utils.convertiOSUnit2CurrentDeviceUnit(corX[2],Global.zoomRate);
        x[3] = Utils.convertiOSUnit2CurrentDeviceUnit(corX[3],Global.zoomRate);
        y[0] = Utils.convertiOSUnit2CurrentDeviceUnit(corY[0],Global.zoomRate);
        y[1] = Utils.convertiOSUnit2CurrentDeviceUnit(corY[1],Global.zoomRate);
        y[2] = Utils.convertiOSUnit2CurrentDeviceUnit(corY[2],Global.zoomRate);
        y[3] = Utils.convertiOSUnit2CurrentDeviceUnit(corY[3],Global.zoomRate);
		//数字0在最后一行，其余按行排列
		number[0] = new NumberCount(new Rect(x[0],y[3],x[0]+width,y[3]+height),0);
		number[1] = new NumberCount(new Rect(x[0],y[0],x[0]+width,y[0]+height),1);
		number[2] = new NumberCount(new Rect(x[1],y[0],x[1]+width,y[0]+height),2);
		number[3] = new NumberCount(new Rect(x[2],y[0],x[2]+width,y[0]+height),3);
		number[4] = new NumberCount(new Rect(x[0],y[1],x[0]+width,y[1]+height),4);
		number[5] = new NumberCount(new Rect(x[1],y[1],x[1]+width,y[1]+height),5);
		number[6] = new NumberCount(new Rect(x[2],y[1],x[2]+width,y[1]+height),6);
		number[7] = new NumberCount(new Rect(x[0],y[2],x[0]+width,y[2]+height),7);
		number[8] = new NumberCount(new Rect(x[1],y[2],x[1]+width,y[2]+height),8);
		number[9] = new NumberCount(new Rect(x[2],y[2],x[2]+width,y[2]+height),9);
		// The OK rect sits at column 3, row 3, sized to the enter bitmap.
		rectEnter = new Rect(x[3], y[3], x[3] + enter.getImage().getWidth(), y[3]
				+ enter.getImage().getHeight());
	}

    public void initCor() {
        // The right edge and baseline of the entry text in device units; runnableOpen shifts textX
        // along with the door.
        textX = Utils.convertiOSUnit2CurrentDeviceUnit(500.0F,Global.zoomRate);
        textY = Utils.convertiOSUnit2CurrentDeviceUnit(280.0F,Global.zoomRate);
    }

	//数字
	class NumberCount{
		/**
		 * Pairs a key's hit rect with the digit it appends.
		 */
		Rect rect;
		int number;
		public NumberCount(Rect rect, int number) {
			super();
			this.rect = rect;
			this.number = number;
		}

		public Rect getRect() {
			return rect;
		}
		public void setRect(Rect rect) {
			this.rect = rect;
		}
		public int getNumber() {
			return number;
		}
		public void setNumber(int number) {
			this.number = number;
		}

	}

    private void clearDust(float currentY, float currentX) {
        // The distance is measured from the ACTION_DOWN point, since startX/startY are not updated
        // during a move, so once the finger is 30 or more pixels away every move event subtracts
        // 8: 255 reaches 0 after 32 such events (255 - 256 is clamped).
        if (Math.abs(currentY - startY) >= 30
                || Math.abs(currentX - startX) >= 30) {
            // 每次擦拭降低灰尘的透明度
            alphaDust -= 8;
            if (alphaDust <= 0) {
                alphaDust = 0;
            }
            invalidate();
        }
    }
	/**
	 * The entry buffer shared by touch handling, both Handler loops and onDraw.
	 */
	private StringBuffer sb = new StringBuffer();
	Handler handler = new Handler();
}
