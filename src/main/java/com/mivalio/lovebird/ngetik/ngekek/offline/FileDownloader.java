/*
 * Runs each download request as a sequence of checks and broadcasts: the request is refused or
 * cancelled early where it can be, else fetch streams the body into the partial file and download
 * moves that file into place. onStartCommand runs on the main thread and handles CANCEL itself,
 * recording a cancel time in cancels, while onHandleIntent runs on the worker and reads that map
 * between reads, so both threads share cancels and queued. Every broadcast repeats the request's
 * own extras, so a listener can match it to its track.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads a URL for AudioCacheService: over HTTP into a partial file beside TO_PATH, then moved
 * to TO_PATH, telling its progress and outcome (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR) by local broadcasts. Downloads run one at a time on the worker thread; a CANCEL request
 * is taken in onStartCommand, so it reaches the download that is running as well as queued ones.
 */
public class FileDownloader extends IntentService
{
   /** Appended to TO_PATH for the file being written. */
   static final String PARTIAL_SUFFIX = ".part";

   private static final String PREFIX = "com.mivalio.lovebird.ngetik.ngekek.offline.FileDownloader.";
   private static final String EXTRA = "com.mivalio.lovebird.ngetik.ngekek.offline.extra.";
   /**
    * Progress is broadcast at most once per this interval, plus once at the start and once at the
    * end of a body.
    */
   private static final long PROGRESS_INTERVAL_MILLIS = 500;

   /** For each URL, the time of its last cancel: downloads requested up to then are cancelled. */
   private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
   /**
    * Downloads accepted but not yet finished; a CANCEL stops the service only when this is zero,
    * so it never ends a service with work pending.
    */
   private final AtomicInteger queued = new AtomicInteger();

   public FileDownloader()
   {
      super("FileDownloader");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction()))
      {
         String uri = intent.getStringExtra(EXTRA + "FROM_URI");
         if (uri != null)
         {
            // With no TIMESTAMP the cancel time is now, which cancels every request for this URL
            // stamped up to this moment but none stamped later.
            cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
         }
         if (queued.get() == 0)
         {
            stopSelf(startId);
         }
         return START_NOT_STICKY;
      }
      // Counted here, before the request joins the worker's queue, so a CANCEL that arrives while
      // it still waits sees the service as busy.
      queued.incrementAndGet();
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      try
      {
         download(intent);
      }
      finally
      {
         // In finally so the count drops even when download throws.
         queued.decrementAndGet();
      }
   }

   private void download(Intent intent)
   {
      String uri = intent.getStringExtra(EXTRA + "FROM_URI");
      String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
      // A request without TIMESTAMP gets 0, so any recorded cancel of its URL, at any time,
      // cancels it.
      long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
      if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0)
      {
         sendError(intent, "No URL or destination to download");
         return;
      }
      File target = new File(toPath);
      File partial = new File(toPath + PARTIAL_SUFFIX);
      // A request cancelled while it waited in the queue ends here, before any connection is
      // opened.
      if (isCancelled(uri, timestamp))
      {
         send(intent, "CANCELLED", null);
         return;
      }
      if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
      {
         sendError(intent, "The file " + toPath + " already exists");
         return;
      }
      send(intent, "DOWNLOADING", null);
      String error;
      try
      {
         error = fetch(intent, uri, partial);
      }
      catch (IOException ex)
      {
         error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
      }
      // A cancel outranks an error: fetch returns null when a cancel stopped its loop, and the
      // half-written partial file is removed either way.
      if (isCancelled(uri, timestamp))
      {
         partial.delete();
         send(intent, "CANCELLED", null);
      }
      else if (error != null || !partial.renameTo(target))
      {
         partial.delete();
         sendError(intent, error != null ? error : "Unable to move the download to " + toPath);
      }
      else
      {
         send(intent, "DOWNLOADED", null);
      }
   }

   /** Downloads uri into partial; returns null when done (or cancelled), else what went wrong. */
   private String fetch(Intent intent, String uri, File partial) throws IOException
   {
      long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
      HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
      try
      {
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(20000);
         String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
         if (accept != null)
         {
            connection.setRequestProperty("Accept", accept);
         }
         // A status outside 2xx becomes a message, not an exception; for example, a 404 gives
         // "HTTP 404 Not Found: " followed by the URL.
         int code = connection.getResponseCode();
         if (code < 200 || code >= 300)
         {
            return "HTTP " + code + " " + connection.getResponseMessage() + ": " + uri;
         }
         String type = connection.getContentType();
         List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
         // Only the media type is compared, without parameters and lowercased: "Audio/MPEG;
         // charset=x" is checked as "audio/mpeg".
         if (type != null && unacceptable != null
               && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
         {
            return "Unacceptable content type " + type + ": " + uri;
         }
         // An unknown length (-1) becomes 0, which disables the short-read check below and is sent
         // as a total of 0.
         long total = Math.max(connection.getContentLength(), 0);
         partial.getParentFile().mkdirs();
         long done = 0;
         long lastProgress = System.currentTimeMillis();
         sendProgress(intent, 0, total);
         try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
         {
            byte[] buffer = new byte[16384];
            // Each chunk read is tested for a cancel before it is written, so a cancel stops
            // writing within one 16 KB chunk.
            for (int count; (count = in.read(buffer)) != -1 && !isCancelled(uri, timestamp); )
            {
               out.write(buffer, 0, count);
               done += count;
               if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS)
               {
                  lastProgress = System.currentTimeMillis();
                  sendProgress(intent, done, total);
               }
            }
         }
         // A body that ends early against a known length is an error: with total 1000000 and done
         // 600000 the message gives both counts.
         if (total > 0 && done < total && !isCancelled(uri, timestamp))
         {
            return "The download of " + uri + " ended after " + done + " of " + total + " bytes";
         }
         sendProgress(intent, done, total);
         return null;
      }
      finally
      {
         connection.disconnect();
      }
   }

   private boolean isCancelled(String uri, long timestamp)
   {
      Long cancelled = cancels.get(uri);
      // A cancel made in the same millisecond as the request still cancels it, since equal times
      // count.
      return cancelled != null && cancelled >= timestamp;
   }

   private void sendProgress(Intent request, long done, long total)
   {
      Bundle extras = new Bundle();
      extras.putLong(EXTRA + "PROGRESS_BYTES", done);
      extras.putLong(EXTRA + "TOTAL_BYTES", total);
      send(request, "PROGRESS", extras);
   }

   private void sendError(Intent request, String message)
   {
      Bundle extras = new Bundle();
      extras.putString(EXTRA + "ERROR_MESSAGE", message);
      send(request, "ERROR", extras);
   }

   /** Broadcasts NAME with the request's URL, path, autoplay and cache file name, and extras. */
   private void send(Intent request, String name, Bundle extras)
   {
      Intent intent = new Intent(PREFIX + "broadcast." + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
      intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
      intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
      if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT"))
      {
         // The cast selects the Parcelable overload of putExtra for the generic getParcelableExtra
         // result.
         intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
      }
      intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
      if (extras != null)
      {
         intent.putExtras(extras);
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
