/*
 * Base activity that builds the billing dialogs by id and reads the purchased items stored in the
 * purchase database. Subclasses call showDialog with one of the DIALOG_ constants, and
 * onCreateDialog maps each id to one of the builders below. readBilling gives subclasses a fresh
 * list of purchased entries each time it is called.
 */
package com.android.porting.common.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.android.porting.common.billing.util.BillingUtil;

import java.util.ArrayList;

public class Billing extends Activity{
	/**
	 * Intent extra key: MultiBilling reads its input catalog list under this key and puts its
	 * result list under it too.
	 */
	public static final String DATATAG = "items";

	public static final String PREFILE = "purchasePreFile";

	public static final String DB_INITIALIZED = "db_initialized";
	public static String TAG="Billing";
	/**
	 * Dialog ids switched on in onCreateDialog; any other id makes onCreateDialog return null.
	 */
	protected static final int DIALOG_CHECKING_SUPPORTED =1;
	protected static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	protected static final int DIALOG_WAITING = 3;
	protected static final int DIALOG_NETWORKCLOSE = 4;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CHECKING_SUPPORTED:
			dialog = createDialog(R.string.str_checkSupport);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		case DIALOG_WAITING:
			// ProgressDialog.show displays the indeterminate spinner right away; it has no buttons
			// and is closed by dismissDialog(DIALOG_WAITING).
			dialog = ProgressDialog.show(this, "", getString(R.string.str_waiting), true);
			break;
		case DIALOG_NETWORKCLOSE:
			dialog = createDialog_positive(R.string.str_networkclose);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Message-only and not cancelable, with no buttons, so the user cannot close it; code must
	 * dismiss it.
	 */
	protected Dialog createDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageId).setCancelable(false);
		return builder.create();
	}
	/**
	 * 当按确认按钮时，执行quit
	 */
	protected Dialog createDialog_positive(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageId).setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Finishing the activity is the only way out of this dialog, which is why it is
				// used for the no-network case.
				Billing.this.finish();				
			}
		});
		return builder.create();
	}
	
	protected Dialog createDialog(int titleId, int messageId) {

		// The help URL resource is passed through BillingUtil.replaceLanguageAndRegion before
		// parsing; helpUri is final so the click listener can capture it.
		String helpUrl = BillingUtil.replaceLanguageAndRegion(getString(R.string.help_url));
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
					// The OK button has a null listener and only dismisses; "learn more" opens the
					// help URI with ACTION_VIEW.
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
						startActivity(intent);
					}
				});
		return builder.create();
	}
	
	
	/**
	 * 从数据库里面读取支付的内容
	 */
	protected ArrayList<CatalogEntry> readBilling(){
		
		// Returns an empty list when the database has no purchased rows.
		ArrayList<CatalogEntry> catalogs = new ArrayList<CatalogEntry>();
		PurchaseDatabase db = new PurchaseDatabase(this);
		Cursor cursor=	db.queryAllPurchasedItems();
		while(cursor.moveToNext()){
			// Only column 0 of each row is read; the first argument is an empty string and every
			// entry is marked MANAGED.
			CatalogEntry entry = new CatalogEntry("", cursor.getString(0), Managed.MANAGED);
			catalogs.add(entry);
		}
		// Cursor and database are closed after the loop, so the list is the only result that
		// survives.
		cursor.close();
		db.close();
		return catalogs;
	}

}
