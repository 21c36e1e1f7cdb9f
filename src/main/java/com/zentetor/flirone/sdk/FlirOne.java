package com.zentetor.flirone.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The core external API for the FLIR One SDK. Opens and releases the connection to a FLIR One
 * and notifies every callback added via {@link #registerDeviceCallback(DeviceCallback)} when a
 * {@link com.zentetor.flirone.sdk.device.Device} is connected or disconnected.
 */
public final class FlirOne {
    /**
     * The TAG used in the Logcat messages
     */
    private static final String TAG = FlirOne.class.getSimpleName();
    private static DeviceConnection mDeviceConnection;
    private static volatile boolean mIsInitialized = false;
    private static volatile boolean mIsCancelled = false;
    /**
     * A copy-on-write list lets a callback register or unregister itself while deviceDidConnect or
     * deviceDidDisconnect is iterating, without a ConcurrentModificationException.
     */
    private static List<DeviceCallback> mDeviceCallbacks = new CopyOnWriteArrayList<>();
    private static Lock operationFlagLock = new ReentrantLock();
    /**
     * Operation codes. currentOperation is the request being run and nextOperation is the latest
     * pending one; a newer request overwrites an older pending one.
     */
    private static int NONE = 0;
    private static int OPEN = 1;
    private static int CLOSE = 2;
    private static int currentOperation = NONE;
    private static int nextOperation = NONE;
    private static boolean currentlyOperating;
    private static Lock currentlyOperatingLock = new ReentrantLock();
    private static String openCameraFilesPath;
    private static Context openContext;

    static {
        // The native library must be loaded before any of the native methods below are called, so
        // it happens at class load.
        System.loadLibrary("systemimage");
    }

    private FlirOne() {
    }

    /**
     * Records the latest request as OPEN. If a close is running, mIsCancelled makes its checks
     * stop early. The request itself runs on the worker thread.
     */
    private static void open(String _cameraFilesPath, Context _context) {
        openCameraFilesPath = _cameraFilesPath;
        openContext = _context;
        operationFlagLock.lock();
        nextOperation = OPEN;
        if (currentOperation == CLOSE) {
            mIsCancelled = true;
            if (mDeviceConnection != null) {
            }
        }
        operationFlagLock.unlock();
        performNextOperation();
    }

    /**
     * Records the latest request as CLOSE. If an open is running, it is flagged as cancelled and
     * the connection is told a disconnect is coming, so the open's steps stop early.
     */
    private static void close() {
        operationFlagLock.lock();
        nextOperation = CLOSE;
        if (currentOperation == OPEN) {
            mIsCancelled = true;
            if (mDeviceConnection != null) {
                mDeviceConnection.preDisconnect();
            }
        }
        operationFlagLock.unlock();
        performNextOperation();
    }

    /**
     * Returns as soon as the work is posted. The steps run later on the main thread and two worker
     * threads. Each step re-checks mIsInitialized and mIsCancelled while holding the FlirOne.class
     * lock, so a close in between stops the rest.
     */
    private static void performOpen() {
        final Thread startFramesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mDeviceConnection.startFrames();
            }
        });
        final Thread connectMonarchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // startAppcore runs first, and connectMonarch waits until startFrames has
                // returned.
                synchronized (FlirOne.class) {
                    if (mIsInitialized && !mIsCancelled) {
                        startAppcore(openCameraFilesPath, Constants.versionNameFromContext(openContext));
                        try {
                            startFramesThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                synchronized (FlirOne.class) {
                    if (mIsInitialized && !mIsCancelled) {
                        mDeviceConnection.connectMonarch();
                    }
                }
            }
        });
        Handler mainHandler = new Handler(openContext.getMainLooper());
        // Posting to the front of the main queue makes startMonarch run on the main thread before
        // other queued messages. Both threads start only after it returns.
        mainHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                synchronized (FlirOne.class) {
                    if (mIsInitialized && !mIsCancelled) {
                        startMonarch(mDeviceConnection);
                        startFramesThread.start();
                        connectMonarchThread.start();
                    }
                }
            }
        });
    }

    private static void performClose() {
        // mIsInitialized is cleared before taking the lock, so the open steps and deviceDidConnect
        // stop at their next check. It is not cleared again after the disconnect, so an init made
        // meanwhile stays in force for the open queued behind this close.
        if (mIsInitialized) {
            mIsInitialized = false;
            // Holding FlirOne.class keeps the disconnect and native cleanup from overlapping an
            // open step that is in progress.
            synchronized (FlirOne.class) {
                if (mDeviceConnection != null) {
                    mDeviceConnection.disconnect(true);
                }
                cleanup();
            }
        }
    }

    /**
     * Runs queued open/close requests on a worker thread until no further operation is pending.
     * Only one worker runs at a time.
     */
    private static void performNextOperation() {
        Thread operationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call starts a thread, but only the first to set currentlyOperating runs the
                // loop. Later threads exit, and their request is picked up through nextOperation.
                currentlyOperatingLock.lock();
                if (currentlyOperating) {
                    currentlyOperatingLock.unlock();
                } else {
                    currentlyOperating = true;
                    currentlyOperatingLock.unlock();
                    while (currentlyOperating) {
                        if (currentOperation == NONE) {
                            operationFlagLock.lock();
                            currentOperation = nextOperation;
                            nextOperation = NONE;
                            operationFlagLock.unlock();
                            if (currentOperation == OPEN) {
                                performOpen();
                            } else if (currentOperation == CLOSE) {
                                performClose();
                            }
                            mIsCancelled = false;
                            operationFlagLock.lock();
                            currentOperation = NONE;
                            operationFlagLock.unlock();

                        }
                        // The loop ends only when no request is pending, checked under
                        // operationFlagLock, so a request recorded during the last operation still
                        // runs.
                        operationFlagLock.lock();
                        if (nextOperation == NONE) {
                            currentlyOperatingLock.lock();
                            currentlyOperating = false;
                            currentlyOperatingLock.unlock();
                        }
                        operationFlagLock.unlock();
                    }
                }
            }
        });
        operationThread.start();
    }

    /**
     * Initializes the Flir One SDK. Extracts the camera files if they are missing, requests the
     * camera permission if needed and then either opens the device connection or simulates one.
     *
     * @param context  the context of the calling {@link android.app.Activity}
     * @param simulate if true, trigger a simulated connectivity event for a {@link
     *                 com.zentetor.flirone.sdk.device.Device}
     */
    public static void init(Context context, boolean simulate) {
        mIsInitialized = true;
        PaletteManager.init(context);
        if (mDeviceConnection == null) {
            mDeviceConnection = new DeviceConnection(context);
        }
        String cameraFilesPath = Constants.getCameraFilesDirectory(context);
        // Without external storage there is no camera files path, and the files count as
        // unreadable.
        boolean cameraFilesOK = cameraFilesPath != null;
        // The camera files are extracted only when their directory is missing. An existing
        // directory is never refreshed, so a directory left by a failed extraction is removed.
        if (cameraFilesOK && !(new File(cameraFilesPath)).isDirectory()) {
            // The native side copies the zip to this path. The zip is extracted next to it and
            // then deleted.
            String cameraFilesZipPath = Constants.getCameraFilesPath(context) + "cf.zip";
            copyCalibrationZip(cameraFilesZipPath);
            try {
                cameraFilesOK = updateCameraFiles(new ZipInputStream(new BufferedInputStream(new FileInputStream(cameraFilesZipPath))), Constants.getCameraFilesPath(context));
                new File(cameraFilesZipPath).delete();
                if (!cameraFilesOK) {
                    deleteCameraFiles(new File(cameraFilesPath));
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                cameraFilesOK = false;
            }
        }
        // When the permission is missing, context must be an Activity or the cast throws. The
        // request code is 1.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 1);
        }
        // A failed extraction only shows a toast. The device is still opened or simulated.
        if (!cameraFilesOK) {
            Toast.makeText(context, "Unable to read camera files", Toast.LENGTH_LONG).show();
        }
        if (simulate) {
            mDeviceConnection.simulate();
        } else {
            open(cameraFilesPath, context);
        }
    }

    /**
     * Entry names are appended to storagePath as-is, so it must end with a separator. For example,
     * "files/" plus "cal/a.bin" gives "files/cal/a.bin". IOExceptions are printed, and the result
     * is false when one stopped the extraction.
     */
    static boolean updateCameraFiles(ZipInputStream zis, String storagePath) {
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    File f = new File(storagePath + ze.getName());
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                    continue;
                }

                File parentDir = (new File(storagePath + ze.getName())).getParentFile();
                if (parentDir != null && !parentDir.isDirectory()) {
                    parentDir.mkdirs();
                }

                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(storagePath + ze.getName()))) {
                    byte[] bytesIn = new byte[4096];
                    int read;
                    while ((read = zis.read(bytesIn)) != -1) {
                        bos.write(bytesIn, 0, read);
                    }
                    zis.closeEntry();
                    bos.flush();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void deleteCameraFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteCameraFiles(child);
            }
        }
        file.delete();
    }

    /**
     * Releases the connected FlirOne.
     * The SDK will disconnect the deviceConnection and free the native resources.
     */
    public static void release() {
        close();
    }

    /**
     * Register a {@link DeviceCallback} to receive connected/disconnected notifications for the
     * FLIR One. If a device is already connected, the callback is notified right away.
     *
     * @param listener the instance of the {@link DeviceCallback} class to receive messages
     */
    public static void registerDeviceCallback(DeviceCallback listener) {
        // Duplicate registration is ignored, but an already connected device is still reported to
        // the listener again.
        if (!mDeviceCallbacks.contains(listener)) {
            mDeviceCallbacks.add(listener);
        }

        if (mDeviceConnection != null) {
            // Report any existing devices
            if (mDeviceConnection.getDevice() != null) {
                listener.onDeviceConnected(mDeviceConnection.getDevice());
            }
        }
    }

    /**
     * A {@link DeviceCallback} for receiving connected/disconnected notifications should call this
     * method with the same parameter that was passed to
     * {@link #registerDeviceCallback(DeviceCallback)} to stop receiving the notifications.
     *
     * @param listener the instance of the {@link DeviceCallback} in question
     */
    public static void unregisterDeviceCallback(DeviceCallback listener) {
        mDeviceCallbacks.remove(listener);
    }

    static native void cleanup();

    static native void copyCalibrationZip(String zipPath);

    static native void pause();

    static native void resume();

    static native void start(DeviceConnection deviceConnection, String cameraFilesPath, String versionName);

    static native void startAppcore(String cameraFilesPath, String versionName);

    static native void startMonarch(DeviceConnection deviceConnection);

    static void debug(String msg) {
        System.out.println(msg);
    }

    static void deviceDidConnect(Device device) {
        // Connect events are dropped after release or while an open is being cancelled. Disconnect
        // events are always delivered.
        if (!mIsInitialized || mIsCancelled) {
            return;
        }
        for (DeviceCallback c : mDeviceCallbacks) {
            c.onDeviceConnected(device);
        }
    }

    static void deviceDidDisconnect() {
        for (DeviceCallback c : mDeviceCallbacks) {
            c.onDeviceDisconnected();
        }
    }
}
