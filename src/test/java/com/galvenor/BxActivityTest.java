/*
 * Launches BxActivity under Robolectric and checks what it leaves behind: window flags, the
 * player's "Unity" log lines and the "BXAnalyticss" preferences the session analytics write. The
 * tests cover the defaults, the intent extras that override them, the lifecycle handed to the
 * analytics and the handling of consent results. The logs helper is shared with the other test
 * classes, which read log tags the same way.
 */
package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BxActivityTest {

    /**
     * Gives only the message text of every entry ShadowLog holds for the tag, in logging order.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static boolean fullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void launchGoesFullscreenShowsThePlayerAndStartsTheSession() {
        BxActivity activity = Robolectric.buildActivity(BxActivity.class).setup().get();

        assertTrue(fullscreen(activity));
        // With no extras the player is initialised with GLES mode 1 and trueColor8888 false, so
        // these are BxActivity's defaults.
        assertEquals(Arrays.asList("init glesMode: 1 trueColor8888: false"), logs("Unity"));
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(BxActivity.isAppRunning());
        // The first session on an empty preferences file is numbered 1.
        assertEquals(1, activity.getSharedPreferences("BXAnalyticss", Context.MODE_PRIVATE).getInt("SessionNumber", 0));
    }

    @Test
    public void playerSettingsCanKeepTheStatusBarAndChooseTheGlesMode() {
        // The player reads its settings from these extras, so they turn fullscreen off and choose
        // GLES mode 2.
        Intent intent = new Intent().putExtra("hide_status_bar", false).putExtra("gles_mode", 2);
        BxActivity activity = Robolectric.buildActivity(BxActivity.class, intent).setup().get();

        assertFalse(fullscreen(activity));
        assertEquals(Arrays.asList("init glesMode: 2 trueColor8888: false"), logs("Unity"));
    }

    @Test
    public void lifecycleIsHandedToTheAnalyticsAndBackIsIgnored() {
        ActivityController<BxActivity> controller = Robolectric.buildActivity(BxActivity.class).setup();
        BxActivity activity = controller.get();
        SharedPreferences analytics = activity.getSharedPreferences("BXAnalyticss", Context.MODE_PRIVATE);

        controller.pause();
        String pending = analytics.getString("LastsSessionLog", "");
        // The pending log is records ended by '#' with fields split by '*': the start, with
        // session number 1 and a name, then the pause, with digits.
        assertTrue(pending, pending.matches("StartSession\\*1\\*[^#]+#OnPause\\*\\d+#"));

        controller.resume();
        assertTrue((activity.findViewById(android.R.id.content).getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // Back is swallowed, so the activity keeps running instead of finishing.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        controller.pause().stop().destroy();
        assertFalse(BxActivity.isAppRunning());
    }

    @Test
    public void consentResultSavesOnlyAcceptanceAndAlwaysResumesThePlayer() {
        BxActivity activity = Robolectric.buildActivity(BxActivity.class).setup().get();
        // Drops the launch's init line so that only the consent results are compared.
        ShadowLog.clear();

        // Request 99 with OK saves acceptance and reports "true,true,true". Request 1 cancelled
        // reports "false,true,true" but leaves the saved true alone. Request 7 reports nothing.
        // Every result resumes the player.
        activity.onActivityResult(99, Activity.RESULT_OK, null);
        assertTrue(BxAds.isConsentAccepted());
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(7, Activity.RESULT_OK, null);

        assertTrue(BxAds.isConsentAccepted());
        assertEquals(Arrays.asList(
                "UnitySendMessage BxAds.OnConsentResult(true,true,true)", "resume",
                "UnitySendMessage BxAds.OnConsentResult(false,true,true)", "resume",
                "resume"), logs("Unity"));
    }
}
