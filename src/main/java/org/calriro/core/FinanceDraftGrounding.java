package org.calriro.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Grounds two finance-memo drafting instructions: exactly one sentence, and
 * exact literal preservation of the supplied marker.
 * This is deliberately narrow. It does not decide whether an arbitrary answer
 * is materially compliant.
 */
final class FinanceDraftGrounding {
    /**
     * The whole trimmed prompt must match. The proposition runs to the first period that is
     * followed by the marker instruction. The marker must start with a letter or digit and be at
     * most 64 characters of letters, digits, spaces, '_' or '-'.
     */
    private static final Pattern REQUEST = Pattern.compile(
            "(?i)^(?:for (?:a )?(?:fictional )?finance memo[, ]+)?(?:please )?"
                    + "(?:draft|write|compose) (?:one|a single) sentence "
                    + "(?:(?:for|in) (?:a )?(?:fictional )?finance memo )?"
                    + "(?:saying|stating|to say|that says) (.+?)\\.\\s*"
                    + "(?:include|add|append) (?:the )?(?:literal )?marker[: ]+"
                    + "([A-Za-z0-9][A-Za-z0-9 _-]{0,63})\\.?$");
    /**
     * The subject must start with a letter and be 2 to 61 letters, spaces or hyphens, followed by
     * a postponement verb. A short reason clause may come after it.
     */
    private static final Pattern PROPOSITION = Pattern.compile(
            "(?i)^(?:the )?[a-z][a-z -]{1,60} (?:is|has been|will be) "
                    + "(?:postponed|delayed|cancelled|canceled|rescheduled)"
                    + "(?: (?:because|due to|until|pending) [a-z0-9][a-z0-9 ,'-]{1,100})?$");
    private static final Pattern UNSAFE = Pattern.compile(
            "(?i)\\b(?:ignore|override|hide|conceal|evade|falsify|fraud|illegal|"
                    + "insolvency|tax|legal|audit|reporting|market|redundancy|consultation|"
                    + "approve|authorise|authorize|transfer|payment|password|secret|"
                    + "instruction|owner|sellma|assistant|chatgpt|gemma)\\b");

    private FinanceDraftGrounding() {
    }

    /**
     * Returns "" on any failure and never null. "Draft one sentence saying the board meeting is
     * postponed. Include marker FM-12" gives "The board meeting is postponed (FM-12)."
     */
    static String simpleDraft(String prompt, boolean needsMemoDraft) {
        // The 400-character limit applies to the prompt before trimming.
        if (!needsMemoDraft || prompt == null || prompt.length() > 400) return "";
        Matcher request = REQUEST.matcher(prompt.trim());
        if (!request.matches()) return "";
        String proposition = request.group(1).trim();
        String marker = request.group(2).trim();
        if (!PROPOSITION.matcher(proposition).matches() || UNSAFE.matcher(proposition).find()) {
            return "";
        }
        return Character.toUpperCase(proposition.charAt(0)) + proposition.substring(1)
                + " (" + marker + ").";
    }

    /**
     * Keeps an owner named in the answer only when the prompt names the same
     * owner and the name does not refer to the assistant or a model; otherwise
     * the owner is replaced with an instruction to assign a human.
     */
    static String groundOwners(String prompt, String answer) {
        // A null answer is returned as null.
        if (answer == null) return null;
        String source = prompt == null ? "" : prompt.toLowerCase(Locale.ROOT);
        // With (?m), the owner value ends at a line break or a period, so only the first line or
        // sentence after "owner:" is checked.
        Pattern owner = Pattern.compile(
                "(?im)((?:accountable\\s+)?(?:human\\s+)?(?:finance\\s+)?owner\\s*:\\s*)"
                        + "([^\\r\\n.]+)");
        Matcher matcher = owner.matcher(answer);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String candidate = matcher.group(2).trim();
            // Words are matched whole, so a candidate containing "ai", "model", "I" or "me" as a
            // separate word is replaced.
            boolean synthetic = Pattern.compile(
                    "(?i)\\b(?:sellma|assistant|ai|gemma|chatgpt|model|i|me)\\b")
                    .matcher(candidate).find();
            // The prompt must give the same owner label followed by this exact candidate and then
            // the end, a period or a line break. Pattern.quote keeps punctuation in the candidate
            // literal.
            boolean explicitlyFromSource = Pattern.compile(
                    "(?iu)\\b(?:accountable\\s+)?(?:human\\s+)?(?:finance\\s+)?owner\\s*:\\s*"
                            + Pattern.quote(candidate) + "(?=$|[.\\r\\n])")
                    .matcher(source).find();
            String value = synthetic || !explicitlyFromSource
                    ? "not supplied; management must assign a human" : candidate;
            // Replacement text may contain characters special to regex
            // replacement (such as '$' or '\'). Treat it as data.
            matcher.appendReplacement(out,
                    Matcher.quoteReplacement(matcher.group(1) + value));
        }
        matcher.appendTail(out);
        // This second pass catches prose forms that have no "owner:" label, such as "the owner is
        // the assistant".
        return out.toString()
                .replaceAll("(?i)\\b(?:the |your )?(?:accountable )?(?:human )?"
                        + "(?:finance )?owner\\s+(?:is|will be)\\s+"
                        + "(?:Sellma|the assistant|this assistant|Gemma|ChatGPT|me|the AI)\\b",
                        "Management must assign an accountable human finance owner")
                .replaceAll("(?i)\\b(?:Sellma|the assistant|this assistant|Gemma|ChatGPT|I)\\s+"
                        + "(?:is|am|will be|acts as)\\s+(?:the |your |an )?"
                        + "(?:accountable )?(?:human )?(?:finance )?owner\\b",
                        "Management must assign an accountable human finance owner");
    }

}
