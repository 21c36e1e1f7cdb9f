/*
 * Shows details of one image file: the capture date, the temperature range, emissivity and palette
 * for IR images, plus a map and a geocoded place name when the image has a location. onViewCreated
 * loads the file named in the arguments into FlirImage and fills the text views. onActivityCreated
 * then shows the map with a marker and starts a LocationAddressTask, or shows a not-available
 * label and collapses the map. The task's result reaches setAdress, which marks the search
 * finished; onSaveInstanceState saves that address and flag, and onActivityCreated puts them back
 * on screen.
 */
package com.zentetor.monarch.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.R;
import com.zentetor.monarch.io.AsyncGeoTask;
import com.zentetor.monarch.settings.SettingsManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class DialogLocationInfo extends DialogFragment {

    private static final String ARG_FILE = "arg_file";

    private static final String BUNDLE_LOCATION = "bundle_location";
    private static final String BUNDLE_LOCATION_SEARCH_FINISHED = "bundle_location_search_finished";

    // Strings with info
    private TextView mLocation;

    // Map
    private MapView mMap;

    // FlirImage element
    private FlirImage mFlirImage;

    /**
     * Last geocoder result, saved as a parcelable together with mLocationSearchFinished.
     */
    private Address mAddress;
    private boolean mLocationSearchFinished;
    private LocationAddressTask mTask;

    public static DialogLocationInfo newInstance(String file) {
        DialogLocationInfo fragment = new DialogLocationInfo();
        Bundle args = new Bundle();
        args.putString(ARG_FILE, file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // request no window title
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature only takes effect before the window gets content, so it is done here,
        // ahead of the view from onCreateView. Zero dim leaves the screen behind undimmed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        boolean imageIsIR;

        String file = getFileArgument();

        // All later reads use this loaded image, including getLocation in onActivityCreated.
        mFlirImage = FlirImage.getInstance(getActivity());
        mFlirImage.load(file);

        // date values
        TextView date = (TextView) view.findViewById(R.id.date);
        Date imageDate = mFlirImage.getImageCreationDate();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        date.setText(dateFormat.format(imageDate));

        // IR values
        TextView temprature = (TextView) view.findViewById(R.id.temp);
        TextView emissivity = (TextView) view.findViewById(R.id.emissivity);
        TextView palette = (TextView) view.findViewById(R.id.palette);

        // Non-IR files hide all three IR rows, labels and values alike.
        imageIsIR = FlirImage.isImageIR(file);

        if (imageIsIR) {
            // get palette
            palette.setText(mFlirImage.getPalette().toString());

            // At most one decimal place is shown, e.g. 36.67 becomes 36.7.
            NumberFormat formatter = new DecimalFormat("###.#");
            TempUnit unit = SettingsManager.getInstance(getActivity()).getTemperatureUnit();
            String unitSymbol = unit.getSymbol();
            // min/max temperature values
            double maxTemp = unit.valueOf(mFlirImage.getMaxTemperature());
            double minTemp = unit.valueOf(mFlirImage.getMinTemperature());
            temprature.setText(formatter.format(minTemp) + unitSymbol + " " + getString(R.string.dialog_location_info_temp_to) + " " + formatter.format(maxTemp) + unitSymbol);

            // emissivity
            double emissivityValue = mFlirImage.getEmissivity();
            // The label comes from EmissivityType.valueOf, which maps a value within 0.05 of a
            // preset to that preset and anything else to CUSTOM.
            emissivity.setText(formatter.format(mFlirImage.getEmissivity()) + " (" + EmissivityType.valueOf(emissivityValue).getText(getContext()) + ")");
        } else {
            view.findViewById(R.id.tempLabel).setVisibility(View.GONE);
            view.findViewById(R.id.emissivityLabel).setVisibility(View.GONE);
            view.findViewById(R.id.paletteLabel).setVisibility(View.GONE);
            temprature.setVisibility(View.GONE);
            emissivity.setVisibility(View.GONE);
            palette.setVisibility(View.GONE);
        }

        // location
        mLocation = (TextView) view.findViewById(R.id.location);
        mMap = (MapView) view.findViewById(R.id.mapView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Location
        Location loc = null;
        if (mFlirImage != null) {
            loc = mFlirImage.getLocation();
        }
        // A zero latitude or a zero longitude counts as no location, as does a null image or
        // location.
        if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
            retriveLocation(loc);

            // set up the tile source
            mMap.setTileSource(TileSourceFactory.MAPNIK);
            mMap.setVisibility(View.VISIBLE);

            // setup map controller
            IMapController mapController = mMap.getController();
            // Zoom 12, centered on the image location, with one marker that has an empty title and
            // snippet and no tap listener.
            mapController.setZoom(12);
            mMap.setMultiTouchControls(true);
            GeoPoint startPoint = new GeoPoint(loc);
            mapController.setCenter(startPoint);
            ArrayList<OverlayItem> anotherOverlayItemArray = new ArrayList<OverlayItem>();
            anotherOverlayItemArray.add(new OverlayItem("", "", startPoint));
            ItemizedIconOverlay<OverlayItem> anotherItemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(getContext(), anotherOverlayItemArray, null);
            mMap.getOverlays().add(anotherItemizedIconOverlay);

        } else {
            mLocation.setText(R.string.info_location_na);
            hideMap();
        }

        // A search finished before recreation is shown at once. The task that retriveLocation
        // started above still runs, and its result passes through setAdress again.
        if (savedInstanceState != null) {
            // Set previous geo coder result.
            if (savedInstanceState.getBoolean(BUNDLE_LOCATION_SEARCH_FINISHED, false)) {
                mAddress = savedInstanceState.getParcelable(BUNDLE_LOCATION);
                mLocationSearchFinished = true;
                setAdress(mAddress);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    protected String getFileArgument() {
        return getArguments().getString(ARG_FILE);
    }

    protected void retriveLocation(Location loc) {
        mLocation.setText(R.string.please_wait);
        mTask = new LocationAddressTask(getActivity());
        mTask.execute(loc);
    }

    /**
     * Collapses the map to 1 pixel, in height in portrait or in width in landscape, and re-runs
     * layout instead of changing its visibility.
     */
    private void hideMap() {
        boolean isPortraitOrientation = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortraitOrientation) {
            mMap.getLayoutParams().height = 1;
        } else {
            mMap.getLayoutParams().width = 1;
        }

        mMap.requestLayout();
    }

    /**
     * A null result shows not-available. If locality and country are both null, it shows
     * not-available and collapses the map. With both present it shows "Oslo, Norway", and with one
     * present it shows just that one. Every path marks the search finished, so it is saved as
     * done.
     */
    protected void setAdress(Address result) {
        if (result != null) {
            mAddress = result;
            if (result.getLocality() == null && result.getCountryName() == null) {
                mLocation.setText(R.string.info_location_na);
                hideMap();
            } else {
                String locality = "";
                if (result.getLocality() != null) {
                    locality = result.getLocality();
                }
                String country = "";
                if (result.getCountryName() != null) {
                    country = result.getCountryName();
                }
                if (!locality.isEmpty() && !country.isEmpty()) {
                    mLocation.setText(locality + ", " + country);
                } else {
                    mLocation.setText(locality + country);
                }
            }
        } else {
            mLocation.setText(R.string.info_location_na);
        }
        mLocationSearchFinished = true;
    }

    @Override
    public void onDestroyView() {
        // Cancels any running geocoding task along with the views its result would write to.
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Runs the geocoding through AsyncGeoTask and hands its result to setAdress.
     */
    private class LocationAddressTask extends AsyncGeoTask {

        public LocationAddressTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(Address result) {
            super.onPostExecute(result);
            setAdress(result);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(BUNDLE_LOCATION, mAddress);
        outState.putBoolean(BUNDLE_LOCATION_SEARCH_FINISHED, mLocationSearchFinished);
    }
}
