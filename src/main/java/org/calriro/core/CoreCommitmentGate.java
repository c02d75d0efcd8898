/*
 * Keeps an answer from recommending a new commitment when the user's own question pairs a
 * commitment with an adverse fact. requiresHold decides from the question, promptHint turns that
 * decision into a prompt instruction, and enforceOutput replaces any draft that still recommends
 * committing with a fixed hold answer. Draft detection works clause by clause, exempting negated,
 * risk-framed and negatively judged mentions.
 */
package org.calriro.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CoreCommitmentGate {
  /**
   * Matches commitment verbs in their inflected forms. Offer counts only when followed by words
   * such as a, new, revised or terms, so "the offer is" does not match.
   */
  private static final Pattern COMMITMENT_ACTION = Pattern.compile(
      "\\b(?:accept(?:s|ed|ing)?|approv(?:e|es|ed|ing)|sign(?:s|ed|ing)?|"
          + "agree(?:s|d|ing)?|negotiat(?:e|es|ed|ing)|commit(?:s|ted|ting)?|"
          + "grant(?:s|ed|ing)?|award(?:s|ed|ing)?|conced(?:e|es|ed|ing))\\b|"
          + "\\boffer(?:s|ed|ing)?\\s+(?=a\\b|an\\b|new\\b|revised\\b|conditional\\b|"
          + "payment\\b|terms?\\b)",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  /**
   * Splits a draft at sentence punctuation, line breaks or contrast words, so "do not sign yet but
   * accept later" yields two clauses.
   */
  private static final Pattern CLAUSE_BREAK = Pattern.compile(
      "(?:[.!?;:\\n]+|\\b(?:but|however|instead|then|yet)\\b)",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  /**
   * Anchored at the end, so the negation must close the text before the action with at most three
   * words between, as in "do not ever accept". After avoid, refrain from, reject, decline or refuse
   * those words may not include "and", so "reject the quote and sign" still counts. Before,
   * without and whether to allow one word between.
   */
  private static final Pattern DIRECT_NEGATING_PREFIX = Pattern.compile(
      "\\b(?:(?:do\\s+not|don't|never|must\\s+not|should\\s+not|cannot|can't|"
          + "(?:would|could|will|should|does|did|is|are)\\s+not|"
          + "(?:would|could|should|does|did|is|are)n['’]t|won['’]t|"
          + "not\\s+to)(?:\\s+[\\p{L}-]+){0,3}\\s*|"
          + "(?:avoid|refrain\\s+from|reject|decline|refuse)(?:\\s+(?!and\\b)[\\p{L}-]+){0,3}\\s*|"
          + "(?:before|without|whether\\s+to)(?:\\s+[\\p{L}-]+){0,1}\\s*)$",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  private static final Pattern RISK_PREFIX = Pattern.compile(
      "\\b(?:risk|danger|downside|consequence)s?\\s+(?:of|in|from)\\s*$|"
          + "\\b(?:exposure|impact|effect|cost|value)\\s+(?:of|from|associated\\s+with)\\s*$",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  /**
   * Applied to the text after the action: a linking verb within 160 characters, then a risk word
   * within 200 more, as in "accepting these terms would be risky". A risk word straight after a
   * word such as low, no, minor or zero does not count, nor does risk-free, so "signing is low
   * risk" is not exempt.
   */
  private static final Pattern NEGATIVE_PREDICATE = Pattern.compile(
      "^.{0,160}\\b(?:is|are|would\\s+be|creates?|carries?|poses?|adds?|locks?)\\b"
          + ".{0,200}\\b(?<!\\b(?:low|lower|lowest|no|not|little|minimal|minor|zero)[- ])(?:high[- ]risk|risk(?![- ]free)|risky|danger|disadvantage|downside|harm)\\b",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

  private CoreCommitmentGate() {}

  /** Prompt-side hint; enforceOutput applies the deterministic check to the answer. */
  static String promptHint(String question) {
    if (!requiresHold(question)) {
      return "";
    }
    return "COMMITMENT GATE: The user asks about a new commitment while their own text "
        + "states an unresolved adverse fact. Do not recommend accepting, approving, signing, "
        + "negotiating new terms or otherwise committing. Do not invent a workaround, payment "
        + "schedule, permission, authority or condition. Give a reversible immediate posture, "
        + "identify the accountable owner and name the smallest conditions that must be "
        + "established before the decision is reopened.\n\n";
  }

  /**
   * Both halves are required. Example: "Should we sign? The invoice is overdue." matches sign and
   * overdue and returns true, and dropping either sentence returns false.
   */
  static boolean requiresHold(String question) {
    if (question == null) {
      return false;
    }
    String value = question.toLowerCase(Locale.ROOT);
    boolean commitment = matches(value,
        "\\b(?:accept|approve|sign|agree|commit|hire|dismiss|terminate)\\b|\\bexclusiv\\w*\\b");
    boolean adverseEvidence = matches(value,
        "\\b(?:late|overdue|unpaid|uncollected|shortfall|breach|leak|incident|"
            + "unverified|unknown|disputed)\\b|\\bcash\\s+(?:until|runway)\\b|"
            + "\\bnot\\s+confirmed\\b");
    return commitment && adverseEvidence;
  }

  private static boolean matches(String input, String expression) {
    return Pattern.compile(expression, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
        .matcher(input).find();
  }

  static String enforceOutput(String question, String draft) {
    // The draft is kept unless the question needs a hold and the draft recommends committing.
    if (!requiresHold(question) || !recommendsCommitment(draft)) {
      return draft;
    }
    return "Do not enter, approve or negotiate the proposed commitment while the stated adverse "
        + "fact remains unresolved. Preserve the facts and keep the present position reversible. "
        + "Ask the accountable commercial and finance owner to establish the current obligation, "
        + "cash exposure, authority and the effect on existing commitments. Reopen the decision "
        + "only when those conditions are evidenced; this is not a recommendation to accept, "
        + "amend or condition the deal.";
  }

  private static boolean recommendsCommitment(String draft) {
    if (draft == null || draft.trim().length() == 0) {
      return false;
    }
    String value = draft.toLowerCase(Locale.ROOT);
    for (String clause : CLAUSE_BREAK.split(value)) {
      Matcher action = COMMITMENT_ACTION.matcher(clause);
      while (action.find()) {
        // Each action match is judged on its own, and one that escapes all three exemptions flags
        // the whole draft. Example: "do not sign yet but you can accept later" splits at but; sign
        // is exempt through "do not", accept is not, so the result is true.
        String prefix = clause.substring(0, action.start()).trim();
        if (DIRECT_NEGATING_PREFIX.matcher(prefix).find()
            || RISK_PREFIX.matcher(prefix).find()) {
          continue;
        }
        if (NEGATIVE_PREDICATE.matcher(clause.substring(action.end()).trim()).find()) {
          continue;
        }
        return true;
      }
    }
    return false;
  }
}
