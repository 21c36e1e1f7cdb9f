/*
 * Rectangle whose isFullScene holds when it starts at the origin and covers the last bounds given.
 */
package com.zentetor.flirone.sdk.measurements;

@SuppressWarnings("unused")
public class RectMeasurement extends AreaMeasurement {

	public RectMeasurement(int ident) {
		super(ident);
	}

	public boolean isFullScene() {
		return mXPos == 0 && mYPos == 0 && mWidth >= mMaxX && mHeight >= mMaxY;
	}
}
