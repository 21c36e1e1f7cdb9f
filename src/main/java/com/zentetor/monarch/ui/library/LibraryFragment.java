/*
 * Shows the media library as a grid filled by a MediaItemLoader, with a multi-select mode whose
 * menu, action bar colours and selection count are rebuilt through invalidateOptionsMenu. Results
 * arrive in onLoadFinished, which builds the adapter on the first delivery and swaps data into it
 * afterwards. The fragment is retained, so checked positions copied in onSaveInstanceState and the
 * scroll position saved in onPause live in fields and are reapplied on the next load. Share,
 * delete and export map checked positions to adapter items; item taps and the gallery menu open
 * GalleryActivity at a list position.
 */
package com.zentetor.monarch.ui.library;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.monarch.R;
import com.zentetor.monarch.app.BaseFragment;
import com.zentetor.monarch.content.MediaItemLoader;
import com.zentetor.monarch.dialogs.DialogDelete;
import com.zentetor.monarch.graphics.ImageLoader;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.ui.report.ReportActivity;
import com.zentetor.monarch.ui.settings.HelpFragment;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.monarch.widget.GridPreviewAdapter;
import com.zentetor.monarch.widget.GridPreviewListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LibraryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<MediaItemLoader.MediaItem>>, AdapterView.OnItemClickListener, GridPreviewListView.OnMultiChoiceStateChangeListener {

	/**
	 * Loader id shared by initLoader and refreshList so both reach the same loader.
	 */
	private static final int LIBRARY_LOADER = 50;
	/**
	 * Passed to ImageLoader as its cache size; the unit is whatever ImageLoader uses.
	 */
	private static final int IMAGE_CACHE_SIZE = 50;

	private GridPreviewListView mGridList;
	private View mCabView;
	private ImageLoader mImageLoader;
	/**
	 * First visible position saved in onPause and applied once, when the next adapter is created;
	 * INVALID_POSITION means there is nothing to restore.
	 */
	private int mSelectionFromTop = ListView.INVALID_POSITION;
	/**
	 * Checked positions kept across recreation; when non-null, the next onLoadFinished reapplies
	 * them and re-enters selection mode.
	 */
	private SparseBooleanArray mSelectedItems;

	//
	// Life cycle
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = new ImageLoader(getActivity(), IMAGE_CACHE_SIZE);
		setHasOptionsMenu(true);
		// Retaining the instance keeps the image loader and the saved selection and scroll fields
		// across configuration changes, since nothing is written to the Bundle.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_library, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mGridList = (GridPreviewListView) view.findViewById(android.R.id.list);
		mGridList.setOnItemClickListener(this);
		mGridList.setOnMultiChoiceStateChangeListener(this);
	}

	private void refreshList() {
		if (getActivity() != null) {
			// getLoader returns the loader created in onActivityCreated, so this must not run
			// before initLoader.
			getLoaderManager().getLoader(LIBRARY_LOADER).forceLoad();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Start the media item loader
		getLoaderManager().initLoader(LIBRARY_LOADER, null, this);
		getActivity().setTitle(R.string.ab_title_library);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save list position
		mSelectionFromTop = mGridList.getFirstVisiblePosition();
	}

	//
	// Menu handling
	//

	@Override
	public boolean onBackPressed() {
		// Leave selection mode first; with an empty library return to the main screen
		boolean handled = true;
		// In selection mode back only clears the checks and leaves the mode; the screen stays.
		if (mGridList.isMultiChoiceEnabled()) {
			mGridList.clearCheckItems();
			mGridList.disableMultiChoice();
		} else {
			// With a loaded but empty library, back first starts MainActivity with CLEAR_TOP; a
			// null adapter, before the first load, skips this and only the default handling runs.
			if (mGridList.getAdapter() != null && mGridList.getAdapter().getCount() == 0) {
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			handled = super.onBackPressed();
		}
		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save selections
		if (mGridList.isAnySelected()) {
			// A copy, since new data empties the list's own array before the restore.
			mSelectedItems = mGridList.getCheckedItemPositions().clone();
		} else {
			mSelectedItems = null;
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Selection mode and normal mode use separate menus; invalidateOptionsMenu after a mode
		// change is what switches between them.
		if (mGridList.isMultiChoiceEnabled()) {
			inflater.inflate(R.menu.cab_menu_library, menu);
		} else {
			inflater.inflate(R.menu.menu_library, menu);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Change action bar background for selection mode
		Resources res = getResources();
		if (mGridList.isMultiChoiceEnabled()) {
			// A new custom bar view is made each time; its home button leaves selection mode, and
			// mCabView is kept so later selection changes can update its count.
			mCabView = View.inflate(getActivity(), R.layout.cab_library, null);
			View buttonView = mCabView.findViewById(android.R.id.home);
			buttonView.setOnClickListener(new CompleteClickListener());
			getSupportActionBar().setCustomView(mCabView);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.color_accent)));
			// Set now because onSelectionChanged fires only on later changes.
			invalidateSelection();
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(false);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(res.getColor(R.color.color_primary)));
		}
	}

	private ActionBar getSupportActionBar() {
		// Assumes the host activity is an AppCompatActivity.
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.menu_all:
				selectAll();
				break;
			case R.id.menu_share:
				shareSelection();
				break;
			case R.id.menu_delete:
				deleteSelection();
				break;
			case R.id.menu_help:
				showHelp();
				break;
			case R.id.menu_gallery:
				showGallery();
				break;
			case R.id.menu_export:
				exportSelection();
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	/**
	 * Keeps only PHOTO and PANORAMA items; for example, checked photo, video and panorama send two
	 * paths. With none left, ReportActivity still starts, with an empty array.
	 */
	private void exportSelection() {
		List<MediaItemLoader.MediaItem> selectedItems = getCheckedItems();
		Iterator<MediaItemLoader.MediaItem> iterator = selectedItems.iterator();
		while (iterator.hasNext()) {
			MediaContract.MediaType type = iterator.next().type;
			if (type != MediaContract.MediaType.PANORAMA && type != MediaContract.MediaType.PHOTO) {
				iterator.remove();
			}
		}

		String[] paths = new String[selectedItems.size()];
		for (int i = 0; i < selectedItems.size(); i++) {
			paths[i] = selectedItems.get(i).path;
		}

		Intent intent = new Intent(getContext(), ReportActivity.class);
		intent.putExtra("extra_paths", paths);
		startActivity(intent);
	}

	private void selectAll() {
		// Has no effect outside selection mode. It toggles: with 5 items and 5 checked it clears
		// all, with 3 of 5 checked it checks all.
		if (mGridList.isMultiChoiceEnabled()) {
			GridPreviewAdapter adapter = (GridPreviewAdapter) mGridList.getAdapter();
			int count = adapter.getItemCount();
			if (mGridList.getCheckedItemCount() == count) {
				// All selected, deselect all
				mGridList.clearCheckItems();
			} else {
				// Not everything is selected, select all
				mGridList.checkAllItems();
			}
		}
	}

	private void showGallery() {
		Intent intent = new Intent(getActivity(), GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("position", mGridList.getFirstVisiblePosition());
		startActivity(intent);
	}

	private void showHelp() {
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		// Passes the HelpFragment class name under the key "fragment".
		intent.putExtra("fragment", HelpFragment.class.getName());
		startActivity(intent);
	}

	private void deleteSelection() {
		List<String> selected = getCheckedItemPaths();
		String[] paths = new String[selected.size()];
		selected.toArray(paths);

		// Create dialog
		DialogDelete dialog = DialogDelete.newInstance(paths);
		// After a deletion the listener leaves selection mode and drops any saved checks.
		dialog.setOnDeleteListener(new MultiCheckDisableDeleteListener());
		dialog.show(getFragmentManager(), "deleteDialog");
	}

	/**
	 * Walks item indices from 0 to getItemCount minus one in adapter order; positions absent from
	 * the array read as unchecked, since SparseBooleanArray.get defaults to false.
	 */
	private List<String> getCheckedItemPaths() {
		SparseBooleanArray checked = mGridList.getCheckedItemPositions();
		GridPreviewAdapter adapter = (GridPreviewAdapter) mGridList.getAdapter();
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			boolean isChecked = checked.get(i);
			if (isChecked) {
				items.add(adapter.getItem(i).path);
			}
		}
		return items;
	}

	/**
	 * Same walk as getCheckedItemPaths, returning whole items so callers can read their type.
	 */
	private List<MediaItemLoader.MediaItem> getCheckedItems() {
		SparseBooleanArray checked = mGridList.getCheckedItemPositions();
		GridPreviewAdapter adapter = (GridPreviewAdapter) mGridList.getAdapter();
		List<MediaItemLoader.MediaItem> items = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			boolean isChecked = checked.get(i);
			if (isChecked) {
				items.add(adapter.getItem(i));
			}
		}
		return items;
	}

	private void shareSelection() {
		List<String> selected = getCheckedItemPaths();
		// One item sends ACTION_SEND with a single stream; any other count, zero included, takes
		// the multiple route with a Uri list.
		boolean isShareSingle = selected.size() == 1;
		Intent shareIntent = new Intent(isShareSingle
				? Intent.ACTION_SEND
				: Intent.ACTION_SEND_MULTIPLE);
		// The items' own type, or any type for a mix of photos and videos.
		String type = null;
		for (MediaItemLoader.MediaItem item : getCheckedItems()) {
			String itemType = item.type == MediaContract.MediaType.VIDEO || item.type == MediaContract.MediaType.TIME_LAPSE
					? "video/mp4" : "image/jpeg";
			type = type == null || type.equals(itemType) ? itemType : "*/*";
		}
		shareIntent.setType(type);
		if (isShareSingle) {
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(selected.get(0))));
		} else {
			ArrayList<Uri> uris = new ArrayList<>(selected.size());
			for (String path : selected) {
				uris.add(Uri.fromFile(new File(path)));
			}
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share)));
	}

	@Override
	public void onSelectionChanged(SparseBooleanArray selected) {
		// Update selected count
		if (mCabView != null) {
			invalidateSelection();
		}
	}

	private void invalidateSelection() {
		TextView title = (TextView) mCabView.findViewById(android.R.id.message);
		// Shows the number of entries in the checked-positions array.
		title.setText(String.valueOf(mGridList.getCheckedItemPositions().size()));
	}

	class CompleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mGridList.disableMultiChoice();
			// Rebuilds the menu so onCreateOptionsMenu and onPrepareOptionsMenu restore the normal
			// bar.
			getActivity().invalidateOptionsMenu();
		}
	}

	class MultiCheckDisableDeleteListener implements DialogDelete.OnDeleteListener {
		@Override
		public void onItemsDeleted() {
			mGridList.disableMultiChoice();
			// Cleared so a later load does not restore the deleted items' positions.
			mSelectedItems = null;
		}
	}

	//
	// Preview list stuff
	//

	@Override
	public Loader<List<MediaItemLoader.MediaItem>> onCreateLoader(int id, Bundle args) {
		return new MediaItemLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<MediaItemLoader.MediaItem>> loader, List<MediaItemLoader.MediaItem> data) {
		// Column count comes from resources, so it can differ per configuration.
		int columnCount = getResources().getInteger(R.integer.library_column_count);
		// The first delivery creates the adapter and restores the saved scroll; later deliveries
		// replace data in place and refresh the bar's count.
		if (mGridList.getAdapter() == null) {
			mGridList.setGridAdapter(new GridPreviewAdapter(getSupportActionBar().getThemedContext(), columnCount, data, mImageLoader));
			setSavedSelection();
		} else {
			GridPreviewAdapter adapter = (GridPreviewAdapter) mGridList.getAdapter();
			adapter.replaceData(data);
			adapter.notifyDataSetChanged();
			onSelectionChanged(mGridList.getCheckedItemPositions());
		}
		getSupportActionBar().setSubtitle(getString(R.string.ab_subtitle_library_format, data.size()));

		// Applied after the adapter holds the new data, then cleared so the restore runs only
		// once, followed by entering selection mode and rebuilding the menu.
		if (mSelectedItems != null) {
			// Restore checks
			mGridList.setCheckedItemPositions(mSelectedItems);
			mSelectedItems = null;
			mGridList.enableMultiChoice();
			getActivity().invalidateOptionsMenu();
		}
	}

	private void setSavedSelection() {
		if (mSelectionFromTop != ListView.INVALID_POSITION) {
			mGridList.setSelection(mSelectionFromTop);
		}
		// Reset either way so a scroll position is applied at most once.
		mSelectionFromTop = ListView.INVALID_POSITION;
	}

	@Override
	public void onLoaderReset(Loader<List<MediaItemLoader.MediaItem>> loader) {
		// NOP
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getActivity(), GalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The tapped position goes under the same "position" key that showGallery uses.
		intent.putExtra("position", position);
		startActivity(intent);
	}

	@Override
	public void onMultiChoiceStateChanged(boolean enabled) {
		if (!enabled) {
			// An ended selection is not restored by a later load
			mSelectedItems = null;
		}
		// Rebuilt on every mode change so the menu and bar match the current mode.
		getActivity().invalidateOptionsMenu();
	}
}
