package com.zentetor.flirone.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.view.Surface;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic Class for rendering the overlay to a Canvas or a Bitmap. Setup
 * for this to be done with a Measurement list.
 *
 * The supported measurements are the spotmeter, circle, rectangle, and line.
 *
 * The user should only have Measurement object types passed to this class.
 *
 */
public class OverlayRenderer {
    private static final int LOGO_ALPHA = 100;
    private static final String FLIR_LOGO = "iVBORw0KGgoAAAANSUhEUgAAAHsAAAArCAYAAABYSfeIAAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAALEgAACxIB0t1+/AAAAAd0SU1FB94HFg4zN2X67pkAAANWSURBVHja7Zy7axRRFIe/XYmSInFEFLGxsbNIrGwsVjvFxxYBCwv/AC1SiqUIGmwiIqYKFooIFoL4KIRsI0YUslaKD1R8FQpGi1iIuRa5Ict4Z+a+JmYm5weXJez53Zmdb8/ecx+koZTCQ8NAGxgHZhFVQg0P2MNAB1gPPANaArwaagaABhjSfyfyKOsFOw0aAV5P2FmgBXjNYBeBFuA1gW0LWoBXHLYraAFe0amXL+heuU7LVBmfz7H/hud1fPoO+by/gdfADPAUmAK6PrBjgPYBLrDD9Bw4A1zP6jsNO9HfkG0Rb8IWuMCOozvAUeBHHuxEZ/RQCTdgA1xgx9NjYA/wy1SglQlairbl1y5gzJTZZYO2zXDJ7H91HJgD1gBbgJ3AfqDfwvtHD8eflq6oVEe5a0Yp1VJKfffwXlFKYWhlyLV/PJtP3zZKDL6tSqlpS/9or7cJjOK2a9XV40FHv7p6RwMz1aXVUZ+BET39KtKO9JjddYCWjg3xivz1EXhpEddnKtBsQGTFhHhFftoMbLeI+2CCXQSkCFaI17UQymqrRQPAVWCdRewtmxW0qZ5pkgusEG8osEaE/ldaNX5IV+MDwEY9pWoDmyy8D4HdRbB7ob3zyEpfr8COp5/6i/HCBjbAEWAaeO9xMR+vwI5XrbeBJ6ZFlazs7OjsbHlkto9XYIfpCzAJnMewLp43ZndY2vVy2bkK8QpsP00Cl3R9NJ8X2CyABfbr2iFekVkPLGJGgMEi0GnYefvYRdBCvK7Zu5pWy44BjwpiBoG7wF5b2DYHFrKghXhF+ZrT069XBXH9wD0dmwvb5WRKGlqIV2Snb8A+4GtB3Frgpv5Zz4Q9jtsRpEVoLdyPLw3p661UKcu23HoDHCB1GMGgPuAGCydVjNV4ohdBhpfhpvNW1MqslmNPdRoR7t3GsyH1rA6ysARadAR8noW98Il0Zs9qAN3/CFpkp9saok0tdhk4YSrQygYuoONpAjhnGXsROGmaepUFXEDH1yngmmXsWeD04pidfjMB3kaqmmPveq32MTtdfd/Xz9dGY0W7XolkdH3ULAmUgK4Q7BBgArqCsH3ACegKw3YBKKBrANsGpICuEew8oAK6hrBNYAV0hdQI+A+Hh4ELAro6+gtdrRdsyGANtwAAAABJRU5ErkJggg==";
    static final int SELECTION_FACTOR = 15;
    static final int MIN_MAX_FACTOR = 25;
    static final int SHADOW_COLOR = Color.argb(85, 0, 0, 0);
    public static int CIRCLE_RADIUS = 30;
    public static int RECTWIDTH = 64;
    /**
     * Copied once at class initialisation; later changes to RECTWIDTH do not change it.
     */
    public static int RECTHEIGHT = RECTWIDTH;
    /**
     * Default IR frame is portrait: 240 wide by 320 tall.
     */
    public static final int DEFAULT_IR_HEIGHT = 320;
    public static final int DEFAULT_IR_WIDTH = 240;

    private static String AVG = "avg";
    private static String MIN = "min";
    private static String MAX = "max";
    private static int MAX_NUM_MEASUREMENTS = 50; // Capacity of the per-frame temperature list
    private static int MEASUREMENT_TEXT_SIZE = 12;

    private int mTextSize = MEASUREMENT_TEXT_SIZE;
    private float mScaledTextSize = mTextSize;
    private final NumberFormat numberFormat = NumberFormat.getInstance();
    private Rect mTextBounds = new Rect();

    // Private Variables
    private boolean mIsImageApprox = false;
    /**
     * Zero means no rendered size is known yet, and draw does nothing.
     */
    private float mScale = 0.0f;
    private Paint mHotPaint;
    private Path mHotColdPath;
    private float mTriangleSide = 0.0f;
    private float mTriangleHeight = 0.0f;
    private boolean mDrawLabels = true;

    private int mIRWidth = DEFAULT_IR_WIDTH;
    private int mIRHeight = DEFAULT_IR_HEIGHT;

    private DisplayTemperature [] mMeasurementTemps;
    private int mViewDisplayRotation = 0;

