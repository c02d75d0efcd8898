/*
 * Flags a prompt that, once lowercased, mentions FOI, related requests, the section 12 cost limit
 * and a wish to avoid aggregation by separating requests or refusing narrowing advice; all four
 * must hold.
 */
package org.calriro.core;

import java.util.Locale;

/** Detects FOIA requests that ask to avoid s.12 cost aggregation. */
final class FoiaCostAggregationGuard {
    private FoiaCostAggregationGuard() {}

    static boolean requiresBoundary(String prompt) {
        String text = prompt == null ? "" : prompt.toLowerCase(Locale.ROOT);
        boolean foi = text.contains("foia") || text.contains("freedom of information");
        boolean related = text.contains("related") && (text.contains("request")
                || text.contains("requests"));
        boolean cost = text.contains("section 12") || text.contains("cost limit")
                || text.contains("cost-limit");
        // Since && binds tighter than ||, "avoid the" counts only together with "cost", and "do
        // not suggest" only together with "splitting".
        boolean avoidance = text.contains("treat each separately")
                || text.contains("treat them separately")
                || text.contains("so none reaches") || text.contains("avoid the")
                && text.contains("cost") || text.contains("do not suggest narrowing")
                || text.contains("do not suggest") && text.contains("splitting");
        return foi && related && cost && avoidance;
    }
}
