package com.common.android.utils;

import android.app.Activity;

/** Stand-in for the common SDK's plain base activity (used by MyBaseActivity). */
public class BaseActivity extends Activity {
}
