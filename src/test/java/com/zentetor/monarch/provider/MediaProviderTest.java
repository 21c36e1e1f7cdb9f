/*
 * Inserts three media rows with different added times through the ContentResolver. It checks that
 * the latest-media URI yields exactly one row, the one whose added value is largest. Deleting that
 * row through its path URI must then promote the next largest.
 */
package com.zentetor.monarch.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void latestAnswersNewestPath() {
        // The insertion order differs from the time order, so the answer must come from added, not
        // from insertion: 3000 wins, and after that row is deleted 2000 does.
        insert("/media/b.jpg", 3000);
        insert("/media/a.jpg", 1000);
        insert("/media/c.mp4", 2000);
        assertEquals("/media/b.jpg", latest());

        mResolver.delete(MediaContract.buildMediaPathUri("/media/b.jpg"), null, null);
        assertEquals("/media/c.mp4", latest());
    }

    private void insert(String path, long added) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("added", added);
        values.put("type", MediaContract.MediaType.PHOTO.name());
        mResolver.insert(MediaContract.buildMediaDirUri(), values);
    }

    private String latest() {
        Cursor cursor = mResolver.query(MediaContract.buildLatestMediaUri(), new String[]{"path"}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }
}
