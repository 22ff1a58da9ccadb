/*
 * With ShadowLog.stream set, every log line from BxActivity, the player and the analytics is
 * echoed to standard output as it happens, and nothing is asserted.
 */
package com.galvenor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test (surefire's default includes leave it out): launches BxActivity as the
 * host would, then pauses, resumes and destroys it, with the log shown. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        // Set before the activity is built so that the launch's own lines are printed too.
        ShadowLog.stream = System.out;
        ActivityController<BxActivity> host = Robolectric.buildActivity(BxActivity.class);
        // Calls create, start and resume one by one instead of setup(), which would also run
        // postCreate and make the activity visible.
        host.create().start().resume();
        host.pause();
        host.resume();
        host.pause().stop().destroy();
    }
}
