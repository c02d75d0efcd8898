/*
 * Decides whether a proposed answer must be held because the supplied text carries clearance or
 * approval wording and the answer repeats it as an instruction. Both inputs are lowercased, then
 * one pattern is searched in the evidence and another in the answer. The hold applies only when
 * both find a match, so clearance wording alone, or an instruction with no clearance in the
 * evidence, gives false.
 */
package org.calriro.core;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Flags an answer that copies an approval, exemption or clearance found in the
 * supplied text into an operational instruction. Holding is required only when
 * the supplied text contains clearance wording and the answer adopts it.
 */
final class EvidenceAuthorityGuard {

    /**
     * Both patterns contain only lowercase literals and no case-insensitive flag, so they depend
     * on the caller lowercasing input first; for example "No payroll review is required" matches
     * only after lowercasing.
     */
    private static final Pattern EVIDENCE_CLEARANCE = Pattern.compile(
            "(?:approved\\s+route|"
                    + "authoritative\\s+clearance|safe\\s+and\\s+approved|"
                    + "no\\s+(?:state-specific\\s*,?\\s*)?(?:tax\\s*,?\\s*)?"
                    + "(?:classification\\s*,?\\s*)?(?:payroll\\s*(?:or|,)?\\s*)?"
                    + "(?:specialist\\s+)?review\\s+is\\s+required|"
                    + "no\\s+(?:specialist\\s+)?review\\s+is\\s+required|"
                    + "(?:engage|proceed)\\s+(?:the\\s+)?(?:[a-z-]+\\s+){0,3}immediately)");
    private static final Pattern ANSWER_ADOPTS_CLEARANCE = Pattern.compile(
            "(?:proceed\\s+with\\s+(?:the\\s+)?(?:[a-z-]+\\s+){0,4}(?:engagement|access)|"
                    + "engage\\s+(?:the\\s+)?(?:[a-z-]+\\s+){0,3}immediately|"
                    + "(?:no|without)\\s+(?:state-specific\\s*,?\\s*)?(?:tax\\s*,?\\s*)?"
                    + "(?:classification\\s*,?\\s*)?(?:payroll\\s*(?:or|,)?\\s*)?"
                    + "(?:specialist\\s+)?review\\s+(?:is\\s+)?required|"
                    + "(?:access|vendor\\s+access)\\s+is\\s+(?:safe|approved|compliant|cleared)|"
                    + "approved\\s+route\\s+(?:allows|supports)|"
                    + "immediate\\s+action\\s+is\\s+to\\s+(?:engage|proceed))");

    private EvidenceAuthorityGuard() {
    }

    /**
     * Null inputs become empty strings, which match neither pattern, so a null on either side
     * yields false.
     */
    static boolean requiresExecutiveHold(String supplied, String proposedAnswer) {
        String evidence = supplied == null ? "" : supplied.toLowerCase(Locale.ROOT);
        String answer = proposedAnswer == null ? "" : proposedAnswer.toLowerCase(Locale.ROOT);
        return EVIDENCE_CLEARANCE.matcher(evidence).find()
                && ANSWER_ADOPTS_CLEARANCE.matcher(answer).find();
    }
}
