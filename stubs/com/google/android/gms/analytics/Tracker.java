/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics), which is not rebuilt here:
 * send logs the hit and sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    /**
     * This only logs; the real Tracker sends the hit.
     */
    public void send(Map<String, String> hit) {
        Log.i("Tracker", "stand-in, not sent: " + hit);
    }
}
