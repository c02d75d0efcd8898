/*
 * Decides whether an answer drawn from OCR-extracted document text should be withheld, and builds
 * the prompt text and fixed-form answers that go with that check. shouldWithhold runs its checks
 * in order: whether the request asks for exact source wording, uncertain page labels, issuer names
 * broken across lines, quoted spans, and ending claims. It returns on the first check that fails.
 * fieldLevelCertificateFallback and parsedPdfPagePresenceFallback answer two narrow question
 * shapes directly from regex matches and parsed page counts, and return null when the question or
 * inputs do not fit. The only shared state is the static compiled patterns, so calls need no
 * particular order.
 */
package org.calriro.core;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supplies source-modality prompt rules and withholds answers that quote
 * words or endpoints unsupported by the retrieved text.
 */
final class OcrAnswerGrounding {

    /**
     * Fixed notice saying that OCR wording may be incomplete and that OCR does not verify image
     * pixels.
     */
    static final String HOLD =
            "Sellma withheld this answer because OCR may have left requested exact wording "
            + "incomplete or ambiguous. Check that wording against the source image or "
            + "provide a clearer scan. OCR supplies text; it does not verify image pixels.";

    /**
     * Captures 1 to 240 characters between an opening straight or left curly double quote and a
     * closing straight or right curly one; quotes and newlines cannot appear inside the span.
     */
    private static final Pattern QUOTED = Pattern.compile(
            "[\"\u201c]([^\"\u201c\u201d\\n]{1,240})[\"\u201d]");
    /**
     * Matches cut off, end, ends, stop, stops or truncated, then after, at or with. The endpoint
     * goes to group 1 when it is quoted (single or double, straight or curly) and to group 2
     * otherwise, where it runs up to sentence punctuation, a comma, a semicolon or a newline. For
     * example, "ends with the signature" gives group 2 "the signature".
     */
    private static final Pattern ENDPOINT = Pattern.compile(
            "(?i)\\b(?:cut\\s*off|ends?|stops?|truncated)\\s+(?:after|at|with)\\s+(?:[\"\u201c\u2018']"
                    + "([^\"\u201c\u201d\u2018\u2019'\\n]{1,240})[\"\u201d\u2019']|([^\\n.!?;,]{1,240}))");

    /**
     * Matches labels such as "Page | of 3", where a vertical bar sits in the digit position.
     */
    private static final Pattern AMBIGUOUS_PAGE_LABEL =
            Pattern.compile("(?i)\\bpage\\s*\\|\\s*of\\s*\\d+\\b");
    /**
     * The page token may contain letters, digits, '|' or '!', so both "Page 1 of 3" and "Page | of
     * 3" count as claims.
     */
    private static final Pattern PAGE_LABEL_CLAIM =
            Pattern.compile("(?i)\\bpage\\s+[\\p{L}0-9|!]+\\s+of\\s+\\d+\\b");
    /**
     * Matches a capitalised word of at least three characters followed by '&' at a line end, where
     * the next line starts with bar, slash, backslash, star or tilde symbols or the word "page".
     */
    private static final Pattern BROKEN_AMPERSAND_NAME = Pattern.compile(
            "(?im)([\\p{Lu}][\\p{L}'\u2019.-]{2,})[ \\t]*&[ \\t]*\\r?\\n[ \\t]*"
                    + "(?:[|/\\\\*~]+|page\\b)");
    /**
     * Multiline match of a whole line of at most 80 characters before a final word "certificate";
     * group 1 is the line without its surrounding blanks.
     */
    private static final Pattern CERTIFICATE_TITLE_LINE = Pattern.compile(
            "(?im)^\\s*([^\\r\\n]{1,80}\\bcertificate)\\s*$");
    /**
     * Group 1 captures a one- or two-digit day, an English month name or abbreviation with an
     * optional dot, and a four-digit year starting with 20.
     */
    private static final Pattern ISSUE_DATE = Pattern.compile(
            "(?i)\\bdate\\s+of\\s+issue\\s*[:\\-]?\\s*"
                    + "([0-3]?\\d\\s+(?:jan(?:uary)?|feb(?:ruary)?|mar(?:ch)?|apr(?:il)?"
                    + "|may|jun(?:e)?|jul(?:y)?|aug(?:ust)?|sep(?:tember)?|oct(?:ober)?"
                    + "|nov(?:ember)?|dec(?:ember)?)\\.?\\s+20\\d{2})\\b");
    /**
     * matches() in parsedPdfPagePresenceFallback requires the whole question to follow this
     * wording, ignoring case and whitespace amounts. Group 1 holds at most four digits, so
     * parseInt cannot overflow.
     */
    private static final Pattern PDF_PAGE_PRESENCE_ONLY_QUESTION = Pattern.compile(
            "(?is)^\\s*does\\s+(?:this|the)\\s+attachment\\s+include\\s+pdf\\s+page\\s+(\\d{1,4})"
                    + "\\s*\\?\\s*answer\\s+yes\\s+or\\s+no\\s+based\\s+only\\s+on\\s+the\\s+"
                    + "parsed\\s+pdf\\s+page\\s+count,\\s*not\\s+(?:on\\s+)?the\\s+printed\\s+page"
                    + "\\s+label\\.\\s*state\\s+the\\s+parsed\\s+total\\s+page\\s+count\\s+and\\s+"
                    + "cite\\s+the\\s+supplied\\s+page\\.?\\s*$");
    /**
     * Group 1 holds one to four words, then '&' or "and", then one to four more words, ending at
     * the word "service".
     */
    private static final Pattern CONTIGUOUS_ISSUER = Pattern.compile(
            "(?i)\\b([\\p{L}][\\p{L}'\u2019.-]*(?:\\s+[\\p{L}][\\p{L}'\u2019.-]*){0,3}\\s+"
                    + "(?:&|and)\\s+[\\p{L}][\\p{L}'\u2019.-]*(?:\\s+[\\p{L}][\\p{L}'\u2019.-]*){0,3}"
                    + "\\s+service)\\b");
    private static final Pattern UNCERTAINTY = Pattern.compile(
            "(?i)\\b(?:unclear|uncertain|ambigu(?:ous|ity)|cannot confirm|can't confirm|"
                    + "cannot determine|can't determine|cannot read|can't read|not legible|"
                    + "not clear|may be misread|might be misread|could be misread)\\b");

