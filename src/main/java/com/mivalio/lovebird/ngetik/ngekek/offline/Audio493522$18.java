package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493522$18
    implements Runnable
{

    final Audio493522 outer;
    final AudioItem item;

    Audio493522$18(Audio493522 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same display as the track info callback, but with every field except title and
        // description blanked.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
