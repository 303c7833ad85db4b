/*
 * Runnable that dismisses dialog 3 on the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.widget.Toast;

final class ShowToastTask
    implements Runnable
{

    private final Audio493526 owner;

    ShowToastTask(Audio493526 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
