/*
 * Drives the report screen end to end under Robolectric. Helpers reach ReportActivity either from
 * the gallery's export item on one new photo or from the library with two photos selected, then
 * poll until all four template previews are drawn. A tap on a template preview puts a
 * ReportFragment into android.R.id.content whose arguments carry the images, title, comments and
 * output path. The tests then wait until the empty view is gone and read the temp or saved PDF
 * back with PDFBox to count pages. The shared sApp is closed after every test.
 */
package com.zentetor.monarch.ui.report;

import static com.zentetor.monarch.ui.edit.EditJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.AppLauncher;
import com.zentetor.monarch.R;
import com.zentetor.monarch.report.ViewTemplate;
import com.zentetor.monarch.ui.gallery.GalleryActivity;
import com.zentetor.monarch.ui.library.LibraryActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The report jobs (R1-R3) on photos taken with the stand-in camera, from the gallery and the
 * library; PDFs are read back with PDFBox.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {
    /**
     * Ids of the four template preview buttons, from template one to four; waitForPreviews polls
     * each of them and r1 checks the height of each.
     */
    private static final int[] PREVIEWS = {R.id.previewOneButton, R.id.previewTwoButton,
            R.id.previewThreeButton, R.id.previewFourButton};

    /** The app launched last; closed after each test, so its camera streams into no later test. */
    @After
    public void closeApp() {
        AppLauncher.closeAndReset(sApp);
        // Clearing sApp after closing it means the next test starts with no app reference until it
        // launches one.
        sApp = null;
    }

    /** The gallery's export item on the photo just taken. */
    static ReportActivity reportFromGallery() {
        // One photo means a report of one image, which is why r1 expects exactly one comment
        // field.
        GalleryActivity gallery = openGallery(launchAndTakePhotos(1));
        tapSplitItem(gallery, R.id.menu_export);
        // The activity is returned only after its previews are loaded, so callers can tap a
        // template straight away.
        return waitForPreviews(start(gallery, ReportActivity.class));
    }

    /** Two photos chosen in the library (long press, tap) and exported. */
    static ReportActivity reportFromLibrary() {
        GalleryActivity gallery = openGallery(launchAndTakePhotos(2));
        tapMenu(gallery, R.id.menu_library);
        LibraryActivity library = start(gallery, LibraryActivity.class);
        // The library fills its grid asynchronously, so this polls up to 50 times for at least two
        // cells before cells[1] is read; with fewer cells that index would throw.
        for (int i = 0; i < 50 && cells(library.getWindow().getDecorView()).length < 2; i++) {
            AppLauncher.run(100);
        }
        View[] cells = cells(library.getWindow().getDecorView());
        // The long press on the first cell comes before the plain click on the second; r2 then
        // expects two comment fields, one per chosen photo.
        assertTrue(cells[0].performLongClick());
        cells[1].performClick();
        AppLauncher.idle();
        tapMenu(library, R.id.menu_export);
        return waitForPreviews(start(library, ReportActivity.class));
    }

    /** The library's grid cells, in order. */
    static View[] cells(View view) {
        // A view counts as a cell when R.id.check is its direct child, and the recursion stops
        // there so the cell's own subtree is not searched further.
        if (view.findViewById(R.id.check) != null && view.findViewById(R.id.check).getParent() == view) {
            return new View[]{view};
        }
        // Starts from an empty array and appends each child's cells in child order, giving
        // depth-first layout order; a leaf that is not a cell yields an empty array.
        View[] found = new View[0];
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View[] more = cells(((ViewGroup) view).getChildAt(i));
            // Grows the array by more.length, then copies the new cells into the freed tail; for
            // example, found of length 1 and more of length 2 gives length 3 with more at indices
            // 1 and 2.
            found = Arrays.copyOf(found, found.length + more.length);
            System.arraycopy(more, 0, found, found.length - more.length, more.length);
        }
        return found;
    }

    /**
     * Returns null while the button has no drawable or a drawable that is not a bitmap; the wait
     * loop treats that as not ready yet.
     */
    static Bitmap preview(ReportActivity report, int button) {
        Drawable drawable = ((ImageView) report.findViewById(button)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The user sees the four template previews before choosing. */
    static ReportActivity waitForPreviews(ReportActivity report) {
        for (int button : PREVIEWS) {
            // A preview counts as finished once its bitmap is 1000 pixels wide, with up to 200
            // polls per button; nothing is asserted here, so a missing preview shows up later as a
            // null or a failed comparison.
            for (int i = 0; i < 200 && (preview(report, button) == null || preview(report, button).getWidth() != 1000); i++) {
                AppLauncher.run(100);
            }
        }
        return report;
    }

    static View waitForReport(ReportActivity report) {
        // The empty view stays visible while the report is being built, and GONE is taken as the
        // report being ready; it waits up to 300 rounds, then asserts.
        View empty = report.findViewById(android.R.id.empty);
        for (int i = 0; i < 300 && empty.getVisibility() != View.GONE; i++) {
            AppLauncher.run(100);
        }
        assertEquals(View.GONE, empty.getVisibility());
        return empty;
    }

    static int pages(File pdf) throws IOException {
        // try-with-resources closes the document, so the file is not held open for later checks
        // such as temp(report).exists().
        try (PDDocument document = PDDocument.load(pdf)) {
            return document.getNumberOfPages();
        }
    }

    static int templateLevel(ReportActivity report) {
        // The template menu icon's drawable level follows the chosen template: r1 sees 1 after
        // preview two, r2 sees 3 after preview four and 0 after the menu tap.
        return shadowOf(report).getOptionsMenu().findItem(R.id.menu_template).getIcon().getLevel();
    }

    static File temp(ReportActivity report) {
        // The working PDF in the external cache; r3 expects it to be gone once the report is
        // saved.
        return new File(report.getExternalCacheDir(), "temp.pdf");
    }

    @Test
    public void r1_chosenTemplateTitleAndCommentsGoToTheReport() {
        ReportActivity report = reportFromGallery();
        // The paths passed in the intent must equal the photos just taken, in the same order.
        String[] images = report.getIntent().getStringArrayExtra(ReportActivity.EXTRA_PATHS);
        assertArrayEquals(photos().toArray(), images);
        for (int button : PREVIEWS) {
            assertEquals(1333, preview(report, button).getHeight()); // the template previews
        }
        ViewGroup comments = (ViewGroup) report.findViewById(R.id.reportCommentsContainer);
        assertEquals(1, comments.getChildCount());
        ((EditText) report.findViewById(R.id.reportTitle)).setText("Roof");
        ((EditText) comments.getChildAt(0)).setText("North corner");
        // The title and the first comment are set before the template tap, so the fragment's
        // arguments already hold them.
        report.findViewById(R.id.previewTwoButton).performClick();
        AppLauncher.idle();

        Fragment shown = report.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(shown instanceof ReportFragment);
        assertArrayEquals(images, shown.getArguments().getStringArray("images"));
        assertEquals("Roof", shown.getArguments().getString("title"));
        assertEquals("North corner", shown.getArguments().getCharSequenceArray("comments")[0].toString());
        File output = new File(shown.getArguments().getString("path"));
        // The output goes to the public Documents directory, under a name made of Report_, eight
        // digits, a T, six digits and .pdf.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), output.getParentFile());
        assertTrue(output.getName().matches("Report_\\d{8}T\\d{6}\\.pdf"));
        assertEquals(1, templateLevel(report));
        waitForReport(report);
    }

    @Test
    public void r2_reportHasAPagePerImageAndTheTemplateCycles() throws Exception {
        ReportActivity report = reportFromLibrary();
        assertEquals(2, ((ViewGroup) report.findViewById(R.id.reportCommentsContainer)).getChildCount());
        // Two library photos give two comment fields; template four must then produce two PDF
        // pages and two pager pages, one per image.
        report.findViewById(R.id.previewFourButton).performClick();
        AppLauncher.idle();
        waitForReport(report);
        assertEquals(2, pages(temp(report)));
        assertEquals(2, ((ViewPager) report.findViewById(R.id.preview)).getAdapter().getCount());
        assertEquals(3, templateLevel(report));

        // The menu tap moves the level from 3 back to 0, so the template cycle wraps after the
        // fourth one, and the rebuilt report keeps its page count.
        tapMenu(report, R.id.menu_template);
        assertEquals(0, templateLevel(report));
        waitForReport(report);
        assertEquals(2, pages(temp(report)));
    }

    @Test
    public void r3_savedReportIsAPdfInDocumentsWithAPagePerImage() throws Exception {
        ReportActivity report = reportFromLibrary();
        report.findViewById(R.id.previewOneButton).performClick();
        AppLauncher.idle();
        waitForReport(report);
        // The target path is read before saving, because the save finishes the activity.
        String path = report.getSupportFragmentManager().findFragmentById(android.R.id.content).getArguments().getString("path");
        tapMenu(report, R.id.menu_save);

        assertEquals(2, pages(new File(path)));
        // After saving, the target file holds both pages and the temp file no longer exists.
        assertFalse(temp(report).exists());
        // The save also starts an ACTION_VIEW intent on the file's URI with type application/pdf,
        // and the report screen is finishing.
        Intent view = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(path)), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue(report.isFinishing());
    }

    /** Issue 11: each template preview is drawn as the report's only page. */
    @Test
    public void templatePreviewFooterReadsPage1Of1() {
        ReportActivity report = reportFromGallery();
        // Template one is drawn straight into a white 1000x1333 bitmap, the size the previews
        // reach, and that bitmap must match the first preview pixel for pixel. prepare(1) comes
        // before draw(1, ...) so that one page is the total.
        ViewTemplate template = new ViewTemplate(report, R.layout.pdf_page_include_template_one);
        Bitmap page = Bitmap.createBitmap(1000, 1333, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        template.prepare(1);
        template.draw(1, canvas, FlirImage.getInstance(report), null);
        assertTrue(page.sameAs(preview(report, R.id.previewOneButton)));
    }

    /** The gallery's export item on the photo just taken, the report screen built with its controller. */
    static ActivityController<ReportActivity> reportControllerFromGallery() {
        GalleryActivity gallery = openGallery(launchAndTakePhotos(1));
        tapSplitItem(gallery, R.id.menu_export);
        // The activity is built from the intent the gallery started, through a controller, so that
        // tests can recreate, pause and resume it; setup runs it through to resumed.
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class,
                shadowOf(gallery).getNextStartedActivity()).setup();
        waitForPreviews(controller.get());
        return controller;
    }

    /** After the report screen is recreated (turned), a template tap makes the report. */
    @Test
    public void r4_recreatedReportScreenTakesATemplate() throws Exception {
        ActivityController<ReportActivity> controller = reportControllerFromGallery();
        // recreate replaces the activity instance, so the previews are awaited again on
        // controller.get() rather than on the old object.
        controller.recreate();
        ReportActivity report = waitForPreviews(controller.get());
        report.findViewById(R.id.previewOneButton).performClick();
        AppLauncher.idle();
        assertTrue(report.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ReportFragment);
        waitForReport(report);
        assertEquals(1, pages(temp(report)));
    }

    /** A page file an earlier run left behind stays out of the report. */
    @Test
    public void r5_leftoverPageFileStaysOutOfTheReport() throws Exception {
        ReportActivity report = reportFromGallery();
        // Plants a one-page temp_1.pdf in the pdf cache folder before the template tap; the report
        // of the single photo must still have one page, so the leftover file is not merged in.
        File cache = new File(report.getExternalCacheDir(), "pdf");
        cache.mkdirs();
        try (PDDocument leftover = new PDDocument()) {
            leftover.addPage(new PDPage());
            leftover.save(new File(cache, "temp_1.pdf"));
        }
        report.findViewById(R.id.previewOneButton).performClick();
        AppLauncher.idle();
        waitForReport(report);
        assertEquals(1, pages(temp(report)));
        assertEquals(1, ((ViewPager) report.findViewById(R.id.preview)).getAdapter().getCount());
    }

    /** A save that first asks for storage permission saves the report once allowed. */
    @Test
    public void r6_saveAfterThePermissionPromptSavesTheReport() throws Exception {
        ActivityController<ReportActivity> controller = reportControllerFromGallery();
        ReportActivity report = controller.get();
        report.findViewById(R.id.previewOneButton).performClick();
        AppLauncher.idle();
        waitForReport(report);
        String path = report.getSupportFragmentManager().findFragmentById(android.R.id.content).getArguments().getString("path");
        // With write permission denied, the save cannot write yet, so the file must not exist
        // before the prompt is answered.
        shadowOf(report.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tapMenu(report, R.id.menu_save);
        assertFalse(new File(path).exists());
        // The system's prompt covers the screen while the user allows it.
        controller.pause();
        // answerDialogs answers the pending permission request; the file is checked right after
        // resume, so the save has to complete by then.
        AppLauncher.answerDialogs();
        controller.resume();
        assertEquals(1, pages(new File(path)));
        assertTrue(report.isFinishing());
    }
}
