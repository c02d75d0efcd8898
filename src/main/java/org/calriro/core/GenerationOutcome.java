package org.calriro.core;

/**
 * Pure classification of a generation's end state from its run identity, cancellation flag and
 * partial content.
 */
public enum GenerationOutcome {
    /** The run was superseded by a newer request. */
    STALE,
    /** Cancelled after partial text had already resolved. */
    CANCELLED_WITH_PARTIAL,
    /** Cancelled before any final content resolved. */
    CANCELLED_EMPTY,
    /** A failure that was not a cancellation. */
    FAILED;

    /** Map one callback's fields onto an outcome. Staleness dominates every other field. */
    public static GenerationOutcome classify(long requestId, long activeCancelToken,
                                             boolean callbackCancelled, boolean hasAnyFinalContent) {
        // A mismatched token means a newer request owns the run, so cancellation and content are
        // ignored.
        if (requestId != activeCancelToken) return STALE;
        if (callbackCancelled) {
            return hasAnyFinalContent ? CANCELLED_WITH_PARTIAL : CANCELLED_EMPTY;
        }
        // Any end that is neither stale nor cancelled counts as a failure.
        return FAILED;
    }

    /**
     * True when the cancel token at termination time still names this request.
     */
    public static boolean cancellationWon(long requestId, long activeCancelTokenAtTermination) {
        return requestId == activeCancelTokenAtTermination;
    }

    /**
     * True when the run belongs to a superseded request or was already cancelled.
     */
    public static boolean isSuperseded(long requestId, long activeCancelToken, boolean runAlreadyCancelled) {
        // Unlike classify, a current run that was already cancelled also counts as superseded.
        return requestId != activeCancelToken || runAlreadyCancelled;
    }
}
