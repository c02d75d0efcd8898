/*
 * Caches one loaded context profile per session and serves it in full until markUsed, then in a
 * reduced form. clear drops the cache, so the next call loads again.
 */
package org.calriro.core;

final class CoreContextSession {
  private CoreContextProfile snapshot;
  private boolean used;

  /**
   * Loads the profile once until cleared. Before markUsed the complete
   * profile is returned; afterwards only the compacted role and answer-style
   * preferences, never the organisation, responsibilities or priorities.
   */
  synchronized String promptBlock(Loader loader) {
    // The loader runs only on the first call after construction or clear.
    if (snapshot == null) {
      snapshot = loader.load();
    }
    if (snapshot.isEmpty()) {
      return "";
    }
    if (!used) {
      return snapshot.promptBlock();
    }
    return new CoreContextProfile(
        compact(snapshot.role), "", "", "", compact(snapshot.answerStyle))
        .promptBlock();
  }

  synchronized void markUsed() {
    used = true;
  }

  synchronized void clear() {
    snapshot = null;
    used = false;
  }

  private static String compact(String value) {
    if (value.length() <= 180) {
      return value;
    }
    // 179 characters plus the ellipsis keep the result at 180. If the kept text would end in a
    // high surrogate, one fewer character is kept.
    int end = 179;
    // Do not cut a surrogate pair in half.
    if (Character.isHighSurrogate(value.charAt(end - 1))) {
      end--;
    }
    return value.substring(0, end) + "…";
  }

  interface Loader {
    CoreContextProfile load();
  }
}
