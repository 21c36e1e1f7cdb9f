/*
 * Drives AbsCameraModule's timer through a minimal anonymous subclass that counts captures. The
 * subclass is bound to the live-screen layout on a plain activity. setUp sets the countdown level
 * to 1 and reads that level's seconds from R.array.timer_values, so the tests follow whatever that
 * array holds. Time moves only by idling the main looper with ShadowLooper. One test checks for no
 * capture one millisecond short of the delay and exactly one capture at it. The other cancels
 * mid-countdown and checks that nothing fires even after twice the delay.
 */
package com.zentetor.monarch.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.monarch.R;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.widget.CountDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The timer path of the shutter: a countdown delays the capture by the timer's seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class AbsCameraModuleTest {

    /**
     * Count of onShutter calls; JUnit builds a fresh instance per test, so each test starts at 0.
     */
    private int mCaptures;
    private AbsCameraModule mModule;
    private View mRoot;
    /**
     * Countdown length in seconds for level 1, read from resources rather than fixed in the test.
     */
    private int mSeconds;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both storage permissions are granted before the module exists, so the tests exercise the
        // timer rather than a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        mRoot = activity.getLayoutInflater().inflate(R.layout.fragment_live, null);
        activity.setContentView(mRoot);
        // Level 1 is paired with index 1 of R.array.timer_values, which the next line reads.
        SettingsManager.getInstance(activity).setCountdownLevel(1);
        mSeconds = activity.getResources().getIntArray(R.array.timer_values)[1];

        // The smallest module: it captures by counting, and always has room.
        mModule = new AbsCameraModule() {
            @Override void onLoadView(View frame) { }
            @Override void onModuleCreated() { }
            @Override public void onShutter() { mCaptures++; }
            @Override protected boolean checkStorageSpace() { return true; }
            @Override public int getModeColor() { return R.color.mode_line_default; }
            @Override public boolean supportsMeasurement() { return false; }
            @Override public boolean supportsTimer() { return true; }
            @Override public void onReceivedFrame(Frame frame) { }
        };
        // Called once the root is attached to the activity; the tests use the shutter button only
        // after this.
        mModule.init(mRoot);
    }

    @Test
    public void timerCapturesAfterItsSeconds() {
        // Registered twice, the module would cancel its own countdown on the same click.
        mModule.getShutterButton().addOnShutterButtonListener(mModule);
        mModule.getShutterButton().performClick();
        // For a delay of s seconds, this idles s*1000-1 ms (2999 ms for 3 s), leaving the
        // countdown one millisecond short, so no capture may have happened.
        ShadowLooper.idleMainLooper(mSeconds * 1000L - 1, TimeUnit.MILLISECONDS);
        assertEquals(0, mCaptures);

        // The final millisecond reaches the full delay, and the capture fires exactly once.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(1, mCaptures);
        assertFalse(mRoot.findViewById(R.id.countDownView).isShown());
    }

    @Test
    public void cancelledCountdownNeverCaptures() {
        CountDownView countDown = (CountDownView) mRoot.findViewById(R.id.countDownView);
        // Starts the countdown; 500 ms later it is still running when the second press comes.
        mModule.getShutterButton().performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // A second press during the countdown cancels it; a disconnect or onStop also cancels.
        mModule.getShutterButton().performClick();
        assertFalse(countDown.isCountingDown());
        // onStop is called as well, so the check below covers a cancelled countdown that is then
        // stopped.
        mModule.onStop();

        // Twice the delay, so a capture that had only been postponed would also have fired by now.
        ShadowLooper.idleMainLooper(mSeconds * 2000L, TimeUnit.MILLISECONDS);
        assertEquals(0, mCaptures);
        assertFalse(countDown.isShown());
    }
}
