/*
 * Builds a full-screen loading overlay from three asset images scaled to the screen, fades it in
 * and loops three blinking dots. The loading type decides whether an interstitial is requested.
 * Every path schedules a delayed hideSelf, which fades the view out only while loadingCanRemove is
 * true. When the fade reaches zero, removeSelf tells the listener (LoadingControl) that loading
 * has ended. WITH_LOADING counts level entries in LoadingControl.finishLevelCount and requests an
 * ad only from the third entry onward. All timers use Handlers created on the thread that built
 * the view.
 */
package com.galvavex.android_100fl;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.InterstitialAds;
import com.common.android.ads.listener.AdsListener;
import com.common.android.ads.listener.InterstitialAdsListener;

import java.io.IOException;
import java.io.InputStream;

public class LoadingView extends RelativeLayout implements InterstitialAdsListener {
    private Activity activity;
    private RelativeLayout layout;
    /**
     * Set once in removeSelf; after that, hidePoint stops rescheduling the dot loop.
     */
    private boolean isRemveSelf;
    /**
     * Checked by hideSelf. delayHideSelf and onInterstitiaCollapsed set it, and dalyShowAd clears
     * it.
     */
    private boolean loadingCanRemove;
    private boolean isLoading;
    private ImageView loading_point1,loading_point2,loading_point3;
    AdsAndLoadingListener adsAndLoadingListener;
    private int loadintType;
    private SharedPreferences perference;
    /**
     * Seconds within the current hour, written by canReadAds as minute*60+second; at 12:05:30 it
     * is 330.
     */
    private int current_time;
    private final String krete_readads_time = "krete_readads_time";
    final float time = 10 * 60f;
    private boolean isAlreadyLoad = false; // 是否加载完毕；

    private boolean isLevelUpPopupAd = false;//用于标识是否属于升级弹窗的广；


    public LoadingView(Activity context, AdsAndLoadingListener lintener, int loadingType) {
        super(context);
        activity = context;
        adsAndLoadingListener = lintener;

        isRemveSelf = false;
        loadingCanRemove = false;
        isLoading = true;
        loadintType = loadingType;

        //插屏广告监听
        InterstitialAds.getInstance(context).setAdsListener(new AdsListener() {
            @Override
            public void onAdsLoaded(AdType adType) {
                isLoading = true;
                isAlreadyLoad = true;
            }

            @Override
            public void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode) {

            }

            @Override
            public void onAdsExpanded(AdType adType) {
                MessageManager.getInstance().sendMessage("ads_interstitial", null);
                //将本关起始打开次数置空；
                if (isLevelUpPopupAd){
                    LoadingControl.getInstance().finishLevelCount = 0;
                }
                // Cleared after every expansion so that a later interstitial does not reset the
                // count again.
                isLevelUpPopupAd = false;
            }

            @Override
            public void onAdsCollapsed(AdType adType) {

            }

            @Override
            public void onAdsClicked(AdType adType) {

            }
        });

        layout = new RelativeLayout(context);
        Log.e("tag","LoadingView");

        // Screen size in pixels from the default display, held as floats so the scale factors
        // below keep their fractions.
        WindowManager wm = context.getWindowManager();
        Display display = wm.getDefaultDisplay();
        float width = display.getWidth();
        float height = display.getHeight();


