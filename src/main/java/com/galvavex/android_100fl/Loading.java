/*
 * Main menu screen of the game. onCreate loads saved progress, sound and skip settings from shared
 * preferences into Global statics, then sets up purchases, ads and analytics, and swaps the
 * loading layout for the menu. Continue, levels and more buttons start other activities. Continue
 * first calls canRead, which compares an hour count with the time saved for the current tower; if
 * that check fails, a rewarded video prompt is shown, and rewardAdIsEnd saves a new time and
 * starts Main. lockClick blocks repeat launches until onResume or loadingIsEnd clears it. The
 * LoadingControl background flag decides when onResume shows the timed loading screen.
 */
package com.galvavex.android_100fl;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.porting.common.billing.CatalogEntry;
import com.android.porting.common.billing.Consts;
import com.android.porting.common.billing.Purchase;
import com.android.porting.common.billing.PurchaseHandler;
import com.android.porting.common.gcm.GCMInstance;
import com.common.android.ads.AdType;
import com.common.android.ads.AdsManager;
import com.common.android.analyticscenter.AnalyticsCenter;
import com.common.android.analyticscenter.utils.AppPlateform;
import com.common.android.newsblast.NewsBlast;
import com.flurry.android.FlurryAgent;

import java.util.List;
import java.util.Locale;

