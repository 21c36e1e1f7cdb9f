/*
 * Shows a focus bar when the user long-presses the dim overlay while a camera device is connected.
 * The bar is hidden again on the next touch, on back, on disconnect, on stop or on destroy.
 * Touches reach the gesture detector only while the manager is enabled and the settings view is
 * not on screen. onDeviceConnected enables the manager, and onDeviceDisconnected and onStop
 * disable it.
 */
package com.zentetor.monarch.view;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.monarch.R;
import com.zentetor.monarch.widget.FocusBar;
import com.zentetor.monarch.widget.SettingsView;

public class FocusManager implements ViewManager, View.OnTouchListener, DeviceCallback, GestureDetector.OnGestureListener
{
    private GestureDetector mDetector;
    private FocusBar mFocusBar;
    private SettingsView mSettingsView;
    /**
     * True only between onDeviceConnected and the next disconnect or stop; it gates all touch
     * handling.
     */
    private boolean mEnabled;

    @Override
    public void load(View root, Bundle savedInstanceState)
    {
        mDetector = new GestureDetector(root.getContext(), this);

        mFocusBar = (FocusBar)root.findViewById(R.id.focusBar);
        mSettingsView = (SettingsView)root.findViewById(R.id.settingsView);

        root.findViewById(R.id.dimView).setOnTouchListener(this);
    }

    @Override public void onSaveInstanceState(Bundle outstate) {}

    @Override
    public void onDestroy()
    {
        mFocusBar.setVisibility(View.GONE);
    }

    @Override
    public void onStop()
    {
        FlirOne.unregisterDeviceCallback(this);
        disable();
    }

    private void disable()
    {
        mEnabled = false;
        hideFocusBar();
    }

    @Override
    public void onStart()
    {
        FlirOne.registerDeviceCallback(this);
    }

    @Override
    public boolean onBackPressed()
    {
        boolean handled = false;

        if (mFocusBar.isShown())
        {
            hideFocusBar();
            handled = true;
        }
        // True tells the caller that this back press was used up closing the bar.
        return handled;
    }

    protected void hideFocusBar()
    {
        mFocusBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // && binds tighter than ?:, so the detector runs only when the manager is enabled and
        // settings are hidden; otherwise false lets the touch pass on.
        return mEnabled && !mSettingsView.isShown() ? mDetector.onTouchEvent(event) : false;
    }

    @Override
    public void onDeviceConnected(Device device)
    {
        mEnabled = true;
    }

    @Override
    public void onDeviceDisconnected()
    {
        mEnabled = false;
        mFocusBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        if (mFocusBar.isShown())
            hideFocusBar();
        // Returning true for the down event claims the gesture, so the view keeps receiving the
        // later events the detector needs to report a long press.
        return mEnabled;
    }

    @Override public void onShowPress(MotionEvent e) {}
    @Override public boolean onSingleTapUp(MotionEvent e) { return false; }
    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
    @Override public void onLongPress(MotionEvent e) { showFocusBar(); }
    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }

    protected void showFocusBar()
    {
        mFocusBar.setVisibility(View.VISIBLE);
    }
}
