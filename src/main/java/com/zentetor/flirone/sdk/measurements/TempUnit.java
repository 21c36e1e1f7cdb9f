/*
 * Temperature units with display symbols. valueOf converts a Kelvin reading into the unit, and
 * convert maps a value in the unit back to Kelvin.
 */
package com.zentetor.flirone.sdk.measurements;

@SuppressWarnings("unused")
public enum TempUnit {
	/** Unknown unit. */
    UNKNOWN(""),
	/** Kelvin. */
    KELVIN("\u00B0K"),
	/** Celsius. */
    CELSIUS("\u00B0C"),
	/** Fahrenheit. */
    FAHRENHEIT("\u00B0F");

    private final String mPostFix;

    TempUnit(String postFix) {
        mPostFix = postFix;
    }

    /**
     * Returns the symbol typically used for this temperature unit.
     *
     * @return the unit symbol.
     */
    public String getSymbol() {
        return mPostFix;
    }

    public double valueOf(double kelvin) {
        // UNKNOWN reaches the default branch and returns Kelvin unchanged. For example, 300 K
        // gives 26.85 °C or 80.33 °F.
        switch (this) {
            default:
            case KELVIN:
                return kelvin;
            case CELSIUS:
                return kelvin - 273.15;
            case FAHRENHEIT:
                return ((9 * kelvin) / 5) - 459.67;
        }
    }

    public static double convert(TempUnit unit, double temperature) {
        // This is the inverse of valueOf, so 212 °F gives (180 * 5) / 9 + 273.15 = 373.15 K.
        switch (unit) {
            default:
            case KELVIN:
                return temperature;
            case CELSIUS:
                return temperature + 273.15;
            case FAHRENHEIT:
                return ((temperature - 32) * 5) / 9 + 273.15;
        }
    }
}
