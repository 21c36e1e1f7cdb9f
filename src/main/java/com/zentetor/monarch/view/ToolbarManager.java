/*
 * Drives the viewer's toolbar: a settings panel with a dimming overlay, an Up button that replaces
 * the settings button while the panel is open, and buttons that only make sense with a device
 * connected. load must run before any other method, because every method uses the views it looks
 * up. Device presence, tracked through the callback registered in onStart, decides whether
 * disableUp brings the device buttons back. Clicks handled by onClick are debounced through a
 * shared timestamp. Measurement and blending taps go to the ToolbarClickListener.
 */
package com.zentetor.monarch.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.R;
import com.zentetor.monarch.animation.ViewAnimationUtils;
import com.zentetor.monarch.widget.FlirView;
import com.zentetor.monarch.widget.MultiToggleImageButton;
import com.zentetor.monarch.widget.SettingsView;

public final class ToolbarManager implements ViewManager, View.OnClickListener, DeviceCallback, MultiToggleImageButton.StateChangeListener {

	/**
	 * Minimum gap in milliseconds between two clicks that onClick will act on.
	 */
	private static final long MENU_ITEMS_HIT_INTERVAL = 500L;
	/**
	 * Time of the last accepted click; zero means none yet, so the next click always passes.
	 */
	private long mLastMenuItemHit;

	private Bundle mSavedInstance;
	private View mNucView;

	private View mHomeUp;
	private View mSettings;
	private View mAddMeasurement;
	private View mBlendingMode;

	private View mModesInfoView;
	private View mModesInfoLabel;
	private View mModeLine1;

	private FlirView mPreview;

	private SettingsView mSettingsView;
	private View mDimView;
	private View mOutsideView;
	private View mWidgetSettingsRow;

	private Device mDevice;
	private View mRoot;
	/**
	 * Receives taps on the measurement and blending buttons.
	 */
	private ToolbarClickListener m_expandClick;



	public interface ToolbarClickListener {
		void onEnableMeasurementButtons();
		void onEnableBlendingModeButtons();
		void onHideExpandedButtons();
	}


	public ToolbarManager (ToolbarClickListener toolbarClickListener) {
		this.m_expandClick=toolbarClickListener;

	}

