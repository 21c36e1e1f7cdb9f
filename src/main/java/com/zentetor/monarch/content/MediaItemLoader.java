/*
 * Keeps a cached list of media index rows, each with a path, a type and a creation time, for the
 * UI. The constructor registers a content observer on the media directory URI, including its
 * descendants, and onReset removes it. onStartLoading delivers the cache and starts a reload when
 * the cache is missing or a change arrived while the loader was stopped. The query asks the
 * provider to sort by the added column, descending.
 */
package com.zentetor.monarch.content;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.provider.MediaContract.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the media index newest first, and loads again when the provider notifies a change.
 */
public class MediaItemLoader extends AsyncTaskLoader<List<MediaItemLoader.MediaItem>> {

    public static class MediaItem {
        public final String path;
        public final MediaType type;
        /**
         * Milliseconds since epoch.
         */
        public final long created;

        public MediaItem(String path, MediaType type, long created) {
            this.path = path;
            this.type = type;
            this.created = created;
        }
    }

    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private List<MediaItem> mData;

    public MediaItemLoader(Context context) {
        super(context);
        // The observer stays registered for the loader's whole life; onReset is the only place it
        // is removed.
        getContext().getContentResolver().registerContentObserver(MediaContract.buildMediaDirUri(), true, mObserver);
    }

    @Override
    public List<MediaItem> loadInBackground() {
        List<MediaItem> items = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(MediaContract.buildMediaDirUri(),
                new String[]{"path", "type", "added"}, null, null, "added DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Columns are read by their position in the projection above.
                    // MediaType.valueOf throws on a type string that matches no constant.
                    items.add(new MediaItem(cursor.getString(0), MediaType.valueOf(cursor.getString(1)), cursor.getLong(2)));
                }
            } finally {
                cursor.close();
            }
        }
        return items;
    }

    @Override
    public void deliverResult(List<MediaItem> data) {
        mData = data;
        // Every result is cached, but it is passed on only while the loader is started; a stopped
        // loader keeps it for its next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        // takeContentChanged also clears the flag the observer set while the loader was stopped,
        // so a change seen during the stop causes exactly one reload.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Clearing the cache makes the next start load from scratch.
        mData = null;
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }
}
