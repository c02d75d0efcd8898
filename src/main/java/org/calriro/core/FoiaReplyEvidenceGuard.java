/*
 * Decides whether a question about a reply's compliance should get the fixed evidence-boundary
 * answer, by matching lower-cased keywords in both the question and the source text.
 */
package org.calriro.core;

import java.util.Locale;

final class FoiaReplyEvidenceGuard {
    private FoiaReplyEvidenceGuard() {
    }

    static boolean requiresBoundary(String question, String sources) {
        String query = question == null ? "" : question.toLowerCase(Locale.ROOT);
        String source = sources == null ? "" : sources.toLowerCase(Locale.ROOT);
        boolean asksReview = query.contains("review")
                || query.contains("compliant");
        boolean asksReply = query.contains("reply")
                || query.contains("response")
                || query.contains("compliance");
        boolean namedExemption = source.contains("section 40") && source.contains("public interest");
        boolean missingGroundingDetail = !source.contains("original request")
                && !source.contains("searches undertaken")
                && !source.contains("searches carried out")
                && !source.contains("redact");
        // All four tests must hold. For example, "Is this response compliant?" against sources
        // that name section 40 and public interest but never mention the original request,
        // searches or redaction returns true.
        return asksReview && asksReply && namedExemption && missingGroundingDetail;
    }
}