	@Override
	public void load(View root, Bundle savedInstanceState) {

		this.mRoot = root;

		mModeLine1 = root.findViewById(R.id.modeLine1);
		mPreview = (FlirView) root.findViewById(R.id.preview);

		mNucView = root.findViewById(R.id.toolbarFFC);
		// Device-dependent buttons start hidden and appear in onDeviceConnected.
		mNucView.setVisibility(View.INVISIBLE);

		mAddMeasurement = root.findViewById(R.id.ic_meas_spot);
		mAddMeasurement.setVisibility(View.INVISIBLE);
		mAddMeasurement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				m_expandClick.onEnableMeasurementButtons();
			}
		});

		mBlendingMode = root.findViewById(R.id.ic_blending_mode);
		mBlendingMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_expandClick.onEnableBlendingModeButtons();
			}
		});

		mSettingsView = (SettingsView) root.findViewById(R.id.settingsView);
		mSettings = root.findViewById(R.id.toolbarSettings);
		mSettings.setOnClickListener(this);

		mHomeUp = root.findViewById(android.R.id.home);
		mHomeUp.setOnClickListener(this);
		// Up is hidden until the settings panel opens.
		mHomeUp.setVisibility(View.GONE);

		mDimView = root.findViewById(R.id.dimView);
		mOutsideView = root.findViewById(R.id.previewContainer);
		mWidgetSettingsRow = root.findViewById(R.id.widget_settings_row);

		mModesInfoView = root.findViewById(R.id.toolbarModeInfo);
		mModesInfoLabel = root.findViewById(R.id.toolbarModeInfoLabel);

		// Only passed on by onSaveInstanceState; nothing here reads values from it.
		mSavedInstance = savedInstanceState;

	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		if (this.mSavedInstance != null) {
			outstate.putAll(this.mSavedInstance);
		}
	}

	@Override
	public void onDestroy() {
		FlirOne.unregisterDeviceCallback(this);
	}

	@Override
	public void onStop() {
		// Cleared before hideSettings so disableUp does not animate the device buttons back in.
		this.mDevice = null;
		hideSettings();
		mNucView.setVisibility(View.GONE);
		mAddMeasurement.setVisibility(View.GONE);
		mBlendingMode.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		FlirOne.registerDeviceCallback(this);
		// Resets the debounce so the first click after a start is accepted.
		mLastMenuItemHit = 0;
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = false;


		// Back is consumed only while the settings panel is shown.
		if (mSettingsView.isShown()) {
			hideSettings();
			handled = true;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		final long now = System.currentTimeMillis();
		// Example: accepted at 1000, a click at 1300 is ignored (300 < 500), one at 1500 is
		// accepted; ignored clicks do not move the timestamp.
		if (mLastMenuItemHit == 0 || (now - mLastMenuItemHit >= MENU_ITEMS_HIT_INTERVAL)) {
			mLastMenuItemHit = now;

			switch (v.getId()) {

				case android.R.id.home:
					hideSettings();
					break;

				// These listeners exist only while the panel is open; the widget settings row has
				// no case, so tapping it only updates the timestamp.
				case R.id.previewContainer:
					hideSettings();
					break;

				case R.id.toolbarSettings:
					showSettings();
					break;
			}
		}
	}



	private void showSettings() {

		// Requires the mode line's background to be a ColorDrawable, or the cast throws.
		ColorDrawable background = (ColorDrawable) mModeLine1.getBackground();

		mSettingsView.setLineColor(background.getColor());
		mSettingsView.show();

		// The overlay starts as transparent black and fades to 0.7 alpha over 500 ms.
		mDimView.setAlpha(0f);
		mDimView.setBackgroundColor(Color.BLACK);

		mOutsideView.setOnClickListener(this);
		mWidgetSettingsRow.setOnClickListener(this);

		ObjectAnimator animator = ObjectAnimator.ofFloat(mDimView, "alpha", 0.7f);
		animator.setDuration(500);
		animator.start();

		// Passing this routes Up taps to onClick's home case.
		this.enableUp(this);
	}

	public void enableUp(View.OnClickListener listener) {
		mHomeUp.setOnClickListener(listener);
		ViewAnimationUtils.animateToGone(mSettings).start();
		ViewAnimationUtils.animateToVisible(mHomeUp).start();
		ViewAnimationUtils.animateToInvisible(mNucView).start();
		ViewAnimationUtils.animateToInvisible(mBlendingMode).start();
		ViewAnimationUtils.animateToInvisible(mAddMeasurement).start();
	}

	public void enableModesInfo(View.OnClickListener listener) {

		// Views are looked up again if missing; before load, mRoot is null and nothing happens.
		if (this.mModesInfoView == null && this.mRoot != null) {
			this.mModesInfoView = this.mRoot.findViewById(R.id.toolbarModeInfo);
			this.mModesInfoLabel = this.mRoot.findViewById(R.id.toolbarModeInfoLabel);
		}

		if (this.mModesInfoView != null) {
			this.mModesInfoView.setOnClickListener(listener);
			ViewAnimationUtils.animateToVisible(this.mModesInfoView).start();
		}
	}

	public void disableModesInfo() {

		if (this.mModesInfoView == null && this.mRoot != null) {
			this.mModesInfoView = this.mRoot.findViewById(R.id.toolbarModeInfo);
			this.mModesInfoLabel = this.mRoot.findViewById(R.id.toolbarModeInfoLabel);
		}

		if (this.mModesInfoView != null) {
			this.mModesInfoView.setOnClickListener(null);
			ViewAnimationUtils.animateToInvisible(this.mModesInfoView).start();
		}
	}

	public void showInfoLabel() {

		if (this.mModesInfoLabel != null) {

			ViewAnimationUtils.animateToVisible(this.mModesInfoLabel).start();

		}
	}

	public void hideInfoLabel() {

		if (this.mModesInfoLabel != null) {

			ViewAnimationUtils.animateToInvisible(this.mModesInfoLabel).start();

		}
	}

	private void hideSettings() {
		hideSettingsView();
		disableUp();
	}

	public void hideSettingsView() {

		// Does nothing if the panel is already hidden, though hideSettings still runs disableUp.
		if (mSettingsView.isShown()) {
			mSettingsView.hide();
			mOutsideView.setOnClickListener(null);
			mWidgetSettingsRow.setOnClickListener(null);

			ObjectAnimator animator = ObjectAnimator.ofFloat(mDimView, "alpha", 0);

			animator.setDuration(500);

			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Full alpha with a transparent background keeps the overlay invisible;
					// showSettings resets alpha to zero before the next fade.
					mDimView.setAlpha(1f);
					mDimView.setBackgroundColor(Color.TRANSPARENT);
				}
			});

			animator.start();
		}
	}

	public void disableUp() {
		mHomeUp.setOnClickListener(this);
		ViewAnimationUtils.animateToVisible(mSettings).start();
		ViewAnimationUtils.animateToGone(mHomeUp).start();

		// The device buttons return only while a device is connected.
		if (mDevice != null) {
			ViewAnimationUtils.animateToVisible(mNucView).start();
			ViewAnimationUtils.animateToVisible(mBlendingMode).start();
			ViewAnimationUtils.animateToVisible(mAddMeasurement).start();
		}
	}

	@Override
	public void onDeviceConnected(Device device) {
		this.mDevice = device;
		ViewAnimationUtils.animateToVisible(mNucView).start();
		ViewAnimationUtils.animateToVisible(mAddMeasurement).start();
		ViewAnimationUtils.animateToVisible(mBlendingMode).start();

	}

	@Override
	public void onDeviceDisconnected() {
		// The device is cleared before hideSettings so the device buttons stay hidden; blending
		// becomes GONE, while the other two remain INVISIBLE and keep their layout space.
		mPreview.removeAllMeasurements();
		this.mDevice = null;
		hideSettings();
		mNucView.setVisibility(View.INVISIBLE);
		mAddMeasurement.setVisibility(View.INVISIBLE);
		mBlendingMode.setVisibility(View.GONE);
	}

	@Override
	public void onStateChanged(View view, int state) {
		// Ignored without a device; with one, measurements refresh for any state.
		if ((state == 1 && this.mDevice == null) || this.mDevice == null) {
			return;
		}
		mDevice.refreshMeasurements();

	}

	/**
	 * Setting zero lets the next click through, while setting the current time blocks clicks for
	 * the next 500 ms.
	 */
	public void  setLastMenuItemHit(long ms) {

		this.mLastMenuItemHit = ms;
	}



}
