package com.zentetor.monarch.view;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.Display;
import android.view.Surface;

/**
 * Corrects bitmap rotation for current device's rotation
 */
public class RotationCorrector {


	/**
	 * rotation matrix for current rotation
	 */
	private final Matrix mRotationMatrix = new Matrix();

	private final Display mDisplay;

	public RotationCorrector(Display display){
		this.mDisplay = display;
	}

	/**
	 * One of the Surface.ROTATION_* constants.
	 */
	public int getRotation() {
		return mDisplay.getRotation();
	}

	/**
	 * set rotation matching the current display rotation
	 * @param matrix			matrix to set rotation value
	 * @param bitmap			bitmap whose size sets the translation
	 */
	public void getRotationMatrix(Matrix matrix, Bitmap bitmap) {
		// ROTATION_0 has no case and leaves the matrix untouched, so callers must reset it first.
		// The other cases replace it through setRotate. Example for ROTATION_90 with a 640x480
		// bitmap: rotating by 270 maps y to the range -640..0, and translating by the width (640)
		// moves it to 0..640, giving a 480x640 result.
		switch (getRotation()) {
			case Surface.ROTATION_90:
				matrix.setRotate(270); // anti-clockwise by 90 degrees
				matrix.postTranslate(0, bitmap.getWidth());
				break;
			case Surface.ROTATION_180:
				matrix.setRotate(180); // anti-clockwise by 180 degrees
				matrix.postTranslate(bitmap.getWidth(), bitmap.getHeight());
				break;
			case Surface.ROTATION_270:
				matrix.setRotate(90); // anti-clockwise by 270 degrees
				matrix.postTranslate(bitmap.getHeight(), 0);
		}
	}

	/**
	 * correct bitmap rotation for current rotation level
	 * @param bitmap			bitmap to rotate
	 * @return rotated bitmap
	 */
	public Bitmap correct(Bitmap bitmap) {

		// Required: getRotationMatrix does not reset for ROTATION_0.
		mRotationMatrix.reset();
		getRotationMatrix(mRotationMatrix, bitmap);

		// With no rotation, the same bitmap instance is returned rather than a copy.
		return !mRotationMatrix.isIdentity() ?
				Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mRotationMatrix, false) : bitmap;
	}

}
