/*
 * Robolectric test that a PaletteButton made with only a context shows the palette it is told
 * about. After the SDK palettes are initialised, selecting the rainbow palette must put its
 * toString() in the button's text view and make its image view visible.
 */
package com.zentetor.monarch.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.monarch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaletteButtonTest {

    @Test
    public void aButtonBuiltInCodeShowsTheSelectedPalette() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PaletteButton button = new PaletteButton(activity);
        activity.setContentView(button);
        // The palettes as the camera SDK sets them up at the app's start.
        PaletteManager.init(activity);
        // The palette is looked up in PALETTES by its index constant, after init has run.
        PaletteManager.Palette palette = PaletteManager.PALETTES[PaletteManager.PAL_RAINBOW];
        // The selection is delivered by calling the callback directly, not through any picker.
        button.onPaletteSelected(palette);
        assertEquals(palette.toString(), ((TextView) button.findViewById(R.id.paletteText)).getText().toString());
        assertEquals(View.VISIBLE, button.findViewById(R.id.paletteImage).getVisibility());
    }
}
