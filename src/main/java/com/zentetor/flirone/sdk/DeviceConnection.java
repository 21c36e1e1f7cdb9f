/*
 * Finds the USB camera, gets permission for it and hands the opened connection to a
 * UsbCommunicator, whose data and availability callbacks are passed on into native code. The
 * native layer calls back through the private j-prefixed methods. Through them it asks for frame
 * buffers, sends bytes to the device, and reports frame, tuning, capture, calibration and panorama
 * events. Those events are reposted to the main looper and delivered to mDevice. mIsConnected
 * gates the callbacks: it turns true only when jNativeReady's posted runnable runs, and false in
 * onDeviceLost. Frames live in a ten-slot ring, and the oldest slot lends its bitmaps and arrays
 * to the frame being built.
 */
package com.zentetor.flirone.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class DeviceConnection implements UsbCommunicator.Delegate {
    private static final String TAG = DeviceConnection.class.getSimpleName();
    /**
     * Only the vendor id is compared and no product id is checked, so every device with this
     * vendor id is treated as the camera.
     */
    private static final int USB_VENDOR_ID = 2507;

    /**
     * These type codes arrive from native in jGetMeasurement and must match the native side's
     * numbering.
     */
    private static final int NATIVE_SPOT = 0;
    private static final int NATIVE_BOX = 1;
    private static final int NATIVE_CIRCLE = 2;
    private static final int NATIVE_LINE = 3;

    private Context mContext;
    private Handler mUiHandler;
    private UsbCommunicator mCommunicator;
    private UsbDeviceConnectionReceiver mDeviceReceiver;
    private UsbPermissionReceiver mPermissionReceiver = new UsbPermissionReceiver();

    private FlirOneDeviceImpl mDevice;

    /**
     * mCurrentFrameIndex is the slot last filled by jCreateFrame. The slot after it holds the
     * oldest frame, whose buffers are recycled.
     */
    private MonarchFrameImpl[] mFrames = new MonarchFrameImpl[10];
    private int mCurrentFrameIndex = 0;

    /**
     * Volatile so that a write made inside a main-looper runnable is seen by callbacks that read
     * the flag directly.
     */
    private volatile boolean mIsConnected = false;

    public DeviceConnection(Context context) {
        // Keeping the application context stops the receivers and preferences from holding on to
        // an activity.
        mContext = context.getApplicationContext();
        mUiHandler = new Handler(Looper.getMainLooper());
        mDevice = new FlirOneDeviceImpl(mContext);
    }

    /**
     * Registers the attach/detach receiver once, then takes the first matching device. A true
     * result only means a device was found. When permission still has to be asked for, the
     * connection happens later in UsbPermissionReceiver.
     */
    public boolean connect() {
    	if (mDeviceReceiver == null) {
        registerConnectionReceiver();
    	}
        UsbDevice device = findDevice();
        if (device != null) {
            requestDevicePermission(device);
        }

        return device != null;
    }

    /**
     * Passes a fixed app version, and the platform serial as the device id, to the native
     * overload.
     */
    public String connectMonarch() {
        return connectMonarch("1.0.0", android.os.Build.SERIAL);
    }

    private void registerConnectionReceiver() {
        mDeviceReceiver = new UsbDeviceConnectionReceiver();
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mDeviceReceiver, filter);
    }

    /**
     * Builds a communicator with no USB device, so the same delegate callbacks run without
     * hardware.
     */
    public void simulate() {
        mCommunicator = new UsbCommunicator(this);
        mCommunicator.connectSimulatedDevice();
    }

    private UsbDevice findDevice() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice device : deviceList.values()) {
                if (isFlirOne(device)) {
                    return device;
                }
            }
        }

        return null;
    }
 
    private boolean isFlirOne(UsbDevice device) {
        return (device.getVendorId() == USB_VENDOR_ID);
    }

    /**
     * If permission is already held, the device is opened at once. Otherwise a receiver is
     * registered before the request is made, and it unregisters itself once the answer arrives.
     */
    private void requestDevicePermission(UsbDevice device) {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        boolean hasPermission = usbManager.hasPermission(device);

        if (hasPermission) {
            connect(device);
        } else {
            PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(UsbPermissionReceiver.ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(UsbPermissionReceiver.ACTION_USB_PERMISSION);
            mContext.registerReceiver(mPermissionReceiver, filter);
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    /**
     * If openDevice returns null, mCommunicator is left unchanged and nothing is reported. A
     * failure while setting up the communicator is only printed.
     */
    private void connect(UsbDevice device) {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection usbConnection = usbManager.openDevice(device);
        if (usbConnection != null) {
            try {
            	mCommunicator = new UsbCommunicator(device, usbConnection, this);
            	mCommunicator.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void preDisconnect() {
    	cancelStartup();
    }
    
    /**
     * Native frames are stopped before the transport closes, and the device is released after
     * that. onDeviceLost runs only if jNativeReady had marked the connection live, so listeners
     * never hear of a disconnect for a device that never connected. The attach receiver is
     * unregistered only for lifecycle events. A detach broadcast passes false, so the receiver
     * stays registered and re-plugging reconnects.
     */
    public void disconnect(boolean isLifecycleEvent) {
    	
    	stopFrames();
        if (mCommunicator != null) {
            mCommunicator.close();
        }

        if (mDevice != null) {
            mDevice.release();
        }
        
        if (mIsConnected) {
            onDeviceLost();
        }

        if (mDeviceReceiver != null && isLifecycleEvent) {
            mContext.unregisterReceiver(mDeviceReceiver);
            mDeviceReceiver = null;
        }
    }

    protected boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Stays null until jNativeReady's runnable has run, even when USB is already open.
     */
    public Device getDevice() {
        return !isConnected() ? null : mDevice;
    }

    /**
     * Releases the device and tells FlirOne on the main looper. When called from disconnect, the
     * device has already been released once.
     */
    private void onDeviceLost() {
        Logme.d(TAG, "onDeviceLost()");
        mIsConnected = false;
        if (mDevice != null) {
            mDevice.release();
        }

        mUiHandler.post(new Runnable() {
            public void run() {
                FlirOne.deviceDidDisconnect();
            }
        });
    }

    /**
     * The enum ordinal is the protocol code sent to native, and jSendDataToDevice maps it back
     * with values(). The ProtocolType order must therefore stay in step with native.
     */
    public void onDataReceived(byte[] data, UsbCommunicator.ProtocolType type) {
        receivedIncomingData(data, type.ordinal());
    }

    public void onCommunicationAvailabilityChange(boolean transportDidBecomeAvailable) {
        deviceConnectionDidChange(transportDidBecomeAvailable);
    }

    /**
     * Wraps any int into 0..length-1, negatives included. With ten slots, 10 gives 0, and -1 gives
     * (-1 % 10 + 10) % 10 = 9.
     */
    private int getFrameIndex(int unsanitizedIndex) {
        return (unsanitizedIndex % mFrames.length + mFrames.length) % mFrames.length;
    }

    private void jFrameStreamControlRequest(boolean startStreaming) {
        if (startStreaming) {
            mCommunicator.startFrames();
        } else {
            mCommunicator.stopFrames();
        }
    }

    private void jNativeReady() {
        // Want to ensure the native layer is initialized and ready.
        mUiHandler.post(new Runnable() {
            public void run() {
            	// The flag is set inside the posted runnable. Until it runs, jSendDataToDevice
            	// drops data and frame or event callbacks are ignored.
            	mIsConnected = true;
            	double transFactor = 1.0;
            	
            	// Attempt to get the stored correction factors from Shared Preferences (if they exist)
                SharedPreferences sharedPreferences = mContext.getSharedPreferences("flirone_sdk_preferences", Context.MODE_PRIVATE);
                // The factor is cached as the raw long bits of the double. The default of 1 is
                // never used, because contains is checked first.
                if(sharedPreferences.contains("trans_factor")) {
                	transFactor = Double.longBitsToDouble(sharedPreferences.getLong("trans_factor", 1));
                	
                	Log.d(TAG, "Retrieved corrections from settings: " + transFactor);
                }

                // If they do not exist in Shared Preferences then we should check the corrections file
                // against the Lepton's SN and set them accordingly (could be built into the above logic)
                else {
                    Log.d(TAG, "Didn't find the shared prefs");
                    // Read in the Problem Barcode corrections here
                    InputStream inputStream = mContext.getResources().openRawResource(mContext.getResources().getIdentifier("problembarcodes", "raw", mContext.getPackageName()));
                    InputStreamReader inputreader = new InputStreamReader(inputStream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    String leptonSN;
                    try {
                    	// First get the Lepton SN of camera. While it is still "N/A" the parse below
                    	// fails, so the factor stays 1.0 and nothing is cached for the next connect.
                    	leptonSN = mDevice.getDeviceInfo().SERIAL_LEPTON;
                    	int decodedLepSN = Integer.parseInt(leptonSN);
                        Log.d(TAG,"Device Lepton SN: "+ decodedLepSN);
                        
                        // Run through all the barcode correction entries
                        line = buffreader.readLine(); // Skip the column headers
						// Each row is comma separated. Fields 0 and 1 have their first character
						// dropped and are parsed as an inclusive serial range, and field 4 is the
						// factor. For example, with serial 150, a row whose first fields are A100
						// and A200 and whose fifth is 0.95 sets 0.95. Every matching row
						// overwrites and re-caches the factor, so the last match wins.
						while (( line = buffreader.readLine()) != null) {
							String[] problemBarcodesInfo = line.split(",");
							int from = Integer.parseInt(problemBarcodesInfo[0].substring(1));
							int to = Integer.parseInt(problemBarcodesInfo[1].substring(1));
							if (from <= decodedLepSN && decodedLepSN <= to) {
								Log.d(TAG,"The bad codes: "+ line);
								transFactor = Double.parseDouble(problemBarcodesInfo[4]);
								// Now cache these new corrections in Shared Prefs
								SharedPreferences.Editor e = mContext.getSharedPreferences("flirone_sdk_preferences",Context.MODE_PRIVATE).edit();
								e.putLong("trans_factor",Double.doubleToRawLongBits(transFactor));
								e.apply();
							}
						}
					} catch (IOException e) {
						Log.e(TAG,"Error reading the problem barcode corrections");
					}
                    catch(NullPointerException npe) {
						Log.e(TAG,"Null: "+line+npe);
					}
                    catch(NumberFormatException nfe) {
                        Log.e(TAG,"NumFormatEx: "+line);
                    }
                    finally {
                        try {
                            buffreader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
        	 
                // Now pass the loaded calibration data and correction factors through to native
                if(!readCalibrationData(transFactor)) {
		        	Toast.makeText(mContext, R.string.error_load_calib, Toast.LENGTH_SHORT).show();
		        }
                
                FlirOne.deviceDidConnect(mDevice);
            }
        });
    }

    private void jNotifyDisconnected() {
        onDeviceLost();
    }

    /**
     * Data is silently dropped while not connected. A protocolType outside the enum range throws.
     */
    private void jSendDataToDevice(byte data[], int protocolType) {
        if (isConnected()) {
            mCommunicator.sendDataToDevice(data, UsbCommunicator.ProtocolType.values()[protocolType]);
        }
    }

    /**
     * Advances one slot and replaces its frame, dropping the old one. For example, current 9 moves
     * to slot 0.
     */
    private void jCreateFrame() {
        int index = getFrameIndex(mCurrentFrameIndex + 1);
        mFrames[index] = new MonarchFrameImpl();
        mCurrentFrameIndex = index;
    }

    MonarchFrameImpl getCurrentFrame() {
        return mFrames[mCurrentFrameIndex];
    }

    /**
     * A recycled array is reused whatever its size; length only sizes a fresh array.
     */
    private Bitmap[] jGetPreviewArray(int length) {
        Bitmap[] array = (Bitmap[]) getOldFrameData(FrameFormat.PALETTE_PREVIEW);
        if (array == null) {
            array = new Bitmap[length];
        }

        getCurrentFrame().setFrameData(FrameFormat.PALETTE_PREVIEW, array);
        return array;
    }

    /**
     * A recycled bitmap is kept only if both dimensions match exactly; otherwise a new ARGB_8888
     * bitmap is made. The reused object is then referenced by both the oldest frame and the
     * current one until that old slot is replaced.
     */
    private Bitmap jGetFrameBitmap(int formatIndex, int width, int height) {
        FrameFormat format = FrameFormat.values()[formatIndex];
        Bitmap bitmap = (Bitmap) getOldFrameData(format);
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = jCreateBitmap(width, height);
        }

        getCurrentFrame().setFrameData(format, bitmap);
        return bitmap;
    }

    private Bitmap jCreateBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Unlike the bitmap getters, this one never allocates. When no buffer of exactly length
     * elements is available, null is stored in the frame and returned. Array.getLength throws if
     * the stored object is not an array.
     */
    private Object jGetFrameData(int formatIndex, int length) {
        FrameFormat format = FrameFormat.values()[formatIndex];
        Object data = getOldFrameData(format);
        if (data != null) {
            if (Array.getLength(data) != length) {
                data = null;
            }
        }

        getCurrentFrame().setFrameData(format, data);
        return data;
    }

    /**
     * Reads the slot after the current one, which is the oldest in the ring. For example, with
     * current 4 it reads slot 5, filled nine creations earlier. It returns null until the ring has
     * filled that slot.
     */
    private Object getOldFrameData(FrameFormat format) {
        int index = getFrameIndex(mCurrentFrameIndex + 1);
        MonarchFrameImpl old = mFrames[index];
        if (old != null) {
        	Object data = old.getFrameData(format);
            if (data != null) {
                return data;
            }
        }

        return null;
    }

    /**
     * Returns the first device measurement that has the given id and the class mapped from type.
     * An unknown type, a null device or no match gives null.
     */
    private Measurement jGetMeasurement(int type, int id) {
        Class<? extends Measurement> measurementClass;

        switch (type) {
            case NATIVE_BOX:
                measurementClass = RectMeasurement.class;
                break;
            case NATIVE_CIRCLE:
                measurementClass = CircleMeasurement.class;
                break;
            case NATIVE_LINE:
                measurementClass = LineMeasurement.class;
                break;
            case NATIVE_SPOT:
                measurementClass = SpotMeasurement.class;
                break;
            default:
                return null;
        }

        if (mDevice != null) {
            List<Measurement> measurements = mDevice.getMeasurements();
            for (Measurement m : measurements) {
                if (m.getId() == id && measurementClass.isInstance(m)) {
                    return m;
                }
            }
        }

        return null;
    }

    /**
     * getCurrentFrame is read when the runnable runs, not when it is posted. If another frame is
     * created in between, the newer frame is delivered.
     */
    private void jDidReceiveFrame() {
        if (isConnected()) {
            mUiHandler.post(new Runnable() {
                public void run() {
                    mDevice.onFrameReceived(getCurrentFrame());
                }
            });
        }
    }

    private void jTuningStateDidChange(int tuningStateChangedRawValue) {
        if (isConnected()) {
            // The raw value indexes the enum, so an out-of-range value throws here before anything
            // is posted.
            final TuningState state = TuningState.values()[tuningStateChangedRawValue];
            mUiHandler.post(new Runnable() {
                public void run() {
                    mDevice.onTuningStateChanged(state);
                }
            });
        }
    }

    private void jDidFinishCapturingPhoto(int captureStatus) {
        if (isConnected()) {
            // The enum lookup works the same way: an out-of-range status throws before posting.
            final CaptureStatus status = CaptureStatus.values()[captureStatus];
            mUiHandler.post(new Runnable() {
                public void run() {
                    mDevice.onPhotoCaptured(status);
                }
            });
        }
    }

    /**
     * The connection is checked when the event arrives. The posted runnable does not check again,
     * so it can still run after a disconnect.
     */
    private void jForceFFCCallback(boolean success) {
        if (isConnected()) {
            mUiHandler.post(new Runnable() {
                public void run() {
                    mDevice.onCalibrationPerformed(success);
                }
            });
        }
    }

    private void jPanoramaProgressUpdated(final float newProgress) {
        if (isConnected()) {
            mUiHandler.post(new Runnable() {
                public void run() {
                    mDevice.reportPanoramaProgress(newProgress);
                }
            });
        }
    }

    private void jPanoramaStatusUpdated(final int newStatus) {
        if (isConnected()) {
            mUiHandler.post(new Runnable() {
                public void run() {
                    mDevice.reportPanoramaStatus(newStatus);
                }
            });
        }
    }

    private void jPanoramaCompleted(final Bitmap panorama) {
        if (isConnected()) {
            mUiHandler.post(new Runnable() {
                public void run() {
                    mDevice.reportPanoramaCompleted(panorama);
                }
            });
        }
    }

    //region Inner Classes
    private final class UsbDeviceConnectionReceiver extends BroadcastReceiver {

        /**
         * Only devices that pass isFlirOne are handled. On attach, connect() rescans the device
         * list instead of using the device carried by the intent.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (device != null) {
                if (isFlirOne(device)) {
                    if (TextUtils.equals(action, "android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                        connect();
                    } else if (TextUtils.equals(action, "android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                        disconnect(false);
                    }
                }
            }
        }
    }

    private final class UsbPermissionReceiver extends BroadcastReceiver {
        private static final String ACTION_USB_PERMISSION = "com.zentetor.flirone.USB_PERMISSION";

        /**
         * Unregisters itself after any answer, granted or not, so each registration made in
         * requestDevicePermission is matched by one unregister.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ACTION_USB_PERMISSION)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permissionGranted && device != null) {
                        connect(device);
                    }
                }

                mContext.unregisterReceiver(mPermissionReceiver);
            }
        }
    }

    private native String connectMonarch(String appVersion, String deviceId);
    native void cancelStartup();
    native boolean readCalibrationData(double transFactor);
    native void deviceConnectionDidChange(boolean connected);
    /**
     * protocolType is the ProtocolType ordinal computed in onDataReceived.
     */
    native void receivedIncomingData(byte[] data, int protocolType);
    native void startFrames();
    native void stopFrames();
    //endregion
}
