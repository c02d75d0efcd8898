/*
 * Implements ProcessGateway by configuring a ProcessBuilder from a Spec, starting the process, and
 * returning a Handle whose methods delegate directly to that Process.
 */
package org.calriro.core;

import java.io.InputStream;

/**
 * Starts native child processes through {@link ProcessBuilder} and exposes
 * them as supervised handles.
 */
public final class NativeProcessGateway implements ProcessGateway {

  @Override
  public Handle start(Spec spec) throws Exception {
    ProcessBuilder builder = new ProcessBuilder(spec.command);
    if (spec.directory != null) {
      // The mkdirs result is not checked; start throws if the directory still does not exist.
      spec.directory.mkdirs();
      builder.directory(spec.directory);
    }
    if (spec.environment != null) {
      // Entries are layered over the inherited environment, replacing any keys that are already
      // set.
      builder.environment().putAll(spec.environment);
    }
    if (spec.errorRedirect != null) {
      builder.redirectError(spec.errorRedirect);
    }
    final Process process = builder.start();
    return new Handle() {
      @Override
      public InputStream stdout() { return process.getInputStream(); }
      @Override
      public int waitFor() throws InterruptedException { return process.waitFor(); }
      @Override
      public void destroy() { process.destroy(); }
      @Override
      public void destroyForcibly() { process.destroyForcibly(); }
      @Override
      public boolean isAlive() { return process.isAlive(); }
    };
  }
}
