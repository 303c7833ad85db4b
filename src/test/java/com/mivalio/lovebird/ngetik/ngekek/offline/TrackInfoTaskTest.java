/*
 * Runs the background tasks that read a track's tags or a SHOUTcast server's listener figures, and
 * checks what reaches TrackInfoCallback once the main looper delivers it. Tags are planted in
 * ShadowMediaMetadataRetriever per data source, so a test sees them only if the task opens its
 * source the same way it was registered: a path, a URL with an empty header map, or an asset's
 * descriptor, offset and length. The stats tests serve /7.html from a loopback server and check
 * the parsed figures and the codes reported for a missing, unparsable or unreachable page.
 * statusPageParsingRules calls the parser directly.
 */
package com.mivalio.lovebird.ngetik.ngekek.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
   /** Records what reaches the callback, as the screens' listeners would see it. */
   static class Recorder implements TrackInfoCallback
   {
      /**
       * Each callback in order: stats objects, "html code" strings, four-element tag lists, or
       * null.
       */
      final List<Object> calls = new ArrayList<>();

      @Override
      public void onStatsLoaded(ListenerStats stats)
      {
         calls.add(stats);
      }

      @Override
      public void onError(String html, int code)
      {
         calls.add(html + " " + code);
      }

      @Override
      public void onTrackInfoLoaded(TrackInfo info)
      {
         // A null info is recorded as null, which is how an unreadable file shows up.
         calls.add(info == null ? null : Arrays.asList(info.title, info.artist, info.album, info.year));
      }
   }

   /** Runs the background part, then the delivery on the main looper. */
   private static void run(TrackInfoTask<?> task) throws Exception
   {
      // get waits up to 10 s for the background part; the delivery is posted to the main looper,
      // so the idle is needed before the callbacks are seen.
      task.get(10, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
   }

   private static void tag(DataSource source, String title, String artist, String album, String year)
   {
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
   }

   @Test
   public void fileInfoLoaderHandsOverTheTagsOfAPathOrAUrl() throws Exception
   {
      tag(DataSource.toDataSource("/sdcard/Music/song.mp3"), "Song", "Lovebird", "Chirps", "2019");
      String url = "http://localhost:8080/audio/remote.mp3";
      // A URL source is keyed with a header map, so the tags are found only if the task opens the
      // URL with an empty map.
      tag(DataSource.toDataSource(url, new HashMap<>()), "Remote", "Flock", "Calls", "2020");
      Recorder recorder = new Recorder();

      // execute returns the AsyncTask type; the cast gives run the task.
      run((TrackInfoTask<?>)new FileInfoLoader(recorder).execute("/sdcard/Music/song.mp3"));
      run((TrackInfoTask<?>)new FileInfoLoader(recorder).execute(url));

      assertEquals(Arrays.asList(Arrays.asList("Song", "Lovebird", "Chirps", "2019"),
            Arrays.asList("Remote", "Flock", "Calls", "2020")), recorder.calls);
   }

   @Test
   public void assetInfoTaskHandsOverTheTagsOfAnAsset() throws Exception
   {
      AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/lovebird_chirp.wav");
      // An asset source is keyed by descriptor, start offset and length, all three from the same
      // AssetFileDescriptor the task is given.
      tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
            "Chirp", "Lovebird", "Calls", "2021");
      Recorder recorder = new Recorder();

      run((TrackInfoTask<?>)new AssetInfoTask(recorder).execute(asset));

      assertEquals(Arrays.asList(Arrays.asList("Chirp", "Lovebird", "Calls", "2021")), recorder.calls);
   }

   @Test
   public void tagsReachEachKindOfListener() throws Exception
   {
      // No year is planted, so the year arrives as null from the retriever.
      tag(DataSource.toDataSource("/sdcard/a.mp3"), "A", "Artist", "Album", null);
      // Audio493514's listener takes the tags as four strings: title, album, artist, year.
      List<String> strings = new ArrayList<>();
      TrackInfoCallback fourStrings = new TrackInfoCallback()
      {
         @Override
         public void onTrackInfoLoaded(String title, String album, String artist, String year)
         {
            strings.addAll(Arrays.asList(title, album, artist, year));
         }
      };
      run((TrackInfoTask<?>)new FileInfoLoader(fourStrings).execute("/sdcard/a.mp3"));
      // The missing year reaches the four-string listener as an empty string, not null.
      assertEquals(Arrays.asList("A", "Album", "Artist", ""), strings);

      // A listener of stats only is told "no stats", also when the file cannot be read.
      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
            new IllegalArgumentException("unreadable"));
      Recorder tagsOnly = new Recorder();
      run((TrackInfoTask<?>)new FileInfoLoader(tagsOnly).execute("/sdcard/bad.mp3"));
      // A tags listener gets one null info, not an error.
      assertEquals(Arrays.asList((Object)null), tagsOnly.calls);
      List<ListenerStats> stats = new ArrayList<>();
      TrackInfoCallback statsOnly = new TrackInfoCallback()
      {
         @Override
         public void onStatsLoaded(ListenerStats s)
         {
            stats.add(s);
         }
      };
      run((TrackInfoTask<?>)new FileInfoLoader(statsOnly).execute("/sdcard/bad.mp3"));
      assertEquals(1, stats.size());
      // Same instance: empty() is expected to hand back one shared object.
      assertSame(ListenerStats.empty(), stats.get(0));
   }

   @Test
   public void shoutcastStatsTaskReadsTheServersStatusPage() throws Exception
   {
      // Figures in page order map to current 12, online 1, peak 40, max 100, unique 9 and bitrate
      // 128; everything after the sixth comma, "Lovebird, live", is the title with its comma kept.
      byte[] page = "<html><body>12,1,40,100,9,128,Lovebird, live</body></html>".getBytes(StandardCharsets.UTF_8);
      try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", "text/html", page))
      {
         // The screens pass the stream's URL; the page is /7.html on the same server.
         List<Object> calls = stats(server.url("/stream;"));

         assertEquals(1, calls.size());
         ListenerStats stats = (ListenerStats)calls.get(0);
         assertEquals(Arrays.asList(1, 12, 9, 40, 100, 128), Arrays.asList(stats.online, stats.currentListeners,
               stats.uniqueListeners, stats.peakListeners, stats.maxListeners, stats.bitrate));
         assertEquals("Lovebird, live", stats.getStreamTitle());
      }
   }

   /** The calls that the stats task makes for a stream URL. */
   private static List<Object> stats(String streamUrl) throws Exception
   {
      Recorder recorder = new Recorder();
      run((TrackInfoTask<?>)new ShoutcastStatsTask(recorder).execute(streamUrl));
      return recorder.calls;
   }

   @Test
   public void shoutcastStatsTaskErrorsNameTheStreamAndThenGiveNoStats() throws Exception
   {
      // The screens keep the stream URL of codes -1 and -3 and do not ask it again.
      byte[] notStats = "<html><body>Not found here</body></html>".getBytes(StandardCharsets.UTF_8);
      try (LocalHttpServer server = new LocalHttpServer().serve("/7.html", "text/html", notStats))
      {
         // A page with no status line gives code -3 with the stream URL, then empty stats.
         assertEquals(Arrays.asList(server.url("/live") + " -3", ListenerStats.empty()), stats(server.url("/live")));
      }
      String gone;
      try (LocalHttpServer server = new LocalHttpServer())
      {
         // This server answers 404 for /7.html.
         assertEquals(Arrays.asList(server.url("/live") + " -1", ListenerStats.empty()), stats(server.url("/live")));
         gone = server.url("/live");
      }
      // A server that cannot be reached may come back: code -2.
      assertEquals(Arrays.asList(gone + " -2", ListenerStats.empty()), stats(gone));
      assertEquals(Arrays.asList("icy://localhost/live -1", ListenerStats.empty()), stats("icy://localhost/live"));
   }

   @Test
   public void statusPageParsingRules()
   {
      // Entities are decoded, spaces around figures ignored, and tags may be in capitals.
      ListenerStats stats = ShoutcastStatsTask.parse("<HTML><BODY> 3 ,0, 7,50,2,64,Rock &amp; Roll, Part 2</BODY></HTML>");
      assertEquals(Arrays.asList(0, 3, 2, 7, 50, 64), Arrays.asList(stats.online, stats.currentListeners,
            stats.uniqueListeners, stats.peakListeners, stats.maxListeners, stats.bitrate));
      assertEquals("Rock & Roll, Part 2", stats.getStreamTitle());
      // Six figures and no title: an empty title.
      assertEquals("", ShoutcastStatsTask.parse("<html><body>1,1,1,1,1,128</body></html>").getStreamTitle());
      // Fewer than six figures, or a word among them, is not a status line.
      assertNull(ShoutcastStatsTask.parse("<html><body>1,1,1,1,128</body></html>"));
      // "x" where a figure belongs: null.
      assertNull(ShoutcastStatsTask.parse("<html><body>1,1,x,1,1,128,Title</body></html>"));
      // An empty page also gives null.
      assertNull(ShoutcastStatsTask.parse(""));
   }
}
