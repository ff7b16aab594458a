/*
 * Runs a puzzle level in which six star sprites, joined by fixed lines, are dragged inside a door
 * frame until they form a required layered shape. The constructor loads the scene images into
 * items, derives the door rectangle and its three horizontal bands, and builds the star graph.
 * onDraw paints the scene and, until the level is won, the lines and stars clipped to the door.
 * Touch handling drags the touched star, and a tap on the snow image runs isVictory(); when it
 * passes, every star gets the lit image and opendoor slides the door and stars left step by step.
 * Once the door has left its frame the isVictory field is set, and a tap released on the next
 * button reports the win.
 */
package com.galvavex.android_100fl.seasons.christmas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;

import com.galvavex.android_100fl.DrawableBean;
import com.galvavex.android_100fl.Global;
import com.galvavex.android_100fl.LevelView;
import com.galvavex.android_100fl.Main;
import com.galvavex.android_100fl.R;
import com.galvavex.android_100fl.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelChristmas2 extends LevelView {

    /* 功能键源文件 */
    private static final String next = "next";
    /**
     * Keys of the items map; onDraw and onTouchEvent pick out the door, next button and snow by
     * these keys, and every other key is drawn as a plain bitmap.
     */
    private static final String screenBackground = "screenBackground";
    private static final String door = "door";
    private static final String floor = "floor";
    private static final String snow = "snow";
    
    /* other */
    private Sprite currentSprite;
    
    /**
     * Three horizontal bands of doorRect, top to bottom, built in initRect; isVictory uses them to
     * count which stars lie in each row.
     */
    private Rect rect1,rect2,rect3;


    private String PNG_SUFFIX = ".png";
    private String JPG_SUFFIX = ".jpg";
    private String assertDec = "level_s017/";
    /**
     * Set only by opendoor once the door has fully slid out; from then on the door and stars are
     * not drawn and the next button responds. The isVictory() method, which checks the puzzle, is
     * separate from this field.
     */
    private boolean isVictory = false;

    private Paint paint;

    private List<Sprite> sprites = new ArrayList<Sprite>();
    private Compare compare ;//用于比较Sprite的大小

    /**
     * Last accepted touch point; ACTION_MOVE moves the star by the offset from it.
     */
    private float lastX = 0, lastY = 0;

    private Handler handler = new Handler();


    PaintFlagsDrawFilter pfd;//抗锯齿

    private Rect doorRect;

    /**
     * Start positions of the six stars; row i gives x and y for the sprite numbered i.
     */
    private float[][] coordinate = {{276,245},
                                    {214,405},
                                    {339,405},
                                    {188,312},
                                    {360,312},
                                    {276,345}};
    /**
     * Lit star image whose bitmap is copied into every sprite when the puzzle is solved; it is not
     * in items, so onDraw never draws it directly.
     */
    private DrawableBean star;

    public LevelChristmas2(Main context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        // This yellow paint draws the star links and the door bitmap; the stroke scales with
        // zoomRate.
        paint.setStrokeWidth(5*Global.zoomRate);
        paint.setColor(Color.YELLOW);
        compare = new Compare();


        items.put(screenBackground, new DrawableBean(context, 0,0, assertDec + "level_s002_bg" + JPG_SUFFIX, 1));
        items.put(next,new DrawableBean(context,283,345,R.drawable.level001_button_next_hd,10));
        items.put(snow, new DrawableBean(context, 543,326, assertDec + "level_s002_snow" + PNG_SUFFIX,20));
        items.put(door, new DrawableBean(context, 124,218, assertDec + "level_s002_door" + PNG_SUFFIX,30));
        items.put(floor,new DrawableBean(context,0,525,assertDec + "level_s002_floor" + PNG_SUFFIX,40));


        // doorRect is the door image's own frame at its start position; stars are clipped and
        // clamped to it, and the door slides out of it when opening. initRect must run after this
        // because it reads doorRect.
        doorRect = new Rect();
        doorRect.left = (int)items.get(door).getX();
        doorRect.top  = (int)items.get(door).getY();
        doorRect.right = doorRect.left + items.get(door).getImage().getWidth();
        doorRect.bottom = (int)(items.get(door).getY() + items.get(door).getImage().getHeight());
        initRect();
        initSprite();
        star = new DrawableBean(context,0,0,assertDec + "level_s002_star_1" + PNG_SUFFIX,0);

        items = Utils.mapSort(items);
        pfd=new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    public void start() {

    }


    /**
     * Frees the lit star image and each sprite's bitmap, so no star may be drawn after this.
     */
    @Override
    public void destroy() {
        paint = null;
        star.recycle();
        for(int i = sprites.size() - 1;i >= 0;i--){
            sprites.get(i).recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items != null) {
            Iterator<Map.Entry<String, DrawableBean>> iter = items.entrySet().iterator();
            while (iter.hasNext()) {

                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if (val == null || val.getImage() == null) {
                    continue;
                }

                String key = entry.getKey();

                if (val.visiable) {
                    if (key.equalsIgnoreCase(next)) {
                        canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
                                null);
                    }else if(key.equalsIgnoreCase(door)){

                        // Once the door has fully left the frame it is no longer painted; while it
                        // opens, the clip hides the part already slid past doorRect.left.
                        if(!isVictory){
                            canvas.save();
                            canvas.clipRect(doorRect);
                            canvas.drawBitmap(val.getImage(),val.getX(),val.getY(),paint);
                            canvas.restore();
                        }

                    } else {
                        canvas.drawBitmap(val.getImage(), val.getX(), val.getY(),
                                null);
                    }
                }
            }

            // All lines are drawn before any star, so the star bitmaps sit on top of the line
            // ends.
            if(!isVictory){
                canvas.save();
                canvas.clipRect(doorRect);
                if(sprites != null){
                    int size = sprites.size();
                    for(int i = 0;i < size;i++){
                        sprites.get(i).drawLine(canvas);
                    }
                }
                if(sprites != null){
                    int size = sprites.size();
                    for(int i =0;i < size;i++){
                        sprites.get(i).draw(canvas);
                    }
                }
                canvas.restore();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the activity is locked, touches are consumed without effect.
        if (context.isLock) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();

                // The snow image acts as the check button: only a passing isVictory() swaps the
                // star images and starts the door.
                if (Utils.isContainPoint(items.get(snow), lastX, lastY)) {
                    if(isVictory()){
                        int size = sprites.size();
                        for(int i =0 ;i < size;i++){
                            sprites.get(i).setImage(star.getImage());
                        }
                        openTheDoor();
                    }
                }
                // The first star in list order whose bounds contain the point is picked up; null
                // means the following drag does nothing.
                currentSprite = isContain(sprites,event.getX(),event.getY());
                break;
            // The next button counts only after the door has finished opening, and the win fires
            // on a release inside its bounds.
            case MotionEvent.ACTION_UP:
                if(isVictory){
                    if(Utils.isContainPoint(items.get(next),event.getX(),event.getY())){
                        context.playSound("victory");
                        super.victory();
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getX();
                float currentY = event.getY();
                // VALIDATE
                if (currentSprite == null) {
                    break;
                }
                // Moves whose point lies outside doorRect are ignored and lastX/lastY stay put, so
                // after re-entry the offset is measured from the last point inside. With last
                // (300,300) and re-entry at (320,310), the star jumps by (20,10).
                if(!isInRect(doorRect,currentX,currentY)){
                    break;
                }

                // The star moves by the finger's offset since the last accepted point and is then
                // clamped into the frame.
                currentSprite.setMoveDistance(currentX - lastX, currentY - lastY);
                limitXY(currentSprite);

                lastX = currentX;
                lastY = currentY;
                invalidate();
                break;
        }
        return true;
    }


    /**
     * Creates the six stars with num equal to their list index, which drawLine relies on, then
     * records their links. Each pair is stored on both ends, giving nine links; stars 0, 3 and 5
     * have two neighbours and stars 1, 2 and 4 have four.
     */
    public void initSprite(){

        for(int i = 0;i < 6;i++){
            Sprite s = new Sprite(i,context,coordinate[i][0],coordinate[i][1],assertDec + "level_s002_star_0" + PNG_SUFFIX,0);
            sprites.add(s);
        }

        sprites.get(0).getNums().add(sprites.get(1).getNum());
        sprites.get(0).getNums().add(sprites.get(2).getNum());

        sprites.get(1).getNums().add(sprites.get(2).getNum());
        sprites.get(1).getNums().add(sprites.get(3).getNum());
        sprites.get(1).getNums().add(sprites.get(4).getNum());
        sprites.get(1).getNums().add(sprites.get(0).getNum());

        sprites.get(2).getNums().add(sprites.get(4).getNum());
        sprites.get(2).getNums().add(sprites.get(5).getNum());
        sprites.get(2).getNums().add(sprites.get(0).getNum());
        sprites.get(2).getNums().add(sprites.get(1).getNum());

        sprites.get(3).getNums().add(sprites.get(4).getNum());
        sprites.get(3).getNums().add(sprites.get(1).getNum());

        sprites.get(4).getNums().add(sprites.get(5).getNum());
        sprites.get(4).getNums().add(sprites.get(3).getNum());
        sprites.get(4).getNums().add(sprites.get(1).getNum());
        sprites.get(4).getNums().add(sprites.get(2).getNum());

        sprites.get(5).getNums().add(sprites.get(2).getNum());
        sprites.get(5).getNums().add(sprites.get(4).getNum());

    }

    public void initRect(){
        // deta is a third of the door height by integer division; the bottom band runs to the full
        // height and so takes any remainder. For a 301-pixel door the bands are 100, 100 and 101
        // pixels tall.
        int deta = items.get(door).getImage().getHeight() / 3;
        rect1 = new Rect(doorRect.left,doorRect.top,doorRect.right,doorRect.top + deta);
        rect2 = new Rect(doorRect.left,doorRect.top + deta,doorRect.right,doorRect.top + deta * 2);
        rect3 = new Rect(doorRect.left,deta*2 + doorRect.top,doorRect.right,doorRect.top + items.get(door).getImage().getHeight());
    }
    /**
     * Returns null when no star contains the point.
     */
    public Sprite isContain(List<Sprite> sprites,float x,float y){
        Sprite s = null;
        int size = sprites.size();
        for(int i = 0;i < size;i++){
            if(Utils.isContainPoint(sprites.get(i),x,y)){
                s = sprites.get(i);
                break;
            }
        }
        return s;
    }

    /**
     * Keeps the whole bitmap inside doorRect; left and top are clamped before right and bottom, so
     * a star larger than the frame ends up aligned to the right or bottom edge.
     */
    public void limitXY(Sprite s) {
        if (s.getX() < doorRect.left) {
            s.setX(doorRect.left);
        }
        if (s.getX() + s.getImage().getWidth() > doorRect.right) {
            s.setX(doorRect.right - s.getImage().getWidth());
        }
        if (s.getY() < doorRect.top) {
            s.setY(doorRect.top);
        }
        if (s.getY() + s.getImage().getHeight() > doorRect.bottom) {
            s.setY(doorRect.bottom - s.getImage().getHeight());
        }


    }
    /**
     * Bounds are strict: a point exactly on an edge counts as outside.
     */
    public boolean isInRect(Rect rect,float x,float y){
        return (x > rect.left && x < rect.right)
                &&(y > rect.top && y < rect.bottom);
    }
    /**
     * Only the vertical extent is tested: a star belongs to a band when its whole height lies
     * within it, whatever its x.
     */
    public boolean isIncludeSprite(Rect rect,Sprite s){
        return s.getY() >= rect.top &&
                (s.getY() + s.getImage().getHeight()) <= rect.bottom;
    }

    /**
     * Returns null rather than an empty list when no star fits the band; otherwise it returns the
     * stars sorted left to right.
     */
    public List<Sprite> getContainSprite(Rect rect){
        List<Sprite> include_Sprite = null;
        int size = sprites.size();
        for(int i = 0;i < size;i++){
            if(isIncludeSprite(rect,sprites.get(i))){
                if(include_Sprite == null){
                    include_Sprite = new ArrayList<Sprite>();
                }
                include_Sprite.add(sprites.get(i));
            }
        }
        include_Sprite = sortSpritByX(include_Sprite);
        return include_Sprite;
    }
    /**
     * A null list is returned unchanged.
     */
    public List<Sprite> sortSpritByX(List<Sprite> sprites){
        if(sprites == null){
            sprites = null;
        }else{
            Collections.sort(sprites,compare);
        }
        return sprites;
    }

    private List<Sprite> rect1_sprites,rect2_sprites,rect3_sprites;
    /**
     * Requires exactly one star in the top band, two in the middle and three in the bottom, each
     * fully inside its band. The results are kept in the rect*_sprites fields, and each list is
     * ordered by x, so index 0 is the leftmost star of its row.
     */
    public boolean isVictory(){
        rect1_sprites = getContainSprite(rect1);//获取rect1上包含的sprite
        rect2_sprites = getContainSprite(rect2);//获取rect2上包含的sprite
        rect3_sprites = getContainSprite(rect3);//获取rect3上包含的sprite
        if(rect1_sprites == null || rect2_sprites == null || rect3_sprites == null){
            return false;
        }

        if(rect1_sprites.size() != 1 || rect2_sprites.size() != 2 || rect3_sprites.size() != 3){
            return false;
        }
        // These tests only count stored links: the top star needs two, both middle stars four, and
        // the bottom row two, four and two from the left. Stars in the same row must not overlap.
        if(rect1_sprites.get(0).getNums().size() != 2){
            return false;
        }
        if(rect2_sprites.get(0).getNums().size() != 4 || rect2_sprites.get(1).getNums().size() != 4){
            return false;
        }
        if(Utils.isOverlap(rect2_sprites.get(0),rect2_sprites.get(1))){
            return false;
        }
        if(rect3_sprites.get(0).getNums().size() != 2 || rect3_sprites.get(1).getNums().size() != 4 || rect3_sprites.get(2).getNums().size() != 2){
            return false;
        }
        if(Utils.isOverlap(rect3_sprites.get(0),rect3_sprites.get(1))
        || Utils.isOverlap(rect3_sprites.get(1),rect3_sprites.get(2))
        || Utils.isOverlap(rect3_sprites.get(0),rect3_sprites.get(2))){
           return false;
        }
        // Bottom-left must link to middle-left and bottom centre, and bottom-right to middle-right
        // and bottom centre. With initSprite's links, placing star 0 on top, 1 then 2 in the
        // middle and 3, 4, 5 along the bottom passes every test.
        if(!(rect3_sprites.get(0).getNums().contains(rect2_sprites.get(0).getNum()) && rect3_sprites.get(0).getNums().contains(rect3_sprites.get(1).getNum()))){
            return false;
        }
        if(!(rect3_sprites.get(2).getNums().contains(rect2_sprites.get(1).getNum()) && rect3_sprites.get(2).getNums().contains(rect3_sprites.get(1).getNum()))){
            return false;
        }
        return true;
    }
    @Override
    public void openTheDoor() {
        setOpen(true);
        handler.removeCallbacks(opendoor);
        handler.postDelayed(opendoor, Global.THREADSLEEPTIME);
    }

    class Compare implements Comparator<Sprite>{
        @Override
        public int compare(Sprite s1, Sprite s2) {
            // Orders stars by ascending x; equal x values give -1.
            return s1.getX() <= s2.getX() ? -1 : 1;
        }
    }
    class Sprite extends DrawableBean{
        private List<Integer> Nums = new ArrayList<Integer>();//此Sprite与哪个Sprite之间连线
        private int num;           //Sprite编号
        public Sprite(int num,Context context, float x, float y, String filePath, int order) {
            super(context, x, y, filePath, order);
            this.num = num;
        }

        public Sprite(Context context, float x, float y, String filePath, int rotate, int order) {
            super(context, x, y, filePath, rotate, order);

        }
        public Sprite(Context context, String filePath, int rotate, int order) {
            super(context, filePath, rotate, order);
        }
        /**
         * Centre is offset by half the bitmap size using integer division, or 0 when there is no
         * bitmap.
         */
        public float getCenterX(){
            return super.getImage() == null ? 0 : super.getX() + super.getImage().getWidth() / 2;
        }
        public float getCenterY(){
            return super.getImage() == null ? 0 : super.getY() + super.getImage().getHeight() / 2;
        }
        public void draw(Canvas canvas){
            canvas.drawBitmap(super.getImage(),super.getX(),super.getY(),null);
        }

        public List<Integer> getNums() {
            return Nums;
        }
        public void setNums(List<Integer> nums) {
            Nums = nums;
        }
        public int getNum() {
            return num;
        }
        public void setNum(int num) {
            this.num = num;
        }
        /**
         * Draws a line from this star's centre to each linked star's centre; the Nums values are
         * used as indices into sprites, so they must match list positions.
         */
        public void drawLine(Canvas canvas){
           int size = Nums.size();
           for(int i = 0;i < size;i++){
               Sprite s = sprites.get(Nums.get(i));
               canvas.drawLine(getCenterX(),getCenterY(),s.getCenterX(),s.getCenterY(),paint);
           }
        }

        public void setBitmap(String filePath){
            super.initImage(filePath);

        }
    }
    /**
     * Each run moves the door and every star left by DOORMOVESTEP, so the stars travel with the
     * door, then reposts itself after THREADSLEEPTIME. It stops once the door's right edge is left
     * of doorRect.left, fully outside the clip, and sets isVictory. A redraw is requested after
     * every step, including the last.
     */
    Runnable opendoor = new Runnable(){
        @Override
        public void run() {
            // The chain ends without reposting when items is null.
            if(items == null){
                return;
            }

            float doorX = items.get(door).getX();
            if((doorX + items.get(door).getImage().getWidth()) < doorRect.left){
                isVictory = true;
            }else{
                items.get(door).setMoveDistance(-Global.DOORMOVESTEP, 0);
                int size = sprites.size();
                for(int i = 0;i < size;i++){
                    sprites.get(i).setX(sprites.get(i).getX() - Global.DOORMOVESTEP);
                }
                handler.postDelayed(this,Global.THREADSLEEPTIME);
            }
            postInvalidate();
        }
    };
}
