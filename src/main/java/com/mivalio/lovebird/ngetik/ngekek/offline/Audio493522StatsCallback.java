/*
 * Hands listener stats back to the Audio493522 that asked for them, along with the AudioItem they
 * belong to. It also keeps the page text of some failed stats requests on that outer object.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493522StatsCallback
    implements TrackInfoCallback
{

    final Audio493522 outer;
    final AudioItem item;

    Audio493522StatsCallback(Audio493522 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats)
    {
        outer.showTrackInfo(item, listenerStats);
    }

    /**
     * A later kept message replaces the earlier one in outer.lastBadHtml.
     */
    @Override
    public final void onError(String html, int errorCode)
    {
        // Only an unreadable or missing status page keeps the message. Other errors are ignored.
        if(errorCode == ShoutcastStatsTask.ERROR_UNREADABLE || errorCode == ShoutcastStatsTask.ERROR_NO_PAGE)
            outer.lastBadHtml = html;
    }
}
