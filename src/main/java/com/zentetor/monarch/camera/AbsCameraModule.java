/*
 * Provides the shared base for camera capture modes: it binds the common views from a frame,
 * tracks the connected device and turns shutter presses into captures. init must run first: it
 * caches the views, lets the subclass load its own views and set up, then listens for device and
 * shutter events. A press, or a capture request from the device, must pass a storage-permission
 * check and a free-space check, and then either toggles a countdown or calls the subclass's
 * onShutter directly. Device connection enables the shutter and holds the Device whose
 * auto-shutter setting the helpers below turn off and restore.
 */
package com.zentetor.monarch.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.ForegroundApplication;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.settings.PermissionManager;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.widget.CountDownView;
import com.zentetor.monarch.widget.PeekView;
import com.zentetor.monarch.widget.ShutterButton;

abstract class AbsCameraModule implements CameraModule, DeviceCallback {

  /**
   * Length of the full fade in and out played by runShutterAnimation.
   */
  static final int SHUTTER_DURATION = 850; //ms

  private ShutterButton mShutter;
  private View mFlashView;
  private PeekView mPeekView;
  private CountDownView mCountDownView;

  private View mBottomBarModeButton;
  private View mBottomBarPalettesButton;
  private View mBottomBarLibraryButton;

  private Device mDevice;
  private SettingsManager mSettingsManager;
  /**
   * Set by disableAutoShutter to the device's auto-shutter setting before it was switched off, so
   * restoreAutoShutter turns it back on only if it had been on.
   */
  private boolean mShouldReEnableAutoFFC = false;

  @Override
  public final void init(View frame) {
    //Frame init
    mPeekView = (PeekView) frame.findViewById(R.id.peekView);
    mFlashView = frame.findViewById(R.id.dimView);

    //Bottom bar
    mBottomBarPalettesButton = frame.findViewById(R.id.paletteButton);
    mBottomBarLibraryButton = frame.findViewById(R.id.galleryButton);
    mBottomBarModeButton = frame.findViewById(R.id.modeButton);

    //Countdown
    mCountDownView = (CountDownView) frame.findViewById(R.id.countDownView);

    //Module init
    mShutter = (ShutterButton) frame.findViewById(R.id.shutter);
    mShutter.setEnabled(false); // disabled until device connected

    mSettingsManager = SettingsManager.getInstance(frame.getContext());

    // Subclass views load before onModuleCreated, so its setup can rely on them, and callbacks are
    // registered last so no event reaches a half-built module.
    onLoadView(frame);
    onModuleCreated();

    FlirOne.registerDeviceCallback(this);
    getShutterButton().addOnShutterButtonListener(this);
  }

  abstract void onLoadView(View frame);

  abstract void onModuleCreated();

  public abstract void onShutter();

  protected abstract boolean checkStorageSpace();

  @Override public void onStart() {
    FlirOne.registerDeviceCallback(this);
  }

  @Override public void onStop() {
    FlirOne.unregisterDeviceCallback(this);
    // A pending countdown would otherwise fire onShutter after the activity has stopped.
    cancelCountDown();
  }

  @Override public void onDestroy() {
    FlirOne.unregisterDeviceCallback(this);
    getShutterButton().removeOnShutterButtonListener(this);
    mDevice = null;
  }

  final Context getContext() {
    // Valid only after init, since the context comes from the cached shutter view.
    return mShutter.getContext();
  }

  final Device getDevice() {
    return mDevice;
  }

  final void runPeekAnimation() {
    mPeekView.startPeekAnimation(true);
  }

  final void setOrientationLock(boolean shouldLock) {
    ((ForegroundApplication) getContext().getApplicationContext())
        .setOrientationLocked(shouldLock);
  }

