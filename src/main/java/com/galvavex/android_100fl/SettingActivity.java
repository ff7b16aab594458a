/*
 * Settings screen with three buttons: a sound toggle saved to shared preferences, a confirmation
 * for deleting saved progress, and a purchase restore. Restore shows a non-cancelable waiting
 * dialog and calls purchase.restore(). Because this activity is registered as the PurchaseHandler,
 * pruchaseResponse or errorResponse then dismisses that dialog and shows a success or failure
 * toast. Dialogs are built through showDialog and onCreateDialog, keyed by DIALOG_WAITING and
 * DIALOG_DELETEDATA.
 */
package com.galvavex.android_100fl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.porting.common.billing.CatalogEntry;
import com.android.porting.common.billing.Consts;
import com.android.porting.common.billing.Purchase;
import com.android.porting.common.billing.PurchaseHandler;

import java.util.List;

/**
 * @desc 设置界面
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener,
		PurchaseHandler {
	private ImageButton btn_sound, btn_deleteData;
	private SharedPreferences perference;
	private ImageButton btn_restore;

	private Purchase purchase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		perference = getSharedPreferences(Global.PERFERENCE_NAME, MODE_PRIVATE);
		btn_sound = (ImageButton) findViewById(R.id.btn_sound);
		btn_sound.setOnClickListener(this);
		btn_deleteData = (ImageButton) findViewById(R.id.btn_deleteData);
		btn_deleteData.setOnClickListener(this);

		btn_restore = (ImageButton) findViewById(R.id.btn_restore);
		btn_restore.setOnClickListener(this);

		// Registering here is what routes restore results back to the two callbacks at the end of
		// the class.
		purchase = new Purchase(this);
		purchase.register(this);

		reset_soundBtn();
	}

	private void reset_soundBtn() {
		if (Global.soundOff) {
			btn_sound.setImageResource(R.drawable.ui06_button_sound_off);
		} else {
			btn_sound.setImageResource(R.drawable.ui06_button_sound_on);
		}
	}

	/**
	 * Any id other than DIALOG_WAITING builds the delete confirmation in onCreateDialog.
	 */
	private static int DIALOG_WAITING = 1;
	private static int DIALOG_DELETEDATA = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_WAITING) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setMessage(getResources().getString(R.string.waiting));
			return dialog;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.deleteTitle);
			builder.setMessage(R.string.deleteConfirm);
			builder.setPositiveButton(R.string.YES,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Removing the unlock, propertys and current-level keys and setting
							// MAX_UNLOCK_LEVEL to 1 resets both stored and in-memory progress; the
							// sound setting is kept.
							perference.edit()
									.remove(Global.PER_KEY_UNLOCK).commit();
							perference
									.edit()
									.remove(
											"propertys").commit();
							perference.edit().remove(Global.PER_KEY_CURRENTLEVEL).commit();
							Global.MAX_UNLOCK_LEVEL = 1;

						}
					});
			builder.setNegativeButton(R.string.No,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			return builder.create();
		}
	}

	@Override
	public void onClick(View v) {

		playSound("button");
		if (v.getId() == btn_sound.getId()) {
			// The stored value is the new soundOff flag, so true means sound is muted.
			Global.soundOff = !Global.soundOff;

			perference.edit().putBoolean(Global.PER_KEY_SOUND, Global.soundOff)
					.commit();
			reset_soundBtn();
		} else if (v.getId() == btn_deleteData.getId()) {
			showDialog(DIALOG_DELETEDATA);
		} else if (v.getId() == btn_restore.getId()) {
			showDialog(DIALOG_WAITING);
			purchase.restore();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds the same confirmation as the DIALOG_DELETEDATA case, but shows it directly instead of
	 * going through showDialog.
	 */
	public void deleteData() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.deleteTitle);
		builder.setMessage(R.string.deleteConfirm);
		builder.setPositiveButton(R.string.YES,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						perference.edit().remove(Global.PER_KEY_UNLOCK)
								.commit();
						perference.edit().remove("propertys")
								.commit();
						perference.edit().remove(Global.PER_KEY_CURRENTLEVEL).commit();
						Global.MAX_UNLOCK_LEVEL = 1;

					}
				});
		builder.setNegativeButton(R.string.No,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.create().show();
	}

	@Override
	public void pruchaseResponse(List<CatalogEntry> datas) {
		// Both callbacks must dismiss the waiting dialog, because it was made non-cancelable and
		// the user cannot close it.
		dismissDialog(DIALOG_WAITING);
		Toast toast = Toast.makeText(SettingActivity.this,
				R.string.restore_success, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void errorResponse(String catalogId, Consts.ResponseCode errorCode) {
		dismissDialog(DIALOG_WAITING);
		Toast toast = Toast.makeText(SettingActivity.this,
				R.string.restore_failed, Toast.LENGTH_SHORT);
		toast.show();
	}
}
