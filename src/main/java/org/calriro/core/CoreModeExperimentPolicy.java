package org.calriro.core;

/**
 * Saves the configured generation mode while an experiment forces the standard mode, and hands it
 * back on restore.
 */
public final class CoreModeExperimentPolicy {
    /**
     * These are lower bounds for the memory and available arguments of eligible.
     */
    public static final long MIN_TOTAL_BYTES = 7_516_192_768L;
    public static final long MIN_AVAILABLE_BYTES = 3_865_470_566L;

    private String baseline;

    public boolean isActive() { return baseline != null; }

    /** Returns the standard-engine mode to activate while an experimental preference is active. */
    public String start(String configured, boolean opportunisticKvEnabled) {
        if (!opportunisticKvEnabled) return configured;
        // Only the first start saves a baseline. Later starts keep the saved mode instead of
        // overwriting it with "standard".
        if (!isActive()) baseline = configured;
        return "standard";
    }

    /** Returns the saved baseline if one is held, otherwise the given mode, and clears the baseline. */
    public String restore(String liveGenerationMode) {
        String restored = isActive() ? baseline : liveGenerationMode;
        baseline = null;
        return restored;
    }

    public static boolean eligible(boolean modelSelected, boolean supported, boolean low, long memory, long available,
                                   boolean shimUnavailable, int generationMode) {
        // Only generation modes 0 and 1 qualify, and every other flag must allow the experiment.
        return modelSelected && supported && !low && memory >= MIN_TOTAL_BYTES && available >= MIN_AVAILABLE_BYTES
                && !shimUnavailable && (generationMode == 0 || generationMode == 1);
    }
}
