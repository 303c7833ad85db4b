package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493536$16 implements TrackInfoCallback {
    final Audio493536 activity;
    final AudioItem item;

    Audio493536$16(final Audio493536 audio, final AudioItem audioItem) {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if ((errorCode == -3) || (errorCode == -1))
            activity.lastHtml = html;
    }

    @Override
    public final void onStatsLoaded(final ListenerStats listenerStats) {
        activity.showTrackInfo(item, listenerStats);
    }
}
