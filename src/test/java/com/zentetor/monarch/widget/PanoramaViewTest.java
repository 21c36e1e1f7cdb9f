/*
 * Robolectric test that PanoramaView draws its speed-limit note. The view is laid out at 300 by
 * 400 and the note is switched on. The view is then rendered into a bitmap, and the test scans it
 * for any pixel that is exactly white.
 */
package com.zentetor.monarch.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanoramaViewTest {

    private static Bitmap drawn(PanoramaView view) {
        // The view must be laid out first, since the bitmap takes its width and height.
        Bitmap out = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }

    @Test
    public void theSpeedNoteShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PanoramaView view = new PanoramaView(activity, null);
        activity.setContentView(view, new ViewGroup.LayoutParams(300, 400));
        shadowOf(Looper.getMainLooper()).idle();

        view.showSpeedLimit(true);
        Bitmap out = drawn(view);
        boolean white = false;
        // The scan goes column by column and both loops stop at the first white pixel. Only the
        // presence of pure white is checked, not where it is.
        for (int x = 0; x < out.getWidth() && !white; x++) {
            for (int y = 0; y < out.getHeight() && !white; y++) {
                white = out.getPixel(x, y) == Color.WHITE;
            }
        }
        assertTrue("speed note drawn", white);
    }
}
