package org.calriro.core;

/** Heuristics for answer presentation; does not alter model output. */
public final class AnswerCompleteness {

    private AnswerCompleteness() {}

    /**
     * Reports whether a long answer (at least three characters per allowed token) appears cut
     * off because it does not end with terminal punctuation.
     */
    public static boolean isLikelyIncomplete(String text, int maxNewTokens) {
        if (text == null) return false;
        // For example, with 256 tokens, any text shorter than 768 characters is never flagged.
        if (text.length() < maxNewTokens * 3) return false;
        String t = text.trim();
        if (t.length() == 0) return false;
        char c = t.charAt(t.length() - 1);
        // Trailing whitespace is ignored, but a closing quote or bracket still counts as
        // unfinished.
        return c != '.' && c != '!' && c != '?' && c != ':';
    }

    public static boolean supportsProgressiveDisclosure() {
        return false;
    }
}
