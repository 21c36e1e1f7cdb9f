package com.zentetor.monarch.app;

import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs. A dialog whose fragment is retained stays shown across a rotation:
 * the support DialogFragment dismisses the old window when its view goes, and the dismiss message
 * that reaches it after the new window is shown would remove the fragment, so it is dropped here.
 */
public class RotationDialogFragment extends DialogFragment {

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
