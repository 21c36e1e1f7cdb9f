/*
 * Opens an image passed by an ACTION_EDIT or ACTION_VIEW intent in an EditFragment, first asking
 * for storage permission when PermissionManager says it is still required. The inner
 * IntentDataHandler turns the intent data into a local path: a file URI's path is used directly,
 * while content URI data is copied into a temp file in the external cache directory. The temp file
 * reference survives recreation through the saved state key "temp_file". onPause runs the
 * write-back unless a configuration change is in progress, sending the temp file to the original
 * content URI, or to a new photo file when that fails. Images that FlirImage does not report as IR
 * end the activity with a toast.
 */
package com.zentetor.monarch.ui.edit;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.zentetor.flirone.sdk.FlirImage;
import com.zentetor.monarch.R;
import com.zentetor.monarch.app.BaseActivity;
import com.zentetor.monarch.media.MediaScanner;
import com.zentetor.monarch.provider.MediaContract;
import com.zentetor.monarch.settings.PermissionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edit photos
 */
public class EditImageActivity extends BaseActivity {

    /**
     * The launching intent, kept so onRequestPermissionsResult can restart the activity with it.
     */
    private Intent mIntent;
    /**
     * Stays null when setup stops at the permission dialog or the action check;
     * onSaveInstanceState and onPause test for null before using it.
     */
    private IntentDataHandler mDataHandler;

