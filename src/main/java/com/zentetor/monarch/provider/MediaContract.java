package com.zentetor.monarch.provider;

import android.content.Context;
import android.net.Uri;

import com.zentetor.monarch.R;
import com.zentetor.monarch.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * URIs, file names and types of the media index kept by {@link MediaProvider}.
 */
public final class MediaContract {

    public static final String AUTHORITY = "com.zentetor.halo.media.provider";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public enum MediaType {
        PHOTO, VIDEO, PANORAMA, TIME_LAPSE
    }

    private MediaContract() {
    }

    /**
     * The one flat media directory, created when missing.
     */
    public static File getExternalDirectory() {
        File dir = new File(FileUtils.PICTURES_ROOT_DIR);
        dir.mkdirs();
        return dir;
    }

    public static Uri buildMediaDirUri() {
        return BASE_URI.buildUpon().appendPath("media").build();
    }

    /**
     * A child of {@link #buildMediaDirUri()} whose last segment is the path.
     */
    public static Uri buildMediaPathUri(String path) {
        return buildMediaDirUri().buildUpon().appendPath(path).build();
    }

    /**
     * Answers at most one row, the newest.
     */
    public static Uri buildLatestMediaUri() {
        return BASE_URI.buildUpon().appendPath("latest").build();
    }

    public static File newPhotoFile(Context context) {
        return newFile("", ".jpg");
    }

    public static File newPanoramaFile(Context context) {
        return newFile(context.getString(R.string.panorama_filename_suffix), ".jpg");
    }

    public static File newVideoFile(Context context) {
        return newFile("", ".mp4");
    }

    public static File newTimelapseFile(Context context) {
        return newFile(context.getString(R.string.timelapse_filename_suffix), ".mp4");
    }

    /**
     * The type suffix stays last before the extension (MediaScanner types by it), so a counter for
     * a second name within the same second goes before it.
     */
    private static File newFile(String suffix, String extension) {
        File dir = getExternalDirectory();
        String base = "IMG_" + new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date());
        File file = new File(dir, base + suffix + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "_" + i + suffix + extension);
        }
        return file;
    }
}
