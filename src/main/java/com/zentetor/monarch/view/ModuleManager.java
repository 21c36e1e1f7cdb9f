package com.zentetor.monarch.view;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.PreviewCallback;
import com.zentetor.monarch.R;
import com.zentetor.monarch.camera.CameraModule;
import com.zentetor.monarch.camera.PanoramaModule;
import com.zentetor.monarch.camera.PhotoModule;
import com.zentetor.monarch.camera.TimeLapseModule;
import com.zentetor.monarch.camera.VideoModule;
import com.zentetor.monarch.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * ModuleManager - GUI manager for the selection of different capture modes
 */
public class ModuleManager implements ViewManager, PreviewCallback, DeviceCallback
{
    private static final String BUNDLE_TAG_SELECTION = "bundle_tag_selection";

    /**
     * The list order defines the mode index: 0 photo, 1 video, 2 panorama, 3 time lapse. Capture
     * mode indexes from settings and the saved selection use this order.
     */
    private final List<CameraModule> mCameraModuleList;

    private final OptionsManager mOptionsManager;
    private CameraModule mActiveModule;

    private View mViewRoot;

    private View mModeButton;
    private View mModeLine1;
    private View mModeLine2;

    private Device mDevice;

    private ToolbarManager mToolbarManager;
    private Parcelable mTimelapseState;

    public ModuleManager(final OptionsManager optionsManager, final ToolbarManager toolbarManager)
    {
        mCameraModuleList = new ArrayList<>();
        mToolbarManager = toolbarManager;
        mOptionsManager = optionsManager;
        initModules();
    }

    /**
     * Load all the possible module modes
     */
    private void initModules()
    {
        mCameraModuleList.add(new PhotoModule());
        mCameraModuleList.add(new VideoModule());
        mCameraModuleList.add(new PanoramaModule());
        mCameraModuleList.add(new TimeLapseModule());
    }

    /**
     * Display the correct active module and loads existing settings of the last active module
     * @param root Root view that is registered to the module
     * @param savedInstanceState Saved instance state to restore the module state
     */
    @Override
    public final void load(View root, Bundle savedInstanceState)
    {
        mViewRoot = root;
        mModeButton = root.findViewById(R.id.modeButton);
        mModeLine1 = root.findViewById(R.id.modeLine1);
        mModeLine2 = root.findViewById(R.id.modeLine2);

        // Set active mode to the capture mode stored in the settings
        int selection = SettingsManager.getInstance(root.getContext()).getCaptureModeIndex();

        if (savedInstanceState != null)
        {
            mTimelapseState = savedInstanceState.getParcelable("timelapse");
        }

        setModuleActive(selection);
    }

    /**
     * Activate the module with the given mode
     * @param mode Mode that should be activated
     */
    public void setModuleActive(int mode)
    {
        // The mode must be 0 to 3, or get throws IndexOutOfBoundsException. Because the lookup
        // runs first, a bad index leaves the current module running.
        CameraModule module = mCameraModuleList.get(mode);

        // The old module is stopped and destroyed before the new one is initialized on the same
        // root view.
        if (mActiveModule != null)
        {
            mActiveModule.onStop();
            mActiveModule.onDestroy();
        }

        mActiveModule = module;
        mActiveModule.init(mViewRoot);

        mOptionsManager.setTimerEnabled(mActiveModule.supportsTimer());

        // The time-lapse state last saved is applied on every activation of the time-lapse module,
        // since initializing the module resets it.
        if (mTimelapseState != null && mActiveModule instanceof TimeLapseModule)
        {
            ((TimeLapseModule) mActiveModule).setTimelapseState(mTimelapseState);
        }

        refreshModeColors();
    }

    /**
     * Saves the active module and its state to the instance state bundle
     * @param outstate Save instance to save the active mode to
     */
    @Override
    public final void onSaveInstanceState(Bundle outstate)
    {
        // Stores the index in the list order defined above.
        outstate.putInt(BUNDLE_TAG_SELECTION, mCameraModuleList.indexOf(mActiveModule));

        if (mActiveModule instanceof TimeLapseModule)
        {
            TimeLapseModule timelapseModule = (TimeLapseModule)mActiveModule;
            // Kept too, so that the next start applies this state and not an older one.
            mTimelapseState = timelapseModule.getTimelapseState();
            outstate.putParcelable("timelapse", mTimelapseState);
        }
    }

    @Override
    public void onReceivedFrame(Frame frame)
    {
        // Requires load() to have run first; before that mActiveModule is null.
        mActiveModule.onReceivedFrame(frame);
    }

    /**
     * Destroys the active module and unregisters this manager from the FlirOne device callbacks
     */
    @Override
    public void onDestroy()
    {
        mActiveModule.onDestroy();
        FlirOne.unregisterDeviceCallback(this);
    }

    /**
     * Stops the active module, disables the mode button and unregisters the device callback that
     * onStart registers
     */
    @Override
    public void onStop()
    {
        mActiveModule.onStop();
        FlirOne.unregisterDeviceCallback(this);

        setEnabled(false);
    }

    @Override
    public void onStart()
    {
        // Active module may have been changed while view was stopped
        // Set the correct module as active
        int selection = SettingsManager.getInstance(mViewRoot.getContext()).getCaptureModeIndex();
        // Re-activates the module even when it has not changed, so it is destroyed and initialized
        // again on every start.
        setModuleActive(selection);

        mActiveModule.onStart();
        FlirOne.registerDeviceCallback(this);
    }

    @Override
    public boolean onBackPressed()
    {
        boolean handled = false;

        // Back first collapses an expanded time-lapse option, then closes its configuration. In
        // other modules back is left unhandled.
        if (mActiveModule instanceof TimeLapseModule)
        {
            TimeLapseModule timelapseModule = (TimeLapseModule) mActiveModule;

            if (timelapseModule.isExpanded())
            {
                timelapseModule.collapseOption();
                handled = true;
            }
            else if (timelapseModule.isConfiguring())
            {
                timelapseModule.hideConfigure();
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onDeviceConnected(Device device)
    {
        mDevice = device;

        setEnabled(true);
    }

    void setEnabled(boolean enabled)
    {
        // The mode lines take the active module's color whether the button is enabled or not.
        refreshModeColors();
        mModeButton.setEnabled(enabled);
    }

    private void refreshModeColors()
    {
        // getModeColor returns a color resource id, resolved to a color value here.
        mModeLine1.setBackgroundColor(mViewRoot.getResources().getColor(mActiveModule.getModeColor()));
        mModeLine2.setBackgroundColor(mViewRoot.getResources().getColor(mActiveModule.getModeColor()));
    }

    @Override
    public void onDeviceDisconnected()
    {
        setEnabled(false);
    }

    /**
     * Get the current selected module
     * @return the current active module for this view
     */
    public CameraModule getActiveModule()
    {
        return mActiveModule;
    }
}
