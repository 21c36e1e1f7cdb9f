package com.zentetor.monarch.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.utils.DeviceInfoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The live screen's close-up focus bar, with the stand-in camera connected.
 */
@RunWith(RobolectricTestRunner.class)
public class FocusBarTest {

    @Test
    public void aTapSetsTheFocusUnderTheFingerAndTheThumbGoesThere() {
        MainActivity main = AppLauncher.launch().get();
        Device device = DeviceInfoUtils.getSledDevice();
        assertNotNull(device);
        main.findViewById(R.id.optionClose).performClick();
        FocusBar bar = (FocusBar) main.findViewById(R.id.focusBar);
        AppLauncher.run(100);

        // A tap on the middle of the bar: 0.193 on its curve, which gives most of the bar to near focus.
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(0.193f, device.getFocusDistance(), 1e-3);

        // The focused part of the bar ends under the finger: solid before it, the dim fill after.
        Bitmap out = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(out));
        assertEquals(255, Color.alpha(out.getPixel((int) x / 4, (int) y)));
        assertEquals(128, Color.alpha(out.getPixel((int) x * 7 / 4, (int) y)), 2);
    }
}
