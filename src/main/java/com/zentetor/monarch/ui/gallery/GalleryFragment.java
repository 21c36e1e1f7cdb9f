/*
 * Shows media items from MediaItemLoader in a ViewPager, one page per item, with the split-bar
 * toolbar and the options menu both routed through onOptionsItemSelected. Each loader result
 * builds a new GalleryPagerAdapter opened at the stored position, while an empty result opens the
 * library and finishes the activity. Page selection updates the title, refreshes both menus and
 * records the position, which onPause also saves and which the retained instance keeps across
 * recreation. Menu actions work on the pager's current item; edit, export and tools are shown only
 * for non-video items that FlirImage reports as IR. Taps on video and time-lapse pages start an
 * external video player.
 */
package com.zentetor.monarch.ui.gallery;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Toast;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.content.MediaItemLoader;
import com.zentetor.monarch.content.MediaItemLoader.MediaItem;
import com.zentetor.monarch.dialogs.DialogDelete;
import com.zentetor.monarch.graphics.ImageLoader;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.provider.MediaContract.MediaType;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.edit.EditImageActivity;
import com.zentetor.monarch.ui.library.LibraryActivity;
import com.zentetor.monarch.ui.report.ReportActivity;
import com.zentetor.monarch.ui.settings.HelpFragment;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.monarch.widget.FlirView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

/**
 * Gallery fragment
 */
public final class GalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<MediaItem>>, OnPageChangeListener, Toolbar.OnMenuItemClickListener {

    private static final int LOADER_ID = 1685;
    private static final String ARG_POS = "position";

    private ViewPager mPager;
    private Toolbar mSplitBar;
    /**
     * Position to open when the adapter is built; updated by onPageSelected and onPause, and kept
     * across recreation because the instance is retained.
     */
    private int mInitialPosition;
    private ImageLoader mImageLoader;
    private LinearLayout mTutorialOverlay;
    /**
     * 0 means no menu hit has been accepted yet, so the first hit always passes the debounce.
     */
    private long mLastMenuItemHit;
    /**
     * Minimum gap in milliseconds between accepted menu hits.
     */
    private static final long MENU_ITEMS_HIT_INTERVAL = 1000;


    private static final int REQUEST_EXPORT = 1317;

    public static GalleryFragment newInstance(int initialPosition) {
        Bundle args = new Bundle();
        args.putInt(ARG_POS, initialPosition);
        GalleryFragment fragment = new GalleryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        if (!(activity instanceof GalleryActivity)) {
            throw new ClassCastException("Parent Activity must by a AlbumActivity");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mInitialPosition = getArguments().getInt(ARG_POS, 0);
        // With a retained instance onCreate is not called again on rotation, so mInitialPosition
        // is not reset from the arguments.
        setRetainInstance(true);
        mLastMenuItemHit = 0;
        Analytics.postEvent("ScreenLoad", new HashMap<String, String>() {{
            put("Screen", "GalleryScreen");
        }});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mImageLoader = new ImageLoader(getActivity(), 2);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.margin_pager_gallery));
        mPager.setOnPageChangeListener(this);
        mSplitBar = (Toolbar) view.findViewById(R.id.splitBar);
        mTutorialOverlay = (LinearLayout) view.findViewById(R.id.gallery_tutorial_overlay);

