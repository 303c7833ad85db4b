package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493536$18 implements Runnable {
    final Audio493536 activity;
    final AudioItem item;

    Audio493536$18(final Audio493536 audio, final AudioItem audioItem) {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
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
        activity.showDialog(2);
    }
}
