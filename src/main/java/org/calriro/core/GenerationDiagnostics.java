/*
 * Appends one JSON line per failed or ambiguously cancelled generation to generation.jsonl in a
 * caller-supplied directory, keeping the log small and free of user text. record first rotates the
 * file once it reaches 16 KiB, then checks the record against the question prefix and answer
 * sample, serialises it with toJson and appends it, swallowing every error on that path.
 * readEngineLogTail supplies a bounded excerpt of the engine log for a record, and deleteAll and
 * isEmpty let callers wipe or inspect the directory.
 */
package org.calriro.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Bounded, redacted local generation diagnostics. */
public final class GenerationDiagnostics {
    /**
     * The size limit is checked before each append, so the live file can pass it by the one line
     * written after the check.
     */
    public static final int MAX_FILE_BYTES = 16 * 1024;
    public static final int KEPT_ROTATED_FILES = 4;
    public static final int MAX_MESSAGE_CHARS = 512;
    /**
     * Also applied as a character cap by boundTail and by the record constructor.
     */
    public static final int MAX_LOG_TAIL_BYTES = 8 * 1024;

    /**
     * May be null, in which case record and deleteAll do nothing and isEmpty reports true.
     */
    private final File directory;

    public GenerationDiagnostics(File directory) {
        this.directory = directory;
    }

    /**
     * Rotation runs before the new line is written, so the line that crosses the limit stays in
     * the current file and the next call moves the file aside.
     */
    public void record(DiagnosticRecord record, RedactionKeys keys) {
        if (record == null || directory == null) return;
        try {
            // If the directory still cannot be created, opening the file below throws and the
            // catch drops the record.
            if (!directory.exists()) directory.mkdirs();
            rotateIfNeeded();
            String line = toJson(applyRedaction(record, keys));
            File file = new File(directory, "generation.jsonl");
            FileOutputStream out = new FileOutputStream(file, true);
            try { out.write((line + "\n").getBytes(StandardCharsets.UTF_8)); }
            finally { out.close(); }
        } catch (Exception ignored) { /* operational records must not crash */ }
    }

    public void deleteAll() {
        try {
            if (directory != null && directory.exists()) {
                File[] files = directory.listFiles();
                if (files != null) for (File f : files) deleteRecursively(f);
            }
        } catch (Exception ignored) { }
    }

    public boolean isEmpty() {
        // Any entry counts, including rotated files and subdirectories, and a directory that
        // listFiles cannot read is treated as empty.
        return directory == null || !directory.exists() ||
            directory.listFiles() == null || directory.listFiles().length == 0;
    }

    /**
     * Returns a new record and leaves the caller's unchanged. Only the exception message and the
     * engine log tail are checked, and on any match the whole field becomes an empty string rather
     * than being partly masked.
     */
    private static DiagnosticRecord applyRedaction(DiagnosticRecord source, RedactionKeys keys) {
        // Without keys nothing is checked, and the caller's record is returned as is, with its
        // redacted flag unchanged.
        if (keys == null) return source;
        String prefix = keys.questionPrefix == null ? "" : keys.questionPrefix;
        if (prefix.length() > 32) prefix = prefix.substring(0, 32);
        String answer = keys.answerSample == null ? "" : keys.answerSample;
        // The answer sample is cut to 8192 characters, which bounds the window scan in
        // containsPrivateMaterial.
        if (answer.length() > 8192) answer = answer.substring(0, 8192);
        String exMessage = source.exceptionMessage;
        boolean redacted = false;
        if (containsPrivateMaterial(exMessage, prefix, answer)) { redacted = true; exMessage = ""; }
        String tail = source.engineLogTail;
        if (containsPrivateMaterial(tail, prefix, answer)) { redacted = true; tail = ""; }
        DiagnosticRecord copy = new DiagnosticRecord(source.tsEpochMs, source.generationId,
            source.generationEpoch, source.continuation, source.outcome, source.exceptionClass,
            exMessage, source.exitStatus, source.terminatedByUs, tail);
        copy.redacted = redacted;
        return copy;
    }

