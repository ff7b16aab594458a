/*
 * Single shared sink for analytics events. Each sendMessage goes to the analytics center as a
 * Firebase event with parameters when a Bundle is given, or as a screen event when the Bundle is
 * null. With isDebugShowMessage on, it also appends a readable line to messages, which
 * MessageActivity shows.
 */
package com.galvavex.android_100fl;

import android.os.Bundle;

import com.common.android.analyticscenter.AnalyticsCenter;

import java.util.ArrayList;
import java.util.Set;

public class MessageManager {
    private static MessageManager instance = null;
    public boolean isDebugShowMessage = false;
    public ArrayList<String> messages = new ArrayList<String>();

    public static MessageManager getInstance(){
        if(instance == null){
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * A debug line is the event name followed by "|key=value" for each bundle key, for example
     * ads_rewards|ads_location=keys; keys appear in the order of the bundle's key set.
     */
    public void sendMessage(String eventName, Bundle data){

        if(data != null){
            AnalyticsCenter.getInstace().sendEvent2Firebase(eventName, data);
        }else {
            AnalyticsCenter.getInstace().sendScreenEvent(eventName);
        }

        if(isDebugShowMessage){

            if(data == null){
                messages.add(eventName);
            }else {
                String message = "";
                Set<String> set = data.keySet();
                for (String key: set) {
                    message = message + "|" + key + "=" + data.get(key);
                }

                message = eventName + message;
                messages.add(message);
            }
        }


    }

}
