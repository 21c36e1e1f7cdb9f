package com.zentetor.monarch;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.FileDescriptor;

import libcore.io.Linux;

/**
 * The phone's open(2) for the host, registered in robolectric.properties. Robolectric's own opens
 * every path read-write unless the mode bits are O_RDONLY, so a read of a missing file (a decode
 * of a just deleted photo) creates it, empty. Here a read-only request opens read-only and fails
 * with ENOENT for a missing file, as on a phone; every other open is Robolectric's.
 */
@Implements(value = Linux.class, isInAndroidSdk = false)
public class HostFiles extends ShadowLinux {
    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_ACCMODE) != OsConstants.O_RDONLY) {
            return super.open(path, flags, mode);
        }
        if (!new File(path).exists()) {
            throw new ErrnoException("open", OsConstants.ENOENT);
        }
        // Robolectric's open reads its access from the mode: O_RDONLY there opens read-only.
        return super.open(path, flags, OsConstants.O_RDONLY);
    }
}
