package com.zentetor.monarch.ui.settings;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.DeviceInfo;
import com.zentetor.monarch.R;
import com.zentetor.monarch.utils.DeviceInfoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    private SettingsActivity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DeviceInfoUtils.initDevice(null);
    }

    private Fragment shown() {
        shadowOf(getMainLooper()).idle();
        return mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String loadedUrl() {
        WebPageFragment page = (WebPageFragment) shown();
        return shadowOf((WebView) page.getView()).getLastLoadedUrl();
    }

    @Test
    public void helpTopicsOpenTheirPages() throws Exception {
        click(R.id.helpSetting);
        ViewGroup list = mActivity.findViewById(R.id.help_itemList);
        for (int i = 0; i < 200 && list.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(list.getChildCount() >= 2);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertFalse(((TextView) list.getChildAt(i)).getText().toString().isEmpty());
        }
        TextView first = (TextView) list.getChildAt(0);
        first.performClick();
        String url = loadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/html/en-US/help"));
        assertEquals(first.getText().toString(), mActivity.getTitle().toString());
        mActivity.onBackPressed();
        assertTrue(shown() instanceof HelpFragment);
    }

    @Test
    public void aboutScreenOpensItsPages() {
        click(R.id.aboutSetting);
        assertTrue(shown() instanceof AboutFragment);
        assertEquals("1.0.26", ((TextView) mActivity.findViewById(R.id.about_sys_app_version)).getText().toString());
        int[] labels = {R.id.about_general_about_label, R.id.about_flir_about_label, R.id.about_terms_label, R.id.about_licenses_label};
        String[] files = {"aboutone.htm", "aboutflir.htm", "terms.html", "licenses.html"};
        for (int i = 0; i < labels.length; i++) {
            String title = ((TextView) mActivity.findViewById(labels[i])).getText().toString();
            click(labels[i]);
            assertEquals("file:///android_asset/html/en-US/" + files[i], loadedUrl());
            assertEquals(title, mActivity.getTitle().toString());
            mActivity.onBackPressed();
            assertTrue(shown() instanceof AboutFragment);
        }
    }

    @Test
    public void regulatoryScreenShowsTheCamera() {
        final DeviceInfo info = new DeviceInfo();
        info.VERSION = "2.1";
        info.VERSION_OPERATION_ESW = "3.4";
        DeviceInfoUtils.initDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[]{Device.class}, (proxy, method, args) -> info));
        mActivity.showRegulatory();
        shown();
        assertEquals(mActivity.getString(R.string.about_regulatory_label), mActivity.getTitle().toString());
        String[] texts = {mActivity.getString(R.string.regulatory_product_format, DeviceInfoUtils.getProdName()),
                mActivity.getString(R.string.regulatory_hw_version_format, "2.1"),
                mActivity.getString(R.string.regulatory_sw_version_format, "3.4")};
        int[] ids = {R.id.regulatory_product, R.id.regulatory_hw_version, R.id.regulatory_sw_version};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) mActivity.findViewById(ids[i])).getText().toString());
        }
    }
}
