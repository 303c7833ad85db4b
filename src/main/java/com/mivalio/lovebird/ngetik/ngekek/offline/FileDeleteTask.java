package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback, on the main thread, whether the file
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
   /** Told on the main thread when the delete is done. */
   public interface FileDeleteCallback
   {
      void onDeleteResult(boolean success);
   }

   private final FileDeleteCallback callback;

   public FileDeleteTask(FileDeleteCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      boolean success = true;
      for (String path : paths)
      {
         File file = new File(path);
         success &= file.delete() || !file.exists();
      }
      return success;
   }

   @Override
   protected void onPostExecute(Boolean success)
   {
      if (callback != null)
      {
         callback.onDeleteResult(success);
      }
   }
}
