package com.zentetor.monarch.ui.report;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.BaseFragment;
import com.zentetor.monarch.report.ReportGenerator;
import com.zentetor.monarch.report.ViewTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * A fragment which generates PDF reports and allows the user to preview and save these reports.
 */
public class ReportFragment extends BaseFragment {

    /**
     * Array position is the template index. ReportActivity's buttons, changeTemplate's cycling and
     * the menu icon level all rely on this order.
     */
    private static final int[] mTemplates = {R.layout.pdf_page_include_template_one,
            R.layout.pdf_page_include_template_two,
            R.layout.pdf_page_include_template_three,
            R.layout.pdf_page_include_template_four};
    /**
     * A pager that easily enables paging between view items.
     */
    private ViewPager mPreview;

    /**
     * A pre-made view (in the default layout) that indicates an empty view. In this case, report
     * generation in progress.
     */
    private View mEmpty;

    /**
     * An array of bitmaps for displaying PDF preview.
     *
     */
    private Bitmap[] mPreviewImages = new Bitmap[0];

    private int mTemplateIndex = 0;

    /**
     * An instance of the AsyncTask class that generates report / preview in idle time (no UI freezes)
     */
    private ReportGenerationTask mTask;

    /**
     * An out-of-range template keeps index 0. The index is stored only in the field, not in the
     * arguments. It survives configuration changes through setRetainInstance.
     */
    public static ReportFragment newInstance(int template, String title, String path, String[] images, CharSequence[] comments) {
        Bundle arguments = new Bundle();
        arguments.putStringArray("images", images);
        arguments.putCharSequenceArray("comments", comments);
        arguments.putString("path", path);
        arguments.putString("title", title);
        ReportFragment fragment = new ReportFragment();
        if (template >= 0 && template < mTemplates.length){
            fragment.mTemplateIndex = template;
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain instance so mTask does not get recreated on config changes.
        setRetainInstance(true);
        // Set menu
        setHasOptionsMenu(true);


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);



        mPreview = (ViewPager) view.findViewById(R.id.preview);
        mEmpty = view.findViewById(android.R.id.empty);
        // Show page margin of 4dp
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mPreview.setPageMargin(margin);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mTask is null only on first creation because the instance is retained. A task still
        // running will call preview() itself from onPostExecute.
        if (mTask == null) {
            // Task does not exist: generate report from default template
            generate(mTemplates[mTemplateIndex]);

        } else if (mTask.getStatus() == AsyncTask.Status.FINISHED) {
            // Task finished: activity re-launched after config change: display task result.
            preview();

        }
    }

    // -------------------------------------------------------------------------------------------|

