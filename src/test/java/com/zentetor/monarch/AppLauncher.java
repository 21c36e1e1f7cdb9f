package com.zentetor.monarch;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Surface;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.VisualCameraModule;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.utils.FileUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way a phone and its user do, for the start command and the tests: the
 * launcher activity with the app's Application, the permission prompts answered by a user who
 * allows them, the services the app starts run as the system runs them, a location fix, and the
 * main looper kept running while the stand-in camera streams.
 */
public final class AppLauncher {
    /** Where the phone is: the location the LocationManager knows. */
    public static final double LATITUDE = 59.3293;
    public static final double LONGITUDE = 18.0686;

    private static final List<Object[]> sPrompts = new ArrayList<>();

    private AppLauncher() {
    }

    /**
     * Launches MainActivity and runs until the camera streams to the live screen. A camera session
     * left by an earlier launch in the same JVM is closed first, as when the app left the screen.
     */
    public static ActivityController<MainActivity> launch() {
        endEarlierSession();
        // Robolectric's native runtime fills its table of NIO buffer and FileDescriptor classes at
        // the first native call that needs it, and two threads filling it at once abort the JVM.
        // A phone fills it before the app runs: here one such call on the main thread does.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        Application app = RuntimeEnvironment.getApplication();
        givePhoneLocation(app);
        giveOneSharedStorage();
        // The system keeps the battery state as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The system's permission prompt: each request waits for the user's answer.
        sPrompts.clear();
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
                sPrompts.add(new Object[]{activity, permissions, requestCode});
                return false;
            }

            @Override
            public boolean onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        answerDialogs();
        runStartedServices();
        run(3000);
        answerDialogs();
        return controller;
    }

    private static void givePhoneLocation(Application app) {
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LATITUDE);
        location.setLongitude(LONGITUDE);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** The user taps the positive button of each dialog shown and allows each permission asked. */
    public static void answerDialogs() {
        for (int i = 0; i < 10; i++) {
            idle();
            // The topmost dialog still shown: the one shown last.
            Dialog dialog = null;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                dialog = shown.isShowing() ? shown : dialog;
            }
            if (dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            } else if (!sPrompts.isEmpty()) {
                Object[] prompt = sPrompts.remove(0);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions((String[]) prompt[1]);
                answer(prompt, PackageManager.PERMISSION_GRANTED);
            } else {
                return;
            }
        }
    }

    /** Runs each service the app started, as the system does. */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service.asSubclass(android.app.Service.class), intent)
                        .create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets the app run for the given time, in real time and on the main looper's clock. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes the app if it was launched, which releases the camera, waits until the camera session
     * has ended, so that the receivers it registered go with this test's host, and clears the
     * settings as on a new install.
     */
    public static void closeAndReset(ActivityController<MainActivity> controller) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        endEarlierSession();
        SettingsManager.getInstance(RuntimeEnvironment.getApplication()).reset();
    }

    /** A frame the phone's H.264 encoder takes, and its frame rate: set when the app configures it. */
    private static int sFrameBytes;
    private static int sFrameRate;

    /**
     * The phone's H.264 and AAC encoders and its microphone. The encoders pass their input
     * through (YUV 4:2:0 frames, 16-bit PCM), the microphone gives silence in real time.
     */
    public static void giveMediaEncoders() {
        addEncoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 480, 640), 480 * 640 * 3 / 2,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        sFrameBytes = format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2;
                        sFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                    }
                }, COLOR_FormatYUV420SemiPlanar);
        addEncoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), 4096, (in, out) -> out.put(in));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(sizeInBytes * 1000L / (2 * 44100));
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
    }

    private static void addEncoder(MediaFormat format, int bufferBytes, ShadowMediaCodec.CodecConfig.Codec codec,
            int... colorFormats) {
        String name = "host." + format.getString(MediaFormat.KEY_MIME);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(colorFormats).build())
                .build());
        ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(bufferBytes, bufferBytes, codec));
    }

    /**
     * The phone's media reader for a file written with {@link #giveMediaEncoders()}: asked for the
     * duration, it reads the finished file. Its samples are the video frames (bytes 16..240) at
     * the configured frame rate and the microphone's silence (zero bytes, 16-bit mono 44.1 kHz).
     */
    public static void giveMediaReader(final String path) {
        Map<DataSource, Map<Integer, String>> metadata =
                ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "metadata");
        metadata.put(DataSource.toDataSource(path), new AbstractMap<Integer, String>() {
            @Override
            public String get(Object key) {
                if (!Integer.valueOf(MediaMetadataRetriever.METADATA_KEY_DURATION).equals(key)) {
                    return null;
                }
                try {
                    byte[] data = Files.readAllBytes(new File(path).toPath());
                    long silence = 0;
                    for (byte b : data) {
                        silence += b == 0 ? 1 : 0;
                    }
                    long frames = (data.length - silence) / sFrameBytes;
                    return String.valueOf(Math.max(silence * 1000 / (2 * 44100), frames * 1000 / sFrameRate));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public Set<Entry<Integer, String>> entrySet() {
                return Collections.emptySet();
            }
        });
    }

    /** The phone's gyroscope and accelerometer. */
    public static void giveMotionSensors() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * Closes the camera session of an earlier launch and waits until it has ended, so that the new
     * launch opens its own (with its own camera files).
     */
    private static void endEarlierSession() {
        final boolean[] connected = new boolean[1];
        DeviceCallback callback = new DeviceCallback() {
            @Override
            public void onDeviceConnected(Device device) {
                connected[0] = true;
            }

            @Override
            public void onDeviceDisconnected() {
                connected[0] = false;
            }
        };
        FlirOne.registerDeviceCallback(callback);
        FlirOne.release();
        for (int i = 0; i < 250 && connected[0]; i++) {
            run(20);
        }
        synchronized (FlirOne.class) {
            // The release finishes its native cleanup while holding this lock.
        }
        FlirOne.unregisterDeviceCallback(callback);
    }

    /** The user denies each permission the app asks for. */
    public static void denyPermissions() {
        while (!sPrompts.isEmpty()) {
            answer(sPrompts.remove(0), PackageManager.PERMISSION_DENIED);
        }
        idle();
    }

    /** The system's answer to a permission request, delivered as the framework delivers it. */
    private static void answer(Object[] prompt, int result) {
        String[] permissions = (String[]) prompt[1];
        int[] results = new int[permissions.length];
        Arrays.fill(results, result);
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Also ends the activity's request in flight, so that it can ask again.
        ReflectionHelpers.callInstanceMethod(Activity.class, prompt[0], "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, prompt[2]),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    /**
     * The phone's rear camera delivers a frame (640 x 480 YUV 4:2:0, a luma gradient) to the
     * camera SDK as its visual camera module does; Robolectric's camera gives no frames.
     */
    public static void givePhoneCameraFrame(Device device) {
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < 640 * 480; i++) {
            frame[i] = (byte) ((i % 640) * 255 / 639);
        }
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        ((VisualCameraModule.Delegate) device).receivedVisualFrameWithTimestamp(frame, false, System.currentTimeMillis());
    }

    /**
     * A phone's shared storage stays in one place, where the app's media directory is
     * (FileUtils fixes it at its first use in this JVM); Robolectric moves it for each test.
     */
    private static void giveOneSharedStorage() {
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtils.PICTURES_ROOT_DIR).getParentFile().getParentFile().toPath());
    }
}
