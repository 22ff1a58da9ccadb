/*
 * Stand-in for the Google Analytics SDK's GoogleAnalytics (the analytics service is not part of
 * this project): one instance per process that makes trackers and queues the hits they send;
 * dispatchLocalHits hands the queue to the log (tag "GoogleAnalytics") in place of the service.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> hits = new ArrayList<>();

    /**
     * The context is unused in this stub, unlike the SDK, which takes the application from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    synchronized void queue(Map<String, String> hit) {
        hits.add(hit);
        Log.d(TAG, "queued " + hit);
    }

    public synchronized void dispatchLocalHits() {
        for (Map<String, String> hit : hits) {
            Log.d(TAG, "sent " + hit);
        }
        hits.clear();
    }
}
