package com.mivalio.lovebird.ngetik.ngekek.offline;

/**
 * Stats download callback for one item. A successful result is passed on to the outer class.
 */
final class Audio493522$16
    implements TrackInfoCallback
{

    final Audio493522 outer;
    final AudioItem item;

    Audio493522$16(Audio493522 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerstats)
    {
        outer.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message. Other errors are ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