        // The flag is stored as soon as the overlay is first shown, so it appears only once even
        // if the user never taps it.
        if (!SettingsManager.getInstance(getActivity()).wasGalleryTutorialShown()) {
            SettingsManager.getInstance(getActivity()).setWasGalleryTutorialShown();
            mTutorialOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                }
            });

        } else {
            mTutorialOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this ID, so on recreation the loaded list is
        // delivered again and rebuilds the adapter in the new pager.
        getLoaderManager().initLoader(LOADER_ID, null, this);
        mSplitBar.inflateMenu(R.menu.menu_split_gallery);
        mSplitBar.setOnMenuItemClickListener(this);
    }

    @Override
    public void onPause() {
        // Saved so the next onLoadFinished reopens the pager at the page the user left.
        mInitialPosition = mPager.getCurrentItem();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only into a menu with no visible items, which keeps the gallery items from
        // being added twice.
        if (!menu.hasVisibleItems()) {
            inflater.inflate(R.menu.menu_gallery, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Before the loader delivers there is no adapter and no current item, so the inflated
        // visibility stays as is.
        if (mPager.getAdapter() == null) {
            return; // no items;
        }

        // Calls FlirImage.isImageIR on the current file each time the menus are prepared.
        final boolean isEditable = isCurrentItemEditable();

        MenuItem info = menu.findItem(R.id.menu_info);
        if (info != null) {
            info.setVisible(true);
        }
        MenuItem edit = menu.findItem(R.id.menu_edit);
        if (edit != null) {
            edit.setVisible(isEditable);
        }
        MenuItem export = menu.findItem(R.id.menu_export);
        if (export != null) {
            export.setVisible(isEditable);
        }
        MenuItem tools = menu.findItem(R.id.menu_tools);
        if (tools != null) {
            tools.setVisible(isEditable && !"com.zentetor.viewer".isEmpty());
        }

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean isActionTaken = false;
        // Any menu hit hides the tutorial overlay, including hits the debounce then ignores.
        mTutorialOverlay.setVisibility(View.GONE);
        long currentTime = System.currentTimeMillis();

        // ignore menu hits that follow the previous one too quickly
        if(mLastMenuItemHit == 0 ||
                (currentTime - mLastMenuItemHit) >= MENU_ITEMS_HIT_INTERVAL) {
            mLastMenuItemHit = currentTime;
        }else {
            // Ignored hits keep the old timestamp, so the gap is measured from the last accepted
            // hit.
            return false;
        }
        final int position = mPager.getCurrentItem();

        switch (item.getItemId()) {

            case R.id.menu_share:
                try {
                    // A FileNotFoundException is logged and the method returns false.
                    shareItem(position);
                    isActionTaken = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.menu_delete:
                deleteItem(position);
                isActionTaken = true;
                break;

            case R.id.menu_library:
                showLibrary();
                isActionTaken = true;
                break;

            case R.id.menu_edit:
                editImage(position);
                isActionTaken = true;
                break;

            case R.id.menu_tools:
                openTools(position);
                isActionTaken = true;
                break;

            case R.id.menu_help:
                showHelp();
                isActionTaken = true;
                break;

            case R.id.menu_info:
                showInfo(position);
                isActionTaken = true;
                break;

            case R.id.menu_export:
                export(position);
                isActionTaken = true;
                break;

            default:
                // Items without a case here, such as the home button, go to the default Fragment
                // handling.
                isActionTaken = super.onOptionsItemSelected(item);
                break;
        }

        return isActionTaken;
    }

    private void export(int position) {
        MediaItem item = getItemAtPosition(position);
        Intent intent = new Intent(getContext(), ReportActivity.class);
        // ReportActivity gets a one-element path array under "extra_paths".
        intent.putExtra("extra_paths", new String[]{item.path});
        startActivity(intent);
    }

    private void showHelp() {
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("fragment", HelpFragment.class.getName());
        startActivity(intent);
    }

    private void showLibrary() {
        final Intent intent = new Intent(getActivity(), LibraryActivity.class);
        startActivity(intent);
    }

    private void deleteItem(final int position) {
        MediaItem item = getItemAtPosition(position);
        // The delete dialog receives the current item's path as a one-element array.
        DialogDelete dialogDelete = DialogDelete.newInstance(new String[]{item.path});
        dialogDelete.show(getFragmentManager(), "deleteDialog");
    }

    private void showInfo(final int position) {
        MediaItem item = getItemAtPosition(position);
        ((GalleryActivity) getActivity()).showInfo(item.path);
    }

    private void openTools(final int position) {
        // Stays empty when a failure other than ActivityNotFoundException occurs, and is posted
        // empty in that case.
        final HashMap<String, String> analyticsEventDetails = new HashMap<>(1);
        try {
            final Intent i = new Intent();
            // Restricting the SEND intent to one package makes startActivity throw
            // ActivityNotFoundException when that app is not installed.
            i.setPackage("com.zentetor.viewer");
            MediaItem item = getItemAtPosition(position);
            i.setAction(Intent.ACTION_SEND);
            // Sends a plain file URI built from the item path, typed as image/jpeg.
            i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(item.path)));
            i.setType("image/jpeg");
            getContext().startActivity(i);
            analyticsEventDetails.put("appInstalled", "true");
        } catch (ActivityNotFoundException error) {
            // viewer app not installed; open its store page
            try {
                // The market scheme is tried first; if nothing handles it, the store's web page
                // opens instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zentetor.viewer")));
            } catch (ActivityNotFoundException er) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zentetor.viewer")));
            }
            analyticsEventDetails.put("appInstalled", "false");
        } catch (Exception e) {
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // The event is posted on every path, with appInstalled set to true, false, or absent.
            Analytics.postEvent("TapFLIRTools", analyticsEventDetails);
        }
    }

    private void editImage(int position) {
        MediaItem item = getItemAtPosition(position);
        final String filePath = item.path;
        final Intent intent = new Intent(getActivity(), EditImageActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        // The edit activity reads this file URI's path directly, so the image is edited in place
        // without a temp copy.
        intent.setData(Uri.parse("file://" + filePath));
        startActivity(intent);
    }

    private MediaItem getItemAtPosition(int position) {
        GalleryPagerAdapter adapter = (GalleryPagerAdapter) mPager.getAdapter();
        // Callers pass the pager's current item; a position outside the list makes the List lookup
        // throw.
        return adapter.getItem(position);
    }

    private boolean isCurrentItemEditable() {
        MediaItem item = getItemAtPosition(mPager.getCurrentItem());
        boolean isEditable = false;
        // Videos and time-lapses are never editable; any other type is editable only when
        // FlirImage reports IR data in the file.
        if (!(item.type == MediaType.VIDEO || item.type == MediaType.TIME_LAPSE)) {
            FlirImage.getInstance(getActivity());
            isEditable = FlirImage.isImageIR(item.path);
        }
        return isEditable;
    }

    private void shareItem(int position) throws FileNotFoundException {
        GalleryPagerAdapter adapter = (GalleryPagerAdapter) mPager.getAdapter();
        File mediaFile = new File(adapter.getItem(position).path);
        // The authority string must match a FileProvider declared by the app; the content URI lets
        // the receiver read the file through the read grant added below.
        Uri photoURI = FileProvider.getUriForFile(getContext(), "com.zentetor.halo.fileprovider", mediaFile);
        final MediaType mediaType = adapter.getItem(position).type;
        String eventName;
        switch (mediaType){
            case TIME_LAPSE: eventName = "Sequence"; break;
            case PANORAMA: eventName = "Panorama"; break;
            case PHOTO: eventName = "Photo"; break;
            case VIDEO: eventName = "Video"; break;
            // Any other type yields an event name such as "SharedUnknown: " followed by the enum
            // name.
            default: eventName = "Unknown: "+mediaType.name();
        }
        Analytics.postEvent("Shared"+eventName, new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");
        }});

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mediaType == MediaType.VIDEO || mediaType == MediaType.TIME_LAPSE ? "video/mp4" : "image/*");
        intent.putExtra(Intent.EXTRA_STREAM, photoURI);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share"));
    }

    @Override
    public Loader<List<MediaItem>> onCreateLoader(int id, Bundle args) {
        return new MediaItemLoader(getActivity());
    }

    @Override
    public void onLoadFinished(final Loader<List<MediaItem>> loader, final List<MediaItem> data) {
        final int size = data.size();
        // An empty list opens the library and closes the gallery instead of showing an empty
        // pager.
        if (size == 0) {
            showLibrary();
            getActivity().finish();
        } else {
            // A new adapter is built for each delivery and gets the start position plus the
            // pager's offscreen limit, which set the window of pages it builds in full.
            mPager.setAdapter(new GalleryPagerAdapter(getActivity(), data, mInitialPosition, mPager.getOffscreenPageLimit()));
            mPager.setCurrentItem(mInitialPosition);
            onPageSelected(mPager.getCurrentItem()); // refreshes title and menus for the initial page
        }
    }

    @Override
    public void onLoaderReset(final Loader<List<MediaItem>> loader) {
        // no-op
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // no-op
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // no-op
    }

    @Override
    public void onPageSelected(int position) {
        // getPageTitle formats a 1-based index with the total count, so position 4 of 10 items
        // gives the arguments 5 and 10.
        getActivity().setTitle(mPager.getAdapter().getPageTitle(position));
        // invalidateOptionsMenu covers the action bar menu; the split bar is a plain Toolbar menu,
        // so onPrepareOptionsMenu is applied to it directly.
        getActivity().invalidateOptionsMenu();
        onPrepareOptionsMenu(mSplitBar.getMenu());
        // Recorded so a later reload returns to this page.
        mInitialPosition = position;
    }

    private void onPageClicked(int position) {
        final MediaItem item = getItemAtPosition(position);
        // Only video and time-lapse pages react to taps; taps on photo pages do nothing.
        if (item.type == MediaContract.MediaType.TIME_LAPSE || item.type == MediaContract.MediaType.VIDEO) {
            playVideo(item.path);
        }

    }

    private void playVideo(String path) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file:///" + path), "video/mp4");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.toast_no_video_player, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Split-bar items go through the same debounce and switch as the options menu.
        return onOptionsItemSelected(menuItem);
    }

    /**
     * Gallery media items adapter
     */
    class GalleryPagerAdapter extends PagerAdapter {

        private final Context mContext;
        private final List<MediaItem> mData;
        /**
         * True from construction until the first page inside the window around mSkipPosition is
         * built; it is never set back to true.
         */
        private boolean mSkipping = false;
        private int mSkipPosition;
        private int mSkipLimit;
        private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPageClicked(mPager.getCurrentItem());
            }
        };

        public GalleryPagerAdapter(Context context, List<MediaItem> data, int skipTo, int pageLimit) {
            mContext = context;
            mData = data;
            // A negative skipTo leaves skipping off, so every page is built in full.
            if (skipTo >= 0) {
                mSkipPosition = skipTo;
                mSkipLimit = pageLimit;
                mSkipping = true;
            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        public MediaItem getItem(int position) {
            return mData.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key, because instantiateItem returns the view.
            return view.equals(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mContext.getString(R.string.ab_title_gallery_format, position + 1, getCount());
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page;

            // pages far from the initial position get a placeholder until the pager reaches it
            if (mSkipping && (position < mSkipPosition - mSkipLimit || position > mSkipPosition + mSkipLimit)) {
                page = new Space(mContext);
            } else {
                mSkipping = false;
                page = View.inflate(mContext, R.layout.pager_item_gallery, null);
                MediaItem item = getItem(position);

                if (item.type == MediaType.PHOTO || item.type == MediaType.PANORAMA) {
                    // The object returned by getInstance is loaded with this path and then handed
                    // to the FlirView.
                    FlirImage flirImage = FlirImage.getInstance(mContext);
                    final boolean isIRImage = FlirImage.isImageIR(item.path);

                    if (isIRImage) {
                        flirImage.load(item.path);
                        FlirView imageView = (FlirView) page.findViewById(R.id.imageIR);
                        imageView.setFlirImage(flirImage);
                        // Measurements are passed to the view, but their labels are not drawn in
                        // the gallery.
                        imageView.shouldDrawMeasurementLabels(false);
                        imageView.setMeasurements(flirImage.getMeasurements());
                        imageView.setOnClickListener(mOnItemClickListener);
                    } else {
                        ViewStub stub = (ViewStub) page.findViewById(R.id.stubImage);
                        final View view = stub.inflate();
                        ImageView imageView = (ImageView) view.findViewById(R.id.image2);
                        // The container width is passed as both target dimensions for the
                        // thumbnail.
                        mImageLoader.loadImage(item.path, imageView, container.getWidth(), container.getWidth());
                        imageView.setOnClickListener(mOnItemClickListener);
                    }
                } else {
                    // Every type other than photo and panorama gets the video stub, with its
                    // thumbnail loaded from the item path.
                    ViewStub stub = (ViewStub) page.findViewById(R.id.stubVideo);
                    final View view = stub.inflate();
                    ImageView imageView = (ImageView) view.findViewById(R.id.image2);
                    mImageLoader.loadImage(item.path, imageView, container.getWidth(), container.getWidth());
                    imageView.setOnClickListener(mOnItemClickListener);
                }
                // Only full pages are added to the container; Space placeholders are returned
                // without being added.
                container.addView(page);
            }

            return page;
        }
    }
}