  final void runShutterAnimation() {
    // The view starts invisible and white, and the animator fades its alpha to 0.8 and back to 0
    // over SHUTTER_DURATION.
    mFlashView.setAlpha(0);
    mFlashView.setBackgroundColor(0xFFFFFFFF);
    ValueAnimator animator = ObjectAnimator.ofFloat(mFlashView, "alpha", 0f, 0.8f, 0f);
    animator.setDuration(SHUTTER_DURATION);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Clearing the color first means restoring full alpha does not leave a white overlay on
        // screen.
        mFlashView.setBackgroundColor(0);
        mFlashView.setAlpha(1.0f);
      }
    });
    animator.start();
  }

  final ShutterButton getShutterButton() {
    return mShutter;
  }

  final View getBottomBarModeButton() {
    return mBottomBarModeButton;
  }

  final View getBottomBarPalettesButton() {
    return mBottomBarPalettesButton;
  }

  final View getBottomBarLibraryButton() {
    return mBottomBarLibraryButton;
  }

  final void setShutterButtonAppearance(int resId) {
    mShutter.setImageResource(resId);
  }

  final void setShutterButtonAppearance(Drawable drawable) {
    mShutter.setImageDrawable(drawable);
  }

  //------------------------------------------
  // DeviceCallback
  //------------------------------------------
  @Override
  public void onDeviceConnected(Device device) {
    mDevice = device;
    // Captures are possible only while a device is connected, and onDeviceDisconnected disables
    // the shutter again.
    mShutter.setEnabled(true);
  }

  @Override
  public void onCaptureRequested() {
    // Device-triggered captures take the same path as a tap, including the permission, storage and
    // countdown checks.
    onShutterButtonClick(getShutterButton());
  }

  @Override
  public void onDeviceDisconnected() {
    mDevice = null;
    mShutter.setEnabled(false);
    // Stops a running countdown so it cannot end in onShutter with no device attached.
    cancelCountDown();
  }

  //------------------------------------------
  // ShutterButtonListener
  //------------------------------------------
  @Override
  public void onShutterButtonClick(ShutterButton v) {
    boolean storagePermissionRequired =
        PermissionManager.getInstance().isPermissionRequired(PermissionManager.PermissionType.STORAGE, getContext());

    if (storagePermissionRequired) {
      PermissionManager.getInstance()
          .showExplanationDialog(PermissionManager.PermissionType.STORAGE, getContext(),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  ActivityCompat.requestPermissions((Activity) getContext(),
                      new String[] {
                          "android.permission.WRITE_EXTERNAL_STORAGE",
                          "android.permission.READ_EXTERNAL_STORAGE"
                      }, 1);
                }
              });
      // The click ends here and the capture is not retried once permission is granted, so the user
      // must press again.
      return;
    }

    if (!checkStorageSpace()) {
      showError(ModuleError.INSUFFICIENT_STORAGE);
      return;
    }

    if (supportsTimer()) {
      int mode = mSettingsManager.getCountdownLevel();

      // A press while counting down cancels the countdown instead of capturing.
      if (isCountdownActive()) {
        cancelCountDown();
      } else if (mode > 0 && !getShutterButton().isActivated()) { // no countdown while the shutter is active
        // The countdown level indexes the timer_values resource, so level 2 takes the third entry
        // as the seconds, while level 0 skips the timer and captures at once.
        int seconds = getContext().getResources().getIntArray(R.array.timer_values)[mode];
        startCountDown(seconds);
      } else {
        onShutter();
      }
    } else {
      onShutter();
    }
  }

  //------------------------------------------
  // Countdown
  //------------------------------------------
  final boolean isCountdownActive() {
    return mCountDownView.isCountingDown();
  }

  final void cancelCountDown() {
    mCountDownView.cancelCountDown();
  }

  final void startCountDown(int seconds) {
    mCountDownView.startCountDown(seconds);
    mCountDownView.setCountDownStatusListener(new CountDownView.OnCountDownStatusListener() {
      @Override
      public void onCountDownFinished() {
        // The capture happens from this listener when the countdown ends, not from the original
        // press.
        onShutter();
      }
    });
  }

  //------------------------------------------
  // Auto FFC
  //------------------------------------------
  protected void disableAutoShutter() {
    if (getDevice() == null) {
      Logme.w(this.getClass().getSimpleName(), "disableAutoShutter() called with device == null - ignoring");
    } else {
      Device.DeviceConfig config = getDevice().getDeviceConfig();
      // The config is read, changed and written back as a whole object.
      mShouldReEnableAutoFFC = config.isAutoShutter();
      config.setAutoShutter(false);
      getDevice().setDeviceConfig(config);
    }
  }

  protected void restoreAutoShutter() {
    if (mShouldReEnableAutoFFC && getDevice() != null) {
      Device.DeviceConfig config = getDevice().getDeviceConfig();
      config.setAutoShutter(true);
      getDevice().setDeviceConfig(config);
      // Cleared so a second restore does nothing until disableAutoShutter runs again.
      mShouldReEnableAutoFFC = false;
    }
  }

  //------------------------------------------
  // Error Handling
  //------------------------------------------
  protected void showError(ModuleError error) {
    switch (error) {
      case INSUFFICIENT_STORAGE:
        Toast.makeText(getContext(), R.string.toast_insufficient_storage_error, Toast.LENGTH_SHORT)
            .show();
        break;
      // GENERAL and any other value share the unknown-error message.
      default:
        Toast.makeText(getContext(), R.string.toast_unknown_error, Toast.LENGTH_SHORT).show();
    }
  }

  //------------------------------------------
  // Media Management
  //------------------------------------------
  public final void registerMediaItem(Uri uri, MediaContract.MediaType type) {
    ContentValues values = new ContentValues();
    long ts = System.currentTimeMillis();
    // Each row records the insert time in milliseconds, the file path and the media type's enum
    // name.
    values.put("added", ts);
    values.put("path", uri.getPath());
    values.put("type", type.name());
    getContext().getContentResolver().insert(MediaContract.buildMediaDirUri(), values);

    // Make the gallery app rescan
    MediaScannerConnection.scanFile(getContext(), new String[] { uri.getPath() }, null, null);
  }
}
