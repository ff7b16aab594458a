/*
 * Completion screen that binds AudioService, loads the pass1 sound by name once connected, and
 * plays it one second later. Its button plays the click sound and moves on to SelectActivity.
 */
package com.galvavex.android_100fl;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;

public class CongratulationActivity extends Activity implements View.OnClickListener {

	private ImageButton btn_annex;
	private ImageButton btn_tweet;
	
	public AudioService audioService;
	private String soundName="pass1";
	Handler handler=new Handler();
	private ServiceConnection serConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {// 会在绑定成功后被调用，可以调用服务方法了
			audioService = ((AudioService.AudioBind) service).getService();
			audioService.loadSound(soundName);
			// playSound plays an id that is already known straight away, without waiting for the
			// load, so the delay gives the sample loaded just before time to finish.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					audioService.playSound(soundName);
				}
			}, 1000);
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.congratulation);

		btn_annex =
		 (ImageButton) findViewById(R.id.btn_gotoannex);
		btn_tweet = (ImageButton) findViewById(R.id.btn_tweet);
		// The tweet button is made invisible and gets no listener here, so only btn_annex reaches
		// onClick.
		btn_tweet.setAlpha(0f);

		btn_annex.setOnClickListener(this);

		
		bindService(new Intent(CongratulationActivity.this,AudioService.class), serConn, Service.BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(View view) {
		// The click sound plays only once the service is connected, since audioService is set
		// only in onServiceConnected.
		if (audioService != null) {
			audioService.playSound(AudioService.button);
		}
		if (view.getId() == btn_annex.getId()) {
			// Clearing the background flag before leaving marks this exit as navigation inside the
			// app, not a trip to the background.
			LoadingControl.getInstance().setAppGoToBackground(false);
			startActivity(new Intent(this, SelectActivity.class));
			finish();
		} else if (view.getId() == btn_tweet.getId()) {

			// The completion message is URL-encoded into the text parameter of the tweet link.
			String url = "https://twitter.com/intent/tweet?text=" + Uri.encode(getResources().getString(R.string.str_completeFloors)); // 1. Place our URL
			Uri uri = Uri.parse(url); // 2. Convert it to URI
			startActivity(new Intent(Intent.ACTION_VIEW, uri)); // 3. Launch browser
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(serConn);
		
	}

}
