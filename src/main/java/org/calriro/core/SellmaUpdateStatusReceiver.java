/*
 * Receives the installer's status broadcasts and records the outcome in the receipt preferences.
 * Broadcasts with another action or a session id other than the stored one are ignored. A
 * pending-confirmation intent is kept in confirmation, a missing one abandons the session, and a
 * final status maps to installed, cancelled or failed. The foreground runnable, if set, runs
 * afterwards.
 */
package org.calriro.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

public final class SellmaUpdateStatusReceiver extends BroadcastReceiver {
    static Runnable foreground;
    static Intent confirmation;
    @Override public void onReceive(Context context, Intent intent) {
        if (!SellmaUpdateInstaller.CALLBACK.equals(intent.getAction())) return;
        SharedPreferences prefs = SellmaUpdateInstaller.receipt(context);
        int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (session < 0 || session != prefs.getInt("session", -1)) return;
        // A broadcast without a status is treated as STATUS_FAILURE, which ends in the "failed"
        // state.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 added the typed getParcelableExtra overload; older releases use the untyped
            // form.
            Intent pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            confirmation = pending;
            if (pending == null) {
                try { context.getPackageManager().getPackageInstaller()
                        .abandonSession(session); }
                catch (RuntimeException ignored) {}
                prefs.edit().putString("state", "failed").apply();
            } else prefs.edit().putString("state", "awaiting_confirmation").apply();
        } else {
            // Any final status clears the stored confirmation intent, so a finished session leaves
            // none behind.
            confirmation = null;
            prefs.edit().putString("state", status == PackageInstaller.STATUS_SUCCESS
                    ? "installed" : status == PackageInstaller.STATUS_FAILURE_ABORTED
                    ? "cancelled" : "failed").apply();
        }
        // Read once into a local, so a concurrent change to the static field between the null
        // check and run has no effect.
        Runnable callback = foreground;
        if (callback != null) callback.run();
    }
}
