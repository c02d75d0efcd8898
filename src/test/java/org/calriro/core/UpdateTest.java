/*
 * Checks the update path. An archive without the release certificate is refused in red and leaves
 * no sellma-update- files in the cache. Install status broadcasts move the preflight to awaiting
 * confirmation and launch the confirmation intent, but only for the session the receipt records as
 * submitted.
 */
package org.calriro.core;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends JobTest {
    @Test
    public void madeUpArchiveIsRefusedForTheReleaseCertificateAndLeavesNoStaging()
            throws Exception {
        MainActivity activity = start();
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // A zip whose only entry is a manifest, so it carries no release certificate and the
        // refusal must name that.
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("manifest.txt"));
            zip.write("versionCode=175\n".getBytes("US-ASCII"));
            zip.closeEntry();
        }
        AppStart.press(activity, "Install update");
        choose(activity, write("sellma-update.zip", archive.toByteArray()));
        assertEquals("Update does not have the Sellma release certificate.", status(activity));
        assertEquals(MainActivity.RED, activity.operationStatus.getCurrentTextColor());
        // The lambda's folder parameter shadows the test's field of the same name; a null list
        // counts as nothing left.
        String[] left = activity.getCacheDir().list((folder, name) -> name.startsWith("sellma-update-"));
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void statusBroadcastUpdatesThePreflightAndLaunchesTheConfirmation() throws Exception {
        MainActivity activity = start();
        // The receipt claims session 7 was already submitted, so the first broadcast below matches
        // the session the app expects.
        SellmaUpdateInstaller.receipt(activity).edit().putInt("session", 7)
                .putString("state", "submitted").commit();
        // Any intent stands for the installer's confirmation; only its action is compared with the
        // one the activity started.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        activity.sendBroadcast(new Intent(SellmaUpdateInstaller.CALLBACK)
                .setClass(activity, SellmaUpdateStatusReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        AppStart.settle(activity);
        assertTrue(activity.preflight.getText().toString().contains("Update: awaiting_confirmation"));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // Session 8 differs from the recorded 7, so even a success status must leave the preflight
        // as it was.
        activity.sendBroadcast(new Intent(SellmaUpdateInstaller.CALLBACK)
                .setClass(activity, SellmaUpdateStatusReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, 8)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        AppStart.settle(activity);
        assertTrue("another session's status is ignored",
                activity.preflight.getText().toString().contains("Update: awaiting_confirmation"));
    }
}
