/*
 * Builds a multi-page PDF report from thermal image files, one page per path, each drawn by a
 * pluggable ReportTemplate onto a canvas sized from A4 points times display density. Callers set
 * the title, logo, image paths and per-page comments, then call generate. It renders each page
 * into its own temporary PDF in the external cache and merges them with PDFBox into the output
 * file. preview draws one page into a bitmap instead, and both reload one shared FlirImage for
 * each page before the template draws it.
 */
package com.zentetor.monarch.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.support.annotation.NonNull;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.pdfbox.multipdf.PDFMergerUtility;

public class ReportGenerator {

    private final Context mContext;
    /**
     * Shared by every page: drawPage loads each file into it in turn, so the template only ever
     * sees the most recently loaded image.
     */
    private final FlirImage mFlirImage;
    private ReportTemplate mTemplate;

    private String mTitle;
    private int mLogo;
    private String[] mImagePaths;
    /**
     * Matched to image paths by index; a page whose index is past the end of this array, or any
     * page when it is null, gets no comment.
     */
    private CharSequence[] mImageComments;

    // A4 portrait (210×297mm), 72dpi
    static final int PAGE_WIDTH_PT = 595;
    static final int PAGE_HEIGHT_PT = 842;

    public ReportGenerator(Context context, @NonNull ReportTemplate template) {
        // The application context is kept so the generator does not hold on to an activity.
        mContext = context.getApplicationContext();
        mTemplate = template;
        mFlirImage = FlirImage.getInstance(mContext);
        reset();
    }

    public void setHeaderLogo(int resourceId) {
        mLogo = resourceId;
    }

    /**
     * Replaces any earlier list rather than appending; each path becomes one page, in the given
     * order.
     */
    public void addImage(String... filepaths) {
        mImagePaths = filepaths;
    }

    public void addComments(CharSequence... comments) {
        mImageComments = comments;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void reset() {
        mLogo = R.drawable.logo_report;
        mImagePaths = null;
    }

    public void generate(File outFile) throws IOException {

        // render each page into its own temporary PDF, then merge them into the output file

        File cacheDirectory = new File(mContext.getExternalCacheDir(), "/pdf");
        if (!cacheDirectory.exists())
            cacheDirectory.mkdirs();

        // The template gets the page count before drawing so its footer can show the total; logo
        // and title are handed over once for all pages.
        mTemplate.prepare(mImagePaths.length);
        mTemplate.setLogo(mLogo);
        mTemplate.setTitle(mTitle);
        File[] files = new File[mImagePaths.length];
        for (int i = 0; i < mImagePaths.length; i++) {
            PdfDocument doc = new PdfDocument();

            // Page number i is zero-based here, and each temporary document holds only this one
            // page.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(getScaledPageWidth(), getScaledPageHeight(), i).create();
            PdfDocument.Page page = doc.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            drawPage(i, canvas);
            doc.finishPage(page);

            // Names repeat on every run, so a file left at the same index by an earlier run is
            // overwritten.
            String filename = "temp_" + i + ".pdf";
            files[i] = new File(cacheDirectory, filename);
            try (FileOutputStream out = new FileOutputStream(files[i])) {
                doc.writeTo(out);
            }
            doc.close();
        }

        // The page files written above are merged in page order. All of them are deleted
        // afterwards, even when merging throws.
        PDFMergerUtility util = new PDFMergerUtility();
        for (File f : files) {
            util.addSource(f);
        }

        FileOutputStream destination = new FileOutputStream(outFile);
        util.setDestinationStream(destination);

        try {
            util.mergeDocuments();
        }
        finally {
            destination.close();
            for (File f : files)
                f.delete();
        }

    }

    void drawPage(int pageNum, Canvas canvas) {
        // shrink the canvas by 5%
        canvas.scale(0.95f,0.95f, canvas.getWidth()/2, canvas.getHeight()/2);
        // Loading has to come before template.draw because the template reads from the shared
        // image.
        mFlirImage.load(mImagePaths[pageNum]);
        // The template receives a one-based page number, so index 0 becomes page 1.
        mTemplate.draw(pageNum+1, canvas, mFlirImage, (mImageComments != null && mImageComments.length > pageNum) ? mImageComments[pageNum] : null);
    }


    /**
     * Pixels are 595 × density, truncated: density 1.5 gives 892.5 → 892, and density 2.0 gives
     * 1190.
     */
    int getScaledPageWidth() {
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int)(PAGE_WIDTH_PT * density);
    }

    /**
     * Same rule as the width: 842 × 1.5 = 1263 and 842 × 2.0 = 1684.
     */
    int getScaledPageHeight() {
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int)(PAGE_HEIGHT_PT * density);
    }

    /**
     * Takes a zero-based index; unlike generate it does not call prepare, setLogo or setTitle, so
     * the template uses whatever values it last received.
     */
    public Bitmap preview(int pageNum) {
        Bitmap bmp = Bitmap.createBitmap(getScaledPageWidth(), getScaledPageHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawPage(pageNum, canvas);
        return bmp;
    }

    public void setTemplate(ReportTemplate template) {
        mTemplate = template;
    }
}
