package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * The base of the tasks that fetch what the track-info dialog shows. The fetch runs in the
 * background and hands back how its result is to reach the callback; that delivery then runs on
 * the main thread, and not at all once the task is cancelled.
 *
 * @param <P> what the task is executed with: a URL or an AssetFileDescriptor
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable>
{
   static final String TAG = "TrackInfoTask";

   protected final TrackInfoCallback callback;

   protected TrackInfoTask(TrackInfoCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected void onPostExecute(Runnable delivery)
   {
      delivery.run();
   }

   /** Frees a retriever once its tags have been read. */
   static void release(MediaMetadataRetriever retriever)
   {
      try
      {
         retriever.release();
      }
      catch (IOException e)
      {
         Log.w(TAG, "Could not release the metadata retriever", e);
      }
   }
}
