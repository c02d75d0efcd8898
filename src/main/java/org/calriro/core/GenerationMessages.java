package org.calriro.core;

/**
 * User-facing generation messages.
 */
public final class GenerationMessages {

    private GenerationMessages() { }

    /** Cancel that kept partial text. */
    public static final String STOPPED_BY_YOU_PARTIAL = "Stopped by you. Partial answer kept.";
    /** Cancel that kept no text at all. */
    public static final String STOPPED_BY_YOU = "Stopped by you.";
    /** The stop request arrived after the run had already completed. */
    public static final String ENGINE_HAD_ALREADY_FINISHED = "Stopped. The engine had already finished.";
    /**
     * Returned by stoppedEmpty for a cancel that produced no answer text.
     */
    public static final String STOPPED_BEFORE_ANY_ANSWER = "Stopped before any answer text.";

    public static final String ENGINE_FORCED_RELEASE = "The local engine stopped.";

    /** Stopped message depending on whether any final content was kept. */
    public static String stoppedWithContent(boolean hasAnyFinalContent) {
        return hasAnyFinalContent ? STOPPED_BY_YOU_PARTIAL : STOPPED_BY_YOU;
    }

    /** Stopped message for a cancel that produced no answer text. */
    public static String stoppedEmpty() {
        return STOPPED_BEFORE_ANY_ANSWER;
    }

    // User-safe generation messages: fixed strings only, with no exception details, engine log,
    // prompt or file name.
    public static final String GENERATION_FAILED =
        "Generation failed: the local engine could not complete this request.";
    public static final String STOPPING = "Stopping local generation...";
    public static final String GATE_LOCKED =
        "Local inference is unavailable - the previous engine is still shutting down.";
}
