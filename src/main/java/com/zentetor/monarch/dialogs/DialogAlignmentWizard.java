/*
 * Drives the alignment dialog through three steps held in mStep: ready, running and done. The
 * Align button moves to running and asks the device to pause and align automatically, with this
 * dialog as the delegate. The device's completion is posted to the main thread, which records
 * success and moves to done. showStep alone maps the step, the success flag and whether a device
 * is present to the message text and the visible buttons, so each state change ends with a call to
 * it.
 */
package com.zentetor.monarch.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.R;

/**
 * Aligns the thermal image to the visual one. Align pauses the device and runs its automatic
 * alignment; the result is shown, then Save (positive callback), Cancel (negative callback) or
 * Revert (RevertActionCallback) ends the wizard. Without a device only Cancel is offered. The
 * orientation that the caller locked before showing the wizard is released on dismissal.
 */
public class DialogAlignmentWizard extends YesNoDialogTemplate implements Device.AutoAlignmentResultDelegate {

    public interface RevertActionCallback {
        void onRevertButtonClick();
    }

    /**
     * The step only moves forward: nothing within one instance sets it back to ready.
     */
    private static final int STEP_READY = 0;
    private static final int STEP_RUNNING = 1;
    private static final int STEP_DONE = 2;

    /**
     * Set only by newInstance; a fragment made with the plain constructor has no device and shows
     * the no-device message with Cancel only.
     */
    private Device mDevice;
    private RevertActionCallback mRevertCallback;
    private int mStep = STEP_READY;
    private boolean mSuccess;
    /**
     * Bound to the main looper so the device's result can update the views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DialogAlignmentWizard() {
        mType = DialogType.ALIGNMENT;
    }

    /**
     * The device is kept in a field rather than in arguments, so it survives rotation only through
     * the retained instance.
     */
    public static DialogAlignmentWizard newInstance(Device device) {
        DialogAlignmentWizard f = new DialogAlignmentWizard();
        f.mDevice = device;
        return f;
    }

    public void setRevertActionCallback(RevertActionCallback callback) {
        mRevertCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device and the step are kept across rotation; only the buttons end the wizard.
        setRetainInstance(true);
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.settings_label_alignment);
        // Align is visible only with a device in the ready step, so mDevice is set when this runs.
        mRootElement.findViewById(R.id.alignment_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The running message is shown before the device calls are made.
                mStep = STEP_RUNNING;
                showStep();
                mDevice.pauseForAlignment();
                mDevice.performAutoAlignment(DialogAlignmentWizard.this);
            }
        });
        mRootElement.findViewById(R.id.alignment_revert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRevertCallback != null) {
                    mRevertCallback.onRevertButtonClick();
                }
                // Dismissal leads to onDismiss below, which releases the orientation lock.
                mInstance.dismiss();
            }
        });
        // Called after the listeners are set, so a dialog rebuilt after rotation shows the
        // retained step.
        showStep();
        return dialog;
    }

    @Override
    protected void inflateDialogContent() {
        mRootElement = getActivity().getLayoutInflater().inflate(R.layout.dialog_alignment_wizard, null);
    }

    /** Called by the device on its worker thread. */
    @Override
    public void onAutoAlignmentComplete(final boolean success) {
        // mStep and mSuccess are changed only on the main thread, so showStep always reads a
        // matching pair.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSuccess = success;
                mStep = STEP_DONE;
                showStep();
            }
        });
    }

    private void showStep() {
        // Without an inflated view there is nothing to update; onCreateDialog calls showStep again
        // once the view exists.
        if (mRootElement == null) {
            return;
        }
        int message;
        if (mDevice == null) {
            message = R.string.alignment_no_device;
        } else if (mStep == STEP_READY) {
            message = R.string.alignment_instructions;
        } else if (mStep == STEP_RUNNING) {
            message = R.string.alignment_running;
        } else {
            // A failed run shows the failure text together with Revert, but not Save.
            message = mSuccess ? R.string.alignment_success : R.string.alignment_failed;
        }
        ((TextView) mRootElement.findViewById(R.id.alignment_message)).setText(message);
        boolean hasDevice = mDevice != null;
        setVisible(R.id.alignment_start, hasDevice && mStep == STEP_READY);
        setVisible(R.id.alignment_revert, hasDevice && mStep == STEP_DONE);
        // Save appears only after a successful run. For example, with a device, the done step and
        // success false, Save is hidden while Revert stays visible.
        setVisible(R.id.dialog_ok, hasDevice && mStep == STEP_DONE && mSuccess);
    }

    private void setVisible(int id, boolean visible) {
        mRootElement.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity is null once the fragment is detached, and then there is no orientation to
        // release.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
