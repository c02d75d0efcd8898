/*
 * Posted after a pack import succeeds to activate the verified pack, clear the session and record
 * the pack's artifact hash and storage protection label.
 */
package org.calriro.core;

class PackImportSuccessRunnable implements Runnable {
    final MainActivity activity;
    final MainActivity.VerifiedPack verified;
    final String importedPackArtifactSha256;

    PackImportSuccessRunnable(final MainActivity activity,
                              final MainActivity.VerifiedPack verified,
                              final String importedPackArtifactSha256) {
        this.activity = activity;
        this.verified = verified;
        this.importedPackArtifactSha256 = importedPackArtifactSha256;
    }

    @Override public void run() {
        activity.busy = false;
        try {
            activity.activateVerifiedPack(verified);
            activity.clearSession();
            activity.activePackArtifactSha256 = importedPackArtifactSha256;
            activity.packStorageProtection = "AES-256-GCM / Android Keystore";
        } catch (Exception e) { activity.resetPackMetadata(); }
        activity.renderPreflight();
    }
}
