/*
 * Level help screen for the tower and floor read from Main, offering a skip. With keys left in
 * Global.SKIP it asks for confirmation and finishes with code 3; otherwise it offers a reward
 * video through LoadingControl, whose end callback finishes with code 4. A guide button opens a
 * store page. The LoadingControl background flag links onResume to the exits: each deliberate exit
 * clears it first, onResume sets it, and a resume that finds it still set is treated as a return
 * from the background and shows the loading screen. Clicks and keys are ignored while that loading
 * screen runs.
 */
package com.galvavex.android_100fl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.Toast;

import com.common.android.LaunchActivity;

import java.util.Locale;

/**
 * Level dialog that offers spending a skip key or watching a reward video, finishing with result
 * code 3 for a key skip and 4 for a video skip.
 */
public class DialogActivity extends LaunchActivity implements View.OnClickListener,STRewardListener,AdsAndLoadingListener{
	
	public static final String STR_LEVEL="level";
	
	private ImageButton btn_usekey;
	private ImageButton btn_getKey;
	private ImageButton btn_getGuide;
	private ImageButton btn_facebook;
	private ImageButton btn_twitter;
	
	private Dialog dialog;
	
	private int tag;
	private int level;
	
	private SharedPreferences perference;

	
	private Toast toast=null;
	Handler handler=new Handler();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		perference=getSharedPreferences(Global.PERFERENCE_NAME, Context.MODE_PRIVATE);
		setContentView(R.layout.activity_dialog);
		
		// tag selects the tower and level the floor; both feed only the share text.
		tag=Main.getInstance().tag;
		level=Main.getInstance().level;
		
		btn_usekey=(ImageButton) findViewById(R.id.btn_useKey);
		btn_getGuide=(ImageButton) findViewById(R.id.btn_getGuide);
		btn_facebook=(ImageButton) findViewById(R.id.btn_facebook);
		btn_twitter=(ImageButton) findViewById(R.id.btn_twitter);
		
