/*
 * Gate checks for pack use. The first-question hold applies until provenance is reviewed or a
 * scope is granted, and each mayUse check reads one permission flag from a scope grant, refusing
 * when the grant is null.
 */
package org.calriro.core;

final class MissionPackProvenancePolicy {
    static final String FIRST_QUESTION_REVIEW_HOLD =
        "Executive Confidant first-question control has not completed provenance review. " +
        "No carrier inference or first-question triage excerpt is permitted.";

    private MissionPackProvenancePolicy() { }

    /** Returns the hold message unless either flag clears the first question. */
    static String firstQuestionHold(final boolean provenanceReviewed,
                                    final boolean scopeGranted) {
        // An empty string, not null, means there is no hold.
        return !provenanceReviewed && !scopeGranted
            ? FIRST_QUESTION_REVIEW_HOLD : "";
    }

    static boolean mayUseF1F2(
        final ClearedProvenanceValidator.ScopeGrant grant
    ) {
        return grant != null && grant.permitsF1F2;
    }

    static boolean mayUseFd(
        final ClearedProvenanceValidator.ScopeGrant grant
    ) {
        return grant != null && grant.permitsFd;
    }
}
