/*
 * Drives the library grid end to end under Robolectric, using helpers shared with the gallery
 * tests. Each test launches the main activity, captures photos, opens the library from the
 * gallery's menu, then acts on grid cells and checks the action bar, the selection bar, the files
 * and the intents started. openLibrary returns only once the subtitle is set and the grid has
 * children, so later cell lookups find laid-out views. cell and cabCount idle the main looper
 * before reading, so each read sees the effect of the click before it.
 */
package com.zentetor.monarch.ui.library;

import static com.zentetor.monarch.ui.gallery.GalleryJobsTest.barMenu;
import static com.zentetor.monarch.ui.gallery.GalleryJobsTest.capture;
import static com.zentetor.monarch.ui.gallery.GalleryJobsTest.confirmDelete;
import static com.zentetor.monarch.ui.gallery.GalleryJobsTest.launch;
import static com.zentetor.monarch.ui.gallery.GalleryJobsTest.next;
import static com.zentetor.monarch.ui.gallery.GalleryJobsTest.openGallery;
import static com.zentetor.monarch.ui.gallery.GalleryJobsTest.rows;
import static com.zentetor.monarch.ui.gallery.GalleryJobsTest.text;
import static com.zentetor.monarch.ui.gallery.GalleryJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.widget.GridPreviewAdapter;
import com.zentetor.monarch.widget.GridPreviewListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The library's jobs (issue 14, G11-G15), reached from the gallery's library item.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    @Test
    public void gridShowsDateHeadersAndThumbnails() {
        Calendar march = Calendar.getInstance();
        // Two years before the current year keeps this date out of the "Today" group, so its
        // header names month and year: a current year Y gives "Mar, " followed by Y minus 2.
        march.set(march.get(Calendar.YEAR) - 2, Calendar.MARCH, 10);
        // The phone's clock shows today's date (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The asserts below expect three cells after two captures, with one of them in the March
        // group, so launch with this time yields one item besides the two captured here.
        MainActivity main = launch(march.getTimeInMillis());
        capture(main);
        capture(main);
        LibraryActivity library = openLibrary(main);
        // The subtitle reports the same count as the main activity's index rows, formatted as "N
        // items".
        assertEquals(rows(main) + " items", library.getSupportActionBar().getSubtitle().toString());

        List<String> headers = new ArrayList<>();
        List<View> cells = new ArrayList<>();
        // Direct children of the list are either TextView section headers or row ViewGroups whose
        // own children are the cells; only children currently laid out are visited.
        GridPreviewListView list = list(library);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof TextView) {
                headers.add(((TextView) child).getText().toString());
            } else {
                for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
                    cells.add(((ViewGroup) child).getChildAt(j));
                }
            }
        }
        // Newest group first: the captures from today come before the older March item.
        assertEquals(Arrays.asList("Today", "Mar, " + march.get(Calendar.YEAR)), headers);
        assertEquals(3, cells.size());
        // Thumbnails load asynchronously, so this polls until every cell's preview holds a
        // BitmapDrawable rather than checking once.
        waitFor(() -> cells.stream().allMatch(c -> ((ImageView) c.findViewById(R.id.preview)).getDrawable() instanceof BitmapDrawable));
    }

    @Test
    public void longPressSelectsAndTapsToggle() {
        MainActivity main = launch();
        capture(main);
        capture(main);
        LibraryActivity library = openLibrary(main);
        GridPreviewListView list = list(library);
        // A long press consumes the event, enters multi-choice mode and selects the pressed cell,
        // giving a count of 1.
        assertTrue(cell(library, 0).performLongClick());
        // The mode change is posted, so the looper must run before the mode and the check mark are
        // read.
        AppLauncher.idle();
        assertTrue(list.isMultiChoiceEnabled());
        assertEquals("1", cabCount(library));
        assertEquals(View.VISIBLE, cell(library, 0).findViewById(R.id.check).getVisibility());

        // In multi-choice mode a plain click toggles selection instead of opening the gallery:
        // cell 1 takes the count from 1 to 2, and cell 0 again takes it back to 1 and hides its
        // check.
        cell(library, 1).performClick();
        assertEquals("2", cabCount(library));
        cell(library, 0).performClick();
        assertEquals("1", cabCount(library));
        assertEquals(View.INVISIBLE, cell(library, 0).findViewById(R.id.check).getVisibility());
        // Select-all brings the count to 2, the number of items in the grid.
        assertTrue(barMenu(library).performIdentifierAction(R.id.menu_all, 0));
        assertEquals("2", cabCount(library));

        // The home button inside the custom action bar view ends selection mode, which also clears
        // every check mark.
        library.getSupportActionBar().getCustomView().findViewById(android.R.id.home).performClick();
        AppLauncher.idle();
        assertFalse(list.isMultiChoiceEnabled());
        assertEquals(View.INVISIBLE, cell(library, 1).findViewById(R.id.check).getVisibility());
    }

    @Test
    public void shareSendsTheSelection() {
        MainActivity main = launch();
        String first = capture(main);
        String second = capture(main);
        LibraryActivity library = openLibrary(main);
        // Cell 0 holds the newest capture, so selecting cells 0 then 1 selects the second photo,
        // then the first.
        cell(library, 0).performLongClick();
        cell(library, 1).performClick();
        assertTrue(barMenu(library).performIdentifierAction(R.id.menu_share, 0));
        // Share starts a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Two items use ACTION_SEND_MULTIPLE with a stream list in grid order, newest first.
        assertEquals(Arrays.asList(Uri.fromFile(new File(second)), Uri.fromFile(new File(first))),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deleteRemovesTheSelection() {
        MainActivity main = launch();
        String first = capture(main);
        String second = capture(main);
        LibraryActivity library = openLibrary(main);
        cell(library, 0).performLongClick();
        cell(library, 1).performClick();
        assertTrue(barMenu(library).performIdentifierAction(R.id.menu_delete, 0));
        // Deletion waits for the confirmation the helper answers, then runs asynchronously, hence
        // the wait on the subtitle.
        confirmDelete();
        waitFor(() -> "0 items".equals(library.getSupportActionBar().getSubtitle().toString()));
        // Both the files on disk and the index rows are removed, and selection mode ends once
        // nothing is left.
        assertFalse(new File(first).exists());
        assertFalse(new File(second).exists());
        assertEquals(0, rows(main));
        assertFalse(list(library).isMultiChoiceEnabled());
    }

    @Test
    public void tapOpensTheGalleryAtThatItem() {
        MainActivity main = launch();
        capture(main);
        capture(main);
        LibraryActivity library = openLibrary(main);
        // Outside selection mode a click opens the gallery; cell 1 is the older of two items, so
        // the gallery shows position "2 / 2".
        cell(library, 1).performClick();
        GalleryActivity gallery = next(library, GalleryActivity.class);
        // The title gains its "n / m" form only after the gallery loads, so this waits for the
        // slash.
        waitFor(() -> gallery.getTitle().toString().contains("/"));
        assertEquals("2 / 2", gallery.getTitle().toString());
    }

    @Test
    public void aNewItemWhileSelectingStartsAFreshSelection() {
        MainActivity main = launch();
        String first = capture(main);
        capture(main);
        LibraryActivity library = openLibrary(main);
        // Selects cell 0, which at this point is the second capture.
        cell(library, 0).performLongClick();
        assertEquals("1", cabCount(library));

        // A photo taken meanwhile is indexed: the items move one place on.
        capture(main);
        // The third capture reloads the adapter; its item count reaching 3 is the sign the reload
        // has happened.
        waitFor(() -> ((GridPreviewAdapter) list(library).getAdapter()).getItemCount() == 3);
        // The reload clears the selection to 0 but keeps selection mode, since the click below
        // selects rather than opening the gallery.
        assertEquals("0", cabCount(library));
        // After the shift, cell 2 is the first capture.
        cell(library, 2).performClick();
        assertEquals("1", cabCount(library));
        assertEquals(View.INVISIBLE, cell(library, 0).findViewById(R.id.check).getVisibility());
        assertEquals(View.INVISIBLE, cell(library, 1).findViewById(R.id.check).getVisibility());
        assertEquals(View.VISIBLE, cell(library, 2).findViewById(R.id.check).getVisibility());
        assertTrue(barMenu(library).performIdentifierAction(R.id.menu_share, 0));
        Intent send = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // A single selected item is shared with ACTION_SEND and one EXTRA_STREAM Uri instead of a
        // list.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(first)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backBeforeTheFirstLoadLeavesTheLibrary() {
        MainActivity main = launch();
        // With nothing taken, the gallery button leads to the library.
        Intent intent = shadowOf(openGallery(main)).getNextStartedActivity();
        // The index is slow to read: the library's first load waits while the user presses back.
        ContentProvider provider = main.getContentResolver()
                .acquireContentProviderClient(MediaContract.AUTHORITY).getLocalContentProvider();
        // Reads the provider's private mHelper field by reflection; the block below synchronizes
        // on that object.
        Object index = ReflectionHelpers.getField(provider, "mHelper");
        LibraryActivity library;
        // Creation, setup and the back press all happen while this thread holds the mHelper
        // monitor.
        synchronized (index) {
            library = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
            library.onBackPressed();
        }
        // Back during the pending load still finishes the activity.
        assertTrue(library.isFinishing());
    }

    /** Opens the gallery from the live screen, then its library item. */
    private static LibraryActivity openLibrary(MainActivity main) {
        GalleryActivity gallery = openGallery(main);
        assertTrue(barMenu(gallery).performIdentifierAction(R.id.menu_library, 0));
        LibraryActivity library = next(gallery, LibraryActivity.class);
        // The subtitle stays null until the first load, and the list has no children before
        // layout, so both are awaited.
        waitFor(() -> library.getSupportActionBar().getSubtitle() != null && list(library).getChildCount() > 0);
        return library;
    }

    private static GridPreviewListView list(LibraryActivity library) {
        // The grid is looked up under the platform's android.R.id.list id.
        return (GridPreviewListView) library.findViewById(android.R.id.list);
    }

    /** The grid cell of the given media index. */
    private static View cell(LibraryActivity library, int index) {
        // Runs posted work first so the cells reflect the latest clicks and reloads.
        AppLauncher.idle();
        GridPreviewListView list = list(library);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Cells carry their media index as an Integer tag; findViewWithTag compares with
            // equals, so the boxed int matches. A cell scrolled out of view is not found and the
            // lookup fails with an AssertionError.
            View cell = list.getChildAt(i).findViewWithTag(index);
            if (cell != null) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + index);
    }

    private static String cabCount(LibraryActivity library) {
        AppLauncher.idle();
        // The selection count is the text of android.R.id.message in the action bar's custom view,
        // returned as a string such as "2".
        return text(library.getSupportActionBar().getCustomView(), android.R.id.message);
    }
}
