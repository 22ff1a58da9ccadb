/*
 * Every test starts its own server and points the shared "BXAnalyticss" preferences at a path the
 * server does not handle. Posts therefore fail and the log stays pending until serveTheSessionLog
 * redirects them. The pending log, kept under "LastsSessionLog" as '#'-ended records of
 * '*'-separated fields, is removed only after a post is confirmed. It is posted as a form body
 * after UserId, Package and other fields. The shared pauseAgainWhileTheLogIsPosted check is run
 * for both analytics classes.
 */
package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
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
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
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
        settings = RuntimeEnvironment.getApplication().getSharedPreferences("BXAnalyticss", Context.MODE_PRIVATE);
        // The posts take IdUser and ServerUrl from these preferences, and the /missing path
        // answers 404, so posts fail until serveTheSessionLog is called.
        settings.edit().putString("IdUser", "player1").putString("ServerUrl", server.url("/missing")).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void serveTheSessionLog() {
        // The analytics pick up the new URL without being rebuilt, which the tests rely on when
        // switching mid-session.
        settings.edit().putString("ServerUrl", server.url(SessionLogServer.PATH)).commit();
    }

    /** The fields of a posted form body. */
    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        // Splits on '&' before decoding, so encoded '&' and '=' inside a value stay in their
        // field, and the limit of 2 keeps any later '=' in the value.
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            fields.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
        }
        return fields;
    }

    /**
     * Posts the log through the given pause, which is made once more while that post waits for
     * its answer: the second log must be posted next, and nothing be left pending.
     */
    private void pauseAgainWhileTheLogIsPosted(Runnable pause) throws Exception {
        ExecutorService poster = Executors.newSingleThreadExecutor(); // one post at a time, as AsyncTask's own
        ShadowPausedAsyncTask.overrideExecutor(poster);
        serveTheSessionLog();
        CountDownLatch pausedAgain = new CountDownLatch(1);
        // Runs on the server thread while the first post waits for its reply. It clears itself
        // first so the second post is not held too, then pauses again.
        server.whilePosting(() -> {
            server.whilePosting(null);
            pause.run();
            pausedAgain.countDown();
        });

        pause.run();
        // The second pause has run before the first reply was sent. Shutting the poster down and
        // awaiting it lets the second post, queued behind the first, finish.
        assertTrue(pausedAgain.await(20, TimeUnit.SECONDS));
        poster.shutdown();
        assertTrue(poster.awaitTermination(20, TimeUnit.SECONDS));

        List<String> posted = server.posted();
        assertEquals(2, posted.size());
        assertTrue(form(posted.get(0)).get("SessionLog").startsWith("StartSession*"));
        String second = form(posted.get(1)).get("SessionLog");
        assertTrue(second, second.matches("LevelStart\\*L2\\*\\d+#OnPause\\*\\d+#"));
        // Both posts were confirmed, so nothing is pending. A second pause that was lost or sent
        // twice would fail the size check above.
        assertNull(settings.getString("LastsSessionLog", null));
    }

    @Test
    public void pausingTheGamePostsTheSessionLogAndClearsItOnceConfirmed() throws IOException {
        ActivityController<BxActivity> game = Robolectric.buildActivity(BxActivity.class).setup();
        // BxActivity's launch started this instance's session, so the calls below add to the log
        // that begins with StartSession*1.
        JPBXAnalytics analytics = JPBXAnalytics.getDefaultInstance();
        analytics.SetSendLog(true);
        analytics.SetCountry("PT");
        analytics.SetGPSSpender(3);
        analytics.LevelStart("L1");
        analytics.ItemSpend("gold", 5);

        // The pause posts to /missing and fails, so the server records nothing and the whole log
        // stays pending.
        game.pause();
        String pending = settings.getString("LastsSessionLog", "");
        assertTrue(pending, pending.matches("StartSession\\*1\\*[^#]+#LevelStart\\*L1\\*\\d+#ItemSpend\\*gold\\*5\\*\\d+#OnPause\\*\\d+#"));
        assertTrue(server.posted().isEmpty());

        serveTheSessionLog();
        // The next post carries the failed log followed by the resume record, so an unconfirmed
        // log is resent rather than dropped.
        game.resume().pause();
        assertEquals(1, server.posted().size());
        String body = server.posted().get(0);
        // The body fields come in a fixed order, with Country and GPSSpender later, just before
        // SessionLog.
        assertTrue(body, body.startsWith("UserId=player1&Package=com.galvenor.bxads&BxVersion=2&ContinueSession=true&"));
        assertTrue(body, body.contains("&Country=PT&"));
        assertTrue(body, body.contains("&GPSSpender=3&SessionLog="));
        assertTrue(body, form(body).get("SessionLog").startsWith(pending + "OnResume*1*"));
        assertNull(settings.getString("LastsSessionLog", null));
        // SetCountry also keeps the country in the preferences.
        assertEquals("PT", settings.getString("Country", null));
    }

    @Test
    public void aPauseWhileTheLogIsPostedIsPostedNext() throws Exception {
        Robolectric.buildActivity(BxActivity.class).setup();
        JPBXAnalytics analytics = JPBXAnalytics.getDefaultInstance();
        analytics.SetSendLog(true);

        pauseAgainWhileTheLogIsPosted(() -> {
            analytics.LevelStart("L2");
            analytics.OnPause();
        });
    }

    @Test
    public void withoutSendLogNothingIsPostedAndEachInitCountsTheSessionUp() {
        serveTheSessionLog();
        // Session number 4 stored before the launch becomes 5: each init adds one, and the new
        // StartSession record carries it.
        settings.edit().putInt("SessionNumber", 4).commit();

        // Without SetSendLog(true) the pause posts nothing even to a working URL, yet it still
        // keeps the log pending.
        Robolectric.buildActivity(BxActivity.class).setup().pause();

        assertEquals(5, settings.getInt("SessionNumber", 0));
        assertTrue(settings.getString("LastsSessionLog", "").startsWith("StartSession*5*"));
        assertTrue(server.posted().isEmpty());
    }

    @Test
    public void bxAnalyticsPostsTheSessionLogAndKeepsItUntilConfirmed() throws IOException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // BXAnalytics is used on a plain activity without BxActivity, so Init, setSendLog and
        // StartSession are called by hand.
        BXAnalytics analytics = new BXAnalytics();
        analytics.Init(activity);
        analytics.setSendLog(true);
        analytics.StartSession("Game");
        analytics.LevelStart("L1");
        analytics.ItemSpend("gold", 5);
        // A name with '&', '+', '=', a space and a non-ASCII letter checks that the post
        // form-encodes the log while the pending copy is stored unescaped.
        analytics.ButtonPress("R&D + m\u00e1s=1");

        analytics.OnPause();
        String pending = settings.getString("LastsSessionLog", "");
        assertTrue(pending, pending.matches("StartSession\\*1\\*[^#]+#LevelStart\\*L1\\*\\d+#ItemSpend\\*gold\\*5\\*\\d+#"
                + "ButtonPress\\*R&D \\+ m\u00e1s=1\\*\\d+#OnPause\\*\\d+#"));

        serveTheSessionLog();
        analytics.OnPause();
        assertEquals(1, server.posted().size());
        String body = server.posted().get(0);
        assertTrue(body, body.startsWith("UserId=player1&Package=com.galvenor.bxads&"));
        // The resent log is the pending one plus only the new pause record, and Pattern.quote
        // makes the '*', '+' and other regex characters in it literal.
        assertTrue(body, form(body).get("SessionLog").matches(Pattern.quote(pending) + "OnPause\\*\\d+#"));
        assertNull(settings.getString("LastsSessionLog", null));
    }

    @Test
    public void bxAnalyticsPostsAPauseWhileTheLogIsPostedNext() throws Exception {
        BXAnalytics analytics = new BXAnalytics();
        analytics.Init(Robolectric.buildActivity(Activity.class).setup().get());
        analytics.setSendLog(true);
        // StartSession comes first so that the first post's log starts with a StartSession record,
        // as the shared check requires.
        analytics.StartSession("Game");

        pauseAgainWhileTheLogIsPosted(() -> {
            analytics.LevelStart("L2");
            analytics.OnPause();
        });
    }
}
