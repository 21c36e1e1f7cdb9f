package com.zentetor.monarch.ui.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one page (an asset URL) in a WebView and sets the activity title to the page title.
 */
public class WebPageFragment extends Fragment {

    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    private static final String ARG_ZOOM = "zoom";

    public static WebPageFragment newInstance(String url, String title) {
        return newInstance(url, title, 0);
    }

    /**
     * @param zoomPercent initial scale in percent; 0 leaves the WebView's default
     */
    public static WebPageFragment newInstance(String url, String title, int zoomPercent) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putInt(ARG_ZOOM, zoomPercent);
        WebPageFragment f = new WebPageFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Links between the pages open here, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        int zoom = getArguments().getInt(ARG_ZOOM);
        if (zoom > 0) {
            webView.setInitialScale(zoom);
        }
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getArguments().getString(ARG_TITLE));
    }
}