    @Override
    protected int getFragmentContainerId() {
        return android.R.id.content;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_edit));

        // Setup runs only on first creation. On recreation the handler is rebuilt around the temp
        // file the first instance copied, so onPause still writes the edits back.
        if (savedInstanceState == null) {
            mIntent = getIntent();
            // setFlags replaces every flag the intent carried with only the write grant, and this
            // same intent object is the one restarted after permission is granted.
            mIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            String action = mIntent.getAction();
            // For any other action, nothing below runs and no fragment is added.
            if(isValidAction(action)){
                // While the permission is required, nothing is loaded now; the dialog button
                // requests read and write storage, and the result handler restarts the activity.
                if (PermissionManager.getInstance().isPermissionRequired(PermissionManager.PermissionType.STORAGE, this)) {
                    PermissionManager.getInstance().showExplanationDialog(PermissionManager.PermissionType.STORAGE, this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 1 is not checked in onRequestPermissionsResult, which
                            // looks only at which permissions were granted.
                            ActivityCompat.requestPermissions(EditImageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }
                    });
                } else {
                    mDataHandler = new IntentDataHandler(mIntent);
                    // For a content URI this copies the data to a temp file before returning its
                    // path; an empty or null result means the scheme was neither content nor file,
                    // or the copy failed.
                    String path = mDataHandler.getImagePath();
                    if (TextUtils.isEmpty(path)) {
                        finish();
                    } else {
                        // getInstance is called with this activity before the static isImageIR
                        // check, and its return value is not used.
                        FlirImage.getInstance(this);
                        if (!FlirImage.isImageIR(path)) {
                            Toast.makeText(this, R.string.toast_load_invalid_ir, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // EditFragment gets a local path (the temp copy or the file URI's
                            // path), never the URI itself.
                            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, EditFragment.newInstance(path), null).commit();
                        }
                    }
                }
            }
        } else {
            mIntent = getIntent();
            // On recreation the handler is rebuilt even if the first instance never made one; then
            // the bundle holds no "temp_file", mFile is null and replaceIfRequired returns early.
            mDataHandler = new IntentDataHandler(mIntent);
            mDataHandler.mFile = (File) savedInstanceState.getSerializable("temp_file");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays; only a granted WRITE_EXTERNAL_STORAGE
        // acts, so a denial changes nothing here.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if(mIntent != null) {
                        // Finishing and starting the same intent reruns onCreate with a null
                        // bundle, now passing the permission check so setup proceeds.
                        finish();
                        startActivity(mIntent);
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDataHandler != null) {
            // For file-scheme intents mFile is null and null is stored.
            outState.putSerializable("temp_file", mDataHandler.mFile);
        }
    }

    @Override
    protected void onPause() {
        // During a rotation the temp file must survive for the new instance, which restores it
        // from the bundle; writing back here would delete it in replaceIfRequired's finally block.
        if (!isChangingConfigurations() && mDataHandler != null) {
            try {
                mDataHandler.replaceIfRequired();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    private boolean isValidAction(String action) {
        // TextUtils.equals treats a null action as unequal to both, so an intent without an action
        // is rejected.
        return TextUtils.equals(action, Intent.ACTION_EDIT) || TextUtils.equals(action, Intent.ACTION_VIEW);
    }

    /**
     * Handles data coming from Intent
     * Content URIs are copied to a temporary file
     * After editing the temporary file is written back to the original URI
     */
    final class IntentDataHandler {

        private Intent mIntent;
        private File mFile;

        public IntentDataHandler(Intent intent) {
            mIntent = intent;
        }

        public String getImagePath() {
            return copyIfRequired();
        }

        /**
         * Acts only on content URIs with an existing temp file. The finally block always deletes
         * the temp file, so a second call returns at the exists check. When the original can't be
         * written, the edits are saved as a new photo.
         */
        public void replaceIfRequired() throws IOException {
            final String scheme = mIntent.getScheme();
            if (!TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT)) {
                return;
            }
            // mFile is null for file-scheme intents or when the copy never started, and missing
            // once an earlier call deleted it.
            if (mFile == null || !mFile.exists()) {
                return;
            }
            try {
                // transfer closes the FileInputStream opened here, also when the write fails.
                replaceData(new FileInputStream(mFile), mIntent.getData());
            } catch (IOException | SecurityException ioe) {
                ioe.printStackTrace();
                // original could not be overwritten; save as a new photo instead
                final File file = MediaContract.newPhotoFile(getApplicationContext());
                try {
                    replaceData(new FileInputStream(mFile), Uri.fromFile(file));
                    // Starts the MediaScanner service with no extras once the fallback copy
                    // succeeds.
                    startService(new Intent(getApplicationContext(), MediaScanner.class));
                } catch (IOException re) {
                    re.printStackTrace();
                }
            } finally {
                mFile.delete();
            }
        }

        private String copyIfRequired() {
            /**
             * if scheme == content scheme -> copy data
             * if scheme == file scheme -> return path
             * in other cases return null
             */
            String path = null;
            final String scheme = mIntent.getScheme();
            if (TextUtils.equals(scheme, ContentResolver.SCHEME_CONTENT)) {
                try {
                    // Both exceptions are swallowed, so path stays null and onCreate finishes the
                    // activity.
                    path = copyDataTemporary(mIntent);
                } catch (FileNotFoundException ofe) {
                } catch (IOException ie) {
                }
            } else if (TextUtils.equals(scheme, ContentResolver.SCHEME_FILE)) {
                // A file URI's path carries no scheme and is returned as is.
                path = mIntent.getData().getPath();
            }
            return path;
        }

        private String copyDataTemporary(Intent intent) throws IOException {
            InputStream input = getContentResolver().openInputStream(intent.getData());
            mFile = getTempFile();
            OutputStream output = new FileOutputStream(mFile);
            transfer(input, output);
            return stripFileScheme(mFile.getPath());
        }

        private File getTempFile() throws IOException {
            // createTempFile creates the empty file itself, so the exists branch runs and replaces
            // it with a new empty file of the same name; a null external cache directory makes
            // createTempFile use the default temp directory.
            final File file = File.createTempFile("FLIR", ".jpeg", getExternalCacheDir());
            if (file.exists()) {
                file.delete();
                file.createNewFile();
            }
            return file;
        }

        /**
         * Copies in 8192-byte chunks until end of stream. Both streams are closed here, also when
         * the copy throws.
         */
        private void transfer(InputStream input, OutputStream output) throws IOException {
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = input.read(buf)) != -1) {
                    output.write(buf, 0, len);
                }
                output.flush();
            } finally {
                input.close();
                output.close();
            }
        }

        private void replaceData(InputStream input, Uri uri) throws IOException {
            // ContentResolver.openOutputStream also accepts file URIs, which is how the fallback
            // in replaceIfRequired writes to a plain file.
            OutputStream output = getContentResolver().openOutputStream(uri);
            transfer(input, output);
        }

        private String stripFileScheme(String uriPath) {
            return uriPath.replace("file://", "");
        }
    }
}
