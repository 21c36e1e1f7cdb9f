/*
 * Callback that receives a chosen palette; PaletteButton implements it to redraw itself.
 */
package com.zentetor.monarch.widget;

import com.zentetor.flirone.sdk.palettes.PaletteManager;

public interface PaletteSelectionListener {
    void onPaletteSelected(PaletteManager.Palette palette);
}
