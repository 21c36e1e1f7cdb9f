/*
 * A base class for confirm/cancel dialogs whose layout comes from a subclass. inflateDialogContent
 * must set mRootElement to a view containing dialog_cancel and dialog_ok. onCreateDialog then
 * wraps that view in an AlertDialog. Clicks on those two views call the overridable button
 * methods, which forward mType to the optional callback before the dialog is dismissed.
 */
package com.zentetor.monarch.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zentetor.monarch.R;
import com.zentetor.monarch.app.RotationDialogFragment;

public abstract class YesNoDialogTemplate extends RotationDialogFragment {

    protected Dialog mInstance;
    protected View mRootElement;

    protected DialogType mType;

    private YesNoDialogCallback mCallback;

    /**
     * One listener handles both buttons by view id; the click hook runs before dismiss, so it
     * still sees a showing dialog.
     */
    private View.OnClickListener mButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.dialog_cancel:
                    onNegativeButtonClick(mType);
                    mInstance.dismiss();
                    break;

                case R.id.dialog_ok:
                    onPositiveButtonClick(mType);
                    mInstance.dismiss();
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // This must run before setView and findViewById, because mRootElement is null until the
        // subclass inflates it.
        inflateDialogContent();
        builder.setView(mRootElement);

        TextView cancelButton = (TextView) mRootElement.findViewById(R.id.dialog_cancel);
        TextView okButton = (TextView) mRootElement.findViewById(R.id.dialog_ok);

        cancelButton.setOnClickListener(mButtonsListener);
        okButton.setOnClickListener(mButtonsListener);

        mInstance = builder.create();
        // Sets the window's animation style on the created dialog, before it is returned and
        // shown.
        mInstance.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return mInstance;
    }

    protected abstract void inflateDialogContent();

    /**
     * Subclasses may override this; the default forwards to the callback only when one has been
     * set.
     */
    public void onPositiveButtonClick(DialogType type) {
        if (mCallback != null) {
            mCallback.onDialogPositiveButtonClicked(type);
        }
    }

    public void onNegativeButtonClick(DialogType type) {
        if (mCallback != null) {
            mCallback.onDialogNegativeButtonClicked(type);
        }
    }

    public void setYesNoCallback(YesNoDialogCallback callback) {
        mCallback = callback;
    }
}
