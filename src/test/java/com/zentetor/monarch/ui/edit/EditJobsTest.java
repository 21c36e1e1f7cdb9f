/*
 * Exercises the photo editor end to end. launchAndTakePhotos starts the app and takes photos with
 * the shutter, while openGallery and start follow the started intents and build each next activity
 * as the system would. The tests then drive EditImageActivity through menus, taps, long presses
 * and typed values. Results are read back from the shared FlirImage instance, which holds the
 * loaded file, its measurements and its settings, and from the bytes and times of files on disk.
 * sApp keeps the launched app so that the @After hook can close it and reset AppLauncher between
 * tests.
 */
package com.zentetor.monarch.ui.edit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.ui.MainActivity;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.utils.FileUtils;
import com.zentetor.monarch.widget.FlirView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The edit jobs (E1-E6) on photos taken with the stand-in camera through the live screen. */
@RunWith(RobolectricTestRunner.class)
public class EditJobsTest {

    /** The app launched last; closed after each test, so its camera streams into no later test. */
    public static ActivityController<MainActivity> sApp;

    @After
    public void closeApp() {
        // Runs after every test, failed ones too, then clears the static field so no stale
        // controller carries over.
        AppLauncher.closeAndReset(sApp);
        sApp = null;
    }

    /** Launches the app and takes n photos with the live screen's shutter. */
    public static MainActivity launchAndTakePhotos(int n) {
        for (String path : photos()) {
            new File(path).delete(); // a phone with no photos (the media directory outlives a test here)
        }
        // sApp is set before any shutter tap, so closeApp can still close the app if the photo
        // loop fails its assertion.
        sApp = AppLauncher.launch();
        MainActivity main = sApp.get();
        View shutter = main.findViewById(R.id.shutter);
        for (int k = 0; k < n; k++) {
            if (k > 0) {
                AppLauncher.run(1000); // photo files are named by the second
            }
            shutter.performClick();
            // After each tap, waits until the shutter is enabled again and one more .jpg exists,
            // for up to 150 rounds of run(100); the count check after the loop catches a photo
            // that never arrived.
            for (int i = 0; i < 150 && !(shutter.isEnabled() && photos().size() > k); i++) {
                AppLauncher.run(100);
            }
        }
        assertEquals(n, photos().size());
        return main;
    }

    public static List<String> photos() {
        List<String> paths = new ArrayList<>();
        // listFiles gives null when the directory cannot be listed; that case counts as no photos.
        File[] files = MediaContract.getExternalDirectory().listFiles();
        for (File file : files == null ? new File[0] : files) {
            // Only names ending in .jpg count, so other media in the directory is ignored.
            if (file.getName().endsWith(".jpg")) {
                paths.add(file.getPath());
            }
        }
        return paths;
    }

    /** The live screen's gallery button; the gallery started as the system starts it. */
    public static GalleryActivity openGallery(MainActivity main) {
        main.findViewById(R.id.galleryButton).performClick();
        GalleryActivity gallery = start(main, GalleryActivity.class);
        // The gallery's title gains a slash, as in 1 / 2, once it counts its items; waits up to 50
        // rounds of run(100) for it.
        for (int i = 0; i < 50 && !gallery.getTitle().toString().contains("/"); i++) {
            AppLauncher.run(100);
        }
        return gallery;
    }

    /** A tap on an item of the gallery's split bar. */
    public static void tapSplitItem(Activity gallery, int id) {
        // performIdentifierAction returns false when no item has that id, which fails the assert.
        assertTrue(((Toolbar) gallery.findViewById(R.id.splitBar)).getMenu().performIdentifierAction(id, 0));
    }

    /** A tap on an item of the activity's options menu. */
    public static void tapMenu(Activity activity, int id) {
        // Goes through the options menu Robolectric recorded for the activity, then idles so the
        // item's effects are in place.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0));
        AppLauncher.idle();
    }

    /** The activity that from started last, built as the system would. */
    public static <T extends Activity> T start(Activity from, Class<T> cls) {
        // Takes the next intent the activity started, checks that it targets cls, and builds the
        // activity from that very intent so its data and extras arrive intact.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppLauncher.idle();
        return activity;
    }

