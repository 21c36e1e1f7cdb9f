/*
 * Shows a progress dialog with an optional message and can hold a NetworkingAsyncTask to cancel
 * when the user cancels the dialog. The fragment is retained across configuration changes, so the
 * task reference set by setTaskRelatedWithDialog stays with it.
 */
package com.zentetor.monarch.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zentetor.monarch.app.RotationDialogFragment;
import com.zentetor.monarch.content.NetworkingAsyncTask;

public class DialogLoading extends RotationDialogFragment {
    
    private static final String ARG_MESSAGE = "arg_message";
    
    private String mMessage;
    private NetworkingAsyncTask mInternalTask; 

    public static DialogLoading newInstance(String message) {
        Bundle b = new Bundle();
        b.putString(ARG_MESSAGE, message);
        final DialogLoading frag = new DialogLoading();
        frag.setArguments(b);
        return frag;
    }

    public DialogLoading() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are expected here, as set by newInstance.
        mMessage = getArguments().getString(ARG_MESSAGE);
        setRetainInstance(true); // keep instance across configuration changes
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Outside touches do not cancel, but cancelling with back still reaches onCancel.
        dialog.setCanceledOnTouchOutside(false);
        if (this.mMessage != null) {
            dialog.setMessage(mMessage);
        }
        return dialog;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {        
        if (mInternalTask != null) {
            // Cancels with interruption allowed, before the fragment's own cancel handling.
            mInternalTask.cancel(true);
        }
        super.onCancel(dialog);
    }
    
    public <A, B, C> void setTaskRelatedWithDialog(NetworkingAsyncTask<A, B, C> task) {
        this.mInternalTask = task;
    }
}
