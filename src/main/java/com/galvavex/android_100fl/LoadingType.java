/*
 * Integer codes passed to LoadingView that choose when it requests an interstitial.
 */
package com.galvavex.android_100fl;

class LoadingType {

    //带背景，为广告服务
    public static final int WITH_BACKGROUND = 1000;

    //普通型广告
    public static final int WITH_NORMAL = 1001;

    //进入关卡时的加载
    public static final int WITH_LOADING = 1002;

}
