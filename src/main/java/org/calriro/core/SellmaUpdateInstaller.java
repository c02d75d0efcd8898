/*
 * Gets the app's release public key from its own signing certificate, checks an extracted update
 * APK against the expected package, version and pinned certificate, and installs it through a
 * PackageInstaller session. The certificate check in requireReleaseCertificate is shared by
 * releaseKey and checkApk. apply streams the already verified APK into a session, hashing it again
 * while copying. It writes a receipt to the "offline_update" preferences before committing.
 * SellmaUpdateStatusReceiver later matches the installer's broadcast against that receipt to
 * record the outcome.
 */
package org.calriro.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;

/** Package identity, signer and PackageInstaller-lifecycle checks. */
final class SellmaUpdateInstaller {
    /**
     * Action of the broadcast PendingIntent built in apply; SellmaUpdateStatusReceiver ignores any
     * intent whose action differs.
     */
    static final String CALLBACK = "org.calriro.core.OFFLINE_UPDATE_STATUS";
    /** SHA-256 fingerprint of the release signing certificate. */
    private static final String CERT_SHA256 = "3186fc0e802ef90714d3d7c41961efa34152a2433d965d8458911c7b6b3e314b";
    /**
     * Set on the first call so the cache sweep runs at most once per process; guarded by the class
     * lock through the synchronized method.
     */
    private static boolean cleaned;

    private SellmaUpdateInstaller() {}

    /**
     * Private preferences holding the install receipt (session, target, manifest_sha256,
     * apk_sha256, utc_ms, state), written by apply and updated by SellmaUpdateStatusReceiver.
     */
    static SharedPreferences receipt(Context context) {
        return context.getSharedPreferences("offline_update", Context.MODE_PRIVATE);
    }
    /**
     * Deletes leftover staging files whose names match the temp files SellmaUpdateVerifier.verify
     * creates ("sellma-update-" plus a generated part plus ".x" or ".apk"), including any from
     * earlier runs.
     */
    static synchronized void cleanOldStaging(Context context) {
        if (cleaned)
            return;
        cleaned = true;
        // listFiles returns null when the cache directory is missing or cannot be read, so nothing
        // is deleted then.
        File[] children = context.getCacheDir().listFiles();
        if (children == null)
            return;
        for (File child : children)
            if (child.getName().startsWith("sellma-update-")
                    && (child.getName().endsWith(".apk") || child.getName().endsWith(".x")))
                child.delete();
    }

    static long installedCode(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return info.getLongVersionCode();
    }

    /**
     * The running package must be exactly SellmaUpdateVerifier.PACKAGE and its own signer must
     * match the pinned fingerprint before the certificate's public key is returned for manifest
     * signature checks.
     */
    static PublicKey releaseKey(Context context) throws Exception {
        if (!SellmaUpdateVerifier.PACKAGE.equals(context.getPackageName()))
            throw new SellmaUpdateVerifier.Rejected("Updates are available on release builds only.");
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        byte[] certificate = requireReleaseCertificate(info);
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
    }

