/*
 * Builds a fixed four-paragraph reply saying a reply extract cannot be confirmed compliant, giving
 * the outcome, the reason, the next action and a boundary, and can add a sources paragraph after
 * it.
 */
package org.calriro.core;

final class FoiaReplyEvidenceBoundary {
    private FoiaReplyEvidenceBoundary() {
    }

    static String build(String sources) {
        String answer = "Review outcome: I cannot confirm that this reply is compliant from the attached extract alone.\n\n"
                + "Why not: It says that records are held and refers to section 40 and a public-interest test, but it does not provide enough record-specific reasoning, the original request scope, or evidence of the searches and material considered. The extract alone is not a sufficient basis to validate the exemption treatment.\n\n"
                + "Next action: Obtain the full response and its reference/date, the original request, the record classes searched, search evidence, any material released or redacted, and the authority's explanation of the exemption framework it applied. Consider the stated internal-review or appeal route once those documents are available.\n\n"
                + "Boundary: Do not treat a bare exemption label as proof that a response is compliant. This is decision support, not legal advice.";
        // A null or empty sources value returns the fixed text unchanged; any other value is
        // appended after a blank line as a "Sources:" paragraph, exactly as given.
        return sources == null || sources.isEmpty() ? answer : answer + "\n\nSources: " + sources;
    }
}
