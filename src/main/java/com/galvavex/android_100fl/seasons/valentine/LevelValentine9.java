/*
 * A code-lock level: four direction buttons below a door must be pressed in a fixed sequence,
 * tracked by the counter number, and completing it slides the door open. onTouchEvent swaps a
 * button to its pressed image on ACTION_DOWN and advances or resets number, then restores the
 * image on ACTION_UP and calls openTheDoor once number reaches 8. openTheDoor posts myRunnable,
 * which locks input and moves the door left every 40 ms until it has left doorRect, then sets
 * isVictory and isSuccessFlag. After that, draw no longer paints the door, and a touch on the next
 * button completes the level once.
 */
package com.galvavex.android_100fl.seasons.valentine;

import android.graphics.Canvas;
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

import java.util.Iterator;
import java.util.Map;

public class LevelValentine9 extends LevelView
{

    private static final String NEXT = "next";
    private static final String BG = "bg";
    private static final String DOOR = "door";
    private static final String DOOR_FONT = "door_font";
    /**
     * Sound played on every button press, loaded by the constructor.
     */
    private static String sound_num = "num";
    private String assertPath = "valentine/level_s009/";
    /**
     * Count of correct presses so far, from 0 to 8; each button advances it only at the positions
     * where that button is expected.
     */
    private int number = 0;
    /**
     * Fixed at the door's starting bounds; the sliding door is clipped to it.
     */
    private Rect doorRect;
    private DrawableBean door;
    /**
     * Set when the door animation ends; from then on touches return false before any button
     * handling.
     */
    private boolean isVictory = false;
    private Handler myHandler = new Handler();
    /**
     * Arms the next button; cleared on first use so victory() runs only once.
     */
    private boolean isSuccessFlag = false;

