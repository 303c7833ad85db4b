package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track as the track-info dialog shows them; an absent tag is an empty string.
 */
public class TrackInfo
{
   public final String title;
   public final String artist;
   public final String album;
   public final String year;

   /** The tags of the source the retriever has been given. */
   TrackInfo(MediaMetadataRetriever retriever)
   {
      title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
      artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
      album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
      year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
   }

   private static String tag(MediaMetadataRetriever retriever, int key)
   {
      String value = retriever.extractMetadata(key);
      return value == null ? "" : value.trim();
   }
}
