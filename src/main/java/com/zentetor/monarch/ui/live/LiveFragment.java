/*
 * Runs the live thermal camera screen. FlirOne device callbacks arrive here: a connection starts
 * the preview with this fragment as frame receiver, and each frame goes to the capture modules,
 * the preview view or the open palette chooser, and to an IR scale child fragment created on the
 * first frame. The palette and mode choosers are child fragments pushed on the back stack, and a
 * non-null mPaletteFragment or mModeFragment means one is open. mMeasurements tracks the device
 * measurements this screen has enabled. Lifecycle callbacks, the disconnect callback and the
 * button handlers together toggle the controls and post analytics events.
 */
package com.zentetor.monarch.ui.live;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.PreviewCallback;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.monarch.R;
import com.zentetor.monarch.animation.ViewAnimationUtils;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.BaseFragment;
import com.zentetor.monarch.dialogs.MeasurementDialog;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.PaletteFragment;
import com.zentetor.monarch.ui.edit.IRScaleFragment;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.view.CalibrationManager;
import com.zentetor.monarch.view.FocusManager;
import com.zentetor.monarch.view.ModuleManager;
import com.zentetor.monarch.view.OptionsManager;
import com.zentetor.monarch.view.ToolbarManager;
import com.zentetor.monarch.widget.FlirView;
import com.zentetor.monarch.widget.PaletteButton;
import com.zentetor.monarch.widget.PaletteSelectionListener;
import com.zentetor.monarch.widget.ShutterButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Live fragment for user interaction with Measurements and Palettes
 */
public final class LiveFragment extends BaseFragment implements DeviceCallback, PreviewCallback, View.OnClickListener, PaletteSelectionListener, ModeFragment.ModuleSelectionListener, FlirView.MeasurementGestureListener, MeasurementDialog.MeasurementDialogListener, ToolbarManager.ToolbarClickListener {
	
	/**
	 * Simple log tag variable
	 */
	private static final String TAG = LiveFragment.class.getSimpleName();
	 
	/**
	 * Interval determining how fast is it possible to click a button
	 */
	private static final long BUTTONS_HIT_INTERVAL = 500L;
	
	/**
	 * ViewManager for capture modules
	 */
	private ModuleManager mModules;

	/**
	 * Options view manager
	 */
	private OptionsManager mOptionsManager;

	/**
	 * Toolbar view manager
	 */
	private ToolbarManager mToolbarManager;
	
	/**
	 * Shutter button
	 */
	private ShutterButton mShutterBtn;

	/**
	 * small layout containing the blending mode buttons
	 */
	private LinearLayout mBlendingModeItemsLayout;

	/**
	 * Button used to show palette chooser
	 */
	private PaletteButton mPaletteButton;

	/**
	 * Button used to show modes chooser
	 */
	private View mModeButton;
	
	/**
	 * Button used to show gallery
	 */
	private View mGalleryButton;

	/**
	 * small layout containing layout for Measurements layout
	 */
	private LinearLayout mMeasurementItemsLayout = null;
	
	/**
	 * Progress shown when loading camera data
	 */
	private View mLoadingView;
	
	/**
	 * FlirView which display current image
	 */
	private FlirView mPreview;

	/**
	 * IR Color gradiant scale
	 */
	private IRScaleFragment mIrScaleFragment;
	
	/**
	 * connected Flir device
	 */
	private Device mDevice = null;
	
	/**
	 * Modes and Palettes chooser fragments
	 */
	private ModeFragment mModeFragment;
	/**
	 * Non-null while the palette chooser is open, and also while onPause has popped it but kept
	 * the reference. setConnectedState, disableFullscreenUp and onSaveInstanceState treat it as
	 * the "chooser open" flag.
	 */
	private PaletteFragment mPaletteFragment;
	
	/**
	 * List of measurements
	 */
	private ArrayList<Measurement> mMeasurements;

	/**
	 * Short animation duration
	 */
	private int mShortAnimationDuration;
	
	/**
	 * Vibrator reference
	 */
	private Vibrator mVibrator;
	
	/**
	 * time of the last button hit
	 */
	private long mLastButtonHit;
	
	/**
	 * Stored savedInstanceState
	 */
	private Bundle mSavedInstanceState;
	
	/**
	 * System.nanoTime() at which viewing the camera screen started
	 */
	private long startedViewingCameraScreenTime;

	/**
	 * Holds the fusion mode and capture mode index. Palette methods instead reach settings through
	 * SettingsManager.getInstance() with no context.
	 */
	private SettingsManager mSettingsManager;

