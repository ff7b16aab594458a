/*
 * Robolectric tests for the level-select dial and the lists it opens. They send synthetic touches
 * to select.panel: turn drags a finger along a circle round the dial's centre, and tap presses its
 * click area. rows renders a Levels list as one string such as "99 L|97 98|...|1 2|H", so a whole
 * layout is checked in one assertion. open and assertMain check the intent a list item starts.
 * Dial coordinates are design units times Global.zoomRate.
 */
package com.galvavex.android_100fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.common.android.ads.RewardedAds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SelectTest {

	@Test
	public void dialSharesAndOpensTheMainTowerWhoseOpenLevelsStartMain() {
		// A stored PER_KEY_SOUND of true means sound off, and menu item 1 toggles both the
		// preference and Global.soundOff.
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK, 99).putBoolean(Global.PER_KEY_SOUND, true).commit();
		SelectActivity select = select();
		turn(select, 170);
		tap(select, 0);
		// The fired intent wraps the share intent under EXTRA_INTENT.
		Intent send = App.fired(select).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(select.getString(R.string.str_sharedSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(select.getString(R.string.str_shared) + select.getString(R.string.str_sharedUrl),
				send.getStringExtra(Intent.EXTRA_TEXT));

		select = select();
		shadowOf(select).clickMenuItem(1);
		assertFalse(Global.soundOff || App.prefs().getBoolean(Global.PER_KEY_SOUND, true));
		turn(select, 70);
		// A tap that moves 20 px before release starts nothing, while a still tap opens the list.
		tap(select, 20);
		assertNull(App.fired(select));
		tap(select, 0);
		Levels levels = App.next(select);
		shadowOf(levels).clickMenuItem(1);
		assertTrue(Global.soundOff && App.prefs().getBoolean(Global.PER_KEY_SOUND, false));
		String rows = rows(levels);
		// Level 99 is open and 100 locked at the top, 1 and 2 sit at the bottom above the help
		// row, and 50 level rows plus help make 51.
		assertTrue(rows, rows.startsWith("99 L|97 98|") && rows.endsWith("|1 2|H") && rows.split("\\|").length == 51);
		// Row 0, side 1 is the locked level 100.
		assertNull(open(levels, 0, 1));
		assertMain(open(levels, 0, 0), 99, Levels.LEVELTAG_MAIN);

		row(levels, 50).findViewById(R.id.btn_help).performClick();
		assertTrue(App.next(levels) instanceof Help);
	}

	@Test
	public void annexAndSeasonsOpenWithinAWeekOrAfterARewardedVideo() {
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK_ANNEX, 104).putInt(Global.PER_KEY_UNLOCK_HALLOWEEN, 2)
				.putInt(Global.PER_KEY_UNLOCK_CHRISTMAS, 3).putInt(Global.PER_KEY_UNLOCK_VALENTINE, 15).commit();
		String[] keys = { Global.kread_kannex_time, Global.kread_easonal_time };
		Levels[] lists = new Levels[2];
		for (int tag = Levels.LEVELTAG_ANNEX; tag <= Levels.LEVELTAG_SEASONS; tag++) {
			// A stamp 168 hours old brings up the video prompt. The negative button plays the
			// video, and a reported reward resets the stamp to now and opens the list.
			App.prefs().edit().putInt(keys[tag - 1], App.hourStamp() - 168).commit();
			SelectActivity select = select();
			// Turning the dial selects the seasons entry instead of the annex.
			if (tag == Levels.LEVELTAG_SEASONS)
				turn(select, -50);
			tap(select, 0);
			assertNull(App.fired(select));
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(select.getString(R.string.watch_video_msg1), shadowOf(prompt).getMessage().toString());
			prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			App.idle(0);
			assertTrue(RewardedAds.reportRewardForTest("", 1, true));
			assertEquals(App.hourStamp(), App.prefs().getInt(keys[tag - 1], 0));
			assertEquals(tag, App.fired(select).getIntExtra(Levels.LEVELTAG, -1));

			// At 167 hours the list opens directly, without a prompt.
			App.prefs().edit().putInt(keys[tag - 1], App.hourStamp() - 167).commit();
			select = select();
			if (tag == Levels.LEVELTAG_SEASONS)
				turn(select, -70);
			tap(select, 0);
			lists[tag - 1] = App.next(select);
			assertEquals(tag, lists[tag - 1].tag);
		}
		String rows = rows(lists[0]);
		// The annex list shows labels counted from 100. Row 19, side 1 is label 4, which opens
		// level 104, and row 18, side 0 (label 5) is locked.
		assertTrue(rows, rows.startsWith("-|L _|") && rows.endsWith("|L L|3 4|1 2|H") && rows.split("\\|").length == 22);
		assertNull(open(lists[0], 18, 0));
		assertMain(open(lists[0], 19, 1), 104, Levels.LEVELTAG_ANNEX);

		// Three season blocks, each headed by "-": Valentine with all 15 open, Christmas open to
		// 3, Halloween open to 2.
		assertEquals("-|15 _|13 14|11 12|9 10|7 8|5 6|3 4|1 2|-|L _|L L|L L|L L|L L|L L|3 L|1 2"
				+ "|-|L _|L L|L L|L L|L L|L L|L L|1 2|H", rows(lists[1]));
		assertNull(open(lists[1], 16, 1));
		// Each pick is {row, side, level, season}. Row 16, side 0 is Christmas 3 in the second
		// block, and row 26, side 1 is Halloween 2.
		int[][] picks = { { 16, 0, 3, Levels.SEASON_CHRISTMAS }, { 1, 0, 15, Levels.SEASON_VALENTINE },
				{ 26, 1, 2, Levels.SEASON_HALLOWEEN } };
		// Each pick clicks in a freshly started list built from the same intent.
		for (int[] p : picks)
			assertMain(open(App.start(lists[1].getIntent()), p[0], p[1]), p[2], p[3]);
	}

	private static SelectActivity select() {
		android.app.Activity menu = App.launch();
		App.click(menu, R.id.btn_levels);
		// Menu's levels button starts SelectActivity, which is returned.
		return App.next(menu);
	}


	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are equal. After dispatch the event is recycled and 10 ms are
		// idled.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		App.idle(10);
	}

	/** Drags a finger round the dial's centre by the given degrees, then lets it snap. */
	private static void turn(SelectActivity select, int degrees) {
		// The dial's centre is (301.5, 663.75) in design units, with a 150-unit radius.
		float z = Global.zoomRate, cx = 301.5f * z, cy = 663.75f * z, r = 150 * z;
		// The finger starts at the top of the circle (angle 90) and moves in 10 degree steps. For
		// 70 degrees, a runs 0 to 80: a 0 is the down, 10 to 70 are moves, and 80 is the up,
		// clamped to 70. Positive degrees move to the right from the top.
		for (int a = 0; a <= Math.abs(degrees) + 10; a += 10) {
			double t = Math.toRadians(90 + Integer.signum(degrees) * Math.min(a, Math.abs(degrees)));
			touch(select.panel, a == 0 ? MotionEvent.ACTION_DOWN : a > Math.abs(degrees) ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, (float) (cx - r * Math.cos(t)), (float) (cy - r * Math.sin(t)));
		}
		// 500 ms lets the dial snap to an entry.
		App.idle(500);
	}

	/** Taps the middle of the dial's click area, moving the finger by dx px before release. */
	private static void tap(SelectActivity select, float dx) {
		// The press is at design x 250, 350 design units above the bottom edge. A zero dx sends no
		// move event.
		float z = Global.zoomRate, y = select.screenHeight - 350 * z;
		touch(select.panel, MotionEvent.ACTION_DOWN, 250 * z, y);
		if (dx != 0)
			touch(select.panel, MotionEvent.ACTION_MOVE, 250 * z + dx, y);
		touch(select.panel, MotionEvent.ACTION_UP, 250 * z + dx, y);
	}

	private static View row(Levels levels, int i) {
		ListView list = levels.findViewById(R.id.v_gridview);
		return list.getAdapter().getView(i, null, list);
	}

	/** Each row as its items' texts ("L" locked, "_" empty slot), "-" for other rows, "H" for help. */
	private static String rows(Levels levels) {
		String s = "";
		ListView list = levels.findViewById(R.id.v_gridview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = row(levels, i);
			// A row with a help button reads "H", and any other row without item texts reads "-".
			String r = v.findViewById(R.id.btn_help) != null ? "H" : "-";
			if (v.findViewById(R.id.ItemText1) != null) {
				r = "";
				for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
					TextView t = ((ViewGroup) v).getChildAt(c).findViewById(R.id.ItemText1);
					// Each child gives its text with the locked string replaced by "L", or "_"
					// when it has no text view.
					r += (t == null ? "_" : t.getText().toString().replace(levels.getString(R.string.locked), "L")) + " ";
				}
			}
			s += (i == 0 ? "" : "|") + r.trim();
		}
		return s;
	}

	/** Clicks the item on the given side of a row and returns what it started, if anything. */
	private static Intent open(Levels levels, int row, int side) {
		((ViewGroup) row(levels, row)).getChildAt(side).performClick();
		// Returns the intent the click fired, or null if it started nothing.
		App.idle(0);
		return App.fired(levels);
	}

	private static void assertMain(Intent intent, int level, int tag) {
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		// The default of 0 for the level and -1 for the tag make a missing extra fail the check.
		assertEquals(level, intent.getIntExtra(Global.LEVEL, 0));
		assertEquals(tag, intent.getIntExtra(Levels.LEVELTAG, -1));
	}
}
