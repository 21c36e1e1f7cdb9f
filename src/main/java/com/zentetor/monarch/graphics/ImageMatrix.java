package com.zentetor.monarch.graphics;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Utilities to manipulate Matrix objects for use loading images into ImageViews. Provides simple functions to scale an
 * image to a fixed size.
 */
public class ImageMatrix {

    /**
     * Scales and centers the supplied image bitmap to fit the supplied image bounds.
     *
     * @param matrix A Matrix object to modify
     * @param width The width of the image view
     * @param height The height of the image view
     * @param image The image
     */
    public static Matrix scale(Matrix matrix, int width, int height, Bitmap image) {
        return scale(matrix, width, height, image.getWidth(), image.getHeight());
    }

    /**
     * Scales and centers an image of the supplied size to fit the supplied image bounds.
     *
     * @param matrix A Matrix object to modify
     * @param surfaceWidth The width of the image view
     * @param surfaceHeight The height of the image view
     * @param imageWidth The width of the image
     * @param imageHeight The height of the image
     */
    public static Matrix scale(Matrix matrix, int surfaceWidth, int surfaceHeight, int imageWidth, int imageHeight) {
        // Discards any earlier transform, so the result depends only on the arguments.
        matrix.reset();
        // The smaller ratio fits the whole image inside the surface, leaving bars on one axis.
        final float scale = Math.min(
                (float) surfaceWidth / (float) imageWidth,
                (float) surfaceHeight / (float) imageHeight);
        // Offsets are rounded to whole pixels. E.g. surface 100x100, image 200x100: scale 0.5, dx
        // 0, dy (100-50)*0.5+0.5 = 25.5, truncated to 25.
        final float dx = (int) (((float) surfaceWidth - (float) imageWidth * scale) * 0.5f + 0.5f);
        final float dy = (int) (((float) surfaceHeight - (float) imageHeight * scale) * 0.5f + 0.5f);
        matrix.setScale(scale, scale);
        // Applied after the scale, so offsets are in surface pixels.
        matrix.postTranslate(dx, dy);
        return matrix;
    }
}
