/*
 * Confirms and deletes a set of file paths as a YesNoDialogTemplate of type DELETE. The paths
 * arrive as newInstance arguments and survive recreation through saved state. inflateDialogContent
 * picks the message from them. The positive button triggers onDeleteItems, which deletes the
 * files, starts MediaScanner and notifies the listener given to setOnDeleteListener.
 */
package com.zentetor.monarch.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zentetor.monarch.R;
import com.zentetor.monarch.media.MediaScanner;

import java.io.File;

public class DialogDelete extends YesNoDialogTemplate {

    private static final String ARG_FILES = "files";
    
    private String[] mFiles;
    private OnDeleteListener mListener;

    public DialogDelete() {
        mType = DialogType.DELETE;
    }
    
    public static DialogDelete newInstance(String[] files) {
        Bundle b = new Bundle();
        b.putStringArray(ARG_FILES, files);
        final DialogDelete frag = new DialogDelete();
        frag.setArguments(b);
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first and then overwritten by saved state when it is present, so the
        // saved array wins.
        if (getArguments() != null) {
            mFiles = getArguments().getStringArray(ARG_FILES);
        }
        if (savedInstanceState != null) {
            mFiles = savedInstanceState.getStringArray(ARG_FILES);
        }
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray(ARG_FILES, mFiles);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void inflateDialogContent() {
        mRootElement = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete, null);
        final TextView infoView = (TextView) mRootElement.findViewById(R.id.dialog_delete_info_label);
        
        final int numFiles = mFiles.length;
        // Two or more paths use the count format, e.g. 3 files fills the format string with 3; a
        // single path or an empty array falls back to the plain message.
        if (numFiles > 1) {
            infoView.setText(getString(R.string.dialog_message_delete_format, numFiles));
        } else {
            infoView.setText(R.string.dialog_message_delete);
        }
    }

    @Override
    public void onPositiveButtonClick(DialogType type) {
        onDeleteItems();
    }

    protected void onDeleteItems() {
        // delete files
        for (String file : mFiles) {
            final File f = new File(file);
            // Paths that no longer exist are skipped, and the media scanner is started whatever
            // the outcome.
            if (f.exists()) {
                f.delete();
            }
        }
        // trigger media scanner
        Intent i = new Intent(getActivity(), MediaScanner.class);
        getActivity().startService(i);
        
        // The listener is cleared after one call, so it is notified at most once per
        // setOnDeleteListener.
        if(mListener != null) {
            mListener.onItemsDeleted();
            mListener = null;
        }
    }
    
    public interface OnDeleteListener {
        void onItemsDeleted();
    }
    
    public void setOnDeleteListener(OnDeleteListener listener) {
        mListener = listener;
    }
}
