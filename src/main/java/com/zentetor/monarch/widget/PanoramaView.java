package com.zentetor.monarch.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.zentetor.monarch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Panorama preview. No fancy stuff, just standard Android drawing.
 * <p>
 * There are three modes:
 * <ol>
 *     <li>The initial mode where no direction is known yet. The target is a simple rectangle
 *     in the middle of the view.
 *     <li>After the camera moves a little, arrows hint whether the preview moves to the left or right.
 *     <li>As soon as the movement passes {@link #DIRECTION_THRESHOLD} the preview is
 *     "locked in the given direction".
 * </ol>
 */
public class PanoramaView extends View {
    public static final int DIRECTION_UNKNOWN = 1;
    public static final int DIRECTION_LEFT = 2;
    public static final int DIRECTION_RIGHT = 3;
    /**
     * NONE is the initial and reset state. UNKNOWN means progress arrived but stayed within the
     * threshold.
     */
    public static final int DIRECTION_NONE = 0;

    /**
     * This is in degrees of horizontal progress. Only values strictly beyond ±10 lock a direction,
     * so 10 stays unknown and 11 locks right.
     */
    public static final int DIRECTION_THRESHOLD = 10;
    /**
     * Indication of the direction where the panorama is constructed.
     */
    private int mDirection = DIRECTION_NONE;
    /**
     * Horizontal progress in degrees while the direction is not yet determined; used to
     * draw the direction arrows.
     */
    private float mDirectionProgress;
    /**
     * Max angle for the panorama progress.
     * ({@link #getMaxProgressDegrees() see below}).
     */
    private final float mMaxProgressDegrees = 160.0f;
    /**
     * Progress in the Y axis.
     */
    private float mProgressY;

    /**
     * Drawable shown as the counter clockwise rotation error hint.
     */
    private Drawable mErrorCCW;
    /**
     * Drawable shown as the clockwise rotation error hint.
     */
    private Drawable mErrorCW;

    /**
     * Drawable to be shown to help users move the camera up.
     */
    private Drawable mDirectionUp;
    /**
     * Drawable to be shown to help users move the camera down.
     */
    private Drawable mDirectionDown;
    /**
     * Arrow drawable pointing left.
     */
    private Drawable mDirectionLeft;
    /**
     * Arrow drawable pointing right.
     */
    private Drawable mDirectionRight;

    /**
     * Horizontal progress position of the target, in pixels.
     */
    private float mProgressX;

    private final List<BitmapPreview> mPreviewList = new ArrayList<>();
    private final Paint mBackgroundPaint;
    private final Paint mHorizonPaint;
    private final Paint mTargetPaint;
    private final Paint mTargetBorderPaint;

    private final TextPaint mSpeedPaint;
    private final int mTargetStroke;
    private final int mTargetInset;
    /**
     * Bounds of the current canvas.
     */
    private final RectF mDrawBounds;
    private final RectF mTarget;
    private final RectF mTargetBorder;
    /**
     * Dimension of the preview target to draw.
     */
    private final RectF mPreview;

    /**
     * {@code true} if we should show the speed limit note.
     */
    private boolean mShowSpeedLimit;

    /**
     * Text of the speed limit note.
     */
    private String mSpeedText;

    /**
     * The number of target sized images that fit into the width of the view.
     */
    private int mImageCount;

    /**
     * Creates a new {@link PanoramaView}.
     *
     * @param context The context of this {@link PanoramaView}.
     * @param attrs   The set of value resources.
     */
    public PanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setAlpha(255);
        // setColor replaces the alpha set above with the color's own alpha.
        mBackgroundPaint.setColor(Color.BLUE);

        mHorizonPaint = new Paint();
        mHorizonPaint.setStyle(Paint.Style.FILL);
        mHorizonPaint.setStrokeWidth(5);
        mHorizonPaint.setColor(Color.BLUE);

        mTargetPaint = new Paint();
        mTargetPaint.setColor(Color.TRANSPARENT);
        // CLEAR erases what is already drawn, so drawing the target punches a hole through the
        // background and horizon.
        mTargetPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mTargetBorderPaint = new Paint();
        mTargetBorderPaint.setColor(Color.BLUE);
        mTargetBorderPaint.setStyle(Paint.Style.STROKE);
        mTargetStroke = 10;
        mTargetBorderPaint.setStrokeWidth(mTargetStroke);
        mTargetInset = 5;

        mSpeedPaint = new TextPaint();
        mSpeedPaint.setColor(Color.WHITE);
        mSpeedPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.panorama_speed_text_size));
        mSpeedPaint.setTextAlign(Paint.Align.CENTER);
        mSpeedPaint.setTypeface(Typeface.SANS_SERIF);

        mDrawBounds = new RectF();
        mTarget = new RectF();
        mTargetBorder = new RectF();
        mPreview = new RectF();

        loadResources(context);
        parseAttributes(context, attrs);
        setLayerType(View.LAYER_TYPE_NONE, null);
    }

    private void loadResources(Context context) {
        mSpeedText = context.getString(R.string.pano_speed_limit);

        mDirectionLeft = context.getResources().getDrawable(R.drawable.ic_pano_arrows_left);
        mDirectionRight = context.getResources().getDrawable(R.drawable.ic_pano_arrows_right);
        mDirectionUp = context.getResources().getDrawable(R.drawable.ic_pano_up);
        mDirectionUp.setVisible(false, false);
        mDirectionDown = context.getResources().getDrawable(R.drawable.ic_pano_down);
        mDirectionDown.setVisible(false, false);

        mErrorCCW = context.getResources().getDrawable(R.drawable.ic_pano_rotate_error_ccw);
        mErrorCCW.setVisible(false, false);
        mErrorCW = context.getResources().getDrawable(R.drawable.ic_pano_rotate_error_cw);
        mErrorCW.setVisible(false, false);
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PanoramaView, 0, 0);
        // A color of 0 counts as unset, so an explicitly transparent value keeps the default blue.
        int backgroundColor = styledAttributes.getColor(R.styleable.PanoramaView_panoramaBackgroundColor, 0);
        if (backgroundColor != 0) {
            mBackgroundPaint.setColor(backgroundColor);
        }

        int horizonLineColor = styledAttributes.getColor(R.styleable.PanoramaView_panoramaHorizonColor, 0);
        if (horizonLineColor != 0) {
            mHorizonPaint.setColor(horizonLineColor);
        }
        styledAttributes.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Since this is a view the draw bounds is initially the view itself
        mDrawBounds.set(0f, 0f, w, h);
        // The border is h * 0.75 wide and spans the height less the inset. For h = 400 it is 300
        // wide from y 5 to 395, and mTarget spans x 5 to 295 and y 10 to 390.
        mTargetBorder.set(0, mTargetInset, (int) (h / 1.3333333333f), h - mTargetInset);
        mTarget.set(mTargetBorder);
        mTarget.inset(mTargetInset, mTargetInset);
        // mPreview keeps left = 0; previews are placed by translating the canvas, not by moving
        // this rect.
        mPreview.set(mTargetBorder);

        // Only whole tiles count: w = 1200 with a 300-wide target gives 4.
        mImageCount = (int) (mDrawBounds.width() / mTargetBorder.width());

        // Centres the target: 1200 / 2 - 300 / 2 = 450.
        int startX = (int) (mDrawBounds.width() / 2f - mTargetBorder.width() / 2);
        moveTarget(startX, 0f);
    }

    private void moveTarget(float x, float y) {
        // Keeps the width, and the height always spans the view minus the insets, shifted down by
        // y.
        mTargetBorder.set(x, y + mTargetInset, mTargetBorder.width() + x, mDrawBounds.height() - mTargetInset + y);
        mTarget.set(mTargetBorder);
        mTarget.inset(mTargetInset, mTargetInset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while this view or an ancestor is not visible.
        if (isShown()) {
            // draw background
            canvas.drawRect(mDrawBounds, mBackgroundPaint);

            // draw center horizon
            int yAxisCenter = (int) (mDrawBounds.height() / 2f);
            canvas.drawLine(0, yAxisCenter, mDrawBounds.width(), yAxisCenter, mHorizonPaint);

            // draw target bitmap / image hole
            canvas.drawRect(mTarget, mTargetPaint);

            if (mShowSpeedLimit) {
                canvas.drawText(mSpeedText, canvas.getWidth() / 2,
                        mDrawBounds.height() / 2, mSpeedPaint);
            }

            canvas.save();
            canvas.clipRect(mDrawBounds, Region.Op.REPLACE);
            // Iterates from newest to oldest, so where tiles overlap the older one is drawn on
            // top.
            for (int i = mPreviewList.size() - 1; i >= 0; i--) {
                BitmapPreview bitmapPreview = mPreviewList.get(i);
                // A save/restore per tile keeps translations from adding up across tiles.
                canvas.save();
                switch (mDirection) {
                    case DIRECTION_RIGHT:
                        // When panning right, the tile spans offsetX - width to offsetX, so its
                        // right edge sits at the stored offset.
                        canvas.translate(bitmapPreview.offsetX - mPreview.width(), bitmapPreview.offsetY);
                        break;
                    case DIRECTION_LEFT:
                        // When panning left, offsetX is negative and measured from the right edge.
                        // w = 1200 and offsetX = -300 put the tile's left edge at 900.
                        canvas.translate(mDrawBounds.width() + bitmapPreview.offsetX, bitmapPreview.offsetY);
                        break;
                    case DIRECTION_NONE:
                    case DIRECTION_UNKNOWN:
                    // Without a direction, tiles are drawn untranslated at mPreview's position.
                    default:
                        break;
                }
                canvas.drawBitmap(bitmapPreview.bitmap, null, mPreview, null);
                canvas.restore();
            }
            canvas.restore();

            // return to target hole clip block: everything but the hole
            canvas.save();
            canvas.clipRect(mTarget, Region.Op.XOR);
            // The border is drawn after the previews so tiles never cover it.
            canvas.drawRect(mTargetBorder, mTargetBorderPaint);
            canvas.restore();

            if (mDirection == DIRECTION_UNKNOWN) {
                canvas.save();
                // arrows!
                Drawable currentArrow = mDirectionProgress > 0 ? mDirectionRight : mDirectionLeft;
                refreshBounds(currentArrow);

                // Initiate at the middle of the screen
                canvas.translate(mDrawBounds.width() / 2f - currentArrow.getIntrinsicWidth() / 2, mDrawBounds.centerY() - currentArrow.getBounds().height() / 2);

                // now present all the animated arrows
                if (mDirectionProgress > 0) {
                    canvas.translate(currentArrow.getIntrinsicWidth(), 0);
                } else {
                    canvas.translate(-currentArrow.getIntrinsicWidth(), 0);
                }
                // One arrow is drawn per degree of progress, at most 10, since larger values lock
                // a direction. The first arrow lands two widths from the centred slot.
                for (int i = 0; i < Math.abs(mDirectionProgress); i++) {
                    canvas.translate(mDirectionProgress > 0 ? currentArrow.getIntrinsicWidth() : -currentArrow.getIntrinsicWidth(), 0);
                    currentArrow.draw(canvas);
                }
                canvas.restore();
            } else {
                if (mDirection == DIRECTION_RIGHT) {
                    drawRightArrow(canvas);
                } else if (mDirection == DIRECTION_LEFT) {
                    drawLeftArrow(canvas);
                } else {
                    // DIRECTION_NONE shows arrows on both sides of the target.
                    drawRightArrow(canvas);
                    drawLeftArrow(canvas);
                }
            }

            if (mErrorCCW.isVisible()) {
                refreshBounds(mErrorCCW);
                canvas.save();
                canvas.translate(mTarget.centerX() - mErrorCCW.getBounds().width() / 2,
                        mTarget.centerY() - mErrorCCW.getBounds().height() / 2);
                mErrorCCW.draw(canvas);
                canvas.restore();
            }

            if (mErrorCW.isVisible()) {
                refreshBounds(mErrorCW);
                canvas.save();
                canvas.translate(mTarget.centerX() - mErrorCW.getBounds().width() / 2,
                        mTarget.centerY() - mErrorCW.getBounds().height() / 2);
                mErrorCW.draw(canvas);
                canvas.restore();
            }

            if (mDirectionUp.isVisible()) {
                refreshBounds(mDirectionUp);
                canvas.save();
                // Placed above the target, clear of the border stroke; the down hint mirrors this
                // below.
                canvas.translate(mTarget.centerX() - mDirectionUp.getBounds().width() / 2, mTarget.top - mTargetStroke - mDirectionUp.getBounds().height());
                mDirectionUp.draw(canvas);
                canvas.restore();
            }
            if (mDirectionDown.isVisible()) {
                refreshBounds(mDirectionDown);
                canvas.save();
                canvas.translate(mTarget.centerX() - mDirectionDown.getBounds().width() / 2, mTarget.bottom + mTargetStroke);
                mDirectionDown.draw(canvas);
                canvas.restore();
            }
        }
    }

    private void drawLeftArrow(Canvas canvas) {
        refreshBounds(mDirectionLeft);
        canvas.save();
        canvas.translate(mTargetBorder.left - mTargetStroke - mDirectionLeft.getIntrinsicWidth(), mTargetBorder.centerY() - mDirectionLeft.getBounds().height() / 2);
        mDirectionLeft.draw(canvas);
        canvas.restore();
    }

    private void drawRightArrow(Canvas canvas) {
        refreshBounds(mDirectionRight);
        canvas.save();
        canvas.translate(mTargetBorder.right + mTargetStroke, mTargetBorder.centerY() - mDirectionRight.getBounds().height() / 2);
        mDirectionRight.draw(canvas);
        canvas.restore();
    }

    private void refreshBounds(Drawable drawable) {
        // Bounds are set only once, to the intrinsic size; positions come from canvas translation.
        if (drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
    }

    /**
     * Updates the preview of the panorama starting at the center of the screen proceeding left or
     * right depending on the direction given as input.
     * <p>
     * While the direction is not determined yet, the horizontal progress decides it.
     *
     * @param progressX Horizontal progress represented by degrees.
     * @param progressY Vertical progress represented by degrees.
     */
    public void setProgress(int progressX, int progressY) {
        // Once locked, the direction changes only through reset(). A disabled view never decides a
        // direction but still moves the target.
        if (!isDirectionDetermined() && isEnabled()) {
            /*
             * We reserve this value to help animate the arrows while it is still
             * unsure which panoramic direction we want to go; left or right.
             */
            mDirectionProgress = progressX;
            if (progressX > DIRECTION_THRESHOLD) {
                setDirection(DIRECTION_RIGHT);
            } else if (progressX < -DIRECTION_THRESHOLD) {
                setDirection(DIRECTION_LEFT);
            } else {
                setDirection(DIRECTION_UNKNOWN);
                // setDirection only invalidates on change, and the arrow count depends on
                // mDirectionProgress, so a redraw is forced here.
                invalidate();
            }
        }

        // should correspond with the actual degrees of the camera
        mProgressY = (progressY * mDrawBounds.height() * 2) / 90.0f;

        if (isDirectionDetermined()) {
            // only set progress if we determined the direction
            mProgressX = (progressX * mDrawBounds.width()) / mMaxProgressDegrees;
        }

        invalidateTarget();
    }

    void invalidateTarget() {
        float x = mProgressX;
        if (!isDirectionDetermined()) {
            // initial panorama starts from the center of the view
            x += mDrawBounds.width() / 2 - mTargetBorder.width() / 2;
        } else {
            /*
             * Panning left starts from the right edge of the view, panning right
             * starts from the left edge
             */
            if (mDirection == DIRECTION_LEFT) {
                // w = 1200, a 300-wide target and -300 px of progress give x = -300 + 1200 - 150 =
                // 750.
                x += mDrawBounds.width() - mTargetBorder.width() / 2;
            } else if (mDirection == DIRECTION_RIGHT) {
                // The target starts half its width left of the edge: 300 px of progress gives x =
                // 150.
                x -= mTargetBorder.width() / 2;
            }
        }

        moveTarget(x, mProgressY);
        invalidate();
    }


    /**
     * Checks whether progress thru panning the device has been identified in either the RHS or LHS
     *
     * @return {@code true} if a direction can be determined already, {@code false} otherwise.
     */
    public boolean isDirectionDetermined() {
        return mDirection != DIRECTION_UNKNOWN && mDirection != DIRECTION_NONE;
    }

    /**
     * Offers the current direction of the panorama.
     *
     * @return {@link #DIRECTION_NONE}, {@link #DIRECTION_LEFT}, {@link #DIRECTION_RIGHT}, else
     * {@link #DIRECTION_UNKNOWN} if the panoramic view is started, but still undecided which way
     * it's looking at.
     */
    public int getDirection() {
        return mDirection;
    }

    private void setDirection(int direction) {
        if (mDirection != direction) {
            mDirection = direction;
            invalidate();
        }
    }

    /**
     * Resets the view to the initial state; No directions have been identified and no preview
     * have been yet taken.
     */
    public void reset() {
        mProgressX = 0f;
        mProgressY = 0f;
        mDirectionProgress = 0f;
        mPreviewList.clear();
        setUpHintVisible(false);
        setDownHintVisible(false);
        setRotationClockwiseVisible(false);
        setRotationCounterClockwiseVisible(false);
        // Recentres the target as onSizeChanged does; before the first layout both widths are 0
        // and x is 0.
        moveTarget((int) (mDrawBounds.width() / 2 - mTargetBorder.width() / 2), 0);
        setDirection(DIRECTION_NONE);
        invalidate();
    }

    /**
     * Offers the max horizontal degrees this panorama can reach.
     *
     * @return The number of degrees the horizontal axis can reach before the panorama is considered
     * complete.
     */
    public float getMaxProgressDegrees() {
        return mMaxProgressDegrees;
    }

    /**
     * Returns how many target sized images fit into the width of this view.
     *
     * @return The number of images that fit into the view.
     * @see #getMaxProgressDegrees()
     */
    public int getImageCount() {
        return mImageCount;
    }

    /**
     * Adds a bitmap to this view; should correspond to the tile we should show that should mark as
     * "taken" panorama in the specific position.
     */
    public void addBitmap(Bitmap bitmap) {
        // Stores an RGB_565 copy, which drops alpha and leaves the caller's bitmap separate. The
        // tile is pinned to the current progress in pixels.
        mPreviewList.add(new BitmapPreview(bitmap.copy(Bitmap.Config.RGB_565, false), mProgressX, mProgressY));
        invalidate();
    }

    /**
     * These visibility setters do not invalidate; the change shows on the next draw.
     */
    public void setUpHintVisible(boolean visible) {
        mDirectionUp.setVisible(visible, false);
    }

    public void setDownHintVisible(boolean visible) {
        mDirectionDown.setVisible(visible, false);
    }

    public void setRotationClockwiseVisible(boolean visible) {
        mErrorCW.setVisible(visible, false);
    }

    public void setRotationCounterClockwiseVisible(boolean visible) {
        mErrorCCW.setVisible(visible, false);
    }

    /**
     * Takes effect on the next draw, since nothing is invalidated here.
     */
    public void showSpeedLimit(boolean showSpeedLimit) {
        mShowSpeedLimit = showSpeedLimit;
    }

    /**
     * The offsets are mProgressX and mProgressY in pixels at capture time, not degrees.
     */
    class BitmapPreview {
        final Bitmap bitmap;
        final float offsetX;
        final float offsetY;

        BitmapPreview(Bitmap bitmap, float offsetX, float offsetY) {
            this.bitmap = bitmap;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}