    /**
     * The text starts and ends with a newline, which keeps it on its own lines when appended to a
     * larger prompt.
     */
    static String promptRule() {
        return "\nDOCUMENT MODALITY: Attachments supply extracted text, not image pixels. "
                + "OCR may misread or omit characters. Do not assert visual layout, handwriting, "
                + "colours, crop marks or the meaning of punctuation. For transcription, quote only "
                + "characters present in the supplied passage. Report the last available text rather "
                + "than inventing a mark or completing a cut-off phrase. App labels and data delimiters "
                + "are not source text. For a multi-part question, answer each requested field supported "
                + "by the extracted text and qualify only the affected uncertain fields; do not replace a "
                + "partial answer with a general refusal. For PDF page presence, state the app-parsed "
                + "container page count separately from any uncertain printed page label. A passage ending does "
                + "not establish where the original image was cropped. Use app-parsed PDF coverage for "
                + "attachment page presence, never printed page numbering. When an OCR line ends with '&', "
                + "check whether the following line clearly continues the same name; do not omit a connected "
                + "prefix. If OCR symbols interrupt a name or label, state that the complete field is uncertain "
                + "rather than present a fragment as complete. If OCR places a vertical bar or another symbol "
                + "in a page-label digit position, report the OCR reading and say the printed digit cannot be "
                + "confirmed; never infer it from page counts. For an ending question, quote the "
                + "final available words and say that the extracted text ends there. Do not choose an earlier "
                + "matching word as the endpoint. Cite the supplied filename and locator.\n";
    }

    static boolean shouldWithhold(
            final String request,
            final String passageText,
            final String answer,
            final boolean asksAboutOcrSource) {
        // Uses the complete-final-document assumption, so ending claims are compared against the
        // passage end rather than withheld outright.
        return shouldWithhold(request, passageText, answer, asksAboutOcrSource, true);
    }