    public LevelValentine9( Main context )
    {
        super( context );
        this.items.put( BG, new DrawableBean( context, 0, 0, this.assertPath + "level_s009_bg.jpg", 3 ) );
        this.items.put( NEXT, new DrawableBean( context, 283, 345, R.drawable.level001_button_next_hd, 6 ) );
        // Kept in a field as well as in items so doorRect can be built from it directly.
        this.door = new DrawableBean( context, 128, 217, this.assertPath + "level_s009_door.png", 10 );
        this.items.put( DOOR, this.door );
        this.doorRect = new Rect();
        this.doorRect.left = (int) this.door.getX();
        this.doorRect.top = (int) this.door.getY();
        this.doorRect.right = (int) this.door.getX() + this.door.getImage().getWidth();
        this.doorRect.bottom = (int) this.door.getY() + this.door.getImage().getHeight();

        this.items.put( DOOR_FONT, new DrawableBean( context, 121, 212, this.assertPath + "level_s009_door_front.png", 15 ) );
        this.items.put( "button_top", new DrawableBean( context, 262, 540, this.assertPath + "level_s009_btn_up_0.png", 20 ) );
        this.items.put( "button_right", new DrawableBean( context, 417, 566, this.assertPath + "level_s009_btn_right_0.png", 25 ) );
        this.items.put( "button_bottom", new DrawableBean( context, 251, 622, this.assertPath + "level_s009_btn_down_0.png", 30 ) );
        this.items.put( "button_left", new DrawableBean( context, 115, 581, this.assertPath + "level_s009_btn_left_0.png", 35 ) );

        // Loaded here at construction; start and destroy do nothing.
        this.context.loadSound( sound_num );
        // Replaces items with the map Utils.mapSort returns; draw paints in that map's iteration
        // order.
        this.items = Utils.mapSort( this.items );
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // Checked before the isVictory early return, since after the door opens that return would
        // otherwise block the next button.
        if ( this.isSuccessFlag )
        {
            if ( Utils.isContainPoint( this.items.get( NEXT ), event.getX(), event.getY() ) )
            {
                this.context.playSound( "victory" );
                super.victory();
                this.isSuccessFlag = false;
            }
        }
        if ( this.isVictory )
        {
            return false;
        }
        // Button handling stops while the door animation holds the lock.
        if ( !this.context.isLock )
        {
            switch ( event.getAction() )
            {
                // the door opens after the sequence up, up, down, down, left, right, left, right
                case MotionEvent.ACTION_DOWN:
                    // up
                    if ( Utils.isContainPoint( this.items.get( "button_top" ), event.getX(), event.getY() ) )
                    {
                        this.items.get( "button_top" ).setImageAssets( this.assertPath + "level_s009_btn_up_1.png" );
                        this.context.playSound( sound_num );
                        this.invalidate();
                        // An extra up while number is 2 leaves it at 2, so any run of two or more
                        // ups still counts as the opening pair.
                        if ( this.number == 2 )
                        {
                            return true;
                        }
                        else if ( this.number == 0 || this.number == 1 )
                        {
                            this.number++;
                        }
                        else
                        {
                            // An up at count 3 to 8 restarts the sequence with this press as the
                            // first up, so number 5 becomes 1.
                            this.number = 0;
                            this.number++;
                        }
                    }
                    // right
                    else if ( Utils.isContainPoint( this.items.get( "button_right" ), event.getX(), event.getY() ) )
                    {
                        this.items.get( "button_right" ).setImageAssets( this.assertPath + "level_s009_btn_right_1.png" );
                        this.context.playSound( sound_num );
                        this.invalidate();
                        // Right is correct as the sixth and eighth press, when number is 5 or 7;
                        // any other right resets to 0.
                        if ( this.number == 5 || this.number == 7 )
                        {
                            this.number++;
                        }
                        else
                        {
                            this.number = 0;
                        }
                    }
                    // left
                    else if ( Utils.isContainPoint( this.items.get( "button_left" ), event.getX(), event.getY() ) )
                    {
                        this.items.get( "button_left" ).setImageAssets( this.assertPath + "level_s009_btn_left_1.png" );
                        this.context.playSound( sound_num );
                        this.invalidate();
                        // Left is correct as the fifth and seventh press, when number is 4 or 6;
                        // otherwise the count resets.
                        if ( this.number == 4 || this.number == 6 )
                        {
                            this.number++;
                        }
                        else
                        {
                            this.number = 0;
                        }
                    }
                    // down
                    else if ( Utils.isContainPoint( this.items.get( "button_bottom" ), event.getX(), event.getY() ) )
                    {
                        this.items.get( "button_bottom" ).setImageAssets( this.assertPath + "level_s009_btn_down_1.png" );
                        this.context.playSound( sound_num );
                        this.invalidate();
                        // Down is correct as the third and fourth press, when number is 2 or 3;
                        // otherwise the count resets.
                        if ( this.number == 2 || this.number == 3 )
                        {
                            this.number++;
                        }
                        else
                        {
                            this.number = 0;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // up
                    if ( Utils.isContainPoint( this.items.get( "button_top" ), event.getX(), event.getY() ) )
                    {
                        this.items.get( "button_top" ).setImageAssets( this.assertPath + "level_s009_btn_up_0.png" );
                        this.invalidate();
                    }
                    // right
                    else if ( Utils.isContainPoint( this.items.get( "button_right" ), event.getX(), event.getY() ) )
                    {
                        this.items.get( "button_right" ).setImageAssets( this.assertPath + "level_s009_btn_right_0.png" );
                        this.invalidate();
                    }
                    // left
                    else if ( Utils.isContainPoint( this.items.get( "button_left" ), event.getX(), event.getY() ) )
                    {
                        this.items.get( "button_left" ).setImageAssets( this.assertPath + "level_s009_btn_left_0.png" );
                        this.invalidate();
                    }
                    // down
                    else if ( Utils.isContainPoint( this.items.get( "button_bottom" ), event.getX(), event.getY() ) )
                    {
                        this.items.get( "button_bottom" ).setImageAssets( this.assertPath + "level_s009_btn_down_0.png" );
                        this.invalidate();
                    }
                    // Checked on every release while unlocked, so the door opens when the finger
                    // lifts after the eighth correct press, wherever it lands.
                    if ( this.number >= 8 )
                    {
                        this.openTheDoor();
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    Runnable myRunnable = new Runnable()
    {

        @Override
        public void run()
        {
            // Input stays locked for every step until the door is fully out.
            LevelValentine9.this.context.isLock = true;
            if ( LevelValentine9.this.items != null )
            {
                float doorLeft = LevelValentine9.this.items.get( DOOR ).getX();
                // Keeps sliding while the door's right edge is at or past doorRect.left, moving
                // Global.DOORMOVESTEP to the left each time.
                if ( doorLeft + LevelValentine9.this.items.get( DOOR ).getImage().getWidth() >= LevelValentine9.this.doorRect.left )
                {
                    LevelValentine9.this.items.get( DOOR ).setMoveDistance( -Global.DOORMOVESTEP, 0 );
                    // Fixed 40 ms between steps.
                    LevelValentine9.this.myHandler.postDelayed( this, 40 );
                }
                else
                {
                    // Door is clear: mark the level won, arm the next button and release input.
                    LevelValentine9.this.isVictory = true;
                    LevelValentine9.this.isSuccessFlag = true;
                    LevelValentine9.this.context.isLock = false;
                }
                LevelValentine9.this.postInvalidate();
            }
        }
    };

    /**
     * Nothing to set up; the sound is already loaded by the constructor.
     */
    @Override
    public void start()
    {
    }

    @Override
    public void destroy()
    {
    }
    
    @Override
    public void draw( Canvas canvas )
    {
        // The PaintFlagsDrawFilter clears no paint flags and sets flags 3 on every bitmap drawn
        // below.
        canvas.setDrawFilter( new PaintFlagsDrawFilter( 0, 3 ) );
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
                        if ( key.equalsIgnoreCase( NEXT ) )
                        {
                            canvas.drawBitmap( val.getImage(), val.getX(), val.getY(), null );
                        }
                        else if ( key.equalsIgnoreCase( DOOR ) )
                        {
                            // Door is clipped to its original bounds so it vanishes as it slides
                            // left, uses the inherited paint, and is skipped once isVictory is
                            // set.
                            if ( !this.isVictory )
                            {
                                canvas.save();
                                canvas.clipRect( this.doorRect );
                                canvas.drawBitmap( val.getImage(), val.getX(), val.getY(), paint );
                                canvas.restore();
                            }
                        }
                        else
                        {
                            // Background, door front and all four buttons are drawn unclipped.
                            canvas.drawBitmap( val.getImage(), val.getX(), val.getY(), null );
                        }
                    }
                }
            }
        }
    }

    @Override
    public void openTheDoor()
    {
        this.setOpen( true );
        // Posted without delay, so the first step runs on the handler's next turn.
        this.myHandler.post( this.myRunnable );
    }

}
