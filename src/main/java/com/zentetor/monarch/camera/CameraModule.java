package com.zentetor.monarch.camera;

import android.view.View;

import com.zentetor.flirone.sdk.device.PreviewCallback;
import com.zentetor.monarch.widget.ShutterButton;

/**
 * A module gets shutter and preview events. Its lifecycle is init, then onStart/onStop pairs, then
 * onDestroy exactly once.
 */
public interface CameraModule extends ShutterButton.OnShutterButtonListener, PreviewCallback {

  /**
   * Initialize the module
   */
  public void init(View frame);

  /**
   * Called after activity start
   */
  public void onStart();

  /**
   * Called when the activity stops
   */
  public void onStop();

  /**
   * This is called from activity when onDestroy() is called. Along with cleaning up, the module
   * unregisters this module from view and UI events. You should do any cleaning here. Do not call
   * twice.
   */
  public void onDestroy();

  /**
   * Returns color for UI
   */
  public int getModeColor();

  /**
   * Returns if the module supports measurement flags
   */
  public boolean supportsMeasurement();

  /**
   * Returns if the module supports Timer/Countdown
   */
  public boolean supportsTimer();

  /**
   * Called when a capture is requested
   */
  public void onCaptureRequested();
}
