/*
 * Holds process-wide static settings and constants for the game. These cover level caps for the
 * main and seasonal level sets, unlock counters that other code can change, the string keys under
 * which progress and settings are named, door animation timing, screen scaling and margins, and
 * resource names for toolbar items. The non-final fields are plain statics with no
 * synchronization, so any class can overwrite them, and their values last only as long as the
 * process.
 */
package com.galvavex.android_100fl;

public class Global {
	/**
	 * Starts at 1, so only the first main level counts as unlocked until other code raises this
	 * counter.
	 */
	public static int MAX_UNLOCK_LEVEL = 1;
	/**
	 * Starts at 101 because LevelView.victory shows levels above 100 with 100 subtracted, so this
	 * starting value displays as level 1.
	 */
	public static int MAX_UNLOCK_LEVEL_ANNEX = 101;
	
	public static int MAX_UNLOCK_LEVEL_HALLOWEEN = 1;
	public static int MAX_UNLOCK_LEVEL_CHRISTMAS = 1;
	public static int MAX_UNLOCK_LEVEL_VALENTINE = 1;
	
	/**
	 * LevelView.victory uses this cap for non-seasonal tags. A level at or past 140 is still
	 * incremented and unlocked, but no next level is loaded.
	 */
	public static final int MAX_LEVEL = 140;
	
	public static final int MAX_LEVEL_SEASONS = 30;

	/**
	 * Each seasonal set has 15 levels. Finishing the 15th Halloween or Christmas level makes
	 * LevelView.victory move on to the next season.
	 */
	public static final int MAX_HALLOWEEN = 15;
	public static final int MAX_CHRISTMAS = 15;
	public static final int MAX_VALENTINE = 15;
	
	public static boolean isDebug;
	public static boolean soundOff;

	public static String PERFERENCE_NAME = "floors";
	public static String PER_KEY_UNLOCK = "unlockLevel";
	public static String PER_KEY_UNLOCK_ANNEX = "unlockLevelannex";
	
	public static String PER_KEY_UNLOCK_HALLOWEEN = "unlockLevelSeasons";
	public static String PER_KEY_UNLOCK_CHRISTMAS = "unlockLevelChristmas";
	public static String PER_KEY_UNLOCK_VALENTINE = "unlockLevelValentine";
	
	/**
	 * Unlike most keys here, these two are final and cannot be reassigned at runtime.
	 */
	public static final String kread_easonal_time	= "kread_easonal_time";
	public static final String kread_kannex_time	= "kread_kannex_time";
	
	public static String PER_KEY_CURRENTLEVEL = "currentLevel";
	public static String PER_KEY_SKIP = "skip";
	public static String PER_KEY_REWARD_SKIP = "rawardSkip";
	public static String PER_KEY_SOUND = "sound";
	public static String PER_KEY_COMPLETEMAIN = "completeMain";
	public static String PER_KEY_FIRSTRUN = "firstRun";
	public static String PER_KEY_REMOVE_AD = "remove_ad";

	/**
	 * Product identifiers used for in-app purchases.
	 */
	public static String IAP_BILLING_NAME = "com.galvavex.android_100fl.removeads";
	public static String IAP_BILLING_KEY = "com.galvavex.android_100fl.billing_5masterkeys";
	public static String LEVEL = "level";
	public static boolean closeAD = false;

	public static int DOORANIMTIME = 300;// unit by milli second.
	public static int THREADSLEEPTIME = 20;// unit by milli second
	public static float DOORMOVESTEP = 8;
	public static int RESWIDTH = 480;
	/**
	 * LevelViewExtend copies this into its scale when it is constructed and passes it to every
	 * bean it creates, so changing it later affects only beans created after the change.
	 */
	public static float zoomRate = 1;
	public static float zoomRateRes = 1;

	public static int SCREENRATATION = 0;
	public static int SKIP = 0;

	public static int MARGIN_LEFT = 0;
	public static int MARGIN_TOP = 0;
	public static int MARGIN_RIGHT = 0;
	public static int MARGIN_BOTTOM = 0;

	public static int platform = 32; 

	public static final float	LIMIT_RES_RATE		= 0.69f;
	

	public static final String hint = "level_s006_toolbar_hint";

	public static final String chess = "level_s018_chess";

	// -- special item
	public static final String hammer_pro = "level013_toolbar_hammer_hd";
	public static final String screwdriver_pro = "level016_toolbar_screwdriver_hd";
	public static final String board_pro = "level016_toolbar_board_hd";
	public static final String brush = "level91_toolbar_brush";
	public static final String knife = "level045_knife_toolbar_hd";// knife
	public static final String obstacleBall = "level037_obstacle3_hd";
	public static final String board = "level068_toolbar_board";
	public static final String str_torch_pro = "level059_toolbar_torch";
	public static final String paper = "level097_toolbar_paper";

	// ---------
	// pay
	public static final String PUBLICKEY						= "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAibNP9RzxaMC9DJJhaNg9P6YFaayOB80yjEvgjqqhJ3ipkC/CHmrg9EEBJchulyBmGNW4zObWhHzwVmL91IHi9zLh5sZu3lZrcf2CKYspcPxpPzthJPsZsPSfjtlctu+TfvKSWgDYMf6uClMMcXumKran49EQsl5OjWHyksZu2GcZaRkIAmx0UvmTX2ELMDvLEC0SLd7ZQ93cBcFtRgzBHPQqt/oBaUInFJIiRct+9xSMO8do7rD32riDkZye76JngG/ESqyuTizg9tkVTN3zntoFHyjrqvoqqvbv+F6EJmx2cFnFXhQwLq26S7L+fSgUbJkACKZ/kHZTKnAZ0hE5KwIDAQAB";

	/**
	 * Ad placement identifiers, with separate banner and full-screen values for phones and
	 * tablets.
	 */
	public static String STR_BANNER_PHONE = "MoPub_phone_banner";
	public static String STR_FULLSCREEN_PHONE = "MoPub_phone_fullscreen";

	public static String STR_BANNER_TABLET = "MoPub_tablet_banner";
	public static String STR_FULLSCREEN_TABLET = "MoPub_tablet_fullscreen";
	
}
