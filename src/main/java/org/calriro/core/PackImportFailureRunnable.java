/*
 * Posted after a failed pack import to clear the busy flag, reload pack state and show a friendly
 * error message in red bold text.
 */
package org.calriro.core;

class PackImportFailureRunnable implements Runnable {
    final MainActivity activity;
    final Exception error;

    PackImportFailureRunnable(final MainActivity activity, final Exception error) {
        this.activity = activity;
        this.error = error;
    }

    @Override public void run() {
        activity.busy = false;
        activity.loadMissionPackState();
        final String message = activity.friendlyPackImportError(error);
        activity.operationStatus.setText(message);
        activity.operationStatus.setTextColor(MainActivity.RED);
        activity.operationStatus.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        // The import status label and the spinner are optional and skipped when null. The spinner
        // is hidden so the failed import no longer looks in progress.
        if (activity.packImportStatus != null) {
            activity.packImportStatus.setText(message);
            activity.packImportStatus.setTextColor(MainActivity.RED);
            activity.packImportStatus.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        }
        if (activity.packImportSpinner != null) activity.packImportSpinner.setVisibility(android.view.View.GONE);
    }
}