    /**
     * Matches without regard to case against two keys: the trimmed question prefix if it has at
     * least 8 characters, then every 16-character window of the answer. For example, a
     * 20-character answer gives windows starting at offsets 0 to 4, so any 16 consecutive answer
     * characters found in the text count as a match. Answers shorter than 16 characters never
     * match.
     */
    static boolean containsPrivateMaterial(String text, String prefix, String answer) {
        if (text == null || text.length() == 0) return false;
        String source = text.toLowerCase(Locale.ROOT);
        if (prefix != null && prefix.trim().length() >= 8) {
            String p = prefix.trim().toLowerCase(Locale.ROOT);
            if (p.length() >= 8 && source.contains(p)) return true;
        }
        if (answer == null) return false;
        if (answer.length() > 8192) answer = answer.substring(0, 8192);
        if (answer.length() < 16) return false;
        for (int i = 0; i + 16 <= answer.length(); i++) {
            String k = answer.substring(i, i + 16).toLowerCase(Locale.ROOT);
            if (source.contains(k)) return true;
        }
        return false;
    }

    /**
     * Moves generation.3 to .4, .2 to .3 and .1 to .2, overwriting each target, then moves the
     * live file to generation.1. A failed backup rename throws, so the live file stays where it is
     * and keeps growing until a later call succeeds.
     */
    private void rotateIfNeeded() throws IOException {
        File current = new File(directory, "generation.jsonl");
        if (!current.exists() || current.length() < MAX_FILE_BYTES) return;
        // Counting down moves each backup out of its slot before the slot is overwritten.
        for (int i = KEPT_ROTATED_FILES - 1; i >= 1; i--) {
            File from = new File(directory, "generation." + i + ".jsonl");
            File to = new File(directory, "generation." + (i + 1) + ".jsonl");
            if (from.exists()) {
                if (to.exists()) to.delete();
                if (!from.renameTo(to)) throw new IOException("rotation rename failed");
            }
        }
        File overflow = new File(directory, "generation." + (KEPT_ROTATED_FILES + 1) + ".jsonl");
        if (overflow.exists()) overflow.delete();
        File first = new File(directory, "generation.1.jsonl");
        if (first.exists()) first.delete();
        // If the rename fails, the content is copied and the original deleted, so the next append
        // starts a new file.
        if (!current.renameTo(first)) {
            copyFile(current, first);
            if (!current.delete()) throw new IOException("rotation delete failed");
        }
    }

    private static void copyFile(File source, File target) throws IOException {
        FileInputStream in = new FileInputStream(source);
        try {
            FileOutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[4096]; int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally { out.close(); }
        } finally { in.close(); }
    }

