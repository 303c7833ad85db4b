/*
 * Removes the getting-track-info dialog of an Audio493536 screen, then shows a long toast saying
 * the track info could not be got.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.widget.Toast;

final class Audio493536InfoErrorTask implements Runnable {
    final Audio493536 activity;

    Audio493536InfoErrorTask(final Audio493536 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio493536.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
