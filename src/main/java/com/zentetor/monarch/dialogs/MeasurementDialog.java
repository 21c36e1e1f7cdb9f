/*
 * Shows an edit dialog for one measurement on the thermal image, with delete, delete-all and
 * dismiss buttons. For area measurements it also offers min and max switches that update the
 * measurement as they are toggled. Every change or delete is reported through
 * MeasurementDialogListener, and taps are posted to Analytics. The measurement and listener must
 * be passed to newInstance before the dialog is built. Without a measurement, onCreateDialog falls
 * back to the base class dialog.
 */
package com.zentetor.monarch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.Analytics;
import com.zentetor.monarch.app.RotationDialogFragment;

import java.util.HashMap;

public class MeasurementDialog extends RotationDialogFragment {
    private static final String ARG_MESSAGE = "arg_message";
    Switch mMin;
    Switch mMax;
    Vibrator mVibrator;
    /**
     * Receives every change and delete; it is called without a null check, so newInstance must be
     * given a non-null listener.
     */
    MeasurementDialogListener mListener;
    private String mMessage;
    /**
     * The measurement shown and edited in place; the switch handlers change it directly before
     * notifying the listener.
     */
    private Measurement mMeasurement;

    /**
     * Only the message goes into the arguments bundle; the measurement and listener are set on
     * this object directly, so they survive only as long as this fragment instance does.
     */
    public static MeasurementDialog newInstance(String message, Measurement measurement, MeasurementDialogListener listener) {
        MeasurementDialog f = new MeasurementDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        f.setArguments(args);
        f.mMeasurement = measurement;
        f.mListener = listener;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMessage = getArguments().getString(ARG_MESSAGE);
        // Keeps this instance, and with it mMeasurement and mListener, when the activity is
        // recreated on a configuration change.
        setRetainInstance(true);
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        Dialog dialog;
        // With no measurement there is nothing to edit, so the plain dialog from the base class is
        // returned.
        if(mMeasurement == null)
        {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View root = getActivity().getLayoutInflater().inflate(R.layout.measurement_delete, null);

            mMin = (Switch) root.findViewById(R.id.switchMin);
            mMax = (Switch) root.findViewById(R.id.switchMax);
            // Only AreaMeasurement has min and max visibility, so the switches are wired for it
            // and hidden for every other type.
            if (mMeasurement instanceof AreaMeasurement) {
                CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Both switches share one listener, so the switch that fired is found by
                        // comparing references.
                        if (buttonView == mMin) {
                            ((AreaMeasurement) mMeasurement).setMinVisible(isChecked);
                        } else if (buttonView == mMax) {
                            ((AreaMeasurement) mMeasurement).setMaxVisible(isChecked);
                        }
                        mListener.onMeasurementChanged(mMeasurement);
                    }
                };

                boolean minEnabled = ((AreaMeasurement) mMeasurement).GetMinVisible();
                boolean maxEnabled = ((AreaMeasurement) mMeasurement).GetMaxVisible();

                mMin.setChecked(minEnabled);
                mMax.setChecked(maxEnabled);
                // The listeners are attached after setChecked, so filling in the starting values
                // does not fire onMeasurementChanged.
                mMin.setOnCheckedChangeListener(switchListener);
                mMax.setOnCheckedChangeListener(switchListener);
            } else {
                mMin.setVisibility(View.GONE);
                mMax.setVisibility(View.GONE);
            }

            mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            // Dismiss writes the current switch states to the measurement again, logs them as
            // ON/OFF, and reports the measurement as changed even when it is not an area.
            builder.setNegativeButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mMeasurement instanceof AreaMeasurement) {
                        ((AreaMeasurement) mMeasurement).setMinVisible(mMin.isChecked());
                        ((AreaMeasurement) mMeasurement).setMaxVisible(mMax.isChecked());
                        Analytics.postEvent("TapOk", new HashMap<String, String>(){
                            {
                                put("Min", mMin.isChecked() ? "ON" : "OFF");
                                put("Max", mMax.isChecked()? "ON" : "OFF");
                            }
                        });
                    }
                    mListener.onMeasurementChanged(mMeasurement);
                }
            });
            // Deletes only this measurement, through the listener.
            builder.setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mListener.onDialogDeleteClick(mMeasurement);
                    Analytics.postEvent("TapDelete", null);
                }
            });



            // Only spot and rect measurements get an icon; other types show none.
            if(mMeasurement instanceof SpotMeasurement){
                builder.setIcon(R.drawable.ic_measuretool_spot);
            }
            else if(mMeasurement instanceof RectMeasurement) {
                builder.setIcon(R.drawable.ic_measuretool_box);
            }
            // Delete-all opens a second confirmation dialog and does not delete anything itself.
            builder.setNeutralButton(R.string.menu_delete_all, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirming button deletes; Cancel shares this listener but
                            // matches no case, so it just closes the dialog.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    mListener.onDialogDeleteAll();
                                    Analytics.postEvent("TapDeleteAll", null);
                                    break;
                            }
                        }
                    };

                    new AlertDialog.Builder(getContext()).setMessage(R.string.dialog_message_delete_all_meas)
                            .setPositiveButton(R.string.menu_delete, dialogClickListener)
                            .setNegativeButton(R.string.cancel, dialogClickListener).show();
                }
            });

            builder.setView(root);
            int resourceId;
            boolean passIDToTitle;
            // Rect titles come from a fixed string chosen by full-scene or fixed mode, with no id;
            // every other type looks up its title by class name and appends its id.
            if(mMeasurement instanceof RectMeasurement){
                if(((RectMeasurement) mMeasurement).isFullScene()){
                    resourceId = R.string.measurement_type_RectMeasurementFullScene;
                }else{
                    resourceId = R.string.measurement_type_RectMeasurementFixed;
                }
                passIDToTitle = false;
            }else {
                // getIdentifier returns 0 when no string is named "measurement_type_" plus the
                // class name, and getString(0) then throws NotFoundException, which leads to the
                // class-name fallback below.
                resourceId = getResources().getIdentifier("measurement_type_" + mMeasurement.getClass().getSimpleName(),
                        "string", getContext().getPackageName());
                passIDToTitle = true;
            }
            String localizedMeasName;
            try {
                localizedMeasName = getContext().getString(resourceId);
            } catch (Resources.NotFoundException e){
                localizedMeasName = mMeasurement.getClass().getSimpleName();
            }
            // For example, a SpotMeasurement with id 3 gets its localized name plus " 3", or
            // "SpotMeasurement 3" when no matching string exists.
            if (passIDToTitle) localizedMeasName += " " + mMeasurement.getId();
            // Set the dialog title
            builder.setTitle(localizedMeasName);

            // Create the AlertDialog object and return it
            dialog = builder.create();
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Callbacks for the three outcomes: delete one, delete all after confirmation, and a change
     * from a switch toggle or from Dismiss.
     */
    public interface MeasurementDialogListener {
        void onDialogDeleteClick(Measurement measurement);
        void onDialogDeleteAll();
        void onMeasurementChanged(Measurement measurement);
    }


}
