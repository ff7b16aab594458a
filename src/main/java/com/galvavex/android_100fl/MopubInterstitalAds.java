/*
 * Manages a single interstitial ad through a shared instance: loadAd and showAd post messages to a
 * Handler, which builds the MoPubInterstitial on the first load and then loads or shows it. The ad
 * unit id comes from manifest metadata, with separate phone and tablet ids chosen by screen size.
 * Listener callbacks track whether an ad is ready and whether one is on screen. On dismissal the
 * delegate is told, both flags reset and a new load starts. loadAd must come before showAd,
 * because the handler needs the stored activity to build the ad. When Global.closeAD is set, loads
 * and shows are skipped and the status reads false.
 */
package com.galvavex.android_100fl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.android.utils.Utils;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MopubInterstitalAds implements MoPubInterstitial.InterstitialAdListener,MopubInterstitalAdsDelegate{
    protected static MopubInterstitalAds instance;
    /**
     * Static reference to the most recently constructed instance; it is registered as the ad's
     * listener when the ad is created.
     */
    private static   MopubInterstitalAds context;
    private   Activity app_activity_content;
    private   MoPubInterstitial interstitial_ad;
    private   MopubInterstitalAdsDelegate mopubInterstitalAdsDelegate;

    private final int LOAD_INTERSTITIALAD=10000;
    private final int SHOW_INTERSTITIALAD=10001;
    /**
     * True only after a load callback reports the ad ready; cleared on dismissal so the next load
     * is not skipped.
     */
    private boolean load_interstitial_status=false;
    /**
     * Set once the ad is displayed and cleared on dismissal, so repeated showAd calls do nothing
     * while the ad is on screen.
     */
    private boolean interstitial_shown=false;

    MopubInterstitalAds(){
        context=this;
    }

    /**
     * Created on the first call; later calls return the same object.
     */
    public static MopubInterstitalAds getInstance(){
        if(instance==null){
            instance=new MopubInterstitalAds();
        }
        return instance;
    }
    /**
     * Large and extra-large layouts count as tablets; a normal-size screen masks below the large
     * value, so the phone id is used.
     */
    public static boolean devType(Context context)
    {
        int sizeMask = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        //大屏幕及以上视为平板
        return sizeMask >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    /**
     * A Handler built with no looper argument runs messages on the thread that constructed this
     * instance.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case LOAD_INTERSTITIALAD:
                    // The ad is created once and reused, so the activity given to the first load
                    // stays bound to it.
                    if(interstitial_ad==null) {
                        boolean type_pad=devType(app_activity_content);
                        if(!type_pad) {
                            interstitial_ad = new MoPubInterstitial(app_activity_content, Utils.getMetaData(app_activity_content, "MoPub_phone_fullscreen"));
                        }
                        else
                        {
                            interstitial_ad = new MoPubInterstitial(app_activity_content, Utils.getMetaData(app_activity_content, "MoPub_tablet_fullscreen"));
                        }
                        interstitial_ad.setInterstitialAdListener(context);
                    }
                    // Skips loading while an ad is already ready.
                    if(!load_interstitial_status) {
                        interstitial_ad.load();
                        Log.e("TAG", "加载全屏图片广告");
                    }
                    break;
                case SHOW_INTERSTITIALAD:
                    // Only checks that the ad exists, not that it has finished loading.
                    if(interstitial_ad!=null){
                        if(!interstitial_shown) {
                            interstitial_ad.show();
                            Log.e("TAG", "显示全屏图片广告");
                        }
                    }else{
                        Log.e("TAG", "全屏图片广告显示无效");
                    }
                    break;
            }
        }
    };

    public boolean getAdLoadStatus(){

        return Global.closeAD?false:load_interstitial_status;
    }
    public MoPubInterstitial getInterstitial(){
        return interstitial_ad;
    }
    /**
     * Each call replaces the stored activity and delegate.
     */
    public void loadAd(Activity appActivity,MopubInterstitalAdsDelegate delegate){
        if(!Global.closeAD) {
            Log.e("TAG", "loadAd");
            this.app_activity_content = appActivity;
            this.mopubInterstitalAdsDelegate=delegate;
            Message msg = new Message();
            msg.what = LOAD_INTERSTITIALAD;
            handler.sendMessage(msg);
        }
    }
    public void showAd(){
        if(!Global.closeAD) {
            Log.e("TAG", "_showAd");
            Message msg = new Message();
            msg.what = SHOW_INTERSTITIALAD;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // A load callback can still report an ad that is not ready; the status then stays false.
        if(interstitial.isReady()){
            load_interstitial_status=true;
            Log.e("TAG", "全屏图片广告加载完成");
        }else
        {
            load_interstitial_status=false;
            Log.e("TAG", "全屏图片广告加载失败");
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.e("TAG", "全屏图片广告加载失败");
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        Log.e("TAG", "全屏图片广告显示完成");
        interstitial_shown=true;

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        Log.e("TAG", "全屏图片广告被点击");
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Log.e("TAG", "全屏图片广告将关闭");
        // The delegate from the last loadAd is notified first; the flags are reset afterwards so
        // the ready check does not block the reload below.
        mopubInterstitalAdsDelegate.interstitalAdsIsEnd();
        interstitial_shown=false;
        load_interstitial_status=false;
        loadAd(app_activity_content,mopubInterstitalAdsDelegate);

    }

    @Override
    public void interstitalAdsIsEnd() {
        Log.e("TAG", "interstitalAdsIsEnd");
    }
}
