/*
 * Robolectric test of CurtainView, which shows two bitmaps split at a line that a vertical drag
 * moves. The test lays the view out at 100 by 100 and sends it synthetic touches. It renders the
 * view into a bitmap and reads single pixels to see which bitmap is drawn where. It also checks
 * that a drag fires no click while a plain tap still does.
 */
package com.zentetor.monarch.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CurtainViewTest {

    /**
     * A 4 by 4 bitmap of one opaque colour, so any sampled point it covers reads exactly that
     * colour.
     */
    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static int pixelAt(View view, int x, int y) {
        // The view must already be laid out. A zero width or height would make createBitmap throw.
        Bitmap out = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out.getPixel(x, y);
    }

    private static void touch(View view, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // All touches are at x 50, with down time and event time equal.
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragRevealsBottomWhileTapsStillClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CurtainView view = new CurtainView(activity, null);
        activity.setContentView(view, new ViewGroup.LayoutParams(100, 100));
        // Idling lets layout finish, so the view has its 100 by 100 size before anything is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        view.setTopBitmap(filled(Color.RED));
        // A missing bottom bitmap is skipped.
        assertEquals(Color.RED, pixelAt(view, 50, 20));

        final int[] clicks = {0};
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        view.setBottomBitmap(filled(Color.BLUE));
        touch(view, MotionEvent.ACTION_DOWN, 0);
        // The curtain is dragged from y 0 to y 60. The bottom bitmap then shows above the line at
        // y 20, and the top bitmap shows below it at y 80.
        touch(view, MotionEvent.ACTION_MOVE, 60);
        touch(view, MotionEvent.ACTION_UP, 60);
        assertEquals(Color.BLUE, pixelAt(view, 50, 20));
        assertEquals(Color.RED, pixelAt(view, 50, 80));
        // The moved gesture must not count as a click.
        assertEquals(0, clicks[0]);

        touch(view, MotionEvent.ACTION_DOWN, 50);
        touch(view, MotionEvent.ACTION_UP, 50);
        // View.onTouchEvent posts the click to the main looper on ACTION_UP, so the queue has to
        // be idled before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
    }
}
