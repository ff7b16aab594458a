/*
 * Builds a light-reflection puzzle. The player rotates a light beam (mLine) about its own origin
 * and slides a device (mDevice3) up and down so the beam meets it. Each drag recomputes
 * tempYFromLine, the height at which the beam crosses the device's x position. operate() uses that
 * height to clip the beam and to place, show or hide a reflected beam, which becomes visible only
 * after the knife property is used on the device. validateLevelFinish() opens the door when a
 * visible reflection's height falls inside a fixed band. Tapping the next arrow wins only after a
 * door action has stopped.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;

/**
 * Registered as listener on both door translate actions, so onActionStop learns when the doors
 * have finished moving.
 */
public class Level109 extends LevelViewExtend implements Action.OnActionListener {
    private String assertDec = "annex/level9/";
    private DrawableBeanExtend mDoorLeft;
    private DrawableBeanExtend mDoorRight;

    private Action mDoorOpenActionLeft;
    private Action mDoorOpenActionRight;
    private DrawableBeanExtend mArrowNext;
    private static final String ARROW_CLICK_SOUND = "remove_20111117";
    private boolean mIsLevelFinish;
    private boolean mIsDoorOpen = false;
    private DrawableBeanExtend mLight;
    private DrawableBeanExtend mTopLight;
    private DrawableBeanExtend mDevice3;
    public int[] currentOrder={1,2,3,4,5,6};
    public int[] correctOrder={2,1,6,5,3,4};

