/*
 * Verifies an update archive before anything is handed to PackageInstaller. verify copies the
 * stream to a size-capped temp file and requires exactly three stored ZIP entries. It checks an
 * RSA signature over a fixed prefix plus the manifest, then parses the manifest with a strict
 * pattern. It extracts the APK while hashing it against the manifest and then runs the injected
 * ApkCheck. The result is a Verified holding the extracted APK and its hashes; the archive copy is
 * always deleted, and the APK is deleted unless verification completes.
 */
package org.calriro.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Strict signer, archive and APK verification before PackageInstaller use. */
final class SellmaUpdateVerifier {
    static final String PACKAGE = "org.calriro.core";
    /**
     * 128 << 20 is 134,217,728 bytes; the archive cap adds 64 << 10 = 65,536 bytes to leave room
     * for the manifest, signature and ZIP headers.
     */
    static final long MAX_APK_BYTES = 128L << 20;
    private static final long MAX_ARCHIVE_BYTES = MAX_APK_BYTES + (64L << 10);
    /**
     * Prepended to the manifest bytes before signature verification, so the signature must cover
     * this exact prefix.
     */
    static final byte[] SIGNING_PREFIX = "SELLMA-UPDATE-v1\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * The whole manifest must match, fields in this order and each ending in a newline.
     * versionCode allows up to 10 digits, such as 9999999999, which is above Integer.MAX_VALUE, so
     * verify checks it again. apkBytes allows up to 9 digits, which can exceed MAX_APK_BYTES, and
     * that is also rechecked.
     */
    private static final Pattern MANIFEST = Pattern.compile(
            "platform=android\npackage=org\\.calriro\\.core\n"
                    + "versionCode=([1-9][0-9]{0,9})\n"
                    + "versionName=([0-9A-Za-z][0-9A-Za-z._-]{0,63})\n"
                    + "apkBytes=([1-9][0-9]{0,8})\n"
                    + "apkSha256=([0-9a-f]{64})\n");
    static final class Rejected extends IOException {
        Rejected(String message) { super(message); }
    }
    /** Android-only metadata validator injected at the platform boundary. */
    interface ApkCheck { void verify(File apk, long code, String name) throws Exception; }

    static final class Verified {
        final File apk;
        final long versionCode;
        final String versionName, manifestSha256, apkSha256;
        Verified(File apk, long versionCode, String versionName,
                String manifestSha256, String apkSha256) {
            this.apk = apk; this.versionCode = versionCode; this.versionName = versionName;
            this.manifestSha256 = manifestSha256; this.apkSha256 = apkSha256;
        }
    }

