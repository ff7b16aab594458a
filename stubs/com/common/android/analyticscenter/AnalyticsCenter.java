package com.common.android.analyticscenter;

import android.content.Context;
import android.os.Bundle;

/** Stand-in for the common SDK's analytics: records nothing and sends nothing. */
public class AnalyticsCenter {
    private static AnalyticsCenter instance;

    private AnalyticsCenter() {
    }

    /** Spelled as the SDK spells it. */
    public static synchronized AnalyticsCenter getInstace() {
        if (instance == null) {
            instance = new AnalyticsCenter();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void setPlateform(int platformCode) {
    }

    public void startSession(Context context, int appId) {
    }

    public void sendEvent2Firebase(String eventName, Bundle data) {
    }

    public void sendScreenEvent(String screenName) {
    }
}
