/*
 * Opens the track info dialog of an Audio493536 screen for one item without tags: the title and
 * description come from the item, and artist, album, year and Shoutcast are emptied.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493536InfoWithoutTagsTask implements Runnable {
    final Audio493536 activity;
    final AudioItem item;

    Audio493536InfoWithoutTagsTask(final Audio493536 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio493536.DIALOG_GETTING_TRACK_INFO);
        // The loader and the pending item are dropped first, before any field is set.
        activity.trackInfoLoader = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.trackInfoShowing = true;
        activity.showDialog(Audio493536.DIALOG_TRACK_INFO);
    }
}