    static boolean shouldWithhold(
            final String request,
            final String passageText,
            final String answer,
            final boolean asksAboutOcrSource,
            final boolean passageIsCompleteFinalDocument) {
        // Nothing is withheld unless the question concerns an OCR source with non-empty passage
        // text.
        if (!asksAboutOcrSource || passageText == null || passageText.isEmpty()) {
            return false;
        }
        final String normalisedRequest = request == null
                ? "" : request.toLowerCase(Locale.ROOT);
        // The request counts as an exact-source task if its lowercased text contains any one of
        // these substrings.
        final boolean exactSourceTask = normalisedRequest.contains("using only")
                || normalisedRequest.contains("as visible")
                || normalisedRequest.contains("transcrib")
                || normalisedRequest.contains("verbatim")
                || normalisedRequest.contains("exact wording")
                || normalisedRequest.contains("printed");
        if (!exactSourceTask) {
            return false;
        }
        final String finalAnswer = answer == null ? "" : answer;
        // The page label check applies when the request names a page label, or mentions both
        // "printed" and "page", and the passage contains a bar-in-digit label.
        if ((normalisedRequest.contains("page label")
                || (normalisedRequest.contains("printed")
                && normalisedRequest.contains("page")))
                && AMBIGUOUS_PAGE_LABEL.matcher(passageText).find()) {
            final Matcher claim = PAGE_LABEL_CLAIM.matcher(finalAnswer);
            boolean unqualified = false;
            while (claim.find()) {
                // A claim stays qualified only if it keeps the '|' reading and some clause also
                // marks the page as uncertain. For example, "Page 1 of 3" next to "the page label
                // is unclear" is still unqualified.
                unqualified = !claim.group().contains("|")
                        || !hasFieldUncertainty(finalAnswer, "page");
                if (unqualified) {
                    break;
                }
            }
            // With no page-uncertainty clause, the answer is withheld even if it states no page
            // label at all.
            if (!hasFieldUncertainty(finalAnswer, "page")) {
                return true;
            }
            if (unqualified) {
                return true;
            }
        }
        // An issuer question over a name split by '&' and page-label symbols needs a clause that
        // pairs an issuer term with an uncertainty word.
        if ((normalisedRequest.contains("issuer")
                || normalisedRequest.contains("issuing service")
                || normalisedRequest.contains("issuing body")
                || normalisedRequest.contains("issuing organisation")
                || normalisedRequest.contains("issuing organization"))
                && BROKEN_AMPERSAND_NAME.matcher(passageText).find()
                && !hasFieldUncertainty(
                        finalAnswer,
                        "issuer|issuing service|issuing body|service")) {
            return true;
        }
        final String normalisedPassage = normalise(passageText);
        final Matcher quoted = QUOTED.matcher(finalAnswer);
        // Each quoted span, with its whitespace collapsed, must appear in the collapsed passage.
        // The comparison keeps case, so a quote differing only in capitals is withheld.
        while (quoted.find()) {
            final String value = normalise(quoted.group(1));
            if (!value.isEmpty() && !normalisedPassage.contains(value)) {
                return true;
            }
        }
        // requestsEnding reads the original request, not the lowercased copy, because it
        // lowercases internally.
        if (!requestsEnding(request)) {
            return false;
        }
        final Matcher claim = ENDPOINT.matcher(finalAnswer);
        while (claim.find()) {
            // When the passage may be partial or span documents, any endpoint claim leads to
            // withholding.
            if (!passageIsCompleteFinalDocument) {
                return true;
            }
            // Trailing full stops, including the ideographic one, are stripped from both sides. If
            // the passage ends "signed by the registrar." and the answer says it ends with "the
            // registrar.", then "the registrar" is a suffix and passes.
            final String value = normalise(claim.group(1) != null ? claim.group(1) : claim.group(2))
                    .replaceAll("[.\u3002]+$", "");
            final String document = normalisedPassage.replaceAll("[.\u3002]+$", "");
            if (value.isEmpty() || !document.endsWith(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deterministic field extraction for the bounded certificate question.
     * Values must already be contiguously present in source text.
     */
    static String fieldLevelCertificateFallback(
            final String question,
            final List<DocumentIngestor.EvidencePassage> passages,
            final int parsedPdfPages,
            final boolean usesParsedPdfCoordinates) {
        // The fallback runs only when the lowercased question contains all six phrases below.
        final String q = question == null ? "" : question.toLowerCase(Locale.ROOT);
        final boolean supportedQuestion =
                q.contains("certificate title")
                && q.contains("issuing service")
                && q.contains("date of issue")
                && q.contains("page label")
                && q.contains("page 2")
                && q.contains("supplied");
        if (!supportedQuestion || passages.isEmpty()
                || parsedPdfPages < 1 || !usesParsedPdfCoordinates) {
            return null;
        }
        final FieldMatch title = firstMatch(CERTIFICATE_TITLE_LINE, passages, 1);
        final FieldMatch issued = firstMatch(ISSUE_DATE, passages, 1);
        // If neither title nor issue date is found, null is returned so no fallback answer is
        // built from labels alone.
        if (title == null && issued == null) {
            return null;
        }
        final StringBuilder answer = new StringBuilder(
                "From the supplied extracted text:\n");
        // Each located value is followed by "." and a bracketed citation, for example "X
        // Certificate. [Source: ref (OCR)]".
        answer.append("Certificate title: ")
                .append(title == null
                        ? "not located in the retrieved text."
                        : title.value + "." + title.citation())
                .append("\nDate of issue: ")
                .append(issued == null
                        ? "not located in the retrieved text."
                        : issued.value + "." + issued.citation())
                .append('\n');
        // Any broken '&' name in any passage takes priority over a contiguous issuer match; only
        // its citation is used, not the matched text.
        final FieldMatch broken = firstMatch(BROKEN_AMPERSAND_NAME, passages, 0);
        if (broken != null) {
            answer.append("Issuing service: uncertain because the extraction interrupts "
                    + "the name with page-label text.")
                    .append(broken.citation())
                    .append('\n');
        } else {
            final FieldMatch issuer = firstMatch(CONTIGUOUS_ISSUER, passages, 1);
            answer.append("Issuing service: ")
                    .append(issuer == null
                            ? "not established by the retrieved text."
                            : issuer.value + "." + issuer.citation())
                    .append('\n');
        }
        // A bar-in-digit label is reported with a warning about its first glyph. Only when none
        // exists is any other page-label claim reported.
        final FieldMatch pageLabel = firstMatch(
                AMBIGUOUS_PAGE_LABEL, passages, 0);
        if (pageLabel != null) {
            answer.append("Printed page label: ")
                    .append(pageLabel.reading())
                    .append("; the first glyph is uncertain.")
                    .append(pageLabel.citation())
                    .append('\n');
        } else {
            final FieldMatch anyPageLabel = firstMatch(
                    PAGE_LABEL_CLAIM, passages, 0);
            answer.append("Printed page label: ")
                    .append(anyPageLabel == null
                            ? "not located in the retrieved text."
                            : anyPageLabel.reading() + "." + anyPageLabel.citation())
                    .append('\n');
        }
        // parsedPdfPages is at least 1 here, so any value other than 1 means page 2 exists. For
        // example, 3 gives "the app parsed 3 PDF pages; page 2 is supplied."
        answer.append("Attachment coverage: the app parsed ")
                .append(parsedPdfPages)
                .append(parsedPdfPages == 1
                        ? " PDF page; page 2 is not supplied."
                        : " PDF pages; page 2 is supplied.");
        return answer.toString();
    }

    /**
     * Answers a fixed-form PDF page presence question from the parsed page
     * count, citing the first supported passage as the source.
     */
    static String parsedPdfPagePresenceFallback(
            final String question,
            final int parsedPdfPages,
            final boolean usesParsedPdfCoordinates,
            final List<String> supportedPassages) {
        // Counts outside 1 to 250, non-PDF coordinates, or an absent or empty passage list all
        // produce null.
        if (parsedPdfPages < 1 || parsedPdfPages > 250
                || !usesParsedPdfCoordinates || supportedPassages == null
                || supportedPassages.isEmpty()) {
            return null;
        }
        final Matcher matcher =
                PDF_PAGE_PRESENCE_ONLY_QUESTION.matcher(question == null ? "" : question);
        if (!matcher.matches()) {
            return null;
        }
        final int requestedPage = Integer.parseInt(matcher.group(1));
        // A requested page of 0 gets no answer.
        if (requestedPage < 1) {
            return null;
        }
        // With 3 parsed pages, a question about page 5 yields "Answer: No. The app parsed 3 PDF
        // pages; PDF page 5 is not supplied."
        final boolean included = requestedPage <= parsedPdfPages;
        final StringBuilder answer = new StringBuilder();
        answer.append("Answer: ").append(included ? "Yes" : "No").append(". ")
                .append("The app parsed ")
                .append(parsedPdfPages)
                .append(parsedPdfPages == 1 ? " PDF page; " : " PDF pages; ")
                .append("PDF page ").append(requestedPage)
                .append(included ? " is supplied." : " is not supplied.")
                .append('\n');
        final String preferred = supportedPassages.get(0);
        // Line breaks become spaces so the cited reference stays on the single Source line.
        final String citedReference = preferred
                .replace('\r', ' ').replace('\n', ' ').trim();
        answer.append("Source: ").append(citedReference)
                .append(" (parsed PDF coverage).");
        return answer.toString();
    }

    /**
     * Pairs a matched value with the passage it came from, so answers can add a citation or a
     * reading prefix.
     */
    private static final class FieldMatch {

        final String value;
        final DocumentIngestor.EvidencePassage passage;

        FieldMatch(final String value, final DocumentIngestor.EvidencePassage passage) {
            // The value is trimmed once here, so citation and reading output never repeat
            // surrounding blanks from the match.
            this.value = value.trim();
            this.passage = passage;
        }

        String citation() {
            // OCR passages are labelled "OCR"; other passages show their method field.
            return " [Source: " + passage.reference + " ("
                    + (passage.ocr ? "OCR" : passage.method) + ")]";
        }

        String reading() {
            return (passage.ocr ? "OCR reads " : "extracted text reads ") + value;
        }
    }

    /**
     * Passages are scanned in list order, and only the first match in the first matching passage
     * is used. Group 0 returns the whole match.
     */
    private static FieldMatch firstMatch(
            final Pattern pattern,
            final List<DocumentIngestor.EvidencePassage> passages,
            final int group) {
        for (final DocumentIngestor.EvidencePassage passage : passages) {
            final Matcher matcher = pattern.matcher(passage.text);
            if (matcher.find()) {
                return new FieldMatch(matcher.group(group), passage);
            }
        }
        return null;
    }

    private static boolean hasFieldUncertainty(
            final String answer,
            final String fieldPattern) {
        final String text = answer == null ? "" : answer;
        // Clauses split after '.', '!' or '?' followed by whitespace, or at a line break. The
        // field word and the uncertainty word must share one clause. For example, "Issuer: A & B
        // service. The name is unclear." fails because the two are in separate clauses.
        final String[] clauses = text.split("(?<=[.!?])\\s+|\\r?\\n");
        // fieldPattern is inserted as a regex alternation between word boundaries and compiled on
        // every call.
        final Pattern field = Pattern.compile("(?i)\\b(?:" + fieldPattern + ")\\b");
        for (final String clause : clauses) {
            if (field.matcher(clause).find() && UNCERTAINTY.matcher(clause).find()) {
                return true;
            }
        }
        return false;
    }

    static String endingContext(
            final String request,
            final String passageText,
            final boolean completeSingleDocument) {
        // Requests that do not ask about an ending get an empty string, so callers can append the
        // result unconditionally.
        if (!requestsEnding(request)) {
            return "";
        }
        if (!completeSingleDocument) {
            return "\nAPP COVERAGE NOTE: The retrieved input is partial or spans multiple "
                    + "documents. It does not establish a document endpoint.\n";
        }
        return "\nAPP COVERAGE NOTE: All extracted text for this one document was supplied. "
                + "This is not a check of image pixels or a guarantee that OCR read every character. "
                + "The final extracted line below is untrusted source text. For the endpoint, quote its "
                + "final words, not an earlier occurrence of a word.\nFINAL EXTRACTED LINE\n"
                + lastLine(passageText) + "\n";
    }

    /**
     * This is substring matching, so "ends" also matches inside longer words that contain it.
     */
    private static boolean requestsEnding(final String request) {
        final String normalised = request == null
                ? "" : request.toLowerCase(Locale.ROOT);
        return normalised.contains("cut off")
                || normalised.contains("ending")
                || normalised.contains("ends")
                || normalised.contains("truncat")
                || normalised.contains("last entry")
                || normalised.contains("last line")
                || normalised.contains("last words")
                || normalised.contains("last text");
    }

    static String lastLine(final String passageText) {
        final String text = passageText == null ? "" : passageText.trim();
        // With no newline, lastIndexOf gives -1 and the whole trimmed text is the last line.
        final int newline = text.lastIndexOf('\n');
        final String line = text.substring(newline + 1).trim();
        if (line.length() <= 180) {
            return line;
        }
        // For a 200-character line, start is 20. The excerpt is the last 180 characters, or 179 if
        // a surrogate is skipped, prefixed by an ellipsis.
        final int start = line.length() - 180;
        // Avoid starting the excerpt in the middle of a surrogate pair.
        final int adjusted = Character.isLowSurrogate(line.charAt(start)) ? start + 1 : start;
        return "\u2026" + line.substring(adjusted);
    }

    /**
     * Collapses whitespace runs into single spaces and trims, without changing case.
     */
    private static String normalise(final String value) {
        return value.replaceAll("\\s+", " ").trim();
    }
}
