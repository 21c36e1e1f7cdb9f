/*
 * Links an Android USB connection for a camera-like device to a Delegate callback. The constructor
 * claims every interface and sorts endpoints by number into three read requests and two write
 * endpoints. connect() then starts a background thread that waits for any finished read and hands
 * its bytes to the delegate. Writes go out as bulk transfers, and the frame and FileIO streams are
 * switched on or off with a control request. The poll thread and callers share buffers, requests
 * and flags, guarded by the configReadRequest monitor, and the order is construct, connect, then
 * pause or close. A simulated mode sends config writes and start/stop to native methods instead of
 * USB.
 */
package com.zentetor.flirone.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Provides the ability to read data from the FLIR One USB Device
 * As well as to send FileIO and Configuration information to the device.
 * Encoding/Decoding of the data contained in the byte[] sent via {@link UsbCommunicator.Delegate}
 * is not provided within the scope of this class.
 */
public class UsbCommunicator implements Closeable {
  /**
   * Timeout in milliseconds passed to controlTransfer when starting or stopping a stream.
   */
  private static final int CTRL_TRANSFER_TIMEOUT = 200;

  /**
   * Control request used to start/stop Frame and FileIO data.
   */
  private static final int SET_INTERFACE = 0x0B;

  /**
   * Compared with getEndpointNumber(), which excludes the direction bit, so read and write ids are
   * told apart by direction as well as number.
   */
  static final int CONFIG_READ_ENDPOINT_ID = 1;
  static final int CONFIG_WRITE_ENDPOINT_ID = 2;
  static final int FILEIO_READ_ENDPOINT_ID = 3;
  static final int FILEIO_WRITE_ENDPOINT_ID = 4;
  static final int FRAME_READ_ENDPOINT_ID = 5;

  private static final String LOG_TAG = UsbCommunicator.class.getSimpleName();
  /**
   * Stays null if no OUT endpoint numbered 4 exists, in which case the constructor reports the
   * device as unavailable.
   */
  private UsbEndpoint fileioWriteEndpoint = null;
  private Delegate mDelegate;

  private UsbDevice mDevice;
  private UsbDeviceConnection connection;
  private UsbEndpoint configWriteEndpoint;
  /**
   * All three requests are initialized on the same connection, so one requestWait() in the poll
   * thread can return any of them, and the thread tells them apart by object identity.
   */
  final UsbRequest frameReadRequest = new UsbRequest();
  final UsbRequest fileioReadRequest = new UsbRequest();
  final UsbRequest configReadRequest = new UsbRequest();
  /**
   * Volatile because the poll thread reads these flags while connect(), pause() and
   * toggleCommunication() change them on other threads.
   */
  volatile boolean connected = false;
  volatile boolean expectFrameData = false;
  volatile boolean expectFileData = false;
  private boolean mIsSimulated;

  /**
   * Each queue() call asks for the full buffer: 4 KiB for config, 128 KiB for frames and 1 MiB for
   * FileIO.
   */
  final int CONFIG_BUFFER_SIZE = 1024 * 4;
  final int FRAME_BUFFER_SIZE = 1024 * 128;
  final int FILE_BUFFER_SIZE = 1024 * 1024;

  final ByteBuffer configBuffer = ByteBuffer.allocate(CONFIG_BUFFER_SIZE);
  final ByteBuffer frameBuffer = ByteBuffer.allocate(FRAME_BUFFER_SIZE);
  final ByteBuffer fileBuffer = ByteBuffer.allocate(FILE_BUFFER_SIZE);

