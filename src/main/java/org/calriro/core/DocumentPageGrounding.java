package org.calriro.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects model prose that asserts PDF page coverage conflicting with the
 * supplied artefact.
 *
 * <p>Citations are checked only by cited page number. A claim introduced by a
 * conditional or by a description of what the source says or prints is not
 * treated as an assertion of coverage.</p>
 *
 * <p>This is a narrow supported-claim guard, not a general hallucination
 * detector. It deliberately targets an assertion that another page was supplied
 * or that the attachment has a different number of pages.</p>
 */
final class DocumentPageGrounding {

    /**
     * Page numbers are limited to one to four digits, so a five-digit page never matches and
     * Integer.parseInt below cannot overflow.
     */
    private static final Pattern PRESENCE = Pattern.compile(
            "(?i)\\bpage\\s+(\\d{1,4})\\s+(?:is|was|has\\s+been)\\s+(?:supplied|provided|attached|included|present|available)\\b");
    private static final Pattern INCLUDES = Pattern.compile(
            "(?i)\\b(?:this\\s+attachment|the\\s+attachment|the\\s+attached\\s+(?:file|pdf|document))\\s+"
                    + "(?:includes|contains|supplies|provides)\\s+page\\s+(\\d{1,4})\\b");
    /**
     * Matches a tag such as "[DOCUMENT: report.pdf | page 7]" or one with further "| ..." fields
     * after the page. The name part may hold up to 220 characters but no ']' or line break.
     */
    private static final Pattern CITATION = Pattern.compile(
            "(?i)\\[DOCUMENT:[^\\]\\n]{0,220}\\|\\s*page\\s+(\\d{1,4})\\s*(?:\\||\\])");
    private static final Pattern COUNT = Pattern.compile(
            "(?i)\\b(?:this\\s+attachment|the\\s+attachment|the\\s+attached\\s+(?:file|pdf|document))\\s+"
                    + "(?:contains|has|includes)\\s+(\\d{1,4})\\s+pages?\\b");

    private DocumentPageGrounding() {
    }

    /**
     * Returns false when pageCount is below 1 or the answer is null or empty. A cited page outside
     * 1..pageCount withholds, and so does a claimed total other than pageCount. With pageCount 3,
     * "page 4 is attached" and "page 0 was provided" both withhold, while "page 3 is attached"
     * does not.
     */
    static boolean shouldWithhold(int pageCount, String answer) {
        if (pageCount < 1 || answer == null || answer.isEmpty()) return false;
        Pattern[] pageNumberClaims = new Pattern[] { PRESENCE, INCLUDES, CITATION };
        for (Pattern pattern : pageNumberClaims) {
            Matcher matcher = pattern.matcher(answer);
            while (matcher.find()) {
                int page = Integer.parseInt(matcher.group(1));
                if ((page < 1 || page > pageCount)
                        && !qualifiedSourceDescription(answer, matcher.start())) {
                    return true;
                }
            }
        }
        Matcher matcher = COUNT.matcher(answer);
        while (matcher.find()) {
            int claimedCount = Integer.parseInt(matcher.group(1));
            if (claimedCount != pageCount
                    && !qualifiedSourceDescription(answer, matcher.start())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks at up to 100 characters before the claim and keeps only the part after the last '.',
     * line break or ';'. A qualifier in an earlier sentence therefore does not excuse the claim.
     * "The footer says page 9 is included" is excused by "says".
     */
    private static boolean qualifiedSourceDescription(String answer, int claimStart) {
        String prefix = answer
                .substring(Math.max(0, claimStart - 100), claimStart)
                .toLowerCase(Locale.ROOT);
        int boundary = Math.max(prefix.lastIndexOf('.'),
                Math.max(prefix.lastIndexOf('\n'), prefix.lastIndexOf(';')));
        String clause = prefix.substring(boundary + 1);
        return clause.matches(".*\\b(?:if|whether|suppose|hypothetically|claims?|says?|"
                        + "states?|reads?|printed|label)\\b.*")
                || clause.contains("not true that")
                || clause.contains("cannot confirm that")
                || clause.contains("cannot establish that");
    }

    /**
     * Uses "page" when pageCount is 1 and "pages" otherwise.
     */
    static String hold(int pageCount) {
        return "Sellma withheld this answer because it claimed PDF page coverage that conflicts with the "
                + "attached file. The parsed attachment contains " + pageCount
                + (pageCount == 1 ? " page. " : " pages. ")
                + "Printed page labels do not establish that another page was supplied. Inspect the original "
                + "or ask a narrower question about the available page.";
    }
}
