/*
 * Checks BxGoogleAnalytics against the Google Analytics classes under stubs, whose
 * dispatchLocalHits logs each queued hit as "sent". Hits stay queued until DestroyGoogleAnalytics
 * dispatches them, none are queued after it, and an empty tracking id queues nothing at all.
 */
package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BxGoogleAnalyticsTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void hitsAreSentOnDestroyAndNoneAfterIt() {
        BxGoogleAnalytics analytics = BxGoogleAnalytics.initializeInstance(activity, "UA-1");
        analytics.SendGoogleAnalyticsEvent("Game", "Start", "L1");
        analytics.SendGoogleAnalyticsEvent("Shop", "Buy", "Coins", 5);
        analytics.SendGoogleAnalyticsScreen("Menu");
        analytics.SendGoogleAnalyticsCustomDimension(2, "gold");
        analytics.SendGoogleAnalyticsCustomDimension("Shop", 3, "vip");
        // Removes the "queued" lines so that only the "sent" lines of the dispatch are compared.
        ShadowLog.clear();

        analytics.DestroyGoogleAnalytics();
        analytics.SendGoogleAnalyticsEvent("Game", "Quit", "L1");

        // The first appview comes from initializeInstance itself. The dimension2 hit has no screen
        // name, so the screen set by SendGoogleAnalyticsScreen is cleared again after its hit. The
        // Quit event after destroy never appears.
        assertEquals(Arrays.asList(
                "sent {type=appview, trackingId=UA-1}",
                "sent {type=event, category=Game, action=Start, label=L1, trackingId=UA-1}",
                "sent {type=appview, trackingId=UA-1}",
                "sent {type=event, category=Shop, action=Buy, label=Coins, value=5, trackingId=UA-1}",
                "sent {type=screenview, trackingId=UA-1, screenName=Menu}",
                "sent {type=screenview, dimension2=gold, trackingId=UA-1}",
                "sent {type=screenview, dimension3=vip, trackingId=UA-1, screenName=Shop}"),
                BxActivityTest.logs("GoogleAnalytics"));
    }

    @Test
    public void anEmptyIdSendsNothing() {
        BxGoogleAnalytics analytics = BxGoogleAnalytics.initializeInstance(activity, "");
        analytics.SendGoogleAnalyticsEvent("Game", "Start", "L1");
        analytics.SendGoogleAnalyticsScreen("Menu");
        analytics.DestroyGoogleAnalytics();

        // Nothing is cleared here, so even "queued" lines would show: an empty id produces no hits
        // at all.
        assertTrue(BxActivityTest.logs("GoogleAnalytics").isEmpty());
    }
}
