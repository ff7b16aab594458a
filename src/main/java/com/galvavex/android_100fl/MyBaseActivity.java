/*
 * Base activity that binds to AudioService in onCreate and unbinds in onDestroy, passing sound and
 * background-music calls to the service once its binder arrives. Music requested before binding is
 * kept in bgMusicId and started in onServiceConnected, and playBgMusic stops a second start.
 * setContentView also paints the content root black and applies the Global margins to the layout's
 * first child. initSrceenInfo stores the display size and writes width-based zoom factors into
 * Global.
 */
package com.galvavex.android_100fl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.common.android.utils.BaseActivity;

import java.util.Locale;

public class MyBaseActivity extends BaseActivity {
	protected AudioService audioService;
	private int bgMusicId = -1;
	private boolean playBgMusic;

	private ServiceConnection serConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = ((AudioService.AudioBind) service).getService();
			// A track requested before the connection existed is started here, and the flag keeps
			// a reconnect from restarting it.
			if (bgMusicId != -1 && !playBgMusic) {
				audioService.playBGMusic(bgMusicId);
				playBgMusic = true;
			}
		}
	};

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService(new Intent(this, AudioService.class), serConn,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setMargin();
	}

	public void setMargin() {
		ViewGroup Group = (ViewGroup) findViewById(android.R.id.content);
		Group.setBackgroundColor(Color.BLACK);

		View v = Group.getChildAt(0);
		// The margins are changed on the existing params object in place, with no setLayoutParams
		// call.
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) v.getLayoutParams();
		flp.setMargins(Global.MARGIN_LEFT, Global.MARGIN_TOP, Global.MARGIN_RIGHT,
				Global.MARGIN_BOTTOM);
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

	private int screenWidth; // 屏幕分辩率
	private int screenHeight;

	public void initSrceenInfo() {

		Display display = getWindowManager().getDefaultDisplay();

		int width = display.getWidth();
		int height = display.getHeight();

		screenWidth = width;
		screenHeight = height;

		// Only width sets the scale: for a 1080-pixel display and a RESWIDTH of 720, zoomRate is
		// 1.5 and DOORMOVESTEP is 12.
		float zoomRate = (float) width / Global.RESWIDTH;

		// 仅仅根据宽的情况缩放
		Global.zoomRate = zoomRate;
		Global.zoomRateRes = zoomRate;
		
		Global.DOORMOVESTEP= zoomRate*8;
	}

	public void switchLanguage(Locale locale) {
		
		// The activity finishes and then starts a new instance of its own class, so the new
		// instance loads its resources under the updated locale.
		finish();
		Resources resources = getResources();// 获得res资源对象
		Configuration config = resources.getConfiguration();// 获得设置对象
		DisplayMetrics dm = resources.getDisplayMetrics();// 获得屏幕参数：主要是分辨率，像素等。
		config.locale = locale; // 语言
		resources.updateConfiguration(config, dm);// 语言更改完成后重启actity刷新界面显示

		Intent it = new Intent(this,this.getClass());
		startActivity(it);
	}

	public Locale getCurrentLocale() {
		Resources resources = getResources();// 获得res资源对象
		Configuration config = resources.getConfiguration();// 获得设置对象
		return config.locale;
	}
	
	public void loadSound(String soundName) {
		if (audioService!=null) {
			audioService.loadSound(soundName);
		}
	}
	
	public int playSound(String soundName){
		if (audioService!=null) {
			return audioService.playSound(soundName);
		}
		// Returns 0 while the service is not yet bound.
		return 0;
	}
	
	public void playBgMusic(int id){
		//如果静音模式，则不播放音乐
		if (Global.soundOff) {
			return;
		}
		
		// Asking again for the current id does nothing. With no service yet, only the id is
		// stored, and onServiceConnected plays it later.
		if (bgMusicId!=id) {
			bgMusicId=id;
			if (audioService!=null) {
				audioService.playBGMusic(id);
				playBgMusic=true;
			}
		}
	}
	
	public void stopBgMusic(){
		if (audioService!=null) {
			audioService.stopBGMusic();
		}
		// Resetting to -1 lets a later call with the same id start it again.
		this.bgMusicId=-1;
		playBgMusic=false;
	}
	
	@Override
	protected void onDestroy() {
		// Any exception from unbinding is swallowed, so super.onDestroy still runs.
		try {
			unbindService(serConn);
		} catch (Exception e) {
		}
		
		super.onDestroy();
	}
	
}
