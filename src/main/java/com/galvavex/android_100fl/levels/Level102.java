/*
 * Runs a nine-dot puzzle: the player drags across a 3×3 grid of buttons to draw lines between
 * neighbouring dots, then taps a switch to test the drawing. Touch handling records each accepted
 * line in listSelect, and drawMyLine turns the list into a path on every frame. The switch calls
 * checkIsSuccess, and on a match openTheDoor posts runnableOpen, which slides the door and all
 * nine dots left step by step while context.isLock blocks input. When the slide ends isSuccessflag
 * is set and the lines are hidden, and a tap on the next-arrow then calls victory. initData must
 * run before initDrawable, because getDrawableBean fills the dbItem array that initData allocates.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Level102 extends LevelView {
    private Paint paint;
    private Paint paintLine;
    private String str_arrow_next = "arrow_next";// 按钮
    private String screenBackground = "screenBackground";// 背景图1
    private String strDbDoor = "dbDoor";// 门
    private String strDbSwitch = "dbSwitch";// 开关
    private String strDbSwitchOpen = "dbSwitchOpen";// 开着的开关
    private String strPathLine = "pathLine";// 链接坐标的连线
    // 保存的坐标点
    private String strDb1 = "strDb1";
    private String strDb2 = "strDb2";
    private String strDb3 = "strDb3";
    private String strDb4 = "strDb4";
    private String strDb5 = "strDb5";
    private String strDb6 = "strDb6";
    private String strDb7 = "strDb7";
    private String strDb8 = "strDb8";
    private String strDb9 = "strDb9";

    private boolean isOpenDoor = false; // 是否开门的标志
    private boolean isSuccessflag = false;// 是否成功的标志

    /**
     * Minimum drag distance from the touch-down point, in pixels, before ACTION_MOVE does
     * anything; the constructor reads it from the platform's scaled touch slop.
     */
    private int slop = 0;

    /**** 与动画有关 *****/
    private Handler handler;
    /**
     * Door bounds captured at the door's starting position and never moved afterwards. Once the
     * door slides, this rectangle acts as a fixed window: whatever part of the door and dots
     * leaves it is clipped away in onDraw and drawMyLine.
     */
    private Rect doorRect;
    /**
     * Distance the door must travel before the slide stops: its image width plus 10 pixels.
     */
    private int doorWidth;

    // 存放9个坐标点
    private int[] dbX = { 166, 292, 418 };// 三列
    /**
     * dbX holds the column x positions and dbY the row y positions of the grid buttons' top-left
     * corners. The index is row * 3 + column, so index 4 is the centre button at (292, 365).
     */
    private int[] dbY = { 243, 365, 493 };// 三行

    int currentPosition = 0;
    DbItem[] dbItem;

    // 开门后还要画线
    Path path = new Path();// 画开门后剩余的线
    float startX;
    float startY;
    /**
     * Index of the dot the current drag last passed over, or -1 when no drag has started on a dot;
     * the next accepted line starts from here.
     */
    int lastPoint = -1;
    boolean isNeedDrawLine = false;// 是否需要画线;

    // 正确的点
    int[] correct1 = { 3, 4 };
    int[] correct2 = { 2, 4 };

    Rect rect;
    private Bitmap initBtn;
    /**
     * Adjacency table built by initData and consulted by isCorrectPoint.
     */
    private Map<Integer, int[]> map;
    /**
     * Accepted lines as {from, to} index pairs, in the order they were drawn; the list is cleared
     * when a switch test fails.
     */
    private List<int[]> listSelect;
    /**
     * Total leftward distance the door has slid so far in runnableOpen.
     */
    float moveWidth = 0.0F;

    public Level102(Main context) {
        super(context);
        // initData has to come first, because it allocates dbItem, listSelect and the handler that
        // initDrawable and the touch code use.
        initData();
        initPaint();
        initDrawable();
        items = Utils.mapSort(items);
        ViewConfiguration vf = ViewConfiguration.get(getContext());
        slop = vf.getScaledTouchSlop();
        System.out.println("slop=" +slop);

    }

    @Override
    public void start() {

        // Registers three toolbar properties while the level runs; destroy removes the same three.
        super.addProperty("level045_knife_toolbar_hd");
        super.addProperty("level059_toolbar_torch");
        super.addProperty("level91_toolbar_brush");

    }

    @Override
    public void destroy() {

        super.removeProperty("level045_knife_toolbar_hd");
        super.removeProperty("level059_toolbar_torch");
        super.removeProperty("level91_toolbar_brush");
    }

    @Override
    public void openTheDoor() {

        setOpen(true);
        // Input is locked before the slide is posted, and runnableOpen clears context.isLock only
        // when the slide finishes, so every touch is ignored throughout.
        context.isLock = true;
        handler.postDelayed(runnableOpen, 100); // 开门
    }

    public void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setColor(0xFF97C048);
        // Stroke width scales with Global.zoomRate, giving 10 pixels at a rate of 1.
        paintLine.setStrokeWidth(10 * Global.zoomRate);
        paintLine.setStyle(Paint.Style.STROKE);// 设置空心

    }

    public void initDrawable() {

        items.put(screenBackground, new DrawableBean(context, 0, 0,
                R.drawable.level102_bg, 0));

        items.put(str_arrow_next, new DrawableBean(context, 283, 345,
                R.drawable.level001_button_next_hd, 1));

        DrawableBean dbDoor = new DrawableBean(context, 126, 218,
                R.drawable.level102_door, 10);
        items.put(strDbDoor, dbDoor);

        doorWidth = dbDoor.getImage().getWidth() + 10;

        doorRect = new Rect();
        doorRect.left = (int) dbDoor.getX();
        doorRect.top = (int) dbDoor.getY();
        doorRect.right = (int) dbDoor.getX() + dbDoor.getImage().getWidth();
        doorRect.bottom = (int) dbDoor.getY() + dbDoor.getImage().getHeight();

        // 开关
        items.put(strDbSwitch, new DrawableBean(context, 552, 273,
                R.drawable.level102_switch_0, 10));
        // 开着的开关
        items.put(strDbSwitchOpen, new DrawableBean(context, 552, 285,
                R.drawable.level102_switch_1, 10));
        // Both switch images sit in items, and only one is visible at a time; touch handling swaps
        // them to show the switch as pressed.
        items.get(strDbSwitchOpen).setVisiable(false);

        // 画线
        DrawableBean dbPathLine = new DrawableBean(context,
                R.drawable.level102_button_1, 15);
        // The path-line entry carries a button image only so that onDraw does not skip it as
        // imageless; while the puzzle is unsolved, onDraw calls drawMyLine in place of drawing its
        // bitmap.
        items.put(strPathLine, dbPathLine);

        // Shared bitmap handed to all nine dot beans by getDrawableBean, so it must be loaded
        // before them.
        initBtn = Utils.getBitmapFromResource(context,
                R.drawable.level102_button_1);

        getDrawableBean(dbX[0], dbY[0], 0, strDb1);
        getDrawableBean(dbX[1], dbY[0], 1, strDb2);
        getDrawableBean(dbX[2], dbY[0], 2, strDb3);
        rect = new Rect();
        rect.left = (int) items.get(strDb3).getX();
        rect.top = (int) items.get(strDb3).getY();
        rect.right = rect.left + items.get(strDb3).getImage().getWidth();
        rect.bottom = rect.top + items.get(strDb3).getImage().getHeight();

        getDrawableBean(dbX[0], dbY[1], 3, strDb4);
        getDrawableBean(dbX[1], dbY[1], 4, strDb5);
        getDrawableBean(dbX[2], dbY[1], 5, strDb6);
        getDrawableBean(dbX[0], dbY[2], 6, strDb7);
        getDrawableBean(dbX[1], dbY[2], 7, strDb8);
        getDrawableBean(dbX[2], dbY[2], 8, strDb9);

    }

    /**
     * Needs dbItem allocated and index 0..8. The center uses integer halving: a 60-px-wide button
     * at x=166 gets center x 196. The DbItem keeps this very array, so runnableOpen's shifts change
     * the stored center. The center does not follow later setX calls on the bean.
     */
    public DrawableBean getDrawableBean(float x, float y, int index,
            String name) {
        DrawableBean db = new DrawableBean(context, x, y, 20);
        db.setImage(initBtn);

        float[] center = new float[2];
        center[0] = db.getX() + db.getImage().getWidth() / 2;
        center[1] = db.getY() + db.getImage().getHeight() / 2;

        dbItem[index] = new DbItem(name, index, center);
        items.put(name, db);
        return db;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet()
                    .iterator();
            while (iter.hasNext()) {

                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();

                if (val == null) {
                    continue;
                }

                if (val.getImage() == null) {
                    continue;
                }

                String key = entry.getKey();
                if (!val.visiable)
                    continue;

                // 如果是背景图
                if (key.equalsIgnoreCase(screenBackground)) {
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
                            paint);
                    continue;
                }

                // Before the door opens it is drawn unclipped, and the dots fall through to the
                // plain draw at the end of the loop.
                if (!isOpenDoor && key.equalsIgnoreCase(strDbDoor)) {
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
                            paint);
                    continue;
                }

                // Until success, the path-line entry draws the recorded lines instead of its
                // bitmap. After success runnableOpen hides the entry, so the visibility check
                // above skips it.
                if (!isSuccessflag && key.equalsIgnoreCase(strPathLine)) {
                    // 需要画线
                    drawMyLine(canvas);
                    continue;
                }

                // While the door is open, the door and the dots are clipped to the door's starting
                // bounds, so they vanish as they slide left out of it.
                if (isOpenDoor
                        && (key.equalsIgnoreCase(strDbDoor) || isDraWThePoint(key))) {
                    canvas.save();
                    canvas.clipRect(doorRect.left, doorRect.top,
                            doorRect.right, doorRect.bottom);
                    canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
                            paint);
                    canvas.restore();
                    continue;
                }

                canvas.drawBitmap(val.getImage(), val.getX(), val.getY(), paint);

            }
        }

    }

    /**
     * Rebuilds the path from every stored line on each frame, so lines added between frames are
     * all drawn.
     */
    public void drawMyLine(Canvas canvas) {

        if (listSelect != null && listSelect.size() > 0) {
            int[] selectedLine = listSelect.get(listSelect.size() - 1);// 取出最近画过的线

            float[] dbStartCenter = dbItem[selectedLine[0]].getCenterPoint();
            float[] dbEndCenter = dbItem[selectedLine[1]].getCenterPoint();

            // While open, runnableOpen moves the stored centers with the sliding points. Only 3-4
            // and 2-4 are redrawn, which holds because the door opens only when those are the
            // drawn lines.
            if (isOpenDoor) {// 开关打开
                path.reset();

                // 正确的点必定是 3,4 2,4

                path.moveTo(dbItem[3].getCenterPoint()[0],
                        dbItem[3].getCenterPoint()[1]);// 3
                path.lineTo(dbItem[4].getCenterPoint()[0],
                        dbItem[4].getCenterPoint()[1]);

                path.moveTo(dbItem[2].getCenterPoint()[0],
                        dbItem[2].getCenterPoint()[1]);// 2
                path.lineTo(dbItem[4].getCenterPoint()[0],
                        dbItem[4].getCenterPoint()[1]);

                path.close();// 封闭
                canvas.save();
                // 如果开关打开了
                canvas.clipRect(doorRect.left, doorRect.top, doorRect.right,
                        doorRect.bottom);
                canvas.drawPath(path, paintLine);
                canvas.restore();

            } else {
                path.reset();
                for (int[] line : listSelect) {
                    dbStartCenter = dbItem[line[0]].getCenterPoint();
                    dbEndCenter = dbItem[line[1]].getCenterPoint();
                    path.moveTo(dbStartCenter[0], dbStartCenter[1]);
                    path.lineTo(dbEndCenter[0], dbEndCenter[1]);
                    path.close();
                }
                canvas.drawPath(path, paintLine);
            }

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float currentX = event.getX();
        float currentY = event.getY();
        int action = event.getAction();

        // While input is locked (during the door slide, or after victory has been triggered) every
        // touch is consumed and ignored.
        if (context.isLock)
            return true;
        switch (action) {
        case MotionEvent.ACTION_DOWN:

            // After success only the next-arrow reacts; a tap anywhere else falls through to the
            // dot hit test below.
            if (isSuccessflag) {// 成功后
                DrawableBean arrowNext = items.get(str_arrow_next);
                if (Utils.isContainPoint(arrowNext, event.getX(), event.getY())) {
                    context.isLock = true;
                    context.playSound("victory");
                    super.victory();
                    break;
                }
            }

            if (!isSuccessflag) { // 还没有成功,这是开门点
                DrawableBean switchOpen = items.get(strDbSwitchOpen);
                // The switch hit test uses the bounds of the open-switch bean, which is placed 12
                // pixels lower than the closed one.
                if (Utils.isContainPoint(switchOpen, currentX, currentY)) {
                    DrawableBean switchClose = items.get(strDbSwitch);
                    switchClose.setVisiable(false);
                    switchOpen.setVisiable(true);
                    invalidate();
                    // 判断是否草成功了
                    if (checkIsSuccess()) {
                        openTheDoor();
                        break;
                    } else {
                        // 重新画
                        listSelect.clear();
                        path.reset();
                    }
                }
            }

            // A touch-down records the drag origin for the slop check. If it lands on a dot, that
            // dot becomes lastPoint; a touch off every dot leaves lastPoint at the -1 set by the
            // previous ACTION_UP.
            startX = currentX;
            startY = currentY;
            for (int i = 0; i < dbItem.length; i++) {
                DrawableBean db = items.get(dbItem[i].getDbName());
                if (Utils.isContainPoint(db, currentX, currentY)) {
                    System.out.println("点击了" + "index" + dbItem[i].getIndex());
                    lastPoint = dbItem[i].getIndex();
                    break;
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            int duraX = (int) Math.abs(currentX - startX);
            int duraY = (int) Math.abs(currentY - startY);

            // Movements within the touch slop of the touch-down point are ignored, so small jitter
            // does not reset the pressed switch in the next step.
            if (duraX < slop && duraY < slop){
                break;
            }
                
            // Any real drag releases the pressed switch image.
            if (!items.get(strDbSwitch).visiable) {
                items.get(strDbSwitch).setVisiable(true);
                items.get(strDbSwitchOpen).setVisiable(false);
                invalidate();
            }
            if (lastPoint != -1) {
                for (int i = 0; i < dbItem.length; i++) {
                    DrawableBean db = items.get(dbItem[i].getDbName());
                    if (Utils.isContainPoint(db, currentX, currentY)) {// 如果点程序在某一个点上.
                       int index = dbItem[i].getIndex();
                        if (lastPoint != index) {// 当前点不为之前的点
                            int[] newSelect = { lastPoint, index };// 记录所划过的线
                            if (!isRepeated(newSelect)) {// 判断是否重复的连线
                                if (isCorrectPoint(lastPoint, index)) { // 判断连线是否符合事先定好的规则。
                                    isNeedDrawLine = true;
                                    listSelect.add(newSelect);
                                    invalidate();
                                }
                            }
                            lastPoint = index;
                        }
                        break;
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:

            // Ends the drag, so later moves draw nothing until a new touch-down lands on a dot;
            // the switch image also returns to closed.
            lastPoint = -1;
            if (!isSuccessflag && !items.get(strDbSwitch).visiable) {
                items.get(strDbSwitch).setVisiable(true);
                items.get(strDbSwitchOpen).setVisiable(false);
                invalidate();
            }
            break;
        }

        return true;
    }

    /**
     * Returns true if the pair already exists in listSelect in either direction, so dragging 4→3
     * after 3→4 is rejected.
     */
    public boolean isRepeated(int[] newSelect) {
        boolean repeated = false;
        int one = newSelect[0];
        int two = newSelect[1];
        for (int[] s : listSelect) {// 正向遍历
            if ((one == s[0] && two == s[1]) || (one == s[1] && two == s[0])) {
                repeated = true;
                System.out.println("重复了" + " {" + one + "," + two + "}");
                break;
            }
        }
        return repeated;
    }

    /**
     * Pairs a dot's items key with its grid index and its center point; onTouchEvent and
     * drawMyLine look these up by index.
     */
    class DbItem {

        String dbName;
        int index;
        float[] centerPoint;

        public DbItem(String dbName, int index, float[] centerPoint) {
            super();
            this.dbName = dbName;
            this.index = index;
            this.centerPoint = centerPoint;
        }

        public float[] getCenterPoint() {
            return centerPoint;
        }

        public String getDbName() {
            return dbName;
        }

        public int getIndex() {
            return index;
        }

    }

    public void initData() {
        listSelect = new ArrayList<int[]>();
        handler = new Handler();
        dbItem = new DbItem[9];
        map = new HashMap<Integer, int[]>();
        // Each list holds the grid neighbours of a dot, diagonals included: corner 0 reaches 1, 3
        // and 4, and centre 4 reaches all eight others.
        map.put(0, new int[] { 1, 3, 4 });
        map.put(1, new int[] { 0, 2, 3, 4, 5 });
        map.put(2, new int[] { 1, 4, 5 });
        map.put(3, new int[] { 0, 1, 4, 6, 7 });
        map.put(4, new int[] { 0, 1, 2, 3, 5, 6, 7, 8 });
        map.put(5, new int[] { 1, 2, 4, 7, 8 });
        map.put(6, new int[] { 3, 4, 7 });
        map.put(7, new int[] { 3, 4, 5, 6, 8 });
        map.put(8, new int[] { 4, 5, 7 });
    }

    /**
     * Scans the allowed targets of key in map for point. key must be a dot index from 0 to 8,
     * because its map entry is used without a check.
     */
    public boolean isCorrectPoint(int key, int point) {

        int[] compare = map.get(key);
        boolean contain = false;
        for (int i = 0; i < compare.length; i++) {
            if (point == compare[i]) {
                System.out.println("包含该点");
                contain = true;
                break;
            }
        }

        if (!contain) {
            System.out.println("不包含");
        }

        return contain;
    }

    /**
     * Tells whether an items key names one of the nine dot beans, compared case-insensitively;
     * every dbItem entry must already be filled.
     */
    public boolean isDraWThePoint(String key) {

        boolean isExsit = false;
        for (DbItem db : dbItem) {
            if (db.getDbName().equalsIgnoreCase(key)) {
                isExsit = true;
                break;
            }
        }
        return isExsit;
    }

    /**
     * Needs exactly two lines. Each line scores once for every correct pair whose two indices
     * cover both of its endpoints, and no line can score for both pairs, since that would need it
     * to join 4 to 4. For listSelect {{4,3},{2,4}}, the first line scores through correct1 and the
     * second through correct2, giving the required 2; a repeated line cannot occur because
     * isRepeated rejects it.
     */
    public boolean checkIsSuccess() {

        boolean success = true;
        if (listSelect != null && listSelect.size() == 2) {

            int[] one = listSelect.get(0);
            int[] two = listSelect.get(1);

            int count = 0;
            if ((one[0] == correct1[0] || one[0] == correct1[1])
                    && (one[1] == correct1[0] || one[1] == correct1[1])) {
                count++;
            }

            if ((one[0] == correct2[0] || one[0] == correct2[1])
                    && (one[1] == correct2[0] || one[1] == correct2[1])) {
                count++;
            }
            if ((two[0] == correct1[0] || two[0] == correct1[1])
                    && (two[1] == correct1[0] || two[1] == correct1[1])) {
                count++;
            }
            if ((two[0] == correct2[0] || two[0] == correct2[1])
                    && (two[1] == correct2[0] || two[1] == correct2[1])) {
                count++;
            }

            if (count != 2)
                success = false;

        } else {
            success = false;
        }

        return success;
    }

    /**
     * Posted once by openTheDoor, then reposts itself every Global.THREADSLEEPTIME until the slide
     * ends.
     */
    Runnable runnableOpen = new Runnable() {

        @Override
        public void run() {
            isOpenDoor = true;
            isNeedDrawLine = true;
            DrawableBean switchClose = items.get(strDbSwitch);
            switchClose.setVisiable(true);
            DrawableBean switchOpen = items.get(strDbSwitchOpen);
            switchOpen.setVisiable(false);

            if (items != null) {

                // The test comes before the step is added, so the slide overshoots by up to one
                // step. With a 100-pixel door (doorWidth 110) and a step of 10, it moves 12 times,
                // 120 pixels in all.
                if (moveWidth <= doorWidth) {
                    // 移动 9点和门
                    DrawableBean dbDoor = items.get(strDbDoor);
                    dbDoor.setX(dbDoor.getX() - Global.DOORMOVESTEP);
                    for (int i = 0; i < dbItem.length; i++) {
                        DrawableBean db = items.get(dbItem[i].getDbName());
                        db.setX(db.getX() - Global.DOORMOVESTEP);
                        // Each dot's stored center moves with its bean, so the lines drawn by
                        // drawMyLine slide along with the dots.
                        dbItem[i].getCenterPoint()[0] -= Global.DOORMOVESTEP;
                    }

                    invalidate();
                    handler.postDelayed(this, Global.THREADSLEEPTIME);

                    moveWidth += Global.DOORMOVESTEP;
                } else {
                    // 过关
                    context.isLock = false;
                    isSuccessflag = true;
                    isNeedDrawLine = false;
                    items.get(strPathLine).setVisiable(false);
                }

            }// end if
        }
    };

}
