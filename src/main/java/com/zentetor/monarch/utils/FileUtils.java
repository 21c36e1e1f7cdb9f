/*
 * Static file helpers for external storage: writing text or a stream into a directory that is
 * created first, checking a file against a hex CRC32, clearing or testing directories, naming
 * saved files from a timestamp and reporting free space. Failures are logged rather than thrown,
 * so callers learn of them only through return values where a method has one.
 */
package com.zentetor.monarch.utils;

import android.content.Context;
import android.os.Environment;
import android.text.format.Time;

import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.monarch.content.NetworkingAsyncTask;
import com.zentetor.monarch.provider.MediaContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * This is a helper class for write/read file from storage
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    public static final String PICTURES_ROOT_DIR = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/DCIM/FLIR";

    /**
     * Contains a %s placeholder, so callers must fill it with String.format before use.
     */
    public static final String UPDATES_ROOT_DIR_FORMAT = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Android/data/%s/FLIROne/Updates";

    private static final int TRANSFER_BUFFER_SIZE   = 4 * 1024;// 4 Kilobytes

    public static void writeToFile(String data, String absolutePath, String filename) {
        Logme.d(TAG, "writeToFile(): " + filename);

        // The directories are created first because FileOutputStream cannot create missing parent
        // folders.
        ensureDirsExists(absolutePath);

        File file = new File(absolutePath, filename);

        FileOutputStream outputStream = null;
        try {
            // Opening the stream truncates any existing file of that name.
            outputStream = new FileOutputStream(file);
            if (outputStream != null) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
                outputStreamWriter.write(data);
                outputStreamWriter.close();
            }
        }
        catch (IOException e) {
            Logme.w(TAG, e.getMessage());
        }
        finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logme.w(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Copies the stream in 4 KB chunks and closes both the input and the file, even on failure.
     * async may be null.
     */
    public static <Params, Progress, Result> void writeStreamToFile(InputStream inputStream, String absolutePath, String filename,
                                                 NetworkingAsyncTask<Params, Progress, Result> async) {
        Logme.d(TAG, "writeStreamToMediaFile(): " + filename);
        ensureDirsExists(absolutePath);

        File file = new File(absolutePath, filename);

        FileOutputStream outputFileStream = null;
        try {
            outputFileStream = new FileOutputStream(file);

            byte []buffer = new byte[TRANSFER_BUFFER_SIZE];
            int bytesCount;
            int sumReadBytes = 0;
            while ((bytesCount = inputStream.read(buffer))!= -1) {
                sumReadBytes+= bytesCount;
                outputFileStream.write(buffer, 0, bytesCount);
                // Progress is sent once more than ten buffers' worth has built up since the last
                // report, and it passes the amount since that report, not a running total. With
                // full 4096-byte reads, the eleventh read brings the sum to 45056, which exceeds
                // 40960, so 45056 is reported and the sum restarts at zero. Bytes read after the
                // last report are not passed on.
                if (sumReadBytes > 10 * TRANSFER_BUFFER_SIZE) {
                    if (async != null) {
                        async.downloadedBytes(sumReadBytes);
                    }
                    sumReadBytes = 0;
                }
            }

        } catch (IOException e) {
            Logme.w(TAG, e.getMessage());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Logme.w(TAG, e.getMessage());
            }

            try {
                if (outputFileStream != null) {
                    outputFileStream.close();
                }
            } catch (IOException e) {
                Logme.w(TAG, e.getMessage());
            }
        }
    }

    /**
     * Creates directories if they are not exist
     * path - path to directory without filename
     */
    private static void ensureDirsExists(String path) {
        File dir = new File(path);
        dir.mkdirs();
    }

    /**
     * A missing path counts as an empty directory and is created, so it returns true. A path
     * naming an ordinary file returns false.
     */
    public static boolean isDirEmpty(String pathToDir) {
        boolean res = true;
        File file = new File(pathToDir);
        if (file.exists()) {
            if (file.isDirectory()) {
                if (file.list().length != 0) {
                    res = false;
                }
            } else {
                res = false;
            }
        } else {
            file.mkdirs();
        }

        return res;
    }

    /**
     * expectedCRC is hex without a prefix, so "1A" decodes to 26. Returns false when the file
     * cannot be read.
     */
    public static boolean checkFileCrc32(String expectedCRC, String absPathToFile) {
        FileInputStream inputStream = null;
        CheckedInputStream checksumInputStream = null;
        boolean res = false;

        try {
            inputStream = new FileInputStream(absPathToFile);
            byte []buffer = new byte[TRANSFER_BUFFER_SIZE];

            CRC32 crc32 = new CRC32();
            checksumInputStream = new CheckedInputStream(inputStream, crc32);

            long actualChecksum = 0;
            while (checksumInputStream.read(buffer) >= 0) {
                // The checksum accumulates over every read, so the value kept after the last read
                // covers the whole file. An empty file leaves it at 0.
                actualChecksum = checksumInputStream.getChecksum().getValue();
            }

            long expectedChecksum = Long.decode("0x" + expectedCRC);

            Logme.d(TAG, "expected CRC = " + expectedChecksum + ", actual CRC = " + actualChecksum);

            res = (expectedChecksum == actualChecksum);

        } catch (IOException e) {
            Logme.w(TAG, "IOException: " + e.getMessage());
        } finally {
            try {
                if (checksumInputStream != null) {
                    checksumInputStream.close();
                }
            } catch (IOException ignored) {
            }
        }

        return res;
    }

    /**
     * Returns -1 when the path is missing or cannot be listed; otherwise it returns how many
     * direct entries were deleted. Subfolders are removed only if already empty, since File.delete
     * does not remove non-empty directories.
     */
    public static int deleteFilesInDir(String dirPath) {
        int res = -1;
        File file = new File (dirPath);
        if (file.exists()) {
            File list[] = file.listFiles();
            if (list != null) {
                res = 0;
                for (int i=0; i < list.length; i++) {
                    boolean deleted = list[i].delete();
                    if ( deleted) {
                        res ++;
                    }
                }
            }
        }

        return res;
    }

    public static String createSaveFilename(Context context, int id) {
        return createSaveFilename(context, id, null);
    }

    /**
     * id must be a string resource taking one format argument. That argument is the local time as
     * yyyyMMdd'T'HHmmss, with extraTag appended when given.
     */
    public static String createSaveFilename(Context context, int id, String extraTag) {
        Time time = new Time();
        time.setToNow();
        String timeStamp = time.format("%Y%m%dT%H%M%S");

        return (extraTag != null) ? context.getString(id, timeStamp.concat(extraTag))
                : context.getString(id, timeStamp);
    }

    public static long getAvailableMediaStorageSpace() {
        // Integer division truncates to whole megabytes, so 1,572,864 usable bytes gives 1.
        return (MediaContract.getExternalDirectory().getUsableSpace() / (1024 * 1024)); // in Mb
    }
}
