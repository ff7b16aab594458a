package com.galvavex.android_100fl;

import android.os.Bundle;

/**
 * Help screen opened from the help row of the level lists.
 */
public class Help extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}

	@Override
	public void onBackPressed() {
		// In-app navigation, so the level list does not show the loading animation on return.
		LoadingControl.getInstance().setAppGoToBackground(false);
		super.onBackPressed();
	}
}
