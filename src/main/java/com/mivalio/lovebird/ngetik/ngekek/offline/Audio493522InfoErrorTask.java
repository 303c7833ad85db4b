/*
 * Closes the track info progress dialog of an Audio493522 screen, then shows a long toast saying
 * the track info could not be got.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.widget.Toast;

final class Audio493522InfoErrorTask
    implements Runnable
{

    final Audio493522 outer;

    Audio493522InfoErrorTask(Audio493522 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio493522.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
