/*
 * Holds at most one active cancellation token under the object's lock. begin cancels any previous
 * token before issuing a new one, isCurrent rejects replaced or cancelled tokens, and finish
 * clears the slot only for its own token.
 */
package org.calriro.core;

/** Tracks the one current document import and its cancellation token. */
final class DocumentImportSession {
    private ImportCancellation current;

    synchronized ImportCancellation begin() { cancel(); return current = new ImportCancellation(); }
    synchronized boolean isCurrent(ImportCancellation candidate) { return current == candidate && !candidate.isCancelled(); }
    boolean finish(ImportCancellation candidate) { synchronized (this) { if (current == candidate) { current = null; return true; } } return false; }
    boolean cancel() {
        synchronized (this) {
            ImportCancellation active = current;
            if (active == null) return false;
            current = null;
            active.cancel();
            return true;
        }
    }
}
