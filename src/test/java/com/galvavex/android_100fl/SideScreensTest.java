/*
 * Robolectric tests that drive the side screens around play and check what each one starts, shows,
 * plays and stores. Covered are the skip dialog's video and key paths, the last floor's
 * congratulations, sounds that were not preloaded, the menu's sound, delete and language options,
 * the More page, and the rate-us prompt. Global's static fields and the app's preferences are
 * shared by the app and the test, so tests set them before launch and read them afterwards. The
 * SoundPool checks use the pool held by App.audio, which is read by reflection.
 */
package com.galvavex.android_100fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.common.android.ads.RewardedAds;
import com.common.android.utils.UDID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * RobolectricTestRunner runs each test against shadows of the Android classes, which record
 * dialogs, started intents, playbacks and media players for the assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

	/**
	 * Clicks the dialog's real button for which, so the listener the app gave that button runs,
	 * then calls App.idle(0) before the caller's next assertion.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		App.idle(0);
	}

	private static String message(AlertDialog dialog) {
		// getMessage gives a CharSequence, hence toString for comparing with getString results.
		return shadowOf(dialog).getMessage().toString();
	}

	private static ShadowSoundPool pool() throws Exception {
		// AudioService keeps its SoundPool in the private field "sp"; renaming that field makes
		// getDeclaredField throw NoSuchFieldException and fails every sound check.
		java.lang.reflect.Field sp = AudioService.class.getDeclaredField("sp");
		sp.setAccessible(true);
		return shadowOf((SoundPool) sp.get(App.audio));
	}

	private static boolean played(int rawId) throws Exception {
		// The pool is looked up again on each call, so this checks whatever pool App.audio holds
		// at that moment.
		return pool().wasResourcePlayed(rawId);
	}

	/** From the menu's Continue to a floor whose skip button started the skip dialog for a result. */
	private static Main skipping() {
		Activity menu = App.launch();
		App.click(menu, R.id.btn_contiue);
		Main main = App.next(menu);
		App.click(main, R.id.btn_skip);
		// Main is paused because DialogActivity was started over it; the tests call receiveResult
		// before resume, the order in which Android delivers onActivityResult.
		App.lifecycle(main).pause();
		return main;
	}

	@Test
	public void withoutKeysAVideoSkipOpensTheDoorAndSpendsNoKey() {
		// Under this preference the test expects the use-key button to bring up the watch-video
		// prompt checked below.
		App.prefs().edit().putBoolean(Global.PER_KEY_REWARD_SKIP, true).commit();
		Main main = skipping();
		// The intent Main started for a result; it is handed back with receiveResult to return the
		// dialog's answer.
		Intent ask = App.fired(main);
		DialogActivity dialog = App.start(ask);

		App.click(dialog, R.id.btn_getGuide);
		Intent guide = App.fired(dialog);
		assertEquals(Intent.ACTION_VIEW, guide.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.galvavex.android_100floors_guide",
				guide.getDataString());

		App.click(dialog, R.id.btn_useKey);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialog.getString(R.string.watch_video_msg), message(prompt));
		// The negative button answers the video prompt, yet the dialog stays open: the ads stub
		// only reports NO_FILL, so the reward must come from the test hook.
		press(prompt, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dialog.isFinishing());
		// reportRewardForTest returns true only if a rewarded listener is registered, so this also
		// proves DialogActivity registered one.
		assertTrue(RewardedAds.reportRewardForTest("keys", 1, true));
		assertTrue(dialog.isFinishing());
		// Result code 4 marks a video skip; 3 marks a key skip in the next test.
		assertEquals(4, shadowOf(dialog).getResultCode());

		shadowOf(main).receiveResult(ask, 4, null);
		App.lifecycle(main).resume();
		assertTrue(App.level(main).isOpen());
		// The video skip spends nothing: the key count stays 0, in memory and in the preferences.
		assertEquals(0, Global.SKIP);
		assertEquals(0, App.prefs().getInt(Global.PER_KEY_SKIP, 0));
	}

	@Test
	public void aKeySkipOnFloor100SpendsAKeyAndEndsInCongratulations() throws Exception {
		// Floor 100 is both the highest unlocked and the current floor, so opening it should end
		// the game.
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK, 100).putInt(Global.PER_KEY_CURRENTLEVEL, 100).commit();
		Main main = skipping();
		Intent ask = App.fired(main);
		assertTrue(played(R.raw.button));
		DialogActivity dialog = App.start(ask);

		App.click(dialog, R.id.btn_useKey);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// "#0" in the confirmation is replaced by the key count, 2 here; spending one leaves 1, as
		// checked below.
		assertEquals(dialog.getString(R.string.str_skip).replace("#0", "2"), message(confirm));
		press(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(dialog.isFinishing());
		assertEquals(3, shadowOf(dialog).getResultCode());

		shadowOf(main).receiveResult(ask, 3, null);
		App.lifecycle(main).resume();
		assertEquals(1, Global.SKIP);
		assertEquals(1, App.prefs().getInt(Global.PER_KEY_SKIP, -1));

		// After 1500 frames of the floor's view, Main is expected to have started
		// CongratulationActivity.
		App.frames(App.level(main), 1500);
		Intent congrats = App.fired(main);
		assertEquals(CongratulationActivity.class.getName(), congrats.getComponent().getClassName());
		Activity end = App.start(congrats);
		App.idle(1000);
		assertTrue(played(R.raw.pass1));
		// The annex button opens SelectActivity and closes the congratulations screen.
		App.click(end, R.id.btn_gotoannex);
		assertEquals(SelectActivity.class.getName(), App.fired(end).getComponent().getClassName());
		assertTrue(end.isFinishing());
	}

	/** A sound the service was not given beforehand is loaded once and plays when ready; an unknown name plays nothing. */
	@Test
	public void theAudioServicePlaysASoundNotPreloadedOnceItIsLoaded() throws Exception {
		App.launch();
		// An unknown sound name gives 0 and plays nothing.
		assertEquals(0, App.audio.playSound("no_such_sound"));
		App.audio.playSound("pass1");
		// The first request only starts loading pass1, so the shadow pool has recorded no playback
		// yet.
		assertFalse(played(R.raw.pass1));
		// Reports the load as finished; the test expects the waiting request to play then.
		pool().notifyResourceLoaded(R.raw.pass1, true);
		App.audio.playSound("pass1");
		List<ShadowSoundPool.Playback> plays = pool().getResourcePlaybacks(R.raw.pass1);
		// One playback from the waiting request and one from the later call: 2 in all, both with
		// the same sound id, so pass1 was loaded only once.
		assertEquals(2, plays.size());
		assertEquals(plays.get(0).soundId, plays.get(1).soundId);
	}

	@Test
	public void menuOptionsSwitchSoundDeleteProgressAndLanguageAndSurviveARestart() {
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK, 7).putInt(Global.PER_KEY_CURRENTLEVEL, 7).commit();
		List<MediaPlayer> players = new ArrayList<>();
		// Robolectric's MediaPlayer shadow needs media info for each data source; this gives every
		// source empty default info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Activity menu = App.launch();
		// At launch the key count is 2 and the unlock level is read back from the preferences, 7
		// here.
		assertEquals(2, Global.SKIP);
		assertEquals(7, Global.MAX_UNLOCK_LEVEL);

		// Each select returns the sound item's new title: after turning sound off it offers "sound
		// on", and the off state is stored under PER_KEY_SOUND.
		assertEquals(menu.getString(R.string.str_soundOn), App.select(menu, 1));
		assertTrue(Global.soundOff);
		assertTrue(App.prefs().getBoolean(Global.PER_KEY_SOUND, false));
		assertEquals(menu.getString(R.string.str_soundOff), App.select(menu, 1));
		// Turning sound back on creates a new player, so the newest one in the list is the menu
		// music.
		MediaPlayer music = players.get(players.size() - 1);
		assertEquals(R.raw.valentine, shadowOf(music).getSourceResId());
		assertTrue(music.isLooping() && music.isPlaying());
		App.select(menu, 1);
		// END is the state after release(), so turning sound off releases the music player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

		App.select(menu, 2);
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.deleteConfirm), message(delete));
		press(delete, AlertDialog.BUTTON_POSITIVE);
		assertFalse(App.prefs().contains(Global.PER_KEY_UNLOCK));
		assertFalse(App.prefs().contains(Global.PER_KEY_CURRENTLEVEL));
		assertEquals(1, Global.MAX_UNLOCK_LEVEL);

		// a new process: statics start over, only the preferences remain
		Global.soundOff = false;
		Global.SKIP = 0;
		Global.MAX_UNLOCK_LEVEL = 7;
		menu = App.launch();
		assertTrue(Global.soundOff);
		assertEquals(2, Global.SKIP);
		assertEquals(1, Global.MAX_UNLOCK_LEVEL);

		App.select(menu, 4);
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		// Item 7 of the language list is French; choosing it and pressing OK changes the locale,
		// closes the menu and restarts Loading.
		assertEquals("French", shadowOf(languages).getItems()[7].toString());
		shadowOf(languages).clickOnItem(7);
		press(languages, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Locale.FRENCH, menu.getResources().getConfiguration().locale);
		assertTrue(menu.isFinishing());
		assertEquals(Loading.class.getName(), App.fired(menu).getComponent().getClassName());
	}

	@Test
	public void moreShowsTheStudioPageOrInDebugTheRecordedEvents() {
		Activity menu = App.launch();
		App.click(menu, R.id.btn_more);
		MoreGames more = App.next(menu);
		WebView web = more.findViewById(R.id.more_game_view);
		// The page URL is built from the locale's language, the device id, the model with spaces
		// turned into underscores, and the OS release.
		String page = "http://127.0.0.1:8080/more/android_100fl/"
				+ more.getResources().getConfiguration().locale.getLanguage() + "/" + UDID.getUDID(more)
				+ "/?model=" + Build.MODEL.replace(" ", "_") + "&sysVer=" + Build.VERSION.RELEASE
				+ "&bundleVer=1.0&bundleID=com.galvavex.android_100fl&platform=32";
		assertEquals(page, shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A market link is handled with an ACTION_VIEW intent and not loaded in the view.
		assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
		Intent store = App.fired(more);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=x", store.getDataString());
		// Any other link is loaded in the web view itself and starts no intent.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/x"));
		assertNull(App.fired(more));
		assertEquals("http://127.0.0.1:8080/x", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).pushEntryToHistory(page);
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:8080/x");
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		more.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// With two history entries, back goes back one page; the second back finishes MoreGames.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(more.isFinishing());
		more.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(more.isFinishing());

		// With this debug flag the More button opens a list of the recorded events; the levels
		// click is the one event recorded here.
		MessageManager.getInstance().isDebugShowMessage = true;
		App.click(menu, R.id.btn_levels);
		App.fired(menu);
		App.click(menu, R.id.btn_more);
		ListView events = App.next(menu).findViewById(R.id.message_list_id);
		assertEquals(1, events.getAdapter().getCount());
		assertEquals("main_screen_action|action=levels", events.getAdapter().getItem(0));
	}

	@Test
	public void rateUsComesAtTheFifthFinishedFloorAndRemembersAYesOrNo() {
		App.prefs().edit().putBoolean(Global.PER_KEY_FIRSTRUN, false).commit();
		Activity menu = App.launch();
		// With 4 floors already finished, finishing this one makes 5, when the rate-us prompt is
		// due.
		Main.finishLevelCount = 4;
		App.click(menu, R.id.btn_contiue);
		Main main = App.next(menu);
		LevelView floor = App.level(main);
		// Touch points are given in layout units and scaled to pixels by 0.75 times
		// Global.zoomRate; with zoomRate 2, x 567 becomes 850.5.
		float px = 0.75f * Global.zoomRate;
		floor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 567 * px, 335 * px, 0));
		App.idle(1000);
		floor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 293 * px, 352 * px, 0));

		// The text splits on '#' into the message, then the labels of the negative, positive and
		// neutral buttons.
		String[] text = main.getString(R.string.rate_us_text).split("#");
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text[0], message(rate));
		assertEquals(text[3], rate.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		press(rate, AlertDialog.BUTTON_NEUTRAL);
		// The neutral answer keeps the prompt due later; the positive one ends it and starts
		// nothing.
		assertTrue(main.canRateUs());

		main.rateUs();
		rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text[2], rate.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		press(rate, AlertDialog.BUTTON_POSITIVE);
		assertFalse(main.canRateUs());
		assertNull(App.fired(main));

		// Clearing Main's preferences makes the prompt due again for the negative path, which ends
		// it and opens the store page.
		main.getSharedPreferences(Main.preferences_Name, Context.MODE_PRIVATE).edit().clear().commit();
		main.rateUs();
		rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text[1], rate.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		press(rate, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.canRateUs());
		Intent store = App.fired(main);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.galvavex.android_100fl",
				store.getDataString());
	}
}
