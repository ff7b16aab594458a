/*
 * Runs the in-game screen: it picks a level and a level set (main, annex or a season) from the
 * intent or from saved preferences, lays out the matching screen, and builds the level view by
 * reflection inside gameView. The level view drives play through the public methods here: item
 * toolbar updates, sounds, unlockLevel and nextLevel. nextLevel either shows the rate dialog,
 * whose buttons start a LoadingControl loading, or starts that loading directly; loadingIsEnd then
 * animates to the next view through goToNextLevel. isLock blocks the home, replay and skip buttons
 * while animations or a resume loading run. Level events and rate answers go out through
 * MessageManager as Bundles.
 */
package com.galvavex.android_100fl;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvavex.android_100fl.levels.Level1;

import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Main extends BaseActivity implements AdsAndLoadingListener
{
	
	/**
	 * Name of a second preferences file, separate from Global.PERFERENCE_NAME, that holds the
	 * per-version rate-dialog flag read by canRateUs and written by rateUs.
	 */
	public static final String preferences_Name ="Preferences_Name";
	/**
	 * Prefix joined with the version code, so a version code of 12 gives the key VersionKey_12; an
	 * answer to the rate dialog mutes it only until the version code changes.
	 */
	public static final String	versionKey = "VersionKey_";
	
	/**
	 * Main-preferences key that the decline and rate answers of the rate dialog both set to -1.
	 */
	public static final String krete_easonal_time="krete_easonal_time";

	/**
	 * Static count of nextLevel calls in this process; it survives activity recreation but not a
	 * process restart, and it sets the rate-dialog schedule in canRateUs.
	 */
	public static int finishLevelCount = 0;
	
	/**
	 * Names of the four sounds that initSoundpool registers in the sounds map; playSound takes
	 * these names.
	 */
	public static final String	button		= "button";

	public static final String	property	= "property";

	public static final String	victory	= "victory";

	public static final String	elevator	= "elevator";

	/**
	 * Key under which savePropertys stores the item list as one '#'-joined string.
	 */
	public static final String PROPERTY_KEY = "propertys";

	private LinearLayout			adView;

	private RelativeLayout		gameView;

	/**
	 * Last Main created, assigned at the end of onCreate; the rate-dialog handlers pass it to
	 * LoadingControl as both the context and the listener.
	 */
	private static Main			instance;

	/**
	 * Level number within the set; annex levels are numbered above 100 and are shown on screen as
	 * level minus 100.
	 */
	public int					level;
	
	/**
	 * Set by onActivityResult when the door was opened by a skip; nextLevel reads it once for the
	 * completion event and then clears it.
	 */
	private boolean isSkipLevel = false;

	/**
	 * Selects the level set; it decides the layout, the package of the level class, the toolbar
	 * drawables and the event prefix.
	 */
	public int tag;

	private SharedPreferences	perference;

	/**
	 * Every item name collected so far, persisted through savePropertys and loadPropertys.
	 */
	public List<String>			propertys;

	/**
	 * Items currently placed in the toolbar, in slot order; only the first four are drawn, and a
	 * replay empties it.
	 */
	public List<String>			showPropertys;

	/**
	 * Toolbar slot currently highlighted, or null when none is selected.
	 */
	public ImageView			selectPro;

	private ImageView			pro1;

	private ImageView			pro2;

	private ImageView			pro3;

	private ImageView			pro4;

	private LinearLayout			toolBar;

	private LinearLayout			v_main;

	public TextView				v_level;

	private ImageView			v_home;

	private ImageView			v_replay;

	public int					screenWidth;

	public int					screenHeight;

	/**
	 * True while a replay animation, a level change or a resume loading runs; the home, replay and
	 * skip buttons do nothing while it is set.
	 */
	public boolean				isLock;

	/**
	 * Current level view; each newLevelView call reassigns it, even while the outgoing view is
	 * still animating.
	 */
	private LevelView			contentGameView;

	/**
	 * Wrapper layout whose first child is the level view; it is swapped as a whole on replay and
	 * on level change.
	 */
	private LinearLayout		contentLevel;

	/**
	 * Rate dialog, kept so onPause can dismiss it.
	 */
	private AlertDialog alertDialog;
	
	/**
	 * ====== 播放声音所需的数据 ================ 开始 =========================================
	 */

	private List<Integer>		playingSounds;

	/**
	 * Music-stream volume as a fraction of its maximum, read once in onCreate, so 9 of 15 gives
	 * 0.6; it is used for both channels in every play call.
	 */
	float						volume;

	/**
	 * Pool of up to five streams on the music stream; loadSound and stopSound can rebuild it, so
	 * sample IDs in sounds are valid only for the current pool.
	 */
	private SoundPool			soundPool;

	/**
	 * Sound name to sample ID; a missing or 0 entry makes playSound return 0 without playing.
	 */
	private Map<String, Integer>	sounds;

	/**
	 * Carried from nextLevel to loadingIsEnd, which hands it to goToNextLevel for the toolbar
	 * background change.
	 */
	public boolean				seasonChanged;

	/**
	 * Kind of the last loading started; loadingIsEnd reads it to choose between only unlocking and
	 * moving to the next level.
	 */
	private static int 			loadingTpye;
	private	boolean isMoPubShowing;
	private boolean isShowAd;
	
	/**
	 * Start of the interval reported as complete_time; it is set in onCreate and moved forward on
	 * each completion.
	 */
	private Date startDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Installed before the rest of the setup, so a crash later in onCreate also restarts
		// through Loading.
		catchUnknowException();
		// Volume keys then change the music stream, the same stream the sound pool plays on.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		perference = getSharedPreferences(Global.PERFERENCE_NAME, MODE_PRIVATE);

		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		Intent intent = getIntent();
		isShowAd=false;
		isMoPubShowing=false;
		// 等级
		level = intent.getIntExtra(Global.LEVEL, -1);
		tag = intent.getIntExtra(Levels.LEVELTAG, -1);
		// A value of -1 means the intent carried no level; the level and tag saved by onPause are
		// used instead, and level 1 of the main set when nothing was saved.
		if (level == -1)
		{
			level = perference.getInt(Global.PER_KEY_CURRENTLEVEL, 1);
			tag = perference.getInt(Levels.LEVELTAG, Levels.LEVELTAG_MAIN);
		}

		// Each initData variant calls setContentView, so this must come before every findViewById
		// below; initData can also replace tag from the level number, for example level 105
		// becomes the annex.
		if (tag == Levels.SEASON_VALENTINE)
			initData_valentine();
		else if (tag == Levels.SEASON_CHRISTMAS)
			initData_christmas();
		else if (tag == Levels.SEASON_HALLOWEEN)
			initData_halloween();
		else
			initData();

		toolBar = (LinearLayout) findViewById(R.id.v_toolbar);

		// showPropertys starts empty, so the first refreshToolBar shows four blank slots;
		// propertys is replaced by loadPropertys a few lines down.
		propertys = new ArrayList<String>();
		showPropertys = new ArrayList<String>();
		playingSounds = new ArrayList<Integer>();

		isLock = false;

		// The map must exist before initSoundpool fills it.
		sounds = new HashMap<String, Integer>();
		initSoundpool();
		AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		float max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume = current / max;

		loadPropertys();
		initToolbar();

		v_main = (LinearLayout) findViewById(R.id.v_main);
		v_level = (TextView) findViewById(R.id.v_level);

		// Annex levels show their offset within the annex, so level 103 shows 3.
		if (tag == Levels.LEVELTAG_ANNEX)
		{
			v_level.setText(""+(level-100));
		}
		else
		{
			v_level.setText(""+level);
		}
		
		startDate = new Date(System.currentTimeMillis());
		// The event uses the displayed number, so annex level 103 is sent as level_id 02-3.
		sendLevelMessage("level_start", tag,  v_level.getText().toString());
		
		v_home = (ImageView) findViewById(R.id.v_home);
		v_replay = (ImageView) findViewById(R.id.v_replay);

		v_home.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!isLock)
				{
					// Cleared before leaving, so the background flag that onResume tests does not
					// mark this move as a return from the background.
					LoadingControl.getInstance().setAppGoToBackground(false);
					playSound("button");
					destoryGameView();
					finish();
				}
			}

		});
		v_replay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!isLock)
				{
					playSound("button");
					// The replay runs only after the reset animation ends, and isLock covers the
					// whole animation so no second click can start another rebuild.
					Animation anim_reset = AnimationUtils.loadAnimation(Main.this, R.anim.anim_level_reset1);
					v_main.startAnimation(anim_reset);
					anim_reset.setAnimationListener(new AnimationListener()
					{
						public void onAnimationStart(Animation animation)
						{
							isLock = true;
						}

						public void onAnimationRepeat(Animation animation)
						{
						}

						public void onAnimationEnd(Animation animation)
						{
							sendLevelMessage("level_reset", tag,  v_level.getText().toString());
							refreshLevel();
							isLock = false;
						}
					});

				}
			}

		});

		gameView = (RelativeLayout) findViewById(R.id.v_gameView);
		/* 建立 level view */
		contentLevel = newLevelView();

		// The first level view is added without layout params; later views from refreshLevel and
		// goToNextLevel are aligned to the parent top.
		gameView.addView(contentLevel);

		/* 启动游戏view */
		contentGameView.start();

		// The skip button handler reads contentGameView, which newLevelView has just assigned.
		initSkip();

		adView = (LinearLayout) findViewById(R.id.v_ad);

		// With Global.closeAD set, a static image stretched to fill the ad area is placed there
		// instead.
		if (Global.closeAD)
		{
			ImageView v = new ImageView(this);
			v.setImageResource(R.drawable.ads);
			v.setScaleType(ScaleType.FIT_XY);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			adView.addView(v, params);
		}

		instance = this;
		
		// The loading view is optional in the layouts, so its presence is checked before it is
		// hidden.
		interstitialLoadingView = findViewById(R.id.interstitial_loading);
		if(interstitialLoadingView != null)
			interstitialLoadingView.setVisibility(View.GONE);
		
	}
	
	/**
	 * Sends an event whose level_id is a set prefix plus the displayed number, so main level 7
	 * gives 01-7 and a tag matching no known set gives the prefix 04-.
	 */
	public void sendLevelMessage(String eventName, int tag, String levelName)
	{
		String mainKey;
		if (tag == Levels.LEVELTAG_MAIN) 
			mainKey = "01-";
		else if(tag ==Levels.LEVELTAG_ANNEX )
			mainKey = "02-";
		else if (tag == Levels.SEASON_HALLOWEEN) 
			mainKey = "03a-";
		else if (tag == Levels.SEASON_CHRISTMAS) 
			mainKey = "03b-";
		else if (tag == Levels.SEASON_VALENTINE) 
			mainKey = "03c-";
		else 
			mainKey = "04-";
		
		Bundle b = new Bundle();
		b.putString("level_id", mainKey + levelName);
		MessageManager.getInstance().sendMessage(eventName, b);
	}
	
	/**
	 * Uses the same prefixes as sendLevelMessage, sends the name as level_number, and adds
	 * complete_key yes for a skipped level or no otherwise, together with the time since
	 * startDate.
	 */
	public void sendLevelCompleteMessage(String eventName, int tag, String levelName, boolean isSkipLevel)
	{
		String mainKey;
		if (tag == Levels.LEVELTAG_MAIN) 
			mainKey = "01-";
		else if(tag ==Levels.LEVELTAG_ANNEX )
			mainKey = "02-";
		else if (tag == Levels.SEASON_HALLOWEEN) 
			mainKey = "03a-";
		else if (tag == Levels.SEASON_CHRISTMAS) 
			mainKey = "03b-";
		else if (tag == Levels.SEASON_VALENTINE) 
			mainKey = "03c-";
		else 
			mainKey = "04-";
		
		Date endDate = new Date(System.currentTimeMillis());
		// Whole seconds since startDate, truncated, e.g. 2999 ms gives 2. startDate is set in
		// onCreate and reset on each completion.
		int time = (int) ((endDate.getTime() - startDate.getTime())/1000);
		startDate = endDate;
		
		if(isSkipLevel)
		{
			Bundle b = new Bundle();
			b.putString("level_number", mainKey + levelName);
			b.putString("complete_key", "yes");
			b.putString("complete_time", String.valueOf(time));
			MessageManager.getInstance().sendMessage(eventName, b);
		}
		else
		{
			Bundle b = new Bundle();
			b.putString("level_number", mainKey + levelName);
			b.putString("complete_key", "no");
			b.putString("complete_time", String.valueOf(time));
			MessageManager.getInstance().sendMessage(eventName, b);
		}
	}
	

	/**
	 * Returns the most recently created Main, which is null before the first onCreate.
	 */
	public static Main getInstance()
	{
		return instance;
	}

	/**
	 * Opens DialogActivity for a result with request code 3; the click is ignored while the level
	 * reports its door open or while isLock is set.
	 */
	protected void initSkip()
	{
		ImageButton skipBtn = (ImageButton) findViewById(R.id.btn_skip);
		skipBtn.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (!contentGameView.isOpen() &&!isLock)
				{
					LoadingControl.getInstance().setAppGoToBackground(false);
					startActivityForResult(new Intent(Main.this, DialogActivity.class), 3);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Checks the result code that DialogActivity returns, not the request code 3. It opens the
		// door and flags the level as skipped for the completion event; only a key skip (3), not a
		// video skip (4), spends one key.
		if (resultCode == 3 || resultCode == 4)
		{
			// 开门
			if (contentGameView != null)
				contentGameView.openTheDoor();

			// 钥匙数量-1
			if (resultCode == 3)
			{
				// The key count is lowered in memory and committed to preferences together, so the
				// new count survives a restart.
				Global.SKIP--;
				perference.edit().putInt(Global.PER_KEY_SKIP, Global.SKIP).commit();
			}
			sendLevelMessage("use_key", tag, v_level.getText().toString());
			// nextLevel reads this flag at completion and reports complete_key yes.
			isSkipLevel = true;
		}
	}

	/**
	 * Shows a one-button notice built from str_noskip; the OK handler is empty, so the button only
	 * closes the dialog.
	 */
	@SuppressWarnings("unused")
	private void noSkip1()
	{
		AlertDialog.Builder builder_exit = new AlertDialog.Builder(this);
		builder_exit.setMessage(R.string.str_noskip);
		builder_exit.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		builder_exit.create().show();
	}

	/**
	 * Caps level at the Halloween maximum and sets the Halloween layout; the seasonal variants
	 * keep the tag they were given.
	 */
	public void initData_halloween()
	{
		if (level > Global.MAX_HALLOWEEN)
		{
			level = Global.MAX_HALLOWEEN;
		}

		setContentView(R.layout.main_halloween);
	}

	public void initData_valentine()
	{
		if (level > Global.MAX_VALENTINE)
		{
			level = Global.MAX_VALENTINE;
		}

		setContentView(R.layout.main_valentine);
	}

	public void initData_christmas()
	{
		if (level > Global.MAX_CHRISTMAS)
		{
			level = Global.MAX_CHRISTMAS;
		}

		setContentView(R.layout.main_christmas);
	}

	/**
	 * Caps the level and then derives tag from it: above 100 selects the annex and its layout, so
	 * level 150 becomes annex level 50, and anything else becomes the main set.
	 */
	private void initData()
	{
		if (level > Global.MAX_LEVEL)
		{
			level = Global.MAX_LEVEL;
		}
		if (level > 100)
		{
			tag = Levels.LEVELTAG_ANNEX;
			setContentView(R.layout.main_annex);
		}
		else
		{
			tag = Levels.LEVELTAG_MAIN;
			setContentView(R.layout.main);
		}
	}

	/**
	 * Builds a new pool and registers the four built-in sounds; SoundPool loads asynchronously, so
	 * a sound played before its load finishes yields no stream.
	 */
	private SoundPool initSoundpool()
	{
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 8);
		soundPool.autoPause();
		soundPool.autoResume();
		sounds.put(button, soundPool.load(Main.this, R.raw.button, 0));
		sounds.put(property, soundPool.load(Main.this, R.raw.property, 0));
		sounds.put(victory, soundPool.load(Main.this, R.raw.victory, 0));
		sounds.put(elevator, soundPool.load(Main.this, R.raw.elevator, 0));

		return soundPool;
	}

	/**
	 * Rebuilds the current level from scratch: the shown items are cleared, the old view is torn
	 * down, the toolbar is blanked and a new instance of the same level is started.
	 */
	private void refreshLevel()
	{

		showPropertys.clear();

		// Must run before newLevelView, which repoints contentGameView to the new view.
		destoryGameView();

		refreshToolBar();
		LinearLayout contentLevel2 = newLevelView();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		// The new wrapper is added before the old one is removed, so gameView is never left empty
		// between the two calls.
		gameView.addView(contentLevel2, params);

		gameView.removeView(contentLevel);

		contentLevel = contentLevel2;

		contentGameView.start();
	}

	/**
	 * Joins the items with '#', so [a, b] is stored as a#b and an empty list as an empty string;
	 * item names therefore must not contain '#'.
	 */
	public void savePropertys()
	{
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < propertys.size(); i++)
		{
			strBuf.append(propertys.get(i));
			if (i < propertys.size() - 1)
				strBuf.append("#");
		}

		perference.edit().putString(PROPERTY_KEY, strBuf.toString()).commit();
	}

	/**
	 * Reverses savePropertys; an empty stored string gives an empty list.
	 */
	public void loadPropertys()
	{
		String pro = perference.getString(PROPERTY_KEY, "");
		pro.trim();
		if (pro == null || "".equals(pro))
		{
			propertys = new ArrayList<String>();
		}
		else
		{
			String[] arr = pro.split("#");
			List<String> list = Arrays.asList(arr);
			// Copied into an ArrayList because the list from Arrays.asList has a fixed size and
			// the item list must be able to grow.
			propertys = new ArrayList<String>(list);
		}
	}

	/**
	 * The default handling finishes the activity, then the level view is torn down.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		destoryGameView();
	}

	/**
	 * The back key is handled here and always consumed, returning true; every other key goes to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isStop = true;
		// 点击返回按钮时触发事件
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			super.onBackPressed();
			LoadingControl.getInstance().setAppGoToBackground(false);
			destoryGameView();
		}
		else
		{
			isStop = super.onKeyDown(keyCode, event);
		}
		return isStop;
	}

	/**
	 * Adds each collected item whose name matches, ignoring case, to the toolbar list, so an item
	 * stored twice is added twice; refreshToolBar then redraws the slots and clears the selection.
	 */
	public void showPropertys(String name)
	{
		for (String pro : propertys)
		{
			if (pro.equalsIgnoreCase(name))
				showPropertys.add(pro);
		}

		refreshToolBar();
	}

	/**
	 * Raises the stored maximum for the current set and saves the level as the current one; for
	 * example annex level 105 against an annex maximum of 104 stores 105 under both
	 * PER_KEY_UNLOCK_ANNEX and PER_KEY_CURRENTLEVEL.
	 */
	public void unlockLevel()
	{
		if (tag == Levels.SEASON_HALLOWEEN)
		{
			if (level > Global.MAX_UNLOCK_LEVEL_HALLOWEEN)
			{
				Global.MAX_UNLOCK_LEVEL_HALLOWEEN = level;
				perference.edit().putInt(Global.PER_KEY_UNLOCK_HALLOWEEN, level).commit();
				perference.edit().putInt(Global.PER_KEY_CURRENTLEVEL, level).commit();
			}
		}
		else if (tag == Levels.SEASON_VALENTINE)
		{
			if (level > Global.MAX_UNLOCK_LEVEL_VALENTINE)
			{
				Global.MAX_UNLOCK_LEVEL_VALENTINE = level;
				perference.edit().putInt(Global.PER_KEY_UNLOCK_VALENTINE, level).commit();
				perference.edit().putInt(Global.PER_KEY_CURRENTLEVEL, level).commit();
			}
		}
		else if (tag == Levels.SEASON_CHRISTMAS)
		{
			if (level > Global.MAX_UNLOCK_LEVEL_CHRISTMAS)
			{
				Global.MAX_UNLOCK_LEVEL_CHRISTMAS = level;
				perference.edit().putInt(Global.PER_KEY_UNLOCK_CHRISTMAS, level).commit();
				perference.edit().putInt(Global.PER_KEY_CURRENTLEVEL, level).commit();
			}
		}
		else
		{
			// Only ever raises a maximum, each set against its own.
			if (level > (tag == Levels.LEVELTAG_ANNEX ? Global.MAX_UNLOCK_LEVEL_ANNEX : Global.MAX_UNLOCK_LEVEL))
			{
				if (tag == Levels.LEVELTAG_ANNEX)
				{
					Global.MAX_UNLOCK_LEVEL_ANNEX = level;
					perference.edit().putInt(Global.PER_KEY_UNLOCK_ANNEX, level).commit();
					perference.edit().putInt(Global.PER_KEY_CURRENTLEVEL, level).commit();
				}
				else
				{
					Global.MAX_UNLOCK_LEVEL = level;
					perference.edit().putInt(Global.PER_KEY_UNLOCK, level).commit();
					perference.edit().putInt(Global.PER_KEY_CURRENTLEVEL, level).commit();
				}

			}
		}
	}

	/**
	 * Binds the four slot views; each slot gets its own listener, and all of them share state only
	 * through selectPro.
	 */
	private void initToolbar()
	{
		pro1 = (ImageView) findViewById(R.id.v_pro1);
		pro2 = (ImageView) findViewById(R.id.v_pro2);
		pro3 = (ImageView) findViewById(R.id.v_pro3);
		pro4 = (ImageView) findViewById(R.id.v_pro4);

		pro1.setOnClickListener(new PropertyClickListener());

		pro2.setOnClickListener(new PropertyClickListener());
		pro3.setOnClickListener(new PropertyClickListener());
		pro4.setOnClickListener(new PropertyClickListener());

		refreshToolBar();
	}

	/**
	 * Toggles the item selection: a click on the selected slot clears it, a click on a filled slot
	 * selects it, and a click on an empty slot changes nothing.
	 */
	class PropertyClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			final ImageView _v = (ImageView) v;
			if (selectPro == _v)
			{
				playSound(property);
				selectPro = null;
				if (tag == Levels.SEASON_HALLOWEEN)
					_v.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
				else if (tag == Levels.SEASON_VALENTINE)
					_v.setBackgroundResource(R.drawable.ui04_itembar_box);
				else if (tag == Levels.SEASON_CHRISTMAS)
					_v.setBackgroundResource(R.drawable.ui03_itembar_box);
				else if(tag ==Levels.LEVELTAG_ANNEX )
					_v.setBackgroundResource(R.drawable.ui03b_itembar_2);
				else
					_v.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
			}
			else
			{
				// A slot's tag holds the drawable name set by setPropertyImage; refreshToolBar
				// resets it to null, which marks the slot as empty.
				if (!(_v.getTag() == null))
				{
					if (!_v.getTag().equals(""))
					{
						playSound(property);
						selectPro = _v;
						if (tag == Levels.SEASON_HALLOWEEN)
							_v.setBackgroundResource(R.drawable.ui03_usetool_light_hd);
						else if (tag == Levels.SEASON_VALENTINE)
							_v.setBackgroundResource(R.drawable.ui04_itembar_box_2);
						else if (tag == Levels.SEASON_CHRISTMAS)
							_v.setBackgroundResource(R.drawable.ui03_itembar_box_2);
						else if(tag ==Levels.LEVELTAG_ANNEX )
							_v.setBackgroundResource(R.drawable.ui03b_itembar_2_2);
						else
							_v.setBackgroundResource(R.drawable.ui03_usetool_light_hd);
					}
				}
			}
			// After a new selection the other three slots fall back to the plain background; after
			// a deselection selectPro is null and nothing else is repainted.
			if (selectPro != null)
			{
				if (tag == Levels.SEASON_HALLOWEEN)
					setBG(R.drawable.ui03_usetool_bg_hd);
				else if (tag == Levels.SEASON_VALENTINE)
					setBG(R.drawable.ui04_itembar_box);
				else if (tag == Levels.SEASON_CHRISTMAS)
					setBG(R.drawable.ui03_itembar_box);
				else if(tag ==Levels.LEVELTAG_ANNEX )
					setBG(R.drawable.ui03b_itembar_2);
				else
					setBG(R.drawable.ui03_usetool_bg_hd);
			}
		}

		/**
		 * Paints resId on the three slots other than the selected one; when selectPro matches no
		 * slot, nothing changes.
		 */
		private void setBG(int resId)
		{
			if (selectPro == pro1)
			{
				pro2.setBackgroundResource(resId);
				pro3.setBackgroundResource(resId);
				pro4.setBackgroundResource(resId);
			}
			else if (selectPro == pro2)
			{
				pro1.setBackgroundResource(resId);
				pro3.setBackgroundResource(resId);
				pro4.setBackgroundResource(resId);
			}
			else if (selectPro == pro3)
			{
				pro1.setBackgroundResource(resId);
				pro2.setBackgroundResource(resId);
				pro4.setBackgroundResource(resId);
			}
			else if (selectPro == pro4)
			{
				pro1.setBackgroundResource(resId);
				pro2.setBackgroundResource(resId);
				pro3.setBackgroundResource(resId);
			}
		}

	}

	/**
	 * Clears the selection, blanks and untags all four slots, then fills them in the order of
	 * showPropertys; entries past the fourth are not shown, and the backgrounds are reset to the
	 * plain look of the current set.
	 */
	public void refreshToolBar()
	{
		selectPro = null;
		pro1.setImageResource(R.drawable.transparent);
		pro1.setTag(null);
		pro2.setImageResource(R.drawable.transparent);
		pro2.setTag(null);
		pro3.setImageResource(R.drawable.transparent);
		pro3.setTag(null);
		pro4.setImageResource(R.drawable.transparent);
		pro4.setTag(null);
		if (showPropertys != null)
		{
			for (int i = 0; i < showPropertys.size(); i++)
			{
				if (i == 0)
					setPropertyImage(pro1, showPropertys.get(i));
				else if (i == 1)
					setPropertyImage(pro2, showPropertys.get(i));
				else if (i == 2)
					setPropertyImage(pro3, showPropertys.get(i));
				else if (i == 3)
					setPropertyImage(pro4, showPropertys.get(i));
			}
		}

		if (tag == Levels.SEASON_HALLOWEEN)
		{
			pro1.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
			pro2.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
			pro3.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
			pro4.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
		}
		else if (tag == Levels.SEASON_CHRISTMAS)
		{
			pro1.setBackgroundResource(R.drawable.ui03_itembar_box);
			pro2.setBackgroundResource(R.drawable.ui03_itembar_box);
			pro3.setBackgroundResource(R.drawable.ui03_itembar_box);
			pro4.setBackgroundResource(R.drawable.ui03_itembar_box);
		}
		else if (tag == Levels.SEASON_VALENTINE)
		{
			pro1.setBackgroundResource(R.drawable.ui04_itembar_box);
			pro2.setBackgroundResource(R.drawable.ui04_itembar_box);
			pro3.setBackgroundResource(R.drawable.ui04_itembar_box);
			pro4.setBackgroundResource(R.drawable.ui04_itembar_box);
		}
		else if(tag ==Levels.LEVELTAG_ANNEX )
		{
			pro1.setBackgroundResource(R.drawable.ui03b_itembar_2);
			pro2.setBackgroundResource(R.drawable.ui03b_itembar_2);
			pro3.setBackgroundResource(R.drawable.ui03b_itembar_2);
			pro4.setBackgroundResource(R.drawable.ui03b_itembar_2);
		}
		else
		{
			pro1.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
			pro2.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
			pro3.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
			pro4.setBackgroundResource(R.drawable.ui03_usetool_bg_hd);
		}
	}

	/**
	 * Finds the drawable whose R.drawable field has the item's name and shows it; for an unknown
	 * name the exception is only printed, so the slot stays blank and untagged and cannot be
	 * selected.
	 */
	private void setPropertyImage(ImageView pro, String imageName)
	{
		Field field;
		try
		{
			field = R.drawable.class.getField(imageName);
			// The field is static, so the instance passed to getInt is not used to read it.
			int i = field.getInt(new R.drawable());
			pro.setImageResource(i);
			pro.setTag(imageName);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Slides the current wrapper out while a new level view, built from the current level and tag,
	 * slides in; isLock is released and the new view started only when the in-animation ends.
	 */
	public void goToNextLevel(final boolean seasonChanged)
	{
		Animation anim_out = AnimationUtils.loadAnimation(Main.this, R.anim.anim_level_out);
		contentLevel.startAnimation(anim_out);
		anim_out.setAnimationListener(new AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
				// Requests a garbage collection as the outgoing level starts to leave, before its
				// images are released.
				System.gc();
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				((LevelView) contentLevel.getChildAt(0)).clearImage();
				((LevelView) contentLevel.getChildAt(0)).destroy();
			}
		});

		// newLevelView reassigns contentGameView here, which is why the out-animation handler
		// reaches the old view through contentLevel.
		final LinearLayout contentLevel2 = newLevelView();

		Animation anim_in = AnimationUtils.loadAnimation(Main.this, R.anim.anim_level_in);
		contentLevel2.startAnimation(anim_in);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		gameView.addView(contentLevel2, params);

		anim_in.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				Main.this.isLock = false;
				// The old wrapper is removed and replaced only at this point, so both wrappers sit
				// in gameView during the transition.
				gameView.removeView(contentLevel);
				contentLevel = contentLevel2;
				contentGameView.start();

				if (seasonChanged)
				{
					if (tag == Levels.SEASON_CHRISTMAS)
					{
						// A season change in this transition swaps the toolbar strip for the
						// Christmas or Valentine version.
						toolBar.setBackgroundResource(R.drawable.ui03d_itembar);
					}
					else if (tag == Levels.SEASON_VALENTINE)
					{
						toolBar.setBackgroundResource(R.drawable.ui04d_itembar);
					}
				}
			}
		});
	}
	
	@Override
	public void loadingIsEnd()
	{
		Log.e("tag", "loadingIsEnd");
		// 从后台返回前台的loading结束后只解锁，其他情况进入下一关
		if(loadingTpye==LoadingType.WITH_BACKGROUND)
		{
				isLock=false;
			}
			else
			{
				goToNextLevel(seasonChanged);
		}
		// The banner returns after either kind of loading; nextLevel had hidden it when the
		// loading started.
		LoadingControl.getInstance().showBanner(Main.this);
	}

	/**
	 * Counts the completion, reports it with the skip flag, clears that flag, and stores
	 * seasonChanged for loadingIsEnd. Either the rate dialog appears, and each of its buttons
	 * starts a loading, or a loading starts right away with the banner hidden; both routes end in
	 * loadingIsEnd.
	 */
	public void nextLevel(final boolean seasonChanged)
	{
		finishLevelCount ++;
		
		if(!isSkipLevel)
		{
			sendLevelCompleteMessage("level_complete", tag,  v_level.getText().toString(), false);
		}	
		else
		{
			sendLevelCompleteMessage("level_complete", tag,  v_level.getText().toString(), true);
		}
		isSkipLevel =false;
		
		this.seasonChanged=seasonChanged;
		if (canRateUs())
		{
			rateUs();
		}
		else
		{
			LoadingControl.getInstance().showLoaing(this,this, LoadingType.WITH_LOADING);
			loadingTpye = LoadingType.WITH_LOADING;
			LoadingControl.getInstance().hideBanner(this);
		}
	}

	/**
	 * Returns the package info for this app, or null when the lookup throws.
	 */
	private static PackageInfo getPackageInfo(Context context)
	{
		PackageInfo pi = null;

		try
		{
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return pi;
	}

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }
   
    /**
     * True from the fifth completion on, on every third one, so on counts 5, 8, 11 and 14, and
     * only while no answer has been stored for this version code.
     */
    public boolean canRateUs(){
    	SharedPreferences settings=getApplicationContext().getSharedPreferences(preferences_Name, MODE_PRIVATE); 
		String strNotSupportRate=versionKey+String.valueOf(getVersionCode(this)); 
		boolean isSupportRate=settings.getBoolean(strNotSupportRate, false);
		return ((finishLevelCount>=5)&&(((finishLevelCount-2)%3)==0)&&(!isSupportRate));
    }

	/**
	 * Splits rate_us_text on '#' into message, rate, decline and later labels, so the string must
	 * hold at least four parts. The dialog cannot be cancelled, so the player must pick one of the
	 * three buttons, and each of them starts the loading that leads to the next level.
	 */
	public void rateUs()
	{
		LoadingControl.getInstance().setAppGoToBackground(false);
		String[] msg = getString(R.string.rate_us_text).split("#");
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL);
		
		String message = msg[0];
		String yes = msg[1];
		String no = msg[2];
		String later = msg[3];
		builder.setCancelable(false);
		builder.setMessage(message);
		// The positive slot carries the decline label and the negative slot carries the rate
		// label; both store the per-version flag that stops canRateUs from offering the dialog
		// again.
		builder.setPositiveButton(no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Log.e("rateus", "no");
				perference.edit().putInt(krete_easonal_time, -1).commit();
				LoadingControl.getInstance().showLoaing(instance, instance, LoadingType.WITH_LOADING);
				loadingTpye = LoadingType.WITH_NORMAL;
				sendRateUsMessage("No, Thanks");
				
				SharedPreferences settings=getApplicationContext().getSharedPreferences(preferences_Name, MODE_PRIVATE); 
				String strNotSupportRate=versionKey+String.valueOf(getVersionCode(Main.this)); 
				Editor editor=settings.edit();
				editor.putBoolean(strNotSupportRate, true);
				editor.apply();
			}
		});
		builder.setNegativeButton(yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Log.e("rateus", "yes");
				SharedPreferences settings=getApplicationContext().getSharedPreferences(preferences_Name, MODE_PRIVATE); 
				String strNotSupportRate=versionKey+String.valueOf(getVersionCode(Main.this)); 
				Editor editor=settings.edit();
				editor.putBoolean(strNotSupportRate, true);
				editor.apply();
				goToPlayStore(false);
				perference.edit().putInt(krete_easonal_time, -1).commit();
				LoadingControl.getInstance().showLoaing(instance, instance, LoadingType.WITH_LOADING);
				loadingTpye = LoadingType.WITH_NORMAL;
				sendRateUsMessage("Rate 100 Floors");
			}
		});
		// Remind me later stores nothing, so the dialog comes back at the next count that
		// qualifies.
		builder.setNeutralButton(later, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Log.e("rateus", "later");
				LoadingControl.getInstance().showLoaing(instance, instance, LoadingType.WITH_LOADING);
				loadingTpye = LoadingType.WITH_NORMAL;
				sendRateUsMessage("Remind me later");
			}
		});
		alertDialog = builder.create();
		alertDialog.show();

	}
	
	/**
	 * Sends a rate_us event whose user_selection is the chosen button text.
	 */
	public void sendRateUsMessage(String selectedButName)
	{
		Bundle b = new Bundle();
		b.putString("user_selection", selectedButName);
		MessageManager.getInstance().sendMessage("rate_us", b);
	}

	/**
	 * With marketScheme set, opens the market: link and falls back to the web page if no app
	 * handles it; otherwise opens the web page directly, and shows a toast when nothing can open
	 * it.
	 */
	public void goToPlayStore(boolean marketScheme)
	{
		try
		{
			try
			{
				if (marketScheme)
				{
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ getPackageName()));
					startActivity(i);
				}
				else
				{
					Intent i = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id="
									+ getPackageName()));
					startActivity(i);
				}
			}
			catch (ActivityNotFoundException e)
			{
				// 打不开时再用网页链接试一次
				Intent i = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ getPackageName()));
				startActivity(i);
			}
		}
		catch (android.content.ActivityNotFoundException anfe)
		{
			Toast.makeText(this, "You don't have any app that can open this link", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds the level view by class name, so main level 42 loads
	 * com.galvavex.android_100fl.levels.Level42, and any failure during the lookup or construction
	 * falls back to Level1. The level is first capped at Global.MAX_LEVEL for every set, the
	 * Christmas and Valentine branches also start their music, and the result is stored in
	 * contentGameView.
	 */
	private LinearLayout newLevelView()
	{
		LevelView levelView = null;

		level = level <= Global.MAX_LEVEL ? level : Global.MAX_LEVEL;

		try
		{
			LevelView level2 = null;
			Class newoneClass = null;
			if (tag == Levels.SEASON_HALLOWEEN)
			{
				newoneClass = Class.forName("com.galvavex.android_100fl.seasons.halloween.LevelHalloween"
						+ (level));
			}
			else if (tag == Levels.SEASON_CHRISTMAS)
			{
				playBgMusic(R.raw.christmas);
				newoneClass = Class.forName("com.galvavex.android_100fl.seasons.christmas.LevelChristmas"
						+ (level));
			}
			else if (tag == Levels.SEASON_VALENTINE)
			{
				playBgMusic(R.raw.valentine);
				newoneClass = Class.forName("com.galvavex.android_100fl.seasons.valentine.LevelValentine"
						+ (level));
			}
			else
			{
				newoneClass = Class.forName("com.galvavex.android_100fl.levels.Level" + (level));
			}
			// getConstructor matches parameter types exactly, so each level class needs a public
			// constructor whose single parameter is of this activity's runtime class.
			Class args = this.getClass();
			Constructor cons = newoneClass.getConstructor(new Class[]
			{ args });
			level2 = (LevelView) cons.newInstance(this);

			levelView = level2;
		}
		catch (Exception e)
		{
			levelView = new Level1(this);
			e.printStackTrace();
		}

		LinearLayout contentLevel = new LinearLayout(this);

		contentLevel.addView(levelView);

		// Callers rely on this assignment: start, destroy and the skip check all act on
		// contentGameView after this call.
		contentGameView = levelView;

		return contentLevel;

	}

	/**
	 * Destroys the current level view and then clears its images; contentGameView is set by
	 * onCreate, so this expects onCreate to have completed.
	 */
	public void destoryGameView()
	{
		contentGameView.destroy();
		contentGameView.clearImage();
	}

	@Override
	protected void onDestroy()
	{
		// Releases the pool so its loaded samples are freed with the activity.
		if (soundPool != null)
			soundPool.release();
		super.onDestroy();
	}

	/**
	 * Restarts the season music and resumes the level and the looping streams that onPause paused.
	 * When no loading is running, the banner is shown and the background flag is checked: a set
	 * flag means a return from the background and starts a locked loading, while a clear flag
	 * means an activity switch and re-arms the flag for the next resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (tag == Levels.SEASON_CHRISTMAS)
			playBgMusic(R.raw.christmas);
		else if (tag == Levels.SEASON_VALENTINE)
			playBgMusic(R.raw.valentine);

		if (contentGameView != null)
			contentGameView.onResume();

		try
		{
			java.util.Iterator<Integer> it = playingSounds.iterator();
			while (it.hasNext())
			{
				soundPool.resume(it.next());
			}
		}
		catch (Exception e)
		{
		}

		// Nothing here runs while a loading is in progress, so a resume during a loading does not
		// start a second one.
		if(!LoadingControl.getInstance().isLoadingIsRun())
		{
			LoadingControl.getInstance().showBanner(this);
			if(LoadingControl.getInstance().isAppGoToBackground())
			{
				Log.e("TAG", "从后台返回前台");
				isLock=true;
				// WITH_BACKGROUND makes loadingIsEnd only unlock the level. WITH_NORMAL and
				// WITH_LOADING advance to the next level.
				loadingTpye = LoadingType.WITH_BACKGROUND;
				LoadingControl.getInstance().showLoaing(this,this, LoadingType.WITH_BACKGROUND);
			}
			else
			{
				Log.e("TAG", "Activity之间的跳转");
				LoadingControl.getInstance().setAppGoToBackground(true);
			}
		}
	}

	/**
	 * The rate dialog is dismissed and dropped, the music stopped, and the level and tag saved for
	 * the next onCreate that gets no level in its intent; then the looping streams and the level
	 * are paused, and the banner is hidden unless closeAD is set.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if(alertDialog!=null)
		{
			alertDialog.dismiss();
			alertDialog = null;
		}

		stopBgMusic();

		perference.edit().putInt(Global.PER_KEY_CURRENTLEVEL, level).putInt(Levels.LEVELTAG, tag)
				.commit();
		try
		{
			java.util.Iterator<Integer> it = playingSounds.iterator();
			while (it.hasNext())
			{
				soundPool.pause(it.next());
			}
		}
		catch (Exception e)
		{

		}

		if (contentGameView != null)
			contentGameView.onPause();

		if (!Global.closeAD)
		{
			LoadingControl.getInstance().hideBanner(this);
		}
	}

	/**
	 * Looks up an R.raw field by name and registers the sample under that name, so
	 * loadSound("door") would load R.raw.door; a second load under the same name replaces the
	 * stored ID.
	 */
	@Override
	public void loadSound(String soundName)
	{

		Class<R.raw> drawable = R.raw.class;
		int soundId = 0;
		try
		{
			Field field = drawable.getField(soundName);
			// The field is static, so the string passed to getInt is not used to read it.
			soundId = field.getInt(field.getName());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		int _soundId = soundPool.load(Main.this, soundId, 0);

		// A load returning 0 rebuilds the whole pool, which re-registers the four built-in sounds,
		// and then retries once.
		if (_soundId == 0)
		{
			sounds.clear();
			soundPool.release();
			soundPool = initSoundpool();
			_soundId = soundPool.load(Main.this, soundId, 0);
		}

		sounds.put(soundName, _soundId);
	}

	/**
	 * Unloads the sample and forgets its name; an unknown name changes nothing.
	 */
	public void removeSound(String soundName)
	{

		Integer sounid = sounds.get(soundName);

		if (soundPool != null && sounds != null && sounid != null)
		{
			soundPool.unload(sounid);
			sounds.remove(soundName);
		}

	}

	/**
	 * Plays once at the stored volume on both channels with priority 0, no loop and normal rate,
	 * and returns the stream ID, or 0 when sound is off, the name is unknown or playing throws.
	 */
	@Override
	public int playSound(String soundName)
	{
		if (Global.soundOff)
			return 0;
		Integer soundId = sounds.get(soundName);
		if (soundId != null && soundId != 0)
		{
			try
			{
				return soundPool.play(soundId, volume, volume, 0, 0, 1);

			}
			catch (Exception e)
			{
			}
		}
		return 0;
	}

	/**
	 * Takes a stream ID returned by playSound or playSoundLoop; any exception is swallowed.
	 */
	public void pauseSound(int soundId)
	{

		try
		{
			soundPool.pause(soundId);
		}
		catch (Exception e)
		{
		}
	}

	public void resumeSound(int soundId)
	{
		try
		{
			soundPool.resume(soundId);

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loops without end (loop -1) and records the stream ID in playingSounds so onPause and
	 * onResume pause and resume it; returns 0 when nothing plays.
	 */
	public int playSoundLoop(String soundName)
	{
		if (Global.soundOff)
			return 0;
		Integer soundId = sounds.get(soundName);
		Integer id = 0;
		if (soundId != null && soundId != 0)
		{
			try
			{
				id = soundPool.play(soundId, volume, volume, 0, -1, 1);
				playingSounds.add(id);
				return id.intValue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Wrapping the ID in an Integer makes remove match by value instead of treating it as a list
	 * index. After stopping the stream, the pool is rebuilt, which leaves only the four built-in
	 * sounds registered and drops any sample added by loadSound.
	 */
	@SuppressLint("UseValueOf")
	public void stopSound(int soundId)
	{

		if (soundId != 0)
			try
			{
				playingSounds.remove(new Integer(soundId));
				soundPool.stop(soundId);
				sounds.clear();
				soundPool.release();
				soundPool = initSoundpool();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	/** 捕获未知异常 */
	public void catchUnknowException()
	{
		// 程序崩溃时触发线程 以下用来捕获程序崩溃异常
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler()
		{
			// Process-wide handler, installed again on each onCreate: it prints the error, starts
			// Loading, finishes this activity and kills the process.
			public void uncaughtException(Thread thread, Throwable ex)
			{
				ex.printStackTrace();
				// 重新启动主页面
				Intent intent = new Intent(Main.this, Loading.class);
				startActivity(intent);
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	 /**
	  * Rebuilds the menu each time it is shown, so its single item, id 1, shows the current sound
	  * state.
	  */
	 @Override
	    public boolean onPrepareOptionsMenu(Menu menu) {
	        menu.clear();
	        if(Global.soundOff)
	        {
	            menu.add(0, 1, 1, R.string.str_soundOff).setIcon(android.R.drawable.ic_lock_silent_mode);
	        }
	        else{
	            menu.add(0, 1, 1, R.string.str_soundOn).setIcon(android.R.drawable.ic_lock_silent_mode_off);

	        }

	        return super.onPrepareOptionsMenu(menu);
	    }
	    /**
	     * Item 1 flips the global sound switch, saves it, and stops the background music or
	     * restarts the season track when sound is turned back on.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        if(item.getItemId()==1)
	        {
	            Global.soundOff = Global.soundOff?false:true;
	            perference.edit().putBoolean(Global.PER_KEY_SOUND, Global.soundOff).commit();
	            if (Global.soundOff)
				{
					stopBgMusic();
				}
				else
				{
					if (tag == Levels.SEASON_CHRISTMAS)
					{
						playBgMusic(R.raw.christmas);
					}
					else if (tag == Levels.SEASON_VALENTINE)
					{
						playBgMusic(R.raw.valentine);
					}
				}
	        }
	        return super.onOptionsItemSelected(item);
	    }

		/**
		 * Optional loading view from the layout; onCreate hides it when it is present.
		 */
		private View interstitialLoadingView;
}
