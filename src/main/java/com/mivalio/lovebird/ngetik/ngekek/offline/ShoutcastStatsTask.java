package com.mivalio.lovebird.ngetik.ngekek.offline;

import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the listener stats of a live stream from its SHOUTcast server. Executed with the
 * stream's URL, it reads the status page /7.html of the same server, whose body is one line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE, and
 * hands the figures to the callback's onStatsLoaded. On failure the callback gets onError(stream
 * URL, code), then onStatsLoaded(ListenerStats.empty()) so that the screen still shows the track.
 */
public class ShoutcastStatsTask extends TrackInfoTask<String>
{
   /** No status page at that address: the URL names no server, or the server answered an error. */
   public static final int ERROR_NO_PAGE = -1;
   /** The server could not be reached or stopped answering; trying again later may work. */
   public static final int ERROR_UNREACHABLE = -2;
   /** The page is not a status line. */
   public static final int ERROR_UNREADABLE = -3;

   private static final int TIMEOUT_MILLIS = 10000;
   /** A status line is short; a server that sends its stream instead is cut off here. */
   private static final int MAX_PAGE_BYTES = 16384;
   private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
         Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
   private static final Pattern CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

   public ShoutcastStatsTask(TrackInfoCallback callback)
   {
      super(callback);
   }

   @Override
   protected Runnable doInBackground(String... urls)
   {
      final String streamUrl = urls[0];
      int error;
      try
      {
         URL page = new URL(new URL(streamUrl), "/7.html");
         if (!page.getProtocol().startsWith("http"))
            throw new MalformedURLException("Not served over HTTP: " + streamUrl);
         final ListenerStats stats = parse(fetch(page));
         if (stats != null)
            return () -> callback.onStatsLoaded(stats);
         error = ERROR_UNREADABLE;
      }
      catch (MalformedURLException e)
      {
         error = ERROR_NO_PAGE;
      }
      catch (HttpStatusException e)
      {
         Log.w(TAG, "No status page for " + streamUrl + ": HTTP " + e.getMessage());
         error = ERROR_NO_PAGE;
      }
      catch (IOException e)
      {
         Log.w(TAG, "No status page for " + streamUrl, e);
         error = ERROR_UNREACHABLE;
      }
      final int code = error;
      return () ->
      {
         callback.onError(streamUrl, code);
         callback.onStatsLoaded(ListenerStats.empty());
      };
   }

   /** The page at url, read as text. */
   private static String fetch(URL url) throws IOException
   {
      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      try
      {
         connection.setConnectTimeout(TIMEOUT_MILLIS);
         connection.setReadTimeout(TIMEOUT_MILLIS);
         // A SHOUTcast v1 server sends its status pages to browsers only, and its stream to others.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
         int status = connection.getResponseCode();
         if (status != HttpURLConnection.HTTP_OK)
            throw new HttpStatusException(status);
         ByteArrayOutputStream page = new ByteArrayOutputStream();
         try (InputStream in = connection.getInputStream())
         {
            byte[] buffer = new byte[4096];
            int n;
            while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) > 0)
               page.write(buffer, 0, n);
         }
         return new String(page.toByteArray(), charsetOf(connection.getContentType()));
      }
      finally
      {
         connection.disconnect();
      }
   }

   private static Charset charsetOf(String contentType)
   {
      Matcher m = CHARSET.matcher(contentType == null ? "" : contentType);
      try
      {
         if (m.find())
            return Charset.forName(m.group(1));
      }
      catch (IllegalArgumentException e)
      {
         // An unknown charset name: read as UTF-8.
      }
      return StandardCharsets.UTF_8;
   }

   /**
    * The stats in a status page, or null when it is not one: the text of its body (the whole page
    * when it has none), with entities decoded, split at the first six commas; the first six
    * fields must be whole numbers, and the rest, commas and all, is the song title.
    */
   @SuppressWarnings("deprecation")
   static ListenerStats parse(String page)
   {
      Matcher body = BODY.matcher(page);
      String text = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim();
      String[] fields = text.split(",", 7);
      if (fields.length < 6)
         return null;
      int[] figures = new int[6];
      try
      {
         for (int i = 0; i < figures.length; i++)
            figures[i] = Integer.parseInt(fields[i].trim());
      }
      catch (NumberFormatException e)
      {
         return null;
      }
      String title = fields.length > 6 ? fields[6].trim() : "";
      return new ListenerStats(figures[1], figures[0], figures[4], figures[2], figures[3], figures[5], title);
   }

   /** The server answered with a status other than 200 OK. */
   private static class HttpStatusException extends IOException
   {
      HttpStatusException(int status)
      {
         super(String.valueOf(status));
      }
   }
}
