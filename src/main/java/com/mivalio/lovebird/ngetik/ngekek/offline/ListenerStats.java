package com.mivalio.lovebird.ngetik.ngekek.offline;

/**
 * The status of a live stream's server, as its SHOUTcast status page gives it: whether the
 * stream is up, its listener counts, its bitrate and the title it is playing.
 */
public class ListenerStats
{
   private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

   /** Non-zero when the stream is up. */
   public final int online;
   public final int currentListeners;
   public final int uniqueListeners;
   public final int peakListeners;
   public final int maxListeners;
   /** In kbit/s. */
   public final int bitrate;
   private final String streamTitle;

   ListenerStats(int online, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
                 int bitrate, String streamTitle)
   {
      this.online = online;
      this.currentListeners = currentListeners;
      this.uniqueListeners = uniqueListeners;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.bitrate = bitrate;
      this.streamTitle = streamTitle == null ? "" : streamTitle;
   }

   /** "No stats": the one instance that callers compare with by reference. */
   public static ListenerStats empty()
   {
      return EMPTY;
   }

   /** The title the stream is playing; empty, never null, when there is none. */
   public String getStreamTitle()
   {
      return streamTitle;
   }
}
