/*
 * Taps the live screen's tool buttons on the launched app and checks the outcome on the connected
 * camera device, the settings or the next started intent. launch starts the app through
 * AppLauncher, registers a device callback that stores the connected device in mDevice, and runs
 * the app's clock until that field is set. resetSettings runs both before and after every test, so
 * each test begins and ends with the controller closed and the launcher's reset applied. tap idles
 * the looper after each click, so posted handlers have run before a test checks anything.
 */
package com.zentetor.monarch.ui.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.ui.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The live screen's tool buttons, each tapped on the app as the start command launches it with
 * the stand-in camera: torch, close-up focus, settings and gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {

    /**
     * JUnit builds a new instance for each test, so this settings lookup runs once per test at
     * construction, before resetSettings.
     */
    private final SettingsManager mSettings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private Device mDevice;

    @Before
    @After
    public void resetSettings() {
        // mController is null before the first launch; the same call serves as setup and teardown.
        AppLauncher.closeAndReset(mController);
    }

    private void launch() {
        mController = AppLauncher.launch();
        mActivity = mController.get();
        // The callback records connects and clears the field on disconnect, so mDevice reflects
        // the latest event.
        FlirOne.registerDeviceCallback(new DeviceCallback() {
            @Override
            public void onDeviceConnected(Device device) {
                mDevice = device;
            }

            @Override
            public void onDeviceDisconnected() {
                mDevice = null;
            }
        });
        // Polls at most 100 times for 50 ms of app time, 5 seconds in all, then the assert fails
        // if no device connected.
        for (int i = 0; i < 100 && mDevice == null; i++) {
            AppLauncher.run(50);
        }
        assertNotNull(mDevice);
    }

    private View tap(int id) {
        View view = mActivity.findViewById(id);
        view.performClick();
        AppLauncher.idle();
        return view;
    }

    @Test
    public void torchTurnsOnAfterItsTap() {
        launch();
        tap(R.id.optionTorch);
        // The torch state is only checked after 250 ms of app time has run past the tap.
        AppLauncher.run(250);
        assertTrue(mDevice.torchIsOn());
    }

    @Test
    public void closeUpShowsTheFocusBarWhoseDragSetsTheFocus() {
        launch();
        tap(R.id.optionClose);
        // Close-up mode stores focus state 1 in the settings.
        assertEquals(1, mSettings.getFocusState());
        View bar = mActivity.findViewById(R.id.focusBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Lets the bar lay out and show before touches are sent to it.
        AppLauncher.run(100);

        // Dragged from its near end to its far end: the nearest focus, then the farthest.
        long time = SystemClock.uptimeMillis();
        // A touch at (-1, -1), before the bar's near end, sets the nearest focus of 0.1.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, -1, -1, 0));
        assertEquals(0.1f, mDevice.getFocusDistance(), 1e-3);
        // Moving to one pixel past the bar's width and height, then lifting there, sets the
        // farthest focus of 3.0.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE,
                bar.getWidth() + 1, bar.getHeight() + 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP,
                bar.getWidth() + 1, bar.getHeight() + 1, 0));
        assertEquals(3.0f, mDevice.getFocusDistance(), 1e-3);
    }

    @Test
    public void focusBarShowsOnALongPressOfTheLiveImage() {
        launch();
        View dim = mActivity.findViewById(R.id.dimView);
        View bar = mActivity.findViewById(R.id.focusBar);
        assertEquals(View.GONE, bar.getVisibility());
        float x = dim.getWidth() / 2f, y = dim.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        dim.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The hold exceeds the long-press timeout plus the tap timeout, with a 100 ms margin, so
        // the long press fires before the up event.
        AppLauncher.run(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
        dim.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The next touch closes it.
        time = SystemClock.uptimeMillis();
        dim.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 50 ms down-up pair is a plain tap, which closes the bar.
        dim.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void settingsButtonOpensTheSettingsScreen() {
        launch();
        tap(R.id.optionSettings);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Settings is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void galleryButtonOpensTheGallery() {
        launch();
        tap(R.id.galleryButton);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        // No extras, so the gallery is opened without a chosen item.
        assertNull(intent.getExtras());
    }
}
