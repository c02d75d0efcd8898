/*
 * Pins one approved model file by name, exact byte size and SHA-256 hex digest, names older files
 * to reject, and builds the user-facing size messages.
 */
package org.calriro.core;

import java.util.Locale;

/** Exact approved model identity and import checks. */
final class ModelImportGate {
  static final String FILENAME = "gemma-4-E2B_q4_0-it.gguf";
  static final long BYTES = 3349516256L;
  static final String SHA256 =
      "FA401B55B07EE70A54C6DAE3903C783A6E65064312529EA57175CB5F8DEC6634";
  private static final String[] RETIRED_FILENAMES = {
      "Qwen_Qwen3.5-2B-Q4_0.gguf",
      "MiniCPM5-1B-Q4_K_M.gguf",
      "gemma-4-E2B-it-Q4_K_M.gguf",
      "gemma-4-E4B-it-Q4_K_M.gguf"
  };

  private ModelImportGate() {}

  static boolean isRetiredModelName(String name) {
    // Surrounding spaces and letter case are ignored, so " X.GGUF " matches "x.gguf".
    if (name == null) return false;
    String trimmed = name.trim();
    for (String retired : RETIRED_FILENAMES) {
      if (retired.equalsIgnoreCase(trimmed)) return true;
    }
    return false;
  }

  static boolean hashMatches(String sha256) {
    // Null is never a match; otherwise the hex is compared after trimming and ignoring case.
    return sha256 != null && SHA256.equalsIgnoreCase(sha256.trim());
  }

  static String restoreInstruction() {
    return "Restore the approved " + FILENAME + " (" + formatSize(BYTES) + ").";
  }

  static String sizeRejectionMessage(long actualBytes) {
    String actual = actualBytes >= 0 ? formatSize(actualBytes) : "unknown";
    return "Select " + FILENAME + " (about " + formatSize(BYTES) + "). "
        + "The selected file was " + actual + ".";
  }

  static String formatSize(long bytes) {
    // Uses decimal gigabytes with two decimals, so 1500000000 becomes "1.50 GB".
    return String.format(Locale.US, "%.2f GB", bytes / 1e9);
  }

  static boolean exceedsLimit(long actualBytes) {
    // Smaller sizes pass here, while finalSizeMatches demands the exact byte count.
    return actualBytes > BYTES;
  }

  static boolean finalSizeMatches(long actualBytes) {
    return actualBytes == BYTES;
  }

  /** A negative size is unknown and is not rejected here. */
  static boolean rejectsDeclaredSize(long actualBytes) {
    return actualBytes >= 0 && actualBytes != BYTES;
  }
}
