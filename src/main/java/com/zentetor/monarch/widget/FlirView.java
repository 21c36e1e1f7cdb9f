/*
 * Shows a camera picture as two layered bitmaps and draws temperature measurements over them,
 * which the user can select, drag and resize by touch. setFlirImage and setFrame store a source
 * and call update, which renders the top and bottom bitmaps for the superclass and invalidates;
 * onDraw then paints the overlay from the shared mMeasurements list. onTouchEvent maps each touch
 * from view pixels into raw IR pixels and uses them to hit-test and edit the selected measurement.
 * mSelectedMeasurement, the last applied touch position and the long-press runnable on handler
 * carry state from one touch event to the next.
 */
package com.zentetor.monarch.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewConfiguration;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.app.ForegroundApplication;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.view.RotationCorrector;
import com.zentetor.monarch.view.ToolbarManager;

import java.util.ArrayList;
import java.util.List;

public class FlirView extends CurtainView {
	private static final String TAG = FlirView.class.getSimpleName();

	/**
	 * The MSX bitmap goes on top and the visual-only bitmap below; both are replaced by update.
	 */
	private Bitmap mMSXImage;
	private Bitmap mVisualImage;
	private FlirImage mImage;
	private Frame mFrame;
	private Device mDevice;
	/**
	 * The list is used as given, not copied, so list changes made through this view and by the
	 * caller's own reference affect each other, and the overlay draws whatever it holds.
	 */
	private List<Measurement> mMeasurements = new ArrayList<Measurement>();
	private OverlayRenderer mOverlayRenderer;
	private SettingsManager mSettingsManager;
	private ToolbarManager.ToolbarClickListener toolbarClickListener;

	private RotationCorrector mRotator;
	private Matrix mRotation = new Matrix();

	/**
	 * When true, touch mapping, scale factors, bitmap drawing and the overlay all follow the
	 * display rotation.
	 */
	private boolean mAutoRotate;

	private MeasurementGestureListener mGestureListener;

	/**
	 * Together these gate ACTION_MOVE for area measurements: with both false an area can be
	 * selected but not changed.
	 */
	private boolean mResizeMeasurement;
	private boolean mAreaMeasurementsMovable;

	/**
	 * Survives between gestures until an ACTION_DOWN misses every measurement, so it takes part in
	 * the next ACTION_DOWN's selection.
	 */
	private Measurement mSelectedMeasurement;

	/**
	 * Long-press delay in milliseconds, taken from the system ViewConfiguration in init.
	 */
	private long mTimeOut;
	/**
	 * Last applied touch position in raw IR pixels; drag deltas are measured from here, not from
	 * the previous event.
	 */
	private double m_XMeasPosition;
	private double m_YMeasPosition;
	private ForegroundApplication mApplication;
	/**
	 * Measured in raw IR pixels after scaling, not in screen pixels.
	 */
	private int MEAS_JITTER_THRESHOLD = 5;
	private boolean mMeasurementsEditable = false;

	/**
	 * Receives the selected measurement once a finger has rested on it for the long-press timeout.
	 */
	public interface MeasurementGestureListener {
		void onLongPress(Measurement measurement);
	}

	/**
	 * Silently ignored while no overlay renderer exists.
	 */
	public void shouldDrawMeasurementLabels(boolean shouldDrawLabels) {
		if (mOverlayRenderer != null) mOverlayRenderer.setDrawLabels(shouldDrawLabels);
	}

