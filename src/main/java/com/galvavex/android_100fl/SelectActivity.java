/*
 * Hosts the dial selector screen. onCreate reads the saved completion flag and the display size
 * before creating a PanelView, because the view reads screenWidth and screenHeight from this
 * activity. Pause and destroy are forwarded to the panel. On resume, the shared loading control's
 * background flag decides between locking the panel behind a loading screen and a plain resume,
 * and loadingIsEnd unlocks it. The activity also offers a sound toggle menu item and a static
 * toast helper that reuses one Toast.
 */
package com.galvavex.android_100fl;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

public class SelectActivity extends BaseActivity implements AdsAndLoadingListener{

	PanelView panel;
	private FrameLayout frame;
	private SharedPreferences perference;
	public boolean completeMain = false;


	public int screenHeight;
	public int screenWidth;
	public static int DIALOG_WAITING = 1;

	float preDegree = 0;
	
	static Toast toast = null;
	static Handler handler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select);

		perference = getSharedPreferences(Global.PERFERENCE_NAME, MODE_PRIVATE);

		SharedPreferences spf = this.getSharedPreferences(Global.PERFERENCE_NAME, MODE_PRIVATE);
		completeMain = spf.getBoolean(Global.PER_KEY_COMPLETEMAIN, false);

		frame = (FrameLayout) findViewById(R.id.view_gallery);

		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		// Must be set before initGallery, since the PanelView constructor positions everything
		// from these sizes.
		screenHeight = display.getHeight();

		initGallery();
	}

	private void initGallery(){
		panel = new PanelView(this);
		frame.addView(panel);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	protected void onDestroy() {
		super.onDestroy();
		panel.onDestroy();
	}

	protected void onResume() {
		try {
			// dismissDialog throws when that dialog was never shown, which is why its failure is
			// ignored here.
			this.dismissDialog(DIALOG_WAITING);
		} catch (Exception e) {

		}
		super.onResume();
        if(!LoadingControl.getInstance().isLoadingIsRun()){
	    	// A true flag here means the screen was left without a navigation path clearing it, so
	    	// the panel is locked until loadingIsEnd; otherwise the flag is set back to true for
	    	// the next resume.
	    	if(LoadingControl.getInstance().isAppGoToBackground()){
	    		Log.e("TAG", "从后台返回前台");
	    			panel.setLock(true);
					LoadingControl.getInstance().showLoaing(this, this, LoadingType.WITH_BACKGROUND);
	    	}else{
	    		Log.e("TAG", "Activity之间的跳转");
	    		LoadingControl.getInstance().setAppGoToBackground(true);
	    		panel.onResume();
	    	}
    	}
       
	}

	public void onBackPressed() {
	
		super.onBackPressed();
		// Cleared so that leaving with back is not handled like going to background.
		LoadingControl.getInstance().setAppGoToBackground(false);
	}
	
	public void onPause()
	{
		super.onPause();
		panel.onPause();
	}
	@Override
	protected void init_RateUs() {
		
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage(getResources().getString(R.string.waiting));
		return dialog;
	}
	public boolean onPrepareOptionsMenu(Menu menu) {

		// The menu is rebuilt on each opening, so its single item's label and icon match the
		// current sound state.
		menu.clear();

		if(Global.soundOff){
			menu.add(0, 1, 1, R.string.str_soundOff).setIcon(android.R.drawable.ic_lock_silent_mode);
		}else{
			menu.add(0, 1, 1, R.string.str_soundOn).setIcon(android.R.drawable.ic_lock_silent_mode_off);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 1:
			Global.soundOff = !Global.soundOff;
			// The new state is saved at once, and music stops when sound is turned off.
			perference.edit().putBoolean(Global.PER_KEY_SOUND, Global.soundOff).commit();

			if(Global.soundOff){
				stopBgMusic();    			
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	} 
	
	public static void showMessage(final Context act,final int msg) {
		// Posts through the static handler and reuses one static Toast, so a new message replaces
		// the one showing rather than queuing behind it; synchronizing on handler guards the
		// shared toast field.
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						synchronized (handler) {
							if (toast != null) {
								toast.setText(msg);
								toast.setDuration(Toast.LENGTH_SHORT);
							} else {
								toast = Toast.makeText(act, msg,
										Toast.LENGTH_SHORT);
							}
							try {
								toast.show();
							} catch (Exception e) {
							}
						}
					}
				});
			}
		}).start();
	}
	@Override
	public int getPlatformCode() {
		return Global.platform;
	}
	@Override
	public boolean getDebugMode() {
		
		return Global.isDebug;
	}
	@Override
	public boolean enableEvent() {
		
		return true;
	}
	@Override
	public void loadingIsEnd() {
		// Ends the lock set in onResume once the loading screen finishes.
		panel.setLock(false); 	
	}
}
