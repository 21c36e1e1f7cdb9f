/*
 * Lists the enabled thermal measurements as table rows, each with a label, a kind of reading and a
 * temperature. setMeasurements copies the given list and counts the enabled measurements of each
 * concrete class; invalidateContent then rebuilds every row. That count decides whether a label
 * also carries the measurement id. An area measurement adds rows for its hot and cold spots when
 * those are enabled. The temperature unit is read from the settings while rows are built, so a
 * unit change shows only after a rebuild.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.R;
import com.zentetor.monarch.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class MeasurementTable extends LinearLayout {

    private ViewGroup mRoot;
    /**
     * Holds its own references, so edits to the caller's list do not reach the table until
     * setMeasurements runs again.
     */
    private final List<Measurement> mMeasurements = new ArrayList<>();
    /**
     * Maps a class's hash code to the number of enabled measurements of that class.
     */
    private SparseIntArray mMeasurementTypes = new SparseIntArray();

    public MeasurementTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_measurements, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The container comes from the layout inflated in the constructor.
        mRoot = (ViewGroup) findViewById(R.id.container);
    }

    public void setMeasurements(List<Measurement> measurements) {
        mMeasurements.clear();
        mMeasurementTypes.clear();
        mMeasurements.addAll(measurements);
        //Map types to get total count
        for (Measurement measurement : mMeasurements) {
            if (measurement.isEnabled()) {
                int key = measurement.getClass().hashCode();
                int value = mMeasurementTypes.get(key, 0);
                mMeasurementTypes.put(key, ++value);
            }
        }
        invalidateContent();
    }

    protected void invalidateContent() {
        mRoot.removeAllViews();
        for (Measurement measurement : mMeasurements) {
            if (measurement.isEnabled()) {
                inflateMeasurement(measurement);
            }
        }

        if (mRoot.getChildCount() == 0) {
            // With no enabled measurement, a placeholder cell is shown instead.
            inflate(getContext(), R.layout.widget_measurements_include_empty_cell, mRoot);
        }
    }

    void inflateMeasurement(Measurement measurement) {
        String type = null;
        if (measurement instanceof SpotMeasurement) {
            type = getContext().getString(R.string.measurement_type_SpotMeasurement);
        } else if (measurement instanceof CircleMeasurement) {
            type = getContext().getString(R.string.measurement_type_CircleMeasurement);
        } else if (measurement instanceof RectMeasurement) {
            type = getContext().getString(R.string.measurement_type_RectMeasurement);
        } else if (measurement instanceof LineMeasurement) {
            type = getContext().getString(R.string.measurement_type_LineMeasurement);
        }

        // With two spot measurements the count is 2, so each label gets its id appended; a single
        // circle keeps its plain label.
        int value = mMeasurementTypes.get(measurement.getClass().hashCode());
        if (value > 1) {
            type += " " + measurement.getId();
        }

        View view = View.inflate(getContext(), R.layout.widget_measurements_include_cell, null);
        TextView tv = (TextView) view.findViewById(R.id.cellOne);
        tv.setText(type);
        tv = (TextView) view.findViewById(R.id.cellTwo);
        // The main row shows the average; hot and cold rows use the max and min labels and leave
        // the first cell as the layout has it.
        tv.setText(R.string.measurement_info_avg);
        updateTemperature(measurement, view);
        mRoot.addView(view);

        // Hot and cold rows come directly after their area's own row.
        if (measurement instanceof AreaMeasurement) {
            Measurement hot = ((AreaMeasurement) measurement).getHotSpot();
            if (hot.isEnabled()) {
                view = View.inflate(getContext(), R.layout.widget_measurements_include_cell, null);
                tv = (TextView) view.findViewById(R.id.cellTwo);
                tv.setText(R.string.measurement_info_max);
                updateTemperature(hot, view);
                mRoot.addView(view);
            }

            Measurement cold = ((AreaMeasurement) measurement).getColdSpot();
            if (cold.isEnabled()) {
                view = View.inflate(getContext(), R.layout.widget_measurements_include_cell, null);
                tv = (TextView) view.findViewById(R.id.cellTwo);
                tv.setText(R.string.measurement_info_min);
                updateTemperature(cold, view);
                mRoot.addView(view);
            }
        }
    }

    private void updateTemperature(Measurement measurement, View view) {
        TextView tv = (TextView) view.findViewById(R.id.cellThree);
        TempUnit unit = SettingsManager.getInstance().getTemperatureUnit();
        // String.format uses the default locale, so 36.64 shows as 36.6 or 36,6, followed by a
        // space and the unit symbol.
        tv.setText(String.format("%.1f %s",
                measurement.getTemperature(unit),
                unit.getSymbol()));
    }

}
