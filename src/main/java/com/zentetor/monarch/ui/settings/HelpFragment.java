/*
 * Lists help topics produced by AsyncHelpLoader as plain text rows; each pair's first string is
 * the title shown and its second is the page handed to SettingsActivity.showHtmlView. The loader
 * starts in onActivityCreated, and when it finishes the progress view is hidden and either the
 * error text (empty list) or the row container is shown before the rows are rebuilt. onAttach
 * rejects any host other than SettingsActivity, which keeps the later casts valid. Analytics
 * events are posted when the view is created and whenever a topic is chosen.
 */
package com.zentetor.monarch.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.content.AsyncHelpLoader;

import java.util.HashMap;
import java.util.List;

public class HelpFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<Pair<String, String>>> {
    private static final String TAG = HelpFragment.class.getSimpleName();

    public static final String ASSETS_FILES_PATH = "file:///android_asset/";
    public static final String HELP_MENU_LOCAL_HTML_FILES_PATH = "html/";
    /**
     * Zoom values that SettingsActivity passes to WebPageFragment; the terms value is used for the
     * terms page only, while the about value also serves the licenses page.
     */
    public static final int HELP_ABOUT_MENUS_ZOOM = 75;
    public static final int HELP_TERMS_MENUS_ZOOM = 75;

    private View mProgressBar;
    private View mErrorText;
    private ViewGroup mContainer;

    @Override
    public void onAttach(Activity activity) {
        // The check runs before super.onAttach, so a wrong host fails as soon as the fragment is
        // attached rather than on the first click.
        if (!(activity instanceof SettingsActivity)) {
            throw new ClassCastException("Parent Activity must be SettingsActivity!");
        }
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mProgressBar = view.findViewById(R.id.help_progress);
        mErrorText = view.findViewById(R.id.help_textMessage);
        mContainer = (ViewGroup) view.findViewById(R.id.help_itemList);

        // Runs each time the view is created, so coming back to this fragment from the back stack
        // posts ScreenLoad again.
        Analytics.postEvent("ScreenLoad",new HashMap<String, String>(){{
            put("Screen", "HelpScreen");
        }});
    }

    void onHelpItemClicked(String filename, String title) {

        ((SettingsActivity)getActivity()).showHtmlView(filename, title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.ab_title_help);

        // initLoader reuses an existing loader with id 35 in this fragment's LoaderManager, so a
        // recreated view gets the already loaded list instead of starting a new load.
        getLoaderManager().initLoader(35, null, this);
    }

    @Override
    public Loader<List<Pair<String, String>>> onCreateLoader(int id, Bundle args) {
        return new AsyncHelpLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Pair<String, String>>> loader, List<Pair<String, String>> data) {
        mProgressBar.setVisibility(View.GONE);
        if (data.size() <= 0) {
            mErrorText.setVisibility(View.VISIBLE);
            mContainer.setVisibility(View.GONE);
        } else {
            mErrorText.setVisibility(View.GONE);
            mContainer.setVisibility(View.VISIBLE);
        }

        // Clearing first keeps a repeated delivery from stacking duplicate rows; the adapter
        // serves only as a row factory, so every row is inflated, with no recycling.
        mContainer.removeAllViews();
        SimpleHelpAdapter adapter = new SimpleHelpAdapter(data);
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView ignores convertView and parent, so passing null for both still yields a
            // fresh row.
            View view = adapter.getView(i, null, null);
            mContainer.addView(view);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Pair<String, String>>> loader) {
    }

    class SimpleHelpAdapter extends BaseAdapter implements View.OnClickListener {
        private List<Pair<String, String>> mItems;

        SimpleHelpAdapter(List<Pair<String, String>> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Pair<String, String> getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Pair<String, String> item = getItem(position);
            TextView view = (TextView) View.inflate(getActivity(), R.layout.list_item_help, null);
            view.setText(item.first);
            view.setOnClickListener(this);
            // The position is stored as a boxed Integer and unboxed by the (int) cast in onClick
            // to find the pair again.
            view.setTag(position);
            return view;
        }

        @Override
        public void onClick(View v) {
            int position = (int)v.getTag();
            final Pair<String, String> item = getItem(position);
            // The argument order is swapped relative to the pair: the second string (the page)
            // goes first and the shown title goes second.
            onHelpItemClicked(item.second, item.first);

            Analytics.postEvent("ChoseHelpTopic",new HashMap<String, String>(){{
                // TopicName records the page string, not the title the user saw.
                put("TopicName", item.second);
                put("ScreenName", "HelpScreen");
            }});
        }
    }
}
