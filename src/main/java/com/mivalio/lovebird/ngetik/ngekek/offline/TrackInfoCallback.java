package com.mivalio.lovebird.ngetik.ngekek.offline;

/**
 * The one listener of the track-info tasks: live-stream listener stats and the tags of a file or
 * an asset. The tasks call it on the main thread. Every method has a default, so that each screen
 * overrides only the ones it uses: tags not taken as a TrackInfo go on as four strings, and tags
 * not taken at all end as "no stats", which still lets the screen open its dialog.
 */
public interface TrackInfoCallback
{
   /** The listener stats of a live stream; ListenerStats.empty() when there are none. */
   default void onStatsLoaded(ListenerStats stats)
   {
   }

   /**
    * The stats of a live stream could not be had. html is the stream's URL, the address whose
    * status page failed; code is one of ShoutcastStatsTask's ERROR_ codes. onStatsLoaded with
    * ListenerStats.empty() follows.
    */
   default void onError(String html, int code)
   {
   }

   /** The tags of a file or an asset; null when they could not be read. */
   default void onTrackInfoLoaded(TrackInfo info)
   {
      if (info == null)
         onTrackInfoLoaded("", "", "", "");
      else
         onTrackInfoLoaded(info.title, info.album, info.artist, info.year);
   }

   /** The tags of a file or an asset, one by one (note the order: title, album, artist, year). */
   default void onTrackInfoLoaded(String title, String album, String artist, String year)
   {
      onStatsLoaded(ListenerStats.empty());
   }
}