  /**
   * Throws, after telling the delegate the device is unavailable, as soon as one interface cannot
   * be claimed. A read request whose endpoint number never appears is left uninitialized.
   */
  public UsbCommunicator(UsbDevice device, UsbDeviceConnection usbConnection, Delegate delegate) throws Exception {
    mDelegate = delegate;
    mDevice = device;
    connection = usbConnection;

    //Claim Interfaces, Initialize Write Endpoints, and Assign Read Requests to Endpoints...
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface intf = device.getInterface(i);
      boolean claimed = connection.claimInterface(intf, false);
      if (!claimed) {
        Log.e(LOG_TAG, "Unable to claim interface " + intf.getId() + ", close connection and try again.");
        delegate.onCommunicationAvailabilityChange(false);
        throw new Exception("Unable to claim USB interface");
      }
      for (int ep = 0; ep < intf.getEndpointCount(); ep++) {
        UsbEndpoint endPoint = intf.getEndpoint(ep);
        if (endPoint.getDirection() == UsbConstants.USB_DIR_IN) {
          // Reading endpoints
          switch (endPoint.getEndpointNumber()) {
            case CONFIG_READ_ENDPOINT_ID:
              configReadRequest.initialize(connection, endPoint);
              break;
            case FILEIO_READ_ENDPOINT_ID:
              fileioReadRequest.initialize(connection, endPoint);
              break;
            case FRAME_READ_ENDPOINT_ID:
              frameReadRequest.initialize(connection, endPoint);
              break;
            default:
              Log.w(LOG_TAG, "Unknown " + "USB_DIR_IN" + " Endpoint on device!");
              break;
          }
        } else {
          // Writing endpoints
          switch (endPoint.getEndpointNumber()) {
            case CONFIG_WRITE_ENDPOINT_ID:
              configWriteEndpoint = endPoint;
              break;
            case FILEIO_WRITE_ENDPOINT_ID:
              fileioWriteEndpoint = endPoint;
              break;
            default:
              Log.w(LOG_TAG, "Unknown " + "USB_DIR_OUT" + " Endpoint on device!" + " nr " + endPoint.getEndpointNumber());
              break;
          }
        }
      }
    }
    // Without a FileIO write endpoint the device is reported as unavailable.
    if (fileioWriteEndpoint != null) {
      // Sends stop requests for both streams so the device starts idle; both expect flags stay
      // false and no frame or FileIO read is queued.
      stopCommunication(ProtocolType.FRAME);
      stopCommunication(ProtocolType.FILEIO);
    } else {
      delegate.onCommunicationAvailabilityChange(false);
    }
  }

  /**
   * No connection is stored here. sendDataToDevice, toggleCommunication and close check
   * mIsSimulated and take the native or no-op path instead.
   */
  public UsbCommunicator(Delegate usbDelegate) {
    Log.i(LOG_TAG, "Simulated device constructor");
    mDelegate = usbDelegate;
    mIsSimulated = true;
  }

  /**
   * The config read is queued here, not in connect(), and it is requeued after every completion.
   * Frame and FileIO reads are queued by toggleCommunication.
   */
  private void pollEndpoints() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        int readSize;
        Log.d("configReadRequest", "Starting configReadRequest poll loop...");
        synchronized (configReadRequest) {
          configBuffer.clear();
          configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
        }

        while (connected) {
          UsbRequest result;
          try {
            // Blocks until any queued request on this connection completes; an exception is
            // treated as a lost device and ends the thread.
            result = connection.requestWait();
          } catch (Exception e) {
            connection.close();
            connected = false;
            mDelegate.onCommunicationAvailabilityChange(false);
            return;
          }
          // Checks connected again under the lock because pause() may have cancelled the requests
          // during the wait. The cancelled completion then ends the thread without requeueing.
          synchronized (configReadRequest) {
            if (!connected)
              return;

            if (result == configReadRequest) {
              // After a completion, position equals the bytes received. For example, a 37-byte
              // reply leaves position 37; flip() sets limit 37 and position 0, and get() copies
              // all 37.
              byte[] bytes = new byte[configBuffer.position()];
              configBuffer.flip();
              configBuffer.get(bytes);
              // An empty read is not passed to the delegate, but the request is still requeued.
              if (bytes.length > 0) {
                Log.d("UsbCommunicator", "Data: " + new String(bytes, Charset.defaultCharset()));
                mDelegate.onDataReceived(bytes, ProtocolType.CONFIGURATION);
              }
              configBuffer.clear();
              // Requeue
              configReadRequest.queue(configBuffer, CONFIG_BUFFER_SIZE);
            } else if (result == frameReadRequest) {
              readSize = frameBuffer.position();

              byte[] bytes = new byte[readSize];

              frameBuffer.flip();
              frameBuffer.get(bytes);
              if (bytes.length > 0) {
                mDelegate.onDataReceived(bytes, ProtocolType.FRAME);
              }
              // Requeued only while the stream is wanted, so after stopCommunication(FRAME) the
              // outstanding read finishes and no new one is queued.
              if (expectFrameData) {
                frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
              }
              frameBuffer.clear();
            } else if (result == fileioReadRequest) {

              readSize = fileBuffer.position();

              byte[] bytes = new byte[readSize];
              fileBuffer.flip();
              fileBuffer.get(bytes);
              if (bytes.length > 0) {
                mDelegate.onDataReceived(bytes, ProtocolType.FILEIO);
              }
              fileBuffer.clear();
              // As with frames, a FileIO stop lets the last outstanding read finish without
              // requeueing.
              if (expectFileData)
                fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
            }
          }
        }
      }
    }).start();
  }

  /**
   * Holds the connection lock, which toggleCommunication also uses, so bulk writes and control
   * requests do not interleave. Partial writes continue from the offset: sending 10000 bytes where
   * the first call accepts 4096 retries with offset 4096 and length 5904.
   */
  private void sendData(UsbEndpoint endPoint, byte[] data, int length) {
    Log.d(LOG_TAG, "Sending " + length + " bytes on EP" + endPoint.getEndpointNumber());

    synchronized (connection) {
      int position = 0;
      // The loop ends once all length bytes have been accepted, each attempt waiting up to 500 ms,
      // or at the first failed attempt, so an unplugged or stalled device does not hold the lock.
      while (position < length) {
        int r = connection.bulkTransfer(endPoint, data, position, length - position, 500);
        if (r > 0) {
          Log.d(LOG_TAG, "Bulk transfer sent " + r + " bytes on Endpoint " + endPoint.getEndpointNumber());
          position += r;
        } else {
          Log.w(LOG_TAG, "Bulk Transfer Failed on Endpoint " + endPoint.getEndpointNumber());
          break;
        }
      }
    }
  }

  /**
   * In simulated mode only CONFIGURATION data reaches the native simulator; FILEIO and FRAME are
   * silently dropped. On a real device FRAME has no write endpoint and is rejected with a warning.
   */
  public void sendDataToDevice(byte[] data, ProtocolType protocol) {
    if (mIsSimulated) {
      switch (protocol) {
        case CONFIGURATION:
          sendConfigDataToSimulatedDevice(data);
          break;
      }
      return;
    }
    UsbEndpoint endPoint;
    switch (protocol) {
      case CONFIGURATION:
        endPoint = configWriteEndpoint;
        break;

      case FILEIO:
        endPoint = fileioWriteEndpoint;
        break;

      default:
        Log.w("UsbCommunicator", "Attempted to send data on unsupported protocol!");
        return;
    }

    sendData(endPoint, data, data.length);
  }

  public void sendConfigData(byte[] data) {
    sendDataToDevice(data, ProtocolType.CONFIGURATION);
  }

  public void sendFileioData(byte[] data) {
    sendDataToDevice(data, ProtocolType.FILEIO);
  }

  @Override
  public void close() {
    if (mIsSimulated) {
      stopSimulator();
      return;
    }
    // Pausing first stops both streams and cancels the reads, so the poll thread exits before the
    // connection is closed under it.
    if (connected) {
      pause();
      connection.close();
      mDelegate.onCommunicationAvailabilityChange(false);

      Log.d(LOG_TAG, "Connection closed.");
    } else {
      // Paused or never connected: the connection and its claimed interfaces are still released.
      connection.close();
    }
  }

  /**
   * Stop requests go out and the reads are cancelled under the configReadRequest lock, so the poll
   * thread sees connected == false when it wakes. The connection stays open, and connect() starts
   * a new poll thread.
   */
  public void pause() {
    if (connected) {
      synchronized (configReadRequest) {
        stopFrames();
        stopCommunication(ProtocolType.FILEIO);

        connected = false;
        configReadRequest.cancel();
        configBuffer.clear();
        fileioReadRequest.cancel();
        frameReadRequest.cancel();
      }
      mDelegate.onCommunicationAvailabilityChange(false);
    }
  }

  void startFrames() {
    startCommunication(ProtocolType.FRAME);
  }

  void stopFrames() {
    stopCommunication(ProtocolType.FRAME);
  }

  public void startCommunication(ProtocolType interfaceType) {
    toggleCommunication(interfaceType, true);
  }

  public void stopCommunication(ProtocolType interfaceType) {
    toggleCommunication(interfaceType, false);
  }

  /**
   * The expect flag is set and a read queued before the control request, so a read is already
   * waiting when the device starts sending. FileIO uses interface 1 and frames use interface 2.
   */
  private void toggleCommunication(ProtocolType interfaceType, final boolean send) {
    if (mIsSimulated)
      return;

    int preferredInterface;
    switch (interfaceType) {
      case CONFIGURATION:
        Log.w(LOG_TAG, "Configuration Protocol cannot be started or stopped.");
        return;
      case FILEIO:
        preferredInterface = 1;
        expectFileData = send;
        synchronized (configReadRequest) {
          if (expectFileData) {
            fileBuffer.clear();
            fileioReadRequest.queue(fileBuffer, FILE_BUFFER_SIZE);
          }
        }
        break;
      case FRAME:
        preferredInterface = 2;
        expectFrameData = send;
        synchronized (configReadRequest) {
          if (expectFrameData) {
            frameBuffer.clear();
            frameReadRequest.queue(frameBuffer, FRAME_BUFFER_SIZE);
          }
        }
        break;
      default:
        return;
    }

    // Sent as wValue (1 starts, 0 stops) with the interface as wIndex and request type 0x01,
    // host-to-interface. The result, negative on failure, is only logged.
    final int state = send ? 1 : 0;
    synchronized (connection) {
      int result = connection.controlTransfer(0x01, SET_INTERFACE, state,
              preferredInterface, null, 0, CTRL_TRANSFER_TIMEOUT);
      Log.d(LOG_TAG, "Result from control transfer: " + result);
    }
  }

  /**
   * connected must be true before pollEndpoints(), or the loop exits at once. FileIO starts here,
   * while frames need a separate startFrames() call.
   */
  public void connect() {
    if (!connected) {
      connected = true;
      mDelegate.onCommunicationAvailabilityChange(true);
      startCommunication(ProtocolType.FILEIO);
      pollEndpoints();
    }
  }

  public void connectSimulatedDevice() {
    startSimulator();
  }

  private native void startSimulator();

  private native void stopSimulator();

  native void sendConfigDataToSimulatedDevice(byte[] data);

  // Receives availability changes and data read from the device
  public interface Delegate {
    /**
     * Called when the device becomes available or unavailable for communication.
     *
     * @param available true iff the device is ready to connect
     */
    void onCommunicationAvailabilityChange(boolean available);

    /**
     * Called when data has been read from the device.
     *
     * @param data The data received
     * @param from The protocol used to receive this data.
     */
    void onDataReceived(byte[] data, ProtocolType from);
  }

  /**
   * CONFIGURATION can be sent but never started or stopped; FRAME is read-only and cannot be sent
   * on a real device.
   */
  public enum ProtocolType {
    CONFIGURATION,
    FILEIO,
    FRAME
  }
}
