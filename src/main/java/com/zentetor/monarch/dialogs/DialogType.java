/*
 * Kinds of yes/no dialog; dialog constructors assign theirs, e.g. DELETE.
 */
package com.zentetor.monarch.dialogs;

public enum DialogType {
    UPDATE_QUESTION,
    UPDATE_CONFIRM,
    EMISSIVITY,
    DELETE,
    ROTATION,
    ALIGNMENT,
}
