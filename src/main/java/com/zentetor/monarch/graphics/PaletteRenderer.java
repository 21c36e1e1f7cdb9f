package com.zentetor.monarch.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.palettes.PaletteManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Renders palette previews from the one shared FlirImage instance.
 */
public class PaletteRenderer {

    /**
     * A single thread for all renderers, so preview renders and image loads never overlap while
     * each changes and restores the shared image's settings.
     */
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();

    private final FlirImage mImage;


    public PaletteRenderer(Context context) {
        mImage = FlirImage.getInstance(context);
    }


    public void setImagePath(final String path) {
        // Loads on the render thread, after the renders queued before it and before those after.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Reloads only when the path changes; TextUtils.equals also treats two nulls as
                // equal.
                if (!TextUtils.equals(path, mImage.getLoadedFile())) {
                    mImage.load(path);
                }
            }
        });
    }

    public void renderAsync(final ImageView view, final PaletteManager.Palette palette) {
        new AsyncTask<Void, Void, Bitmap>() {
            /*
             * Runs on background thread
             */
            @Override
            protected Bitmap doInBackground(final Void... params) {
                // Palette and fusion mode are saved, overridden for this render, then restored, so
                // other users of the instance keep their settings.
                PaletteManager.Palette original = mImage.getPalette();
                int fusionMode = mImage.getFusionMode();
                mImage.setPalette(palette);
                mImage.setFusionMode(FlirImage.FUSION_MODE_MSX);
                Bitmap bitmap = mImage.render();
                mImage.setPalette(original);
                mImage.setFusionMode(fusionMode);
                return bitmap;
            }

            /*
             * Runs on UI thread
             */
            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }
        }.executeOnExecutor(sExecutor);
    }

    public PaletteManager.Palette getPalette() {
        return mImage.getPalette();
    }
}
