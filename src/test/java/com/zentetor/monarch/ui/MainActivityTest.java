/*
 * Launches the app through AppLauncher and checks the live screen once it is up. The preview has a
 * top bitmap, the shutter is enabled, the waiting progress view is gone and a fragment tagged
 * IRScale is attached.
 */
package com.zentetor.monarch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.widget.FlirView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheCameraOnTheLiveScreen() {
        // launch returns a controller, and get yields the MainActivity it built.
        MainActivity activity = AppLauncher.launch().get();

        FlirView preview = (FlirView) activity.findViewById(R.id.preview);
        assertNotNull(preview.getTopBitmap());
        assertTrue(activity.findViewById(R.id.shutter).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.previewWaitingProgress).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("IRScale"));
    }
}
