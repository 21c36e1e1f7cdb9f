/*
 * Gets the chosen radio index and the custom value, which is null for presets.
 */
package com.zentetor.monarch.dialogs;

public interface EmissivityDialogCallback {
    void onDialogPositiveButtonClicked(int emissivityValueIndex, Double customEmissivity);
}
