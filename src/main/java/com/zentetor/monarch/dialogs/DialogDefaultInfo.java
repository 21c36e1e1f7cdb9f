/*
 * Shows a one-button AlertDialog with an optional title and message passed to newInstance.
 * newInstance packs the values into the argument bundle, and onCreate copies them into fields,
 * preferring saved state over the arguments. onSaveInstanceState writes the fields back under the
 * same keys, and onCreateDialog builds the dialog from the fields, so onCreate must run first.
 */
package com.zentetor.monarch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zentetor.monarch.R;

public class DialogDefaultInfo extends DialogFragment {
    
    private static final String ARG_TITLE = "arg_title";
    private static final String ARG_MESSAGE = "arg_message";
    private static final String ARG_ERROR = "arg_error";
     
    private String mTitle;
    private String mMessage;
    private boolean mIsErrorDialog;

    /**
     * Title-less variant: ARG_TITLE is never written, so onCreate reads null and no title is set
     * unless isError is true.
     */
    public static DialogDefaultInfo newInstance(String message, boolean isError) {
        Bundle b = new Bundle(2);
        b.putString(ARG_MESSAGE, message);
        b.putBoolean(ARG_ERROR, isError);
        
        final DialogDefaultInfo frag = new DialogDefaultInfo();
        frag.setArguments(b);
        return frag;
    }
    
    public static DialogDefaultInfo newInstance(String title, String message, boolean isError) {
        Bundle b = new Bundle(3);
        b.putString(ARG_TITLE, title);
        b.putString(ARG_MESSAGE, message);
        b.putBoolean(ARG_ERROR, isError);
        
        final DialogDefaultInfo frag = new DialogDefaultInfo();
        frag.setArguments(b);
        return frag;
    }

    public DialogDefaultInfo() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Saved state wins over arguments, since onSaveInstanceState writes the same three keys
        // the arguments use.
        if (savedInstanceState != null) { // restore
            mTitle = savedInstanceState.getString(ARG_TITLE);
            mMessage = savedInstanceState.getString(ARG_MESSAGE);
            mIsErrorDialog = savedInstanceState.getBoolean(ARG_ERROR);
        } else if (getArguments() != null) { // first time
            mTitle = getArguments().getString(ARG_TITLE);
            mMessage = getArguments().getString(ARG_MESSAGE);
            mIsErrorDialog = getArguments().getBoolean(ARG_ERROR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_TITLE, mTitle);
        outState.putString(ARG_MESSAGE, mMessage);
        outState.putBoolean(ARG_ERROR, mIsErrorDialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The OK button has a null listener, so a click only closes the dialog, and being
        // cancelable lets back close it too.
        builder.setCancelable(true).setPositiveButton(R.string.ok, null);
        if(mTitle != null)
            builder.setTitle(mTitle);
        if(mMessage != null)
            builder.setMessage(mMessage);
        // Error mode runs after the title is set and replaces it: newInstance("Upload", "Failed",
        // true) shows the error title string, not "Upload", next to the alert icon.
        if(mIsErrorDialog)
        {
            builder.setIcon(R.drawable.ic_dialog_alert_holo_dark);
            builder.setTitle(getString(R.string.dialog_error_title));
        }
        return builder.create();
    }
    
}
