/*
 * Passes the listener stats loaded for one item to the showTrackInfo method of an Audio493536
 * screen.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

final class Audio493536StatsCallback implements TrackInfoCallback {
    final Audio493536 activity;
    final AudioItem item;

    Audio493536StatsCallback(final Audio493536 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only the unreadable-page and no-page error codes store the HTML in lastHtml; any other
        // error code is ignored.
        if ((errorCode == ShoutcastStatsTask.ERROR_UNREADABLE) || (errorCode == ShoutcastStatsTask.ERROR_NO_PAGE))
            activity.lastHtml = html;
    }

    @Override
    public final void onStatsLoaded(final ListenerStats listenerStats) {
        activity.showTrackInfo(item, listenerStats);
    }
}
