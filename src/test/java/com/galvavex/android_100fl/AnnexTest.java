/*
 * Robolectric tests that drive the annex floors 101 to 140 through App. Taps are given in design
 * coordinates, and a floor is won by tapping its items, drawing frames while the door opens, then
 * tapping the arrow. Saved preferences carry the annex unlock between screens. The static loudness
 * feeds the shadow microphone that the level 140 test installs, and quiet removes that source
 * after each test.
 */
package com.galvavex.android_100fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvavex.android_100fl.levels.RecordThread;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnnexTest {

	/**
	 * Without this, a source set by one test would feed the microphone of every later test in this
	 * JVM.
	 */
	@After
	public void quiet() {
		ShadowAudioRecord.clearSource();
	}



	/** Taps just inside the item whose corner is at design (x, y). */
	private static void tap(View v, int x, int y) {
		// Scales the design point, moved 20 inside the corner: with zoomRate 1, corner (257, 224)
		// gives (277 × 0.75, 244 × 0.75) = (207.75, 183).
		float s = 0.75f * Global.zoomRate;
		App.touch(v, MotionEvent.ACTION_DOWN, (x + 20) * s, (y + 20) * s);
		App.touch(v, MotionEvent.ACTION_UP, (x + 20) * s, (y + 20) * s);
	}

	/** Clicks the list item showing the given number, as built by the list's adapter. */
	private static void open(Levels list, String n) {
		ListView lv = list.findViewById(R.id.v_gridview);
		ListAdapter a = lv.getAdapter();
		for (int p = 0; p < a.getCount(); p++) {
			// Rows are built anew from the adapter instead of taken from the list's children, so
			// an item is found whether or not the list has laid it out.
			View row = a.getView(p, null, lv);
			if (!(row instanceof ViewGroup))
				continue;
			for (int c = 0; c < ((ViewGroup) row).getChildCount(); c++) {
				View item = ((ViewGroup) row).getChildAt(c);
				TextView t = item.findViewById(R.id.ItemText1);
				if (t != null && n.equals(t.getText().toString())) {
					item.performClick();
					// Runs what the click posted, so the fired intent is ready for App.next.
					App.idle(0);
					return;
				}
			}
		}
		throw new AssertionError("no open item " + n);
	}


	/**
	 * Pairs are tapped in order, and a repeated pair taps that item again.
	 */
	private static final int[][] L125 = { { 257, 224 }, { 257, 224 }, { 384, 224 }, { 130, 338 }, { 130, 452 },
			{ 130, 452 } };
	private static final int[][] L126 = { { 11, 264 }, { 550, 440 }, { 550, 264 }, { 11, 440 } };

	/** Taps the items at the given design corners, lets the door slide open, then taps the arrow. */
	private static void win(Main main, int[][] taps, int arrowX) {
		LevelView v = App.level(main);
		for (int[] p : taps)
			tap(v, p[0], p[1]);
		// Waiting is pointless if the taps did not solve the floor, so this fails first.
		assertTrue(v.isOpen());
		App.frames(v, 1500);
		// The long idle lets the next floor load before the caller checks it.
		tap(v, arrowX, 345);
		App.idle(8000);
	}

	private static Levels annexList() {
		// as the dial does before it starts the annex list
		LoadingControl.getInstance().setAppGoToBackground(false);
		return App.start(new Intent(RuntimeEnvironment.getApplication(), Levels.class).putExtra(Levels.LEVELTAG, Levels.LEVELTAG_ANNEX));
	}

	/** Opens Main straight on annex floor n, as an intent from the level list does. */
	private static Main startLevel(int n) {
		return App.start(new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra(Global.LEVEL, n)
				.putExtra(Levels.LEVELTAG, Levels.LEVELTAG_ANNEX));
	}

	/** Starts the app with the annex unlocked up to the given floor, and opens entry n of its list. */
	private static Main openAnnex(int unlocked, String n) {
		// Committed before launch, which resets Global's unlock counters, so the app can only
		// learn the unlock from the saved value.
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK_ANNEX, unlocked).commit();
		App.launch();
		Levels list = annexList();
		open(list, n);
		return App.next(list);
	}

	@Test
	public void annexListOpensTheReachedLevelWhichLeadsOnAndRaisesTheUnlock() {
		// Storing the current hour count makes PanelView.canRead find the annex unlock time it
		// compares with.
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK_ANNEX, 125).putInt(Global.kread_kannex_time, App.hourStamp()).commit();
		Activity menu = App.launch();
		App.click(menu, R.id.btn_levels);
		SelectActivity select = App.next(menu);
		View dial = ((ViewGroup) select.findViewById(R.id.view_gallery)).getChildAt(0);
		float z = Global.zoomRate;
		// The dial is touched near its lower left, and the next assertion confirms that this opens
		// the annex list.
		App.touch(dial, MotionEvent.ACTION_DOWN, 250 * z, select.screenHeight - 350 * z);
		App.touch(dial, MotionEvent.ACTION_UP, 250 * z, select.screenHeight - 350 * z);
		Levels list = App.next(select);
		assertEquals(Levels.LEVELTAG_ANNEX, list.tag);
		open(list, "25");
		Main main = App.next(list);
		assertEquals("Level125 25", App.level(main).getClass().getSimpleName() + " " + main.v_level.getText());
		win(main, L125, 283);
		assertEquals("Level126 26", App.level(main).getClass().getSimpleName() + " " + main.v_level.getText());
		// Winning floor 125 raises the saved unlock to the next floor.
		assertEquals(126, App.prefs().getInt(Global.PER_KEY_UNLOCK_ANNEX, -1));
		win(main, L126, 283);
		assertEquals("Level127 27", App.level(main).getClass().getSimpleName() + " " + main.v_level.getText());
		assertEquals(127, App.prefs().getInt(Global.PER_KEY_UNLOCK_ANNEX, -1));

		App.click(main, R.id.v_home);
		list = annexList();
		open(list, "25");
		main = App.next(list);
		win(main, L125, 283);
		// Replaying an earlier floor still leads on but never lowers the saved or in-memory
		// unlock.
		assertEquals(126, main.level);
		assertEquals(127, App.prefs().getInt(Global.PER_KEY_UNLOCK_ANNEX, -1));
		assertEquals(127, Global.MAX_UNLOCK_LEVEL_ANNEX);
	}

	@Test
	public void level139EndsTheTower() {
		Main main = openAnnex(140, "39");
		assertEquals("Level139 39", App.level(main).getClass().getSimpleName() + " " + main.v_level.getText());
		// turns the four buttons 4, 1, 2 and 3 times
		int[] a = { 125, 128 }, b = { 225, 128 }, c = { 325, 128 }, d = { 425, 128 };
		// On the last floor the arrow sits at x 140 instead of 283.
		win(main, new int[][] { a, a, a, a, b, c, c, d, d, d }, 140);
		// no victory: the game closes, nothing follows and no unlock is saved
		assertTrue(main.isFinishing());
		assertNull(App.fired(main));
		assertEquals(139, main.level);
		assertEquals(140, App.prefs().getInt(Global.PER_KEY_UNLOCK_ANNEX, -1));
	}

	/** Turns level 127's counter up to 21 and taps replay at once: the rebuilt floor takes input again. */
	@Test
	public void level127ReplayRightAfterTheSolveLeavesNoLock() {
		Main main = openAnnex(127, "27");
		LevelView v = App.level(main);
		assertEquals("Level127", v.getClass().getSimpleName());
		// Twenty-one taps on the up button bring the counter to 21, which opens the door.
		for (int i = 0; i < 21; i++)
			tap(v, 195, 135); // the up button
		assertTrue(v.isOpen());
		App.click(main, R.id.v_replay);
		App.idle(2000);
		// Replay is tapped with the open door still in play; the rebuilt floor must accept touches
		// and start closed.
		assertFalse("the floor stays locked", main.isLock);
		assertFalse(App.level(main).isOpen());
	}

	/** Level116: a round started at the switch reads the tilt again once the paused game resumes. */
	@Test
	public void level116GoesOnReadingTheTiltAfterAPause() {
		Main main = openAnnex(116, "16");
		LevelView v = App.level(main);
		// The switch bean is read by reflection because the level does not expose it.
		DrawableBeanExtend sw = ReflectionHelpers.getField(v, "mDbSwich");
		App.touch(v, MotionEvent.ACTION_DOWN, sw.getCenterX(), sw.getCenterY());
		ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
		assertTrue(sensors.hasListener((SensorEventListener) v));
		// Pausing must unregister the tilt listener and resuming must register it again.
		App.lifecycle(main).pause();
		assertFalse(sensors.hasListener((SensorEventListener) v));
		App.lifecycle(main).resume();
		assertTrue(sensors.hasListener((SensorEventListener) v));
	}

	/**
	 * Volatile because the recording thread reads it through the shadow source on its own thread.
	 */
	private static volatile short loudness;

	/**
	 * Only recording threads started during this test count, so threads left alive by earlier
	 * tests cannot make it pass.
	 */
	private static boolean listening(Set<Thread> before) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof RecordThread && t.isAlive() && !before.contains(t))
				return true;
		return false;
	}

	@Test
	public void level140LightsItsFiresAndOpensWhenItHearsALoudSound() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Every sample equals loudness, so a buffer's mean absolute amplitude is loudness:
				// 2000 stays below RecordThread's 3000 and sends nothing, while 5000 sends a
				// message.
				Arrays.fill(data, offset, offset + size, loudness);
				return size;
			}
		});
		loudness = 2000;
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		App.launch();
		Main main = startLevel(140);
		LevelView v = App.level(main);
		assertEquals("Level140 40", v.getClass().getSimpleName() + " " + main.v_level.getText());
		// Each round gives the thread time for a read and its 100 ms sleep, then runs any message
		// it sent on the main looper.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(150);
			App.idle(2000);
		}
		assertTrue(listening(before));
		assertFalse(v.isOpen());
		loudness = 5000;
		// Polls for up to about ten seconds until a loud buffer opens the floor.
		for (int i = 0; i < 100 && !v.isOpen(); i++) {
			Thread.sleep(100);
			App.idle(500);
		}
		assertTrue(v.isOpen());
		// Once the floor has opened, the recording thread must end within about two seconds.
		for (int i = 0; i < 20 && listening(before); i++)
			Thread.sleep(100);
		assertFalse(listening(before));
		App.frames(v, 1500);
		tap(v, 140, 345);
		assertTrue(main.isFinishing());
	}

	@Test
	public void level140sShrunkFiresTurnAboutTheirOwnCentres() {
		App.launch();
		Main main = startLevel(140);
		Matrix m = new Matrix();
		for (DrawableBeanExtend b : ((LevelViewExtend) App.level(main)).getDrawableBeans()) {
			// Beans without an image have nothing to rotate and are skipped.
			if (b.getImage() == null)
				continue;
			// half a turn about the centre leaves the middle of the image where it was
			b.setRotateDegree(180, DrawableBeanExtend.PIVOT_CENTER, DrawableBeanExtend.PIVOT_CENTER);
			b.getMatrix(m);
			float[] middle = { b.getIntrinsicWidth() / 2f, b.getIntrinsicHeight() / 2f };
			m.mapPoints(middle);
			// A half turn about the centre must leave the image's middle at the bean's drawn
			// centre, within 2 pixels.
			assertEquals(b.getX() + b.getWidth() / 2f, middle[0], 2);
			assertEquals(b.getY() + b.getHeight() / 2f, middle[1], 2);
		}
	}

	@Test
	public void everyAnnexLevelBuildsAndDrawsItsFirstFrame() {
		App.launch();
		StringBuilder failed = new StringBuilder();
		PrintStream err = System.err;
		for (int n = 101; n <= 140; n++) {
			// a level that cannot load its art prints the exception and goes on without it
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			// Stderr is captured per floor because a level that fails to load art only prints the
			// exception.
			System.setErr(new PrintStream(printed, true));
			try {
				Main main = startLevel(n);
				LevelView v = App.level(main);
				if (!v.getClass().getSimpleName().equals("Level" + n))
					failed.append(n + " built " + v.getClass().getSimpleName() + "\n");
				Bitmap frame = Bitmap.createBitmap(main.screenWidth, main.screenHeight, Bitmap.Config.ARGB_8888);
				v.draw(new Canvas(frame));
				App.click(main, R.id.v_home);
				// Each Main is taken through to destroy so the floors do not pile up over 40
				// starts.
				App.lifecycle(main).pause().stop().destroy();
			} catch (Throwable e) {
				failed.append(n + ": " + e + "\n");
			} finally {
				// Restored even after a throw, so later output and tests are not swallowed.
				System.setErr(err);
			}
			for (String line : printed.toString().split("\n"))
				if (line.contains("Exception"))
					failed.append(n + " printed " + line + "\n");
		}
		// All failures are collected first, so one assertion reports every broken floor at once.
		assertEquals("", failed.toString());
	}
}
