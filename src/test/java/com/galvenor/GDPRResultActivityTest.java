/*
 * Opens GDPRResultActivity from a running BxActivity after consent was accepted. It checks that
 * back is ignored, while the OK button reports the saved consent to Unity and closes the screen.
 */
package com.galvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvenor.bxads.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GDPRResultActivityTest {

    @Test
    public void okReportsTheSavedConsentAndClosesWhileBackIsIgnored() {
        BxActivity game = Robolectric.buildActivity(BxActivity.class).setup().get();
        // Request 99 with OK saves acceptance first, so the result screen has a saved true to
        // report.
        game.onActivityResult(99, Activity.RESULT_OK, null);
        GDPRResultActivity result = Robolectric
                .buildActivity(GDPRResultActivity.class, GDPRResultActivity.getIntent(game)).setup().get();

        result.onBackPressed();
        assertFalse(result.isFinishing());

        // Drops the launch and consent lines so that only the click's message is compared.
        ShadowLog.clear();
        result.findViewById(R.id.resultOkBtn).performClick();
        assertEquals(Arrays.asList("UnitySendMessage BxAds.OnConsentResult(true,true,true)"),
                BxActivityTest.logs("Unity"));
        assertTrue(result.isFinishing());
    }
}
