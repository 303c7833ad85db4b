package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the tags of an asset through the AssetFileDescriptor it is executed with, which it then
 * closes, and hands them to the callback's onTrackInfoLoaded(TrackInfo); null when they cannot be
 * read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
   public AssetInfoTask(TrackInfoCallback callback)
   {
      super(callback);
   }

   @Override
   protected Runnable doInBackground(AssetFileDescriptor... assets)
   {
      AssetFileDescriptor asset = assets[0];
      TrackInfo info = null;
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
         retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
         info = new TrackInfo(retriever);
      }
      catch (RuntimeException e)
      {
         Log.w(TAG, "No tags for the asset", e);
      }
      finally
      {
         release(retriever);
         try
         {
            asset.close();
         }
         catch (IOException e)
         {
            Log.w(TAG, "Could not close the asset", e);
         }
      }
      final TrackInfo result = info;
      return () -> callback.onTrackInfoLoaded(result);
   }
}
