/*
 * Acts as a single shared object that runs banner ads, rewarded ads and the loading overlay for
 * the game's activities. showLoaing places a full-screen LoadingView over the given activity and
 * passes itself as that view's listener. When the view finishes fading out it calls loadingIsEnd
 * here, which forwards the event to the caller's listener. showRewardAd sets a loading flag and
 * requests a rewarded ad; the ad callbacks below clear the flag, track whether the ad is on
 * screen, log analytics through MessageManager and finally call the stored reward listener. The
 * current activity and the listeners are single fields, so each new call replaces the values from
 * the previous one.
 */
package com.galvavex.android_100fl;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.common.android.ads.AdType;
import com.common.android.ads.AdsErrorCode;
import com.common.android.ads.AdsManager;
import com.common.android.ads.RewardedAds;
import com.common.android.ads.listener.AdsListenerWithRewarded;

public class LoadingControl implements AdsListenerWithRewarded, AdsAndLoadingListener, STRewardListener {

    /**
     * Created on the first getInstance call and then reused; creation has no locking.
     */
    private static LoadingControl loadingControl;
    /**
     * Counts level entries: LoadingView adds one for each WITH_LOADING overlay and sets it back to
     * 0 when a level-up interstitial expands.
     */
    public static int finishLevelCount = 0;
    private Activity currentContext;
    private STRewardListener rewardListener;
    /**
     * Starts true and changes only through setAppGoToBackground; this class never reads it except
     * in the getter.
     */
    private boolean appGoToBackground = true;

    public AdsAndLoadingListener loadingListener;

    public boolean loadingIsRun = false;
    LoadingView view;

    private boolean rewardedAdIsLoading = false;
    /**
     * True from a rewarded ad's expand callback until any collapse callback; reported by
     * rewardAdIsShow.
     */
    private boolean rewardedAdIsShowing = false;

    private LoadingControl() {
    }

    public static LoadingControl getInstance(){
        if (loadingControl == null) {
            loadingControl = new LoadingControl();
        }
        return loadingControl;
    }

    /**
     * Remembers the activity that last got a banner, so that banner is removed before one is shown
     * in the new activity.
     */
    private Activity lastActivity = null;
    public void showBanner(Activity context){
       // With Global.closeAD set, no banner call is made at all, neither show nor remove.
       if(!Global.closeAD) {
           if (lastActivity != null) {
               AdsManager.getInstance(lastActivity).removeAd(AdType.AdTypeBannerAds.getValue());
           }
           lastActivity = context;
           AdsManager.getInstance(context).showAd(AdType.AdTypeBannerAds.getValue());
       }
    }

    public void hideBanner(Activity context){
        if(!Global.closeAD) {
            AdsManager.getInstance(context).removeAd(AdType.AdTypeBannerAds.getValue());
        }
    }

    /**
     * The view is built with this object as its listener, so the end of its fade-out reaches
     * loadingIsEnd here and is then passed on to listener. The overlay is added on top of the
     * activity's existing content at full size.
     */
    public void showLoaing(Activity context, AdsAndLoadingListener listener, int loadingType){
        currentContext = context;
        loadingIsRun = true;
        loadingListener = listener;
        view = new LoadingView(context,this,loadingType);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        context.addContentView(view,param);
    }

    @Override
    public void loadingIsEnd() {
        loadingIsRun = false;
        loadingListener.loadingIsEnd();
        view.removeAllViews();
        view = null;
    }

    public boolean isLoadingIsRun() {
        return loadingIsRun;
    }

    @Override
    public void rewardAdIsEnd() {

    }

    /** 自行维护
     * 是否后台
     * */
    public boolean isAppGoToBackground(){ return appGoToBackground; }
    public void setAppGoToBackground(boolean goToBackground){
        appGoToBackground = goToBackground;
    }

    /** 激励型广告是否显示了；
     * */
    public boolean rewardAdIsShow() {
        return rewardedAdIsShowing;
    }

    /**激励型广告是否正在加载；
     * */
    public boolean rewardAdIsLoading(){
        return  rewardedAdIsLoading;
    }

    /**
     * A null activity or listener keeps the one stored earlier, and if no activity was ever stored
     * the call does nothing. While a rewarded request is pending, further calls are ignored.
     */
    public void showRewardAd(Activity activity, STRewardListener listener) {
        if(!rewardedAdIsLoading) {
            if(activity != null) {
                currentContext = activity;
            }
            if(listener != null) {
                rewardListener = listener;
            }
            if(currentContext != null){
                // The flag is set before the request so that repeated taps are dropped.
                // onAdsLoaded, onAdsFailed, onAdsCollapsed and onRewarded clear it again.
                rewardedAdIsLoading = true;
                RewardedAds.getInstance(currentContext).setAdsListener(this);
                AdsManager.getInstance(currentContext).showAd(AdType.AdTypeRewardedAds.getValue());
            }
        }
    }

    /** 激励型广告失败的提示窗口；
     * */
    public void showPromptMessage() {
        if (currentContext != null) {
            Toast pop = Toast.makeText(currentContext, "Please check network.", Toast.LENGTH_SHORT);
            pop.setGravity(Gravity.CENTER, 0, 0);
            pop.show();
        }
    }

    /**激励型广告加载完成回调
     * */
    public void onAdsLoaded(AdType adType) {
        // Clears the rewarded loading flag for any ad type that loads, not only rewarded ads.
        rewardedAdIsLoading = false;
    }

    /**激励型广告加载失败回调
     * */
    public void onAdsFailed(AdType adType, AdsErrorCode adsErrorCode) {
        // Acts only on a rewarded failure while a request from showRewardAd is still pending, so
        // failures of other ad types, or failures after the flag was cleared, show no prompt.
        if (adType == AdType.AdTypeRewardedAds && rewardedAdIsLoading) {
            rewardedAdIsLoading = false;
            showPromptMessage();
        }
    }

    /**广告展开时的回调
     * */
    public void onAdsExpanded(AdType adType) {
        // A banner expansion is logged as a screen event. A rewarded expansion marks the ad as
        // showing and logs where it was requested: "keys" when the current activity is a
        // DialogActivity, "towers" for any other activity.
        if (adType == AdType.AdTypeBannerAds) {
            MessageManager.getInstance().sendMessage("ads_banner", null);
        }
        if (adType == AdType.AdTypeRewardedAds) {
            rewardedAdIsShowing = true;

            if (currentContext != null) {
                if(DialogActivity.class.isInstance(currentContext)){
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_location", "keys");
                    MessageManager.getInstance().sendMessage("ads_rewards", bundle);
                }else {
                    Bundle bundle = new Bundle();
                    bundle.putString("ads_location", "towers");
                    MessageManager.getInstance().sendMessage("ads_rewards", bundle);
                }
            }
        }
    }
    /**广告关闭时的回调
     * */
    public void onAdsCollapsed(AdType adType) {
        // Any collapse clears the showing flag, whatever the ad type; only a rewarded collapse
        // also clears the loading flag, which lets showRewardAd run again.
        rewardedAdIsShowing = false;
        if (adType == AdType.AdTypeRewardedAds) {
            rewardedAdIsLoading = false;
        }
    }
    /**广告点击时的回调
     * */
    public void onAdsClicked(AdType adType) {

    }

    @Override
    public void onRewarded(String s, int i, boolean b) {
        /**用户观看完视频后调用第三方回调
         * */
        rewardedAdIsLoading = false;
        // Goes to the listener passed most recently to showRewardAd.
        rewardListener.rewardAdIsEnd();
    }
}
