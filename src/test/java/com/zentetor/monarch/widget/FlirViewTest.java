/*
 * Robolectric tests of FlirView placed inside a FrameLayout, with touches sent through the parent
 * the way a window delivers them. One test checks that a drag away from an enabled spot
 * measurement moves the curtain between the top and bottom bitmaps and leaves the spot alone. The
 * other turns the display to 90 degrees with auto-rotate on. It checks that a horizontal drag in
 * the view moves the spot along the image's y axis.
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
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zentetor.flirone.sdk.measurements.SpotMeasurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlirViewTest {

    /** A FlirView filling a frame of the given size, with editable measurements and one enabled spot. */
    private static FlirView show(Activity activity, int width, int height, SpotMeasurement spot) {
        FrameLayout frame = new FrameLayout(activity);
        FlirView view = new FlirView(activity, null);
        // The frame is the parent that touch() dispatches through.
        frame.addView(view, new FrameLayout.LayoutParams(width, height));
        activity.setContentView(frame, new ViewGroup.LayoutParams(width, height));
        // Layout has to finish before measurements are added and touches are sent.
        shadowOf(Looper.getMainLooper()).idle();
        view.setMeasurementsEditable(true);
        spot.setEnabled(true);
        view.addMeasurement(spot);
        return view;
    }

    /** A touch as the window delivers it: through the parent, which keeps only a taken gesture. */
    private static void touch(FlirView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        ((ViewGroup) view.getParent()).dispatchTouchEvent(event);
        event.recycle();
    }

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void aTouchBesideTheMeasurementsDragsTheCurtain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpotMeasurement spot = new SpotMeasurement(1);
        // The spot at 120,300 lies far from the drag at x 60 running from y 10 to y 200.
        spot.setPosition(120, 300);
        FlirView view = show(activity, 240, 320, spot);
        view.setTopBitmap(filled(Color.RED));
        view.setBottomBitmap(filled(Color.BLUE));

        touch(view, MotionEvent.ACTION_DOWN, 60, 10);
        touch(view, MotionEvent.ACTION_MOVE, 60, 200);
        touch(view, MotionEvent.ACTION_UP, 60, 200);
        Bitmap out = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        // After the drag to y 200, blue, the bottom bitmap, shows at y 100 above the line, and red
        // shows at y 250 below it.
        assertEquals(Color.BLUE, out.getPixel(60, 100));
        assertEquals(Color.RED, out.getPixel(60, 250));
        // The spot keeps its position, so the touch went to the curtain and not to the
        // measurement.
        assertEquals(120, spot.getX());
        assertEquals(300, spot.getY());
    }

    @Test
    public void aSpotDragsOverTheWholeImageInLandscape() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The display is rotated before the view is built, so the view sees landscape from the
        // start.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        SpotMeasurement spot = new SpotMeasurement(1);
        spot.setPosition(100, 200);
        // The live screen turned sideways: 2 view pixels per raw pixel, image rows across the view.
        FlirView view = show(activity, 640, 480, spot);
        view.setAutoRotate(true);
        // This confirms the rotation reached the view's display.
        assertEquals(Surface.ROTATION_90, view.getDisplay().getRotation());

        // View x 400 is image row 200 at 2 view pixels per raw pixel, the spot's y.
        touch(view, MotionEvent.ACTION_DOWN, 400, 280);
        touch(view, MotionEvent.ACTION_MOVE, 620, 280);
        touch(view, MotionEvent.ACTION_UP, 620, 280);
        assertEquals(100, spot.getX());
        // The finger moved 220 view pixels along x, which is 110 raw pixels, so y goes from 200 to
        // 310. The view y stays at 280, so x stays 100.
        assertEquals(310, spot.getY());
    }
}