    public Level109(Main context) {
        super(context);
        context.loadSound(ARROW_CLICK_SOUND);

        // Minimum finger travel before a drag counts as a move, so small jitters after a press do
        // not rotate the beam or shift the device.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();


        // add bg
        generateAndAddDrawableBean(context, 0, 0, generateBmpFromAssert(assertDec + "level109_bg.jpg"),
                0, null, new Object[]{});
        // next
        mArrowNext = generateAndAddDrawableBean(context, 283, 342, R.drawable.level001_button_next_hd,
                1, null, new Object[]{});
        // door front
        DrawableBeanExtend doodFront = generateAndAddDrawableBean(context, 118, 212, generateBmpFromAssert(assertDec + "level109_door_front.png"),
                2, null, new Object[]{});
        // door left
        mDoorLeft = generateAndAddDrawableBean(context, 125, 220, generateBmpFromAssert(assertDec + "level109_door_left.png"),
                2, null, new Object[]{});

        // door right
        mDoorRight = generateAndAddDrawableBean(context, 318, 220, generateBmpFromAssert(assertDec + "level109_door_right.png"),
                2, null, new Object[]{});

        // action
        mDoorOpenActionLeft = new TranslateAction(0, 1, 0, 1, -mDoorLeft.getWidth(),
                1, 0, 1, 1000, this);

        // The two translations carry opposite signs of each half's own width, so the left half
        // slides left and the right half slides right.
        mDoorOpenActionRight = new TranslateAction(0, 1, 0, 1, mDoorRight.getWidth(),
                1, 0, 1, 1000, this);

        // clip
        Rect rect = new Rect(doodFront.getX(), doodFront.getY(), doodFront.getX() + doodFront.getWidth(), doodFront.getY() + doodFront.getHeight());
        // Both halves are clipped to the door front's bounds, so they disappear behind its edges
        // as they slide instead of drawing over the wall.
        mDoorLeft.setClipRect(rect);
        mDoorRight.setClipRect(rect);


        // The list must exist before the beans below are added to it. It holds only the tagged
        // beans that ACTION_DOWN hit-tests, while untagged beans pass null and are drawn but never
        // tapped.
        mDrawbeanList=new ArrayList<DrawableBeanExtend>();
        // One bitmap is shared by the left light, the beam and the reflected beam, which differ
        // only in scale, rotation and clipping.
        Bitmap bmpLine=generateBmpFromAssert(assertDec + "level109_devices_light.png");
        //各种开关，电灯，仪表盘
        generateAndAddDrawableBean(context,5, 570,
                generateBmpFromAssert(assertDec + "level109_devices_2_1.png"),
                null,10,null, new Object[]{});

        generateAndAddDrawableBean(context, 47, 52,
                generateBmpFromAssert(assertDec + "level109_devices_1_light.png"),
                null,10,null, new Object[]{});

        // Tagged "box". Its first tap moves it right and removes it from the touch list.
        generateAndAddDrawableBean(context, 488,511, generateBmpFromAssert(assertDec+"level109_box.png"),
                null,70,mDrawbeanList, new Object[]{"box"});


        mLight=generateAndAddDrawableBean(context, 107, 80, generateBmpFromAssert(assertDec+"level109_light.png"),
                null,20,null, new Object[]{});



        //顶部的电灯
        mTopLight=generateAndAddDrawableBean(context, 456, 100,
                generateBmpFromAssert(assertDec+"level109_devices_4_light.png"),
                null,60,null,new Object[]{});

        // Tagged "device3". This bean is the target the beam must hit, and it is both draggable
        // and knife-enabled.
        mDevice3=generateAndAddDrawableBean(context, 585,521,
                generateBmpFromAssert(assertDec+"level109_devices_3_1.png"),
                null,60,mDrawbeanList,new Object[]{"device3"});


        DrawableBeanExtend device_1_1 = generateAndAddDrawableBean(context, 0, 518,
                generateBmpFromAssert(assertDec+"level109_devices_2.png"),
                null,20, mDrawbeanList,new Object[]{"device1"});
        // Rotated 35 degrees about a fixed converted point rather than about its own origin.
        device_1_1.setRotateDegree(35,convertCoordinate(75),convertCoordinate(548));


        DrawableBeanExtend device_5=generateAndAddDrawableBean(context, 97,100,
                bmpLine,
                null, 60, mDrawbeanList,new Object[]{"leftlight"});
        device_5.setmScaleX(Global.zoomRate*1.6f);
        // Rotation pivots on the bean's origin, so the 1.6x horizontal stretch turns into vertical
        // length.
        device_5.setRotateDegree(90,device_5.getX(),device_5.getY());

        //仪表盘为圆心的虚拟线

        mLine = generateAndAddDrawableBean(context, 77, 566,
                bmpLine, null, 50,null,new Object[]{});

        //注意缩放和旋转之间的关系
        mClockCenterX = mLine.getX();
        // The beam's pivot is its origin, which also serves as the dial center for hit-testing and
        // angle tracking.
        mClockCenterY = mLine.getY();
        mLine.setmScaleX(Global.zoomRate*2.3f);
        // mCurrentClockPointerDegree is already 325 here, because field initializers run right
        // after super(context) and before this body.
        mLine.setRotateDegree(mCurrentClockPointerDegree, mClockCenterX, mClockCenterY);

        // The horizontal gap from pivot to device, used with tan of the beam angle to find where
        // the beam crosses the device.
        xDistance  = mDevice3.getX()-mLine.getX();

        // A clip window covering converted x 0–590 and y 102–580. The beam uses it only while it
        // strikes the device, and the reflection always uses it.
        mLineRect=new Rect(0,(int)convertCoordinate(102),(int)convertCoordinate(590),(int)convertCoordinate(580));

        mLineReflect = generateAndAddDrawableBean(context, 585,100,
                bmpLine, null, 60,mDrawbeanList,new Object[]{"leftlight"});
        mLineReflect.setmScaleX(Global.zoomRate*2.3f);
        // Hidden until operate() shows it, which needs the knife to have been used.
        mLineReflect.setVisiable(false);
        mLineReflect.setClipRect(mLineRect);
    }

    private float mPressedX;
    private float mPressedY;

    private float mClockCenterX;
    private float mClockCenterY;

    private boolean mIsTouchedInPointer = false;
    private boolean mIsTouchedInDevice = false;