    static Verified verify(InputStream input, File cache, PublicKey key, long installedCode,
            ApkCheck apkCheck) throws Exception {
        File archive = File.createTempFile("sellma-update-", ".x", cache);
        boolean complete = false;
        try {
            try (FileOutputStream out = new FileOutputStream(archive)) {
                copy(input, out, MAX_ARCHIVE_BYTES, null);
            }
            byte[] manifest;
            byte[] signature;
            try (ZipFile zip = new ZipFile(archive)) {
                Map<String, ZipEntry> entries = entries(zip);
                // entries has already guaranteed that all three names are present, so these
                // lookups and the later one for sellma.apk never return null.
                manifest = readSmall(zip, entries.get("manifest.txt"), 512);
                signature = readSmall(zip, entries.get("manifest.sig"), 512);
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(key);
                verifier.update(SIGNING_PREFIX);
                verifier.update(manifest);
                // The signature must be exactly 512 bytes as well as verify against the release
                // key.
                if (signature.length != 512 || !verifier.verify(signature))
                    throw new Rejected("Update signature did not verify.");
                Matcher fields = MANIFEST.matcher(new String(manifest, StandardCharsets.US_ASCII));
                if (!fields.matches())
                    throw new Rejected("This is not a supported Sellma Android update.");
                long code = Long.parseLong(fields.group(1));
                String name = fields.group(2);
                long bytes = Long.parseLong(fields.group(3));
                String expectedSha = fields.group(4);
                // Android version codes are ints, so a 10-digit value like 3000000000 is refused
                // here even though the pattern accepted it.
                if (code > Integer.MAX_VALUE)
                    throw new Rejected("Unsupported update version.");
                if (code <= installedCode)
                    throw new Rejected("This update is not newer than the installed build.");
                ZipEntry apkEntry = entries.get("sellma.apk");
                // The entry's declared size must equal the signed apkBytes; the copy below also
                // stops at that count, so a stream longer than declared is rejected.
                if (bytes > MAX_APK_BYTES || apkEntry.getSize() != bytes)
                    throw new Rejected("Update APK size does not match.");
                File apk = File.createTempFile("sellma-update-", ".apk", cache);
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    try (InputStream apkInput = zip.getInputStream(apkEntry);
                            FileOutputStream apkOutput = new FileOutputStream(apk)) {
                        long copied = copy(apkInput, apkOutput, bytes, digest);
                        // Both length and lowercase SHA-256 must match the signed manifest before
                        // the platform check runs.
                        if (copied != bytes || !expectedSha.equals(hex(digest.digest())))
                            throw new Rejected("Update APK SHA-256 does not match.");
                    }
                    apkCheck.verify(apk, code, name);
                    // The manifest hash is kept in Verified so apply can store it in the install
                    // receipt.
                    String manifestSha = hex(MessageDigest.getInstance("SHA-256").digest(manifest));
                    complete = true;
                    return new Verified(apk, code, name, manifestSha, expectedSha);
                } finally {
                    if (!complete)
                        apk.delete();
                }
            }
        } finally {
            // The archive copy is removed on success and on failure; only the extracted APK
            // outlives this call.
            archive.delete();
        }
    }

    private static Map<String, ZipEntry> entries(ZipFile zip) throws Rejected {
        // Exactly three entries, each with one of the three allowed names, stored without
        // compression, and none repeated; together these force each name to appear exactly once.
        if (zip.size() != 3)
            throw new Rejected("Unexpected update archive entries.");
        Map<String, ZipEntry> result = new HashMap<>();
        Enumeration<? extends ZipEntry> iterator = zip.entries();
        while (iterator.hasMoreElements()) {
            ZipEntry entry = iterator.nextElement();
            String name = entry.getName();
            if (!(name.equals("manifest.txt") || name.equals("manifest.sig")
                    || name.equals("sellma.apk")) || entry.getMethod() != ZipEntry.STORED
                    || result.put(name, entry) != null)
                throw new Rejected("Unexpected update archive entries.");
        }
        return result;
    }

    /**
     * Rejects a declared size outside 1..limit, then counts the bytes actually read, because the
     * stream may not match the declared size. The buffer is limit + 1 long so one read can show an
     * overrun.
     */
    private static byte[] readSmall(ZipFile zip, ZipEntry entry, int limit) throws IOException {
        if (entry.getSize() < 1 || entry.getSize() > limit)
            throw new Rejected("Invalid update manifest or signature size.");
        try (InputStream input = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[limit + 1];
            for (int read; (read = input.read(buffer)) != -1;) {
                if (out.size() + read > limit)
                    throw new Rejected("Invalid update manifest or signature size.");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Throws once the running total passes maximum, before that chunk is written. With maximum 100
     * and reads of 64 and 64, the second read brings the total to 128 and stops the copy with only
     * 64 bytes written.
     */
    private static long copy(InputStream input, FileOutputStream output, long maximum,
            MessageDigest digest) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1;) {
            total += read;
            if (Thread.currentThread().isInterrupted() || total > maximum)
                throw new Rejected("Update cancelled or exceeds its size limit.");
            output.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
        }
        return total;
    }

    /**
     * Two lowercase hex digits per byte, high nibble first: byte 0xAB becomes "ab", and 0x0F
     * becomes "0f" because the high nibble 0 is still written.
     */
    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            text.append(Character.forDigit((item & 0xff) >>> 4, 16))
                    .append(Character.forDigit(item & 0x0f, 16));
        }
        return text.toString();
    }
}
