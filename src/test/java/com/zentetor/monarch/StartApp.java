/*
 * Launches the main activity through AppLauncher, lets it run for five seconds, then draws the
 * window's decor view into a bitmap saved as a PNG. It then prints the activity's class, its
 * fragments and whether a device callback reported a connection. The screenshot is taken only
 * after the run, so the view has been laid out. The callback is registered last and nothing waits
 * after it, so the flag prints true only if onDeviceConnected runs before the println.
 */
package com.zentetor.monarch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=StartApp): starts the app, lets the stand-in
 * camera stream for some seconds, writes a screenshot to target/screen.png and prints which screen
 * is shown and whether the camera is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = AppLauncher.launch();
        // Running first lays out the decor view; before layout getWidth and getHeight are zero,
        // and Bitmap.createBitmap rejects a zero size.
        AppLauncher.run(5000);
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the process's working directory, and FileOutputStream fails if
        // target does not exist there.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " with "
                + activity.getSupportFragmentManager().getFragments());
        // A one-element array lets the anonymous callback store a result that this method can
        // read, because captured locals must be effectively final.
        final Device[] connected = new Device[1];
        FlirOne.registerDeviceCallback(new DeviceCallback() {
            @Override
            public void onDeviceConnected(Device device) {
                connected[0] = device;
            }

            @Override
            public void onDeviceDisconnected() {
            }
        });
        System.out.println("Camera connected: " + (connected[0] != null));
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