    /**
     * Reads the APK's manifest and signer without installing it; a null result means the file
     * could not be parsed as a package and is rejected like a mismatch.
     */
    static void checkApk(Context context, File apk, long code, String name) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || !SellmaUpdateVerifier.PACKAGE.equals(info.packageName)
                || info.getLongVersionCode() != code || !name.equals(info.versionName))
            throw new SellmaUpdateVerifier.Rejected("Update APK package or version does not match.");
        if (info.applicationInfo == null || info.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
            throw new SellmaUpdateVerifier.Rejected("The update requires a newer Android version.");
        requireReleaseCertificate(info);
    }

    /**
     * Accepts only a single signer; zero or several signers, or no signing info at all, are
     * rejected before any hashing.
     */
    private static byte[] requireReleaseCertificate(PackageInfo info) throws Exception {
        SigningInfo signing = info.signingInfo;
        Signature[] signers = signing == null ? null : signing.getApkContentsSigners();
        if (signers == null || signers.length != 1)
            throw new SellmaUpdateVerifier.Rejected("Update does not have the Sellma release certificate.");
        byte[] certificate = signers[0].toByteArray();
        String digest = SellmaUpdateVerifier.hex(
                MessageDigest.getInstance("SHA-256").digest(certificate));
        // hex produces lowercase digits, which is the form the pinned constant uses, so a plain
        // equals comparison is enough.
        if (!CERT_SHA256.equals(digest))
            throw new SellmaUpdateVerifier.Rejected("Update does not have the Sellma release certificate.");
        return certificate;
    }

    /**
     * Copies a verified APK into a new install session and commits it, so the system installer
     * reports back through CALLBACK.
     */
    static void apply(Context context, SellmaUpdateVerifier.Verified verified) throws Exception {
        PackageManager manager = context.getPackageManager();
        // Checked again here because the permission or the installed build may have changed after
        // verification; an equal or higher installed version code is refused.
        if (!manager.canRequestPackageInstalls() || installedCode(context) >= verified.versionCode)
            throw new SellmaUpdateVerifier.Rejected("Android installation permission or the installed version changed.");
        PackageInstaller installer = manager.getPackageInstaller();
        PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        parameters.setAppPackageName(SellmaUpdateVerifier.PACKAGE);
        parameters.setSize(verified.apk.length());
        // On API 31 and later the session is marked as needing user action, so the system asks the
        // user to confirm.
        if (Build.VERSION.SDK_INT >= 31)
            parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        int session = installer.createSession(parameters);
        boolean committed = false;
        PendingIntent pending = null;
        try (PackageInstaller.Session installSession = installer.openSession(session)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long expected = verified.apk.length();
            try (FileInputStream in = new FileInputStream(verified.apk);
                    OutputStream out = installSession.openWrite("base.apk", 0, expected)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                // Each chunk is counted before it is written, so a file that has grown past its
                // verified length or MAX_APK_BYTES stops the copy without writing that chunk.
                for (int read; (read = in.read(buffer)) != -1;) {
                    total += read;
                    if (Thread.currentThread().isInterrupted()
                            || total > expected
                            || total > SellmaUpdateVerifier.MAX_APK_BYTES)
                        throw new IOException();
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
                installSession.fsync(out);
                // The APK is hashed again while being streamed, so a file that changed after
                // verification, for example through a different length or SHA-256, is refused
                // before commit.
                if (total != expected
                        || !verified.apkSha256.equals(SellmaUpdateVerifier.hex(digest.digest()))
                        || Thread.currentThread().isInterrupted())
                    throw new SellmaUpdateVerifier.Rejected("The verified update became unavailable or changed.");
            }
            Intent callback = new Intent(context, SellmaUpdateStatusReceiver.class)
                    .setAction(CALLBACK);
            // Using the session id as the request code keeps one PendingIntent per session;
            // FLAG_MUTABLE lets the installer add its session and status extras.
            pending = PendingIntent.getBroadcast(context, session, callback,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // commit() writes synchronously and a false result aborts, so the receipt naming this
            // session is stored before the installer can broadcast a result for it.
            if (!receipt(context).edit()
                    .putInt("session", session)
                    .putLong("target", verified.versionCode)
                    .putString("manifest_sha256", verified.manifestSha256)
                    .putString("apk_sha256", verified.apkSha256)
                    .putLong("utc_ms", System.currentTimeMillis())
                    .putString("state", "submitted")
                    .commit()) throw new IOException();
            installSession.commit(pending.getIntentSender());
            committed = true;
        } finally {
            // Any failure before the commit cancels the PendingIntent and abandons the session.
            // The receipt is marked failed only when it still names this session.
            if (!committed) {
                if (pending != null) pending.cancel();
                try { installer.abandonSession(session); } catch (RuntimeException ignored) {}
                if (receipt(context).getInt("session", -1) == session)
                    receipt(context).edit().putString("state", "failed").apply();
            }
        }
    }
}
