/*
 * Hosts the report flow in the window's content view. It takes image paths from the launching
 * intent and first shows ReportSelectionFragment, where the user types a title and one comment per
 * image. When a template button is tapped, it swaps in ReportFragment. onTemplateSelected receives
 * the tapped button's view, maps it to a template index, builds an output PDF path in the public
 * Documents folder, and collects the typed text from the selection screen's views. If there are no
 * image paths, the activity finishes on its first creation.
 */
package com.zentetor.monarch.ui.report;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.BaseActivity;
import com.zentetor.monarch.utils.FileUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Activity which hosts report (PDF) generation UI.
 */
public class ReportActivity extends BaseActivity implements ReportSelectionFragment.OnFragmentInteractionListener {
    /**
     * Intent extra key for a String array of image paths; a missing or empty array makes the
     * activity finish.
     */
    public static final String EXTRA_PATHS = "extra_paths";

    private String[] mImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Read on every creation: onTemplateSelected needs the paths after a recreation too.
        mImages = getIntent().getStringArrayExtra(EXTRA_PATHS);
        // Only a fresh launch adds the selection fragment; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            if(mImages == null || mImages.length == 0) {
                // We need images
                finish();
                return;
            }

            getSupportFragmentManager().beginTransaction()
                    .replace(getFragmentContainerId(), ReportSelectionFragment.newInstance("", mImages), null)
                    .commit();
        }
    }

    @Override
    protected int getFragmentContainerId() {
        // Both fragments are placed directly in the window's content view.
        return android.R.id.content;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up is handled the same way as Back.
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    public void onTemplateSelected(View view) {
        int templateSelected;
        // Each preview button maps to its template's index; for example, previewThreeButton gives
        // 2, and an unknown id falls back to template 0.
        switch (view.getId()) {
            case R.id.previewOneButton:
                templateSelected = 0;
                break;
            case R.id.previewTwoButton:
                templateSelected = 1;
                break;
            case R.id.previewThreeButton:
                templateSelected = 2;
                break;
            case R.id.previewFourButton:
                templateSelected = 3;
                break;
            default:
                templateSelected = 0;
                break;
        }

        // The anonymous HashMap initializer below captures this final copy of the index.
        final int template = templateSelected;
        Analytics.postEvent("TapChooseReportTemplate",new HashMap<String, String>() {{
            put("ScreenName", "GenerateReport");
            put("TemplateName: ",Integer.toString(template));
        }});
        // Get path for report
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Creates the Documents folder, including missing parents, before a file path inside it is
        // built.
        if (!documents.exists()) {
            //noinspection ResultOfMethodCallIgnored
            documents.mkdirs();
        }

        File output = new File(documents, FileUtils.createSaveFilename(this, R.string.report_format, ".pdf"));

        // Get text edit content
        String reportTitle = ((EditText) findViewById(R.id.reportTitle)).getText().toString();
        // One slot per image; the selection fragment adds one EditText per image in order, so the
        // second field's text lands in comments[1] for the second image.
        CharSequence[] comments = new CharSequence[mImages.length];
        LinearLayout container = (LinearLayout) findViewById(R.id.reportCommentsContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            EditText text = (EditText) container.getChildAt(i);
            comments[i] = text.getText();
        }

        // Replaces the selection screen with ReportFragment, handing it the template index, title,
        // output path, image paths and comments so it can generate the report.
        getSupportFragmentManager().beginTransaction()
                .replace(getFragmentContainerId(), ReportFragment.newInstance(templateSelected,
                        reportTitle, output.getPath(), mImages, comments), null)
                .commit();
    }
}
