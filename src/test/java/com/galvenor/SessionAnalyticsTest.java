package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.regex.Pattern;

import sessionlog.SessionLogServer;

/** JPBXAnalytics and BXAnalytics posting the session log to the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SessionAnalyticsTest {

    private SessionLogServer server;
    private SharedPreferences settings;

    @Before
    public void setUp() throws IOException {
        server = new SessionLogServer();
        // The post runs at once on the calling thread, so each test sees its outcome.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("BXAnalyticss", 0);
        settings.edit().putString("IdUser", "player1").putString("ServerUrl", server.url("/missing")).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serveTheSessionLog() {
        settings.edit().putString("ServerUrl", server.url(SessionLogServer.PATH)).commit();
    }

    @Test
    public void pausingTheGamePostsTheSessionLogAndClearsItOnceConfirmed() {
        ActivityController<BxActivity> game = Robolectric.buildActivity(BxActivity.class).setup();
        JPBXAnalytics analytics = JPBXAnalytics.getDefaultInstance();
        analytics.SetSendLog(true);
        analytics.SetCountry("PT");
        analytics.SetGPSSpender(3);
        analytics.LevelStart("L1");

        game.pause();
        String pending = settings.getString("LastsSessionLog", "");
        assertTrue(pending, pending.matches("StartSession\\*1\\*[^#]+#LevelStart\\*L1\\*\\d+#OnPause\\*\\d+#"));
        assertTrue(server.posted().isEmpty());

        serveTheSessionLog();
        game.resume().pause();
        assertEquals(1, server.posted().size());
        String body = server.posted().get(0);
        assertTrue(body, body.startsWith("UserId=player1&Package=com.galvenor.bxads&BxVersion=2&ContinueSession=true&"));
        assertTrue(body, body.contains("&Country=PT&"));
        assertTrue(body, body.contains("&GPSSpender=3&SessionLog=" + pending + "OnResume*1*"));
        assertNull(settings.getString("LastsSessionLog", null));
        assertEquals("PT", settings.getString("Country", null));
    }

    @Test
    public void withoutSendLogNothingIsPostedAndEachInitCountsTheSessionUp() {
        serveTheSessionLog();
        settings.edit().putInt("SessionNumber", 4).commit();

        Robolectric.buildActivity(BxActivity.class).setup().pause();

        assertEquals(5, settings.getInt("SessionNumber", 0));
        assertTrue(settings.getString("LastsSessionLog", "").startsWith("StartSession*5*"));
        assertTrue(server.posted().isEmpty());
    }

    @Test
    public void bxAnalyticsPostsTheSessionLogAndKeepsItUntilConfirmed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BXAnalytics analytics = new BXAnalytics();
        analytics.Init(activity);
        analytics.setSendLog(true);
        analytics.StartSession("Game");
        analytics.LevelStart("L1");

        analytics.OnPause();
        String pending = settings.getString("LastsSessionLog", "");
        assertTrue(pending, pending.matches("StartSession\\*1\\*[^#]+#LevelStart\\*L1\\*\\d+#OnPause\\*\\d+#"));

        serveTheSessionLog();
        analytics.OnPause();
        assertEquals(1, server.posted().size());
        String body = server.posted().get(0);
        assertTrue(body, body.startsWith("UserId=player1&Package=com.galvenor.bxads&"));
        assertTrue(body, body.matches(".*&SessionLog=" + Pattern.quote(pending) + "OnPause\\*\\d+#"));
        assertNull(settings.getString("LastsSessionLog", null));
    }
}
