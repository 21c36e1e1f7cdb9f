/*
 * Creates one empty file of each media kind in the media directory, runs MediaScanner over it, and
 * reads back the provider's path and type rows. It then deletes the video and scans again to see
 * that row disappear. scan builds the service, calls onHandleIntent directly on the test thread,
 * destroys the service, and maps each row's path to its type.
 */
package com.zentetor.monarch.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.provider.MediaContract.MediaType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

    @Test
    public void scanTypesNewFilesAndDropsDeletedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A file left over from an earlier test would add a row and break the exact count of four
        // below.
        for (File old : MediaContract.getExternalDirectory().listFiles()) {
            old.delete();
        }
        File photo = MediaContract.newPhotoFile(context);
        photo.createNewFile();
        // A second capture within the same second gets its own name.
        assertNotEquals(photo, MediaContract.newPhotoFile(context));
        File panorama = MediaContract.newPanoramaFile(context);
        panorama.createNewFile();
        File timelapse = MediaContract.newTimelapseFile(context);
        timelapse.createNewFile();
        File video = MediaContract.newVideoFile(context);
        video.createNewFile();

        // All four empty files are indexed, and each gets the MediaType that matches the method
        // that named it.
        Map<String, String> rows = scan();
        assertEquals(4, rows.size());
        assertEquals(MediaType.PHOTO.name(), rows.get(photo.getAbsolutePath()));
        assertEquals(MediaType.PANORAMA.name(), rows.get(panorama.getAbsolutePath()));
        assertEquals(MediaType.TIME_LAPSE.name(), rows.get(timelapse.getAbsolutePath()));
        assertEquals(MediaType.VIDEO.name(), rows.get(video.getAbsolutePath()));

        // Once the video's file is gone, a new scan drops its row and keeps the other three.
        video.delete();
        rows = scan();
        assertEquals(3, rows.size());
        assertNull(rows.get(video.getAbsolutePath()));
    }

    private static Map<String, String> scan() {
        ServiceController<MediaScanner> controller = Robolectric.buildService(MediaScanner.class).create();
        // onHandleIntent runs synchronously here with an empty Intent, so its rows are written
        // before the query below.
        controller.get().onHandleIntent(new Intent());
        controller.destroy();
        Map<String, String> rows = new HashMap<>();
        // The projection order makes column 0 the path and column 1 the type; a path seen twice
        // would keep only the later type.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaContract.buildMediaDirUri(), new String[]{"path", "type"}, null, null, null);
        while (cursor.moveToNext()) {
            rows.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return rows;
    }
}
