/*
 * Click listener that passes a button press to the activity's Mission Pack picker.
 */
package org.calriro.core;

class PickMissionPackListener implements android.view.View.OnClickListener {
    final MainActivity activity;

    PickMissionPackListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(final android.view.View view) {
        activity.pickMissionPack();
    }
}
