package com.galvavex.android_100fl;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.common.android.utils.UDID;

import java.util.Locale;

public class MoreGames extends Activity {
    public static final String STR_DOMAIN = "studioService";

    private WebView mWebView;
    private static final String TAG = "MoreGamesActivity";
    private ProgressBar title_progress;
    private Dialog mProgressDialog;
    private static final int PROGRESS_ID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_game);
        mWebView = (WebView) findViewById(R.id.more_game_view);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setBackgroundColor(Color.BLACK);

        title_progress = (ProgressBar) findViewById(R.id.title_progress);
        WebSettings settings = mWebView.getSettings();
        // Tells the WebView whether JavaScript can open windows automatically.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        // Pages are always fetched from the network, and the wide viewport with overview mode fits
        // the page width to the screen.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        settings.setJavaScriptEnabled(true);
        mWebView.loadUrl(moreGames());
        VedioWebViewClient client =  new VedioWebViewClient();
        mWebView.setWebViewClient(client);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the managed-dialog id PROGRESS_ID, the same id that showDialog uses in
        // onPageStarted.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            dismissDialog(PROGRESS_ID);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView history first; either way the key is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns null when the package's own info cannot be read. Otherwise the address is
     * domain/more/<last package
     * segment>/<language>/<UDID>/?model=..&sysVer=..&bundleVer=..&bundleID=..&platform=.., with
     * spaces in the device model turned into underscores. If a lookup inside the try throws
     * NameNotFoundException, the partly built string is returned as it stands.
     */
    private String moreGames() {
        PackageInfo packageInfo = null;
        PackageManager packageManager = getApplicationContext().getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String uri = null;
        if (packageInfo == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            try {
                ApplicationInfo appInfo  = MoreGames.this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String domain = appInfo.metaData.getString(STR_DOMAIN);
                String model = Build.MODEL.replace(" ", "_");
                String packageName = getPackageName();
                // Takes the text after the last dot, so a.b.app gives app; a name with no dots is
                // used whole because lastIndexOf returns -1.
                String bundle_id = packageName.substring(packageName.lastIndexOf(".")+1);

                sb.append(domain);
                sb.append("/more/");
                sb.append(bundle_id);
                sb.append("/");
                Locale locale = getResources().getConfiguration().locale;
                sb.append(locale.getLanguage());
                sb.append("/");
                sb.append(UDID.getUDID(this));
                sb.append("/?model=");
                sb.append(model);
                sb.append("&sysVer=");
                sb.append(android.os.Build.VERSION.RELEASE);
                sb.append("&bundleVer=");
                sb.append(this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS).versionName);
                sb.append("&bundleID=");
                sb.append(packageName);
                sb.append("&platform=");
                sb.append(Global.platform);
            } catch (PackageManager.NameNotFoundException error){

            }

            uri = sb.toString();
            if (Global.isDebug) {
                Log.i("", "More Games uri:" + uri);
            }
            return uri;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id){
            case PROGRESS_ID:
                dialog = mProgressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private class VedioWebViewClient extends WebViewClient{
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;

            if (url != null) {
                if (url.startsWith("market://")) {
                    try {
                        view.getContext().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No activity to open store link", e);
                    }
                } else {
                    view.loadUrl(url);
                }
                result = true;
            }

            return result;
        }

        public void onPageFinished(WebView view, String url) {

            if (mProgressDialog != null && mProgressDialog.isShowing())
                dismissDialog(PROGRESS_ID);
            title_progress.setVisibility(View.GONE);
        }

        /**
         * Skipped once the activity is finishing; otherwise it shows the progress dialog and the
         * title progress bar until onPageFinished hides them.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!MoreGames.this.isFinishing()) {
                showDialog(PROGRESS_ID);
                title_progress.setVisibility(View.VISIBLE);
            }
        }

        private String addJs(){
            String js_head = "javascript:";
            String js_code = "{var imgs = document.getElementsByTagName(\"img\");for (var i = 0; i < imgs.length; i++) {imgs[i].width = 300;imgs[i].height =300;};}";
            return js_head + js_code;
        }
    }
}