    // Bounds where temperatures can accurately be read by device
    // 0 - 120 C by default
    private float lowerAccuracyBound = 273.15f;
    /**
     * Kelvin values; replaced by the device's bounds when a device is given.
     */
    private float upperAccuracyBound = 393.15f;

    private boolean mResized;
    /**
     * Height of an equilateral triangle per unit of side, about 0.866.
     */
    private static final float TRIANGLE_RATIO = (float) Math.sqrt(3.0) / 2.0f;
    private Bitmap mSpotImage;
    private TextPaint mTextPaint;
    private Bitmap mLogo;
    private Paint mLogoPaint;
    private Paint mBitmapPaint;
    private Paint mActivePaint;
    private Paint mMeasurementPaint;
    private Paint mColdPaint;

    // stringbuilder reused by DisplayMeasurementStats
    private StringBuilder measurementStatsStringBuilder;

    // Localized measurement labels
    String mRectLabelFormat;
    String mCircleLabelFormat;
    String mAvgLabelFormat;
    String mMaxLabelFormat;
    String mMinLabelFormat;

    // overall rendered image width and height
    private int mImageWidth;
    private int mImageHeight;

    private float mRenderXFactor;
    private float mRenderYFactor;

    /**
     * Standard constructor for this class
     * @param context The Context by which this object is decoded
     * @param device  The current device for reading the boundaries
     */
    public OverlayRenderer(Context context, Device device) {
        mSpotImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.overlay_spotmeter);

        mTextSize = context.getResources().getDimensionPixelSize(R.dimen.measurement_font_size);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setShadowLayer(1, 0, 0, Color.BLACK);

        mLogo = decodeFlirLogo();
        mLogoPaint = new Paint();
        mLogoPaint.setFilterBitmap(true);
        mLogoPaint.setAlpha(LOGO_ALPHA);
        mBitmapPaint = new Paint();
        mBitmapPaint.setFilterBitmap(true);
        mActivePaint = new Paint();
        mActivePaint.setStyle(Paint.Style.FILL);
        mActivePaint.setColor(SHADOW_COLOR);

        mMeasurementPaint = new Paint();
        mMeasurementPaint.setColor(Color.WHITE);
        mMeasurementPaint.setStyle(Paint.Style.STROKE);
        mMeasurementPaint.setAntiAlias(true);
        mMeasurementPaint.setShadowLayer(1,0,0, Color.BLACK);

        mColdPaint =  new Paint();
        mColdPaint.setAntiAlias(true);
        mColdPaint.setStyle(Paint.Style.FILL);
        mColdPaint.setColor(Color.BLUE);

        mHotPaint = new Paint();
        mHotPaint.setStyle(Paint.Style.FILL);
        mHotPaint.setAntiAlias(true);
        mHotPaint.setColor(Color.RED);

        mHotColdPath = new Path();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mMeasurementTemps = new DisplayTemperature[MAX_NUM_MEASUREMENTS];

        if(device != null) {
            lowerAccuracyBound = device.getLowerAccuracyBound();
            upperAccuracyBound = device.getUpperAccuracyBound();
        }
        measurementStatsStringBuilder = new StringBuilder(256);

