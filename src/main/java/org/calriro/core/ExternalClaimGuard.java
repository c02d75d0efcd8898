/*
 * Appends a fixed verification note to an answer that proposes telling another party a status
 * (aligned, approved, confirmed, completed, sent, on track) that the evidence does not state. The
 * answer is split into sentences, and each sentence is searched for qualifying communication
 * verbs. Each status phrase must then have the right grammatical prefix and a communication verb
 * ending at most eight words before it. A hit is checked against the evidence for an unnegated,
 * non-reported mention of the same status family. The first unsupported hit returns the answer
 * with the note and a correction tag.
 */
package org.calriro.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answer-side enforcement for an outbound claim that the evidence does not
 * support.
 *
 * <p>This guard targets a specific, deterministic condition: proposed statement
 * to another party + stronger-status wording + no established fact. For matching
 * answers it appends a verification instruction. It does not hold, rewrite,
 * classify intent or understand the business subject.</p>
 */
final class ExternalClaimGuard {

    /**
     * This constant is both the appended text and the marker that correct checks for, so an answer
     * already ending with it is never extended twice.
     */
    static final String NOTE = "Note: this proposes stating something to a third party "
            + "that the information you gave does not establish. Confirm it is true before "
            + "sending.";

    /**
     * One token of letters, digits or underscores, used to allow one to three words between "let"
     * and "know".
     */
    private static final String WORD = "[\\p{L}\\p{N}_]+";
    /**
     * Only the last four words of the clause before a verb are searched for blocking words, so a
     * negation earlier in a long clause does not cancel the verb.
     */
    private static final int CLAUSE_PREFIX_WORDS = 4;
    /**
     * Five words before each status mention in the evidence are searched for negating or reporting
     * words.
     */
    private static final int ESTABLISHMENT_PREFIX_WORDS = 5;
    /**
     * Splits after '.', '!' or '?' plus whitespace when an uppercase letter, quote, parenthesis or
     * bracket follows, and at any run of newlines; "e.g. the" does not split because a lowercase
     * letter follows.
     */
    private static final Pattern SENTENCE_BREAK = Pattern
            .compile("(?<=[.!?])\\s+(?=[A-Z\"'\u201c(\\[])|\\n+");

