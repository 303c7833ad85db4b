package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493522$17
    implements TrackInfoCallback
{

    final Audio493522 outer;
    final AudioItem item;

    Audio493522$17(Audio493522 audio, AudioItem audioitem)
    {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the track info fields are filled in and dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Without track info, the fields are set to empty strings, so they are never null after
        // this.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
