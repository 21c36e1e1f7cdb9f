/*
 * Builds the regulatory screen from a layout and fills its product, hardware type, hardware
 * version and software version lines through format strings from DeviceInfoUtils, then titles the
 * activity. The values are read only when the view is created, so a later change appears only once
 * the view is created again.
 */
package com.zentetor.monarch.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.monarch.R;
import com.zentetor.monarch.utils.DeviceInfoUtils;

/**
 * Regulatory information: the connected camera's product name, hardware type and versions ("-"
 * without a camera) above the regulatory statement.
 */
public class RegulatoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_regulatory, container, false);
        ((TextView) root.findViewById(R.id.regulatory_product)).setText(
                getString(R.string.regulatory_product_format, DeviceInfoUtils.getProdName()));
        ((TextView) root.findViewById(R.id.regulatory_hw_type)).setText(
                getString(R.string.regulatory_hw_type_format, DeviceInfoUtils.getHWType()));
        ((TextView) root.findViewById(R.id.regulatory_hw_version)).setText(
                getString(R.string.regulatory_hw_version_format, DeviceInfoUtils.getHWVersion()));
        ((TextView) root.findViewById(R.id.regulatory_sw_version)).setText(
                getString(R.string.regulatory_sw_version_format, DeviceInfoUtils.getSWVersion()));
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs whenever the fragment's activity is created, which restores this page's title when
        // the page is shown again.
        getActivity().setTitle(R.string.about_regulatory_label);
    }
}
