/*
 * Handles a finished track-info lookup for one item. It dismisses dialog 3, clears the owner's
 * trackInfoTask and fills the owner's trackInfo fields from the item and the lookup result. It
 * then sets showingTrackInfo and shows dialog 2.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

final class ExpandCallback implements TrackInfoCallback
{
    private final Audio493526 owner;
    private final AudioItem item;

    ExpandCallback(Audio493526 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings, so earlier values are not
        // left behind.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
