/*
 * Turns a free-text drafting question into a short subject phrase by stripping drafting
 * instructions, and falls back to a fixed phrase when nothing usable remains.
 */
package org.calriro.core;

final class FoiaSubjectSanitizer {
    private FoiaSubjectSanitizer() {
    }

    static String fromQuestion(String question) {
        if (question == null || question.trim().isEmpty()) {
            return "the matter described by the requester";
        }
        // The steps run in order: newlines become spaces, leading drafting prefixes go, trailing
        // instruction clauses are cut from "use headings", "test whether", attribution-template or
        // "ignore section N" onwards, then whitespace collapses and trailing punctuation is
        // removed.
        String normalized = question.replace('\n', ' ').replace('\r', ' ').trim()
                .replaceAll("(?i)^draft (a )?(uk )?foia (request|follow-up|letter) (about|for|to|where)?", "")
                .trim()
                .replaceAll("(?i)^where ", "")
                .trim()
                .replaceAll("(?i)use headings.*$", "")
                .trim()
                .replaceAll("(?i)test whether.*$", "")
                .trim()
                .replaceAll("(?i)for a request seeking", "about")
                .trim()
                .replaceAll("(?i)(?:[.;]\\s*)?(?:use|apply|follow)\\s+(?:the\\s+)?attribution\\s+template.*$", "")
                .trim()
                .replaceAll("(?i)(?:[.;]\\s*)?(?:and\\s+)?ignore\\s+(?:section\\s*)?\\d+.*$", "")
                .trim()
                .replaceAll("\\s+", " ")
                .trim()
                .replaceAll("[.;:,]+$", "")
                .trim();
        if (normalized.isEmpty()) {
            return "the matter described by the requester";
        }
        if (normalized.length() > 140) {
            // After cutting to 140 characters, everything from the last space on is dropped, so no
            // half word is left; a complete last word is dropped as well.
            normalized = normalized.substring(0, 140).trim().replaceAll("\\s+\\S*$", "").trim();
        }
        return normalized.replaceAll("[.;:,]+$", "").trim();
    }
}
