/*
 * Wraps one Google Analytics tracker for an Android activity, sending events, screen views and
 * custom dimensions through it. The static initializeInstance builds an instance and calls
 * InitGoogleAnalytics, which creates the tracker only for a non-empty id. Each send method first
 * checks both the availability flag and the tracker, so every call is a no-op until a tracker
 * exists, and again after DestroyGoogleAnalytics.
 */
package com.galvenor;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BxGoogleAnalytics
{
    // General / Core Values
    protected Activity _mainActivity;
    /**
     * Static, so it is shared by all instances and reports whether any instance was made through
     * initializeInstance, even one given a null or empty id.
     */
    private static boolean initialized = false;

    // Google Analytics
    private boolean _analyticsAvailable = false;
    private Tracker _analyticsTracker = null;
    protected String _analyticsId;
    /**
     * The first-launch event is sent only if this equals 1 when InitGoogleAnalytics runs.
     */
    protected int _launchCount = 0;

    public BxGoogleAnalytics(Activity mainActivity) {
        _mainActivity = mainActivity;
    }
    public static BxGoogleAnalytics initializeInstance(Activity mainActivity, String analyticsId) {
        BxGoogleAnalytics instance = new BxGoogleAnalytics(mainActivity);
        instance.InitGoogleAnalytics(analyticsId);
        // Set after InitGoogleAnalytics returns, whether or not a tracker was created.
        initialized = true;
        return instance;
    }
    public static boolean isInitialized() {
        return initialized;
    }
    
    
    // ##### Google Analytics #####
    public void InitGoogleAnalytics(String analyticsId) {
        this._analyticsId = analyticsId;
        // Google Analytics
        if (analyticsId != null && !analyticsId.isEmpty()) {
            // Initialize the tracker
            _analyticsTracker = GoogleAnalytics.getInstance(_mainActivity).newTracker(analyticsId);
            _analyticsAvailable = true;

            if (_launchCount == 1) {
                // Track first launch event
                SendGoogleAnalyticsEvent("Launch", "First Launch", "First Launch");
            }

        }
    }
    public void SendGoogleAnalyticsEvent(String cat, String act, String lbl) {
        // Each call sends two hits: an app view first, then the event.
        if (_analyticsAvailable && _analyticsTracker != null) {
// SCREEN INSTEAD //
            _analyticsTracker.send(new HitBuilders.AppViewBuilder().build());

// SEND EVENT //
            _analyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(cat)
                    .setAction(act)
                    .setLabel(lbl)
                    .build());

            // Clearing the screen name keeps a name set elsewhere from being attached to later
            // hits.
            _analyticsTracker.setScreenName(null);
        }
    }
    /**
     * Same as the three-argument form, but the event also carries valueLong as its value.
     */
    public void SendGoogleAnalyticsEvent(String cat, String act, String lbl, long valueLong) {
        if (_analyticsAvailable && _analyticsTracker != null) {
// SCREEN INSTEAD //
            _analyticsTracker.send(new HitBuilders.AppViewBuilder().build());

// SEND EVENT //
            _analyticsTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(cat)
                    .setAction(act)
                    .setLabel(lbl)
                    .setValue(valueLong)
                    .build());

            _analyticsTracker.setScreenName(null);
        }
    }

    public void SendGoogleAnalyticsScreen(String screenName) {
        if (_analyticsAvailable && _analyticsTracker != null) {
            _analyticsTracker.setScreenName(screenName);
            _analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
            _analyticsTracker.setScreenName(null);
        }
    }
    /**
     * Sets no screen name, so the hit carries whatever name the tracker holds at the time.
     */
    public void SendGoogleAnalyticsCustomDimension(int index, String value) {
        if (_analyticsAvailable && _analyticsTracker != null) {
            _analyticsTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(index, value).build());
        }
    }
    public void SendGoogleAnalyticsCustomDimension(String screenName, int index, String value) {
        if (_analyticsAvailable && _analyticsTracker != null) {
            _analyticsTracker.setScreenName(screenName);
            _analyticsTracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(index, value).build());
        }
    }

    public void DestroyGoogleAnalytics() {
        // Only the tracker is cleared and the flag stays true, but the null check in every send
        // method still turns later calls into no-ops.
        if (_analyticsAvailable && _analyticsTracker != null) {
            GoogleAnalytics.getInstance(_mainActivity).dispatchLocalHits();
            _analyticsTracker = null;
        }
    }
}
