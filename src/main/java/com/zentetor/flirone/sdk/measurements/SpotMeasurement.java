/*
 * Single-point measurement with no extra settings to reset.
 */
package com.zentetor.flirone.sdk.measurements;

public final class SpotMeasurement extends Measurement {

	public SpotMeasurement(int ident) {
		super(ident);
	}

	@Override
    public void ResetSettings() { /* Do nothing */ }
}
