/*
 * Cancellation latch for a document import: the first reason given is kept, and the attached stop
 * action runs whenever cancellation and attachment meet, in either order. check turns a recorded
 * reason or a thread interrupt into an exception for the import loop.
 */
package org.calriro.core;

final class ImportCancellation {
    private Runnable stop;
    private String reason;

    void cancel() {
        abort("Document import cancelled.");
    }

    void abort(final String userVisibleReason) {
        final Runnable currentStop;
        synchronized (this) {
            if (reason == null) reason = userVisibleReason;
            currentStop = stop;
        }
        // The stop action runs after the lock is released, so it never executes while this object
        // is locked.
        if (currentStop != null) currentStop.run();
    }

    synchronized boolean isCancelled() {
        return reason != null;
    }

    synchronized void check() throws Exception {
        if (reason != null) throw new Exception(reason);
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Document import interrupted.");
    }

    void attach(final Runnable nextStop) {
        final boolean alreadyCancelled;
        synchronized (this) {
            stop = nextStop;
            alreadyCancelled = reason != null;
        }
        if (alreadyCancelled) nextStop.run();
    }

    synchronized void detach(final Runnable previousStop) {
        if (stop == previousStop) stop = null;
    }
}
