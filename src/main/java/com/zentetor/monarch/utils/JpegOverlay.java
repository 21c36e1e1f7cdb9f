/*
 * Composes a picture with its measurements drawn on it. A thermal image is scaled into a new w by
 * h ARGB bitmap, then OverlayRenderer draws the measurements on top in the temperature unit from
 * SettingsManager. One overload renders and saves through a FlirImage; the other takes a Frame's
 * colorized bitmap and writes it as a JPEG at path. Both turn on measurement labels only when at
 * least three enabled area measurements are present.
 */
package com.zentetor.monarch.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.monarch.graphics.ImageMatrix;
import com.zentetor.monarch.settings.SettingsManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Renders an image together with its measurement overlay and saves the result
 */
public class JpegOverlay {
    public static final int OVERLAY_HEIGHT = 640;
    public static final int OVERLAY_WIDTH = 480;

    /**
     * Returns false without saving when the image renders to null. A null path saves over the file
     * the image was loaded from.
     */
    public static boolean saveOverlay (Context context, int w, int h, FlirImage  flirImage, String path) {
        OverlayRenderer renderer = new OverlayRenderer(context);

        renderer.setIRSize(flirImage.getRawIRWidth(), flirImage.getRawIRHeight());
        renderer.setIsImageApprox(flirImage.isImageUnstable());

        // Prepare overlays
        Bitmap overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas  = new Canvas(overlay);

        Bitmap res = flirImage.render();

        if (res != null) {
            Matrix drawMatrix = new Matrix();
            // The scale matrix is concatenated before drawing, so the rendered bitmap goes through
            // it into the w by h overlay. The measurements are drawn afterwards so they sit above
            // the image.
            canvas.concat(ImageMatrix.scale(drawMatrix, w, h, res));
            canvas.drawBitmap(res, 0, 0, null);

            renderer.setRenderedSize(w, h);

            int count = 0;

            List<Measurement> items = flirImage.getMeasurements();

            boolean labels = false;

            // Labels are drawn once more than two area measurements are enabled
            for (Measurement measurement : items) {
                if (measurement instanceof AreaMeasurement && measurement.isEnabled()) {
                    count++;
                    // Counting stops at the third match. Two enabled area measurements leave
                    // labels off and a third turns them on; disabled ones and other measurement
                    // types never count.
                    if (count > 2) {
                        labels = true;
                        break;
                    }
                }
            }

            renderer.setDrawLabels(labels);

            renderer.draw(overlay, items, SettingsManager.getInstance(context).getTemperatureUnit());

            String name = (path == null) ? flirImage.getLoadedFile() : path;
            flirImage.save(name, overlay);

            return true;
        } else {
            return false;
        }
    }

    /**
     * items must be non-null because it is iterated first. Returns true only when the frame yields
     * a bitmap and compress reports success. A missing frame bitmap or a path that cannot be
     * opened gives false, and nothing is written.
     */
    public static boolean saveOverlay (Context context, int w, int h, Frame frame, List<Measurement> items, String path) {
        OverlayRenderer renderer = new OverlayRenderer(context);

        int count = 0;
        boolean labels = false;

        // Labels are drawn once more than two area measurements are enabled
        for (Measurement measurement : items) {
            if (measurement instanceof AreaMeasurement && measurement.isEnabled()) {
                count++;
                if (count > 2) {
                    labels = true;
                    break;
                }
            }
        }

        renderer.setDrawLabels(labels);

        // The cast assumes COLORIZED_MSX data is a Bitmap; a null result is handled below.
        Bitmap res = (Bitmap) frame.getFrameData(FrameFormat.COLORIZED_MSX);

        // Prepare overlays
        Bitmap overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas  = new Canvas(overlay);

        boolean done = false;

        if (res != null) {
            Matrix drawMatrix = new Matrix();
            canvas.concat(ImageMatrix.scale(drawMatrix, w, h, res));
            canvas.drawBitmap(res, 0, 0, null);

            renderer.setRenderedSize(w, h);

            renderer.draw(overlay, items, SettingsManager.getInstance(context).getTemperatureUnit());

            FileOutputStream out = null;

            try {
                out = new FileOutputStream(path);
                // Quality 100 is the highest JPEG setting, so compression loss is kept to the
                // minimum.
                done = overlay.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return done;
    }
}
