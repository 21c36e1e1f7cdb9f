/*
 * Hosts GalleryFragment in the window content view, starting it at the EXTRA_POSITION index, 0
 * when the extra is absent. The fragment is added only on first creation, because the fragment
 * manager restores it on recreation. showInfo is called by the fragment to open the location-info
 * dialog for a file path.
 */
package com.zentetor.monarch.ui.gallery;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.zentetor.monarch.R;
import com.zentetor.monarch.app.BaseActivity;
import com.zentetor.monarch.dialogs.DialogLocationInfo;

/**
 * Activity to show fullscreen IR and Photo images
 */
public class GalleryActivity extends BaseActivity {
    
    
    public static final String EXTRA_POSITION = "position";

    @Override
    protected int getFragmentContainerId() {
        return android.R.id.content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.color_primary_gallery)));
        // Adding the fragment again on recreation would stack a second gallery over the restored
        // one.
        if (savedInstanceState == null) {
            final int initialPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(getFragmentContainerId(), GalleryFragment.newInstance(initialPosition))
                    .commit();
        }
    }

    /**
     * FragmentManager throws IllegalStateException when the dialog is shown after the activity
     * saved its state; that case is logged and the dialog is dropped.
     */
    final void showInfo(final String filePath) {
        try {
            DialogLocationInfo
                    .newInstance(filePath)
                    .show(getSupportFragmentManager(), "GalleryActivity_DialogLocationInfo");
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
    }
}