public class Loading extends BaseActivity implements AdsAndLoadingListener,
		STRewardListener, PurchaseHandler {
	/**
	 * Managed dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static int DIALOG_WAITING = 1;
	private static int DIALOG_DELETECONFIRM = 2;
	private ImageButton btn_continus;
	private ImageButton btn_levels;
	private GCMInstance gcm;
	private NewsBlast blast;
	private SharedPreferences perference;
	private boolean isMoPubShowing;
	private View interstitialLoadingView;
	private Loading loadingContext;
	/**
	 * Set when a button starts another activity or the loading screen shows, so further taps are
	 * ignored until onResume or loadingIsEnd clears it.
	 */
	private boolean lockClick = false;
	private boolean isRestore = false;
	int choseLanguage = 0;
	private ImageView imgNew;
	/**
	 * True until the first onResume that finds the background flag set, so that resume skips the
	 * loading screen.
	 */
	private boolean isLunch = true;
	private Purchase purchase;

	/**
	 * Global.platform is set before NewsBlast is built because the constructor receives it, and
	 * getPlatformCode later hands the same value to analytics.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		loadingContext = this;

		setContentView(R.layout.loading);
		Global.platform = 32;
		
		blast = new NewsBlast(this, Global.platform);
		Global.isDebug = false;
	
		isMoPubShowing = false;

		blast.doNewsBalst();

		initSrceenInfo();
		setMargin();
		try {
			getPackageManager().getPackageInfo("com.galvavex.android_100fl",
					PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e1) {

			e1.printStackTrace();
		}

		Global.SCREENRATATION = getWindowManager().getDefaultDisplay()
				.getRotation();
		perference = getSharedPreferences(Global.PERFERENCE_NAME, MODE_PRIVATE);

		Global.closeAD = perference.getBoolean(Global.PER_KEY_REMOVE_AD,
				false);
		Global.soundOff = perference.getBoolean(Global.PER_KEY_SOUND, false);
		Global.MAX_UNLOCK_LEVEL = perference.getInt(Global.PER_KEY_UNLOCK, 1);
		// The annex default is the current Global value, not 1, so an absent key keeps whatever
		// Global already holds.
		Global.MAX_UNLOCK_LEVEL_ANNEX = perference.getInt(
				Global.PER_KEY_UNLOCK_ANNEX, Global.MAX_UNLOCK_LEVEL_ANNEX);
		Global.MAX_UNLOCK_LEVEL_HALLOWEEN = perference.getInt(
				Global.PER_KEY_UNLOCK_HALLOWEEN, 1);
		Global.MAX_UNLOCK_LEVEL_CHRISTMAS = perference.getInt(
				Global.PER_KEY_UNLOCK_CHRISTMAS, 1);
		Global.MAX_UNLOCK_LEVEL_VALENTINE = perference.getInt(
				Global.PER_KEY_UNLOCK_VALENTINE, 1);

		Global.SKIP = perference.getInt(Global.PER_KEY_SKIP, Global.SKIP);

		// one-time bonus of two skips
		if (perference.getBoolean(Global.PER_KEY_REWARD_SKIP, false) == false) {
			Global.SKIP += 2;
			perference.edit().putBoolean(Global.PER_KEY_REWARD_SKIP, true)
					.putInt(Global.PER_KEY_SKIP, Global.SKIP).commit();
		}

		// SDKs are set up before resetView, which replaces the loading layout with the menu
		// layout.
		initSDK();

		resetView();
	}

	/**
	 * Order: purchases first, then ads and analytics, which both read getDebugMode, then the
	 * native environment.
	 */
	private void initSDK() {
		AppPlateform.setPlateform(1);

		initIAP();
		initAds();
		initAnalytics();
		setupNativeEnvironment();
	}

	private void initAds() {
		AdsManager.getInstance(this).setup(21, getDebugMode());
	}

	private void initAnalytics() {
		AnalyticsCenter.getInstace().setDebugMode(getDebugMode());
		AnalyticsCenter.getInstace().setPlateform(getPlatformCode());
		AnalyticsCenter.getInstace().startSession(this, 69);
	}

	private void initIAP() {
		purchase = new Purchase(this);
		purchase.register(this);
	}

	@Override
	public void pruchaseResponse(List<CatalogEntry> datas) {
		dismissDialog(DIALOG_WAITING);
		Toast.makeText(this, R.string.restore_success, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void errorResponse(String catalogId, Consts.ResponseCode errorCode) {
		dismissDialog(DIALOG_WAITING);
		Toast.makeText(this, R.string.restore_failed, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Switches to the menu layout, binds the three buttons and hides the interstitial loading view
	 * until it is needed.
	 */
	private void resetView() {
		setContentView(R.layout.menu);

		btn_continus = (ImageButton) findViewById(R.id.btn_contiue);
		imgNew = (ImageView) findViewById(R.id.img_new);
		// The highlight fades from 0 to 1 and back forever, reversing every 100 ms after a 500 ms
		// delay.
		if (imgNew != null) {
			AlphaAnimation am = new AlphaAnimation(0, 1);
			am.setDuration(100);
			am.setRepeatCount(AlphaAnimation.INFINITE);
			am.setRepeatMode(AlphaAnimation.REVERSE);
			am.setStartOffset(500);
			imgNew.setAnimation(am);
			am.start();
		}
		// Start image only when no main or Halloween progress exists and annex is still at 101;
		// onResume sets this image again with its own checks.
		if (Global.MAX_UNLOCK_LEVEL == 1
				&& Global.MAX_UNLOCK_LEVEL_HALLOWEEN == 1
				&& Global.MAX_UNLOCK_LEVEL_ANNEX == 101) {
			btn_continus.setImageResource(R.drawable.ui01_button_start_hd);

		}

		btn_levels = (ImageButton) findViewById(R.id.btn_levels);

		btn_continus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!lockClick) {
					// A failed time check for the current tower leads to the rewarded video prompt
					// instead of starting the game.
					if (!canRead()) {
						showPromptMessage();
					} else {
						// Clearing the background flag before an in-app launch stops the next
						// onResume from treating the return as coming back from outside the app.
						LoadingControl.getInstance().setAppGoToBackground(false);
						lockClick = true;
						playSound("button");
						startActivity(new Intent(Loading.this, Main.class));

						// Record User Event
						Bundle bundle = new Bundle();
						bundle.putString("action", "continue");
						MessageManager.getInstance().sendMessage(
								"main_screen_action", bundle);
					}

				}
			}
		});
		btn_levels.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!lockClick) {
					LoadingControl.getInstance().setAppGoToBackground(false);
					lockClick = true;
					playSound("button");
					startActivity(new Intent(Loading.this, SelectActivity.class));
				}

				Bundle bundle = new Bundle();
				bundle.putString("action", "levels");
				MessageManager.getInstance().sendMessage("main_screen_action",
						bundle);
			}
		});

		ImageButton more = (ImageButton) findViewById(R.id.btn_more);
		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With the debug message flag set, this button opens the message screen instead of
				// the more-games screen and sends no event.
				if (MessageManager.getInstance().isDebugShowMessage) {

					LoadingControl.getInstance().setAppGoToBackground(false);
					startActivity(new Intent(Loading.this,
							MessageActivity.class));
				} else {
					LoadingControl.getInstance().setAppGoToBackground(false);
					startActivity(new Intent(Loading.this, MoreGames.class));

					Bundle bundle = new Bundle();
					bundle.putString("action", "more");
					MessageManager.getInstance().sendMessage(
							"main_screen_action", bundle);
				}
			}
		});

		interstitialLoadingView = findViewById(R.id.interstitial_loading);
		if (interstitialLoadingView != null) {
			interstitialLoadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Back is consumed and asks for confirmation; only YES ends the analytics session and closes
	 * the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder;
			AlertDialog alertDialog;
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.exitTitle);
			builder.setMessage(R.string.exitConfirm);
			builder.setPositiveButton(R.string.YES,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							FlurryAgent.onEndSession(Loading.this);
							finish();
						}
					});
			builder.setNegativeButton(R.string.No,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alertDialog = builder.create();

			alertDialog.show();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {

		return true;

	}

	/**
	 * The menu is rebuilt on every open so the sound item label and icon follow the current
	 * Global.soundOff; ids 1 to 4 are handled in onOptionsItemSelected.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		if (Global.soundOff) {
			menu.add(0, 1, 1, R.string.str_soundOff).setIcon(
					android.R.drawable.ic_lock_silent_mode);
		} else {
			menu.add(0, 1, 1, R.string.str_soundOn).setIcon(
					android.R.drawable.ic_lock_silent_mode_off);
		}
		menu.add(0, 2, 1, R.string.deleteTitle).setIcon(
				android.R.drawable.ic_menu_delete);
		menu.add(0, 3, 2, R.string.str_restorePurchase).setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(0, 4, 2, R.string.str_choseLanguege).setIcon(
				android.R.drawable.ic_menu_preferences);

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == 4) {
			choseLanguage();

		} else if (item.getItemId() == 3) {
			// The waiting dialog stays open until pruchaseResponse or errorResponse dismisses it.
			isRestore = true;
			showDialog(DIALOG_WAITING);
			purchase.restore();
		} else if (item.getItemId() == 2) {

			showDialog(DIALOG_DELETECONFIRM);

		} else if (item.getItemId() == 1) {
			// The new sound state is saved before the music changes, so the setting survives a
			// restart even if playback fails.
			Global.soundOff = !Global.soundOff;

			perference.edit().putBoolean(Global.PER_KEY_SOUND, Global.soundOff)
					.commit();
			if (Global.soundOff) {
				stopBgMusic();

			} else {

				playBgMusic(R.raw.valentine);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Preselects the dialog row from the current locale. The index order must match both
	 * R.array.language and the switch below. For example zh_TW has the Chinese language but
	 * country TW, not CN, so it gives 2 and TRADITIONAL_CHINESE. A language with no match keeps
	 * the field's previous value, which starts at 0.
	 */
	private void choseLanguage() {
		Locale locale = getCurrentLocale();
		if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
			if (locale.getCountry().equals(
					Locale.SIMPLIFIED_CHINESE.getCountry())) {
				choseLanguage = 1;
			} else {
				choseLanguage = 2;
			}
		} else if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
			choseLanguage = 0;
		} else if (locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			choseLanguage = 3;
		} else if (locale.getLanguage().equals(Locale.KOREAN.getLanguage())) {
			choseLanguage = 4;
		} else if (locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
			choseLanguage = 5;
		} else if (locale.getLanguage().equals("es")) {
			choseLanguage = 6;
		} else if (locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
			choseLanguage = 7;
		} else if (locale.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
			choseLanguage = 8;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.str_choseLanguege);
		String[] languages = getResources().getStringArray(R.array.language);
		builder.setSingleChoiceItems(languages, choseLanguage,
				new DialogInterface.OnClickListener() {
					// Tapping a row only records the index; the locale changes only on OK, and
					// cancel drops the choice.
					public void onClick(DialogInterface dialog, int whichButton) {
						choseLanguage = whichButton;
					}
				});
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (choseLanguage) {
						case 0:
							switchLanguage(Locale.ENGLISH);
							break;
						case 1:
							switchLanguage(Locale.SIMPLIFIED_CHINESE);
							break;
						case 2:
							switchLanguage(Locale.TRADITIONAL_CHINESE);
							break;
						case 3:
							switchLanguage(Locale.JAPANESE);
							break;
						case 4:
							switchLanguage(Locale.KOREAN);
							break;
						case 5:
							switchLanguage(Locale.GERMAN);
							break;
						case 6:
							switchLanguage(new Locale("es"));
							break;
						case 7:
							switchLanguage(Locale.FRENCH);
							break;
						case 8:
							switchLanguage(Locale.ITALIAN);
							break;
						default:
							break;
						}
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.create().show();
	}

	/**
	 * 这个方法是用来判断app是否在后台
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {

		// Reads only the top task; returns true when its top activity belongs to another package,
		// false when the list is empty or the app is on top.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;

	}

	protected void onResume() {
		super.onResume();

		LoadingControl.getInstance().hideBanner(this);
		// This check only writes a log entry; the loading screen below depends on the
		// LoadingControl flag.
		if (isApplicationBroughtToBackground(this)) {

			Log.v("~~~~~~", "isApplicationBroughtToBackground");

		}

		// Returning to this screen unlocks the buttons that a previous launch locked.
		lockClick = false;

		if (Global.MAX_UNLOCK_LEVEL == 1
				&& Global.MAX_UNLOCK_LEVEL_HALLOWEEN == 1
				&& Global.MAX_UNLOCK_LEVEL_CHRISTMAS == 1
				&& Global.MAX_UNLOCK_LEVEL_VALENTINE == 1
				&& btn_continus != null) {
			btn_continus.setImageResource(R.drawable.ui01_button_start_hd);
		} else if (btn_continus != null) {
			btn_continus.setImageResource(R.drawable.ui01_button_continue_hd);
		}

		// If the flag is still set, no in-app button cleared it before the activity left, so the
		// app went to the background. The first such resume after launch is skipped through
		// isLunch. Later ones lock clicks and show the loading screen for 10 * 100 = 1000. If the
		// flag is clear, it is set again to arm the next resume.
		if (!LoadingControl.getInstance().isLoadingIsRun()) {

			if(LoadingControl.getInstance().isAppGoToBackground()){
				Log.e("TAG", "从后台返回前台");
				Log.v("~~~~~~", "onResume");
				if(isLunch){
					isLunch = false;
				}else{
					lockClick = true;
					
					Log.v("~~~~~~", "show Screen Ad");
					LoadingControl.getInstance().showLoaing(this, this, 10 * 100);
				}
			}else{
				LoadingControl.getInstance().setAppGoToBackground(true);
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The prompt dialog is shared through the alertDialog field, so it is closed here and the
		// field cleared.
		blast.breakOff();
		stopBgMusic();
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		if (gcm != null) {
			gcm.onDestory();
		}
		// Releases the purchase object registered in initIAP.
		purchase.destory();
	}

	/**
	 * The activity builds each managed dialog once per id and reuses it; any other id returns
	 * null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_WAITING) {

			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources()
					.getString(R.string.waiting));
		} else if (id == DIALOG_DELETECONFIRM) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.deleteTitle);
			builder.setMessage(R.string.deleteConfirm);
			builder.setPositiveButton(R.string.YES,
					new DialogInterface.OnClickListener() {
						// Clears only main and seasonal progress keys and resets the matching
						// statics to 1. Annex unlock, skips, sound and ad settings stay as they
						// are.
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = perference.edit();

							editor.remove(Global.PER_KEY_UNLOCK);
							editor.remove("propertys");
							editor.remove(Global.PER_KEY_CURRENTLEVEL);
							editor.remove(Global.PER_KEY_COMPLETEMAIN);
							editor.remove(Global.PER_KEY_FIRSTRUN);

							editor.remove(Global.PER_KEY_UNLOCK_HALLOWEEN);
							editor.remove(Global.PER_KEY_UNLOCK_CHRISTMAS);
							editor.remove(Global.PER_KEY_UNLOCK_VALENTINE);

							editor.commit();

							btn_continus
									.setImageResource(R.drawable.ui01_button_start_hd);
							Global.MAX_UNLOCK_LEVEL = 1;
							Global.MAX_UNLOCK_LEVEL_HALLOWEEN = 1;
							Global.MAX_UNLOCK_LEVEL_CHRISTMAS = 1;
							Global.MAX_UNLOCK_LEVEL_VALENTINE = 1;
						}
					});
			builder.setNegativeButton(R.string.No,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = builder.create();
		}
		return dialog;
	}

	@Override
	public int getPlatformCode() {
		return Global.platform;
	}

	/**
	 * Reads the DebugMode boolean from the manifest meta-data. It falls back to true when the
	 * package lookup fails, and Bundle.getBoolean gives false when the key is absent.
	 */
	@Override
	public boolean getDebugMode() {
		boolean isDebugMode = true;
		try {
			ApplicationInfo applicationInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			
			Boolean value = applicationInfo.metaData.getBoolean("DebugMode");
			isDebugMode = value;
		} catch (final PackageManager.NameNotFoundException e) {

			e.printStackTrace();
			isDebugMode = true;
		}

		return isDebugMode;
	}

	/**
	 * Builds an approximate hour count for now and compares it with the hour count saved by
	 * rewardAdsShowed for the current tower. Main tower always passes. Seasonal and annex pass
	 * only while the difference is under 168, seven days of 24 hours. Any other tag fails.
	 */
	private boolean canRead() {
		boolean result;
		Time t = new Time();
		t.setToNow();
		int iYear = t.year;
		int iMon = t.month;
		int iDay = t.monthDay;
		int iHour = t.hour;
		int tempMin = t.minute;
		int day = 30;
		if (iMon == 2) {
			if (((iYear % 100 == 0) && (iYear % 400 == 0))
					|| ((iYear % 100 != 0) && (iYear % 4 == 0))) {
				day = 28;
				Log.e("tag", "闰年");
			} else {
				day = 29;
				Log.e("tag", "平年");
			}
		}
		if ((iMon == 1) || (iMon == 3) || (iMon == 5) || (iMon == 7)
				|| (iMon == 8) || (iMon == 10) || (iMon == 12)) {
			day = 31;
		}
		// rough hour count used to compare against the stored unlock time
		int curtime = iMon * day * 24 + (iDay * 24 + iHour);
		int lastTime = 1;
		int timeDifference = 168;

		// 上一次进入副塔的时间
		int kread_kannex_timeego = perference.getInt("kread_kannex_time", 1);
		// 上次进入季节塔的时间
		int kread_easonal_timeego = perference.getInt("kread_easonal_time", 1);

		// Level and tag come from the launching intent; if no level extra is present, both fall
		// back to the saved current level and tag.
		Intent intent = getIntent();
		int level = intent.getIntExtra(Global.LEVEL, -1);
		int tag = intent.getIntExtra(Levels.LEVELTAG, -1);
		if (level == -1) {
			level = perference.getInt(Global.PER_KEY_CURRENTLEVEL, 1);
			tag = perference.getInt(Levels.LEVELTAG, Levels.LEVELTAG_MAIN);
		}
		if (tag == Levels.LEVELTAG_MAIN) {
			result = true;
			Log.e("tag", "主塔");
		} else if (tag == Levels.SEASON_VALENTINE
				|| tag == Levels.SEASON_CHRISTMAS
				|| tag == Levels.SEASON_HALLOWEEN) {
			perference = getSharedPreferences(Global.PERFERENCE_NAME,
					MODE_PRIVATE);
			lastTime = kread_easonal_timeego;
			// Math.abs also treats a saved time later than now as expired once the gap reaches
			// 168.
			if (Math.abs(curtime - lastTime) >= timeDifference) {
				result = false;
				Log.e("tag", "时间到取消解锁");
			} else {
				result = true;
			}
			Log.e("tag", "季节塔");
		} else if (tag == Levels.LEVELTAG_ANNEX) {
			perference = getSharedPreferences(Global.PERFERENCE_NAME,
					MODE_PRIVATE);
			lastTime = kread_kannex_timeego;
			if (Math.abs(curtime - lastTime) >= timeDifference) {
				result = false;
				Log.e("tag", "时间到取消解锁");
			} else {
				result = true;
			}
			Log.e("tag", "副塔");

		} else
			result = false;
		return result;
	}

	/**
	 * The positive button, labelled later, does nothing; the negative, labelled ok, asks
	 * AdsManager for a rewarded ad. Going on into the game waits for rewardAdIsEnd.
	 */
	public void showPromptMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);

		String content = getString(R.string.watch_video_msg1);
		String ok = getString(R.string.watch_video_ok);
		String later = getString(R.string.watch_video_later);

		builder.setMessage(content);

		builder.setPositiveButton(later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setNegativeButton(ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AdsManager.getInstance(Loading.this).showAd(
						AdType.AdTypeRewardedAds.getValue());
			}
		});

		// Kept in the field so onPause can close it.
		alertDialog = builder.create();
		alertDialog.show();
	}

	AlertDialog alertDialog;

	@Override
	protected void init_RateUs() {
	}

	@Override
	public boolean enableEvent() {
		return true;
	}

	@Override
	public void loadingIsEnd() {
		lockClick = false;
	}

	@Override
	public void rewardAdIsEnd() {
		rewardAdsShowed();
	}

	/**
	 * Computes the hour count exactly as canRead does, so both sides of its comparison use the
	 * same units. It saves that count under the key for the current tower, the seasonal key for
	 * any of the three seasons and the annex key for annex. Main tower saves nothing. It then
	 * locks clicks and starts Main like the continue button, without sending the event.
	 */
	private void rewardAdsShowed() {

		Time t = new Time();
		t.setToNow();
		int iYear = t.year;
		int iMon = t.month;
		int iDay = t.monthDay;
		int iHour = t.hour;
		int tempMin = t.minute;
		int day = 30;
		if (iMon == 2) {
			if (((iYear % 100 == 0) && (iYear % 400 == 0))
					|| ((iYear % 100 != 0) && (iYear % 4 == 0))) {
				day = 28;
				Log.e("tag", "闰年");
			} else {
				day = 29;
				Log.e("tag", "平年");
			}
		}
		if ((iMon == 1) || (iMon == 3) || (iMon == 5) || (iMon == 7)
				|| (iMon == 8) || (iMon == 10) || (iMon == 12)) {
			day = 31;
		}

		int curtime = iMon * day * 24 + (iDay * 24 + iHour);
		Log.e("tag", "PackChooseLayer rewardAdsShowed");
		Intent intent = getIntent();
		int level = intent.getIntExtra(Global.LEVEL, -1);
		int tag = intent.getIntExtra(Levels.LEVELTAG, -1);
		if (level == -1) {
			level = perference.getInt(Global.PER_KEY_CURRENTLEVEL, 1);
			tag = perference.getInt(Levels.LEVELTAG, Levels.LEVELTAG_MAIN);
		}
		if (tag == Levels.LEVELTAG_MAIN) {

			Log.e("tag", "主塔");
		} else if (tag == Levels.SEASON_VALENTINE
				|| tag == Levels.SEASON_CHRISTMAS
				|| tag == Levels.SEASON_HALLOWEEN) {

			perference.edit().putInt("kread_easonal_time", curtime).commit();
			Log.e("tag", "季节塔");
		} else if (tag == Levels.LEVELTAG_ANNEX) {

			perference.edit().putInt("kread_kannex_time", curtime).commit();
			Log.e("tag", "副塔");
		} else
			Log.e("tag", "tag error!");
		LoadingControl.getInstance().setAppGoToBackground(false);
		lockClick = true;
		playSound("button");
		startActivity(new Intent(Loading.this, Main.class));
	}

}
