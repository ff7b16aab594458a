/*
 * Base activity that binds AudioService on create and passes sound and background-music calls to
 * it; sound calls do nothing until the binding connects. A track requested before the connection
 * is kept in bgMusicId and started in onServiceConnected. The class also insets the content view
 * by the Global margins, derives the Global zoom values from the screen width, and restarts itself
 * to switch language.
 */
package com.galvavex.android_100fl;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.LaunchActivity;

import java.util.Locale;

@SuppressLint("NewApi")
public abstract class BaseActivity extends LaunchActivity{
	
	 private int screenWidth ;
	   
	 private int screenHeight ;

	protected AudioService audioService;
	
	/**
	 * Id of the requested background track, -1 when none; it is kept so that a request made before
	 * binding can start once connected.
	 */
	private int bgMusicId=-1;
	
	/**
	 * Set once the track has been handed to the service, so the connection callback does not start
	 * it a second time.
	 */
	private boolean playBgMusic;
    private ServiceConnection serConn = new ServiceConnection() {  
        public void onServiceConnected(ComponentName name, IBinder service) {//会在绑定成功后被调用，可以调用服务方法了  
        	audioService=((AudioService.AudioBind) service).getService();
        	if(bgMusicId!=-1&&!playBgMusic){
        		audioService.playBGMusic(bgMusicId);
        		playBgMusic=true;
        	}
        } 
        public void onServiceDisconnected(ComponentName name) {  
        }  
    };  
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	bindService(new Intent(BaseActivity.this,AudioService.class), serConn, Service.BIND_AUTO_CREATE);
    	
    }
    public void setContentView(int layoutResID) {
    	super.setContentView(layoutResID);
    	// Every layout set through here has its first child inset by the Global margins on a black
    	// content frame, so the margins show as black bars.
    	setMargin();
    }
    public void setMargin(){
    	ViewGroup p = (ViewGroup) findViewById(android.R.id.content);
        p.setBackgroundColor(0xff000000);//黑色
        
        View child = p.getChildAt(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)child.getLayoutParams();
        params.setMargins(Global.MARGIN_LEFT, Global.MARGIN_TOP, Global.MARGIN_RIGHT, Global.MARGIN_BOTTOM);
    }
    
    public void initSrceenInfo(){
	    Display display = getWindowManager().getDefaultDisplay(); 
	     screenWidth = display.getWidth();
	     screenHeight = display.getHeight();
	    
	    int deviceWidth=screenWidth;

	     // Zoom is the screen width divided by Global.RESWIDTH: if the screen were 1080 wide and
	     // RESWIDTH 540, zoom would be 2 and DOORMOVESTEP 16.
	     Global.zoomRateRes=(float)deviceWidth/Global.RESWIDTH;
	     Global.zoomRate=Global.zoomRateRes;
	     Global.DOORMOVESTEP=8*Global.zoomRateRes;
	     
    }
    
    public void switchLanguage(Locale locale) {
        // This instance finishes first, then the locale is changed and a fresh instance of the
        // same class starts, so its views load the new language's resources.
        finish();
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
        Intent it = new Intent(this, getClass());
        startActivity(it);
    }
    
    public Locale getCurrentLocale(){
    	Resources resources = getResources();
        Configuration config = resources.getConfiguration();
		return config.locale;
    }
    
    public void loadSound(String soundName){
    	if(audioService!=null){
    		audioService.loadSound(soundName);
    	}
    }
    
    public int  playSound(String soundName){
    	if(audioService!=null)
    	return audioService.playSound(soundName);
    	
    	return 0;
    }
    
    public void playBgMusic(int resId){
    	// A repeat request for the track already set is ignored. With sound off nothing is
    	// recorded, so turning sound on later needs a new call.
    	if(!Global.soundOff&&bgMusicId!=resId){
    		this.bgMusicId=resId;
    		if(audioService!=null){
        		audioService.playBGMusic(resId);
        		playBgMusic=true;
        	}
    	}
    }
    
    public void stopBgMusic(){
    	if(audioService!=null)
    		audioService.stopBGMusic();
    	// Resetting to -1 lets a later playBgMusic with the same id start again.
    	bgMusicId=-1;
    	playBgMusic=false;
    }
    
    protected void onDestroy() {  
        try{  
        // Any exception from unbinding is swallowed, so super.onDestroy still runs.
        unbindService(serConn);  
        }  
        catch(Exception e){}  
        super.onDestroy();  
    } 
	
	@Override
	public int getPlatformCode() {
		return Global.platform;
	}

	@Override
	public boolean getDebugMode() {
		return false;
	}
	@Override
	public boolean enableEvent() {
		return !getDebugMode();
	}
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}

}
