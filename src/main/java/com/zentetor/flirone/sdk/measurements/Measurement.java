package com.zentetor.flirone.sdk.measurements;

/**
 * Measurements are tools in the SDK that measure the temperature of a certain
 * aspect of the scene. There are many kinds of Measurements measuring spots,
 * areas, individual lines etc. The temperature measured by each measurement can
 * be fetched on demand at any time.
 * <p/>
 * Every Measurement is *enabled* -- as opposed to disabled. This specifies
 * whether each individual measurement is enabled (showing live temperatures in
 * the Application) or disabled (hiding temperatures in the Application). The
 * Measurement is still available in the API -- only its visibility in the GUI
 * has changed. It is a convenience wrapper for controlling painting and
 * visibility of the measurements.
 */
@SuppressWarnings("unused")
public abstract class Measurement {

    /**
     * Fixed at construction. The no-argument constructor uses -1.
     */
    private final int mIdent;
    private boolean mIsEnabled, mIsSelected;
    protected int mYPos, mXPos;
    private double mTemperature;

    Measurement() {
        this(-1);
    }

    Measurement(final int ident) {
        mIdent = ident;
    }

    public int getId() {
        return mIdent;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(final boolean pEnabled) {
        mIsEnabled = pEnabled;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }

    public int getX() {
        return mXPos;
    }

    public int getY() {
        return mYPos;
    }

    public synchronized void setPosition(final int x, final int y) {
        // Coordinates are always clamped to be non-negative. Only the four-argument overload
        // applies an upper bound.
        mXPos = Math.max(x, 0);
        mYPos = Math.max(y, 0);
    }

    public void setPosition(final int x, final int y, int maxX, int maxY) {
        setPosition(Math.min(x, maxX), Math.min(y, maxY));
    }

    public boolean containsPoint(final int x, final int y) {
        return mXPos == x && mYPos == y;
    }

    /**
     * With a margin, the test is an inclusive square of side 2*margin around the point. A margin
     * of zero or less needs an exact match.
     */
    public boolean containsPoint(final int x, final int y, final int margin) {
        if (margin <= 0) {
            return containsPoint(x, y);
        }
        return (((mXPos - margin) <= x)
                && ((mXPos + margin) >= x)
                && ((mYPos - margin) <= y)
                && ((mYPos + margin) >= y));
    }

    /**
     * Return the temperature measured using the specified temperature unit.
     *
     */
    public double getTemperature(final TempUnit unit) {
        // The stored value is in kelvin, the unit TempUnit.valueOf expects. For example, 300 K
        // becomes 26.85 in Celsius.
        return unit.valueOf(mTemperature);
    }

    protected synchronized void setTemperature(final double temperature) {
        mTemperature = temperature;
    }

    public abstract void ResetSettings();

    @Override
    public String toString() {
        return "Measurement{" +
                "mIdent=" + mIdent +
                ", mIsEnabled=" + mIsEnabled +
                ", mIsSelected=" + mIsSelected +
                ", mYPos=" + mYPos +
                ", mXPos=" + mXPos +
                ", mTemperature=" + mTemperature +
                '}';
    }
}
