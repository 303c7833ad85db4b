/*
 * Fills the track info fields of an Audio493536 screen from the tags read for one item, then shows
 * the track info dialog. The title and description always come from the item, whether or not tags
 * were read.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493536TagsCallback implements TrackInfoCallback {
    final Audio493536 activity;
    final AudioItem item;

    Audio493536TagsCallback(final Audio493536 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(Audio493536.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo means no tags were read; artist, album and year are then set to empty
        // strings, so values from an earlier item do not remain.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        // The pending item is cleared only after every field is set, just before the dialog opens.
        activity.trackInfoItem = null;
        activity.showDialog(Audio493536.DIALOG_TRACK_INFO);
    }
}
