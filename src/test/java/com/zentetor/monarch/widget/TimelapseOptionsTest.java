/*
 * Robolectric tests that drive the time-lapse settings panel through its own views. setUp inflates
 * the live layout into a bare activity, hands its root to a TimeLapseModule and then looks the
 * panel up in that same tree, so the module and the test act on one set of views. Each test clicks
 * fields and keypad keys, then checks either the Bundle the module reports or the panel's
 * visibility.
 */
package com.zentetor.monarch.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.monarch.R;
import com.zentetor.monarch.camera.TimeLapseModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TimelapseOptionsTest {

    private TimeLapseModule mModule;
    private TimelapseOptions mOptions;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = activity.getLayoutInflater().inflate(R.layout.fragment_live, null);
        activity.setContentView(root);
        mModule = new TimeLapseModule();
        mModule.init(root);
        mOptions = (TimelapseOptions) root.findViewById(R.id.timelapseSettings);
    }

    /** Presses the pad keys of the given digits (keys run 1..9, then 0). */
    private void type(int... digits) {
        ViewGroup pad = (ViewGroup) mOptions.findViewById(R.id.timelapseDialer);
        for (int digit : digits) {
            for (int i = 0; i < pad.getChildCount(); i++) {
                View key = pad.getChildAt(i);
                // A key is clicked only if it is enabled and its label equals the digit's decimal
                // text, so a digit whose key is disabled is dropped without failing the test.
                if (key.isEnabled() && String.valueOf(digit).equals(((TextView) key).getText().toString())) {
                    key.performClick();
                }
            }
        }
    }

    @Test
    public void typedValuesReachTheModule() {
        mModule.showConfigure();
        mOptions.findViewById(R.id.timelapseFrameRate).performClick();
        // The click above selects the frame-rate field, so 3 then 0 build the value 30 that the
        // state later reports.
        type(3, 0);
        mOptions.findViewById(R.id.timelapseInterval).performClick();
        type(0);
        // The test expects one click on the indicator to leave it set, as the indicator key of the
        // Bundle checks.
        mOptions.findViewById(R.id.timelapseIndicator).performClick();

        Bundle state = (Bundle) mModule.getTimelapseState();
        assertEquals(30, state.getInt("rate"));
        // An interval of 0 s is raised to the shortest one, 1 s.
        assertEquals(1000L, state.getLong("interval"));
        assertTrue(state.getBoolean("indicator"));
    }

    @Test
    public void panelStartsHiddenAndCollapsesBeforeHiding() {
        assertTrue(mOptions.isHidingOrHidden());
        // Hiding a panel that is already hidden must still leave it GONE.
        mOptions.animateHidden();
        assertEquals(View.GONE, mOptions.getVisibility());

        mModule.showConfigure();
        assertTrue(mModule.isConfiguring());
        mOptions.findViewById(R.id.timelapseDelay).performClick();
        assertTrue(mModule.isExpanded());
        mModule.collapseOption();
        assertFalse(mModule.isExpanded());

        mModule.hideConfigure();
        assertTrue(mOptions.isHidingOrHidden());
        // Hiding is animated, so the panel reaches GONE, and the module stops configuring, only
        // after the main looper has run a second of queued work.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, mOptions.getVisibility());
        assertFalse(mModule.isConfiguring());
    }
}