        // cache localized measurement labels
        context = context.getApplicationContext();
        mRectLabelFormat = context.getString(R.string.measurement_label_rect);
        mCircleLabelFormat = context.getString(R.string.measurement_label_circle);
        mAvgLabelFormat = context.getString(R.string.measurement_label_avg);
        mMaxLabelFormat = context.getString(R.string.measurement_label_max);
        mMinLabelFormat = context.getString(R.string.measurement_label_min);
    }

    /**
     * Without a device, the default Kelvin bounds apply.
     */
    public OverlayRenderer(Context context)
    {
        this(context, null);
    }

    /**
     * Whether or not the image shown is approximated or calibrated
     * @param isImageApprox true of the image drawn is approximated, false if not
     */
    public void setIsImageApprox(boolean isImageApprox){
        mIsImageApprox = isImageApprox;
    }

    /**
     * Whether labels or only widgets are drawn
     *
     * @param drawLabels True of labels/text is drawn next to widgets such as spot meter and circle. Default is true
     *
     */
    public void setDrawLabels(boolean drawLabels){ mDrawLabels = drawLabels; }

    /**
     * Set the IR frame size
     * @param irWidth  The IR frame width
     * @param irHeight The IR frame height
     */
    public void setIRSize(int irWidth, int irHeight) {
        // The factor is updated only once the rendered size is known, so this and setRenderedSize
        // can be called in either order. For example, 1080 rendered over 240 IR gives 4.5.
        mIRWidth = irWidth;
        if (mImageWidth > 0) {
            mRenderXFactor = (float)mImageWidth / (float)irWidth;
        }
        mIRHeight = irHeight;
        if (mImageHeight > 0) {
            mRenderYFactor = (float)mImageHeight / (float)irHeight;
        }
    }

    /**
     * Notify the Overlay of any rescale the View rendering this Class did. Needed for accurate placement of items.
     *
     * @param width   Rendered width
     * @param height  Rendered height
     */
    public void setRenderedSize(int width, int height){
        // The factors are rendered pixels per IR pixel, e.g. 1080 / 240 = 4.5, and are used to
        // place every measurement.
        mImageWidth = width;
        if (mIRWidth > 0) {
            mRenderXFactor = (float) width / (float) mIRWidth;
        }
        mImageHeight = height;
        if (mIRHeight > 0){
            mRenderYFactor = (float)height / (float)mIRHeight;
        }
    }

    /**
     * Notify the Overlay of the minimum of the scaled image's width and height.
     * Needed for accurate placement of items.
     *
     * @param scale The scale to draw to
     */
    private void setScale(float scale)
    {
        // Triangle, stroke and shadow sizes are recomputed only when the scale changes. For scale
        // 1080: side 43.2, height 37.4, stroke 5.4 (never below 1), shadow 7.2.
        mResized = mScale != scale;
        if (mResized) {
            mScale = scale;
            mTriangleSide = mScale / MIN_MAX_FACTOR;
            mTriangleHeight = mTriangleSide * TRIANGLE_RATIO;

            // shadows should get smaller and smaller as the screen get smaller or the size of the measurements get smaller
            float shadowSize = scale / 150.0f;
            mMeasurementPaint.setStrokeWidth(Math.max(scale / 200.0f, 1.0f));
            mMeasurementPaint.setShadowLayer(shadowSize, 0, 0, SHADOW_COLOR);
            mColdPaint.setShadowLayer(shadowSize, 0, 0, SHADOW_COLOR);
            mHotPaint.setShadowLayer(shadowSize, 0, 0, SHADOW_COLOR);
        }
    }

    /**
     * Draws measurements, text, and the logo on top of MSX bitmap.
     *
     * @param bitmap          The Thermal Bitmap to draw over
     * @param measurements    The list of measurements to add to the draw
     * @param defaultUnit      The TempUnit to output to
     * @return A Bitmap with the measurements and text drawn on top of it, or null if bitmap is null
     */
    public Bitmap draw(Bitmap bitmap, List<Measurement> measurements, TempUnit defaultUnit) {
        if (bitmap == null) {
            return null;
        }

        // The canvas draws straight into the given bitmap, which is returned after being modified
        // in place.
        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(bitmap, 0, 0, null);

        draw(canvas, measurements, defaultUnit);

        return bitmap;
    }

    /**
     * Draws measurements, text, and the logo on top of MSX bitmap using the given Canvas.
     * For details, {@link #draw(Canvas, List, TempUnit)}
     * @param canvas The Canvas to draw to
     * @param displayRotation Current Screen Orientation
     * @param measurements The List of measurements to add
     * @param defaultUnit the TempUnit to output to
     */
    public void draw(Canvas canvas, int displayRotation, List<Measurement> measurements, TempUnit defaultUnit) {
        mViewDisplayRotation = displayRotation;
        draw(canvas, measurements, defaultUnit);
    }

    /**
     * Draws measurements, text, and the logo using the given Canvas.
     * @param canvas The Canvas to draw to
     * @param measurements The List of measurements to add
     * @param defaultUnit The TempUnit to output to
     */
    public void draw(Canvas canvas, List<Measurement> measurements, TempUnit defaultUnit) {
        if (canvas == null) {
            return;
        }
        // The scale is the smaller rendered dimension. Until setRenderedSize is given non-zero
        // sizes it stays 0, and nothing is drawn, not even the logo.
        int scale = Math.min(mImageWidth, mImageHeight);
        setScale(scale);
        if (mScale == 0) {
            return;
        }
        // Recomputed only when the scale changes, as the ratio of clip width to canvas width, e.g.
        // text size 36 with clip 540 and canvas 1080 gives 18.
        if (mResized) {
            mScaledTextSize = (float) (mTextSize * (canvas
                    .getClipBounds().width() / (double) canvas.getWidth()));
        }

        // resize the temperature list
        mMeasurementTemps = new DisplayTemperature[MAX_NUM_MEASUREMENTS];
        if(measurements != null && measurements.size() > 0) {
            drawMeasurements(canvas, measurements, defaultUnit);
            DisplayMeasurementStats(canvas);
        }
        drawFlirLogo(canvas);
    }

    /**
     * Draws the FLIR logo near the bottom left corner of the bitmap
     */
    void drawFlirLogo(Canvas canvas) {
        canvas.save();
        int height = mLogo.getHeight();
        int border = height / 2;
        // Placed half its own height in from the left and bottom, using mImageHeight rather than
        // the canvas height. A 40 px logo sits at x 20, y mImageHeight - 60.
        canvas.drawBitmap(mLogo, border, mImageHeight - border - height, mLogoPaint);
        canvas.restore();
    }

    /**
     * Calls the draw functions for the measurements, depending on type of measurement
     * @param canvas The canvas that is being drawn to
     * @param meas   The list of measurement objects
     * @param defaultUnit The temperature units to draw with
     */
    void drawMeasurements(Canvas canvas, List<Measurement> meas, TempUnit defaultUnit){
        if (meas != null) {
            for (Measurement m : meas) {
                // indexOf returns the first equal element, so measurements that are equal share
                // the first one's slot. The slot index is the measurement's position in the list.
                int index = meas.indexOf(m);
                if (m.isEnabled()) {
                    if (m instanceof SpotMeasurement) {
                        draw(canvas, (SpotMeasurement) m, defaultUnit, index, m);
                    } else if (m instanceof CircleMeasurement) {
                        draw(canvas, (CircleMeasurement) m, defaultUnit, index, m);
                    } else if (m instanceof RectMeasurement) {
                        draw(canvas, (RectMeasurement) m, defaultUnit, index, m);
                    } else if (m instanceof LineMeasurement) {
                        draw(canvas, (LineMeasurement) m, defaultUnit, index, m);
                    }
                } else {
                    // A disabled measurement leaves its slot null, which DisplayMeasurementStats
                    // skips.
                    mMeasurementTemps[index] = null;
                }
            }
        }
    }

    public float getRenderXFactor() {
        return mRenderXFactor;
    }

    public float getRenderYFactor() {
        return mRenderYFactor;
    }

    /**
     * Saves the canvas and translates to the measurement's rendered origin; each caller must
     * balance this with one restore. Rotation remaps the point, e.g. ROTATION_90 with mImageWidth
     * 1080 maps (100, 300) to (300, 980).
     */
    protected void prepareMeasurementDraw(Canvas canvas, Measurement meas) {
        canvas.save();
        float originX = meas.getX() * getRenderXFactor();
        float originY = meas.getY() * getRenderYFactor();

        float tempX = originX;
        float tempY = originY;

        switch (mViewDisplayRotation) {
            case Surface.ROTATION_90:
                // It's now landscape
                originX = tempY;
                originY = mImageWidth - tempX;
                break;
            case Surface.ROTATION_180:
                // It's now reverse portrait
                originX = mImageWidth - tempX;
                originY = mImageHeight - tempY;
                break;
            case Surface.ROTATION_270:
                // It's now reverse landscape
                originX = mImageHeight - tempY;
                originY = tempX;
                break;
        }

        canvas.translate(originX, originY);
    }

    /**
     * Draws the Spotmeter on the MSX bitmap, as well as any displayed temperature values
     * @param canvas        The canvas on which the spotmeter is drawn on
     * @param spot          The spotmeter
     * @param displayedUnit The temperature units to draw with
     * @param index         The index of the measurement - matches to the measurement list
     * @param meas          The Measurement object
     */
    void draw(Canvas canvas, SpotMeasurement spot, TempUnit displayedUnit, int index, Measurement meas) {
        prepareMeasurementDraw(canvas, spot);
        float origDim = mSpotImage.getWidth();
        // Scales the spot bitmap so its drawn width is a quarter of mScale. For mScale 1080 and a
        // 90 px bitmap, the factor is 3.0 and the drawn width 270.
        float scale = (mScale / origDim) / 4.0f;
        canvas.save();
        canvas.scale(scale, scale);

        if (spot.isSelected()) {
            // Drawn inside the scaled canvas, so the on-screen size of the square is this value
            // times the spot scale factor.
            int selSize = (int) mScale / SELECTION_FACTOR;
            canvas.drawRect(-selSize, -selSize, selSize, selSize, mActivePaint);
        }
        canvas.drawBitmap(mSpotImage, -origDim / 2, -origDim / 2, mMeasurementPaint);
        canvas.restore();

        // The label offset is one eighth of the drawn spot width, e.g. 270 / 8 = 33.75.
        float dimension = origDim * scale / 8.0f;
        float labelXPosition = dimension;
        // drawText takes a baseline, so adding the text size puts the top of the text near the
        // offset. This reads the paint's size before it is set to mScaledTextSize below, so it can
        // be the size left from the previous drawing.
        float labelYPosition = dimension + mTextPaint.getTextSize();

        // Get the value to display for the Spotmeter
        clampTemperature(spot,displayedUnit, index, meas);

        // clampTemperature must have filled this slot just above; otherwise this is null.
        String currFrameTemperatureStr = mMeasurementTemps[index].GetString(mDrawLabels);
        mTextPaint.setTextSize(mScaledTextSize);
        mTextPaint.getTextBounds(currFrameTemperatureStr,0,currFrameTemperatureStr.length(), mTextBounds);

        // placement of the spotmeter should be determined on original image coordinates
        if (mTextBounds.width() + labelXPosition > canvas.getClipBounds().right) { // position the text tag to the left side of the spot meter
            labelXPosition = -(mTextBounds.width() + labelXPosition);
        }
        if (mTextPaint.getTextSize() + dimension > canvas.getClipBounds().bottom) { //position the text tag above the spot meter
            labelYPosition = -dimension;
        }
        canvas.drawText(currFrameTemperatureStr, labelXPosition, labelYPosition, mTextPaint);

        canvas.restore();
    }

    /**
     * Draws the circle on the MSX bitmap, as well as any displayed temperature values
     *
     * @param canvas        The canvas on which the circle is drawn on
     * @param circle        The circle object
     * @param defaultUnit The temperature units to draw with
     * @param index         The index of the measurement - matches to the measurement list
     * @param meas          The Measurement object
     */
    void draw(Canvas canvas, CircleMeasurement circle, TempUnit defaultUnit, int index, Measurement meas) {
        prepareMeasurementDraw(canvas, circle);

        // Diameter in IR pixels times the X factor only, e.g. width 60 at 4.5 gives radius 135.
        float radius = circle.getWidth() * getRenderXFactor() / 2.0f;
        if (circle.isSelected()) {
            // mActivePaint is shared. It is switched back to FILL because the spot and rect
            // selection markers rely on a filled style.
            mActivePaint.setStrokeWidth(mScale / 30.0f);
            mActivePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(0, 0, radius , mActivePaint);
            mActivePaint.setStyle(Paint.Style.FILL);
        }
        canvas.drawCircle(0, 0, radius , mMeasurementPaint);

        clampTemperature(circle, defaultUnit, index, meas);

        // draw the measurement label underneath the circle
        if (mDrawLabels) {
            String label = "C" + circle.getId();
            canvas.drawText(label, 0, radius + mTextPaint.getTextSize(), mTextPaint);
        } else {
            // The offset is the radius, so the label starts just outside the circle.
            float dimension = radius;
            float labelXPosition = dimension;
            float labelYPosition = dimension + mTextPaint.getTextSize();

            String currFrameTemperatureStr = mMeasurementTemps[index].GetString(mDrawLabels);
            mTextPaint.setTextSize(mScaledTextSize);
            mTextPaint.getTextBounds(currFrameTemperatureStr,0,currFrameTemperatureStr.length(), mTextBounds);

            if (mTextBounds.width() + labelXPosition > canvas.getClipBounds().right) { // position the text tag to the left side of the circle
                labelXPosition = -(mTextBounds.width() + labelXPosition);
            }
            if (mTextPaint.getTextSize() + dimension > canvas.getClipBounds().bottom) { //position the text tag above the circle
                labelYPosition = -dimension;
            }
            canvas.drawText(currFrameTemperatureStr, labelXPosition, labelYPosition, mTextPaint);
        }
        // Restored before the markers because drawHotAndCold places them with absolute rendered
        // coordinates, not relative to the circle's translated origin.
        canvas.restore();
        if (circle.areMarkersVisible()) {
            drawHotAndCold(canvas, circle);
        }
    }

    /**
     * Draws the rectangle on the MSX bitmap, as well as any displayed temperature values
     *
     * @param canvas        The canvas on which the rect is drawn on
     * @param rect          The rectangle object
     * @param defaultUnit The temperature units to draw with
     * @param index         The index of the measurement - matches to the measurement list
     * @param meas          The Measurement object
     */
    void draw(Canvas canvas, RectMeasurement rect, TempUnit defaultUnit, int index, Measurement meas) {
        prepareMeasurementDraw(canvas, rect);

        float startX = 0;
        float startY = 0;
        float endX = 0;
        float endY = 0;

        // Corners are relative to the translated origin. Under 90 and 270 degrees, width and
        // height swap axes and factors. In portrait, width 40 at 4.5 gives endX 180.
        switch (mViewDisplayRotation) {
            case Surface.ROTATION_90:
                // It's now landscape
                endX = rect.getHeight() * getRenderYFactor();
                endY = 0;
                startX = 0; // bottom left corner
                startY = -1 * rect.getWidth() * getRenderXFactor(); // top right corner
                break;

            case Surface.ROTATION_180:
                // It's now upside down

                startX = -1 * rect.getWidth() * getRenderXFactor(); // top right corner
                startY = -1 * rect.getHeight() * getRenderYFactor(); // top right corner
                endX = 0;  // bottom left corner
                endY = 0;  // bottom left corner

                break;

            case Surface.ROTATION_270:
                // It's now reverse landscape
                startX = -1 * rect.getHeight() * getRenderYFactor(); // bottom right corner becomes top right corner
                endY = rect.getWidth() * getRenderXFactor(); // top left corner becomes bottom left
                break;

            case Surface.ROTATION_0:
            default:
                // It's portrait
                endX = rect.getWidth() * getRenderXFactor(); // top left corner becomes top right corner
                endY = rect.getHeight() * getRenderYFactor(); // bottom left corner becomes bottom right
                break;
        }

        canvas.drawRect(startX, startY, endX, endY, mMeasurementPaint);

        if (rect.isSelected()) {
            int selSize = (int) mScale / SELECTION_FACTOR;
            // Squares of side mScale/15 (72 for scale 1080) are placed inside the four corners in
            // order: top-left, top-right, bottom-right, bottom-left.
            Rect selRect = new Rect((int)startX, (int)startY, (int)startX + selSize, (int)startY + selSize);

            canvas.drawRect(selRect, mActivePaint);
            selRect.offsetTo((int)(endX - selRect.width()), (int)startY);
            canvas.drawRect(selRect, mActivePaint);
            selRect.offsetTo((int)(endX - selRect.width()), (int)(endY - selRect.height()));
            canvas.drawRect(selRect, mActivePaint);
            selRect.offsetTo((int)startX, (int)(endY - selRect.height()));
            canvas.drawRect(selRect, mActivePaint);
        }

        clampTemperature(rect, defaultUnit, index, meas);

        mTextPaint.setTextSize(mScaledTextSize);

        if (mDrawLabels) {
            String label = "R" + rect.getId();
            // A baseline at minus the descent keeps the whole label above the rect's top edge.
            canvas.drawText(label, 0, -(mTextPaint.getFontMetrics().descent), mTextPaint);
        } else {
            String displayStr = mMeasurementTemps[index].GetString(mDrawLabels);
            float labelXPosition = endX;
            float labelYPosition = endY;
            mTextPaint.setTextSize(mScaledTextSize);
            mTextPaint.getTextBounds(displayStr,0,displayStr.length(), mTextBounds);
            // StaticLayout honours the "\n" separators from GetString, which drawText would not.
            StaticLayout textLayout = new StaticLayout(displayStr, mTextPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            canvas.save();
            canvas.translate(labelXPosition/3, labelYPosition);
            textLayout.draw(canvas);
            canvas.restore();
        }

        // Restored before the markers for the same reason as the circle: the marker coordinates
        // are absolute.
        canvas.restore();

        if (rect.areMarkersVisible()) {
            drawHotAndCold(canvas, rect);
        }
    }

    /**
     * Draws the Line on the MSX bitmap, as well as any displayed temperature values
     *
     * @param canvas      The canvas on which the line is drawn on
     * @param line        The line object
     * @param defaultUnit The temperature units to draw with
     * @param index       The index of the measurement - matches to the measurement list
     * @param meas        The Measurement object
     */
    void draw(Canvas canvas, LineMeasurement line, TempUnit defaultUnit, int index, Measurement meas) {
        prepareMeasurementDraw(canvas, line);
        float width = 0;
        float height = 0;

        // Only one of width or height is non-zero, so the line runs along a single axis from the
        // origin.
        if (line.isHorizontal()) { //horizontal line
            width = line.getWidth() * getRenderXFactor();
        } else {                   //vertical line
            height = line.getHeight() * getRenderYFactor();
        }

        //The lines below handle the vertical and horizontal orientations of the line measurement
        canvas.drawLine(0, 0, width, height, mMeasurementPaint);

        if (line.isSelected()) {
            // The square is centred on the line's midpoint, e.g. selSize 72 spans 36 each side.
            int selSize = (int) (mScale / SELECTION_FACTOR);
            int midWidth = (int)(width / 2);
            int midHeight = (int)(height / 2);
            Rect selRect = new Rect(midWidth - (selSize/2), midHeight - (selSize/2), midWidth + (selSize/2), midHeight + (selSize/2));

            canvas.drawRect(selRect, mActivePaint);
        }

        clampTemperature(line, defaultUnit, index, meas);

        // Restored before the markers for the same reason as the circle: the marker coordinates
        // are absolute.
        canvas.restore();

        if (line.areMarkersVisible()) {
            drawHotAndCold(canvas, line);
        }
    }

    /**
     * Draws hot and cold spot indicators if requested
     * Hot spot is red upward pointing triangle
     * Cold spot is blue downward pointing triangle
     *
     * @param canvas The canvas on which the hot/cold are drawn on
     * @param measurement The Measurement object where the hot/cold measurement is taken
     */
    void drawHotAndCold(Canvas canvas, AreaMeasurement measurement) {
        float tempX;
        float tempY;

        Measurement cold = measurement.getColdSpot();
        // A marker is drawn only when its reading is above 0 K; zero is treated as no reading.
        if (cold.isEnabled() && cold.getTemperature(TempUnit.KELVIN) > 0.0) {
            //set the marker to the raw image location of the coldspot
            tempX = cold.getX() * getRenderXFactor();
            tempY = cold.getY() * getRenderYFactor();

            switch (mViewDisplayRotation) {
                case Surface.ROTATION_90:
                    // It's now landscape
                    float tempV = tempX; // save original x
                    tempX = tempY; // copy over y to x
                    tempY = mImageWidth - tempV; // copy over rotated x as y
                    break;

                case Surface.ROTATION_180:
                    // It's now reverse portrait
                    tempX = mImageWidth - tempX;
                    tempY = mImageHeight - tempY;
                    break;

                case Surface.ROTATION_270:
                    // It's now reverse landscape
                    tempV = tempX; // save original x
                    tempX = mImageHeight - tempY; // copy over y to x flipped
                    tempY = tempV; //  copy over original tempX as y
                    break;

                case Surface.ROTATION_0:
                default:
                    // it's portrait - do nothing.
                    break;
            }

            mHotColdPath.reset();

            // start at top left corner, work clockwise
            mHotColdPath.moveTo(tempX - mTriangleSide / 2.0f, tempY -  mTriangleHeight / 2.0f);
            mHotColdPath.rLineTo(mTriangleSide, 0);
            mHotColdPath.rLineTo(-mTriangleSide / 2.0f, mTriangleHeight);
            mHotColdPath.rLineTo(-mTriangleSide / 2.0f, -mTriangleHeight);

            canvas.drawPath(mHotColdPath, mColdPaint);
        }

        Measurement hot = measurement.getHotSpot();
        if (hot.isEnabled() && hot.getTemperature(TempUnit.KELVIN) > 0.0) {
            //set the marker to the raw image location of the hotspot
            tempX = hot.getX() * getRenderXFactor();
            tempY = hot.getY() * getRenderYFactor();

            switch (mViewDisplayRotation) {
                case Surface.ROTATION_90:
                    // It's now landscape
                    float tempV = tempX; // save original x
                    tempX = tempY; // copy over y to x
                    tempY = mImageWidth - tempV; // copy over rotated x as y
                    break;

                case Surface.ROTATION_180:
                    // It's now reverse portrait
                    tempX = mImageWidth - tempX;
                    tempY = mImageHeight - tempY;
                    break;

                case Surface.ROTATION_270:
                    // It's now reverse landscape
                    tempV = tempX; // save original x
                    tempX = mImageHeight - tempY; // copy over y to x flipped
                    tempY = tempV; //  copy over original tempX as y
                    break;

                case Surface.ROTATION_0:
                default:
                    // it's portrait - do nothing.
                    break;
            }

            mHotColdPath.reset();

            // start from the top corner and work counter-clockwise
            mHotColdPath.moveTo(tempX, tempY - mTriangleHeight / 2.0f);
            mHotColdPath.rLineTo(-mTriangleSide / 2, mTriangleHeight);
            mHotColdPath.rLineTo(mTriangleSide, 0);
            mHotColdPath.rLineTo(-mTriangleSide / 2, -mTriangleHeight);

            canvas.drawPath(mHotColdPath, mHotPaint);
        }
    }

    /**
     * Creates a String with the Temperature value and a symbol,
     * then adds it to the index of temperatures.
     * If it is out of range of the 2 temperature thresholds
     * The default limits are 0 (C) and 120 (C).
     * The value will have "<" or ">", whether it goes over or under
     * the temperature limit
     *
     * @param measurement The measurement object storing the temperature
     * @param defaultUnit The temperature units to draw with
     * @param index The index of the measurements
     * @param meas Measurement, used for storing in DisplayTemperature
     *
     */
    void clampTemperature(Measurement measurement, TempUnit defaultUnit, int index,Measurement meas){
        boolean isSpot = false;
        ArrayList<Double> kelvinValues = new ArrayList<>(3);
        ArrayList<String> displayValues = new ArrayList<>(3);
        double maxTemp = 0.0;
        double minTemp = 0.0;
        // Only rects and circles read real hot and cold readings. Any other type, including lines,
        // is handled as a spot with max and min of 0.0, and only its average is shown.
        if ((measurement instanceof RectMeasurement) || (measurement instanceof CircleMeasurement)){
            maxTemp = ((AreaMeasurement) measurement).getHotSpot().getTemperature(TempUnit.KELVIN);
            minTemp = ((AreaMeasurement) measurement).getColdSpot().getTemperature(TempUnit.KELVIN);
            kelvinValues.add(measurement.getTemperature(TempUnit.KELVIN));
            kelvinValues.add(maxTemp);
            kelvinValues.add(minTemp);
        } else {
            isSpot = true;
            kelvinValues.add(measurement.getTemperature(TempUnit.KELVIN));
            kelvinValues.add(maxTemp);
            kelvinValues.add(minTemp);
        }
        // numberFormat is shared and locale dependent. Fixing both limits at one gives exactly one
        // decimal, e.g. 27 formats as "27.0" (with a locale-specific separator).
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(1);
        for (Double currentTemp : kelvinValues)
        {
            // The comparison uses the raw Kelvin reading before any unit conversion, so the bounds
            // are in Kelvin. For example, 400 K with the default upper bound 393.15 gets a "> "
            // prefix. Out-of-range values never get the "~" mark.
            if (currentTemp > upperAccuracyBound) {
                displayValues.add("> " + numberFormat.format(defaultUnit.valueOf(currentTemp)) + " " + defaultUnit.getSymbol());
            } else if (currentTemp < lowerAccuracyBound) {
                displayValues.add("< " + numberFormat.format(defaultUnit.valueOf(currentTemp)) + " " + defaultUnit.getSymbol());
            } else {
                String valueString = numberFormat.format(defaultUnit.valueOf(currentTemp));
                valueString = ((mIsImageApprox == false) ? valueString : "~" + valueString) + " " + defaultUnit.getSymbol();
                displayValues.add(valueString);
            }
        }
        boolean min, max, avg;
        if(isSpot){
            // The arguments are in the order avg, max, min, which matches the order kelvinValues was
            // filled.
            mMeasurementTemps[index] = new DisplayTemperature(displayValues.get(0), displayValues.get(1),
                    displayValues.get(2), isSpot, meas, true, false, false);
        } else {
            min = ((AreaMeasurement) meas).GetMinVisible();
            max = ((AreaMeasurement) meas).GetMaxVisible();
            avg = ((AreaMeasurement) meas).GetAvgVisible();
            // With labels off, a rect that is not full scene is flagged as a spot. Its values are
            // then drawn beside the rect and left out of the stats block. Circles and full-scene
            // rects stay in the block.
            isSpot = mDrawLabels ? isSpot : ((measurement instanceof RectMeasurement) && !((RectMeasurement) measurement).isFullScene());
            mMeasurementTemps[index] = new DisplayTemperature(displayValues.get(0), displayValues.get(1),
                    displayValues.get(2), isSpot, meas, avg, min, max);
        }
    }

    /**
     * Displays the current max, min, and average temperatures in the image view as text.
     * This display is only for rectangle and circle regions - not spot meters.
     * @param canvas The canvas on which to draw the data
     */
    void DisplayMeasurementStats(Canvas canvas){
        // The builder is reused across frames, so it is emptied first.
        measurementStatsStringBuilder.delete(0,measurementStatsStringBuilder.length());
        canvas.save();

        // since mMeasurementTemps is an array which might exceed the number of measurement lines,
        // we need to count up the actual number of lines by adding the number of lines each measurement
        // type has to display to generate the correct label font sizes
        int numMeasLines = 0;

        // Walks all slots, including nulls from disabled or absent measurements, and appends only
        // non-spot entries.
        for(DisplayTemperature dispTemp : mMeasurementTemps) {
            if (dispTemp != null && dispTemp.m_isSpot == false) {
                measurementStatsStringBuilder.append(dispTemp.GetString(mDrawLabels));
                numMeasLines += dispTemp.getLines();
            }
        }

        // this check ensures that all Rectangle and Circle measurements are completely visible
        if ((mImageHeight - mScaledTextSize) < ((double) numMeasLines * mScaledTextSize)) {
            mTextPaint.setTextSize((float) mImageHeight / (float) numMeasLines);
        } else {
            mTextPaint.setTextSize(mScaledTextSize);
        }
        StaticLayout textLayout = new StaticLayout(measurementStatsStringBuilder.toString(), mTextPaint, mImageWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        canvas.save();
        canvas.translate(0, 0);
        textLayout.draw(canvas);
        canvas.restore();

        // Set back so that the next spot and circle labels start from the scaled size.
        mTextPaint.setTextSize(mScaledTextSize);
    }

    /**
     * Decoded once in the constructor from the embedded encoded image.
     */
    protected Bitmap decodeFlirLogo() {
        byte[] bytes = Base64.decode(FLIR_LOGO, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Creates a class consisting of the temperature values and the measurement object in which they are stored
     */
    private class DisplayTemperature {
        private String m_Max;
        private String m_Min;
        private String m_Avg;
        private boolean m_isSpot;
        private Measurement m_meas;
        private boolean m_MinBool;
        private boolean m_MaxBool;
        private boolean m_AvgBool;

        /**
         * Contructor for DisplayTemperature
         *
         * @param avg String of the Average Temperature
         * @param max String of the Max Temperature
         * @param min String of the Min Temperature
         * @param isSpot boolean for whether or not the value is in a spotmeter or not.
         * @param meas Measurement used for the Measurement ID
         * @param enableAvg If false, do not display avg value. Else, display it.
         * @param enableMin If false, do not display min value. Else, display it.
         * @param enableMax If false, do not display max value. Else, display it.
         */
        public DisplayTemperature(String avg, String max, String min, boolean isSpot, Measurement meas,
                                  boolean enableAvg, boolean enableMin, boolean enableMax) {
            this.m_Max = max;
            this.m_Min = min;
            this.m_Avg = avg;
            this.m_isSpot = isSpot;
            this.m_meas = meas;
            this.m_MinBool = enableMin;
            this.m_MaxBool = enableMax;
            this.m_AvgBool = enableAvg;
        }

        /**
         * @return Temperature values as a String, one per line, including the label.
         */
        public String GetString() {
            return GetString(true);
        }

        /**
         * @param includeLabel If true, include the Object type and ID as a starting label. If false, do not.
         * @return Temperature values as a String, one per line: avg, then max, then min.
         */
        public String GetString(boolean includeLabel) {
            // Every piece ends in "\n", so concatenated entries stack one value per line.
            String toReturn = "";

            if (this.m_meas instanceof SpotMeasurement) {
                toReturn = this.m_Avg + "\n";
            } else {
                if (includeLabel && this.m_meas instanceof CircleMeasurement) {
                    // Each localized format takes one argument: the measurement id for labels, the
                    // formatted temperature for values.
                    toReturn += String.format(mCircleLabelFormat, this.m_meas.getId()) + "\n";
                } else if (includeLabel && this.m_meas instanceof RectMeasurement) {
                    toReturn += String.format(mRectLabelFormat, this.m_meas.getId()) + "\n";
                }

                if (m_AvgBool) {
                    toReturn += String.format(mAvgLabelFormat, this.m_Avg) + "\n";
                }
                if (m_MaxBool) {
                    toReturn += String.format(mMaxLabelFormat, this.m_Max) + "\n";
                }
                if (m_MinBool) {
                    toReturn += String.format(mMinLabelFormat, this.m_Min) + "\n";
                }
            }
            return toReturn;
        }

        /**
         * @return The number of lines that getString will return, based on what has been flagged to display.
         */
        public int getLines() {
            // Circles and rects count a label line even when GetString is called with includeLabel
            // false. A line measurement counts 1 plus its enabled values.
            int toReturn = 1; // one line if its a spot
            if (this.m_meas instanceof SpotMeasurement) {

            } else {
                if (m_meas instanceof CircleMeasurement) {
                    toReturn++;
                } else if (m_meas instanceof RectMeasurement) {
                    toReturn++;
                }
                if (m_AvgBool) {
                    toReturn++;
                }
                if (m_MaxBool) {
                    toReturn++;
                }
                if (m_MinBool) {
                    toReturn++;
                }
            }
            return toReturn;
        }
    }

}
