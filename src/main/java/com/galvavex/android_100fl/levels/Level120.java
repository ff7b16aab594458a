/*
 * Runs a sliding-block puzzle level. Fourteen pieces sit on a 5x5 grid of cells: thirteen coloured
 * blocks in four colour groups, plus a ball. Three buttons turn the whole grid 90 degrees either
 * way or flip it top to bottom. After each turn or flip, beginMove lets every colour group fall as
 * a rigid unit and the ball fall on its own, with the occupancy tags in mBlockRectList kept in
 * step with each piece's BlockInfo.index. context.isLock holds off further button presses until
 * the move animations report back through onActionStop; when the ball drops into cell 21 the door
 * opens, and the next-level button then finishes the level.
 */
package com.galvavex.android_100fl.levels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBeanExtend;
import com.galvavex.android_100fl.LevelViewExtend;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;
import com.galvavex.android_100fl.action.Action;
import com.galvavex.android_100fl.action.TranslateAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Level120 extends LevelViewExtend implements Action.OnActionListener {

    private static final String HOLE_SOUND = "levela005_hole"; // 滚到洞口的孔
    private static final String SWICH_SOUND = "levela005_leftright"; // 点击按钮，键盘切换的声音
    private Action mDoorOpenAction;
    private String assertDec = "annex/level20/";
    private DrawableBeanExtend mComeing;
    private DrawableBeanExtend mDoor;
    /**
     * to judge whether the level is finish by whether the door is open or not
     */
    private boolean mIsDoorOpen = false;
    /**
     * Button tags, each also an index into bmpArray: the normal image is at tag and the pressed
     * one at tag + 1, so right = 2 uses bmpArray[2] and bmpArray[3].
     */
    public final int left = 0;
    public final int right = 2;
    public final int up = 4;
    public final int picture_blue = 10;

    public List<MyRect> mBlockRectList = new ArrayList<Level120.MyRect>(); // 操作矩形
    private ArrayList<DrawableBeanExtend> mButtonList;
    private ArrayList<DrawableBeanExtend> mBlockList;
    Bitmap[] bmpArray;
    Bitmap[] bmpColorArray;
    /**
     * Colour codes, used as bmpColorArray indexes and stored in BlockInfo.color; ball marks the
     * one piece that falls alone.
     */
    public int red = 0;
    public int yellow = 1;
    public int blue = 2;
    public int green = 3;
    public int ball = 4;

    /**
     * Parallel to colorOrder: list position j goes in cell initOrder[j] with colour colorOrder[j].
     * Position 6 is therefore the ball in cell 12, the grid centre, and moveBall and beginMove
     * rely on that position.
     */
    public int[] initOrder = new int[] { 2, 3, 4, 6, 8, 11, 12, 14, 16, 17,
			19, 22, 23, 24 };
    /**
     * The group arrays below hold mBlockList positions, not cells. For example, blueBlockOrder
     * {0,1,2,4} lists exactly the positions whose colorOrder entry is blue, and each group is only
     * ever moved as a whole.
     */
    public int[] colorOrder = new int[] { blue, blue, blue, red, blue, red,
			ball, green, yellow, yellow, green, yellow, green, green };
    // 蓝
    public int[] blueBlockOrder = new int[] { 0, 1, 2, 4 };
    // 红
    public int[] redBlockOrder = new int[] { 3, 5 };
    // 黄
    public int[] yellowBlockOrder = new int[] { 8, 9, 11 };
    // 绿
    public int[] greenBlockOrder = new int[] { 7, 10, 12, 13 };
    /**
     * Pixel centre of cell 12, the pivot that toChangeRotate turns pieces around.
     */
    int centerX;
    int centerY;
    /**
     * Result object reused by every computePointFromDegree call, so its value must be read before
     * the next call overwrites it.
     */
    Point point = new Point();
    /**
     * Tags that let onActionStop tell apart a fall (unlock input), the ball's drop into the hole
     * (open the door) and the finished door animation.
     */
    public int ACTION_MOVE = 100;
    public int ACTION_VICTORY = 101;
    public int ACTION_OVER = 102;
    Rect doorRect;

    public Level120(Main context) {
        super(context);
        generateAndAddDrawableBean(context, 0, 0,
				generateBmpFromAssert(assertDec + "level120_bg.png"), 0, null);
        mComeing = generateAndAddDrawableBean(context, 283, 342,
				R.drawable.level001_button_next_hd, 2, null);
        mDoor = generateAndAddDrawableBean(
				context,
				127,
				214,
				generateBmpFromAssert(assertDec + "level120_door.png"),
				2, null);
        generateAndAddDrawableBean(context, 119, 210, generateBmpFromAssert(assertDec + "level120_door_front.png"), 2, null);

        // Built only after mDoor exists because it uses the door's height; its listener and
        // ACTION_OVER tag are set later, in openTheDoor.
        this.mDoorOpenAction = new TranslateAction(
				0,
				1,
				0,
				1,
				0,
				1,
				-this.mDoor.getHeight()
						,
				1, 1250, this);
        DrawableBeanExtend door = this.mDoor;
        // Clips the door to its own bounds less 13 units at the top. getVictoryAction later lowers
        // the bottom of this same rect and applies it to the ball.
        doorRect = new Rect(door.getX(), door.getY() + 13, door.getX()
				+ door.getWidth(), door.getY() + door.getHeight());
        door.setClipRect(doorRect);
        generateAndAddDrawableBean(context, 185, 563, generateBmpFromAssert(assertDec + "level120_hole.png"), 2, null);
        mButtonList = new ArrayList<DrawableBeanExtend>();
        mBlockList = new ArrayList<DrawableBeanExtend>();

        bmpArray = new Bitmap[6];
        bmpArray[0] = generateBmpFromAssert(assertDec
				+ "level120_button_left.png");
        bmpArray[1] = generateBmpFromAssert(assertDec
				+ "level120_button_left_1.png");
        bmpArray[2] = generateBmpFromAssert(assertDec
				+ "level120_button_right.png");
        bmpArray[3] = generateBmpFromAssert(assertDec
				+ "level120_button_right_1.png");
        bmpArray[4] = generateBmpFromAssert(assertDec
				+ "level120_button_up.png");
        bmpArray[5] = generateBmpFromAssert(assertDec
				+ "level120_button_up_1.png");

        bmpColorArray = new Bitmap[6];
        bmpColorArray[yellow] = generateBmpFromAssert(assertDec
				+ "level120_block_1.png");
        bmpColorArray[blue] = generateBmpFromAssert(assertDec
				+ "level120_block_2.png");
        bmpColorArray[green] = generateBmpFromAssert(assertDec
				+ "level120_block_3.png");
        bmpColorArray[red] = generateBmpFromAssert(assertDec
				+ "level120_block_4.png");
        bmpColorArray[ball] = generateBmpFromAssert(assertDec
				+ "level120_ball.png");

        // The last argument becomes the button's data[0], which onTouchEvent parses back into the
        // direction tag.
        generateAndAddDrawableBean(context, 4, 287, bmpArray[left],
				20, mButtonList, left);
        generateAndAddDrawableBean(context, 543, 290, bmpArray[right],
				20, mButtonList, right);
        generateAndAddDrawableBean(context, 268, 115, bmpArray[up],
				20, mButtonList, up);

        // 横纵坐标为140 223
        int x = 140;
        int y = 223;
        int w = 69;

        // Builds the 25 cells in row-major order: cell i is column i % 5 and row i / 5, each 69
        // design units square. For example, cell 7 starts at (140 + 2*69, 223 + 69) = (278, 292)
        // before convertCoordinate. A cell's tag is 1 when a starting piece occupies it and 0 when
        // it is empty.
        for (int i = 0; i < 25; i++) {
            Rect blockRect = new Rect();
            blockRect.left = convertCoordinate(x + (i % 5) * w);
            blockRect.top = convertCoordinate(y + (i / 5) * w);
            blockRect.right = blockRect.left + convertCoordinate(w);
            blockRect.bottom = blockRect.top + convertCoordinate(w);
            int myTag = 0;
            for (int b = 0; b < initOrder.length; b++) {
                if (initOrder[b] == i) {
                    myTag = 1;
                    break;
                }
            }
            MyRect myRect = new MyRect(blockRect, myTag);
            mBlockRectList.add(i, myRect);
        }

        // Creates pieces in initOrder order so that list positions match the group arrays; each
        // piece carries a BlockInfo as data[0] whose index tracks its cell.
        for (int j = 0; j < 14; j++) {
            BlockInfo blockInfo = new BlockInfo(colorOrder[j], initOrder[j]);
            generateAndAddDrawableBean(context, x + (initOrder[j] % 5) * w, y
				    + (initOrder[j] / 5) * w, bmpColorArray[colorOrder[j]],
				    20, mBlockList, blockInfo);
        }

        centerX = mBlockRectList.get(12).rect.left
				+ (int) (convertCoordinate(w) / 2);
        centerY = mBlockRectList.get(12).rect.top
				+ (int) (convertCoordinate(w) / 2);
    }

    private boolean mIsLevelFinish;
    private DrawableBeanExtend selectButton;

    /**
     * A button press locks input, applies the turn or flip and shows the pressed image; releasing
     * restores the normal image. Once the level is finished, only a press on the next-level button
     * counts, and only after the door has fully opened.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a move is animating, touches other than finger-up go straight to the base view.
        if (context.isLock && event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        int action = event.getAction();
        if (mIsLevelFinish) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (Utils.isContainPoint(mComeing, x, y) && mIsDoorOpen) {
                    context.playSound("victory");
                    this.victory();
                }
            }
            return super.onTouchEvent(event);
        }
        switch (action) {
		case MotionEvent.ACTION_DOWN:
			DrawableBeanExtend drawableBean = findDrawableBeanByCoordinate(x, y,
					mButtonList);
			if (!mIsLevelFinish && drawableBean != null
					&& drawableBean.getData() != null) {
				this.selectButton = drawableBean;
				Object[] data = (Object[]) drawableBean.getData();
				int newTag = Integer.valueOf(data[0].toString());

				// The lock is set before the move so that beginMove can clear it at once when
				// nothing falls. Setting it afterwards would leave it set with no animation left
				// to clear it.
				context.isLock = true;
				switch (newTag) {
				// -90 turns the grid clockwise on screen: a piece 69 above the pivot ends up 69 to
				// its right.
				case right:
					context.playSound(SWICH_SOUND);
					this.toChangeRotate(-90);
					break;
				case left:
					context.playSound(SWICH_SOUND);
					this.toChangeRotate(90);
					break;
				case up:
					context.playSound(SWICH_SOUND);
					this.up();
					break;
				}
				drawableBean.setImage(bmpArray[newTag + 1]);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (this.selectButton != null) {
				Object[] data = (Object[]) selectButton.getData();
				int newTag = Integer.valueOf(data[0].toString());
				this.selectButton.setImage(bmpArray[newTag]);
				this.selectButton = null;
			}
			break;
		}
        return true;
    }

    /**
     * Rotates each piece's centre about the grid centre, snaps the piece to the cell rectangle
     * that contains the rotated point and records that cell, then lets pieces fall. The relocation
     * itself is instant; only the falls that follow are animated. The returned false is not used
     * by the caller.
     */
    public boolean toChangeRotate(int flag) {
        DrawableBeanExtend db;
        Iterator<DrawableBeanExtend> iterator = mBlockList.iterator();
        while (iterator.hasNext()) {
            db = iterator.next();
            int x = db.getCenterX();
            int y = db.getCenterY();
            Object[] data = (Object[])db.getData();
            BlockInfo blockInfo = (BlockInfo) data[0];
            Point point = computePointFromDegree(x, y, centerX, centerY, flag);

            for (int i = 0; i < mBlockRectList.size(); i++) {
                MyRect myRect = mBlockRectList.get(i);
                Rect rect = myRect.rect;
                // If the rotated point lies in no cell, the piece keeps its old position and
                // index.
                if (rect.contains(point.x, point.y)) {
                    db.setPosition(rect.left, rect.top);
                    blockInfo.index = i;
                    break;
                }
            }
        }
        beginMove();
        return false;
    }

    /**
     * Refreshes occupancy, then settles pieces starting from the group whose lowest piece is
     * lowest. Because indices update immediately, groups above can fall into space freed beneath
     * them. A second pass follows in a fixed order. The method clears the lock itself only when
     * the first pass moved nothing; otherwise an ACTION_MOVE stop clears it.
     */
    public void beginMove() {
        this.updataBolckStatus();
        // Each value is the group's largest cell index, meaning its lowest piece in row-major
        // order.
        blueMax = getMaxIndex(blueBlockOrder);
        greenMax = getMaxIndex(greenBlockOrder);
        redMax = getMaxIndex(redBlockOrder);
        yellowMax = getMaxIndex(yellowBlockOrder);
        DrawableBeanExtend dbBall = mBlockList.get(6);
        Object[] data = (Object[])dbBall.getData();
        BlockInfo blockInfo = (BlockInfo) data[0];
        int ballMax = blockInfo.index;

        int[] maxArray = new int[] { blueMax, greenMax, redMax, yellowMax,
				ballMax };
        // Sorted largest first, for example {7, 17, 12, 21, 9} becomes {21, 17, 12, 9, 7}. Pieces
        // hold distinct cells, so each value matches exactly one branch below.
        doIndexSort(maxArray);
        boolean blueMove = false;
        boolean greenMove = false;
        boolean redMove = false;
        boolean yellowMove = false;
        boolean ballMove = false;
        for (int j = 0; j < maxArray.length; j++) {
            int max = maxArray[j];
            if (max == blueMax) {
                blueMove = this.sortOneKindBlock(blueBlockOrder);
            } else if (max == greenMax) {
                greenMove = this.sortOneKindBlock(greenBlockOrder);
            } else if (max == redMax) {
                redMove = this.sortOneKindBlock(redBlockOrder);
            } else if (max == yellowMax) {
                yellowMove = this.sortOneKindBlock(yellowBlockOrder);
            } else if (max == ballMax) {
                ballMove = this.moveBall();
            }
        }
        // Second pass in fixed order; its results play no part in the unlock decision below.
        this.sortOneKindBlock(blueBlockOrder);
        this.sortOneKindBlock(greenBlockOrder);
        this.sortOneKindBlock(redBlockOrder);
        this.sortOneKindBlock(yellowBlockOrder);
        this.moveBall();

        if (!ballMove) {
            if (!blueMove) {
                if (!greenMove) {
                    if (!redMove) {
                        if (!yellowMove) {
                            context.isLock = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * 球尽量往下走，到洞口进行移除
     */
    public boolean moveBall() {
        // Position 6 is the ball.
        DrawableBeanExtend db = mBlockList.get(6);
        Object[] data = (Object[])db.getData();
        BlockInfo blockInfo = (BlockInfo) data[0];
        // In the bottom row the ball cannot fall further. If it is in cell 21, the hole, it drops
        // out through a zero-step victory action.
        if (blockInfo.index / 5 == 4) {
            if (blockInfo.index == 21) {
                context.playSound(HOLE_SOUND);
                db.runAction(this.getVictoryAction(db, 0));
            }
            return false;
        }
        int index = blockInfo.index;
        int moveStep = 0;
        // Counts empty cells straight below the ball, stopping at an occupied cell or once the
        // bottom row is reached. For example, from cell 11 with 16 and 21 empty, moveStep ends at
        // 2 and the ball lands in 21, the hole.
        while (true) {
            index += 5;
            if (mBlockRectList.get(index).tag == 0) {
                mBlockRectList.get(index).tag = 0;
                moveStep++;
                if (index < 20) {
                    continue;
                }
            }
            if (moveStep != 0) {
                // Tags change right away while the animation plays, so later settling sees the
                // ball in its new cell.
                mBlockRectList.get(blockInfo.index).tag = 0;
                blockInfo.index += moveStep * 5;
                if (blockInfo.index == 21) {
                    db.runAction(this.getVictoryAction(db, moveStep));
                } else {
                    db.runAction(this.getMoveAction(db, moveStep));
                }
                mBlockRectList.get(blockInfo.index).tag = 1;
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Rebuilds every cell tag from scratch: all are cleared, then each piece's current cell, the
     * ball's included, is set to 1.
     */
    public void updataBolckStatus() {
        for (int i = 0; i < mBlockRectList.size(); i++) {
            mBlockRectList.get(i).tag = 0;
        }

        Iterator<DrawableBeanExtend> iterator = mBlockList.iterator();
        while (iterator.hasNext()) {
            DrawableBeanExtend db = iterator.next();
            Object[] data = (Object[])db.getData();
            BlockInfo blockInfo = (BlockInfo) data[0];
            mBlockRectList.get(blockInfo.index).tag = 1;
        }
    }

    /**
     * Drops one colour group as a rigid unit by the largest distance that every column allows, and
     * returns whether it moved.
     */
    public boolean sortOneKindBlock(int[] sortIndex) {
        int[] indexList = new int[sortIndex.length];
        for (int i = 0; i < sortIndex.length; i++) {
            Object[] data = (Object[])mBlockList.get(sortIndex[i]).getData();
            BlockInfo blockInfo = (BlockInfo) data[0];
            indexList[i] = blockInfo.index;
        }
        this.doIndexSort(indexList);
        int row = -1;
        List<Integer> highIndex = new ArrayList<Integer>();
        // With indices sorted largest first, the first index seen in each column is the group's
        // lowest piece there. Only those pieces can be blocked by other pieces, since the rest sit
        // on their own group.
        for (int j = 0; j < indexList.length; j++) {
            if (row == -1) {
                highIndex.add(j, indexList[j]);
                row = 0;
            } else {
                boolean isAdd = true;
                for (int rr = 0; rr < highIndex.size(); rr++) {
                    if (highIndex.get(rr) % 5 == indexList[j] % 5) {
                        isAdd = false;
                    }
                }
                if (isAdd) {
                    highIndex.add(indexList[j]);
                }
            }
        }
        List<Integer> lowCount = new ArrayList<Integer>();
        for (int jj = 0; jj < highIndex.size(); jj++) {
            int start = highIndex.get(jj);
            // A group touching the bottom row cannot fall at all.
            if (start / 5 == 4) {
                return false;
            }
            int count = 0;
            // Counts free cells below this piece. For example, from start 7 with 12 and 17 empty
            // and 22 occupied, i reaches 3 and the decrement leaves 2.
            for (int i = 1; i < 25; i++) {
                count = i;
                int currindex = start + 5 * i;
                if (currindex >= 25) {
                    count--;
                    break;
                }
                if (mBlockRectList.get(currindex).tag == 0) {
                    continue;
                } else {
                    count--;
                    break;
                }
            }
            lowCount.add(jj, count);
        }
        // The group falls by the smallest column distance so that no piece passes through another.
        // 0 means some column is blocked; -1 would remain only for an empty group.
        int temp = -1;
        for (int k = 0; k < lowCount.size(); k++) {
            if (k == 0) {
                temp = lowCount.get(k);
            } else {
                if (temp > lowCount.get(k)) {
                    temp = lowCount.get(k);
                }
            }
        }

        if (temp == 0 || temp == -1) {
            return false;
        } else {
            // Each piece animates from its current drawn position, and its index jumps temp rows;
            // a temp of 2 adds 10.
            for (int l = 0; l < sortIndex.length; l++) {
                mBlockList.get(sortIndex[l]).runAction(
					    this.getMoveAction(mBlockList.get(sortIndex[l]), temp));

                Object[] data2 = (Object[])mBlockList.get(sortIndex[l]).getData();
                BlockInfo blockInfo2 = (BlockInfo) data2[0];
                blockInfo2.index += temp * 5;
            }
        }
        this.updataBolckStatus();
        return true;
    }

    /**
     * Flips the grid top to bottom: rows 0 and 4 swap, rows 1 and 3 swap, and row 2 stays put. For
     * example, cell 3 becomes 23 and cell 8 becomes 18. Pieces move instantly, then beginMove lets
     * them fall.
     */
    public void up() {
        DrawableBeanExtend db;
        Iterator<DrawableBeanExtend> iterator = mBlockList.iterator();
        while (iterator.hasNext()) {
            db = iterator.next();
            Object[] data = (Object[])db.getData();
            BlockInfo blockInfo = (BlockInfo) data[0];

            int index = blockInfo.index;
            int cIndex = 0;
            int row = index / 5;
            switch (row) {
                case 0 :
                    cIndex = index + 20;
                    break;
                case 1 :
                    cIndex = index + 10;
                    break;
                case 2 :
                    continue;
                case 3 :
                    cIndex = index - 10;
                    break;
                case 4 :
                    cIndex = index - 20;
                    break;
            }
            Rect rect = mBlockRectList.get(cIndex).rect;
            db.setPosition(rect.left, rect.top);
            blockInfo.index = cIndex;

        }
        this.beginMove();

    }

    public boolean validateLevelFinish() {
        return true;
    }

    @Override
    public void openTheDoor() {
        setOpen(true);
        mIsLevelFinish = true;
        this.mDoor.runAction(this.mDoorOpenAction);
        // 位移结束之后底部需要做一些别的处理，因此添加到监听中去
        mDoorOpenAction.setOnActionListener(this);
        mDoorOpenAction.tag = ACTION_OVER;
        ArrayList<DrawableBeanExtend> arrows = mBlockList;
        int arrowCount = arrows.size();
        for (int index = 0; index < arrowCount; index++) {
            DrawableBeanExtend drawableBean = arrows.get(index);
            drawableBean.setVisiable(false);
        }
    }

    @Override
    public void start() {
        super.start();
        addProperty("level045_knife_toolbar_hd");
        addProperty("level059_toolbar_torch");
        addProperty("level91_toolbar_brush");

        context.loadSound(HOLE_SOUND);
        context.loadSound(SWICH_SOUND);
    }

    @Override
    public void destroy() {
        super.destroy();
        removeProperty("level045_knife_toolbar_hd");
        removeProperty("level059_toolbar_torch");
        removeProperty("level91_toolbar_brush");

        context.removeSound(HOLE_SOUND);
        context.removeSound(SWICH_SOUND);
    }

    @Override
    public void onActionStart(DrawableBeanExtend drawableBean, Action e) {
    }

    @Override
    public void onActionStop(DrawableBeanExtend drawableBean, Action e) {
        if (e.tag == ACTION_MOVE) {
            context.isLock = false;
        } else if (e.tag == ACTION_VICTORY) {
            // The ball has dropped into the hole.
            openTheDoor();
        } else if (e.tag == ACTION_OVER) {
            mIsDoorOpen = true;
            context.isLock = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * compute the right x and y of the drawableBean based on current
     * currentPointerDegree
     */

    private Point computePointFromDegree(float x, float y, float centerX,
			float centerY, float currentPointerDegree) {
        // Rotates in a y-up frame centred on the pivot, then maps back to screen y. At -90 degrees
        // (x, y) becomes (y, -x), so the math-frame point (0, 69) goes to (69, 0).
        double du = (currentPointerDegree * Math.PI) / 180;

        x -= centerX;
        y = centerY - y;

        double dx = x * Math.cos(du) - y * Math.sin(du);
        double dy = x * Math.sin(du) + y * Math.cos(du);

        // Truncates to int and writes into the shared point field.
        point.x = (int) (centerX + dx);
        point.y = (int) (centerY - dy);
        return point;
    }

    /**
     * Animates a fall of index rows, 69 design units each, over 400, with this level as listener
     * so that ACTION_MOVE can unlock input.
     */
    public Action getMoveAction(DrawableBeanExtend db, int index) {
        Action action = new TranslateAction(db.getX(), db.getY(), db.getX(),
				db.getY() + convertCoordinate(69.0f * index), 400);
        action.tag = ACTION_MOVE;
        action.setOnActionListener(this);
        return action;
    }

    /**
     * Drops the ball index rows plus a further 80 units into the hole. Before that, it lowers
     * doorRect's bottom by 10 units and clips the ball to it, and each call lowers the rect again.
     */
    public Action getVictoryAction(DrawableBeanExtend db, int index) {
        Action action = new TranslateAction(db.getX(), db.getY(), db.getX(),
				db.getY() + (convertCoordinate(69.333333f)) * index
						+ (convertCoordinate(80.0f)), 400);
        action.tag = ACTION_VICTORY;
        action.setOnActionListener(this);
        doorRect.bottom = doorRect.bottom + convertCoordinate(10.0f);
        db.setClipRect(doorRect);
        return action;
    }

    /**
     * Sorts in place, largest first, by swapping whenever a later element is larger.
     */
    public void doIndexSort(int[] src) {
        int i, j, len;
        int temp = -1;
        len = src.length;
        for (i = 0; i < len; i++) {
            for (j = i + 1; j < len; j++) {
                if (src[i] < src[j]) {
                    temp = src[j];
                    src[j] = src[i];
                    src[i] = temp;
                }
            }
        }
    }

    /**
     * Per-piece record stored as data[0]. index is the current cell, 0 to 24, and is what all grid
     * logic reads; color is set here but not read.
     */
    class BlockInfo {
        public BlockInfo(int color, int index) {
            this.color = color;
            this.index = index;
        }

        int color;
        int index;
    }

    /**
     * A grid cell: its pixel rect plus a tag that is 1 when occupied and 0 when free.
     */
    class MyRect {
        public MyRect() {
            super();
        }

        public MyRect(Rect rect, int tag) {
            super();
            this.rect = rect;
            this.tag = tag;
        }

        public Rect rect;
        public int tag = 0;
    }

    /**
     * Lowest cell index per group, refreshed by each beginMove call.
     */
    public int blueMax;
    public int greenMax;
    public int redMax;
    public int yellowMax;

    /**
     * Collects the group's cell indices, sorts them largest first and returns the first one, which
     * is the group's largest index.
     */
    public int getMaxIndex(int[] sortIndex) {
        int[] indexList = new int[sortIndex.length];
        for (int i = 0; i < sortIndex.length; i++) {
            Object[] data = (Object[])mBlockList.get(sortIndex[i]).getData();
            BlockInfo blockInfo = (BlockInfo) data[0];
            indexList[i] = blockInfo.index;
        }
        doIndexSort(indexList);

        return indexList[0];
    }

}
