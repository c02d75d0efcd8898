/*
 * Runnable that calls the activity's sendPrompt when run.
 */
package org.calriro.core;

class SendPromptRunnable implements Runnable {
    final MainActivity activity;

    SendPromptRunnable(final MainActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        activity.sendPrompt();
    }
}
