/*
 * Tests NetworkUtils with Robolectric's connectivity shadow and a local SessionLogServer, started
 * before and stopped after each test. It covers three things: whether a connected Wi-Fi or mobile
 * network counts as online, whether a URL answers with status 200, and whether checkConnectionTo
 * reports through iNetworkEventListener.
 */
package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sessionlog.SessionLogServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SessionLogServer server;

    @Before
    public void setUp() throws IOException {
        server = new SessionLogServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void internetIsOnOnlyWhileWifiOrMobileIsConnected() {
        // The shadow starts with a network connected, as this first check requires.
        assertTrue(NetworkUtils.isInternetOn(context));

        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            // Both types are marked disconnected, since either one alone still counts as online.
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        assertFalse(NetworkUtils.isInternetOn(context));
    }

    @Test
    public void aWebServerRespondsOnlyWith200() {
        assertTrue(NetworkUtils.webServerResponds(server.url(SessionLogServer.PATH)));
        // The server handles only its PATH, so the JDK server answers any other path with 404,
        // which counts as no response.
        assertFalse(NetworkUtils.webServerResponds(server.url("/missing")));
    }

    @Test
    public void checkConnectionToTellsTheListenerTheOutcome() {
        // Runs each AsyncTask's background work at once on the calling thread, so both checks
        // finish before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> outcomes = new ArrayList<>();
        iNetworkEventListener listener = new iNetworkEventListener() {
            @Override
            public void onNetworkConnectionDetected() {
                outcomes.add("connected");
            }

            @Override
            public void onNetworkDisconnected() {
                outcomes.add("disconnected");
            }
        };

        NetworkUtils.checkConnectionTo(server.url(SessionLogServer.PATH), context, listener);
        NetworkUtils.checkConnectionTo(server.url("/missing"), context, listener);
        // AsyncTask delivers its result through the main looper, so the listener is called only
        // now, once per check in the order they were made.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("connected", "disconnected"), outcomes);
    }
}