    /**
     * Generates (in background) PDF report with named template.
     *
     * @param layout Template layout resource
     */
    void generate(int layout) {
        // Get inputs / environment data for report
        mEmpty.setVisibility(View.VISIBLE);
        // Clears old pages while regenerating. The visible empty view also hides the export menu
        // group through onPrepareOptionsMenu.
        mPreview.setAdapter(null);
        Bundle arguments = getArguments();
        String[] images = arguments.getStringArray("images");
        String reportTitle = arguments.getString("title");
        // Each task writes to the same cache file, overwriting the previous report.
        mTask = new ReportGenerationTask(getCacheFile(), layout, reportTitle, images);
        mTask.execute(arguments.getCharSequenceArray("comments"));
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_export, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // isShown is true only while mEmpty and all its ancestors are visible and attached, that
        // is, while generation is in progress.
        menu.setGroupVisible(R.id.menu, !mEmpty.isShown());

        final MenuItem item = menu.findItem(R.id.menu_template);
        Drawable icon = item.getIcon();
        // The icon level follows the template index, 0 to 3.
        icon.setLevel(mTemplateIndex);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.menu_template:
                // The index is advanced before regenerating, so the new report uses the next
                // template.
                changeTemplate();
                generate(mTemplates[mTemplateIndex]);
                ret = true;
                break;
            case R.id.menu_save:
                saveReport();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    void changeTemplate() {
        Analytics.postEvent("TapChangeReportTemplate",new HashMap<String, String>() {{
            put("ScreenName", "GenerateReport");

        }});

        // Cycles 0, 1, 2, 3, then back to 0.
        mTemplateIndex++;
        if (mTemplateIndex > (mTemplates.length-1)){
            mTemplateIndex = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches the request in saveReport. Only the first result,
        // WRITE_EXTERNAL_STORAGE, is checked, and a grant retries the save.
        if(requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            saveReport();
        }
    }

    void saveReport() {
        Analytics.postEvent("TapSaveReport",new HashMap<String, String>() {{
            put("ScreenName", "GenerateReport");

        }});

        try {
            // Without write permission this only requests it. The save resumes from
            // onRequestPermissionsResult.
            if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE}, 0);

            } else {
                writeCacheToPersistent();

                // Delete cache file
                getCacheFile().delete();

                // Open PDF in a viewer
                String path = getArguments().getString("path");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/pdf");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getContext(), getString(R.string.toast_export_format, path), Toast.LENGTH_SHORT).show();
                } finally {
                    // The activity finishes whether or not a PDF viewer was found.
                    getActivity().finish();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), R.string.toast_unknown_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void writeCacheToPersistent() throws IOException {
        // Determine path for persistent storage (inside documents externally stored for user)
        String path = getArguments().getString("path");

        // Write cache to persistent
        try (FileOutputStream writer = new FileOutputStream(new File(path));
             FileInputStream reader = new FileInputStream(getCacheFile())) {

            // Copy temp file to persistent
            int read;
            byte buffer[] = new byte[2056];
            while ((read = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, read);
            }
            writer.flush();
        }
    }
    File getCacheFile(){
        // The fixed name means only one report is cached at a time. Each generation and each save
        // or destroy works on this same file.
        return new File(getContext().getExternalCacheDir(), "temp.pdf");
    }

    /**
     * Display report preview (or hide for error (empty))
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void preview() {
        getActivity().supportInvalidateOptionsMenu();
        // Also used after a failed generation. mPreviewImages is then empty and the pager shows no
        // pages.
        mPreview.setAdapter(new PreviewAdapter());
        mEmpty.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // On a configuration change the retained task keeps running. Otherwise closing the screen
        // cancels it and drops the cached report; a pause (such as the permission prompt) keeps
        // it for the save. mTask is non-null here because onActivityCreated always starts one.
        if (!getActivity().isChangingConfigurations()) {
            // Interrupt task
            mTask.cancel(true);
            // Delete cache report (if it exists)
            getCacheFile().delete();
        }
    }


    // -------------------------------------------------------------------------------------------|

    /**
     * The PagerAdapter which provides the pages to be shown by ViewPager mPreview.
     * Pages are translated into Imageviews that contain images of pages in the PDF report
     * (pre-rendered before paging time to PreviewImages).
     */
    class PreviewAdapter extends PagerAdapter {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public int getCount() {
            return mPreviewImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the ImageView itself, as returned by instantiateItem.
            return view == object;
        }

        // Removes view at position from container.
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        // Places view at position in container.
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new ImageView is created per page. The bitmaps come from mPreviewImages and are
            // shared, not rendered again.
            ImageView preview = new ImageView(getContext());
            preview.setImageBitmap(mPreviewImages[position]);
            container.addView(preview);
            return preview;
        }
    }

    // -------------------------------------------------------------------------------------------|

    /**
     * Generates a PDF report for the images marked and attaches user comments set in
     * ReportSelectionFragment UI.
     */
    class ReportGenerationTask extends AsyncTask<CharSequence, Void, Bitmap[]> {
        private File mOutput;
        private final int mLayout;
        private String mTitle;
        private String[] mImages;

        ReportGenerationTask(File output, int layout, String title, String... images) {
            mOutput = output;
            mLayout = layout;
            mTitle = title;
            mImages = images;
        }

        // Generate report in the background
        @Override
        protected Bitmap[] doInBackground(CharSequence... comments) {
            // On IOException this returns an empty array, so the preview shows zero pages instead
            // of failing.
            Bitmap[] result;
            try {
                // Create report
                ViewTemplate template = new ViewTemplate(getContext(), mLayout);
                ReportGenerator generator = new ReportGenerator(getContext(), template);
                generator.addImage(mImages);
                generator.setTitle(mTitle);
                generator.addComments(comments);
                generator.generate(mOutput);

                // Generate bitmaps for report
                result = renderPreview();

            } catch (IOException exception) {
                System.err.println("Error exporting report, " + exception.getMessage());
                result = new Bitmap[0];
            }
            return result;
        }

        // Render generated report into bitmaps
        private Bitmap[] renderPreview() throws IOException {
            // Read back generated PDF
            PdfRenderer renderer;
            renderer = new PdfRenderer(ParcelFileDescriptor.open(mOutput, ParcelFileDescriptor.MODE_READ_ONLY));

            // Render pages
            Bitmap[] result = new Bitmap[renderer.getPageCount()];
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Open page
                PdfRenderer.Page page = renderer.openPage(i);

                // Render page to bitmap (half-size to reduce memory requirement)
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth() / 2, page.getHeight() / 2, Bitmap.Config.ARGB_4444);
                result[i] = bitmap;
                // Filled with opaque white first so unpainted page areas are not transparent. The
                // half-size ARGB_4444 bitmap uses 2 bytes per pixel, so a 612x792 page becomes
                // 306x396, about 242 KB.
                bitmap.eraseColor(0xffffffff);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                // Close page
                page.close();
            }
            renderer.close();
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Removes a partly written report. onPostExecute is not called after a cancel.
            mOutput.delete();
        }

        // Make result available for external reference (for preview)
        @Override
        protected void onPostExecute(Bitmap[] preview) {
            // Runs on the UI thread, so the adapter can be set here.
            mPreviewImages = preview;
            preview();
        }
    }
}
