/*
 * Shows the About settings screen: the app version, the hardware serial and version fields, and
 * five labels that each ask the hosting SettingsActivity to open a page. Once the activity exists
 * it registers with FlirOne for device callbacks, and it unregisters when the view is destroyed.
 * Connect and disconnect events hand the device, or null, to DeviceInfoUtils, fill in the hardware
 * fields, and show or hide the serial container according to DeviceInfoUtils.isDeviceConnected().
 * The click listener casts the activity to SettingsActivity, so the fragment only works inside
 * that activity.
 */
package com.zentetor.monarch.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.R;
import com.zentetor.monarch.utils.DeviceInfoUtils;

/**
 * Fragment: About
 */
public class AboutFragment extends Fragment implements DeviceCallback {

    /**
     * Binds the three info text views and routes all five label clicks through one shared
     * listener, which switches on the view id.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        appVersionTextView = (TextView) rootView.findViewById(R.id.about_sys_app_version);
        hwSerialTextView = (TextView) rootView.findViewById(R.id.about_sys_hw_serial);
        hwVersionTextView = (TextView) rootView.findViewById(R.id.about_sys_hw_version);

        TextView generalAboutTextView = (TextView) rootView.findViewById(R.id.about_general_about_label);
        generalAboutTextView.setOnClickListener(mClickListener);
        TextView flirAboutTextView = (TextView) rootView.findViewById(R.id.about_flir_about_label);
        flirAboutTextView.setOnClickListener(mClickListener);
        TextView termsTextView = (TextView) rootView.findViewById(R.id.about_terms_label);
        termsTextView.setOnClickListener(mClickListener);
        TextView licensesTextView = (TextView) rootView.findViewById(R.id.about_licenses_label);
        licensesTextView.setOnClickListener(mClickListener);
        rootView.findViewById(R.id.about_regulatory_label).setOnClickListener(mClickListener);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // refreshVisibility reads getView(), which returns the view only after onCreateView has
        // returned, so the first call has to happen here rather than while the layout is being
        // inflated.
        refreshVisibility();
        appVersionTextView.setText(DeviceInfoUtils.getAppVersion(getActivity()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(getString(R.string.about_screen_title));

        // Registration here is paired with unregistering in onDestroyView, because the callbacks
        // write to this view's text views and look up views through getView().
        FlirOne.registerDeviceCallback(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        FlirOne.unregisterDeviceCallback(this);
    }

    @Override
    public void onDeviceConnected(Device device) {
        // The getters below take no device argument and read from DeviceInfoUtils, so the device
        // has to be handed over first.
        DeviceInfoUtils.initDevice(device);
        hwSerialTextView.setText(DeviceInfoUtils.getHWSerial());
        hwVersionTextView.setText(DeviceInfoUtils.getHWVersion());

        refreshVisibility();
    }

    @Override
    public void onDeviceDisconnected() {
        // The serial and version text views keep their last text; only the serial container's
        // visibility changes when the device goes away.
        DeviceInfoUtils.initDevice(null);

        refreshVisibility();
    }

    private void refreshVisibility() {
        // GONE rather than INVISIBLE takes the container out of the layout, so no blank gap is
        // left while no device is connected.
        int visibility = DeviceInfoUtils.isDeviceConnected() ? View.VISIBLE : View.GONE;

        // Serial container is only visible when a device is connected
        View serialContainerLayout = getView().findViewById(R.id.about_serial_container);
        serialContainerLayout.setVisibility(visibility);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int id = view.getId();
            // Each case casts getActivity() to SettingsActivity, so a click throws
            // ClassCastException under any other host; an id that matches no case does nothing.
            switch (id) {
                case R.id.about_general_about_label :

                    ((SettingsActivity) getActivity()).showGeneralAbout();
                    break;
                case R.id.about_flir_about_label :

                    ((SettingsActivity) getActivity()).showFlirAbout();
                    break;
                case R.id.about_terms_label :

                    ((SettingsActivity) getActivity()).showTermsAndConditions();
                    break;
                case R.id.about_licenses_label :

                    ((SettingsActivity) getActivity()).showSoftwareLicenses();
                    break;
                case R.id.about_regulatory_label :

                    ((SettingsActivity) getActivity()).showRegulatory();
                    break;
            }
        }
    };

    // TextViews

    private TextView appVersionTextView;
    /**
     * Assigned in onCreateView and written again by the device callbacks whenever a device
     * connects.
     */
    private TextView hwSerialTextView;
    private TextView hwVersionTextView;

}
