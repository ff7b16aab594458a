/*
 * Robolectric tests that drive the main tower's level screen. They start Main or the Levels list
 * with intents, press level items by their drawn positions, and advance time with App.idle or
 * App.frames. They then check the level shown, the toolbar slot tags, and the saved preferences.
 * Preferences written before App.launch set the unlocked and current levels a test starts from.
 * Each helper that starts an activity first sets the loading controller's background flag to
 * false.
 */
package com.galvavex.android_100fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The main tower (levels 1-100) in Main: opening, solving, toolbar, replay/home/back. */
@RunWith(RobolectricTestRunner.class)
public class MainTowerTest {
	/**
	 * The tag the first toolbar slot carries once level 2's hidden button is picked up. It is also
	 * the string saved under Main.PROPERTY_KEY after that level is solved.
	 */
	private static final String BUTTON = "level002_toolbar_button_hd";

	/** Starts Main with the extras a tap in the level list gives it. */
	private static Main open(Activity from, int level, int tag) {
		LoadingControl.getInstance().setAppGoToBackground(false);
		// The level number travels under Global.LEVEL and the tower under Levels.LEVELTAG.
		// App.start returns the created activity, typed here as Main.
		return App.start(new Intent(from, Main.class).putExtra(Global.LEVEL, level).putExtra(Levels.LEVELTAG, tag));
	}

	/** Starts the main tower's list as the dial's Levels panel does. */
	private static Levels list(Activity from) {
		LoadingControl.getInstance().setAppGoToBackground(false);
		return App.start(new Intent(from, Levels.class));
	}


	/**
	 * Combines the level view's class name with the label text, so "Level4 4" checks both the
	 * class that was built and the number shown.
	 */
	private static String shown(Main m) {
		return App.level(m).getClass().getSimpleName() + " " + ((TextView) m.findViewById(R.id.v_level)).getText();
	}

	/** The item of level n in the main tower's list, built by its own adapter. */
	private static View listItem(Levels list, int n) {
		ListView lv = list.findViewById(R.id.v_gridview);
		ListAdapter a = lv.getAdapter();
		// The list holds two levels a row, highest at the top, with a help row last. Level n sits
		// in row count - 2 - (n - 1) / 2, child (n - 1) % 2. With 51 rows, level 5 is row 51 - 2 -
		// 2 = 47, child 0, and level 6 is row 47, child 1.
		return ((ViewGroup) a.getView(a.getCount() - 2 - (n - 1) / 2, null, lv)).getChildAt((n - 1) % 2);
	}


	/**
	 * Press and release at the same point, 3 px right of and below the item's top-left corner, so
	 * the touch lands on the item.
	 */
	private static void tap(LevelView v, String item) {
		DrawableBean b = v.items.get(item);
		App.touch(v, MotionEvent.ACTION_DOWN, b.getX() + 3, b.getY() + 3);
		App.touch(v, MotionEvent.ACTION_UP, b.getX() + 3, b.getY() + 3);
	}

	/** Level2: drags the obstacle aside and picks up the button it hid. */
	private static void pickUpButton(LevelView v) {
		DrawableBean ob = v.items.get("obstacle");
		App.touch(v, MotionEvent.ACTION_DOWN, ob.getX() + 3, ob.getY() + 3);
		// The drag keeps the obstacle's height and ends at x 10, moving it off the button so the
		// following tap reaches the button.
		App.touch(v, MotionEvent.ACTION_MOVE, 10, ob.getY() + 3);
		App.touch(v, MotionEvent.ACTION_UP, 10, ob.getY() + 3);
		tap(v, "arrows_on");
	}

	@Test
	public void continueAndTheLevelListOpenTheirLevel() {
		// Unlocked up to 5 with 4 current: Continue must open level 4, the list must open level 5,
		// and level 6 must stay locked.
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK, 5).putInt(Global.PER_KEY_CURRENTLEVEL, 4).commit();
		Activity menu = App.launch();
		App.click(menu, R.id.btn_contiue);
		assertEquals("Level4 4", shown(App.next(menu)));

