package com.zentetor.monarch.ui.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FocusBarTest {

    @Test
    public void focusBarShowsOnALongPressOfTheLiveImage() {
        // A freshly installed app: the close-up bar was not left open.
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).reset();
        MainActivity activity = AppLauncher.launch().get();
        View dim = activity.findViewById(R.id.dimView);
        View bar = activity.findViewById(R.id.focusBar);
        assertEquals(View.GONE, bar.getVisibility());

        long down = SystemClock.uptimeMillis();
        float x = dim.getWidth() / 2f, y = dim.getHeight() / 2f;
        dim.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100, TimeUnit.MILLISECONDS);
        dim.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.VISIBLE, bar.getVisibility());

        // The next touch closes it.
        down = SystemClock.uptimeMillis();
        dim.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        dim.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(View.GONE, bar.getVisibility());
    }
}
