package com.galvavex.android_100fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SeasonsTest {
	private static final String[] NAMES = { "halloween.LevelHalloween", "christmas.LevelChristmas",
			"valentine.LevelValentine" };
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The silent placeholder clips play as media of their own.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	/** Starts the app, then the seasons list as the tower dial does, and taps level n of a season. */
	private Main openFromList(int tag, int n) {
		App.launch();
		LoadingControl.getInstance().setAppGoToBackground(false);
		Levels list = App.start(new Intent(app, Levels.class).putExtra(Levels.LEVELTAG, Levels.LEVELTAG_SEASONS));
		ListView rows = list.findViewById(R.id.v_gridview);
		// Each season lists 15 at the top down to 1 at the bottom, two a row, Valentine first.
		int row = 8 + 9 * (Levels.SEASON_VALENTINE - tag) - (n - 1) / 2;
		ViewGroup items = (ViewGroup) rows.getAdapter().getView(row, null, rows);
		items.getChildAt((n - 1) % 2).performClick();
		return App.next(list);
	}


	private static String name(int tag, int n) {
		return "com.galvavex.android_100fl.seasons." + NAMES[tag - Levels.SEASON_HALLOWEEN] + n;
	}

	/** Opens the door as a solved level does, taps its next arrow, and waits for the next floor. */
	private static void win(Main main) {
		LevelView view = App.level(main);
		view.openTheDoor();
		App.idle(5000);
		for (Map.Entry<String, DrawableBean> e : view.items.entrySet())
			if (e.getKey().toLowerCase().endsWith("next")) {
				tap(view, e.getKey());
				break;
			}
		App.idle(8000);
	}

	/** Taps the level at (x, y), in screen pixels. */
	private static void tap(LevelView view, float x, float y) {
		App.touch(view, MotionEvent.ACTION_DOWN, x, y);
		App.touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** Taps the middle of the level's item with the given key. */
	private static void tap(LevelView view, String key) {
		DrawableBean b = view.items.get(key);
		tap(view, b.getX() + b.getImage().getWidth() / 2f, b.getY() + b.getImage().getHeight() / 2f);
	}

	/** The clip the audio service is playing, or 0. */
	private static int music() {
		MediaPlayer player = ReflectionHelpers.getField(App.audio, "mediaPlayer");
		return player != null && player.isPlaying() ? shadowOf(player).getSourceResId() : 0;
	}

	@Test
	public void seasonsListOpensALevelWhoseSolutionUnlocksTheNext() {
		String[] keys = { Global.PER_KEY_UNLOCK_HALLOWEEN, Global.PER_KEY_UNLOCK_CHRISTMAS,
				Global.PER_KEY_UNLOCK_VALENTINE };
		for (int tag = Levels.SEASON_HALLOWEEN; tag <= Levels.SEASON_VALENTINE; tag++) {
			Main main = openFromList(tag, 1);
			assertEquals(name(tag, 1), App.level(main).getClass().getName());
			win(main);
			assertEquals(name(tag, 2), App.level(main).getClass().getName());
			assertEquals(2, App.prefs().getInt(keys[tag - Levels.SEASON_HALLOWEEN], 0));
			assertEquals(2, openFromList(tag, 2).level);
			System.out.println("season " + tag + ": level 1 solved, level 2 is up and open in the list");
		}
	}

	@Test
	public void lastLevelsLeadToTheNextSeasonWithItsMusic() {
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK_HALLOWEEN, 15)
				.putInt(Global.PER_KEY_UNLOCK_CHRISTMAS, 15).commit();
		Main main = openFromList(Levels.SEASON_HALLOWEEN, 15);
		assertEquals(0, music());
		win(main);
		assertEquals(name(Levels.SEASON_CHRISTMAS, 1), App.level(main).getClass().getName());
		assertEquals(R.raw.christmas, music());

		main = openFromList(Levels.SEASON_CHRISTMAS, 15);
		assertEquals(R.raw.christmas, music());
		win(main);
		assertEquals(name(Levels.SEASON_VALENTINE, 1), App.level(main).getClass().getName());
		assertEquals(R.raw.valentine, music());
		// Sound off in the menu silences it, and it stays off when the game comes back.
		shadowOf(main).clickMenuItem(1);
		App.lifecycle(main).pause().resume();
		assertEquals(0, music());
	}

	@Test
	public void everySeasonLevelBuildsAndDrawsItsFirstFrame() {
		App.launch(); // sets the screen scale the levels are laid out with
		for (int tag = Levels.SEASON_HALLOWEEN; tag <= Levels.SEASON_VALENTINE; tag++)
			for (int n = 1; n <= 15; n++) {
				Main main = App.start(new Intent(app, Main.class).putExtra(Global.LEVEL, n).putExtra(Levels.LEVELTAG, tag));
				LevelView view = App.level(main);
				assertEquals(name(tag, n), view.getClass().getName());
				view.draw(new Canvas(Bitmap.createBitmap(main.screenWidth, main.screenHeight, Bitmap.Config.ARGB_8888)));
				App.lifecycle(main).pause().stop().destroy();
			}
	}

	/** Solves Christmas 1's lock and taps the next arrow twice in a row: Christmas 2 comes up, not 3. */
	@Test
	public void christmas1NextArrowTappedTwiceGoesOnOneLevel() {
		Main main = openFromList(Levels.SEASON_CHRISTMAS, 1);
		LevelView view = App.level(main);
		// wheels 0-0-0-0 to 1-2-2-5: top 1 four times, bottom 2 three times, top 3 once, top 4 four times
		for (String key : ("arrow_top_1 arrow_top_1 arrow_top_1 arrow_top_1 arrow_buttom_2 arrow_buttom_2 arrow_buttom_2"
				+ " arrow_top_3 arrow_top_4 arrow_top_4 arrow_top_4 arrow_top_4").split(" "))
			tap(view, key);
		assertTrue(view.isOpen());
		App.idle(5000);
		tap(view, "str_arrow_next");
		App.idle(100);
		tap(view, "str_arrow_next");
		assertEquals("floor reached", 2, main.level);
		App.idle(8000);
		assertEquals(name(Levels.SEASON_CHRISTMAS, 2), App.level(main).getClass().getName());
	}

	/** Taps Halloween 1's door keypad on its bottom right corner pixel: nothing breaks and nothing is typed. */
	@Test
	public void halloween1TapOnTheDoorsCornerTypesNothing() {
		Main main = openFromList(Levels.SEASON_HALLOWEEN, 1);
		LevelView view = App.level(main);
		DrawableBean door = view.items.get("door_left");
		tap(view, door.getX() + door.getImage().getWidth(), door.getY() + door.getImage().getHeight());
		assertEquals("", ReflectionHelpers.getField(view, "contentText"));
		// a tap inside the keypad still types
		tap(view, door.getX() + door.getImage().getWidth() / 2f, door.getY() + door.getImage().getHeight() / 2f);
		assertEquals(1, ReflectionHelpers.<String>getField(view, "contentText").length());
	}

	/** Draws Christmas 14's path and taps replay at once: the rebuilt floor takes input again. */
	@Test
	public void christmas14ReplayRightAfterTheSolveLeavesNoLock() {
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK_CHRISTMAS, 14).commit();
		Main main = openFromList(Levels.SEASON_CHRISTMAS, 14);
		LevelView view = App.level(main);
		// the dots' design corners, in the path's order
		int[] dots = { 151, 540, 315, 540, 479, 540, 479, 463, 479, 311, 397, 311, 315, 311, 233, 311, 233, 387,
				397, 387, 397, 463, 315, 463, 233, 463, 151, 463, 151, 311, 151, 235, 315, 235, 479, 235 };
		float s = 0.75f * Global.zoomRate;
		for (int i = 0; i < dots.length; i += 2)
			tap(view, dots[i] * s + 2, dots[i + 1] * s + 2);
		assertTrue(view.isOpen());
		App.click(main, R.id.v_replay);
		App.idle(5000);
		assertFalse("the floor stays locked", main.isLock);
	}
}