    // 表针初始角度
    private int mCurrentClockPointerDegree = 325;
    /**
     * This initializer runs before the constructor body, so the value assigned in the constructor
     * is the one that stays.
     */
    private double xDistance = 0;

    /**
     * Multiplying degrees by this gives radians for Math.tan.
     */
    double tempCompute=Math.PI/180;

    // 是否移动开关， 如果手指移动距离过小，不能判定为响应角度变化
    private boolean mIsMoveBegan;
    private float mTouchSlop;
    private Rect mLineRect;

    //全部是绝对坐标
    float topDeviceY = convertCoordinate(100);
    /**
     * Device dragging keeps its y strictly between topDeviceY and this bound.
     */
    float bottomDeviceY = convertCoordinate(511);
    private DrawableBeanExtend mLine;

    /**
     * A small converted offset subtracted twice from the crossing height and used to nudge the
     * reflection's position.
     */
    int yDelay=convertCoordinate(2);

    DrawableBeanExtend mLineReflect;//模拟光线反射

    private ArrayList<DrawableBeanExtend> mDrawbeanList;
    /**
     * Only a hit within this distance below the device's top produces a reflection.
     */
    float kniefLength = convertCoordinate(50);


    /**
     * The reflection wins only while tempYFromLine lies strictly between distractYMin and
     * distractYMax.
     */
    float distractYMax = convertCoordinate(185);
    float distractYMin = convertCoordinate(170);
    boolean isHaveKnife = false;