		btn_usekey.setOnClickListener(this);
		btn_getGuide.setOnClickListener(this);
		// The share buttons are made invisible and get no click listener in onCreate.
		btn_facebook.setAlpha(0f);
		btn_twitter.setAlpha(0f);
	}
	/**
	 * Holds the last prompt shown; both prompts store it here so that onPause can dismiss it.
	 */
	AlertDialog alertDialog;
	
	//提示观看视频广告
	public void showPromptMessage() {
		AlertDialog.Builder builder=new AlertDialog.Builder(this,AlertDialog.THEME_TRADITIONAL);
		String msg=this.getString(R.string.watch_video_msg);
		
		String yes=this.getString(R.string.watch_video_ok);
		String no=this.getString(R.string.watch_video_later);
		
		builder.setMessage(msg);

		// The "later" text sits on the positive slot and does nothing. The accept text is on the
		// negative slot and starts the reward ad, which reports back through rewardAdIsEnd.
		builder.setPositiveButton(no, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		    	 
		     }
		});
		builder.setNegativeButton(yes, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		    	 
		    	 LoadingControl.getInstance().showRewardAd(DialogActivity.this,DialogActivity.this);
		     }
		});
		alertDialog = builder.create();
		alertDialog.show();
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
	protected void init_RateUs() {
		
	}

	//提示是否使用跳关
		private void showPromptMessageHaveKey() {
			AlertDialog.Builder builder=new AlertDialog.Builder(this,AlertDialog.THEME_TRADITIONAL);
			// The string must contain "#0" with text after it, because split drops a trailing
			// empty part and msgArr[1] must exist. For example, "Use one of your #0 keys?" with
			// SKIP 2 reads "Use one of your 2 keys?".
			String []msgArr=this.getString(R.string.str_skip).split("#0");
			String msg=msgArr[0]+Global.SKIP;
			msg+=msgArr[1];
			
			String yes=this.getString(R.string.YES);
			String no=this.getString(R.string.No);
			
			builder.setMessage(msg);

			builder.setPositiveButton(no, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
			    	 
			     }
			});
			builder.setNegativeButton(yes, new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialog, int which) {
			    	 // Result 3 is the key skip. The flag is cleared so that this exit is not read
			    	 // as going to the background.
			    	 LoadingControl.getInstance().setAppGoToBackground(false);
			    	 setResult(3);
			    	 finish();
			     }
			});
			alertDialog = builder.create();
			alertDialog.show();
		}

	@Override
	public void onClick(View v) {
		// Every button is ignored while the loading screen runs, so taps during it do nothing.
		if(!LoadingControl.getInstance().isLoadingIsRun()){
		if(v.getId()==btn_usekey.getId()){
			
    		if(Global.SKIP>0){
    			this.showPromptMessageHaveKey();
    		}else{
    			showPromptMessage();
    		}

		}else if(v.getId()==btn_getGuide.getId()){
			
			String url="";
			// Platform code 32 picks the first store link; any other code picks the second.
			if(getPlatformCode()==32)
			 url="https://play.google.com/store/apps/details?id=com.galvavex.android_100floors_guide";
			else
				url="http://www.amazon.com/gp/mas/dl/android?p=com.galvavex.android_100floors_guide";
	    	Intent intent = new Intent(Intent.ACTION_VIEW);  
	        intent.setData(Uri.parse(url));  
	        startActivity(intent);
	    	
		}else if(btn_getKey!=null&&btn_getKey.getId()==v.getId()){
			
		}else if(btn_facebook!=null&&btn_facebook.getId()==v.getId()){
			
		}else if(btn_twitter!=null&&btn_twitter.getId()==v.getId()){
			
			String url="https://twitter.com/intent/tweet?text=" + Uri.encode(getSharedStr()); //1. Place our URL
			Uri uri = Uri.parse(url); //2.Convert it to URI //3. Launcher browser
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		}
	}
	
	private Dialog createDialog(){
		
		View v=getLayoutInflater().inflate(R.layout.dialog_key, null);
		
		btn_getKey=(ImageButton) v.findViewById(R.id.btn_getKey);
		btn_getKey.setOnClickListener(this);
		dialog=new Dialog(this,R.style.dialog);
		dialog.setContentView(v);
		Window dialogWindow = dialog.getWindow();  
        LayoutParams params=dialogWindow.getAttributes();
        params.width=LayoutParams.FILL_PARENT;
        dialogWindow.setGravity(Gravity.TOP);
        dialog.setCanceledOnTouchOutside(true); 
        return dialog;
	}
	
	private String getSharedStr(){
		
		String msg=getString(R.string.str_needhelp);
		
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		Locale locale=configuration.locale;
		String sharedStr="";
		// Locale.equals needs an exact match, so only these four locales (not, for example, ja_JP)
		// put the tower before the level; all others put the level first.
		if(locale.equals(Locale.SIMPLIFIED_CHINESE)||locale.equals(Locale.TRADITIONAL_CHINESE)||locale.equals(Locale.JAPANESE)||locale.equals(Locale.KOREAN)){
			sharedStr=Utils.replaceString(msg,new String[]{getTowerStr(tag),level+""});
		}else{
			sharedStr=Utils.replaceString(msg,new String[]{level+"",getTowerStr(tag)});
		}
		
		return sharedStr;
		
	}
	
	private String getTowerStr(int tag){
		
		// MAIN and ANNEX map to their own names; any other tag falls back to the sea tower name.
		return tag==Levels.LEVELTAG_MAIN?getString(R.string.main_tower):tag==Levels.LEVELTAG_ANNEX?getString(R.string.annex_tower):getString(R.string.sea_tower);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(3,null);
	}
	
	public void showMessage(final Context act,final int msg){
		
		// The new thread only posts to handler, which was created on the UI thread along with the
		// activity, so the toast is built and shown there.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				handler.post(new Runnable(){
					

					@Override
					public void run() {
						synchronized(handler){
							// One toast is reused: an existing one just gets the new text, so
							// quick repeats replace the message on screen.
							if(toast!=null){
								toast.setText(msg);
								toast.setDuration(Toast.LENGTH_SHORT);
							}else{
								toast=Toast.makeText(act, msg, Toast.LENGTH_SHORT);
							}
							
							try{
								toast.show();
							}catch(Exception ex){
							}
						}
					}});
			}
		}).start();
	}
	@Override
	public boolean enableEvent() {
		return true;
	}
	
	protected void onActivityResult(int requestCode, int resultCode,  
	Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(!LoadingControl.getInstance().isLoadingIsRun()){
		if(LoadingControl.getInstance().isAppGoToBackground()){
			Log.e("TAG", "从后台返回前台");
			// 从后台返回前台  
			LoadingControl.getInstance().showLoaing(this,this,LoadingType.WITH_BACKGROUND);
		}else{
			Log.e("TAG", "Activity之间的跳转");
			LoadingControl.getInstance().setAppGoToBackground(true);
		}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here leaves no prompt open while the activity is paused; a new one is built
		// on the next click.
		if(alertDialog!=null){
			alertDialog.dismiss();
			alertDialog=null;
		}
	}
	@Override
	public void loadingIsEnd() {
		
	}
	@Override
	public void rewardAdIsEnd() {
		// A finished reward video counts as a skip, with the same flag reset as using a key but
		// result code 4, so no key is spent.
		LoadingControl.getInstance().setAppGoToBackground(false);
        setResult(4);
        finish();
	}
	  
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(!LoadingControl.getInstance().isLoadingIsRun()){
		  	// Back is consumed here and other keys get the default handling; while loading runs,
		  	// every key returns false as unhandled.
		  	if (keyCode == KeyEvent.KEYCODE_BACK) {// 按下的如果是BACK
		  		super.onBackPressed(); 
	  			LoadingControl.getInstance().setAppGoToBackground(false);
        		setResult(3,null);
		  		return true;
		  	}else
		  	return super.onKeyDown(keyCode, event);
	  	}
		return false;
  	}
}
