package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of a track file, named by a path or by a URL (http, https or file), and hands
 * them to the callback's onTrackInfoLoaded(TrackInfo); null when they cannot be read.
 */
public class FileInfoLoader extends TrackInfoTask<String>
{
   public FileInfoLoader(TrackInfoCallback callback)
   {
      super(callback);
   }

   @Override
   protected Runnable doInBackground(String... urls)
   {
      String url = urls[0];
      TrackInfo info = null;
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
         // A bare path is opened as a file; a URL goes to the media framework, which streams it.
         if (Uri.parse(url).getScheme() == null)
            retriever.setDataSource(url);
         else
            retriever.setDataSource(url, new HashMap<String, String>());
         info = new TrackInfo(retriever);
      }
      catch (RuntimeException e)
      {
         // IllegalArgumentException for a source it cannot open, RuntimeException for one it
         // cannot read.
         Log.w(TAG, "No tags for " + url, e);
      }
      finally
      {
         release(retriever);
      }
      final TrackInfo result = info;
      return () -> callback.onTrackInfoLoaded(result);
   }
}
