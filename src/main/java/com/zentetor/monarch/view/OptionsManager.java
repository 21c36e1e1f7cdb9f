/*
 * Wires the camera-options row (torch, timer, close-up and a settings button) to a connected
 * thermal device and to stored settings. Buttons stay disabled until the device callback
 * registered in onStart reports a connection. On connection, state saved before a recreate is
 * applied once, and the torch button and device torch are brought into agreement. Button changes
 * reach the device, the settings store and Analytics.postEvent through onStateChanged. The
 * device's torch listener keeps the torch button in step with the device afterwards.
 */
package com.zentetor.monarch.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.TorchStateListener;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.monarch.widget.FocusBar;
import com.zentetor.monarch.widget.MultiToggleImageButton;

import java.util.HashMap;

public class OptionsManager implements MultiToggleImageButton.StateChangeListener, ViewManager, DeviceCallback, View.OnClickListener,
		FocusBar.FocusChangeListener, TorchStateListener {

	/**
	 * Button states compared against in this class: zero is off, one is on.
	 */
	static final int STATE_NONE = 0;
	static final int STATE_ACTIVE = 1;

	private final Context mContext;
	private final SettingsManager mSettings;

	private MultiToggleImageButton mTorchBtn;
	private MultiToggleImageButton mTimerBtn;
	private MultiToggleImageButton mCloseBtn;
	private FocusBar mFocusBar;

	private View mSettingsBtn;
	private boolean mTimerEnabled;
	
	/**
	 * Bundle handed to load, held until the first device connection consumes it in
	 * restoreInstanceState.
	 */
	private Bundle mSavedInstance;
	/**
	 * Set on connection and cleared in onStop; the delayed torch task checks it before acting.
	 */
	private Device mDevice;
	
	/**
	 * Tints the close-up button with the subtle accent color via SRC_ATOP while close-up is on and
	 * focus is below the threshold in onFocusChanged.
	 */
	private final ColorFilter buttonHighlightColorFilter;

	public OptionsManager(Context context) {
		this.mContext = context;
		mSettings = SettingsManager.getInstance(mContext);
		
		buttonHighlightColorFilter = new PorterDuffColorFilter(mContext.getColor(R.color.color_accent_subtle), PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public void load(View root, Bundle savedInstanceState) {
		mSettingsBtn = root.findViewById(R.id.optionSettings);
		mSettingsBtn.setOnClickListener(this);

		mFocusBar = (FocusBar) root.findViewById(R.id.focusBar);
		mFocusBar.setFocusChangeListener(this);

		mTorchBtn = (MultiToggleImageButton) root.findViewById(R.id.optionTorch);
		mTorchBtn.setStateChangeListener(this);
		mTorchBtn.setEnabled(false);
		// The torch button is hidden outright on phones without a camera flash.
		boolean hasTorch = root.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		mTorchBtn.setVisibility(hasTorch ? View.VISIBLE : View.GONE);

		mTimerBtn = (MultiToggleImageButton) root.findViewById(R.id.optionTimer);
		// Timer level is restored from settings before the listener is attached.
		mTimerBtn.setState(mSettings.getCountdownLevel(), true);
		mTimerBtn.setStateChangeListener(this);
		mTimerBtn.setEnabled(false);

		mCloseBtn = (MultiToggleImageButton) root.findViewById(R.id.optionClose);
		mCloseBtn.setStateChangeListener(this);
		mCloseBtn.setEnabled(false);

		mSavedInstance =  savedInstanceState;
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		// If no device has connected since load, the bundle is still unconsumed and is passed on
		// unchanged, so a second recreate keeps the original values.
		if (mSavedInstance != null) {
			outstate.putAll(mSavedInstance);
		} else {
			outstate.putInt("timer", mTimerBtn.getState());
			outstate.putInt("flash", mTorchBtn.getState());
		}
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onStop() {
		FlirOne.unregisterDeviceCallback(this);
		mDevice = null;
		// Also called from onDeviceDisconnected, so buttons are disabled whenever the device goes
		// away.
		disable();
	}

	@Override
	public void onStart() {
		FlirOne.registerDeviceCallback(this);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onDeviceConnected(Device device) {
		mDevice = device;
		mTorchBtn.setEnabled(true);
		// Uses the flag stored by setTimerEnabled, which may have been set before any device
		// connected.
		mTimerBtn.setEnabled(mTimerEnabled);
		mCloseBtn.setEnabled(true);
		restoreInstanceState();
		// A torch turned on before connection is pushed to the torch; otherwise the button mirrors
		// the device's current torch state.
		if (mTorchBtn.getState() == STATE_ACTIVE) {
			setCameraTorchEnabled(true);
		} else {
			if (mDevice.torchIsOn()) {
				mTorchBtn.setState(STATE_ACTIVE, false);
			} else {
				mTorchBtn.setState(STATE_NONE, false);
			}
		}
		// Registered last so later torch changes on the device reach onTorchStateChanged.
		mDevice.setTorchStateListener(this);
	}

	private void restoreInstanceState() {
		if (mSavedInstance != null) {
			mTimerBtn.setState(mSavedInstance.getInt("timer"), false);
			mTorchBtn.setState(mSavedInstance.getInt("flash"), false);
			mSavedInstance = null;
		}
		mCloseBtn.setState(mSettings.getFocusState());
	}

	@Override
	public void onDeviceDisconnected() {
		disable();
	}

	private void disable() {
		mTorchBtn.setEnabled(false);
		mTimerBtn.setEnabled(false);
		mCloseBtn.setEnabled(false);
	}

	@Override
	public void onStateChanged(View view, int state) {
		String analyticsEventName = null;

		final HashMap<String, String> analyticsParams = new HashMap<String, String>() {{
			put("ScreenName", "Tools");
		}};

		switch (view.getId()) {
			case R.id.optionTorch:
				onFlashStateChanged(state);
				analyticsEventName = "TapFlashLight";
				break;
			case R.id.optionTimer:
				mSettings.setCountdownLevel(state);
				try {
					// State indexes R.array.timer_values, e.g. state 2 logs timer_values[2]; a
					// missing array or out-of-range index is caught and the event is posted
					// without DelayTime.
					analyticsParams.put("DelayTime", String.valueOf(mContext.getResources().getIntArray(R.array.timer_values)[state]));
				} catch (Resources.NotFoundException | ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
				}
				analyticsEventName = "TapTimer";
				break;
			case R.id.optionClose:
				mSettings.setFocusSate(state);
				onCloseUp(state);
				analyticsEventName = "TapCloseUp";
				break;
		}

		if (analyticsEventName != null) {
			// Posted only when the view id matched one of the three buttons.
			Analytics.postEvent(analyticsEventName, analyticsParams);
		}
	}

	private void onSpanStateChanged(int state) {
		if(mDevice!=null) {
			mDevice.setAutoAdjustEnabled(state == STATE_ACTIVE);
		}
	}

	private void onCloseUp(int state) {
		if(state == STATE_NONE) {
			//turn OFF close up
			mFocusBar.setFocus(3000);
			mFocusBar.setVisibility(View.GONE);
		} else {
			mFocusBar.setVisibility(View.VISIBLE);
			if(mDevice != null) {

			}
			//turn on close up
			mFocusBar.setFocus(2899);
		}

	}

	private void onFlashStateChanged(int state) {
	final boolean enabled = state == STATE_ACTIVE;

	// Runs 200 ms later on this thread's looper; mDevice is checked again inside because onStop
	// may clear it meanwhile.
	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mDevice != null) {
					setCameraTorchEnabled(enabled);
				}
			}
		} ,200);
	}

	@TargetApi(value = Build.VERSION_CODES.M)
	private void setCameraTorchEnabled(boolean enabled) {
		try {
			// The device's own torch takes priority over the phone flash.
			if(mDevice != null && mDevice.hasTorch()) {
				mDevice.setTorchMode(enabled);
				return;
			}

			// fall back to the phone's own camera flash
		CameraManager camera = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
		String[] cameraList = camera.getCameraIdList();
		if (cameraList.length > 0) {
			String cameraId = camera.getCameraIdList()[0];
			// Uses the first listed camera; CameraManager.setTorchMode exists from API 23, and the
			// NoSuchMethodError catch covers older platforms.
			camera.setTorchMode(cameraId, enabled);
		}
		} catch (CameraAccessException | IllegalArgumentException | NoSuchMethodError e) {
				e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.optionSettings:
				launchSettings();
			default:
				break;
		}
	}

	protected void launchSettings() {
		Intent startSettings = new Intent(mContext, SettingsActivity.class);
		startSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(startSettings);
	}

	public void setTimerEnabled(boolean timerEnabled) {
		this.mTimerEnabled = timerEnabled;
		// Applied right away only while connected; otherwise onDeviceConnected applies it.
		if (mDevice != null) {
			mTimerBtn.setEnabled(timerEnabled);
		}
	}

	@Override
	public void onFocusChanged(float focus, boolean user) {
		final boolean outOfFocus = focus < 2.999;

		// Example: close-up active and focus 2.5 gives the highlight; focus 3.0 or close-up off
		// clears it.
		if (mCloseBtn.getState() == STATE_ACTIVE && outOfFocus) {
			mCloseBtn.setColorFilter(buttonHighlightColorFilter);
		} else {
			mCloseBtn.clearColorFilter();
		}
	}

	@Override
	public void onTorchStateChanged(boolean torchIsOn) {
		if (torchIsOn) {
			mTorchBtn.setState(STATE_ACTIVE, false);
		} else {
			mTorchBtn.setState(STATE_NONE, false);
		}
	}
}
