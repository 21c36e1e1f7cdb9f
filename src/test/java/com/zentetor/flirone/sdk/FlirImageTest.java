package com.zentetor.flirone.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;

import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.PanoramaBuilder;
import com.zentetor.flirone.sdk.device.PanoramaCallback;
import com.zentetor.flirone.sdk.device.PanoramaCallback.PanoramaStatus;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Photos and panoramas the stand-in camera stores, read back through FlirImage.
 */
@RunWith(RobolectricTestRunner.class)
public class FlirImageTest {
    /**
     * A fresh folder for each test, removed after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static CaptureStatus capture(Device device, File file, Location location) throws Exception {
        // Holds the status the callback reports; await returns once it is non-null, and the Uri
        // passed back is ignored.
        final CaptureStatus[] status = new CaptureStatus[1];
        device.capturePhoto((s, uri) -> status[0] = s, Uri.fromFile(file), location, true);
        return DeviceStandInTest.await(() -> status[0]);
    }

    private static FlirImage image() {
        return FlirImage.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aCapturedPhotoIsIrAndLoadsWithTheLiveSpotValue() throws Exception {
        Device device = DeviceStandInTest.connect();
        DeviceStandInTest.stopFrames(device);
        // The spot at index 2, placed by hand before the capture so its live value is stored with
        // the photo.
        Measurement spot = device.getMeasurements().get(2);
        spot.setEnabled(true);
        spot.setPosition(60, 200);
        device.refreshMeasurements();
        File file = folder.newFile("photo.jpg");

        assertEquals(CaptureStatus.SUCCESS, capture(device, file, null));
        assertTrue(FlirImage.isImageIR(file.getPath()));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // The file is a JPEG that decodes to a bitmap 480 pixels wide.
        assertEquals(480, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        image().load(file.getPath());
        Measurement stored = image().getMeasurements().get(2);
        assertTrue(stored.isEnabled());
        // The stored spot is enabled and reads the live value to within 1e-9 K.
        assertEquals(spot.getTemperature(TempUnit.KELVIN), stored.getTemperature(TempUnit.KELVIN), 1e-9);

        // The target lies under a regular file, so no file can be created there and the capture
        // reports FAILED.
        assertEquals(CaptureStatus.FAILED, capture(device, new File(file, "not-a-directory.jpg"), null));
    }

    @Test
    public void rotateSwapsTheRenderedSizesAndSaveKeepsTheFileIrWithItsLocation() throws Exception {
        Device device = DeviceStandInTest.connect();
        Location here = new Location("test");
        here.setLatitude(59.3293);
        here.setLongitude(-18.0686);
        String path = folder.newFile("located.jpg").getPath();
        assertEquals(CaptureStatus.SUCCESS, capture(device, new File(path), here));

        image().load(path);
        int width = image().getRenderedWidth(), height = image().getRenderedHeight();
        // A 90° turn swaps the rendered width and height.
        image().rotate(90);
        assertEquals(height, image().getRenderedWidth());
        assertEquals(width, image().getRenderedHeight());
        image().save(path, null);

        assertTrue(FlirImage.isImageIR(path));
        // Loading the saved file again checks that the rotation and the location were written into
        // it.
        image().load(path);
        assertEquals(height, image().getRenderedWidth());
        assertEquals(59.3293, image().getLocation().getLatitude(), 1e-4);
        assertEquals(-18.0686, image().getLocation().getLongitude(), 1e-4);
    }

    @Test
    public void aPanoramaOfThreeFramesLoadsThreeFramesWide() throws Exception {
        Device device = DeviceStandInTest.connect();
        String path = folder.newFile("panorama.jpg").getPath();
        final List<Object> events = new ArrayList<>();
        PanoramaCallback callback = new PanoramaCallback() {
            @Override
            public void onPanoramaStatusUpdated(PanoramaStatus status) {
                events.add(status);
            }

            @Override
            public void onPanoramaCompleted(Bitmap panorama) {
                events.add(panorama);
            }

            @Override
            public void onProgressUpdate(float progress) {
            }
        };
        PanoramaBuilder builder = device.getPanoramaBuilder();
        // A panorama of a single accepted frame; its first event must be NEED_MORE_IMAGES.
        builder.start(0, path);
        builder.accept();
        builder.stop(callback);
        assertEquals(PanoramaStatus.PANORAMA_STATUS_NEED_MORE_IMAGES, DeviceStandInTest.await(() -> events.isEmpty() ? null : events.get(0)));

        // The same builder and path are reused for a second panorama of three frames.
        events.clear();
        builder.start(0, path);
        for (int i = 0; i < 3; i++) {
            builder.accept();
        }
        builder.stop(callback);
        // Waits for the second event, the stitched bitmap; the first must be the NO_ERROR status.
        Bitmap stitched = (Bitmap) DeviceStandInTest.await(() -> events.size() < 2 ? null : events.get(1));
        assertEquals(PanoramaStatus.PANORAMA_STATUS_NO_ERROR, events.get(0));
        image().load(path);
        // Three 240-wide frames side by side give 720 raw IR columns, at the frame's height of
        // 320.
        assertEquals(3 * 240, image().getRawIRWidth());
        assertEquals(320, image().getRawIRHeight());
        // The loaded image renders as wide as the bitmap the callback delivered.
        assertEquals(stitched.getWidth(), image().getRenderedWidth());
    }
}
