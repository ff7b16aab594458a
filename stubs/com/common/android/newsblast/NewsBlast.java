package com.common.android.newsblast;

import android.content.Context;

/** Stand-in for the common SDK's news pop-up: fetches and shows nothing. */
public class NewsBlast {
    public NewsBlast(Context context, int platformCode) {
    }

    /** Spelled as the SDK spells it. */
    public void doNewsBalst() {
    }

    public void breakOff() {
    }
}
