package com.mivalio.lovebird.ngetik.ngekek.offline;

final class ShowPlaylistTask
    implements Runnable
{

    private final Audio493526 owner;
    private final AudioItem item;

    ShowPlaylistTask(Audio493526 dostream, AudioItem audioitem)
    {
        owner = dostream;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio493526.access$5300(owner);
        Audio493526.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio493526.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