        Bitmap bitmap_bg = null;
        try {
            InputStream is = context.getAssets().open("ui/loading_bg.jpg");
            bitmap_bg = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageView bg = new ImageView(context);
        bg.setImageBitmap(bitmap_bg);
        // A top-left pivot makes scaling stretch the image from the origin rather than about its
        // centre.
        bg.setPivotX(0);
        bg.setPivotY(0);
        float bg_width = 480;
        float bg_height = 720;
        // Stretches the background to fill the screen from a 480x720 reference size; on a
        // 1080x1920 screen scale_x is 2.25 and scale_y is about 2.67.
        float scale_x = width/bg_width, scale_y = height/bg_height;
        bg.setScaleX(scale_x);
        bg.setScaleY(scale_y);
        addView(bg);

        Bitmap bitmap_loading = null;
        try {
            InputStream is = context.getAssets().open("ui/ads_loading.png");
            bitmap_loading = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ImageView loading = new ImageView(context);
        loading.setImageBitmap(bitmap_loading);
        // 加载图片的原始尺寸
        float loading_width = 276;
        float loading_height = 59;
        loading.setPivotX(0);
        loading.setPivotY(0);
        // The loading label sits 28% across and 80% down the screen and is drawn at 70% of the
        // background scale; a width of 1080 gives tran_x 302.4 and scale_x 1.575.
        float tran_x = 2.8f*width/10;
        float tran_y = 8f*height/10;
        float tran_scale_x = 7*scale_x/10, tran_scale_y = 7*scale_y/10;
        loading.setTranslationX(tran_x);
        loading.setTranslationY(tran_y);
        loading.setScaleX(tran_scale_x);
        loading.setScaleY(tran_scale_y);
        addView(loading);

        Bitmap bitmap_loading_point = null;
        try {
            InputStream is = context.getAssets().open("ui/ads_loading_point.png");
            bitmap_loading_point = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loading_point1 = new ImageView(context);
        loading_point1.setImageBitmap(bitmap_loading_point);
        // The first dot sits just right of the label. Its x is the label width (276 times 95% of
        // the label scale) plus tran_x plus a gap of one thirtieth of the screen width, and each
        // later dot moves one more gap to the right. For width 1080 the gap is 36 and the first
        // dot lands at about 276*1.496+302.4+36 ≈ 751.
        float gap = 1f*width/30;
        float loading_point_scon_x = 9.5f*tran_scale_x/10, loading_point_scon_y = 7f*tran_scale_y/10;
        float loading_point1_tran_x = loading_width*loading_point_scon_x + tran_x + gap;
        float loading_point1_tran_y = tran_y + loading_height*loading_point_scon_y;
        loading_point1.setTranslationX(loading_point1_tran_x);
        loading_point1.setTranslationY(loading_point1_tran_y);
        loading_point1.setScaleX(tran_scale_x);
        loading_point1.setScaleY(tran_scale_y);
        addView(loading_point1);

        loading_point2 = new ImageView(context);
        loading_point2.setImageBitmap(bitmap_loading_point);
        loading_point2.setTranslationX(loading_point1_tran_x + gap);
        loading_point2.setTranslationY(loading_point1_tran_y);
        loading_point2.setScaleX(tran_scale_x);
        loading_point2.setScaleY(tran_scale_y);
        addView(loading_point2);

        loading_point3 = new ImageView(context);
        loading_point3.setImageBitmap(bitmap_loading_point);
        loading_point3.setTranslationX(loading_point1_tran_x + 2*gap);
        loading_point3.setTranslationY(loading_point1_tran_y);
        loading_point3.setScaleX(tran_scale_x);
        loading_point3.setScaleY(tran_scale_y);
        addView(loading_point3);

        setAlpha(0);// 先隐藏，再显示；
        // Fades alpha from 0 to 1 over one second and starts the dot loop when alpha reaches 1.
        showSelf();

        isLevelUpPopupAd = false; // 置true 后表明本次的广告为升级弹窗的广告；
        // WITH_BACKGROUND and WITH_NORMAL request an interstitial at once. WITH_LOADING requests
        // one only once the entry count reaches 3 and otherwise just hides after the delay. Any
        // other value logs an error and hides after the delay.
        if (loadingType == LoadingType.WITH_BACKGROUND) {
            loadingWithBackground();
        } else if (loadingType == LoadingType.WITH_NORMAL) {
            loadingWithNormal();
        }else if (loadingType == LoadingType.WITH_LOADING) {
            LoadingControl.getInstance().finishLevelCount ++; // 进入一次关卡：
            // Entries 1 and 2 only hide. From 3 on, every entry requests the ad until the expand
            // callback above sets the count back to 0.
            if(LoadingControl.getInstance().finishLevelCount >= 3 ){
                isLevelUpPopupAd = true;
                loadingWithNormal();
            }else {
                delayHideSelf();
            }
        } else {
            delayHideSelf();
            Log.e("tag", "error!");
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Requests the interstitial and also schedules the normal 4 s fade-out, so the overlay hides
     * whether or not the ad appears.
     */
    public void loadingWithBackground() {
        AdsManager.getInstance(activity).showAd(AdType.AdTypeInterstitialAds.getValue());
        delayHideSelf();
    }

    /**
     * Returns true when at least 180 s separate now from the stored read time, both counted as
     * seconds within the hour (0–3599); when nothing is stored, the stored time counts as 1.
     * Because the hour is dropped, 00:59:00 (3540) and 01:01:00 (60) differ by 3480 and count as
     * far apart. It also leaves perference and current_time set for the caller.
     */
    public boolean canReadAds(){

        Time time = new Time();
        time.setToNow();
        int current_minute = time.minute;
        int current_second = time.second;
        current_time = current_minute*60 + current_second;
        boolean easonal = false;

        perference = activity.getSharedPreferences(Global.PERFERENCE_NAME, Context.MODE_PRIVATE);
        int last_time = perference.getInt(krete_readads_time, 1);
        long tiem_difference = 3 * 60;

        if (Math.abs(current_time - last_time) >= tiem_difference) {
            easonal = true;
            Log.e("tag", "时间到取消解锁");
        }
        return easonal;
    }

    /**
     * Behaves exactly as loadingWithBackground.
     */
    public void loadingWithNormal() {
        loadingWithBackground();
    }

    public void dalyShowAd() {
        // Clearing loadingCanRemove makes any pending hideSelf do nothing. The interstitial is
        // shown 2 s later.
        loadingCanRemove = false;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                InterstitialAds.getInstance(activity).show();
            }
        }, 2000);
    }

    public void delayHideSelf() {
        // hideSelf runs after 4 s but fades only if loadingCanRemove is still true at that moment.
        loadingCanRemove = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                hideSelf();
                Log.e("tag", "removeSelf1");
            }
        }, 4000);
    }

    /**
     * Makes each dot opaque 600 ms after the one before it, then hides all three 480 ms after the
     * third. hidePoint restarts the cycle until the view removes itself, so one cycle lasts about
     * 2.28 s.
     */
    public void showPoint1() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loading_point1.setImageAlpha(255);
                showPoint2();
                Log.e("tag", "showPoint1");
            }
        }, 600);
    }

    public void showPoint2() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loading_point2.setImageAlpha(255);
                showPoint3();
                Log.e("tag", "showPoint2");
            }
        }, 600);
    }

    public void showPoint3() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                loading_point3.setImageAlpha(255);
                Log.e("tag", "showPoint3");

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        hidePoint();
                        Log.e("tag", "hidePoint");
                    }
                }, 480);

            }
        }, 600);
    }

    /**
     * Runs first when the fade-in reaches full alpha and then at the end of each dot cycle.
     */
    public void hidePoint() {
        loading_point1.setImageAlpha(0);
        loading_point2.setImageAlpha(0);
        loading_point3.setImageAlpha(0);
        if (!isRemveSelf) {
            showPoint1();
        }
    }

    /**
     * Last step of the fade-out; marks the view as finished and lets the listener detach it.
     */
    private void removeSelf() {
        Log.e("tag", "removeSelf");
        isLoading = false;
        isRemveSelf = true;
        adsAndLoadingListener.loadingIsEnd();
    }

    public boolean getIsRemoveSelf() {
        return isRemveSelf;
    }

    /**
     * The update listener starts the dot loop on the frame whose animated value is exactly 1.
     */
    private void showSelf() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (value == 1.0f) {
                    hidePoint();
                }
            }
        });
        animator.start();
    }

    /**
     * Does nothing unless loadingCanRemove is set. Otherwise it fades from 1 to 0 over one second
     * and calls removeSelf on the frame where alpha is exactly 0.
     */
    private void hideSelf() {
        if (loadingCanRemove) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
            animator.setDuration(1000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (value == 0f) {
                        removeSelf();
                    }
                }
            });
            animator.start();
        }
    }

    @Override
    public void onInterstitialLoaded() {
        isAlreadyLoad = true;
    }

    @Override
    public void onInterstitialFailed(AdsErrorCode adsErrorCode) {

    }

    @Override
    public void onInterstitiaExpanded() {
        MessageManager.getInstance().sendMessage("ads_interstitial", null);
    }

    @Override
    public void onInterstitiaCollapsed() {
        loadingCanRemove = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                hideSelf();
            }
        }, 2000);
        if (loadintType == LoadingType.WITH_NORMAL) {
            canReadAds(); // sets perference and current_time, the time this ad was read
            perference.edit().putInt(krete_readads_time, current_time).commit();
        }
    }

    @Override
    public void onInterstitialClicked() {

    }
}
