/*
 * Lists a thermal image's metadata as label and value rows. The layout is inflated in the
 * constructor and the row container is looked up in onFinishInflate, so setFlirImage works only
 * after inflation has finished. Each call clears the container and appends rows through addCell in
 * a fixed order: file name, date, optional coordinates, palette, emissivity, then maximum and
 * minimum temperature.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.monarch.R;
import com.zentetor.monarch.dialogs.EmissivityType;
import com.zentetor.monarch.settings.SettingsManager;

import java.text.DateFormat;
import java.util.Date;

public class ParameterList extends LinearLayout {
    private ViewGroup mRoot;

    public ParameterList(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_parameters, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRoot = (ViewGroup) findViewById(R.id.container);
    }

    public void setFlirImage(FlirImage flirImage) {
        mRoot.removeAllViews();

        addCell(getContext().getString(R.string.report_info_filename), flirImage.getLoadedFilename());
        Date imageDate = flirImage.getImageCreationDate();
        // Short date and time, in the default locale and time zone.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        addCell(getContext().getString(R.string.report_info_date), df.format(imageDate));

        Location location = flirImage.getLocation();
        // Coordinates are shown only when both are nonzero, so a point on the equator or the prime
        // meridian is also left out. Values get five decimals, so 52.1234567 shows as 52.12346.
        if (location.getLongitude() != 0 && location.getLatitude() != 0) {
            addCell(getContext().getString(R.string.report_info_latitude), String.format("%.5f", location.getLatitude()));
            addCell(getContext().getString(R.string.report_info_longitude), String.format("%.5f", location.getLongitude()));
        }

        addCell(getContext().getString(R.string.report_info_palette), flirImage.getPalette().toString());

        SettingsManager manager = SettingsManager.getInstance(getContext());
        TempUnit tempUnit = manager.getTemperatureUnit();
        addCell(getContext().getString(R.string.report_info_emissivity),
                EmissivityType.valueOf(flirImage.getEmissivity()).getText(getContext()));
        // Temperatures are converted to the unit chosen in settings and printed with one decimal,
        // so a converted 36.66 shows as 36.7 followed by the unit symbol.
        addCell(getContext().getString(R.string.report_info_max), String.format("%.1f %s", tempUnit.valueOf(flirImage.getMaxTemperature()), tempUnit.getSymbol()));
        addCell(getContext().getString(R.string.report_info_min), String.format("%.1f %s", tempUnit.valueOf(flirImage.getMinTemperature()), tempUnit.getSymbol()));
    }

    void addCell(String label, String value) {
        // Each cell is a fresh inflation with no parent, added to the container in call order.
        View cell = View.inflate(getContext(), R.layout.widget_parameters_include_cell, null);
        TextView textOne = (TextView) cell.findViewById(R.id.cellOne);
        textOne.setText(label);
        TextView textTwo = (TextView) cell.findViewById(R.id.cellTwo);
        textTwo.setText(value);
        mRoot.addView(cell);
    }
}
