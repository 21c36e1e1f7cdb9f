/*
 * Receives which dialog type had its positive or negative button clicked.
 */
package com.zentetor.monarch.dialogs;

public interface YesNoDialogCallback {

    void onDialogPositiveButtonClicked(DialogType type);

    void onDialogNegativeButtonClicked(DialogType type);
}
