package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493536$17 implements TrackInfoCallback {
    final Audio493536 activity;
    final AudioItem item;

    Audio493536$17(final Audio493536 audio, final AudioItem audioItem) {
        super();
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.title;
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
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
