/*
 * An IntentService that syncs the media provider with the media files in the external directory,
 * on its worker thread. Each intent lists the jpeg, jpg and mp4 files there. It batch-inserts one
 * row per file with its path, modification time and detected type. It then deletes provider rows
 * whose path matches no listed file. If listFiles returns null, the provider is left unchanged.
 */
package com.zentetor.monarch.media;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.monarch.R;
import com.zentetor.monarch.provider.MediaContract;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

public final class MediaScanner extends IntentService {

    private static final String TAG = MediaScanner.class.getSimpleName();

    private static final class MediaFilter implements FilenameFilter {

        /**
         * Suffixes are matched against the lowercased end of the name, so "IMG.JPG" matches "jpg".
         * detectMediaType reuses index 2, "mp4", for videos.
         */
        private static final String ALLOWED_SUFFIX[] = {"jpeg", "jpg", "mp4"};

        @Override
        public boolean accept(File dir, String name) {
            boolean isMediaFile = false;
            for (String suffix : ALLOWED_SUFFIX) {
                if (name.toLowerCase(Locale.US).endsWith(suffix)) {
                    isMediaFile = true;
                    break;
                }
            }
            return isMediaFile;
        }
    }

    public MediaScanner() {
        super(MediaScanner.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File[] files = MediaContract.getExternalDirectory().listFiles(new MediaFilter());
        // Insert runs before delete, so both see the same file list from a single directory read.
        if (files != null) {
            insertItems(files);
            deleteNotIn(files);
        }
    }

    private void deleteNotIn(File[] files) {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Only the path column is read, since rows are matched to files by absolute path alone.
        Cursor cursor = getContentResolver().query(MediaContract.buildMediaDirUri(), new String[]{"path"}, null, null, null);
        while (cursor.moveToNext()) {
            final String path = cursor.getString(0);
            boolean fileExists = false;
            for (final File f : files) {
                // Every row is compared against every file, so the work grows with rows × files.
                if (TextUtils.equals(f.getAbsolutePath(), path)) {
                    fileExists = true;
                    break;
                }
            }
            if (!fileExists) {
                batch.add(ContentProviderOperation.newDelete(MediaContract.buildMediaPathUri(path)).build());
            }
        }
        cursor.close();

        try {
            // All deletes go in one batch on the provider authority. Failures are only logged and
            // the service carries on.
            getContentResolver().applyBatch("com.zentetor.halo.media.provider", batch);
        } catch (RemoteException ex) {
            Logme.d(TAG, ex.getMessage());
        } catch (OperationApplicationException ex) {
            Logme.d(TAG, ex.getMessage());
        }
    }

    private MediaContract.MediaType detectMediaType(String path) {
        // Files with no usable extension, or with none of the special suffixes, count as photos.
        MediaContract.MediaType mediaType = MediaContract.MediaType.PHOTO;
        if (path == null || path.length() == 0) {
            return mediaType;
        }

        int index = path.lastIndexOf('.');
        // Requires a dot that is neither first nor last. For example, "clip.mp4" gives base "clip"
        // and extension "mp4", so it becomes VIDEO.
        if (index > 0 && index + 1 < path.length()) {
            String baseName = path.substring(0, index);
            String ext = path.substring(index + 1);
            // The suffix checks run before the extension check, so a timelapse file ending in mp4
            // is classed as TIME_LAPSE, not VIDEO.
            if (baseName.endsWith(getString(R.string.panorama_filename_suffix))) {
                mediaType = MediaContract.MediaType.PANORAMA;
            } else if (baseName.endsWith(getString(R.string.timelapse_filename_suffix))) {
                mediaType = MediaContract.MediaType.TIME_LAPSE;
            } else if (ext.equalsIgnoreCase(MediaFilter.ALLOWED_SUFFIX[2])) {
                mediaType = MediaContract.MediaType.VIDEO;
            }
        }
        return mediaType;
    }

    private void insertItems(File[] files) {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        for (File file : files) {
            // The name is lowercased before detection, so the suffix resources are compared
            // against a lowercased base name.
            final String lowerCaseName = file.getName().toLowerCase();
            MediaContract.MediaType mediaType = detectMediaType(lowerCaseName);
            batch.add(ContentProviderOperation.newInsert(MediaContract.buildMediaDirUri())
                    .withValue("path", file.getAbsolutePath())
                    .withValue("added", file.lastModified())
                    .withValue("type", mediaType.name())
                    .build());
        }

        try {
            // Inserts for all files go in one batch. Listed exceptions are logged and ignored, and
            // the delete pass still runs.
            getContentResolver().applyBatch("com.zentetor.halo.media.provider", batch);
        } catch (NullPointerException ex) {
            Logme.d(TAG, ex.getMessage());
        } catch (RemoteException ex) {
            Logme.d(TAG, ex.getMessage());
        } catch (OperationApplicationException ex) {
            Logme.d(TAG, ex.getMessage());
        }

    }
}
