/*
 * Shows the track info dialog of an Audio493522 screen for one item without reading any tags: only
 * the item's title and description are filled in, and every other text field is set to an empty
 * string.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493522InfoWithoutTagsTask
    implements Runnable
{

    final Audio493522 outer;
    final AudioItem item;

    Audio493522InfoWithoutTagsTask(Audio493522 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same display as the track info callback, but with every field except title and
        // description blanked.
        outer.removeDialog(Audio493522.DIALOG_TRACK_INFO_PROGRESS);
        // The running task and the pending item are both cleared before any field is filled in.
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
        outer.showDialog(Audio493522.DIALOG_TRACK_INFO);
    }
}
