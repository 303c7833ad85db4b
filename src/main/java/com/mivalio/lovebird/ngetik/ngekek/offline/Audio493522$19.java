package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.widget.Toast;

final class Audio493522$19
    implements Runnable
{

    final Audio493522 outer;

    Audio493522$19(Audio493522 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
