/*
 * Streams frames from the back-facing camera through Camera2 into an ImageReader and hands each
 * frame to a Delegate as one YUV byte array with a millisecond timestamp. startStreaming opens the
 * camera through initCam when none is open. The device StateCallback's onOpened then calls
 * setupCapture, and its session callback calls createCaptureRequest to start a repeating request.
 * The volatile mStreaming flag gates each step and is checked again before any retry. It is shared
 * by caller threads, camera callbacks and retry threads. Locking is on the class object, so all
 * instances share one lock. Disconnects and errors close the device and reopen it on a new thread
 * until the error count runs out.
 */
package com.zentetor.flirone.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Module for retrieving visual camera frames using the Camera2 API provided
 * in Android Lollipop.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VisualCameraModule implements AutoCloseable {
    static final String LOG_TAG = "vis_cam";
    /**
     * Ceiling for counted errors in onError; a count above it stops retrying.
     */
    static final int CAMERA_MAX_RETRIES = 9;
    /**
     * Milliseconds a retry thread sleeps before reopening the camera, after a disconnect or
     * ERROR_CAMERA_IN_USE.
     */
    static final int CAMERA_RETRY_DELAY = 600;
    /**
     * Counts errors seen by onError.
     */
    private int mCameraRetryCount = 0;
    private Context mContext;
    private int mVisWidth;
    private int mVisHeight;
    /**
     * Receives the camera frames; initCam replaces it on every open.
     */
    ImageReader mCameraImageReader;
    /**
     * Set by onOpened and cleared on disconnect, error, failed session configuration and close.
     */
    CameraDevice mOpenCamera;
    /**
     * Set in onConfigured; stopStreaming and setTorchMode read it.
     */
    CameraCaptureSession mCameraCaptureSession;
    CameraDevice.StateCallback mStateCallback =
            new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    Log.v(LOG_TAG, "found camera, opened it for streaming");
                    // The lock keeps mOpenCamera and mStreaming consistent with startStreaming,
                    // stopStreaming and close running on other threads.
                    synchronized (VisualCameraModule.class) {
                        mOpenCamera = camera;
                        // If streaming was stopped before the open completed, the device stays
                        // open but idle, and a later startStreaming calls setupCapture directly.
                        if (mStreaming) {
                            setupCapture();
                        }
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    Log.e(LOG_TAG, "cam device disconnected");
                    synchronized (VisualCameraModule.class) {
                        camera.close();
                        mOpenCamera = null;
                        if (mStreaming) {
                            // Callbacks run on mHandler's main looper, so the sleep runs on a new
                            // thread rather than blocking that looper while holding the class
                            // lock.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(CAMERA_RETRY_DELAY);
                                        // Checked again because stopStreaming or close may have
                                        // run while this thread was sleeping.
                                        if (mStreaming) {
                                            initCam(mContext);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }

                @Override
                public void onError(CameraDevice camera, final int error) {
                    Log.e(LOG_TAG, "error opening cam device, " + error);
                    synchronized (VisualCameraModule.class) {
                        // ERROR_CAMERA_DISABLED gives up at once and skips the increment. Any other error
                        // adds to the count, so the tenth counted error also gives up. The count
                        // is reset only here, not when the camera opens.
                        if (CameraDevice.StateCallback.ERROR_CAMERA_DISABLED == error || ++mCameraRetryCount > CAMERA_MAX_RETRIES) {
                            // This is an unrecoverable error.
                            mStreaming = false;
                            mCameraRetryCount = 0;
                            // The toast is posted to mHandler so it is shown on the main looper.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.error_vis_cam, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // The device is closed in every case; when mStreaming was just cleared
                        // above, no retry thread starts.
                        camera.close();
                        mOpenCamera = null;
                        if (mStreaming) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Errors other than ERROR_CAMERA_IN_USE retry at once
                                        // without sleeping.
                                        if (CameraDevice.StateCallback.ERROR_CAMERA_IN_USE == error) {
                                            // Camera is in use; wait before retrying.
                                            Thread.sleep(CAMERA_RETRY_DELAY);
                                        }
                                        if (mStreaming) {
                                            initCam(mContext);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }
            };

    /**
     * Receives the start of each repeating capture and keeps the clock offset current.
     */
    private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request,
                                     long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);

            // Record system time
            mSystemTimeOffsetMillis = System.currentTimeMillis() - timestamp / 1000000L;
        }
    };

    /**
     * Receives each frame as the Y bytes followed by chroma bytes, with a flag that tells how the
     * chroma is laid out.
     */
    public interface Delegate {

        void receivedVisualFrameWithTimestamp(byte[] imageBytes, boolean interleaved, long timeMillis);
    }

    private Delegate mDelegate;
    private CaptureRequest.Builder mRequestBuilder;
    private int mFrameCount = 0;
    /**
     * Runs on mHandler for each new image, copies its three planes into one array and passes it to
     * the delegate.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            mFrameCount++;
            if (mFrameCount >= 3) {
                mFrameCount = 0;
            }
            // acquireLatestImage skips older queued images, so only the newest frame is handed on;
            // it returns null when none is waiting.
            Image image = mCameraImageReader.acquireLatestImage();
            if (image == null) {
                return;
            }
            Image.Plane[] imgPlanes = image.getPlanes();
            // The image is closed before returning so it does not keep one of the reader's three
            // slots.
            if (null == imgPlanes || 0 == imgPlanes.length) {
                image.close();
                return;
            }
            // Each plane's remaining bytes are copied into its own array; the code reads planes 0,
            // 1 and 2 as Y, Cb and Cr.
            ByteBuffer yBuf = imgPlanes[0].getBuffer();
            byte[] yBytes = new byte[yBuf.remaining()];
            yBuf.get(yBytes);
            ByteBuffer cbBuf = imgPlanes[1].getBuffer();
            byte[] cbBytes = new byte[cbBuf.remaining()];
            cbBuf.get(cbBytes);
            ByteBuffer crBuf = imgPlanes[2].getBuffer();
            byte[] crBytes = new byte[crBuf.remaining()];
            crBuf.get(crBytes);
            // In planar 4:2:0 each chroma plane holds a quarter of the Y bytes; for 640x480 that
            // is 307,200 Y bytes and 76,800 per chroma plane. A pixel stride above 1 or a larger
            // chroma buffer sets the interleaved flag.
            boolean interleaved = imgPlanes[1].getPixelStride() > 1 || cbBytes.length > yBytes.length / 4 || crBytes.length > yBytes.length / 4;
            // Sized as Y plus half again for 4:2:0; for 640x480 that is 460,800 bytes.
            byte[] imgBytes = new byte[yBytes.length * 3 / 2];
            System.arraycopy(yBytes, 0, imgBytes, 0, yBytes.length);
            // Cb bytes go directly after the Y bytes.
            System.arraycopy(cbBytes, 0, imgBytes, yBytes.length, cbBytes.length);
            if (interleaved) {
                imgBytes[imgBytes.length - 1] = crBytes[crBytes.length - 1];
            } else {
                // In the planar case Cr follows Cb, giving Y, Cb, Cr order.
                System.arraycopy(crBytes, 0, imgBytes, yBytes.length + cbBytes.length, crBytes.length);
            }
            if (mStreaming && null != mDelegate) {
                // The frame time becomes wall-clock milliseconds by adding the offset from
                // onCaptureStarted.
                mDelegate.receivedVisualFrameWithTimestamp(imgBytes, interleaved, image.getTimestamp() / 1000000L + mSystemTimeOffsetMillis);
            } else {
                Log.i(LOG_TAG, "frame captured but not streaming to delegate");
            }
            // Closing frees a reader slot; with all three held, no further images can be acquired.
            image.close();
        }
    };

    /**
     * Volatile because retry threads and the image listener read it without the lock.
     */
    private volatile boolean mStreaming;
    private Handler mHandler;
    private int mMinFPS;
    private int mMaxFPS;
    private int mTargetFPS;
    /**
     * Kept so createCaptureRequest applies the current torch state to each new request.
     */
    private volatile boolean mTorchEnabled;

    /**
     * Offset between the system clock and the camera's frame timestamps.
     */
    private long mSystemTimeOffsetMillis;

    /**
     * Only stores the settings; the camera is not touched until startStreaming.
     */
    public VisualCameraModule(Delegate delegate, Context context, int width, int height, int targetFPS) {
        mDelegate = delegate;
        mContext = context;
        Log.v(LOG_TAG, "camera module created for " + width + "x" + height + " at " + targetFPS + " fps");
        mVisWidth = width;
        mVisHeight = height;
        mTargetFPS = targetFPS;
    }

    /**
     * Opens the camera when none is open, otherwise builds a new session on the open device; a
     * second call while streaming only logs a warning.
     */
    public void startStreaming() {
        synchronized (VisualCameraModule.class) {
            if (!mStreaming) {
                mStreaming = true;
                if (null == mOpenCamera) {
                    initCam(mContext);
                } else {
                    setupCapture();
                }
            } else {
                Log.w(LOG_TAG, "camera module already started");
            }
        }
    }

    /**
     * Clears the flag and closes the session but keeps the device open, so the next startStreaming
     * goes straight to setupCapture.
     */
    public void stopStreaming() {
        synchronized (VisualCameraModule.class) {
            if (mStreaming) {
                mStreaming = false;
                // Frames still arriving after the flag is cleared are logged and dropped by the
                // image listener.
                if (null != mCameraCaptureSession) {
                    try {
                        mCameraCaptureSession.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.w(LOG_TAG, "camera module already stopped");
            }
        }
    }

    /**
     * Releases the device and the reader; a later startStreaming reopens through initCam, which
     * creates a new reader.
     */
    @Override
    public void close() {
        synchronized (VisualCameraModule.class) {
            mStreaming = false;
            if (mOpenCamera != null) {
                Log.v(LOG_TAG, "closing camera object");
                mOpenCamera.close();
                mOpenCamera = null;
            }
            // Closing the device also closes its capture session; the reader is closed here.
            if (mCameraImageReader != null) {
                mCameraImageReader.close();
            }
        }
    }

    /**
     * Records the torch state and, when a session and request exist, rebuilds the repeating
     * request so it takes effect at once; otherwise the next request picks it up.
     */
    public void setTorchMode(boolean enabled) {
        synchronized (VisualCameraModule.class) {
            mTorchEnabled = enabled;
            if (null != mRequestBuilder && null != mCameraCaptureSession && null != mOpenCamera) {
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, enabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                try {
                    mCameraCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, mHandler);
                } catch (CameraAccessException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the reader, picks the first back-facing camera and a frame-rate range, then opens
     * the camera asynchronously. Any exception is printed and swallowed, which leaves no camera
     * opened.
     */
    private void initCam(Context context) {
        try {
            // Built on the main looper, so reader, device and session callbacks passed this
            // handler run on the main thread.
            mHandler = new Handler(context.getMainLooper());
            // At most 3 images can be held at once. Any image that is not closed keeps one of
            // these slots. The reader of an earlier open is closed first.
            if (mCameraImageReader != null) {
                mCameraImageReader.close();
            }
            mCameraImageReader = ImageReader.newInstance(mVisWidth, mVisHeight, ImageFormat.YUV_420_888, 3);
            mCameraImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mHandler);
            String selectedCamId = null;
            CameraManager camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String camId : camManager.getCameraIdList()) {
                Log.i(LOG_TAG, "found vis cam: " + camId);
                CameraCharacteristics cameraCharacteristics =
                        camManager.getCameraCharacteristics(camId);
                // Only the first back-facing camera is considered; the break below ends the
                // search.
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ==
                        CameraCharacteristics.LENS_FACING_BACK) {
                    Log.i(LOG_TAG, "vis cam " + camId + " is back-facing");
                    StreamConfigurationMap map = cameraCharacteristics.get(
                            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    int[] visFormats = map.getOutputFormats();
                    for (int format : visFormats) {
                        map.getOutputSizes(format);
                    }
                    // A range's error is its distance from the target at both ends. With a target
                    // of 30, a range of 15 to 30 scores 15, 7 to 30 scores 23, and 30 to 30 scores
                    // 0, which is chosen and ends the loop.
                    int bestMinFps = 0;
                    int bestMaxFps = 0;
                    int bestFpsError = 0;
                    Range<Integer>[] fpsRanges = cameraCharacteristics
                            .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    for (Range<Integer> fpsRange : fpsRanges) {
                        Log.i(LOG_TAG, "found fps range: " + String.valueOf(fpsRange.getLower()) + "," + String.valueOf(fpsRange.getUpper()));
                        int lFps = fpsRange.getLower();
                        int uFps = fpsRange.getUpper();
                        int fpsError = Math.abs(lFps - mTargetFPS) + Math.abs(uFps - mTargetFPS);
                        // Both bests start at zero, so the first range seeds the best; the strict
                        // comparison keeps the earlier range on ties.
                        if (0 == bestMinFps && 0 == bestMaxFps || fpsError < bestFpsError) {
                            bestMinFps = lFps;
                            bestMaxFps = uFps;
                            bestFpsError = fpsError;
                            Log.i(LOG_TAG, fpsRange.getLower() + "," + String.valueOf(fpsRange.getUpper()) + " is best so far");
                        }
                        if (0 == fpsError) {
                            Log.i(LOG_TAG, fpsRange.getLower() + "," + String.valueOf(fpsRange.getUpper()) + " is perfect");
                            break;
                        }
                    }
                    mMinFPS = bestMinFps;
                    mMaxFPS = bestMaxFps;
                    selectedCamId = camId;
                    break;
                }
            }
            if (null != selectedCamId) {
                // Without the camera permission nothing is opened, and mStreaming is cleared so a
                // later startStreaming tries again.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    mStreaming = false;
                    return;
                }
                // Opening is asynchronous; the result arrives in mStateCallback on mHandler.
                camManager.openCamera(selectedCamId, mStateCallback, mHandler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a session whose only output is the reader's surface; it is called under the class
     * lock from onOpened and startStreaming, and configuration finishes later on mHandler.
     */
    private void setupCapture() {
        List<Surface> outputSurfaces = new LinkedList<>();
        outputSurfaces.add(mCameraImageReader.getSurface());
        try {
            mOpenCamera.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The session is kept so stopStreaming and setTorchMode can reach it.
                    mCameraCaptureSession = session;
                    Log.v(LOG_TAG, "creating capture request");
                    createCaptureRequest();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(LOG_TAG, "failed to create capture session");
                    synchronized (VisualCameraModule.class) {
                        if (null != mOpenCamera) {
                            mOpenCamera.close();
                            mOpenCamera = null;
                        }
                    }
                }
            }, mHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a preview request aimed at the reader with continuous autofocus, the range chosen in
     * initCam and the stored torch state, then starts it repeating.
     */
    private void createCaptureRequest() {
        try {
            synchronized (VisualCameraModule.class) {
                // Construct a capture request
                mRequestBuilder = mOpenCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                mRequestBuilder.addTarget(mCameraImageReader.getSurface());
                mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                mRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(mMinFPS, mMaxFPS));
                mRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
                mRequestBuilder.set(CaptureRequest.FLASH_MODE, mTorchEnabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
                Log.v(LOG_TAG, "starting repeated frame capture");
                mCameraCaptureSession.setRepeatingRequest(mRequestBuilder.build(), mCaptureCallback, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
