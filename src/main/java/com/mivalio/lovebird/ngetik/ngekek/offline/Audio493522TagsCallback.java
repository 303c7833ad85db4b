package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493522TagsCallback
    implements TrackInfoCallback
{

    final Audio493522 outer;
    final AudioItem item;

    Audio493522TagsCallback(Audio493522 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // The progress dialog is removed before the track info fields are filled in and the track info dialog is shown.
        outer.removeDialog(Audio493522.DIALOG_TRACK_INFO_PROGRESS);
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
        // The flag is set before the track info dialog is shown.
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(Audio493522.DIALOG_TRACK_INFO);
    }
}
