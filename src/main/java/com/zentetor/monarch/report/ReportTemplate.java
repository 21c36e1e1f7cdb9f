/*
 * Page-drawing contract: generate calls prepare, setLogo and setTitle, then draw once per page
 * with one-based numbers.
 */
package com.zentetor.monarch.report;

import android.graphics.Canvas;

import com.zentetor.flirone.sdk.FlirImage;

public interface ReportTemplate {

    void setLogo(int logoId);

    void setTitle(String title);

    void prepare(int numPages);

    void draw(int pageNum, Canvas canvas, FlirImage image, CharSequence comments);
}
