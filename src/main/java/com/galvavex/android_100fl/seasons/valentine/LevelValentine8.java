/*
 * A puzzle level with six rotatable hearts set in a ring over a door: touching a heart turns it
 * and its two ring neighbours, and when every heart's angle matches the target set the door slides
 * open. The constructor registers all drawables in the shared items map and fixes doorRect to the
 * door's starting bounds; onDraw paints from that map, clipping the door, rose and hearts to
 * doorRect. onTouchEvent drives setSpriteRotate and isVictory(), then openTheDoor posts the
 * opendoor runnable, which moves the door group left on each tick while input is locked. Only when
 * that animation ends does the isVictory field become true, which hides the door group and lets
 * the next button finish the level.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.graphics.Canvas;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelValentine8 extends LevelView
{

    /**
     * Fixed at the door's starting bounds and never moved, so the door, rose and hearts are cut
     * off as they slide out of this area.
     */
    private Rect doorRect;
    /**
     * The six hearts in ring order; list index equals getOrder() - 50, which setSpriteRotate and
     * isVictory() rely on.
     */
    private ArrayList<DrawableBean> sprites;
    /**
     * Starting angle for each heart, indexed like coordinate.
     */
    private int[] rotateAngles = { 300, 120, 60, 60, 0, 180 };
    /**
     * Angle each heart must report from getRotate for the puzzle to count as solved; compared
     * exactly, index by index.
     */
    private int[] vic_rotateAngles = { 60, 300, 60, 120, 240, 120 };
    private DrawableBean currentSprite;
    /**
     * Top-left positions of the six hearts, listed around the ring so heart i neighbours i - 1 and
     * i + 1, with 0 and 5 adjacent.
     */
    private float[][] coordinate = { { 240, 205 }, { 342, 263 }, { 342, 380 },
        { 240, 435 }, { 160, 396 }, { 160, 280 } };
    private static final String str_heart = "heart";
    private static final String next = "next";
    private static final String screenBackground = "screenBackground";
    private static final String str_door = "door";
    private static final String str_door_front = "door_front";
    private static final String str_rose = "rose";
    private static final String soundName = "e_button_change";
    private String PNG_SUFFIX = ".png";
    private String JPG_SUFFIX = ".jpg";
    private String assertDec = "valentine/level_s008/";
    /**
     * Set only when the door animation finishes, unlike isVictory(), which tests the angles; it
     * hides the door group and arms the next button.
     */
    private boolean isVictory = false;
    private Handler handler = new Handler();

    public LevelValentine8( Main context )
    {
        super( context );
        this.sprites = new ArrayList<DrawableBean>();
        // onDraw picks each item's drawing style by these keys, so renaming a key changes how that
        // item is drawn.
        this.items.put( screenBackground, new DrawableBean( context, 0, 0, this.assertDec + "level_s008_bg" + this.JPG_SUFFIX, 1 ) );
        this.items.put( next, new DrawableBean( context, 283, 345, R.drawable.level001_button_next_hd, 10 ) );
        this.items.put( str_door, new DrawableBean( context, 130, 217, this.assertDec + "level_s008_door" + this.PNG_SUFFIX, 20 ) );
        this.items.put( str_door_front, new DrawableBean( context, 85, 198, this.assertDec + "level_s008_door_front" + this.PNG_SUFFIX, 35 ) );
        this.items.put( str_rose, new DrawableBean( context, 260, 341, this.assertDec + "level_s008_rose" + this.PNG_SUFFIX, 40 ) );

        // Built from the door image's size at its starting position, before any movement.
        this.doorRect = new Rect();
        this.doorRect.left = (int) this.items.get( str_door ).getX();
        this.doorRect.top = (int) this.items.get( str_door ).getY();
        this.doorRect.right = this.doorRect.left + this.items.get( str_door ).getImage().getWidth();
        this.doorRect.bottom = (int) (this.items.get( str_door ).getY() + this.items.get( str_door ).getImage().getHeight());
        for ( int i = 0, length = this.coordinate.length; i < length; i++ )
        {
            // The order i + 50 lets setSpriteRotate recover the ring index, and the starting angle
            // comes from rotateAngles.
            DrawableBean sprite = new DrawableBean( context, this.coordinate[i][0], this.coordinate[i][1], this.assertDec + "level_s008_heart" + this.PNG_SUFFIX, this.rotateAngles[i], i + 50 );
            this.sprites.add( sprite );
            // Hearts also go into items as heart0 to heart5 so onDraw paints them; no key test
            // matches them, so they fall to its last branch.
            this.items.put( str_heart + i, sprite );
        }
        // Replaces items with the map Utils.mapSort returns; onDraw paints in that map's iteration
        // order.
        this.items = Utils.mapSort( this.items );
    }

    @Override
    public void start()
    {
        // Sound played on every heart touch; destroy releases it.
        this.context.loadSound( soundName );
    }

    @Override
    public void destroy()
    {
        this.context.removeSound( soundName );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // While context.isLock is set, as it is during the door animation, touches are ignored but
        // still consumed.
        if ( !this.context.isLock )
        {
            switch ( event.getAction() )
            {
                case MotionEvent.ACTION_DOWN:
                    // The first heart whose bounds hold the point, or null when the touch misses
                    // every heart.
                    this.currentSprite = isContain( this.sprites, event.getX(), event.getY() );
                    if ( this.currentSprite != null )
                    {
                        this.setSpriteRotate( currentSprite );
                        this.context.playSound( soundName );
                        this.invalidate();
                        // Tests the angles through the method; the field stays false until the
                        // door has finished sliding.
                        if ( isVictory() )
                        {
                            this.openTheDoor();
                        }
                    }
                    // The next button answers only once the field is true, that is after the
                    // opendoor animation has completed.
                    if ( this.isVictory && Utils.isContainPoint( this.items.get( next ), event.getX(), event.getY() ) )
                    {
                        this.context.playSound( "victory" );
                        super.victory();
                    }
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        if ( this.items != null )
        {
            Iterator<Map.Entry<String, DrawableBean>> iter = this.items.entrySet().iterator();
            while ( iter.hasNext() )
            {
                Map.Entry<String, DrawableBean> entry = iter.next();
                DrawableBean val = entry.getValue();
                if ( val != null && val.getImage() != null )
                {
                    String key = entry.getKey();
                    if ( val.visiable )
                    {
                        // Background, next button and door frame are drawn unclipped at their own
                        // positions.
                        if ( key.equalsIgnoreCase( next ) || key.equalsIgnoreCase( str_door_front ) || key.equalsIgnoreCase( screenBackground ) )
                        {
                            canvas.drawBitmap( val.getImage(), val.getX(), val.getY(), null );
                        }
                        else if ( key.equalsIgnoreCase( str_door ) || key.equalsIgnoreCase( str_rose ) )
                        {
                            // Clipped to the door's original bounds so they vanish as they slide
                            // past its left edge; once the field isVictory is set they are skipped
                            // entirely.
                            if ( !this.isVictory )
                            {
                                canvas.save();
                                canvas.clipRect( this.doorRect );
                                canvas.drawBitmap( val.getImage(), val.getX(), val.getY(), null );
                                canvas.restore();
                            }
                        }
                        else
                        {
                            // hearts are drawn with their rotation matrix, clipped to the door
                            if ( !this.isVictory )
                            {
                                canvas.save();
                                canvas.clipRect( this.doorRect );
                                canvas.drawBitmap( val.getImage(), val.getMatrix(), null );
                                canvas.restore();
                            }
                        }
                    }
                }
            }
        }
    }

    Runnable opendoor = new Runnable()
    {

        @Override
        public void run()
        {
            // Input stays locked for every tick until the door is fully out.
            LevelValentine8.this.context.isLock = true;
            if ( LevelValentine8.this.items != null )
            {
                float doorLeft = LevelValentine8.this.items.get( str_door ).getX();
                // Keeps sliding while the door's right edge is at or past doorRect.left; for
                // example, starting at x = 130 with a width of 200 and a step of 10, it moves 21
                // times and stops when x = -80 leaves the right edge at 120.
                if ( doorLeft + LevelValentine8.this.items.get( str_door ).getImage().getWidth() >= LevelValentine8.this.doorRect.left )
                {
                    LevelValentine8.this.items.get( str_door ).setMoveDistance( -Global.DOORMOVESTEP, 0 );
                    // Rose and hearts move by the same step so they stay aligned with the door;
                    // the loop assumes exactly six hearts.
                    LevelValentine8.this.items.get( str_rose ).setMoveDistance( -Global.DOORMOVESTEP, 0 );
                    for ( int i = 0; i < 6; i++ )
                    {
                        LevelValentine8.this.sprites.get( i ).setMoveDistance( -Global.DOORMOVESTEP, 0 );
                    }
                    // Schedules the next step on the same handler.
                    LevelValentine8.this.handler.postDelayed( this, Global.THREADSLEEPTIME );
                }
                else
                {
                    // Door is past its opening: mark the level won and release input.
                    LevelValentine8.this.isVictory = true;
                    LevelValentine8.this.context.isLock = false;
                }
                LevelValentine8.this.postInvalidate();
            }
        }
    };

    // rotates the touched heart and its two neighbours in the ring
    public void setSpriteRotate( DrawableBean currentSprite )
    {
        // Ring index from the order set in the constructor; for example, order 53 gives 3 and
        // turns hearts 2, 3 and 4.
        int order = currentSprite.getOrder() - 50;
        // The ring wraps at its ends: heart 0 also turns heart 5, and heart 5 also turns heart 0.
        if ( order == 0 )
        {
            this.sprites.get( 5 ).setRotate( 60 );
            this.sprites.get( 0 ).setRotate( 60 );
            this.sprites.get( 1 ).setRotate( 60 );
        }
        else if ( order == 5 )
        {
            this.sprites.get( 0 ).setRotate( 60 );
            this.sprites.get( 5 ).setRotate( 60 );
            this.sprites.get( 4 ).setRotate( 60 );
        }
        else
        {
            // Only indices 1 to 4 reach here, so order - 1 and order + 1 stay within the
            // six-element list.
            this.sprites.get( order - 1 ).setRotate( 60 );
            this.sprites.get( order ).setRotate( 60 );
            this.sprites.get( order + 1 ).setRotate( 60 );
        }
    }

    public boolean isVictory()
    {
        // Returns false at the first heart whose angle differs from its target, true only if all
        // six match.
        for ( int i = 0; i < 6; i++ )
        {
            if ( this.sprites.get( i ).getRotate() != vic_rotateAngles[i] )
            {
                return false;
            }
        }
        return true;
    }

    public DrawableBean isContain( List<DrawableBean> sprites, float x, float y )
    {
        // When bounds overlap, the earlier heart in the list wins.
        for ( int i = 0, length = sprites.size(); i < length; i++ )
        {
            if ( Utils.isContainPoint( sprites.get( i ), x, y ) )
            {
                return sprites.get( i );
            }
        }
        return null;
    }

    @Override
    public void openTheDoor()
    {
        this.setOpen( true );
        // The first animation step runs after one Global.THREADSLEEPTIME delay.
        this.handler.postDelayed( opendoor, Global.THREADSLEEPTIME );
    }
}
