/*
 * Runs a 3x3 sliding-board puzzle behind a door, with nine board cells and one blank. The player
 * drags a board next to the blank into it, and can fill the blank with the board item from the
 * toolbar. The constructor lays out the cells. onTouchEvent picks a board next to the blank and
 * makes it follow the finger, and BoardThread finishes the slide and calls setBlank to swap the
 * cells. boardPut, blank and the items map are shared by the touch handler and the worker threads.
 * Filling the blank runs checkVictory; on a match, NextThread draws the boards onto the door and
 * the handler slides the door open.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

public class Level76 extends LevelView
{
    //背景图片 
    private final String       screenBackground = "screenBackground";
    //下一关图片 
    private final String       arrow_next       = "arrow_next";
    
    //Board图片的key部分 
    private final String       board            = "board";
    
    //存放所有Board图片的资源id 
    private final int[]        boardResouces    = { R.drawable.level076_1,
            R.drawable.level076_2, R.drawable.level076_3, R.drawable.level076_5,
            R.drawable.level076_6, R.drawable.level076_7, R.drawable.level076_9 };
    //Board储存编号 
    private final int[]        boardPut         = { 6, 4, 5, 1, -1, 1, 2, 4, 0 };
    //胜利时Board的储存编号 
    private final int[]        victory          = { 0, 1, 2, 4, -1, 4, 5, 1, 6 };
    
    //Board水平移动时的间距 
    private float              intervalX        = 96 * Global.zoomRate;
    //Board垂直移动时的间距 
    private float              intervalY        = 87 * Global.zoomRate;
    
    /**
     * Set only by the door runnable once the door has slid its full width; from then on board
     * touches are ignored and a tap on the arrow finishes the level.
     */
    private boolean            isVictory        = false;
    
    //所有的board图片 
    private Bitmap[]           boardBitmaps     = new Bitmap[boardResouces.length];
    
    //空格储存的位置 
    private int                blank            = 4;
    
    /**
     * Created on ACTION_DOWN when the touched board borders the blank, steered by ACTION_MOVE,
     * then started and cleared on ACTION_UP; null means no board is being dragged.
     */
    private BoardThread        boardThread      = null;
    //boards是否正在移动(移动时不能交换Board) 
    private boolean            isBoardMoving    = false;
    //是否有空格 
    private boolean            isHaveBlank      = true;
    
    //使用Handler发送消息移动门 
    Handler                    handler;
    //移动门的任务 
    Runnable                   runnable;
    //开门是否成功 
    private boolean            isSuccess        = false;
    //门已移动的宽度 
    int                        moveWidth        = 0;
    
    /**
     * Builds the background, door and nine board cells, loads the board bitmaps, places them per
     * boardPut and prepares the door-sliding runnable; handler is created here, so the runnable
     * runs on the constructing thread's looper.
     */
    public Level76(Main context)
    {
        super(context);
        //增加、排序图片 
        items.put(
                screenBackground,
                new DrawableBean(context, 0, 0, R.drawable.level076_bg,
                        0));
        DrawableBean door_left = new DrawableBean(context, 127, 218,
                R.drawable.level076_door, 2);
        items.put("door_left", door_left);
        // doorRect_left keeps the door's starting bounds; its width is how far the runnable slides
        // the door before declaring victory.
        doorRect_left = new Rect();
        doorRect_left.left = (int) door_left.getX();
        doorRect_left.top = (int) door_left.getY();
        doorRect_left.right = (int) door_left.getX()
                + door_left.getImage().getWidth();
        doorRect_left.bottom = (int) door_left.getY()
                + door_left.getImage().getHeight();
        float initX = 126;
        float initY = 218;
        float x = initX;
        float y = initY;
        float initIntervalX = 128;
        float intervalXTemp = initIntervalX;
        float initIntervalY = 116;
        float intervalYTemp = initIntervalY;
        // Cells are keyed board0..board8 in row-major order by key = i*3 + j - 1, so row i=1,
        // column j=2 is board4, the centre cell that starts as the blank.
        for (int i = 0; i < 3; i++)
        {
            x = initX;
            for (int j = 1; j <= 3; j++)
            {
                int key = i * 3 + j - 1;
                // Beans start without an image; setBoard gives them bitmaps after the bitmaps are
                // loaded.
                items.put(board + key, new DrawableBean(context, x, y,
                        4));
                x += intervalXTemp;
            }
            y += intervalYTemp;
        }
        // items is replaced by the map Utils.mapSort returns once all beans are inserted;
        // NextThread does the same after adding the arrow.
        items = Utils.mapSort(items);
        //现场加载图片 
        for (int i = 0; i < boardBitmaps.length; ++i)
        {
            // Each bitmap is decoded once here and shared by every cell whose storage number
            // points at it; destroy recycles them.
            DrawableBean image = new DrawableBean(context, boardResouces[i], 0);
            boardBitmaps[i] = image.getImage();
        }
        // A storage number of -1 leaves the cell's image null, which onTouchEvent treats as the
        // blank; boardPut[4] is -1, matching blank = 4.
        for (int i = 0; i < boardPut.length; ++i)
        {
            setBoard(i, boardPut[i]);
        }
        runnable = new Runnable()
        {
            public void run()
            {
                if (items != null)
                {
                    //每次移动step的距离 
                    moveWidth += Global.DOORMOVESTEP;
                    // Each tick adds DOORMOVESTEP to moveWidth and moves the door left by the same
                    // amount; once moveWidth passes the door width, reposting stops and isVictory
                    // unlocks the arrow.
                    if (moveWidth <= doorRect_left.width())
                    {
                        //门的图片也移动step的距离 
                        items.get("door_left").setX(
                                items.get("door_left").getX()
                                        - Global.DOORMOVESTEP);
                        postInvalidate();
                        // Reposts itself after THREADSLEEPTIME, giving one animation frame per
                        // tick.
                        handler.postDelayed(this, Global.THREADSLEEPTIME);
                    }
                    else
                    {
                        isVictory = true;
                    }
                }
            }
        };
        handler = new Handler();
    }
    
    /**
     * Called from checkVictory; the bitmap work runs on NextThread, which then posts the door
     * slide back through handler.
     */
    public void openTheDoor()
    {
        setOpen(true);
        new NextThread().start();
    }
    
    class NextThread extends Thread
    {
        public void run()
        {
            // Set first so onTouchEvent ignores board taps while the boards are merged into the
            // door.
            isSuccess = true;
            try
            {
                Thread.sleep(300);
            }
            catch (InterruptedException e2)
            {
                e2.printStackTrace();
            }
            //把board都画在门上，一起移动 
            DrawableBean doorDrawableBean = items.get("door_left");
            Bitmap door = doorDrawableBean.getImage();
            doorDrawableBean.setImage((Bitmap) null);
            Bitmap myBitmap = Bitmap.createBitmap(door.getWidth(),
                    door.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(myBitmap);
            canvas.drawBitmap(door, 0, 0, null);
            for (int i = 0; i < boardPut.length; i++)
            {
                String key = board + i;
                DrawableBean drawableBean = items.get(key);
                items.remove(key);
                Bitmap bitmap = drawableBean.getImage();
                // A cell with no bitmap is skipped and leaves only the door showing there.
                if (bitmap != null)
                {
                    canvas.drawBitmap(bitmap, drawableBean.getX()
                            - doorDrawableBean.getX(),
                            drawableBean.getY() - doorDrawableBean.getY(), null);
                }
            }
            // The old door bitmap is recycled only after it has been copied into myBitmap.
            door.recycle();
            doorDrawableBean.setImage(myBitmap);
            //添加下一关箭头 
            items.put(arrow_next, new DrawableBean(context, 283, 342,
                    R.drawable.level001_button_next_hd, 1));
            items = Utils.mapSort(items);
            //使用Handler发送消息移动门 
            handler.postDelayed(runnable, Global.THREADSLEEPTIME);
        }
    }
    
    /**
     * Shows three toolbar items; level068_toolbar_board is the one that fills the blank, and
     * onTouchEvent removes and re-adds it as the board is placed or taken back.
     */
    @Override
    public void start()
    {
        addProperty("level045_knife_toolbar_hd");
        addProperty("level059_toolbar_torch");
        addProperty("level068_toolbar_board");
    }
    
    /**
     * Also recycles the shared board bitmaps loaded in the constructor; the isRecycled check skips
     * any already recycled.
     */
    @Override
    public void destroy()
    {
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level059_toolbar_torch");
        removeProperty("level068_toolbar_board");
        //删除资源图片的Bitmap 
        for (int i = 0; i < boardBitmaps.length; i++)
        {
            Bitmap bitmap = boardBitmaps[i];
            if (bitmap != null && !bitmap.isRecycled())
            {
                bitmap.recycle();
            }
        }
    }
    
    /**
     * Returns false without acting while BoardThread animates, so no new drag can start mid-slide.
     */
    public boolean onTouchEvent(MotionEvent e)
    {
        if (isBoardMoving)
        {
            return false;
        }
        // While context.isLock is set nothing is handled, yet true is still returned.
        if (!context.isLock)
        {
            switch (e.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Boards respond only before solving; isSuccess turns true as soon as
                    // NextThread starts.
                    if (!isVictory && !isSuccess)
                    {
                        for (int i = 0; i < 9; i++)
                        {
                            DrawableBean image = items.get(board + i);
                            // A null image means the blank is unfilled; its hit area comes from
                            // isContainPointBlank because there is no bitmap to measure.
                            if (image.getImage() == null)
                            {
                                if (isContainPointBlank(image, e.getX(),
                                        e.getY()))
                                {
                                    // Only with the board item selected does a tap on the blank
                                    // fill it with the level076_5 image; isHaveBlank turns false,
                                    // which stops sliding, and checkVictory runs, as this is the
                                    // only place a win is tested.
                                    String pro = getProperty();
                                    if (pro != null && !pro.equals("")
                                            && pro.equals("level068_toolbar_board"))
                                    {
                                        removeProperty("level068_toolbar_board");
                                        isHaveBlank = false;
                                        image.setImage(R.drawable.level076_5);
                                        invalidate();
                                        checkVictory();
                                        return false;
                                    }
                                }
                            }
                            else if (Utils.isContainPoint(image, e.getX(),
                                    e.getY()))
                            {
                                //是不是点在空格那 
                                if (i == blank)
                                {
                                    // Tapping the filled blank takes the board back: its bitmap is
                                    // recycled, the cell becomes blank again, sliding resumes and
                                    // the toolbar item returns.
                                    image.getImage().recycle();
                                    image.setImage((Bitmap) null);
                                    invalidate();
                                    isHaveBlank = true;
                                    //添加道具栏 
                                    addProperty("level068_toolbar_board");
                                    return false;
                                }
                                else if (isHaveBlank)
                                {
                                    //找出与空格相邻且不越界的板子，selectboard为i 
                                    //空格上侧的板子 
                                    if (((blank - 3 == i)) && (blank - 3 >= 0))
                                    {
                                        // A board above the blank (blank - 3) travels down, in
                                        // positive y; the touch point and the board's current
                                        // corner become the drag origin.
                                        boardThread = new BoardThread(i,
                                                BoardThread.ORIENTATION_VERTICAL,
                                                BoardThread.ORIEN_POSITIVE,
                                                e.getX(), e.getY(),
                                                image.getX(), image.getY());
                                    }
                                    //空格左侧的板子 
                                    else if (((blank - 1) == i)
                                            && ((blank % 3) != 0))
                                    {
                                        // A left neighbour travels right; blank % 3 != 0 keeps a
                                        // blank in the first column from pairing with the end of
                                        // the row above, e.g. blank 3 and cell 2.
                                        boardThread = new BoardThread(i,
                                                BoardThread.ORIENTATION_HORIZONTAL,
                                                BoardThread.ORIEN_POSITIVE,
                                                e.getX(), e.getY(),
                                                image.getX(), image.getY());
                                    }
                                    //空格右侧的板子 
                                    else if (((blank + 1) == i)
                                            && ((blank % 3) != 2))
                                    {
                                        // A right neighbour travels left; blank % 3 != 2 blocks
                                        // wrapping into the next row, e.g. blank 5 and cell 6.
                                        boardThread = new BoardThread(i,
                                                BoardThread.ORIENTATION_HORIZONTAL,
                                                BoardThread.ORIEN_NEGATIVE,
                                                e.getX(), e.getY(),
                                                image.getX(), image.getY());
                                    }
                                    //空格下侧的板子 
                                    else if (((blank + 3) == i)
                                            && ((blank + 3) < 9))
                                    {
                                        // A neighbour below travels up, in negative y; the < 9
                                        // bound keeps the index on the grid.
                                        boardThread = new BoardThread(i,
                                                BoardThread.ORIENTATION_VERTICAL,
                                                BoardThread.ORIEN_NEGATIVE,
                                                e.getX(), e.getY(),
                                                image.getX(), image.getY());
                                    }
                                }
                            }
                        }
                    }
                    // The arrow is added by NextThread before the runnable that sets isVictory is
                    // posted, so the arrow lookup here always finds it.
                    if (isVictory)
                    {
                        //点击箭头进入下一关 
                        if (Utils.isContainPoint(items.get(arrow_next),
                                e.getX(), e.getY()))
                        {
                            //播放胜利音效 
                            context.playSound("victory");
                            super.victory();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (boardThread != null)
                    {
                        DrawableBean selectboard = items.get(board
                                + boardThread.selectBoard);
                        //水平方向处理 
                        if (boardThread.orientation == BoardThread.ORIENTATION_HORIZONTAL)
                        {
                            // The finger's offset from the down point must lie in (0, intervalX),
                            // and the board moves only when that takes it further than it already
                            // is, so dragging back never retracts it; e.g. preX 126, offsets 30
                            // then 20: the board goes to 156 and stays.
                            float x = e.getX() - boardThread.getDownX();
                            if (boardThread.orien == BoardThread.ORIEN_POSITIVE)
                            {
                                if (x > 0 && x < intervalX)
                                {
                                    //不可以直接取左上角的点，因为选中时已经加上其偏移值了 
                                    if ((boardThread.getPreX() + x) > selectboard.getX())
                                    {
                                        selectboard.setX(boardThread.getPreX()
                                                + x);
                                        postInvalidate();
                                    }
                                }
                            }
                            else
                            {
                                // Mirror case for a leftward move: the offset must lie in
                                // (-intervalX, 0) and the board only advances left.
                                if (x < 0 && x > -intervalX)
                                {
                                    if ((boardThread.getPreX() + x) < selectboard.getX())
                                    {
                                        selectboard.setX(boardThread.getPreX()
                                                + x);
                                        postInvalidate();
                                    }
                                }
                            }
                        }
                        //竖直方向处理 
                        else
                        {
                            // Same rule on the vertical axis, with intervalY as the cell height.
                            float y = e.getY() - boardThread.getDownY();
                            if (boardThread.orien == BoardThread.ORIEN_POSITIVE)
                            {
                                if (y > 0 && y < intervalY)
                                {
                                    if ((boardThread.getPreY() + y) > selectboard.getY())
                                    {
                                        selectboard.setY(boardThread.getPreY()
                                                + y);
                                        postInvalidate();
                                    }
                                }
                            }
                            else
                            {
                                if (y < 0 && y > -intervalY)
                                {
                                    if ((boardThread.getPreY() + y) < selectboard.getY())
                                    {
                                        selectboard.setY(boardThread.getPreY()
                                                + y);
                                        postInvalidate();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // On release the worker finishes or cancels the slide; the reference is
                    // dropped so later move events cannot steer it.
                    if (boardThread != null)
                    {
                        boardThread.start();
                        boardThread = null;
                    }
                    break;
            }
        }
        return true;
    }
    
    /**
     * Completes one board slide off the UI thread: short drags snap back, others animate the
     * remaining distance in moveStep steps and then swap the board with the blank.
     */
    class BoardThread extends Thread
    {
        public int       selectBoard      = -1;
        /**竖直与水平*/
        public int       orientation      = BoardThread.ORIENTATION_HORIZONTAL;
        
        /**移动方向的正负 */
        public int       orien            = BoardThread.ORIEN_NEGATIVE;
        /**水平*/
        public static final int  ORIENTATION_HORIZONTAL = 0;
        /**竖直*/
        public static final int  ORIENTATION_VERTICAL   = 1;
        /**负方向*/
        public static final int  ORIEN_NEGATIVE         = 0;
        /**正方向*/
        public static final int  ORIEN_POSITIVE         = 1;
        
        private final int        interval         = 30;                        //间隔30毫秒 
        private float            step;                                         //每次移动的距离 
        private PointF           downPointF       = null;
        private PointF           prePointF        = null;
        
        /**
         * Per-frame distance, scaled by Global.zoomRate like intervalX and intervalY; step takes
         * its sign from orien.
         */
        private float            moveStep         = 15 * Global.zoomRate;
        
        public BoardThread(int selectBoard, int orientation, int orien,
                float downX, float downY, float preX, float preY)
        {
            this.selectBoard = selectBoard;
            this.orientation = orientation;
            this.orien = orien;
            downPointF = new PointF(downX, downY);
            prePointF = new PointF(preX, preY);
        }
        
        public void run()
        {
            // isBoardMoving keeps onTouchEvent idle until this run returns through one of its
            // exits.
            isBoardMoving = true;
            //步长 
            if (orien == ORIEN_POSITIVE)
            {
                step = moveStep;
            }
            else
            {
                step = -moveStep;
            }
            DrawableBean drawableBean = items.get(board + selectBoard);
            //要移动的最小长度 
            float minMoveDis = -1;
            if (orientation == ORIENTATION_HORIZONTAL)
            {
                // differenceX is how far the finger dragged the board; under 5 px the board snaps
                // back with no swap, so a plain tap never moves a board.
                float differenceX = Math.abs(drawableBean.getX() - getPreX());
                if (differenceX < 5)
                {
                    drawableBean.setX(getPreX());
                    postInvalidate();
                    isBoardMoving = false;
                    return;
                }
                minMoveDis = intervalX - differenceX;
            }
            else
            {
                float differenceY = Math.abs(drawableBean.getY() - getPreY());
                if (differenceY < 5)
                {
                    drawableBean.setY(getPreY());
                    postInvalidate();
                    isBoardMoving = false;
                    return;
                }
                minMoveDis = intervalY - differenceY;
            }
            //动画效果 
            while (true)
            {
                // Example with intervalX 96 and moveStep 15: a 40 px drag leaves 56; the loop
                // leaves 41, 26 and 11, moving the board 45 px to 85 px from its start, then -4
                // ends the loop and the board snaps to exactly one cell.
                minMoveDis -= moveStep;
                if (minMoveDis > 0)
                {
                    if (orientation == ORIENTATION_HORIZONTAL)
                    {
                        drawableBean.setX(drawableBean.getX() + step);
                    }
                    else
                    {
                        drawableBean.setY(drawableBean.getY() + step);
                    }
                    postInvalidate();
                    try
                    {
                        Thread.sleep(interval);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    //让坐标居于该单元格上 
                    DrawableBean blankDrawableBean = items.get(board + blank);
                    // Final positions come from the drag origin, not the animated position, so
                    // stepping errors never build up; the blank's bean takes the board's old
                    // coordinate.
                    if (orientation == ORIENTATION_HORIZONTAL)
                    {
                        if (orien == ORIEN_POSITIVE)
                        {
                            drawableBean.setX(getPreX() + intervalX);
                        }
                        else
                        {
                            drawableBean.setX(getPreX() - intervalX);
                        }
                        blankDrawableBean.setX(getPreX());
                    }
                    else
                    {
                        if (orien == ORIEN_POSITIVE)
                        {
                            drawableBean.setY(getPreY() + intervalY);
                        }
                        else
                        {
                            drawableBean.setY(getPreY() - intervalY);
                        }
                        blankDrawableBean.setY(getPreY());
                    }
                    postInvalidate();
                    //交换空格 
                    setBlank(selectBoard);
                    // Cleared only after setBlank has updated boardPut, blank and the keys, so the
                    // next touch sees the new layout.
                    isBoardMoving = false;
                    return;
                }
            }
        }
        
        public float getDownX()
        {
            return downPointF.x;
        }
        
        public float getDownY()
        {
            return downPointF.y;
        }
        
        public float getPreX()
        {
            return prePointF.x;
        }
        
        public float getPreY()
        {
            return prePointF.y;
        }
    }
    
    /**
     * Compares every cell, blank included, with victory; filling the blank leaves its storage
     * number at -1 and victory[4] is -1, so a win needs the blank at the centre with every other
     * board in place.
     */
    private void checkVictory()
    {
        // This local hides the isSuccess field, which only NextThread sets.
        boolean isSuccess = true;
        for (int i = 0; i < boardPut.length; i++)
        {
            if (boardPut[i] != victory[i])
            {
                isSuccess = false;
            }
        }
        if (isSuccess)
        {
            //用户成功 
            openTheDoor();
        }
    }
    
    /**是否点在空白块上 
     * @param image 给定的一个DrawableBean
     * @param x 点击的坐标的横坐标
     * @param y 点击的坐标的纵坐标
     * @return 该点是否包含在该DrawableBean的范围内
     */
    public boolean isContainPointBlank(DrawableBean image, float x, float y)
    {
        // The blank has no bitmap, so its hit box is one cell, intervalX by intervalY from the
        // bean's top-left, with edges inclusive; a null bean is a miss.
        if ((image != null) && (x >= image.getX())
                && (x <= image.getX() + intervalX) && (y >= image.getY())
                && (y <= image.getY() + intervalY))
        {
            return true;
        }
        return false;
    }
    
    /**
     * 设置board第position位置上的bitmap是bitmapPositon位置上的图片资源
     * @param position  board第position位置上
     * @param bitmapPositon 是bitmapPositon位置上的图片资源
     */
    private void setBoard(int position, int bitmapPositon)
    {
        // A negative storage number leaves the bitmap null, making the cell blank; a position with
        // no bean is ignored.
        Bitmap bitmap = null;
        if (bitmapPositon > -1)
        {
            bitmap = boardBitmaps[bitmapPositon];
        }
        DrawableBean drawableBean = items.get(board + position);
        if (drawableBean != null)
        {
            drawableBean.setImage(bitmap);
        }
    }
    
    /**交换空格与selectboard位置上的Board（交换储存编号和items中的图片，空格移到selectboard的位置）
     * @param selectboard 选择交换哪个板子
     */
    public void setBlank(int selectboard)
    {
        // The board takes the blank's storage slot and selectboard becomes -1; the beans swap keys
        // so board+n still names the bean drawn at cell n, as BoardThread already moved their
        // coordinates. E.g. blank 4, selectboard 1: boardPut[4] gets old boardPut[1], boardPut[1]
        // = -1, blank = 1.
        boardPut[blank] = boardPut[selectboard];
        boardPut[selectboard] = -1;
        //把items上也进行交换 
        DrawableBean blankdDrawableBean = items.get(board + blank);
        items.put(board + blank, items.get(board + selectboard));
        items.put(board + selectboard, blankdDrawableBean);
        //给blank赋值 
        blank = selectboard;
    }
}
