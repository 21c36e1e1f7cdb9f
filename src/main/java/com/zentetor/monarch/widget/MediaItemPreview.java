/*
 * Shows the most recent media file as a thumbnail and reloads it when media content changes. While
 * the view is attached, a background handler thread runs a content observer on the media directory
 * URI. Each change, and one forced at attach time, calls refresh on that thread. refresh queries
 * the latest item's path and posts the image load to the main thread, or shows the src drawable
 * when the query returns no row. Detaching stops the thread and unregisters the observer.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentetor.monarch.graphics.ImageLoader;
import com.zentetor.monarch.provider.MediaContract;

public class MediaItemPreview extends ImageView {

    private ContentObserver mObserver;
    private HandlerThread mObserverThread;
    private ImageLoader mImageLoader;
    private Handler mUIHandler;
    /**
     * The path last sent to the loader, used to skip reloading an unchanged latest item.
     */
    private String mLastPath;
    /**
     * Resource id of the src attribute, or 0 when that attribute is not a resource.
     */
    private int mCachedResourceId = 0;

    public MediaItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCachedResourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", mCachedResourceId);
        // In layout preview tools the loader and handler are not created, and refresh returns
        // early.
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        mImageLoader = new ImageLoader(context, 1);
        mUIHandler = new Handler(Looper.getMainLooper());
    }

    protected void refresh(final Uri updatedUri) {
        if (isInEditMode()) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(MediaContract.buildLatestMediaUri(), new String[]{"path"}, null,
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                final String pathToLatest = cursor.getString(0);
                // Reloads when the change has no URI, when the changed URI's last segment appears
                // in the latest path, or when the latest path differs from the one last shown.
                if (updatedUri == null || pathToLatest.contains(updatedUri.getLastPathSegment()) || !pathToLatest.equals(mLastPath)) {
                    mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // View calls are posted to the main looper because refresh runs on the
                            // observer thread.
                            setScaleType(ScaleType.CENTER_CROP);
                            mImageLoader.loadImage(pathToLatest, MediaItemPreview.this, getMeasuredWidth(), getMeasuredHeight());
                        }
                    });
                    mLastPath = pathToLatest;
                }

            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setImageResource(mCachedResourceId);
                    }
                });
            }
        } catch (Exception e) {
            // Clearing the path makes the next change reload even if the latest path is unchanged.
            mLastPath = null;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mObserverThread = new HandlerThread("MediaObserver");
        mObserverThread.start();
        mObserver = new ImageLoadObserver(new Handler(mObserverThread.getLooper()));
        getContext().getContentResolver().registerContentObserver(MediaContract.buildMediaDirUri(), true, mObserver);
        // Forces a first load on attach; the null URI makes the reload condition true.
        mObserver.dispatchChange(true, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // quitSafely lets work already queued finish before the thread stops.
        mObserverThread.quitSafely();
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    public class ImageLoadObserver extends ContentObserver {

        public ImageLoadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Changes made through this app's own resolver calls are reported too.
            return true;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            refresh(uri);
        }
    }
}
