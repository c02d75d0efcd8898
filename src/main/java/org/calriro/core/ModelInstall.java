/*
 * Installs a model by renaming a staged ".part" copy onto the target within one directory. A
 * ".bak" of the previous verified model is kept until the new file verifies. verified is the only
 * content check: a regular file that is not a followed link, exactly the expected size, then a
 * streamed SHA-256. Storage supplies sync and rename so that each step persists before the next.
 * The volatile ready flag is cleared at the start of recover, install and remove, and is set only
 * after a verified file has been synced.
 */
package org.calriro.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Fail-closed model installation. The final SHA-256 is decisive; retained
 * locations decide what can be recovered or retired; and the model is marked
 * ready only once the installed file matches the approved pin.
 */
final class ModelInstall {

  /** Filesystem operations whose boundaries must survive process death. */
  interface Storage {
    void syncFile(File file) throws IOException;
    void syncDirectory(File directory) throws IOException;
    void rename(File from, File to) throws IOException;
  }

  private final long bytes;
  private final byte[] sha256;
  private final Storage storage;
  private volatile boolean ready;

  ModelInstall(long expectedBytes, String expectedSha256, Storage storageOps) {
    bytes = expectedBytes;
    sha256 = new byte[32];
    for (int i = 0; i < sha256.length; i++) {
      int offset = i * 2;
      // Reads two hex characters per byte, so "FF" becomes (byte) -1. A string shorter than 64
      // characters throws StringIndexOutOfBoundsException, and non-hex text throws
      // NumberFormatException.
      sha256[i] = (byte) Integer.parseInt(
          expectedSha256.substring(offset, offset + 2), 16);
    }
    storage = storageOps;
  }

  boolean isReady() { return ready; }

  static File backupFor(File model) {
    return new File(model.getParentFile(), model.getName() + ".bak");
  }

  static File stagingFor(File model) {
    return new File(model.getParentFile(), model.getName() + ".part");
  }

  void prepareStaging(File target) throws IOException {
    File directory = target.getParentFile();
    Files.createDirectories(directory.toPath());
    // Syncs the parent so the newly created directory entry persists, then deletes any leftover
    // staging file.
    storage.syncDirectory(directory.getParentFile());
    discardStaging(target);
  }

  void discardStaging(File target) throws IOException {
    Files.deleteIfExists(stagingFor(target).toPath());
  }

  /** Repairs an interrupted replacement; returns true when the backup was restored. */
  boolean recover(File model) throws IOException {
    // Cleared first, so a failure partway through leaves the model marked not ready.
    ready = false;
    File backup = backupFor(model);
    // A verified model wins; it is made durable and the now-redundant backup is deleted.
    if (verified(model)) {
      makeDurable(model);
      ready = true;
      retire(backup);
      return false;
    }
    // When neither file verifies, nothing is changed and false is returned with ready still false.
    if (!verified(backup)) return false;
    makeDurable(backup);
    storage.rename(backup, model);
    verifyPublished(model);
    return true;
  }

  void install(File staging, File model, File retiredPlaceholder) throws IOException {
    File directory = model.getParentFile();
    // Requiring one directory keeps every rename within a single directory.
    if (!directory.equals(staging.getParentFile())
        || retiredPlaceholder != null
            && !directory.equals(retiredPlaceholder.getParentFile())) {
      throw new IOException("Model installation paths must share a directory.");
    }
    ready = false;
    File backup = backupFor(model);
    // Preserve the old model until the staged file itself is durable and
    // content-verified.
    if (verified(backup)) {
      // An existing verified backup already holds a good old model, so it is only synced and the
      // current model is left to be replaced.
      makeDurable(backup);
    } else if (verified(model)) {
      // An unverified current model is not backed up and is simply replaced by the rename.
      storage.syncFile(model);
      storage.rename(model, backup);
      storage.syncDirectory(directory);
    }
    try {
      storage.rename(staging, model);
    } catch (IOException error) {
      try {
        // Restores from the backup where possible; a recovery failure is attached as suppressed so
        // the rename error is still the one thrown.
        recover(model);
      } catch (IOException recoveryError) {
        error.addSuppressed(recoveryError);
      }
      throw error;
    }
    // A staged file that fails the hash throws here with the backup still present, so a later
    // recover can restore it.
    verifyPublished(model);
    retire(backup);
    if (retiredPlaceholder != null) retire(retiredPlaceholder);
  }

  void remove(File model) throws IOException {
    ready = false;
    // Deletes in order: backup, staging, then the model.
    retire(backupFor(model));
    discardStaging(model);
    retire(model);
  }

  private void verifyPublished(File model) throws IOException {
    if (!verified(model)) {
      throw new IOException("The final model failed SHA-256 verification.");
    }
    makeDurable(model);
    ready = true;
  }

  private void makeDurable(File file) throws IOException {
    storage.syncFile(file);
    storage.syncDirectory(file.getParentFile());
  }

  private void retire(File file) throws IOException {
    // The directory is synced only when an entry was actually deleted.
    if (Files.deleteIfExists(file.toPath())) {
      storage.syncDirectory(file.getParentFile());
    }
  }

  private static BasicFileAttributes attributes(File file) throws IOException {
    try {
      // NOFOLLOW_LINKS makes a symbolic link report as not a regular file, so it fails
      // verification.
      return Files.readAttributes(
          file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    } catch (NoSuchFileException missing) {
      return null;
    }
  }

  boolean verified(File file) throws IOException {
    BasicFileAttributes attributes = attributes(file);
    if (attributes == null || !attributes.isRegularFile()
        || attributes.size() != bytes) {
      return false;
    }
    final MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
    try (FileInputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[1024 * 1024];
      long remaining = bytes;
      while (remaining > 0) {
        int count = input.read(
            buffer, 0, (int) Math.min(buffer.length, remaining));
        // A stream ending early returns false, and so does any byte read past the expected size.
        if (count < 0) return false;
        digest.update(buffer, 0, count);
        remaining -= count;
      }
      if (input.read() != -1) return false;
    }
    // Compares with MessageDigest.isEqual against the pinned digest.
    return MessageDigest.isEqual(sha256, digest.digest());
  }
}
