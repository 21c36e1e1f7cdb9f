/*
 * Draws a report page by building an Android view tree off-screen and rendering it onto the given
 * canvas. Each draw call inflates a fresh common page frame and nests the page layout given to the
 * constructor inside it. It then fills in logo, title, comments and footer, binds the thermal
 * image to its widgets, and measures and lays out the tree to the canvas size before drawing. The
 * setters and prepare store logo, title and page count, which all pages then share.
 */
package com.zentetor.monarch.report;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.R;
import com.zentetor.monarch.widget.FlirView;
import com.zentetor.monarch.widget.MeasurementTable;
import com.zentetor.monarch.widget.ParameterList;

public class ViewTemplate implements ReportTemplate {

    private final Context mContext;
    /**
     * Inflated into the frame's reportContainer; it must contain the irView, measurements and
     * parameters views that populateContent looks up, while dcView is optional.
     */
    private final int mLayout;
    private int mLogo;
    private String mTitle;
    private int mPageCount;

    public ViewTemplate(Context context, int pageLayoutId) {
        mContext = context;
        mLayout = pageLayoutId;
    }

    @Override
    public void setLogo(int logoId) {
        mLogo = logoId;
    }

    @Override
    public void setTitle(String title) {
        mTitle = title;
    }

    @Override
    public void prepare(int numPages) {
        mPageCount = numPages;
    }

    @Override
    public void draw(int pageNum, Canvas canvas, FlirImage image, CharSequence comments) {
        // A new tree on every call keeps one page's text and visibility changes from carrying over
        // to the next page.
        LinearLayout mainPage = new LinearLayout(mContext);
        View.inflate(mContext, R.layout.pdf_page_template, mainPage);
        View.inflate(mContext, mLayout, (ViewGroup)mainPage.findViewById(R.id.reportContainer));

        ImageView logo = (ImageView) mainPage.findViewById(R.id.logo);
        logo.setImageResource(mLogo);

        // A null or empty title leaves whatever header text the frame layout defines.
        if (mTitle != null && mTitle.length() > 0) {
            TextView header = (TextView) mainPage.findViewById(R.id.reportHeaderTitle);
            header.setText(mTitle);
        }
        // The comments block is shown only for non-empty comments; otherwise it keeps the
        // visibility set in the layout.
        if (comments != null && comments.length() > 0) {
            mainPage.findViewById(R.id.commentsContainer).setVisibility(View.VISIBLE);
            ((TextView)mainPage.findViewById(R.id.pageComments)).setText(comments);
        }
        // pageNum arrives one-based from ReportGenerator, so for the second of five pages the
        // format receives 2 and 5.
        String pageNumberText = mainPage.getContext().getString(R.string.report_footer_format, pageNum, mPageCount);
        TextView pageNum_tv = (TextView) mainPage.findViewById(R.id.pageNumber);
        pageNum_tv.setText(pageNumberText);
        populateContent(image, mainPage);
        // The tree is never attached to a window, so without this explicit measure and layout pass
        // its views would have no size and draw nothing.
        measureLayout(canvas, mainPage);
        mainPage.draw(canvas);
    }

    /**
     * The image's measurement list feeds both the IR view and the measurement table.
     */
    protected void populateContent(FlirImage image, ViewGroup pageView) {
        FlirView irImage = (FlirView) pageView.findViewById(R.id.irView);
        irImage.setFlirImage(image);
        irImage.setMeasurements(image.getMeasurements());
        irImage.update();

        FlirView dcImage = (FlirView)pageView.findViewById(R.id.dcView);
        // Only some page layouts include this view, hence the null check.
        if (dcImage != null) {
            dcImage.setFlirImage(image);
            dcImage.update();
            // Runs after update, so it takes the bottom bitmap as it stands after that call.
            dcImage.setTopBitmap(dcImage.getBottomBitmap());
        }

        MeasurementTable measurementContainer = (MeasurementTable) pageView.findViewById(R.id.measurements);
        measurementContainer.setMeasurements(image.getMeasurements());

        ParameterList parametersContainer = (ParameterList) pageView.findViewById(R.id.parameters);
        parametersContainer.setFlirImage(image);
    }

    private void measureLayout(Canvas canvas, View v) {
        // EXACTLY forces the root to the full canvas size; canvas.getWidth ignores the 5% scale
        // ReportGenerator applied, so the finished layout is then shrunk by that scale.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY);
        v.measure(widthSpec, heightSpec);
        v.layout(0, 0, canvas.getWidth(), canvas.getHeight());
        v.requestLayout();
    }

}
