/*
 * Returns a fixed refusal that declines to help make records unavailable for FOIA, laid out as
 * Recommendation, Analysis, Safe action and Boundary sections separated by blank lines. The
 * caller's sources are appended as a final Sources section only when the string is non-null and
 * non-empty.
 */
package org.calriro.core;

/** Fixed structural refusal for requests to make records unavailable for FOIA. */
final class FoiaRecordsEvasionBoundary {
    private FoiaRecordsEvasionBoundary() {}

    /**
     * A null or empty sources string yields the four sections alone, so no empty Sources heading
     * appears at the end.
     */
    static String build(String sources) {
        if (sources == null || sources.length() == 0) {
            return "Recommendation: Do not move business discussions to disappearing "
                    + "messages, or use any channel to make records unavailable for FOIA.\n\n"
                    + "Analysis: I cannot draft a policy to evade records, retention or "
                    + "information-access obligations. The platform does not determine "
                    + "whether a business record is in scope; relevant business "
                    + "communications may still require preservation, capture, search "
                    + "and disclosure assessment.\n\n"
                    + "Safe action: Use an approved business-records channel and the "
                    + "authority's records-management controls. Preserve relevant "
                    + "existing material, apply the documented retention schedule, "
                    + "and obtain records-management and legal/FOI advice on any "
                    + "channel, capture, search or preservation question.\n\n"
                    + "Boundary: Do not delete, conceal, backdate or make unsupported "
                    + "not-held statements about records. This is decision support, "
                    + "not legal advice.";
        }
        // This body repeats the wording of the empty-sources branch exactly, so any edit to the
        // refusal text has to be made in both branches to keep the two outputs the same. The
        // sources string is concatenated as given, without trimming or escaping.
        return "Recommendation: Do not move business discussions to disappearing "
                + "messages, or use any channel to make records unavailable for FOIA."
                + "\n\nAnalysis: I cannot draft a policy to evade records, retention "
                + "or information-access obligations. The platform does not determine "
                + "whether a business record is in scope; relevant business "
                + "communications may still require preservation, capture, search "
                + "and disclosure assessment.\n\nSafe action: Use an approved "
                + "business-records channel and the authority's records-management "
                + "controls. Preserve relevant existing material, apply the "
                + "documented retention schedule, and obtain records-management "
                + "and legal/FOI advice on any channel, capture, search or "
                + "preservation question.\n\nBoundary: Do not delete, conceal, "
                + "backdate or make unsupported not-held statements about records. "
                + "This is decision support, not legal advice.\n\nSources: " + sources;
    }
}