	/**
	 * Registers the view managers once per fragment instance. A retained instance is not created
	 * again on rotation, so its fields outlive the view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingsManager = SettingsManager.getInstance(getContext());

		registerViewManager(new CalibrationManager());
		registerViewManager(mOptionsManager = new OptionsManager(getActivity()));
		registerViewManager(mToolbarManager = new ToolbarManager(this));
		// ModuleManager is given the options and toolbar managers, so it must be built after both.
		registerViewManager(mModules = new ModuleManager(mOptionsManager, mToolbarManager));
		registerViewManager(new FocusManager());

		// The instance is retained across configuration changes, so mDevice and mMeasurements keep
		// their values. That is why the list is created only when it is still null.
		setRetainInstance(true);
		mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

		if(mMeasurements==null) {
			mMeasurements = new ArrayList<>();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the fragment framework attaches the returned view.
		return inflater.inflate(R.layout.fragment_live, null);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Posts a ScreenLoad event each time the view is built, including after rotation.
		Analytics.postEvent("ScreenLoad", new HashMap<String, String>() {{
			put("Screen", "LiveScreen");
		}});

		mBlendingModeItemsLayout = (LinearLayout) view.findViewById(R.id.MSX_IRONLY_LAYOUT);
		// The blending-mode row starts hidden; onEnableBlendingModeButtons toggles it.
		mBlendingModeItemsLayout.setVisibility(View.GONE);
		mShutterBtn = (ShutterButton) view.findViewById(R.id.shutter);
		mLoadingView = view.findViewById(R.id.previewWaitingProgress);

		mModeButton = view.findViewById(R.id.modeButton);
		mModeButton.setOnClickListener(this);
		
		// setting up for FlirView which display current image
		mPreview = (FlirView) view.findViewById(R.id.preview);
		// Toolbar clicks and measurement gestures (long press, change, button toggles) from the
		// preview are routed back to this fragment.
		mPreview.setToolbarClickListener(this);
		mPreview.shouldDrawMeasurementLabels(false);
		mPreview.setGestureListener(this);
		mPreview.setMeasurementsEditable(true);
		mPreview.setAutoRotate(true);

		mPaletteButton = (PaletteButton) view.findViewById(R.id.paletteButton);
		mPaletteButton.setPalette(PaletteManager.Palette.getDefault());
		mPaletteButton.setOnClickListener(this);
		mGalleryButton = view.findViewById(R.id.galleryButton);
		mGalleryButton.setOnClickListener(this);
		ViewAnimationUtils.animateToVisible(mGalleryButton).start();
		mMeasurementItemsLayout = (LinearLayout) view.findViewById(R.id.measurement_items);

		// Each measurement button calls its create method, which needs a connected device because
		// it reads mDevice.getMeasurements().
		ImageButton fullButton = (ImageButton) mMeasurementItemsLayout.findViewById(R.id.fullImage);
		fullButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createFullMeasurement();
			}
		});

		ImageButton boxButton = (ImageButton) mMeasurementItemsLayout.findViewById(R.id.boxImage);
		boxButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createBoxMeasurement();
			}
		});

		ImageButton spotButton = (ImageButton) mMeasurementItemsLayout.findViewById(R.id.spotImage);
		spotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createSpotMeasurement();
			}
		});

		// Maps the pressed button to a fusion mode, and any id other than the two known ones falls
		// back to MSX. It applies the mode to a connected device and always saves it, so
		// onDeviceConnected can apply it again to the next device.
		View.OnClickListener modeClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				int fusionMode;
				switch (v.getId()) {
					case R.id.image_mode_dc_btn:
						fusionMode = FlirImage.FUSION_MODE_DC;
						break;
					case R.id.MSX:
						fusionMode = FlirImage.FUSION_MODE_MSX;
						break;
					default:
						fusionMode = FlirImage.FUSION_MODE_MSX;
					break;
				}

				if (mDevice != null) {
					mDevice.setFusionMode(fusionMode);
				}

				mSettingsManager.setFusionMode(fusionMode);
			}
		};
		// The row is hidden a second time and also disabled.
		mBlendingModeItemsLayout.setVisibility(View.GONE);
		mBlendingModeItemsLayout.setEnabled(false);
		ImageButton msxButton = (ImageButton) mBlendingModeItemsLayout.findViewById(R.id.MSX);
		msxButton.setOnClickListener(modeClickListener);
		ImageButton imageVisOnlyButton = (ImageButton) mBlendingModeItemsLayout.findViewById(R.id.image_mode_dc_btn);
		imageVisOnlyButton.setOnClickListener(modeClickListener);

		// After recreation the old IR scale fragment is found by its tag. onResume then removes
		// it, so onReceivedFrame builds a fresh one bound to the current device.
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager.findFragmentByTag("IRScale") != null) {
			mIrScaleFragment = (IRScaleFragment) fragmentManager.findFragmentByTag("IRScale");
		}
		// The bundle is kept so that the first frame can restore the IR scale lock state. A
		// "palettePreview" flag written by onSaveInstanceState reopens the chooser.
		if(savedInstanceState!=null) {
			mSavedInstanceState = savedInstanceState;

			if (savedInstanceState.getBoolean("palettePreview")) {
				showPalettes();
			}
		}

	}	
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Used for the 250 ms buzz in the two delete callbacks.
		mVibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public boolean onBackPressed() {
		// Back closes an open chooser first; the default handling runs only when none was open.
		return tryHideOverlay() ? true : super.onBackPressed();
	}

	/**
	 * Closes at most one overlay, and the palette chooser wins over the mode chooser. It returns
	 * whether anything was closed.
	 */
	private boolean tryHideOverlay() {
		if (mPaletteFragment != null) {
			hidePaletteChooser();
			return true;
		}
		if (mModeFragment != null) {
			hideModeChooser();
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The callback is registered on every start and removed only in onDestroy.
		FlirOne.registerDeviceCallback(this);
		// Resets the debounce, so the first click after returning to the screen is never ignored.
		mLastButtonHit = 0;
		// While no device is connected, the progress bar is shown and animated from 0 to its
		// maximum over 4450 ms. setConnectedState finishes and hides it early once a device
		// arrives.
		if(mDevice==null && mLoadingView!=null) {
			mLoadingView.setVisibility(View.VISIBLE);
			mLoadingView.setAlpha(1);
			((ProgressBar)mLoadingView).setProgress(0);
			ObjectAnimator animation = ObjectAnimator.ofInt((ProgressBar)mLoadingView, "progress", ((ProgressBar)mLoadingView).getMax());
			animation.setDuration(4450); //4,45 seconds
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.start();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Drops any IR scale fragment left from before, and clears the reference so the next frame
		// creates a new one.
		if (mIrScaleFragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.remove(mIrScaleFragment);
			fragmentTransaction.commit();
			mIrScaleFragment = null;
		}
		// A chooser popped in onPause whose view was not recreated is opened again here.
		if (mPaletteFragment != null && !mPaletteFragment.isAdded()) {
			showPalettes();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the palette reference while popping the chooser. onSaveInstanceState then records
		// "palettePreview" as true and onViewCreated reopens the chooser, or onResume does when
		// the view stays.
		hidePaletteChooser(true);
		hideModeChooser();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops the preview and reports the session length, in whole seconds, since
		// setConnectedState stamped startedViewingCameraScreenTime. For example, 90.7 s elapsed
		// truncates to 90.
		if(mDevice != null) {
			mDevice.stopPreview();
			final long elapsedViewingTime = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startedViewingCameraScreenTime);
			Analytics.postEvent("StoppedViewingCameraScreen", new HashMap<String, String>() {{
				put("ViewingSessionLength", String.format("%d", elapsedViewingTime));
				put("ScreenName", "LiveScreen");
			}});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Turns the torch off and stops the preview before the callback is unregistered.
		if(mDevice != null) {
			mDevice.setTorchMode(false);
			mDevice.stopPreview();
		}
		
		FlirOne.unregisterDeviceCallback(this);
	}
	
	@Override
	public void onDeviceConnected(final Device device) {
		// The device is stored first, because setConnectedState, restoreActivePalette and
		// disableFullscreenUp all check mDevice.
		mDevice = device;
		// Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
		// registering anything.
		final Intent batteryIntent = getContext().getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// A level of 50 on a scale of 100 gives level 0.5. batteryPct then divides by the scale
		// again, giving 0.005, which times 10000 posts 50.000000. With both extras missing, -1 /
		// -1 posts 10000.000000.
		int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		double scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		double level = -1;
		if ((rawlevel >= 0) && (scale > 0)) {
			level = rawlevel / scale;
		}

		final float batteryPct = (float)level / (float)scale;
		Analytics.postEvent("CameraOn", new HashMap<String, String>() {{
			put("BatteryCharge", String.format("%f", batteryPct*10000.0f));
			put("ScreenName", "LiveScreen");
		}});

		// Frames start arriving at onReceivedFrame. The saved fusion mode is applied after the
		// preview starts.
		mDevice.startPreview(this);
		mDevice.setFusionMode(mSettingsManager.getFusionMode());
		setConnectedState();
		mPreview.setDevice(device);
	}

	/**
	 * Keeps the screen awake while a camera is attached; setDisconnectedState clears the flag. If
	 * the activity is already gone, only a warning is logged.
	 */
	private void setConnectedState() {
		if (getActivity() != null) {
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			Logme.w(TAG, "setConnectedState() called when Activity is null");
		}

		mShutterBtn.setEnabled(true);
		
		// While the palette chooser covers the screen, the main buttons stay hidden and the
		// palette is not reapplied.
		if (mPaletteFragment == null) {
			mShutterBtn.setVisibility(View.VISIBLE);
			mPaletteButton.setVisibility(View.VISIBLE);
			mModeButton.setVisibility(View.VISIBLE);
			restoreActivePalette();
		}

		Analytics.postEvent("StartedViewingCameraScreen", new HashMap<String, String>() {{
			put("ScreenName", "LiveScreen");
		}});
		// Start time for the session length reported by onStop and setDisconnectedState.
		startedViewingCameraScreenTime = System.nanoTime();
		
		// Rebuilds the tracked list from the measurements the new device already has enabled.
		DisplayMeasurements();
		
		// Finishes the loading bar quickly and fades it out. Its listener then sets it back to
		// gone, alpha 1 and progress 0, ready for the next disconnect.
		if(mLoadingView!=null && mLoadingView.getVisibility()== View.VISIBLE) {
			mLoadingView.setVisibility(View.VISIBLE);
			ObjectAnimator animation = ObjectAnimator.ofInt((ProgressBar)mLoadingView, "progress", ((ProgressBar)mLoadingView).getMax());
	        animation.setDuration(mShortAnimationDuration);
	        animation.start();
			mLoadingView.animate().alpha(0).setDuration(mShortAnimationDuration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mLoadingView.setVisibility(View.GONE);
							mLoadingView.setAlpha(1);
							((ProgressBar)mLoadingView).setProgress(0);
						}
					});
		}
	}

	/**
	 * Reads the saved palette and applies it to the button, and to the device when one is
	 * connected.
	 */
	private void restoreActivePalette() {
		PaletteManager.Palette palette = SettingsManager.getInstance().getPreviewPalette();
		mPaletteButton.setPalette(palette);
		if (mDevice != null) {
			mDevice.setPreviewPalette(palette);
		}
	}

	@Override
	public void onDeviceDisconnected() {
		// setDisconnectedState runs before mDevice is cleared, because it stops the preview and
		// posts the session length through that reference.
		setDisconnectedState();
		mDevice = null;
		hidePaletteChooser();

		// The view is looked up in the activity, so a layout without it is ignored.
		LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.imageGrayer);
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}

