/*
 * Abstracts launching an external process. A caller fills a Spec with the command, working
 * directory, environment and a file for error output, passes it to start, and controls the running
 * process through the returned Handle.
 */
package org.calriro.core;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/** Starts external processes. */
public interface ProcessGateway {

    /**
     * The constructor stores each argument as given, without copying or validating it.
     */
    final class Spec {
        public final List<String> command;
        public final File directory;
        public final Map<String, String> environment;
        public final File errorRedirect;

        public Spec(List<String> command, File directory,
                    Map<String, String> environment,
                    File errorRedirect) {
            this.command = command;
            this.directory = directory;
            this.environment = environment;
            this.errorRedirect = errorRedirect;
        }
    }

    interface Handle {
        InputStream stdout();
        int waitFor() throws InterruptedException;
        boolean isAlive();
        void destroy();
        void destroyForcibly();
    }

    Handle start(Spec spec) throws Exception;
}
