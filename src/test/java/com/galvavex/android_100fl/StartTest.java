/*
 * One Robolectric test checks that the launcher activity is Loading, that its three buttons start
 * Main, SelectActivity and MoreGames, and that back shows the exit confirmation.
 */
package com.galvavex.android_100fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheMenuWhoseButtonsOpenTheirScreens() {
		Activity menu = App.launch();
		assertTrue(menu instanceof Loading);
		int[] buttons = { R.id.btn_contiue, R.id.btn_levels, R.id.btn_more };
		Class<?>[] screens = { Main.class, SelectActivity.class, MoreGames.class };
		for (int i = 0; i < buttons.length; i++) {
			App.click(menu, buttons[i]);
			assertEquals(screens[i].getName(), App.fired(menu).getComponent().getClassName());
			// After each click the menu is paused and resumed, as when the started screen covered
			// it and then closed, so the next click lands on a resumed menu.
			App.lifecycle(menu).pause().resume();
		}
		System.out.println("menu is up: " + menu.getClass().getSimpleName()
				+ " with Continue, Levels and More");

		// Back on the menu opens the exit confirmation dialog and does not finish the activity.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		assertEquals(menu.getString(R.string.exitConfirm),
				org.robolectric.Shadows.shadowOf(exit).getMessage().toString());
	}
}
