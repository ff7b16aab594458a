/*
 * Robolectric tests for restoring purchases from the menu and the settings screen, for settings'
 * sound and delete-data buttons, and for the MultiBilling catalog. BillingService.ownForTest sets
 * the products the store reports as owned, and it is called with no products after each test.
 * assertAnswered checks that the waiting dialog has closed and which toast answered. The catalog
 * tests start MultiBilling with a CatalogEntry list under "items", then read each row's status
 * button through the list adapter and the purchase database through PurchaseDatabase.
 */
package com.galvavex.android_100fl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.porting.common.billing.BillingService;
import com.android.porting.common.billing.CatalogEntry;
import com.android.porting.common.billing.Consts;
import com.android.porting.common.billing.Managed;
import com.android.porting.common.billing.MultiBilling;
import com.android.porting.common.billing.Purchase;
import com.android.porting.common.billing.PurchaseDatabase;
import com.android.porting.common.billing.ResponseHandler;
import com.android.porting.common.billing.Security;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

	/**
	 * The latest dialog is the waiting dialog, which must be closed, and the latest toast must
	 * match the given string resource.
	 */
	private static void assertAnswered(Activity screen, int toast) {
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(screen.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@After
	public void nothingOwned() {
		BillingService.ownForTest();
	}

	@Test
	public void menuRestoreClosesTheWaitingDialogWithTheAnswerAndUnlocksNothing() {
		Activity menu = App.launch();
		// Selecting entry 3 of the menu runs a restore.
		App.select(menu, 3);
		assertAnswered(menu, R.string.restore_success);
		// the second restore answers from the purchases recorded by the first
		App.select(menu, 3);
		assertAnswered(menu, R.string.restore_success);
		// A finished restore marks the purchase preferences as initialized.
		assertTrue(menu.getSharedPreferences(Purchase.PREFILE, Context.MODE_PRIVATE).getBoolean(Purchase.DB_INITIALIZED, false));

		// With nothing owned, the restore unlocks nothing: ads stay on, no remove-ad key is
		// written, and SKIP stays 2.
		assertFalse(Global.closeAD);
		assertFalse(App.prefs().contains(Global.PER_KEY_REMOVE_AD));
		assertEquals(2, Global.SKIP);
		App.click(menu, R.id.btn_contiue);
		// Continue still starts Main after the restore.
		assertEquals(Main.class.getName(), App.fired(menu).getComponent().getClassName());
	}

	@Test
	public void settingsToggleSoundDeleteDataOnlyWhenConfirmedAndRestore() {
		App.prefs().edit().putInt(Global.PER_KEY_UNLOCK, 9).putInt(Global.PER_KEY_CURRENTLEVEL, 9).commit();
		Activity menu = App.launch();
		SettingActivity setting = App.start(new Intent(menu, SettingActivity.class));
		ImageButton sound = setting.findViewById(R.id.btn_sound);
		// getCreatedFromResId tells which drawable resource the sound button shows.
		assertEquals(R.drawable.ui06_button_sound_on, shadowOf(sound.getDrawable()).getCreatedFromResId());
		App.click(setting, R.id.btn_sound);
		assertTrue(Global.soundOff);
		// A stored PER_KEY_SOUND of true goes with Global.soundOff true.
		assertTrue(App.prefs().getBoolean(Global.PER_KEY_SOUND, false));
		assertEquals(R.drawable.ui06_button_sound_off, shadowOf(sound.getDrawable()).getCreatedFromResId());

		App.click(setting, R.id.btn_deleteData);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(setting.getString(R.string.deleteConfirm), shadowOf(confirm).getMessage().toString());
		// Declining the confirm keeps the progress. The default of 1 in the check would reveal a
		// deleted key.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		App.idle(0);
		assertEquals(9, App.prefs().getInt(Global.PER_KEY_UNLOCK, 1));
		App.click(setting, R.id.btn_deleteData);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		App.idle(0);
		// Confirming removes both progress keys and resets the static MAX_UNLOCK_LEVEL to 1.
		assertFalse(App.prefs().contains(Global.PER_KEY_UNLOCK));
		assertFalse(App.prefs().contains(Global.PER_KEY_CURRENTLEVEL));
		assertEquals(1, Global.MAX_UNLOCK_LEVEL);

		App.click(setting, R.id.btn_restore);
		assertAnswered(setting, R.string.restore_success);
		assertFalse(Global.closeAD);
	}

	@Test
	public void withoutANetworkRestoreFailsAndTheStoreIsNotAsked() {
		Activity menu = App.launch();
		ConnectivityManager cm = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network for the rest of the test.
		shadowOf(cm).setActiveNetworkInfo(null);
		App.select(menu, 3);
		assertAnswered(menu, R.string.restore_failed);
		// The flag stays unset, which shows the restore never reached the store.
		assertFalse(menu.getSharedPreferences(Purchase.PREFILE, Context.MODE_PRIVATE).getBoolean(Purchase.DB_INITIALIZED, false));
	}

	private static String status(ListView list, int row) {
		Button b = list.getAdapter().getView(row, null, list).findViewById(R.id.t_status);
		// Prefixes the button text with "open" or "closed" by its enabled state, so one string
		// checks both.
		return (b.isEnabled() ? "open " : "closed ") + b.getText();
	}

	/** The product ids the purchase database holds. */
	private static List<String> recorded(Context context) {
		List<String> ids = new ArrayList<>();
		PurchaseDatabase db = new PurchaseDatabase(context);
		Cursor rows = db.queryAllPurchasedItems();
		while (rows.moveToNext())
			ids.add(rows.getString(0));
		rows.close();
		db.close();
		return ids;
	}

	@Test
	public void theCatalogShowsWhatTheDatabaseHoldsAsPurchasedAndARefundTakesItBack() {
		// The store reports key.pack as owned before the catalog opens.
		BillingService.ownForTest("key.pack");
		ArrayList<CatalogEntry> items = new ArrayList<>();
		items.add(new CatalogEntry("Remove ads", "remove.ads", Managed.MANAGED));
		items.add(new CatalogEntry("Key pack", "key.pack", Managed.MANAGED));
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MultiBilling.class)
				.putParcelableArrayListExtra("items", items);
		MultiBilling billing = App.start(open);
		// Loading the catalog ends with its dialog closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		ListView list = billing.findViewById(R.id.view_catatlogList);
		assertEquals(2, list.getAdapter().getCount());
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.t_name);
		assertEquals("Remove ads", name.getText().toString());
		assertEquals("open " + billing.getString(R.string.billing_buy), status(list, 0));
		// Row 1, the owned key.pack, shows as purchased with a disabled button, and the database
		// records only that id.
		assertEquals("closed " + billing.getString(R.string.str_purchased), status(list, 1));
		assertEquals(Collections.singletonList("key.pack"), recorded(billing));

		// A refund answer for key.pack is fed to the response handler as the store would send it.
		ResponseHandler.purchaseResponse(billing, new ArrayList<>(Collections.singletonList(
				new Security.VerifiedPurchase(Consts.PurchaseState.REFUNDED, "key.pack"))));
		App.idle(0);
		assertEquals(billing.getString(R.string.str_error), ShadowToast.getTextOfLatestToast());
		// After the refund the row reopens for buying and an error toast is shown.
		assertEquals("open " + billing.getString(R.string.billing_buy), status(list, 1));

		App.click(billing, R.id.btn_finish);
		App.lifecycle(billing).pause().stop().destroy();
		// The result intent reports one entry, key.pack, under "items".
		List<CatalogEntry> reported = shadowOf(billing).getResultIntent().getParcelableArrayListExtra("items");
		assertEquals(1, reported.size());
		assertEquals("key.pack", reported.get(0).catalogId);
		assertFalse(Global.closeAD);
	}

	@Test
	public void buyOnARowSendsItsItemToTheStoreWhoseCanceledOrderShowsAndBuysNothing() {
		ArrayList<CatalogEntry> items = new ArrayList<>();
		items.add(new CatalogEntry("No ads", "noads", Managed.MANAGED));
		items.add(new CatalogEntry("Ten keys", "keys10", Managed.MANAGED));
		MultiBilling billing = App.start(
				new Intent(App.launch(), MultiBilling.class).putParcelableArrayListExtra("items", items));
		ListView list = billing.findViewById(R.id.view_catatlogList);
		// recorded after the rows were drawn: only the store's answer for this row's item takes it out
		PurchaseDatabase db = new PurchaseDatabase(billing);
		db.updatePurchase("keys10", Consts.PurchaseState.PURCHASED);
		db.close();
		// Clicks the buy button of row 1, the keys10 item.
		list.getAdapter().getView(1, null, list).findViewById(R.id.t_status).performClick();
		App.idle(0);
		// A cancel toast follows, the row stays open, the database ends up empty, and no ad or
		// skip state changes.
		assertEquals(billing.getString(R.string.str_purchaseCancel), ShadowToast.getTextOfLatestToast());
		assertEquals("open " + billing.getString(R.string.billing_buy), status(list, 1));
		assertTrue(recorded(billing).isEmpty());
		assertFalse(Global.closeAD);
		assertFalse(App.prefs().contains(Global.PER_KEY_REMOVE_AD));
		assertEquals(2, Global.SKIP);
	}
}
