/*
 * Stores bitmaps as WEBP files in one directory, with each file named from a hash of its key. get
 * returns null when the file is missing or unreadable. isBefore compares a file's modification
 * time with a given time, so callers can tell when a cached copy is stale.
 */
package com.zentetor.monarch.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapDiskCache {
    private File mDirectory;

    public BitmapDiskCache(File directory) {
        mDirectory = directory;
    }

    public Bitmap get(String key) {
        Bitmap bitmap = null;
        // A missing file throws FileNotFoundException, an IOException, which is swallowed, so a
        // miss returns null.
        try (FileInputStream in = new FileInputStream(new File(mDirectory, hash(key)))) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
        }
        return bitmap;
    }

    public void put(String key, Bitmap bitmap) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(mDirectory, hash(key)));
        // WEBP at quality 80 is lossy, so a read back gives an approximation of the stored bitmap.
        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, out);
        out.close();
    }

    public boolean exists(String key) {
        return new File(mDirectory, hash(key)).exists();
    }

    /**
     * lastModified() returns 0 for a missing file, so a missing entry counts as older than any
     * positive time.
     */
    public boolean isBefore(String key, long creation) {
        File file = new File(mDirectory, hash(key));
        return file.lastModified() < creation;
    }

    public boolean remove(String key) {
        return new File(mDirectory, hash(key)).delete();
    }

    protected String hash(String value) {
        // Masking gives the unsigned 32-bit hash, written in base 36; for example "a" hashes to
        // 97, which becomes "2p".
        return Long.toString(value.hashCode() & 0xffffffffL, 36);
    }
}