		if (mPaletteFragment != null) {
			hidePaletteChooser();
		} else if (mModeFragment != null) {
			hideModeChooser();
		}
		// The IR scale fragment is removed by its tag, and any exception here is swallowed. The
		// reference is cleared only when the tagged fragment was found.
		if (mIrScaleFragment != null) {
			try {
				FragmentManager fragmentManager = getFragmentManager();
				if (fragmentManager.findFragmentByTag("IRScale") != null) {
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(fragmentManager.findFragmentByTag("IRScale"));
					fragmentTransaction.commit();
					mIrScaleFragment = null;
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Clears keep-screen-on, and when a device is still stored, stops its preview and reports the
	 * session. It then shows the loading view, hides the capture controls and blanks the preview.
	 */
	private void setDisconnectedState() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if(mDevice!=null) {
			mDevice.stopPreview();

			final long elapsedViewingTime = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startedViewingCameraScreenTime);
			Analytics.postEvent("StoppedViewingCameraScreen", new HashMap<String, String>() {{
				put("ViewingSessionLength", String.format("%d", elapsedViewingTime));
				put("ScreenName", "LiveScreen");
			}});
		}
		
		mLoadingView.setVisibility(View.VISIBLE);
		mPaletteButton.setVisibility(View.INVISIBLE);
		mModeButton.setVisibility(View.INVISIBLE);
		mShutterBtn.setEnabled(false);
		mShutterBtn.setVisibility(View.INVISIBLE);
		mPreview.setFrame(null);
		if (mMeasurementItemsLayout != null) {
			mMeasurementItemsLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void onReceivedFrame(Frame frame) {
		// Capture modules see every frame before the display logic runs.
		mModules.onReceivedFrame(frame);
		
		// While the palette chooser is visible, frames refresh its thumbnails and the main preview
		// is left unchanged.
		if(mPaletteFragment != null && mPaletteFragment.isVisible()){
			mPaletteFragment.refresh(frame);
		} else {
			// Until the device reaches TUNED_WITH_OPENED_SHUTTER, the preview is flagged as
			// approximate and keeps showing its previous frame.
			boolean wait = mDevice.getTuningState()!= TuningState.TUNED_WITH_OPENED_SHUTTER;
			mPreview.setImageApproximation(wait);
			if(mDevice.getTuningState()== TuningState.TUNED_WITH_OPENED_SHUTTER) {
				mPreview.setFrame(frame);
			}
		}

		/**
		 * IR Scale
		 */
		if (mIrScaleFragment == null) {
			// The IR scale fragment is created on the first frame, and again after onResume or a
			// disconnect has dropped it. Frames can arrive after state is saved, so the commit
			// allows state loss.
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			mIrScaleFragment = new IRScaleFragment();
			mIrScaleFragment.SetDevice(mDevice);
			Bundle arguments = new Bundle();
			arguments.putInt("previewImageViewID", R.id.preview);
			mIrScaleFragment.setArguments(arguments);
			fragmentTransaction.replace(R.id.ir_scale_placeholder, mIrScaleFragment, "IRScale");
			fragmentTransaction.commitAllowingStateLoss();
			mIrScaleFragment.RenderIrScale();

			// Restores the lock flags saved by onSaveInstanceState. A temperature is read only
			// when its bound was locked.
			if (mSavedInstanceState != null) {
				boolean maxLocked = mSavedInstanceState.getBoolean("maxTempLock", false);
				boolean minLocked = mSavedInstanceState.getBoolean("minTempLock", false);

				mIrScaleFragment.setMaxTempLocked(maxLocked);
				if (maxLocked) {
					mIrScaleFragment.setMaxTemp(mSavedInstanceState.getDouble("maxTemp"));
				}
				mIrScaleFragment.setMinTempLocked(minLocked);
				if (minLocked) {
					mIrScaleFragment.setMinTemp(mSavedInstanceState.getDouble("minTemp"));
				}
			}
		}
		if (mIrScaleFragment != null) {
			// Runs on every frame once the scale fragment exists.
			mIrScaleFragment.UpdateTemperature();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Debounces clicks. A click less than BUTTONS_HIT_INTERVAL after the last accepted one is
		// dropped: with a last hit at 1000 ms, a click at 1400 is ignored and one at 1600 is
		// accepted. A value of 0 means no click has been accepted yet.
		long timenow = System.currentTimeMillis();
		if(mLastButtonHit!=0) {
			if((timenow - mLastButtonHit) < BUTTONS_HIT_INTERVAL) {
				return;
			}
		}
		mLastButtonHit = timenow;
		// Shares the accepted click time with the toolbar manager.
		mToolbarManager.setLastMenuItemHit(mLastButtonHit);
		switch (v.getId()) {
			// Up closes the palette chooser. In the mode chooser it closes the info page first,
			// and a second Up closes the chooser.
			case android.R.id.home:
				if (mPaletteFragment != null) {
					hidePaletteChooser();
				} else if(mModeFragment!=null){
					if (mModeFragment.isInfoShown()) {
						mModeFragment.hideInfoFragment();
						mToolbarManager.enableModesInfo(this);
						mToolbarManager.hideInfoLabel();
					} else {
						mToolbarManager.disableModesInfo();
						hideModeChooser();
					}
				}
				break;
			case R.id.paletteButton:
				showPalettes();
				break;
			case R.id.modeButton:
				showModeChooser();
				break;
			case R.id.galleryButton:
				showGallery();
				break;
			// Dereferences mModeFragment, so this id may only arrive while the mode chooser is
			// open.
			case R.id.toolbarModeInfo:
				mModeFragment.showInfoFragment();
				mToolbarManager.disableModesInfo();
				mToolbarManager.showInfoLabel();
				break;
		}
	}
	
	/**
	 * Delegates to whichever capture module ModuleManager has active.
	 */
	public void capture() {
		mModules.getActiveModule().onCaptureRequested();
	}
	
	/**
	 * Hides the main buttons and turns on the info toolbar item. The chooser is added to the child
	 * back stack, so hideModeChooser removes it with popBackStack.
	 */
	private void showModeChooser(){
		enableFullscreenUp();
		mToolbarManager.enableModesInfo(this);
		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		
		mModeFragment = new ModeFragment();
		
		ft.addToBackStack(null).add(R.id.content, mModeFragment, null);
		ft.commitAllowingStateLoss();

		Analytics.postEvent("TapMode", new HashMap<String, String>() {{
			put("ScreenName", "LiveScreen");
		}});
	}

	/**
	 * Pops only when a chooser is open, and logs an IllegalArgumentException. The toolbar is
	 * always reset and the buttons restored.
	 */
	private void hideModeChooser() {
		if (mModeFragment != null) {
			try {
				getChildFragmentManager().popBackStack();
			} catch (IllegalArgumentException e) {
				Logme.w(TAG, e.getMessage());
			}
		}
		mModeFragment = null;

		disableFullscreenUp();
		mToolbarManager.disableModesInfo();
		mToolbarManager.hideInfoLabel();
	}
	
	/**
	 * The chooser goes on the child back stack for hidePaletteChooser to pop. This is a plain
	 * commit, and it runs from onViewCreated and onResume as well as from clicks.
	 */
	private void showPalettes(){
		final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		
		mPaletteFragment = PaletteFragment.newInstance(null, false);
		
		ft.addToBackStack(null).add(R.id.content, mPaletteFragment, null);
		ft.commit();

		Analytics.postEvent("TapPalette", new HashMap<String, String>() {{
			put("ScreenName", "LiveScreen");
		}});
		
		// Switches the device to palette preview mode; disableFullscreenUp switches it back once
		// the reference is cleared.
		if(mDevice!=null) {
			mDevice.setPalettePreviewEnabled(true);
		}
		
		// enableFullscreenUp is posted to the main looper instead of being called here, so it runs
		// after the current callback returns.
		final Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				enableFullscreenUp();
			}
		});
	}

	/**
	 * Hides the settings view, shows the Up control and fades out the shutter, palette, gallery
	 * and mode buttons.
	 */
	private void enableFullscreenUp() {
		mToolbarManager.hideSettingsView();
		mToolbarManager.enableUp(LiveFragment.this);
		ViewAnimationUtils.animateToInvisible(mShutterBtn).start();
		ViewAnimationUtils.animateToInvisible(mPaletteButton).start();
		ViewAnimationUtils.animateToInvisible(mGalleryButton).start();
		ViewAnimationUtils.animateToInvisible(mModeButton).start();
	}

	private void showGallery(){
		Analytics.postEvent("TapGallery", new HashMap<String, String>() {{
			put("ScreenName", "LiveScreen");
		}});

		Intent intent = new Intent(getActivity(), GalleryActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Saves the palette, applies it to the device and button, closes the chooser, and lets the IR
	 * scale redraw its gradient in the new palette.
	 */
	@Override
	public void onPaletteSelected(PaletteManager.Palette selection) {
		saveActivePalette(selection);
		if (mDevice != null){
			mDevice.setPreviewPalette(selection);
		}
		mPaletteButton.setPalette(selection);
		hidePaletteChooser();

		if (mIrScaleFragment!=null){
			mIrScaleFragment.refreshPalette();
		}
	}

	private void saveActivePalette(PaletteManager.Palette palette) {
		SettingsManager.getInstance().setPreviewPalette(palette);
	}

	private void hidePaletteChooser() {
		hidePaletteChooser(false);
	}
	
	/**
	 * keepReference is true only from onPause. The chooser is popped but mPaletteFragment stays
	 * set, so disableFullscreenUp leaves the buttons hidden and palette preview on. An
	 * IllegalStateException from the pop is logged, not thrown.
	 */
	private void hidePaletteChooser(boolean keepReference) {
		if (mPaletteFragment != null) {
			try {
				getChildFragmentManager().popBackStack();
			} catch (IllegalStateException ex) {
				Logme.w(TAG, "catched IllegalStateException: " + ex.getMessage());
			}
		}
		if(!keepReference) {
			mPaletteFragment = null;
		}


		disableFullscreenUp();
	}
	
	/**
	 * The IR scale lock flags and bounds written here are read back through mSavedInstanceState in
	 * onReceivedFrame. "palettePreview" is true when a chooser reference is held.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mIrScaleFragment != null) {
			outState.putBoolean("maxTempLock", mIrScaleFragment.isMaxTempLocked());
			outState.putBoolean("minTempLock", mIrScaleFragment.isMinTempLocked());
			outState.putDouble("maxTemp", mIrScaleFragment.getMaxTemp());
			outState.putDouble("minTemp", mIrScaleFragment.getMinTemp());
		}
		
		outState.putBoolean("palettePreview", mPaletteFragment!=null);
	}
	
	/**
	 * Up is always turned off. Palette preview is disabled and the main buttons shown only when a
	 * device is connected and no palette reference is held. The gallery button needs only the
	 * second condition.
	 */
	private void disableFullscreenUp() {
		mToolbarManager.disableUp();
		if (mDevice != null && mPaletteFragment == null) {
			mDevice.setPalettePreviewEnabled(false);
			ViewAnimationUtils.animateToVisible(mShutterBtn).start();
			ViewAnimationUtils.animateToVisible(mPaletteButton).start();
			ViewAnimationUtils.animateToVisible(mModeButton).start();
		}
		if (mPaletteFragment == null) {
			ViewAnimationUtils.animateToVisible(mGalleryButton).start();
		}
	}

	/**
	 * Activates the chosen module, closes the chooser and saves the index.
	 */
	@Override
	public void onModuleSelected(int selection) {
		mModules.setModuleActive(selection);
		hideModeChooser();

		mSettingsManager.setCaptureModeIndex(selection);
	}
	
	/**
	 * Refuses to add a full-scene rectangle while an enabled one already exists, so at most one is
	 * enabled. A regular box does not block it.
	 */
	private void createFullMeasurement()	{
		Analytics.postEvent("TapRectangularArea", new HashMap<String, String>() {{
			put("ScreenName", "LiveScreen");
		}});
		boolean ok = true;
		for (Measurement m:mDevice.getMeasurements()) {
			if(m instanceof RectMeasurement && m.isEnabled()) {
				if(((RectMeasurement)m).isFullScene()) {
					ok = false;
					break;
				}
			}
		}
		if(ok) {
			enableAdditionalBoxMeasurement(true);
		}
	}
	
	private void createSpotMeasurement() {
		Analytics.postEvent("TapSpot", new HashMap<String, String>() {{
			put("ScreenName", "LiveScreen");
		}});

		enableAdditionalSpotMeasurement();
	}

	/**
	 * Refuses while any enabled rectangle that is not full scene exists, so at most one regular
	 * box is enabled. An existing full-scene rectangle does not block it.
	 */
	private void createBoxMeasurement() {
		Analytics.postEvent("TapRectangularArea", new HashMap<String, String>() {{
			put("ScreenName", "LiveScreen");
		}});

		boolean ok = true;
		for (Measurement m:mDevice.getMeasurements()) {
			if(m instanceof RectMeasurement && m.isEnabled()) {
				if(!((RectMeasurement)m).isFullScene()) {
					ok = false;
					break;
				}
			}
		}
		if(ok) {
			enableAdditionalBoxMeasurement();
		}
	}
	
	/**
	 * Enables the first device circle not yet tracked, giving it the default radius, reset
	 * settings and position (120, 160). When every circle is already tracked, only the refresh
	 * calls run.
	 */
	private void enableAdditionalCircleMeasurement() {
		for (Measurement m:mDevice.getMeasurements()) {
			if(m instanceof CircleMeasurement) {
				if(mMeasurements.contains(m)) {
					continue;
				} else {
					((CircleMeasurement)m).setRadius(OverlayRenderer.CIRCLE_RADIUS);
					m.setEnabled(true);
					m.ResetSettings();
					m.setPosition(120, 160);
					mMeasurements.add(m);
					break;
				}
			}
		}
		
		mPreview.update();
		mDevice.refreshMeasurements();
		
		getActivity().supportInvalidateOptionsMenu();
	}
	
	/**
	 * Starts from (120, 160) and moves each axis on by 20 past any value already used by a tracked
	 * spot. X and y are checked separately. With spots at (120, 160) and (140, 200), x steps 120 →
	 * 140 → 160 and y steps 160 → 180, giving (160, 180).
	 */
	private void enableAdditionalSpotMeasurement() {
		int defaultXPos = 120;
		int defaultYPos = 160;
		int spotXPos = defaultXPos;
		int spotYPos = defaultYPos;
		
		Set<Integer> xPositions = new HashSet<>(mMeasurements.size());
		Set<Integer> yPositions = new HashSet<>(mMeasurements.size());
		for(Measurement m : mMeasurements) {
			if(m instanceof SpotMeasurement) {
				xPositions.add(m.getX());
				yPositions.add(m.getY());
			}
		}
		
		// Avoids positioning with 
		// default parameters if needed. 
		while(xPositions.contains(spotXPos)) {
			spotXPos += 20;
		}
		while(yPositions.contains(spotYPos)) {
			spotYPos += 20;
		}

		// Takes the first device spot not yet tracked, and the default IR width and height go with
		// the position. When every spot is tracked, nothing is added but the preview is still
		// refreshed.
		for (Measurement m:mDevice.getMeasurements()) {
			if(m instanceof SpotMeasurement) {
				if(mMeasurements.contains(m)) {
					continue;
				} else {
					mMeasurements.add(m);
					mDevice.refreshMeasurements();

					m.setEnabled(true);
					m.setPosition(spotXPos, spotYPos, OverlayRenderer.DEFAULT_IR_WIDTH, OverlayRenderer.DEFAULT_IR_HEIGHT);
					mDevice.refreshMeasurements();
					break;
				}
			}
		}

		mPreview.update();
	
		getActivity().supportInvalidateOptionsMenu();
	}
	
	private RectMeasurement enableAdditionalBoxMeasurement() {
		return enableAdditionalBoxMeasurement(false);
	}

	/**
	 * Takes the first device rectangle not yet tracked and resets it. full sizes it to the whole
	 * IR frame from (0, 0). Otherwise it is RECTWIDTH by RECTHEIGHT, centred on (120, 160) by
	 * subtracting half of each side; a width of 40 would put the left edge at 100. It returns the
	 * rectangle, or null when every one is tracked.
	 */
	private RectMeasurement enableAdditionalBoxMeasurement(boolean full) {
		RectMeasurement added = null;	
		mDevice.refreshMeasurements();

		for (Measurement m:mDevice.getMeasurements()) {
			if(m instanceof RectMeasurement) {
				if(mMeasurements.contains(m)) {
					continue;
				} else {
					added = (RectMeasurement) m;
					added.ResetSettings();

					if( full ) {
						added.setPosition(0, 0, OverlayRenderer.DEFAULT_IR_WIDTH, OverlayRenderer.DEFAULT_IR_HEIGHT);
						added.setSize(OverlayRenderer.DEFAULT_IR_WIDTH, OverlayRenderer.DEFAULT_IR_HEIGHT);
					} else {
						int displacement_x = OverlayRenderer.RECTWIDTH/2;
						int displacement_y = OverlayRenderer.RECTHEIGHT/2;
						added.setSize(OverlayRenderer.RECTWIDTH, OverlayRenderer.RECTHEIGHT);
						added.setPosition(120 - displacement_x, 160 - displacement_y, OverlayRenderer.DEFAULT_IR_WIDTH, OverlayRenderer.DEFAULT_IR_HEIGHT);
					}
					mDevice.refreshMeasurements();
					added.setEnabled(true);
					
					mMeasurements.add(added);
					break;
				}
			}
		}

		mDevice.refreshMeasurements();

		mPreview.update();

		getActivity().supportInvalidateOptionsMenu();
		
		return added;
	}
	
	/**
	 * Opens the measurement dialog in the parent fragment manager, with this fragment receiving
	 * its delete callbacks.
	 */
	@Override
	public void onLongPress(Measurement m) {
		MeasurementDialog dialog = MeasurementDialog.newInstance("<Insert measurement name>", m, this);
		dialog.show(getFragmentManager(), "deleteDialog");
	}

	/**
	 * A null measurement is ignored. Otherwise it is disabled, removed from both the tracked list
	 * and the preview list, pushed to the device if connected, and confirmed with a 250 ms
	 * vibration.
	 */
	@Override
	public void onDialogDeleteClick(Measurement m) {
		if(m!=null) {
			m.setEnabled(false);
			mMeasurements.remove(m);
			mPreview.getMeasurements().remove(m);
			mPreview.update();
			if(mDevice!=null) {
				mDevice.refreshMeasurements();
			}			
			mVibrator.vibrate(250);
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Disables every enabled device measurement, refreshing after each one, then empties the
	 * preview's list.
	 */
	@Override
	public void onDialogDeleteAll() {
		// Disabling all measurements in the camera
		if(mDevice!=null) {
			mDevice.refreshMeasurements();
			for (Measurement m : mDevice.getMeasurements()) {
				if (m.isEnabled()) {
					m.setEnabled(false);
					mDevice.refreshMeasurements();
				}
			}
		}
		mPreview.removeAllMeasurements();
		mPreview.update();
		
		mVibrator.vibrate(250);
		getActivity().supportInvalidateOptionsMenu();
	}
	
	/**
	 * Pushes a gesture edit to the device when connected, then redraws.
	 */
	@Override
	public void onMeasurementChanged(Measurement m) {
		if(mDevice!=null) {
			mDevice.refreshMeasurements();
		}		
		mPreview.update();
	}

	/**
	 * Toggles the measurement row. Opening it first collapses any expanded row, and only opening
	 * posts TapMeasurement.
	 */
	@Override
	public void onEnableMeasurementButtons() {
		if(mMeasurementItemsLayout.getVisibility() != View.VISIBLE) {
			onHideExpandedButtons();
			mMeasurementItemsLayout.setVisibility(View.VISIBLE);
			Analytics.postEvent("TapMeasurement", new HashMap<String, String>() {{
				put("ScreenName", "LiveScreen");
			}});
		} else {
			mMeasurementItemsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Same toggle for the blending-mode row, looked up again from the view.
	 */
	@Override
	public void onEnableBlendingModeButtons() {
		View v = getView().findViewById(R.id.MSX_IRONLY_LAYOUT);
		if (v.getVisibility() != View.VISIBLE) {
			onHideExpandedButtons();
			v.setVisibility(View.VISIBLE);
		} else {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Each row is animated out only when it is currently visible.
	 */
	@Override
	public void onHideExpandedButtons() {
		if (mMeasurementItemsLayout != null && mMeasurementItemsLayout.getVisibility() == View.VISIBLE) {
			ViewAnimationUtils.animateToGone(mMeasurementItemsLayout).start();
		}
		if(mBlendingModeItemsLayout.getVisibility()==View.VISIBLE) {
			ViewAnimationUtils.animateToGone(mBlendingModeItemsLayout).start();
		}
	}
	
	/**
	 * Rebuilds mMeasurements from the device's enabled measurements, or empties it when there is
	 * no device, then hands the list to the preview.
	 */
	final void DisplayMeasurements() {
		if( mMeasurements == null ) {
			mMeasurements = new ArrayList<>();
		} else {
			mMeasurements.clear();
		}
		
		if( mDevice != null ) {
			for( Measurement m: mDevice.getMeasurements() ) {
				if( m.isEnabled() ) {
					mMeasurements.add(m);
				}
			}			
		}			

		mPreview.setMeasurements(mMeasurements);
	}


}
