/*
 * Formats a visible chat transcript as Markdown or plain text with a header naming the app
 * version, model and export time and a notice that attachments are excluded. It also supplies the
 * matching MIME type, a timestamped file name and UTF-8 bytes. Only the "md" and "txt" extensions
 * are accepted.
 */
package org.calriro.core;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class ChatExport {
    static final String EXTENSION_TEXT = "txt";
    static final String EXTENSION_MARKDOWN = "md";
    static final String MIME_TEXT = "text/plain";
    static final String MIME_MARKDOWN = "text/markdown";

    private ChatExport() {
    }

    static String markdown(
        String transcript, String versionName, int versionCode, String model, Date exportedAt) {
        return build(true, transcript, versionName, versionCode, model, exportedAt);
    }

    static String plainText(
        String transcript, String versionName, int versionCode, String model, Date exportedAt) {
        return build(false, transcript, versionName, versionCode, model, exportedAt);
    }

    /**
     * Both formats share the same body. An empty or whitespace-only transcript throws rather than
     * exporting a header alone, and a newline is added only when the body lacks a final one.
     */
    private static String build(
        boolean markdown, String transcript, String versionName,
        int versionCode, String model, Date exportedAt) {
        if (transcript == null || transcript.trim().length() == 0) {
            throw new IllegalArgumentException("There is no conversation to export.");
        }
        // A new formatter is made for each call; it uses the default time zone and prints its
        // offset, such as +0100.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
            .format(exportedAt);
        String body = transcript.endsWith("\n") ? transcript : transcript + "\n";
        if (markdown) {
            return "# Sellma chat export\n\n"
                + "- App: Sellma " + versionName + " (build " + versionCode + ")\n"
                + "- Model: " + model + "\n"
                + "- Exported: " + timestamp + "\n\n"
                + "> This file contains the visible conversation transcript. It has left "
                + "Sellma's protected session boundary. Attachments are not included. "
                + "Review it before sharing or storing it.\n\n"
                + "---\n\n" + body;
        }
        return "Sellma chat export\n"
            + "App: Sellma " + versionName + " (build " + versionCode + ")\n"
            + "Model: " + model + "\n"
            + "Exported: " + timestamp + "\n\n"
            + "This file contains the visible conversation transcript. It has left "
            + "Sellma's protected session boundary. Attachments are not included. "
            + "Review it before sharing or storing it.\n\n"
            + "----------------------------------------\n\n" + body;
    }

    /**
     * Any other extension, null included, throws instead of falling back to a default, matching
     * the check in filename.
     */
    static String mime(String extension) {
        if (EXTENSION_MARKDOWN.equals(extension)) return MIME_MARKDOWN;
        if (EXTENSION_TEXT.equals(extension)) return MIME_TEXT;
        throw new IllegalArgumentException("Unsupported chat export format.");
    }

    /**
     * The name uses local time to the second with no zone, so two exports in the same second get
     * the same name.
     */
    static String filename(String extension, Date exportedAt) {
        if (!EXTENSION_MARKDOWN.equals(extension) && !EXTENSION_TEXT.equals(extension)) {
            throw new IllegalArgumentException("Unsupported chat export format.");
        }
        return "sellma-chat-"
            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(exportedAt)
            + "." + extension;
    }

    /**
     * UTF-8 bytes of the content, the encoding used for the exported file.
     */
    static byte[] bytes(String content) {
        return content.getBytes(StandardCharsets.UTF_8);
    }
}
