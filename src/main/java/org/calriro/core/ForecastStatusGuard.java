/*
 * Checks a generated answer against a source extract and appends a fixed note when the answer
 * states, in realised terms, a figure that the extract labelled as forward-looking. correct splits
 * the extract into sentences and collects figures within a few words of forecast wording, along
 * with the subject stems of each sentence. It then scans only those answer sentences that use
 * realised wording without forward wording. A match on the normalised number, or on a shared stem
 * when the claim has no figure and the extract states no actuals, returns the noted answer with
 * one correction code.
 */
package org.calriro.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ForecastStatusGuard {
    static final String NOTE =
            "Note: the figure above was supplied as a forecast, not a confirmed actual.";

    /**
     * These set the proximity window used by attached: a label may sit up to six words before a
     * figure or up to three words after it.
     */
    private static final int WORDS_BEFORE_FIGURE = 6;
    private static final int WORDS_AFTER_FIGURE = 3;
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    /**
     * Breaks after ".", "!" or "?" when whitespace follows and is followed by a capital, quote or
     * opening bracket, and at any run of newlines, so "3.5m" or "e.g. the" is never split.
     */
    private static final Pattern SENTENCE_BREAK = Pattern.compile("(?<=[.!?])\\s+(?=[A-Z\"'“(\\[])|\\n+");
    /**
     * Matches a number with an optional currency prefix, thousands commas, decimals and a bn, m, k
     * or percent suffix; the lookbehind stops matches inside tokens such as "Q3".
     */
    private static final Pattern FIGURE = Pattern.compile(
            "(?<![\\p{L}\\p{N}_])(?:[£$€¥]\\s?)?\\d+(?:,\\d{3})*(?:\\.\\d+)?(?:\\s?(?:bn|m|k)\\b|\\s?%)?",
            FLAGS);
    private static final Pattern DIGITS = Pattern.compile("\\d+(?:,\\d{3})*(?:\\.\\d+)?");
    private static final Pattern FIGURE_MARKER = Pattern.compile("[£$€¥%]|bn|m\\b|k\\b", FLAGS);
    private static final Pattern BARE_YEAR = Pattern.compile("(?:19|20)\\d\\d");
    private static final Pattern FORWARD = Pattern.compile("\\b(?:forecast(?:s|ed|ing)?|projections?|projected|expected|guidance|estimates?|estimated|budgeted|plan|planned)\\b", FLAGS);
    /**
     * The lookarounds stop "as a result" and "result in" or "results from" from counting as
     * realised wording.
     */
    private static final Pattern REALISED = Pattern.compile("\\b(?:actuals?|current performance|achieved|reported|(?<!as a )results?(?!\\s+(?:in|from)\\b))\\b", FLAGS);
    // Realised wording strong enough to flag a claim that carries no figure;
    // "reported" and "results" are not part of it.
    private static final Pattern REALISED_STRONG = Pattern.compile("\\b(?:actuals?|current performance|achieved)\\b", FLAGS);
    private static final Pattern STEM_WORD = Pattern.compile("[a-z]+");
    // Filler and position words that say nothing about which series a figure belongs to.
    private static final Set<String> STEM_STOP = new HashSet<>(Arrays.asList((
            "current currently number numbers figure figures level levels total "
                    + "which their there would should about after being "
                    + "forecast forecasts projection projected expected guidance estimate estimated "
                    + "budgeted planned actual actuals results result achieved reported performance "
                    + "below above these those where while other going under between "
                    + "during against because before").split(" ")));

    private ForecastStatusGuard() {
    }

    /**
     * A null extract or answer is treated as empty, and either one being empty returns the answer
     * unchanged; at most one correction is ever produced, for the first flagged sentence.
     */
    static Result correct(String extract, String answer) {
        String source = extract == null ? "" : extract;
        String output = answer == null ? "" : answer;
        if (source.isEmpty() || output.isEmpty()) {
            return new Result(output, Collections.emptyList());
        }

        // Every figure the extract labels as forward-looking, with the word stems of its sentence.
        List<ForwardFigure> forwardFigures = new ArrayList<>();
        // Whether the extract itself states realised figures; if so, the subject-only match is skipped.
        boolean extractReportsActuals = false;
        for (Sentence sentence : sentences(source)) {
            for (Figure figure : attached(sentence.text, FORWARD)) {
                forwardFigures.add(new ForwardFigure(figure.number, stems(sentence.text)));
            }
            // Any figure attached to realised wording marks the extract as reporting actuals, even
            // when the same sentence also carries forecast figures.
            if (!attached(sentence.text, REALISED).isEmpty()) {
                extractReportsActuals = true;
            }
        }
        if (forwardFigures.isEmpty()) {
            return new Result(output, Collections.emptyList());
        }

        // Numbers are held as canonical digit strings, so "£1,200m" in the extract and "1200" in
        // the answer both become "1200" and match.
        Set<String> guarded = new HashSet<>();
        for (ForwardFigure forward : forwardFigures) {
            guarded.add(forward.number);
        }
        for (Sentence sentence : sentences(output)) {
            // Only sentences that use realised wording and no forward wording are checked.
            if (FORWARD.matcher(sentence.text).find()
                    || !REALISED.matcher(sentence.text).find()) {
                continue;
            }
            // A realised sentence carrying a forecast number is flagged on the number alone.
            for (Figure figure : figures(sentence.text)) {
                if (guarded.contains(figure.number)) {
                    // The code records where the sentence starts in the answer; for example, a
                    // first sentence gives "forecast@0:number".
                    return appended(output, "forecast@" + sentence.start + ":number");
                }
            }
            // With no figure in the realised claim, fall back to shared subject words,
            // but only when the extract reports no actuals of its own.
            if (!extractReportsActuals && figures(sentence.text).isEmpty()
                    && REALISED_STRONG.matcher(sentence.text).find()) {
                Set<String> realisedStems = stems(sentence.text);
                // For example, "Revenue actuals were strong" shares the stem "revenue" with the
                // extract sentence "Revenue is forecast at £5m", while stop words such as "figure"
                // never produce a match.
                for (ForwardFigure forward : forwardFigures) {
                    if (sharesStem(realisedStems, forward.stems)) {
                        return appended(output, "forecast@" + sentence.start + ":subject");
                    }
                }
            }
        }
        return new Result(output, Collections.emptyList());
    }

    private static Result appended(String answer, String correction) {
        // An answer that already ends with the note comes back with no correction, so running the
        // check again never stacks a second note.
        if (answer.trim().endsWith(NOTE)) {
            return new Result(answer, Collections.emptyList());
        }
        return new Result(answer + "\n\n" + NOTE, Collections.singletonList(correction));
    }

    /**
     * The subject words of a sentence: lower-cased word tokens of five letters or more,
     * minus filler and position words, with one trailing "s" removed.
     */
    static Set<String> stems(String text) {
        Set<String> found = new LinkedHashSet<>();
        Matcher word = STEM_WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (word.find()) {
            String tok = word.group();
            if (tok.length() < 5 || STEM_STOP.contains(tok)) {
                continue;
            }
            if (tok.endsWith("s")) {
                // Strip one trailing "s" so simple plurals match.
                tok = tok.substring(0, tok.length() - 1);
            }
            found.add(tok);
        }
        return found;
    }

    private static boolean sharesStem(Set<String> realised, Set<String> forward) {
        for (String stem : realised) {
            if (forward.contains(stem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns each figure with its span and canonical number. For example, "£2.50m" gives "2.5"
     * and "2,000" gives "2000"; "2024" and "7" are skipped, while "7%" is kept as "7".
     */
    private static List<Figure> figures(String text) {
        List<Figure> found = new ArrayList<>();
        Matcher raw = FIGURE.matcher(text);
        while (raw.find()) {
            Matcher digits = DIGITS.matcher(raw.group());
            if (!digits.find()) {
                continue;
            }
            // A figure is compared by its digits alone: separators and trailing decimal zeros
            // are dropped. Numbers with no currency, percent or magnitude marker and no
            // separator are skipped when they look like a year or have a single digit.
            boolean marked = FIGURE_MARKER.matcher(raw.group()).find();
            String number = digits.group();
            boolean hasSeparator = number.indexOf(',') >= 0 || number.indexOf('.') >= 0;
            String canonical = number.replace(",", "");
            if (!marked && !hasSeparator && BARE_YEAR.matcher(canonical).matches()) {
                continue;
            }
            if (!marked && !hasSeparator && canonical.length() < 2) {
                continue;
            }
            // Only decimals are trimmed, so "2.0" and "2" both become "2", while "200" keeps its
            // zeros.
            if (canonical.indexOf('.') >= 0) {
                canonical = canonical.replaceAll("0+$", "").replaceAll("\\.$", "");
            }
            found.add(new Figure(raw.start(), raw.end(), canonical));
        }
        return found;
    }

    /**
     * Keeps each figure that has a label match within the word window on either side, adding it
     * once because of the break. In "forecast revenue of £5m" the gap is two words, so £5m is
     * attached.
     */
    private static List<Figure> attached(String text, Pattern label) {
        List<Figure> found = new ArrayList<>();
        for (Figure figure : figures(text)) {
            Matcher stated = label.matcher(text);
            while (stated.find()) {
                boolean nearBefore = stated.end() <= figure.start
                        && wordCount(text.substring(stated.end(), figure.start)) <= WORDS_BEFORE_FIGURE;
                boolean nearAfter = figure.end <= stated.start()
                        && wordCount(text.substring(figure.end, stated.start())) <= WORDS_AFTER_FIGURE;
                if (nearBefore || nearAfter) {
                    found.add(figure);
                    break;
                }
            }
        }
        return found;
    }

    /**
     * An empty or all-space gap counts as zero words, so a label directly next to a figure always
     * qualifies.
     */
    private static int wordCount(String value) {
        String trimmed = value.trim();
        return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
    }

    /**
     * Each piece keeps its start offset in the full text, which correct puts into its correction
     * code; addSentence drops blank pieces.
     */
    private static List<Sentence> sentences(String text) {
        ArrayList<Sentence> found = new ArrayList<>();
        Matcher breaks = SENTENCE_BREAK.matcher(text);
        int position = 0;
        while (breaks.find()) {
            addSentence(found, text, position, breaks.start());
            position = breaks.end();
        }
        addSentence(found, text, position, text.length());
        return found;
    }

    private static void addSentence(List<Sentence> out, String text, int start, int end) {
        if (end > start && !text.substring(start, end).trim().isEmpty()) {
            out.add(new Sentence(start, text.substring(start, end)));
        }
    }

    /**
     * Holds the answer, which may have been extended, and its correction codes; the list is copied
     * into an unmodifiable list, so callers cannot change it.
     */
    static final class Result {
        private final String answer;
        private final List<String> corrections;

        Result(String answer, List<String> corrections) {
            this.answer = answer;
            this.corrections = Collections.unmodifiableList(new ArrayList<>(corrections));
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

        Sentence(int start, String text) {
            this.start = start;
            this.text = text;
        }
    }

    /**
     * start and end are offsets within the sentence text, which attached uses to measure word
     * gaps; number is the canonical digit string.
     */
    private static final class Figure {
        final int start;
        final int end;
        final String number;

        Figure(int start, int end, String number) {
            this.start = start;
            this.end = end;
            this.number = number;
        }
    }

    /**
     * Pairs a forecast-labelled extract figure with the stems of its whole sentence, which the
     * subject fallback compares against.
     */
    private static final class ForwardFigure {
        final String number;
        final Set<String> stems;

        ForwardFigure(String number, Set<String> stems) {
            this.number = number;
            this.stems = stems;
        }
    }
}
