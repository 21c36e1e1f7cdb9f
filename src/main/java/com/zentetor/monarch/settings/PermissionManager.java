/*
 * Wraps Android runtime permission handling for groups of related permissions described by
 * PermissionType. Callers check isPermissionRequired and may show one of the explanation dialogs
 * with a listener they supply. They call requestPermission, then pass the results from the
 * activity's permission callback to isPermissionGranted, mapping the request code back with
 * PermissionType.getPermissionType. The manager keeps no state of its own besides the singleton
 * reference.
 */
package com.zentetor.monarch.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zentetor.monarch.R;

import java.util.Set;

public class PermissionManager {

    private static PermissionManager mInstance = null;
    private PermissionManager() {}

    /**
     * Singleton method
     */
    public static PermissionManager getInstance() {
        // Created on first call and shared afterwards; it has no instance fields, so every caller
        // gets the same empty object.
        if(mInstance == null) {
            mInstance = new PermissionManager();
        }
        return mInstance;
    }

    /**
     * Returns true if any permission of the given type is not granted yet
     */
    public boolean isPermissionRequired(PermissionType permissionType, Context context) {
        // Before API 23 permissions are granted at install time, so nothing is ever reported as
        // required there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionStrings = permissionType.getPermissionStrings();
            // One missing permission makes the whole type required: for LOCATION with coarse
            // granted and fine denied this returns true.
            for (int i = 0; i < permissionStrings.length; i++) {
                if (ContextCompat.checkSelfPermission(context, permissionStrings[i]) != PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Displays an explanation dialog with clickListener to requestPermissions.
     */
    public void showExplanationDialog(PermissionType permissionType, Context context
            , DialogInterface.OnClickListener clickListener) {
        String title = context.getString(R.string.permissions_dialog_title);
        String message = null;
        // NETWORK has no case here and falls to default, which returns without showing any dialog.
        switch(permissionType) {
            case CAMERA:
                message = context.getString(R.string.permissions_dialog_message_camera);
                break;
            case LOCATION:
                message = context.getString(R.string.permissions_dialog_message_location);
                break;
            case MICROPHONE:
                message = context.getString(R.string.permissions_dialog_message_audio);
                break;
            case STORAGE:
                message = context.getString(R.string.permissions_dialog_message_storage);
                break;
            default:
                return;
        }

        // Only a positive button is set, so the listener runs only for OK; dismissing the dialog
        // another way does not call it.
        AlertDialog dialog =  new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, clickListener)
                .create();

        dialog.show();
    }

    /**
     * Generates messages for all PermissionTypes passed as an argument. Displays an explanation dialog with clickListener to requestPermissions.
     */
    public void showExplanationDialog(Set<PermissionType> permissionTypes, Activity activity, DialogInterface.OnClickListener clickListener) {
        //generate message
        StringBuilder messageBuilder = new StringBuilder();
        // Bullets are joined by newlines in the set's iteration order, e.g. {CAMERA, STORAGE}
        // gives a camera line then a storage line; an empty set still shows the dialog, with empty
        // text.
        for(PermissionType permissionType : permissionTypes) {
            if(messageBuilder.length() != 0) {
                messageBuilder.append("\n");
            }
            messageBuilder.append("• ");
            switch (permissionType) {
                case CAMERA:
                    messageBuilder.append(activity.getString(R.string.permissions_dialog_message_camera));
                    break;
                case LOCATION:
                    messageBuilder.append(activity.getString(R.string.permissions_dialog_message_location));
                    break;
                case MICROPHONE:
                    messageBuilder.append(activity.getString(R.string.permissions_dialog_message_audio));
                    break;
                case STORAGE:
                    messageBuilder.append(activity.getString(R.string.permissions_dialog_message_storage));
                    break;
                case NETWORK:
                    messageBuilder.append(activity.getString(R.string.permissions_dialog_message_network));
                    break;
                default:
                    break;
            }
        }
        String message = messageBuilder.toString();

        //create view from layout
        LayoutInflater inflater= activity.getLayoutInflater();
        // The message goes into this custom view's message TextView rather than through
        // setMessage.
        View dialogView=inflater.inflate(R.layout.dialog_dont_ask_again,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.permissions_dialog_title))
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_ok, clickListener)
                .setNegativeButton(R.string.dialog_cancel,clickListener);

        final AlertDialog dialog = builder.create();

        //put message in created view
        TextView textView = (TextView) dialogView.findViewById(R.id.message);
        // Setting the text after create still shows up because dialogView is the same object the
        // dialog displays.
        textView.setText(message);

        dialog.show();
    }

    /**
     * Requests permissionType specified in parameters
     */
    public void requestPermission(PermissionType permissionType, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("ScreenName", activity.getClass().getSimpleName().replace("Activity", ""));
        // The enum's request code is sent along so the result callback can map it back with
        // getPermissionType.
        ActivityCompat.requestPermissions(activity, permissionType.getPermissionStrings(), permissionType.getRequestCode());
    }

    /**
     * Returns true if all permissions are granted
     */
    public boolean isPermissionGranted(int[] grantResults) {
        // An empty result array, which Android delivers when a request is interrupted, counts as
        // not granted.
        if(grantResults.length == 0) {
            return false;
        }
        // Every entry must be granted, so one denial in a two-permission group such as STORAGE
        // gives false.
        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Permission types that can be requested by the app.
     */
    public enum PermissionType {
        /**
         * Request codes 1 to 5 are distinct, which getPermissionType relies on to find exactly one
         * type.
         */
        LOCATION(1),    //fine and coarse
        CAMERA(2),
        MICROPHONE(3),
        STORAGE(4),     //read and write
        NETWORK(5);

        private int mRequestCode;

        PermissionType(int requestCode) {
            mRequestCode = requestCode;
        }

        public String[] getPermissionStrings() {
            String[] permissionStrings = null;
            // NETWORK has no case, so for it this method returns null rather than an array.
            switch (this) {
                case CAMERA:
                    permissionStrings = new String[]{Manifest.permission.CAMERA};
                    break;
                case LOCATION:
                    permissionStrings = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION
                            ,Manifest.permission.ACCESS_FINE_LOCATION};
                    break;
                case MICROPHONE:
                    permissionStrings = new String[]{Manifest.permission.RECORD_AUDIO};
                    break;
                case STORAGE:
                    permissionStrings = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    break;
                default:
                    break;
            }

            return permissionStrings;
        }

        public int getRequestCode() {
            return mRequestCode;
        }

        /**
         * Linear search over all types; an unknown code such as 0 returns null.
         */
        public static PermissionType getPermissionType(int requestCode) {
            PermissionType[] allPermissionTypes = values();
            for(int i = 0; i < allPermissionTypes.length; i++) {
                if(allPermissionTypes[i].getRequestCode() == requestCode) {
                    return allPermissionTypes[i];
                }
            }
            return null;
        }

    }

    /**
     * Listener used to notify an Activity about the result of a permission request.
     */
    public interface PermissionGrantListener {
        void onPermissionGrant(PermissionType permissionType, boolean noneDeclined);
    }
}
