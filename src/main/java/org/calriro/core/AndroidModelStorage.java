/*
 * Provides the file operations ModelInstall.Storage needs through direct POSIX calls: rename, and
 * fsync of a regular file or a directory. Each ErrnoException is rethrown as an IOException naming
 * the file.
 */
package org.calriro.core;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

final class AndroidModelStorage implements ModelInstall.Storage {
    @Override
    public void rename(File from, File to) throws IOException {
        try {
            Os.rename(from.getAbsolutePath(), to.getAbsolutePath());
        } catch (ErrnoException error) {
            throw new IOException(
                "Could not rename " + from.getName() + " to " + to.getName(),
                error);
        }
    }

    @Override
    public void syncFile(File file) throws IOException {
        sync(file, OsConstants.O_RDWR, false);
    }

    @Override
    public void syncDirectory(File directory) throws IOException {
        sync(directory, OsConstants.O_RDONLY, true);
    }

    /**
     * O_NOFOLLOW makes the open fail on a symbolic link, O_NONBLOCK keeps it from hanging on a
     * FIFO, and fstat confirms the expected file type before fsync. The Closeable closes the
     * descriptor even when the type check or fsync throws.
     */
    private static void sync(File target, int access, boolean directory)
        throws IOException {
        try {
            FileDescriptor descriptor = Os.open(target.getAbsolutePath(),
                access | OsConstants.O_CLOEXEC | OsConstants.O_NOFOLLOW
                    | OsConstants.O_NONBLOCK, 0);
            try (Closeable close = () -> {
                try {
                    Os.close(descriptor);
                } catch (ErrnoException error) {
                    throw new IOException("Could not close " + target.getName(), error);
                }
            }) {
                int mode = Os.fstat(descriptor).st_mode;
                boolean expected = directory
                    ? OsConstants.S_ISDIR(mode) : OsConstants.S_ISREG(mode);
                if (!expected) {
                    throw new IOException("Unexpected file type while syncing "
                        + target.getName());
                }
                Os.fsync(descriptor);
            }
        } catch (ErrnoException error) {
            throw new IOException("Could not sync " + target.getName(), error);
        }
    }
}