		Levels list = list(menu);
		// A locked list item carries no click listener.
		assertFalse(listItem(list, 6).hasOnClickListeners());
		listItem(list, 5).performClick();
		assertEquals("Level5 5", shown(App.next(list)));
	}

	@Test
	public void solvingLevel1MovesToLevel2AndOpensItInTheList() {
		Activity menu = App.launch();
		App.click(menu, R.id.btn_contiue);
		Main main = App.next(menu);
		LevelView v = App.level(main);
		tap(v, "app_first_tutorial_button");
		tap(v, "arrow_up");
		// App.idle advances time so each step's animation ends before the next tap. The 8000 ms
		// wait covers the move to the next floor.
		App.idle(2000);
		tap(v, "arrow_next");
		App.idle(8000);
		assertEquals("Level2 2", shown(main));
		// Solving level 1 raises both the unlocked and the current level to 2.
		assertEquals(2, App.prefs().getInt(Global.PER_KEY_UNLOCK, 0));
		assertEquals(2, App.prefs().getInt(Global.PER_KEY_CURRENTLEVEL, 0));

		Levels list = list(menu);
		assertEquals("2", ((TextView) listItem(list, 2).findViewById(R.id.ItemText1)).getText());
		assertTrue(listItem(list, 2).hasOnClickListeners());
		assertFalse(listItem(list, 3).hasOnClickListeners());
	}

	@Test
	public void solvingLevel100OpensTheCongratulations() {
		Activity menu = App.launch();
		Main main = open(menu, 100, Levels.LEVELTAG_MAIN);
		LevelViewExtend v = (LevelViewExtend) App.level(main);
		// slides row 0 from column 0, row 1 from 2, row 2 from 4, row 3 from 5 to the right
		int[][] moves = { { 0, 223 }, { 2, 308 }, { 4, 394 }, { 5, 478 } };
		for (int[] m : moves) {
			// Design columns are 48 units wide from x 131, and each touch lands 10 units into the
			// cell. Column 2 at row top 308 gives design point (237, 318), which convertCoordinate
			// turns into screen pixels.
			float x = v.convertCoordinate(131 + 48 * m[0] + 10), y = v.convertCoordinate(m[1] + 10);
			App.touch(v, MotionEvent.ACTION_DOWN, x, y);
			// A 20 px move to the right slides the row. The 300 frames that follow let it settle
			// before the next drag.
			App.touch(v, MotionEvent.ACTION_MOVE, x + 20, y);
			App.touch(v, MotionEvent.ACTION_UP, x + 20, y);
			App.frames(v, 300);
		}
		App.frames(v, 1500);
		assertTrue(App.next(main) instanceof CongratulationActivity);
		assertTrue(main.isFinishing());
		// Solving level 100 stores 101 as unlocked, one past the tower's end.
		assertEquals(101, App.prefs().getInt(Global.PER_KEY_UNLOCK, 0));
	}

	@Test
	public void anItemPickedUpShowsInTheToolbarSelectsAndIsSaved() {
		Activity menu = App.launch();
		Main main = open(menu, 2, Levels.LEVELTAG_MAIN);
		LevelView v = App.level(main);
		pickUpButton(v);
		View slot = main.findViewById(R.id.v_pro1);
		assertEquals(BUTTON, slot.getTag());
		// Clicking the slot toggles it: the first click makes it selectPro, and the second clears
		// selectPro.
		App.click(main, R.id.v_pro1);
		assertSame(slot, main.selectPro);
		App.click(main, R.id.v_pro1);
		assertNull(main.selectPro);

		App.click(main, R.id.v_pro1);
		tap(v, "arrows"); // the selected button goes into the panel
		assertNull(slot.getTag());
		tap(v, "arrows");
		App.idle(2000);
		tap(v, "arrow_next");
		App.idle(8000);
		// After the solve the picked-up button is saved as the properties string, and Continue
		// then restores it into propertys.
		assertEquals(BUTTON, App.prefs().getString(Main.PROPERTY_KEY, ""));

		App.click(menu, R.id.btn_contiue);
		Main again = App.next(menu);
		assertEquals("Level3 3", shown(again));
		// Joining with "#" gives BUTTON alone only when propertys holds that single entry.
		assertEquals(BUTTON, String.join("#", again.propertys));
	}

	@Test
	public void replayResetsHomeLeavesAndBackSavesThePosition() {
		Activity menu = App.launch();
		Main main = open(menu, 2, Levels.LEVELTAG_MAIN);
		LevelView v = App.level(main);
		// The obstacle's start x is kept to check that replay puts it back.
		float x = v.items.get("obstacle").getX();
		pickUpButton(v);
		App.click(main, R.id.v_replay);
		App.idle(1000);
		LevelView fresh = App.level(main);
		// Replay builds a new LevelView rather than resetting the old one, and the toolbar slot
		// loses its item.
		assertNotSame(v, fresh);
		assertEquals(x, fresh.items.get("obstacle").getX(), 0);
		assertNull(main.findViewById(R.id.v_pro1).getTag());
		App.click(main, R.id.v_home);
		assertTrue(main.isFinishing());
		// Home finishes Main and starts no other activity.
		assertNull(App.fired(main));

		Main third = open(menu, 3, Levels.LEVELTAG_MAIN);
		// Back finishes Main, and level 3 is then the current level, so Continue opens Level3.
		third.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(third.isFinishing());
		App.lifecycle(third).pause().stop().destroy();
		App.click(menu, R.id.btn_contiue);
		assertEquals("Level3 3", shown(App.next(menu)));
	}

	/** Level75, design point (x, y) below the top of the given rope, where a weight hangs on it. */
	private static void onRope(LevelView v, String rope, int action, int x, int y) {
		DrawableBean r = v.items.get(rope);
		// Offsets are design units scaled by Global.zoomRate from the rope's drawn corner. At
		// zoomRate 1.5, (20, 470) lands 30 px right of and 705 px below that corner.
		App.touch(v, action, r.getX() + x * Global.zoomRate, r.getY() + y * Global.zoomRate);
	}

	/** Level75: the weight from the toolbar counts on the balance only once it hangs on a rope. */
	@Test
	public void level75WeighsTheToolbarWeightOnlyOnARope() throws Exception {
		Activity menu = App.launch();
		Main main = open(menu, 75, Levels.LEVELTAG_MAIN);
		LevelView v = App.level(main);
		View slot = main.findViewById(R.id.v_pro1);
		tap(v, "weight0"); // off the right rope, into the toolbar
		App.click(main, R.id.v_pro1);
		// Dropping the selected weight on the left rope empties the slot, while a drop at (10, 10)
		// off the ropes returns it to the slot.
		onRope(v, "rope_l", MotionEvent.ACTION_DOWN, 20, 470);
		onRope(v, "rope_l", MotionEvent.ACTION_UP, 20, 470);
		assertNull(slot.getTag());
		tap(v, "weight0"); // off the left rope again
		App.click(main, R.id.v_pro1);
		App.touch(v, MotionEvent.ACTION_DOWN, 10, 10); // dropped beside the ropes
		App.touch(v, MotionEvent.ACTION_UP, 10, 10);
		assertEquals("level075_toolbar_weight", slot.getTag());
		for (int i = 1; i <= 3; i++) { // 3, 5 and 7 on the right rope: 28 left, 29 right
			DrawableBean w = v.items.get("weight" + i);
			App.touch(v, MotionEvent.ACTION_DOWN, w.getX() + 3, w.getY() + 3);
			onRope(v, "rope_r", MotionEvent.ACTION_MOVE, 23, 473);
			onRope(v, "rope_r", MotionEvent.ACTION_UP, 23, 473);
		}
		// The test waits 1500 ms of real time as well as idling the looper before reading the
		// lights.
		Thread.sleep(1500);
		App.idle(0);
		// Passes when both lights draw the very same image object.
		assertSame(v.items.get("light0").getImage(), v.items.get("light1").getImage());
	}

	/** Replaying an earlier level never lowers the saved progress of its tower. */
	@Test
	public void solvingAnEarlierLevelKeepsTheProgress() {
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK, 10).putInt(Global.PER_KEY_UNLOCK_ANNEX, 120).commit();
		Activity menu = App.launch();
		// Each victory is won on a level below the stored progress: level 1 under 10 in the main
		// tower, and 105 under 120 in the annex.
		App.level(open(menu, 1, Levels.LEVELTAG_MAIN)).victory();
		App.level(open(menu, 105, Levels.LEVELTAG_ANNEX)).victory();
		assertEquals(10, App.prefs().getInt(Global.PER_KEY_UNLOCK, 0));
		assertEquals(120, App.prefs().getInt(Global.PER_KEY_UNLOCK_ANNEX, 0));
		// The static copies in Global must keep the higher values too, not only the preferences.
		assertEquals(10, Global.MAX_UNLOCK_LEVEL);
		assertEquals(120, Global.MAX_UNLOCK_LEVEL_ANNEX);
	}

	/** At the design width (480), so art loads unscaled. Level99 has no class: Main shows Level1. */
	@Test
	@Config(qualifiers = "w480dp-h800dp")
	public void everyLevelBuildsAndDrawsItsFirstFrame() {
		Activity menu = App.launch();
		StringBuilder bad = new StringBuilder();
		for (int n = 1; n <= 100; n++) {
			// Each Main is sent home and destroyed before the next opens, so one level screen is
			// alive at a time.
			Main main = open(menu, n, Levels.LEVELTAG_MAIN);
			LevelView v = App.level(main);
			if (!v.getClass().getSimpleName().equals("Level" + (n == 99 ? 1 : n)))
				bad.append(n).append(' ');
			App.frames(v, 20);
			App.click(main, R.id.v_home);
			App.lifecycle(main).pause().stop().destroy();
		}
		assertEquals("", bad.toString());
	}
}
