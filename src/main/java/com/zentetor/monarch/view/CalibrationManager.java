/*
 * Drives the calibration button and its progress spinner from the camera's tuning state, and blurs
 * preview frames while tuning runs. load binds the views and creates the RenderScript context.
 * onStart and onStop register and unregister for device connection events, and onDeviceConnected
 * attaches this object as the device's tuning listener. With auto calibration off, the button's
 * background layer is tinted red when tuning is required or suggested and white once tuned; with
 * it on, the tint is cleared. A tap starts a forced calibration on a worker thread, and its
 * callback re-enables the button.
 */
package com.zentetor.monarch.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.CalibrationCallback;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.device.PreviewCallback;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.device.TuningStateListener;
import com.zentetor.monarch.R;
import com.zentetor.monarch.animation.ViewAnimationUtils;
import com.zentetor.monarch.settings.SettingsManager;
import com.zentetor.monarch.utils.SoundsManager;

public class CalibrationManager implements ViewManager, TuningStateListener, DeviceCallback, View.OnClickListener, PreviewCallback
{
    private Context mContext;
    private Device mDevice;
    private ImageView mNuc;
    private ProgressBar mNucProgress;
    private RenderScript mRenderScript;
    private SettingsManager mSettingsManager;

    @Override
    public void load(View root, Bundle savedInstanceState)
    {
        // The application context, not the view's, is handed to SoundsManager, which keeps the
        // first context it receives for as long as it lives.
        mContext = root.getContext().getApplicationContext();
        mSettingsManager = SettingsManager.getInstance(mContext);

        mNuc = (ImageView)root.findViewById( R.id.toolbarFFC);
        mNucProgress = (ProgressBar)root.findViewById(R.id.ffcProgress);

        mNuc.setOnClickListener(this);

        // Created on each load and destroyed in onDestroy; applyGaussianBlur needs it alive.
        mRenderScript = RenderScript.create(root.getContext());
    }

    @Override public void onSaveInstanceState(Bundle outstate) {}

    @Override
    public void onTuningStateChanged(TuningState tuningState)
    {
        // States not listed here, such as TUNED_WITH_CLOSED_SHUTTER, leave the views unchanged.
        switch (tuningState)
        {
            case TUNED_WITH_OPENED_SHUTTER:
                // we are no longer tuning, hide progress, show normal camera preview
                ViewAnimationUtils.animateToGone(mNucProgress).start();
                // update the tuning background just in case it is still red (nuc wanted)
                if (!mSettingsManager.shouldAutoCalibrate()) getTuningBackgroundDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC);
                break;
            case TUNING_IN_PROGRESS:
                // we are tuning, so show progress
                mNucProgress.setVisibility(View.VISIBLE);
                break;
            case TUNING_REQUIRED:
            case TUNING_SUGGESTED:
                // attention needed, make the background of tuning button red
                if (!mSettingsManager.shouldAutoCalibrate())
                {
                    SoundsManager.getInstance(mContext).playSound(SoundsManager.SoundType.NUC_WANTED);
                    // 0xFFFF0000 is opaque red in ARGB, and SRC mode replaces the layer's own
                    // color with it; the warning sound plays on each such callback in manual mode.
                    getTuningBackgroundDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC);
                }
                break;
        }
    }

    @Override public void onDestroy() {
        mRenderScript.destroy();
    }

    @Override
    public void onStop()
    {
        // Only the listener is detached; mDevice stays set, and onDeviceConnected attaches the
        // listener again.
        if (mDevice != null) mDevice.setTuningStateListener(null);
        FlirOne.unregisterDeviceCallback(this);
    }

    @Override
    public void onStart()
    {
        FlirOne.registerDeviceCallback(this);
    }

    private Drawable getTuningBackgroundDrawable()
    {
        // The button's drawable must be a LayerDrawable with an actionBackground layer, or this
        // cast throws ClassCastException.
        LayerDrawable layerDrawable = (LayerDrawable)mNuc.getDrawable();
        return layerDrawable.findDrawableByLayerId(R.id.actionBackground);
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    public void onDeviceConnected(final Device device)
    {
        mDevice = device;

        mDevice.setTuningStateListener(this);
        mNuc.setEnabled(true);

        // initialize tuning background and button states
        Drawable background = getTuningBackgroundDrawable();

        if (mSettingsManager.shouldAutoCalibrate())
        {
            // CLEAR with color 0 wipes the tint, so the background layer draws nothing while auto
            // calibration is on.
            background.setColorFilter(0, PorterDuff.Mode.CLEAR);
        }
        else
        {
            // make sure background color is correct in case already connected to device and tuning started
            if (mDevice.getTuningState() == TuningState.TUNED_WITH_OPENED_SHUTTER) background.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC);
            else background.setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC);
        }

        // The button is activated only in manual mode.
        mNuc.setActivated(!mSettingsManager.shouldAutoCalibrate());
    }

    @Override
    public void onDeviceDisconnected()
    {

    }

    @Override
    public void onClick(View v)
    {
        SoundsManager.getInstance(mContext).playSound(SoundsManager.SoundType.NUC_STARTED);
        mNuc.setEnabled(false); // disable the button at NUC start and enable it again at NUC complete callback
        // Restores the button and hides the spinner whatever success reports.
        final CalibrationCallback callback = new CalibrationCallback()
        {
            @Override
            public void onCalibrationPerformed(boolean success)
            {
                SoundsManager.getInstance(mContext).playSound(SoundsManager.SoundType.NUC_COMPLETE);
                mNuc.setEnabled(true);
                ViewAnimationUtils.animateToGone(mNucProgress).start();
            }
        };

        // Perform NUC operation in separate thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The calibration runs off the UI thread, so onClick returns at once and shows the
                // spinner right after the thread starts.
                mDevice.forceCalibrate(callback);
            }
        }).start();

        mNucProgress.setVisibility(View.VISIBLE); // set the NUC progress shown to true in the UI Thread
    }

    @Override
    public void onReceivedFrame(Frame frame)
    {
        if (mDevice != null)
        {
            // Frames are blurred only while tuning is in progress or the shutter is closed; in any
            // other state they pass through untouched.
            switch (mDevice.getTuningState())
            {
                case TUNING_IN_PROGRESS:
                case TUNED_WITH_CLOSED_SHUTTER:
                    applyGaussianBlur(frame);
                    break;
            }
        }
    }

    @SuppressWarnings("deprecated")
    protected void applyGaussianBlur(Frame frame)
    {
        // The blur works in place: the pixels are copied into an input allocation, blurred into a
        // second allocation of the same type, then copied back into this same bitmap.
        Bitmap bitmap = (Bitmap)frame.getFrameData(FrameFormat.COLORIZED_MSX);
        Allocation input = Allocation.createFromBitmap(mRenderScript, bitmap);
        Allocation output = Allocation.createTyped(mRenderScript, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
        // The radius is in pixels; ScriptIntrinsicBlur accepts values above 0 and up to 25.
        script.setRadius(8);
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        // The script and both allocations are created per frame and freed here, while the shared
        // RenderScript context stays alive.
        script.destroy();
        output.destroy();
        input.destroy();
    }
}
