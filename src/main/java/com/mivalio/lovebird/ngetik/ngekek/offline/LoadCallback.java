package com.mivalio.lovebird.ngetik.ngekek.offline;

final class LoadCallback implements TrackInfoCallback
{
    private final Audio493526 owner;
    private final AudioItem item;

    LoadCallback(Audio493526 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats)
    {
        owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only an unreadable or missing status page keeps the error text in lastBadHtml. Other
        // codes are dropped.
        if(errorCode == ShoutcastStatsTask.ERROR_UNREADABLE || errorCode == ShoutcastStatsTask.ERROR_NO_PAGE)
            owner.lastBadHtml = html;
    }
}