    /**
     * A value of 0 means not yet computed for this gesture. ACTION_UP resets it, so the next
     * device touch or drag recomputes it from the current beam angle.
     */
    double tempYFromLine=0;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the context is locked, every event goes to the base view untouched.
        if (context.isLock) {

            return super.onTouchEvent(event);
        } else {
            float newX = event.getX();
            float newY = event.getY();
            int action = event.getAction();

            // After the puzzle is solved only the arrow matters. mIsDoorOpen stays false until a
            // door action stops, so early taps are ignored.
            if (mIsLevelFinish) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && Utils.isContainPoint(mArrowNext, newX, newY)
                        && mIsDoorOpen) {
                    victory();

                    context.playSound("victory");
                }
                return super.onTouchEvent(event);


            }
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                   // Only beans in mDrawbeanList can be picked here. The tag is element 0 of the
                   // Object[] passed as data at creation.
                   DrawableBeanExtend drawableTouched = findDrawableBeanByCoordinate(newX, newY, mDrawbeanList);
                    if (drawableTouched != null&&drawableTouched.getData()!=null) {
                        String tag=((Object[])drawableTouched.getData())[0].toString();
                        if(tag.equalsIgnoreCase("box")){
                            //盒子挪到抽屉外面
                            drawableTouched.setX((int)(drawableTouched.getX()+convertCoordinate(80)));
                            // Removing the box from the touch list makes the push happen only
                            // once.
                            mDrawbeanList.remove(drawableTouched);

                        }else if(tag.equalsIgnoreCase("device3")){
                            //看是否使用刀
                            mIsTouchedInDevice=true;
                            // The knife is used at most once, because isHaveKnife blocks any
                            // repeat.
                            if(!isHaveKnife&&getProperty() != null&&getProperty().equalsIgnoreCase("level045_knife_toolbar_hd")){
                                //使用刀
                                isHaveKnife = true;
                                mDevice3.setImage(generateBmpFromAssert(assertDec + "level109_devices_3.png"));
                                // The new image goes with an upward shift of 45 converted units,
                                // so the device's top edge moves and the hit band moves with it.
                                mDevice3.setY(mDevice3.getY()-convertCoordinate(45));


                                //需要计算下tempyYFromLine
                                if(tempYFromLine==0){
                                    // Uses the beam's current angle, since no drag has happened
                                    // yet in this gesture.
                                    double compute = tempCompute*(360-mLine.getRotateDegree());
                                    tempYFromLine =  mLine.getY()-xDistance*Math.tan(compute)-yDelay*2;
                                }


                                operate(360-mLine.getRotateDegree());
                                validateLevelFinish();
                            }
                        }
                    }


                    // The beam hit test runs on every press, even one that also touched the
                    // device. A pointer hit then takes precedence during ACTION_MOVE.
                    mIsTouchedInPointer = isTouchedInClockPointer(newX, newY, mClockCenterX, mClockCenterY,
                            mLine.getRotateDegree());

                    mPressedX = newX;
                    mPressedY = newY;
                    break;

                case MotionEvent.ACTION_UP:
                    mIsTouchedInPointer = false;
                    mIsTouchedInDevice = false;
                    mIsMoveBegan = false;
                    // Clearing the cached height forces a fresh computation on the next gesture.
                    tempYFromLine = 0;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!mIsMoveBegan) {
                        // The move that crosses the slop only arms dragging. Rotation or sliding
                        // starts with the next move event.
                        mIsMoveBegan = (Utils.getP2PDistance(mPressedX, mPressedY, newX, newY) > mTouchSlop);
                        return super.onTouchEvent(event);

                    }

                    if (mIsTouchedInPointer) {

                        // The touch angle around the pivot, shifted by 180 and rounded to whole
                        // degrees.
                        float clockPointerDegree = Math.round(Utils.getDegree(newX, newY, mClockCenterX, mClockCenterY)+180);


                        // Keeps the beam within 321–354 degrees. For example, 300 becomes 321 and
                        // 359 becomes 354, so 360 minus the angle stays between 6 and 39.
                        if (clockPointerDegree <= 320) {
                            clockPointerDegree = 321;
                        } else if (clockPointerDegree >= 355) {
                            clockPointerDegree = 354;
                        }

                        //由clockPointerDegree角度计算出对应的Y值
                        double compute = tempCompute*(360-clockPointerDegree);
                        // For example, at 330 degrees, tan(30°) ≈ 0.577, so tempYFromLine = lineY
                        // − 0.577·xDistance − 2·yDelay. A steeper angle crosses the device higher
                        // up.
                        tempYFromLine =  mLine.getY()-xDistance*Math.tan(compute)-yDelay*2;

                        mLine.setRotateDegree(clockPointerDegree, mClockCenterX, mClockCenterY);
                        operate(360-clockPointerDegree);
                        validateLevelFinish();

                    } else if(mIsTouchedInDevice){
                        ////盒子设备的挪动

                        int finalY = 0;
                        // For example, a finger above topDeviceY puts the device at topDeviceY+1,
                        // and one below bottomDeviceY puts it at bottomDeviceY−1.
                        if (newY <= topDeviceY) {
                            finalY = (int) (topDeviceY + 1);

                        } else if (newY >= bottomDeviceY) {
                            finalY = (int) (bottomDeviceY - 1);

                        } else {
                            finalY = (int) newY;
                        }

                        mDevice3.setY(finalY);


                        // A device drag does not change the beam angle, so a height computed
                        // earlier in this gesture is reused.
                        if(tempYFromLine==0){
                            double compute = tempCompute*(360-mLine.getRotateDegree());
                            tempYFromLine =  mLine.getY()-xDistance*Math.tan(compute)-yDelay*2;
                        }


                        operate(360-mLine.getRotateDegree());
                        validateLevelFinish();

                    }

                    break;

            }

        }
        return true;

    }



    /**
     * Takes the incidence angle (360 minus the beam rotation) and relies on tempYFromLine having
     * been computed by the caller.
     */
    public void operate(float degree) {


        // The beam meets the device only when its crossing height lies strictly inside the
        // device's vertical span.
        if(tempYFromLine> mDevice3.getY() && tempYFromLine < (mDevice3.getY()+mDevice3.getHeight())){


            if(mLine.getClipRect()==null){
                mLine.setClipRect(mLineRect);
            }

            //处于一个平面，入射角度等于反射角度，误差值yDelay,入射角度360-x
            if(tempYFromLine<(mDevice3.getY()+kniefLength)){
                // The reflection is moved even before the knife is used. It simply stays hidden
                // until then.
                mLineReflect.setPosition((int)(mDevice3.getX()-yDelay*2), (int) tempYFromLine);
                if(isHaveKnife){
                    if(!mLineReflect.isVisiable()){
                        mLineReflect.setVisiable(true);
                    }

                    // Rotating by 180 plus the incidence angle points the reflection back across
                    // the scene as a mirror of the incoming beam.
                    mLineReflect.setRotateDegree(180+degree, mDevice3.getX(), (float) tempYFromLine+yDelay*8);
                }

            }else{
                if(mLineReflect.isVisiable()){
                    mLineReflect.setVisiable(false);
                }

            }


        }else{
            //就不适用该剪切尺寸
            if(mLine.getClipRect()!=null){
                // With no hit, the clip is removed so the beam draws at full length.
                mLine.setClipRect(null);
            }


            if(mLineReflect.isVisiable()){
                mLineReflect.setVisiable(false);
            }


        }

    }

    /**
     * Returns true and opens the door whenever called with a visible reflection inside the band.
     * Repeated calls reopen it again.
     */
    public boolean validateLevelFinish(){
        //反射光线的落点范围

        boolean b=false;
        if(mLineReflect.isVisiable()){
            if(tempYFromLine<distractYMax && tempYFromLine>distractYMin){
                openTheDoor();
                b=true;
            }
        }

        return b;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // 题目做完后，开门之后的操作
    // 1. 开门
    // 2. 开灯
    @Override
    public void openTheDoor() {
        // Sets the finished flag that switches touch handling to the next arrow, and swaps both
        // lights to their lit images.
        this.setOpen(true);
        mIsLevelFinish = true;
        mLight.setImage(generateBmpFromAssert(assertDec + "level109_light_1.png"));
        mTopLight.setImage(generateBmpFromAssert(assertDec + "level109_devices_4_light1.png"));

        // door open action
        mDoorLeft.runAction(mDoorOpenActionLeft);
        mDoorRight.runAction(mDoorOpenActionRight);

    }


    @Override
    public void start() {
        // Supplies the toolbar properties for this level, one of which is the knife that device3
        // accepts. destroy() removes the same three.
        super.start();
        addProperty("level045_knife_toolbar_hd");
        addProperty("level059_toolbar_torch");
        addProperty("level91_toolbar_brush");
    }

    @Override
    public void destroy() {
        super.destroy();
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level059_toolbar_torch");
        removeProperty("level91_toolbar_brush");
    }

    @Override
    public void onActionStart(DrawableBeanExtend bean, Action action) {
    }

    @Override
    public void onActionStop(DrawableBeanExtend bean, Action action) {
        // Either door action finishing sets the flag, which unlocks the next arrow.
        mIsDoorOpen = true;

    }

    /**
     * Rotates the touch point by the beam's angle about the pivot to undo its rotation, then tests
     * that point against the beam's bounds.
     */
    private boolean isTouchedInClockPointer(float touchedX, float touchedY, float clockCenterX, float clockCenterY,
                                             float currentPointerDegree) {
        double PI = 3.1415926535897932384626;
        double currentRad = PI * currentPointerDegree / 180;
        // 经过矩阵变换得到的逆向旋转坐标
        double rotatedX = (touchedX - clockCenterX) * Math.cos(currentRad) - (clockCenterY - touchedY)
                * Math.sin(currentRad);
        double rotatedY = (touchedX - clockCenterX) * Math.sin(currentRad) + (clockCenterY - touchedY)
                * Math.cos(currentRad);

        // The y axis is flipped back, because the rotation used an upward-positive y.
        float lineX = (float) (clockCenterX + rotatedX);
        float lineY = (float) (clockCenterY - rotatedY);

        return Utils.isContainPoint(mLine, lineX, lineY);

	}
}
