package com.zentetor.flirone.sdk.measurements;

/**
 * An Area measurement is an area in the field of view of the IR camera. On top
 * of the regular Measurement attributes, this area has a width and height. Area
 * measurements can have two special sub-measurements attached, the hot- and
 * cold spot measurements.
 */
@SuppressWarnings("unused")
public abstract class AreaMeasurement extends Measurement {

	private final Measurement mColdSpot;
	private final Measurement mHotSpot;
	protected int mWidth, mHeight, mMaxX, mMaxY;
	private boolean mAvgEnabled;
	private boolean mMarkersEnabled;

	// Offsets added to the hash code to form the cold/hot spot ids
	static final int MAX_IDENT = 27;
	/**
	 * The spot ids are this object's hashCode plus these offsets. For a hashCode of 1000, the cold
	 * spot gets 1026 and the hot spot gets 1027.
	 */
	static final int MIN_IDENT = 26;

	AreaMeasurement(int ident) {
		super(ident);
		// Both spots must be assigned before ResetSettings runs, because it calls setEnabled on
		// them.
		mColdSpot = new SpotMeasurement(this.hashCode() + MIN_IDENT);
		mHotSpot = new SpotMeasurement(this.hashCode() + MAX_IDENT);
		ResetSettings();
	}

	public boolean largerThan(AreaMeasurement otherMeasurement) {
		// The comparison is strict, so equal areas return false. The int products can overflow for
		// very large sizes.
		return otherMeasurement.mHeight * otherMeasurement.mWidth < mHeight * mWidth;
	}

	@Override
	public synchronized void setPosition(final int x, final int y, int maxX, int maxY) {
		mMaxX = maxX;
		mMaxY = maxY;
		// Stores the bounds for isFullScene, then pulls the top-left corner in so the box fits.
		// For example, x=150, maxX=160 and width 20 give x=140. The two-argument setPosition then
		// raises negatives to 0.
		setPosition(Math.min(x, maxX - mWidth), Math.min(y, maxY - mHeight));
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public Measurement getHotSpot() {
		return mHotSpot;
	}

	public Measurement getColdSpot() {
		return mColdSpot;
	}

	public void setMaxVisible(boolean visible) {
		mHotSpot.setEnabled(visible);
	}

	public boolean GetMaxVisible() {
		return mHotSpot.isEnabled();
	}

	public void setMinVisible(boolean visible) {
		mColdSpot.setEnabled(visible);
	}

	public boolean GetMinVisible() {
		return mColdSpot.isEnabled();
	}

	public void SetAvgVisible(boolean visible) {
		mAvgEnabled = visible;
	}

	public boolean GetAvgVisible() {
		return mAvgEnabled;
	}

	public void setMarkersEnabled(final boolean pEnabled) {
		mMarkersEnabled = pEnabled;
	}

	public boolean areMarkersEnabled() {
		return mMarkersEnabled;
	}

	public boolean areMarkersVisible() {
		// Markers show only when enabled and when at least one of the hot or cold spots is
		// enabled.
		return mMarkersEnabled && (mHotSpot.isEnabled() || mColdSpot.isEnabled());
	}

	@Override
	public void ResetSettings() {
		mAvgEnabled = true;
		mHotSpot.setEnabled(true);
		mColdSpot.setEnabled(true);
		setMarkersEnabled(false);
	}

	@Override
	public boolean containsPoint(int x, int y) {
		int left = getX();
		int top = getY();
		int right = left + getWidth();
		int bottom = top + getHeight();
		// Both edges are inclusive, so a width of w covers w+1 columns.
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	@Override
	public boolean containsPoint(int x, int y, int margin) {
		if (margin == 0) {
			return containsPoint(x, y);
		} else {
			int left = getX();
			int top = getY();
			int right = left + getWidth() + margin;
			int bottom = top + getHeight() + margin;
			left -= margin;
			top -= margin;
			return x >= left && x <= right && y >= top && y <= bottom;
		}
	}
}
