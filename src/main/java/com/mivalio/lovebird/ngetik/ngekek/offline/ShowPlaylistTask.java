/*
 * Runnable that shows dialog 2 for an item without looked-up details. It dismisses dialog 3,
 * clears the pending task and item, and sets artist, album, year and Shoutcast text to empty
 * strings.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

final class ShowPlaylistTask
    implements Runnable
{

    private final Audio493526 owner;
    private final AudioItem item;

    ShowPlaylistTask(Audio493526 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
