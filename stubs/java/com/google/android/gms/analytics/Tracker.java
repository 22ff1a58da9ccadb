/*
 * Stand-in for the Google Analytics SDK's Tracker: each hit it sends carries its tracking id and
 * the screen name set at that time, and is queued in GoogleAnalytics until dispatchLocalHits.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * The SDK also adds fields of its own, such as a client id, which this stub leaves out.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>(params);
        hit.put("trackingId", trackingId);
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        analytics.queue(hit);
    }
}
