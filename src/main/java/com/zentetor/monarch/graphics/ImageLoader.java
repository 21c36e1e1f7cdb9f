/*
 * Loads image files and mp4 thumbnails into ImageViews at a requested size, using an in-memory LRU
 * cache, a disk cache of downscaled bitmaps and background tasks. loadImage tries memory first. On
 * a miss it gives the view an AsyncDrawable placeholder that weakly refers to a new
 * BitmapWorkerTask, so a later request for the same view can find that task and either keep or
 * cancel it. The task reads the disk cache or decodes and scales the file, then fills the caches.
 * Both caches use the path plus "_WxH" as the key.
 */
package com.zentetor.monarch.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * A cached pool runs tasks in parallel, adding threads as needed.
     */
    private final Executor mExecutor = Executors.newCachedThreadPool();
    private final BitmapDiskCache mDiskCache;
    private final LruCache<String, BitmapEntry> mCache;

    public ImageLoader(Context context, int maxCount) {
        mDiskCache = new BitmapDiskCache(context.getExternalCacheDir());
        // LruCache counts each entry as size 1 unless sizeOf is overridden, so maxCount is the
        // number of bitmaps kept.
        mCache = new LruCache<String, BitmapEntry>(maxCount);
    }

    public void loadImage(String absPath, ImageView image, int width, int height) {
        String key = absPath + "_" + width + "x" + height;
        File imageFile = new File(absPath);
        BitmapEntry entry = mCache.get(key);
        // A memory entry is used only when the file was last modified before the entry was made;
        // an edited file falls through to a reload.
        if (entry != null && imageFile.lastModified() < entry.created) {
            image.setImageBitmap(entry.bitmap);

        } else if (cancelPotentialWork(absPath, image)) {
            BitmapWorkerTask task = new BitmapWorkerTask(image, width, height);
            AsyncDrawable asyncDrawable = new AsyncDrawable(image.getContext(), task);
            image.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(mExecutor, absPath);
        }
    }

    boolean cancelPotentialWork(String pathName, ImageView imageView) {
        boolean result = true;
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            String bitmapPath = bitmapWorkerTask.absPath;
            // A task sets absPath only once doInBackground begins, so a queued task has an empty
            // path and is always cancelled and replaced.
            if ((TextUtils.isEmpty(bitmapPath) || !bitmapPath.equals(pathName))) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                result = false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return result;
    }

    /**
     * Finds the task through the view's current drawable; any drawable other than an AsyncDrawable
     * means no pending work.
     */
    BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Only clears the memory cache; files on disk stay.
     */
    public void recycle() {
        mCache.evictAll();
    }

    @Override
    protected void finalize() throws Throwable {
        recycle();
        super.finalize();
    }

    static class BitmapEntry {
        public final Bitmap bitmap;
        public final long created;

        public BitmapEntry(Bitmap bitmap) {
            this.bitmap = bitmap;
            // The creation time is compared with the file's modification time to decide whether
            // the entry is still fresh.
            created = System.currentTimeMillis();
        }
    }

    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private WeakReference<ImageView> mImageReference;
        private int mWidth;
        private int mHeight;
        /**
         * Volatile because it is written on a worker thread and read from the UI thread in
         * cancelPotentialWork.
         */
        private volatile String absPath;

        public BitmapWorkerTask(ImageView image, int width, int height) {

            mImageReference = new WeakReference<ImageView>(image);
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(String[] params) {
            absPath = params[0];
            Bitmap bitmap = null;
            try {
                String key = absPath + "_" + mWidth + "x" + mHeight;
                File imageFile = new File(absPath);
                // The disk copy is used only if its file is not older than the source image.
                if (mDiskCache.exists(key) && !mDiskCache.isBefore(key, imageFile.lastModified())) {
                    // Bitmap is on disk and up to date
                    bitmap = mDiskCache.get(key);
                    mCache.put(key, new BitmapEntry(bitmap));

                } else {
                    // Bitmap is missing or outdated
                    bitmap = loadImage(absPath);
                    if (bitmap == null) {
                        System.err.println("Failed to load image for path " + absPath);
                        bitmap = null;
                    } else {
                        mCache.put(key, new BitmapEntry(bitmap));
                        // Only bitmaps that came out narrower than the original, as EXIF reports
                        // it, are written to disk; full-size decodes are kept in memory only.
                        if (mWidth > 0 || mHeight > 0) {
                            ExifInterface exif = new ExifInterface(absPath);
                            int originalWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, mWidth);
                            if (bitmap.getWidth() < originalWidth) {
                                mDiskCache.put(key, bitmap);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure yields null, and onPostExecute then leaves the placeholder in place.
                bitmap = null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mImageReference != null && bitmap != null) {
                ImageView imageView = mImageReference.get();
                BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        protected Bitmap loadImage(final String pathName) throws FileNotFoundException {
            // Paths ending in "mp4" get a MINI_KIND video thumbnail at its own size; everything
            // else is decoded and scaled.
            return pathName.endsWith("mp4") ? loadVideoThumbnail(pathName) : loadBitmap(pathName);
        }

        private Bitmap loadVideoThumbnail(String pathName) {
            return ThumbnailUtils.createVideoThumbnail(pathName, MediaStore.Images.Thumbnails.MINI_KIND);
        }

        private Bitmap loadBitmap(String pathName) throws FileNotFoundException {
            final BitmapFactory.Options decodeBoundsOptions = new BitmapFactory.Options();
            decodeBoundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, decodeBoundsOptions);
            final int originalWidth = decodeBoundsOptions.outWidth;
            final int originalHeight = decodeBoundsOptions.outHeight;

            // A width or height of 0 or less means the original size, which makes that side's
            // sample ratio 1.
            if (mHeight <= 0) {
                mHeight = originalHeight;
            }
            if (mWidth <= 0) {
                mWidth = originalWidth;
            }

            Bitmap bitmap;
            final BitmapFactory.Options decodeBitmapOptions = new BitmapFactory.Options();
            // Integer division gives the coarsest ratio; for example, a 3200x2400 file at 400x400
            // gives max(8, 6) = 8, and at 600x400 it gives 1, so it is decoded at full size.
            final int inSampleSize = Math.max(1, Math.max(originalWidth / mWidth, originalHeight / mHeight));

            if (inSampleSize > 1) {
                decodeBitmapOptions.inSampleSize = inSampleSize;
                decodeBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;//to save memory
                final Bitmap temp = BitmapFactory.decodeFile(pathName, decodeBitmapOptions);

                float width_ratio = (float) temp.getWidth() / mWidth;
                float height_ratio = (float) temp.getHeight() / mHeight;
                float width_to_height = (float) temp.getWidth() / temp.getHeight();

                int scaled_width, scaled_height;
                // Scaling fits the bitmap inside the target by matching its most oversized side; a
                // 400x300 sample at 400x400 has ratios 1.0 and 0.75, so it is scaled to 400x300.
                if (width_ratio < height_ratio) {
                    scaled_width = Math.round(mHeight * width_to_height);
                    scaled_height = mHeight;

                } else {
                    scaled_width = mWidth;
                    scaled_height = Math.round(mWidth / width_to_height);
                }

                bitmap = Bitmap.createScaledBitmap(temp, scaled_width, scaled_height, true);

                // createScaledBitmap can return the same object when no scaling is needed, so temp
                // is recycled only if it differs.
                if (bitmap != temp) {
                    temp.recycle();
                }

            } else {
                bitmap = BitmapFactory.decodeFile(pathName);
            }

            return bitmap;
        }
    }

    /**
     * A loading placeholder that also marks which task owns the view. The weak reference does not
     * keep a finished or cancelled task alive.
     */
    static class AsyncDrawable extends PlaceholderDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Context context, BitmapWorkerTask bitmapWorkerTask) {
            super(context);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
