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
    public final void onStatsLoaded(ListenerStats listenerstats)
    {
        owner.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text in lastBadHtml. Other codes are dropped.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
