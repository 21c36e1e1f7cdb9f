/*
 * Hosts the live camera screen. On first creation it starts the media scanning service, inflates
 * the layout and adds a LiveFragment; a second fresh launch closes itself, using a flag kept on
 * the application object. Hardware volume keys trigger a capture on every attached LiveFragment
 * instead of changing the volume. Permission results either start follow-up work (a background
 * location lookup, the application's camera callback) or close the activity when the build
 * requires permissions and a non-location one is refused.
 */
package com.zentetor.monarch.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.zentetor.monarch.BuildConfig;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.BaseActivity;
import com.zentetor.monarch.app.ForegroundApplication;
import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.monarch.ui.live.LiveFragment;
import com.zentetor.monarch.utils.LocationHelper;

/**
 * Parent activity for the {@link LiveFragment}.
 *
 */
public class MainActivity extends BaseActivity {


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The two arrays are walked in parallel, so grantResults[i] is the answer for
        // permissions[i]. Fine location is treated as optional, so refusing it never closes the
        // activity. Refusing any other permission closes it only when
        // BuildConfig.PermissionsRequiredToRun is true.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					LocationHelper.getInstance(this).findLocationInBackground();
				} else if(permissions[i].equals(Manifest.permission.CAMERA)) {
					((ForegroundApplication)getApplication()).onCameraPermissionGranted(this);
				}
            } else {
                //If the permission is not one of the optional ones, end the application.
                if (BuildConfig.PermissionsRequiredToRun && !permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                    finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null savedInstanceState means the existing instance is being recreated, for
        // example after a configuration change, so the started flag must not close it.
        if(((ForegroundApplication)getApplication()).isMainActivityStarted() && savedInstanceState == null){
            // Only the first MainActivity instance is kept; a flag marks
            // that one has already been started.
            finish();
        }else{
            ((ForegroundApplication)getApplication()).setMainActivityStarted();
            startService(new Intent(this, MediaScanner.class));
            setContentView(R.layout.activity_main);
            disableRotationAnimation();

            // On recreation the fragment manager restores the LiveFragment itself, so adding
            // another here would stack a duplicate.
            if (savedInstanceState == null)
                getSupportFragmentManager().beginTransaction().add(getFragmentContainerId(), new LiveFragment(), null).commit();

        }
    }

    protected void disableRotationAnimation() {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // Jump-cut makes the window snap to the new orientation instead of animating the rotation.
        winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
        win.setAttributes(winParams);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isEventHandled;

        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Only the press starts a capture, so a single tap (down then up) captures once.
                // The matching up event is still consumed below.
                if (action == KeyEvent.ACTION_DOWN) {
                    // Trigger a capture on any live fragment
                    for (Fragment activeFragment : getSupportFragmentManager().getFragments()) {
                        if (activeFragment instanceof LiveFragment) {
                            ((LiveFragment) activeFragment).capture();
                        }
                    }
                }

                //We don't want the stream volume changed, so consume volume events in all sub-events
                isEventHandled = true;
                break;
            default:
                //The key wasn't an interesting one, send it to the system to handle
                isEventHandled = super.dispatchKeyEvent(event);
                break;
        }
        return isEventHandled;
    }

    @Override
    protected int getFragmentContainerId() {
        return R.id.activity_fragment_holder;
    }
}
