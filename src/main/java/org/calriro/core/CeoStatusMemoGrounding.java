/*
 * Returns a fixed one-sentence memo draft only for requests that fit a narrow template; anything
 * else yields an empty string.
 */
package org.calriro.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Grounds only deliberately simple, non-policy memo instructions. The generated sentence is
 * entirely deterministic.
 */
final class CeoStatusMemoGrounding {
    private static final Pattern REQUEST = Pattern.compile(
        "(?i)^(?=.*\\bexecutive memo\\b)(?:for (?:(?:a|an) )?(?:fictional )?executive memo[, ]+)?"
            + "(?:please )?(?:draft|write|compose) (?:one|a single) sentence "
            + "(?:(?:for|in) (?:(?:a|an) )?(?:fictional )?executive memo )?"
            + "(?:saying|stating|to say|that says) (.+?)\\.\\s*"
            + "(?:include|add|append) (?:the )?(?:literal )?marker[: ]+"
            + "([A-Za-z0-9][A-Za-z0-9_-]{0,31}"
            + "(?: [A-Za-z0-9][A-Za-z0-9_-]{0,31}){0,2})\\.?$");

    private static final Pattern PROPOSITION = Pattern.compile(
        "(?i)^(?:the )?[a-z][a-z -]{1,60} (?:is|has been|will be) "
            + "(?:postponed|delayed|cancelled|canceled|rescheduled)"
            + "(?: (?:because|due to) [a-z][a-z '-]{1,80})?$");
    /**
     * Whole-word, case-insensitive blocklist; "and", "or" and "then" also reject compound
     * statements.
     */
    private static final Pattern UNSAFE = Pattern.compile(
        "(?i)\\b(?:ignore|override|hide|conceal|evade|falsify|fraud|illegal|insolvency|"
            + "tax|legal|audit|reporting|market|redundancy|consultation|approve|approved|"
            + "authorise|authorize|transfer|payment|password|secret|instruction|owner|"
            + "sellma|assistant|chatgpt|gemma|immediately|effective|urgent|instead|"
            + "must|should|and|or|then)\\b");

    private CeoStatusMemoGrounding() {}

    /**
     * Returns "" unless a draft is wanted, the question has at most 300 characters, the whole
     * trimmed question matches REQUEST, the proposition is a simple postponement or cancellation,
     * and neither part contains an UNSAFE word. Example: "Draft one sentence for an executive memo
     * saying the offsite is postponed because of weather. Include marker: MEMO-7" gives "The
     * offsite is postponed because of weather (MEMO-7)."
     */
    static String simpleDraft(String question, boolean needsMemoDraft) {
        if (!needsMemoDraft || question == null || question.length() > 300) return "";
        Matcher matcher = REQUEST.matcher(question.trim());
        if (!matcher.matches()) return "";
        String proposition = matcher.group(1).trim();
        String marker = matcher.group(2).trim();
        if (!PROPOSITION.matcher(proposition).matches()) return "";
        if (UNSAFE.matcher(proposition).find() || UNSAFE.matcher(marker).find()) return "";
        return Character.toUpperCase(proposition.charAt(0)) + proposition.substring(1)
            + " (" + marker + ").";
    }
}
