/*
 * Shows a scrolling list of level buttons in one of three modes, chosen by the int extra under
 * LEVELTAG: main levels, annex levels, or three seasonal groups. onCreate builds LevelsBean lists
 * with a lock flag per level, then hands itself to LevelsAdapter, which reads the public lists and
 * tag directly to draw rows. LoadingControl's background flag links onResume, the back key and the
 * adapter's click handler: in-app exits clear it and each resume that finds it cleared sets it
 * again, so a resume that finds it set shows the loading screen and blocks taps until
 * loadingIsEnd.
 */
package com.galvavex.android_100fl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class Levels extends BaseActivity implements AdsAndLoadingListener {

	public static String LEVELTAG = "levelTag";
	public static int LEVELTAG_MAIN = 0;
	public static int LEVELTAG_ANNEX = 1;
	public static int LEVELTAG_SEASONS = 2;
	/**
	 * Season tags start at 3 so they never clash with the LEVELTAG_* values, since both kinds are
	 * stored in the same LevelsBean tag and passed on to Main under LEVELTAG.
	 */
	public static int SEASON_HALLOWEEN = 3, SEASON_CHRISTMAS = 4, SEASON_VALENTINE = 5;

	/**
	 * Holds main or annex levels; stays empty in season mode, where only the three season lists
	 * are filled.
	 */
	public ArrayList<LevelsBean> levels;
	public ArrayList<LevelsBean> levels_halloween;
	public ArrayList<LevelsBean> levels_christmas;
	public ArrayList<LevelsBean> levels_valentine;
	private LevelsAdapter adapter;
	private SharedPreferences perference;
	private ListView gridView;

	private LinearLayout adView;
	/**
	 * Mode read from the intent; LevelsAdapter checks it to choose row count, row layout and item
	 * layouts.
	 */
	public int tag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Intent i = getIntent();
		tag = i.getIntExtra(Levels.LEVELTAG, LEVELTAG_MAIN);

		perference = getSharedPreferences(Global.PERFERENCE_NAME, Context.MODE_PRIVATE);
		levels = new ArrayList<LevelsBean>();

		perference.getInt(Global.PER_KEY_CURRENTLEVEL, 1);
		// Cases match LEVELTAG_MAIN, LEVELTAG_ANNEX and LEVELTAG_SEASONS; the lists are filled
		// before the adapter is attached, since getCount and getView read them.
		switch (tag) {
		case 0:
			setContentView(R.layout.levels);
			init_level(100, Global.MAX_UNLOCK_LEVEL, LEVELTAG_MAIN);
			break;
		case 1:
			setContentView(R.layout.levels_annex);
			// Annex levels are numbered 1..39 here, and the adapter adds 100 when it launches one.
			// For example, MAX_UNLOCK_LEVEL_ANNEX of 103 gives 103 - 100 = 3, so annex levels
			// 1 to 3 are open.
			init_level(39, Global.MAX_UNLOCK_LEVEL_ANNEX - 100, LEVELTAG_ANNEX);
			break;
		case 2:
			setContentView(R.layout.levels_seasons);
			init_level_season();
			break;
		}

		gridView = (ListView) findViewById(R.id.v_gridview);

		adapter = new LevelsAdapter(this);
		gridView.setAdapter(adapter);

		adView = (LinearLayout) findViewById(R.id.view_adview_layout);
		// When ads are switched off the banner slot gets a static image instead, and onPause skips
		// hiding the banner.
		if (Global.closeAD) {
			ImageView v = new ImageView(Levels.this);
			v.setImageResource(R.drawable.ads);
			v.setScaleType(ScaleType.FIT_XY);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			adView.addView(v, params);
		}

	}

	/**
	 * Builds maxlevel beans numbered from 1 with the first unlock of them open: maxlevel 100 and
	 * unlock 5 give levels 1 to 5 open and 6 to 100 locked; unlock of 0 or less locks all, unlock
	 * at or above maxlevel opens all.
	 */
	private void init_level(int maxlevel, int unlock, int tag) {
		for (int i = 0; i < maxlevel; i++) {
			LevelsBean item = new LevelsBean();
			item.setTag(tag);
			item.setLevel(i + 1);
			if (i < unlock) {
				item.setLock(false);
			} else {
				item.setLock(true);
			}
			this.levels.add(item);
		}
	}

	/**
	 * Same lock rule as init_level, once per season with Global's size and unlock count; the
	 * adapter reads indices 0 to 14 of each list.
	 */
	private void init_level_season() {
		this.levels_christmas = new ArrayList<LevelsBean>();
		for (int i = 0; i < Global.MAX_CHRISTMAS; i++) {
			LevelsBean item = new LevelsBean();
			item.setTag(SEASON_CHRISTMAS);
			item.setLevel(i + 1);
			if (i < Global.MAX_UNLOCK_LEVEL_CHRISTMAS) {
				item.setLock(false);
			} else {
				item.setLock(true);
			}
			this.levels_christmas.add(item);
		}

		this.levels_halloween = new ArrayList<LevelsBean>();
		for (int i = 0; i < Global.MAX_HALLOWEEN; i++) {
			LevelsBean item = new LevelsBean();
			item.setTag(SEASON_HALLOWEEN);
			item.setLevel(i + 1);
			if (i < Global.MAX_UNLOCK_LEVEL_HALLOWEEN) {
				item.setLock(false);
			} else {
				item.setLock(true);
			}
			this.levels_halloween.add(item);
		}

		this.levels_valentine = new ArrayList<LevelsBean>();
		for (int i = 0; i < Global.MAX_VALENTINE; i++) {
			LevelsBean item = new LevelsBean();
			item.setTag(SEASON_VALENTINE);
			item.setLevel(i + 1);
			if (i < Global.MAX_UNLOCK_LEVEL_VALENTINE) {
				item.setLock(false);
			} else {
				item.setLock(true);
			}
			this.levels_valentine.add(item);
		}
	}

	/**
	 * On YES removes the saved unlock, property and current-level entries, resets
	 * Global.MAX_UNLOCK_LEVEL to 1, and relocks every entry in levels except level 1 so the
	 * visible list redraws without a reload.
	 */
	public void deleteData() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Levels.this);
		builder.setTitle(R.string.deleteTitle);
		builder.setMessage(R.string.deleteConfirm);
		builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				perference.edit().remove(Global.PER_KEY_UNLOCK).commit();
				perference.edit().remove("propertys").commit();
				perference.edit().remove(Global.PER_KEY_CURRENTLEVEL).commit();
				Global.MAX_UNLOCK_LEVEL = 1;
				for (LevelsBean l : levels) {
					if (l.getLevel() != 1) {
						l.setLock(true);
					}
				}
				adapter.notifyDataSetChanged();

			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clearing the flag before leaving makes the screen that resumes next treat it as an
		// in-app jump rather than a return from background.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LoadingControl.getInstance().setAppGoToBackground(false);
			super.onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt on every open so the one item's label and icon follow the current sound state;
		// id 1 is the one handled in onOptionsItemSelected.
		menu.clear();
		if (Global.soundOff) {
			menu.add(Menu.NONE, 1, 1, R.string.str_soundOff).setIcon(android.R.drawable.ic_lock_silent_mode);
		} else {
			menu.add(Menu.NONE, 1, 1, R.string.str_soundOn).setIcon(android.R.drawable.ic_lock_silent_mode_off);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			// Toggles and persists the setting; only the switch to off stops background music
			// here.
			Global.soundOff = !Global.soundOff;
			perference.edit().putBoolean(Global.PER_KEY_SOUND, Global.soundOff).commit();
			if (Global.soundOff) {
				stopBgMusic();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void init_RateUs() {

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
	protected void onResume() {
		super.onResume();
		// 如果现在不播放读取动画， 则开始读取
		if (!LoadingControl.getInstance().isLoadingIsRun()) {
			// A set flag means the last exit was not marked as an in-app jump, so taps are blocked
			// and the loading screen runs until loadingIsEnd; otherwise the flag is set again so a
			// later return from background is detected.
			if (LoadingControl.getInstance().isAppGoToBackground()) {
				// 锁定点击事件，并读取动画
				Log.e("TAG", "从后台返回前台");
				this.adapter.setLockClock(true);
				LoadingControl.getInstance().showLoaing(Levels.this, this, LoadingType.WITH_BACKGROUND);
			} else {
				Log.e("TAG", "Activity之间的跳转");
				LoadingControl.getInstance().setAppGoToBackground(true);
				LoadingControl.getInstance().showBanner(this);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!Global.closeAD) {
			LoadingControl.getInstance().hideBanner(this);
		}
	}

	@Override
	public void loadingIsEnd() {
		this.adapter.setLockClock(false);
		LoadingControl.getInstance().showBanner(this);
	}

}