    /**
     * Writes the fields in a fixed order. Numbers and booleans are unquoted, exitStatus is left
     * out when null, and schemaVersion is always written as 1. A null outcome throws here, which
     * record swallows, so that record is lost.
     */
    static String toJson(DiagnosticRecord r) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("{\"schemaVersion\":1,\"tsEpochMs\":").append(r.tsEpochMs)
            .append(",\"generationId\":").append(r.generationId)
            .append(",\"generationEpoch\":").append(r.generationEpoch)
            .append(",\"continuation\":").append(r.continuation)
            .append(",\"outcome\":\"").append(r.outcome.name()).append("\",")
            .append("\"exceptionClass\":").append(jsonString(r.exceptionClass))
            .append(",\"exceptionMessage\":").append(jsonString(r.exceptionMessage));
        if (r.exitStatus != null) sb.append(",\"exitStatus\":").append(r.exitStatus.intValue());
        sb.append(",\"terminatedByUs\":").append(r.terminatedByUs)
            .append(",\"engineLogTail\":").append(jsonString(r.engineLogTail))
            .append(",\"redacted\":").append(r.redacted).append('}');
        return sb.toString();
    }

    private static String jsonString(String value) {
        if (value == null) return "null";
        StringBuilder sb = new StringBuilder(value.length() + 16);
        sb.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Reads at most maxTailBytes from the end of the log. For example, a 10000-byte file with a
     * limit of 8192 skips 1808 bytes, reads 8192, and then drops everything up to the first
     * newline so that only whole lines remain. A missing file, a read error or a cut tail with no
     * newline all give an empty string.
     */
    public static String readEngineLogTail(File logFile, int maxTailBytes) {
        if (logFile == null || !logFile.exists() || !logFile.isFile()) return "";
        FileInputStream in = null;
        try {
            long size = logFile.length();
            long start = Math.max(0L, size - maxTailBytes);
            int length = (int) (size - start);
            byte[] buffer = new byte[length];
            in = new FileInputStream(logFile);
            if (in.skip(start) < start) return "";
            int off = 0;
            while (off < length) {
                int read = in.read(buffer, off, length - off);
                // Stops early if the file shrank after its length was read, and off then counts
                // only the bytes actually read.
                if (read < 0) break;
                off += read;
            }
            if (off <= 0) return "";
            String text = new String(buffer, 0, off, StandardCharsets.UTF_8);
            if (start > 0) {
                int newline = text.indexOf('\n');
                if (newline < 0) return "";
                text = text.substring(newline + 1);
            }
            return boundTail(text);
        } catch (Exception ignored) {
            return "";
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored2) { }
        }
    }

    /**
     * Keeps the last characters, so the newest log lines are the ones that survive.
     */
    private static String boundTail(String text) {
        if (text.length() <= MAX_LOG_TAIL_BYTES) return text;
        return text.substring(text.length() - MAX_LOG_TAIL_BYTES);
    }

    /**
     * Children go first because File.delete fails on a directory that is not empty, and any single
     * failure is ignored.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }

    public enum SinkOutcome { FAILED, CANCELLED_AMBIGUOUS }

    public static final class RedactionKeys {
        public final String questionPrefix, answerSample;
        public RedactionKeys(String questionPrefix, String answerSample) {
            this.questionPrefix = questionPrefix; this.answerSample = answerSample;
        }
    }

    public static final class DiagnosticRecord {
        public final int schemaVersion = 1;
        public final long tsEpochMs, generationId, generationEpoch;
        public final boolean continuation;
        public final SinkOutcome outcome;
        public final String exceptionClass, exceptionMessage, engineLogTail;
        public final Integer exitStatus;
        public final boolean terminatedByUs;
        /**
         * Left mutable so that applyRedaction can flag its copy after construction.
         */
        public boolean redacted;

        /**
         * Caps exceptionClass and exceptionMessage at 512 characters and engineLogTail at 8192,
         * each keeping its leading part, and leaves nulls as null.
         */
        public DiagnosticRecord(long tsEpochMs, long generationId, long generationEpoch,
                boolean continuation, SinkOutcome outcome, String exceptionClass,
                String exceptionMessage, Integer exitStatus, boolean terminatedByUs,
                String engineLogTail) {
            this.tsEpochMs = tsEpochMs; this.generationId = generationId;
            this.generationEpoch = generationEpoch; this.continuation = continuation;
            this.outcome = outcome; this.exceptionClass = bound(exceptionClass, MAX_MESSAGE_CHARS);
            this.exceptionMessage = bound(exceptionMessage, MAX_MESSAGE_CHARS);
            this.exitStatus = exitStatus; this.terminatedByUs = terminatedByUs;
            this.engineLogTail = bound(engineLogTail, MAX_LOG_TAIL_BYTES);
        }

        private static String bound(String s, int max) {
            if (s == null) return null;
            return s.length() <= max ? s : s.substring(0, max);
        }
    }
}
