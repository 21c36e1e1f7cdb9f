/*
 * Provides the edit screen for one thermal image. It loads the file named in its arguments into
 * the FlirImage from getInstance and shows it in a FlirView with editable measurements. Toolbar
 * rows let the user add spot, box and full-scene measurements or switch fusion mode, and the
 * options menu opens a palette chooser. New measurements are made by enabling disabled entries
 * already in the measurement list, followed by refreshMeasurements and a redraw. Each edit clears
 * mDontSave, so back then asks to save unless a save already ran; that flag survives recreation
 * through the saved state bundle.
 */
package com.zentetor.monarch.ui.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.OverlayRenderer;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.BaseFragment;
import com.zentetor.monarch.dialogs.MeasurementDialog;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.ui.PaletteFragment;
import com.zentetor.monarch.utils.JpegOverlay;
import com.zentetor.monarch.view.ToolbarManager;
import com.zentetor.monarch.widget.FlirView;
import com.zentetor.monarch.widget.PaletteSelectionListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as the listener for the palette chooser, the measurement dialog, the FlirView toolbar and
 * the FlirView measurement gestures, so all edits come back through this one fragment.
 */
public class EditFragment extends BaseFragment implements PaletteSelectionListener,
        MeasurementDialog.MeasurementDialogListener, ToolbarManager.ToolbarClickListener, FlirView.MeasurementGestureListener {

    /**
     * Caps enabled spot measurements at three; it also serves as the initial capacity of the
     * coordinate sets in enableAdditionalSpotMeasurement.
     */
    private static final int MAX_MEASUREMENTS = 3;
    /**
     * Caps enabled box measurements that are not full-scene; the full-scene rectangle is counted
     * separately, so one box and one full-scene rectangle can coexist.
     */
    private static final int MAX_AREA_MEASUREMENTS = 1;

    private static final String ARG_FILENAME = "arg_filename";

    private LinearLayout mLinLayout;
    private LinearLayout mMSXIROnlyLinLayout;
    /**
     * These flags track which toolbar row is open; onOptionsItemSelected keeps them exclusive, so
     * opening one row closes the other.
     */
    private boolean roiButtonsEnabled;
    private boolean mMSXIROnlyEnabled;

    private FlirView mPreviewImageView;

    private FlirImage mImage;
    private IRScaleFragment mIrScaleFragment = null;
    private Vibrator mVibrator;

    private MenuItem mitemToggle, mPalettesMenuToggle;

    /**
     * mSaveCalled lets the back press that follows a save pass without a prompt. mDontSave means
     * "no unsaved edits" and starts true, so leaving an untouched image asks nothing.
     */
    private boolean mSaveCalled;
    private boolean mDontSave = true;

    /**
     * The filename goes into the arguments bundle; onViewCreated, showPaletteChooser and SaveImage
     * all read it back from there.
     */
    public static Fragment newInstance(String filename) {
        Bundle args = new Bundle();
        args.putString(ARG_FILENAME, filename);

        EditFragment f = new EditFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflates with no parent, so the root is not attached here; the fragment manager adds the
        // returned view.
        return inflater.inflate(R.layout.fragment_edit, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mPreviewImageView = (FlirView) view.findViewById(R.id.preview);
        mPreviewImageView.setToolbarClickListener(this);
        mPreviewImageView.setGestureListener(this);
        // Measurements can be dragged, which reports back through onMeasurementChanged, but their
        // labels are not drawn on the preview.
        mPreviewImageView.setMeasurementsEditable(true);
        mPreviewImageView.shouldDrawMeasurementLabels(false);
        mLinLayout = (LinearLayout) view.findViewById(R.id.measurement_items);
        mMSXIROnlyLinLayout = (LinearLayout) view.findViewById(R.id.MSX_IRONLY_LAYOUT);

        mSaveCalled = false;

        mImage = FlirImage.getInstance(getActivity());
        mLinLayout.setVisibility(View.GONE);
        mLinLayout.setEnabled(false);
        roiButtonsEnabled = false;

        mMSXIROnlyLinLayout.setVisibility(View.GONE);
        mMSXIROnlyEnabled = false;

        //init flirimage here
        String strFilename = getArguments().getString(ARG_FILENAME);

        // TextUtils.equals treats two nulls as equal. The load is skipped when the instance
        // already holds this file, so its current state is kept rather than reread.
        if (!TextUtils.equals(mImage.getLoadedFile(), strFilename)) {
            mImage.load(strFilename);
        }

        mPreviewImageView.setEnabled(false);
        mPreviewImageView.setFlirImage(mImage);
        mPreviewImageView.setMeasurements(mImage.getMeasurements());


        //Adds new measurements (spot/box/full)
        View.OnClickListener measurementOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the image edited before dispatching, so a press counts as an edit even
                // when a cap later refuses the new measurement.
                mDontSave = false;
                switch (v.getId()) {
                    case R.id.spotImage:
                        createSpotMeasurement();
                        break;
                    case R.id.boxImage:
                        createBoxMeasurement();
                        break;
                    case R.id.fullImage:
                        createFullMeasurement();
                        break;
                }
            }
        };

        ImageButton spot = (ImageButton) mLinLayout.findViewById(R.id.spotImage);
        spot.setOnClickListener(measurementOnClickListener);

        ImageButton box = (ImageButton) mLinLayout.findViewById(R.id.boxImage);
        box.setOnClickListener(measurementOnClickListener);

        ImageButton full = (ImageButton) mLinLayout.findViewById(R.id.fullImage);
        full.setOnClickListener(measurementOnClickListener);

        //Sets the fusion mode of the image
        View.OnClickListener modeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any other view id falls back to FUSION_MODE_MSX, the same value the MSX button sends.
                int fusionModeId = FlirImage.FUSION_MODE_MSX;
                switch (v.getId()) {
                    case R.id.MSX:
                        fusionModeId = FlirImage.FUSION_MODE_MSX;
                        break;
                    case R.id.image_mode_dc_btn:
                        fusionModeId = FlirImage.FUSION_MODE_DC;
                        break;
                }
                mImage.setFusionMode(fusionModeId);
                mImage.refreshMeasurements();
                mPreviewImageView.update();
                mDontSave = false;
            }
        };

        ImageButton MSX = (ImageButton) mMSXIROnlyLinLayout.findViewById(R.id.MSX);
        MSX.setOnClickListener(modeClickListener);

        ImageButton VisualSceneOnly = (ImageButton) mMSXIROnlyLinLayout.findViewById(R.id.image_mode_dc_btn);
        VisualSceneOnly.setOnClickListener(modeClickListener);

        // The scale fragment is added only when this instance has none yet, in place of any scale
        // the manager restored after a recreation. It goes through getFragmentManager, not the
        // child manager, and is given the preview's view id to attach to.
        if (mIrScaleFragment == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            mIrScaleFragment = new IRScaleFragment();
            // Let the scale fragment have the preview images view ID
            Bundle bundle = new Bundle();
            bundle.putInt("previewImageViewID", R.id.preview);
            mIrScaleFragment.setArguments(bundle);
            fragmentTransaction.replace(R.id.edit_container, mIrScaleFragment, "IRScale");
            fragmentTransaction.commit();
        }

        Analytics.postEvent("ScreenLoad", new HashMap<String, String>() {{
            put("Screen", "EditScreen");
        }});
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept for onDialogDeleteClick, which vibrates after a single delete.
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        //Set custom action bar
        View customActionBar = View.inflate(getActivity(), R.layout.cab_done, null);
        //Corresponding listener for action bar
        customActionBar.findViewById(android.R.id.home).setOnClickListener(new SaveClickListener());

        getSupportActionBar().setCustomView(customActionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        // Restores the unsaved-edits flag written in onSaveInstanceState. getBoolean returns false
        // when the key is missing, which would mark the image as edited.
        if (savedInstanceState != null) {
            mDontSave = savedInstanceState.getBoolean("unedited");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Prompts only when there are edits and no save has run. Each button sets a flag and calls
        // the activity's back handling again; that re-enters this method, which then falls through
        // instead of prompting again. setCancelable(false) forces one of the two choices.
        if (!mDontSave && !mSaveCalled) {
            new AlertDialog.Builder(getContext())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.save)
                    .setCancelable(false)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SaveImage();
                            mSaveCalled = true;
                            getActivity().onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mDontSave = true;
                            getActivity().onBackPressed();
                        }
                    })
                    .show();
            return true;
        }

        // With nothing to confirm, the palette chooser on the child back stack, if any, is popped;
        // the return value tells whether anything was popped.
        return getChildFragmentManager().popBackStackImmediate();
    }

    private ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_edit, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu items are cached here, so mPalettesMenuToggle stays null until the menu is
        // first prepared; updatePalettesMenuToggle depends on it.
        mitemToggle = menu.findItem(R.id.menu_spot);
        mitemToggle.setIcon(R.drawable.ic_measuretool_spot);

        mPalettesMenuToggle = menu.findItem(R.id.menu_palette);
    }

    private void updatePalettesMenuToggle(PaletteManager.Palette palette) {
        // The palette's type number is used as the drawable level, so the icon shows the current
        // palette.
        mPalettesMenuToggle.getIcon().setLevel(palette.getType());
    }


    /**
     * Counts enabled spots and collects their coordinates. If fewer than three are enabled, it
     * places the first disabled spot at the image centre, nudged away from used coordinates.
     */
    private void enableAdditionalSpotMeasurement() {
        int count = 0;

        int initX = mImage.getRawIRWidth() / 2;
        int initY = mImage.getRawIRHeight() / 2;
        Set<Integer> xCoords = new HashSet<Integer>(MAX_MEASUREMENTS);
        Set<Integer> yCoords = new HashSet<Integer>(MAX_MEASUREMENTS);

        for (Measurement measurement : mPreviewImageView.getMeasurements()) {
            if (measurement instanceof SpotMeasurement) {
                if (measurement.isEnabled()) {
                    count++;
                    xCoords.add(measurement.getX());
                    yCoords.add(measurement.getY());
                }
            }
        }

        //do not enable more than MAX_MEASUREMENTS.
        if (count < MAX_MEASUREMENTS) {
            // x and y are shifted on their own, in steps of 20 raw pixels. For a 160 by 120 image
            // the start is (80, 60); if an enabled spot already sits at x 80, x moves to 100, and
            // a spot at x 100 pushes it to 120. y is checked only against other y values.
            while (xCoords.contains(initX)) {
                initX += 20;
            }
            while (yCoords.contains(initY)) {
                initY += 20;
            }
            // Only the first disabled spot is enabled. If every spot entry is already enabled,
            // nothing changes, but the view and menu are still invalidated.
            for (Measurement measurement : mPreviewImageView.getMeasurements()) {
                if ((measurement instanceof SpotMeasurement)) {
                    if (!measurement.isEnabled()) {
                        measurement.setPosition(initX, initY);
                        measurement.setEnabled(true);
                        mImage.refreshMeasurements();
                        break;
                    }
                }
            }
            mPreviewImageView.invalidate();
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Enables one disabled rectangle, either as a full-scene area or as a default-size centred
     * box. It returns null when the cap refuses the request or no disabled rectangle is left.
     */
    private RectMeasurement enableAdditionalBoxMeasurement(boolean bFullMeasurement) {
        int bCount = 0;

        // Find out if we already have an area measurement
        boolean bHasFullScene = false;
        // Full-scene rectangles only set bHasFullScene and never add to bCount, so the two caps
        // are checked independently below.
        for (Measurement measurement : mPreviewImageView.getMeasurements()) {
            if (measurement instanceof RectMeasurement) {
                if (measurement.isEnabled()) {
                    if (((RectMeasurement) measurement).isFullScene()) {
                        bHasFullScene = true;
                    } else {
                        bCount++;
                    }
                }
            }
        }

        //do not enable more than MAX_AREA_MEASUREMENTS
        if ((bFullMeasurement && bHasFullScene) || (!bFullMeasurement && bCount >= MAX_AREA_MEASUREMENTS)) {
            return null;
        }

        RectMeasurement addedMeas = null;

        for (Measurement measurement : mPreviewImageView.getMeasurements()) {
            if ((measurement instanceof RectMeasurement)) {
                if (!measurement.isEnabled()) {
                    int centerX = mImage.getRawIRWidth() / 2;
                    int centerY = mImage.getRawIRHeight() / 2;

                    // Offsets by half of RECTWIDTH and RECTHEIGHT so the default box is centred on
                    // the image rather than starting at its centre.
                    int initX = centerX - (OverlayRenderer.RECTWIDTH / 2);
                    int initY = centerY - (OverlayRenderer.RECTHEIGHT / 2);

                    measurement.setEnabled(true);
                    // ResetSettings runs before the position and size calls, so the geometry set
                    // just below is the final one.
                    measurement.ResetSettings();

                    if (bFullMeasurement) {
                        // A full-scene rectangle covers the whole raw IR frame, from (0, 0) to its
                        // raw width and height.
                        measurement.setPosition(0, 0, mImage.getRawIRWidth(), mImage.getRawIRHeight());
                        ((RectMeasurement) measurement).setSize(mImage.getRawIRWidth(), mImage.getRawIRHeight());
                    } else {
                        measurement.setPosition(initX, initY);
                        ((RectMeasurement) measurement).setSize(OverlayRenderer.RECTWIDTH, OverlayRenderer.RECTHEIGHT);
                    }
                    mImage.refreshMeasurements();
                    addedMeas = (RectMeasurement) measurement;

                    getActivity().invalidateOptionsMenu();
                    break;
                }
            }
        }
        mPreviewImageView.invalidate();
        getActivity().supportInvalidateOptionsMenu();
        return addedMeas;
    }

    /**
     * Enables at most one circle, centred on the image with the default radius from
     * OverlayRenderer, using the first disabled circle entry.
     */
    private void enableAdditionalCircleMeasurement() {
        int count = 0;

        for (Measurement measurement : mPreviewImageView.getMeasurements()) {
            if ((measurement instanceof CircleMeasurement)) {
                if (measurement.isEnabled()) {
                    count++;
                }
            }
        }

        //do not enable more than 1.
        if (count < 1) {
            for (Measurement measurement : mPreviewImageView.getMeasurements()) {
                if ((measurement instanceof CircleMeasurement)) {
                    if (!measurement.isEnabled()) {
                        int centerX = mImage.getRawIRWidth() / 2;
                        int centerY = mImage.getRawIRHeight() / 2;

                        measurement.setPosition(centerX, centerY);
                        ((CircleMeasurement) measurement).setRadius(OverlayRenderer.CIRCLE_RADIUS);
                        measurement.setEnabled(true);
                        measurement.ResetSettings();
                        mImage.refreshMeasurements();
                        getActivity().invalidateOptionsMenu();
                        break;
                    }
                }
            }
            mPreviewImageView.invalidate();
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    private void createSpotMeasurement() {
        Analytics.postEvent("TapSpot", new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");
        }});
        enableAdditionalSpotMeasurement();
    }

    /**
     * Checks mImage's list for an enabled full-scene rectangle first;
     * enableAdditionalBoxMeasurement(true) repeats a similar check on the view's list.
     */
    private void createFullMeasurement() {
        Analytics.postEvent("TapRectangularArea", new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");
        }});
        // Find out if we already have a full area measurement
        boolean bFound = false;
        for (Measurement measurement : mImage.getMeasurements()) {
            if (measurement instanceof RectMeasurement) {
                if (measurement.isEnabled()) {
                    if (((RectMeasurement) measurement).isFullScene()) {
                        bFound = true;
                        break;
                    }
                }
            }
        }
        if (!bFound) {
            enableAdditionalBoxMeasurement(true);
        }
    }

    private void createBoxMeasurement() {
        Analytics.postEvent("TapRectangularArea", new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");
        }});
        // The rectangle returned here is not used; refusals and successes differ only in what the
        // preview shows.
        enableAdditionalBoxMeasurement(false);
    }

    private void createCircleMeasurement() {
        Analytics.postEvent("TapCircularArea", new HashMap<String, String>() {{
            put("ScreenName", "EditScreen");
        }});
        enableAdditionalCircleMeasurement();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        // menu_spot toggles the measurement row and always closes the fusion row; msx_ironly does
        // the opposite. The same analytics event is posted whether the measurement row opens or
        // closes.
        switch (item.getItemId()) {
            case R.id.menu_spot:
                //Toggle the measurement buttons
                mMSXIROnlyLinLayout.setVisibility(View.GONE);
                mMSXIROnlyEnabled = false;
                mMSXIROnlyLinLayout.setEnabled(false);
                if (!roiButtonsEnabled) {
                    roiButtonsEnabled = !roiButtonsEnabled;
                    mLinLayout.setVisibility(View.VISIBLE);
                    mLinLayout.setEnabled(true);
                    Analytics.postEvent("TapMeasurement", new HashMap<String, String>() {{
                        put("ScreenName", "EditScreen");
                    }});
                } else {
                    roiButtonsEnabled = !roiButtonsEnabled;
                    mLinLayout.setVisibility(View.GONE);
                    mLinLayout.setEnabled(false);
                    Analytics.postEvent("TapMeasurement", new HashMap<String, String>() {{
                        put("ScreenName", "EditScreen");
                    }});
                }
                break;
            case R.id.msx_ironly:
                roiButtonsEnabled = false;
                mLinLayout.setVisibility(View.GONE);
                mLinLayout.setEnabled(false);
                if (!mMSXIROnlyEnabled) {
                    //Enable buttons
                    mMSXIROnlyLinLayout.setVisibility(View.VISIBLE);
                    mMSXIROnlyLinLayout.setEnabled(true);
                    mMSXIROnlyEnabled = true;
                } else {
                    //Remove buttons from view
                    mMSXIROnlyLinLayout.setVisibility(View.GONE);
                    mMSXIROnlyLinLayout.setEnabled(false);
                    mMSXIROnlyEnabled = false;
                }
                break;
            case R.id.menu_palette:
                showPaletteChooser();
                break;
            default:
                // Items this fragment does not handle are passed to the superclass, and its result
                // is returned.
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }


    /**
     * The chooser is added on top of the edit container through the child manager's back stack. It
     * is removed either by popBackStack in onPaletteSelected or by the pop in onBackPressed.
     */
    private void showPaletteChooser() {
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        String strFilename = getArguments().getString(ARG_FILENAME);
        fragmentTransaction.addToBackStack(null)
                .add(R.id.edit_container, PaletteFragment.newInstance(strFilename, true))
                .commit();
    }


    @Override
    public void onPaletteSelected(PaletteManager.Palette palette) {
        updatePalettesMenuToggle(palette);
        mImage.setPalette(palette);
        mPreviewImageView.update();
        getChildFragmentManager().popBackStack();
        if (mIrScaleFragment != null) {
            mIrScaleFragment.refreshPalette();
        }
        mDontSave = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "unedited" and read back in onActivityCreated, so a recreation keeps the
        // save prompt correct.
        outState.putBoolean("unedited", mDontSave);
    }

    @Override
    public void onEnableMeasurementButtons() {
        //Not used
    }

    @Override
    public void onEnableBlendingModeButtons() {
        //Not used
    }

    @Override
    public void onMeasurementChanged(Measurement measurement) {
        // Called after a gesture moves or resizes a measurement; values are recomputed before the
        // redraw, and the image is marked edited.
        mImage.refreshMeasurements();
        mPreviewImageView.update();
        mDontSave = false;
    }

    @Override
    public void onLongPress(Measurement measurement) {
        // The dialog reports back to this fragment through onDialogDeleteClick or
        // onDialogDeleteAll.
        MeasurementDialog dialog = MeasurementDialog.newInstance("<Insert measurement name>", measurement, this);
        dialog.show(getFragmentManager(), "deleteDialog");
    }

    @Override
    public void onDialogDeleteClick(Measurement measurement) {
        // The entry is disabled and reset rather than removed, so the enable methods can reuse it
        // later. The menu is invalidated and the device vibrates for 250 ms.
        measurement.setEnabled(false);
        measurement.ResetSettings();
        mImage.refreshMeasurements();
        mPreviewImageView.update();
        mDontSave = false;
        getActivity().supportInvalidateOptionsMenu();

        mVibrator.vibrate(250);
    }

    @Override
    public void onDialogDeleteAll() {
        // Disables every measurement in mImage's list. Unlike the single delete, it does not reset
        // their settings, invalidate the menu or vibrate.
        for (Measurement meas : mImage.getMeasurements()) {
            meas.setEnabled(false);
        }
        mImage.refreshMeasurements();
        mPreviewImageView.update();
        mDontSave = false;
    }

    @Override
    public void onHideExpandedButtons() {
        // Only hides the measurement row; the layout's enabled state is not changed here.
        roiButtonsEnabled = false;
        mLinLayout.setVisibility(View.GONE);
    }

    /**
     * Saves and then leaves through the activity's back handling, the same path the dialog's save
     * button takes; mSaveCalled keeps that back press from prompting.
     */
    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SaveImage();
            mSaveCalled = true;
            getActivity().onBackPressed();
        }
    }

    /**
     * Saves the image along with the measurement overlay
     */
    public void SaveImage() {
        // The overlay size defaults to OVERLAY_WIDTH by OVERLAY_HEIGHT and is swapped when the
        // rendered image is wider than tall, so the overlay follows the image's orientation.
        int iHeight = JpegOverlay.OVERLAY_HEIGHT;
        int iWidth = JpegOverlay.OVERLAY_WIDTH;

        if (mImage.getRenderedWidth() > mImage.getRenderedHeight()) {
            iWidth = JpegOverlay.OVERLAY_HEIGHT;
            iHeight = JpegOverlay.OVERLAY_WIDTH;
        }

        String strFilename = getArguments().getString(ARG_FILENAME);

        JpegOverlay.saveOverlay(getActivity(), iWidth, iHeight, mImage, null);
        // After saving, observers of this file's media URI are notified, so they can reload the
        // updated image.
        Uri mediaUri = MediaContract.buildMediaPathUri(strFilename);
        getActivity().getContentResolver().notifyChange(mediaUri, null);
    }
}
