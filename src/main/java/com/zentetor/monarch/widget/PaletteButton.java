/*
 * Shows a palette as an image and a label inside a layout inflated from a fixed resource. As a
 * PaletteSelectionListener it can be handed to whatever reports palette choices, and each reported
 * palette goes straight through setPalette.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.monarch.R;

public class PaletteButton extends LinearLayout implements PaletteSelectionListener {
    private PaletteManager.Palette mPalette;

    private ImageView mImage;
    private TextView mText;

    public PaletteButton(Context context) {
        this(context, null);
    }

    public PaletteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_palette_button, this);
        // The children exist once inflated here, also for a button built in code, where
        // onFinishInflate never runs.
        mImage = (ImageView) findViewById(R.id.paletteImage);
        mText = (TextView) findViewById(R.id.paletteText);
    }

    public void setPalette(PaletteManager.Palette palette) {
        mPalette = palette;

        if (mPalette != null) {
            // The palette type becomes the drawable level, so the image resource picks its picture
            // by type. With a null palette only the image is hidden, and INVISIBLE keeps its
            // space.
            mImage.setImageLevel(palette.getType());
            mText.setText(palette.toString());
        }

        mImage.setVisibility(palette == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onPaletteSelected(PaletteManager.Palette palette) {
        setPalette(palette);
    }
}