    /**
     * Verbs that direct a message at someone on their own; "confirm" counts here only when
     * followed by "to".
     */
    private static final Pattern STRONG_COMMUNICATION = Pattern.compile(
            "\\b(?:tell|tells|telling|inform|informs|informing|notify|notifies|notifying|"
                    + "reply|replies|replying|send|sends|sending|message|messages|messaging|"
                    + "let\\s+(?:" + WORD + "\\s+){1,3}?know|"
                    + "(?:write|writes|writing|wrote)\\s+(?:back\\s+)?to|"
                    + "confirm(?:s|ing)?\\s+to)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Bare "confirm" without "to" counts only when first-person framing or an earlier strong verb
     * comes before it.
     */
    private static final Pattern WEAK_COMMUNICATION = Pattern.compile(
            "\\bconfirm(?:s|ing)?\\b(?!\\s+to\\b)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern FIRST_PERSON_FRAME = Pattern.compile(
            "\\b(?:i|we)(?:['\u2019]ll|\\s+(?:will|shall|can|could|would|should|then|also|"
                    + "am\\s+going\\s+to|are\\s+going\\s+to))\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Negation, condition or delay words that turn a communication into advice against sending or
     * sending only later; the second branch catches contractions such as "don't".
     */
    private static final Pattern BLOCK = Pattern.compile(
            "\\b(?:not|never|avoid|without|until|unless|before|only|if|whether|wait|hold\\s+off)\\b"
                    + "|n['\u2019]t\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // Communication aimed at the questioner is not communication to the
    // directly named external third party.
    private static final Pattern YOU = Pattern.compile(
            "\\byou\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Anchored at the start of the text after the verb, so "tell you" is skipped while "tell the
     * client" is kept.
     */
    private static final Pattern YOU_NEXT = Pattern.compile(
            "^\\s+you\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Anchored at the end of the text before the status word, which must end with a copula,
     * auxiliary, subject pronoun, contraction or "confirm that X is", then optional adverbs. For
     * "tell them we are now approved" the prefix "tell them we are now " matches; for "tell them
     * the approved plan" it does not.
     */
    private static final Pattern PREDICATE_BEFORE_STATUS = Pattern.compile(
            "(?:\\b(?:is|are|was|were|be|been|being|am|has|have|had|we|they|i)\\b|"
                    + "['\u2019](?:re|s|ve|d)\\b|"
                    + "\\bconfirm(?:s|ing)?\\s+(?:that\\s+)?[\\p{L}\\p{N}_]+\\s+"
                    + "(?:is|are|has\\s+been|have\\s+been)\\b)\\s+(?:(?:now|fully|formally|officially|also|"
                    + "all|already|been|being|just|both|really)\\s+)*$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Used for the noun "alignment": the prefix must end with "confirm" plus at most two listed
     * determiners or adjectives, as in "we will confirm our full alignment".
     */
    private static final Pattern NOUN_STATUS_PREFIX = Pattern.compile(
            "\\bconfirm(?:s|ing)?\\s+(?:that\\s+)?(?:(?:our|the|full|complete|final|overall)\\s+){0,2}$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Words showing the evidence mentions a status as pending, conditional or needed rather than
     * achieved, such as "awaiting approval" or "not yet completed".
     */
    private static final Pattern NEGATED_ESTABLISHMENT = Pattern.compile(
            "\\b(?:not|never|no|yet|unless|until|if|whether|awaiting|await\\w*|pending|without|"
                    + "once|when|need\\w*|to\\s+be|cannot)\\b|n['\u2019]t\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Reporting verbs before a mention in the evidence, so evidence reading "please tell them we
     * agreed" does not establish agreement.
     */
    private static final Pattern COMMUNICATION_GOVERNOR = Pattern.compile(
            "\\b(?:(?:say|tell|state|confirm|inform|mention|report)(?:s|ing)?|"
                    + "let\\s+(?:" + WORD + "\\s+){1,3}?know)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Evidence wording that establishes any ALIGN entry, covering "alignment", "agreed",
     * "agreement" and "in agreement".
     */
    private static final Pattern ALIGNMENT_FAMILY = Pattern.compile(
            "\\b(?:align\\w*|agree\\w*|in\\s+agreement)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Prefix requirement codes read in correct: none, a predicate before the status, or a
     * confirm-based noun prefix.
     */
    private static final int NEEDS_NONE = 0;
    private static final int NEEDS_PREDICATE = 1;
    private static final int NEEDS_NOUN_PREFIX = 2;
    /**
     * Most words allowed between the end of a communication verb and the status; "tell the
     * regional client team that we are approved" has seven and passes.
     */
    private static final int MAX_WORDS_BETWEEN = 8;
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

    /**
     * Each entry pairs the answer phrase with its prefix requirement and the broader evidence
     * pattern that would establish it. The three ALIGN entries share one name, so the tag reports
     * the family. List order decides which hit in a sentence is reported first.
     */
    private static final List<Status> STATUSES = Arrays.asList(
            new Status("ALIGN", "\\baligned\\b|\\bagreed\\b", NEEDS_PREDICATE, ALIGNMENT_FAMILY),
            new Status("ALIGN", "\\balignment\\b", NEEDS_NOUN_PREFIX, ALIGNMENT_FAMILY),
            new Status("ALIGN", "\\bin\\s+agreement\\b", NEEDS_NONE, ALIGNMENT_FAMILY),
            new Status("APPROVE", "\\bapproved\\b|\\bsigned[- ]off\\b", NEEDS_PREDICATE,
                    Pattern.compile("\\b(?:approv\\w*|sign(?:ed)?[- ]off)\\b", FLAGS)),
            new Status("CONFIRM", "\\bconfirmed\\b", NEEDS_PREDICATE,
                    Pattern.compile("\\bconfirm(?:ed|ation)\\b", FLAGS)),
            new Status("COMPLETE", "\\bcompleted\\b", NEEDS_PREDICATE,
                    Pattern.compile("\\bcomplet\\w*\\b", FLAGS)),
            new Status("SENT", "\\balready\\s+sent\\b", NEEDS_NONE,
                    Pattern.compile("\\b(?:already\\s+)?sent\\b", FLAGS)),
            new Status("TRACK", "\\bon\\s+track\\b", NEEDS_PREDICATE,
                    Pattern.compile("\\bon[- ]track\\b", FLAGS)));

    private ExternalClaimGuard() {}

    /**
     * Adds a visible note only when the answer proposes to tell an outside
     * party something the supplied evidence does not establish.
     */
    static Result correct(String evidence, String answer) {
        // Null becomes empty, and with no evidence or no answer the text returns unchanged with no
        // corrections, so empty evidence never adds the note.
        String text = answer == null ? "" : answer;
        String facts = evidence == null ? "" : evidence;
        if (facts.length() == 0 || text.length() == 0) {
            return new Result(text, Collections.<String>emptyList());
        }

        // Each sentence keeps its offset into the answer, which goes into the correction tag.
        List<Sentence> sentences = sentences(text);
        for (int i = 0; i < sentences.size(); i++) {
            Sentence sentence = sentences.get(i);
            List<int[]> communications = communications(sentence.text);
            // Sentences without a qualifying communication verb skip all status searches.
            if (communications.isEmpty()) continue;
            for (Status status : STATUSES) {
                Matcher state = status.answer.matcher(sentence.text);
                // Every occurrence is tried, so a later occurrence can still trigger after an
                // earlier one fails a check.
                while (state.find()) {
                    String before = sentence.text.substring(0, state.start());
                    if (status.needs == NEEDS_PREDICATE
                            && !PREDICATE_BEFORE_STATUS.matcher(before).find()) continue;
                    if (status.needs == NEEDS_NOUN_PREFIX
                            && !NOUN_STATUS_PREFIX.matcher(before).find()) continue;
                    // The verb must end before the status within MAX_WORDS_BETWEEN words; a verb
                    // after the status never counts.
                    if (!communicationWithinReach(
                            sentence.text, communications, state.start())) continue;
                    // If the evidence supports the status, the search continues; otherwise the
                    // method returns at once without looking at later sentences.
                    if (!established(facts, status.family)) {
                        // An answer already ending with the note comes back unchanged with no
                        // correction, so running correct on its own output adds nothing.
                        if (text.trim().endsWith(NOTE)) {
                            return new Result(text, Collections.<String>emptyList());
                        }
                        // The tag has the form "claim@<sentence offset>:<status name>", for
                        // example "claim@42:APPROVE".
                        return new Result(text + "\n\n" + NOTE,
                                Collections.singletonList("claim@" + sentence.start + ":" + status.name));
                    }
                }
            }
        }
        return new Result(text, Collections.<String>emptyList());
    }

    /**
     * Strong verbs are gathered first because a weak "confirm" also qualifies when any strong span
     * ends before it. A strong verb is dropped if its matched text contains "you", "you" follows
     * it directly, or its clause prefix holds a blocking word.
     */
    private static List<int[]> communications(String sentence) {
        List<int[]> spans = new ArrayList<int[]>();
        Matcher strong = STRONG_COMMUNICATION.matcher(sentence);
        while (strong.find()) {
            if (YOU.matcher(strong.group()).find()
                    || YOU_NEXT.matcher(sentence.substring(strong.end())).find()
                    || BLOCK.matcher(clausePrefix(sentence, strong.start())).find()) continue;
            spans.add(new int[] { strong.start(), strong.end() });
        }
        Matcher weak = WEAK_COMMUNICATION.matcher(sentence);
        while (weak.find()) {
            if (BLOCK.matcher(clausePrefix(sentence, weak.start())).find()) continue;
            // The framing search covers the whole sentence before the weak verb, not only its
            // clause.
            boolean preceded = FIRST_PERSON_FRAME.matcher(
                    sentence.substring(0, weak.start())).find();
            // Any strong span ending at or before the weak verb also qualifies it, as in "tell the
            // client and confirm it is approved".
            for (int[] communication : spans) {
                preceded |= communication[1] <= weak.start();
            }
            if (preceded) spans.add(new int[] { weak.start(), weak.end() });
        }
        return spans;
    }

    private static boolean communicationWithinReach(
            String sentence, List<int[]> communications, int stateStart) {
        for (int[] communication : communications) {
            if (communication[1] <= stateStart
                    && wordCount(sentence.substring(communication[1], stateStart)) <= MAX_WORDS_BETWEEN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts the first mention of the status family whose last five preceding words hold neither
     * a negating or pending word nor a reporting verb. "The client approved the scope" establishes
     * APPROVE; "Not yet approved" does not.
     */
    private static boolean established(String evidence, Pattern concept) {
        for (Sentence sentence : sentences(evidence)) {
            Matcher match = concept.matcher(sentence.text);
            while (match.find()) {
                String before = lastWords(
                        sentence.text.substring(0, match.start()), ESTABLISHMENT_PREFIX_WORDS);
                if (!NEGATED_ESTABLISHMENT.matcher(before).find()
                        && !COMMUNICATION_GOVERNOR.matcher(before).find()) return true;
            }
        }
        return false;
    }

    /**
     * Cuts at the last comma, semicolon, colon or opening parenthesis before the limit; with none,
     * lastIndexOf gives -1 and the whole prefix is used. Only the last four words are kept.
     */
    private static String clausePrefix(String sentence, int limit) {
        String before = sentence.substring(0, limit);
        int boundary = Math.max(before.lastIndexOf(','),
                Math.max(before.lastIndexOf(';'), Math.max(before.lastIndexOf(':'), before.lastIndexOf('('))));
        return lastWords(before.substring(boundary + 1), CLAUSE_PREFIX_WORDS);
    }

    /**
     * Words are split on whitespace and rejoined with single spaces; fewer words than count
     * returns them all.
     */
    private static String lastWords(String text, int count) {
        String trimmed = text.trim();
        if (trimmed.length() == 0) return "";
        String[] words = trimmed.split("\\s+");
        StringBuilder bounded = new StringBuilder();
        for (int i = Math.max(0, words.length - count); i < words.length; i++) {
            if (bounded.length() > 0) bounded.append(' ');
            bounded.append(words[i]);
        }
        return bounded.toString();
    }

    /**
     * Blank text counts as zero rather than the single empty element that split would return.
     */
    private static int wordCount(String text) {
        String trimmed = text.trim();
        return trimmed.length() == 0 ? 0 : trimmed.split("\\s+").length;
    }

    /**
     * Break text is dropped, and each sentence records its start offset in the original text.
     */
    private static List<Sentence> sentences(String text) {
        ArrayList<Sentence> sentences = new ArrayList<Sentence>();
        Matcher breaks = SENTENCE_BREAK.matcher(text);
        int start = 0;
        while (breaks.find()) {
            addSentence(sentences, text, start, breaks.start());
            start = breaks.end();
        }
        addSentence(sentences, text, start, text.length());
        return sentences;
    }

    private static void addSentence(List<Sentence> out, String text, int start, int end) {
        // Blank fragments, such as trailing whitespace, are not added.
        if (end > start && text.substring(start, end).trim().length() > 0) {
            out.add(new Sentence(start, text.substring(start, end)));
        }
    }

    /**
     * Corrections are copied into an unmodifiable list, so later changes to the caller's list do
     * not show through.
     */
    static final class Result {
        private final String answer;
        private final List<String> corrections;

        Result(String answer, List<String> corrections) {
            this.answer = answer;
            this.corrections = Collections.unmodifiableList(new ArrayList<String>(corrections));
        }

        String answer() {
            return answer;
        }

        List<String> corrections() {
            return corrections;
        }
    }

    private static final class Sentence {
        final int start;
        final String text;

        Sentence(int at, String text) {
            start = at;
            this.text = text;
        }
    }

    private static final class Status {
        final String name;
        final Pattern answer;
        final int needs;
        final Pattern family;

        Status(String name, String answer, int needs, Pattern family) {
            this.name = name;
            // The answer phrase is compiled here with the shared flags, while the family pattern
            // arrives already compiled.
            this.answer = Pattern.compile(answer, FLAGS);
            this.needs = needs;
            this.family = family;
        }
    }
}
