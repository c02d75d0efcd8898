/*
 * Stand-in for the device's android.system.Os file calls on the Robolectric host. Robolectric's own
 * Os leaves rename as a no-op, opens files by their permission bits, cannot open a directory and
 * answers fstat with zeros. This shadow does rename, open, fstat, fsync and close on the real files
 * through java.nio. It replaces Robolectric's built-in ShadowOs (a shadow named in
 * robolectric.properties overrides the default one for the same class), so that shadow's sysconf
 * and lseek are passed on to it unchanged; every other Os method runs as before.
 */
package org.calriro.core.host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.robolectric.util.reflector.Static;

@Implements(Os.class)
public class ShadowFileOs {
    /** What this shadow opened: the channel (null for a FIFO, socket or device) and its stat. */
    private static final class Opened {
        final FileChannel channel;
        final Map<String, Object> attributes;

        Opened(FileChannel channel, Map<String, Object> attributes) {
            this.channel = channel;
            this.attributes = attributes;
        }
    }

    private static final String STAT =
        "unix:mode,size,dev,ino,nlink,uid,gid,rdev,lastAccessTime,lastModifiedTime,ctime";
    /** Keyed by the descriptor object that open returned (FileDescriptor keeps identity equality). */
    private static final Map<FileDescriptor, Opened> OPENED = new ConcurrentHashMap<>();