	/**
	 * The context must be an Activity, since it is cast to one to reach the application.
	 */
	public FlirView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// new Handler() binds to the current thread's Looper and fails without one, so a Looper is
		// prepared first on threads that lack it.
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
		handler = new Handler();
		mApplication = (ForegroundApplication) ((Activity) context).getApplication();
		init();
	}

	public void setToolbarClickListener(ToolbarManager.ToolbarClickListener listener) {
		toolbarClickListener = listener;
	}

	public void setMeasurementsEditable(boolean editable) {
		mMeasurementsEditable = editable;
	}

	private void init() {
		mSettingsManager = SettingsManager.getInstance(getContext());
		mOverlayRenderer = new OverlayRenderer(getContext());

		ViewConfiguration configuration = ViewConfiguration.get(getContext());
		// The system long-press timeout is reused so a measurement long press matches other views.
		this.mTimeOut = configuration.getLongPressTimeout();
	}

	/**
	 * The image must be non-null, as it is dereferenced before update runs.
	 */
	public void setFlirImage(FlirImage image) {
		mImage = image;
		mOverlayRenderer.setIsImageApprox(image.isImageUnstable());
		update();
	}

	public void setDevice(Device device) {
		mDevice = device;
	}

	/**
	 * A null frame clears both bitmaps first, because update then finds no source and only
	 * invalidates.
	 */
	public void setFrame(Frame frame) {
		mFrame = frame;
		if (frame == null) {
			setTopBitmap(null);
			setBottomBitmap(null);
		}
		update();
	}

	FlirImage getFlirImage() {
		return mImage;
	}

	public void setImageApproximation(boolean isApprox) {
		if (mOverlayRenderer != null) mOverlayRenderer.setIsImageApprox(isApprox);
	}

	public void setMeasurements(List<Measurement> measurements) {
		mMeasurements = measurements;
	}

	public void addMeasurement(Measurement measurement) {
		mMeasurements.add(measurement);
	}

	public void removeAllMeasurements() {
		mMeasurements.clear();
	}

	public List<Measurement> getMeasurements() {
		return mMeasurements;
	}

	/**
	 * Returns false for an empty list; touch editing is skipped unless at least one measurement is
	 * enabled.
	 */
	public boolean areMeasurementsEnabled() {
		for (Measurement m : mMeasurements) {
			if (m.isEnabled()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * View pixels per raw IR pixel. Example: a 1080-pixel-wide view over an 80-pixel-wide IR image
	 * gives 13.5; in landscape with auto-rotate the view height is divided instead, because it
	 * runs along the image width.
	 */
	private float getHorizontalScaleFactor() {
		int width = OverlayRenderer.DEFAULT_IR_WIDTH;
		if (getFlirImage() != null) {
			width = getFlirImage().getRawIRWidth();
		}

		return mAutoRotate && isLandscape() ? (float) getHeight() / width : (float) getWidth() / width;
	}

	private float getVerticalScaleFactor() {
		int height = OverlayRenderer.DEFAULT_IR_HEIGHT;
		if (getFlirImage() != null) {
			height = getFlirImage().getRawIRHeight();
		}

		return mAutoRotate && isLandscape() ? (float) getWidth() / height : (float) getHeight() / height;
	}

	public void setGestureListener(MeasurementGestureListener l) {
		mGestureListener = l;
	}

	/**
	 * Consumes the gesture only when it touches or edits a measurement; anything else is passed to
	 * the superclass.
	 */
	public synchronized boolean onTouchEvent(MotionEvent event) {
		// Expanded toolbar buttons are hidden on every touch, even when editing is off.
		if (toolbarClickListener != null) {
			toolbarClickListener.onHideExpandedButtons();
		}

		if (!mMeasurementsEditable || !areMeasurementsEnabled()) {
			return super.onTouchEvent(event);
		}

		boolean processed = false;

		float touchX = event.getX();
		float touchY = event.getY();

		int heightData = FlirView.this.getHeight();
		int widthData = FlirView.this.getWidth();

		// Each rotation case remaps the touch point before it is divided by the scale factors
		// below.
		if (mAutoRotate) {
			int rotation = FlirView.this.getDisplay().getRotation();
			switch (rotation) {
				case Surface.ROTATION_0:
					break;
				case Surface.ROTATION_90:
					touchX = heightData - event.getY();
					touchY = event.getX();
					break;
				case Surface.ROTATION_180:
					touchX = widthData - event.getX();
					touchY = heightData - event.getY();
					break;
				case Surface.ROTATION_270:
					touchX = widthData - event.getX();
					touchY = event.getY();
					touchY = touchX;
					touchX = event.getY();
					break;
			}
		}

		// Converts view pixels to raw IR pixels. Example: with a factor of 13.5, a touch at x =
		// 540 becomes 40.
		touchY = touchY / getVerticalScaleFactor();
		touchX = touchX / getHorizontalScaleFactor();
		// Bounds handed to the measurement setters that take limits for position and radius. With
		// auto-rotate in landscape the view height runs along the image width, as in the factors.
		boolean swapped = mAutoRotate && isLandscape();
		int rawWidth = (int) ((swapped ? heightData : widthData) / getHorizontalScaleFactor());
		int rawHeight = (int) ((swapped ? widthData : heightData) / getVerticalScaleFactor());

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Every enabled measurement is deselected, then hit-tested; the loop picks one
				// winner among the hits.
				for (Measurement measurement : this.getMeasurements()) {
					if (measurement == null || !measurement.isEnabled()) continue;
					measurement.setSelected(false);
					//area measurements get a small touch margin, others a wider one
					int fudge;
					if (measurement instanceof AreaMeasurement) fudge = 2;
					else fudge = MEAS_JITTER_THRESHOLD * 2;
					if (measurement.containsPoint((int) touchX, (int) touchY, fudge)) {
						processed = true;
						m_XMeasPosition = touchX;
						m_YMeasPosition = touchY;

						// The first hit is taken when nothing is selected; otherwise a spot always
						// wins and ends the loop, two overlapping areas keep the smaller one, and
						// a new hit replaces a selection that does not contain the point.
						if (mSelectedMeasurement == null)
							mSelectedMeasurement = measurement;
						else {
							mSelectedMeasurement.setSelected(false);

							//a spot takes priority over other measurements
							if (measurement instanceof SpotMeasurement) {
								mSelectedMeasurement = measurement;
								break;
							} else if ((mSelectedMeasurement != null) && mSelectedMeasurement.containsPoint((int) touchX, (int) touchY)) {
								if (measurement instanceof AreaMeasurement &&
										mSelectedMeasurement instanceof AreaMeasurement) {
									AreaMeasurement currentArea = (AreaMeasurement) mSelectedMeasurement;
									AreaMeasurement area = (AreaMeasurement) measurement;
									//set mSelectedMeasurement to whichever is smaller
									if (currentArea.largerThan(area)) {
										mSelectedMeasurement = measurement;
									}
								}
							} else {
								mSelectedMeasurement = measurement;
							}
						}
					}
				}

				// The timer runs only after a hit, so a long press on empty space never reaches
				// the listener.
				if (processed) {
					//kick off longpresstimer
					handler.postDelayed(mLongPressed, mTimeOut);
				}

				// The winner is marked selected on a hit; on a miss the old selection is unmarked
				// and dropped.
				if (mSelectedMeasurement != null) {
					mSelectedMeasurement.setSelected(processed);
					if (!processed) mSelectedMeasurement = null;
				}
				invalidate();
				// A miss goes to the superclass, so the curtain can take the gesture; returning
				// false on ACTION_DOWN would make the system withhold the rest of it from the view.
				return processed || super.onTouchEvent(event);
			// Changes apply only past the jitter threshold on either axis, and area measurements
			// only when moving or resizing is enabled; smaller motions leave the measurement still
			// and fall to the superclass.
			case MotionEvent.ACTION_MOVE:
				if ((mSelectedMeasurement != null) &&
						(!(mSelectedMeasurement instanceof AreaMeasurement) ||
								mAreaMeasurementsMovable ||
								mResizeMeasurement) &&
						//within some fudge regimen
						((Math.abs(m_XMeasPosition - touchX) > MEAS_JITTER_THRESHOLD) ||
								(Math.abs(m_YMeasPosition - touchY) > MEAS_JITTER_THRESHOLD))) {
					//get change from x and y (could be negative)
					int deltax = (int) (touchX - m_XMeasPosition);
					// Both deltas truncate toward zero and the stored position advances by the same
					// whole pixels, so the fraction carries into the next move: a move of 6.7 shifts
					// the measurement by 6 and keeps 0.7.
					int deltay = (int) (touchY - m_YMeasPosition);

					//get prev measurement position
					int measPositionx = mSelectedMeasurement.getX();
					int measPositiony = mSelectedMeasurement.getY();

					//store new touch position, less the fraction not applied
					m_XMeasPosition += deltax;
					m_YMeasPosition += deltay;

					// Restarting the timer after each applied move means the long press fires only
					// once the finger rests for the full timeout.
					handler.removeCallbacks(mLongPressed);
					handler.postDelayed(mLongPressed, mTimeOut);

					//update measurement position
					if ((mSelectedMeasurement instanceof AreaMeasurement) &&
							(mResizeMeasurement || !mAreaMeasurementsMovable)) {
						// Resizing keeps the edges opposite the grabbed quadrant fixed. Example in
						// the NW quadrant with deltax = 6: x grows by 6 and width shrinks by 6, so
						// the right edge stays put. The quadrant is judged against the rectangle
						// before this move.
						if (mResizeMeasurement) {
							mIsResizingMeasurement = true;
							if (mSelectedMeasurement instanceof RectMeasurement) {
								//west half
								if (touchX < (mSelectedMeasurement.getX() + ((RectMeasurement) mSelectedMeasurement).getWidth() / 2)) {
									int newWidth;
									int newHeight;
									if (touchY < (mSelectedMeasurement.getY() + ((RectMeasurement) mSelectedMeasurement).getHeight() / 2)) {
										//NW quad, move x and y, resize width and height
										mSelectedMeasurement.setPosition(measPositionx + deltax, measPositiony + deltay);

										newWidth = ((AreaMeasurement) mSelectedMeasurement).getWidth() - deltax;
										newHeight = ((AreaMeasurement) mSelectedMeasurement).getHeight() - deltay;
										((AreaMeasurement) mSelectedMeasurement).setSize(newWidth, newHeight);
									} else {
										//SW quad, move x, resize width and height
										mSelectedMeasurement.setPosition(measPositionx + deltax, mSelectedMeasurement.getY());

										newWidth = ((AreaMeasurement) mSelectedMeasurement).getWidth() - deltax;
										newHeight = ((AreaMeasurement) mSelectedMeasurement).getHeight() + deltay;
										((AreaMeasurement) mSelectedMeasurement).setSize(newWidth, newHeight);
									}
								} else {
									//east half
									if (touchY < (mSelectedMeasurement.getY() + ((AreaMeasurement) mSelectedMeasurement).getHeight() / 2)) {
										//NE quad, move y, resize width and height
										mSelectedMeasurement.setPosition(mSelectedMeasurement.getX(), measPositiony + deltay);

										int newWidth = ((AreaMeasurement) mSelectedMeasurement).getWidth() + deltax;
										int newHeight = ((AreaMeasurement) mSelectedMeasurement).getHeight() - deltay;
										((AreaMeasurement) mSelectedMeasurement).setSize(newWidth, newHeight);
									} else {
										//SE, resize width and height
										int newWidth = ((AreaMeasurement) mSelectedMeasurement).getWidth() + deltax;
										int newHeight = ((AreaMeasurement) mSelectedMeasurement).getHeight() + deltay;
										((AreaMeasurement) mSelectedMeasurement).setSize(newWidth, newHeight);
									}
								}
							} else if (mSelectedMeasurement instanceof CircleMeasurement) {
								//simple as touchpoint's distance from centerpoint
								double newRadius = Math.sqrt(Math.pow(touchX - mSelectedMeasurement.getX(), 2) + Math.pow(touchY - mSelectedMeasurement.getY(), 2));
								//so mSelectedMeasurement is CircleMeasurement
								CircleMeasurement circle = (CircleMeasurement) mSelectedMeasurement;
								// The radius is the truncated distance from the centre to the
								// touch: a touch 3 and 4 raw pixels away gives 5.
								circle.setRadius((int) newRadius, rawWidth, rawHeight);
							}
						}
					} else {
						// Plain moves pass the raw-pixel bounds so the setter can limit the new
						// position.
						mSelectedMeasurement.setPosition(measPositionx + deltax, measPositiony + deltay, rawWidth, rawHeight);
					}

					// An image takes precedence over the live device; with neither set, the change
					// is only redrawn.
					if (mImage != null) {
						mImage.refreshMeasurements();
					} else if (mDevice != null) {
						mDevice.refreshMeasurements();
					}
					invalidate();
					processed = true;
				}
				break;
			// The selection stays marked after the finger lifts; only the long-press timer and the
			// resizing flag are reset.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(mLongPressed);
				mIsResizingMeasurement = false;
				processed = true;
				break;
		}

		// Events no branch consumed, such as a MOVE below the threshold, go to the superclass.
		if (!processed) processed = super.onTouchEvent(event);

		return processed;
	}

	/**
	 * An image takes priority over a frame. A frame yields only the top bitmap, so the bottom
	 * bitmap keeps whatever was rendered last.
	 */
	public void update() {
		if (mFrame == null && mImage == null) {
			invalidate();
			return;
		}

		if (mImage != null) {
			mMSXImage = mImage.render();
			mOverlayRenderer.setIRSize(mImage.getRawIRWidth(), mImage.getRawIRHeight());
		} else if (mFrame != null) {
			mMSXImage = (Bitmap) mFrame.getFrameData(FrameFormat.COLORIZED_MSX);
		}

		if (mMSXImage != null) {
			mOverlayRenderer.setRenderedSize(mMSXImage.getWidth(), mMSXImage.getHeight());
		}

		// The fusion mode is switched only for this render and then restored, so the image's next
		// render uses its own mode again.
		if (mImage != null) {
			int oldfusionMode = mImage.getFusionMode();
			// render the visual-only image
			mImage.setFusionMode(FlirImage.FUSION_MODE_DC);
			mVisualImage = mImage.render();
			mImage.setFusionMode(oldfusionMode);
		}

		this.setTopBitmap(mMSXImage);
		this.setBottomBitmap(mVisualImage);

		invalidate();
	}

	/**
	 * Returns false while the view has no display, such as before it is attached.
	 */
	private boolean isLandscape() {
		boolean landscape = false;
		Display display = this.getDisplay();
		if (display != null) {
			switch (display.getRotation()) {
				case Surface.ROTATION_90:
				case Surface.ROTATION_270:
					landscape = true;
					break;
				case Surface.ROTATION_0:
				case Surface.ROTATION_180:
					landscape = false;
					break;
			}
		}
		return landscape;
	}

	/**
	 * The superclass draws the bitmaps first and the overlay goes on top; the temperature unit is
	 * read on every draw, so a settings change shows on the next redraw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		TempUnit unit = mSettingsManager.getTemperatureUnit();

		if (mAutoRotate)
			mOverlayRenderer.draw(canvas, this.getDisplay().getRotation(), mMeasurements, unit);
		else
			mOverlayRenderer.draw(canvas, mMeasurements, unit);
	}

	@Override
	protected void drawBottomBitmap(Canvas canvas) {
		drawBitmap(getBottomBitmap(), canvas);
	}

	@Override
	protected void drawTopBitmap(Canvas canvas) {
		drawBitmap(getTopBitmap(), canvas);
	}

	/**
	 * The rotator is created on first use because it needs the view's display; the matrix is reset
	 * each call so rotations never accumulate.
	 */
	private void drawBitmap(Bitmap bitmap, Canvas canvas) {
		if (mAutoRotate) {
			ensureRotator();
			mRotation.reset();
			mRotator.getRotationMatrix(mRotation, bitmap);
			canvas.drawBitmap(bitmap, mRotation, null);
		} else {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
	}

	/**
	 * With auto-rotate in landscape the superclass receives width and height swapped, matching the
	 * rotated bitmap on screen.
	 */
	@Override
	protected void concat(Canvas canvas, int imageWidth, int imageHeight) {
		if (isLandscape() && mAutoRotate) {
			int temp = imageWidth;
			imageWidth = imageHeight;
			imageHeight = temp;
		}
		super.concat(canvas, imageWidth, imageHeight);
	}

	private void ensureRotator() {
		if (mRotator == null) {
			mRotator = new RotationCorrector(this.getDisplay());
		}
	}

	/**
	 * Created in the constructor on the constructing thread's Looper; long-press callbacks run on
	 * that thread.
	 */
	final Handler handler;

	/**
	 * Reads the selection when it fires, not when it was posted.
	 */
	Runnable mLongPressed = new Runnable() {
		public void run() {
			if (mGestureListener != null) mGestureListener.onLongPress(mSelectedMeasurement);
		}
	};

	/**
	 * True from the first resize move until the gesture ends with ACTION_UP or ACTION_CANCEL.
	 */
	private boolean mIsResizingMeasurement = false;

	public void setAutoRotate(boolean auto) {
		mAutoRotate = auto;
	}

	public boolean measurementResizeEnabled() {
		return mResizeMeasurement;
	}

	public void setResizeMeasurements(boolean enabled) {
		mResizeMeasurement = enabled;
	}

	public void setAreaMeasurementsMovable(boolean enabled) {
		mAreaMeasurementsMovable = enabled;
	}
}
