/*
 * Line measurement stored as a zero-height or zero-width area that spans the full bounds less one;
 * flip switches between horizontal and vertical.
 */
package com.zentetor.flirone.sdk.measurements;

public class LineMeasurement extends AreaMeasurement {

	private final int mMaxWidth;
	private final int mMaxHeight;

	public LineMeasurement(int ident, int maxWidth, int maxHeight) {
		super(ident);
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
	}
	
	public void flip() {
		if (isHorizontal()) {
			// flip to vertical
			setPosition(getWidth() / 2, 0);
			setSize(0, mMaxHeight - 1);
		} else {
			// flip to horizontal
			setPosition(0, getHeight() / 2);
			setSize(mMaxWidth - 1, 0);
		}
	}

	public boolean isHorizontal() {
		return ((getX() == 0) && (getWidth() == mMaxWidth - 1));
	}
}
