/*
 * Robolectric test that a RecordIndicator stops updating its time label once its activity is
 * destroyed and it leaves the window without stop(). It starts the indicator and lets it run for a
 * while, and checks that the label has moved off 00:00. It then tears down the activity, detaches
 * the view, lets more time run and requires the label to be unchanged.
 */
package com.zentetor.monarch.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecordIndicatorTest {

    @Test
    public void aDestroyedScreensIndicatorStopsTicking() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        FrameLayout frame = new FrameLayout(activity);
        // The indicator sits in a frame so it can be removed on its own later.
        RecordIndicator indicator = new RecordIndicator(activity, null);
        frame.addView(indicator);
        activity.setContentView(frame);
        TextView label = (TextView) indicator.findViewById(R.id.recordingText);

        indicator.start();
        AppLauncher.run(2500);
        // The text is kept so any later change can be detected.
        String shown = label.getText().toString();
        assertNotEquals("00:00", shown);

        // The screen goes away while recording, without stop().
        controller.pause().stop().destroy();
        frame.removeView(indicator);
        // This confirms the view really left the window before time runs on.
        assertFalse(indicator.isAttachedToWindow());
        AppLauncher.run(3000);
        // An equal label after a further 3000 shows no tick happened after the detach.
        assertEquals(shown, label.getText().toString());
    }
}
