/*
 * Declares the contract for a camera device: torch control, preview start and stop, photo capture,
 * calibration, alignment, focus, palette and temperature span settings, and access to measurements
 * and temperature ranges. Two nested value classes carry settings in and out. DeviceConfig holds
 * emissivity and auto-shutter and is read with getDeviceConfig and applied with setDeviceConfig.
 * AlignmentParameters holds rotation, translation, scale and target distance and is exchanged
 * through getAlignmentParameters and setAlignmentParameters.
 */
package com.zentetor.flirone.sdk.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;

import java.util.List;

public interface Device {

	/**
	 * Bounds for the focus distance used with setFocusDistance; nothing in this interface checks
	 * values against them.
	 */
	float MAX_FOCUS = 3f;
	float MIN_FOCUS = 0.1f;

	class DeviceConfig {
		private double mEmissivity;
		/**
		 * Defaults to false, so auto-shutter is off until it is set.
		 */
		private boolean mAutoShutter;

		public DeviceConfig() {
			// Goes through the setter so the default passes the same range check; the float
			// literal widens to a double of about 0.8299999833, not exactly 0.83.
			setEmissivity(0.83f);
		}

		public double getEmissivity() {
			return mEmissivity;
		}

		public void setEmissivity(double emissivity) {
			// The range is inclusive at both ends: 0 and 1 are accepted, while 1.01 throws.
			if (emissivity < 0 || emissivity > 1) {
				throw new IllegalArgumentException(
						"Emissivity not in range: " + emissivity);
			}
			mEmissivity = emissivity;
		}

		public boolean isAutoShutter() {
			return mAutoShutter;
		}

		public void setAutoShutter(boolean autoShutter) {
			this.mAutoShutter = autoShutter;
		}
	}

	void setTuningStateListener(TuningStateListener listener);

    /**
     * Mutable holder with no validation on any field; setters change only this object until it is
     * passed to setAlignmentParameters.
     */
    class AlignmentParameters {
		private double mRotation;
		private double mxTranslation;
		private double myTranslation;
		private double mScale;
		private double mTargetDistance;

		public AlignmentParameters(double rotation, double translationX,
				double translationY, double scale, double targetDistance) {
			super();
			this.mRotation = rotation;
			this.mxTranslation = translationX;
			this.myTranslation = translationY;
			this.mScale = scale;
			this.mTargetDistance = targetDistance;
		}

		@Override
		public String toString() {
			// Produces text such as "AlignmentParameters
			// {rotation:0.0,translationX:1.5,translationY:-2.0,scale:1.0,targetDistance:0.5}".
			return "AlignmentParameters {" + "rotation:" + mRotation + ","
					+ "translationX:" + mxTranslation + "," + "translationY:"
					+ myTranslation + "," + "scale:" + mScale + ","
					+ "targetDistance:" + mTargetDistance + "}";
		}

		public double getRotation() {
			return mRotation;
		}

		public void setRotation(double rotation) {
			this.mRotation = rotation;
		}

		public double getScale() {
			return mScale;
		}

		public void setScale(double scale) {
			this.mScale = scale;

		}

		public double getTranslationX() {
			return mxTranslation;
		}

		public void setTranslationX(double translationX) {
			this.mxTranslation = translationX;
		}

		public double getTranslationY() {
			return myTranslation;
		}

		public void setTranslationY(double translationY) {
			this.myTranslation = translationY;
		}

		public double getTargetDistance() {
			return mTargetDistance;
		}

		public void setTargetDistance(double targetDistance) {
			this.mTargetDistance = targetDistance;
		}
	}

	boolean hasTorch();
	boolean torchIsOn();
	void setTorchMode(boolean on);
	void setTorchStateListener(TorchStateListener listener);
	DeviceInfo getDeviceInfo();
	DeviceConfig getDeviceConfig();
	void setDeviceConfig(DeviceConfig config);
	void startPreview(PreviewCallback startPreviewListener);
	void stopPreview();

	void capturePhoto(PhotoListener photoListener, Uri uri,
			Location lastLocation, boolean radiometric);
	void setFusionMode(int mode);
	void setPalettePreviewEnabled(boolean enable);
	void setAutoAdjustEnabled(boolean enable);
	void forceCalibrate(CalibrationCallback calibrationCallback);
	/**
	 * Returns the parameters for the given target distance, which is also kept in the returned
	 * object.
	 */
	AlignmentParameters getAlignmentParameters(
			double targetDistance);
	boolean setAlignmentParameters(AlignmentParameters alignmentParameters);
	/**
	 * The result arrives later through the delegate's boolean callback; cancelAutoAlignment,
	 * revertAutoAlignment and saveCurrentAlignment are the follow-up calls.
	 */
	void performAutoAlignment(
			AutoAlignmentResultDelegate autoAlignmentListener);
	void cancelAutoAlignment();
	void revertAutoAlignment(Context ctx);
	boolean saveCurrentAlignment();
	void pauseForAlignment();
	float getFocusDistance();
	void setFocusDistance(float focusDistance);
	/**
	 * Both span ends are given in Kelvin.
	 */
	void setPaletteTemperatureSpan(double tempFloorKelvin,
			double tempCeilingKelvin);
	void setPreviewPalette(PaletteManager.Palette palette);
	void renderIRScale(Bitmap surfaceBitmap);
	float getLowerAccuracyBound();
	float getUpperAccuracyBound();
	void refreshMeasurements();

	List<Measurement> getMeasurements();

	double getMinTemperature();

	double getMaxTemperature();

	double getSpanMaxTemperature();

    double getSpanMinTemperature();

	TuningState getTuningState();

	PanoramaBuilder getPanoramaBuilder();

	/**
	 * Single-method callback, so a lambda can be passed to performAutoAlignment.
	 */
	interface AutoAlignmentResultDelegate {
        void onAutoAlignmentComplete(boolean success);
	}

}