    @Implementation
    protected static void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            // ATOMIC_MOVE is rename(2): it replaces an existing target, as on the device.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            throw errno("rename", error);
        }
    }

    @Implementation
    protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        Path file = Paths.get(path);
        boolean noFollow = (flags & OsConstants.O_NOFOLLOW) != 0;
        LinkOption[] links = noFollow ? new LinkOption[] {LinkOption.NOFOLLOW_LINKS} : new LinkOption[0];
        int access = flags & OsConstants.O_ACCMODE;
        // Only read, write and no-follow are taken from flags; O_CREAT, O_TRUNC, O_APPEND, O_EXCL
        // and mode are ignored, so a missing file gives ENOENT even where the device would create
        // it.
        Set<OpenOption> options = new HashSet<>();
        if (access != OsConstants.O_WRONLY) options.add(StandardOpenOption.READ);
        if (access != OsConstants.O_RDONLY) options.add(StandardOpenOption.WRITE);
        if (noFollow) options.add(LinkOption.NOFOLLOW_LINKS);
        try {
            if (noFollow && Files.isSymbolicLink(file)) {
                throw new ErrnoException("open", OsConstants.ELOOP);
            }
            if (Files.isDirectory(file, links) && access != OsConstants.O_RDONLY) {
                throw new ErrnoException("open", OsConstants.EISDIR);
            }
            FileChannel channel = null;
            if (!Files.exists(file, links) || Files.isRegularFile(file, links)
                || Files.isDirectory(file, links)) {
                channel = FileChannel.open(file, options);
            }
            // A FIFO, socket or device is not opened (that could block); fstat still reports it.
            try {
                // The descriptor holds no real file number, unlike the device's; it works only as
                // a key for this shadow's fstat, fsync and close.
                FileDescriptor descriptor = new FileDescriptor();
                // Stat is read once here, so fstat keeps the open-time mode and times and
                // refreshes only a non-directory's size, while the device reports current values.
                OPENED.put(descriptor, new Opened(channel, Files.readAttributes(file, STAT, links)));
                return descriptor;
            } catch (IOException | RuntimeException error) {
                if (channel != null) channel.close();
                throw error;
            }
        } catch (IOException error) {
            throw errno("open", error);
        }
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor fd) throws ErrnoException {
        Opened opened = OPENED.get(fd);
        if (opened == null) return reflector(OsReflector.class).fstat(fd);
        Map<String, Object> a = opened.attributes;
        long size = ((Number) a.get("size")).longValue();
        try {
            if (opened.channel != null && !isDirectory(a)) size = opened.channel.size();
        } catch (IOException error) {
            throw errno("fstat", error);
        }
        // Times are cut to whole seconds, blksize is fixed at 4096 and blocks is ceil(size/512),
        // so 1000 bytes give 2, where the device reports allocated blocks.
        return new StructStat(number(a, "dev"), number(a, "ino"), ((Number) a.get("mode")).intValue(),
            number(a, "nlink"), (int) number(a, "uid"), (int) number(a, "gid"), number(a, "rdev"),
            size, seconds(a, "lastAccessTime"), seconds(a, "lastModifiedTime"), seconds(a, "ctime"),
            4096, (size + 511) / 512);
    }

    @Implementation
    protected static void fsync(FileDescriptor fd) throws ErrnoException {
        Opened opened = OPENED.get(fd);
        if (opened == null) {
            reflector(OsReflector.class).fsync(fd);
            return;
        }
        if (opened.channel == null) throw new ErrnoException("fsync", OsConstants.EINVAL);
        try {
            // On Linux this is fsync(2), for a directory too.
            opened.channel.force(true);
        } catch (IOException error) {
            throw errno("fsync", error);
        }
    }

    @Implementation
    protected static void close(FileDescriptor fd) throws ErrnoException {
        Opened opened = OPENED.remove(fd);
        if (opened == null) {
            reflector(OsReflector.class).close(fd);
            return;
        }
        if (opened.channel == null) return;
        try {
            opened.channel.close();
        } catch (IOException error) {
            throw errno("close", error);
        }
    }

    /** Robolectric's own ShadowOs answer, kept because this shadow replaces it. */
    @Implementation
    protected static long sysconf(int name) {
        try {
            return (Long) builtIn("sysconf", new Class<?>[] {int.class}, name);
        } catch (ErrnoException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /** Robolectric's own ShadowOs answer, kept because this shadow replaces it. */
    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        return (Long) builtIn("lseek", new Class<?>[] {FileDescriptor.class, long.class, int.class},
            fd, offset, whence);
    }

    private static Object builtIn(String name, Class<?>[] types, Object... arguments)
        throws ErrnoException {
        try {
            Method method = Class.forName("org.robolectric.shadows.ShadowOs")
                .getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, arguments);
        } catch (InvocationTargetException error) {
            if (error.getCause() instanceof ErrnoException) throw (ErrnoException) error.getCause();
            if (error.getCause() instanceof RuntimeException) throw (RuntimeException) error.getCause();
            throw new IllegalStateException(error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Robolectric's ShadowOs." + name + " is missing", error);
        }
    }

    private static boolean isDirectory(Map<String, Object> attributes) {
        return OsConstants.S_ISDIR(((Number) attributes.get("mode")).intValue());
    }

    private static long number(Map<String, Object> attributes, String name) {
        return ((Number) attributes.get(name)).longValue();
    }

    private static long seconds(Map<String, Object> attributes, String name) {
        return ((FileTime) attributes.get(name)).toMillis() / 1000;
    }

    private static ErrnoException errno(String call, IOException error) {
        // Errno is guessed from the exception type or reason text, else EIO, unlike the device,
        // which gives the kernel's own code.
        int code = OsConstants.EIO;
        String reason = error instanceof FileSystemException
            ? String.valueOf(((FileSystemException) error).getReason()) : "";
        if (error instanceof NoSuchFileException) code = OsConstants.ENOENT;
        else if (error instanceof AccessDeniedException) code = OsConstants.EACCES;
        else if (error instanceof FileAlreadyExistsException) code = OsConstants.EEXIST;
        else if (error instanceof DirectoryNotEmptyException) code = OsConstants.ENOTEMPTY;
        else if (error instanceof NotDirectoryException) code = OsConstants.ENOTDIR;
        else if (error instanceof AtomicMoveNotSupportedException) code = OsConstants.EXDEV;
        else if (reason.contains("symbolic links")) code = OsConstants.ELOOP;
        else if (reason.contains("Not a directory")) code = OsConstants.ENOTDIR;
        else if (reason.contains("Is a directory")) code = OsConstants.EISDIR;
        else if (reason.contains("Directory not empty")) code = OsConstants.ENOTEMPTY;
        return new ErrnoException(call, code, error);
    }

    private static <T> T reflector(Class<T> type) {
        return Reflector.reflector(type);
    }

    /** The original Os methods, for descriptors this shadow did not open. */
    @ForType(Os.class)
    interface OsReflector {
        @Static @Direct StructStat fstat(FileDescriptor fd) throws ErrnoException;

        @Static @Direct void fsync(FileDescriptor fd) throws ErrnoException;

        @Static @Direct void close(FileDescriptor fd) throws ErrnoException;
    }
}
