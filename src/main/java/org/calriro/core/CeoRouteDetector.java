/*
 * Recognises one kind of question by lower-casing the text and requiring five independent
 * whole-word matches: eighteen, eight, a workforce noun, a location noun and a workforce-change
 * term. Their order and distance do not matter.
 */
package org.calriro.core;

import java.util.Locale;
import java.util.regex.Pattern;

/** Deterministic implicit CEO route detection. */
final class CeoRouteDetector {
    private static final Pattern EIGHTEEN = Pattern.compile("\\b(?:18|eighteen)\\b");
    private static final Pattern EIGHT = Pattern.compile("\\b(?:8|eight)\\b");
    private static final Pattern WORKFORCE_GROUP = Pattern.compile(
        "\\b(?:people|person|staff|employees?|workers?|personnel|roles?|headcount)\\b");
    private static final Pattern LOCATION = Pattern.compile(
        "\\b(?:sites?|locations?|offices?|branches?|facilit(?:y|ies)|establishments?|workplaces?)\\b");
    private static final Pattern WORKFORCE_ACTION = Pattern.compile(
        "\\b(?:redundan\\w*|restructur\\w*|dismiss\\w*|layoffs?|job\\s+cuts?|role\\s+cuts?|"
            + "workforce\\s+(?:reduction|change)|collective\\s+consult\\w*|consultation\\s+regime)\\b");

    private CeoRouteDetector() {}

    /**
     * Example: "Redundancy of 18 staff and 8 workers across two sites" matches. "180 staff" does
     * not, because the word boundaries reject 18 inside a longer number. Null returns false.
     */
    static boolean isTwoSiteCollectiveConsultationQuestion(String text) {
        if (text == null) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        return EIGHTEEN.matcher(lower).find()
            && EIGHT.matcher(lower).find()
            && WORKFORCE_GROUP.matcher(lower).find()
            && LOCATION.matcher(lower).find()
            && WORKFORCE_ACTION.matcher(lower).find();
    }

    static boolean requiresWorkforceRegimeBoundary(String text) {
        return isTwoSiteCollectiveConsultationQuestion(text);
    }
}
