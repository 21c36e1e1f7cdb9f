/*
 * Hosts the settings screens in android.R.id.content, starting with SettingsFragment or with a
 * fragment class named by EXTRA_FRAGMENT. Fragments call the public show methods, each of which
 * replaces the current screen and adds the change to the back stack, so Up and Back return to the
 * earlier one. Four of them build a localized asset URL, falling back to the default locale's
 * folder when the current one has no such file. Permission results are forwarded to every
 * fragment, and resetSettings restores SettingsManager and switches off the device's measurements.
 */
package com.zentetor.monarch.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.BaseActivity;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.utils.LocaleUtils;

public class SettingsActivity extends BaseActivity {

    public static final String EXTRA_FRAGMENT = "fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Replace the fragment in the container view
        if (savedInstanceState == null) {
            // The first fragment is added only on a fresh start; on recreation the fragment
            // manager restores its own fragments, and replacing them would discard that restored
            // state.
            String fragment = getIntent().getStringExtra(EXTRA_FRAGMENT);
            if (TextUtils.isEmpty(fragment)) {
                getSupportFragmentManager().beginTransaction().replace(
                        getFragmentContainerId(), new SettingsFragment(), null).commit();
            } else {
                // Fragment.instantiate creates the fragment by reflection from its class name, so
                // the class needs a public no-argument constructor, or instantiate throws.
                getSupportFragmentManager().beginTransaction().replace(
                        getFragmentContainerId(), Fragment.instantiate(this, fragment),null)
                        .commit();
            }
        }
    }

    @Override
    protected int getFragmentContainerId() {
        // This matches the container that the show methods use directly, so every screen replaces
        // the same view.
        return android.R.id.content;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // SettingsFragment asks through this activity; the support library does not pass the
        // result on to fragments for requests made with ActivityCompat.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Every fragment receives every result, so each one must check requestCode itself to
            // ignore requests it did not make.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean ret = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back, popping the entries the show methods added; on the first
                // screen it finishes the activity.
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(menuItem);
        }

        return ret;
    }

    public void showGeneralAbout() {

        // With a locale string xx this gives html/xx/aboutone.htm; the default locale's path is
        // used without checking that its file exists.
        String path = HelpFragment.HELP_MENU_LOCAL_HTML_FILES_PATH + LocaleUtils.getLocaleString() + "/aboutone.htm";
        if(!LocaleUtils.doesLocalizedAssetExist(this, path)) {
            path = HelpFragment.HELP_MENU_LOCAL_HTML_FILES_PATH + LocaleUtils.getDefaultLocale() + "/aboutone.htm";
        }
        String pathNLocation = HelpFragment.ASSETS_FILES_PATH + path;
        showHtmlView(pathNLocation, getString(R.string.about_general_about_label), HelpFragment.HELP_ABOUT_MENUS_ZOOM);
    }

    public void showFlirAbout() {

        String path = HelpFragment.HELP_MENU_LOCAL_HTML_FILES_PATH + LocaleUtils.getLocaleString() + "/aboutflir.htm";
        if(!LocaleUtils.doesLocalizedAssetExist(this, path)) {
            path = HelpFragment.HELP_MENU_LOCAL_HTML_FILES_PATH + LocaleUtils.getDefaultLocale() + "/aboutflir.htm";
        }

        String pathNLocation = HelpFragment.ASSETS_FILES_PATH + path;
        showHtmlView(pathNLocation, getString(R.string.about_flir_about_label), HelpFragment.HELP_ABOUT_MENUS_ZOOM);
    }

    public void showHtmlView(String urlToOpen, String pageTitle, int zoomLevel) {
        WebPageFragment hpf = WebPageFragment.newInstance(urlToOpen, pageTitle, zoomLevel);
        // Tagging with the class name lets the page be found later with findFragmentByTag.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(android.R.id.content, hpf, hpf.getClass().getName()).commit();
    }

    public void showHtmlView(String urlToOpen, String pageTitle) {
        // Same transaction as the three-argument overload, but no zoom value is given;
        // HelpFragment uses this one for its topics.
        WebPageFragment hpf = WebPageFragment.newInstance(urlToOpen, pageTitle);
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(android.R.id.content, hpf, hpf.getClass().getName()).commit();
    }

    public void showTermsAndConditions() {
        // The terms and licenses pages use the .html extension, while both about pages use .htm.
        String path = HelpFragment.HELP_MENU_LOCAL_HTML_FILES_PATH + LocaleUtils.getLocaleString() + "/terms.html";
        if(!LocaleUtils.doesLocalizedAssetExist(this, path)) {
            path = HelpFragment.HELP_MENU_LOCAL_HTML_FILES_PATH + LocaleUtils.getDefaultLocale() + "/terms.html";
        }

        String pathNLocation = HelpFragment.ASSETS_FILES_PATH + path;
        showHtmlView(pathNLocation, getString(R.string.about_terms_label), HelpFragment.HELP_TERMS_MENUS_ZOOM);
    }

    public void showSoftwareLicenses() {
        String path = HelpFragment.HELP_MENU_LOCAL_HTML_FILES_PATH + LocaleUtils.getLocaleString() + "/licenses.html";
        if(!LocaleUtils.doesLocalizedAssetExist(this, path)) {
            path = HelpFragment.HELP_MENU_LOCAL_HTML_FILES_PATH + LocaleUtils.getDefaultLocale() + "/licenses.html";
        }

        String pathNLocation = HelpFragment.ASSETS_FILES_PATH + path;
        showHtmlView(pathNLocation, getString(R.string.about_licenses_label), HelpFragment.HELP_ABOUT_MENUS_ZOOM);
    }

    public void showRegulatory() {
        // No tag is given here or in the two methods below, so these fragments can only be found
        // by id or type.
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(android.R.id.content, new RegulatoryFragment(), null).commit();
    }

    public void showHelp() {
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(android.R.id.content, new HelpFragment(), null).commit();
    }

    public void showAbout() {
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(android.R.id.content, new AboutFragment(), null).commit();
    }

    //-------------------------------------------------------
    // RESET
    //-------------------------------------------------------

    public void resetSettings(Device device) {
        // The settings reset happens before the device is touched, so a null device throws only
        // after SettingsManager has already been reset.
        SettingsManager.getInstance().reset();

        // Disable all device measurements
        device.refreshMeasurements();
        // refreshMeasurements runs before reading the list and again after the loop, and
        // setEnabled(false) is called only on measurements that report being enabled.
        for(Measurement m : device.getMeasurements()) {
            if (m.isEnabled()) {
                m.setEnabled(false);
            }
        }
        device.refreshMeasurements();
    }
}
