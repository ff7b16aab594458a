package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google's GCM receiver: passes each GCM intent on, unchanged, to the app's
 * GCMIntentService (com.android.porting.common.gcm.GCMIntentService, as the manifest declares it).
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return "com.android.porting.common.gcm.GCMIntentService";
    }
}
