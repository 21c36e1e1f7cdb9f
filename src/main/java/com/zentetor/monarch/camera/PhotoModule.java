/*
 * Runs the single-photo camera mode. The shutter, or a capture request, has the device write a
 * photo to a new media file with this module as listener. On success, onPhotoCaptured posts the
 * file size to analytics and starts a background task. That task rotates the saved image to match
 * the display rotation, renders the overlay, registers the media item and re-enables the shutter.
 * On failure a toast is shown and the shutter is re-enabled at once.
 */
package com.zentetor.monarch.camera;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.PhotoListener;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.utils.DeviceInfoUtils;
import com.zentetor.monarch.utils.FileUtils;
import com.zentetor.monarch.utils.JpegOverlay;
import com.zentetor.monarch.utils.LocationHelper;
import com.zentetor.monarch.utils.SoundsManager;

import java.io.File;
import java.net.URI;
import java.util.HashMap;

public final class PhotoModule extends AbsCameraModule implements PhotoListener {
    /**
     * Checked in checkStorageSpace against FileUtils.getAvailableMediaStorageSpace(), the same way
     * the panorama mode checks its own threshold.
     */
    private static final long MIN_STORAGE_REQUIRED = 30;

    private volatile boolean mCaptureRequested;

    @Override
    void onLoadView(View inflatedView) {
        setShutterButtonAppearance(R.drawable.ic_shutter_photo);
    }

    @Override
    void onModuleCreated() {
    }

    @Override
    public int getModeColor() {
        return R.color.mode_line_default;
    }

    /**
     * The file Uri's encoded path is parsed through java.net.URI to get a decoded file path. Any
     * exception leaves the length at 0, so the event is still posted with size 0.
     */
    @Override
    public void onPhotoCaptured(CaptureStatus captureStatus, Uri location) {
        if (captureStatus.isSuccess()) {
            File file = null;
            long length = 0;
            try {
                file = new File(new URI(location.getEncodedPath()).getPath());
                file.exists();
                length = file.length();
            } catch (Exception e) {
            }
            // An effectively final copy is needed because the anonymous HashMap initializer
            // captures it.
            long finalLength = length;
            DeviceInfoUtils.getAppVersion(getContext());

            Analytics.postEvent("TakenPicture", new HashMap<String, String>() {
                {
                    put("PictureSize", String.format("%d", finalLength));
                    put("ScreenName", "LiveScreen");
                }
            });
            // Post-processing runs on the same file the device wrote.
            new CaptureTask().execute(location);
        } else {
            Toast.makeText(getContext(), R.string.toast_capture_error, Toast.LENGTH_SHORT).show();
            getShutterButton().setEnabled(true);
        }
    }

    @Override
    public void onShutter() {
        // The tap event is posted even when no device is connected and capturePhoto does nothing.
        capturePhoto();

        Analytics.postEvent("TapCapture", new HashMap<String, String>() {
            {
                put("ScreenName", "LiveScreen");
            }
        });
    }

    @Override
    public boolean supportsMeasurement() {
        return true;
    }

    @Override
    public boolean supportsTimer() {
        return true;
    }

    @Override
    public void onCaptureRequested() {
        capturePhoto();
    }

    /**
     * Shared by the shutter and capture requests. Without a device, neither the animation nor the
     * sound runs and the button stays enabled.
     */
    void capturePhoto() {
        Device device = getDevice();
        if (device != null) {
            runShutterAnimation();
            SoundsManager.getInstance(getContext()).playSound(SoundsManager.SoundType.SHUTTER);
            // Re-enabled by CaptureTask.onPostExecute after a successful capture, or at once when
            // the capture fails.
            getShutterButton().setEnabled(false);
            LocationHelper locationHelper = LocationHelper.getInstance(getContext());
            Location location = null;
            if (locationHelper.shouldSaveLocationWithPhoto()) {
                location = locationHelper.getCurrentLocation();
            }
            // Every capture gets a new file, so earlier photos are never overwritten.
            Uri uri = Uri.fromFile(MediaContract.newPhotoFile(getContext()));
            getDevice().capturePhoto(this, uri, location, true);
        }
    }

    @Override
    public void onReceivedFrame(Frame frame) {
        // Ignore
    }

    private final class CaptureTask extends AsyncTask<Uri, Void, Uri> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Uri doInBackground(Uri... params) {
            Uri output = params[0];
            postProcessImage(output);
            return output;
        }

        @Override
        protected void onPostExecute(Uri output) {
            registerMediaItem(output, MediaContract.MediaType.PHOTO);
            getShutterButton().setEnabled(true);
            runPeekAnimation();
        }

        /**
         * The display rotation is read when processing runs, not when the photo was taken. Rotated
         * images are saved and reloaded so the overlay renders the turned file.
         */
        private void postProcessImage(Uri location) {
            String path = location.getPath();
            FlirImage image = FlirImage.getInstance(getContext());
            image.load(path);
            // Example: with ROTATION_90, a width and height of 160 and 120 become 120 and 160 for
            // the overlay. ROTATION_180 turns the image twice by -90, so its dimensions stay the
            // same.
            int width = image.getVisualWidth();
            int height = image.getVisualHeight();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            /* Android orientations to FlirImage "orientation" */
            int final_orientation = 0;
            switch (display.getRotation()) {
                case Surface.ROTATION_0:    // screen in original orientation
                    break;
                case Surface.ROTATION_90:   // landscape-rotated
                    final_orientation = -90;
                    width = image.getVisualHeight();
                    height = image.getVisualWidth();
                    image.rotate(final_orientation);
                    image.save(image.getLoadedFile(), null);
                    image.load(image.getLoadedFile());
                    break;
                case Surface.ROTATION_180:  // upside-down
                    image.rotate(-90);
                    image.rotate(-90);
                    image.save(image.getLoadedFile(), null);
                    image.load(image.getLoadedFile());
                    break;
                case Surface.ROTATION_270:  // landscape-rotated
                    final_orientation = 90;
                    width = image.getVisualHeight();
                    height = image.getVisualWidth();
                    image.rotate(final_orientation);
                    image.save(image.getLoadedFile(), null);
                    image.load(image.getLoadedFile());
                    break;
            }
            JpegOverlay.saveOverlay(getContext(), width, height, image, null);
        }
    }


    @Override
    protected boolean checkStorageSpace() {
        return FileUtils.getAvailableMediaStorageSpace() >= MIN_STORAGE_REQUIRED;
    }
}
