package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.widget.Toast;

final class Audio493536$19 implements Runnable {
    final Audio493536 activity;

    Audio493536$19(final Audio493536 audio) {
        super();
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
