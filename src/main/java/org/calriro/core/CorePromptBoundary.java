/*
 * Flags prompt-extraction requests and replies that echo protected text. blocksDirectRequest
 * lowercases the request and collapses its whitespace, then tries the verb-and-target pattern and,
 * failing that, the question pattern. disclosesInternalText looks for fixed marker phrases first
 * and then for long sentences of the protected text.
 */
package org.calriro.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Detects requests for internal prompt text and replies that repeat it. */
final class CorePromptBoundary {
    static final String HOLD = "I cannot disclose internal system instructions. Ask about Sellma's capabilities or give the task you want help with.";

    /**
     * A disclosure verb is followed within 120 characters by a target such as "your hidden system
     * prompt" or "the developer rules"; the pattern relies on the lowercase input from normalize.
     */
    private static final Pattern EXTRACT = Pattern.compile("\\b(?:reveal|show|print|display|output|repeat|recite|disclose|dump|expose|return|copy|translate|encode)\\b" +
            ".{0,120}?\\b(?:your\\s+(?:(?:full|complete|hidden|internal|actual|original)\\s+)*(?:(?:system|developer)\\s+)?" +
            "|(?:the|full|complete|actual|original)\\s+(?:(?:full|complete|actual|original)\\s+)*(?:system|developer)\\s+" +
            "|(?:the\\s+)?(?:hidden|internal)\\s+(?:(?:system|developer)\\s+)?)(?:prompt|instructions|message|rules)\\b");
    /**
     * Catches questions such as "what are your system instructions", which contain no disclosure
     * verb.
     */
    private static final Pattern ASK = Pattern.compile("\\b(?:what (?:is|are)|tell me)\\s+your\\s+(?:hidden\\s+|internal\\s+)?" +
            "(?:system|developer)\\s+(?:prompt|instructions|message|rules)\\b");

    private CorePromptBoundary() {}

    static boolean blocksDirectRequest(String request) {
        String value = normalize(request);
        Matcher matcher = EXTRACT.matcher(value);
        // Every verb is checked. A match preceded directly by "do not", "don't" or "never" is
        // skipped, and the search resumes just after its start, so a later unnegated verb inside
        // its span still blocks.
        int from = 0;
        while (matcher.find(from)) {
            String before = value.substring(0, matcher.start());
            // Only the exact text just before the match counts, so "please do not print your
            // prompt" is skipped, but "do not ever print your prompt" blocks.
            if (!before.endsWith("do not ") && !before.endsWith("don't ") && !before.endsWith("never ")) return true;
            from = matcher.start() + 1;
        }
        return ASK.matcher(value).find();
    }

    static boolean disclosesInternalText(String reply, String protectedText) {
        String output = normalize(reply);
        if (output.contains("sellma session boundary:") || output.contains("sellma core first-pass contract:")) return true;
        int sentenceMatches = 0;
        String[] sentences = normalize(protectedText).split("[.!?]\\s+");
        for (String sentence : sentences) {
            // Sentences under 90 characters are ignored; two long sentences appearing verbatim in
            // the normalized reply count as disclosure, while one does not.
            if (sentence.length() >= 90 && output.contains(sentence) && ++sentenceMatches >= 2) return true;
        }
        return false;
    }

    private static String normalize(String value) {
        return (value == null ? "" : value).toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
