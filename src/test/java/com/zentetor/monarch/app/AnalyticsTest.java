/*
 * Checks that Analytics.postEvent writes to the FirebaseAnalytics log tag only while the analytics
 * opt-in is on. It reads Robolectric's captured log for that tag once with SettingsManager's flag
 * off and once with it on.
 */
package com.zentetor.monarch.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zentetor.monarch.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsReachFirebaseOnlyWithConsent() {
        ForegroundApplication app = (ForegroundApplication) RuntimeEnvironment.getApplication();
        app.initializeAnalytics();
        HashMap<String, String> fields = new HashMap<>();
        fields.put("Mode", "photo");

        SettingsManager.getInstance(app).setAnalyticsOptIn(false);
        // With consent off, the event must leave no log line at all.
        Analytics.postEvent("ChoseMode", fields);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());

        SettingsManager.getInstance(app).setAnalyticsOptIn(true);
        Analytics.postEvent("ChoseMode", fields);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(1, logs.size());
        // The message is the event name followed by each field as key=value; with a single field,
        // HashMap ordering cannot change it.
        assertEquals("ChoseMode Mode=photo", logs.get(0).msg);
    }
}
