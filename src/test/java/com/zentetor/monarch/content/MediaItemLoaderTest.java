/*
 * Checks MediaItemLoader against the media content provider. Rows are inserted through the content
 * resolver, and the loader is started with a listener that collects each delivered list. The test
 * then polls until the expected number of deliveries has arrived. The first list must be ordered
 * by added time, newest first, with path, type and creation time taken from each row. Inserting a
 * third row must bring a second delivery with all three items, the new one first. reset at the end
 * stops the loader.
 */
package com.zentetor.monarch.content;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.zentetor.monarch.provider.MediaContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaItemLoaderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void listsNewestFirstAndReloadsOnChange() throws Exception {
        // Added times of 1000 and 2000 fix the expected order: new.mp4 (2000) before old.jpg
        // (1000).
        insert("/media/old.jpg", 1000, MediaContract.MediaType.PHOTO);
        insert("/media/new.mp4", 2000, MediaContract.MediaType.VIDEO);
        final List<List<MediaItemLoader.MediaItem>> results = new ArrayList<>();
        MediaItemLoader loader = new MediaItemLoader(mContext);
        // Registered under id 0 before startLoading, so the first delivery is not missed.
        loader.registerListener(0, new Loader.OnLoadCompleteListener<List<MediaItemLoader.MediaItem>>() {
            @Override
            public void onLoadComplete(Loader<List<MediaItemLoader.MediaItem>> l, List<MediaItemLoader.MediaItem> data) {
                results.add(data);
            }
        });
        loader.startLoading();
        await(results, 1);
        assertEquals("/media/new.mp4", results.get(0).get(0).path);
        assertEquals(MediaContract.MediaType.VIDEO, results.get(0).get(0).type);
        // The second item's created value comes from its row's added column, 1000.
        assertEquals(1000, results.get(0).get(1).created);

        // No reload is requested here; the second delivery must come from the loader noticing the
        // insert.
        insert("/media/newest.jpg", 3000, MediaContract.MediaType.PANORAMA);
        await(results, 2);
        assertEquals(3, results.get(1).size());
        assertEquals("/media/newest.jpg", results.get(1).get(0).path);
        loader.reset();
    }

    private void insert(String path, long added, MediaContract.MediaType type) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("added", added);
        // The type is stored as the enum's name, and the loader's items expose it again as the
        // enum.
        values.put("type", type.name());
        mContext.getContentResolver().insert(MediaContract.buildMediaDirUri(), values);
    }

    /** The load runs on the loader's own thread pool and delivers on the main looper. */
    private static void await(List<?> results, int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s of real time. Each round idles the main looper, so
        // a finished load's delivery runs on this thread.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly equal, not at least: an extra delivery also fails the test.
        assertEquals(count, results.size());
    }
}
