/*
 * Runs the gallery's jobs from the live screen. launch empties the media directory, clears the
 * settings singleton and starts the app, and capture taps the shutter until a new provider row
 * appears. openGallery follows the gallery button's intent and builds the gallery. Each test then
 * taps split-bar or action-bar items and inspects the intents the gallery starts, its title, its
 * menus and its dialogs. waitFor and rows supply the polling and the provider row count the
 * helpers rely on, and the @After hook closes the app after every test.
 */
package com.zentetor.monarch.ui.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.edit.EditImageActivity;
import com.zentetor.monarch.ui.library.LibraryActivity;
import com.zentetor.monarch.ui.report.ReportActivity;
import com.zentetor.monarch.ui.settings.HelpFragment;
import com.zentetor.monarch.ui.settings.SettingsActivity;
import com.zentetor.monarch.widget.FlirView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The gallery's jobs (issue 14, G1-G10, G16; issue 11's export), run from the live screen's
 * gallery button on photos taken with the stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {

    /** The camera session ends with the test that opened it. */
    @After
    public void leave() {
        // No controller is kept in this class, so null is passed.
        AppLauncher.closeAndReset(null);
    }

    @Test
    public void galleryButtonOpensNewestItemOrLibraryWhenEmpty() {
        MainActivity main = launch();
        // The directory was emptied, so there are no rows; the gallery then finishes at once and
        // starts LibraryActivity instead.
        assertEquals(0, rows(main));
        GalleryActivity empty = openGallery(main);
        assertTrue(empty.isFinishing());
        assertNotNull(next(empty, LibraryActivity.class));

        capture(main);
        capture(main);
        GalleryActivity gallery = openGallery(main);
        // The title shows position over total, so two captures give 1 / 2.
        assertEquals("1 / 2", gallery.getTitle().toString());
    }

    @Test
    public void swipeShowsEditAndToolsOnlyOnIrPhotos() {
        // A plain JPEG from elsewhere, older than the capture.
        MainActivity main = launch(System.currentTimeMillis() - 60000);
        // The plain JPEG was modified 60000 ms before now, so the capture is newer and comes
        // first, leaving the plain one as item 2.
        capture(main);
        GalleryActivity gallery = openGallery(main);
        Menu split = splitMenu(gallery);
        // On the IR photo, Edit, Tools and Export are all shown, and the first page draws a
        // thermal bitmap.
        assertTrue(split.findItem(R.id.menu_edit).isVisible());
        assertTrue(split.findItem(R.id.menu_tools).isVisible());
        assertTrue(split.findItem(R.id.menu_export).isVisible());
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
        assertNotNull(((FlirView) pager.getChildAt(0).findViewById(R.id.imageIR)).getTopBitmap());

        // Jumps to page 2 without animation; the plain JPEG hides Edit and Tools and loads as an
        // ordinary bitmap.
        pager.setCurrentItem(1, false);
        AppLauncher.idle();
        assertEquals("2 / 2", gallery.getTitle().toString());
        assertFalse(split.findItem(R.id.menu_edit).isVisible());
        assertFalse(split.findItem(R.id.menu_tools).isVisible());
        ImageView image = (ImageView) pager.findViewById(R.id.image2);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void tapOnVideoPlaysIt() throws Exception {
        AppLauncher.giveMediaEncoders();
        // The user recorded a video last time: the live screen opens in video mode.
        RuntimeEnvironment.getApplication().getSharedPreferences("myflir_preferences", 0).edit().putInt("capture_mode", 1).apply();
        MainActivity main = launch();
        View shutter = main.findViewById(R.id.shutter);
        // In video mode the first tap starts recording, and the second, after 1500 ms of run,
        // stops it.
        shutter.performClick();
        AppLauncher.run(1500);
        // launch emptied the directory, so the first entry listed is the recording.
        String path = MediaContract.getExternalDirectory().listFiles()[0].getPath();
        AppLauncher.giveMediaReader(path);
        shutter.performClick();
        waitFor(() -> rows(main) == 1);

        GalleryActivity gallery = openGallery(main);
        // Export is hidden for a video.
        assertFalse(splitMenu(gallery).findItem(R.id.menu_export).isVisible());
        // Tapping the page's image starts ACTION_VIEW with video/mp4 on the same file; canonical
        // paths are compared because the URI path and the listed path may differ in form.
        gallery.findViewById(R.id.pager).findViewById(R.id.image2).performClick();
        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(new File(path).getCanonicalPath(), new File(play.getData().getPath()).getCanonicalPath());

        // Shared, the video goes out as a video.
        tap(gallery, R.id.menu_share);
        // The chooser's EXTRA_INTENT holds the send intent, typed as video.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/mp4", send.getType());
    }

    @Test
    public void shareSendsTheItemThroughTheFileProvider() {
        MainActivity main = launch();
        String path = capture(main);
        GalleryActivity gallery = openGallery(main);
        tap(gallery, R.id.menu_share);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // 41 is the length of the expected content URI prefix including its trailing slash, so the
        // stream must begin with it.
        assertEquals("content://com.zentetor.halo.fileprovider/", stream.toString().substring(0, 41));
        // The URI's path ends with the file's name, and the send grants read permission on it.
        assertTrue(stream.getPath().endsWith(new File(path).getName()));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteRemovesFileAndRow() {
        MainActivity main = launch();
        String older = capture(main);
        String newest = capture(main);
        GalleryActivity gallery = openGallery(main);
        // Deletes the gallery's current item, the newest capture, then taps OK.
        tap(gallery, R.id.menu_delete);
        confirmDelete();
        // The title drops to 1 / 1 after the scan; the older file and exactly one row remain.
        waitFor(() -> gallery.getTitle().toString().equals("1 / 1"));
        assertFalse(new File(newest).exists());
        assertTrue(new File(older).exists());
        assertEquals(1, rows(main));
    }

    @Test
    public void infoShowsTheImageValuesAndWhereItWasTaken() {
        Context app = RuntimeEnvironment.getApplication();
        // The user turned location saving on earlier, and allowed the location then.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location saving on, semi-glossy emissivity, the rainbow palette.
        app.getSharedPreferences("myflir_preferences", 0).edit().putBoolean("save_location", true)
                .putInt("emissivity_index", 2).putString("preview_palette", "rainbow.pal").apply();
        // launch clears the SettingsManager singleton, so the preferences written above are read
        // on start.
        MainActivity main = launch();
        capture(main);
        GalleryActivity gallery = openGallery(main);
        tap(gallery, R.id.menu_info);
        // Finds the info dialog's root view through its location view.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.location).getRootView();
        assertFalse(text(info, R.id.date).isEmpty());
        // The range reads like 21.3°C to 35.0°C; the pattern allows a leading minus and digits
        // with dots.
        assertTrue(text(info, R.id.temp), text(info, R.id.temp).matches("-?[0-9.]+°C to -?[0-9.]+°C"));
        // Emissivity index 2 shows as 0.6 (Semi-glossy), and the rainbow file shows as its
        // localized palette name.
        assertEquals("0.6 (Semi-glossy)", text(info, R.id.emissivity));
        assertEquals(app.getString(R.string.palette_name_rainbow), text(info, R.id.palette));
        MapView map = (MapView) info.findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The map is centred on AppLauncher's coordinates to within 0.001 degrees.
        assertEquals(AppLauncher.LATITUDE, map.getMapCenter().getLatitude(), 1e-3);
        assertEquals(AppLauncher.LONGITUDE, map.getMapCenter().getLongitude(), 1e-3);
    }

    @Test
    public void toolsSendsThePhotoToTheViewerApp() {
        MainActivity main = launch();
        String path = capture(main);
        GalleryActivity gallery = openGallery(main);
        tap(gallery, R.id.menu_tools);
        // Tools sends a file URI of the JPEG straight to the viewer package, with no chooser in
        // between.
        Intent send = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.zentetor.viewer", send.getPackage());
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(new File(path)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editOpensTheEditorOnTheFile() {
        MainActivity main = launch();
        String path = capture(main);
        GalleryActivity gallery = openGallery(main);
        tap(gallery, R.id.menu_edit);
        Intent edit = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("file://" + path, edit.getDataString());
    }

    @Test
    public void exportOpensTheReportWithThatImage() {
        MainActivity main = launch();
        String path = capture(main);
        GalleryActivity gallery = openGallery(main);
        tap(gallery, R.id.menu_export);
        Intent report = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report gets the one path as a string array under extra_paths.
        assertArrayEquals(new String[]{path}, report.getStringArrayExtra("extra_paths"));
    }

    @Test
    public void helpOpensTheHelpTopics() {
        MainActivity main = launch();
        capture(main);
        GalleryActivity gallery = openGallery(main);
        // Help sits on the action bar, not the split bar; it opens SettingsActivity with
        // HelpFragment named in the fragment extra and shown in the content view.
        assertTrue(barMenu(gallery).performIdentifierAction(R.id.menu_help, 0));
        SettingsActivity settings = next(gallery, SettingsActivity.class);
        assertEquals(HelpFragment.class.getName(), settings.getIntent().getStringExtra("fragment"));
        assertTrue(settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof HelpFragment);
    }

    @Test
    public void tutorialShowsOnTheFirstOpenOnly() {
        MainActivity main = launch();
        capture(main);
        GalleryActivity first = openGallery(main);
        View overlay = first.findViewById(R.id.gallery_tutorial_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The flag is already set while the overlay first shows, before any tap.
        assertTrue(SettingsManager.getInstance(main).wasGalleryTutorialShown());
        overlay.performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // 600 ms of run pass before reopening, and the second gallery keeps the overlay hidden.
        AppLauncher.run(600);
        GalleryActivity second = openGallery(main);
        assertEquals(View.GONE, second.findViewById(R.id.gallery_tutorial_overlay).getVisibility());
    }

    @Test
    public void galleryButtonShowsTheLatestItem() {
        MainActivity main = launch();
        ImageView button = (ImageView) main.findViewById(R.id.galleryButton);
        // The bitmap before any capture, possibly null; each capture must swap in a different,
        // non-null bitmap.
        Bitmap placeholder = bitmap(button);
        capture(main);
        waitFor(() -> bitmap(button) != null && bitmap(button) != placeholder);
        Bitmap first = bitmap(button);
        capture(main);
        waitFor(() -> bitmap(button) != null && bitmap(button) != first);
    }

    // ---- the user's steps, shared with LibraryJobsTest

    /**
     * Starts the app on a phone whose media directory is empty, or holds one plain (non-IR) JPEG
     * from elsewhere last modified at the given times.
     */
    public static MainActivity launch(long... plainJpegs) {
        // A new process: the settings are read afresh.
        ReflectionHelpers.setStaticField(SettingsManager.class, "mInstance", null);
        File dir = MediaContract.getExternalDirectory();
        for (File file : dir.listFiles()) {
            // Deleting every file leaves an empty directory before any plain JPEGs are written.
            file.delete();
        }
        for (int i = 0; i < plainJpegs.length; i++) {
            // Names run IMG_plain0.jpg, IMG_plain1.jpg and so on, one 64x48 JPEG at quality 90 for
            // each time given.
            File file = new File(dir, "IMG_plain" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                // A write failure fails the test as an AssertionError, so launch needs no throws
                // clause.
                throw new AssertionError(e);
            }
            // Set after the stream has closed, so the write itself cannot move the time on.
            file.setLastModified(plainJpegs[i]);
        }
        return AppLauncher.launch().get();
    }

    /** The user takes a photo with the live screen's shutter; returns its file once indexed. */
    public static String capture(MainActivity main) {
        // Counts rows first so the wait can tell when the new photo has been indexed.
        int before = rows(main);
        View shutter = main.findViewById(R.id.shutter);
        shutter.performClick();
        // Ready means the shutter is enabled again and a row was added; the path then comes from
        // the latest-media URI.
        waitFor(() -> shutter.isEnabled() && rows(main) > before);
        Cursor cursor = main.getContentResolver().query(MediaContract.buildLatestMediaUri(), new String[]{"path"}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    /** Taps the live screen's gallery button and opens the gallery as the system would. */
    public static GalleryActivity openGallery(MainActivity main) {
        main.findViewById(R.id.galleryButton).performClick();
        GalleryActivity gallery = next(main, GalleryActivity.class);
        // Either the gallery finished, as it does with nothing to show, or its title shows a
        // position.
        waitFor(() -> gallery.isFinishing() || gallery.getTitle().toString().contains("/"));
        return gallery;
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds and sets up the activity from the captured intent, so it sees the same data and
        // extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps OK in the delete dialog; the system runs the media scanner the app starts. */
    public static void confirmDelete() {
        // Idles first so the dialog is showing before its OK button is looked up.
        AppLauncher.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        AppLauncher.runStartedServices();
    }

    public static int rows(Context context) {
        // With a null projection and no selection, every row under the media directory URI counts.
        Cursor cursor = context.getContentResolver().query(MediaContract.buildMediaDirUri(), null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public static void waitFor(BooleanSupplier condition) {
        // Up to 300 rounds of AppLauncher.run(100); the condition is checked once more afterwards,
        // so a timeout fails as an assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            AppLauncher.run(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The menu the action bar shows. */
    public static Menu barMenu(Activity activity) {
        // Idles first so the menu is built before the action bar's toolbar is read.
        AppLauncher.idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Menu splitMenu(GalleryActivity gallery) {
        return ((Toolbar) gallery.findViewById(R.id.splitBar)).getMenu();
    }

    private static void tap(GalleryActivity gallery, int id) {
        // Fails when no item has that id, then idles so the action's results are in place.
        assertTrue(splitMenu(gallery).performIdentifierAction(id, 0));
        AppLauncher.idle();
    }

    private static Bitmap bitmap(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Gives null for a missing or non-bitmap drawable, which lets waitFor compare bitmaps by
        // identity.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