    /**
     * Takes one photo, opens it in the gallery and taps Edit, returning the editor on that photo.
     */
    static EditImageActivity editFromGallery() {
        GalleryActivity gallery = openGallery(launchAndTakePhotos(1));
        tapSplitItem(gallery, R.id.menu_edit);
        return start(gallery, EditImageActivity.class);
    }

    static FlirImage image() {
        // The tests read every edit back from this instance, obtained with the application
        // context.
        return FlirImage.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the first enabled measurement of the type. Rectangles must also match fullScene;
     * other kinds ignore that flag. Returns null when nothing matches.
     */
    static <T extends Measurement> T enabled(Class<T> type, boolean fullScene) {
        for (Measurement m : image().getMeasurements()) {
            if (type.isInstance(m) && m.isEnabled()
                    && (!(m instanceof RectMeasurement) || ((RectMeasurement) m).isFullScene() == fullScene)) {
                return type.cast(m);
            }
        }
        return null;
    }

    static double kelvin(Measurement m) {
        return m.getTemperature(TempUnit.KELVIN);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now; the trailing 0 is the meta state.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Long press on a view (view coordinates). */
    static void longPress(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Holds the press 200 ms past the platform's long-press timeout before lifting, so a long
        // press fires rather than a tap.
        AppLauncher.run(ViewConfiguration.getLongPressTimeout() + 200);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static void choosePalette(EditImageActivity edit, int paletteView) {
        tapMenu(edit, R.id.menu_palette);
        AppLauncher.run(800); // the chooser takes taps 700 ms after it shows
        // The editor fragment fills the content view, and the palette chooser is its first child
        // fragment.
        Fragment editor = edit.getSupportFragmentManager().findFragmentById(android.R.id.content);
        View choice = editor.getChildFragmentManager().getFragments().get(0).getView().findViewById(paletteView);
        // Its preview shows the whole image.
        ImageView preview = (ImageView) choice.findViewById(R.id.paletteImage);
        // Maps the drawable's bounds through the image matrix into view space, giving the area the
        // preview actually draws.
        RectF shown = new RectF(preview.getDrawable().getBounds());
        preview.getImageMatrix().mapRect(shown);
        // The drawn area must fit the view in width and height; on failure the message shows the
        // rectangle.
        assertTrue(shown.toString(), shown.width() <= preview.getWidth() && shown.height() <= preview.getHeight());
        choice.performClick();
        AppLauncher.idle();
    }

    /** Long press on the scale's top label, the value typed, the keyboard's Done. */
    static void enterSpanMax(EditImageActivity edit, String value) {
        TextView max = (TextView) edit.findViewById(R.id.maxText);
        // Presses at (5, 5) in the label's own coordinates before the value is typed and Done is
        // sent.
        longPress(max, 5, 5);
        max.setText(value);
        max.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppLauncher.idle();
    }

    @Test
    public void e1_opensAPhotoFromTheGalleryAndFromOtherAppsAndRefusesANonIrJpeg() throws Exception {
        EditImageActivity edit = editFromGallery();
        String path = photos().get(0);
        // The editor has loaded the gallery's only photo into the shared image.
        assertEquals(path, image().getLoadedFile());
        assertNotNull(((FlirView) edit.findViewById(R.id.preview)).getTopBitmap());

        // Another app's content URI: edited in a copy, written back when the editor pauses. The
        // phone's shared storage is where the media directory is (Robolectric moves it per test).
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtils.PICTURES_ROOT_DIR).getParentFile().getParentFile().toPath());
        // A content URI for the photo from the app's FileProvider authority, the form another app
        // would pass with ACTION_EDIT.
        Uri content = FileProvider.getUriForFile(edit, "com.zentetor.halo.fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(content, "image/jpeg");
        // resolveActivity confirms that an image/jpeg ACTION_EDIT reaches EditImageActivity.
        assertEquals(EditImageActivity.class.getName(),
                edit.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<EditImageActivity> outside = Robolectric.buildActivity(EditImageActivity.class, intent).setup();
        // The loaded file is now the copy, and the next line checks that it sits directly in the
        // external cache directory.
        File copy = new File(image().getLoadedFile());
        assertEquals(edit.getExternalCacheDir(), copy.getParentFile());
        // The home button in the custom action bar view saves to the copy; its bytes are read
        // before pause so they can be compared with the original path afterwards.
        outside.get().getSupportActionBar().getCustomView().findViewById(android.R.id.home).performClick();
        byte[] saved = Files.readAllBytes(copy.toPath());
        outside.pause();
        // After pause the original path holds exactly the saved bytes, the copy is gone and the
        // file still carries thermal data.
        assertArrayEquals(saved, Files.readAllBytes(new File(path).toPath()));
        assertFalse(copy.exists());
        assertTrue(FlirImage.isImageIR(path));

        // A JPEG without thermal data.
        File plain = new File(edit.getExternalCacheDir(), "plain.jpg");
        try (FileOutputStream out = new FileOutputStream(plain)) {
            // An 8x8 bitmap compressed as JPEG at quality 90 has no thermal data, so the editor
            // must refuse it.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        EditImageActivity refused = Robolectric.buildActivity(EditImageActivity.class,
                new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(plain), "image/jpeg")).setup().get();
        // Refusal means the toast_load_invalid_ir toast plus the editor finishing itself.
        assertEquals(edit.getString(R.string.toast_load_invalid_ir), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }

    @Test
    public void e2_spotBoxAndFullSceneMeasureTheStoredGridAndTheDialogDeletes() {
        EditImageActivity edit = editFromGallery();
        View items = edit.findViewById(R.id.measurement_items);
        tapMenu(edit, R.id.menu_spot);
        assertEquals(View.VISIBLE, items.getVisibility());
        // The three taps add a spot, a box and a full-scene rectangle to the image.
        items.findViewById(R.id.spotImage).performClick();
        items.findViewById(R.id.boxImage).performClick();
        items.findViewById(R.id.fullImage).performClick();

        SpotMeasurement spot = enabled(SpotMeasurement.class, false);
        RectMeasurement box = enabled(RectMeasurement.class, false);
        RectMeasurement full = enabled(RectMeasurement.class, true);
        assertEquals(120, spot.getX());
        assertEquals(160, spot.getY());
        // 88 plus half the 64 width is 88 + 32 = 120, the spot's x, so the box is centred on the
        // spot across; its y of 128 is 32 above the spot's 160.
        assertEquals(88, box.getX());
        assertEquals(128, box.getY());
        assertEquals(64, box.getWidth());
        // The full-scene rectangle's hot and cold spots equal the image's extremes to within 1e-9
        // K.
        assertEquals(image().getMaxTemperature(), kelvin(full.getHotSpot()), 1e-9);
        assertEquals(image().getMinTemperature(), kelvin(full.getColdSpot()), 1e-9);
        // The box covers the spot's pixel; its mean lies within its own extremes.
        assertTrue(kelvin(box.getColdSpot()) <= kelvin(spot) && kelvin(spot) <= kelvin(box.getHotSpot()));
        assertTrue(kelvin(box.getColdSpot()) < kelvin(box) && kelvin(box) < kelvin(box.getHotSpot()));

        FlirView preview = (FlirView) edit.findViewById(R.id.preview);
        // Adding 0.5 aims at the centre of the spot's IR pixel, and multiplying by the view size
        // over the raw IR size turns IR pixel coordinates into view coordinates.
        longPress(preview, (spot.getX() + 0.5f) * preview.getWidth() / image().getRawIRWidth(),
                (spot.getY() + 0.5f) * preview.getHeight() / image().getRawIRHeight());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertFalse(spot.isEnabled());
        // After confirming, the spot is disabled and the vibrator's last request was 250 ms.
        assertEquals(250, shadowOf((Vibrator) edit.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void e3_fusionButtonsSetTheImagesMode() {
        EditImageActivity edit = editFromGallery();
        View modes = edit.findViewById(R.id.MSX_IRONLY_LAYOUT);
        tapMenu(edit, R.id.msx_ironly);
        assertEquals(View.VISIBLE, modes.getVisibility());
        // Each button sets the shared image's fusion mode at once, DC first and then MSX.
        modes.findViewById(R.id.image_mode_dc_btn).performClick();
        assertEquals(FlirImage.FUSION_MODE_DC, image().getFusionMode());
        modes.findViewById(R.id.MSX).performClick();
        assertEquals(FlirImage.FUSION_MODE_MSX, image().getFusionMode());
    }

    @Test
    public void e4_chosenPaletteBecomesTheImagesPalette() {
        EditImageActivity edit = editFromGallery();
        choosePalette(edit, R.id.rainbow);
        // The rainbow choice is stored as its palette file name, and the chooser fragment is gone
        // from the editor afterwards.
        assertEquals("rainbow.pal", image().getPaletteName());
        Fragment editor = edit.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(editor.getChildFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void e5_spanEnteredOnTheScaleBecomesTheImagesSpan() {
        EditImageActivity edit = editFromGallery();
        // The lower end is kept so it can be checked as unchanged, within 0.05 K.
        double min = image().getSpanMinTemperature();
        enterSpanMax(edit, "30");
        // 30 typed in Celsius is 30 + 273.15 = 303.15 K, and the label shows it with one decimal.
        assertEquals(303.15, image().getSpanMaxTemperature(), 1e-3);
        assertEquals(min, image().getSpanMinTemperature(), 0.05);
        assertEquals("30.0°C", ((TextView) edit.findViewById(R.id.maxText)).getText().toString());
    }

    @Test
    public void e6_saveOnBackOverwritesThePhotoWithTheEdits() throws Exception {
        EditImageActivity edit = editFromGallery();
        String path = image().getLoadedFile();
        // The modification time before the edits; saving must make it strictly later.
        long modified = new File(path).lastModified();
        tapMenu(edit, R.id.menu_spot);
        edit.findViewById(R.id.spotImage).performClick();
        choosePalette(edit, R.id.lava);
        enterSpanMax(edit, "30");
        AppLauncher.run(1000); // a newer modification time

        // Back asks whether to save; the positive button writes to the same path and finishes the
        // editor.
        edit.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle();
        assertTrue(edit.isFinishing());
        assertTrue(new File(path).lastModified() > modified);
        assertTrue(FlirImage.isImageIR(path));
        // Reloading from disk shows that the palette, the span and the spot were written into the
        // file itself.
        image().load(path);
        assertEquals("lava.pal", image().getPaletteName());
        assertEquals(303.15, image().getSpanMaxTemperature(), 1e-3);
        SpotMeasurement spot = enabled(SpotMeasurement.class, false);
        assertEquals(120, spot.getX());
        assertEquals(160, spot.getY());
    }

    /** A recreated (turned) editor shows one scale, and that scale takes a value. */
    @Test
    public void e7_recreatedEditorShowsOneScaleThatTakesAValue() {
        GalleryActivity gallery = openGallery(launchAndTakePhotos(1));
        tapSplitItem(gallery, R.id.menu_edit);
        // Built by hand instead of through start, so the controller stays available for recreate.
        ActivityController<EditImageActivity> editor = Robolectric.buildActivity(EditImageActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup();
        AppLauncher.idle();
        // recreate destroys and rebuilds the activity; the restored fragments must not add a
        // second IRScaleFragment.
        editor.recreate();
        AppLauncher.idle();
        int scales = 0;
        // Counts IRScaleFragment instances among the editor's top-level fragments.
        for (Fragment fragment : editor.get().getSupportFragmentManager().getFragments()) {
            scales += fragment instanceof IRScaleFragment ? 1 : 0;
        }
        assertEquals(1, scales);
        // The rebuilt editor's label must still apply a value to the image and show it.
        enterSpanMax(editor.get(), "30");
        assertEquals(303.15, image().getSpanMaxTemperature(), 1e-3);
        assertEquals("30.0°C", ((TextView) editor.get().findViewById(R.id.maxText)).getText().toString());
    }

    /** Edits of another app's photo made after the editor turned are written back. */
    @Test
    public void e8_editsMadeAfterTheEditorTurnsAreWrittenBack() throws Exception {
        MainActivity main = launchAndTakePhotos(1);
        String path = photos().get(0);
        byte[] original = Files.readAllBytes(new File(path).toPath());
        // Opens the photo through the FileProvider, so the editor works on a copy as in e1.
        Uri content = FileProvider.getUriForFile(main, "com.zentetor.halo.fileprovider", new File(path));
        ActivityController<EditImageActivity> outside = Robolectric.buildActivity(EditImageActivity.class,
                new Intent(Intent.ACTION_EDIT).setDataAndType(content, "image/jpeg")).setup();
        // The copy's path is taken before recreate; the test later checks that this same file was
        // written and then removed.
        File copy = new File(image().getLoadedFile());
        outside.recreate();
        AppLauncher.idle();
        EditImageActivity edit = outside.get();
        tapMenu(edit, R.id.menu_spot);
        edit.findViewById(R.id.spotImage).performClick();
        edit.getSupportActionBar().getCustomView().findViewById(android.R.id.home).performClick();
        byte[] saved = Files.readAllBytes(copy.toPath());
        // After the home button the copy differs from the original, so the spot added after
        // recreate was saved into it.
        assertFalse(Arrays.equals(original, saved));
        outside.pause();
        assertArrayEquals(saved, Files.readAllBytes(new File(path).toPath()));
        assertFalse(copy.exists());
    }

    /** Another app's photos, shared for reading only. */
    public static class ReadOnlyPhotos extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!"r".equals(mode)) {
                throw new FileNotFoundException("Read only: " + uri);
            }
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The remaining operations do nothing: query gives null, insert null, delete and
            // update 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Edits of a photo its app shares for reading only are saved as a new photo. */
    @Test
    public void e9_editsOfAReadOnlyPhotoAreSavedAsANewPhoto() throws Exception {
        launchAndTakePhotos(1);
        String path = photos().get(0);
        byte[] original = Files.readAllBytes(new File(path).toPath());
        // Registers ReadOnlyPhotos under the authority the URI below uses, so the editor can read
        // the photo but cannot write it back.
        Robolectric.setupContentProvider(ReadOnlyPhotos.class, "com.example.photos");
        ActivityController<EditImageActivity> outside = Robolectric.buildActivity(EditImageActivity.class,
                new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.parse("content://com.example.photos" + path), "image/jpeg")).setup();
        EditImageActivity edit = outside.get();
        tapMenu(edit, R.id.menu_spot);
        edit.findViewById(R.id.spotImage).performClick();
        edit.getSupportActionBar().getCustomView().findViewById(android.R.id.home).performClick();
        outside.pause();
        // The original bytes are untouched, and exactly one other .jpg appears beside it carrying
        // the enabled spot.
        assertArrayEquals(original, Files.readAllBytes(new File(path).toPath()));
        List<String> now = photos();
        // remove(Object) on a List<String> removes by value here, not by index.
        now.remove(path);
        assertEquals(1, now.size());
        image().load(now.get(0));
        assertNotNull(enabled(SpotMeasurement.class, false));
    }

    /** Back on a label being edited keeps its value, and a tap then locks it. */
    @Test
    public void e10_backOnAScaleLabelKeepsItsValueAndATapThenLocksIt() {
        EditImageActivity edit = editFromGallery();
        TextView max = (TextView) edit.findViewById(R.id.maxText);
        // The label's text before editing, which Back must restore.
        String shown = max.getText().toString();
        longPress(max, 5, 5);
        max.setText("31");
        // dispatchKeyEventPreIme sends Back ahead of the input method; the typed 31 must be
        // discarded.
        edit.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppLauncher.idle();
        assertEquals(shown, max.getText().toString());
        // A plain tap, down then up at (5, 5), followed by 400 ms of AppLauncher.run, must show
        // the max lock icon.
        touch(max, MotionEvent.ACTION_DOWN, 5, 5);
        touch(max, MotionEvent.ACTION_UP, 5, 5);
        AppLauncher.run(400);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ir_lockImageMax).getVisibility());
    }
}
