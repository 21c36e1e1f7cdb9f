/*
 * Builds and sets up a bare Activity, then checks that starting it leaves an ExceptionHandler
 * installed as the process-wide default uncaught exception handler.
 */
package com.zentetor.monarch.hockey;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import net.hockeyapp.android.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HockeyAppTest {

    @Test
    public void crashReportingIsRegisteredWhenTheFirstActivityStarts() throws InterruptedException {
        Robolectric.buildActivity(Activity.class).setup();
        // CrashManager installs its handler after a background check for saved crashes.
        for (int i = 0; i < 500 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler); i++) {
            Thread.sleep(10);
            // Each round sleeps 10 ms and then drains the main looper so work queued there can
            // run; 500 rounds allow about 5 s before the final assert.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
    }
}
