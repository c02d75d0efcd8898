/*
 * Turns an uploaded About Me template (.txt, .md or .docx) into a CoreContextProfile. read checks
 * the extension, reads at most 512 KB through bounded, then either decodes the bytes as strict
 * UTF-8 or unpacks word/document.xml from the .docx archive and flattens its WordprocessingML text
 * with appendBody. parse collects the lines under each recognised label, folds the reply language
 * into the answer style, enforces length limits and returns the profile with a fixed review
 * notice. The ImportCancellation passed in is polled between reads, archive entries and XML nodes.
 */
package org.calriro.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class AboutMeImporter {
    /**
     * These cap the raw upload, the flattened text, each decompressed archive entry and the number
     * of entries; docx also limits the total decompressed size to twice MAX_SOURCE_BYTES.
     */
    static final int MAX_SOURCE_BYTES = 512 * 1024;
    static final int MAX_TEXT_CHARS = 16_000;
    static final int MAX_XML_BYTES = 512 * 1024;
    static final int MAX_ZIP_ENTRIES = 128;

    private static final String NOTICE = "Review the imported fields. Only recognised template fields are included. Nothing is saved until you choose Save locally. Saving or clearing starts a fresh chat and removes its attachments.";

    /**
     * The extension is checked on the lower-cased name before any bytes are read, so
     * "Profile.DOCX" is accepted while "profile.pdf" fails at once.
     */
    static Result read(InputStream input, String name, ImportCancellation cancellation) throws Exception {
        String lower = name.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".txt") && !lower.endsWith(".md") && !lower.endsWith(".docx")) {
            throw new IOException("Choose an About Me .txt, .md or .docx template.");
        }
        byte[] source = bounded(input, MAX_SOURCE_BYTES, cancellation);
        // Only the extension picks the decoder and the content is not sniffed, so a .txt file that
        // holds a zip archive is decoded as text rather than unpacked.
        String text = lower.endsWith(".docx") ? docx(source, cancellation) : utf8(source);
        cancellation.check();
        return parse(text);
    }

    /**
     * Copies the stream in 4 KB chunks and throws as soon as the running size would pass the
     * limit, so at most limit bytes are ever buffered; exactly limit bytes is accepted. For zip
     * entries, read returns -1 at the end of the current entry, so one call reads one entry.
     */
    private static byte[] bounded(InputStream input, int limit, ImportCancellation cancellation) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            cancellation.check();
            if (output.size() + read > limit) throw new IOException("About Me file is too large (512 KB limit).");
            output.write(buffer, 0, read);
        }
        cancellation.check();
        return output.toByteArray();
    }

    /**
     * Malformed or unmappable bytes raise a CharacterCodingException instead of being replaced, so
     * non-UTF-8 files are rejected rather than imported with replacement characters.
     */
    private static String utf8(byte[] bytes) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(java.nio.ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Every entry is read through bounded, not just the body, so the entry count, per-entry cap
     * and total cap cover the whole archive. Example: three 400 KB entries pass each 512 KB cap,
     * but their 1,200 KB total exceeds the 1,024 KB limit.
     */
    private static String docx(byte[] source, ImportCancellation cancellation) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(source))) {
            ZipEntry entry;
            int entries = 0;
            long total = 0;
            byte[] document = null;
            while ((entry = zip.getNextEntry()) != null) {
                cancellation.check();
                if (++entries > MAX_ZIP_ENTRIES) throw new IOException("Too many Word archive entries.");
                byte[] data = bounded(zip, MAX_XML_BYTES, cancellation);
                total += data.length;
                if (total > MAX_SOURCE_BYTES * 2L) throw new IOException("Word archive expands beyond the profile limit.");
                if ("word/document.xml".equals(entry.getName())) {
                    // A second word/document.xml entry is rejected, so a later copy cannot
                    // silently replace the first.
                    if (document != null) throw new IOException("Duplicate Word document body.");
                    document = data;
                }
            }
            if (document == null) throw new IOException("Word document has no readable body.");
            String xml = utf8(document);
            // DTDs and entity declarations are refused by a case-insensitive text search before
            // parsing. The entity resolver then rejects external entities at parser level, and the
            // error handler rethrows errors that DefaultHandler would otherwise ignore.
            if (xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE") || xml.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
                throw new IOException("XML declarations are not allowed.");
            }
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver((publicId, systemId) -> { throw new org.xml.sax.SAXException("External entities are not allowed."); });
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
                @Override public void error(org.xml.sax.SAXParseException error) throws org.xml.sax.SAXException { throw error; }
                @Override public void fatalError(org.xml.sax.SAXParseException error) throws org.xml.sax.SAXException { throw error; }
            });
            org.w3c.dom.Document dom = builder.parse(new org.xml.sax.InputSource(new StringReader(xml)));
            StringBuilder text = new StringBuilder();
            // Flattening starts at the root element with depth 0 and accumulates all visible text
            // into one builder.
            appendBody(dom.getDocumentElement(), text, cancellation, 0);
            return text.toString();
        }
    }

    private static final String WORDML_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    /**
     * Walks the DOM depth first. It appends w:t text, skips deleted runs and field instructions,
     * and adds a newline after each paragraph or break and a space after each tab or table cell.
     * Example: a paragraph with runs "Role:" and " Analyst" yields "Role: Analyst\n".
     */
    private static void appendBody(
        org.w3c.dom.Node node,
        StringBuilder text,
        ImportCancellation cancellation,
        int depth
    )
        throws Exception {
        cancellation.check();
        // Bounds the recursion so deeply nested XML cannot exhaust the stack; every node level,
        // text nodes included, counts toward the depth.
        if (depth > 64) throw new IOException("Word document nesting is too deep.");
        String local = node.getLocalName();
        boolean wordml = WORDML_NS.equals(node.getNamespaceURI());
        // Deleted runs and field instructions are outside the visible document body.
        if (wordml && ("del".equals(local) || "instrText".equals(local))) return;
        // Text under w:t is taken whole and its children are not visited, so no separator is
        // inserted inside a run.
        if (wordml && "t".equals(local)) {
            text.append(node.getTextContent());
        } else {
            org.w3c.dom.NodeList children = node.getChildNodes();
            for (int index = 0; index < children.getLength(); index++) {
                appendBody(children.item(index), text, cancellation, depth + 1);
            }
            // Separators are added after the children, so a paragraph's newline follows its text;
            // parse later splits on these newlines.
            if (wordml && ("p".equals(local) || "br".equals(local))) text.append('\n');
            if (wordml && ("tab".equals(local) || "tc".equals(local))) text.append(' ');
        }
        // The length is checked after every node, so an oversized document stops as soon as the
        // limit is passed rather than after the whole tree is flattened.
        if (text.length() > MAX_TEXT_CHARS) throw new IOException("About Me text exceeds 16,000 characters.");
    }

    /**
     * A recognised label starts a section. The lines that follow, trimmed and stripped of heading
     * marks, are appended with newlines until another label or a section break. Text after the
     * colon on the label line counts as the first value line. Example: "## Role: Analyst" followed
     * by "Covers EMEA" gives role "Analyst\nCovers EMEA".
     */
    static Result parse(String source) throws IOException {
        if (source.length() > MAX_TEXT_CHARS) {
            throw new IOException("About Me text exceeds 16,000 characters.");
        }
        Map<String, StringBuilder> values = new LinkedHashMap<>();
        String active = null;
        boolean example = false;
        // Every byte order mark is removed, wherever it occurs, and both LF and CRLF line ends
        // split lines.
        for (String raw : source.replace("\ufeff", "").split("\\r?\\n")) {
            String line = raw.trim().replaceFirst("^#{1,6}\\s+", "");
            int colon = line.indexOf(':');
            String label = colon < 0 ? line : line.substring(0, colon);
            String key = keyFor(label);
            if (key != null) {
                // A repeated label is an error rather than being merged or overwritten, so the
                // user must resolve it in the file.
                if (values.containsKey(key)) throw new IOException("Duplicate profile label; merge it before importing.");
                active = key;
                example = false;
                values.put(key, new StringBuilder());
                line = colon < 0 ? "" : line.substring(colon + 1).trim();
            } else if (line.equalsIgnoreCase("Privacy reminder") || raw.trim().startsWith("#")
                || (colon >= 0 && line.substring(0, colon).matches("[\\p{L} ]{1,80}"))) {
                // A "Privacy reminder" line, a Markdown heading that is not a known label, or an
                // unknown "Label:" prefix of 1 to 80 letters and spaces ends the current section.
                // Example: "Notes: keep short" after Role stops collecting role text and is itself
                // dropped.
                active = null;
                example = false;
                continue;
            }
            if (active == null) continue;
            // Guidance that begins "[Example:" is skipped up to and including the line that ends
            // with "]", even across several lines.
            example = line.startsWith("[Example:") || example;
            if (example) {
                if (line.endsWith("]")) example = false;
                continue;
            }
            // Blank lines are ignored, so a section's paragraphs become single newline-separated
            // lines.
            if (line.isEmpty()) continue;
            StringBuilder builder = values.get(active);
            if (builder.length() > 0) builder.append('\n');
            builder.append(line);
        }
        // The reply language is not a profile field of its own; it is prefixed to the answer
        // style. Example: language "French" and style "Brief" give "Reply language: French.
        // Brief", and with no style just "Reply language: French".
        String language = value(values, "language");
        String answerStyle = value(values, "style");
        if (!language.isEmpty()) {
            answerStyle = "Reply language: " + language
                + (answerStyle.isEmpty() ? "" : ". " + answerStyle);
        }
        for (String field : Arrays.asList(
            value(values, "role"),
            value(values, "organisation"),
            value(values, "responsibilities"),
            value(values, "priorities"),
            answerStyle
        )) {
            // The 600-character limit is applied after the language merge, so a long language and
            // style can fail together.
            if (field.length() > 600) {
                throw new IOException("A profile field exceeds 600 characters; shorten it before import.");
            }
        }
        CoreContextProfile profile = new CoreContextProfile(
            value(values, "role"),
            value(values, "organisation"),
            value(values, "responsibilities"),
            value(values, "priorities"),
            answerStyle
        );
        // A template holding only labels and examples produces a profile that reports itself
        // empty, and is rejected here.
        if (profile.isEmpty()) throw new IOException("No filled About Me fields found. Use the labelled template or enter context manually.");
        return new Result(profile, NOTICE);
    }

    private static String value(Map<String, StringBuilder> values, String key) {
        // An absent label reads as an empty string, and stored values are trimmed.
        return values.containsKey(key) ? values.get(key).toString().trim() : "";
    }

    /**
     * Matches the trimmed, lower-cased label against the full template wording or a short form;
     * null means an ordinary line to parse.
     */
    private static String keyFor(String label) {
        String value = label.toLowerCase(Locale.ROOT).trim();
        if (value.equals("preferred reply language")) return "language";
        if (value.equals("job role") || value.equals("role")) return "role";
        if (value.equals("organisation and operating context") || value.equals("organisation")) return "organisation";
        if (value.equals("main responsibilities") || value.equals("responsibilities")) return "responsibilities";
        if (value.equals("current priorities and constraints") || value.equals("priorities")) return "priorities";
        if (value.equals("preferred answer style") || value.equals("answer style")) return "style";
        return null;
    }

    /**
     * Pairs the parsed profile with the fixed notice for the caller to show.
     */
    static final class Result {
        final CoreContextProfile profile;
        final String notice;

        Result(CoreContextProfile profile, String notice) {
            this.profile = profile;
            this.notice = notice;
        }
    }
}
